/*
 * Compacts chunk files by copying only the blocks a database still lists as live into a temporary
 * file at new contiguous offsets, then swapping that file in for the original. For each chunk,
 * DoVacuum reads the file window by window into readBuffer. For each window it fetches the live
 * offsets, decodes each block and re-encodes it into writeBuffer with its new offset. Each move is
 * queued as a comma-separated record, saved to a flat file and replayed into the database before
 * the swap. GlobalInitialize runs once first, then Initialize and DoVacuum once per chunk, and
 * GlobalFinalize last.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

/**
 * One instance is reused for every chunk of a session. The constructor and GlobalInitialize set
 * session state, and Initialize resets per-chunk state. The counters and totals below carry over
 * from chunk to chunk until GlobalFinalize reports them.
 */
public class VacuumChunk
{

    
    /**
     * cFID identifies the chunk in every query and flat-file record. isDel and isDup are the
     * filters passed to the seek-position queries, and DeserializeAndUpdateMetaData also tests
     * isDup to decide whether a block's valid flag and data follow its metadata.
     */
    int     cFID,isDel,startOffset,endOffset,isDup;
 /**
  * sOff and eOff bound the chunk window held in readBuffer, so a block's buffer index is its seek
  * position minus sOff. currentOffset is where the next copied block lands in the temp chunk, and
  * bufferSizeMask is the stride between windows. processedUniqueBlockCount must equal
  * uniqueBlockCount before DoVacuum applies any database update.
  */
 int sOff,eOff,blockLength,blockMetaDataLength,currentOffset,currentBlockInfoOffset,writePos,blkOff,status,chunkRepoID,sessionID,sizeBefore,sizeAfter,fullyDeletedChunkSize,dbType,DBShardingOnChunkFileAndData,uniqueBlockCount,processedUniqueBlockCount,bufferSizeMask;
    /**
     * The UT values are Unix seconds. MaxExpirationTimeForImmutable is compared with the current
     * second in DeleteCopyAndFlatFile, and while it is 0 that comparison never succeeds, so
     * nothing is re-locked.
     */
    long vacStartUT,vacEndUT,delVacStartUT,delVacEndUT,MaxExpirationTimeForImmutable= 0;
    /**
     * Expected size of the temp chunk. DoVacuum seeds it with CHUNK_HEADER_SIZE and each copied
     * block adds its length, so it must equal the temp file's length before the database is
     * touched.
     */
    long chunkFileValidblocksSize;
    /**
     * Millisecond totals, summed across calls by the timing code around each phase of DoVacuum.
     */
    public long queryTime,delTime,writeTime,updateTime,processtime1 = 0,processtime2 = 0,processtime3 = 0,processtime4 = 0,processtime5 = 0,processtime6= 0,vacumreadytime = 0,flatupdatetime = 0,mongodeltime= 0;      //for Testing purpose
    /**
     * Bytes saved across all .sgcf chunks, added in DoVacuum as sizeBefore minus sizeAfter.
     * GlobalFinalize refreshes disk space details only when this total is positive.
     */
    public long totalReducedSize = 0;
    /**
     * Recomputed in GlobalFinalize from the database block count, at 512*1024 bytes per counted
     * block.
     */
    public long originalSize = 0;
    public long totalReadBytes = 0;
    public long totalReadCount = 0;
    public long totalWrittenBytes = 0;
    public long totalBlkInfoWrittenBytes = 0;
    public long totalWriteCount = 0;
    /**
     * Set only by GlobalFinalize, after the disk space details have been written.
     */
    public boolean canUpdateDiskSpace = false;
    
    /**
     * Set by DeserializeAndUpdateMetaData when a disk-name trailer follows the block checksum, and
     * read by SerializeAndCreateNewBlock to write that trailer back. ProcessUniqueBlocks clears it
     * before each block.
     */
    public boolean   isShrdDskDtlAvail = false;
    /**
     * Tracks the same saving as totalReducedSize, but ResetDiskCompressedSize can clear it, so
     * ProcessDiskLevelSizeUpdate can attribute the saving to one disk.
     */
    public long m_lDiskCompressedSize = 0;
    
    /**
     * Timestamp forms of the start and end times. The delVac pair spans the chunks that ended
     * fully deleted.
     */
    Timestamp   vacStart,vacEnd,delVacStart,delVacEnd;
    boolean     changeFlag,isDedupe,m_isObjectRepo,m_isImmutableEnabled;
   
    /**
     * readBuffer holds the current window of the source chunk. writeBuffer holds compacted chunk
     * bytes awaiting a flush, and blockInfoWriteBuffer the matching .blkinfo bytes. wrapBuf and
     * blockData are rebuilt for each field and block.
     */
    ByteBuffer  readBuffer,writeBuffer,blockInfoWriteBuffer,blockData,wrapBuf;
    /**
     * Every file name except chunkName is derived from chunkName in Initialize. dbName is set
     * there to the single entry of mongoDBNameSet.
     */
    String      dbName,collectionName,chunkName,blockInfoName,tempChunkName,tempBlockInfoName,copyChunkName,flatFileName,chunkType,mainDBName;
    String      seekPosCol,blockInfoCol,blockCksmCol,fullBackupCol;
    String      OS;                 // statement for identify whether the grid is running on windows or linux
    String      BackupDirCol;
    byte[]      writeData;
    /**
     * Scratch arrays that each little-endian field read fills before wrapping. intByte, shortByte
     * and doubleByte are allocated once in GlobalInitialize.
     */
    byte[]      intByte,shortByte,doubleByte,fileGUID,resBytes,cksm,blkData;
    
    MongoDBWrapper      mongoDB;
    /**
     * mySQL serves status, report and lookup calls. mySQLTransObj carries the BeginTransaction,
     * EndTransaction and RollBackTransaction calls.
     */
    MySQLWrapper        mySQL,mySQLTransObj;
    DBCursor            seekPosSet;
    /**
     * mongoDBNameSet drives every per-database loop and flat-file record. flatFileUpdateStrings
     * buffers records until WriteUpdatesToFlatFile saves them. GlobalInitialize fills dedupeDBList
     * and blockInfoList through the SQL wrapper.
     */
    ArrayList<String>   mongoDBNameSet,flatFileUpdateStrings,dedupeDBList,blockInfoList;
    /**
     * The read handle opens the source chunk. The two write handles create the temp chunk and, for
     * .sgcf, the temp block info file. Finalize closes them and sets them to null.
     */
    RandomAccessFile    chunkFileWriteHandle,chunkFileReadHandle,blockInfoWriteHandle;
    
    FileChannel         inChannel,outChannel,blockInfoOutChannel;
    BufferedWriter      flatFileWriter;
    BufferedReader      flatFileReader;
    ResultSet           resultSet;
    
    /**
     * One instance is reused for every block. Each deserializer overwrites only the fields its
     * layout contains, so the other fields keep the previous block's values.
     */
    MetaDataInfo        metaDataInfo;
    
    /**
     * Holds the decoded fields of one block in any of the three layouts. Its ByteBuffer fields
     * wrap arrays freshly allocated for each block, and the serializers read them back.
     */
    class MetaDataInfo {
        public int     isDup,fullBackupID,incrBackupID,clientGroupID,backupGroupID,versionID;
        public int     fileGUIDLen,backupPluginType,filAckStatus,StartBlockIndex,indexID,chunkFID,sChunkFID,cksmLen,cryptoType;
        public int     actBlockLen,blockID,metaDataLen,blockLen,dirNameLen,dirID,delVer,statLen,delFlag,clientDeviceID;
        public int     bkupStat,totFilesGathered,totFilesProtected,blockCheckSumLen,insrtType,diskNameLen;
        
        public double   seekPos,newSeekPos,srcSeekPos,strtTime,endTime;
         
        public short   isValid,newValid;
       
        ByteBuffer  cksm = null,fileGUID = null,reservedBytes = null,dirName,isDelDir,blockCheckSum,statistics,diskName;
        
        /**
         * Starts with no block checksum, so the serializer writes none until a decoded block
         * supplies a positive length.
         */
        public  MetaDataInfo () {
            
            blockCheckSumLen = 0;
            blockCheckSum   = null;
            
        }
        /**
         * String forms built one char per raw byte. chkSm feeds flat-file record types 2 and 3.
         */
        String  fGUID = null,chkSm = null,dskName;

    }
    
    /**
     * Sizes are in bytes. MAX_BLOCK_SIZE is 262144 + 200 = 262344, the slack kept past each window
     * so that a block starting just before the window end still lies inside readBuffer. The STATUS
     * values are persisted through UpdateStatus and select where the switch in DoVacuum starts.
     */
    final   int MAX_BUFFER_SIZE             = (500*1024*1024), //524288000,
            MAX_BLOCK_SIZE              = (256*1024)+200,
            BUFFER_SIZE_MASK            = (MAX_BUFFER_SIZE-MAX_BLOCK_SIZE),
            SIZE_OF_INT                 = 4,
            SIZE_OF_SHORT               = 2,
            SIZE_OF_DOUBLE              = 8,
            FILE_START_BLOCK            = 2,
            INCOMPLETE_FILE_START_BLOCK = 3,
            EOF_ACK                     = 4,
            WHERE_IT_LEFT_OFF_FILE_START_BLOCK = 27,
            VM_MACHINE_DATA_START       = -3,
            VM_MACHINE_DATA_END         = -4,
            CHUNK_HEADER_SIZE           = 100,
            STATUS_VACUUM_READY         = 0,
            STATUS_VAC_FLATFILE_DONE    = 3,
            STATUS_FLATFILE_UPDATE_DONE = 4,
            STATUS_MONGODELETE_DONE     = 5,
            STATUS_VACUUM_COMPLETE      = 6,
            SIZE_10MB = 10 * 1024 * 1024,
            BUFFER_SIZE_IMG_BKUP = (110 * 1024 * 1024),// 110 MB
            BUFFER_SIZE_FILE_BKUP = (15 * 1024 * 1024); // 15 MB
    Logger log4j;
               
    /**
     * Records the operating system name for the Linux-only chattr steps. The sharding flag stays 0
     * until Initialize supplies one.
     */
    VacuumChunk() {
        OS = System.getProperty("os.name");
        DBShardingOnChunkFileAndData = 0;
        
    }
    
    /**
     * Runs once per session before any Initialize call. It opens the database wrappers, zeroes the
     * counters and allocates the three large buffers. log4j must be assigned before
     * AllocateBufferMemory, which logs. The Mongo wrapper must be initialised before mainDBName is
     * read from it.
     */
    public void GlobalInitialize (String MYSQLDBName,int minDelPer,int repoID,boolean dedupeStatus,int sesID,
                int tempDBType,Logger log4j,String a_strBackupLevelSubLevelName)
    {
        
        chunkFileReadHandle = null;
        flatFileWriter      = null;
        blkOff              = 0;
        currentOffset       = 0;
        currentBlockInfoOffset = 0;
        writePos            = 0;
        chunkRepoID         = repoID;
        isDedupe            = dedupeStatus;
        sessionID           = sesID;
        dbType              = tempDBType;
        fullyDeletedChunkSize = 0;
        queryTime           =0;
        delTime             =0;
        writeTime           =0;
        updateTime          =0;                        //For Testing Purpose
        processtime1        =0;
        processtime2        =0;
        processtime3        =0;
        processtime4        =0;
        processtime5        =0;
        processtime6        =0;
        vacumreadytime        =0;
        flatupdatetime        =0;
        mongodeltime          =0;
                
        // Scratch arrays sized to the field widths the deserializers read.
        intByte         = new byte[SIZE_OF_INT];
        shortByte       = new byte[SIZE_OF_SHORT];
        doubleByte      = new byte[SIZE_OF_DOUBLE];
        resBytes        = new byte[(2*SIZE_OF_INT)];
        
        this.log4j = log4j;
		
        this.mongoDB = new MongoDBWrapper();
        this.mongoDB.Initialize();
        
        // Both SQL wrappers share the repo id and logger, but only mySQL receives the sub-level
        // name here; Initialize later sets one on both.
        this.mySQL = new MySQLWrapper();
        this.mySQL.SetRepoID(this.chunkRepoID);
        this.mySQL.SetSubLevelName(a_strBackupLevelSubLevelName);
        this.mySQL.SetLoggerObject(log4j);
        this.mySQL.Initialize(MYSQLDBName,minDelPer);
        
        this.mySQLTransObj = new MySQLWrapper();
        this.mySQLTransObj.SetRepoID(this.chunkRepoID);
        this.mySQLTransObj.SetLoggerObject(log4j);
        this.mySQLTransObj.Initialize(MYSQLDBName,minDelPer);
        
        metaDataInfo        = new MetaDataInfo ();
        mongoDBNameSet      = new ArrayList<String>();
        flatFileUpdateStrings = new ArrayList<String>();
        dedupeDBList        = new ArrayList<String>();
        blockInfoList       = new ArrayList<String>();
        // Base name that GetMongoDBNamesForChunk prefixes to numeric ids, and that
        // GetDedupeDBSAndBlockInfoDBs receives to fill the two lists.
        mainDBName          = mongoDB.GetMongoDBName();
        
        // The seek-position collection serves .sgcf chunks, the backup-directory collection .bdm
        // and the full-backup collection .fbm.
        seekPosCol          = "block_seek_pos";
        blockInfoCol        = "block_info";
        blockCksmCol        = "block_check_sum";
        fullBackupCol       = "full_backup_chunk_details";
        BackupDirCol        = "backup_directories_chunk_details";
       
        this.mySQL.GetDedupeDBSAndBlockInfoDBs (repoID,mainDBName,dedupeDBList,blockInfoList);
        
        // Buffers are allocated once here and only cleared per chunk, so their size depends on the
        // plugin type seen at this point.
        AllocateBufferMemory ();
        m_isImmutableEnabled = false ;
    }
    
    /**
     * Prepares the reused object for one chunk. It stores the chunk's offsets and status and
     * derives the temp, block-info and flat-file names. It also points both SQL wrappers at the
     * chunk's disk database and clears the per-chunk buffers and lists. Call it before every
     * DoVacuum, which relies on the names and the counters reset here.
     */
    public void Initialize(int sOffset,int eOffset,int chunkFID,String cFName,int stat,String mongoIDs,String diskName,int l_DBShardingOnChunkFileAndData, int l_isHostLevelDB)
    {
        OS = System.getProperty("os.name");
        DBShardingOnChunkFileAndData = l_DBShardingOnChunkFileAndData;
        startOffset     = sOffset;
        chunkName       = cFName;
        status          = stat;
        endOffset       = eOffset;
        cFID            = chunkFID;
        writePos        = 0;
        changeFlag      = false;
        
        processedUniqueBlockCount = 0;
        uniqueBlockCount   = 0;
        
        File chunk = new File(chunkName);
        // Size before vacuum, cast to int. DoVacuum compares it with sizeAfter for the report, and
        // adds it to fullyDeletedChunkSize when the chunk ends empty.
        sizeBefore = (int)chunk.length();
        // For "/d/c1.sgcf" this gives "/d/c1.blkinfo". Other chunk types get an empty name, which
        // DeleteEntireChunkBlockInfo tests with isEmpty before touching any file.
        if(cFName.contains(".sgcf")) {
            blockInfoName   = cFName.substring(0, cFName.indexOf(".sgcf")).concat(".blkinfo");
        } else {
            blockInfoName   = "";
        }
        
        // Sets the disk sub-level and opens a connection, with the argument true, on both wrappers
        // before any query for this chunk.
        mySQL.SetSubLevelName(diskName);//in sharding case this will be available we will use else we will use single DB so it will in NULL
        mySQL.CreateShardDBConnection(true);  // In Sharding All chunkFiles will be in Disk wise directory so using this it will pick the Disk associated master data base
        mySQLTransObj.SetSubLevelName(diskName);
        mySQLTransObj.CreateShardDBConnection(true);
         
        // When sharding on chunk data or a host-level database is in effect, both connections are
        // opened again with the argument false.
        if((DBShardingOnChunkFileAndData == 1) || (l_isHostLevelDB== 1))
        {
             boolean SharedDBCon = false;
             mySQL.CreateShardDBConnection(SharedDBCon);
             mySQLTransObj.CreateShardDBConnection(SharedDBCon);
             log4j.info("Switching DB connection for this sublevel name __vacuumchunk:: " + diskName);
         }
         
         // Clears state the Mongo wrapper kept from the previous chunk.
         mongoDB.Reset();
        mongoDBNameSet.clear();
        // Status -1 marks a chunk to be deleted outright. DoVacuum reads nothing for such a chunk,
        // so its buffers are left untouched.
        if(status != -1){
            readBuffer.clear();      //clear all the contents
            writeBuffer.clear();
            blockInfoWriteBuffer.clear();
        }else{
            log4j.info ("Skipping buffer clear for the entirely deleted chunk :" + cFID);
        }
        flatFileUpdateStrings.clear();
        // The set holds exactly the one mongoIDs string after this, so the loop leaves dbName
        // equal to it.
        mongoDBNameSet.add(mongoIDs);
        
        for(String dbn:mongoDBNameSet){
            dbName = dbn;
        }
        
        tempBlockInfoName   = "";
        boolean chunkFile = false;
        // Names are cut at the first ".sgcf": "/d/c1.sgcf" gives "/d/c1_temp.sgcf",
        // "/d/c1_temp.blkinfo" and "/d/c1_flatfile.txt". A name with none of the three extensions
        // leaves tempChunkName, flatFileName and chunkType as the previous call set them.
        if(chunkName.contains(".sgcf")){
            String tempString = chunkName.substring(0, chunkName.indexOf(".sgcf"));
            tempChunkName   = tempString +"_temp.sgcf";
            tempBlockInfoName   = tempString +"_temp.blkinfo";
            flatFileName    = tempString +"_flatfile.txt";
            chunkType       = ".sgcf";
            
            // dbType 1 selects the Mongo path throughout. Here the matching collection is selected
            // and its indexes are requested before any seek-position query runs.
            if(dbType == 1)
            {
                mongoDB.SetDBandCollectionName(dbName,seekPosCol);
                mongoDB.AddIndexesToMongoDB();
            }
            
        }else if(chunkName.contains(".bdm")){
            String tempString = chunkName.substring(0, chunkName.indexOf(".bdm"));
            tempChunkName   = tempString +"_temp.bdm";
            flatFileName    = tempString +"_flatfile.txt";
            chunkType       = ".bdm";
            
            if(dbType == 1)
            {
                mongoDB.SetDBandCollectionName(dbName,BackupDirCol);
                mongoDB.AddIndexesToMongoDB();
            }
            
        }else if(chunkName.contains(".fbm")){
            String tempString = chunkName.substring(0, chunkName.indexOf(".fbm"));
            tempChunkName   = tempString +"_temp.fbm";
            flatFileName    = tempString +"_flatfile.txt";
            chunkType       = ".fbm";
            
            if(dbType == 1)
            {
                mongoDB.SetDBandCollectionName(dbName,fullBackupCol);
                mongoDB.AddIndexesToMongoDB();
            }
        }
            
    }
        
    /**
     * Object-storage repos also remove cloud file master entries when files are deleted, and skip
     * the chattr unlock in DeleteCopyAndFlatFile.
     */
    public void  SetIsObjectRepo(boolean isObjectStorageRepo) {
        
        m_isObjectRepo = isObjectStorageRepo;
        
    }
    
    /**
     * Sizes the three direct buffers by VacuumThread.pluginType: the listed image types get 110
     * MiB, the listed file types 15 MiB and all others 500 MiB, each plus one byte. bufferSizeMask
     * is the chosen size minus MAX_BLOCK_SIZE; for 15 MiB that is 15728640 - 262344 = 15466296
     * bytes per window. With three buffers, the 500 MiB case needs about 1.5 GiB of direct memory.
     */
    public void    AllocateBufferMemory() {
        
        int l_iBufSize = 0;
        
        if(VacuumThread.pluginType == 12 || 
           VacuumThread.pluginType == 16 ||
           VacuumThread.pluginType == 14 ||
           VacuumThread.pluginType == 26 ||
           VacuumThread.pluginType == 27 ||
           VacuumThread.pluginType == 28 ||
           VacuumThread.pluginType == 47 ||
           VacuumThread.pluginType == 67) {
            
            l_iBufSize = BUFFER_SIZE_IMG_BKUP;          //IMAGE_BACKUP
        }
        else if(VacuumThread.pluginType == 0 ||
                VacuumThread.pluginType == 15 ||
                VacuumThread.pluginType == 30 ||
                VacuumThread.pluginType == 3 ||
                VacuumThread.pluginType == 6 ||
                VacuumThread.pluginType == 17) {
            
            l_iBufSize = BUFFER_SIZE_FILE_BKUP;         // File backup
            
        } else {
            
            l_iBufSize     = MAX_BUFFER_SIZE;
            
        }
        
        log4j.info("Going to allocate Buffers :" + l_iBufSize+ "PluginType :" + VacuumThread.pluginType);
        
        // Direct buffers live outside the Java heap, so the direct memory limit, not the heap
        // size, bounds these allocations.
        readBuffer       = ByteBuffer.allocateDirect(l_iBufSize+1);
        writeBuffer      = ByteBuffer.allocateDirect(l_iBufSize+1);
        blockInfoWriteBuffer     = ByteBuffer.allocateDirect(l_iBufSize+1);
        // Window stride: the buffer size minus room for one maximal block.
        bufferSizeMask   = (l_iBufSize-MAX_BLOCK_SIZE);
        
        log4j.info("Allocated all the buffers with Buffer Mask Size :" + bufferSizeMask);
        
    }
    
    /**
     * Opens a fresh flat file for this chunk's update records and deletes any file an earlier run
     * left behind. On an IOException only a log entry is made, and flatFileWriter keeps its
     * previous value.
     */
    public void     OpenFlatFileForWrite() {
        
        FileWriter      flatFile;
        
        try {
            
            File fFile = new File(flatFileName);
            
            //Always start a fresh flat file for this chunk
            if(fFile.exists()) {
                
                int flatFileSize = (int)fFile.length();
                boolean  status = fFile.delete();
                
                log4j.info("Flatfile going to delete:" + flatFileName + ":delete status:" + status+ ":size:" + flatFileSize);
            }
            
            flatFile            = new FileWriter(fFile);
            flatFileWriter      = new BufferedWriter(flatFile);
            
        } catch (IOException e) {
            
            e.printStackTrace();
            log4j.error("Exception while opening the flat file for read :" + flatFileName);
        }
        
    }
    
    /**
     * Opens the source chunk read-only; ReadChunkData and FetchChunkHeader read through this
     * handle and its channel. An IOException is logged and leaves both fields unchanged.
     */
    public void OpenChunkFileForRead(File chunkFile)
    {
        
        try {
        
            chunkFileReadHandle             = new RandomAccessFile(chunkFile, "r");
            inChannel                       = chunkFileReadHandle.getChannel();
            
        } catch (IOException e) {
            e.printStackTrace();
            log4j.error("Exception while opening the chunk file for read :" + chunkFile.getName());
        }
        
    }
    
    /**
     * Creates the temp chunk and, for .sgcf, the temp block info file, replacing any files left by
     * an interrupted run. Mode rw creates each file, and WriteTheBufferToFile writes through the
     * two channels taken here.
     */
    public void OpenChunkFileToWrite()
    {
        try {
            
            File tempChunkFile              = new File(tempChunkName);
            
            if(tempChunkFile.exists()) {
                
                int tempChunkSize = (int)tempChunkFile.length();
                boolean  status = tempChunkFile.delete();
                
                log4j.info("Temp chunk file going to delete:" + tempChunkName + ":delete status:" + status+ ":size:" + tempChunkSize);
            }
            
            chunkFileWriteHandle            = new RandomAccessFile(tempChunkFile,"rw");
            outChannel                      = chunkFileWriteHandle.getChannel();
            
            if (chunkType.equals(".sgcf")) {
                
                File tempBlockInfoFile      = new File(tempBlockInfoName);
                
                if(tempBlockInfoFile.exists()) {
                
                    int tempBlockInfoSize = (int)tempBlockInfoFile.length();
                    boolean  status = tempBlockInfoFile.delete();

                    log4j.info("Temp chunk file going to delete:" + tempBlockInfoName+ ":delete status:" + status+ ":size:" + tempBlockInfoSize);
                }
                
                blockInfoWriteHandle            = new RandomAccessFile(tempBlockInfoFile,"rw");
                blockInfoOutChannel              = blockInfoWriteHandle.getChannel();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            log4j.error("Exception while opening the chunk file for write :" + tempChunkName);
        }
        
    }
    
    
    /**
     * Closes every open handle and sets it to null, so a repeated call, as DoVacuum and
     * GlobalFinalize make, does nothing the second time. Closing a RandomAccessFile also closes
     * the channel obtained from it, which covers outChannel and blockInfoOutChannel.
     */
    public void	Finalize()
    {
       
        try {
            
            //Close all file handles
            System.out.println("Before closing all the handles");
            if(chunkFileReadHandle != null){
                chunkFileReadHandle.close();
                chunkFileReadHandle = null;
            }
                
            if(chunkFileWriteHandle != null) {
                chunkFileWriteHandle.close();
                chunkFileWriteHandle = null;
            }
            
            if(blockInfoWriteHandle != null) {
                blockInfoWriteHandle.close();
                blockInfoWriteHandle = null;
            }
                
            if(inChannel != null) {
                inChannel.close();
                inChannel = null;
            }
            
            if(flatFileWriter != null) {
                flatFileWriter.close();
                flatFileWriter = null;
            }
            
            System.out.println("Closed all the handles");
        } catch(IOException ex) {
            
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies the live unique blocks of the current window. For each database name it fetches seek
     * positions with isDel 0 and isDup 0 between sOff and eOff: from Mongo when dbType is 1,
     * otherwise from the SQL wrapper. Each block is decoded, marked valid, re-encoded at
     * currentOffset and recorded as a type 1 flat-file line. A block that fails to decode is
     * logged and not counted as processed, which stops DoVacuum at its count check.
     */
    public void ProcessUniqueBlocks()
    {
        ArrayList<Double> SeekPosList = new ArrayList<Double>();
        SeekPosList.clear();
        boolean status;
        isDup   = 0;
        isDel   = 0;
        
        for(String dbName:mongoDBNameSet)
        {
            long st = System.currentTimeMillis();
            if(dbType == 1)
            {
                mongoDB.SetDBandCollectionName(dbName,seekPosCol);
                // The query returns offsets within the chunk file, not within the buffer;
                // DeserializeAndUpdateMetaData subtracts sOff.
                SeekPosList = mongoDB.getSeekPosSet(this.cFID, sOff, eOff, isDel, isDup);
            }
            else
            {
                SeekPosList = mySQL.GetSeekPosSet(cFID, sOff, eOff, isDel, isDup);
            }
            Iterator<Double> itr = SeekPosList.iterator();
            long et = System.currentTimeMillis();
            queryTime += (et-st);
            
            // Counted before decoding, so any decode failure shows up as a mismatch with
            // processedUniqueBlockCount.
            uniqueBlockCount    += SeekPosList.size();
            
            while (itr.hasNext()) {
                
                metaDataInfo.cksm   = null;
                double seekPos      = 0;
                long t1,t2,t3,t4;
                seekPos = itr.next();
                blockLength = 0;
                blockMetaDataLength = 0 ;
                // Cleared per block, so a disk-name trailer seen on one block is not written back
                // for the next.
                isShrdDskDtlAvail = false;
                t1 = System.currentTimeMillis();
                status  = DeserializeAndUpdateMetaData(seekPos);
                t2 = System.currentTimeMillis();
                processtime5 += (t2-t1);                
                if(status) {
                    
                    // The copy is written with valid flag 1, whatever flag the source block
                    // stored.
                    metaDataInfo.newValid = 1;
                    t3 = System.currentTimeMillis();
                    status = SerializeAndCreateNewBlock();
                    t4 = System.currentTimeMillis();
                    processtime5 += (t4-t3);
                    UpdateBlockSeekPosToFlatFile ();
                    processedUniqueBlockCount++;
                } else {
                    
                    log4j.error("Error while deserializing data from cFID:" + cFID + " :in offset :" + seekPos);
                }
            }
        }
        
        // With dedupe on, deleted blocks are decoded only to cancel their size:
        // DeserializeAndUpdateMetaData adds blockLength to chunkFileValidblocksSize and the
        // subtraction below removes it. The expected temp size therefore counts only copied
        // blocks. This pass uses the Mongo wrapper whatever dbType is, and it leaves isDel at 1.
        isDel   = 1;
        SeekPosList.clear();
        if(isDedupe){
            for(String dbName:mongoDBNameSet){
                mongoDB.SetDBandCollectionName(dbName,seekPosCol);
                SeekPosList = mongoDB.getSeekPosSet(this.cFID, sOff, eOff, isDel, isDup);
                Iterator<Double> itr = SeekPosList.iterator();
                double seekPos=0;
                while (itr.hasNext()) {
                    metaDataInfo.cksm = null;
                    seekPos = itr.next();
                    blockLength = 0;
                    status = DeserializeAndUpdateMetaData(seekPos);
                    if(status) chunkFileValidblocksSize -= blockLength;
                }
            }
        }
    }
    
    /**
     * Copies the duplicate-reference blocks of the current window from the Mongo collections, with
     * isDup 1. Because the isDup field is 1, DeserializeAndUpdateMetaData stops after the
     * metadata, so each block is 4 + metaDataLen bytes with no data. These blocks stay out of
     * uniqueBlockCount, but their lengths still go into chunkFileValidblocksSize.
     */
    public void ProcessDuplicateBlocks()
    {
        ArrayList<Double> SeekPosList = new ArrayList<Double>();
        SeekPosList.clear();
        isDup = 1;
        isDel = 0;
        for(String dbName:mongoDBNameSet){
            mongoDB.SetDBandCollectionName(dbName,seekPosCol);
            isDup = 1 ;
            
            SeekPosList = mongoDB.getSeekPosSet(this.cFID, sOff, eOff, isDel, isDup);
            Iterator<Double> itr = SeekPosList.iterator();
            double seekPos   = 0;
            while (itr.hasNext()) {
                metaDataInfo.cksm   = null;
                seekPos     = itr.next();
                blockLength = 0;
                boolean  status = DeserializeAndUpdateMetaData(seekPos);
                if(status) {
                    
                    status = SerializeAndCreateNewBlock();
                    UpdateBlockSeekPosToFlatFile ();
                }
            }
        }
    }
    
    /**
     * Decodes the block at seekPos from readBuffer into metaDataInfo and returns true on success.
     * A block is a 4-byte little-endian metadata length and the metadata fields. When the isDup
     * field is 0, a valid flag, optional trailers, a 4-byte data length and the data follow.
     * blockLength is 4 + metaDataLen, plus 4 + blockLen for unique blocks: 120 metadata bytes and
     * 65536 data bytes give 65664. False means the block runs past the loaded bytes.
     */
    public  boolean DeserializeAndUpdateMetaData(double seekPos) {
        
        int     metaDataPosition = 0;
        // Buffer index of the block: seek position 1048676 in a window starting at 1048576 gives
        // 100.
        blkOff = (int)seekPos - sOff;
        metaDataInfo.chkSm = "";
        
        // After a read that filled the buffer, position equals limit. flip then sets the limit to
        // the bytes read and the position to 0, so the bounds check below sees only loaded data. A
        // partly filled buffer keeps its limit at capacity.
        if (readBuffer.position() == readBuffer.limit()) {
            
            readBuffer.flip();
        }
        
        // Every field read positions the buffer at blkOff and advances blkOff by the field width.
        // metaDataPosition counts the same bytes, starting from the length prefix.
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.metaDataLen   = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        blockLength += SIZE_OF_INT;
        blockLength += metaDataInfo.metaDataLen;
        blockMetaDataLength += SIZE_OF_INT;
        blockMetaDataLength += metaDataInfo.metaDataLen;
        
        //Block meta data runs past the data read into the buffer
        if(blkOff+metaDataInfo.metaDataLen > readBuffer.limit()){
            // ProcessUniqueBlocks logs a false result; chunkFileValidblocksSize is left unchanged
            // because the addition happens only at the end.
            return false;
        }
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        // The block's own duplicate flag, stored in metaDataInfo and distinct from this object's
        // isDup query filter.
        metaDataInfo.isDup          = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.fullBackupID   = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.incrBackupID   = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.clientGroupID  = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.backupGroupID  = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.versionID      = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.fileGUIDLen    = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        if (metaDataInfo.fileGUID != null){
            metaDataInfo.fileGUID.clear();
        }
        // SIZE_10MB is 10485760. A negative or larger length throws IllegalArgumentException,
        // which no caller in this class catches, so it ends the current DoVacuum call.
        if((metaDataInfo.fileGUIDLen < 0) || (metaDataInfo.fileGUIDLen > SIZE_10MB )) {
            System.out.println ("Deserialize failing "+ " fileGUIDLen = " + metaDataInfo.fileGUIDLen + ":" + seekPos + ":");
            throw new IllegalArgumentException ("fileGUIDLen must be greater than zero or less than 10 MB, fileGUIDLen is:: " + metaDataInfo.fileGUIDLen+":" + seekPos + ":");
        }
        
        metaDataInfo.fileGUID   = ByteBuffer.allocate(metaDataInfo.fileGUIDLen);
        byte[] fileGUID = new byte[metaDataInfo.fileGUIDLen];
        readBuffer.position(blkOff);
        readBuffer.get(fileGUID);
        metaDataInfo.fGUID = "";
        // fGUID keeps one char per byte, converted by a plain cast.
        for(int o=0;o<metaDataInfo.fileGUIDLen;o++){
                metaDataInfo.fGUID+=(char)fileGUID[o];
        }
        // The get leaves the wrapped buffer's position at its limit. SerializeAndCreateNewBlock
        // relies on that when it flips the buffer back to the full range before each put.
        metaDataInfo.fileGUID = ByteBuffer.wrap(fileGUID);
        metaDataInfo.fileGUID.get(fileGUID);
        blkOff              += metaDataInfo.fileGUIDLen;
        
        metaDataPosition    += metaDataInfo.fileGUIDLen;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.backupPluginType = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.filAckStatus   = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.StartBlockIndex= wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.indexID        = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        
        metaDataPosition    += SIZE_OF_INT;
        wrapBuf.clear();
        if(metaDataInfo.reservedBytes != null){
            metaDataInfo.reservedBytes.clear();
        }
        // The 8 reserved bytes are copied unchanged into a freshly wrapped buffer at position 0,
        // ready for the first put.
        metaDataInfo.reservedBytes  = ByteBuffer.allocate((2*SIZE_OF_INT));
        byte[] resBytes = new byte[(2*SIZE_OF_INT)];
        readBuffer.position(blkOff);
        readBuffer.get(resBytes);
        metaDataInfo.reservedBytes = ByteBuffer.wrap(resBytes);
        blkOff              += (2*SIZE_OF_INT);
        
        metaDataPosition    += (2*SIZE_OF_INT);
        
        // Unique blocks store their owning chunk id and seek position, the latter also kept as the
        // source position. Duplicate references store the source chunk id and the seek position of
        // the block they point to.
        if(metaDataInfo.isDup == 0) {
            
            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf           = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.chunkFID       = wrapBuf.getInt();
            blkOff              += SIZE_OF_INT;
            
            metaDataPosition    += SIZE_OF_INT;
            wrapBuf.clear();
            readBuffer.position(blkOff);
            readBuffer.get(doubleByte);
            wrapBuf             = ByteBuffer.wrap(doubleByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.seekPos        = wrapBuf.getDouble();
            // UpdateBlockSeekPosToFlatFile compares srcSeekPos with newSeekPos to decide whether
            // the block moved.
            metaDataInfo.srcSeekPos     = metaDataInfo.seekPos;
            blkOff              += SIZE_OF_DOUBLE;
            
            metaDataPosition    += SIZE_OF_DOUBLE;
            wrapBuf.clear();
        } else {
            
            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf           = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.sChunkFID      = wrapBuf.getInt();
            blkOff              += SIZE_OF_INT;
            
            metaDataPosition    += SIZE_OF_INT;
            wrapBuf.clear();
            readBuffer.position(blkOff);
            readBuffer.get(doubleByte);
            wrapBuf           = ByteBuffer.wrap(doubleByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.srcSeekPos     = wrapBuf.getDouble();
            blkOff              += SIZE_OF_DOUBLE;
            
            metaDataPosition    += SIZE_OF_DOUBLE;
            wrapBuf.clear();
        }
        
        // Blocks marking a file start, an incomplete file start, an end-of-file acknowledgement or
        // a restart point carry no checksum, crypto or block id fields. Every other status has
        // them. SerializeAndCreateNewBlock uses the same test, so the two tests must change
        // together.
        if((metaDataInfo.filAckStatus != FILE_START_BLOCK) && (metaDataInfo.filAckStatus != INCOMPLETE_FILE_START_BLOCK) && (metaDataInfo.filAckStatus != EOF_ACK) &&  (metaDataInfo.filAckStatus != WHERE_IT_LEFT_OFF_FILE_START_BLOCK))
        {
            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf           = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.cksmLen        = wrapBuf.getInt();
            blkOff              += SIZE_OF_INT;
            
            metaDataPosition    += SIZE_OF_INT;
            wrapBuf.clear();
            if (metaDataInfo.cksm != null){
                metaDataInfo.cksm.clear();
            }
            if((metaDataInfo.cksmLen < 0) || (metaDataInfo.cksmLen > SIZE_10MB )) {
                System.out.println ("Deserialize failing "+ " cksmLen = " + metaDataInfo.cksmLen + ":" + seekPos + ":");
                throw new IllegalArgumentException ("cksmLen must be greater than zero or less than 10 MB, cksmLen is:: " + metaDataInfo.cksmLen+":" + seekPos + ":");
            }
            metaDataInfo.cksm = ByteBuffer.allocate(metaDataInfo.cksmLen);
            byte[] cksm = new byte[metaDataInfo.cksmLen];
            readBuffer.position(blkOff);
            readBuffer.get(cksm);
            // The checksum text is appended to chkSm, which starts empty for each block.
            for(int o=0;o<metaDataInfo.cksmLen;o++){
                    metaDataInfo.chkSm+=(char)cksm[o];
            }
            metaDataInfo.cksm = ByteBuffer.wrap(cksm);
            blkOff              += metaDataInfo.cksmLen;
            
            metaDataPosition    += metaDataInfo.cksmLen;
            
        
            // Only blocks whose own duplicate flag is 0 carry cryptoType and actBlockLen.
            if(metaDataInfo.isDup == 0) {
            
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf           = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.cryptoType     = wrapBuf.getInt();
                blkOff              += SIZE_OF_INT;
                
                metaDataPosition    += SIZE_OF_INT;
                wrapBuf.clear();
            
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf           = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.actBlockLen    = wrapBuf.getInt();
                blkOff              += SIZE_OF_INT;
                
                metaDataPosition    += SIZE_OF_INT;
                wrapBuf.clear();
            }
            
            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf           = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.blockID        = wrapBuf.getInt();
            blkOff              += SIZE_OF_INT;
        
            metaDataPosition    += SIZE_OF_INT;
            wrapBuf.clear();
        }
       
        
        // Tests the query filter isDup, not the block's flag. In the duplicate pass nothing after
        // the metadata is read, so blockLength stays at 4 + metaDataLen.
        if (isDup == 0) {
            
            readBuffer.position(blkOff);
            readBuffer.get(shortByte);
            wrapBuf           = ByteBuffer.wrap(shortByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            metaDataInfo.isValid        = wrapBuf.getShort();
            blkOff              += SIZE_OF_SHORT;
            
            metaDataPosition    += SIZE_OF_SHORT;
            wrapBuf.clear();
            
            // metaDataPosition includes the length prefix, so a metadata length above that count
            // plus 4 means a block checksum follows. Its bytes are not added to metaDataPosition;
            // the next test measures progress from blkOff instead.
            if(metaDataInfo.metaDataLen > metaDataPosition + SIZE_OF_INT ) {
                
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf           = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.blockCheckSumLen        = wrapBuf.getInt();
                blkOff              += SIZE_OF_INT;
                
                wrapBuf.clear();
                if (metaDataInfo.blockCheckSum != null){

                    metaDataInfo.blockCheckSum.clear();
                }

                metaDataInfo.blockCheckSum = ByteBuffer.allocate(metaDataInfo.blockCheckSumLen);
                byte[] cksm = new byte[metaDataInfo.blockCheckSumLen];
                readBuffer.position(blkOff);
                readBuffer.get(cksm);
                metaDataInfo.blockCheckSum = ByteBuffer.wrap(cksm);
                blkOff              += metaDataInfo.blockCheckSumLen;
                
             }
               
            // blkOff + sOff - 4 - seekPos is the number of metadata bytes consumed after the
            // length prefix. With metaDataLen 120 and 110 bytes consumed, a disk-name trailer
            // follows and its presence is recorded for re-encoding.
            if(metaDataInfo.metaDataLen > blkOff + sOff - SIZE_OF_INT - (int)seekPos) {
                
                isShrdDskDtlAvail       = true;
                                
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf           = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                metaDataInfo.diskNameLen    = wrapBuf.getInt();
                blkOff              += SIZE_OF_INT;
            
                
                wrapBuf.clear();
                
                if (metaDataInfo.diskName != null ){

                    metaDataInfo.diskName.clear();
                }
                
                // A zero-length disk name keeps only its length field, and the serializer then
                // writes that length alone.
                if (metaDataInfo.diskNameLen > 0 ) {
                    
                    metaDataInfo.diskName = ByteBuffer.allocate(metaDataInfo.diskNameLen);
                    
                    byte[] dskNme = new byte[metaDataInfo.diskNameLen];
                    readBuffer.position(blkOff);
                    readBuffer.get(dskNme);
                    metaDataInfo.dskName = "";
                    for(int o=0;o<metaDataInfo.diskNameLen;o++){
                            metaDataInfo.dskName+=(char)dskNme[o];
                    }
                    metaDataInfo.diskName = ByteBuffer.wrap(dskNme);
                    blkOff              += metaDataInfo.diskNameLen;
                }
                
           }
            
            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf           = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            // The data length lies outside metaDataLen, so it is added to blockLength separately.
            metaDataInfo.blockLen       = wrapBuf.getInt();
            blkOff              += SIZE_OF_INT;
            
            wrapBuf.clear();
            
            blockLength += SIZE_OF_INT;
            
            // Data reaching beyond the buffer's capacity cannot be copied from this window, so the
            // block is reported as failed.
            if((readBuffer.position()+metaDataInfo.blockLen) > readBuffer.capacity()){
                
                return false;
            }
           
            if (blockData != null){
                blockData.clear();
            }
            if((metaDataInfo.blockLen < 0) || (metaDataInfo.blockLen > SIZE_10MB )) {
                System.out.println ("Deserialize failing "+ " blockLen = " + metaDataInfo.blockLen + ":" + seekPos + ":");                
                throw new IllegalArgumentException ("blockLen must be greater than zero or less than 10 MB, blockLen is::" + metaDataInfo.blockLen+":" + seekPos + ":");
            }
            
            // blockData wraps a private copy at position 0. The serializer puts it into the block
            // info buffer, flips it, and puts it again into writeBuffer.
            blockData   = ByteBuffer.allocate(metaDataInfo.blockLen);
            byte[] blkData = new byte[metaDataInfo.blockLen];
            readBuffer.position(blkOff);
            readBuffer.get(blkData);
            blockData = ByteBuffer.wrap(blkData);
            blkOff              += metaDataInfo.blockLen;
            
            blockLength         += metaDataInfo.blockLen;
            
        }
        // Every successful decode adds its length here. That includes the deleted-block pass in
        // ProcessUniqueBlocks, which subtracts the length again.
        chunkFileValidblocksSize+=blockLength;
        return true;
    }
    
    /**
     * Re-encodes the block in metaDataInfo at currentOffset, in decoding order, with the new
     * offset in place of the seek position. Each metadata field goes to writeBuffer and
     * blockInfoWriteBuffer; data reaches the block info copy only for boundary and VM marker
     * blocks. The block info side gets no more bytes per block than writeBuffer and both flush
     * together, so checking writeBuffer suffices. Call it only after a successful
     * DeserializeAndUpdateMetaData, whose blockLength sets the offset advance.
     */
    public  boolean     SerializeAndCreateNewBlock() {
        
        // ByteBuffer defaults to big-endian, so the order is set to make the puts match the
        // little-endian reads.
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        blockInfoWriteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The temp chunk starts with the 100-byte header, so the first copied block gets offset
        // 100.
        metaDataInfo.newSeekPos     = currentOffset;
        
        // Flushing first keeps the whole block in one buffer fill. The flush writes all pending
        // bytes and clears both buffers.
        if((writeBuffer.position()+blockLength) > writeBuffer.capacity()) {
            System.out.println("Inside write capacity filled");
            
            WriteTheBufferToFile();
        }
         
        writeBuffer.putInt(metaDataInfo.metaDataLen);
        blockInfoWriteBuffer.putInt(metaDataInfo.metaDataLen);
        
        writeBuffer.putInt(metaDataInfo.isDup);
        blockInfoWriteBuffer.putInt(metaDataInfo.isDup);
        
        writeBuffer.putInt(metaDataInfo.fullBackupID);
        blockInfoWriteBuffer.putInt(metaDataInfo.fullBackupID);
        
        writeBuffer.putInt(metaDataInfo.incrBackupID);
        blockInfoWriteBuffer.putInt(metaDataInfo.incrBackupID);
    
        writeBuffer.putInt(metaDataInfo.clientGroupID);
        blockInfoWriteBuffer.putInt(metaDataInfo.clientGroupID);
        
        writeBuffer.putInt(metaDataInfo.backupGroupID);
        blockInfoWriteBuffer.putInt(metaDataInfo.backupGroupID);
        
        writeBuffer.putInt(metaDataInfo.versionID);
        blockInfoWriteBuffer.putInt(metaDataInfo.versionID);
        
        writeBuffer.putInt(metaDataInfo.fileGUIDLen);
        blockInfoWriteBuffer.putInt(metaDataInfo.fileGUIDLen);
        
        // After decoding, the GUID buffer's position equals its limit. flip resets it to 0 with
        // the limit at the full length, for example 0 to 36 for a 36-byte GUID. The second flip
        // restores that range after the first put has consumed it.
        metaDataInfo.fileGUID.flip();
        writeBuffer.put(metaDataInfo.fileGUID);
        metaDataInfo.fileGUID.flip();
        blockInfoWriteBuffer.put(metaDataInfo.fileGUID);
        
        writeBuffer.putInt(metaDataInfo.backupPluginType);
        blockInfoWriteBuffer.putInt(metaDataInfo.backupPluginType);
        
        writeBuffer.putInt(metaDataInfo.filAckStatus);
        blockInfoWriteBuffer.putInt(metaDataInfo.filAckStatus);
        
        writeBuffer.putInt(metaDataInfo.StartBlockIndex);
        blockInfoWriteBuffer.putInt(metaDataInfo.StartBlockIndex);
        
        writeBuffer.putInt(metaDataInfo.indexID);
        blockInfoWriteBuffer.putInt(metaDataInfo.indexID);
        
        // reservedBytes was wrapped fresh at position 0, so the first put needs no flip, and the
        // flip afterwards rewinds it for the block info copy. cksm, blockCheckSum and diskName
        // follow the same pattern.
        writeBuffer.put(metaDataInfo.reservedBytes);
        metaDataInfo.reservedBytes.flip();
        blockInfoWriteBuffer.put(metaDataInfo.reservedBytes);
        
        if(metaDataInfo.isDup == 0) {
            
            writeBuffer.putInt(metaDataInfo.chunkFID);
            blockInfoWriteBuffer.putInt(metaDataInfo.chunkFID);
            
            // Both branches store newSeekPos where the decoded offset was.
            writeBuffer.putDouble(metaDataInfo.newSeekPos);
            blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
            
        } else {
            
            writeBuffer.putInt(metaDataInfo.sChunkFID);
            blockInfoWriteBuffer.putInt(metaDataInfo.sChunkFID);
            
            writeBuffer.putDouble(metaDataInfo.newSeekPos);
            blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
        }
        
        // Must mirror the checksum-section test in DeserializeAndUpdateMetaData, otherwise the
        // encoded length differs from blockLength.
        if((metaDataInfo.filAckStatus != FILE_START_BLOCK) && (metaDataInfo.filAckStatus != INCOMPLETE_FILE_START_BLOCK) && (metaDataInfo.filAckStatus != EOF_ACK) && (metaDataInfo.filAckStatus != WHERE_IT_LEFT_OFF_FILE_START_BLOCK)) {
            
            writeBuffer.putInt(metaDataInfo.cksmLen);
            blockInfoWriteBuffer.putInt(metaDataInfo.cksmLen);
            
            writeBuffer.put(metaDataInfo.cksm);
            metaDataInfo.cksm.flip();
            blockInfoWriteBuffer.put(metaDataInfo.cksm);
            
            if(metaDataInfo.isDup == 0) {
                
                writeBuffer.putInt(metaDataInfo.cryptoType);
                blockInfoWriteBuffer.putInt(metaDataInfo.cryptoType);
                
                writeBuffer.putInt(metaDataInfo.actBlockLen);
                blockInfoWriteBuffer.putInt(metaDataInfo.actBlockLen);
                       
            }
            
            writeBuffer.putInt(metaDataInfo.blockID);
            blockInfoWriteBuffer.putInt(metaDataInfo.blockID);
            
        }
        
        if(metaDataInfo.isDup == 0) {
            
            // newValid replaces the stored isValid; ProcessUniqueBlocks sets it to 1 before
            // calling.
            writeBuffer.putShort(metaDataInfo.newValid);
            blockInfoWriteBuffer.putShort(metaDataInfo.newValid);
            
            // A checksum is written back only when metaDataInfo holds a positive checksum length.
            if( metaDataInfo.blockCheckSumLen > 0 ){
                
                writeBuffer.putInt (metaDataInfo.blockCheckSumLen);
                blockInfoWriteBuffer.putInt (metaDataInfo.blockCheckSumLen);
                
                writeBuffer.put(metaDataInfo.blockCheckSum);
                metaDataInfo.blockCheckSum.flip();
                blockInfoWriteBuffer.put(metaDataInfo.blockCheckSum);
            }
            
            if(isShrdDskDtlAvail) {
 
                writeBuffer.putInt (metaDataInfo.diskNameLen);
                blockInfoWriteBuffer.putInt (metaDataInfo.diskNameLen);
                
                if( metaDataInfo.diskNameLen > 0 ){
                
                    writeBuffer.put(metaDataInfo.diskName);
                    metaDataInfo.diskName.flip();
                    blockInfoWriteBuffer.put(metaDataInfo.diskName);
                }
            }
            
            // Besides the four boundary statuses, the VM data start and end markers (-3 and -4)
            // also keep their data in the block info file. That copy is written before
            // writeBuffer's because blockData must be flipped in between.
            if((metaDataInfo.filAckStatus == FILE_START_BLOCK) || (metaDataInfo.filAckStatus == INCOMPLETE_FILE_START_BLOCK) ||
                (metaDataInfo.filAckStatus == EOF_ACK) || (metaDataInfo.filAckStatus == WHERE_IT_LEFT_OFF_FILE_START_BLOCK) ||
                (metaDataInfo.filAckStatus == VM_MACHINE_DATA_START) || (metaDataInfo.filAckStatus == VM_MACHINE_DATA_END) ) {

                blockInfoWriteBuffer.putInt(metaDataInfo.blockLen);
                blockInfoWriteBuffer.put(blockData);
                blockData.flip();
                
            }
            
            writeBuffer.putInt(metaDataInfo.blockLen);
            writeBuffer.put(blockData);
            
        }
        
        // Advances by the length computed during decoding. If the bytes written differed, every
        // later offset would shift, and the size check in DoVacuum would catch it.
        // currentBlockInfoOffset feeds only a log line in WriteTheBufferToFile.
        currentOffset+=blockLength;
        currentBlockInfoOffset = currentBlockInfoOffset+ 4 + metaDataInfo.metaDataLen;
        
        return true;
        
    }

    /**
     * Writes everything pending in writeBuffer, and for .sgcf in blockInfoWriteBuffer, at the
     * current end of the temp files, then clears both buffers. It runs when a block would overflow
     * writeBuffer and once after the last window. An IOException is logged and rethrown as a
     * RuntimeException, which ends DoVacuum.
     */
    public void	WriteTheBufferToFile()
    {
        long st= System.currentTimeMillis();
        try {
            
            // flip limits the write to the bytes put since the last clear.
            writeBuffer.flip();
            int bytes       = outChannel.write(writeBuffer);
            totalWrittenBytes+= bytes;
            totalWriteCount++;
            writeBuffer.clear();
            if(chunkType.equals(".sgcf"))
            {
               System.out.println("Writing Block Info :"+blockInfoWriteBuffer.position());
               System.out.println("CurrentBlockInfoOffset :"+currentBlockInfoOffset);
               blockInfoWriteBuffer.flip();
               int blkinfoBytesWritten = blockInfoOutChannel.write(blockInfoWriteBuffer);
               totalBlkInfoWrittenBytes+= blkinfoBytesWritten;
               blockInfoWriteBuffer.clear();
            }
            
        } catch(IOException ex) {
            String error = "Error while writing data into cFID:"+cFID+":error:"+ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
        long et= System.currentTimeMillis();
        writeTime+=(et-st);
    }
    
    
    /**
     * Executes the Mongo bulk operations queued earlier; does nothing for any other dbType.
     */
    public void	DoFlatFileUpdates()
    {        
        
        if(dbType == 1)
        {
            mongoDB.ExecuteBulkOperations();
        }
                
    }
    
    /**
     * Adds one database name per positive id in a comma-separated list: with mainDBName "m",
     * "3,0,5" adds "m_3" and "m_5". Zero and negative ids are skipped, and a non-numeric token
     * throws NumberFormatException.
     */
    public void     GetMongoDBNamesForChunk(String mongoIDStr) {
        
        StringTokenizer mongoIDStrings  = new StringTokenizer(mongoIDStr,",");
        
        while(mongoIDStrings.hasMoreElements()) {
            
            String tempStr              = (String)mongoIDStrings.nextElement();
            
            if(Integer.parseInt(tempStr)>0) {
                
                String tempMongoDBNameStr = mainDBName +"_"+ tempStr;
                mongoDBNameSet.add(tempMongoDBNameStr);
            }

        }
    }
    
    
    
    /**
     * Copies the live entries of a .bdm or .fbm chunk for the current window. Offsets come from
     * the Mongo wrapper whatever dbType is, as documents whose sPos field holds a Double. Each
     * decoded entry is re-encoded at currentOffset, its length is added to the expected size and a
     * type 4 record is queued. These chunks never touch the unique block counters, so DoVacuum's
     * count check compares 0 with 0.
     */
    public void ProcessBlocks()
    {
        isDel   = 0;
        
        if(chunkType.equals(".bdm")){
            
            for(String dbName:mongoDBNameSet) {
                
                mongoDB.SetDBandCollectionName(dbName,BackupDirCol);
                seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID, sOff, eOff, isDel);
                while (seekPosSet.hasNext()) {
                    metaDataInfo.cksm = null;
                    DBObject doc    = seekPosSet.next();
                    // The cast requires sPos to be stored as a double; any other type throws
                    // ClassCastException.
                    double seekPos  = (Double)doc.get("sPos");
                    blockLength     = 0;
                    boolean status  = DeserializeBDMAndUpdateMetaData(seekPos);
                    if(status) {
                        
                        SerializeBDMAndCopyToTempChunk();
                        chunkFileValidblocksSize += blockLength;
                        UpdateBDMSeekPos ();
                    }
                }
            }
            
        } else if(chunkType.equals(".fbm")){

            for(String dbName:mongoDBNameSet) {
                
                mongoDB.SetDBandCollectionName(dbName,fullBackupCol);
                seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID, sOff, eOff, isDel);
                while (seekPosSet.hasNext()) {
                    metaDataInfo.cksm   = null;
                    DBObject doc        = seekPosSet.next();
                    double seekPos      = (Double)doc.get("sPos");
                    blockLength         = 0;
                    boolean status      = DeserializeFBMAndUpdateMetaData(seekPos);
                    if(status) {
                        
                        SerializeFBMAndCopyToTempChunk();
                        chunkFileValidblocksSize += blockLength;
                        UpdateFBMSeekPos ();
                    }
                }
               
            }
        }
    }
    
    /**
     * Decodes one full-backup entry at seekPos from readBuffer: thirteen 4-byte ints, three
     * doubles and a directory name, all little-endian. blockLength is the number of bytes
     * consumed, so a 20-byte name gives 52 + 24 + 20 = 96. It returns false only when the metadata
     * runs past the loaded data; a name length outside 0 to 10 MiB throws.
     */
    public  boolean     DeserializeFBMAndUpdateMetaData(double seekPos) {
        
        blkOff = (int)seekPos - sOff;
        if (readBuffer.position() == readBuffer.limit()) {
            
            readBuffer.flip();
        }
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.metaDataLen    = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        // Only the metadata range is checked against the loaded data before the fields are read.
        if(blkOff+metaDataInfo.metaDataLen > readBuffer.limit()){
            return false;
        }
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.clientGroupID  = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.backupGroupID  = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.fullBackupID   = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.incrBackupID   = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.dirNameLen     = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        if (metaDataInfo.dirName != null){
            metaDataInfo.dirName.clear();
        }
        
        if((metaDataInfo.dirNameLen < 0) || (metaDataInfo.dirNameLen > SIZE_10MB )) {
            System.out.println ("Deserialize failing "+ " dirNameLen = " + metaDataInfo.dirNameLen + ":" + seekPos + ":");
            throw new IllegalArgumentException ("dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: " + metaDataInfo.dirNameLen +":" + seekPos + ":");
        }
        
        
        metaDataInfo.dirName   = ByteBuffer.allocate(metaDataInfo.dirNameLen);
        byte[] dirName = new byte[metaDataInfo.dirNameLen];
        readBuffer.position(blkOff);
        readBuffer.get(dirName);
        metaDataInfo.dirName = ByteBuffer.wrap(dirName);
        blkOff              += metaDataInfo.dirNameLen;
        
        readBuffer.position(blkOff);
        readBuffer.get(doubleByte);
        wrapBuf           = ByteBuffer.wrap(doubleByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.strtTime       = wrapBuf.getDouble();
        blkOff              += SIZE_OF_DOUBLE;
        wrapBuf.clear();
         
         readBuffer.position(blkOff);
        readBuffer.get(doubleByte);
        wrapBuf           = ByteBuffer.wrap(doubleByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.endTime        = wrapBuf.getDouble();
        blkOff              += SIZE_OF_DOUBLE;
        wrapBuf.clear();
         
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.bkupStat       = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.totFilesProtected = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.totFilesGathered = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.insrtType      = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        wrapBuf.clear();
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.delFlag        = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        wrapBuf.clear();
        
        readBuffer.position(blkOff);
        readBuffer.get(doubleByte);
        wrapBuf           = ByteBuffer.wrap(doubleByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.seekPos   = wrapBuf.getDouble();
        blkOff              += SIZE_OF_DOUBLE;
        wrapBuf.clear();
        
         readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.chunkFID = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        wrapBuf.clear();
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.backupPluginType = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        wrapBuf.clear();
         
        // The length is measured from the bytes read, not from metaDataLen, so it equals what
        // SerializeFBMAndCopyToTempChunk writes.
        blockLength = blkOff + sOff - (int)seekPos;
         
        return true;
        
    }
    
    
    //Either one of BDM or FBM is executed at a time and both can't be executed for a single chunk
    public  boolean     DeserializeBDMAndUpdateMetaData(double seekPos) {
        
        // Decodes one backup-directory entry: twelve little-endian ints, one flag byte, one
        // double, the directory name and a statistics blob. Names of 10 and 40 bytes give 48 + 1 +
        // 8 + 50 = 107 bytes. Lengths outside 0 to 10 MiB throw, and false means the metadata runs
        // past the loaded data.
        blkOff = (int)seekPos - sOff;
        if (readBuffer.position() == readBuffer.limit()) {
            
            readBuffer.flip();
        }
        
        // The deleted-directory flag is a single raw byte, copied without byte-order conversion.
        int delFlagLen = 1;
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.metaDataLen    = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        if(blkOff+metaDataInfo.metaDataLen > readBuffer.limit()){
            return false;
        }
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.clientGroupID  = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.backupGroupID  = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.fullBackupID   = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.dirNameLen     = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        if (metaDataInfo.dirName != null){
            metaDataInfo.dirName.clear();
        }
        
        if((metaDataInfo.dirNameLen < 0) || (metaDataInfo.dirNameLen > SIZE_10MB )) {
            
            System.out.println ("Deserialize failing "+ " 11dirNameLen = " + metaDataInfo.dirNameLen);
            throw new IllegalArgumentException ("DeserializeBDMAndUpdateMetaData dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: " + metaDataInfo.dirNameLen  +":" + seekPos + ":");
        }
        metaDataInfo.dirName   = ByteBuffer.allocate(metaDataInfo.dirNameLen);
        byte[] dirName = new byte[metaDataInfo.dirNameLen];
        readBuffer.position(blkOff);
        readBuffer.get(dirName);
        metaDataInfo.dirName = ByteBuffer.wrap(dirName);
        blkOff              += metaDataInfo.dirNameLen;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.dirID          = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff += SIZE_OF_INT;
        
        readBuffer.position(blkOff);
        byte[] isDelDir = new byte[delFlagLen];
        readBuffer.get(isDelDir);
        metaDataInfo.isDelDir = ByteBuffer.wrap(isDelDir);
        blkOff              += delFlagLen;
        
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.delVer         = wrapBuf.getInt();
        wrapBuf.clear();
        blkOff              += SIZE_OF_INT;
         
        readBuffer.position(blkOff);
        readBuffer.get(intByte);
        wrapBuf           = ByteBuffer.wrap(intByte);
        wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.statLen        = wrapBuf.getInt();
        blkOff              += SIZE_OF_INT;
        wrapBuf.clear();
         
        if (metaDataInfo.statistics != null){
            metaDataInfo.statistics.clear();
        }

         if((metaDataInfo.statLen < 0) || (metaDataInfo.statLen > SIZE_10MB )) {
             
             System.out.println ("Deserialize failing "+ " statLen = " + metaDataInfo.statLen);
             throw new IllegalArgumentException ("DeserializeBDMAndUpdateMetaData statLen must be greater than zero or less than 10 MB, statLen is:: " + metaDataInfo.statLen +":" + seekPos + ":");
         }

         metaDataInfo.statistics   = ByteBuffer.allocate(metaDataInfo.statLen);
         byte[] stats = new byte[metaDataInfo.statLen];
         readBuffer.position(blkOff);
         readBuffer.get(stats);
         metaDataInfo.statistics = ByteBuffer.wrap(stats);
         blkOff              += metaDataInfo.statLen;
         
         readBuffer.position(blkOff);
         readBuffer.get(intByte);
         wrapBuf           = ByteBuffer.wrap(intByte);
         wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
         metaDataInfo.delFlag        = wrapBuf.getInt();
         blkOff              += SIZE_OF_INT;
         wrapBuf.clear();
         
         readBuffer.position(blkOff);
         readBuffer.get(doubleByte);
         wrapBuf           = ByteBuffer.wrap(doubleByte);
         wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
         metaDataInfo.seekPos   = wrapBuf.getDouble();
         blkOff              += SIZE_OF_DOUBLE;
         wrapBuf.clear();
         
         readBuffer.position(blkOff);
         readBuffer.get(intByte);
         wrapBuf           = ByteBuffer.wrap(intByte);
         wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
         metaDataInfo.chunkFID = wrapBuf.getInt();
         blkOff              += SIZE_OF_INT;
         wrapBuf.clear();
         
         readBuffer.position(blkOff);
         readBuffer.get(intByte);
         wrapBuf           = ByteBuffer.wrap(intByte);
         wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
         metaDataInfo.clientDeviceID = wrapBuf.getInt();
         blkOff              += SIZE_OF_INT;
         wrapBuf.clear();
         
         readBuffer.position(blkOff);
         readBuffer.get(intByte);
         wrapBuf           = ByteBuffer.wrap(intByte);
         wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
         metaDataInfo.backupPluginType = wrapBuf.getInt();
         blkOff              += SIZE_OF_INT;
         wrapBuf.clear();
         
        // blockLength is the exact number of bytes consumed, matching what
        // SerializeBDMAndCopyToTempChunk writes.
        blockLength = blkOff + sOff - (int)seekPos;
         
        return true;
        
    }
    
    /**
     * Writes the decoded entry to writeBuffer in reading order, with the new offset in place of
     * the seek position. Entries of this type get no block info copy. The wrapped buffers are at
     * position 0, so each needs a single put and no flip.
     */
    public  void SerializeBDMAndCopyToTempChunk() {
        
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.newSeekPos     = currentOffset;
        
        // Flushes first when the entry would overflow writeBuffer, and prints the time the flush
        // took.
        if((writeBuffer.position()+blockLength) > writeBuffer.capacity()) {
            long sTime = System.currentTimeMillis();
            
            WriteTheBufferToFile();
            long eTime = System.currentTimeMillis();
            long tTaken = eTime - sTime;
            System.out.println("Time taken to write in file = "+tTaken);
            
        }
        
        writeBuffer.putInt(metaDataInfo.metaDataLen);
        
        writeBuffer.putInt(metaDataInfo.clientGroupID);
        
        writeBuffer.putInt(metaDataInfo.backupGroupID);
        
        writeBuffer.putInt(metaDataInfo.fullBackupID);
        
        writeBuffer.putInt(metaDataInfo.dirNameLen);
        
        writeBuffer.put(metaDataInfo.dirName);
        
        writeBuffer.putInt(metaDataInfo.dirID);
        
        writeBuffer.put(metaDataInfo.isDelDir);
        
        writeBuffer.putInt(metaDataInfo.delVer);
        
        writeBuffer.putInt(metaDataInfo.statLen);
        
        writeBuffer.put(metaDataInfo.statistics);
        
        writeBuffer.putInt(metaDataInfo.delFlag);
        
        writeBuffer.putDouble(metaDataInfo.newSeekPos);
        
        writeBuffer.putInt(metaDataInfo.chunkFID);
        
        writeBuffer.putInt(metaDataInfo.clientDeviceID);
        
        writeBuffer.putInt(metaDataInfo.backupPluginType);
        
        currentOffset +=blockLength;
        
    }
    
    /**
     * Full-backup counterpart of the directory variant. Its field order must stay identical to
     * DeserializeFBMAndUpdateMetaData, as the inline comments list.
     */
    public  void SerializeFBMAndCopyToTempChunk() {
        
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        metaDataInfo.newSeekPos     = currentOffset;
        
        if((writeBuffer.position()+blockLength) > writeBuffer.capacity()) {
            long sTime = System.currentTimeMillis();
            
            WriteTheBufferToFile();
            long eTime = System.currentTimeMillis();
            long tTaken = eTime - sTime;
            System.out.println("Time taken to write in file = "+tTaken);
            
        }
        
        //metaDataLen
        writeBuffer.putInt(metaDataInfo.metaDataLen);
        
        //clientGroupID Int
        writeBuffer.putInt(metaDataInfo.clientGroupID);
        
        //backupGroupID Int
        writeBuffer.putInt(metaDataInfo.backupGroupID);
        
        //FullbackupID int
        writeBuffer.putInt(metaDataInfo.fullBackupID);
        
        //IncrementalbackupID Int
        writeBuffer.putInt(metaDataInfo.incrBackupID);
        
        //dirNameLen Int
        writeBuffer.putInt(metaDataInfo.dirNameLen);
        
        //dirName CHAR
        writeBuffer.put(metaDataInfo.dirName);
        
        //startTime DOUBLE
        writeBuffer.putDouble(metaDataInfo.strtTime);
        
         //endTime Double
        writeBuffer.putDouble(metaDataInfo.endTime);
        
         //bkupStat Int
        writeBuffer.putInt(metaDataInfo.bkupStat);
        
         //totFilesProtected Int
        writeBuffer.putInt(metaDataInfo.totFilesProtected);
        
         //totFilesGathered Int
        writeBuffer.putInt(metaDataInfo.totFilesGathered);
        
         //insrtType Int
        writeBuffer.putInt(metaDataInfo.insrtType);
        
         //delFlag Int
        writeBuffer.putInt(metaDataInfo.delFlag);
        
        //new SeekPos Double
        writeBuffer.putDouble(metaDataInfo.newSeekPos);
        
        //chunkFID int
        writeBuffer.putInt(metaDataInfo.chunkFID);
        
        //backupPluginType int
        writeBuffer.putInt(metaDataInfo.backupPluginType);
        
        // Advancing by the decoded length keeps each entry's new offset equal to the number of
        // bytes written before it.
        currentOffset +=blockLength;
        
    }
    
    /**
     * Removes the .blkinfo file of a fully deleted .sgcf chunk. For object-storage repos it also
     * removes the file's cloud file master entry once the delete has succeeded.
     */
    public void DeleteEntireChunkBlockInfo()
    {
        if(!blockInfoName.isEmpty()) {
            
            File blkInfo = new File(blockInfoName);
            if(blkInfo.exists()) {

                boolean blkInfoDeleteStatus = blkInfo.delete();

                log4j.info("Entire Chunk Block Info Deleted status:" + blkInfoDeleteStatus+ ":cFID:" + cFID);

                if(!blkInfoDeleteStatus)
                    log4j.error("Unable to delete the chunk blkInfo :" + cFID);
                else if(m_isObjectRepo)
                {
                    int delStatus  = mySQL.DeleteFromCloudFileMaster(blockInfoName);
                    log4j.info("Del status of blockInfoFile:"+blockInfoName+"::"+delStatus);
                } 
            }
        }
        
    }
    
    /**
     * Vacuums one chunk, starting at the step its persisted status names; status -1 deletes the
     * whole chunk. Otherwise the cases fall through. STATUS_VACUUM_READY builds the temp chunk and
     * flat file. STATUS_VAC_FLATFILE_DONE checks counts and size, then applies the flat file.
     * STATUS_FLATFILE_UPDATE_DONE swaps the files. Each step persists the next status, and a break
     * stops the chain on failure or when nothing moved. Afterwards the size change is reported
     * and, for .sgcf, added to the totals.
     */
    public void DoVacuum(File chunkFile) throws IOException{
        
        long startTime          = System.currentTimeMillis();
        long t1;
        long t2;
        long t3;
        long t4, t5;
        long sql1,sql2,t6;
        boolean deleteFilesStatus = false;
        vacStart                = new Timestamp(startTime);
        vacStartUT              = startTime/1000;
        // delVacStart is set only while no fully deleted bytes have accumulated, so it marks the
        // first chunk since the last report in GlobalFinalize.
        if(fullyDeletedChunkSize==0){
            delVacStart         = new Timestamp(startTime); //continue with initial time
            delVacStartUT       = startTime/1000;
        }
        // Starts at the header size because FetchChunkHeader copies the 100-byte header into the
        // temp chunk.
        chunkFileValidblocksSize = CHUNK_HEADER_SIZE;
        if(status == -1){
            log4j.info("Deleting entire chunk because of status received as -1:"+chunkName);
            DeleteEntireChunkFile();
        } else {
        switch(status) {
            
            case STATUS_VACUUM_READY://Chunk or chunk part ready for vacuum
                log4j.info("STATUS_VACUUM_READY for CFID:"+cFID);
                long st1 = System.currentTimeMillis();
                OpenChunkFileForRead(chunkFile);
                OpenChunkFileToWrite();
                OpenFlatFileForWrite();
                
                // Windows start at startOffset and step by bufferSizeMask. With a stride of
                // 15466296 and endOffset 40000000, windows begin at 0, 15466296 and 30932592, and
                // the last ends at 40000000. eOff < 0 catches int overflow of the sum.
                sOff = startOffset;
                eOff = sOff + bufferSizeMask;
                if (eOff > endOffset || eOff < 0) {

                    eOff = endOffset;

                }
                // Must run before the first window, because it clears writeBuffer and sets
                // currentOffset to 100.
                FetchChunkHeader();
                // Each read loads a full buffer from sOff, reaching MAX_BLOCK_SIZE bytes past
                // eOff, so blocks that start near eOff are still readable.
                while(sOff < endOffset){
                    t1 = System.currentTimeMillis();                    
                    ReadChunkData();
                    t2 = System.currentTimeMillis();
                    processtime1 += (t2-t1);
                    
                    // .sgcf chunks hold data blocks; .bdm and .fbm chunks hold metadata entries,
                    // which ProcessBlocks handles.
                    if(chunkType.equals(".sgcf"))
                    {
                        
                        t3 = System.currentTimeMillis();
                        ProcessUniqueBlocks();
                        t4 = System.currentTimeMillis();
                        processtime2 += (t4-t3);
                        if(isDedupe){
                            ProcessDuplicateBlocks();
                        }  
                    }
                    else
                    {                   
                        ProcessBlocks();
                    }

                    sOff = eOff;
                    eOff = sOff + bufferSizeMask;
                    if (eOff > endOffset || eOff < 0) {
                        
                        eOff = endOffset;
                    }
                }
                t5 = System.currentTimeMillis();
                // Flushes the remaining buffered bytes, saves the queued records to the flat file
                // and closes every file, so their lengths are final for the checks below.
                WriteTheBufferToFile();
                WriteUpdatesToFlatFile();
                CloseFlatFile();
                Finalize ();
                t6= System.currentTimeMillis();
                processtime4 += (t6-t5);
                
                System.out.println("changeFlag::" + changeFlag);
				
                // If no block changed offset and the temp chunk is as long as the source, the flat
                // file is discarded and the chunk is marked complete without a swap. The temp
                // chunk stays on disk; OpenChunkFileToWrite deletes it if this chunk is vacuumed
                // again.
                if(!changeFlag)//no block moved
                {
                    File tempChunk = new File(tempChunkName);
                    File oriChunk = new File(chunkName);                        
                    if(tempChunk.length() == chunkFile.length())
                    {
                        File flatFile       = new File(flatFileName);
                        if(flatFile.exists())
                        {
                            flatFile.delete();
                        }
                        sql1 = System.currentTimeMillis();
                        mySQL.UpdateStatus(cFID, STATUS_VACUUM_COMPLETE);
                        log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:" + cFID);
                        sql2 = System.currentTimeMillis();
                        processtime3 += (sql2-sql1);
                        break;
                    }
                }
                
                sql1 = System.currentTimeMillis();
                // Persisted before any database change, so a restart resumes with the flat file
                // already written.
                mySQL.UpdateStatus(cFID, STATUS_VAC_FLATFILE_DONE);
                log4j.info("Updating the chunkstat info status as STATUS_VAC_FLATFILE_DONE CFID:" + cFID);
                sql2 = System.currentTimeMillis();
                processtime3 += (sql2-sql1);
                long st2 = System.currentTimeMillis();
                vacumreadytime += (st2-st1);
                
            // Reached by falling through from the previous case, or entered directly when
            // resuming.
            case STATUS_VAC_FLATFILE_DONE:
                log4j.info("STATUS_VAC_FLATFILE_DONE for CFID:" + cFID);
                long st = System.currentTimeMillis();
                File tempChunk = new File(tempChunkName);
                long tempChunkSize = tempChunk.length();
                // Any unique block that failed to decode makes the counts differ. The chunk then
                // stays at this status and the database is left unchanged.
                if(processedUniqueBlockCount != uniqueBlockCount) {
            
                    log4j.error ("Total block count and processed block count are not equal :blockCount:" + uniqueBlockCount + ":processedBlockCount:" + processedUniqueBlockCount);
                    break;
                }
                // The temp chunk must be exactly the header plus every copied block. On a mismatch
                // it is renamed with a millisecond suffix, the details are appended to
                // Vacuum_Err.log in the working directory, and the chain stops.
                if(chunkFileValidblocksSize != tempChunkSize) {
            
                    FileWriter logFile = new FileWriter("Vacuum_Err.log",true); 
                    String errchunkFileName = tempChunkName + "_" + System.currentTimeMillis ();
                    File errChunk = new File (errchunkFileName);
                    tempChunk.renameTo (errChunk);
                    String logInfo = "Vacuum failed for chunkFileValidblocksSize:" + chunkFileValidblocksSize + ":tempChunkSize:" + tempChunkSize+":tempChunkName:"+tempChunkName+":errchunkFileName"+errchunkFileName;
                    System.out.println(logInfo); 
                    PrintWriter logFileWriter = new PrintWriter (logFile);
                    logFileWriter.println (logInfo);                        
                    logFileWriter.flush();
                    logFileWriter.close();
                    logFile.close();
                    log4j.error(logInfo);
                    break;
            
                }
                // On the Mongo path the flat-file records are queued as bulk operations, the
                // deleted entries are cleaned, the bulk is executed and the status advances, all
                // without a transaction.
                if(dbType == 1)
                {
                    ProcessFlatFile ();
                    CleanMongoDB();
                    DoFlatFileUpdates();
                    mySQL.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
                }
                else
                {
                    // On the SQL path the flat-file updates, the deleted-block cleanup and the
                    // merged-chunk removal run inside one transaction on mySQLTransObj. Any
                    // exception, including the RuntimeException ProcessFlatFile throws on a read
                    // error, rolls the transaction back and stops the chain.
                    try{
                        log4j.info("Starting Transaction:"+cFID);
                        mySQLTransObj.BeginTransaction();
                        ProcessFlatFile ();
                        mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);
                        mySQLTransObj.DeleteMergedChunkEntry(cFID);
                        // The status update goes through mySQL, a wrapper separate from the one
                        // holding the transaction.
                        mySQL.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
                        mySQLTransObj.EndTransaction();
                        log4j.info("End Transaction:"+cFID);
                    }catch (Exception e)
                    {
                        log4j.info("RollBack Transaction:"+cFID);
                        mySQLTransObj.RollBackTransaction();
                        log4j.error("Error while applying flat file updates for cFID:" + cFID + ":error:" + e.getMessage());
                        break;
                    }
                    
                }
                sql1 = System.currentTimeMillis();
                log4j.info("Done updating the chunkstat info status as STATUS_FLATFILE_UPDATE_DONE CFID:" + cFID);
                sql2 = System.currentTimeMillis();
                processtime3 += (sql2-sql1);
                long et = System.currentTimeMillis();
                updateTime += (et-st);
                
            // Swaps the temp chunk in. The chunk is marked complete only when
            // DeleteCopyAndFlatFile reports success; otherwise it stays at this status for a later
            // run.
            case STATUS_FLATFILE_UPDATE_DONE:
                log4j.info("STATUS_FLATFILE_UPDATE_DONE for CFID:" + cFID);
                long st4 = System.currentTimeMillis();
                Finalize ();
                deleteFilesStatus = DeleteCopyAndFlatFile();
                sql1 = System.currentTimeMillis();
                if(deleteFilesStatus)
                {
                    mySQL.UpdateStatus(cFID, STATUS_VACUUM_COMPLETE);
                    log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:" + cFID);
                }
                sql2 = System.currentTimeMillis();
                processtime3 += (sql2-sql1);
                long et1=System.currentTimeMillis();
                mongodeltime += (et1-st4);
            
            // Any other status, including the higher ones, does nothing here.
            default:
                break;
            }
        }
        
        //Remove update copy and flat files
        if(chunkName.endsWith(".sgcf") || chunkName.endsWith(".bdm") || chunkName.endsWith(".fbm"))
        {
            // This cleanup runs only when the swap succeeded in this call: the temp chunk is
            // deleted if the original name is taken, and otherwise renamed into it.
            File oriChunk = new File(chunkName);
            
            if(deleteFilesStatus)
            {

                File flatFile       = new File(flatFileName);
                if(flatFile.exists())
                {
                    int flatFileSize = (int)flatFile.length();
                    boolean delStatus = flatFile.delete();
                    log4j.info("Flat file to delete:" + flatFileName + ":delete status:" + delStatus+ ":size:" + flatFileSize);
                }
                        
                File tempChunk = new File(tempChunkName);
                if(tempChunk.exists())
                {
                    if(oriChunk.exists())
                    {
                        int tempChunkSize = (int)tempChunk.length();
                        boolean tempChunkDelStatus = tempChunk.delete();
                        log4j.info("Temp Chunk file to delete:" + tempChunkName+ ":delete status:" + tempChunkDelStatus+ ":size:" + tempChunkSize );
                    }
                    else
                    {
                        int tempChunkSize = (int)tempChunk.length();
                        boolean renameStatus = tempChunk.renameTo(oriChunk);
                        log4j.info("Temp Chunk file to rename:" + tempChunkName+ ":rename status:" + renameStatus+ ":size:" + tempChunkSize );
                    }
                }

            }
        }
        
        long endTime            = System.currentTimeMillis();
        long timeTaken          = endTime-startTime;
        log4j.info("Time taken in millisec to Vacuum chunk = "+cFID+" is ="+ timeTaken+"ms");
        // File.length returns 0 for a missing file, so a chunk that was deleted outright counts as
        // fully deleted here. Its sizeBefore then joins the total that GlobalFinalize reports.
        File chunk = new File(chunkName);
        sizeAfter = (int)chunk.length();
        if(sizeAfter==0)
        {
            fullyDeletedChunkSize = fullyDeletedChunkSize+sizeBefore;
            delVacEnd       = new Timestamp(endTime);
            delVacEndUT     = endTime/1000;
            log4j.info(" DELETED CHUNK INFO: CHUNK FILE ID = "+cFID+", Full Chunk File Path ="+chunkName+", Size="+sizeBefore+"bytes");
        }
        vacEnd          = new Timestamp(endTime);
        vacEndUT        = endTime/1000;
        // One report row per chunk, with start and end times in Unix seconds.
        mySQL.VacuumReport(cFID, chunkRepoID, sizeBefore, sizeAfter, sessionID, vacStartUT, vacEndUT);
        String logString = "VacuumReport:cFID:"+cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":sizeBefore:"+sizeBefore+":sizeAfter:"+sizeAfter;
        System.out.println(logString);
        log4j.info(logString+"::chunkType::"+chunkType);
        
        // Only .sgcf chunks count toward the reduced-size totals used for the disk space updates.
        if(this.chunkType.equals(".sgcf"))
        {
            this.totalReducedSize       += (sizeBefore-sizeAfter);
            log4j.info("TotalReducedSize addition::"+totalReducedSize+"::sizeBefore::"+sizeBefore+"::sizeAfter::"+sizeAfter);
            
            m_lDiskCompressedSize       += (sizeBefore-sizeAfter);
        } 
    }
    
    /**
     * Ends the session. It reports the bytes of fully deleted chunks as one row under chunk id -1,
     * and refreshes disk space details for image backup plugins when space was saved. It then
     * closes the three database wrappers and any open files. Run it once, after the last DoVacuum.
     */
    public void GlobalFinalize() {
        
        // Resetting to 0 keeps a second call from reporting the same bytes again.
        if(fullyDeletedChunkSize > 0 ) {
            
            mySQL.VacuumReport(-1, chunkRepoID, fullyDeletedChunkSize, 0, sessionID, delVacStartUT, delVacEndUT); 
            fullyDeletedChunkSize = 0;
            String logString = "VacuumReport:cFID:"+cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":sizeBefore:"+sizeBefore+":sizeAfter:"+sizeAfter;
            System.out.println(logString);
            log4j.info(logString);
        }
        
        log4j.info("TotalReducedSize::"+totalReducedSize+"::dbName::"+dbName+"::dbType::"+dbType+"::VacuumThread.backupGroupID::"+VacuumThread.backupGroupID+"::chunkRepoID::"+chunkRepoID);
        if(totalReducedSize > 0 )
        {
            int pluginType          = mySQL.GetPluginID (VacuumThread.backupGroupID);
            int isDiskLevelDB       = mySQL.GetDiskLevelDBStorageStatus(chunkRepoID);
            //Disk space details are refreshed only for image backup plugins
            if(((pluginType == 14)
                    || (pluginType == 12)
                    || (pluginType == 16)
                    || (pluginType == 26)
                    || (pluginType == 27)
                    || (pluginType == 28)) && !m_isImmutableEnabled && dbName != null)
            {
                // With Mongo, the original size is the block count of the seek-position collection
                // times 512*1024 bytes.
                if(dbType == 1)
                {
                    mongoDB.SetDBandCollectionName(dbName,seekPosCol);
                    originalSize    = this.mongoDB.GetTotalBlockCountForDB() * 512L * 1024L;
                    log4j.info("DBType 1 : Original Size : " + originalSize);
                }
                else
                {
                    // With SQL, the block counts of the backup's sub-level databases are summed.
                    // With no sub-levels the do-while still runs once, using no sub-level name.
                    ArrayList<String> bkpSubLevelNames  = new  ArrayList<String>();
                    if(isDiskLevelDB > 0)
                    {
                        TreeMap<String,String> bckupClientmap = new TreeMap<String,String>();
                        bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(this.chunkRepoID);
                        // firstKey throws NoSuchElementException when the repo yields no backup
                        // and client pair.
                        String bckupName      = bckupClientmap.firstKey();
                        String clientName      = bckupClientmap.get(bckupName);
                        bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup (clientName, bckupName);
                        log4j.info("bkpSubLevelNames size::" + bkpSubLevelNames.size() + "::backupName::" + bckupName + "::clientName::" + clientName);
                    }
                    int i=0;
                    do
                    {
                        log4j.info("Entering do while loop::"+originalSize);
                        String subLevelName = "";
                        // Only these two folder structure types use the listed sub-level names;
                        // any other type leaves subLevelName empty on every pass.
                        if(isDiskLevelDB == MySQLWrapper.FOLDER_STRUCTURE_TYPE.VM_LEVEL_FULL_BACKUP_FOLDER.ordinal() || 
                                isDiskLevelDB == MySQLWrapper.FOLDER_STRUCTURE_TYPE.FULL_BACKUP_LEVEL_VM_FOLDER.ordinal())
                        {
                            if(bkpSubLevelNames.size() > 0)
                            {
                                subLevelName = bkpSubLevelNames.get(i);
                            }                        
                        }

                        mySQL.SetSubLevelName(subLevelName);
                        mySQL.CreateShardDBConnection(true);

                        // Three sub-level databases with 1000, 2000 and 500 blocks give 3500 *
                        // 524288 = 1835008000 bytes.
                        originalSize    += this.mySQL.GetTotalBlockCountForDB() * 512L * 1024L;

                        i++;
                    }while(i<bkpSubLevelNames.size());  
                    
                    log4j.info("DBType 2 : Original Size : " + originalSize);
                }
                
                canUpdateDiskSpace = true;
                log4j.info (" can update "+canUpdateDiskSpace + " chunkToVacuum.originalSize " + originalSize + " chunkToVacuum.totalReducedSize " + totalReducedSize +" groupID :"+VacuumThread.backupGroupID); 
                mySQL.UpdateDiskSpaceDetails (VacuumThread.backupGroupID, originalSize, totalReducedSize);
            }
        }
        
        // The wrappers are closed last, so no database call may follow on this object.
        mySQL.Finalize();
        mySQLTransObj.Finalize();
        mongoDB.Finalize();
        Finalize();
        
    }
    
    /**
     * Writes each queued record as one line and closes the writer. BufferedWriter.close has no
     * effect when repeated, so the later CloseFlatFile call changes nothing. An IOException
     * becomes a RuntimeException and ends DoVacuum before any status change.
     */
    public void     WriteUpdatesToFlatFile() {
        
        try {
            
            for (String record : flatFileUpdateStrings) {

                flatFileWriter.write(record);
                flatFileWriter.newLine();
            }
            flatFileWriter.close();
        } catch(IOException ex) {
            String error = "Error while writing records to flat file :error:"+ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }
    
    /**
     * Replaces the original chunk with the temp chunk, then the block info file with its temp
     * copy, and finally deletes the flat file. It returns false when the original cannot be
     * deleted, the move fails or the flat file cannot be deleted; a failed block info rename is
     * only logged. The original goes first because Files.move without options fails while the
     * target exists.
     */
    public boolean DeleteCopyAndFlatFile()
    {
        File chunk          = new File(chunkName);
        File tempChunk      = new File(tempChunkName);
        File blockInfo      = new File(blockInfoName);
        File tmepBlockInfo  = new File(tempBlockInfoName);
        File flatFile       = new File(flatFileName);
        // A missing or empty temp chunk skips the swap; only the flat file step below still runs.
        if(chunk.exists() && tempChunk.exists() && tempChunk.length()>0) {
            
            int oriChunkSize = (int)chunk.length();
            
            // On Linux, outside object storage, the immutable attribute is cleared first, because
            // an immutable file cannot be deleted.
            if(OS.startsWith("Linux") && !m_isObjectRepo) {
                log4j.info("call unlockFileBeforeDeleteTemp() chunkFileName :: "+chunkName);
                UnLockFileBeforeDeleteTemp(chunkName);
            }
            // Seconds, for comparison with MaxExpirationTimeForImmutable.
            long CurrentTime = System.currentTimeMillis() / 1000;
            boolean chunkDelStatus = chunk.delete();
            log4j.info("Original Chunk file to delete:" + chunkName + ":delete status:" + chunkDelStatus+ ":size:" + oriChunkSize);
            if(!chunkDelStatus)
            {
                log4j.info("Original Chunk file delete failed:" + chunkName + ":delete status:" + chunkDelStatus+ ":size:" + oriChunkSize);
                return chunkDelStatus;
            }
            
            int tempChunkSize = (int)tempChunk.length();
            // Up to five attempts, 20 seconds apart.
            boolean renameStatus = MoveFile(tempChunk, chunk);
            log4j.info("Temp Chunk file to rename:" + tempChunkName+ ":rename status:" + renameStatus+ ":size:" + tempChunkSize );
            
            if(!renameStatus){
                        
                log4j.info("Temp Chunk file rename failed:" + tempChunkName+ ":rename status:" + renameStatus+ ":size:" + tempChunkSize );
                return renameStatus;
            }
            
            // While the immutability window is still open, the new chunk is locked again.
            if(blockInfo.exists() && OS.startsWith ("Linux") && CurrentTime < MaxExpirationTimeForImmutable) {
                log4j.info("call lockFileAfterDeleteTemp() chunkFileName :: "+chunkName);
                LockFileAfterDeleteTemp(chunkName);
            }
            
            int oriBlockInfoSize = (int)blockInfo.length();
            if (OS.startsWith ("Linux")&& !m_isObjectRepo) {
                log4j.info("call unlockFileBeforeDeleteTemp() for BlockFile :: chunkFileName :: "+blockInfoName);
                UnLockFileBeforeDeleteTemp (blockInfoName);
            }
            // If deleting the old block info file fails, that file is locked again within the same
            // window, and the temp copy stays where it is.
            boolean blkinfoDelStatus      = blockInfo.delete();
            
            log4j.info("Original blkinfo file to delete:" + blockInfoName + ":delete status:" + blkinfoDelStatus+ ":size:" + oriBlockInfoSize);
            if(blkinfoDelStatus) {

                int tempBlkinfoSize = (int)tmepBlockInfo.length();
                boolean blkinfoRenameStatus = MoveFile(tmepBlockInfo, blockInfo);
                log4j.info("Temp blkinfo file to rename:" + tempBlockInfoName+ ":rename status:" + blkinfoRenameStatus+ ":size:" + tempBlkinfoSize);
                if (!blkinfoRenameStatus){
                
                    log4j.error("Temp blkinfo file rename failed:" + tempBlockInfoName+ ":rename status:" + blkinfoRenameStatus+ ":size:" + tempBlkinfoSize);
                }
            }
            else if (OS.startsWith ("Linux") && CurrentTime < MaxExpirationTimeForImmutable) {
                log4j.info("call lockFileAfterDeleteTemp() for BlockFile :: chunkFileName :: "+blockInfoName);
                LockFileAfterDeleteTemp (blockInfoName);
            }
            
        } else {
            
            System.out.println("Failed to delete :"+chunk.exists()+":"+tempChunk.exists()+":"+tempChunk.length()+": $$$");
        }
        
        // When the flat file exists, its delete result becomes the return value.
        if(flatFile.exists())
        {
            int flatFileSize = (int)flatFile.length();
            boolean deleteStatus = flatFile.delete();
            log4j.info("Flat file to delete:" + flatFileName + ":delete status:" + deleteStatus+ ":size:" + flatFileSize);
            return deleteStatus;
        }
        
        return true;
    }
    
    /**
     * Removes entries marked as deleted for this chunk. Entries of .bdm and .fbm chunks live in
     * collections named dbName plus _bdm or _fbm.
     */
    public void	CleanMongoDB()
    {
        if(chunkType.equals(".bdm")){
            mongoDB.CleanAllDeletedBlocks(cFID, dbName+"_bdm");
        }else if (chunkType.equals(".fbm")){
            mongoDB.CleanAllDeletedBlocks(cFID, dbName+"_fbm");
        }else {
            mongoDB.CleanAllDeletedBlocks(cFID, dbName);
        }
    }
    
    /**
     * SQL counterpart of CleanMongoDB, keyed by chunk type rather than by collection name.
     */
    public void	CleanPostgreSQLDB()
    {
        mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);        
    }
    
    /**
     * Loads readBuffer from file offset sOff, up to the buffer's capacity. The channel shares the
     * RandomAccessFile's position, so the seek sets where the read starts. An IOException is
     * rethrown as a RuntimeException.
     */
    public void ReadChunkData() {
        
        try {
            
            chunkFileReadHandle.seek(sOff);
            inChannel           = chunkFileReadHandle.getChannel();
            readBuffer.clear();
            // A single read. The byte count feeds only the totals, and the limit is handled in the
            // deserializers.
            int bytes           = inChannel.read(readBuffer);
            totalReadBytes += bytes;            
            totalReadCount ++;
            
        } catch (IOException e) {
            
            e.printStackTrace();
            String error = "Error while reading data from cFID:"+cFID+":error:"+e.getMessage();
            log4j.error(error);
            throw new RuntimeException(error);
        }
    }
    
    /**
     * Copies CHUNK_HEADER_SIZE bytes from startOffset, unchanged, to the front of writeBuffer and
     * sets currentOffset past them, so every copied block lands after the header. An IOException
     * is only printed and leaves writeBuffer and currentOffset as they were.
     */
    public void	FetchChunkHeader()
    {
        byte[] tempData;
        tempData = new byte[CHUNK_HEADER_SIZE];
        
        try {
            chunkFileReadHandle.seek(startOffset);
            chunkFileReadHandle.read(tempData, 0, CHUNK_HEADER_SIZE);
            writeBuffer.clear();
            writeBuffer.put(tempData);
            currentOffset   = CHUNK_HEADER_SIZE;
            
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Queues one type 1 record per database name: "1,db,cFID,oldPos,newPos,isDup,isDel", for
     * example "1,m_3,42,1048676.0,100.0,0,0". ProcessFlatFile parses the same seven fields in this
     * order. Any moved block sets changeFlag, which makes DoVacuum go on to swap the files.
     */
    public void	UpdateBlockSeekPosToFlatFile()
    {
        int updateType  = 1;
        
        if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos) {
            changeFlag = true;
        }
        
        for(String dbName:mongoDBNameSet) {
            
            String temp= String.valueOf(updateType)+","+dbName+","+String.valueOf(cFID)+","+String.valueOf(metaDataInfo.srcSeekPos)+","+String.valueOf(metaDataInfo.newSeekPos)+","+String.valueOf(metaDataInfo.isDup)+","+String.valueOf(isDel);
            boolean ok = flatFileUpdateStrings.add(temp);
            if(!ok) {
                
                String error = "Error while adding new offset in memory:values:"+temp;
                log4j.error(error);
                
            }
        }
    }
    
    public void	UpdateItsDuplicateBlocksSeekPosToFlatFile()
    {
        if(metaDataInfo.chkSm!="" && metaDataInfo.chkSm!=null)
        {
            int updateType  = 2;
            ArrayList<String> mongoDBNames = new ArrayList<>();
            for(String dbName:mongoDBNames)
            {
                
                // Type 2 records hold the database, the checksum text, the old seek position and
                // the new seek position.
                String temp= String.valueOf(updateType)+","+dbName+","+metaDataInfo.chkSm+","+String.valueOf(metaDataInfo.seekPos)+","+String.valueOf(metaDataInfo.newSeekPos);
                flatFileUpdateStrings.add(temp);
            
            }
        }
    }
    
    /**
     * Queues a type 3 record "3,db,cFID,checksum,3", with the database chosen by the block's
     * backup group.
     */
    public void	UpdateIsDelTo3()
    {
        int updateType = 3;
        String mDbName = mySQL.GetDBNameForBlock(metaDataInfo.backupGroupID);
        String temp= String.valueOf(updateType)+","+mDbName+","+String.valueOf(cFID)+","+metaDataInfo.chkSm+","+String.valueOf(3);
        flatFileUpdateStrings.add(temp);
    }
    
    /**
     * Queues a type 4 record "4,db_bdm,cFID,oldPos,newPos" per database, with the decoded seek
     * position as the old one. ProcessFlatFile reads the four fields in this order.
     */
    public void	UpdateBDMSeekPos()
    {
        int updateType = 4;
        if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos) {
            changeFlag = true;
        }
        for(String dbName:mongoDBNameSet)
        {
            dbName = dbName + "_bdm";
            String temp= String.valueOf(updateType)+","+dbName+","+String.valueOf(cFID)+","+metaDataInfo.seekPos+","+metaDataInfo.newSeekPos;
            flatFileUpdateStrings.add(temp);
                
        }
    }
    
    /**
     * Full-backup counterpart of UpdateBDMSeekPos, aimed at the _fbm collection.
     */
    public void	UpdateFBMSeekPos()
    {
        int updateType = 4;
        if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos) {
            changeFlag = true;
        }
        for(String dbName:mongoDBNameSet)
        {
            dbName = dbName + "_fbm";
            String temp= String.valueOf(updateType)+","+dbName+","+String.valueOf(cFID)+","+metaDataInfo.seekPos+","+metaDataInfo.newSeekPos;
            flatFileUpdateStrings.add(temp);
                        
        }
    }
    
    /**
     * Closes the writer only when one is open, and sets it to null so that further calls do
     * nothing.
     */
    public void	CloseFlatFile()
    {
        try {
            if(flatFileWriter!=null) {
                flatFileWriter.close();
                flatFileWriter=null;
            }
        } catch(IOException ex) {
            
            ex.printStackTrace();
        }
    }
    
    /**
     * Replays the flat file line by line. Type 1 and type 4 records update seek positions through
     * the Mongo or SQL wrapper that dbType selects. Types 2 and 3 are applied only with Mongo and
     * printed otherwise, and only type 1 counts toward rowCount. A malformed field throws
     * NumberFormatException or NoSuchElementException, and an IOException is rethrown as a
     * RuntimeException.
     */
    public void	ProcessFlatFile()
    {
        String record;
        
        String dbName;
        double skPos,newSkPos;
        int rowCount = 0;
        int sCFID,isDupl,updateType,isDelf,isDel;
        int fCFID;
        String chksm;
        try {
            FileReader flatFile = new FileReader(flatFileName);
            flatFileReader      = new BufferedReader(flatFile);
            
            while ((record = flatFileReader.readLine()) != null) {
                
                StringTokenizer fields  = new StringTokenizer(record,",");
                
                // The first field selects the record layout; unknown types are skipped.
                updateType  = Integer.parseInt((String)fields.nextElement());
                
                switch(updateType) {
                    
                    case 1:
                        //Block seek position update
                        dbName = (String)fields.nextElement();
                        sCFID = Integer.parseInt((String)fields.nextElement());
                        skPos = Double.parseDouble((String)fields.nextElement());
                        newSkPos = Double.parseDouble((String)fields.nextElement());
                        isDupl = Integer.parseInt((String)fields.nextElement());
                        isDel = Integer.parseInt((String)fields.nextElement());
                        
                        if(dbType==1)
                        {
                            mongoDB.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);
                        }
                        else
                        {
                            
                            mySQLTransObj.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);

                        }
                        rowCount++;
                        break;
                    
                    case 2:
                        //uniqueIsDel 0 update sql
                        dbName = (String)fields.nextElement();
                        chksm = (String)fields.nextElement();
                        skPos = Double.parseDouble((String)fields.nextElement());
                        newSkPos = Double.parseDouble((String)fields.nextElement());
                        
                        if(dbType == 1)
                            mongoDB.UpdateBulkForUniquesDup (dbName,chksm,skPos,newSkPos);
                        else
                            System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
                        break;
                        
                    case 3:
                        //Updating unique blocks isDel to 3 sql
                        dbName = (String)fields.nextElement();
                        fCFID  = Integer.parseInt((String)fields.nextElement());
                        chksm = (String)fields.nextElement();
                        isDelf = Integer.parseInt((String)fields.nextElement());
                        
                        if(dbType == 1)
                            mongoDB.UpdateBulkUniqueIsDel3 (dbName, fCFID, chksm,isDelf);
                        else
                            System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
                        break;
                    
                    case 4:
                        //BDM FBM update
                        dbName = (String)fields.nextElement();
                        fCFID  = Integer.parseInt((String)fields.nextElement());
                        skPos = Double.parseDouble((String)fields.nextElement());
                        newSkPos = Double.parseDouble((String)fields.nextElement());
                     
                        if(dbType == 1)
                            mongoDB.UpdateBDMFBMSeekPos (dbName,fCFID, skPos,newSkPos);
                        else
                           mySQLTransObj.UpdateBDMFBMSeekPos (dbName,fCFID, skPos,newSkPos);
                        
                        break;
                    
                    
                    default:
                        break;
                }
                
            }
            
            log4j.info("Updated row count for cFID:"+cFID+":rowCount:"+rowCount);
            if(flatFileReader!=null) {

                flatFileReader.close();
                flatFile.close();
            }
        } catch(IOException ex) {
            String error = "Error while reading flat file for db update process :cFID:"+cFID+":error:"+ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }
    
    /**
     * Handles status -1. On Linux it clears the immutable attribute first, then deletes the chunk.
     * If the delete succeeds, it also removes the cloud master entry, the block info file and the
     * chunk's database records, the SQL deletions inside one transaction on mySQLTransObj. If the
     * delete fails, nothing else changes.
     */
    public void	DeleteEntireChunkFile()
    {      
        
        long sql1 = System.currentTimeMillis();
        File chunk= new File(chunkName);
        if(chunk.exists()) {
            
            if (OS.startsWith ("Linux") ) {

                log4j.info ("DeleteEntireChunkFile :: " + chunkName);
                UnLockFileBeforeDeleteTemp (chunkName);

            }
            
            boolean chunkDeleteStatus = chunk.delete();
            log4j.info("Entire Chunk Deleted status:" + chunkDeleteStatus+ ":cFID:" + cFID);
            
            if(chunkDeleteStatus) {
                
                if(m_isObjectRepo)
                {
                    int delStatus  = mySQL.DeleteFromCloudFileMaster(chunkName);
                    log4j.info("Del status of chunkFile:"+chunkName+"::"+delStatus);
                }
                DeleteEntireChunkBlockInfo ();
                // The Mongo cleanup and DoFlatFileUpdates go through the Mongo wrapper, outside
                // the SQL transaction.
                mySQLTransObj.BeginTransaction();
                if(dbType == 1)
                    CleanMongoDB();
                else
                    CleanPostgreSQLDB();
                DoFlatFileUpdates ();
                mySQLTransObj.DeleteChunk(cFID,chunkRepoID);
                mySQLTransObj.DeleteMergedChunkEntry(cFID);
                mySQLTransObj.EndTransaction();
                fullyDeletedChunkSize = (int)(fullyDeletedChunkSize + chunk.length());
                log4j.info("Done deleting entire CFID:" + cFID+":size:" + chunk.length());
                
            } else {
                
                log4j.error("Unable to delete the chunk :" + cFID);
            }
        } else {
            
                log4j.error("Chunk File not exists:" + cFID);
        }
        long sql2 = System.currentTimeMillis(); 
        processtime3 += (sql2-sql1); 
    }
    
    
    /**
     * Tries Files.move up to five times and sleeps 20 seconds after each failure, the last
     * included, so five failures take about 100 seconds before false is returned. An interrupted
     * sleep is printed and the retries continue.
     */
    public boolean MoveFile(File sourceFile,File targetFile)
    {
        boolean renameStatus = false;
        int         sReAttemptCount = 0;
        int         sMaxAttemptCount = 5;
        
        while(sReAttemptCount < sMaxAttemptCount) {
            
            try {
                
                // Without copy options the move fails if the target exists, which is why the
                // callers delete the target first.
                Files.move(sourceFile.toPath(),targetFile.toPath());
                renameStatus    = true;
                
            } catch(IOException e) {
                
                e.printStackTrace();
                
                log4j.info("Error while renaming the file: cFID:" + cFID + ": Error:" + e.toString());
            }
            sReAttemptCount++;
            log4j.info("Attempt of File rename from:" + sourceFile.getAbsolutePath()+ " to:" + targetFile.getAbsolutePath()+ " :status:" + renameStatus+ " :: AttemptCount : " + sReAttemptCount);
            if(renameStatus) {
                break;
            }
            try {
                
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                
                e.printStackTrace();
            }
        }
        return renameStatus;
    }
    
    /**
     * Pushes one disk's vacuum saving into the disk and machine metrics. The directory id is the
     * text between the first hyphen and the first underscore, and the disk number the rest:
     * "vm-57_2" gives 57 and "2". For backup type 4 the data source comes straight from the
     * directory id; otherwise it is looked up by folder structure or by host and VM ids. Metrics
     * change only for a machine metrics id above 0, and exceptions are only logged.
     */
    public void ProcessDiskLevelSizeUpdate (Integer a_iBackupGrpId,Integer a_iBackupType,Integer a_iPluginType,String a_strDiskName,long a_dOriSize,Map<Integer,Map<String,String>> a_mDirDetails)
    {
        // Nothing to attribute when no .sgcf chunk has shrunk since the last reset.
        if(m_lDiskCompressedSize <= 0)
        {
            log4j.info("<DiskInfo>STAGE-4::No chunks Available for Vacuum::BackupGrpId::"+a_iBackupGrpId+"::DiskName::"+a_strDiskName);
            return;
        }
        
        try
        {
            long    l_lOriSizeB4Vacuum  = 0;
            long l_lOriSizeAfterVacuum = a_dOriSize;
            long        l_lDiffOriSize      = 0;
            String      l_strHostUuid       = "";
            String      l_strVmUuid         = "";
            Integer     l_iHypenPos         = a_strDiskName.indexOf("-");
            Integer     l_iUPos             = a_strDiskName.indexOf("_");

            log4j.info("<DiskInfo>STAGE-4 BackupGrpId::"+a_iBackupGrpId+"::DiskName::"+ a_strDiskName +"HypenPos::"+l_iHypenPos+"::UnderScorePos::"+l_iUPos);
            if(l_iHypenPos != -1 && l_iUPos != -1)
            {
                Integer     l_iDataSrcMcId      = -1;
                Integer     l_iDataSrcId        = -1;
                Integer     l_iMachineMetId     = -1;
                Integer     l_iDirId            = -1;
                // If the underscore comes before the hyphen, substring throws and the catch below
                // logs the exception.
                String      l_strDirId          = a_strDiskName.substring((l_iHypenPos+1),l_iUPos);
                String      l_strDiskNum        = a_strDiskName.substring((l_iUPos+1),a_strDiskName.length());
                
                l_iDirId                    = Integer.parseInt(l_strDirId);
                log4j.info("<DiskInfo>STAGE-4::DirectoryId::"+l_iDirId+"::DiskNumber::"+l_strDiskNum);
                
                int isDiskLevelDB       = mySQL.GetDiskLevelDBStorageStatus(chunkRepoID);
                log4j.info("isDiskLevelDB "+isDiskLevelDB + "::chunkRepoID::"+chunkRepoID);
                if(a_iBackupType != 4) 
                {	
                    if(isDiskLevelDB == MySQLWrapper.FOLDER_STRUCTURE_TYPE.VM_LEVEL_FULL_BACKUP_FOLDER.ordinal())
                    {
                        l_iDataSrcMcId          = mySQL.GetDataSrcMachineIdByDataSrcId(l_iDirId);
                        l_iDataSrcId            = l_iDirId;                       
                    }
                    else
                    {
                        if(a_mDirDetails.containsKey(l_iDirId))
                        {
                            Map<String,String> l_mHostUuidAndVmUuid = a_mDirDetails.get(l_iDirId);
                            // Only the last entry of each map is kept.
                            for(Map.Entry<String, String> entry : l_mHostUuidAndVmUuid.entrySet())
                            {
                                l_strHostUuid       = entry.getKey();
                                l_strVmUuid         = entry.getValue();
                            }

                            log4j.info("<DiskInfo>STAGE-4::HostUuid::"+l_strHostUuid+"::VmUuid::"+l_strVmUuid);
                            //Get the DataSource Details
                            Map<Integer,Integer> l_mDataSrcDetails = mySQLTransObj.GetDataSrcDetails(l_strHostUuid, l_strVmUuid);
                            for(Map.Entry<Integer, Integer> entry : l_mDataSrcDetails.entrySet())
                            {
                                l_iDataSrcMcId      = entry.getKey();
                                l_iDataSrcId        = entry.getValue();
                            }

                            log4j.info("<DiskInfo>STAGE-4::DataSrcMcId::"+l_iDataSrcMcId+"::DataSrcId::"+l_iDataSrcId);
                        }
                    }
                }
                else
                {
                    l_iDataSrcMcId          = l_iDirId;
                    log4j.info("<DiskInfo>STAGE-4::DirectoryId for Endpoint DI::"+l_iDataSrcMcId); 
                }

                //Get the MachineMetricsId
                l_iMachineMetId = mySQLTransObj.GetMachineMetricsId(a_iBackupGrpId,l_iDataSrcMcId,l_iDataSrcId);
                log4j.info("<DiskInfo>STAGE-4:MachineMetID:"+l_iMachineMetId+":DataSrcMcId:"+l_iDataSrcMcId+":DataSrcId:"+l_iDataSrcId);
                if(l_iMachineMetId > 0)
                {
                    //Get the Original Size of a Disk
                    l_lOriSizeB4Vacuum = mySQLTransObj.GetOriginalSizeOfDisk(l_iMachineMetId,l_strDiskNum);
                    // The difference between the stored original size and the size passed in,
                    // applied to the machine totals.
                    l_lDiffOriSize = l_lOriSizeB4Vacuum - l_lOriSizeAfterVacuum;

                    // Disk and machine metrics change together inside one transaction.
                    mySQLTransObj.BeginTransaction();
                    //Update the Disk Metrics Properties
                    mySQLTransObj.UpdateDiskMetricsProperties(l_iMachineMetId,l_strDiskNum,a_dOriSize,m_lDiskCompressedSize);

                    //Update the MachineMetrics Properties
                    mySQLTransObj.UpdateMachineMetricsProperties(l_iMachineMetId,l_lDiffOriSize,m_lDiskCompressedSize);
                    mySQLTransObj.EndTransaction();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            log4j.info("Error in ProcessDiskLevelSizeUpdate:Error:" + e.toString());
        }
    }
    
    /**
     * Callers reset this between disks, because DoVacuum only ever adds to it.
     */
    public void ResetDiskCompressedSize ()
    {
        m_lDiskCompressedSize = 0;
    }
    
    public long  GetDiskCompressedSize ()
    {
        return m_lDiskCompressedSize;
    }
    
    /**
     * Runs chattr -i on the path and waits for it to finish, so the delete that follows is not
     * blocked by the immutable attribute. The exit status is not checked, and launch or interrupt
     * errors are only printed.
     */
    public void UnLockFileBeforeDeleteTemp (String TempFile) {
        
        Process p;
        try {
            p = Runtime.getRuntime().exec (new String[] {"chattr", "-i", TempFile});
            p.waitFor();
            p.destroy();
            
        } catch (IOException e) {
            
            e.printStackTrace();
            
        } catch (InterruptedException e) {
            
            e.printStackTrace();
        }
        
    }
    
    /**
     * Runs chattr +i on the path to make the file immutable again, with the same unchecked exit
     * status and printed errors.
     */
    public void LockFileAfterDeleteTemp (String TempFile) {
        
        Process p;
        try {
            p = Runtime.getRuntime().exec (new String[] {"chattr", "+i", TempFile});
            p.waitFor();
            p.destroy();
            
        } catch (IOException e) {
            
            e.printStackTrace();
            
        } catch (InterruptedException e) {
            
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the immutability threshold, in seconds since the epoch, that DeleteCopyAndFlatFile
     * tests before re-locking files.
     */
    public void getMaxExpirationTime (long maxExpirationTime)
    {
        log4j.info("maxExpirationTime :::  "+maxExpirationTime);
        MaxExpirationTimeForImmutable = maxExpirationTime;
    }
    
    /**
     * When set to true, GlobalFinalize skips the disk space refresh.
     */
    public void SetIsImmutableRepo (boolean isImmutable) {
        
        m_isImmutableEnabled = isImmutable;
    }
}
