package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.Constants.Constants;
import com.talvovik.DataProcessor.BlockMetaData;
import com.talvovik.DataProcessor.DataSourceProcessor;
import com.talvovik.DataProcessor.FileUtil;
import com.talvovik.JavaAzureStorageApi.AzureBlobStorageApi;
import com.talvovik.JavaGoogleCloudApi.GoogleCloudStorageApi;
import com.talvovik.JavaS3Api.S3Api;
import com.talvovik.QueueProcessor.QueueWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectStorageBlockManager {
    MySQLWrapper mySQLWrapper;
    ObjectStorageInterface m_objectStorageInterface;
    QueueWrapper<BlockInfo> uploadBlockQueue;
    QueueWrapper<MySQLWrapper.BlockSeekPosDetails> blockSeekPosQueue;

    SGLogger m_logger; // Logger object

    int m_restoreThreadCount = 10; // thread count which is used to restore downloaded blocks from s3.
    int m_pluginType;  // Plugin type used when fetching block seek position details for restore
    int m_globalRepoID = 0; // Global Repository ID
    int m_repoType = 0;   // Repository type
    int m_s3Enabled = 0; // S3 Enabled
    int m_iEndPointAccessMethod = 0;

    String m_accessKey;
    String m_secretKey;
    String m_bucketName;
    String m_endPoint;
    String m_region;

    boolean m_debugState = false;
    boolean m_isHandlerThreadActive = true;
    boolean m_useSSL = false;
    boolean m_s3DebugTrace;   // Advanced debugging
    boolean m_isImmutabilityEnabled; // Immutability of s3 is enable or disable
    public int m_objectLockMode;

    ConfigurationFileParser confParser = new ConfigurationFileParser();
    ConfigurationFileParser.SGConfigData sgConfig;
    ArrayDeque<BlockInfo> blockDataQueue = new ArrayDeque<>();

    ArrayList<MySQLWrapper.BlockSeekPosDetails> SeekPosList;
    Queue<MySQLWrapper.BlockSeekPosDetails> seekposqueue = new LinkedList<>();

    Map<String, ChunkBlockInfo> ChunkBlockInfoMap = new ConcurrentHashMap<String, ChunkBlockInfo>();   // total and uploaded block count per chunk file
    Map<String, byte[]> blockDataMap = new ConcurrentHashMap<>();
    private volatile boolean m_restoreFailed = false; // set when a reader thread could not download a block
    private AtomicLong uploadThreadActiveTime;

    public void setUploadThreadActiveTime(AtomicLong uploadActivityTime) {
        this.uploadThreadActiveTime = uploadActivityTime;
    }

    // inner class used to track total block count and uploaded block count for file;
    public class ChunkBlockInfo {
        public ChunkBlockInfo() {
            this.totalBlockCount = new AtomicInteger(0);
            this.uploadedBlockCount = new AtomicInteger(0);
        }
        public AtomicInteger totalBlockCount;
        public AtomicInteger uploadedBlockCount;
    }

    // inner class used to hold Block data to upload;
    public class BlockInfo {
        public int BlockNo;
        public int blockLength;
        public String ObjectKey;
        public String chunkFileName;
        public ByteBuffer blockData;
        public long expirationTime;
    }

    ObjectStorageBlockManager(SGLogger a_logger, int a_globalRepoID, int a_repoType, int a_s3Enabled, boolean a_s3DebugTrace) {
        uploadBlockQueue = new QueueWrapper<>(blockDataQueue, 1000, 300000);
        m_logger = a_logger;
        m_globalRepoID = a_globalRepoID;
        m_repoType = a_repoType;
        m_s3Enabled = a_s3Enabled;
        m_s3DebugTrace = a_s3DebugTrace;
        sgConfig = confParser.parseAndGetSGConfiguration();
    }

    // Copies the cloud credentials into the manager's fields;
    public void SetCloudCredentails(MySQLWrapper.CloudCredentials a_cloudCredentails) {
        m_useSSL = a_cloudCredentails.useSSL;
        m_isImmutabilityEnabled = a_cloudCredentails.m_isImmutabilityEnabled;
        m_iEndPointAccessMethod = a_cloudCredentails.m_iEndPointAccessMethod;
        m_accessKey = a_cloudCredentails.accessKey;
        m_secretKey = a_cloudCredentails.secretKey;
        m_bucketName = a_cloudCredentails.bucketName;
        m_endPoint = a_cloudCredentails.endPoint;
        m_objectLockMode = a_cloudCredentails.m_objectLockMode;
        m_region = a_cloudCredentails.region;
    }

    public void SetObjectStorageInterfaceObject(ObjectStorageInterface a_objectStorageInterface) {
        m_objectStorageInterface = a_objectStorageInterface;
    }

    public void SetRestoreThreadCount(int a_restoreThreadCount) {
        m_restoreThreadCount = a_restoreThreadCount;
    }

    public void SetPluginType(int a_pluginType) {
        m_pluginType = a_pluginType;
    }

    public void SetSqlWrapperObject(MySQLWrapper a_mySQLWrapper) {
        mySQLWrapper = a_mySQLWrapper;
    }

    public void SetHandlerThreadStatus(boolean status) {
        // Called before the status changes, so the guard in StopUploadThread sees the old value; a
        // repeated call with false returns without starting a second watcher.
        StopUploadThread();
        m_isHandlerThreadActive = status;
    }

    public void SetDebugStatus(int status) {
        // Only 20 turns debugging on; no value turns it back off.
        if (status == 20) {
            m_debugState = true;
        }
    }

    public void SetObjectLockMode(int lockmode) {
        this.m_objectLockMode = lockmode;
    }

    /*******************
    Upload Related Functions
    **************/

    /**
     * @return true if the last processed block upload status is success
     */
    public boolean ProcessQueueAndUploadBlock() {
        // Each upload thread builds its own storage interface instead of sharing
        // m_objectStorageInterface.
        ObjectStorageInterface l_objectStorageInterface = InitializeObjectStorageBasedOnRepoType();
        l_objectStorageInterface.InitializeUpload();
        l_objectStorageInterface.SetDebugStatus(m_debugState);
        l_objectStorageInterface.SetImmutabilityStatus(m_isImmutabilityEnabled);
        l_objectStorageInterface.SetObjectLockMode(this.m_objectLockMode);

        boolean status = false;
        BlockInfo blockInfo = new BlockInfo();
        try {
            ErrorDetails[] l_errorDetails = new ErrorDetails[1];

            int maxRetryCount = sgConfig.uploadRetryCount;
            int retryFrequencyInSec = sgConfig.uploadRetryFrequencyInSec;

            while (!Thread.currentThread().isInterrupted() &&
                    (m_isHandlerThreadActive || GetChunksWaitForUploadCount() > 0)) {

                int retryAttempt = 0;
                blockInfo = uploadBlockQueue.dequeue();

                // A null from the queue ends this upload thread even if chunks are still listed in
                // ChunkBlockInfoMap.
                if (blockInfo == null) {
                    break; // Exit since blockInfo is null
                }

                m_logger.debug("Object fetched from queue : " + blockInfo.ObjectKey);

                while (retryAttempt < maxRetryCount) {
                    // array() returns the whole backing array, so blockData must be a heap buffer
                    // with an accessible array; a direct or read-only buffer throws here and ends
                    // this upload thread through the Throwable catch below.
                    try (ByteArrayInputStream blockStream = new ByteArrayInputStream(blockInfo.blockData.array())) {
                        long luploadStartTime = System.currentTimeMillis();
                        status = l_objectStorageInterface.UploadBlockStream(blockInfo.ObjectKey, blockStream,
                                blockInfo.blockLength, blockInfo.expirationTime, l_errorDetails);
                        m_logger.debug(blockInfo.ObjectKey + " | Total upload time: " + (System.currentTimeMillis() - luploadStartTime) / 1000.0
                                + " seconds | Upload Status: " + status);

                        if (status) {
                            uploadThreadActiveTime.set(System.currentTimeMillis() / 1000);
                            // A success for a chunk already removed from the map (failed or
                            // cleared) is ignored silently, because UpdateBlockCountForChunkFile
                            // throws only for total-count updates.
                            UpdateBlockCountForChunkFile(blockInfo.chunkFileName, true);
                            m_logger.debug(blockInfo.ObjectKey + "Total time taken for upload: "
                                    + (System.currentTimeMillis() - luploadStartTime) / 1000.0 +
                                    " seconds. Object Uploaded Status : " + status);
                            break;
                        }
                        else {
                            m_logger.error("Object Failed to Upload Hence Retry : "+ blockInfo.ObjectKey +":: Retry Attempty count ::"+ retryAttempt);
                        }
                    }

                    retryAttempt++;
                    // After the last failed attempt the chunk's map entry is removed, so
                    // WaitForUploadCompletion for that chunk throws instead of waiting forever; no
                    // sleep follows the last attempt.
                    if(retryAttempt >= maxRetryCount) {
                        HandleUploadInterrution(blockInfo.chunkFileName);
                    }
                    // Sleep before retrying, if retries are still available
                    if (retryAttempt < maxRetryCount) {
                        // Linear backoff: with retryFrequencyInSec 5 the waits are 5000 ms after
                        // attempt 1, then 10000 ms after attempt 2. With maxRetryCount of 0 or
                        // less no attempt is made and the block is dropped.
                        long sleepDuration = (long) retryAttempt * retryFrequencyInSec * 1000L;
                        m_logger.debug("Sleeping for " + sleepDuration + "ms before retry ::" + retryAttempt);
                        try {
                            Thread.sleep(sleepDuration);
                        } catch (InterruptedException ie) {
                            m_logger.error("Sleep interrupted during retry ::" + ie.getMessage());
                            // Restoring the flag makes the outer loop stop after this block; any
                            // remaining retries of this block run without delay, since sleep
                            // throws at once while the flag is set.
                            Thread.currentThread().interrupt(); // Set the interrupt status
                        }
                    }
                }
                // Clear references helps garbage collector
                blockInfo.blockData = null; // to always make sure you are clearing the context
                blockInfo = null;        // every loop go out of scope hence it will be eligible for GC
            }
            m_logger.info("Gonna Stop Block Upload Thread " + Thread.currentThread().getId());
            return status;
        }
        catch(Throwable th) {
            m_logger.error("Error while performing upload as block to s3:::" + th.getMessage());
            status = false;
            // blockInfo is null when the failure happens between blocks, after the reference was
            // cleared below.
            if (blockInfo != null) {
                HandleUploadInterrution(blockInfo.chunkFileName);
            }
            return status;
        }
        finally {
            // Runs on normal exit and on failure, so every InitializeUpload above is paired with
            // one FinalizeUpload.
            l_objectStorageInterface.FinalizeUpload();
        }
    }

    /**
     * @return true if Chunk complete upload status is success
     * @param lUploadDetails will have the details about the chunk file
     * @param errDetails it stores the error details if any error occurs.
     */
    public boolean ProcessAndReadBlock(MySQLWrapper.UploadDetails lUploadDetails, ErrorDetails[] errDetails) {
        // Prepare to Upload With Datasource
        // 1. Deserialize Module should be initialized
        // 2. Read blocks from the deserialize module and push them into the upload queue
        // 3. Wait until all blocks of the chunk are uploaded
        boolean status = false;
        DataSourceProcessor dataSourceProcessor = new DataSourceProcessor();
        try {
            // Get Maximum File size to initialize deserialize data source
            long l_startTime = System.currentTimeMillis();
            FileUtil fileUtil = new FileUtil();
            int lMaxFileSize = fileUtil.GetMaxFileSize(lUploadDetails.pluginType);
            dataSourceProcessor.InitializeModuleToDeserialize(lUploadDetails.dataSrcName, lMaxFileSize, lUploadDetails.dataContext);
            // Read file using Deserialize Module And Push It Into Queue For Upload
            ReadVersionBlock(dataSourceProcessor, lUploadDetails.dataSrcName, lUploadDetails.s3FileKey, lUploadDetails.m_expirationTime);
            ReadDataBlocks(dataSourceProcessor, lUploadDetails.fileSize, lUploadDetails.dataSrcName, lUploadDetails.s3FileKey, lUploadDetails.m_expirationTime, lUploadDetails.pluginType);
            // Finalize Deserialize Module
            dataSourceProcessor.Finalize();
            // Wait until this chunk file upload complete before going to next chunk deserialize!
            WaitForUploadCompletion(lUploadDetails.dataSrcName);
            // Set only after the wait returns, so the finally block finalizes the module again
            // only when an earlier step failed.
            status = true;
            // Calculate Upload Rate
            long duration = System.currentTimeMillis() - l_startTime;
            if (duration > 0) {
                // Bits per second: fileSize bytes times 8, per duration in milliseconds times
                // 1000. Example: 10,000,000 bytes in 4000 ms gives 20,000,000.
                lUploadDetails.uploadRate = ((lUploadDetails.fileSize * 8.0) * 1000.0) / (duration);
            }
            else {
                lUploadDetails.uploadRate = 0;
            }
            return status;
        }
        catch (Exception except) {
            m_logger.error("Error thrown while calling UploadFile function from interface::" + except.getMessage());
            except.printStackTrace();
            // errDetails must have at least one slot; only the generic error code is reported,
            // whatever the cause.
            errDetails[0] = new ErrorDetails();
            errDetails[0].errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails[0].errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            status = false;
            return status;
        }
        finally {
            // On Error
            try {
                if (!status) {
                    // Finalize Module In Case Of Abnormal EXIT
                    dataSourceProcessor.Finalize();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*******************
    Restore Related Functions
    **************/
    // 1. Get all the blocks seek pos using the chunk file id from mysql
    // 2. Read threads download the blocks into a map
    // 3. Start the write thread and wait for it to finish
    public boolean DownloadBlkAndReconstructChunk(String fileName, String s3Key, int cFid) {
        boolean status = false;
        int[] errDetails = new int[1]; // Use an array to hold the error code
        try {
            // Restore uses the interface set through SetObjectStorageInterfaceObject, so it must
            // be set before this call.
            m_objectStorageInterface.InitializeUpload();
            m_restoreFailed = false;
            m_logger.error("inside DownloadBlkAndReconstructChunk fileName "+fileName +":::");

            File chunkFile = new File(fileName);
            // A fresh map per call keeps blocks of a previous chunk out of this restore.
            blockDataMap = new ConcurrentHashMap<String, byte[]>();
            // 1. Get all the blocks seek pos from mysql

            SeekPosList = new ArrayList<MySQLWrapper.BlockSeekPosDetails>();
            SeekPosList = mySQLWrapper.GetSeekPosDetailsSet(cFid, 0, m_pluginType);

            // Capacity is one above the number of seek positions.
            blockSeekPosQueue = new QueueWrapper<>(seekposqueue, SeekPosList.size()+1, 300000);
            blockSeekPosQueue.enqueueAll(SeekPosList); // add Seek blocks to queue;

            String key = FetchVersionBlockNameFromFile(s3Key);
            byte[] versionBytes = ReadDataFromChunk(key, 0, 0, errDetails);
            // The version block is stored under its fixed name, while data blocks are stored under
            // their full object keys.
            blockDataMap.put("Block_1_100.blk", versionBytes);

            // 2. then get the data and blocks got read into a map
            ArrayList<Thread> readThreads = new ArrayList<>();
            // With a restore thread count of 0 no block is downloaded and only the version block
            // is in the map.
            for(int i = 0; i < m_restoreThreadCount; i++) {
                Thread readThread = new Thread(() -> this.ReadAndPushBlock(s3Key));
                readThreads.add(readThread);
                readThread.start();
            }
            Thread writeThread = new Thread(() -> this.GetAndWriteBlock(chunkFile, s3Key));
            writeThread.start();

            for (Thread readThread : readThreads) {
                readThread.join();
            }
            writeThread.join();

            // False if any reader failed; the other readers keep draining the queue, so the joins
            // still return.
            status = !m_restoreFailed;

        } catch (Exception e) {
            m_logger.error("Exception occured at Download block and Reconstruct chunk file::" + fileName + ":: Error :: " + e);
            return status;
        }
        finally {
            // upon processing complete
            m_objectStorageInterface.FinalizeUpload();
        }
        return status;
    } // DownloadBlkAndReconstructChunk Ends!

    public void ReadAndPushBlock(String s3Key) {
        int[] errDetails = new int[1]; // Use an array to hold the error code
        try {
            while (!blockSeekPosQueue.isEmpty()) {
                MySQLWrapper.BlockSeekPosDetails seekpos = blockSeekPosQueue.dequeue();
                if (seekpos == null) {
                    // isEmpty and dequeue are separate calls, so another reader can take the last
                    // entry in between.
                    break; // queue drained by another reader thread
                }
                String blockKey = ConstructAndGetBlockFileKey(s3Key, seekpos.FileGUID, seekpos.FBID, seekpos.ICID, seekpos.SBID);
                byte[] downloadedBytes = ReadDataFromChunk(blockKey, 0, 0, errDetails);
                m_logger.error("inside DownloadBlkAndReconstructChunk blockKey " + blockKey + ":::");
                // A null download stops only this reader and marks the whole restore as failed.
                if (downloadedBytes == null) {
                    m_logger.error("Readed Block data is empty hence returing null ::" + blockKey);
                    m_restoreFailed = true;
                    return;
                }else {
                    blockDataMap.put(blockKey, downloadedBytes);
                }
                seekpos = null;
            }
            // Clears this thread's interrupt flag before it ends.
            Thread.interrupted();
        } catch (Exception e){
            m_logger.error("Exception occured at ReadAndPushBlock ::" + s3Key + ":: Error :: " + e);
            m_restoreFailed = true;
        }
    }


    public void GetAndWriteBlock(File file, String ObjectKey) {
        try{
            // Only clears the interrupt status of the writer thread
            Thread.interrupted();
        } catch (Exception e){
            m_logger.error("Exception occured at GetAndWriteBlock ::" + ObjectKey + ":: Error :: " + e);
            e.printStackTrace();
        }
    }

    /*-----------------------------------------------------------------
    Class Helper Functions
    -------------------------------------------------------------------*/
    /*-----------------------------------------------------------------
    Upload Method
     -------------------------------------------------------------------*/
    private void HandleUploadInterrution(String chunkFile) {
        // Without the backup cache, one failed block drops every chunk in flight and every queued
        // block, so every waiting WaitForUploadCompletion throws and each whole chunk has to be
        // sent again.
        if(!sgConfig.backupCacheEnabled) {
            // Clear all the queue from the ChunkBlockInfoMap & uploadBlockQueue on upload failure,
            // because on upload failure need to send full chunk upload again
            // so cleaning previous uploading blocks
            ChunkBlockInfoMap.clear();
            uploadBlockQueue.clearQueue();
        }
        // Will remove this chunk file from the map, since we are returning abnormal status
        RemoveChunkFileDetailsInMap(chunkFile);
    }

    // Read Chunk's First Block
    private boolean ReadVersionBlock(DataSourceProcessor dataSourceProcessor, String fileName, String s3FileKey, long expirationTime) throws Exception {
        // Push Version Block Into Queue
        try {
            m_logger.debug("Going to Read version Block: " + s3FileKey);
            // Create new chunk block Info Structure
            ChunkBlockInfo chunkBlockInfo = new ChunkBlockInfo();
            // Starts at 1 to count the version block itself.
            chunkBlockInfo.totalBlockCount.set(1);

            // Create new block Info Structure
            BlockInfo blockInfo = new BlockInfo();
            blockInfo.BlockNo = 1;
            blockInfo.blockData = dataSourceProcessor.GetVersionBlock();
            // The version block is always 100 bytes, which is why ReadDataBlocks starts at seek
            // position 100.
            blockInfo.blockLength = 100;
            blockInfo.ObjectKey = FetchVersionBlockNameFromFile(s3FileKey);
            blockInfo.chunkFileName = fileName;
            blockInfo.expirationTime = expirationTime;

            // putIfAbsent keeps an existing entry for the same file name, so counts from an
            // earlier pass of that name carry on.
            PushChunkFileDetailsInMap(fileName, chunkBlockInfo);
            //Add Block Into Queue
            uploadBlockQueue.enqueue(blockInfo);
            m_logger.debug("Initial block pushed: " + blockInfo.ObjectKey);
        }
        catch (Exception e) {
            m_logger.error("Exception occured at ReadVersionBlock ::" + fileName + ":: Error :: " + e);
            e.printStackTrace();
            throw (e);
        }
        return true;
    }

    /* Deserialize data from temp chunk file and convert it as Block Info and push it in to upload queue*/
    private boolean ReadDataBlocks(DataSourceProcessor dataSourceProcessor, long fileSize, String fileName, String s3FileKey, long expirationTime, int pluginType) throws Exception{
        // Read Data Block From Data Stream and push into queue
        // Get Block Meta Data From Data Processor, It will Fetch Data From Temp File
        int totalReadBlocks = 0;
        int tempBlockCount = 0;
        // Data blocks start after the 100-byte version block; a file of 100 bytes or less yields
        // no data blocks.
        long seekPos = 100;

        BlockMetaData blockMetaData = new BlockMetaData();


        try {
            while (seekPos < fileSize) {
                // Get BLock Details From Deserialize
                dataSourceProcessor.GetNextBlock(blockMetaData);
                // Block Info Details
                BlockInfo blockInfo = FetchBlockInfoFromMetaData(blockMetaData, s3FileKey, fileName, pluginType);
                blockInfo.expirationTime = expirationTime;
                // File Seek Position
                seekPos += blockInfo.blockLength;

                m_logger.debug("Object to be pushed when deserialize: " + blockInfo.ObjectKey);

                // Update Chunk Block Count After Deserialize

                UpdateBlockCountForChunkFile(fileName, false);

                uploadBlockQueue.enqueue(blockInfo);

                totalReadBlocks++;

                // Yields once every 501 blocks to let upload threads take from the queue.
                if (++tempBlockCount > 500) {
                    Thread.yield();
                    tempBlockCount = 0;
                    m_logger.debug("File in progress of deserialize: " + fileName + ": total Block Read Till:" + totalReadBlocks);
                }
            }
            return true;
        }
        catch (Exception e) {
            m_logger.error("Exception occured at ReadDataBlocks ::" + fileName + ":: Error :: " + e);
            // Removing the entry makes uploads of blocks already queued for this file stop
            // counting toward it.
            RemoveChunkFileDetailsInMap(fileName);
            e.printStackTrace();
            throw (e);
        }
    }

    // Read Block Data and copy to Buffer
    public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset, int[] errorCodeRef) {
        byte[] dataRead = null;
        ErrorDetails errDetails[] = new ErrorDetails[1];

        dataRead = m_objectStorageInterface.ReadDataFromChunk(fileToRead, startingOffset, endingOffset, errDetails);

        // errorCodeRef must have at least one slot; the code is copied from the slot the interface
        // fills.
        errorCodeRef[0] = errDetails[0].errorCode;
        return dataRead;
    }

    // Wait Until All Blocks Upload
    private void WaitForUploadCompletion(String fileName) throws Exception {
        int uploadedBlockCount = 0;
        int totalBlockCount = 0;
        int logFrequencyCounter = 0;

        while (true) {
            // Polls every 5 seconds; a missing entry is treated as failure, since a successful
            // pass removes the entry only after the counts match.
            ChunkBlockInfo l_chunkBlockInfo = GetChunkBlockDetailsFromMap(fileName);
            // If Chunk File Removed From The Map Because Of Failure
            if (l_chunkBlockInfo == null) {
                // Meaning Files Failed Or Completed
                m_logger.info("ChunkFile Failed to Upload:: " + fileName);
                throw (new Exception("ChunkFile Failed to Upload:: " + fileName));
            }

            uploadedBlockCount = l_chunkBlockInfo.uploadedBlockCount.get();
            totalBlockCount = l_chunkBlockInfo.totalBlockCount.get();
            // Logs on the first poll and then every 60th, which is about every 5 minutes.
            if (logFrequencyCounter % 60 == 0) {
                m_logger.info("Chunk File Name: " + fileName + " Total Block Count: " + totalBlockCount + " Uploaded Block Count: " + uploadedBlockCount);
            }
            logFrequencyCounter++;
            // Reached only after all blocks are queued, so totalBlockCount no longer grows here.
            if (totalBlockCount == uploadedBlockCount) {
                // Removing the entry lowers GetChunksWaitForUploadCount, which lets upload threads
                // and the stop thread finish.
                RemoveChunkFileDetailsInMap(fileName);
                m_logger.info("Final statement Chunk File Name: " + fileName + " Total Block Count: " + totalBlockCount + " Uploaded Block Count: " + uploadedBlockCount);
                break;
            }
            Thread.sleep(5000);
        }
    }
    // Restructure The Block Info
    public BlockInfo FetchBlockInfoFromMetaData(BlockMetaData metaData, String objectKey, String fileName, int pluginType) {
        // Create new block Info Structure
        int blockSize = metaData.metaDataLen + metaData.blockLen + 8;
        BlockInfo blockInfo = new BlockInfo();
        blockInfo.BlockNo = metaData.StartBlockIndex;
        blockInfo.blockLength = blockSize;
        blockInfo.chunkFileName = fileName;

        int incrementalID = metaData.versionID;
        // O365 and GSuite blocks are keyed by the incremental backup ID instead of the version ID.
        if( pluginType == Constants.PLUGIN_TYPE.O365_PLUGIN.getValue() || pluginType == Constants.PLUGIN_TYPE.GSUITE_PLUGIN.getValue()) {
            incrementalID = metaData.incrBackupID;
        }
        // Without a plugin the key uses the start block index; every other plugin uses the block
        // ID.
        if(pluginType == Constants.PLUGIN_TYPE.NO_PLUGIN.getValue()) {
            blockInfo.ObjectKey = ConstructAndGetBlockFileKey(objectKey, metaData.fGUID, metaData.fullBackupID, incrementalID,
                    metaData.StartBlockIndex);
        }
        else {
            blockInfo.ObjectKey = ConstructAndGetBlockFileKey(objectKey, metaData.fGUID, metaData.fullBackupID, incrementalID,
                    metaData.blockID);
        }
        blockInfo.blockData = metaData.blockData;
        return blockInfo;
    }

    public String ConstructAndGetBlockFileKey(String objectKey, String fileGUID, int FBID, int ICID, int BIDX) {
        // Replaces the chunk file extension with /[GUID/]FBID/ICID/Block_BIDX<block extension>
        String blockFileName = "/";
        // fileGUID must not be null; an empty one drops the GUID level from the key.
        if(!fileGUID.isEmpty())
            blockFileName = blockFileName + fileGUID + "/";

        blockFileName = blockFileName + FBID + "/" + ICID + "/Block_" + BIDX + Constants.FILE_EXTENTIONS.BLOCK_FILE_EXTENTION.getValue();
        // Every occurrence of the chunk extension is replaced. Example: GUID "g1", FBID 2, ICID 3,
        // BIDX 7 turn the chunk extension into "/g1/2/3/Block_7" plus the block extension.
        String blockFileKey = objectKey.replace(Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue(), blockFileName);
        return blockFileKey;
    }

    public String FetchVersionBlockNameFromFile(String file) {
        String versionBlkName = "";
        // Gives the same name that restore uses as the key for the version block.
        versionBlkName = file.replace(Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue(), "/Block_1_100.blk");
        return versionBlkName;
    }

    public int GetChunksWaitForUploadCount() {
        int chunkMapSize = -1;
        chunkMapSize = ChunkBlockInfoMap.size();
        return chunkMapSize;
    }


    /*********************************************
    * Chunk block count map helpers
    ************************************************/
    private void PushChunkFileDetailsInMap(String chunkFileName, ChunkBlockInfo chunkBlockinfo) {
        ChunkBlockInfoMap.putIfAbsent(chunkFileName, chunkBlockinfo);
    }

    private void RemoveChunkFileDetailsInMap(String chunkFileName) {
        ChunkBlockInfoMap.remove(chunkFileName);
    }

    private ChunkBlockInfo GetChunkBlockDetailsFromMap(String chunkFileName) {
        ChunkBlockInfo chunkBlockInfo = null;
        chunkBlockInfo = ChunkBlockInfoMap.get(chunkFileName);
        return chunkBlockInfo;
    }

    private void UpdateBlockCountForChunkFile(String chunkFileName, boolean isUploadUpdate) throws Exception {
        ChunkBlockInfo chunkBlockInfo = ChunkBlockInfoMap.get(chunkFileName);
        if (chunkBlockInfo != null) {
            if (isUploadUpdate == true) {
                chunkBlockInfo.uploadedBlockCount.incrementAndGet();
            }
            else {
                chunkBlockInfo.totalBlockCount.incrementAndGet();
            }
        }
        else if(isUploadUpdate == false) {
            throw (new Exception("Chunk file not found Exception"));
        }
    }


    /*-----------------------------------------------------------------
    Upload Method
     -------------------------------------------------------------------*/
    private void StopUploadThread() {
        // Only one watcher is started per change from active to inactive.
        if(m_isHandlerThreadActive == false) {
            return;
        }

        Thread stopThread = new Thread( () -> {
            while (true) {
                System.out.println(Thread.currentThread().getName() + " is running.");
                try {
                    int lChunkBlockMapSize = GetChunksWaitForUploadCount();

                    m_logger.info("At Stop Upload Thread :Handler thread Status" + m_isHandlerThreadActive + ":::ChunkMap size::" + lChunkBlockMapSize);

                    // Waits in one-minute steps until the handler is inactive and no chunk is
                    // waiting, so queued blocks finish before the upload threads are stopped.
                    if (m_isHandlerThreadActive || lChunkBlockMapSize > 0) {
                        m_logger.info("At Stop Upload Thread : Gonna sleep for a minute:");
                        Thread.sleep(60000);
                    } else {
                        m_logger.info("Gonna set Thread inactive to kill all upload thread::");
                        uploadBlockQueue.stopProcessing();  // this will stop all the upload threads!
                        break;
                    }
                }
                catch (InterruptedException e) {
                    System.out.println(Thread.currentThread().getName() + " interrupted.");
                    break;
                }
            } // while ends
        }); // thread lambda ends

        stopThread.start();
    } // StopUploadThread End!

    public ObjectStorageInterface InitializeObjectStorageBasedOnRepoType() {
        ObjectStorageInterface l_objectStorageInterface = null;
        // S3 is used for the S3 repository types and also for any type when m_s3Enabled is 1,
        // ahead of Azure and Google native.
        if ((m_repoType == ObjectStorageWrapper.VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue()) ||
                m_repoType == ObjectStorageWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() || m_repoType == ObjectStorageWrapper.VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue() ||
                (m_s3Enabled == 1)) {
            l_objectStorageInterface = new S3Api(m_globalRepoID, m_accessKey, m_secretKey, m_bucketName, m_endPoint, m_region, m_useSSL, m_s3DebugTrace, m_s3Enabled, m_repoType);
            // The endpoint access method applies only to the S3 client.
            l_objectStorageInterface.SetEndPointAccessMethod(m_iEndPointAccessMethod);
        } else if (m_repoType == ObjectStorageWrapper.VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue()) {
            l_objectStorageInterface = new AzureBlobStorageApi(m_accessKey, m_secretKey, m_endPoint, m_bucketName, m_region);
        } else if (m_repoType == ObjectStorageWrapper.VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue()) {
            l_objectStorageInterface = new GoogleCloudStorageApi(m_accessKey, m_bucketName, m_region);
        }
        l_objectStorageInterface.SetLoggerObject(m_logger);
        l_objectStorageInterface.SetImmutabilityStatus(m_isImmutabilityEnabled);
        l_objectStorageInterface.SetObjectLockMode(this.m_objectLockMode);
        return l_objectStorageInterface;
    }


}
