/*
 * Keeps one upload worker per global repository: a polling loop asks the database for repository
 * IDs tied to S3 accounts and starts an ObjectStorageDataHandler thread for each new ID. Each
 * worker is stored in a shared static map keyed by that ID. The other public methods look up a
 * worker there and read or change state on its objectStorageWrapper, guarding it with the
 * wrapper's lock or its monitor. IDs not yet registered are only logged and ignored.
 * ObjectStorageUpload sets the static ObjectStorageWrapper logger that every method here writes
 * to.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.BDRMySQL.ScheduleAndEntityDetails;
import com.talvovik.CloudLogger.CloudLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class ObjectStorageFacade 
{

	/**
	 * Static and concurrent so every facade instance and calling thread sees one registry. Nothing
	 * here removes entries, so an ID keeps its first worker for the life of the process.
	 */
	static Map<Integer,ObjectStorageDataHandler> repoBasedUploadThreadMap = new ConcurrentHashMap<Integer,ObjectStorageDataHandler>();
	
	public void ObjectStorageUpload()
	{
		CloudLogger logger = new CloudLogger();
		logger.InitializeLogger(0);
		ObjectStorageWrapper.m_log4j = logger.GetLoggerObject();
		MySQLWrapper mySQL = new MySQLWrapper();
		// Static field, set for the whole class before this instance initializes its connection.
		MySQLWrapper.DBPort=32010;
		mySQL.SetLoggerObject(ObjectStorageWrapper.m_log4j);
		mySQL.Initialize("",-1);
		ObjectStorageWrapper.m_proxyDetails = mySQL.new PartnerProxyDetails();
	
		// Runs once, before the loop below starts any worker thread.
		int numberOfRowsUpdated = mySQL.ResetUploadStatusOfCloudUploadFileMaster();
		ObjectStorageWrapper.m_log4j.info("Number of rows Reset::"+numberOfRowsUpdated);
		
		// This loop never exits, so the thread calling ObjectStorageUpload is occupied for the
		// life of the process.
		while(true)
		{
			mySQL.CheckAndUpdateConnection();
			Map<Integer,Integer> globalRepoIdAndRepoTypeMap = mySQL.GetGlobalRepoIDAssociatedWithS3Accounts();
			int sizeOfGlobalRepoIDList = globalRepoIdAndRepoTypeMap.size();  
			ObjectStorageWrapper.m_log4j.info("Size of globalRepoIDList::"+sizeOfGlobalRepoIDList);  
			for (Map.Entry<Integer,Integer> entry : globalRepoIdAndRepoTypeMap.entrySet())
			{
				int globalRepoID = entry.getKey();
				int repoType = entry.getValue();
				
				// Only unregistered IDs get a worker. An ID that drops out of a later query result
				// keeps its running thread.
				if(!repoBasedUploadThreadMap.containsKey(globalRepoID))
				{
					ObjectStorageWrapper.m_log4j.info("Global Repo ID::"+globalRepoID+"::repoType::"+repoType);
					ObjectStorageDataHandler objStorageDataHandler = new ObjectStorageDataHandler(globalRepoID,repoType);
					// Put into the map before the thread starts, so lookups by ID can find the
					// worker as soon as it runs.
					repoBasedUploadThreadMap.put(globalRepoID,objStorageDataHandler);
					new Thread(objStorageDataHandler).start();
				}
			}
			try
			{
				// 300000 ms is five minutes between polls.
				Thread.sleep(300000);
			}
			catch(InterruptedException e)
			{
				// An interrupt is only printed. Polling goes on, so interrupting this thread does
				// not stop it.
				e.printStackTrace();
			}
				
		}
	}
	
	/**
	 * Returns false for an unregistered ID. Reads isWaiting while holding the wrapper's lock, the
	 * same lock SetIsCredUpdated and PopulateBackupDetails hold when they write the wrapper's
	 * fields.
	 */
	public boolean WaitStatusOfThreads(int globalRepoID)
	{
		boolean isInWait = false;
		ObjectStorageWrapper.m_log4j.info("Going to check the waitstatus of the thread");
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoID+":located in Map:"+repoBasedUploadThreadMap.containsKey(globalRepoID));
		if(repoBasedUploadThreadMap.containsKey(globalRepoID))
		{
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.lock();
			isInWait = repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.isWaiting;
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.unlock();
		}
		ObjectStorageWrapper.m_log4j.info("the waitstatus of the thread::"+isInWait);
		return isInWait;
	}
	
	public void NotifyThreadsToProceedUpload(int globalRepoID)
	{
		ObjectStorageWrapper.m_log4j.info("Going to notify the thread");
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoID+":located in Map:"+repoBasedUploadThreadMap.containsKey(globalRepoID));
		if(repoBasedUploadThreadMap.containsKey(globalRepoID))
		{
			ObjectStorageWrapper.m_log4j.info("Global repo ID present in the map.Going to notifyAll threads");
			// notifyAll needs the caller to hold the wrapper's monitor, or it throws
			// IllegalMonitorStateException. The wake-up is not stored, so a worker that is not
			// waiting at that moment misses it.
			synchronized(repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper)
			{
				
				repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.notifyAll();
			}
		}
	}
	
	public void SetIsCredUpdated(int isCredUpdated , int globalRepoIDForCredUpdated)
	{
		ObjectStorageWrapper.m_log4j.info("Going to setCredentialUpdated");
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoIDForCredUpdated+":located in Map:"+repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated));
		if(repoBasedUploadThreadMap.containsKey(globalRepoIDForCredUpdated))
		{
			// Both fields are written during one hold of the lock, so a reader holding the same
			// lock sees them as a pair.
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.lock.lock();
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.m_isCredentialUpdated = isCredUpdated;
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.m_globalRepoIDForCredUpdated = globalRepoIDForCredUpdated;
			repoBasedUploadThreadMap.get(globalRepoIDForCredUpdated).objectStorageWrapper.lock.unlock();	
		}
		// Logged whether or not the ID was found.
		ObjectStorageWrapper.m_log4j.info("SetIsCredUpdated:"+isCredUpdated+"::globalRepoIDForCredentialUpdated:"+globalRepoIDForCredUpdated);
	}
	
	
	public void PopulateBackupDetails(String clientName , String backupName , String agentUUID , int pluginType , int backupGroupID , int globalRepoID , int dirID , long expirationTime , int maxCFID)
	{
		ObjectStorageWrapper.m_log4j.info("Going to populate backup details in map");
		ObjectStorageWrapper.m_log4j.info("Size of repoBasedUploadThreadMap::"+repoBasedUploadThreadMap.size());
		
		// This loop only logs the registered keys and changes nothing.
		for(Map.Entry<Integer, ObjectStorageDataHandler> entry : repoBasedUploadThreadMap.entrySet())
		{
			int repoid = entry.getKey();
			ObjectStorageWrapper.m_log4j.info("Key available in repoBasedUploadThreadMap::"+repoid);
			ObjectStorageWrapper.m_log4j.info("In forLoop::repoID:"+repoid+":located in Map:"+repoBasedUploadThreadMap.containsKey(repoid));
		}
		ObjectStorageWrapper.m_log4j.info("Given globalRepoID:"+globalRepoID+":located in Map:"+repoBasedUploadThreadMap.containsKey(globalRepoID));
		if(repoBasedUploadThreadMap.containsKey(globalRepoID))
		{
			// The lock stays held through the database lookup below. The finally block releases it
			// even if the lookup or the schedule calls throw.
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.lock();
			try
			{
			ScheduleAndEntityDetails scheduleEntityDetails = repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.GetBackupScheduleDetailsFromMap(backupGroupID);
			scheduleEntityDetails.Initialize(clientName, backupName, pluginType);
			// Host details are recorded only for plugin type 0. Other types get only the
			// initialization and expiration details.
			if(pluginType==0)//WS
			{
				scheduleEntityDetails.PopulateHostDetailsMap(agentUUID,dirID);
			}
			// For example, maxCFID 42 gives the name "42_SGBackupChunk", whose ID is then looked
			// up for this backup group.
			String chunkFileName = String.valueOf(maxCFID).concat("_SGBackupChunk");
			// A new connection is opened on each call, initialized with the same arguments as the
			// one in ObjectStorageUpload.
			MySQLWrapper mySQL = new MySQLWrapper();
			mySQL.SetLoggerObject(ObjectStorageWrapper.m_log4j);
			mySQL.Initialize("",-1);
				
			int idValueOfMaxCFID = mySQL.GetIDValueForChunkFile(chunkFileName, backupGroupID);
			scheduleEntityDetails.PopulateExpirationDetailsMap(dirID, expirationTime, idValueOfMaxCFID);
			// Stores the updated schedule record back under its backup group ID.
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.PopulateBackupScheduleDetailsMap(backupGroupID,scheduleEntityDetails);
			}
			finally
			{
			repoBasedUploadThreadMap.get(globalRepoID).objectStorageWrapper.lock.unlock();
			}
			ObjectStorageWrapper.m_log4j.info("BackupDetails populated in the map for backupGroupID::"+backupGroupID);
		}
	}
	
	public void CheckFunctionCall()
	{
		// Writes the same message to standard output and to the shared logger.
		System.out.println("Check function call");
		ObjectStorageWrapper.m_log4j.info("Check function call");
	}

	/**
	 * Runs the same endless five-minute polling as ObjectStorageUpload, but with a connection the
	 * caller supplies. It does not set up the logger or reset upload status.
	 */
	public void PopulatelobalRepoIDMapThread(MySQLWrapper mySQL)
	{
		while(true)
		{
			mySQL.CheckAndUpdateConnection();
		
			Map<Integer,Integer> globalRepoIdAndRepoTypeMap = mySQL.GetGlobalRepoIDAssociatedWithS3Accounts();
			int sizeOfGlobalRepoIDList = globalRepoIdAndRepoTypeMap.size();  
			ObjectStorageWrapper.m_log4j.info("Size of globalRepoIDList::"+sizeOfGlobalRepoIDList);  
			for (Map.Entry<Integer,Integer> entry : globalRepoIdAndRepoTypeMap.entrySet())
			{
				int globalRepoID = entry.getKey();
				int repoType = entry.getValue();
				
				if(!repoBasedUploadThreadMap.containsKey(globalRepoID))
				{
					ObjectStorageWrapper.m_log4j.info("Global Repo ID::"+globalRepoID+"::repoType::"+repoType);
					ObjectStorageDataHandler objStorageDataHandler = new ObjectStorageDataHandler(globalRepoID,repoType);
					// Started before it is put into the map, so for a short time a running worker
					// is not yet in the map.
					new Thread(objStorageDataHandler).start();
					repoBasedUploadThreadMap.put(globalRepoID,objStorageDataHandler);
				}
			}
			try
			{
				Thread.sleep(300000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
