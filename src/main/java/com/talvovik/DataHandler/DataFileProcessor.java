/*
 * Reads backup block records from a chunk or block info file into a large in-memory window,
 * decodes one little-endian record at a time into a backupMetaData object, and can re-encode each
 * record into a new output file with rewritten seek positions. Initialize must run first: it sizes
 * the buffers by plugin type and resets DEBUG. OpenFileForRead and ReadDataFromFile then load the
 * window, and DeserializeMetaData decodes the record at a given offset for FetchBackupMetaData to
 * return. SerializeAndCreateNewMetaData appends that record to writeBuffer, which
 * WriteBufferToFile flushes to the channel opened by OpenFileForWrite. UpdateMetaDataToFlatFile
 * queues offset-update or deleted-block lines, WriteUpdatesToFlatFile saves them beside the input
 * file, and ProcessFlatFile replays the offset lines against the database wrapper, with all
 * progress kept in instance fields.
 */
package com.talvovik.DataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.Constants.Constants;
import com.talvovik.SGLogger.SGLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Each instance keeps its read window, write buffer, offsets and current record in fields, so it
 * processes one input file at a time.
 */
public class DataFileProcessor
{

    /**
     * Holds one decoded record. DeserializeMetaData creates a fresh instance per call and fills
     * the fields in file order, and SerializeAndCreateNewMetaData writes them back.
     * Variable-length byte fields are kept both as ByteBuffers and as strings built by casting
     * each byte to char.
     */
    public class backupMetaData
    {
        /**
         * Value of the record's first 4-byte int; DeserializeMetaData compares it with the bytes
         * consumed so far to decide whether the optional block checksum and disk name sections are
         * present.
         */
        public int metaDataLen;

        /**
         * Zero selects the chunkFID and seekPos layout plus cryptoType, actBlockLen, isValid and
         * the optional tail; any other value selects sChunkFID and srcSeekPos and skips those
         * fields.
         */
        public int isDup;

        public int fullBackupID;

        public int incrBackupID;

        public int clientGroupID;

        public int backupGroupID;

        public int versionID;

        public int fileGUIDLen;

        public int backupPluginType;

        /**
         * Values 2, 3, 4 and 27 make the record carry no checksum section, with blockID taken from
         * StartBlockIndex; those values plus -3 and -4 also bring in the blockstoskip int on block
         * info files and the zero-filled data written at serialization.
         */
        public int filAckStatus;

        public int StartBlockIndex;

        public int indexID;

        /**
         * Adds into blockSize and into the step by which SerializeAndCreateNewMetaData advances
         * currentOffset.
         */
        public int blockLen;

        public int chunkFID;

        /**
         * Read only for non-duplicate records, where srcSeekPos gets the same value; duplicate
         * records fill srcSeekPos alone.
         */
        public double seekPos;

        public int sChunkFID;

        public int cksmLen;

        public ByteBuffer cksm = null;

        public int cryptoType;

        public int actBlockLen;

        public int blockID;

        public short isValid;

        public int blockCheckSumLen;

        public ByteBuffer blockCheckSum;

        public int diskNameLen;

        public ByteBuffer diskName;

        public int blockSize;

        /**
         * Compared with newSeekPos by UpdateMetaDataToFlatFile and written into the offset-update
         * line as the old position.
         */
        public double srcSeekPos;

        public double strtTime;

        public double endTime;

        public String fGUID = null;

        public String chkSm = null;

        public String dskName;

        public String blkChkSm;

        public ByteBuffer fileGUID = null;

        public ByteBuffer reservedBytes = null;

        public ByteBuffer dirName;

        /**
         * Filled only for chunk files: a copy of the whole record, blockSize bytes starting at its
         * length prefix.
         */
        public ByteBuffer blockData;

        /**
         * The int read from the record tail plus 4; stays 0 unless the block info tail condition
         * in DeserializeMetaData holds.
         */
        public int blockstoskip;

        public int statLen;

        public int dirNameLen;

        /**
         * Output position stamped from currentOffset by SerializeAndCreateNewMetaData.
         */
        public double newSeekPos;

        /**
         * Written in place of isValid; DeserializeMetaData does not set it, so it is 0 unless a
         * caller changes it on the fetched record.
         */
        public short newValid;

        /**
         * blockCheckSumLen starts at 0 so that a record without the block checksum section also
         * skips it when serialized.
         */
        public backupMetaData()
        {
            blockCheckSumLen = 0;
            blockCheckSum = null;
        }
    }

    /**
     * Capacity used for each direct read and write buffer, which get one extra byte at allocation;
     * chosen by Initialize from the plugin type.
     */
    int m_BufSizeToAllocate = 0;
    /**
     * Next output position to stamp into newSeekPos; Initialize sets it to 100 and each serialized
     * non-duplicate record advances it.
     */
    double currentOffset ; 
    /**
     * Running total of 4 plus metaDataLen over every DeserializeMetaData call;
     * SerializeAndCreateNewMetaData uses it in its flush check.
     */
    double blockLength;
    double previousOffset;
    /**
     * Set when the last decoded record had a disk name section, so serialization writes that
     * section back.
     */
    boolean isShrdDskDtlAvail;
    /**
     * Set by UpdateMetaDataToFlatFile once a record's output position differs from its source
     * position; this class does not clear it.
     */
    boolean changeFlag;
    RandomAccessFile fileReadHandle;

    RandomAccessFile fileWriteHandle;

    FileChannel inChannel;

    FileChannel outChannel;

    /**
     * Scratch arrays reused for every 4-, 2- and 8-byte field read; each is wrapped into wrapBuf
     * to decode with little-endian order.
     */
    byte[] intByte;

    byte[] shortByte;

    byte[] doubleByte;

    /**
     * File offset the read window was loaded from; a record's file offset minus sOff is its index
     * in readBuffer.
     */
    int sOff;

    /**
     * Current index into readBuffer while DeserializeMetaData walks a record.
     */
    int blkOff;

    /**
     * Window of file bytes loaded by ReadDataFromFile; all decoding reads from it.
     */
    ByteBuffer readBuffer;

    /**
     * Output records waiting to be flushed by WriteBufferToFile, either explicitly or when
     * SerializeAndCreateNewMetaData finds it full.
     */
    ByteBuffer writeBuffer;

    ByteBuffer wrapBuf;

    /**
     * Record decoded by the latest DeserializeMetaData call; FetchBackupMetaData returns it, and
     * serialization and the flat-file methods read from it.
     */
    backupMetaData backupMetaData;

    boolean DEBUG;

    int isDup;

    int isDel;
    int mPluginType;

    byte[] fileGUID;

    byte[] cksm;

    byte[] blkData;

    BufferedWriter dbFlatFileWriter;

    BufferedWriter deletedBlockFlatFileWriter;

    BufferedReader flatFileReader;
    
    BufferedReader deletedBlockFlatFileReader;

    String dbFlatFileName;
    String deltedBlockFlatFileName;

    String tempFileName;

    /**
     * Extension constant matched in the opened input name; stays unset if neither matches, and
     * decides which optional sections DeserializeMetaData reads.
     */
    String fileType;

    /**
     * Offset-update lines in the comma format that ProcessFlatFile parses back.
     */
    public ArrayList<String> flatFileUpdateStrings;

    /**
     * Lines of a chunk file ID and a deleted block path, written by WriteUpdatesToFlatFile only.
     */
    public ArrayList<String> deletedBlockUpdateString;

    SGLogger m_logger;
    
    /**
     * Bytes returned and read calls made, summed over all ReadDataFromFile calls.
     */
    public long totalReadBytes = 0;
    public long totalReadCount = 0;

    /**
     * Sets up the scratch arrays, starting offsets and update lists and picks the buffer size from
     * the plugin type. It ends by forcing DEBUG to false, so SetDebugMode only takes effect when
     * called afterwards.
     */
    public void Initialize(int pluginType)
    {
        if(DEBUG)
            System.out.println("INITIALIZING THE META DATA PROCESSOR");
        fileReadHandle = null;
        intByte = new byte[4];
        shortByte = new byte[2];
        doubleByte = new byte[8];
        sOff = 0;
        // Reads start at file offset 0, and the first serialized record gets newSeekPos 100.
        currentOffset = 100;
        mPluginType = pluginType;

        if( pluginType == Constants.PLUGIN_TYPE.VMWARE_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.BMR_BACKUP_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.HYPERV_BACKUP_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.GSUITE_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.O365_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.AWS_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.AZURE_PLUGIN.getValue()
         || pluginType == 26)
        {
            // The first group of plugin types, plus type 26, gets 104857600 bytes (100 MiB).
            m_BufSizeToAllocate = 104857600;
        }
        else if (pluginType == Constants.PLUGIN_TYPE.NO_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.CPANEL_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.POSTGRESQL_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.ADVANCED_MSSQL_PLUGIN.getValue()
         || pluginType == Constants.PLUGIN_TYPE.BASIC_MYSQL_PLUGIN.getValue()
         || pluginType == 30
        )
        {
            // The second group, plus type 30, gets 15728640 bytes (15 MiB).
            m_BufSizeToAllocate = 15728640;
        }
        else
        {
            // Any other plugin type gets 524288000 bytes (500 MiB).
            m_BufSizeToAllocate = 524288000;
        }

        tempFileName = "";
        flatFileUpdateStrings = new ArrayList<String>();
        deletedBlockUpdateString = new ArrayList<String>();
        DEBUG = false;
    }

    public void SetDebugMode(boolean debugState)
    {
        DEBUG = debugState;
    }

    public void SetLoggerObject(SGLogger a_logger)
    {
        m_logger = a_logger;
    }
    
    /**
     * Opens the file read-only and records its path, which OpenFlatFileForWrite later turns into
     * the flat file names. fileType is chosen by whether the name contains the chunk extension,
     * then the block info extension. An IOException is logged and rethrown unchecked.
     */
    public void OpenFileForRead(File file)
    {
        try
        {
            if(DEBUG)
                System.out.println("OPEN FILE FOR READ ::::::::: META DATA PROCESSOR" + file);
            tempFileName = file.getPath();
            fileReadHandle = new RandomAccessFile(file, "r");
            inChannel = fileReadHandle.getChannel();

            if(file.getName().contains(Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue()))
            {
                fileType = Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue();
            }
            else if(file.getName().contains(Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue()))
            {
                fileType = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            if (m_logger != null)
                m_logger.error("Exception ocuured at open file for read:" + e.getMessage());

            throw new RuntimeException(e);

        }
    }

    /**
     * Replaces any existing file and allocates writeBuffer from the size Initialize chose, so
     * Initialize must run first. An IOException is only printed, leaving outChannel and
     * writeBuffer unset.
     */
    public void OpenFileForWrite(File file)
    {
        try
        {
            if(DEBUG)
                System.out.println("OPEN FILE FOR READ ::::::::: META DATA PROCESSOR" + file);

            if (file.exists())
            {
                file.delete();
            }

            fileWriteHandle = new RandomAccessFile(file, "rw");

            outChannel = fileWriteHandle.getChannel();
            writeBuffer = ByteBuffer.allocateDirect(m_BufSizeToAllocate+1);

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates, after deleting old copies, the offset-update flat file and the deleted-block flat
     * file, both named from the input path recorded by OpenFileForRead, so that call must come
     * first.
     */
    public void OpenFlatFileForWrite()
    {
        try
        {
            if(DEBUG)
                System.out.println("OPEN BLOCK INFO FILE FOR READ ::::::::: META DATA PROCESSOR");

            dbFlatFileName = GetMetaFileNameFromFileName(tempFileName, Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue());
            File fFile = new File(dbFlatFileName);

            if (fFile.exists())
            {
                fFile.delete();
            }

            FileWriter flatFile = new FileWriter(fFile);
            dbFlatFileWriter = new BufferedWriter(flatFile);

            deltedBlockFlatFileName = GetMetaFileNameFromFileName(tempFileName, Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue());
            File deletedBlockFlatFile = new File(deltedBlockFlatFileName);

            if (deletedBlockFlatFile.exists())
            {
                deletedBlockFlatFile.delete();
            }

            FileWriter deletedBlockFlatFilewriter = new FileWriter(deletedBlockFlatFile);
            deletedBlockFlatFileWriter = new BufferedWriter(deletedBlockFlatFilewriter);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the window: allocates a fresh direct buffer of m_BufSizeToAllocate+1 bytes, seeks to
     * sOff and does one channel read. Afterwards the buffer position equals the bytes read and the
     * limit is still the capacity, which DeserializeMetaData checks before decoding.
     */
    public void ReadDataFromFile()
    {
        try
        {
            if(DEBUG)
                System.out.println("READ DATA FROM BLOCK INFO FILE  ::::::::: META DATA PROCESSOR::" + sOff);


            readBuffer = ByteBuffer.allocateDirect(m_BufSizeToAllocate+1);

            fileReadHandle.seek(sOff);
            inChannel = fileReadHandle.getChannel();
            readBuffer.clear();
            int bytes = inChannel.read(readBuffer);

            totalReadBytes = totalReadBytes + bytes;

            totalReadCount ++;
        }
        catch(IOException e)
        {
        	System.out.println("Exception occured at read data from file:::::::::::::::::::::" + e);
            e.printStackTrace();
            if (m_logger != null)
                m_logger.error("Exception ocuured at read data from file:" + e.getMessage());

            throw new RuntimeException(e);
        }
    }

    /**
     * The flip exposes the bytes put since the last clear, and the clear lets the next records
     * start again at index 0.
     */
    public void WriteBufferToFile()
    {
        try
        {
            if(DEBUG)
                System.out.println("OPEN BLOCK INFO FILE FOR READ ::::::::: META DATA PROCESSOR");

            writeBuffer.flip();
            outChannel.write(writeBuffer);
            writeBuffer.clear();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes every queued line to its flat file and closes both writers, so it can run only once
     * per OpenFlatFileForWrite. The in-memory lists are left as they are.
     */
    public void WriteUpdatesToFlatFile()
    {
        try
        {
            for (String record : flatFileUpdateStrings)
            {
                dbFlatFileWriter.write(record);
                dbFlatFileWriter.newLine();
            }

            dbFlatFileWriter.close();

            for (String record : deletedBlockUpdateString)
            {
                deletedBlockFlatFileWriter.write(record);
                deletedBlockFlatFileWriter.newLine();
            }

            deletedBlockFlatFileWriter.close();
            
        }
        catch(IOException ex)
        {
            String error = "Error while writing records to flat file :error:"+ex.getMessage();
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Copies size bytes from readBuffer starting at startingOffset. The flip sets the limit to the
     * current position and the position to 0, so the range must end below that old position or get
     * throws, even when it passes the capacity check; the changed limit and position stay in
     * effect for later reads.
     */
    public ByteBuffer ReadOffsetsFromFile(double startingOffset, int size)
	{
    	// Initialize data buffer
    	ByteBuffer data = ByteBuffer.allocate(size);

    	// Validate input
    	if (startingOffset < 0 || startingOffset + size > this.readBuffer.capacity()) {
    	    throw new IllegalArgumentException("Invalid startingOffset or size.");
    	}

    	try {
    	    byte[] dataBytes = new byte[size];

    	    // Make the buffer ready for reading
    	    this.readBuffer.flip();

    	    // Position at the requested offset and copy the bytes
    	    this.readBuffer.position((int) startingOffset);
    	    this.readBuffer.get(dataBytes);
    	    data = ByteBuffer.wrap(dataBytes);

    	} catch (IllegalArgumentException e) {
    	    // Log this exception message
    	    System.err.println("Invalid arguments: " + e.getMessage());
    	    throw e;
    	} catch (BufferUnderflowException e) {
    	    // Handle buffer underflow exception
    	    System.err.println("Buffer underflow: " + e.getMessage());
    	    throw e;
    	} catch (IndexOutOfBoundsException e) {
    	    // Handle index out of bounds exception
    	    System.err.println("Index out of bounds: " + e.getMessage());
    	    throw e;
    	} catch (Throwable th) {
    	    // Catch any other errors here
    	    System.err.println("Exception occurred while reading offsets: " + th.getMessage());
    	    throw new RuntimeException(th);
    	}

    	return data;
	}

    /**
     * Decodes the record whose length prefix sits at file offset seekPos, reading little-endian
     * fields from readBuffer in a fixed order and advancing blkOff by each field's size.
     * metaDataPosition counts the bytes consumed, prefix included, and decides the optional tail
     * sections. Returns false if the record reaches past readBuffer's limit or if any error is
     * thrown.
     */
    public boolean DeserializeMetaData(double seekPos)
    {
        try
        {
            if(DEBUG)
            {
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% BEGIN TO DESERIALIZE BLOCK INFO FILE %%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            }

            if(backupMetaData != null)
                backupMetaData= null;

            backupMetaData = new backupMetaData();

            int metaDataPosition = 0;

            backupMetaData.blockstoskip = 0;

            // The checksum strings are appended to byte by byte below, so each record starts them
            // empty.
            backupMetaData.blkChkSm = "";
            backupMetaData.chkSm = "";
            isShrdDskDtlAvail = false;

            // Converts the file offset to a window index: seekPos 1000 with sOff 0 gives blkOff
            // 1000.
            blkOff = (int)seekPos - sOff;

            // A full buffer (position equal to limit) is flipped so the limit becomes the filled
            // length; every read below sets the position explicitly, so only the new limit
            // matters.
            if (readBuffer.position() == readBuffer.limit())
            {
            	readBuffer.flip();
            }

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.metaDataLen = wrapBuf.getInt(); // 4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();
 
            // blockLength grows by this record's prefix and metadata length on every call,
            // including one that returns false just below.
            blockLength = (double)blockLength + 4;
            blockLength = (double)blockLength + (double)backupMetaData.metaDataLen;
            //Double check if the blkOff + metaDataLen is within the limit of the buffer
           
            if((blkOff + backupMetaData.metaDataLen) > readBuffer.limit())
            {
                return false;
            }
           
            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.isDup = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.fullBackupID = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.incrBackupID = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.clientGroupID = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.backupGroupID = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.versionID = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.fileGUIDLen = wrapBuf.getInt(); //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            if(backupMetaData.fileGUID != null)
                backupMetaData.fileGUID.clear();

            ///----------------- If fileGUIDLen is Large or Negative, Value can be garbage
            if((backupMetaData.fileGUIDLen < 0) ||  (backupMetaData.fileGUIDLen > (10 * 1024 * 1024)))
            {
                System.out.println("Deserialize failing  fileGUIDLen = " + backupMetaData.fileGUIDLen + ":" + seekPos + ":");
                // Caught by the Throwable handler at the end of the method, so the caller sees
                // false rather than this exception.
                throw new IllegalArgumentException("fileGUIDLen must be greater than zero or less than 10 MB, fileGUIDLen is:: "+backupMetaData.fileGUIDLen + ":" + seekPos + ":");
            }

            backupMetaData.fileGUID = ByteBuffer.allocate(backupMetaData.fileGUIDLen);

            byte[] fileGUID = new byte[backupMetaData.fileGUIDLen];

            readBuffer.position(blkOff);
            readBuffer.get(fileGUID);
            backupMetaData.fGUID = "";

            // Each byte becomes one char through a sign-extending cast, so bytes above 127 map to
            // chars from U+FF80 upward.
            for (int i = 0; i < backupMetaData.fileGUIDLen; i++)
            {
                backupMetaData.fGUID += (char)(fileGUID[i]);
            }

            backupMetaData.fileGUID = ByteBuffer.wrap(fileGUID);
            // Reading the bytes back leaves the buffer's position at its end;
            // SerializeAndCreateNewMetaData flips it before writing.
            backupMetaData.fileGUID.get(fileGUID);

            blkOff = blkOff + backupMetaData.fileGUIDLen;
            metaDataPosition = metaDataPosition + backupMetaData.fileGUIDLen;

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.backupPluginType = wrapBuf.getInt();  // 4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.filAckStatus = wrapBuf.getInt();  // 4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.StartBlockIndex = wrapBuf.getInt();  // 4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(intByte);
            wrapBuf = ByteBuffer.wrap(intByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            backupMetaData.indexID = wrapBuf.getInt();  //4

            blkOff = blkOff + 4;
            metaDataPosition = metaDataPosition + 4;
            wrapBuf.clear();

            readBuffer.position(blkOff);
            readBuffer.get(doubleByte);
            wrapBuf = ByteBuffer.wrap(doubleByte);
            wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
            // The block length occupies 8 bytes, only the low 4 bytes are read as int
            backupMetaData.blockLen = wrapBuf.getInt();
            blkOff = blkOff + 8;
            metaDataPosition = metaDataPosition + 8;
            wrapBuf.clear();

            // Non-duplicates store their own chunk file ID and position; duplicates store a source
            // chunk file ID and position instead.
            if(backupMetaData.isDup == 0)
            {

                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.chunkFID = wrapBuf.getInt();

                blkOff = blkOff + 4;
                metaDataPosition = metaDataPosition + 4;
                wrapBuf.clear();

                readBuffer.position(blkOff); // 8
                readBuffer.get(doubleByte);
                wrapBuf = ByteBuffer.wrap(doubleByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.seekPos = wrapBuf.getDouble();
                // For non-duplicates the source position equals the stored position, so
                // UpdateMetaDataToFlatFile can compare it with the new one.
                backupMetaData.srcSeekPos = backupMetaData.seekPos;
                blkOff = blkOff + 8;
                metaDataPosition = metaDataPosition + 8;
                wrapBuf.clear();
            }
            else
            {
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.sChunkFID = wrapBuf.getInt();

                blkOff = blkOff + 4;
                metaDataPosition = metaDataPosition + 4;
                wrapBuf.clear();

                readBuffer.position(blkOff); // 8

                readBuffer.get(doubleByte);
                wrapBuf = ByteBuffer.wrap(doubleByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.srcSeekPos = wrapBuf.getDouble();

                blkOff = blkOff + 8; // 8
                metaDataPosition = metaDataPosition + 8;
                wrapBuf.clear();
            }

            // For these statuses no checksum section follows, and the start block index is used as
            // blockID.
            if(backupMetaData.filAckStatus == 2
            || backupMetaData.filAckStatus == 3
            || backupMetaData.filAckStatus == 4
            || backupMetaData.filAckStatus == 27)
            {
                backupMetaData.blockID = backupMetaData.StartBlockIndex;
            }
            else
            {
                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.cksmLen = wrapBuf.getInt();

                blkOff = blkOff + 4;
                metaDataPosition = metaDataPosition + 4;
                wrapBuf.clear();

                if (backupMetaData.cksm != null)
                {
                    backupMetaData.cksm.clear();
                }

                ///----------------- If Block cksmLen is Large or Negative, Value can be garbage
                if((backupMetaData.cksmLen < 0) ||  (backupMetaData.cksmLen > (10 * 1024 * 1024)))
                {
                    System.out.println("Deserialize failing  cksmLen = " + backupMetaData.cksmLen + ":" + seekPos + ":");
                    throw new IllegalArgumentException("cksmLen must be greater than zero or less than 10 MB, cksmLen is:: "+backupMetaData.cksmLen + ":" + seekPos + ":");
                }

                backupMetaData.cksm = ByteBuffer.allocate(backupMetaData.cksmLen);

                byte[] cksm = new byte[backupMetaData.cksmLen];

                readBuffer.position(blkOff);
                readBuffer.get(cksm);
                for (int i = 0; i < backupMetaData.cksmLen; i++)
                {
                    backupMetaData.chkSm += (char)(cksm[i]);
                }
                backupMetaData.cksm = ByteBuffer.wrap(cksm);

                // blkOff moves past the checksum bytes by their declared length, e.g. 32 bytes
                // move it from 108 to 140 past the record start.
                blkOff = blkOff + backupMetaData.cksmLen;
                metaDataPosition = metaDataPosition + backupMetaData.cksmLen;

                // cryptoType and actBlockLen exist only for non-duplicate records.
                if(backupMetaData.isDup == 0)
                {
                    readBuffer.position(blkOff); // 4
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                    backupMetaData.cryptoType = wrapBuf.getInt();

                    blkOff = blkOff + 4;
                    metaDataPosition = metaDataPosition + 4;
                    wrapBuf.clear();

                    readBuffer.position(blkOff); // 4
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                    backupMetaData.actBlockLen = wrapBuf.getInt();

                    blkOff = blkOff + 4;
                    metaDataPosition = metaDataPosition + 4;
                    wrapBuf.clear();
                }

                readBuffer.position(blkOff);
                readBuffer.get(intByte);
                wrapBuf = ByteBuffer.wrap(intByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.blockID = wrapBuf.getInt(); // 4

                blkOff = blkOff + 4;
                metaDataPosition = metaDataPosition + 4;
                wrapBuf.clear();
            }

            // Only non-duplicate records carry isValid and the optional tail sections.
            if(backupMetaData.isDup == 0)
            {

                readBuffer.position(blkOff);
                readBuffer.get(shortByte);
                wrapBuf = ByteBuffer.wrap(shortByte);
                wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                backupMetaData.isValid = wrapBuf.getShort(); // 2

                blkOff = blkOff + 2; //2
                metaDataPosition = metaDataPosition + 2;
                wrapBuf.clear();

                // The block checksum section is read only if metaDataLen exceeds the bytes
                // consumed plus 4. Example: a non-duplicate record with status 1, GUID length 36
                // and checksum length 32 has consumed 154 bytes here, so metaDataLen must exceed
                // 158.
                if ((backupMetaData.metaDataLen) > (metaDataPosition + 4))
                {
                    readBuffer.position(blkOff);
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                    backupMetaData.blockCheckSumLen = wrapBuf.getInt(); //4

                    blkOff = blkOff + 4;
                    metaDataPosition = metaDataPosition + 4;
                    wrapBuf.clear();

                    if (backupMetaData.blockCheckSum != null)
                    {
                        backupMetaData.blockCheckSum.clear();
                    }

                    backupMetaData.blockCheckSum = ByteBuffer.allocate(backupMetaData.blockCheckSumLen);
                    byte[] cksm = new byte[backupMetaData.blockCheckSumLen];

                    readBuffer.position(blkOff);
                    readBuffer.get(cksm);
                    backupMetaData.blockCheckSum = ByteBuffer.wrap(cksm);
                    for (int i = 0; i < backupMetaData.blockCheckSumLen; i++)
                    {
                        backupMetaData.blkChkSm += (char)(cksm[i]);
                    }

                    blkOff = blkOff + backupMetaData.blockCheckSumLen;
                    metaDataPosition = metaDataPosition + backupMetaData.blockCheckSumLen;
                }
                
                // With sOff at 0, blkOff - 4 - seekPos is the metadata consumed after the prefix;
                // any remaining bytes are read as the disk name section.
                if (backupMetaData.metaDataLen > (blkOff - 4 - (int)seekPos))
                {
                    isShrdDskDtlAvail = true;

                    readBuffer.position(blkOff); // 4
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                    backupMetaData.diskNameLen = wrapBuf.getInt(); //4

                    blkOff = blkOff + 4;
                    metaDataPosition = metaDataPosition + 4;
                    wrapBuf.clear();

                    if (backupMetaData.diskName != null)
                    {
                        backupMetaData.diskName.clear();
                    }

                    // A zero or negative disk name length leaves diskName unset and reads no name
                    // bytes.
                    if (backupMetaData.diskNameLen > 0)
                    {
                        backupMetaData.diskName = ByteBuffer.allocate(backupMetaData.diskNameLen);

                        byte[] dskNme = new byte[backupMetaData.diskNameLen];

                        readBuffer.position(blkOff);
                        readBuffer.get(dskNme);

                        backupMetaData.dskName = "";
                        for (int i = 0; i < backupMetaData.diskNameLen; i++)
                        {
                            backupMetaData.dskName += (char)(dskNme[i]);
                        }

                        backupMetaData.diskName = ByteBuffer.wrap(dskNme);
                        blkOff = blkOff + backupMetaData.diskNameLen;
                        metaDataPosition = metaDataPosition + backupMetaData.diskNameLen;
                    }
                }
                // On block info files these statuses end the record with an extra int;
                // blockstoskip stores it plus 4, metaDataPosition advances by that sum, and blkOff
                // moves only past the int.
                if ((fileType == Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue())
                        && ((backupMetaData.filAckStatus == 2)
                        || (backupMetaData.filAckStatus == 3)
                        || (backupMetaData.filAckStatus == 4)
                        || (backupMetaData.filAckStatus == 27)
                        || (backupMetaData.filAckStatus == -3)
                        || (backupMetaData.filAckStatus == -4)))
                {
                    readBuffer.position(blkOff); //4
                    readBuffer.get(intByte);
                    wrapBuf = ByteBuffer.wrap(intByte);
                    wrapBuf.order(ByteOrder.LITTLE_ENDIAN);
                    backupMetaData.blockstoskip = wrapBuf.getInt();
                    backupMetaData.blockstoskip = backupMetaData.blockstoskip + 4;
                    
                    blkOff = blkOff + 4;
                    metaDataPosition = metaDataPosition + backupMetaData.blockstoskip;
                    wrapBuf.clear();
                }
            }
            // Chunk files also keep the whole record, from its length prefix at seekPos used as a
            // window index: metaDataLen 160 and blockLen 4096 copy 160 + 4096 + 4 + 4 = 4264
            // bytes.
            if(fileType == Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue())
            {
            	if (backupMetaData.blockData != null)
                {
                    backupMetaData.blockData.clear();
                }
            	
                int blockSize = (backupMetaData.metaDataLen + backupMetaData.blockLen + 4 + 4 );
                backupMetaData.blockData = ByteBuffer.allocate(blockSize);
                byte[] blkDatas = new byte[blockSize];

                readBuffer.position((int)seekPos);
                readBuffer.get(blkDatas);
                backupMetaData.blockData = ByteBuffer.wrap(blkDatas);
                wrapBuf.clear();
            }
            

            // Same formula as the chunk-file copy, stored for every file type.
            backupMetaData.blockSize = (backupMetaData.metaDataLen + backupMetaData.blockLen + 4 + 4);

            if(DEBUG)
            {
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%% DESERIALIZE END FOR A META DATA %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            }
        }
        catch (SecurityException secExcp)
        {
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%% ERROR IN DESERIALIZE %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + secExcp);
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            secExcp.printStackTrace();
        }
        catch (Throwable th)
        {
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%% ERROR IN DESERIALIZE %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + th);
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            th.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Appends the current record to writeBuffer in the same little-endian field order
     * DeserializeMetaData reads, but with newSeekPos as the position and newValid as the valid
     * flag. It needs OpenFileForWrite and a prior DeserializeMetaData, and returns true in every
     * path that finishes.
     */
    public boolean SerializeAndCreateNewMetaData()
    {
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        backupMetaData.newSeekPos = currentOffset;
        
        // Flushes pending bytes when the buffer position plus blockLength, the total accumulated
        // by DeserializeMetaData, would pass capacity, so the puts below start from an emptied
        // buffer.
        if((writeBuffer.position() + blockLength) > writeBuffer.capacity())
        { 
        	System.out.println("Inside write capacity filled");
        	WriteBufferToFile();
        }
        	
        // writing the details
        writeBuffer.putInt(backupMetaData.metaDataLen);
        writeBuffer.putInt(backupMetaData.isDup);
        writeBuffer.putInt(backupMetaData.fullBackupID);
        writeBuffer.putInt(backupMetaData.incrBackupID);
        writeBuffer.putInt(backupMetaData.clientGroupID);
        writeBuffer.putInt(backupMetaData.backupGroupID);
        writeBuffer.putInt(backupMetaData.versionID);
        writeBuffer.putInt(backupMetaData.fileGUIDLen);
        // The first flip turns the fully read GUID wrap into a readable view of all its bytes; the
        // flip after the put resets its position to 0.
        backupMetaData.fileGUID.flip();
        writeBuffer.put(backupMetaData.fileGUID);
        backupMetaData.fileGUID.flip();
        writeBuffer.putInt(backupMetaData.backupPluginType);
        writeBuffer.putInt(backupMetaData.filAckStatus);
        writeBuffer.putInt(backupMetaData.StartBlockIndex);
        writeBuffer.putInt(backupMetaData.indexID);
        writeBuffer.putInt(backupMetaData.blockLen);
        // The zero int fills the upper half of the 8-byte block length field that the reader takes
        // only its low 4 bytes from.
        writeBuffer.putInt(0);
        if(backupMetaData.isDup == 0)
        {
            writeBuffer.putInt(backupMetaData.chunkFID);
            // Both branches write newSeekPos in place of the position that was read, giving the
            // record its place in the output file.
            writeBuffer.putDouble(backupMetaData.newSeekPos);

        }
        else
        {
            writeBuffer.putInt( backupMetaData.sChunkFID);
            writeBuffer.putDouble(backupMetaData.newSeekPos);
        }
        // Mirrors the reader: the checksum section exists only for statuses other than 2, 3, 4 and
        // 27.
        if(backupMetaData.filAckStatus != 2
            && backupMetaData.filAckStatus != 3
            && backupMetaData.filAckStatus != 4
            && backupMetaData.filAckStatus != 27)
        {
            writeBuffer.putInt(backupMetaData.cksmLen);
            // The checksum wrap still has position 0, so put copies it whole; the flip afterwards
            // makes it readable from the start again.
            writeBuffer.put(backupMetaData.cksm);
            backupMetaData.cksm.flip();
            if(backupMetaData.isDup == 0)
            {
                writeBuffer.putInt(backupMetaData.cryptoType);
                writeBuffer.putInt(backupMetaData.actBlockLen);
            }

            writeBuffer.putInt(backupMetaData.blockID);
        }

        if(backupMetaData.isDup == 0)
        {
            // Writes newValid, not the isValid value that was read.
            writeBuffer.putShort(backupMetaData.newValid);
            
            // A positive length means the block checksum section was read, so it is written back
            // with its length.
            if (backupMetaData.blockCheckSumLen > 0)
            {
                writeBuffer.putInt(backupMetaData.blockCheckSumLen);
                writeBuffer.put(backupMetaData.blockCheckSum);
                backupMetaData.blockCheckSum.flip();
            }

            // Uses the flag from the last DeserializeMetaData call to decide whether the disk name
            // section is written.
            if(isShrdDskDtlAvail)
            {
                writeBuffer.putInt(backupMetaData.diskNameLen);
                if (backupMetaData.diskNameLen > 0)
                {
                    writeBuffer.put(backupMetaData.diskName);
                    backupMetaData.diskName.flip();
                }
            }
            // Advances by 8 plus metaDataLen plus blockLen: from 100, a record with metaDataLen
            // 160 and blockLen 4096 moves currentOffset to 4364; duplicates leave it unchanged.
            currentOffset = (double)currentOffset + (8 + backupMetaData.metaDataLen + backupMetaData.blockLen);
        }
        
        if(backupMetaData.filAckStatus == 2
            || backupMetaData.filAckStatus == 3
            || backupMetaData.filAckStatus == 4
            || backupMetaData.filAckStatus == 27
            || backupMetaData.filAckStatus == -3
            || backupMetaData.filAckStatus == -4)
        {
            // For these statuses the block length is written followed by that many zero bytes in
            // place of block data.
            writeBuffer.putInt(backupMetaData.blockLen);
            byte[] blkData = new byte[backupMetaData.blockLen];
            writeBuffer.put(blkData);
        }


        return true;
    }

    /**
     * Writes a caller-supplied byte array straight to the output channel. It clears writeBuffer
     * first, so records put there and not yet flushed by WriteBufferToFile are dropped; an array
     * larger than the buffer capacity makes put throw BufferOverflowException, which is not caught
     * here.
     */
    public void WriteDataintoFile(byte[] byteToWrite)
    {
        try
        {
            if(DEBUG)
                System.out.println("WRITE DATA INTO THE FILE::::::::::::::::::::::::");

            writeBuffer.clear();
            writeBuffer.order(ByteOrder.LITTLE_ENDIAN);

            //Write back the contents to the block info file
            writeBuffer.put(ByteBuffer.wrap(byteToWrite));

            writeBuffer.flip();
            outChannel.write(writeBuffer);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Queues one line for the current record: with dbFlatFile true an offset-update line,
     * otherwise a deleted-block line. Lines reach disk only through WriteUpdatesToFlatFile.
     */
    public void UpdateMetaDataToFlatFile(boolean dbFlatFile)
    {
        // Type 1 is the only line type ProcessFlatFile acts on.
        int updateType = 1;

        if (backupMetaData.srcSeekPos != backupMetaData.newSeekPos)
            changeFlag = true;

        if(dbFlatFile)
        {
            // Example: chunkFID 7, srcSeekPos 1000, newSeekPos 100, isDup 0 and isDel 0 give
            // "1,SGDatabase,7,1000.0,100.0,0,0"; the doubles print with a decimal point and
            // Double.parseDouble reads them back.
            String temp = String.valueOf(updateType) + "," + "SGDatabase" + "," + String.valueOf(backupMetaData.chunkFID) + "," + String.valueOf(backupMetaData.srcSeekPos) + "," + String.valueOf(backupMetaData.newSeekPos) + "," + String.valueOf(backupMetaData.isDup) + "," + String.valueOf(isDel);
            boolean ok = flatFileUpdateStrings.add(temp);
            if (!ok)
            {
                String error = "Error while adding new offset in memory:values:" + temp;
                System.out.println("ERROR " + error);
            }
        }
        else
        {
            int incrementalID = backupMetaData.versionID;

            // For these two plugin types the path uses incrBackupID instead of versionID.
            if (mPluginType == Constants.PLUGIN_TYPE.O365_PLUGIN.getValue()
                || mPluginType == Constants.PLUGIN_TYPE.GSUITE_PLUGIN.getValue() )
            {
                incrementalID = backupMetaData.incrBackupID;
            }

            // delete blk path
            String cName = "/";

            // An empty GUID string drops that path level, giving "/full/incremental/Block_...".
            if (!backupMetaData.fGUID.isEmpty())
            {
                cName = cName + backupMetaData.fGUID + "/";
            }

            cName = cName + backupMetaData.fullBackupID + "/" + incrementalID + "/Block_";
            // Records without a plugin are named by StartBlockIndex; all others by blockID.
            if (mPluginType == Constants.PLUGIN_TYPE.NO_PLUGIN.getValue())
            {
                cName = cName + backupMetaData.StartBlockIndex;
            }
            else
            {
                cName = cName + backupMetaData.blockID;
            }
            cName = cName + ".blk";

            // Example: chunkFID 7, GUID "abc", fullBackupID 5, incremental ID 9 and blockID 12
            // give "7,/abc/5/9/Block_12.blk".
            String temp = String.valueOf(backupMetaData.chunkFID) + "," + cName;
            boolean ok = deletedBlockUpdateString.add(temp);
            if (!ok)
            {
                String error = "Error while adding new offset in memory:values:" + temp;
                System.out.println("ERROR " + error);
            }
        }
    }

    /**
     * Replays the offset-update flat file line by line and needs WriteUpdatesToFlatFile to have
     * written and closed it. Lines whose first field is not 1 are skipped; for type 1 the six
     * remaining fields are parsed in the order UpdateMetaDataToFlatFile wrote them and passed to
     * UpdateBulkForTheBlock. A malformed number throws NumberFormatException, which is not caught
     * here.
     */
    public void ProcessFlatFile(MySQLWrapper mySQLTransObj)
    {
        int rowCount = 0;

        try
        {
            FileReader flatFile = new FileReader(dbFlatFileName);
            flatFileReader = new BufferedReader(flatFile);
            String record;

            while ((record = flatFileReader.readLine()) != null)
            {
                StringTokenizer fields = new StringTokenizer(record, ",");

                int uType = Integer.parseInt((String)fields.nextElement());
                switch (uType)
                {
                    case 1:

                        String dbName = (String)fields.nextElement();
                        int sCFID = Integer.parseInt((String)fields.nextElement());

                        double skPos = Double.parseDouble((String)fields.nextElement());

                        double newSkPos = Double.parseDouble((String)fields.nextElement());
                         
                        int isDupl = Integer.parseInt((String)fields.nextElement());
                        // This local isDel comes from the line and hides the field of the same
                        // name.
                        int isDel = Integer.parseInt((String)fields.nextElement());

                        mySQLTransObj.UpdateBulkForTheBlock(dbName, isDel, skPos, newSkPos, isDupl, sCFID);
                        rowCount++;
                        break;
                }
            }

            System.out.println("Total update DB count::::" + rowCount);
            if (flatFileReader != null)
            {
                flatFileReader.close();
                flatFile.close();
            }
        }
        catch(IOException ex)
        {
            String error = "Error while reading flat file for db update process :cFID::error:"+ex.getMessage();
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Closes and clears the flat file writers if they are open; closing a writer already closed by
     * WriteUpdatesToFlatFile has no effect.
     */
    public void CloseFlatFile()
    {
        try
        {
            if (dbFlatFileWriter != null)
            {
                dbFlatFileWriter.close();
                dbFlatFileWriter = null;
            }
            if (deletedBlockFlatFileWriter != null)
            {
                deletedBlockFlatFileWriter.close();
                deletedBlockFlatFileWriter = null;
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * An ordinary method, not Object.finalize, so it runs only when called. Closing each
     * RandomAccessFile also closes its channel, and a second close on a channel has no effect; the
     * buffers are only cleared.
     */
    public void Finalize()
    {
        try
        {
            System.out.println("Before closing all the handles");
            if (fileReadHandle != null)
            {
                System.out.println("fileReadHandle closing all the handles");
                fileReadHandle.close();
            }
            if (fileWriteHandle != null)
            {
                System.out.println("fileWriteHandle closing all the handles");
                fileWriteHandle.close();
            }
            if (inChannel != null)
            {
                System.out.println("inChannel closing all the handles");
                inChannel.close();
            }
            if (outChannel != null)
            {
                System.out.println("outchannel closing all the handles");
                outChannel.close();
            }

            if(readBuffer != null)
                readBuffer.clear();
            if(writeBuffer != null)
                writeBuffer.clear();
            
            System.out.println("Closed all the handles");
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps the input's extension for the one matching metaFileType. The source extension is the
     * block info extension if the name contains it, otherwise the chunk extension. String.replace
     * changes every occurrence, and an unknown metaFileType gives an empty target, which just
     * removes the extension.
     */
    public String GetMetaFileNameFromFileName(String fileName, int metaFileType)
    {
        String srcFileExtention = Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue();
        String targetFileExtention = new String("");
        String metaFileName = "";

        if(fileName.contains(Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue()))
        {
        	srcFileExtention = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
        }

        if(metaFileType == Constants.META_FILE_TYPE.BLOCK_INFO_FILE.getValue())
        {
        	targetFileExtention = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
        }
        else if(metaFileType == Constants.META_FILE_TYPE.TEMP_BLK_INFO_FILE.getValue())
        {
        	targetFileExtention = Constants.FILE_EXTENTIONS.TEMPORARY_BLOCK_INFO_EXTENTION.getValue();
        }
        else if(metaFileType == Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue())
        {
        	targetFileExtention = Constants.FILE_EXTENTIONS.FLAT_FILE_EXTENTION.getValue();
        }
        else if(metaFileType == Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue())
        {
        	targetFileExtention = Constants.FILE_EXTENTIONS.DEL_BLK_FLAT_FILE_EXTENTION.getValue();
        }

        metaFileName = fileName.replace(srcFileExtention, targetFileExtention);
        return metaFileName;
    }

    /**
     * Returns the live record from the last DeserializeMetaData call, not a copy, so changes the
     * caller makes, such as setting newValid, are what SerializeAndCreateNewMetaData writes.
     */
    public backupMetaData FetchBackupMetaData()
    {
        if(DEBUG)
        {
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
            System.out.println(":::::::::::::::: META DATA LENGTH \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.metaDataLen);
            System.out.println(":::::::::::::::: IS DUPLICATE     \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.isDup);
            System.out.println(":::::::::::::::: FULL BACKUP ID   \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.fullBackupID);
            System.out.println(":::::::::::::::: INCRE BACKUP ID  \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.incrBackupID);
            System.out.println(":::::::::::::::: CLIENT GROUP ID  \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.clientGroupID);
            System.out.println(":::::::::::::::: BACKUP GROUP ID  \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.backupGroupID);
            System.out.println(":::::::::::::::: VERSION ID       \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.versionID);
            System.out.println(":::::::::::::::: FILE GUID\t\t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.fileGUID);
            System.out.println(":::::::::::::::: PLUGIN TYPE\t\t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.backupPluginType);
            System.out.println(":::::::::::::::: FILE ACK STATUS  \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.filAckStatus);
            System.out.println(":::::::::::::::: SBID \t\t\t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.StartBlockIndex);
            System.out.println(":::::::::::::::: INDEX ID\t\t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.indexID);
            System.out.println(":::::::::::::::: BLOCK LENGTH \t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.blockLen);
            System.out.println(":::::::::::::::: CHUNK FILE ID \t\t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.chunkFID);
            System.out.println(":::::::::::::::: START POS(SPOS)\t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.seekPos);
            System.out.println(":::::::::::::::: SOURCE CFID \t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.sChunkFID);
            System.out.println(":::::::::::::::: CHECK SUM\t\t\t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.chkSm);
            System.out.println(":::::::::::::::: ABLEN\t\t\t\t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.actBlockLen);
            System.out.println(":::::::::::::::: BLOCK ID \t\t\t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.blockID);
            System.out.println(":::::::::::::::: IS VALID \t\t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.isValid);
            System.out.println(":::::::::::::::: BLOCK DATA C-SUM \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.blockCheckSum);
            System.out.println(":::::::::::::::: DISK NAME\t\t \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.diskName);
            System.out.println(":::::::::::::::: BLOCK TO SKIP   \t::::::::::::::::::::::::::::::::::::::::"+backupMetaData.blockstoskip);
            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        }

        return backupMetaData;
    }
}
