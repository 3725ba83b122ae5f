package com.talvovik.ObjectStorageDataHandler;

import com.sun.jna.Platform;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.Constants.Constants;
import com.talvovik.EncryptionAPI.EncryptionAPI;
import com.talvovik.ResourceMonitor.ResourceMonitor;
import com.talvovik.SGLogger.SGLogger;

import java.util.ArrayDeque;
import java.util.List;

public class ObjectStorageUploadManager 
{
    /* =========  Cloud upload ========== */
    int     isClusterEnabled;
    int 	clusterID;
    int 	subDomainID;
    int 	globalRepoID;
    int     repoType;
    int     backupGrpID;
    
    

    /* ========= Activity Logging variable ==========*/
    int debugStatus = 0;
    
    //flag is true when backup is cancelled or suspended.
    boolean isForceFulFinalize = false;
    
    public ArrayDeque<Thread> objectStorageUploadThreads = new ArrayDeque<>();
    
    //Object for DBWrappers
    MySQLWrapper                    cloudDB = new MySQLWrapper();
    ObjectStorageWrapper            objectStorageWrapper;

    ConfigurationFileParser                 confParser = new ConfigurationFileParser();
    ConfigurationFileParser.SGConfigData    sgConfig;
    
    SGLogger sgLogger;
    
    public ObjectStorageUploadManager(int a_globalRepoID)
    {
        globalRepoID = a_globalRepoID;
        sgConfig = confParser.parseAndGetSGConfiguration();
        debugStatus = sgConfig.debugPrint;
    }
    
    void IntializeLogger()
    {
        System.out.println("going to initialize the logs ");
        MySQLWrapper serverDB = new MySQLWrapper();
        serverDB.InitializeServerDB();
        String backupName = serverDB.GetBackupNameUsingGroupID((backupGrpID));
        serverDB.Finalize();
        
        String logLoc = "CloudOperations/CacheLessBackup/" + backupName;

        sgLogger = new SGLogger();
        
        
        sgLogger.InitializeAllLogger(logLoc,"Upload");
        
    }
    // Sets up the upload process for a backup and starts as many upload threads as configured,
    // keeping the thread handles for later joining.
    public void InitiateBackupLevelUploadProcess(int a_backupGrpID)
    {
        ResourceMonitor.startBackgroundMonitor(60000L);
        
        backupGrpID = a_backupGrpID;

        IntializeLogger();
        
        sgLogger.info("Initiate Backup Level Upload Process for GlobalRepoID : " + globalRepoID 
                                                        + " : BackupGroupID : " + a_backupGrpID);

        cloudDB.SetLoggerObject(sgLogger);
        
        //Initialize Cloud Database object
        cloudDB.InitializeCloudDB();
        
        objectStorageWrapper = new ObjectStorageWrapper(globalRepoID);
        
        objectStorageWrapper.SetLoggerObject(sgLogger);
        objectStorageWrapper.SetRepositoryType(repoType, sgConfig.isS3Enabled);
        objectStorageWrapper.SetDebugStatus(sgConfig.debugPrint);
        objectStorageWrapper.SetThreadConfiguration( sgConfig.uploadThreadCount, sgConfig.restoreThreadCount );
        objectStorageWrapper.InitUploadProcess();
        
        objectStorageWrapper.SetBackupGroupID(a_backupGrpID);
        
        isForceFulFinalize = false;
        
        //initializing the upload threadTimer
        objectStorageWrapper.uploadThreadActiveTime.set(System.currentTimeMillis()/1000);
        
        StartObjectStorageWrapperThread(sgConfig.processThreadCount);
    }
    
    // Waits for the upload queue to drain, then stops processing and joins all the upload threads it started.
    public void FinalizeBackupLevelUploadProcess()
    {
        try
        {
            sgLogger.info("Gonna Finalize Backup Level Upload Process for GlobalRepoID : " + globalRepoID 
                                                                        + " : BackupGroupID : " + backupGrpID);
            
            if( isForceFulFinalize == true )// abort if the backup gets cancelled in middle of backup with force finalize
            {
                //clear the UploadQueue and Interrupt Object Upload threads for Data.
                objectStorageWrapper.uploadDetailsQueue.clearQueue();

                //interrupt the waiting threads which might be waiting for Get items to come in there queue.
                objectStorageWrapper.InterruptBlockUploadThreads();
            }
            //wait for upload queue to be empty before we finalize.
            while( objectStorageWrapper.uploadDetailsQueue.getSize() > 0)
            {
                    Thread.sleep(3000);
            }
            
            //we have processed everything now, we can stop processing and cleanup.
            objectStorageWrapper.SetHandlerThreadActiveStatus(false);
            
            objectStorageWrapper.uploadDetailsQueue.stopProcessing();

        }
        catch( Exception except )
        {
            System.err.println("Exception occurred: " + except.getMessage());
            except.printStackTrace();
        }
        finally
        {
        // join the upload threads before ending
        for( Thread thread : this.objectStorageUploadThreads )
        {
            try
            {
                if( isForceFulFinalize == true )// abort if the backup gets cancelled in middle of backup with force finalize
                {
                    thread.interrupt();
                    sgLogger.info("Forcefully interrupted upload thread for GlobalRepoID : " + globalRepoID 
                                                                        + " : BackupGroupID : " + backupGrpID);
                }

                //join all the threads
                thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();

                thread.interrupt();
            }
        }

        cloudDB.Finalize();
        
        
        //clear out the objectStorageUploadThreads array Queue
        objectStorageUploadThreads.clear();

        objectStorageWrapper.DeinitUploadProcess();
        
        sgLogger.info("Finalized Backup Level Upload Process for GlobalRepoID : " + globalRepoID 
                                                                        + " : BackupGroupID : " + backupGrpID);
        
        sgLogger.info("******************************************************************************************************************");
        }
    }
    
    //Update the flag in case backup is cancelled or suspended. Which say if abort/finalize the upload threads or we wait from them to join.
    public void SetForcefulFinalizeBackup()
    {
        isForceFulFinalize = true;
    }
    
    public void UploadInterruptedFiles() 
    {
        try
        {
            List<MySQLWrapper.UploadDetails> l_uploadDetailsQueue = cloudDB.GetInterruptedFileDetailsFromCloudFileMaster(backupGrpID);
            
            sgLogger.info("ToUploadInterruptedFiles size " + l_uploadDetailsQueue.size());
            objectStorageWrapper.uploadDetailsQueue.enqueueAll(l_uploadDetailsQueue);
        }
        catch (InterruptedException e)
        {
        e.printStackTrace();
        
        sgLogger.error("Interrupted while enqueueing interrupted files: " + e.getMessage());
        
        }
    }

    public void PrepareFileForUpload( MySQLWrapper.CloudUploadFileMaster lCloudUploadFileMaster ) throws Exception 
    {
        MySQLWrapper.UploadDetails lUploadDetails;
        try
        {
            lUploadDetails = cloudDB.new UploadDetails();
            lUploadDetails.clusterID = (int)lCloudUploadFileMaster.getClusterId();
            lUploadDetails.localFileName = lCloudUploadFileMaster.getLocalFileName();
            lUploadDetails.s3FileKey = lCloudUploadFileMaster.getCloudFileKey();
            lUploadDetails.sgGroupID = (int) lCloudUploadFileMaster.getSgGroupId();
            lUploadDetails.uploadStatus = MySQLWrapper.UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal();
            lUploadDetails.uploadType = lCloudUploadFileMaster.getUploadType();
            lUploadDetails.keepLocal =  lCloudUploadFileMaster.getKeepLocal();
            lUploadDetails.dataContext = lCloudUploadFileMaster.getDataContext();
            lUploadDetails.dataSrcName = lCloudUploadFileMaster.getLocalFileName();
            lUploadDetails.fileSize = (long) lCloudUploadFileMaster.getFileSize();
            
            //Set the Expiration Time(Time When the File is going to expire from local disk in sec)
            lUploadDetails.m_expirationTime = (long) lCloudUploadFileMaster.getAddedTime();
            
            // If File is sharedMemory data, then opposite to normal file we will be passing SharedMemFileName in data source
            if( lUploadDetails.dataContext == Constants.DATA_CONTEXT.SHARED_MEMORY.getValue() )
            {
                    String SharedMemFileName = "";
                    if( lUploadDetails.localFileName.contains(".sgcf") )
                    {
                        SharedMemFileName = lCloudUploadFileMaster.getDiskSessionId() + "_SM_" + lCloudUploadFileMaster.getSegmentId();
                        
                        //on mac a short hash of the diskSessionID is used to keep the name short
                        if( Platform.isMac() )
                        {
                            EncryptionAPI codeGenerator = new EncryptionAPI();
                            SharedMemFileName = codeGenerator.generateShortHash(lCloudUploadFileMaster.getDiskSessionId()) + "_SM_" + lCloudUploadFileMaster.getSegmentId();
                        }
                    }
                    
                    
                    lUploadDetails.dataSrcName = SharedMemFileName;
            }
            
            PushDataInUploadDetailsQueue(lUploadDetails);
            InsertIntoCloudUploadFileMaster(lCloudUploadFileMaster);
        }
        catch (Exception e) 			{
            e.printStackTrace();
            System.out.println("Exception Occured in PrepareFileUpload"+e);
        }
    }
    
    public void PushDataInUploadDetailsQueue(MySQLWrapper.UploadDetails lUploadDetails)
    {
        try
            {
            sgLogger.debug("File pushed in Queue to process : " + lUploadDetails.localFileName);
            objectStorageWrapper.uploadDetailsQueue.enqueue(lUploadDetails);
            }
            catch (InterruptedException e) 
            {
               e.printStackTrace();
            }
            catch (Throwable e) 
            {
            e.printStackTrace();
            
            sgLogger.error("Exception occured during enqueueing upload details: " + lUploadDetails.localFileName);
            }
    }
    
    public void InsertIntoCloudUploadFileMaster(MySQLWrapper.CloudUploadFileMaster a_oCloudUploadFileMaster)
    {
        try
        {
            sgLogger.debug("File to be inserted in table to process : " + a_oCloudUploadFileMaster.getLocalFileName());
            
            //Set the status of the file to be Queued for upload and then Insert the record in the cloudUploadFileMaster table.
            a_oCloudUploadFileMaster.setUploadStatus(MySQLWrapper.UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
            
            try(ScopedLock l_ScopedLock = new ScopedLock(ObjectStorageWrapper.GetDBTransactionLock()) )
            {
                    cloudDB.InsertIntoCloudUploadFileMaster( a_oCloudUploadFileMaster );
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            
            sgLogger.error("Exception occured during insert into cloudUploadFileMaster: " + a_oCloudUploadFileMaster.getLocalFileName());
        }
    }
    
    public boolean DeleteFromCloudUploadFileMaster(String fileName) 
	{
    	try
        {
            try(ScopedLock l_ScopedLock = new ScopedLock(ObjectStorageWrapper.GetDBTransactionLock()))
            {       
                cloudDB.DeleteFromCloudFileMaster(fileName);
            }	
        } 
    	catch (Exception e)
		{
        	return false;
		}
    	
    	return true;
    	
	}
    
    public void StartObjectStorageWrapperThread( int threadCount )
    {
        sgLogger.info("Going to start Upload Details queue Process thread for GlobalRepoID : " + globalRepoID 
                                                        + " : BackupGroupID : " + backupGrpID + ": Thread count to be started : " + threadCount);
        
        //Start the UploadDetailsQueue Process Threads in loop for the count of threadCount
        for( int threads = 0; threads < threadCount; threads++ )
        {
            Thread objectStorageWrapperThread = new Thread(objectStorageWrapper);
            objectStorageWrapperThread.start();
            
            objectStorageUploadThreads.add(objectStorageWrapperThread);
        }
        
        // check if there are any interrupted files in table also and push them in queue for the upload threads.
        UploadInterruptedFiles();
    }
    
    public long GetUploadThreadActivity()
    {
        return objectStorageWrapper.uploadThreadActiveTime.get();
    }
    
}
