/*
 * Runs the vacuum pass for a backup repository, which rewrites chunk files that hold deleted
 * blocks and drops chunks whose blocks are all deleted. Settings come from XML configuration
 * files, and MySQLWrapper and, for some backups, MongoDBWrapper supply the chunk file IDs and
 * paths; each eligible chunk is handed to a VacuumChunk. DoVacuum covers every block table and
 * sub-level database of a repository, and DoVacuumForEachFile covers one given chunk file. For
 * object-storage or S3 repositories the chunk and its block-info file are fetched locally first,
 * then uploaded back or deleted from the store. CheckFullBackupCount separately compares
 * full-backup folders recorded in the database with those listed in object storage.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.SecurityCheckUtil.SecurityCheckUtil;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance carries the state of a single vacuum run; Initialize must set the repository,
 * sub-level names and logger before DoVacuum or DoVacuumForEachFile, and the helper methods read
 * fields those runs fill in.
 */
public class VacuumThread 
{
	/**
	 * Static, so it holds the group ID from the last DoVacuum or DoVacuumForEachFile in this JVM;
	 * UploadAndDeleteDependantFilesForChunk passes it when it queues a failed upload.
	 */
	public static int backupGroupID;
	String mySQLDBName;
	/**
	 * Taken from the MinDelPercentage attribute and passed to every MySQLWrapper.Initialize and to
	 * VacuumChunk.GlobalInitialize.
	 */
	int minDelPer;


	/**
	 * Created fresh by DoVacuum and DoVacuumForEachFile and finalized at their end;
	 * CheckForValidBlockExistence and both dependent-file helpers use it, so they only work while
	 * one of those runs has it open.
	 */
	MySQLWrapper mySQL= null;
	/**
	 * Created only when dbType is 1 or Backupdb_type is 2; elsewhere it stays null.
	 */
	MongoDBWrapper mongoDB=null;

	int repoID;
	/**
	 * Parsed from the UseODBC attribute; 1 sends block queries to MongoDB, and 2 together with a
	 * sharding flag enables the per-sub-level loop in DoVacuum.
	 */
	int dbType;
	/**
	 * Cleared by Initialize and set from GetDiskLevelDBStorageStatus for certain plugin types;
	 * values 1 and 2 both make block_seek_pos run once per sub-level database.
	 */
	int isDiskLevelDB;
	/**
	 * Set to 1 for plugin types 47 and 67; a shared database connection is then opened as well and
	 * the valid chunk map is reloaded for each sub-level.
	 */
	int DBShardingOnChunkFileAndData;
	/**
	 * Set to 1 for certain plugin and backup type pairs; it has the same effect on connections and
	 * reloading as DBShardingOnChunkFileAndData.
	 */
	int isHostLevelDB;
	/**
	 * Static, assigned from the backup group in DoVacuum or from the argument in
	 * DoVacuumForEachFile.
	 */
	public static int pluginType;
	
	//Chunk file no of dependent files
	private static final int BLOCK_INFO_FILE 			= 0;
	/**
	 * Pass index for the chunk file in the dependent-file loops; block info (index 0) runs first,
	 * so its .blkinfo name is derived from the caller's chunk path before the chunk pass replaces
	 * that path with the download path.
	 */
	private static final int CHUNK_FILE      			= 1;
	/**
	 * Loop count for the dependent-file loops, one pass for each of the two indexes above.
	 */
	private static final int NO_OF_DEPENDENT_FILE_FOR_CHUNK		= 2;

	//Read values from Xml
	
	int m_safeZonePeriod;
	/**
	 * Read, with m_safeZonePeriod, from the Immutability element.
	 */
	int m_gracePeriod;
	int m_debugPrint;
	/**
	 * Passed with m_subDomainID to InsertOrUpdateCloudUploadFileMaster when a failed upload is
	 * queued.
	 */
	int m_clusterID;
	int m_subDomainID;

	
	/**
	 * Running total in milliseconds of the time spent building chunk lists, printed in the session
	 * summary.
	 */
	long grpQueryTime=0;
	/**
	 * Filled from the S3 configuration file only when S3 backup is enabled, and used to build the
	 * wrapper for that mode.
	 */
	String accessKey;
	String secretKey;
	String encSecretKey;
	String bucketName;
	String clusterName;
	/**
	 * Local upload-cache root; S3ChunkFileNameConstruction strips it from a chunk path to get the
	 * object key.
	 */
	String uploadCache;
	/**
	 * When non-empty, S3 downloads are written under this directory instead of over the chunk's
	 * own path.
	 */
	String downloadCache;
	/**
	 * Object key most recently built by S3ChunkFileNameConstruction; the upload step derives both
	 * its keys from it, so it must still hold the chunk file's key from the download step.
	 */
	String s3ChunkName;
	/**
	 * Local path most recently built by S3ChunkFileNameConstruction, where a file is looked for
	 * and downloaded to.
	 */
	String s3DownloadPath;

	String confLogPath;
	/**
	 * Passed as the endpoint to the wrapper in S3 backup mode.
	 */
	String endPoint;
	
	/**
	 * Used as the object-key prefix in place of the local repository root when cluster mode is
	 * off.
	 */
	String storeGridID;
	// sub level name for database
	String m_strSubLevelName;
	/**
	 * When non-empty it is preferred over m_strSubLevelName to find sub-level names, and
	 * DoVacuumForEachFile opens its shard connection with it.
	 */
	String m_strVMSubLevelName;

	/**
	 * 1 means S3 backup mode; that mode, like an object-storage repository, routes chunks through
	 * download and upload.
	 */
	int s3Enabled;
	/**
	 * Set from the cloud credentials or the repository's immutable-storage setting; it controls
	 * whether immutability task statuses are written on download and upload results.
	 */
	boolean m_isImmutabilityEnabled;
	boolean m_isObjectStorage;
	/**
	 * When 1, GetS3ChunkFileName prefixes object keys with clusterName instead of storeGridID.
	 */
	int isClusterEnabled=0;
	
	/**
	 * Static list of local repository roots loaded in the object-storage branches;
	 * GetS3ChunkFileName matches chunk paths against it, so it is only usable after such a branch
	 * has run.
	 */
	public static ArrayList <String> repoPathList;
	Logger log4j;

	ResultSet rSet;
	Cursor cFIDAndBlockCounts;
	DBObject vacResult;

	/**
	 * Only prints a banner; every field that a run needs is set by Initialize and the XML parse.
	 */
	public VacuumThread()
	{
		System.out.println("@@@@@@@@@@@@@@@@ Vacuum Started @@@@@@@@@@@@@@@@@@@@");
	}

	/**
	 * Clears the three sharding flags so a reused instance starts without flags from an earlier
	 * run, since the later code only ever raises them to 1 or a looked-up value.
	 */
	public void Initialize(int repID, String a_strSubLevelName, Logger log4j, String a_strVMSubLevelName)
	{
		repoID = repID;
		isDiskLevelDB = 0;
		DBShardingOnChunkFileAndData = 0;
		m_strSubLevelName = a_strSubLevelName;
		m_strVMSubLevelName = a_strVMSubLevelName;
		isHostLevelDB = 0;
		this.log4j = log4j;
		log4j.info("m_strSubLevelName:" + m_strSubLevelName);
	}

	/*This Function is used get the configuration Value From Config File*/
	public void ParseXMLGetDBNameAndMinDelPer() {
		
		// Reads each setting from the first element with the matching tag; a missing element
		// leaves its fields as they were. getAttribute returns an empty string for an absent
		// attribute, so Integer.parseInt then throws, and the catch below ends all remaining
		// reads.
		try {
			// Relative path, resolved against the process working directory.
			File xmlConfFile = new File ("conf/SGConfiguration.conf");
			
			/*Time to parse xml*/
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These two features turn off general and parameter external entities for this parser,
			// so their content is not expanded while parsing.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
			if (dbEle != null) {
				storeGridID = dbEle.getAttribute("ID");
				System.out.println("StoreGrid ID is " + storeGridID);
			}
			
			dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				mySQLDBName = dbEle.getAttribute("DatabaseName");
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// UseODBC becomes dbType, which picks the MongoDB or MySQL code paths later.
				dbType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is " + dbType);
			}

			dbEle = (Element) doc.getElementsByTagName("Vacuum").item(0);
			if (dbEle != null) {
				minDelPer = Integer.parseInt(dbEle.getAttribute("MinDelPercentage"));
			}

			dbEle = (Element) doc.getElementsByTagName("Log").item(0);
			if (dbEle != null) {
				confLogPath = dbEle.getAttribute("LogPath");

				System.out.println("$$$ Parsed logLoc " + confLogPath );

				// Hands the log directory to VacuumLogger, which uses it for the logger it
				// supplies.
				VacuumLogger.SetConfLogPath(confLogPath);
			}
			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
			if (dbEle != null) { 
				s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				// Cache paths and the second configuration file are read only when S3 backup is
				// enabled, value 1.
				if(s3Enabled == 1){
					uploadCache = dbEle.getAttribute("UploadCache");
					downloadCache  = dbEle.getAttribute("DownloadCache");

					// Separate XML file that holds the access key, secret key and bucket for S3
					// backup mode.
					File xmlConfFileS3 = new File ("/vembubdr/SGCloudConf/S3Conf.xml");
					
					/*Time to parse xml*/
					DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
					Document docS3 = dBuilderS3.parse(xmlConfFileS3);

					dbEle = (Element) docS3.getElementsByTagName("S3Configuration").item(0);
					if (dbEle != null)
					{ 
						accessKey = dbEle.getAttribute("AccessKey");
						secretKey = dbEle.getAttribute("SecretKey");
						bucketName = dbEle.getAttribute("BucketName");
					}
				}
			}
			
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if (dbEle != null) { 
				isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				// clusterName is read only when the cluster is enabled, matching how
				// GetS3ChunkFileName chooses its key prefix.
				if(isClusterEnabled == 1){
					clusterName  = dbEle.getAttribute("ClusterName");
				}
			}
			dbEle = (Element) doc.getElementsByTagName("Immutability").item(0);
			if (dbEle != null) { 
				// If GracePeriod is absent the parse throws after m_safeZonePeriod is already set,
				// and the Debug element is not read.
				m_safeZonePeriod = Integer.parseInt(dbEle.getAttribute("SafeZonePeriod"));
				m_gracePeriod = Integer.parseInt(dbEle.getAttribute("GracePeriod"));

			}
			dbEle = (Element) doc.getElementsByTagName("Debug").item(0);
			if (dbEle != null) {
				m_debugPrint = Integer.parseInt(dbEle.getAttribute("DebugPrint"));
			}

		} catch (Exception e) {

			// Only printed; the caller continues with whatever fields were set before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Vacuums every eligible chunk file of the repository. It loads settings, opens MySQL and,
	 * when needed, MongoDB and object storage, and resolves the backup group, plugin and layout
	 * flags. It then walks each block table and sub-level database to collect chunk file IDs with
	 * deleted or interrupted blocks, vacuums each one through a shared VacuumChunk, and closes
	 * everything at the end. A bad backup group or a missing database name ends the run early
	 * after cleanup.
	 */
	public void DoVacuum() 
	{
		// Must come first: mySQLDBName, minDelPer, dbType and s3Enabled below all come from this
		// parse.
		ParseXMLGetDBNameAndMinDelPer();
		
		// A single VacuumChunk is reused for every chunk, so its timing and byte counters
		// accumulate and are logged once in the session summary.
		VacuumChunk chunkToVacuum = new VacuumChunk();

		Map<Integer,String> cFIDnPath ;
		
		
		// Start of the whole run, for the Total Time Taken in the summary.
		long st = System.currentTimeMillis();

		String collName;
		// Repository, sub-level name and logger are set before Initialize, which receives the
		// database name and percentage.
		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(repoID);
		mySQL.SetSubLevelName(m_strSubLevelName);
		mySQL.SetLoggerObject (log4j);
		mySQL.Initialize(mySQLDBName,minDelPer);

		ObjectStorageWrapper objStorageWrapperObj = null;
		
		// The repository type decides whether chunks live in object storage and must be downloaded
		// before vacuum.
		int repoType = mySQL.GetBackupRepositoryType (repoID);
		
		m_isObjectStorage = ObjectStorageWrapper.IsObjectStorageRepo (repoType);
		boolean isS3BackupEnabled = false;
		
		log4j.info("<STAGE-1> RepoDetails RepoID::" + repoID + "::repoType::" + repoType + "::m_isObjectStorage::" + m_isObjectStorage + "::s3Enabled::" + s3Enabled);
		
		Map<Integer, Map<String, String>> l_mDirectoryDetails = new HashMap<Integer, Map<String, String>>();

		
		System.out.println("RepoID::" + repoID + "::repoType::" + repoType + "::m_isObjectStorage::" + m_isObjectStorage + "::s3Enabled::" + s3Enabled);

		// The wrapper is built only in this branch and stays null otherwise; every later use of it
		// sits under the same condition.
		if ( s3Enabled==1 || m_isObjectStorage )
		{
			// The global repository ID selects the cloud credentials and is stored in the wrapper
			// for the cloud upload master lookups.
			int l_globalRepoID=mySQL.GetGlobalRepoIDFromRepoID (repoID);
			
			MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(l_globalRepoID);
			if ( s3Enabled == 1 )
			{
				// S3 mode uses the keys from the S3 configuration file with an empty region; the
				// database credentials are still read for their object-lock mode below.
				objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID, accessKey, secretKey, bucketName, endPoint,"", true,false);
				isS3BackupEnabled = true;
			}
			else
			{
				// Object-storage repositories use database credentials plus the partner proxy,
				// access tier, endpoint access method and immutability settings.
				MySQLWrapper.PartnerProxyDetails  proxyDetails = mySQL.GetPartnerProxyDetails ();
				
				objStorageWrapperObj = new ObjectStorageWrapper (l_globalRepoID, cloudCred.accessKey, cloudCred.secretKey, cloudCred.bucketName, cloudCred.endPoint, cloudCred.region, cloudCred.useSSL,false);
				objStorageWrapperObj.SetWebProxyDetails (proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType, proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
				objStorageWrapperObj.SetStorageAccessTierType(cloudCred.storageAccessTierType);
				objStorageWrapperObj.SetEndPointAccessMethod(cloudCred.m_iEndPointAccessMethod);
				objStorageWrapperObj.SetImmutabilityStatus(cloudCred.m_isImmutabilityEnabled);
				// Kept so download and upload failures can update immutability task status.
				m_isImmutabilityEnabled = cloudCred.m_isImmutabilityEnabled;
			}
			objStorageWrapperObj.SetRepositoryType(repoType, isS3BackupEnabled);
			objStorageWrapperObj.SetObjectLockMode(cloudCred.m_objectLockMode);
			
			log4j.info("Going to initialize repoPathList");
			// Loaded here because GetS3ChunkFileName needs it to turn local paths into object
			// keys.
			repoPathList = mySQL.GetConfiguredStorageRepoPaths ();
			log4j.info("Size of repoPathList::" + repoPathList.size());
		}
		
		int sessionID = mySQL.GETSessionID();
		System.out.println("After getting session id:" + sessionID);
		boolean vacOccured=false;

		// This boolean becomes the dedupe status given to GlobalInitialize.
		boolean dedupeStatus = mySQL.GetVacuumStatus(repoID);

		
		log4j.info("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);
		System.out.println("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);

		
		// Stored in the static field; a value of zero or less ends the run.
		backupGroupID = mySQL.GetBackupGroupID(repoID);

		System.out.println("$$$ Backup Group "+backupGroupID);
		log4j.info("Backup GroupID "+backupGroupID);
		
		// Early exit releases resources in the same order as a normal end: VacuumChunk, MySQL,
		// then the object-storage upload.
		if (backupGroupID <= 0) {
			
			System.out.println("$$$ Backup Group Id seems to be less than zero :" + repoID);

			log4j.error("Backup Group Id seems to be less than or equal to zero " + repoID + "::" + backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();
			if (objStorageWrapperObj != null)
				objStorageWrapperObj.FinalizeUpload();
			return;
		}
		
		
		// The plugin type selects the sharding flags and which block tables are vacuumed.
		pluginType = mySQL.GetPluginID(backupGroupID);

		// Runs only after the backup group check, so a run with a bad group does not reach it.
		chunkToVacuum.GlobalInitialize (mySQLDBName,minDelPer, repoID, dedupeStatus,sessionID,dbType,log4j,m_strSubLevelName);

		// This name is used as the MongoDB database and is also passed to VacuumChunk as mongoIDs.
		String dbName = mySQL.GetDBNameForBlock(backupGroupID);
		
		log4j.info("Mongo dbName : " +  dbName);
		
		// A null block database name ends the run with the same cleanup as above.
		if (dbName == null) {

			System.out.println("$$$ Backup dbname seems to be null :"+repoID
					+": bkp grpid :"+backupGroupID);
			
			log4j.error("Mongo dbName seems to be null for bkp grp id :" + backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();
			if (objStorageWrapperObj != null)
				objStorageWrapperObj.FinalizeUpload();
			return;
		}

		//start adduing to get the bckpname and clientname
		int replEnabledStatus = mySQL.GetReplicationEnabledStatus(repoID);
		int backupType = mySQL.GetBackupType(backupGroupID);

		int Backupdb_type=1;

		// TreeMap orders backup names, so firstKey gives the alphabetically first backup; for
		// {"alpha"->"c1", "beta"->"c2"} this yields bckupName "alpha" and clientName "c1". On an
		// empty map firstKey throws NoSuchElementException.
		TreeMap <String, String> bckupClientmap = new TreeMap<String, String> ();
		bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);	
		String bckupName = bckupClientmap.firstKey();
		String clientName = bckupClientmap.get(bckupName);
		// Backupdb_type 2 routes block queries to MongoDB, the same as dbType 1.
		Backupdb_type = mySQL.GetCloudConnection(bckupName,clientName);
		System.out.println("bckupName::" + bckupName +"clientName::" +clientName +"Backupdb_type::" +Backupdb_type + "Plugin Type ::"+pluginType +" ::BackupType ::"+backupType );	

		// Only these plugin types look up a disk-level storage status; the other two branches set
		// fixed flags.
		if (pluginType == 12 || pluginType == 16 || 
				pluginType == 14 || pluginType == 26 ||
				pluginType == 27 ||  pluginType == 28)
		{
			isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(repoID);
		}
		else if ( pluginType == 47
				|| pluginType == 67 )
		{
			DBShardingOnChunkFileAndData = 1;
		}
		else if( (pluginType == 0 || pluginType == 3 || pluginType == 6 || pluginType == 17) 
				&& (backupType == 0 || backupType == 2 || backupType == 4 ) )
		{
			isHostLevelDB = 1;
		}
		
		System.out.println("Plugin Type ::"+pluginType +" ::BackupType ::"+backupType +":Sharding info:"+DBShardingOnChunkFileAndData+"::"+isDiskLevelDB+":isHostLevelDB:"+isHostLevelDB+":clientName:"+clientName+":storeGridID:"+storeGridID);
		log4j.info("<STAGE-2> BackupDetails-> bckupName::" + bckupName + "clientName::" +clientName +":storeGridID:"+storeGridID+" :Plugin Type ::"+pluginType +" ::BackupType ::"+backupType +":Sharding info:"+DBShardingOnChunkFileAndData+"::"+isDiskLevelDB+":isHostLevelDB:"+isHostLevelDB);
		cFIDnPath=null;
		// The valid chunk map is loaded once here unless sharding or host-level layout applies, in
		// which case it is loaded per sub-level inside the loop; MongoDB routing forces the
		// up-front load. Example: DBShardingOnChunkFileAndData 1, dbType 2, Backupdb_type 1 skips
		// this load.
		if ((DBShardingOnChunkFileAndData != 1 && isHostLevelDB != 1) || dbType == 1 || Backupdb_type == 2) 
		{
			//Get List of CFIDREs and path to vacuum
			log4j.info("Debug::replEnabledStatus ::"+replEnabledStatus+"::repoID::"+repoID);
			// Maps chunk file ID to local path; only IDs present in this map are vacuumed below.
			cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
			System.out.println("$$$ Valid cFIDnPath size ::" + cFIDnPath.size() +"::isDiskLevelDB::"+isDiskLevelDB);
			log4j.info("cFIDnPath size ::" + cFIDnPath.size() +"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType+"::"+isDiskLevelDB); 
		}
		try
		{
			log4j.info("<DiskInfo>STAGE-1::Going to get All DirectoryDetails from backupLevelDB");
			// Used only for the disk size update after each pass; on failure the empty map stays,
			// and the size update is then skipped with an error log.
			l_mDirectoryDetails = mySQL.GetAllDirectoryDetails(pluginType);
		}
		catch(Exception e)
		{
			log4j.error("Unable to get GetAllDirectoryDetails for size update");
			e.printStackTrace();
		}
		// The MongoDB wrapper exists only for these two settings and is finalized under the same
		// test.
		if(dbType == 1 || Backupdb_type ==2)
		{
			mongoDB = new MongoDBWrapper();
			mongoDB.Initialize();
		}

		// block_seek_pos is vacuumed for every plugin; the two other tables are added only for
		// plugin types outside the listed set.
		ArrayList <String> collSet = new ArrayList <String> ();
		collName = "block_seek_pos";
		collSet.add(collName);

		
		if(pluginType!=14 && pluginType!=12 
			&& pluginType!=16 && pluginType!=47
			&& pluginType!=67 && pluginType!=26 
			&& pluginType!=27 && pluginType!=28)
		{
			collName = "full_backup_chunk_details";
			collSet.add(collName);
			collName = "backup_directories_chunk_details";
			collSet.add(collName);
		}
		
		System.out.println("collSetsize::"+collSet.size());
		ArrayList <String> deletedchunks = new ArrayList <String> ();
		ArrayList <Double> deletedBlockArray = new ArrayList <Double> ();
		log4j.info("<STAGE-3> Going to start processing Vacuum for all block related tables one by one :"+collSet.size() + ":m_strSubLevelName:"+m_strSubLevelName+":m_strVMSubLevelName:"+m_strVMSubLevelName+":isDiskLevelDB:"+isDiskLevelDB);
		// Each table runs in its own try, so an exception logs and the loop moves on to the next
		// table.
		for (String cName : collSet) 
		{

			try 
			{

				// Points the MongoDB wrapper at this table before its chunk list is read.
				if(dbType == 1 || Backupdb_type ==2)
					mongoDB.SetDBandCollectionName(dbName, cName);

				ArrayList <String > bkpSubLevelNames = new ArrayList <String> ();
				log4j.info("dbType::" + dbType + "::isHostLevelDB::" + isHostLevelDB + "::isDiskLevelDB::" + isDiskLevelDB + "::DBShardingOnChunkFileAndData::" + DBShardingOnChunkFileAndData + "::cName::" + cName + "::m_strSubLevelName::" + m_strSubLevelName);
				// Sub-level names are gathered only for block_seek_pos on dbType 2 with a sharding
				// flag; other cases run one pass with an empty sub-level name.
				if ( dbType==2 && ( isDiskLevelDB==1 || isDiskLevelDB==2 || DBShardingOnChunkFileAndData ==1 || isHostLevelDB == 1 ) && cName.compareTo("block_seek_pos")==0 )
				{
					// The VM sub-level name is tried first, then the endpoint sub-level name, and
					// if neither yields names, every sub-level of the backup.
					if(m_strVMSubLevelName.length() > 0){
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfVM(clientName,bckupName,m_strVMSubLevelName);
					}
					else if(m_strSubLevelName.length() > 0){
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfVMForEndPoints(clientName,bckupName,m_strSubLevelName);
					}
					if(bkpSubLevelNames.size() <= 0){
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName,bckupName);
					}
					log4j.info("::bkpSubLevelNamessize::"+bkpSubLevelNames.size());
				}

				long stm = System.currentTimeMillis();

				ArrayList <Integer> chunkFileList = new ArrayList <Integer> ();
				chunkFileList.clear();

				int i=0;

				// A do-while runs at least once, so an empty name list still gives one pass with
				// subLevelName ""; with three names, i takes 0, 1 and 2.
				do
				{
					String subLevelName= "";

					if(dbType == 1 || Backupdb_type ==2)
					{
						// On MongoDB the distinct deleted chunk IDs come from the collection set
						// above, with no sub-level.
						chunkFileList = mongoDB.GetDistinctDeletedCFIDs();
					}
					else
					{
						// The sub-level name is taken only when a sharding flag is set and the
						// list has names, so i stays within the list.
						if ((((isDiskLevelDB==1 || isDiskLevelDB==2) || DBShardingOnChunkFileAndData ==1) || isHostLevelDB == 1) 
					&& bkpSubLevelNames.size() > 0)
						{
							subLevelName = bkpSubLevelNames.get(i);
						}    
						System.out.println("subLevelName" + subLevelName);
						// connect to db
						// execute query

						mySQL.SetSubLevelName(subLevelName);
						boolean subLevelDBCon=true;
						mySQL.CreateShardDBConnection(subLevelDBCon);
						if(DBShardingOnChunkFileAndData==1 || isHostLevelDB == 1)
						{
							boolean SharedDBCon=false;
							mySQL.CreateShardDBConnection(SharedDBCon);
						}

						// Distinct chunk file IDs with deleted blocks, read through the connection
						// just opened.
						chunkFileList = mySQL.GetDistinctDeletedCFIDs();
						System.out.println("chunkFileListsize::"+chunkFileList.size());

						if(DBShardingOnChunkFileAndData==1 || isHostLevelDB == 1)
						{
							// These layouts keep their valid chunk map in each sub-level database,
							// so it is reloaded for every pass.
							cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);

							log4j.info(" SubLevel DB Sharding, cFIDnPath size ::" + cFIDnPath.size() + "::replEnabledStatus::" + replEnabledStatus  +":pluginType:"+pluginType);
						}
					}

					System.out.println("subLevelName::" + subLevelName + " SubLevel DB Sharding, cFIDnPath size ::" + cFIDnPath.size() + "::replEnabledStatus::" + replEnabledStatus  +":pluginType:"+pluginType);
					
					/*
					Get Vacuum Interrupted CFIDs and add the same to the above list so that data can be vacuumed for those files
					 */
					Set<Integer> vacuumInterruptedChunks = mySQL.GetVacuumInterruptedCFIDs();
					
					for(Integer cFID : vacuumInterruptedChunks)
					{
						System.out.println("cFID::" + cFID);

						// IDs already in the list are not counted again, which avoids a second
						// vacuum of the same chunk in this pass.
						if(!chunkFileList.contains(cFID))
						{
							long delBlockCount = 0;
							long totBlockCount = 0;
							String chunkName = "";
							
							// This is to check if the vacuum interrupted chunk file belongs to current disk or not.
							// If the file is present in the path list, then it will go ahead and add the chunk file to chunk list, else it will just leave it
							if(cFIDnPath.containsKey(cFID))
							{
								// Both counts come from the current connection, so a chunk of
								// another disk shows zero and is left out.
								chunkName = cFIDnPath.get(cFID);
								delBlockCount = mySQL.GetDeletedBlockCount(chunkName, cFID);
								totBlockCount = mySQL.GetTotalBlockCount(chunkName, cFID);
								log4j.info("Deleted block count " + delBlockCount + " and total block count " + totBlockCount + " for vacuum interrupted cFID::" + cFID);
								
								// The chunk is added only when both counts are non-zero; a chunk
								// with every block deleted is still added and later marked status
								// -1.
								if (delBlockCount != 0 && totBlockCount != 0)
								{
									chunkFileList.add(cFID);
									log4j.info("Vacuum Interrupted Chunk File has been added to Chunk List:cFID:" + cFID);
								}
								else
								{
									log4j.info("There are no entries for the chunk file in either BLOCK_SEEK_POS or MERGED_CHUNK_DETAILS, this chunk might belongs to another disk cFID:" + cFID);
								}
								System.out.println("Backupdb_type Mongooo Endddd=============:::" + Backupdb_type);
							}
						}
						System.out.println("Backupdb_type Mysqllll=============:::" + Backupdb_type);
					}

					// Adds the time since stm to the grouping total shown in the summary.
					long etm = System.currentTimeMillis();
					grpQueryTime+=etm-stm;
					//Iterate for each Distinct CFIDRE

					log4j.info("<STAGE-4> Started Processing the table Name  " + cName + " Chunk files to vacuum :: " + chunkFileList.size() + ":Vacuum Allowable Chunks Size:" + cFIDnPath.size());
					System.out.println("Started Processing the table Name  " + cName + " Chunk files to vacuum :: " + chunkFileList.size() + ":Vacuum Allowable Chunks Size:" + cFIDnPath.size());

					if(chunkFileList.size()>0)
					{
						for(Integer cFID: chunkFileList)
						{
							log4j.info("cFID :"+cFID+" is having Deleted/InValid blocks" );
							// Chunk IDs missing from the valid map are skipped with a note.
							if(cFIDnPath.containsKey(cFID))
							{
								String chunkName = cFIDnPath.get(cFID);
								// Two File objects for the same path let renameTo test whether the
								// file can be renamed onto itself.
								File file = new File(chunkName);


								File sameFileName = new File(chunkName);

								try
								{
									// The chunk path must lie in the repository, have an allowed
									// extension and contain no special characters; if any check
									// fails, continue moves to the next chunk.
									String l_strBackupRepoName = mySQL.GetObjectRepositoryName (repoID);

									boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkName, repoID, log4j, l_strBackupRepoName);
									boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkName, log4j);
									boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkName, log4j);
									log4j.info("repoPathCheck:::" + repoPathCheck + "extensionCheck:::" + extensionCheck + "splCharsCheck::" + splCharsCheck);
									if (repoPathCheck == false || extensionCheck == false || splCharsCheck == true) 
									{
										log4j.error("Error during path traversal check for chunkFile so skipping the vacuum process for chunk:::::: " + chunkName);
										continue;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// The self-rename acts as the handle check for local files;
								// object-storage and S3 chunks skip it because they are downloaded
								// first.
								if (file.renameTo(sameFileName) || s3Enabled == 1 || m_isObjectStorage) 
								{
									String mongoIDs = dbName;
									int status = 0;

									// A chunk status of 6 or 3 is reset to 0 in the database and
									// locally before this vacuum.
									status = mySQL.GetVacuumStatus(cFID);
									if (status == 6 || status == 3)
									{
										mySQL.UpdateStatus(cFID,0);	
										status = 0;
									}


									System.out.println("cFID "+ cFID + " is eligible for the vaccum:vacOccured:"+vacOccured);
									log4j.info("cFID "+ cFID + " is eligible for the vaccum:vacOccured:"+vacOccured);
									
									// Once set, the session summary is logged at the end.
									if(vacOccured==false)
										vacOccured=true;

									boolean downloadStatus = false;
									
									
									if ( s3Enabled == 1 || m_isObjectStorage )
									{
										// A one-element array lets the download helper return the
										// local download path, which then replaces chunkName.
										String chunkFileNameAsReference[]= {chunkName};
										downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference,objStorageWrapperObj,cFID);
										chunkName = chunkFileNameAsReference[0];
									}

								
									File chunkFile = new File (chunkName);

									boolean validBlocksExists = false;
									
									// When every block is deleted, status -1 tells the upload
									// helper to delete the chunk's objects instead of uploading
									// them.
									validBlocksExists = CheckForValidBlockExistence (chunkName,cFID);
									if (validBlocksExists == false)
									{
										status = -1;
									}
									
									log4j.info ("chunk file exist status:chunkName:" + chunkName + " : " + chunkFile.exists() + ": cName::" + cName);
									// The chunk extension must match the table: .sgcf for
									// block_seek_pos, .bdm for backup_directories_chunk_details,
									// .fbm for full_backup_chunk_details; any other pairing is
									// logged as invalid.
									if (chunkFile.exists() && (  ( chunkName.contains(".sgcf") && cName.contains("block_seek_pos")) || 
										( chunkName.contains(".bdm") && cName.contains("backup_directories_chunk_details")) || 
										( chunkName.contains(".fbm") && cName.contains("full_backup_chunk_details"))) ) 
									{
										log4j.info("chunk vacuum status :" + status + ":before vacuum size of chunk file(" + cFID + "):" + (int)chunkFile.length() + ":mongoIDs:" + mongoIDs);
										// The chunk's length, ID, path, status, database name,
										// sub-level and layout flags are loaded into the shared
										// VacuumChunk before DoVacuum.
										chunkToVacuum.Initialize (0,(int)chunkFile.length(),cFID,chunkName,status,mongoIDs,subLevelName,DBShardingOnChunkFileAndData,isHostLevelDB);
										chunkToVacuum.SetIsObjectRepo (m_isObjectStorage);
										
										try 
										{
											
											log4j.info("<STAGE-5> DoVacuum started for cFID :"+cFID);	
											System.out.println("DoVacuum started for cFID"+cFID);
											chunkToVacuum.DoVacuum(chunkFile);
										} 
										catch (IllegalArgumentException e)
										{
											System.out.println("Vacuum for Chunk " + cFID + "Failed : IllegalArgumentException : due to ::" + e.getMessage());
											log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK " + cFID + " : IllegalArgumentException due to error :" + e.getMessage());
											
											chunkToVacuum.CloseFlatFile ();
											chunkToVacuum.Finalize();
											e.printStackTrace();

										}
										catch (Exception e) 
										{
											System.out.println("Vacuum for Chunk " + cFID + "Failed, due to error :: " + e.getMessage());
											log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK " + cFID + " : due to error :" + e.getMessage());
											
											chunkToVacuum.CloseFlatFile ();
											chunkToVacuum.Finalize();
											e.printStackTrace();
										}
									}
									else
									{
										if(chunkFile.exists()==false)
										{
											log4j.info("<NOTE> The chunk File Does not Exist :" + chunkName);
											System.out.println("The chunk File Does not Exist :" + chunkName);
										}
										else
										{
											log4j.info("<NOTE> The chunk File is invalid :" + chunkName  + "::" + cName);
											System.out.println("The chunk File is invalid :" + chunkName + "::" + cName);
										}

									}
									// Upload or delete runs only when the chunk file was available
									// locally or downloaded; this run sets no expiration, so 0 is
									// passed.
									if(downloadStatus && (s3Enabled == 1 || m_isObjectStorage))
									{
										UploadAndDeleteDependantFilesForChunk(chunkName,objStorageWrapperObj,status,0,cFID);	
									}
								} 
								else 
								{
									System.out.println("file handle is opened :" + chunkName);
									log4j.info("file handle check has been failed : " + chunkName);
								}

							}
							else
							{
								log4j.info("<NOTE> This chunk file id " +cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
								System.out.println("This chunk file id " +cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
							}

						}

					}
					else
					{
						log4j.info("<NOTE> Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
						System.out.println("Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
					}

					// Only these plugin types update disk sizes after each pass.
					if(pluginType == 12  || pluginType == 14 || pluginType == 16  )
					{
						long l_lDiskCompSize = chunkToVacuum.GetDiskCompressedSize();
						
						if(l_lDiskCompSize > 0)
						{
							if(l_mDirectoryDetails.size()>0)
							{
							// Original size is total blocks times 512 KiB; for 10 blocks, 10 ×
							// 524288 = 5,242,880 bytes.
							long l_lOriginalSize = mySQL.GetTotalBlockCountForDB() * (512 * 1024);
							log4j.info("<DiskInfo>STAGE-3:original size of After Vacuum::DiskName:"+subLevelName+":OriSize:"+l_lOriginalSize);
							
							chunkToVacuum.ProcessDiskLevelSizeUpdate (backupGroupID,backupType,pluginType,subLevelName,l_lOriginalSize,l_mDirectoryDetails);
							}
							else
							{
								log4j.error("<DiskInfo>STAGE-3::Unable to update Size.Debug Needed.");
							}
						}
						else
						{
							log4j.info("<DiskInfo>STAGE-3:Skipping DiskSize Update.");
						}
						// Reset so the next sub-level's size is not added to this one.
						chunkToVacuum.ResetDiskCompressedSize();
					}
					i++;
				}while (i < bkpSubLevelNames.size());
			} catch (Exception ex) {
				
				String error="Exception thrown while doing vacuum :error:" + ex.getMessage();
				log4j.error("<FAILURE> " + error);
				System.out.println(error);
				ex.printStackTrace();
			}

		}
		// Closed only after every table, since each pass uses this wrapper and the upload wrapper.
		mySQL.Finalize();
		if (objStorageWrapperObj != null)
			objStorageWrapperObj.FinalizeUpload();
		log4j.info("<STAGE-6> Finished processing Vacuum for all block related tables :"+collSet.size());
		if(dbType == 1 ||  Backupdb_type ==2)
			mongoDB.Finalize();


		
		System.out.println("deletedchunkssize::" + deletedchunks.size());

		if (deletedchunks.size() > 0) {
			try {

				// index pairs each chunk name with the block count at the same position in
				// deletedBlockArray.
				int index=0;
				for(String delfileName : deletedchunks) {
					log4j.info("<NOTE> Entirely Deleted chunk file name :" + delfileName + ": Deleted block count :" + deletedBlockArray.get(index));
					index++;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// Memory is read after a collection request and reported in MB, with integer division, in
		// the summary.
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		long allocatedMemory = runtime.totalMemory() / (1024 * 1024);

		long et = System.currentTimeMillis();

		// The summary is written only when at least one chunk reached the vacuum step.
		if(vacOccured)
			log4j.info("SESSION END, SESSION ID ="  + sessionID + " Total Time Taken =" + (et - st) + "ms,Mongo Query Time=" + chunkToVacuum.queryTime + "ms,File Write Time =" + chunkToVacuum.writeTime + "ms,Mongo Bulk update Time =" + chunkToVacuum.updateTime + 
		"ms,Mongo Delete Time =" + chunkToVacuum.delTime + "ms,Aggregate Grop Query time=" + grpQueryTime + "ms,JVM Memory After Vacuum =" + allocatedMemory + "MB. Additional times Flat file creation :"+
		chunkToVacuum.updateTime+" : Read time :"+chunkToVacuum.processtime1+": ProcessUniqueBlocks :"+chunkToVacuum.processtime2+": Mysql update :"+chunkToVacuum.processtime3+": WriteAndFinalize :"+
		chunkToVacuum.processtime4+": SeriAndDeseri :"+chunkToVacuum.processtime5+": MysqlQuery :"+chunkToVacuum.processtime6+": vacumreadytime :"+chunkToVacuum.vacumreadytime+": flatupdatetime :"+chunkToVacuum.flatupdatetime+
		": mongodeltime :"+chunkToVacuum.mongodeltime+": total read count:"+chunkToVacuum.totalReadCount+": total read bytes:"+chunkToVacuum.totalReadBytes+": total write count:"+chunkToVacuum.totalWriteCount+": total written bytes:"+chunkToVacuum.totalWrittenBytes);


		// VacuumChunk is released last, after its counters have been logged.
		chunkToVacuum.GlobalFinalize();

	}

	// Compares the full backups recorded in the database with those in object storage, for each repository and backup
	public void CheckFullBackupCount()
	{
		// Logs go to the VacuumLogger logger, not log4j.
		Logger s3DbLog = VacuumLogger.GetLoggerUtilObject();
		
		// This wrapper only lists repositories and is closed before the per-repository loop.
		MySQLWrapper repoSQL = new MySQLWrapper();
		repoSQL.SetLoggerObject(s3DbLog);
		repoSQL.Initialize(mySQLDBName, minDelPer);
		TreeMap<Integer,String> repoDetails = repoSQL.GetAllRepoDetails();
		repoSQL.Finalize();
		
		s3DbLog.info("Comparing full backups of " + repoDetails.size() + " repositories::clusterName::" + clusterName);
		
		for (Map.Entry<Integer,String> repo : repoDetails.entrySet())
		{
			int l_repoID = repo.getKey();
			// Backslashes become slashes so lastIndexOf finds the last folder; "D:\data\repo1"
			// becomes "D:/data/repo1" and adds "/repo1" to the prefix.
			String repoBackupPath = repo.getValue().replace("\\", "/");
			
			// A fresh wrapper per repository carries that repository's ID and is finalized on both
			// the skip and the normal path.
			MySQLWrapper shardSQL = new MySQLWrapper();
			shardSQL.SetRepoID(l_repoID);
			shardSQL.SetLoggerObject(s3DbLog);
			shardSQL.Initialize(mySQLDBName, minDelPer);
			
			int repoType = shardSQL.GetBackupRepositoryType(l_repoID);
			if (!ObjectStorageWrapper.IsObjectStorageRepo(repoType))
			{
				s3DbLog.info("RepoID::" + l_repoID + "::is not an object storage repository::repoType::" + repoType);
				shardSQL.Finalize();
				continue;
			}
			
			int l_globalRepoID = shardSQL.GetGlobalRepoIDFromRepoID(l_repoID);
			MySQLWrapper.CloudCredentials cloudCred = shardSQL.GetCloudCredentials(l_globalRepoID);
			// The wrapper is built as in the object-storage branch of DoVacuum, with proxy and
			// endpoint access method but without the tier or immutability settings.
			ObjectStorageWrapper wrapperObj = new ObjectStorageWrapper(l_globalRepoID, cloudCred.accessKey, cloudCred.secretKey, cloudCred.bucketName, cloudCred.endPoint, cloudCred.region, cloudCred.useSSL, false);
			MySQLWrapper.PartnerProxyDetails proxyDetails = shardSQL.GetPartnerProxyDetails();
			wrapperObj.SetWebProxyDetails(proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType, proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
			wrapperObj.SetEndPointAccessMethod(cloudCred.m_iEndPointAccessMethod);
			wrapperObj.SetRepositoryType(repoType, false);
			
			TreeMap<String,String> backupAndClientMap = shardSQL.GetBackupAndClientNameUsingRepoID(l_repoID);
			for (Map.Entry<String,String> backup : backupAndClientMap.entrySet())
			{
				String backupName = backup.getKey();
				String clientName = backup.getValue();
				// Example: clusterName "cl", path ".../repo1", client "c1", backup "b1" gives the
				// prefix "cl/repo1/c1/b1/".
				String prefix = clusterName + repoBackupPath.substring(repoBackupPath.lastIndexOf("/")) + "/" + clientName + "/" + backupName + "/";
				
				ArrayList<String> dbFullBackups = new ArrayList<String>();
				// Only the last path component of each recorded directory is kept so it can match
				// the folder names taken from object keys.
				for (String dirName : shardSQL.GetFullBackupCountForRepoIds(l_repoID, clientName, backupName))
				{
					dbFullBackups.add(new File(dirName).getName());
				}
				
				ArrayList<String> storageFullBackups = new ArrayList<String>();
				String[] objectList = wrapperObj.ListFilesUsingPrefix(prefix, "", "", 1000, 0);
				for (int iter = 0; objectList != null && iter < objectList.length; ++iter)
				{
					// First segment after the prefix; "cl/repo1/c1/b1/full_3/x.sgcf" gives
					// "full_3".
					String fullBackupDir = objectList[iter].substring(prefix.length()).split("/")[0];
					// A segment counts only when more text follows it, so an object lying directly
					// under the prefix is not taken as a folder; contains prevents duplicates.
					if (objectList[iter].length() > prefix.length() + fullBackupDir.length() && !storageFullBackups.contains(fullBackupDir))
					{
						storageFullBackups.add(fullBackupDir);
					}
				}
				
				s3DbLog.info("RepoID::" + l_repoID + "::client::" + clientName + "::backup::" + backupName + "::prefix::" + prefix + "::full backups in DB::" + dbFullBackups.size() + "::in ObjectStorage::" + storageFullBackups.size());
				// Each database folder is reported as a match or as missing from object storage.
				for (String fullBackupDir : dbFullBackups)
				{
					if (storageFullBackups.contains(fullBackupDir))
						s3DbLog.info("MATCH::RepoID::" + l_repoID + "::backup::" + backupName + "::full backup::" + fullBackupDir + "::present in DB and ObjectStorage");
					else
						s3DbLog.error("MISMATCH::RepoID::" + l_repoID + "::backup::" + backupName + "::full backup::" + fullBackupDir + "::present in DB but missing in ObjectStorage");
				}
				// The reverse pass reports folders that exist only in object storage.
				for (String fullBackupDir : storageFullBackups)
				{
					if (!dbFullBackups.contains(fullBackupDir))
						s3DbLog.error("MISMATCH::RepoID::" + l_repoID + "::backup::" + backupName + "::full backup::" + fullBackupDir + "::present in ObjectStorage but missing in DB");
				}
			}
			shardSQL.Finalize();
		}
	}
	
	/**
	 * Reads only the database name and cluster name, which CheckFullBackupCount needs, so it must
	 * run before that method; unlike the full parse, the cluster name is read whatever the Enabled
	 * value.
	 */
	public void ParseXmlForS3DbCheck()
	{

		try {
			File xmlConfFile = new File ("conf/SGConfiguration.conf");
			
			/*Time to parse xml*/
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				mySQLDBName = dbEle.getAttribute("DatabaseName");
			}
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if (dbEle != null) { 
				clusterName  = dbEle.getAttribute("ClusterName");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns false only when deleted blocks exist and their count equals the total, meaning the
	 * whole chunk can go; 5 of 5 gives false, 3 of 5 or 0 deleted gives true. Only dbType 1
	 * queries MongoDB here.
	 */
	public boolean CheckForValidBlockExistence(String chunkName,Integer cFID)
	{

		long delBlockCount=0;
		long totBlockCount=0;
		
		if(dbType == 1)
		{
			delBlockCount = mongoDB.GetDeletedBlockCount(chunkName,cFID);
			totBlockCount = mongoDB.GetTotalBlockCount(chunkName,cFID);
		}
		else
		{
			delBlockCount = mySQL.GetDeletedBlockCount(chunkName,cFID);
			totBlockCount = mySQL.GetTotalBlockCount(chunkName,cFID);
		}
		
		log4j.info("Deleted block count " + delBlockCount + " and total block count " + totBlockCount + "::cFID::" +cFID );
				
		if( delBlockCount!=0)
		{
			if (delBlockCount==totBlockCount)
			{

				log4j.info("Deleted block count " + delBlockCount + " and total block count " + totBlockCount + " are equal for cFID:" +cFID + ": so, can delete the entire chunk file"  );
								
				return false;
			}
			else{
				log4j.info("cFID:"+cFID+":Deleted block count " + delBlockCount + " and total block count " + totBlockCount);
			}
		}
		else
		{
			log4j.info("There are no deleted blocks present for cFID:" + cFID + ": so proceeding for normal vacuum process");
		}
		
		return true;
	}
	/**
	 * Turns a local chunk path into an object key by replacing the first matching repository root
	 * with the cluster name or store grid ID. Root "/data/repo", chunk "/data/repo/c1/x.sgcf" and
	 * ID "SG1" give "SG1/c1/x.sgcf"; with no match the key is "".
	 */
	public String GetS3ChunkFileName (String chunkName)
	{
		String s3LocalCache = "";
		String s3FileKey = "";
		
		// Needs repoPathList, which only the object-storage branches load.
		int repoPathCount = repoPathList.size();
		System.out.println("VacuumThread.repoPathList.size() = " + repoPathCount);
		Iterator <String> iter = repoPathList.iterator();
		while (iter.hasNext()){
			s3LocalCache=iter.next();
			System.out.println("VacuumThread.repoPathList.get(iter)=" + s3LocalCache);
			// The first root that is a prefix of the path wins, so list order decides when roots
			// overlap.
			if (chunkName.startsWith(s3LocalCache)){
				if(isClusterEnabled == 1){
					s3FileKey = clusterName;
				}
				else
				{
					s3FileKey = storeGridID;
				}
				s3FileKey = s3FileKey.concat(chunkName.substring(s3LocalCache.length(),chunkName.length()));	
				break;
			}
		}
		return s3FileKey;
	}
	
	/**
	 * Replaces everything from the first ".sgcf" with ".blkinfo"; "/a/x.sgcf" gives
	 * "/a/x.blkinfo", and a name without ".sgcf" gives "".
	 */
	public String GetBlockInfoFileNameFromChunkFileName (String chunkFileName)
	{
		String blockInfoFileName = "";
		
		int posOfSGCF = chunkFileName.indexOf(".sgcf");
		if (posOfSGCF != -1)
			blockInfoFileName = chunkFileName.substring(0,posOfSGCF).concat(".blkinfo");
		
		return blockInfoFileName;
	}

	/**
	 * Fetches the block-info file and then the chunk file unless they already exist locally.
	 * downloadStatus is reset each pass, so the return value reflects only the chunk file. On a
	 * successful chunk pass the caller's array receives the local download path.
	 */
	public boolean DownloadDependantFilesForChunk (String [] chunkNameAsReference , ObjectStorageWrapper wrapperObj, long cFID)
	{
		boolean downloadStatus = false;
		
		for (int iter = 0;iter < NO_OF_DEPENDENT_FILE_FOR_CHUNK;++iter)
		{
			String chunkNameToDownload = "";
			downloadStatus = false;
			
			if ( iter == BLOCK_INFO_FILE )
				chunkNameToDownload = GetBlockInfoFileNameFromChunkFileName (chunkNameAsReference[0]);
			else if ( iter == CHUNK_FILE )
				chunkNameToDownload = chunkNameAsReference[0];

			// Sets s3ChunkName and s3DownloadPath, which the rest of this pass reads.
			S3ChunkFileNameConstruction(chunkNameToDownload);
			
			File downloadfile = new File(s3DownloadPath);
			
			log4j.info("s3DownloadPath:" + s3DownloadPath + ":is chunk file exists in local Upload cache" + downloadfile.exists());

			// Error Structure for obtaining the response from software
			ErrorDetails errDetails[] = {new ErrorDetails()};

			// A file already on local disk counts as downloaded without contacting the store.
			if (downloadfile.exists() == false)
			{
				System.out.println("RepoType::" + wrapperObj.m_repoType);
				
				if (wrapperObj.IsFileExistsInObjectStorage (s3ChunkName, errDetails[0]))
				{
					log4j.info("s3ChunkName::" + s3ChunkName + "::is available in ObjectStorage..So going to download the file");
					boolean extensionCheckForS3DownloadPath = SecurityCheckUtil.IsValidFileExtension(s3DownloadPath, log4j);
					boolean extensionCheckForS3ChunkName = SecurityCheckUtil.IsValidFileExtension(s3ChunkName, log4j);
					// The download goes ahead only when both the local path and the object key
					// have allowed extensions.
					if (extensionCheckForS3DownloadPath == true && extensionCheckForS3ChunkName == true)
					 {
						downloadStatus = wrapperObj.DownloadFileToObjStorage(s3DownloadPath, s3ChunkName, errDetails);
						log4j.info("ObjectStorage download status:" + downloadStatus);
					 }
					 else
					 {
						 log4j.info("Chunk file extension seems to be not valid. So, skipping download:" + s3DownloadPath);
					 }
					
					if (downloadStatus == false)
					{
						log4j.error("Chunk file download failed from ObjectStorage:" + s3ChunkName);
						log4j.info("Error faced :" + errDetails[0].errorMessage+ "::ErrorCode::" + errDetails[0].errorCode);

						// When immutability is on, a failed download sets the chunk's immutability
						// task status to 4.
						if (m_isImmutabilityEnabled == true)
						{
							boolean updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile (cFID,4);
							log4j.info ("UpdateStatus of immutabilityStatus 4::" + updateStatus);
						}
						
					}
					else if ( iter == CHUNK_FILE)
					{
						// Only the chunk pass changes the caller's path, so the block-info pass
						// above derives its name from the original path.
						chunkNameAsReference[0] = s3DownloadPath;
					}
				}
				else
				{
					log4j.error("Chunk file doesnot exist in S3:" + s3ChunkName);
					log4j.info("Error faced :" + errDetails[0].errorMessage+ "::ErrorCode::" + errDetails[0].errorCode);

					if (m_isImmutabilityEnabled == true)
					{
						boolean updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile (cFID,4);
						log4j.info ("UpdateStatus of immutabilityStatus 4::" + updateStatus);
					}
				}
			}
			else
			{
				downloadStatus = true;
				if ( iter == CHUNK_FILE )
				{
					chunkNameAsReference[0] = s3DownloadPath;
				}
			}
		}
		return downloadStatus;
	}
	
	/**
	 * Fills s3ChunkName and s3DownloadPath. In S3 mode a path under the upload cache loses that
	 * prefix; "/up/c/x.sgcf" with upload cache "/up" and download cache "/dl" gives key "c/x.sgcf"
	 * and local path "/dl/c/x.sgcf". Other paths take their key from GetS3ChunkFileName and keep
	 * their local path.
	 */
	public void S3ChunkFileNameConstruction(String chunkFileName)
	{
		if(s3Enabled == 1)
		{
			log4j.info("Going to check if the chunkName starts with upload cache");

			 if(chunkFileName.startsWith(uploadCache))
			 {
				 log4j.info("the chunkName starts with upload cache::true");
				// The +1 skips the separator after the cache root, and a second leading slash is
				// stripped below.
				s3ChunkName = chunkFileName.substring(uploadCache.length()+1);
				if(s3ChunkName.startsWith("/"))
					s3ChunkName = s3ChunkName.substring(1);
				
				if (downloadCache.length()>0)
				{
					s3DownloadPath = downloadCache+"/"+s3ChunkName;
				}
				else
				{
										
					s3DownloadPath = chunkFileName;
				}
			}
			else
			{
				s3ChunkName = GetS3ChunkFileName (chunkFileName);
				s3DownloadPath = chunkFileName;
			}	
		}
		else
		{
			log4j.info("the chunkName not starts with upload cache.. So matching with repoPathList");

			s3ChunkName = GetS3ChunkFileName (chunkFileName);
			
			log4j.info("the s3chunkName::" + s3ChunkName);

			s3DownloadPath = chunkFileName;
		}
			
	}

	/**
	 * For the block-info file and then the chunk file, either deletes both objects when status is
	 * -1, or uploads each local file not yet recorded in the cloud upload master and removes the
	 * local copy after a successful upload. Failed uploads on immutable repositories are queued in
	 * the upload master instead.
	 */
	public void UploadAndDeleteDependantFilesForChunk(String chunkName, ObjectStorageWrapper wrapperObj, int status, long expirationTimeToSet,long chunkFileID)
	{
		for (int iter = 0;iter < NO_OF_DEPENDENT_FILE_FOR_CHUNK;++iter)
		{
			String chunkNameToUpload = "";
			String s3ChunkNameToUpload = "";
			
			if ( iter == BLOCK_INFO_FILE )
			{
				chunkNameToUpload = GetBlockInfoFileNameFromChunkFileName (chunkName);
				// The object key is derived from s3ChunkName, so the chunk key set during the
				// download step must still be in place.
				s3ChunkNameToUpload = GetBlockInfoFileNameFromChunkFileName (s3ChunkName);
			}
			else if ( iter == CHUNK_FILE )
			{ 
				chunkNameToUpload = chunkName;
				s3ChunkNameToUpload = s3ChunkName;
			}
			
			File chunkFileToUpload = new File (chunkNameToUpload); 
			ErrorDetails errDetails [] = {new ErrorDetails ()};
			
			if (status == -1)
			{
				boolean ret = wrapperObj.DeleteObjectAndReturnStatus(s3ChunkNameToUpload,errDetails[0]);
				if (ret)
				{
					log4j.info("Chunk file :" + s3ChunkNameToUpload + " sucessfully deleted from ObjectStorage");
					System.out.println("Chunk file :" + s3ChunkNameToUpload + " sucessfully deleted from ObjectStorage");
				}
				else
				{
					log4j.info("Chunk file :" + s3ChunkNameToUpload + "Failed in deleted from objectStorage");
					log4j.info("Error faced :" + errDetails[0].errorMessage+ "::ErrorCode::" + errDetails[0].errorCode);
					System.out.println("Chunk file :" + s3ChunkNameToUpload + "Failed in deleted from objectStorage");
				}
			}
			else
			{
				int globalRepoID =  wrapperObj.m_globalRepoID;
				log4j.info("globalRepoID::" + globalRepoID);
				
				// A file already listed in the cloud upload master is left for that queue and not
				// uploaded here.
				boolean isEntryExists = mySQL.IsFileExistsInCloudFileMaster(s3ChunkNameToUpload, globalRepoID);

				if (isEntryExists == false)
				{
					log4j.info("Entry not exists in clouduploadfilemaster::"+chunkNameToUpload+"::So, uploading here");
					
					boolean ret = wrapperObj.UploadFileToObjStorage(chunkNameToUpload, s3ChunkNameToUpload, expirationTimeToSet,errDetails);

					if(ret)
					{
						boolean delstatus;
						try 
						{
							String l_strBackupRepoName = mySQL.GetObjectRepositoryName (repoID);

							// The checks run on the chunk path even in the block-info pass, where
							// the file being deleted is the .blkinfo file.
							boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkName, repoID, log4j, l_strBackupRepoName);
							boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkName, log4j);
							boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkName, log4j);
							if (repoPathCheck == false || extensionCheck == false || splCharsCheck == true) {
								// The thrown IOException is caught below, so the local file is
								// kept and only the error is logged.
								throw new IOException(" Error during path traversal check for chunkFile so skipping the vacuum process for chunk:::::: " + chunkName);
							}
							else
							{
								delstatus = chunkFileToUpload.delete ();
								log4j.info ("chunkName :" + chunkNameToUpload + " sucessfully uploaded to ObjectStorage :" + delstatus + ":chunkFile.exists():" + chunkFileToUpload.exists ());
								System.out.println("chunkName :" + chunkNameToUpload + " sucessfully uploaded to ObjectStorage :" + delstatus + ":chunkFile.exists():" + chunkFileToUpload.exists ());
								
								// The immutability task status is cleared to 0 only in the chunk
								// pass, once that file is uploaded.
								if ( m_isImmutabilityEnabled == true && iter == 1)
								{
									mySQL.UpdateImmutabilityTaskStatusOnChunkFile (chunkFileID,0);
									log4j.info ("UpdateStatus of immutabilityStatus 0 since Uploaded successfully::" + chunkFileID );
								}
							}
						} catch (IOException e) {
							System.out.println("<UploadAndDeleteDependantFilesForChunk> Error during path traversal check:" + e.getMessage());
							log4j.error("<UploadAndDeleteDependantFilesForChunk> Error during path traversal check:" + e.getMessage());
						}
						
					}
					else
					{
						log4j.info("chunkName :" + chunkNameToUpload + " Failed in uploading to ObjectStorage");
						System.out.println("chunkName :" + chunkNameToUpload + " Failed in uploading to ObjectStorage");
						log4j.info("Error faced :" + errDetails[0].errorMessage+ "::ErrorCode::" + errDetails[0].errorCode);
	
						if (m_isImmutabilityEnabled == true)
						{
							// The file length comes from File.length, which gives 0 for a missing
							// file.
							int insertOrUpdateStatus = mySQL.InsertOrUpdateCloudUploadFileMaster (m_clusterID,m_subDomainID, storeGridID, chunkNameToUpload, s3ChunkNameToUpload, new File(chunkNameToUpload).length(), backupGroupID, globalRepoID, 0, expirationTimeToSet, 1);
							
							log4j.info ("Insert Status for filename::" + chunkNameToUpload + "::" + insertOrUpdateStatus);
							if ( insertOrUpdateStatus > 0 && iter == 1 )
							{
								boolean updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile (chunkFileID,0);
								log4j.info ("UpdateStatus of immutabilityStatus 0 since queued for Upload::" + chunkFileID + "::"+ updateStatus);
							}
						}
					}
				}
				else
				{
					log4j.info("Entry exists in clouduploadfilemaster::"+chunkNameToUpload+"::So, not uploading here");
				}
	
			}
		}
	}
	
	/**
	 * Adds nDays to now and writes the start and end of that local calendar day, in epoch seconds,
	 * into the one-element arrays; the returned value is in milliseconds. With nDays 1 the end is
	 * 23:59:59.999999999 tomorrow, which getEpochSecond truncates to 23:59:59.
	 */
	public long GetStartTimeAndEndTimeByAddingNdaysToCurrentTime (int nDays, long[] startTime, long[] endTime)
	{
		long addedTime = 0;
		
		Date currDate = new Date();
		  
		addedTime = GetTimeByAddingNdays (nDays,currDate.getTime());
		
		Date plusOneDay = new Date(addedTime);
		LocalDateTime localDateTime = LocalDateTime.ofInstant(plusOneDay.toInstant(), ZoneId.systemDefault());
 
        // LocalTime.MIN and MAX give midnight and the last nanosecond of the same date; atZone
        // applies the system zone's offset for that date.
        LocalDateTime startOfDay = localDateTime.with(LocalTime.MIN);
        LocalDateTime endOfDay = localDateTime.with(LocalTime.MAX);
        
        startTime[0] = startOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
        System.out.println("Start of the day::" + startOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond());
        
        endTime[0] = endOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
        System.out.println("End of the day::" + endOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond());
	    
        return addedTime;
	}

	/**
	 * Adds nDays × 86,400,000 ms to the given time; 2 days add 172,800,000, and a negative count
	 * subtracts.
	 */
	public long GetTimeByAddingNdays (int nDays, long timeToAddNdays)
	{
		long addedTime = 0;
		
		addedTime = timeToAddNdays + TimeUnit.DAYS.toMillis(nDays);
		
		System.out.println ("After " + nDays + " day TIme::" + addedTime);
		
		return addedTime;
	}

	/* Start of chunk level VACUUM */
	
	public void DoVacuumForEachFile(int repoID,int chunkFileId,String chunkName, int backupGroupID, String clientName,
			String backupName, int pluginType, long expirationTimeToSet) 
	{
		// Single-chunk form of DoVacuum: same setup, but credentials are found by backup group,
		// the plugin lists are shorter, the VM sub-level name selects the shard, eligibility comes
		// from IsChunkFileIdEligibleForVacuum, and the expiration time is passed on to the upload.
		ParseXMLGetDBNameAndMinDelPer();

		// The statics take the caller's values instead of being looked up, and later code reads
		// them.
		VacuumThread.backupGroupID = backupGroupID;
		VacuumThread.pluginType = pluginType;
		
		VacuumChunk chunkToVacuum = new VacuumChunk();
		long st = System.currentTimeMillis();
		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(repoID);
		mySQL.SetSubLevelName(m_strSubLevelName);
		mySQL.SetLoggerObject (log4j);
		mySQL.Initialize(mySQLDBName,minDelPer);
		
		ObjectStorageWrapper objStorageWrapperObj = null;
		int repoType = mySQL.GetBackupRepositoryType (repoID);
		
		m_isObjectStorage = ObjectStorageWrapper.IsObjectStorageRepo (repoType);
		boolean isS3BackupEnabled = false;
		
		log4j.info("<STAGE-1> RepoDetails RepoID::" + repoID + "::repoType::" + repoType + "::m_isObjectStorage::" + m_isObjectStorage + "::s3Enabled::" + s3Enabled);
		
		System.out.println("RepoID::" + repoID + "::repoType::" + repoType + "::m_isObjectStorage::" + m_isObjectStorage + "::s3Enabled::" + s3Enabled);
		int replEnabledStatus = mySQL.GetReplicationEnabledStatus(repoID);

		if ( s3Enabled==1 || m_isObjectStorage )
		{
			int l_globalRepoID=mySQL.GetGlobalRepoIDFromRepoID (repoID);
			
			// Credentials are looked up by backup group rather than by global repository ID.
			MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentialsUsingBackupGroupId(backupGroupID);
			if ( s3Enabled == 1 )
			{
				objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID, accessKey, secretKey, bucketName, endPoint,"", true,false);
				isS3BackupEnabled = true;
			}
			else
			{
				MySQLWrapper.PartnerProxyDetails  proxyDetails = mySQL.GetPartnerProxyDetails ();
				
				objStorageWrapperObj = new ObjectStorageWrapper (l_globalRepoID, cloudCred.accessKey, cloudCred.secretKey, cloudCred.bucketName, cloudCred.endPoint, cloudCred.region, cloudCred.useSSL,false);
				objStorageWrapperObj.SetWebProxyDetails (proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType, proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
				objStorageWrapperObj.SetImmutabilityStatus (cloudCred.m_isImmutabilityEnabled);
				m_isImmutabilityEnabled = cloudCred.m_isImmutabilityEnabled;
			}
			objStorageWrapperObj.SetRepositoryType(repoType, isS3BackupEnabled);
			objStorageWrapperObj.SetObjectLockMode(cloudCred.m_objectLockMode);

			log4j.info("Going to initialize repoPathList");
			repoPathList = mySQL.GetConfiguredStorageRepoPaths ();
			log4j.info("Size of repoPathList::" + repoPathList.size());
		}
		int sessionID = mySQL.GETSessionID();
		System.out.println("After getting session id:" + sessionID);
		
		boolean vacOccured=false;
		boolean dedupeStatus = mySQL.GetVacuumStatus(repoID);
		
		log4j.info("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);
		System.out.println("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer+":dedupeStatus:"+dedupeStatus+":s3Enabled:"+s3Enabled);
		
		chunkToVacuum.GlobalInitialize(mySQLDBName,minDelPer, repoID, dedupeStatus,sessionID,dbType,log4j,m_strSubLevelName);
		
		// For local repositories the immutability setting comes from the global repository, and
		// the caller's expiration time is handed to VacuumChunk.
		if (m_isObjectStorage == false && s3Enabled != 1)
		{
			int Global_repoID=mySQL.GetGlobalRepoID (repoID);
			
			m_isImmutabilityEnabled = mySQL.IsImmutableStorageConfiguredForRepoID(Global_repoID);
			log4j.info("get maxExpirationTime .." + expirationTimeToSet);
			chunkToVacuum.getMaxExpirationTime(expirationTimeToSet);
		}
		
		int Backupdb_type=1;
		int backupType = mySQL.GetBackupType(backupGroupID);
		Backupdb_type = mySQL.GetCloudConnection(backupName,clientName);
		System.out.println("bckupName::" + backupName +"clientName::" +clientName +"Backupdb_type::" +Backupdb_type + "Plugin Type ::"+pluginType +" ::BackupType ::"+backupType );	

		if (pluginType == 12 || pluginType == 16 || pluginType == 14)
		{
			isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(repoID);
		}
		else if (pluginType == 47 || pluginType == 67 )
		{
			DBShardingOnChunkFileAndData = 1;
		}
		else if(pluginType == 0 && 
				( backupType == 0 
				|| backupType == 2
				|| backupType == 4
				) )
		{
			isHostLevelDB = 1;
		}
		
		// connect to db
		// execute query

		mySQL.SetSubLevelName(m_strVMSubLevelName);
		boolean subLevelDBCon=true;
		mySQL.CreateShardDBConnection(subLevelDBCon);
		if(DBShardingOnChunkFileAndData==1 || isHostLevelDB == 1)
		{
			boolean SharedDBCon=false;
			mySQL.CreateShardDBConnection(SharedDBCon);
		}

		Integer cFID = new Integer(chunkFileId);
		
		File file = new File(chunkName);

		File sameFileName = new File(chunkName);

		// Nothing is vacuumed when the chunk is not eligible, but the cleanup at the end still
		// runs.
		boolean IsCFIDValid = mySQL.IsChunkFileIdEligibleForVacuum (repoID,chunkFileId,replEnabledStatus);
		if (IsCFIDValid == true)
		{
			if (file.renameTo(sameFileName) || s3Enabled == 1 || m_isObjectStorage) 
			{
				// The block database name and the MongoDB wrapper are set up only once the chunk
				// has passed both checks.
				String dbName = mySQL.GetDBNameForBlock(backupGroupID);
				String mongoIDs = dbName;
				if(dbType == 1 || Backupdb_type ==2)
				{
					mongoDB = new MongoDBWrapper();
					mongoDB.Initialize();
					mongoDB.SetDBandCollectionName(dbName, "block_seek_pos");
				}
				int status = 0;
				status = mySQL.GetVacuumStatus(cFID);
					if (status == 6 || status == 3)
					{
						mySQL.UpdateStatus(cFID,0);	
						status = 0;
					}

					System.out.println("cFID "+ cFID + " is eligible for the vaccum:vacOccured:"+vacOccured);
					log4j.info("cFID "+ cFID + " is eligible for the vaccum:vacOccured:"+vacOccured);
					
					if(vacOccured==false)
						vacOccured=true;

					boolean downloadStatus = false;
					if ( s3Enabled == 1 || m_isObjectStorage )
					{
						String chunkFileNameAsReference[]= {chunkName};
						downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference,objStorageWrapperObj,cFID);
						chunkName = chunkFileNameAsReference[0];
					}

					
					File chunkFile = new File (chunkName);

					boolean validBlocksExists = false;
					
					validBlocksExists = CheckForValidBlockExistence (chunkName,cFID);
					if (validBlocksExists == false)
					{
						status = -1;
					}
					
					log4j.info ("chunk file exist status:chunkName:" + chunkName + " : " + chunkFile.exists());
					// Unlike DoVacuum, only existence is checked here; there is no
					// extension-to-table match.
					if (chunkFile.exists()) 
					{
						log4j.info("chunk vacuum status :" + status + ":before vacuum size of chunk file(" + cFID + "):" + (int)chunkFile.length() + ":mongoIDs:" + mongoIDs);
						
						chunkToVacuum.Initialize (0,(int)chunkFile.length(),cFID,chunkName,status,mongoIDs,m_strVMSubLevelName,DBShardingOnChunkFileAndData,isHostLevelDB);
						chunkToVacuum.SetIsObjectRepo(m_isObjectStorage);
						chunkToVacuum.SetIsImmutableRepo(m_isImmutabilityEnabled);
						
						try 
						{
							
							log4j.info("<STAGE-5> DoVacuum started for cFID :"+cFID);	
							System.out.println("DoVacuum started for cFID"+cFID);
							chunkToVacuum.DoVacuum(chunkFile);
						} 
						catch (IllegalArgumentException e)
						{
							System.out.println("Vacuum for Chunk " + cFID + "Failed : IllegalArgumentException : due to ::" + e.getMessage());
							log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK " + cFID + " : IllegalArgumentException due to error :" + e.getMessage());
							
							chunkToVacuum.CloseFlatFile ();
							chunkToVacuum.Finalize();
							e.printStackTrace();

						}
						catch (Exception e) 
						{
							System.out.println("Vacuum for Chunk " + cFID + "Failed, due to error :: " + e.getMessage());
							log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK " + cFID + " : due to error :" + e.getMessage());
							
							chunkToVacuum.CloseFlatFile ();
							chunkToVacuum.Finalize();
							e.printStackTrace();
						}
					}
					else
					{
						if(chunkFile.exists()==false)
						{
							log4j.info("<NOTE> The chunk File Does not Exist :" + chunkName);
							System.out.println("The chunk File Does not Exist :" + chunkName);
						}
						else
						{
							log4j.info("<NOTE> The chunk File is invalid :" + chunkName);
							System.out.println("The chunk File is invalid :" + chunkName);
						}
					}
					if(downloadStatus && (s3Enabled == 1 || m_isObjectStorage))
					{
						// The caller's expiration time goes to the upload, unlike the 0 used in
						// DoVacuum.
						UploadAndDeleteDependantFilesForChunk(chunkName,objStorageWrapperObj,status,expirationTimeToSet,cFID);	
					}

					// Local immutable repositories clear the chunk's immutability task status to 0
					// once vacuum is done.
					if(m_isObjectStorage==false) {
						if(m_isImmutabilityEnabled) {
							boolean updateFlag = mySQL.UpdateImmutabilityTaskStatusOnChunkFile(cFID,0);
							log4j.info("updateflag for UpdateImmutabilityTaskStatusOnChunkFile..." + updateFlag);
							
						}
					}

					if(dbType == 1 ||  Backupdb_type ==2)
						mongoDB.Finalize();
					
					System.gc();
					Runtime runtime = Runtime.getRuntime();
					long allocatedMemory = runtime.totalMemory() / (1024 * 1024);

					long et = System.currentTimeMillis();

					if(vacOccured)
						log4j.info("SESSION END, SESSION ID ="  + sessionID + " Total Time Taken =" + (et - st) + "ms,Mongo Query Time=" + chunkToVacuum.queryTime + "ms,File Write Time =" + chunkToVacuum.writeTime + "ms,Mongo Bulk update Time =" + chunkToVacuum.updateTime + 
					"ms,Mongo Delete Time =" + chunkToVacuum.delTime + "ms,Aggregate Grop Query time=" + grpQueryTime + "ms,JVM Memory After Vacuum =" + allocatedMemory + "MB. Additional times Flat file creation :"+
					chunkToVacuum.updateTime+" : Read time :"+chunkToVacuum.processtime1+": ProcessUniqueBlocks :"+chunkToVacuum.processtime2+": Mysql update :"+chunkToVacuum.processtime3+": WriteAndFinalize :"+
					chunkToVacuum.processtime4+": SeriAndDeseri :"+chunkToVacuum.processtime5+": MysqlQuery :"+chunkToVacuum.processtime6+": vacumreadytime :"+chunkToVacuum.vacumreadytime+": flatupdatetime :"+chunkToVacuum.flatupdatetime+
					": mongodeltime :"+chunkToVacuum.mongodeltime+": total read count:"+chunkToVacuum.totalReadCount+": total read bytes:"+chunkToVacuum.totalReadBytes+": total write count:"+chunkToVacuum.totalWriteCount+": total written bytes:"+chunkToVacuum.totalWrittenBytes);
			} 
			else 
			{
				System.out.println("file handle is opened :" + chunkName);
				log4j.info("file handle check has been failed : " + chunkName);
			}
		}

		// Runs on every path after the handle and eligibility checks, whether or not a chunk was
		// vacuumed.
		mySQL.Finalize();
		if (objStorageWrapperObj != null)
			objStorageWrapperObj.FinalizeUpload();
		chunkToVacuum.GlobalFinalize();
		
	}
	/**
	 * Uses its own short-lived wrapper with no sub-level set, independent of the mySQL field;
	 * mySQLDBName must already be parsed.
	 */
	public boolean UpdateImmutabilityTaskStatus(long a_lChunkFileID, int a_iImmutabilityTaskStatus)
	{
		boolean updateStatus = false;
		MySQLWrapper mySQL = new MySQLWrapper ();
		
		mySQL.SetRepoID(repoID);
		mySQL.SetLoggerObject (log4j);
		mySQL.Initialize(mySQLDBName,minDelPer);
		
		updateStatus =  mySQL.UpdateImmutabilityTaskStatusOnChunkFile(a_lChunkFileID,a_iImmutabilityTaskStatus);
		
		mySQL.Finalize();

		return updateStatus;
	}
	/* End of chunk level VACUUM */
	
}
