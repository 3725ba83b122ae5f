/*
 * Runs a per-repository handler thread that feeds pending cloud uploads to a pool of worker
 * threads sharing one ObjectStorageWrapper. Both constructors set default thread counts and then
 * read settings through ConfigurationFileParser and a second XML pass over
 * conf/SGConfiguration.conf. run() reads repository settings through MySQLWrapper, starts the
 * workers, and polls the upload table in batches, pushing rows into the wrapper's queue under the
 * wrapper's lock and waking the workers. After the configured idle time with nothing to upload, it
 * stops and joins the workers, resets in-progress entries to waiting, and removes the repo from
 * ObjectStorageFacade's thread map.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ObjectStorageDataHandler implements Runnable 
{
	/**
	 * Compared against 1 only; when it is 1, run() looks up clusterID and subDomainID, otherwise
	 * both stay 0 and are passed to the queries as 0.
	 */
	int isClusterEnabled;
	int clusterID;
	int subDomainID;
	int m_globalRepoID;
	int m_repoType;
	int processThreadCount;
	int uploadThreadCount;
	int restoreThreadCount;
	/**
	 * Defaults here can be overridden by the ThreadPool section in ParseSGConfiguration;
	 * ProcessThreadCount, restore, vacuum and repo counts replace the default only when positive,
	 * UploadThreadCount also when zero.
	 */
	int blockDeletionThreadCount;// = vacuumThreadCount
	int repoPoolThreadCount;
	
	int repoStorageType;
	int module;
	String storeGridID;
	String clusterName;
	boolean m_isS3Enabled;
	/**
	 * Starts true and is cleared in run() only when the repository has just its metadata file to
	 * upload; the poll loop later starts the block upload thread once and sets it back.
	 */
	boolean m_isBlockUploadThreadStarted;
	
	int m_debugPrint;
	
	ObjectStorageWrapper objectStorageWrapper;
	int m_iUploadThreadCount;
	/**
	 * Filled by StartListAndUploadFilesThread and joined in run()'s finally block.
	 */
	public ArrayDeque<Thread> objectStorageUploadThreads = new ArrayDeque<Thread>();
	public String uploadLogKeyName;
	
	/* Lock held by the handler thread while it processes uploads */
	private final Lock m_oSynclock;
	/**
	 * Taken from m_oSynclock and held with it for the whole lifetime of run(); run() itself never
	 * awaits or signals it.
	 */
	private final Condition m_oConditionVar;
	private SGLogger m_log4j;
	
	ConfigurationFileParser confParser ;
	ConfigurationFileParser.SGConfigData sgConfig;
	/**
	 * Sets defaults and reads configuration without a repository id, wrapper or logger.
	 */
	public ObjectStorageDataHandler()
	{
		confParser = new ConfigurationFileParser();
		m_oSynclock = new ReentrantLock();
		m_oConditionVar = m_oSynclock.newCondition();
		
		
		processThreadCount = 5;
		uploadThreadCount = 10;
		restoreThreadCount = 10;
		blockDeletionThreadCount = 5;// = vacuumThreadCount
		repoPoolThreadCount = 5;
		
		repoStorageType = -1;
		module = 601;
		storeGridID = null;
		clusterName = null;
		m_isS3Enabled = false;
		m_isBlockUploadThreadStarted = true;
		
		m_debugPrint = 0; 
		
		ParseSGConfiguration();
	}
	
	/**
	 * Creates the wrapper bound to the given repository and gives it this handler's repo-scoped
	 * logger before configuration is parsed.
	 */
	public ObjectStorageDataHandler(int a_globalRepoID, int a_repoType)
	{
		confParser = new ConfigurationFileParser();
		m_oSynclock = new ReentrantLock();
		m_oConditionVar = m_oSynclock.newCondition();
		
		m_globalRepoID = a_globalRepoID;
		m_repoType = a_repoType;
		
		processThreadCount = 5;
		uploadThreadCount = 10;
		restoreThreadCount = 10;
		blockDeletionThreadCount = 5;// = vacuumThreadCount
		repoPoolThreadCount = 5;
		
		repoStorageType = -1;
		module = 601;
		storeGridID = null;
		clusterName = null;
		m_isS3Enabled = false;
		m_isBlockUploadThreadStarted = true;
		
		m_debugPrint = 0; 
		
		objectStorageWrapper = new ObjectStorageWrapper(m_globalRepoID);
		m_log4j = GetLoggerObject();
		objectStorageWrapper.SetLoggerObject(m_log4j); 
		objectStorageWrapper.isCacheUploadThreadStarted = true;
		
		ParseSGConfiguration();
	}
	
	/************************************************************************
	* Method 		: GetLoggerObject
	* Description 	: Method to get SGlogger object with proper log location
	* Return type 	: SGLogger
	/************************************************************************/
	public SGLogger GetLoggerObject()
	{
		// The path is built per repository, so repo 42 logs under CloudOperations/CacheBackup/42.
		String logLoc = null;
		logLoc = "CloudOperations/CacheBackup/"+m_globalRepoID;
		
		// Lazily creates the logger once and caches it, so later calls return the same object.
		if(m_log4j == null)
		{
			return m_log4j = SGLogger.GetLoggerObject(logLoc, "Upload");
		}
		
		return m_log4j;
	}
	
	
	@Override
	public void run() {
		int i = 0;
		
		m_log4j.info("ObjectStorageDataHandler::Started Repo Level Thread to process upload::"+m_globalRepoID);
		objectStorageWrapper.SetRepositoryType(m_repoType,m_isS3Enabled);
		objectStorageWrapper.SetThreadConfiguration(uploadThreadCount,restoreThreadCount);
		objectStorageWrapper.SetDebugStatus(m_debugPrint);
		
		int idVal=0;
		int status=0;
		long sleepTime = 0;
		long threadSleepTime = 0;
		// The idle limit comes from the parsed configuration; 600 seconds there gives 600000 ms
		// here.
		long maxSleepTime = sgConfig.handlerThreadIdleTimeInSec * 1000L;
		// Sleep between polls: 10 s after a batch is fetched, switched to 30 s once both the table
		// result and the in-memory queue are empty.
		long l_threadSleepTime = 1000 * 10;
		
		ArrayDeque<MySQLWrapper.UploadDetails> l_uploadDetailsQueue = new ArrayDeque<MySQLWrapper.UploadDetails>();
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetLoggerObject(m_log4j);
		// This first connection only reads the storage type, cluster ids and cloud credentials and
		// is closed before the upload database is opened.
		mySQL.SetIsReadOnlyConnection(true);
		mySQL.Initialize("",-1);
		repoStorageType = mySQL.GetRepoStorageType(m_globalRepoID);
		if (isClusterEnabled == 1)
		{
			clusterID = mySQL.GetClusterID(clusterName);
			subDomainID = mySQL.GetSubDomainID(clusterID,storeGridID);
		}
		/* Retrieve values from cloud credentials table */
		MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(m_globalRepoID);
		int isImmutabilityEnabled = 0;
		// The query takes an int flag, so the boolean is converted to 1 or 0 here.
		if(cloudCred.m_isImmutabilityEnabled)
			isImmutabilityEnabled = 1;
		mySQL.Finalize();
		
		mySQL.Initialize("data/sgcloud.db",-1);
		// When only the metadata file is pending, the block upload thread is disabled before
		// InitUploadProcess so it is not started at init.
		boolean hasOnlyMetaFileToUpload = mySQL.CheckIsMetaDataFileAloneInCloudMaster(m_globalRepoID);
		m_log4j.info("hasOnlyMetaFileToUpload::"+hasOnlyMetaFileToUpload+",m_globalRepoID::"+m_globalRepoID);
		
		if(hasOnlyMetaFileToUpload)
		{
			objectStorageWrapper.SetDisableBlockUploadThread();
			m_isBlockUploadThreadStarted = false;
		}
		objectStorageWrapper.InitUploadProcess();
		
		// Start processThreadCount threads running the ObjectStorageWrapper
		for(i = 0; i < processThreadCount ; i++) 
		{
			StartListAndUploadFilesThread();
			m_log4j.info("ObjectStorageDataHandler::Started File Process Thread count :"+i+"For Repo ID :"+m_globalRepoID);
		}
		
		// Held until the finally block releases it after cleanup.
		m_oSynclock.lock();
		try
		{
			/* Run in an infinite loop */
			while (true) 
			{
				m_log4j.info("ObjectStorageDataHandler::Values for querying::GlobalRepoID:"+m_globalRepoID+"::clusterID:"+clusterID+"::SubDomainID:"+subDomainID+"::isClusterEnabled::"+isClusterEnabled + "::IDVal:"+idVal);
				
				// After more than an hour of accumulated sleep, query once with the upload-failed status
				if(sleepTime > 3600000L)
				{
					status=MySQLWrapper.UPLOAD_STATUS.UPLOAD_FAILED.ordinal();
					sleepTime=0;	
				}
				
				// Every DB access in the loop runs under the static transaction lock shared
				// through ObjectStorageWrapper, set by SetDBTransactionLock.
				try(ScopedLock l_ScopedLock = new ScopedLock(ObjectStorageWrapper.GetDBTransactionLock()))
				{
					mySQL.CheckAndUpdateConnection();
					// Starts the block upload thread lazily, the first time rows other than the
					// metadata file appear in the table.
					if(!m_isBlockUploadThreadStarted && !mySQL.CheckIsMetaDataFileAloneInCloudMaster(m_globalRepoID))
					{
						MySQLWrapper.CloudCredentials l_cloudCred = objectStorageWrapper.GetCloudCredentials(m_globalRepoID); 
						objectStorageWrapper.StartBlockUploadThread(m_globalRepoID,l_cloudCred);
						m_isBlockUploadThreadStarted = true;
						m_log4j.info("Initiating to Start Block Level Upload Thread" + m_globalRepoID);
					}
					// idVal acts as a cursor: only rows after the last ID of the previous batch
					// are requested, with status 0 except on the hourly failed-status pass.
					l_uploadDetailsQueue = mySQL.GetDetailsFromCloudFileMaster(isClusterEnabled, clusterID, subDomainID, m_globalRepoID, idVal, status, isImmutabilityEnabled);
				}
				catch (Exception e)
				{
					m_log4j.info("ObjectStorageDataHandler::Exception occured on CheckAndUpdateDBConnection for :"+m_globalRepoID);
				}
				// Resets the status so the failed-status query happens only on the single pass
				// that triggered it.
				status=0;
				
				int l_iuploadDetailsQueueSize = objectStorageWrapper.uploadDetailsQueue.getSize();
				//if file to upload, not available, no file available for upload in the Queue
				if (l_uploadDetailsQueue.isEmpty() && l_iuploadDetailsQueueSize <= 0)
				{
					/*
					 * 1.File to upload are not available in Database for longer than the configured idle time 
					 *		->Close the ObjectStorage Process Thread
					 * 2.Otherwise 
					 * 		->Handler to check the same
					 */ 
					idVal=0;
					
					l_threadSleepTime = 1000 * 30;
					
					// threadSleepTime grows by every sleep and is cleared only when rows are
					// fetched; with a 600000 ms limit and 30 s sleeps, 20 empty sleeps are enough
					// to stop the thread at the next empty check.
					if(threadSleepTime >= maxSleepTime) 
					{
						m_log4j.info("ObjectStorageDataHandler::No File Available at DB for more than "+(maxSleepTime/(1000*60))+" minutes for global Repo Id :"+m_globalRepoID+";Hence Stopping the thread");
						objectStorageWrapper.SetHandlerThreadActiveStatus(false);
						break;
					}
				}
				if (!l_uploadDetailsQueue.isEmpty())
				{
					l_threadSleepTime = 1000 * 10;
					
					// Remembers the highest-position row of this batch so the next query continues
					// after it.
					idVal = l_uploadDetailsQueue.getLast().ID;
					m_log4j.info("Lat ID value received::" + idVal);
					// The wrapper's lock guards the queue the worker threads read, so the batch is
					// added while holding it and Notify is called only after it is released.
					objectStorageWrapper.lock.lock();
					
					objectStorageWrapper.uploadDetailsQueue.enqueueAll(new ArrayList<MySQLWrapper.UploadDetails>(l_uploadDetailsQueue));
					
					l_iuploadDetailsQueueSize = objectStorageWrapper.uploadDetailsQueue.getSize();
					
					m_log4j.info("ObjectStorageDataHandler::Upload Details Queue Size After inserted file to upload in Queue::"+ l_iuploadDetailsQueueSize);
					objectStorageWrapper.lock.unlock();
					// A fetched batch counts as activity, so the idle timer starts over.
					threadSleepTime = 0;
					objectStorageWrapper.Notify();
					
				}
					
				try {					
					// Reads the queue size under the same lock for the log line.
					objectStorageWrapper.lock.lock();
					l_iuploadDetailsQueueSize = objectStorageWrapper.uploadDetailsQueue.getSize();
					objectStorageWrapper.lock.unlock();
					
					m_log4j.info("ObjectStorageDataHandler::No File Available at DB,Hence Sleep for "+Math.round(l_threadSleepTime/(1000*60.0))+" mins for global Repo Id :"+m_globalRepoID+":Data waiting to be uploaded :"+l_iuploadDetailsQueueSize);
					// Both counters grow by the sleep chosen on this pass: sleepTime drives the
					// hourly failed retry, threadSleepTime the idle shutdown.
					sleepTime = sleepTime + l_threadSleepTime;
					threadSleepTime = threadSleepTime + l_threadSleepTime;
					Thread.sleep(l_threadSleepTime);
				} catch (InterruptedException e) {
					m_log4j.info("ObjectStorageDataHandler::Exception occured :"+m_globalRepoID);
					e.printStackTrace();
				}
				
			}
		}
		catch(Exception e)
		{
			m_log4j.info("ObjectStorageDataHandler::Exception occured on Run for :"+m_globalRepoID+":error:"+e.getMessage());
		}
		finally
		{
			// Stops the queue so that the worker threads can finish before being joined below.
			objectStorageWrapper.uploadDetailsQueue.stopProcessing();
			
			// Joining first means every worker has returned before the wrapper is deinitialised
			// and the in-progress entries are cleared and reset.
			for (Thread thread : objectStorageUploadThreads) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					System.out.println("InterruptedException catched in ObjectStorageDataHandler::run()"+e.getMessage());
					if(objectStorageWrapper.sgConfig.debugPrint == 1)
						m_log4j.error("InterruptedException catched in ObjectStorageDataHandler::run()"+e.getMessage());
					
					e.printStackTrace();
				} catch (Throwable er) {
					System.out.println("Throwable catched in ObjectStorageDataHandler::run()"+er.getMessage());
					if(objectStorageWrapper.sgConfig.debugPrint == 1)
						m_log4j.error("Throwable catched in ObjectStorageDataHandler::run()"+er.getMessage());
					er.printStackTrace();
				}
			}
			objectStorageWrapper.DeinitUploadProcess();
			m_log4j.info("ObjectStorageDataHandler::Clearing in-progress upload entries for global repo id :"+m_globalRepoID);
			objectStorageWrapper.ClearInProgressUploadEntries();
			m_log4j.info("ObjectStorageDataHandler::Gonna reset the upload status to waiting to be queued for global repo id :"+m_globalRepoID);
			
			// Any rows still marked in progress are moved back to waiting-to-be-queued under the
			// shared transaction lock, so a later handler for this repo can pick them up.
			try (ScopedLock l_ScopedLock = new ScopedLock(ObjectStorageWrapper.GetDBTransactionLock()))
			{
				// On thread exit reset all the in-progress upload details to waiting
				mySQL.UpdateUploadStatusForChunkFiles( m_globalRepoID, "", MySQLWrapper.UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal(), clusterID, subDomainID);
			}
			// Removing the repo entry lets a new handler be registered for this repository.
			if (ObjectStorageFacade.repoBasedUploadThreadMap.containsKey(m_globalRepoID)) 
			{
				ObjectStorageFacade.repoBasedUploadThreadMap.remove(m_globalRepoID);
			}
			
			m_oSynclock.unlock();
		}
		
		// Closes the upload database connection after the lock is released.
		mySQL.Finalize();
		m_log4j.info("ObjectStorageDataHandler ThreadExit for global_repo_id ::"+m_globalRepoID);
	}
	
	public void StartListAndUploadFilesThread()
	{
		// Each call adds one more thread over the same shared wrapper and records it so run() can
		// join it on exit.
		Thread objectStorageWrapperThread = new Thread(objectStorageWrapper);
		objectStorageWrapperThread.start();
		objectStorageUploadThreads.add(objectStorageWrapperThread);
	}
	

	public int GetBlockDeletionThreadCount() {
		return blockDeletionThreadCount;
	}
	
	public int GetRepoPoolThreadCount() {
		return repoPoolThreadCount;
	}
	
	public int GetDebugValue()
	{
		return m_debugPrint;
	}
	
	public int IsClusterEnabled()
	{
		return isClusterEnabled;
	}
	
	public String GetClusterName()
	{
		return clusterName;
	}
	
	public String GetStoreGridID()
	{
		return storeGridID;
	}
	
	/**
	 * Reads the parser's SG configuration first, then pulls individual attributes from the XML;
	 * any exception is only printed, so the fields set before it keep their parsed values and
	 * later ones keep their defaults.
	 */
	public void ParseSGConfiguration()
	{
		try
		{
			 sgConfig = confParser.parseAndGetSGConfiguration();
			 
			 File xmlConfFile = new File("conf/SGConfiguration.conf");
			 DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			 // Turns off resolution of external general and parameter entities for this parse.
			 dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	         Document doc = dBuilder.parse(xmlConfFile);
	         Element dbEle = null;
	         
	         /*
	          * Parse the StoreGridID
	          */
	         dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
	         if(dbEle!=null)
	         {
	         storeGridID = dbEle.getAttribute("ID");
	         }
	         
	         /*
	          * Parse the module
	          */
	         dbEle = (Element) doc.getElementsByTagName("Module").item(0);
	         if(dbEle!=null)
	         {
	         // A non-numeric StartModule makes parseInt throw, which skips every section after it.
	         module = Integer.parseInt(dbEle.getAttribute("StartModule"));
	         }
	         
	         /*
	          * Parse the whether cluster is enabled or not
	          * If cluster enabled, get the cluster name also
	          */
	         dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
	         if(dbEle!=null)
	         {
	         isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
	         if(isClusterEnabled == 1)
	         {
	        	 // ClusterName is read only when Enabled is exactly 1, so clusterName stays null
	        	 // otherwise.
	        	 clusterName = dbEle.getAttribute("ClusterName");
	         }
	         }
	         
	         /*
	          * Parse whether S3Backup enabled or not
	          */
	         dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
	         if(dbEle!=null)
	         {
	         int s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
	         
	         /*
	          * If S3Backup is enabled, Change the m_isS3Enabled variable
	          */
	         if(s3Enabled == 1)
	        	 m_isS3Enabled = true; 
	         }
	         /*
			  * Parse DebugPrint value
			  */
	         Element debugElem  = (Element)doc.getElementsByTagName("Debug").item(0);
	         if (debugElem != null)
	         {
	        	 int debugPrint = Integer.parseInt(debugElem.getAttribute("DebugPrint"));
	        	 // Only positive values replace the default of 0.
	        	 if(debugPrint > 0)
	        		 m_debugPrint = debugPrint;
	         }
	         
	         
	         /* Parse S3 Upload Thread Count value*/
	         Element s3BackupElem = (Element)doc.getElementsByTagName("S3Backup").item(0);
	         if (s3BackupElem != null)
	         {
	        	 int l_iUploadThreadCount = Integer.parseInt(s3BackupElem.getAttribute("UploadThreadCount"));
	        	 if(l_iUploadThreadCount > 0)
	        	 {
	        		 m_iUploadThreadCount = l_iUploadThreadCount;
	        	 }
	         }
	         
	         /*
	          * ThreadPool Specific
	          */
	         dbEle = (Element) doc.getElementsByTagName("ThreadPool").item(0);
	         if(dbEle != null)
	         {
	        	 Element childElem;
	        	 String tagName;
	        	 NodeList childNodes = dbEle.getChildNodes();
	        	/*
	        	 * Parse all the Main tags
	        	 * Run in loop for all sub tags
	        	 */
	        	for(int i=0;i < childNodes.getLength();i++)
				{
					if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					{
						childElem = (Element)childNodes.item(i);
						tagName = childElem.getTagName();
						
						switch(tagName)
						{
							case "Backup":
								parseBackupThreads(childElem);
								break;
								
							case "Restore":
								parseRestoreThreads(childElem);
								break;
								
							case "Vacuum":
								parseVacuumThreads(childElem);
								break;
								
							case "Repo":
								parseRepoThreads(childElem);
								break;
						}
					}
				}
	         }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	private void parseBackupThreads(Element backupElem)
	{
		// ProcessThreadCount sets how many worker threads run() starts, so a non-positive value
		// keeps the default of 5.
		int processThdCount =  Integer.parseInt(backupElem.getAttribute("ProcessThreadCount"));
		if(processThdCount > 0)
		{
			processThreadCount = processThdCount;
		}
		int uploadThdCount =  Integer.parseInt(backupElem.getAttribute("UploadThreadCount"));
		// Unlike the other counts, zero is accepted here and passed to the wrapper through
		// SetThreadConfiguration.
		if(uploadThdCount >= 0)
		{
			uploadThreadCount = uploadThdCount;
		}
	}
	
	private void parseRestoreThreads(Element restoreElem)
	{
		int restoreThdCount =  Integer.parseInt(restoreElem.getAttribute("ThreadCount"));
		if(restoreThdCount > 0)
		{
			restoreThreadCount = restoreThdCount;
		}
	}
	
	private void parseVacuumThreads(Element vacuumElem)
	{
		int blockDeletionThdCount =  Integer.parseInt(vacuumElem.getAttribute("ThreadCount"));
		if(blockDeletionThdCount > 0)
		{
			blockDeletionThreadCount = blockDeletionThdCount;
		}
	}
	
	private void parseRepoThreads(Element repoElem)
	{
		// The local shadows the field of the same name, so the field is assigned through this.
		int repoPoolThreadCount =  Integer.parseInt(repoElem.getAttribute("ThreadCount"));
		if(repoPoolThreadCount > 0)
		{
			this.repoPoolThreadCount = repoPoolThreadCount;
		}
	}
	
	/************************************************************************
	* Method 		: SetDBTransactionLock
	* 
	* Input			: a_oDBTransactionLock
	* Return type 	: void
	/************************************************************************/
	public void SetDBTransactionLock(Lock a_oDBTransactionLock)
	{
		// The lock is stored statically on ObjectStorageWrapper, so it is the one taken by run()
		// around its DB calls in every handler.
		ObjectStorageWrapper.SetDBTransactionLock(a_oDBTransactionLock);
	}
}
