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
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

/*
 * This class will vacuum the chunk if eligible.
 */
public class VacuumChunk 
{
	int cFID; //Current Chunk ID to vacuum
	int isDel; //Mode of Vacuum Type : 0 for live Blocks, 1 for Deleted Blocks
	int startOffset, endOffset; //Read from start offset to end offset
	int isDup, sOff, eOff, blockLength, blockMetaDataLength, currentOffset, currentBlockInfoOffset, writePos, blkOff; //Duplicate, Source Offset, End Offset, BlockLength, CurrentOffset, writePos, blockoffset
	int status; //STATUS Information
	int chunkRepoID;//Repo ID information
	int sessionID;
	/**
	 * sizeBefore is the chunk length, cast to int, taken in Initialize; sizeAfter is taken at the
	 * end of DoVacuum, and both feed the per-chunk vacuum report and totalReducedSize.
	 */
	int sizeBefore;
	/**
	 * fullyDeletedChunkSize totals the sizes of chunks whose file is gone after DoVacuum;
	 * GlobalFinalize reports it under cFID -1 and then resets it to 0.
	 */
	int sizeAfter, fullyDeletedChunkSize, dbType, DBShardingOnChunkFileAndData;
	/**
	 * uniqueBlockCount counts seek positions returned for live unique blocks and
	 * processedUniqueBlockCount those actually copied; DoVacuum refuses the database update when
	 * they differ. bufferSizeMask is the window length that DoVacuum advances sOff by.
	 */
	int uniqueBlockCount, processedUniqueBlockCount, bufferSizeMask;
	/**
	 * chunkFileValidblocksSize is the expected length of the temp chunk: DoVacuum seeds it with
	 * the 100-byte header, each decoded block adds its blockLength, and deleted .sgcf blocks
	 * subtract theirs again.
	 */
	long vacStartUT, vacEndUT, delVacStartUT, delVacEndUT, chunkFileValidblocksSize;
	public long queryTime, delTime, writeTime, updateTime;
	/**
	 * Elapsed-time counters in milliseconds, summed across chunks and reset only by
	 * GlobalInitialize.
	 */
	public long processtime1=0, processtime2=0, processtime3=0, processtime4=0, processtime5=0, processtime6=0, vacumreadytime=0, flatupdatetime=0, mongodeltime=0; 
	/**
	 * totalReducedSize sums sizeBefore - sizeAfter over .sgcf chunks only; GlobalFinalize updates
	 * disk-space details only when it is positive, adding originalSize (block count times 512 KiB)
	 * to the call.
	 */
	public long totalReducedSize=0, originalSize=0;
	public long totalReadBytes=0, totalReadCount=0, totalWrittenBytes=0, totalBlkInfoWrittenBytes=0, totalWriteCount=0;
	public boolean canUpdateDiskSpace = false;
	/**
	 * Set per block by DeserializeAndUpdateMetaData when the record still has room for a disk-name
	 * field, so SerializeAndCreateNewBlock writes that field back.
	 */
	public boolean isShrdDskDtlAvail = false;
	Timestamp vacStart, vacEnd, delVacStart, delVacEnd; //VacuumStart and End timestamp, fullyDeletedVacuumStart and End timestamp
	/**
	 * changeFlag becomes true as soon as any copied block lands at an offset different from its
	 * source; if it stays false and the temp chunk matches the original's length, DoVacuum marks
	 * the chunk complete without touching the database.
	 */
	boolean changeFlag, isDedupe, m_isObjectRepo; //ChangeFlag to find where any positioning changes after compaction, isDeduplicated or not
	/**
	 * Holds one window of the chunk file starting at file offset sOff; every Deserialize method
	 * turns a file seek position into an index here with blkOff = seekPos - sOff.
	 */
	ByteBuffer readBuffer; //Readbuffer
	ByteBuffer writeBuffer; //Writebuffer
	/**
	 * For .sgcf chunks, mirrors every metadata field written to writeBuffer (plus data for marker
	 * records) and is flushed into the temp .blkinfo file together with writeBuffer.
	 */
	ByteBuffer blockInfoWriteBuffer;
	/**
	 * Data bytes of the current .sgcf block, replaced on every decode and written after the
	 * metadata by SerializeAndCreateNewBlock.
	 */
	ByteBuffer blockData;
    ByteBuffer wrapBuf;
	
	String dbName, collectionName, chunkName, blockInfoName, tempChunkName, tempBlockInfoName, copyChunkName, flatFileName; //chunkName, tempChunkName, copyChunkName, flatFileName
	String chunkType, mainDBName, seekPosCol, blockInfoCol, blockCksmCol, fullBackupCol, BackupDirCol;
	byte[] writeData;
	byte [] intByte, shortByte, doubleByte, fileGUID, resBytes, cksm, blkData;
	
	MongoDBWrapper mongoDB; //To read and write to mongodb
	MySQLWrapper mySQL; //Get the MongoDBName List
	MySQLWrapper mySQLTransObj;
	DBCursor seekPosSet;
	/**
	 * flatFileUpdateStrings buffers every staged update line in memory until
	 * WriteUpdatesToFlatFile writes them out in order.
	 */
	ArrayList<String> mongoDBNameSet, flatFileUpdateStrings, dedupeDBList, blockInfoList; //Updated Block Info, MongoDBName
	RandomAccessFile chunkFileWriteHandle, chunkFileReadHandle, blockInfoWriteHandle; //ChunkFile Handles for read/write
	FileChannel inChannel, outChannel, blockInfoOutChannel; //files channels for read and write
	BufferedWriter flatFileWriter;
	BufferedReader flatFileReader;
	ResultSet resultSet;
	
	/**
	 * One instance, created in GlobalInitialize, is reused for every block; each Deserialize
	 * method overwrites only the fields its record layout reads.
	 */
	MetaDataInfo metaDataInfo;//Info to store the deserialize metadata info
	/**
	 * Decoded fields of a single record from a .sgcf, .bdm or .fbm chunk. The ByteBuffer fields
	 * wrap freshly read byte arrays, and the Serialize methods rely on their position and limit to
	 * copy them back.
	 */
	class MetaDataInfo//metadata
	{
		public int isDup;//is i have seen this chunk information before, 0=no, 1=yes
		public int fullBackupID;
		public int incrBackupID;
		public int clientGroupID;
		public int backupGroupID;
		public int versionID;
		public int fileGUIDLen;
		public int backupPluginType;
		public int filAckStatus;
		public int StartBlockIndex;
		public int indexID;
		public int chunkFID;//Chunk ID to compare with chunk number and do dedupe
		public int sChunkFID;//source Chunk ID
		public int cksmLen;
		public int cryptoType;
		public int actBlockLen;
		public int blockID;
		public int metaDataLen;
		public int blockLen;
		public int dirNameLen;
		public int dirID;
		public int delVer;
		public int statLen;
		public int delFlag;
		public int clientDeviceID;
		public int bkupStat;
		public int totFilesGathered;
		public int totFilesProtected;
		public int blockCheckSumLen;
		public int insrtType;
		public int diskNameLen;
		/**
		 * Seek position as stored inside the record; the .bdm and .fbm paths write it into type-4
		 * flat-file lines as the old offset.
		 */
		public double seekPos;
		/**
		 * Offset the record receives in the temp chunk: currentOffset at the moment it is
		 * serialized.
		 */
		public double newSeekPos;
		/**
		 * Offset compared with newSeekPos to set changeFlag; for unique records it equals seekPos,
		 * for duplicate records it is the source position read from the record.
		 */
		public double srcSeekPos;
		public double strtTime;
		public double endTime;
		public short isValid;
		public short newValid;
		ByteBuffer cksm = null;
		ByteBuffer fileGUID = null;
		ByteBuffer reservedBytes = null;
		ByteBuffer dirName;
		ByteBuffer isDelDir;
		ByteBuffer blockCheckSum = null;
		ByteBuffer statistics;
		ByteBuffer diskName;
		String fGUID = null;
		String chkSm = null;
		String dskName;
	}

	
	/**
	 * 500 MiB = 524,288,000 bytes, the buffer size for plugin types not listed in
	 * AllocateBufferMemory.
	 */
	final int MAX_BUFFER_SIZE = 500 * 1024 * 1024;
	/**
	 * 262,144 + 200 = 262,344 bytes of slack kept at the end of each buffer so a block starting
	 * just before eOff can still be decoded from the same read.
	 */
	final int MAX_BLOCK_SIZE = 256 * 1024 + 200;
	final int BUFFER_SIZE_MASK = MAX_BUFFER_SIZE - MAX_BLOCK_SIZE;
	final int SIZE_OF_INT = Integer.SIZE/8;
	final int SIZE_OF_SHORT = Short.SIZE/8;
	final int SIZE_OF_DOUBLE = Double.SIZE/8;
	/**
	 * filAckStatus values for which the record has no checksum section; together with the two
	 * negative values below they also decide which records copy their data into the block-info
	 * file.
	 */
	final int FILE_START_BLOCK = 2;
	final int INCOMPLETE_FILE_START_BLOCK = 3;
	final int EOF_ACK = 4;
	final int WHERE_IT_LEFT_OFF_FILE_START_BLOCK = 27;
	final int VM_MACHINE_DATA_START = -3;
	final int VM_MACHINE_DATA_END = -4;
	
	/**
	 * Every chunk starts with this many header bytes, copied unchanged by FetchChunkHeader, so the
	 * first copied block always gets newSeekPos 100.
	 */
	final int CHUNK_HEADER_SIZE = 100;
	/**
	 * Progress codes stored through mySQL.UpdateStatus; DoVacuum's switch starts at the stored
	 * code and falls through, so an interrupted chunk resumes at the step it last reached.
	 */
	final int STATUS_VACUUM_READY = 0;
	final int STATUS_VAC_FLATFILE_DONE = 3;
	final int STATUS_FLATFILE_UPDATE_DONE = 4;
	final int STATUS_MONGODELETE_DONE = 5;
	final int STATUS_VACUUM_COMPLETE = 6;
	/**
	 * Upper bound, 10,485,760 bytes, on any length field read from a record before an array of
	 * that length is allocated; larger or negative values raise IllegalArgumentException.
	 */
	final int SIZE_10MB = 10*1024*1024;
	
	/**
	 * Per-buffer sizes chosen by plugin type: 110 MiB for types 12, 14 and 16, 15 MiB for types 0,
	 * 15 and 30.
	 */
	final int BUFFER_SIZE_IMG_BKUP = 110*1024*1024;
	final int BUFFER_SIZE_FILE_BKUP = 15*1024*1024;

	Logger log4j;
	
	/**
	 * Leaves buffers and connections unset; GlobalInitialize has to run before Initialize, which
	 * clears the buffers it allocates.
	 */
	VacuumChunk()
	{
		DBShardingOnChunkFileAndData = 0;
	}
	
	/**
	 * Once-per-session setup: zeroes offsets and timers, builds the Mongo wrapper and two MySQL
	 * wrappers (mySQL for status and queries, mySQLTransObj for work done inside transactions),
	 * names the Mongo collections, passes dedupeDBList and blockInfoList to
	 * GetDedupeDBSAndBlockInfoDBs, and allocates the three direct buffers.
	 */
	public void GlobalInitialize(String MYSQLDBName, int minDelPer, int repoID, boolean dedupeStatus, int sesID, int tempDBType, Logger log4j, String backupLevelSubLevelName)
	{
		chunkFileReadHandle = null;
		flatFileWriter = null;
		blkOff = 0;
		currentOffset = 0;
		currentBlockInfoOffset = 0;
		writePos=0;
		chunkRepoID = repoID;
		isDedupe = dedupeStatus;
		sessionID = sesID;
		dbType = tempDBType;
		fullyDeletedChunkSize = 0;
		queryTime=0;
		delTime=0;
		writeTime=0;
		updateTime=0;
		
		processtime1=processtime2=processtime3=processtime4=processtime5=processtime6=vacumreadytime=flatupdatetime=mongodeltime=0;
		
		// Scratch arrays sized for one int, short and double, reused by every little-endian field
		// read.
		intByte = new byte[SIZE_OF_INT];
		shortByte = new byte[SIZE_OF_SHORT];
		doubleByte = new byte[SIZE_OF_DOUBLE];
		resBytes = new byte[8];
		
		this.log4j = log4j;
		
		mongoDB = new MongoDBWrapper();
		mongoDB.Initialize();
		
		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(chunkRepoID);
		mySQL.SetSubLevelName(backupLevelSubLevelName);
		mySQL.SetLoggerObject(log4j);
		mySQL.Initialize(MYSQLDBName, minDelPer);	
		
		mySQLTransObj = new MySQLWrapper();
		mySQLTransObj.SetRepoID(chunkRepoID);
		mySQLTransObj.SetLoggerObject(log4j);
		mySQLTransObj.Initialize(MYSQLDBName, minDelPer);
	
		metaDataInfo = new MetaDataInfo();

		mongoDBNameSet = new ArrayList<String>();
		flatFileUpdateStrings = new ArrayList<String>();
		dedupeDBList = new ArrayList<String>();
		blockInfoList = new ArrayList<String>();
		
		// The main Mongo database name is the prefix that GetMongoDBNamesForChunk joins with each
		// id.
		mainDBName = mongoDB.GetMongoDBName();
		
		seekPosCol = "block_seek_pos";
		blockInfoCol = "block_info";
		blockCksmCol = "block_check_sum";
		fullBackupCol = "full_backup_chunk_details";
		BackupDirCol = "backup_directories_chunk_details";
		
		mySQL.GetDedupeDBSAndBlockInfoDBs(repoID, mainDBName, dedupeDBList, blockInfoList);
		
		AllocateBufferMemory();
	}

	
	/**
	 * Per-chunk setup: derives the block-info, temp and flat-file names from the chunk's
	 * extension, records offsets and status, reopens sub-level connections, and resets per-chunk
	 * counters. For "/d/c12.sgcf" it yields "/d/c12.blkinfo", "/d/c12_temp.sgcf",
	 * "/d/c12_temp.blkinfo" and "/d/c12_flatfile.txt"; .bdm and .fbm chunks get no block-info
	 * names.
	 */
	public void Initialize(int sOffset, int eOffset, int chunkFID, String cFName, int stat, String mongoIDs, String diskName, int dbShardingOnChunkFileAndData, int isHostLevelDB)
	{
		DBShardingOnChunkFileAndData = dbShardingOnChunkFileAndData;
		startOffset = sOffset;
		chunkName = cFName;
		
		//Derive the block info file name from the chunk name
		if(cFName.contains(".sgcf")){
			// The name is cut at the first ".sgcf" occurrence, so anything after it is dropped.
			blockInfoName = cFName.substring(0, cFName.indexOf(".sgcf")).concat(".blkinfo");
		}else{
			blockInfoName = "";
		}
		status = stat;
		endOffset = eOffset;
		cFID = chunkFID;
		writePos = 0;
		// Reset for each chunk so one chunk's moved blocks cannot cause the next chunk's file
		// swap.
		changeFlag = false;
		processedUniqueBlockCount = 0;
		uniqueBlockCount = 0;
		
		File chunk = new File(chunkName); //Open the chunk file and get the size of the chunk file
		sizeBefore = (int) chunk.length();
		
		mySQL.SetSubLevelName(diskName);
		// Both wrappers first take the shared sub-level connection; a dedicated one replaces it
		// below when either sharding flag equals 1.
		mySQL.CreateShardDBConnection(true);
		mySQLTransObj.SetSubLevelName(diskName);
		mySQLTransObj.CreateShardDBConnection(true);
	
		if(DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1)
		{
			boolean SharedDBCon = false;
			mySQL.CreateShardDBConnection(SharedDBCon);
			mySQLTransObj.CreateShardDBConnection(SharedDBCon);
			log4j.info("Switching DB connection for this sublevel name __vacuumchunk:: " + diskName);
		}
		
		mongoDB.Reset();
		mongoDBNameSet.clear();
		
		// A status of -1 means the whole chunk is deleted without copying, so the buffers are left
		// as they are.
		if(status != -1)
		{
			readBuffer.clear();
			writeBuffer.clear();
			blockInfoWriteBuffer.clear();
		}
		else
		{
			log4j.info("Skipping buffer clear for the entirely deleted chunk :" + cFID);
		}
		
		flatFileUpdateStrings.clear();
		//Get the mongoDB names
		mongoDBNameSet.add(mongoIDs);
		for (final String dbn : mongoDBNameSet) 
		{
			dbName = dbn;
		}
		
		if(chunkName.contains(".sgcf"))
		{
			String tempString = chunkName.substring(0, chunkName.indexOf(".sgcf"));
			tempChunkName = tempString + "_temp.sgcf";
			tempBlockInfoName = tempString + "_temp.blkinfo";
			flatFileName = tempString + "_flatfile.txt";
			
			chunkType = ".sgcf";
			// Mongo indexes are prepared only when dbType is 1; any other value sends queries and
			// updates through the SQL wrappers.
			if(dbType == 1)
			{
				mongoDB.SetDBandCollectionName(dbName, seekPosCol);
				mongoDB.AddIndexesToMongoDB();
			}
		}
		else if(chunkName.contains(".bdm"))
		{
			String tempString = chunkName.substring(0, chunkName.indexOf(".bdm"));
			tempChunkName = tempString + "_temp.bdm";
			flatFileName = tempString + "_flatfile.txt";
			chunkType = ".bdm";
			
			if(dbType == 1)
			{
				mongoDB.SetDBandCollectionName(dbName, BackupDirCol);
				mongoDB.AddIndexesToMongoDB();
			}
		}
		else if(chunkName.contains(".fbm"))
		{
			String tempString = chunkName.substring(0, chunkName.indexOf(".fbm"));
			tempChunkName = tempString + "_temp.fbm";
			flatFileName = tempString + "_flatfile.txt";
			chunkType = ".fbm";
			
			if(dbType == 1)
			{
				mongoDB.SetDBandCollectionName(dbName, fullBackupCol);
				mongoDB.AddIndexesToMongoDB();
			}
		}
	}
	
	public void SetIsObjectRepo(boolean isObjectStorageRepo){
		m_isObjectRepo = isObjectStorageRepo;
	}
	
	/**
	 * Sizes the read, write and block-info buffers by plugin type and derives bufferSizeMask. Each
	 * buffer gets one extra byte. For a file-backup type, 15,728,640 - 262,344 = 15,466,296
	 * becomes the window length, so every read covers one window plus 262,345 bytes of overlap.
	 */
	public void AllocateBufferMemory()
	{
		int sizeToAllocate = 0;
   
		if(VacuumThread.pluginType == 12 || VacuumThread.pluginType == 16 || VacuumThread.pluginType == 14){
			sizeToAllocate = BUFFER_SIZE_IMG_BKUP;
		}else{
			if(VacuumThread.pluginType == 0 || VacuumThread.pluginType == 15 || VacuumThread.pluginType == 30){
				sizeToAllocate = BUFFER_SIZE_FILE_BKUP;
			}else{
				sizeToAllocate = MAX_BUFFER_SIZE;
			}
		}
		
		log4j.info("Going to allocate Buffers :" + sizeToAllocate + "PluginType :" + VacuumThread.pluginType);
		// Direct buffers, so ReadChunkData and WriteTheBufferToFile move data through the file
		// channels without an extra heap copy; their byte order defaults to big-endian until set.
		readBuffer = ByteBuffer.allocateDirect(sizeToAllocate + 1);
    	writeBuffer = ByteBuffer.allocateDirect(sizeToAllocate + 1);
    	blockInfoWriteBuffer = ByteBuffer.allocateDirect(sizeToAllocate + 1);
    	bufferSizeMask = sizeToAllocate - MAX_BLOCK_SIZE;
    	
    	log4j.info("Allocated all the buffers with Buffer Mask Size :" + bufferSizeMask);
	}
	
	/**
	 * Recreates the flat file empty. If opening fails, the error is only logged and flatFileWriter
	 * is not assigned here, leaving whatever value it held.
	 */
	public void OpenFlatFileForWrite()
	{
		try
		{
			File fFile = new File(flatFileName);
			
			if(fFile.exists())//Delete and create a new one
			{
				int flatFileSize = (int) fFile.length();
				boolean status = fFile.delete();
				log4j.info("Flatfile going to delete:" + flatFileName + ":delete status:" + status + ":size:" + flatFileSize);
			}
			
			FileWriter flatFile = new FileWriter(fFile);
			flatFileWriter = new BufferedWriter(flatFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			log4j.error("Exception while opening the flat file for read :" + flatFileName);
		}
	}
	
	/**
	 * Opens the original chunk read-only; inChannel is replaced again by ReadChunkData on each
	 * window.
	 */
	public void OpenChunkFileForRead(File chunkFile)
	{
		try
		{
			chunkFileReadHandle = new RandomAccessFile(chunkFile, "r");
			inChannel = chunkFileReadHandle.getChannel();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			log4j.error("Exception while opening the chunk file for read :" + chunkFile.getName());
		}
	}
	
	/**
	 * Deletes any leftover temp chunk (and for .sgcf, temp block-info) and opens fresh ones for
	 * writing; the block-info channel exists only for .sgcf, matching WriteTheBufferToFile, which
	 * touches it only for that type.
	 */
	public void OpenChunkFileToWrite()
	{
		try
		{
			//Check for the existence of the temp chunk and delete it.
			File tempChunkFile = new File(tempChunkName);
			
			if(tempChunkFile.exists())//Delete and create a new one
			{
				int tempChunkSize = (int) tempChunkFile.length();
				boolean status = tempChunkFile.delete();
				log4j.info("Temp chunk file going to delete:" + tempChunkName + ":delete status:" + status + ":size:" + tempChunkSize);
			}
			
			chunkFileWriteHandle = new RandomAccessFile(tempChunkFile, "rw");
			outChannel = chunkFileWriteHandle.getChannel();
			
			if(chunkType.equals(".sgcf"))
			{
				File tempBlockInfoFile = new File(tempBlockInfoName);
				
				if(tempBlockInfoFile.exists())//Delete and create a new one
				{
					int tempBlockInfoSize = (int) tempBlockInfoFile.length();
					boolean status = tempBlockInfoFile.delete();
					log4j.info("Temp chunk file going to delete:" + tempBlockInfoName + ":delete status:" + status + ":size:" + tempBlockInfoSize);
				}
				
				blockInfoWriteHandle = new RandomAccessFile(tempBlockInfoFile, "rw");
				blockInfoOutChannel = blockInfoWriteHandle.getChannel();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			log4j.error("Exception while opening the chunk file for write :" + tempChunkName);
		}
	}
	
	
	/**
	 * Closes every open handle and nulls it, so repeated calls, as DoVacuum and GlobalFinalize
	 * make, do nothing the second time. Closing a RandomAccessFile also closes the channel taken
	 * from it, which covers outChannel and blockInfoOutChannel.
	 */
	public void Finalize()
	{
		try
		{
			System.out.println("Before closing all the handles");
			if (chunkFileReadHandle != null) 
			{
				chunkFileReadHandle.close();
				chunkFileReadHandle = null;
			}
	
			if (chunkFileWriteHandle != null) 
			{
				chunkFileWriteHandle.close();
				chunkFileWriteHandle = null;
			}
			
			if (blockInfoWriteHandle != null) 
			{
				blockInfoWriteHandle.close();
				blockInfoWriteHandle = null;
			}
			
	        if (inChannel != null) 
	        {
	        	inChannel.close();
	        	inChannel = null;
	        }
	        
	        if (flatFileWriter != null)
	        {
	        	flatFileWriter.close();
	        	flatFileWriter = null;
	        }
	        System.out.println("Closed all the handles");
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Copies the live unique blocks of the current window. It asks Mongo (dbType 1) or SQL for
	 * seek positions with isDel 0 and isDup 0 between sOff and eOff, decodes each one, re-encodes
	 * it as valid at currentOffset and stages its old and new offsets. With dedupe enabled, it
	 * then fetches the deleted positions from Mongo and decodes them only to take their length
	 * back out of chunkFileValidblocksSize.
	 */
	public void ProcessUniqueBlocks()
	{
		ArrayList<Double> SeekPosList = new ArrayList<Double>();
		SeekPosList.clear();
		isDup = 0;
		isDel = 0;
		
		for (final String dbName : mongoDBNameSet) 
		{
			long st, et;
			st = System.currentTimeMillis();
			if(dbType == 1){
				mongoDB.SetDBandCollectionName(dbName, seekPosCol);
				SeekPosList = mongoDB.getSeekPosSet(cFID, sOff, eOff, isDel, isDup);
			}
			else{
				SeekPosList = mySQL.GetSeekPosSet(cFID, sOff, eOff, isDel, isDup);
			}
			
			Iterator<Double> itr = SeekPosList.iterator();
			
			et = System.currentTimeMillis();
			queryTime += et-st;
			// Added per window, so over the whole chunk it must equal processedUniqueBlockCount
			// for DoVacuum to continue past STATUS_VAC_FLATFILE_DONE.
			uniqueBlockCount += (int)SeekPosList.size();
			
			while(itr.hasNext()) 
			{
				metaDataInfo.cksm = null;
				double seekPos = 0.0;
				
				seekPos = itr.next();
				// Both lengths are built with += inside DeserializeAndUpdateMetaData, so they must
				// start at 0 for every block.
				blockLength = 0;
				blockMetaDataLength = 0;
				isShrdDskDtlAvail = false;

				//Deserialize and update the metadata and skip srcSeekPos and update to seekPos regarding it with new seekPos
				long t1 = System.currentTimeMillis();
				boolean status = DeserializeAndUpdateMetaData(seekPos);
				long t2 = System.currentTimeMillis();
				processtime5 += (t2-t1);
				
				// A false result means the record ran past the buffer; that block is skipped and
				// the count mismatch later stops the database update.
				if(status)
				{
					//Serialize the data with its new validity status and check for its validity status
					metaDataInfo.newValid = 1; //Mark the block as valid in the new chunk
				
					long t3 = System.currentTimeMillis();
					status = SerializeAndCreateNewBlock();
					long t4 = System.currentTimeMillis();
					processtime5 += (t4-t3);
				
					//Update the new seekPos
					UpdateBlockSeekPosToFlatFile();
					// Counted only after a successful decode, serialize and staging of the block.
					processedUniqueBlockCount++;
				}
				else
				{
					log4j.error("Error while deserializing data from cFID:" + cFID + " :in offset :" + seekPos);
				}
			}
		}
		
		// Switches the shared mode to deleted blocks; the value also travels into any flat-file
		// lines staged afterwards.
		isDel = 1; //Collect deleted block info
		SeekPosList.clear();
		if(isDedupe)
		{
			for (final String dbName : mongoDBNameSet) 
			{	
				mongoDB.SetDBandCollectionName(dbName, seekPosCol);
				SeekPosList = mongoDB.getSeekPosSet(cFID, sOff, eOff, isDel, isDup);
				Iterator<Double> itr = SeekPosList.iterator();
				double seekPos = 0.0;
				
				while(itr.hasNext()) 
				{
					metaDataInfo.cksm = null;
					
					seekPos = itr.next();
					// DeserializeAndUpdateMetaData adds blockLength to chunkFileValidblocksSize,
					// so the subtraction below cancels it for a block that is never written to the
					// temp chunk.
					blockLength = 0;
					//Deserialize and update the metadata and skip srcSeekPos and update to seekPos regarding it with new seekPos
					if(DeserializeAndUpdateMetaData(seekPos))
						chunkFileValidblocksSize -= blockLength; //Deleted blocks are not written to the temp chunk
				}
		
			}
		}
	}
	
	/**
	 * Copies duplicate-reference records of the current window, found in Mongo with isDup 1. With
	 * the pass-level isDup at 1, the decoder reads metadata only and no block data, so each copied
	 * record is just its length prefix plus metaDataLen bytes.
	 */
	public void ProcessDuplicateBlocks()
	{
		ArrayList<Double> SeekPosList = new ArrayList<Double>();
		SeekPosList.clear();
		isDup = 1;
		isDel = 0;
			
		for (final String dbName : mongoDBNameSet) 
		{			
			mongoDB.SetDBandCollectionName(dbName, seekPosCol);
			isDup = 1;
			SeekPosList = mongoDB.getSeekPosSet(cFID, sOff, eOff, isDel, isDup);
			
			Iterator<Double> itr = SeekPosList.iterator();
			double seekPos = 0.0;
			
			while(itr.hasNext()) 
			{
				metaDataInfo.cksm = null;
				
				seekPos = itr.next();
				blockLength = 0;
				boolean status = DeserializeAndUpdateMetaData(seekPos);
				
				if(status)
				{
					//Serialize the data with its new validity status and check for its validity status
					status = SerializeAndCreateNewBlock();
									
					//Update the new seekPos
					UpdateBlockSeekPosToFlatFile();
				}
			}
		}
	}
	
	/**
	 * Decodes the .sgcf record at seekPos from readBuffer into metaDataInfo, in little-endian
	 * order: metadata length, isDup, ids, GUID, plugin and ack fields, 8 reserved bytes, chunk id
	 * and position, an optional checksum section, then for unique passes a validity short,
	 * optional checksum and disk name, and the block data. It adds the record length to
	 * chunkFileValidblocksSize and returns false only when the record would run past the buffer.
	 */
	public boolean DeserializeAndUpdateMetaData(double seekPos)
	{
		int metaDataPosition = 0;
		// Converts the file offset into a buffer index; with sOff 100 and seekPos 5,100, decoding
		// starts at index 5,000.
		blkOff = (int)seekPos - sOff;
		metaDataInfo.chkSm = "";
		
		// After a read that filled the buffer to capacity, position equals limit and flip sets the
		// limit to the bytes read; after a partial read the limit stays at capacity.
		if(readBuffer.position() == readBuffer.limit())
		{
			readBuffer.flip();
		}
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		// The stored length excludes its own 4-byte prefix, so a metaDataLen of 120 makes
		// blockLength and blockMetaDataLength 124 so far.
		blockLength += SIZE_OF_INT;
		blockLength += metaDataInfo.metaDataLen;
		blockMetaDataLength += SIZE_OF_INT;
		blockMetaDataLength += metaDataInfo.metaDataLen;
			
		// The whole metadata must lie within the buffer's limit; otherwise decoding stops with
		// false before any further field is read.
		if((blkOff + metaDataInfo.metaDataLen) > readBuffer.limit())
		{
			return false;
		}
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.isDup = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.incrBackupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
			
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.versionID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.fileGUIDLen = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
		
		if(metaDataInfo.fileGUID != null)
		metaDataInfo.fileGUID.clear();
		
		//Check for size of memory to be allocated
		if(metaDataInfo.fileGUIDLen < 0 || metaDataInfo.fileGUIDLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing  fileGUIDLen = " + metaDataInfo.fileGUIDLen + ":" + seekPos + ":");
			throw new IllegalArgumentException("fileGUIDLen must be greater than zero or less than 10 MB, fileGUIDLen is:: " + metaDataInfo.fileGUIDLen + ":" + seekPos + ":");
		}
		
		// The buffer allocated here is replaced by the wrap below; only the wrapped array is kept.
		metaDataInfo.fileGUID = ByteBuffer.allocate(metaDataInfo.fileGUIDLen);
		byte [] fileGUID = new byte[metaDataInfo.fileGUIDLen];
		readBuffer.position(blkOff); 
		readBuffer.get(fileGUID);
		
		// Builds the GUID string by casting each byte to a char, one char per byte.
		metaDataInfo.fGUID = "";
		for (int i=0; i<metaDataInfo.fileGUIDLen; i++) 
		{
			metaDataInfo.fGUID = metaDataInfo.fGUID + (char)fileGUID[i];	
		}
		metaDataInfo.fileGUID = ByteBuffer.wrap(fileGUID);
		// Reading the array through the new wrapper leaves its position at the end, so the first
		// flip in SerializeAndCreateNewBlock sets the limit to the full GUID length; with the
		// position left at 0 that flip would write nothing.
		metaDataInfo.fileGUID.get(fileGUID);	
		blkOff += metaDataInfo.fileGUIDLen;
		metaDataPosition += metaDataInfo.fileGUIDLen;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
			
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.filAckStatus = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
			
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.StartBlockIndex = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
			
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.indexID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		metaDataPosition += SIZE_OF_INT;
		wrapBuf.clear();
			
		if(metaDataInfo.reservedBytes != null)
		metaDataInfo.reservedBytes.clear();
		
		// The reserved 8 bytes are kept as a wrapper at position 0, so the first put in
		// SerializeAndCreateNewBlock copies all of them before its flip.
		metaDataInfo.reservedBytes = ByteBuffer.allocate(8);
		byte[] resBytes = new byte[8];
		readBuffer.position(blkOff); 
		readBuffer.get(resBytes);
		metaDataInfo.reservedBytes = ByteBuffer.wrap(resBytes);
		blkOff += 8;
		metaDataPosition += 8;
			
		// The record's own flag picks the layout: a unique record stores its chunk id and seek
		// position (which also becomes srcSeekPos), a duplicate stores the source chunk id and
		// source seek position.
		if(metaDataInfo.isDup == 0)
		{
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.chunkFID = wrapBuf.getInt();
			blkOff += SIZE_OF_INT;
			metaDataPosition += SIZE_OF_INT;
			wrapBuf.clear();
		
			readBuffer.position(blkOff);
			readBuffer.get(doubleByte);
			wrapBuf = ByteBuffer.wrap(doubleByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.seekPos = wrapBuf.getDouble();
			metaDataInfo.srcSeekPos = metaDataInfo.seekPos;
			blkOff += SIZE_OF_DOUBLE;
			metaDataPosition += SIZE_OF_DOUBLE;
			wrapBuf.clear();	
		}
		else
		{
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.sChunkFID = wrapBuf.getInt();
			blkOff += SIZE_OF_INT;
			metaDataPosition += SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(doubleByte);
			wrapBuf = ByteBuffer.wrap(doubleByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.srcSeekPos = wrapBuf.getDouble();
			blkOff += SIZE_OF_DOUBLE;
			metaDataPosition += SIZE_OF_DOUBLE;
			wrapBuf.clear();
		}
			
		// The checksum section is present unless filAckStatus is one of the four values listed;
		// the same test in SerializeAndCreateNewBlock keeps the rewrite in the same shape.
		if(metaDataInfo.filAckStatus != FILE_START_BLOCK && metaDataInfo.filAckStatus != INCOMPLETE_FILE_START_BLOCK && metaDataInfo.filAckStatus != EOF_ACK && metaDataInfo.filAckStatus != WHERE_IT_LEFT_OFF_FILE_START_BLOCK)
		{
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.cksmLen = wrapBuf.getInt();
			blkOff += SIZE_OF_INT;
			metaDataPosition += SIZE_OF_INT;
			wrapBuf.clear();
			
			if(metaDataInfo.cksm != null)
			metaDataInfo.cksm.clear();
			
			//Check for size of memory to be allocated
			if(metaDataInfo.cksmLen < 0 || metaDataInfo.cksmLen > SIZE_10MB)
			{
				System.out.println("Deserialize failing  cksmLen = " + metaDataInfo.cksmLen + ":" + seekPos + ":" );
				throw new IllegalArgumentException("cksmLen must be greater than zero or less than 10 MB, cksmLen is:: " + metaDataInfo.cksmLen + ":" + seekPos + ":" );
			}
			
			metaDataInfo.cksm = ByteBuffer.allocate(metaDataInfo.cksmLen);
			byte [] cksm = new byte[metaDataInfo.cksmLen];
			readBuffer.position(blkOff); 
			readBuffer.get(cksm);
			
			for (int i=0; i<metaDataInfo.cksmLen; i++)
			{
				metaDataInfo.chkSm = metaDataInfo.chkSm + (char)cksm[i];
			}
			// Kept at position 0 so the serializer's first put copies the whole checksum.
			metaDataInfo.cksm = ByteBuffer.wrap(cksm);
			blkOff += metaDataInfo.cksmLen;
			metaDataPosition += metaDataInfo.cksmLen;
			
			// Crypto type and actual block length exist only in unique records, inside the
			// checksum section.
			if(metaDataInfo.isDup == 0)
			{
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.cryptoType = wrapBuf.getInt();
				blkOff += SIZE_OF_INT;
				metaDataPosition += SIZE_OF_INT;
				wrapBuf.clear();
				
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.actBlockLen = wrapBuf.getInt();
				blkOff += SIZE_OF_INT;
				metaDataPosition += SIZE_OF_INT;
				wrapBuf.clear();	
			}
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.blockID = wrapBuf.getInt();
			blkOff += SIZE_OF_INT;
			metaDataPosition += SIZE_OF_INT;
			wrapBuf.clear();
		}
			
		// This uses the pass-level isDup set by the calling method (0 for unique blocks, 1 for
		// duplicates), not the record's flag, to decide whether the validity short, optional
		// fields and block data follow.
		if(isDup == 0)
		{
			readBuffer.position(blkOff);
			readBuffer.get(shortByte);
			wrapBuf = ByteBuffer.wrap(shortByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.isValid = wrapBuf.getShort();
			blkOff += SIZE_OF_SHORT;
			metaDataPosition += SIZE_OF_SHORT;
			wrapBuf.clear();
			
			// metaDataPosition counts bytes read from the record start, prefix included; a
			// checksum length follows only if the metadata still has more than four bytes left.
			// For example, metaDataLen 120 and metaDataPosition 100 leaves room, because 120 >
			// 104.
			if(metaDataInfo.metaDataLen > metaDataPosition+SIZE_OF_INT)
			{
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.blockCheckSumLen = wrapBuf.getInt();
				blkOff += SIZE_OF_INT;
				wrapBuf.clear();
				
				if(metaDataInfo.blockCheckSum != null)
				metaDataInfo.blockCheckSum.clear();

				metaDataInfo.blockCheckSum = ByteBuffer.allocate(metaDataInfo.blockCheckSumLen);
				byte[] cksm = new byte[metaDataInfo.blockCheckSumLen];

				readBuffer.position(blkOff); 
				readBuffer.get(cksm);
				metaDataInfo.blockCheckSum = ByteBuffer.wrap(cksm);
				blkOff += metaDataInfo.blockCheckSumLen;
			}
			

			// The right side is the number of metadata bytes consumed so far. With sOff 100,
			// seekPos 5,100 and blkOff now 5,190, that is 5,190 + 100 - 4 - 5,100 = 186, so a
			// metaDataLen of 200 means a disk-name field follows.
			if(metaDataInfo.metaDataLen > (blkOff + sOff - SIZE_OF_INT - (int)seekPos)) //Extracting the disk name if available
			{
				isShrdDskDtlAvail = true;
				
				readBuffer.position(blkOff);
			    readBuffer.get(intByte);
			    wrapBuf = ByteBuffer.wrap(intByte);
			    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			    metaDataInfo.diskNameLen = wrapBuf.getInt();
			    blkOff += SIZE_OF_INT;
			    wrapBuf.clear();
			    
			    if(metaDataInfo.diskName != null)
			    metaDataInfo.diskName.clear();
	
			    // A zero length writes only the length field back; the name bytes are read and
			    // kept only when it is positive.
			    if(metaDataInfo.diskNameLen > 0)
			    {
			    	metaDataInfo.diskName = ByteBuffer.allocate(metaDataInfo.diskNameLen);
			    	byte[] dskNme = new byte[metaDataInfo.diskNameLen];
			    	readBuffer.position(blkOff);
			    	readBuffer.get(dskNme);
			    	metaDataInfo.dskName = "";
			    	for (int i=0; i<metaDataInfo.diskNameLen; i++) 
			    	{
			    		metaDataInfo.dskName = metaDataInfo.dskName + (char)dskNme[i];	
			    	}
			    	metaDataInfo.diskName = ByteBuffer.wrap(dskNme);
			    	blkOff += metaDataInfo.diskNameLen;
			    }
			}
			
			// The data length prefix and the data itself count toward blockLength but not toward
			// blockMetaDataLength.
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.blockLen = wrapBuf.getInt();
			blkOff += SIZE_OF_INT;
			wrapBuf.clear();
			blockLength += SIZE_OF_INT;
			 
			//Check for the size of the block Data
			if(readBuffer.position()+metaDataInfo.blockLen > readBuffer.capacity())
			{
				// After the length read the position equals blkOff; data reaching past the
				// buffer's capacity makes this record undecodable in this window.
				return false;
			}
			
			if(blockData != null)
			blockData.clear();
			
			//Check for the size of memory to be allocated
			if(metaDataInfo.blockLen < 0 || metaDataInfo.blockLen > SIZE_10MB)
			{
				System.out.println("Deserialize failing  blockLen = " + metaDataInfo.blockLen + ":" + seekPos + ":");
				throw new IllegalArgumentException("blockLen must be greater than zero or less than 10 MB, blockLen is::" + metaDataInfo.blockLen + ":" + seekPos + ":");
			}
					
			// As with the GUID, only the wrapped array is kept, at position 0, which the
			// serializer's put and flip sequence relies on.
			blockData = ByteBuffer.allocate(metaDataInfo.blockLen);
			byte[] blkData = new byte[metaDataInfo.blockLen];
			readBuffer.position(blkOff); 
			readBuffer.get(blkData);
			blockData = ByteBuffer.wrap(blkData);
			blkOff += metaDataInfo.blockLen;
			blockLength += metaDataInfo.blockLen;
		}

		// Every decoded record, including duplicates and later-deleted ones, is added here;
		// ProcessUniqueBlocks subtracts deleted ones again.
		chunkFileValidblocksSize = chunkFileValidblocksSize + blockLength;
	
		return true;
	}
	
	/**
	 * Appends the record held in metaDataInfo to writeBuffer in the same little-endian layout it
	 * was read in, with its seek position replaced by currentOffset. For .sgcf it writes the same
	 * metadata to blockInfoWriteBuffer, adding length and data only for the six listed
	 * filAckStatus values. Then it advances currentOffset by blockLength; a first record of 4,224
	 * bytes gets offset 100 and moves the next one to 4,324.
	 */
	public boolean SerializeAndCreateNewBlock()
	{
		
		// Direct buffers start big-endian, so the order is set before writing to match the
		// little-endian source records.
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
		blockInfoWriteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset; 
		
		// Flushes both buffers to their files before a record that would not fit, so successive
		// flushes append whole records in order.
		if(writeBuffer.position()+blockLength > writeBuffer.capacity())
		{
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
		
		// The first flip sets position 0 and limit to the GUID length; after the put drains it,
		// the second flip rewinds it so the same bytes go to the block-info buffer.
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
		
		// reservedBytes starts at position 0, so this put copies it whole and the flip rewinds it
		// for the second copy.
		writeBuffer.put(metaDataInfo.reservedBytes);
		metaDataInfo.reservedBytes.flip();
		blockInfoWriteBuffer.put(metaDataInfo.reservedBytes);
		
		// Both branches write newSeekPos, so duplicate records also point at their own new offset
		// in the temp chunk.
		if(metaDataInfo.isDup == 0)
		{
			writeBuffer.putInt(metaDataInfo.chunkFID);
			blockInfoWriteBuffer.putInt(metaDataInfo.chunkFID);
			
			writeBuffer.putDouble(metaDataInfo.newSeekPos);
			blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
		}
		else
		{
			writeBuffer.putInt(metaDataInfo.sChunkFID);
			blockInfoWriteBuffer.putInt(metaDataInfo.sChunkFID);

			writeBuffer.putDouble(metaDataInfo.newSeekPos);
			blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
		}
			
		if(metaDataInfo.filAckStatus != FILE_START_BLOCK && metaDataInfo.filAckStatus != INCOMPLETE_FILE_START_BLOCK && metaDataInfo.filAckStatus != EOF_ACK && metaDataInfo.filAckStatus != WHERE_IT_LEFT_OFF_FILE_START_BLOCK)
		{
			writeBuffer.putInt(metaDataInfo.cksmLen);
			blockInfoWriteBuffer.putInt(metaDataInfo.cksmLen);
			
			writeBuffer.put(metaDataInfo.cksm);
			metaDataInfo.cksm.flip();
			blockInfoWriteBuffer.put(metaDataInfo.cksm);
			
			if(metaDataInfo.isDup == 0)
			{
				writeBuffer.putInt(metaDataInfo.cryptoType);
				blockInfoWriteBuffer.putInt(metaDataInfo.cryptoType);
				
				writeBuffer.putInt(metaDataInfo.actBlockLen);
				blockInfoWriteBuffer.putInt(metaDataInfo.actBlockLen);
			}
			
			writeBuffer.putInt(metaDataInfo.blockID);
			blockInfoWriteBuffer.putInt(metaDataInfo.blockID);
		}
				
		// Validity, optional checksum, disk name and data are written only for unique records,
		// matching what the decoder reads for the unique pass.
		if(metaDataInfo.isDup == 0)
		{
			writeBuffer.putShort(metaDataInfo.newValid);
			blockInfoWriteBuffer.putShort(metaDataInfo.newValid);
			
			// Writes the block checksum only when its length is positive.
			if(metaDataInfo.blockCheckSumLen > 0)
			{
				writeBuffer.putInt(metaDataInfo.blockCheckSumLen);
				blockInfoWriteBuffer.putInt(metaDataInfo.blockCheckSumLen);
				
				writeBuffer.put(metaDataInfo.blockCheckSum);
				metaDataInfo.blockCheckSum.flip();
				blockInfoWriteBuffer.put(metaDataInfo.blockCheckSum);
			}
			
			if(isShrdDskDtlAvail)
			{
				writeBuffer.putInt(metaDataInfo.diskNameLen);
				blockInfoWriteBuffer.putInt(metaDataInfo.diskNameLen);

				if(metaDataInfo.diskNameLen > 0)
				{
					writeBuffer.put(metaDataInfo.diskName);
					metaDataInfo.diskName.flip();
					blockInfoWriteBuffer.put(metaDataInfo.diskName);
				}
			}
			
			// Only for these marker values do the length and data also go into the block-info
			// file; the flip rewinds blockData so writeBuffer receives it whole below.
			if(metaDataInfo.filAckStatus == FILE_START_BLOCK || metaDataInfo.filAckStatus == INCOMPLETE_FILE_START_BLOCK || 
					metaDataInfo.filAckStatus == EOF_ACK || metaDataInfo.filAckStatus == WHERE_IT_LEFT_OFF_FILE_START_BLOCK ||
					metaDataInfo.filAckStatus == VM_MACHINE_DATA_START || metaDataInfo.filAckStatus == VM_MACHINE_DATA_END)
			{
				blockInfoWriteBuffer.putInt(metaDataInfo.blockLen);
				blockInfoWriteBuffer.put(blockData);
				blockData.flip();
			}

			writeBuffer.putInt(metaDataInfo.blockLen);
			writeBuffer.put(blockData);
		}
				
		// currentBlockInfoOffset grows by the metadata size only, since it is used just for
		// progress output in WriteTheBufferToFile.
		currentOffset += blockLength;
		currentBlockInfoOffset += SIZE_OF_INT;
		currentBlockInfoOffset += metaDataInfo.metaDataLen;
		
		return true;
	}
	
	/**
	 * Flushes writeBuffer to the temp chunk and, for .sgcf, blockInfoWriteBuffer to the temp
	 * block-info file, then clears them for reuse. Each channel writes at its current position,
	 * which advances, so flushes append. An IOException is logged and rethrown as a
	 * RuntimeException, which ends the current DoVacuum.
	 */
	public void WriteTheBufferToFile()
	{
		
		long st,et;
		st = System.currentTimeMillis();
	
		try 
		{
			writeBuffer.flip();
			int bytes = outChannel.write(writeBuffer);
			totalWrittenBytes += bytes;
			totalWriteCount++;
        	writeBuffer.clear();	
        	
        	if(chunkType.equals(".sgcf"))
        	{
        		System.out.println("Writing Block Info :" + blockInfoWriteBuffer.position());
        		System.out.println("CurrentBlockInfoOffset :" + currentBlockInfoOffset);
        		blockInfoWriteBuffer.flip();
        		int blkinfoBytesWritten = blockInfoOutChannel.write(blockInfoWriteBuffer);
        		totalBlkInfoWrittenBytes +=  blkinfoBytesWritten;
        		blockInfoWriteBuffer.clear();
        	}
		} 
		catch (IOException ex)
		{
			String error = "Error while writing data into cFID:" + cFID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
		
		et = System.currentTimeMillis();
		writeTime += et-st;
	}
		
	/**
	 * Applies Mongo bulk operations queued by the update calls; for the SQL path the updates are
	 * applied directly in ProcessFlatFile, so nothing is done here.
	 */
	public void DoFlatFileUpdates()
	{
		if(dbType == 1)
		{
			mongoDB.ExecuteBulkOperations();
		}
		
	}
	
	/**
	 * Adds one Mongo database name per comma-separated id, skipping ids of 0 or less: with
	 * mainDBName "main", "0,3,7" adds "main_3" and "main_7". A non-numeric token raises
	 * NumberFormatException.
	 */
	public void GetMongoDBNamesForChunk(String mongoIDStr)
	{
		StringTokenizer mongoIDStrings = new StringTokenizer(mongoIDStr, ",");
		while(mongoIDStrings.hasMoreElements())
		{
			String tempStr = (String) mongoIDStrings.nextElement();
			if(Integer.parseInt(tempStr) > 0)
			{
				String tempMongoDBNameStr = mainDBName + "_" + tempStr;
				mongoDBNameSet.add(tempMongoDBNameStr);
			}
		}
	}
	
	
	/**
	 * Copies the metadata records of a .bdm or .fbm chunk for the current window. Seek positions
	 * come from the Mongo collection's "sPos" field, each record is decoded, re-encoded at
	 * currentOffset, and a type-4 line stages its move. These decoders do not add to
	 * chunkFileValidblocksSize, so it is added here.
	 */
	public void ProcessBlocks()
	{
		isDel = 0;
		
		if(chunkType.equals(".bdm"))
		{
			for (final String dbName : mongoDBNameSet) 
			{
				mongoDB.SetDBandCollectionName(dbName, BackupDirCol);
				seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID, sOff, eOff, isDel);
				
				while(seekPosSet.hasNext()) 
				{
					metaDataInfo.cksm = null;
					DBObject doc = seekPosSet.next();
					
					double seekPos = (Double) doc.get("sPos");
					blockLength = 0;
					
					//Deserialize and update the metadata and skip srcSeekPos and update to seekPos regarding it with new seekPos
					boolean status = DeserializeBDMAndUpdateMetaData(seekPos);
					
					if(status)
					{
						//Serialize the data with its new validity status and check for its validity status
						SerializeBDMAndCopyToTempChunk();
						chunkFileValidblocksSize += blockLength;
						
						//Update the new seekPos
						UpdateBDMSeekPos();
					}
				}
			}
		}
		else if(chunkType.equals(".fbm"))
		{
			for (final String dbName : mongoDBNameSet) 
			{
				mongoDB.SetDBandCollectionName(dbName, fullBackupCol);
				seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID, sOff, eOff, isDel);
				
				while(seekPosSet.hasNext()) 
				{
					metaDataInfo.cksm = null;
					DBObject doc = seekPosSet.next();
					
					double seekPos = (Double) doc.get("sPos");
					blockLength = 0;
					
					//Deserialize and update the metadata and skip srcSeekPos and update to seekPos regarding it with new seekPos
					boolean status = DeserializeFBMAndUpdateMetaData(seekPos);
					
					if(status)
					{
						//Serialize the data with its new validity status and check for its validity status
						SerializeFBMAndCopyToTempChunk();
						chunkFileValidblocksSize += blockLength;
						
						//Update the new seekPos
						UpdateFBMSeekPos();
					}
				}
			}
		}
	}
	
	/**
	 * Decodes one .fbm record in fixed order: metadata length, group ids, full and incremental
	 * backup ids, directory name, start and end times as doubles, backup stats, insert type,
	 * delete flag, seek position, chunk id and plugin type. blockLength is set to the bytes
	 * consumed rather than accumulated.
	 */
	public boolean DeserializeFBMAndUpdateMetaData(double seekPos)
	{
		blkOff = (int)seekPos - sOff;
		if(readBuffer.position() == readBuffer.limit())
		{
			readBuffer.flip();
		}
		
		readBuffer.position(blkOff);//Meta Data Length
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		// Same bound as the .sgcf decoder: metadata past the buffer limit returns false and the
		// record is not copied.
		if((blkOff + metaDataInfo.metaDataLen) > readBuffer.limit())
		{
			return false;
		}
		
		readBuffer.position(blkOff);//ClientGroup ID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//Backup Group ID 
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//Full BackupID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//Incremental Backup ID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.incrBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//Directory Name Length 
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.dirNameLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		if(metaDataInfo.dirName != null)
		metaDataInfo.dirName.clear();
		
		//Check for size of memory to be allocated
		if(metaDataInfo.dirNameLen < 0 || metaDataInfo.dirNameLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing  dirNameLen = " + metaDataInfo.dirNameLen + ":" + seekPos + ":" );
			throw new IllegalArgumentException("dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: " + metaDataInfo.dirNameLen + ":" + seekPos + ":" );
		}
			
		metaDataInfo.dirName = ByteBuffer.allocate(metaDataInfo.dirNameLen);
		byte [] dirName = new byte[metaDataInfo.dirNameLen];
		readBuffer.position(blkOff); 
		readBuffer.get(dirName);
		// Only the wrapped array is kept, at position 0, so SerializeFBMAndCopyToTempChunk writes
		// the whole name with one put.
		metaDataInfo.dirName = ByteBuffer.wrap(dirName);
		blkOff += metaDataInfo.dirNameLen;
		
		readBuffer.position(blkOff);//Start Time
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.strtTime = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();	
		
		readBuffer.position(blkOff);//End Time
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.endTime = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();	
		
		readBuffer.position(blkOff);//Backup Stat
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.bkupStat = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//Total Files Protected
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.totFilesProtected = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;

		readBuffer.position(blkOff);//Total Files Gathered
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.totFilesGathered = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//Insert Type
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.insrtType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//Delete Flag
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.delFlag = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//Block Seek Position
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.seekPos = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//Chunk File ID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.chunkFID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//Backup Plugin Type
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		// Bytes consumed from the record start: with sOff 100, seekPos 5,100 and blkOff ending at
		// 5,160, blockLength is 5,160 + 100 - 5,100 = 160.
		blockLength = blkOff + sOff - (int)seekPos;
		
		return true;
	}
	
	/**
	 * Decodes one .bdm record: metadata length, client and backup group ids, full backup id,
	 * directory name, directory id, a 1-byte delete marker, delete version, statistics blob,
	 * delete flag, seek position, chunk id, client device id and plugin type. blockLength becomes
	 * the number of bytes consumed, as in the .fbm decoder.
	 */
	public boolean DeserializeBDMAndUpdateMetaData(double seekPos)
	{
		blkOff = (int)seekPos - sOff;
		
		if(readBuffer.position() == readBuffer.limit())
		{
			readBuffer.flip();
		}
		
		// The directory delete marker occupies one byte, unlike the 4-byte int fields around it.
		int delFlagLen = 1;
		
		//Length of the metaData appended in the start of metadata
		
		readBuffer.position(blkOff);//metaDataInfo.metaDataLen
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		if((blkOff + metaDataInfo.metaDataLen) > readBuffer.limit())
		{
			return false;
		}
		
		readBuffer.position(blkOff);//metaDataInfo.clientGroupID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//metaDataInfo.backupGroupID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//metaDataInfo.fullBackupID 
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//metaDataInfo.dircNameLen 
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.dirNameLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		if(metaDataInfo.dirName != null)
		metaDataInfo.dirName.clear();
		
		//Check for size of memory to be allocated
		if(metaDataInfo.dirNameLen < 0 || metaDataInfo.dirNameLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing  11dirNameLen = " + metaDataInfo.dirNameLen);
			throw new IllegalArgumentException("DeserializeBDMAndUpdateMetaData dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: " + metaDataInfo.dirNameLen + ":" + seekPos + ":" );
		}
			
		metaDataInfo.dirName = ByteBuffer.allocate(metaDataInfo.dirNameLen);
		byte [] dirName = new byte[metaDataInfo.dirNameLen];
		readBuffer.position(blkOff); 
		readBuffer.get(dirName);
		metaDataInfo.dirName = ByteBuffer.wrap(dirName);
		blkOff += metaDataInfo.dirNameLen;
		
		readBuffer.position(blkOff);//metaDataInfo.dirID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.dirID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;

		readBuffer.position(blkOff);//metaDataInfo.isDelDir
		byte [] isDelDir = new byte[delFlagLen];
		readBuffer.get(isDelDir);
		metaDataInfo.isDelDir = ByteBuffer.wrap(isDelDir);
		blkOff += delFlagLen;
		
		readBuffer.position(blkOff);//metaDataInfo.delVer
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.delVer = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);//metaDataInfo.statLen
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.statLen = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		if(metaDataInfo.statistics != null)
		metaDataInfo.statistics.clear();
		
		//Check for size of memory to be allocated
		if(metaDataInfo.statLen < 0 || metaDataInfo.statLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing  statLen = " + metaDataInfo.statLen);
			throw new IllegalArgumentException("DeserializeBDMAndUpdateMetaData statLen must be greater than zero or less than 10 MB, statLen is:: " + metaDataInfo.statLen + ":" + seekPos + ":" );
		}
				
		metaDataInfo.statistics = ByteBuffer.allocate(metaDataInfo.statLen);
		byte [] stats = new byte[metaDataInfo.statLen];
		readBuffer.position(blkOff); 
		readBuffer.get(stats);
		metaDataInfo.statistics = ByteBuffer.wrap(stats);
		blkOff += metaDataInfo.statLen;
		
		readBuffer.position(blkOff);//metaDataInfo.delFlag
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.delFlag = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//metaDataInfo.seekPos
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.seekPos = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//metaDataInfo.chunkFID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.chunkFID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//metaDataInfo.clientDeviceID
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientDeviceID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);//metaDataInfo.backupPluginType
		readBuffer.get(intByte);
	    wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();

		// Byte count from record start to the end of the plugin type field; this is the amount by
		// which currentOffset advances.
		blockLength = blkOff + sOff - (int)seekPos;
		
		return true;
	}

	/**
	 * Writes the decoded .bdm record back in its original field order with only the seek position
	 * replaced by newSeekPos. The three byte-array fields are wrappers at position 0, so each put
	 * copies them whole.
	 */
	public void SerializeBDMAndCopyToTempChunk()
	{
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset; 
		
		if(writeBuffer.position()+blockLength > writeBuffer.capacity())
		{
			long sTime = System.currentTimeMillis();
			WriteTheBufferToFile();
			long eTime = System.currentTimeMillis();
			long tTaken = eTime - sTime;
			System.out.println("Time taken to write in file = " + tTaken);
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
		
		currentOffset += blockLength;
	}
	
	/**
	 * Writes the decoded .fbm record back in its original order with the seek position replaced by
	 * newSeekPos; the flush check before writing uses the blockLength measured by the decoder.
	 */
	public void SerializeFBMAndCopyToTempChunk()
	{
		writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset; 
		
		if(writeBuffer.position()+blockLength > writeBuffer.capacity())
		{
			long sTime = System.currentTimeMillis();
			WriteTheBufferToFile();
			long eTime = System.currentTimeMillis();
			long tTaken = eTime - sTime;
			System.out.println("Time taken to write in file = " + tTaken);
		}
		
		writeBuffer.putInt(metaDataInfo.metaDataLen);
		writeBuffer.putInt(metaDataInfo.clientGroupID);
		writeBuffer.putInt(metaDataInfo.backupGroupID);
		writeBuffer.putInt(metaDataInfo.fullBackupID);
		writeBuffer.putInt(metaDataInfo.incrBackupID);
		writeBuffer.putInt(metaDataInfo.dirNameLen);
		writeBuffer.put(metaDataInfo.dirName);
		writeBuffer.putDouble(metaDataInfo.strtTime);
		writeBuffer.putDouble(metaDataInfo.endTime);
		writeBuffer.putInt(metaDataInfo.bkupStat);
		writeBuffer.putInt(metaDataInfo.totFilesProtected);
		writeBuffer.putInt(metaDataInfo.totFilesGathered);
		writeBuffer.putInt(metaDataInfo.insrtType);
		writeBuffer.putInt(metaDataInfo.delFlag);
		writeBuffer.putDouble(metaDataInfo.newSeekPos);
		writeBuffer.putInt(metaDataInfo.chunkFID);
		writeBuffer.putInt(metaDataInfo.backupPluginType);
		
		currentOffset += blockLength;
	}
	
	/**
	 * Deletes the .sgcf block-info file of a fully deleted chunk; blockInfoName is empty for other
	 * types, so nothing happens for them. The cloud file master entry is removed only after a
	 * successful delete in an object-storage repository.
	 */
	public void DeleteEntireChunkBlockInfo()
	{
		if(blockInfoName.isEmpty() == false)
		{
			File blkInfo = new File(blockInfoName);
			
			if(blkInfo.exists())
			{
				boolean blkInfoDeleteStatus = blkInfo.delete();
				log4j.info("Entire Chunk Block Info Deleted status:" + blkInfoDeleteStatus + ":cFID:" + cFID);
				
				if(blkInfoDeleteStatus == false)
				{
					log4j.error("Unable to delete the chunk blkInfo :" + cFID);
				}
				else
				{
					if(m_isObjectRepo)//Remove the appropriate entry from the cloud file master if present
					{
						int delStatus = mySQL.DeleteFromCloudFileMaster(blockInfoName);
						log4j.info("Del status of blockInfoFile:" + blockInfoName + "::" + delStatus);
					}
				}
					
			}
		}	
	}
	
	/**
	 * Runs the status chain for the chunk set up by Initialize. From STATUS_VACUUM_READY it copies
	 * live blocks window by window into the temp chunk and stages offsets, then validates and
	 * applies the staged updates, then swaps files. Each step records its status before falling
	 * into the next, and any break leaves the last recorded status for a later run. The vacuum
	 * report is written whichever path is taken.
	 */
	public void DoVacuum(File chunkFile) throws IOException
	{
		long startTime = System.currentTimeMillis();	
		boolean deleteFilesStatus = false;
		File chunk = new File(chunkName); //Open the chunk file
		vacStart = new Timestamp(startTime); //Get the vacuum start time stamp
		vacStartUT = startTime / 1000;
		
		// The fully deleted period starts with the first chunk processed after
		// fullyDeletedChunkSize was last zero.
		if(fullyDeletedChunkSize == 0)
		{
			delVacStart = new Timestamp(startTime); //Get the fully deleted vacuum start time stamp
			delVacStartUT = startTime / 1000;
		}
		// Starts the expected temp size at the header length, since FetchChunkHeader copies those
		// bytes before any block.
		chunkFileValidblocksSize = CHUNK_HEADER_SIZE; //Initialize with chunk Header Value
		
		// Status -1 skips copying: the chunk file, its block-info file and its database rows are
		// removed outright.
		if(status == -1) //This is an entire deleted chunk hence delete the entire chunk file and update the status as VACUUM_COMPLETE
		{
			log4j.info("Deleting entire chunk because of status received as -1:" + chunkName);
			DeleteEntireChunkFile();
		}
		else
		{
			switch(status)
			{
				case STATUS_VACUUM_READY:
					
					log4j.info("STATUS_VACUUM_READY for CFID:" + cFID);
					long st1 = System.currentTimeMillis();
					OpenChunkFileForRead(chunkFile); //Open the existing chunk file for read
					OpenChunkFileToWrite(); //Open the temp chunk file for write
					OpenFlatFileForWrite();
					
					// Windows run from startOffset in steps of bufferSizeMask, with eOff clamped
					// to endOffset; a negative eOff from int overflow is clamped as well. With
					// mask 15,466,296 and endOffset 40,000,000 from 0, the windows end at
					// 15,466,296, 30,932,592 and 40,000,000.
					sOff = startOffset; //Read start offset
					eOff = sOff + bufferSizeMask; //Read End Offset
					
					if(eOff > endOffset || eOff < 0)
					{
						eOff = endOffset;
					}
					
					// The header must go into writeBuffer first so currentOffset is 100 when the
					// first block is serialized.
					FetchChunkHeader();
					while(sOff < endOffset)
					{	
						long t1 = System.currentTimeMillis();	
						ReadChunkData(); //Read the chunk information from file
						long t2 = System.currentTimeMillis();
						processtime1 += (t2-t1);
						
						// .sgcf chunks hold data blocks, deduplicated or not; .bdm and .fbm chunks
						// hold only metadata records.
						if(chunkType.equals(".sgcf"))
						{
							long t3 = System.currentTimeMillis();
							ProcessUniqueBlocks(); //Process the unique blocks and rewrite it correspondingly with its validity
							long t4 = System.currentTimeMillis();
							processtime2 += (t4-t3);
							
							if(isDedupe)
							ProcessDuplicateBlocks(); //Process the duplicate blocks and rewrite it correspondingly with its validity
						}
						else
						{
							ProcessBlocks(); //Process the .bdm / .fbm metadata blocks
						}
						
						sOff = eOff;
						eOff = sOff + bufferSizeMask;
						if(eOff > endOffset || eOff < 0)
						{
							eOff = endOffset;
						}
					}
					long t5 = System.currentTimeMillis();
					// Flushes the records still in the buffers; the flat file is then written and
					// closed, and all file handles are released before any size comparison reads
					// the temp chunk's length.
					WriteTheBufferToFile();
					WriteUpdatesToFlatFile(); //Write the flat file records
					CloseFlatFile();
					Finalize(); //Complete the chunkFile read /write operations
					long t6 = System.currentTimeMillis();
					processtime4 += (t6-t5);
					
					System.out.println("changeFlag::" + changeFlag);
					// If no block moved and the temp chunk is the same length as the original, no
					// database update is needed: the flat file is deleted and the chunk is marked
					// complete right away.
					if(!changeFlag)
					{
						File tempChunk = new File(tempChunkName); //Open the temp chunk to delete
						File oriChunk = new File(chunkName);
						if(tempChunk.length() == chunkFile.length())
						{
							//Delete the flatFile as nothing to cleanup
							File flatFile = new File(flatFileName);
							
							if(flatFile.exists())
							{
								flatFile.delete(); //Delete the flat file
							}
							
							//Update the status as VACUUM_COMPLETE
							long sql1 = System.currentTimeMillis();
							mySQL.UpdateStatus(cFID, STATUS_VACUUM_COMPLETE);
							log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:" + cFID);
							long sql2 = System.currentTimeMillis();
							processtime3 +=(sql2-sql1);
							break;
						}
					}
					
					//Update the status as STATUS_VAC_FLATFILE_DONE
					long sql1 = System.currentTimeMillis();
					// Recorded before the database step, so a failure after this point resumes at
					// STATUS_VAC_FLATFILE_DONE with the flat file already written.
					mySQL.UpdateStatus(cFID, STATUS_VAC_FLATFILE_DONE);
					log4j.info("Updating the chunkstat info status as STATUS_VAC_FLATFILE_DONE CFID:" + cFID);
					long sql2 = System.currentTimeMillis();
					processtime3 +=(sql2-sql1);
					
					long st2 = System.currentTimeMillis();
					vacumreadytime += (st2 - st1);
					
				// Entry point when resuming as well as fall-through from the copy step.
				case STATUS_VAC_FLATFILE_DONE:
					
					log4j.info("STATUS_VAC_FLATFILE_DONE for CFID:" + cFID);
					long st = System.currentTimeMillis();
					File tempChunk = new File(tempChunkName);
					long tempChunkSize = tempChunk.length();
					
					// Any block that failed to decode makes these counts differ, so the database
					// is left untouched.
					if(processedUniqueBlockCount != uniqueBlockCount)
					{
						log4j.error("Total block count and processed block count are not equal :blockCount:" + uniqueBlockCount + ":processedBlockCount:" + processedUniqueBlockCount);
						break;
					}
					
					// A size mismatch means the temp chunk does not hold exactly the decoded
					// blocks; it is renamed with a millisecond suffix, the failure is appended to
					// Vacuum_Err.log, and the chain stops.
					if(chunkFileValidblocksSize != tempChunkSize)
					{
						FileWriter logFile = new FileWriter("Vacuum_Err.log", true);
						String errchunkFileName = tempChunkName + "_" + System.currentTimeMillis();
						File errChunk = new File(errchunkFileName);
						tempChunk.renameTo(errChunk);
						String logInfo= "Vacuum failed for chunkFileValidblocksSize:" + chunkFileValidblocksSize + ":tempChunkSize:" + tempChunkSize + ":tempChunkName:" + tempChunkName + ":errchunkFileName" + errchunkFileName;
						System.out.println(logInfo);
						PrintWriter logFileWriter = new PrintWriter(logFile);
						logFileWriter.println(logInfo);
						logFileWriter.flush();
						logFileWriter.close();
						logFile.close();
						log4j.error(logInfo);
						break;
						}
					
					// Mongo path: the flat-file updates and the deleted-block cleanup are queued,
					// then executed together by DoFlatFileUpdates before the status advances.
					if(dbType == 1)
					{
						ProcessFlatFile(); //Read the flatfile and update the db
						CleanMongoDB();
						DoFlatFileUpdates();
						
						//Update the status as FLATFILE_UPDATE_DONE
						mySQL.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
					
					}
					else
					{
						
						// SQL path: applying the flat file, removing deleted-block rows and the
						// merged-chunk entry run in one transaction on mySQLTransObj, while the
						// status update goes through the separate mySQL wrapper. Any exception
						// rolls back and stops the chain.
						try
						{
							log4j.info("Starting Transaction:" + cFID);
							mySQLTransObj.BeginTransaction();
							ProcessFlatFile(); //Read the flatfile and update the db
							mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);//Delete all the 1 status blocks from the DB during vacuum
							mySQLTransObj.DeleteMergedChunkEntry(cFID); //Delete the chunk details info from merge chunk detail table
							//Update the status as STATUS_FLATFILE_UPDATE_DONE in DB
							mySQL.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
							mySQLTransObj.EndTransaction();
							log4j.info("End Transaction:" + cFID);
						}
						catch(Exception e)
						{
							log4j.info("RollBack Transaction:" + cFID);
							mySQLTransObj.RollBackTransaction();
							break;
						}
					}
					
					long sql3 = System.currentTimeMillis();
					log4j.info("Done updating the chunkstat info status as STATUS_FLATFILE_UPDATE_DONE CFID:" + cFID);
					long sql4 = System.currentTimeMillis();
					processtime3 +=(sql4-sql3);
					
					long et = System.currentTimeMillis();
					updateTime += (et-st);
					
				// Finalize is repeated here for resumed runs, since the copied temp chunk must be
				// closed before it can be moved over the original.
				case STATUS_FLATFILE_UPDATE_DONE:
					
					log4j.info("STATUS_FLATFILE_UPDATE_DONE for CFID:" + cFID);
					long st3 = System.currentTimeMillis();
					Finalize(); //Complete the chunkFile operations
					deleteFilesStatus = DeleteCopyAndFlatFile(); //Delete the Copy and Flat Files
				
					//Update the status as VACUUM_COMPLETE
					long sql5 = System.currentTimeMillis();
					// The chunk is marked complete only when both the swap and the flat-file
					// deletion succeeded; otherwise it stays at STATUS_FLATFILE_UPDATE_DONE.
					if(deleteFilesStatus)
					{
						mySQL.UpdateStatus(cFID, STATUS_VACUUM_COMPLETE);
						log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:" + cFID);
					}
					long sql6 = System.currentTimeMillis();
					processtime3 +=(sql6-sql5);
					
					long et1 = System.currentTimeMillis();
					mongodeltime += (et1-st3);
					break;
				
				default:
					break;
			}
		}
		
		// After a successful swap, leftovers are cleared: a remaining flat file is deleted, and a
		// temp chunk is deleted if the original exists or otherwise renamed into its place.
		if(deleteFilesStatus)
		{
			File flatFile = new File(flatFileName);
			
			if(flatFile.exists())
			{
				int flatFileSize = (int) flatFile.length();
				boolean delStatus = flatFile.delete();
				log4j.info("Flat file to delete:" + flatFileName + ":delete status:" + delStatus + ":size:" + flatFileSize);
			}
			
			File tempChunk = new File(tempChunkName);
			
			if(tempChunk.exists())
			{
				if(chunk.exists())
				{
					int tempChunkSize = (int) tempChunk.length();
					boolean tempChunkDelStatus = tempChunk.delete();
					log4j.info("Temp Chunk file to delete:" + tempChunkName + ":delete status:" + tempChunkDelStatus + ":size:" + tempChunkSize);
				}
				else
				{
					int tempChunkSize = (int) tempChunk.length();
					boolean renameStatus = tempChunk.renameTo(chunk);
					log4j.info("Temp Chunk file to rename:" + tempChunkName + ":rename status:" + renameStatus + ":size:" + tempChunkSize);
				}
			}
		}
		long endTime = System.currentTimeMillis();
		long timeTaken = endTime - startTime;
		log4j.info("Time taken in millisec to Vacuum chunk = " + cFID + " is =" + timeTaken + "ms");
		
		// File.length returns 0 for a file that no longer exists, so a fully deleted chunk shows
		// sizeAfter 0 here.
		sizeAfter = (int) chunk.length();
		
		//fully deletedVacuum report
		if(sizeAfter == 0)
		{
			// The chunk counts toward the fully deleted report with its size from Initialize.
			fullyDeletedChunkSize += sizeBefore;
			delVacEnd = new Timestamp(endTime);
			delVacEndUT = endTime / 1000;
			log4j.info(" DELETED CHUNK INFO: CHUNK FILE ID = "+ cFID +", Full Chunk File Path ="+ chunkName + ", Size=" + sizeBefore + "bytes");
		}
		vacEnd = new Timestamp(endTime); //Get the vacuum end time stamp
		vacEndUT = endTime / 1000;
		
		// Times are reported in whole seconds, derived by dividing the millisecond clock by 1000.
		mySQL.VacuumReport(cFID, chunkRepoID, sizeBefore, sizeAfter, sessionID, vacStartUT, vacEndUT); //Generate the vacuum report
		String logString = "VacuumReport:cFID:" + cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":sizeBefore:"+sizeBefore+":sizeAfter:"+sizeAfter;
		System.out.println(logString);
		log4j.info(logString);
		if(chunkType.equals(".sgcf"))
		{
			totalReducedSize += (sizeBefore - sizeAfter);
		}
	}
	
	public void GlobalFinalize()
	{
		// Reports the session's fully deleted total once, under chunk id -1, spanning
		// delVacStartUT to delVacEndUT.
		if(fullyDeletedChunkSize > 0)
		{
			mySQL.VacuumReport(-1, chunkRepoID, fullyDeletedChunkSize, 0, sessionID, delVacStartUT, delVacEndUT); //Generate Vacuum report Information
			fullyDeletedChunkSize = 0;
			String logString = "VacuumReport:cFID:" + cFID+":chunkRepoID:" + chunkRepoID + ":sessionID:" + sessionID + ":sizeBefore:" + sizeBefore + ":sizeAfter:" + sizeAfter;
			System.out.println(logString);
			log4j.info(logString);
		}
		
		// Disk-space details are updated only when .sgcf vacuuming freed bytes and the backup
		// group's plugin type is 12, 14 or 16.
		if(totalReducedSize > 0)
		{
			int pluginType = mySQL.GetPluginID(VacuumThread.backupGroupID);
			int isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(chunkRepoID);
			if((pluginType == 14 || pluginType == 12 || pluginType == 16) && dbName != null)
			{
				//get original size info
				if(dbType == 1)
				{
					mongoDB.SetDBandCollectionName(dbName, seekPosCol);
					// The original size is the block count times 512 KiB: 1,000 blocks give
					// 524,288,000 bytes.
					originalSize = mongoDB.GetTotalBlockCountForDB() * 512 *1024;
					log4j.info("DBType 1 : Original Size : " +  originalSize);
				}
				else
				{
					
					ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
					if(isDiskLevelDB > 0)
					{
						TreeMap<String, String> bckupClientmap = new TreeMap<String,String>();	
						bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(chunkRepoID);
						// firstKey throws NoSuchElementException if the map is empty; only the
						// first backup and its client are used.
						String bckupName = bckupClientmap.firstKey();
						String clientName = bckupClientmap.get(bckupName);
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName, bckupName);
					}
					// The do-while runs at least once, with an empty sub-level name when no
					// sub-level names were fetched, and sums block counts over every sub-level
					// otherwise.
					int i = 0;
					do
					{
						String subLevelName = "";
						if (isDiskLevelDB == 1 && bkpSubLevelNames.size() > 0)
						{
							subLevelName = bkpSubLevelNames.get(i);
						}
						mySQL.SetSubLevelName(subLevelName);
						mySQL.CreateShardDBConnection(true);

						// originalSize is a field that is not reset here, so each iteration adds
						// to whatever it already holds.
						originalSize = originalSize + mySQL.GetTotalBlockCountForDB() * 512 * 1024; //Convert into Bytes
						i++;
					}while(i <  bkpSubLevelNames.size());
					log4j.info("DBType 2 : Original Size : " +  originalSize);
				}
				canUpdateDiskSpace=true;
			    log4j.info(" can update " + canUpdateDiskSpace+ " chunkToVacuum.originalSize " + originalSize + " chunkToVacuum.totalReducedSize " + totalReducedSize + " groupID :" + VacuumThread.backupGroupID);
				mySQL.UpdateDiskSpaceDetails(VacuumThread.backupGroupID, originalSize, totalReducedSize);
			}
		}
	    // Closes both SQL wrappers and the Mongo wrapper, then any file handles still open.
	    mySQL.Finalize();
	    mySQLTransObj.Finalize();
	    mongoDB.Finalize();
	    Finalize();
	}
	
	/**
	 * Writes each staged line on its own line in staging order and closes the writer;
	 * CloseFlatFile then finds it still set and closes it again, which a BufferedWriter ignores.
	 */
	public void WriteUpdatesToFlatFile()
	{
		try
		{
			for (final String record : flatFileUpdateStrings) 
			{
				flatFileWriter.write(record);
				flatFileWriter.newLine();
			}
			flatFileWriter.close();
		}
		catch (IOException ex)
		{
			String error = "Error while writing records to flat file :error:" + ex.getMessage();
			log4j.error(error);			
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}

	/**
	 * Swaps the temp files into place and removes the flat file. The original chunk is deleted
	 * first because MoveFile uses Files.move without replace, which fails when the target exists.
	 * A failed chunk delete or move returns false before the flat file is touched, while a failed
	 * block-info move is only logged. The result is otherwise the flat file's delete result, or
	 * true if it is already gone.
	 */
	public boolean DeleteCopyAndFlatFile()
	{
		File chunk = new File(chunkName);
		File tempChunk = new File(tempChunkName);
		
		File blockInfo = new File(blockInfoName);
		// tempBlockInfoName is set only for .sgcf chunks, so other types use an empty path here.
		File tmepBlockInfo = new File(tempBlockInfoName == null ? "" : tempBlockInfoName);
		
		File flatFile = new File(flatFileName);
		//Delete the original chunk
		if(chunk.exists() && tempChunk.exists() && tempChunk.length() > 0)
		{
			int oriChunkSize = (int) chunk.length();
			boolean chunkDelStatus = chunk.delete();
			log4j.info("Original Chunk file to delete:" + chunkName + ":delete status:" + chunkDelStatus + ":size:" + oriChunkSize);
			if(!chunkDelStatus)
			{
				log4j.info("Original Chunk file delete failed:" + chunkName + ":delete status:" + chunkDelStatus + ":size:" + oriChunkSize);
				return chunkDelStatus;
			}
			
			//Rename the tempChunk to original Chunk
			int tempChunkSize = (int) tempChunk.length();
			boolean renameStatus = MoveFile(tempChunk,chunk);
			log4j.info("Temp Chunk file to rename:" + tempChunkName + ":rename status:" + renameStatus + ":size:" + tempChunkSize);
			if(!renameStatus)
			{
				log4j.info("Temp Chunk file rename failed:" + tempChunkName + ":rename status:" + renameStatus + ":size:" + tempChunkSize);
				return renameStatus;
			}
			
			//Delete the old blkinfo and move the _tmp blkinfo correspondingly
			int oriBlockInfoSize = (int) blockInfo.length();
			boolean blkinfoDelStatus = blockInfo.delete();
			log4j.info("Original blkinfo file to delete:" + blockInfoName + ":delete status:" + blkinfoDelStatus + ":size:" + oriBlockInfoSize);
			// The temp block-info file is moved only after the old one is deleted, for the same
			// no-replace reason.
			if(blkinfoDelStatus)
			{
				int tempBlkinfoSize = (int) tmepBlockInfo.length();
				boolean blkinfoRenameStatus = MoveFile(tmepBlockInfo, blockInfo);
				log4j.info("Temp blkinfo file to rename:" + tempBlockInfoName + ":rename status:" + blkinfoRenameStatus + ":size:" + tempBlkinfoSize);
				if(!blkinfoRenameStatus)
				{
					log4j.error("Temp blkinfo file rename failed:" + tempBlockInfoName + ":rename status:" + blkinfoRenameStatus + ":size:" + tempBlkinfoSize);
				}
			}
		}
		else
			System.out.println("Failed to delete :" + chunk.exists() + ":" + tempChunk.exists() + ":" + tempChunk.length() + ": $$$");
		
		//Delete the Flat File
		if(flatFile.exists())
		{
			int flatFileSize = (int) flatFile.length();
			boolean deleteStatus = flatFile.delete();
			log4j.info("Flat file to delete:" + flatFileName + ":delete status:" + deleteStatus + ":size:" + flatFileSize);
			return deleteStatus;
		}
			
		return true;
	}
	
	/**
	 * Mongo collections are chosen by type: the db name with "_bdm" or "_fbm" appended for
	 * metadata chunks, the plain name for .sgcf.
	 */
	public void CleanMongoDB()
	{
		if(chunkType.equals(".bdm"))
			mongoDB.CleanAllDeletedBlocks(cFID, dbName+"_bdm");
		else if(chunkType.equals(".fbm"))
			mongoDB.CleanAllDeletedBlocks(cFID, dbName+"_fbm");
		else
			mongoDB.CleanAllDeletedBlocks(cFID, dbName);
	}
	
	/**
	 * Passes chunkType so the transactional SQL wrapper can select what to clean for this kind of
	 * chunk.
	 */
	public void CleanPostgreSQLDB()
	{
		mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);
	}
	
	/**
	 * Positions the file at sOff and reads once into the cleared buffer, up to its full capacity.
	 * Because the capacity exceeds the window length by the block slack, the read covers bytes
	 * past eOff, letting a block that starts before eOff be decoded whole. Read failures end the
	 * vacuum with a RuntimeException.
	 */
	public void ReadChunkData()
	{
		try
		{
			chunkFileReadHandle.seek(sOff);
			// A RandomAccessFile's channel shares its file pointer, so the read starts at the
			// offset just set by seek.
			inChannel = chunkFileReadHandle.getChannel();
			readBuffer.clear();
			
        	int bytes = inChannel.read(readBuffer);
        	totalReadBytes += bytes;
        	totalReadCount++;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			String error = "Error while reading data from cFID:"+cFID+":error:"+e.getMessage();
			log4j.error(error);
			throw new RuntimeException(error);
		}
	}	
	
	//Each chunk will have 100 bytes for holding info regarding it which is static data
	public void FetchChunkHeader()
	{
		// Reads the header at startOffset, places it at the start of the cleared writeBuffer and
		// sets currentOffset to 100, so copied blocks follow it directly in the temp chunk.
		byte[] tempData = new byte[CHUNK_HEADER_SIZE];
		
		try 
		{
			chunkFileReadHandle.seek(startOffset);
			chunkFileReadHandle.read(tempData, 0, CHUNK_HEADER_SIZE);
			writeBuffer.clear();
			writeBuffer.put(tempData);
			currentOffset = CHUNK_HEADER_SIZE;
		} 
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stages a type-1 line "type,db,cFID,srcSeekPos,newSeekPos,isDup,isDel" for each database
	 * name, e.g. "1,main_3,12,5100.0,100.0,0,0", and sets changeFlag when the block moved. The
	 * doubles are written through String.valueOf, which ProcessFlatFile parses back with
	 * Double.parseDouble.
	 */
	public void UpdateBlockSeekPosToFlatFile()
	{
		int updateType = 1;
		
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos)
		{
			changeFlag = true;
		}
		
		for (final String dbName : mongoDBNameSet) 
		{
			String temp = String.valueOf(updateType) + "," + dbName + "," + String.valueOf(cFID) + "," + String.valueOf(metaDataInfo.srcSeekPos) + "," + String.valueOf(metaDataInfo.newSeekPos) + "," + String.valueOf(metaDataInfo.isDup) + "," + String.valueOf(isDel)  ; 
			boolean ok = flatFileUpdateStrings.add(temp);
			
			if(!ok)
			{
				String error = "Error while adding new offset in memory:values:" + temp;
				log4j.error(error);
			}
		}
	}
	
	public void UpdateItsDuplicateBlocksSeekPosToFlatFile()
	{
		if(metaDataInfo.chkSm != "" && metaDataInfo.chkSm != null)
		{
			int updateType = 2;
			ArrayList<String> mongoDBNames = new ArrayList<String>();
			
			for (final String dbName : mongoDBNames) 
			{
				String temp = String.valueOf(updateType) + "," + dbName + "," + metaDataInfo.chkSm + "," + String.valueOf(metaDataInfo.seekPos) + "," + String.valueOf(metaDataInfo.newSeekPos); 
				flatFileUpdateStrings.add(temp);
			}
		}
		
	}
	
	/**
	 * Stages a type-3 line "3,db,cFID,checksum,3", with the database name looked up from the
	 * block's backup group id.
	 */
	public void UpdateIsDelTo3()
	{
		//TO tag the block info it is deleted
		int updateType = 3;
		String mDbName = mySQL.GetDBNameForBlock(metaDataInfo.backupGroupID);
		String temp = String.valueOf(updateType) + "," + mDbName + "," + String.valueOf(cFID) + "," + metaDataInfo.chkSm + "," + String.valueOf(3); 
		flatFileUpdateStrings.add(temp);
	}
	
	/**
	 * Stages a type-4 line for each database name with "_bdm" appended, carrying the record's
	 * stored seek position and its new offset, e.g. "4,main_3_bdm,12,5100.0,100.0".
	 */
	public void UpdateBDMSeekPos()
	{
		int updateType = 4;
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos)
		{
			changeFlag = true;
		}
		for (String dbName : mongoDBNameSet) 
		{
			dbName = dbName + "_bdm";
			String temp = String.valueOf(updateType) + "," + dbName + "," + String.valueOf(cFID) +  "," + metaDataInfo.seekPos + "," + metaDataInfo.newSeekPos; 
			flatFileUpdateStrings.add(temp);
		}
	}
	
	/**
	 * Same as UpdateBDMSeekPos but for .fbm records, using the "_fbm" collection suffix.
	 */
	public void UpdateFBMSeekPos()
	{
		int updateType = 4;
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos)
		{
			changeFlag = true;
		}
		for (String dbName : mongoDBNameSet) 
		{
			dbName = dbName + "_fbm";
			String temp = String.valueOf(updateType) + "," + dbName + "," + String.valueOf(cFID) +  "," + metaDataInfo.seekPos + "," + metaDataInfo.newSeekPos; 
			flatFileUpdateStrings.add(temp);
		}
	}
	
	/**
	 * Closes and clears the writer so a later Finalize does not close it again; errors are only
	 * printed.
	 */
	public void CloseFlatFile()
	{
		try
		{
			if (flatFileWriter != null)
			{
				flatFileWriter.close();
				flatFileWriter = null;
			}
		}
		catch(IOException ex)
		{
			ex. printStackTrace();
		}
	}
	/**
	 * Replays the flat file line by line, dispatching on the leading type: 1 updates a block's
	 * offset and flags, 4 moves a .bdm or .fbm record, and 2 and 3 are applied only through Mongo.
	 * On the SQL path the updates run on mySQLTransObj, so they join the transaction DoVacuum
	 * opened. Read errors become a RuntimeException, which on that path triggers the rollback; a
	 * malformed number throws NumberFormatException.
	 */
	public void ProcessFlatFile()
	{
		try
		{
			FileReader flatFile = new FileReader(flatFileName);
			flatFileReader = new BufferedReader(flatFile);
			String record;
			int rowCount = 0;
			
			//update type,dbName,chunkFileID,seekPos,newSeekPos,isDup,isDelete
			while((record = flatFileReader.readLine()) != null)
			{
				String dbName, chksm;
				// These locals shadow the fields isDel and cFID inside the loop only; the log line
				// after the loop uses the instance cFID.
				int uType, sCFID, isDupl, isDel, cFID, isDelf;
				double skPos, newSkPos;
				StringTokenizer fields = new StringTokenizer(record, ",");
				
				uType = Integer.parseInt((String) fields.nextElement());
				
				switch(uType)
				{
					case 1:
						dbName = (String) fields.nextElement();
						sCFID = Integer.parseInt((String) fields.nextElement());
						skPos = Double.parseDouble((String) fields.nextElement());
						newSkPos = Double.parseDouble((String) fields.nextElement());
						isDupl = Integer.parseInt((String) fields.nextElement());
						isDel = Integer.parseInt((String) fields.nextElement());
						
						if(dbType == 1)
							mongoDB.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);
						else
							mySQLTransObj.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);
						
						// Only type-1 lines are counted in rowCount.
						rowCount++;
						break;
						
					case 2:
						dbName = (String) fields.nextElement();
						chksm = (String) fields.nextElement();
						skPos = Double.parseDouble((String) fields.nextElement());
						newSkPos = Double.parseDouble((String) fields.nextElement());
						if(dbType == 1)
						{
							mongoDB.UpdateBulkForUniquesDup(dbName, chksm, skPos, newSkPos);
						}
						else
						{
							System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
							
						}
						break;
					
					case 3: //Used to update the the block as deleted
						dbName = (String) fields.nextElement();
						cFID = Integer.parseInt((String) fields.nextElement());
						chksm = (String) fields.nextElement();
						isDelf = Integer.parseInt((String) fields.nextElement());
					
						if(dbType == 1)
						{
							mongoDB.UpdateBulkUniqueIsDel3(dbName, cFID, chksm, isDelf);
						}
						else
						{
							System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
							
						}
						break;
						
					case 4:
						dbName = (String) fields.nextElement();
						cFID = Integer.parseInt((String) fields.nextElement());
						skPos = Double.parseDouble((String) fields.nextElement());
						newSkPos = Double.parseDouble((String) fields.nextElement());
						
						if(dbType == 1)
							mongoDB.UpdateBDMFBMSeekPos(dbName, cFID, skPos, newSkPos);
						else
							mySQLTransObj.UpdateBDMFBMSeekPos(dbName, cFID, skPos, newSkPos);
						
						break;
						
					// Unknown update types are skipped without error.
					default://To ignore non-defined updates
						break;
				}
			}
			
			log4j.info("Updated row count for cFID:" + cFID + ":rowCount:" + rowCount);
			
			if (flatFileReader != null)
			{
				flatFileReader.close();
				flatFile.close();
			}
		}
		catch(IOException ex)
		{
			String error = "Error while reading flat file for db update process :cFID:" + cFID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}
	
	/**
	 * Removes a fully deleted chunk: deletes the file, its cloud file master entry for object
	 * storage and its block-info file, then cleans deleted-block rows, runs queued Mongo
	 * operations and deletes the chunk's database records inside one transaction. Nothing in the
	 * database changes if the file cannot be deleted or does not exist.
	 */
	public void DeleteEntireChunkFile()
	{
		long sql1 = System.currentTimeMillis();
		File chunk = new File(chunkName);
		
		if(chunk.exists())
		{
			boolean chunkDeleteStatus = chunk.delete();
			log4j.info("Entire Chunk Deleted status:" + chunkDeleteStatus + ":cFID:" + cFID);
			
			if(chunkDeleteStatus)
			{
				if(m_isObjectRepo)//Remove the appropriate entry from the cloud file master if present
				{
					int delStatus = mySQL.DeleteFromCloudFileMaster(chunkName);
					log4j.info("Del status of chunkFile:" + chunkName + "::" + delStatus);
				}
				
				DeleteEntireChunkBlockInfo();
				
				mySQLTransObj.BeginTransaction();
				
				if(dbType == 1)
					CleanMongoDB();
				else
					CleanPostgreSQLDB();
				
				DoFlatFileUpdates();
				
				mySQLTransObj.DeleteChunk(cFID, chunkRepoID); //Delete the chunk id from the database
				mySQLTransObj.DeleteMergedChunkEntry(cFID); //Delete the chunk details from merge chunk details table
				mySQLTransObj.EndTransaction();

				// The file is already deleted here, so chunk.length() returns 0 and adds nothing;
				// DoVacuum adds sizeBefore when it sees sizeAfter 0.
				fullyDeletedChunkSize = (int) (fullyDeletedChunkSize + chunk.length());
				log4j.info("Done deleting entire CFID:" + cFID + ":size:" + chunk.length());
			}
			else
			{
				log4j.error("Unable to delete the chunk :" + cFID);
			}
		}
		else
		{
			log4j.error("Chunk File not exists:" + cFID);
		}
		
		long sql2 = System.currentTimeMillis();
		processtime3 +=(sql2-sql1);
		
	}
	
	/**
	 * Moves a file with up to five attempts, sleeping 20 seconds after each failure, including the
	 * last, so a move that never succeeds blocks for about 100 seconds. The move uses no options,
	 * so it fails while the target exists.
	 */
	public boolean MoveFile(File sourceFile, File targetFile)
	{
		boolean renameStatus = false;
		int sReAttemptCount = 0;
		int sMaxAttemptCount = 5;
		
		while(sReAttemptCount  < sMaxAttemptCount)
		{
			try
			{
				Files.move(sourceFile.toPath(), targetFile.toPath());
				renameStatus = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				log4j.info("Error while renaming the file: cFID:" + cFID + ": Error:" + e.toString());
			}
			
			sReAttemptCount++;
			log4j.info("Attempt of File rename from:" + sourceFile.getAbsolutePath() + " to:" + targetFile.getAbsolutePath() + " :status:" + renameStatus + " :: AttemptCount : " +sReAttemptCount);
			
			if(renameStatus == true)
			{
				break;
			}
			else
			{
				try
				{
					Thread.sleep(20000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	
		return renameStatus;
	}
}
