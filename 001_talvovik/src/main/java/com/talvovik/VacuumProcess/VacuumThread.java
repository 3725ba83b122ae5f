/*
 * Runs one vacuum pass over a repository's chunk files. It reads settings from an XML config,
 * opens a MySQL wrapper, and works out sharding flags from the plugin and backup type. For each
 * block table it collects the chunk file IDs that have deleted blocks, adds interrupted ones, and
 * hands each eligible chunk to VacuumChunk. For S3 or object-storage repositories, each chunk's
 * block info file and the chunk itself are fetched before the vacuum, then uploaded back or
 * deleted from storage afterwards. Fields set by the parse step and by DoVacuum (s3ChunkName,
 * s3DownloadPath, repoPathList, mongoDB) are read by the helper methods, so Initialize must run
 * before DoVacuum.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one run's configuration and connections; the static fields backupGroupID, repoPathList and
 * pluginType are shared by every instance and overwritten by each DoVacuum call.
 */
public class VacuumThread {

	/**
	 * Filled from the DatabaseName and MinDelPercentage attributes of the config file and passed
	 * to every MySQLWrapper.Initialize call, including the extra wrappers opened during upload.
	 */
	String mySQLDBName;
	int minDelPer;
	int repoID;
	/**
	 * Parsed from the UseODBC attribute; 1 sends block queries to MongoDB, and 2 together with a
	 * sharding flag enables the sub-level name lookup.
	 */
	int dbType;
	/**
	 * These three flags are each 0 or 1; Initialize resets them to 0 and DoVacuum sets at most one
	 * of them from the plugin and backup type.
	 */
	int isDiskLevelDB;
	int DBShardingOnChunkFileAndData;
	int isHostLevelDB;
	/**
	 * Running total in milliseconds, summed from the collection loop and printed in the session
	 * summary.
	 */
	long grpQueryTime;

	/**
	 * The keys and bucket come from S3Conf.xml and are read only when S3Backup Enabled is 1;
	 * clusterName is read only when Cluster Enabled is 1.
	 */
	String accessKey, secretKey, encSecretKey, bucketName, clusterName;
	/**
	 * s3ChunkName and s3DownloadPath are scratch outputs of S3ChunkFileNameConstruction,
	 * overwritten for each file, and read by both the download and the upload helpers.
	 */
	String uploadCache, downloadCache, s3ChunkName, s3DownloadPath, confLogPath;
	/**
	 * storeGridID comes from the StoreGrid element and becomes the object key prefix when
	 * clustering is off.
	 */
	String endPoint, storeGridID;
	/**
	 * Endpoint-level sub-level name; it is used for the sub-level lookup only when
	 * m_strVMSubLevelName is empty.
	 */
	String m_strSubLevelName;
	int s3Enabled;
	int isClusterEnabled;
	String m_strVMSubLevelName;

	public static int backupGroupID;
	/**
	 * Filled only for S3 or object-storage repositories; GetS3ChunkFileName matches chunk paths
	 * against these prefixes.
	 */
	public static ArrayList<String> repoPathList;
	Logger log4j;
	ResultSet rSet;
	Cursor cFIDAndBlockCounts;
	DBObject vacResult;
	/**
	 * Created in DoVacuum and finalized at its end; mongoDB is created only when dbType is 1 or
	 * the backup's connection type is 2.
	 */
	MySQLWrapper mySQL = null;
	MongoDBWrapper mongoDB = null;
	/**
	 * Index constants for the two-file loops: the block info file is handled first and the chunk
	 * file second, so any status left after the loop describes the chunk file.
	 */
	private static final int BLOCK_INFO_FILE = 0;
	private static final int CHUNK_FILE = 1;
	private static final int NO_OF_DEPENDENT_FILE_FOR_CHUNK = 2;
	/**
	 * Set from GetPluginID; the codes 12, 14, 16, 47, 67 and 0 select the storage layout and the
	 * tables that are vacuumed.
	 */
	public static int pluginType;
	/**
	 * Sets only the counters; Initialize must still be called to supply the repo, the sub-level
	 * names and the logger that DoVacuum uses.
	 */
	public VacuumThread() {

		grpQueryTime = 0;
		isClusterEnabled = 0;

		System.out.println("@@@@@@@@@@@@@@@@ Vacuum Started @@@@@@@@@@@@@@@@@@@@");
	}

	/**
	 * Resets the three sharding flags to 0 so a reused instance recomputes them in DoVacuum
	 * instead of keeping the previous run's layout.
	 */
	public void Initialize(int repID, String a_strSubLevelName, Logger log4j, String a_strVMSubLevelName) {

		this.repoID = repID;
		this.isDiskLevelDB = 0;
		this.DBShardingOnChunkFileAndData = 0;
		m_strSubLevelName = a_strSubLevelName;
		this.isHostLevelDB = 0;
		this.log4j = log4j;
		m_strVMSubLevelName = a_strVMSubLevelName;
	}

	/**
	 * Reads conf/SGConfiguration.conf relative to the working directory and takes the first
	 * element of each tag, skipping any tag that is absent. Any exception is printed and stops
	 * parsing, so every later field keeps its default. A missing numeric attribute counts here:
	 * getAttribute returns an empty string, and parseInt throws on it.
	 */
	public void ParseXMLGetDBNameAndMinDelPer() {

		try {

			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off external entity resolution and entity expansion, so the parse never pulls
			// in outside content.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			// item(0) returns null when the tag is absent, and the cast passes null through to the
			// null check.
			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);

			if (dbEle != null) {
				storeGridID = dbEle.getAttribute("ID");
				System.out.println("StoreGrid ID is " + storeGridID);
			}

			dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				mySQLDBName = dbEle.getAttribute("DatabaseName");
				String dbTypeStr = dbEle.getAttribute("UseODBC");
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
				System.out.println("$$$ Parsed logLoc "+confLogPath);
				// Hands the log path to VacuumLogger as soon as it is known.
				VacuumLogger.SetConfLogPath(confLogPath);
			}

			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);

			if (dbEle != null) {
				s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				// The second file is parsed only when S3 backup is on; with any other value the
				// credentials and cache paths stay null.
				if (s3Enabled == 1) {
					uploadCache = dbEle.getAttribute("UploadCache");
					downloadCache = dbEle.getAttribute("DownloadCache");
					File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
					DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactoryS3.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactoryS3.setExpandEntityReferences(false);
					DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
					Document docS3 = dBuilderS3.parse(xmlConfFileS3);
					dbEle = (Element) docS3.getElementsByTagName("S3Configuration").item(0);
					if (dbEle != null) {
						accessKey = dbEle.getAttribute("AccessKey");
						secretKey = dbEle.getAttribute("SecretKey");
						bucketName = dbEle.getAttribute("BucketName");
					}
				}
			}

			// dbEle is looked up again from the main document here, not from the S3 document it
			// held last.
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);

			if (dbEle != null) {
				isClusterEnabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if (isClusterEnabled == 1) {
					clusterName = dbEle.getAttribute("ClusterName");
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Runs the whole session. It parses the config, sets up the database and optional object
	 * storage, and rejects a bad group or block database early. It then walks each block table and
	 * each sub-level, vacuuming every chunk whose path is known, and finally logs timing totals
	 * and closes everything.
	 */
	public void DoVacuum() {

		// Must come first, because the database name and minimum delete percentage it fills are
		// passed to the wrapper below.
		ParseXMLGetDBNameAndMinDelPer();
		VacuumChunk chunkToVacuum = new VacuumChunk();
		long st = System.currentTimeMillis();
		// The repo ID, sub-level name and logger are set before Initialize, in the order the
		// wrapper is prepared here.
		mySQL = new MySQLWrapper();
		this.mySQL.SetRepoID(repoID);
		this.mySQL.SetSubLevelName(m_strSubLevelName);
		this.mySQL.SetLoggerObject(log4j);
		this.mySQL.Initialize(mySQLDBName, minDelPer);

		ObjectStorageWrapper  objStorageWrapperObj = null;


		int repoType = this.mySQL.GetBackupRepositoryType(repoID);
		boolean isObjectRepo = ObjectStorageWrapper.IsObjectStorageRepo(repoType);
		boolean isS3BackupEnabled = false;

		log4j.info("<STAGE-1> RepoDetails RepoID::" + repoID + "::repoType::" + repoType + "::isObjectRepo::" +
				isObjectRepo + "::s3Enabled::" + s3Enabled);
		System.out.println("RepoID::" + repoID + "::repoType::" + repoType + "::isObjectRepo::" +
				isObjectRepo + "::s3Enabled::" + s3Enabled);


		// Object storage is set up for either configured S3 backup or an object-storage repository
		// type, since both need remote download and upload.
		if(s3Enabled == 1 || isObjectRepo) {
			int l_globalRepoID = this.mySQL.GetGlobalRepoIDFromRepoID(repoID);
			
			MySQLWrapper.CloudCredentials cloudCred = this.mySQL.GetCloudCredentials(l_globalRepoID);
			
			// S3 backup uses the credentials from S3Conf.xml and an empty region; otherwise the
			// credentials come from the database for the global repo, and the partner proxy
			// settings are applied.
			if(s3Enabled == 1) {
				objStorageWrapperObj  = new ObjectStorageWrapper(l_globalRepoID, accessKey, secretKey, bucketName, endPoint, "", true, false);
				isS3BackupEnabled = true;
			}
			else {
				MySQLWrapper.PartnerProxyDetails proxyDetails = this.mySQL.GetPartnerProxyDetails();
				objStorageWrapperObj  = new ObjectStorageWrapper(l_globalRepoID, cloudCred.accessKey, cloudCred.secretKey,
								   cloudCred.bucketName, cloudCred.endPoint, cloudCred.region, cloudCred.useSSL, false);
				objStorageWrapperObj.SetWebProxyDetails(proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, proxyDetails.m_proxyName,
						                                proxyDetails.m_proxyPort, proxyDetails.m_proxyType, proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
			}
			objStorageWrapperObj.SetRepositoryType(repoType, isS3BackupEnabled);

			log4j.info("Going to initialize repoPathList");
			// Must be filled before any chunk is processed, because GetS3ChunkFileName builds
			// object keys from these prefixes.
			repoPathList = this.mySQL.GetConfiguredStorageRepoPaths();
			log4j.info("Size of repoPathList::" + repoPathList.size());
		}

		int sessionID = this.mySQL.GETSessionID();
		System.out.println("After getting session id:" + sessionID);
		boolean vacOccured = false;
		// The same GetVacuumStatus call is made later with a chunk file ID, so the meaning of its
		// argument depends on the caller.
		boolean dedupeStatus = this.mySQL.GetVacuumStatus(repoID);
		log4j.info("Vacuum sessionID " + sessionID + ":minDelPer:" + minDelPer + ":dedupeStatus:" + dedupeStatus + ":s3Enabled:" + s3Enabled);
		System.out.println("Vacuum sessionID " + sessionID + ":minDelPer:" + minDelPer + ":dedupeStatus:" + dedupeStatus
				+ ":s3Enabled:" + s3Enabled);

		backupGroupID = this.mySQL.GetBackupGroupID(repoID);
		System.out.println("$$$ Backup Group "+backupGroupID);
		log4j.info("Backup GroupID " + backupGroupID);
		// A group ID of zero or less ends the run; VacuumChunk's global state and the MySQL
		// connection are finalized before returning.
		if (backupGroupID <= 0) {

			System.out.println("$$$ Backup Group Id seems to be less than zero :"+repoID);
			log4j.error("Backup Group Id seems to be less than or equal to zero " + repoID + "::" + backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();
			return;
		}

		pluginType = this.mySQL.GetPluginID(backupGroupID);
		// Global setup of VacuumChunk happens only after the group check has passed.
		chunkToVacuum.GlobalInitialize(mySQLDBName, minDelPer, repoID, dedupeStatus, sessionID, dbType, log4j, m_strSubLevelName);
		String dbName = this.mySQL.GetDBNameForBlock(backupGroupID);
		log4j.info("Mongo dbName : " + dbName);
		
		// Without a block database name no table can be addressed, so the run ends with the same
		// cleanup as above.
		if (dbName == null) {
			System.out.println("$$$ Backup dbname seems to be null :"+repoID+": bkp grpid :"+backupGroupID);
			log4j.error("Mongo dbName seems to be null for bkp grp id :" + backupGroupID);
			chunkToVacuum.GlobalFinalize();
			mySQL.Finalize();
			return;
		}

		int replEnabledStatus = this.mySQL.GetReplicationEnabledStatus(repoID);

		int backupType = this.mySQL.GetBackupType(backupGroupID);
		int Backupdb_type = 1;
		TreeMap<String, String> bckupClientmap = new TreeMap<String, String>();
		// TreeMap.firstKey picks the alphabetically first backup name and throws if the map is
		// empty; that name and its client then drive the connection-type and sub-level queries.
		bckupClientmap = this.mySQL.GetBackupAndClientNameUsingRepoID(repoID);
		String bckupName = bckupClientmap.firstKey();
		String clientName = bckupClientmap.get(bckupName);

		// A connection type of 2 routes block queries to MongoDB, the same as dbType 1.
		Backupdb_type = this.mySQL.GetCloudConnection(bckupName, clientName);
		System.out.println(
				"bckupName::" + bckupName + "clientName::" + clientName + "Backupdb_type::" + Backupdb_type + "Plugin Type ::"+pluginType+" ::BackupType ::"+backupType);
		// Example: plugin 14 reads the disk-level flag from the database, plugin 47 turns on
		// chunk-file sharding, and plugin 0 with backup type 2 marks the store as host-level.
		if (pluginType == 12 || pluginType == 16 || pluginType == 14) {
			isDiskLevelDB = this.mySQL.GetDiskLevelDBStorageStatus(repoID);
		} else if (pluginType == 47 || pluginType == 67) {
			DBShardingOnChunkFileAndData = 1;
		} else if (pluginType == 0) {
			if (backupType == 0 || backupType == 2 || backupType == 4) {
				isHostLevelDB = 1;
			}
		}

		System.out.println("Plugin Type ::"+pluginType+" ::BackupType ::"+backupType+":Sharding info:" + DBShardingOnChunkFileAndData + "::" + isDiskLevelDB
				+ ":isHostLevelDB:" + isHostLevelDB+ ":clientName:" + clientName + ":storeGridID:" + storeGridID);
		log4j.info("<STAGE-2> BackupDetails-> bckupName::" + bckupName + "clientName::" + clientName + ":storeGridID:" + storeGridID +
				" :Plugin Type ::"+pluginType+" ::BackupType ::"+backupType+":Sharding info:" + DBShardingOnChunkFileAndData + "::" + isDiskLevelDB + ":isHostLevelDB:" + isHostLevelDB);

		Map<Integer, String> cFIDnPath = null;

		// The valid path map is loaded once here unless the store is sharded or host-level on SQL;
		// in that case it is loaded per sub-level inside the loop before first use.
		if ((DBShardingOnChunkFileAndData != 1 && isHostLevelDB != 1) || dbType == 1 || Backupdb_type == 2) {
			log4j.info("Debug::replEnabledStatus ::"+replEnabledStatus+"::repoID::"+repoID);
			cFIDnPath = this.mySQL.getValidCFIDsAndPath(repoID, replEnabledStatus);
			System.out.println("$$$ Valid cFIDnPath size ::" + cFIDnPath.size()+"::isDiskLevelDB::"+isDiskLevelDB);
			log4j.info("cFIDnPath size ::" + cFIDnPath.size() + "::replEnabledStatus::" + replEnabledStatus
					+":pluginType:"+pluginType+"::"+isDiskLevelDB);
		}

		if (dbType == 1 || Backupdb_type == 2) {
			mongoDB = new MongoDBWrapper();
			mongoDB.Initialize();
		}

		// block_seek_pos is always vacuumed; the other plugins add two more tables, so plugin 0
		// yields three tables and plugin 47 only one.
		ArrayList<String> collSet = new ArrayList<String>();
		String collName = "block_seek_pos";

		collSet.add(collName);

		// these plugins skip vacuum for 'full_backup_chunk_details' and
		// 'backup_directories_chunk_details'
		if (pluginType != 14 && pluginType != 12 && pluginType != 16 && pluginType != 47 && pluginType != 67) {
			collName = "full_backup_chunk_details";
			collSet.add(collName);
			collName = "backup_directories_chunk_details";
			collSet.add(collName);
		}
		System.out.println("collSetsize::" + collSet.size());

		ArrayList<String> deletedchunks = new ArrayList<String>();
		ArrayList<Double> deletedBlockArray = new ArrayList<Double>();
		log4j.info(
				"<STAGE-3> Going to start processing Vacuum for all block related tables one by one :" + collSet.size() +
				":" + m_strSubLevelName+":m_strVMSubLevelName:"+m_strVMSubLevelName);
		// Each table runs in its own try, so an exception ends that table's pass and the next
		// table still runs.
		for (String cName : collSet) {
			try {
				if (dbType == 1 || Backupdb_type == 2) {
					mongoDB.SetDBandCollectionName(dbName, cName);
				}
				ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
				// Sub-level names are gathered only for SQL stores with a sharding flag, and only
				// for block_seek_pos. The VM sub-level name is tried first, then the endpoint
				// sub-level name, then every sub-level of the backup if the earlier lookups gave
				// none.
				if (dbType == 2 && (isDiskLevelDB == 1 || DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1)
						&& cName.compareTo("block_seek_pos") == 0) {
					if (m_strVMSubLevelName.length() > 0) {
						bkpSubLevelNames = this.mySQL.GetSubLevelNamesOfVM(clientName, bckupName, m_strVMSubLevelName);
					} else if (m_strSubLevelName.length() > 0) {
						bkpSubLevelNames = this.mySQL.GetSubLevelNamesOfVMForEndPoints(clientName, bckupName,
								m_strSubLevelName);
					} 
					if (bkpSubLevelNames.size() <= 0) {
						bkpSubLevelNames = this.mySQL.GetSubLevelNamesOfBackup(clientName, bckupName);
					}

				}
				System.out.println("dbType::" + dbType + "::isHostLevelDB::" + isHostLevelDB +"::isDiskLevelDB::"+ isDiskLevelDB +
						"::DBShardingOnChunkFileAndData::"+ DBShardingOnChunkFileAndData +"::cName::" + cName + "::m_strSubLevelName::" + m_strSubLevelName +
						"::bkpSubLevelNamessize::" + bkpSubLevelNames.size());
				long stm = System.currentTimeMillis();
				ArrayList<Integer> chunkFileList = new ArrayList<Integer>();
				chunkFileList.clear();

				// The do-while runs at least once, so with no sub-level names there is a single
				// pass using the empty sub-level name; with three names, i runs through 0, 1 and
				// 2.
				int i = 0;

				do {
					String subLevelName = "";

					// On SQL the sub-level name is set and the shard connection opened with true;
					// already-sharded layouts also open one with false. Deleted CFIDs are then
					// queried on those connections.
					if (dbType != 1 && Backupdb_type != 2) {
						if ((isDiskLevelDB == 1 || DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1)
								&& bkpSubLevelNames.size() > 0) {
							subLevelName = bkpSubLevelNames.get(i);
						}

						System.out.println("subLevelName" + subLevelName);
						this.mySQL.SetSubLevelName(subLevelName);
						boolean subLevelDBCon = true;
						this.mySQL.CreateShardDBConnection(subLevelDBCon);							
						if (DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) { // used for already sharded instances
							boolean SharedDBCon = false;
							this.mySQL.CreateShardDBConnection(SharedDBCon);
						}
						chunkFileList = this.mySQL.GetDistinctDeletedCFIDs();
						System.out.println("chunkFileListsize::" + chunkFileList.size());
							
						if (DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) {
							// Re-queried after the connections change, so the path map matches the
							// current sub-level rather than the previous one.
							cFIDnPath = this.mySQL.getValidCFIDsAndPath(repoID, replEnabledStatus);
							log4j.info(
									" SubLevel DB Sharding, cFIDnPath size ::" + cFIDnPath.size() 
											+ "::replEnabledStatus::" + replEnabledStatus + ":pluginType:"+pluginType);
						}

					} else {
						chunkFileList = mongoDB.GetDistinctDeletedCFIDs();
					}
					System.out.println("subLevelName::" + subLevelName +" SubLevel DB Sharding, cFIDnPath size ::" +
							cFIDnPath.size() + "::replEnabledStatus::" + replEnabledStatus + ":pluginType:"+pluginType);

					// Interrupted chunks not already listed are added only if their path is known
					// and both their deleted and total counts are nonzero. Example: 0 deleted out
					// of 40 is logged as belonging elsewhere and skipped.
					Set<Integer> vacuumInterruptedChunks = this.mySQL.GetVacuumInterruptedCFIDs();
					for (Integer cFID : vacuumInterruptedChunks) {

							System.out.println("cFID::" + cFID);

						if (!chunkFileList.contains(cFID)) {

							long delBlockCount = 0;
							long totBlockCount = 0;
							String chunkName = "";

							if (cFIDnPath.containsKey(cFID)) {

								chunkName = cFIDnPath.get(cFID);
								delBlockCount = mySQL.GetDeletedBlockCount(chunkName, cFID);
								totBlockCount = mySQL.GetTotalBlockCount(chunkName, cFID);
								log4j.info("Deleted block count " + delBlockCount + " and total block count " + totBlockCount
										+ " for vacuum interrupted cFID::" + cFID);
		
								if (delBlockCount == 0 || totBlockCount == 0) {
									log4j.info("There are no entries for the chunk file in either BLOCK_SEEK_POS or MERGED_CHUNK_DETAILS, this chunk might belongs to another disk cFID:" + cFID);	
	
								} else {
									chunkFileList.add(cFID);
									log4j.info("Vacuum Interrupted Chunk File has been added to Chunk List:cFID:" + cFID);
								}
								
								System.out.println("Backupdb_type Mongooo Endddd=============:::"+Backupdb_type);
							}							
							System.out.println("Backupdb_type Mysqllll=============:::"+Backupdb_type);
						}	
					}
					long etm = System.currentTimeMillis();
					// etm minus stm is added on every sub-level pass; stm is set once per table
					// before the loop.
					grpQueryTime = grpQueryTime + (etm - stm);
					log4j.info("<STAGE-4> Started Processing the table Name  "+ cName +" Chunk files to vacuum :: " + chunkFileList.size() + 
							":Vacuum Allowable Chunks Size:"+cFIDnPath.size());
					System.out.println("Started Processing the table Name  "+ cName +" Chunk files to vacuum :: " + chunkFileList.size() +
							":Vacuum Allowable Chunks Size:"+cFIDnPath.size());

					if (chunkFileList.size() > 0) {
						for (Integer cFID : chunkFileList) {

							log4j.info("cFID :" + cFID + " is having Deleted/InValid blocks");
							// Only CFIDs with a known path are vacuumed; the rest are logged as
							// skipped.
							if (cFIDnPath.containsKey(cFID)) {

								String chunkName = cFIDnPath.get(cFID);
								// Renaming a file to its own name is used as an open-handle check;
								// a failure skips the chunk, but only for local repositories,
								// since remote chunks are fetched first.
								File file = new File(chunkName);
								File sameFileName = new File(chunkName);
							
								if (!file.renameTo(sameFileName) && s3Enabled != 1 && !isObjectRepo) {
									System.out.println("file handle is opened :" + chunkName);

									log4j.info("file handle check has been failed : " + chunkName);
									continue;
								}

								String mongoIDs = dbName;
								int status = 0;

								// A status of 6 or 3 is reset below before the chunk is used.
								status = mySQL.GetVacuumStatus(cFID);

								// chunks left in status 6 or 3 are reset to 0 before vacuuming
								if (status == 6 || status == 3) {
										mySQL.UpdateStatus(cFID, 0);
										status = 0;
								}

								System.out.println("cFID " + cFID + " is eligible for the vaccum:vacOccured:" + vacOccured);
								log4j.info("cFID " + cFID + " is eligible for the vaccum:vacOccured:" + vacOccured);

								// vacOccured only goes from false to true; it gates the session
								// summary log after the loop.
								if (!vacOccured) {
									vacOccured = true;
								}

								boolean downloadStatus = false;
								// A one-element array acts as an out parameter; when the chunk
								// file is downloaded or already cached locally, chunkName becomes
								// that local path before the checks below.
								if(s3Enabled == 1 || isObjectRepo) {
									String[] chunkFileNameAsReference = new String[1];
									chunkFileNameAsReference[0] = chunkName;
									downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference, objStorageWrapperObj);
									chunkName = chunkFileNameAsReference[0];
								}
								File chunkFile = new File(chunkName);
								boolean validBlocksExists = false;
								validBlocksExists = CheckForValidBlockExistence(chunkName, cFID);
								// Status -1 marks a chunk whose blocks are all deleted; it is
								// passed to VacuumChunk and makes the upload step delete the
								// remote objects instead of uploading.
								if (!validBlocksExists) status = -1;
								log4j.info("chunk file exist status:chunkName:" + chunkName +" : "+ chunkFile.exists()+
										": cName::"+ cName);
								// The file extension must match the table being vacuumed: .sgcf
								// for block_seek_pos, .bdm for backup_directories_chunk_details
								// and .fbm for full_backup_chunk_details. Example: an .sgcf file
								// seen while processing the full-backup table is logged as
								// invalid.
								if (chunkFile.exists() && ((chunkName.contains(".sgcf") && cName.contains("block_seek_pos")) ||
										(chunkName.contains(".bdm") && cName.contains("backup_directories_chunk_details")) ||
										(chunkName.contains(".fbm") && cName.contains("full_backup_chunk_details")))) {
									log4j.info("chunk vacuum status :" + status + ":before vacuum size of chunk file("+ cFID + "):" +
											(int) chunkFile.length() + ":mongoIDs:" + mongoIDs);

									// The chunk is re-initialized for each file with offset 0, its
									// length, the table's sub-level name and the sharding flags,
									// so the one VacuumChunk object serves every chunk.
									chunkToVacuum.Initialize(0, (int) chunkFile.length(), cFID, chunkName, status, mongoIDs,
												subLevelName, DBShardingOnChunkFileAndData, isHostLevelDB);

									chunkToVacuum.SetIsObjectRepo(isObjectRepo);

									try {

										log4j.info("<STAGE-5> DoVacuum started for cFID :" + cFID);
										System.out.println("DoVacuum started for cFID" + cFID);
										chunkToVacuum.DoVacuum(chunkFile);


									} catch (IllegalArgumentException e) {
										System.out.println("Vacuum for Chunk " + cFID + "Failed : IllegalArgumentException : due to ::"
												+ e.getMessage());
										log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK " + cFID + " : IllegalArgumentException due to error :"
												+ e.getMessage());
										chunkToVacuum.CloseFlatFile();
										chunkToVacuum.Finalize();
										e.printStackTrace();
									}

									catch (Exception e) {
										System.out.println("Vacuum for Chunk " + cFID + "Failed, due to error :: " + e.getMessage());
										log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK " + cFID + " : due to error :" + e.getMessage());
										chunkToVacuum.CloseFlatFile();
										chunkToVacuum.Finalize();
										e.printStackTrace();
									}

								} else {
									if (!chunkFile.exists()) {
										log4j.info("<NOTE> The chunk File Does not Exist :" + chunkName);
										System.out.println("The chunk File Does not Exist :" + chunkName);
									} else {
										log4j.info("<NOTE> The chunk File is invalid :" + chunkName + "::" + cName);
										System.out.println("The chunk File is invalid :" + chunkName + "::" + cName);
									}
								}
								// Remote cleanup runs only when the download step reported success
								// for the chunk file; it relies on s3ChunkName still holding the
								// key computed for that chunk during download.
								if(downloadStatus && (s3Enabled == 1 || isObjectRepo)) {
									UploadAndDeleteDependantFilesForChunk(chunkName, objStorageWrapperObj, status);
								}


							} else {
								log4j.info("<NOTE> This chunk file id " + cFID + " is not present, may be CHUNK FILE is NOT FILLED UP,"
										+ "  so vaccum process got SKIPPED for this id  "  );
								System.out.println("This chunk file id " + cFID + " is not present, may be CHUNK FILE is NOT FILLED UP, "
										+ " so vaccum process got SKIPPED for this id  "  );
							}
						}
					} else {
						log4j.info("<NOTE> Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
							System.out.println("Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
					}
					// Advances to the next sub-level; the condition below ends the loop after a
					// single pass when no sub-level names were found.
					i++;
				} while (i < bkpSubLevelNames.size());

			} catch (Exception ex) {
				String error = "Exception thrown while doing vacuum :error:" + ex.getMessage();
				log4j.error("<FAILURE> " + error);
				System.out.println(error);
				ex.printStackTrace();
			}
		}

		// The main MySQL connection is closed before the Mongo one; later upload steps opened and
		// closed their own wrappers.
		mySQL.Finalize();
		log4j.info("<STAGE-6> Finished processing Vacuum for all block related tables :" + collSet.size());
		if (dbType == 1 || Backupdb_type == 2) {
			mongoDB.Finalize();
		}


		System.out.println("deletedchunkssize::" + deletedchunks.size());
		if (deletedchunks.size() > 0) {

			try {
				int index = 0;
				for (String delfileName : deletedchunks) {
					log4j.info("<NOTE> Entirely Deleted chunk file name :" + delfileName + ": Deleted block count :" + deletedBlockArray.get(index));
					index++;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		// Memory is reported in megabytes after a collection; for example, a totalMemory of
		// 268435456 bytes logs as 256.
		System.gc();

		Runtime runtime = Runtime.getRuntime();

		long allocatedMemory = (runtime.totalMemory()) / (1024 * 1024);

		long et = System.currentTimeMillis();
		// The timing summary is logged only if at least one chunk reached the vacuum stage.
		if (vacOccured)
			log4j.info("SESSION END, SESSION ID =" + sessionID + " Total Time Taken =" + (et - st) + "ms,Mongo Query Time="
					+ chunkToVacuum.queryTime + "ms,File Write Time =" + chunkToVacuum.writeTime + "ms,Mongo Bulk update Time ="
					+ chunkToVacuum.updateTime + "ms,Mongo Delete Time =" + chunkToVacuum.delTime + "ms,Aggregate Grop Query time="
					+ grpQueryTime +"ms,JVM Memory After Vacuum =" + allocatedMemory + "MB. Additional times Flat file creation :"
					+ chunkToVacuum.updateTime + " : Read time :" + chunkToVacuum.processtime1 + ": ProcessUniqueBlocks :"
					+ chunkToVacuum.processtime2 + ": Mysql update :"	+ chunkToVacuum.processtime3 + 
					": WriteAndFinalize :" + chunkToVacuum.processtime4 + ": SeriAndDeseri :" + chunkToVacuum.processtime5 +
					": MysqlQuery :"+ chunkToVacuum.processtime6 + ": vacumreadytime :"+ chunkToVacuum.vacumreadytime +
					": flatupdatetime :"+ chunkToVacuum.flatupdatetime + ": mongodeltime :" + chunkToVacuum.mongodeltime+
					": total read count:" + chunkToVacuum.totalReadCount + 
					": total read bytes:" + chunkToVacuum.totalReadBytes +
					": total write count:" + chunkToVacuum.totalWriteCount +  
					": total written bytes:" + chunkToVacuum.totalWrittenBytes);		
		// Global teardown of VacuumChunk comes last, after its counters have been read for the
		// summary.
		chunkToVacuum.GlobalFinalize();

	}

	public void CheckFullBackupCount() {
	}

	/**
	 * Reads only the database name and the cluster name; unlike the main parse, the cluster name
	 * is taken whether or not clustering is enabled.
	 */
	public void ParseXmlForS3DbCheck() {

		try {

			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				mySQLDBName = dbEle.getAttribute("DatabaseName");

			}

			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);

			if (dbEle != null) {
				clusterName = dbEle.getAttribute("ClusterName");
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false only when the deleted count is nonzero and equals the total count, meaning the
	 * whole chunk can go. Examples: 10 of 10 gives false, 3 of 10 gives true, and 0 of anything
	 * gives true. Counts come from MongoDB when dbType is 1 and from MySQL otherwise.
	 */
	public boolean CheckForValidBlockExistence(String chunkName, Integer cFID) {
		long delBlockCount = 0;
		long totBlockCount = 0;

		if (dbType == 1) {
			delBlockCount = mongoDB.GetDeletedBlockCount(chunkName, cFID);
			totBlockCount = mongoDB.GetTotalBlockCount(chunkName, cFID);

		} else {
			delBlockCount = mySQL.GetDeletedBlockCount(chunkName, cFID);
			totBlockCount = mySQL.GetTotalBlockCount(chunkName, cFID);
		}

		log4j.info("Deleted block count " + delBlockCount + " and total block count " + totBlockCount + "::cFID::" + cFID);

			if (delBlockCount == 0) {
				log4j.info("There are no deleted blocks present for cFID:" + cFID + ": so proceeding for normal vacuum process");
					} else {
				if (delBlockCount == totBlockCount) {
					log4j.info("Deleted block count " + delBlockCount + " and total block count " + totBlockCount
							+ " are equal for cFID:" + cFID + ": so, can delete the entire chunk file");
					return false;
				} else {
					log4j.info("cFID:"+cFID+":Deleted block count " + delBlockCount + " and total block count " + totBlockCount);
				}
		}
		return true;
	}

	/**
	 * Replaces the first matching repository path prefix with the cluster name (clustering on) or
	 * the store ID. Example: prefix "/data/repo", chunk "/data/repo/a/1.sgcf" and store ID "G7"
	 * give "G7/a/1.sgcf". Returns an empty string when no prefix matches.
	 */
	public String GetS3ChunkFileName(String chunkName) {
		String s3LocalCache = "";
		String s3FileKey = "";

		int repoPathCount = repoPathList.size();
			System.out.println("VacuumThread.repoPathList.size() = " + repoPathCount);
		Iterator<String> iter = repoPathList.iterator();
		while(iter.hasNext()) {
			s3LocalCache = iter.next();
			System.out.println("VacuumThread.repoPathList.get(iter)=" + s3LocalCache);
			if(chunkName.startsWith(s3LocalCache)) {
				if(isClusterEnabled == 1) {
					s3FileKey = clusterName;
				}
				else {
					s3FileKey = storeGridID;
				}
				s3FileKey = s3FileKey.concat(chunkName.substring(s3LocalCache.length(), chunkName.length()));
					break;
				}
		}

		return s3FileKey;

	}

	/**
	 * Swaps the extension at the first ".sgcf": "/x/5.sgcf" becomes "/x/5.blkinfo". Names without
	 * ".sgcf" give an empty string.
	 */
	public String GetBlockInfoFileNameFromChunkFileName(String chunkFileName) {
		String blockInfoFileName = "";
		int posOfSGCF = chunkFileName.indexOf(".sgcf");
		if(posOfSGCF != -1) {
			blockInfoFileName = (chunkFileName.substring(0, posOfSGCF)).concat(".blkinfo");
		}

		return blockInfoFileName;
	}

	/**
	 * For the block info file and then the chunk file, it computes the object key and local path.
	 * A file already on disk counts as success; otherwise it is downloaded if it exists in
	 * storage. downloadStatus is reset on each pass, so the return value reflects only the chunk
	 * file. The block info name is derived from the original chunk path, because the reference
	 * changes only on the second pass.
	 */
	public boolean DownloadDependantFilesForChunk(String[] chunkNameAsReference, ObjectStorageWrapper wrapperObj) {

		boolean downloadStatus = false;

		for(int iter = 0; iter < NO_OF_DEPENDENT_FILE_FOR_CHUNK; iter++) {
			String chunkNameToDownload = "";
			downloadStatus = false;

			// (iter == 0) - Get the block info file
			// (iter == 1) - Get the Chunk file itself
			if(iter == BLOCK_INFO_FILE) {
				chunkNameToDownload = GetBlockInfoFileNameFromChunkFileName(chunkNameAsReference[0]);
			}
			else if(iter == CHUNK_FILE) {
				chunkNameToDownload = chunkNameAsReference[0];
			}

			// Sets the shared s3ChunkName and s3DownloadPath fields that the lines below read.
			S3ChunkFileNameConstruction(chunkNameToDownload);
			File downloadfile = new File(s3DownloadPath);
			log4j.info("s3DownloadPath:" + s3DownloadPath +":is chunk file exists in local Upload cache"
					+ downloadfile.exists());
			// The one-element array lets the download call fill in error details, which are logged
			// on failure.
			ErrorDetails[] errDetails = new ErrorDetails[1];
			errDetails[0] = new ErrorDetails();

			if (!downloadfile.exists()) {
				System.out.println("RepoType::" + wrapperObj.m_repoType);
				if(wrapperObj.IsFileExistsInObjectStorage(s3ChunkName, errDetails[0])) {
					log4j.info("s3ChunkName::" + s3ChunkName + "::is available in ObjectStorage..So going to download the file");
					downloadStatus = wrapperObj.DownloadFileToObjStorage(s3DownloadPath, s3ChunkName, errDetails);
					log4j.info("ObjectStorage download status:" + downloadStatus);

					if(downloadStatus == false) {
						log4j.error("Chunk file download failed from ObjectStorage:" + s3ChunkName);
						log4j.info("Error faced :" + errDetails[0].errorMessage +"::ErrorCode::" + errDetails[0].errorCode);
					}
					else {
						// Only the chunk file redirects the caller's path to the downloaded copy;
						// the block info file's path is not passed back.
						if(iter == CHUNK_FILE)
							chunkNameAsReference[0] = s3DownloadPath;
					}
				}
				else
				{
					log4j.error("Chunk file doesnot exist in S3:"+ s3ChunkName);
					log4j.info("Error faced :" + errDetails[0].errorMessage +"::ErrorCode::" + errDetails[0].errorCode);
				}
			} else {
				downloadStatus = true;
				if(iter == CHUNK_FILE)
					chunkNameAsReference[0] = s3DownloadPath;
			}
		}
		return downloadStatus;
	}

	/**
	 * With S3 backup on and the path under the upload cache, the key is the rest of the path past
	 * the cache and one separator. Example: cache "/up" and "/up/g/1.sgcf" give key "g/1.sgcf".
	 * The local path becomes "/dn/g/1.sgcf" for download cache "/dn", or stays the original when
	 * the download cache is empty. In every other case the key comes from repoPathList and the
	 * local path is unchanged.
	 */
	public void S3ChunkFileNameConstruction(String chunkFileName) {
		if(s3Enabled == 1){
			log4j.info("Going to check if the chunkName starts with upload cache");
			if(chunkFileName.startsWith(uploadCache)) {
				log4j.info("the chunkName starts with upload cache::true");
				s3ChunkName = chunkFileName.substring(uploadCache.length() + 1);
				// Drops one more leading slash if the cut left one, so the key never starts with a
				// separator.
				if(s3ChunkName.startsWith("/")) {
					s3ChunkName = s3ChunkName.substring(1);
				}
				if(downloadCache.length() > 0) {
					s3DownloadPath = downloadCache +"/"+ s3ChunkName;
				}
				else {
					s3DownloadPath = chunkFileName;
				}
			}
			else {
				s3ChunkName = GetS3ChunkFileName(chunkFileName);
				s3DownloadPath = chunkFileName;
			}
		}
		else
		{
			log4j.info("the chunkName not starts with upload cache.. So matching with repoPathList");
			s3ChunkName = GetS3ChunkFileName(chunkFileName);
			log4j.info("the s3chunkName::" + s3ChunkName);
			s3DownloadPath = chunkFileName;
		}

	}

	/**
	 * For the block info file and then the chunk file: status -1 deletes both objects from
	 * storage. Otherwise each file is uploaded only if the cloud file master has no entry for its
	 * key, and the local copy is deleted after a successful upload. The keys come from the
	 * s3ChunkName field, with the block info key made by swapping its extension.
	 */
	public void UploadAndDeleteDependantFilesForChunk(String chunkName, ObjectStorageWrapper wrapperObj, int status) {

		for(int iterate = 0; iterate < NO_OF_DEPENDENT_FILE_FOR_CHUNK; iterate++) {
			String chunkNameToUpload = "";
			String s3ChunkNameToUpload = "";

			// (iterate == 0) - Upload / Delete the block info file
			// (iterate == 1) - Upload / Delete the Chunk file itself
			if(iterate == BLOCK_INFO_FILE) {
				chunkNameToUpload = GetBlockInfoFileNameFromChunkFileName(chunkName);
				s3ChunkNameToUpload = GetBlockInfoFileNameFromChunkFileName(s3ChunkName);
			}
			else if(iterate == CHUNK_FILE) {
				chunkNameToUpload = chunkName;
				s3ChunkNameToUpload = s3ChunkName;
			}

			File chunkFileToUpload = new File(chunkNameToUpload);
			ErrorDetails[] errDetails = new ErrorDetails[1];
			errDetails[0] = new ErrorDetails();

			if(status == -1) {
				boolean ret = wrapperObj.DeleteObjectAndReturnStatus(s3ChunkNameToUpload, errDetails[0]);
				if(ret == true) {
					log4j.info("Chunk file :" + s3ChunkNameToUpload + " sucessfully deleted from ObjectStorage");
					System.out.println("Chunk file :" + s3ChunkNameToUpload + " sucessfully deleted from ObjectStorage");
				}
				else {
					log4j.info("Chunk file :" + s3ChunkNameToUpload + "Failed in deleted from objectStorage");
					log4j.info("Error faced :" + errDetails[0].errorMessage +"::ErrorCode::" + errDetails[0].errorCode);
					System.out.println("Chunk file :" + s3ChunkNameToUpload + "Failed in deleted from objectStorage");
				}
							
			}
			else {
				int globalRepoID = wrapperObj.m_globalRepoID;
				log4j.info("globalRepoID::" + globalRepoID);
				// A separate wrapper is opened and finalized for each file so that the lookup
				// finishes before the upload starts; this local variable hides the field of the
				// same name.
				MySQLWrapper mySQL = new MySQLWrapper();
				mySQL.SetRepoID(repoID);
				mySQL.SetLoggerObject(log4j);
				mySQL.Initialize(mySQLDBName, minDelPer);
				boolean isEntryExists = mySQL.IsFileExistsInCloudFileMaster(s3ChunkNameToUpload, globalRepoID);
				mySQL.Finalize();
				if(isEntryExists == false) {
					log4j.info("Entry not exists in clouduploadfilemaster::" + chunkNameToUpload + "::So, uploading here");
					boolean ret = wrapperObj.UploadFileToObjStorage(chunkNameToUpload, s3ChunkNameToUpload, errDetails);
					if(ret == true) {
						// The local copy is removed only after a successful upload, so a failed
						// upload leaves the file on disk.
						boolean delstatus = chunkFileToUpload.delete();
						log4j.info("chunkName :" + chunkNameToUpload + " sucessfully uploaded to ObjectStorage :"+ delstatus + 
								":chunkFile.exists():" + chunkFileToUpload.exists());
						System.out.println("chunkName :" + chunkNameToUpload + " sucessfully uploaded to ObjectStorage :"+ delstatus +
								":chunkFile.exists():" + chunkFileToUpload.exists());
					}
					else {
						log4j.info("chunkName :" + chunkNameToUpload + " Failed in uploading to ObjectStorage");
						System.out.println("chunkName :" + chunkNameToUpload + " Failed in uploading to ObjectStorage");
							log4j.info("Error faced :" + errDetails[0].errorMessage +"::ErrorCode::" + errDetails[0].errorCode);
					}
				}
				else {
					log4j.info("Entry exists in clouduploadfilemaster::" + chunkNameToUpload + "::So, not uploading here");
				}
			}
		}
	}
	
}
