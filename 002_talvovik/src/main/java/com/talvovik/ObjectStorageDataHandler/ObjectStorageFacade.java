/*
 * Runs the cloud object-storage work of the program. The upload side periodically finds
 * repositories with backup data to upload and hands each one to its own ObjectStorageDataHandler.
 * The delete side polls delete tasks from the database and runs prefix deletes on a pool of ten
 * threads. Initialize must run before InitializeDeleteProcess, because it creates the delete
 * logger, the MySQLWrapper, the repository thread pool and the data processor thread that later
 * steps use. The static repoBasedUploadThreadMap records which repositories already have a
 * handler, and callers reach each handler's ObjectStorageWrapper through it, under that wrapper's
 * lock. Writes to the cloud upload master table are serialized on the DB transaction lock of
 * m_oObjectStorageWrapper, which is also handed to the handlers and the data processor.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.BDRMySQL.ScheduleAndEntityDetails;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.Constants.Constants;
import com.talvovik.SGLogger.SGLogger;
import com.talvovik.ThreadManager.ThreadPoolProcessor;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ObjectStorageFacade
{	
	/**
	 * Static, so every facade instance shares it. It maps a global repository ID to the handler
	 * started for it, and its key set is what stops a second handler being started for the same
	 * repository. Entries are added when a handler is started and are removed only by cleanup(),
	 * which clears the whole map.
	 */
	static Map<Integer, ObjectStorageDataHandler> repoBasedUploadThreadMap = new ConcurrentHashMap<>();
	/**
	 * Connection used by the upload path (Initialize, ProcessRepositories). It is opened and
	 * finalized again on each pass rather than held open.
	 */
	MySQLWrapper mySQL;
	/**
	 * Connection used by the delete path. It is created in InitializeDeleteProcess and also
	 * carries the task status updates made from the delete executor threads.
	 */
	MySQLWrapper m_mySQL;
	ThreadPoolProcessor threadPool;
	ObjectStorageWrapper m_oObjectStorageWrapper;
	ObjectStorageDataProcessor m_oObjectStorageDataProcessor;
	private final Lock m_oSynclock = new ReentrantLock();
	private final Condition m_oConditionVar = m_oSynclock.newCondition();
	private Lock a_oDBTransactionLock;
	/**
	 * At most ten delete tasks run at once. Further submitted tasks wait in the executor's queue.
	 */
	private final ExecutorService deleteTaskExecutor = Executors.newFixedThreadPool(10);
	/**
	 * ClusterId and SubDomainId are looked up only when clustering is enabled. Otherwise they keep
	 * the int default of 0, and that 0 is still passed to every repository and reset query.
	 */
	private int ClusterId;
	private int SubDomainId;
	private boolean isClusterEnabled = false;
	ConfigurationFileParser confParser = new ConfigurationFileParser();
	/**
	 * The configuration is parsed when the object is constructed. ObjectStorageProcessor reads
	 * backupCacheEnabled from it to choose between the long-running processor and the
	 * cache-draining one.
	 */
	ConfigurationFileParser.SGConfigData sgConfig = confParser.parseAndGetSGConfiguration();
	// Logging
	private SGLogger m_log4j = GetLoggerObject();
	/**
	 * Stays null until Initialize calls GetDeleteLoggerObject. The delete methods log through it,
	 * so they depend on Initialize having run first.
	 */
	private SGLogger m_deleteLog4j ;

	public void Initialize() throws InterruptedException
	{
		m_oObjectStorageWrapper = new ObjectStorageWrapper();
		m_deleteLog4j= GetDeleteLoggerObject();
		mySQL = new MySQLWrapper();
		// The port is set before Initialize opens the connection.
		mySQL.DBPort = 32010;
		mySQL.SetLoggerObject(m_log4j);
		mySQL.Initialize("data/sgcloud.db", -1);
		// The proxy details are built while this connection is open, before Finalize closes it at
		// the end of this method.
		m_oObjectStorageWrapper.m_proxyDetails = new MySQLWrapper.PartnerProxyDetails(mySQL);
		// Read now, while the connection is open, because StartDataProcessorThread needs it after
		// the connection is finalized.
		String l_strPath = mySQL.GetTempDBPath();
		ObjectStorageDataHandler l_objStorageDataHandler = new ObjectStorageDataHandler(); 
		int l_RepoThreadPoolCount = l_objStorageDataHandler.GetRepoPoolThreadCount(); 
		// IsClusterEnabled returns an int, and only the value 1 enables clustering.
		isClusterEnabled = l_objStorageDataHandler.IsClusterEnabled() == 1 ;
		if (isClusterEnabled) {
			String ClusterName = l_objStorageDataHandler.GetClusterName();
			ClusterId = mySQL.GetClusterID(ClusterName);
			String StoreGridId = l_objStorageDataHandler.GetStoreGridID();
			SubDomainId = mySQL.GetSubDomainID(ClusterId , StoreGridId);
			m_log4j.info("IsClusterEnabled::" + isClusterEnabled + "::ClusterId::" + ClusterId + "::SubDomainId::" + SubDomainId);
		}
		int numberOfRowsUpdated = -1;
		// Resets the upload status of rows for this cluster and sub-domain at startup. The
		// returned row count is only logged.
		numberOfRowsUpdated = mySQL.ResetUploadStatusOfCloudUploadFileMaster(ClusterId , SubDomainId);
		m_log4j.info("Number of Repo Threads to start ::" + l_RepoThreadPoolCount);
		// The pool size comes from the handler's repository thread count. ProcessRepository
		// submits each repository handler to this pool.
		threadPool = new ThreadPoolProcessor(l_RepoThreadPoolCount);
		StartDataProcessorThread(l_strPath);
		mySQL.Finalize();
		m_log4j.info("Number of rows Reset::" + numberOfRowsUpdated);	
	}

	public void InitializeDeleteProcess()
	{	
		m_mySQL = new MySQLWrapper();
		m_mySQL.SetLoggerObject(m_deleteLog4j);
		// A SQLite connection is put into read-only mode before it is opened.
		if(m_mySQL.IsSqliteConnection())
		{
			m_mySQL.SetIsReadOnlyConnection(true);
		}
		m_mySQL.Initialize("", -1);
		
		// updateInterruptedTaskAsYetToStart is called only for non-SQLite databases, which are
		// also the only ones runDeleteTaskProcessor polls.
		if(!m_mySQL.IsSqliteConnection())
			m_mySQL.updateInterruptedTaskAsYetToStart();		
	}
	
	/**
	 * Lazily creates the shared "CloudOperations" logger on first call and returns the same
	 * instance afterwards.
	 */
	public SGLogger GetLoggerObject()
	{
		if(m_log4j == null)
		{
			m_log4j = SGLogger.GetLoggerObject( "CloudOperations" , "") ;
		}
		return m_log4j ;
	}
	
	/**
	 * Lazily creates the "CloudOperations" logger with the "Delete" suffix, which is used by every
	 * delete-task method.
	 */
	public SGLogger GetDeleteLoggerObject()
	{
		if(m_deleteLog4j == null)
		{
			m_deleteLog4j = SGLogger.GetLoggerObject( "CloudOperations" , "Delete") ;
		}
		return m_deleteLog4j ;
	}

	/**
	 * One polling pass of the upload side. It opens two connections in turn, first read-write and
	 * then read-only.
	 */
	void ProcessRepositories()
	{
		mySQL.Initialize("data/sgcloud.db", -1);
		mySQL.CheckAndUpdateConnection();

		// Repositories whose data is already queued for upload. They are reset below only if no
		// handler is running for them.
		ArrayDeque<Integer> globalReposHavingDataToUpload = mySQL.GetRepositoriesHavingBackupDataQueuedToUpload(ClusterId , SubDomainId);

		// This list is read on the first connection, before the reset loop runs, so the reset does
		// not change it.
		ArrayDeque<Integer> globalRepoIdList =  mySQL.GetRepositoriesHavingBackupDataToUpload(ClusterId, SubDomainId, Constants.DATA_CONTEXT.LOCAL_CACHE.getValue());
		m_log4j.info("ProcessRepositories :: Size of globalRepoIDList::" + globalRepoIdList.size());
		for ( Integer ID : globalReposHavingDataToUpload) {
			if (!CheckForExistanceOfRepoInThreadPool(ID)) {
				m_log4j.info("Gonna reset the upload status for global repo id at Facade : " + ID);
				// A queued repository with no live handler has its chunk files set back to
				// WAITING_TO_BE_QUEUED_FOR_UPLOAD, so that a new handler can queue them again.
				mySQL.UpdateUploadStatusForChunkFiles(ID, "",MySQLWrapper.UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal(), ClusterId,SubDomainId);
			}
		}
		mySQL.Finalize();

		// Start worker threads to upload local cache if present
		mySQL.SetIsReadOnlyConnection(true);
		mySQL.Initialize("", -1);
		for (Integer id : globalRepoIdList) {
			int repoType = mySQL.GetBackupRepositoryType(id);
			// ProcessRepository skips any repository that already has a handler, so a repeated ID
			// starts nothing new.
			ProcessRepository(id, repoType);
		}
		mySQL.Finalize();
	}

	/**
	 * Starts a handler for a repository that has none. The handler shares the DB transaction lock
	 * so that its writes are serialized with the facade's writes.
	 */
	void ProcessRepository(int globalRepoID, int repoType)
	{
		try
		{
			boolean isExist = CheckForExistanceOfRepoInThreadPool(globalRepoID);
			if (!isExist)
			{
				ObjectStorageDataHandler objStorageDataHandler = new ObjectStorageDataHandler(globalRepoID, repoType);
				objStorageDataHandler.SetDBTransactionLock(m_oObjectStorageWrapper.GetDBTransactionLock());
				// The handler is put in the map before it is submitted, so a check made while it
				// is starting already finds it.
				repoBasedUploadThreadMap.put(globalRepoID, objStorageDataHandler);
				threadPool.SubmitTask(objStorageDataHandler);
				String theadPoolReport = threadPool.GetThreadPoolReport();
				m_log4j.info("Thread Pool State:" + theadPoolReport);
				m_log4j.info("Main - Repository Added to Process Upload ::" + globalRepoID);
			}
		}
		catch(Throwable aoEx)
		{
			m_log4j.error("Exception occured while adding repo to thread pool ::" + globalRepoID  + ":error:" + aoEx.getMessage() );
		}
	}

	/**
	 * Logs every active repository ID on each call, then reports only whether the given ID is a
	 * key in the map.
	 */
	boolean CheckForExistanceOfRepoInThreadPool(int globalRepoID)
	{
		m_log4j.info("Repository cuurently active to upload " + repoBasedUploadThreadMap.size() );
		for (Object key : repoBasedUploadThreadMap.keySet())
		{
				m_log4j.info("Active Repository ID: " + key);
		}
		if(repoBasedUploadThreadMap.containsKey(globalRepoID))
			return true;
		else
			return false;
	}

	/**
	 * The processor gets the shared DB transaction lock, this facade's lock and condition pair,
	 * and the temp DB path. All three are set before its thread starts.
	 */
	public void StartDataProcessorThread(String a_strPath)
	{
		//Start the data processor thread.
		m_log4j.info("Main - Gonna start data processor thread with set logger object New logger");
		m_oObjectStorageDataProcessor = new ObjectStorageDataProcessor();
		m_oObjectStorageDataProcessor.SetDBTransactionLock(m_oObjectStorageWrapper.GetDBTransactionLock());
		m_oObjectStorageDataProcessor.SetSyncLockAndConditionalVar(m_oSynclock , m_oConditionVar);
		m_oObjectStorageDataProcessor.SetPath(a_strPath);
		new Thread(m_oObjectStorageDataProcessor).start();
	}
	
	/**
	 * Never returns. Each pass runs ProcessRepositories and then sleeps 300000 ms (five minutes).
	 */
	public void ObjectStorageUpload() {

			boolean l_bThreadCrashed = false;
			for(;;)
			{
				try
				{
					// After a failed pass, the next iteration first waits 900000 ms (fifteen
					// minutes) and clears the flag before trying again.
					if(l_bThreadCrashed)
					{
						//Thread has crashed.
						m_log4j.error("Thread has been Crashed Going to Wait for 10 Mins ");
						l_bThreadCrashed = false;
						Thread.sleep(900000L);
					}

					ProcessRepositories();	
					Thread.sleep(300000L);
				}
				catch(Exception ex) {
					System.out.println("Exception occured in Cloud Upload main thread");
					m_log4j.error("Error While Cloud Upload: " + ex.getMessage());
					ex.printStackTrace();
					l_bThreadCrashed = true;
				}
				catch (StackOverflowError ex2) {
					System.out.println("Caught a StackOverflowError: " + ex2);
					m_log4j.error("Error While Cloud Upload: " );
					ex2.printStackTrace();
					l_bThreadCrashed = true;
				}
				catch (OutOfMemoryError ex3) {
					System.out.println("Caught an OutOfMemoryError: " + ex3);
					m_log4j.error("Error While Cloud Upload: " );
					ex3.printStackTrace();
					l_bThreadCrashed = true;
				}
				catch (Throwable t) {
					System.out.println("Caught an unknown throwable: " + t);
					m_log4j.error("Error While Cloud Upload: " + t);
					l_bThreadCrashed = true;
				}
			}
	}

	/**
	 * Runs on a deleteTaskExecutor thread. It ends with the task marked processed (status 2) or
	 * failed (status 4), except when the inputs are null, in which case it returns without
	 * changing the status.
	 */
	public void ProcessDeleteTask(MySQLWrapper.DeleteTask task) {

		try {
			m_deleteLog4j.info("ProcessDeleteTask starting as thread:: Task ID :: " + task.taskId);
			MySQLWrapper.DeleteTaskInput input = task.parsedInputs;
			if (input == null) {
				m_deleteLog4j.info("ProcessDeleteTask::Invalid or unparsed taskInputs JSON for task ID: " + task.taskId);
				System.err.println("Invalid or unparsed taskInputs JSON for task ID: " + task.taskId);
				return;
			}

			// Fetch cloud credentials
			MySQLWrapper l_mySQL = new MySQLWrapper();
			l_mySQL.SetIsReadOnlyConnection(true);
			l_mySQL.Initialize("", -1);
			l_mySQL.SetLoggerObject(m_deleteLog4j);
			MySQLWrapper.CloudCredentials cloudCred = l_mySQL.GetCloudCredentialsUsingBackupGroupId(input.a_backupGrpID);
			MySQLWrapper.PartnerProxyDetails proxyDetails = l_mySQL.GetPartnerProxyDetails();
			int repoType = l_mySQL.GetBackupRepositoryType(task.parsedInputs.a_globalRepoID);
			l_mySQL.Finalize();
			m_deleteLog4j.info("ProcessDeleteTask::After fetching cloud credentials task ID: " + task.taskId);

			// Call the object storage
			ObjectStorageWrapper wrapper = new ObjectStorageWrapper(task.parsedInputs.a_globalRepoID, cloudCred.accessKey, cloudCred.secretKey,
				cloudCred.bucketName, cloudCred.endPoint, cloudCred.region, cloudCred.useSSL,false);
			wrapper.SetRepositoryType(repoType, false);
			wrapper.SetWebProxyDetails(proxyDetails.m_isProxyAvailable,proxyDetails.m_proxyConfigID,proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType,proxyDetails.m_proxyUserName,
				proxyDetails.m_proxyPassword);
			wrapper.SetEndPointAccessMethod(cloudCred.m_iEndPointAccessMethod);
			wrapper.SetLoggerObject(m_deleteLog4j);

			// Deletes the objects under the task's prefix in the bucket from the credentials. The
			// XML reply is then reduced to a single status value.
			String resultXML = wrapper.DeleteFilesUsingPrefix(input.a_prefix, "");
			m_deleteLog4j.info("Delete response for task ID " + task.taskId + ": " + resultXML);

			int status = parseStatusFromXML(resultXML);
			// Only a status of 1 counts as success. Any other value, including the 0 returned for
			// unparseable XML, marks the task failed.
			if (status == 1) {
				m_deleteLog4j.warn("Going to mark the Task ID " + task.taskId + " as success ");
				markTaskAsProcessed(task.taskId);
			} else {
				m_deleteLog4j.warn("Task ID " + task.taskId + " failed.");
				markTaskAsFailed(task.taskId);
			}
		} catch (Exception e) {
			System.err.println("Failed to process task ID: " + task.taskId);
			e.printStackTrace();
			markTaskAsFailed(task.taskId);
		}
	}

	/**
	 * Reads the Status attribute of the root element's first child. For example, <R><E
	 * Status="1"/></R> gives 1. The result is 0 if that child is not an element, for instance a
	 * whitespace text node, or if the attribute is empty or not a number, or if the document fails
	 * to parse.
	 */
	private int parseStatusFromXML(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Makes the parser reject any document that has a DOCTYPE declaration. Such a reply
			// then throws and is reported as 0.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = builder.parse(is);

			// If the root element has no children, node is null and the resulting exception is
			// caught, so the result is 0.
			Node node = doc.getDocumentElement().getFirstChild();
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String statusStr = element.getAttribute("Status");
				return Integer.parseInt(statusStr.trim());
			}
		} catch (Exception e) {
			return 0; // Default to failed
		}
		return 0;
	}

	/**
	 * One polling pass of the delete side. It parses each fetched task's JSON input, marks the
	 * task started and queues it on the executor, and it does not wait for the deletes to finish.
	 */
	public void ProcessDeleteTasksFromDB() {
		m_deleteLog4j.info("ProcessDeleteTasksFromDB started need to check the Tasks from DB");

		 // Main database connection for Ordered task fetching; 
		 List<MySQLWrapper.DeleteTask> taskList = m_mySQL.getOrderedDeleteTasks();
		 m_deleteLog4j.info("ProcessDeleteTasksFromDB started:: Task List Size :: "+ taskList.size( ));

		for (MySQLWrapper.DeleteTask task : taskList) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				// Jackson maps the stored JSON into DeleteTaskInput. Any parse failure skips the
				// task and leaves its status untouched.
				task.parsedInputs = mapper.readValue(task.taskInputs, MySQLWrapper.DeleteTaskInput.class);
			} catch (JsonProcessingException e1) {
				m_deleteLog4j.warn("Failed to parse taskInputs JSON[JsonProcessingException] for task ID: " + task.taskId + " - " + e1.getMessage());
				continue;

			} catch (Exception e) {
				m_deleteLog4j.warn("Failed to parse taskInputs JSON for task ID: " + task.taskId + " - " + e.getMessage());
				continue;
			}
			m_deleteLog4j.info("ProcessDeleteTasksFromDB started:: Task ID :: " + task.taskId);
			// The task is marked started before it is queued, so its status changes even if it
			// waits behind the ten running tasks.
			m_mySQL.markTaskAsStarted(task.taskId);
			m_deleteLog4j.info("ProcessDeleteTasksFromDB markTaskAsStarted:: Task ID :: " + task.taskId);
			// The lambda captures the loop variable task, so each submitted job works on its own
			// DeleteTask.
			deleteTaskExecutor.submit(() -> {
						ProcessDeleteTask(task);
			});
		}
	}
	
	/**
	 * Polls every 300000 ms until the thread is interrupted. When the connection is the main
	 * SQLite database it polls nothing and only sleeps.
	 */
	public void runDeleteTaskProcessor() {
		m_deleteLog4j.info("runDeleteTaskProcessor started need to check the ProcessDeleteTasksFromDB :: " + m_mySQL.GetDBType() );
		while (true) {
			if(m_mySQL.GetDBType() != MySQLWrapper.SQLITE_MAIN_DATABASE)
				ProcessDeleteTasksFromDB();
			try {
				Thread.sleep(300000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and leaves the loop. ObjectStorageCacheProcessor
				// relies on this exit when it interrupts the delete thread after an error.
				Thread.currentThread().interrupt();
				m_deleteLog4j.info("runDeleteTaskProcessor Ended :: " + m_mySQL.GetDBType() );
				break;
			}
		}
	}

	private void markTaskAsFailed(int taskID) {
		// The completion time is stored in seconds since the epoch, for example 1700000000123 ms /
		// 1000 = 1700000000.
		long currentTime = System.currentTimeMillis() / 1000;
		m_mySQL.updateTaskStatus(taskID, currentTime, 4, "Task Failed");
	}

	private void markTaskAsProcessed(int taskID) {
		long currentTime = System.currentTimeMillis() / 1000;
		m_mySQL.updateTaskStatus(taskID, currentTime, 2, "Task completed");
	}

	/**
	 * When backupCacheEnabled is false, it runs the cache processor, which stops once no local
	 * cache data remains. Otherwise it starts the endless upload and delete threads and blocks the
	 * caller on them.
	 */
	public void ObjectStorageProcessor() {
		if(!sgConfig.backupCacheEnabled)
		{
			ObjectStorageCacheProcessor();
			return;
		}
		try {
			// Initialize must come first, because it sets the delete logger and the upload
			// connection that both threads use.
			Initialize();
			m_log4j.info("ObjectStorageProcessor::ObjectStorageUploaderThread GOING TO START need to check the DELETE THREAD");
			Thread uploaderThread = new Thread(() -> {
				ObjectStorageUpload();
				});
			uploaderThread.setName("ObjectStorageUploaderThread");
			uploaderThread.start();
			m_log4j.info("ObjectStorageProcessor::ObjectStorageUploaderThread started need to check the DELETE THREAD");
			System.out.println("ObjectStorageUploaderThread started need to check the DELETE THREAD");

			InitializeDeleteProcess();
			Thread deleteThread = new Thread(() -> {
				runDeleteTaskProcessor ();});
			deleteThread.setName("DeleteTaskProcessorThread");
			deleteThread.start();

			// Optional join to keep the system alive
			try {
				// Both upload and delete loops are endless, so the joins normally block this
				// caller indefinitely.
				uploaderThread.join(); // waits forever unless crashed
				deleteThread.join();   // waits forever unless crashed
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		} catch (Exception e) {
			System.out.println("Exception in starting the upload and delete threads");
			e.printStackTrace();
		} finally {
			// Clean up after Function execution
			if (m_mySQL != null) {
				m_mySQL.Finalize();
				m_log4j.info("m_mySQL finalized in ObjectStorageProcessor");
			}				
		}
	}

	/**
	 * Reads isWaiting while holding the handler wrapper's lock. It returns false when the
	 * repository has no handler.
	 */
	public boolean WaitStatusOfThreads(int globalRepoID) {
		boolean isInWait = false;
		m_log4j.info("Going to check the waitstatus of the thread");
		m_log4j.info("Given globalRepoID:" + globalRepoID + ":located in Map:"
				+ repoBasedUploadThreadMap.containsKey(globalRepoID));
		if (repoBasedUploadThreadMap.containsKey(globalRepoID)) {
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.lock();
			isInWait = repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.isWaiting;
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.unlock();
		}
		m_log4j.info("the waitstatus of the thread::" + isInWait);
		return isInWait;
	}

	public void NotifyThreadsToProceedUpload(int globalRepoID) {
		m_log4j.info("Going to notify the thread");
		m_log4j.info("Given globalRepoID:" + globalRepoID + ":located in Map:"
				+ repoBasedUploadThreadMap.containsKey(globalRepoID));
		if (repoBasedUploadThreadMap.containsKey(globalRepoID)) {
			m_log4j.info("Global repo ID present in the map.Going to notifyAll threads");
			// Java requires holding the wrapper's monitor to call notifyAll. This wakes threads
			// that wait() on that monitor, which is separate from the wrapper's lock field.
			synchronized (repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper) {
				repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.notifyAll();
			}
		}
	}

	/**
	 * Both credential fields are written under the wrapper's lock, so a reader holding the lock
	 * sees them as a pair. Nothing happens when the repository has no handler.
	 */
	public void SetIsCredUpdated(int isCredUpdated, int globalRepoIDForCredUpdated) {
		m_log4j.info("Going to setCredentialUpdated");
		m_log4j.info("Given globalRepoID:" + globalRepoIDForCredUpdated + ":located in Map:"
				+ repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated));
		if (repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated)) {
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.lock.lock();
			repoBasedUploadThreadMap
					.get(globalRepoIDForCredUpdated).objectStorageWrapper.m_isCredentialUpdated = isCredUpdated;
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.m_globalRepoIDForCredUpdated = globalRepoIDForCredUpdated;
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.lock.unlock();
		}
		m_log4j.info("SetIsCredUpdated:" + isCredUpdated + "::globalRepoIDForCredentialUpdated:"
				+ globalRepoIDForCredUpdated);
	}

	/**
	 * Stores the schedule and expiration details of one backup group in the handler's wrapper. It
	 * does nothing when the repository has no handler.
	 */
	public void PopulateBackupDetails(String clientName, String backupName, String agentUUID, int pluginType,
			int backupGroupID, int globalRepoID, int dirID, long expirationTime, int maxCFID) {
		m_log4j.info("Going to populate backup details in map");
		m_log4j.info("Size of repoBasedUploadThreadMap::" + repoBasedUploadThreadMap.size());
		for (Map.Entry<Integer,ObjectStorageDataHandler> entry : repoBasedUploadThreadMap.entrySet()) {
			int repoid = entry.getKey();
			m_log4j.info("Key available in repoBasedUploadThreadMap::" + repoid);
			m_log4j.info(
					"In forLoop::repoID:" + repoid + ":located in Map:" + repoBasedUploadThreadMap.containsKey(repoid));
		}
		m_log4j.info("Given globalRepoID:" + globalRepoID + ":located in Map:"
				+ repoBasedUploadThreadMap.containsKey(globalRepoID));
		if (repoBasedUploadThreadMap.containsKey(globalRepoID)) {
			// The lock is held across the whole read-modify-write, including the database lookup,
			// and the finally block releases it even if a step throws.
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.lock();
			try {
			ScheduleAndEntityDetails scheduleEntityDetails = repoBasedUploadThreadMap.get(globalRepoID)
					.objectStorageWrapper.GetBackupScheduleDetailsFromMap(backupGroupID);
			scheduleEntityDetails.Initialize(clientName, backupName, pluginType);
			// Host details are recorded only for plugin type 0.
			if (pluginType == 0) {
				scheduleEntityDetails.PopulateHostDetailsMap(agentUUID, dirID);
			}
			// For example, maxCFID 42 gives the chunk file name "42_SGBackupChunk", whose row ID
			// is then looked up for the expiration details.
			String chunkFileName = String.valueOf(maxCFID).concat("_SGBackupChunk");
			MySQLWrapper mySQL = new MySQLWrapper();
			mySQL.SetLoggerObject(m_log4j);
			mySQL.Initialize("", -1);
			int idValueOfMaxCFID = mySQL.GetIDValueForChunkFile(chunkFileName, backupGroupID);
			mySQL.Finalize();
			scheduleEntityDetails.PopulateExpirationDetailsMap(dirID, expirationTime, idValueOfMaxCFID);
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.PopulateBackupScheduleDetailsMap(backupGroupID, scheduleEntityDetails);
			} finally {
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.unlock();
			}
			m_log4j.info("BackupDetails populated in the map for backupGroupID::" + backupGroupID);
		}
	}

	public void CheckFunctionCall() {
		System.out.println("Check function call");
		m_log4j.info("Check function call");
	}

	/**
	 * Polls every 300000 ms, forever, using the caller's connection. Unlike ProcessRepository, it
	 * starts each new repository's handler on a thread of its own rather than in the pool, and
	 * sets no transaction lock on it.
	 */
	public void PopulatelobalRepoIDMapThread(MySQLWrapper mySQL) {
		while (true) {
			mySQL.CheckAndUpdateConnection();
			Map<Integer, Integer> globalRepoIdAndRepoTypeMap = mySQL.GetGlobalRepoIDAssociatedWithS3Accounts();
			int sizeOfGlobalRepoIDList = globalRepoIdAndRepoTypeMap.size();
			m_log4j.info("Size of globalRepoIDList::" + sizeOfGlobalRepoIDList);
			for (Map.Entry<Integer, Integer> entry : globalRepoIdAndRepoTypeMap.entrySet()) {
				int globalRepoID = entry.getKey();
				int repoType = entry.getValue();
				// Start an upload thread for each repository not yet in the map.
				if (!repoBasedUploadThreadMap.containsKey(globalRepoID)) {
					m_log4j.info("Global Repo ID::" + globalRepoID + "::repoType::" + repoType);
					ObjectStorageDataHandler objStorageDataHandler = new ObjectStorageDataHandler(globalRepoID,
							repoType);
					new Thread(objStorageDataHandler).start();
					repoBasedUploadThreadMap.put(globalRepoID, objStorageDataHandler);
				}
			}
			try {
				Thread.sleep(300000);
			} catch (InterruptedException e) {
				// An interrupt only prints the stack trace, and the loop goes on.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces originalValue with toBeReplaced in the LOCAL_FILE_NAME column of
	 * CLOUD_UPLOAD_FILE_MASTER for rows matching whereCondition.
	 */
	public void ChangeLocationInCloudUploadFileMaster(String whereCondition, String originalValue,
			String toBeReplaced) {
		// Serialized with the DB transaction lock of the ObjectStorageWrapper
		try {
			// The DB transaction lock is held for the whole try-with-resources block, so this
			// write does not interleave with writes from the handlers or the data processor.
			try (ScopedLock l_ScopedLock = new ScopedLock(m_oObjectStorageWrapper.GetDBTransactionLock())) {
				MySQLWrapper l_oMySQLWrapper = new MySQLWrapper();
				l_oMySQLWrapper.SetLoggerObject(m_log4j);
				l_oMySQLWrapper.Initialize("data/sgcloud.db", -1);
				l_oMySQLWrapper.UpdateOrReplaceAColumn("CLOUD_UPLOAD_FILE_MASTER", "LOCAL_FILE_NAME", whereCondition,
						originalValue, toBeReplaced);
				l_oMySQLWrapper.Finalize();
			}
		} catch (Exception e) {
			m_log4j.info("ObjectStorageDataHandler::Exception occured on ChangeLocationInCloudUploadFileMaster ");
		}
	}

	/**
	 * Returns the wrapper's result, or false if any exception is thrown. It holds the same DB
	 * transaction lock as ChangeLocationInCloudUploadFileMaster.
	 */
	public boolean DeleteEntiesFromCloudUploadFileMaster(int backupGroupID) {
		boolean retVal = false;
		try {
			try (ScopedLock l_ScopedLock = new ScopedLock(m_oObjectStorageWrapper.GetDBTransactionLock())) {
				MySQLWrapper l_oMySQLWrapper = new MySQLWrapper();
				l_oMySQLWrapper.SetLoggerObject(m_log4j);
				l_oMySQLWrapper.Initialize("data/sgcloud.db", -1);
				retVal = l_oMySQLWrapper.DeleteFromCloudUploadFileMaster(backupGroupID);
				l_oMySQLWrapper.Finalize();
			}
		} catch (Exception e) {
			m_log4j.error("ObjectStorageDataHandler::Exception occured on ChangeLocationInCloudUploadFileMaster ");
		}
		return retVal;
	}

	/**
	 * Drains local cache data and stops. Each loop pass checks for repositories with cache data,
	 * exits when none remain, and otherwise runs ProcessRepositories and sleeps 300000 ms.
	 */
	public void ObjectStorageCacheProcessor() {
		Thread deleteThread = null;
		try
		{
			Initialize();
			m_log4j.info("Local Cache File Upload Thread Started !!!");
			InitializeDeleteProcess();
			deleteThread = new Thread(() -> {
				try {
					runDeleteTaskProcessor();
				} catch (Exception e1) {
					m_deleteLog4j.error("Delete thread execution failed: " + e1.getMessage());
					// Rethrowing ends the delete thread, and the exception is not seen by the code
					// that started it.
					throw new RuntimeException(e1);
				}
			});
			deleteThread.setName("DeleteTaskProcessorThread");
			deleteThread.start();

			MySQLWrapper mySQL = new MySQLWrapper();
			// A separate cloud DB connection is used only for the emptiness check in this loop.
			mySQL.InitializeCloudDB();
			while(true)
			{
				
				ArrayDeque<Integer> globalRepoIdList =  mySQL.GetRepositoriesHavingBackupDataToUpload(ClusterId, SubDomainId, Constants.DATA_CONTEXT.LOCAL_CACHE.getValue());			
				// The list is checked first, so with no cache data at startup the method exits at
				// once without calling ProcessRepositories.
				if(globalRepoIdList.size() <= 0)
				{
					m_log4j.info("Has No files to process, Hence break!!!");
					m_oObjectStorageDataProcessor.Finalize();
					mySQL.Finalize();
					m_log4j.info("Local Cache File Upload Thread Exit !!!");
					// The join blocks until the delete thread ends. runDeleteTaskProcessor ends
					// only when its thread is interrupted.
					deleteThread.join();
					break;
				}
				ProcessRepositories();
				Thread.sleep(300000L);
			}
		}catch (Exception ex) {
			m_log4j.error("Exception in ObjectStorageCacheProcessor " + ex.getMessage());

			// Interrupt delete thread if it's still running
			if (deleteThread != null && deleteThread.isAlive()) {
				deleteThread.interrupt();
			}

			// Called only on the error path. The delete thread has already been interrupted at
			// this point, so the executor shutdown is the last step.
			cleanup();

		} finally {
			if (m_mySQL != null) {
				m_mySQL.Finalize();
			}			 
		}
	}

	/**
	 * Clears the static map, which every facade instance shares. It then closes the repository
	 * pool and calls shutdownNow on the delete executor, which interrupts running delete tasks and
	 * drops queued ones.
	 */
	private void cleanup()
	{
		try
		{
			System.out.println("Starting cleanup before retry");

			//clear a static map
			if (repoBasedUploadThreadMap != null) {
				System.out.println("Clearing repoBasedUploadThreadMap with size: " + repoBasedUploadThreadMap.size());
				repoBasedUploadThreadMap.clear();
			}
			System.out.println("repoBasedUploadThreadMap cleared");


			// Shut down the worker pools
			if (threadPool != null) {
				threadPool.close();
			}
			if (deleteTaskExecutor != null) {
				System.out.println("Shutting down deleteTaskExecutor");
				deleteTaskExecutor.shutdownNow();
			}

			m_log4j.info("Cleanup completed for retry");
		} catch (Exception e) {
			m_log4j.error("Error during cleanup: " + e.getMessage());
		}
	}
}
