/*
 * Polls a directory tree for JSON files and turns each file's CloudUploadFileMaster array into
 * MySQLWrapper.CloudUploadFileMaster records. It inserts those records in one database transaction
 * and deletes the file only when both parsing and inserting succeed. The constructor opens the
 * database through MySQLWrapper, and run loops in DoProcess until Finalize sets the stop flag,
 * then closes the database. SetPath and SetSyncLockAndConditionalVar are expected before run,
 * because DoProcess builds its root from the path and Notify locks the sync lock whenever a scan
 * finds files. The parser and the insert step report failure through the shared
 * m_bFileProcessingFailed flag, which ProcessEachJsonFile clears before each file.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectStorageDataProcessor implements Runnable {
	/**
	 * Root directory scanned on every pass; it stays empty until SetPath stores the caller's base
	 * plus the SGTemp/CloudUploadJson/ suffix.
	 */
	String m_strPath;
	
	
	// Json Parser and Json Validator Objects
	CloudUploadFileMasterParser			m_oCloudUploadFileMasterParser		= null;
	JsonValidator						m_oJsonValidator					= null;
	
		// DB Transaction Object & Logger Object
	
	MySQLWrapper						m_oMySQLWrapper						= null;
	SGLogger							m_log4j;
	
	/**
	 * Stop flag written by Finalize from another thread and read by the DoProcess loop, which
	 * checks it only between passes.
	 */
	private final AtomicBoolean m_finalized = new AtomicBoolean(false);
	
	/**
	 * Per-file outcome: ProcessEachJsonFile clears it, and the inner parser or
	 * CheckAndInsertIntoDB set it on any exception, which decides whether the file is deleted.
	 */
	private boolean m_bFileProcessingFailed = false;

	
	/**
	 * Supplied from outside through the setters below and null until then.
	 */
	private Lock m_oDBTransactionLock			= null;
	private Lock m_oSyncLock					= null;
	private Condition m_oConditionVar			= null;
	
	/**
	 * Non-static inner class, so it can write the enclosing instance's failure flag and use its
	 * logger.
	 */
	public class CloudUploadFileMasterParser {
	    public ArrayList<MySQLWrapper.CloudUploadFileMaster> ParseCloudUploadFileMaster(String jsonData) {
	    	
	    	MySQLWrapper							l_oMySQLWrapper						= new MySQLWrapper();
	    	ArrayList<MySQLWrapper.CloudUploadFileMaster> cloudUploadFileMasterList			= new ArrayList<>();
	    	try {
	            JSONObject jsonObject = new JSONObject(jsonData);
	            
	            // getJSONArray throws when the key is absent or not an array; the catch below
	            // turns that into a failed file.
	            JSONArray cloudUploadFileMasterArray = jsonObject.getJSONArray("CloudUploadFileMaster");
	            if (m_log4j != null) {
	            	m_log4j.info("Total File count in the Json File :: " + cloudUploadFileMasterArray.length());
	            }
	            for (int i = 0; i < cloudUploadFileMasterArray.length(); i++) {
	                JSONObject jsonObj = cloudUploadFileMasterArray.getJSONObject(i);
	                
	                MySQLWrapper.CloudUploadFileMaster fileMaster = new MySQLWrapper.CloudUploadFileMaster();
	                
	                // Each value is read with getString and then parsed, so a missing key or text
	                // that does not parse throws; for example "m_iId":"42" gives 42, while "42.5"
	                // throws NumberFormatException.
	                fileMaster.setId(Integer.parseInt(jsonObj.getString("m_iId")));
	                fileMaster.setClusterId(Double.parseDouble(jsonObj.getString("m_dClusterId")));
	                fileMaster.setSubDomainId(Double.parseDouble(jsonObj.getString("m_dSubDomainId")));
	                fileMaster.setStoregridId(jsonObj.getString("m_strStoregridId"));
	                fileMaster.setLocalFileName(jsonObj.getString("m_strLocalFileName"));
	                fileMaster.setCloudFileKey(jsonObj.getString("m_strCloudFileKey"));
	                fileMaster.setKeepLocal(Integer.parseInt(jsonObj.getString("m_iKeepLocal")));
	                fileMaster.setAddedTime(Double.parseDouble(jsonObj.getString("m_dAddedTime")));
	                fileMaster.setFileSize(Double.parseDouble(jsonObj.getString("m_dFileSize")));
	                fileMaster.setUploadType(Integer.parseInt(jsonObj.getString("m_iUploadType")));
	                fileMaster.setSgGroupId(Double.parseDouble(jsonObj.getString("m_dSgGroupId")));
	                fileMaster.setGlobalRepoId(Double.parseDouble(jsonObj.getString("m_dGlobalRepoId")));
	                fileMaster.setManagedServerId(Double.parseDouble(jsonObj.getString("m_dManagedServerId")));
	                fileMaster.setUploadStatus(Integer.parseInt(jsonObj.getString("m_iUploadStatus")));
	                fileMaster.setAccessCount(Integer.parseInt(jsonObj.getString("m_iAccessCount")));
	                fileMaster.setChunkFileId(Integer.parseInt(jsonObj.getString("m_iChunkFileId")));
	                fileMaster.setDataContext(Integer.parseInt(jsonObj.getString("m_iDataContext")));

	                // Add the object to the list
	                cloudUploadFileMasterList.add(fileMaster);
	            }

	        } catch (Exception a_Exception) {
	        	// Stops at the first bad entry and returns the entries built so far, e.g. two of
	        	// five, but the set flag makes ProcessEachJsonFile skip the insert and keep the
	        	// file.
	        	m_bFileProcessingFailed = true;
	        	a_Exception.printStackTrace();
	        }
	        
	        return cloudUploadFileMasterList;
	    }
	}

	
	public class JsonValidator {
	    public JsonValidator() {
	        // Default constructor
	    }

	    /**
	     * Returns true if the text parses as either an object or an array, so a top-level array
	     * passes here and then fails in the parser, which needs an object.
	     */
	    public boolean isValidJson(String jsonString) {
	        try {
	            // Attempt to parse the input string as a JSONObject
	            new JSONObject(jsonString);
	        } catch (Exception e) {
	            try {
	                // If it fails, attempt to parse it as a JSONArray
	                new JSONArray(jsonString);
	            } catch (Exception ex) {
	                // If both parsing attempts fail, return false
	                return false;
	            }
	        }
	        return true;
	    }
	}
	
	/**
	 * The order matters: the wrapper must exist and the logger must be fetched before
	 * InitializeDBConnection hands the logger to the wrapper and initializes it.
	 */
	public ObjectStorageDataProcessor() 
	{
		InitializeMemberVariables();
    	InitializeMemberObjects();
    	m_log4j = GetLoggerObject();
		InitializeDBConnection();
	}
	
	private void InitializeMemberVariables() 
    {
		m_strPath						= "";
    }
	
	private void InitializeMemberObjects()
    {
		m_oMySQLWrapper					= new MySQLWrapper();
		
		m_oCloudUploadFileMasterParser	= new CloudUploadFileMasterParser();
		
		m_oJsonValidator				= new JsonValidator();
    }
	
	private SGLogger GetLoggerObject() 
	{
		// During construction m_log4j is still null, so the logger is fetched once here.
		if(m_log4j == null){
			m_log4j = SGLogger.GetLoggerObject("CloudOperations", "CloudUploadJson");
		}
    	
		return m_log4j;
	}
	
	
	private void InitializeDBConnection() 
	{
		String 							l_strDBPath						= "data/sgcloud.db";
		int 							l_iDBInstanceIndex				= -1;
		
		// The logger is set before Initialize so that the wrapper already holds it during
		// initialization.
		m_oMySQLWrapper.SetLoggerObject(m_log4j);
		m_oMySQLWrapper.Initialize(l_strDBPath,l_iDBInstanceIndex);
	}
	private void FinalizeDBConnection() 
	{
		m_oMySQLWrapper.Finalize();
	}

	
	public void SetPath(String a_strPath) {
		// No separator is inserted, so the argument needs a trailing one; "/opt/app/" becomes
		// "/opt/app/SGTemp/CloudUploadJson/".
		m_strPath = a_strPath + "SGTemp/CloudUploadJson/";
	}
	
	/**
	 * Lists only the direct child directories, as full path strings; on an IOException it returns
	 * whatever was collected, possibly nothing.
	 */
	public static ArrayList<String> GetDirectoriesPresentInTheGivenPath(String a_strPath) 
	{
		ArrayList<String>		l_aDirectoryList 		= new ArrayList<String>();
		
		Path path = Paths.get(a_strPath);
        
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                	l_aDirectoryList.add(entry.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
		return l_aDirectoryList;
	}
	
	public static ArrayList<String> GetFilesPresentInTheGivenPath(String a_strPath) 
	{
		ArrayList<String>		l_aFileList 		= new ArrayList<String>();
		
		Path path = Paths.get(a_strPath);
        
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path entry : stream) {
                // NOFOLLOW_LINKS leaves out symbolic links even when they point at regular files,
                // unlike the directory check above, which follows links.
                if (Files.isRegularFile(entry,LinkOption.NOFOLLOW_LINKS)) {
                	l_aFileList.add(entry.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		return l_aFileList;
	}
	
	public ArrayList<Path> GetAllJsonFiles(Path rootPath) {
	    ArrayList<Path> jsonFilesList = new ArrayList<>();
	    try {
	        // The walk is recursive from rootPath, and the ".json" suffix test is case-sensitive,
	        // so "a.JSON" is skipped.
	        Files.walk(rootPath)
	            .filter(Files::isRegularFile)
	            .filter(path -> path.toString().endsWith(".json"))
	                .forEach(jsonFilesList::add);
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	        // After an I/O error, the files gathered so far are still returned and processed.
	        m_log4j.error("GetAllJsonFiles Error While checking the file: "+e.getMessage());
	    }
	    return jsonFilesList;
	}
	
	@Override
	public void run()
	{
		m_log4j.info("Object Storage Data Processor Thread Started ");
		DoProcess();
		// Reached only after DoProcess returns, that is, after Finalize has set the stop flag.
		FinalizeDBConnection();
		m_log4j.info("Object Storage Data Processor Thread Ended ");
	}
	
	public void DoProcess()
	{
		boolean 					l_bThreadCrashed	= false;
		
		// Each pass scans the tree, signals the waiting thread, processes the files and sleeps
		// 60000 ms; after any throwable, the next pass first sleeps 900000 ms.
		while(!m_finalized.get()) {
			try {
				if (l_bThreadCrashed) {
		            m_log4j.error("Thread has been Crashed Going to Wait for 10 Mins ");
		            l_bThreadCrashed = false;
		            Thread.sleep(900000);
		        }
		        
				Path rootPath = Paths.get(m_strPath);
				// Call the function to find all JSON files
				ArrayList<Path> l_jsonFilesList = GetAllJsonFiles(rootPath);
				// The signal goes out before the files are processed, not after.
				Notify(l_jsonFilesList);
				ProcessJsonFileList(l_jsonFilesList);
		        // An interrupt during either sleep surfaces as InterruptedException, lands in the
		        // Exception handler and is treated as a crash.
		        Thread.sleep(60000);
	        } catch (Exception e) {
	        	System.out.println("Error occured during executing upload query");
	        	m_log4j.error("Error While checking the file: "+e.getMessage());
	        	e.printStackTrace();
	        	l_bThreadCrashed = true;
	        } catch (StackOverflowError e) {
	        	System.out.println("Caught a StackOverflowError: " + e);
	        	m_log4j.error("Error While checking the file: ");
	        	e.printStackTrace();
	        	l_bThreadCrashed = true;
	        } catch (OutOfMemoryError e) {
	        	System.out.println("Caught an OutOfMemoryError: " + e);
	        	m_log4j.error("Error While checking the file: ");
	        	e.printStackTrace();
	        	l_bThreadCrashed = true;
	        } catch (Throwable t) {
	        	System.out.println("Caught an unknown throwable: " + t);
	        	m_log4j.error("Error While checking the file: "+t);
	        	l_bThreadCrashed = true;
	        }
		}
	}
	
        public void ProcessJsonFileList(ArrayList<Path> a_aPathList) 
        {
            if(a_aPathList.size() > 0){
                m_log4j.info("Total Files In the Path :: " + a_aPathList.size());
            }
            // Files are handled one at a time in the order the walk produced them.
            for(Path itr : a_aPathList){
                m_log4j.info("Going to Process the Json File :: " + itr.toString());
                ProcessEachJsonFile(itr.toString());
            }
        }
	
	
	public String ReadContentsFromFile(String a_strPath) {
		
		String l_strJsonData = "";
	        try {
	        	// On an IOException the empty string is returned; isValidJson rejects it, so the
	        	// file is reported as invalid and left in place.
	        	l_strJsonData = Files.readString(Paths.get(a_strPath));
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	m_log4j.error("Error While checking the file: "+e.getMessage());
	        } 
		return l_strJsonData;
	}
	
	public void ProcessEachJsonFile(String a_strFileName) 
	{
		String l_strJsonData = ReadContentsFromFile(a_strFileName);

		if(m_oJsonValidator.isValidJson(l_strJsonData)){
	        
	        // The flag must be cleared here because it carries over from the previous file.
	        m_bFileProcessingFailed = false;
	        ArrayList<MySQLWrapper.CloudUploadFileMaster> cloudUploadFileMasterList = m_oCloudUploadFileMasterParser.ParseCloudUploadFileMaster(l_strJsonData);
	        
	        if(!m_bFileProcessingFailed) {
	        	CheckAndInsertIntoDB(cloudUploadFileMasterList);
	        }
	        
	        // A file is deleted only when parsing and inserting both succeeded; invalid or failed
	        // files stay and are retried on every later pass.
	        if(!m_bFileProcessingFailed) {
	        	m_oMySQLWrapper.DeleteFile(a_strFileName);
	        } else {
	        	m_log4j.error("Failed to process the Json File, keeping it : " + a_strFileName);
	        }
		} else {
			System.out.println("Invalid Json Content in the File : " + a_strFileName);
			m_log4j.error("Invalid Json Content in the File : " + a_strFileName);
		}
	}
	
	public void CheckAndInsertIntoDB(ArrayList<MySQLWrapper.CloudUploadFileMaster> a_aCloudUploadFileMasterList) 
	{
		// Returns without setting the failure flag, so a file holding "CloudUploadFileMaster":[]
		// is treated as done and deleted.
		if(a_aCloudUploadFileMasterList.size() <= 0) {
			System.out.println("ArrayList is Empty :: \n");
			return;
		}
		// The ScopedLock is opened in try-with-resources, so its close runs when the block exits,
		// even on an exception. All rows go in one transaction, and any failed insert rolls back
		// every row from this file.
		try ( ScopedLock l_ScopedLock = new ScopedLock(GetDBTransactionLock())) { 
			try {
	            
	            m_oMySQLWrapper.BeginTransactionInMainDB();
		
				for(MySQLWrapper.CloudUploadFileMaster itr : a_aCloudUploadFileMasterList){
					m_log4j.info("Going to insert the FileName into Cloud Upload File Master :: " + itr.getLocalFileName());
					
					m_oMySQLWrapper.InsertIntoCloudUploadFileMaster(itr);
					m_log4j.info("Successfully Inserted the FileName into Cloud Upload File Master :: " + itr.getLocalFileName());
				}
				
				m_oMySQLWrapper.EndTransactionInMainDB();
			} catch (Exception a_Exception) {
				m_bFileProcessingFailed = true;
				m_oMySQLWrapper.RollBackTransactionInMainDB();
				a_Exception.printStackTrace();
				m_log4j.error("Exception in CheckAndInsertIntoDB : " + a_Exception.getMessage());
			}
		}
	}
	
	public Lock GetDBTransactionLock(){
		return m_oDBTransactionLock;
	}
	
	public void SetDBTransactionLock(Lock a_oLock) {
		m_oDBTransactionLock = a_oLock;
	}
	
	/**
	 * Condition.signal is called while holding this lock, so the condition passed in should be one
	 * created from this same lock, as ReentrantLock-style conditions require.
	 */
	public void SetSyncLockAndConditionalVar(Lock a_oLock, Condition a_oConditionalVar)
	{
		m_oSyncLock 	= a_oLock;
		m_oConditionVar = a_oConditionalVar;
	}
	
	public void Notify(ArrayList<Path> a_aPathList) 
	{
		// With no files found, no signal is sent; otherwise signal wakes at most one waiting
		// thread.
		if(a_aPathList.size() <= 0 ) {
			return;
		}
		m_oSyncLock.lock();
        try {
        	m_oConditionVar.signal();
        } finally {
        	m_oSyncLock.unlock();
        }
	}
	
	/**
	 * Only sets the flag; a pass that is sleeping finishes its sleep before run closes the
	 * database.
	 */
	public void Finalize() 
	{
		m_finalized.set(true);
	}
}
