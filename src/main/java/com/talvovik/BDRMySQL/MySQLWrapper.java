/*
 * Reads and updates a backup catalogue held in MySQL or PostgreSQL through JDBC: chunk vacuum
 * candidates and block offsets, the cloud upload queue, object-storage and Azure credentials,
 * immutability settings, notifications and size metrics. Three connections are kept. Initialize
 * opens the main one from conf/SGConfiguration.conf. CreateShardDBConnection opens a shard
 * connection and, when asked, a sub-level shard connection, using rows it finds through the main
 * connection. Chunk and offset queries run on the shard connections; repository, group,
 * upload-queue and credential queries run on the main one. Callers set the logger, repository ID
 * and sub-level name before Initialize, use BeginTransaction, EndTransaction and
 * RollBackTransaction around shard writes, and close everything with Finalize.
 */
package com.talvovik.BDRMySQL;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.Logger;
import org.postgresql.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.talvovik.SecurityCheckUtil.SecurityCheckUtil;
import java.io.IOException;
import java.util.TreeMap;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import com.talvovik.EncryptionAPI.EncryptionAPI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.postgresql.util.PGobject;

public class MySQLWrapper {
    /**
     * Logger used by nearly every method, including CreateShardDBConnection when Initialize calls
     * it. It stays null until SetLoggerObject runs, so that call has to come before Initialize or
     * any other method that logs.
     */
    Logger log4j;
    /**
     * Selects the SQL dialect and driver. Initialize sets it from the UseODBC attribute and builds
     * a MySQL URL for 1 and a PostgreSQL URL for 2. Driver loading and shard URLs treat 1 as MySQL
     * and any other value as PostgreSQL. The constructor starts it at 1.
     */
    int dbType;
    /**
     * Repository that the shard lookup and several queries are scoped to, set through SetRepoID.
     * Initialize opens the shard connection by itself only when this is above 1, so it has to be
     * set before Initialize for that to happen.
     */
    int repoID;
    /**
     * Connection settings read by Initialize: the user, the base64-decoded password, the host
     * (localhost when empty) and the default database name. subLevelName is bound against
     * GROUP_SHARD_DATABASES.SUB_LEVEL_NAME when the shard is looked up, so the empty default
     * matches rows stored with an empty sub-level name.
     */
    String user, password, mysqlhost, mySQLDBName, subLevelName;
    /**
     * URL of the latest connection attempt. Initialize sets it for the main database and
     * CreateShardDBConnection overwrites it with the shard URL, so after a shard connection opens
     * it no longer describes the main connection.
     */
    String url;
    /**
     * Minimum CHUNK_STAT_INFO.PERCENTAGE used by GetCFIDAndChunkNameMapToVacuum, taken from
     * Initialize's second argument. A reconnect through CheckAndUpdateConnection re-runs
     * Initialize with -1 and replaces it.
     */
    int VaccMinPer;

    /**
     * Port for every PostgreSQL URL, both main and shard; MySQL URLs always use 3306. It is
     * static, so one value serves all instances, and nothing in this class assigns it, so it has
     * to be set before Initialize builds a PostgreSQL URL.
     */
    public static int DBPort;

    /**
     * Main catalogue connection opened by Initialize. It also runs the lookup that finds the shard
     * database, and CheckAndUpdateConnection reopens it when isClosed reports true.
     */
    Connection conn = null;
    /**
     * Shard connection opened by CreateShardDBConnection(false). Chunk master, chunk statistics,
     * full-backup and BDM/FBM offset statements run on it, and transactions cover it together with
     * subShardDBConn.
     */
    Connection shardDBConn = null;
    /**
     * Sub-level shard connection opened by CreateShardDBConnection(true). BLOCK_SEEK_POS and
     * MERGED_CHUNK_DETAILS statements run here, and several lookups prefer it over shardDBConn
     * whenever it is not null.
     */
    Connection subShardDBConn = null;

    // data source name -> database name
    Map<String,String> dsnMap;


    /**
     * Statement field used by the methods that call createStatement and closed by Finalize. Most
     * methods declare a local PreparedStatement with the same name, which hides this field inside
     * them.
     */
    Statement stmt = null;
    /**
     * Result set field shared by all calls on this instance. Nearly every query stores its result
     * here, then closes and clears it before returning. The two GetCFIDAndChunkNameMapToVacuum
     * methods leave theirs open and return it; the next query on this instance replaces the field
     * while the caller still holds that result, and Finalize only closes what the field holds at
     * that moment.
     */
    ResultSet rSet = null;

    /**
     * Repository type codes as stored in REPOSITORY_TYPE. Each constant carries an explicit code
     * from 11 to 15, read through getValue, so comparisons here use those codes rather than
     * ordinals. IsObjectStorageRepositoryBasedOnRepoType treats all five as object storage.
     */
    public enum VEMBU_REPOSITORY_TYPE {
        AMAZON_S3_REPO(11),
        S3_COMPATIBLE_REPO(12),
        AZURE_BLOB_STORAGE_REPO(13),
        GOOGLE_CLOUD_S3COMPATIBLE_REPO(14),
        GOOGLE_CLOUD_NATIVE_REPO(15);

        private int repotype = -1;

        private VEMBU_REPOSITORY_TYPE(int type) {
            repotype = type;
        }

        public int getValue() {
            return this.repotype;
        }
    }

    /**
     * Upload states stored in CLOUD_UPLOAD_FILE_MASTER.UPLOAD_STATUS by ordinal: 0 waiting, 1
     * queued, 2 uploaded, 3 deleted from local cache, 4 deletion failed, 5 upload failed. Queries
     * bind ordinal() values, so reordering or inserting constants changes the meaning of rows
     * already stored.
     */
    public enum UPLOAD_STATUS {
        WAITING_TO_BE_QUEUED_FOR_UPLOAD,
        QUEUED_FOR_UPLOAD,
        UPLOADED_SUCCESSFULLY,
        DELETED_FROM_LOCAL_CACHE,
        DELETION_FROM_LOCAL_CACHE_FAILED,
        UPLOAD_FAILED;
    }

    /**
     * Replication modes compared by ordinal with
     * REPOSITORY_REPLICATION_DETAILS.REPLICATION_ENABLED: 0 disabled, 1 enabled, 2 paused.
     * GetReplicationEnabledStatus returns 0 when there is no row, which reads as disabled.
     */
    public enum REPLICATION_STATUS{
        REPLICATION_DISABLED,
        REPLICATION_ENABLED,
        REPLICATION_PAUSED;
    }

    /**
     * Storage tiers stored by ordinal in STORAGE_ACCESS_TIER. CloudCredentials starts at
     * S3_STANDARD, ordinal 0, until a configuration row replaces it.
     */
    public enum STORAGE_ACCESS_TIER {
        S3_STANDARD,
        S3_INTELLIGENT_TIERING,
        S3_STANDARD_IA,
        S3_ONE_ZONE_IA,
        S3_GLACIER,
        S3_GLACIER_INSTANT_RETRIEVAL,
        S3_GLACIER_DEEP_ARCHIVE,
        S3_OUTPOSTS,
        S3_REDUCED_REDUNDANCY,
        AZURE_HOT_TIER,
        AZURE_COLD_TIER,
        AZURE_ARCHIVE_TIER;
    }

    public enum FOLDER_STRUCTURE_TYPE {
        FULL_BACKUP_LEVEL_FOLDER,
        FULL_BACKUP_LEVEL_VM_FOLDER,
        VM_LEVEL_FULL_BACKUP_FOLDER;
    }

    public class CloudCredentials {
        public String accessKey;
        public String secretKey;
        public String bucketName;
        public String endPoint;
        public String region;
        public boolean useSSL;
        public boolean m_isImmutabilityEnabled;
        public int storageAccessTierType;
        public int m_immutabilityPeriodConfigured;
        public int m_azureAppId = -1;
        public int m_objectLockMode;
		public int m_iEndPointAccessMethod;

        /**
         * These are the values returned when no configuration row is found: empty strings, SSL on,
         * tier ordinal 0, endpoint access method 1, immutability off with period 0 and lock mode
         * 0. m_azureAppId keeps its initializer value of -1.
         */
        CloudCredentials() {
            this.accessKey = "";
            this.secretKey = "";
            this.bucketName = "";
            this.endPoint = "";
            this.region = "";
            this.useSSL = true;
            this.storageAccessTierType = MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			this.m_iEndPointAccessMethod = 1;
            this.m_isImmutabilityEnabled = false;
            this.m_immutabilityPeriodConfigured = 0;
            this.m_objectLockMode = 0;
        }
    }

    /**
     * Holder filled in two steps. credUniqID is copied from UNIQUE_CRED_ID, then
     * GetCredentialDetails fills the decoded access key and the decrypted secret key from
     * CREDENTIAL_MANAGER.
     */
    public class Credentials {
        public int credUniqID;
        public String accessKey;
        public String secretKey;
    }

    /**
     * Proxy settings from PARTNER_PROXY_INFO. m_isProxyAvailable becomes true only when a row is
     * found; otherwise the -1 and empty defaults remain, apart from m_proxyConfigID, which
     * GetPartnerProxyDetails always sets.
     */
    public class PartnerProxyDetails {
        public boolean m_isProxyAvailable = false;
        public int m_proxyConfigID = -1;
        public String m_proxyName = "";
        public int m_proxyPort = -1;
        public int m_proxyType = -1;
        public String m_proxyUserName = "";
        public String m_proxyPassword = "";
        public boolean m_isProxyUpdated = false;
    }

    /**
     * One CLOUD_UPLOAD_FILE_MASTER row as read by GetDetailsFromCloudFileMaster. Rows are copied
     * into these objects so that the result set can be closed before the caller works through
     * them.
     */
    public class UploadDetails {
        public int ID;
        public String localFileName;
        public String s3FileKey;
        public int keepLocal;
        public int uploadType;
        public int clusterID;
        public int subDomainID;
        public int sgGroupID;
        public int uploadStatus;
        /**
         * Filled from the ADDED_TIME column, which InsertOrUpdateCloudUploadFileMaster writes from
         * its expirationTime argument.
         */
        public long m_expirationTime;
    }

    /**
     * Azure application settings returned by GetAzureAppDetails. The empty and zero defaults
     * remain when no row matches the ID or when decoding fails.
     */
    public class AzureApplicationDetails {
        public int m_iAzureAppID = 0;
        public String m_strApplicationName = "";
        public String m_strClientID = "";
        public String m_strClientSecret = "";
        public String m_strSubscriptionID = "";
        public String m_strTenantID = "";
        public String m_resourceGroupName = "";
    }

    /**
     * Only sets defaults (MySQL dialect, empty connection settings, repoID 0) and creates an empty
     * data-source map. No connection exists until Initialize runs.
     */
    public MySQLWrapper() {
        dbType = 1;
        user = "";
        password = "";
        mysqlhost = "";
        mySQLDBName = "";
        repoID = 0;
        subLevelName = "";
        dsnMap = new HashMap<>();
    }


    /**
     * Loads connection settings from conf/SGConfiguration.conf, resolved against the working
     * directory, and opens the main connection. When repoID is above 1 it also opens the shard
     * connection. An empty DBName connects to the configured DatabaseName, and minDelPer becomes
     * VaccMinPer. Configuration errors are printed and the defaults kept, while a failed
     * connection throws RuntimeException.
     */
    public void Initialize(String DBName, int minDelPer) {
        try {
            File xmlConfFile = new File("conf/SGConfiguration.conf");

            // Turning off external general entities, external parameter entities and external DTD
            // loading stops the parser from fetching or expanding content that the configuration
            // file references from outside itself.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlConfFile);

            // Only the first Database element is read. If there is none, every setting keeps its
            // constructor default and no DSNInfo mapping is loaded.
            Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
            if(dbEle != null) {
                user = dbEle.getAttribute("UserName");

                String decodedPassword = dbEle.getAttribute("Password");
                // The Password attribute holds base64 text, decoded here into the plain password;
                // the decoded bytes become a String in the platform default charset.
                password = new String(Base64.decode(decodedPassword));

                mysqlhost = dbEle.getAttribute("HostName");
                mySQLDBName = dbEle.getAttribute("DatabaseName");
                String dbTypeStr = dbEle.getAttribute("UseODBC");

                // A UseODBC value that is not a number throws NumberFormatException, which the
                // catch below handles. In that case DSName and the DSNInfo entries after this line
                // are not loaded.
                dbType = Integer.parseInt(dbTypeStr);
                System.out.println("DBValue is " + dbType);
                String dsName = dbEle.getAttribute("DSName");
                // Maps the main data source's name to the main database name, so
                // CreateShardDBConnection can also resolve shards that live on the main data
                // source.
                dsnMap.put(dsName, mySQLDBName);

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();

                // Every DSNInfo element anywhere in the document adds its DSName to DatabaseName
                // pair. A repeated DSName, including the main one, keeps the last value read.
                String expression = "//DSNInfo";
                XPathExpression xpathExpression = xpath.compile(expression);
                NodeList nodeList = (NodeList)xpathExpression.evaluate(doc, XPathConstants.NODESET);

                for(int  i= 0 ; i < nodeList.getLength(); i++) {

                    Element element = (Element) nodeList.item(i);
                    dsName = element.getAttribute("DSName");
                    String databaseName = element.getAttribute("DatabaseName");

                    dsnMap.put(dsName, databaseName);
                }
            }
        }catch(Exception e) {
            // Any configuration failure ends up here. Fields already read keep their values, the
            // rest keep their defaults, and the connection attempt below still runs.
            e.printStackTrace();
        }

        System.out.println("MysqlHostName is::"+ mysqlhost + "\n");
        // A missing or empty HostName falls back to localhost.
        if (mysqlhost.length() <= 0){
            mysqlhost = "localhost";
        }

        // For example, with DatabaseName sgdb in the configuration, Initialize("", 0) connects to
        // sgdb, while Initialize("other", 0) connects to other.
        if(DBName.length() <= 0)
            DBName = mySQLDBName;

        // The URL is built from the host, a port and the database name. For example, host db1 and
        // database sgdb with dbType 1 use port 3306. With dbType 2 they use DBPort. A dbType other
        // than 1 or 2 leaves url as it was.
        if(dbType == 1) {
            url = "jdbc:mysql://"+ mysqlhost + ":3306/" + DBName;
        }else if(dbType == 2) {
            url = "jdbc:postgresql://"+ mysqlhost +":"+ DBPort +"/" + DBName;
        }

        System.out.println("$$$ Mysql host url :" + url);

        VaccMinPer = minDelPer;

        // Loading the driver class registers it with DriverManager. A missing class is only
        // printed, and getConnection below is still attempted.
        try {
            if(dbType == 1)
                Class.forName("com.mysql.jdbc.Driver");
            else
                Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        try {

            conn = DriverManager.getConnection(url,user,password);
            // The shard connection is opened here only for repoID above 1, so SetRepoID,
            // SetSubLevelName and SetLoggerObject have to be called first. With repoID 0 or 1,
            // CreateShardDBConnection has to be called separately before any shard query.
            if(repoID > 1) {
                CreateShardDBConnection(false);
            }
        } catch (SQLException ex) {
            String  error = "Error occurred while establishing connection to the database :url:"+url
                    + " :: user ::" + user + ":error:" + ex.getMessage();
            ex.printStackTrace();
            // Unlike the configuration errors above, a connection failure reaches the caller as a
            // RuntimeException carrying the URL, the user and the driver message.
            throw new RuntimeException(error);
        }
    }

    /**
     * Closes the result set field, the statement field and the three connections in that order,
     * setting each to null. A SQLException from one close is logged and skips every close after
     * it; that logging needs log4j to be set.
     */
    public void Finalize() {
        try {
            if(rSet != null) {
                rSet.close();
                rSet = null;
            }
            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
            if(conn != null) {
                conn.close() ;
                conn = null;
            }
            if(shardDBConn != null) {
                shardDBConn.close();
                shardDBConn = null;
            }
            if(subShardDBConn != null) {
                subShardDBConn.close();
                subShardDBConn = null;
            }
        } catch (SQLException ex) {
            log4j.error("Error while finalizing database connection:Error:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns, still open, the chunks whose CHUNK_STAT_INFO percentage is exactly 100, whose
     * master row has LOCK_STATUS 2 and whose STATUS is not 1, highest chunk ID first. The bound
     * repository is the repoID field set through SetRepoID. The caller owns the result set and has
     * to close it; after a SQL error, whatever rSet already held is returned.
     */
    public ResultSet GetCFIDAndChunkNameMapToVacuum100Pt(int repID) {
        try {
            String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS FROM "
                    + "CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID AND"
                    + " SCFM.LOCK_STATUS=2  AND CSI.REPOSITORY_ID =? AND CSI.PERCENTAGE = 100 AND CSI.STATUS != 1 "
                    + " ORDER BY CSI.PERCENTAGE DESC, CSI.CHUNK_FILE_ID DESC";
            PreparedStatement stmt = shardDBConn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return rSet;
    }

    /**
     * Returns BACKUP_PLUGIN_TYPE for the group, or 0 when the group has no row or the query fails.
     */
    public int GetPluginID(int backupGroupID) {
        int bkpPluginID = 0;
        try {
            String Query = "select BACKUP_PLUGIN_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = ?";
            PreparedStatement stmt = conn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, backupGroupID);
            rSet = stmt.executeQuery();
            if(rSet.next())
                bkpPluginID = rSet.getInt("BACKUP_PLUGIN_TYPE");

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String  error = "Error while getting plugintype from db input:"+backupGroupID+ ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return(bkpPluginID);
    }

    /**
     * Returns BACKUP_TYPE for the group, or 0 when the group has no row or the query fails.
     */
    public int GetBackupType(int backupGroupID){
        int bkpType = 0;
        try {
            String Query = "select BACKUP_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = ?";
            PreparedStatement stmt = conn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, backupGroupID);
            rSet = stmt.executeQuery();
            if(rSet.next())
                bkpType = rSet.getInt("BACKUP_TYPE");

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting backuptype from db input:"+backupGroupID+ ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return(bkpType);
    }

    /**
     * Subtracts totalReducedSize from DISK_SPACE_USED and overwrites both protected-size columns
     * with originalSize. For example, DISK_SPACE_USED 5000, totalReducedSize 1200 and originalSize
     * 9000 leave 3800 used and 9000 in both protected columns. It returns false only on a
     * SQLException, so zero matched rows still return true.
     */
    public Boolean UpdateDiskSpaceDetails(int backupGroupID, long originalSize, long totalReducedSize) {
        Boolean status = true;
        try {
            String Query = "update BACKUP_GROUP_DETAILS set DISK_SPACE_USED=DISK_SPACE_USED-?, ORIGINAL_SIZE_PROTECTED = ?, ACTUAL_FILE_SIZE_PROTECTED = ? where SG_GROUP_ID=?";
            PreparedStatement stmt = conn.prepareStatement(Query);

            int index = 1;
            stmt.setLong(index++, totalReducedSize);
            stmt.setLong(index++, originalSize);
            stmt.setLong(index++, originalSize);
            stmt.setInt(index++, backupGroupID);
            stmt.executeUpdate();

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while updating space details in BACKUP_GROUP_DETAILS:error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            status = false;
        }
        return(status);
    }

    /**
     * Returns, still open, the vacuum candidates of a repository: chunks whose percentage is at
     * least VaccMinPer, whose master row has LOCK_STATUS 2 and whose STATUS is not 1, highest
     * percentage first. The caller owns the result set and has to close it.
     */
    public ResultSet GetCFIDAndChunkNameMapToVacuum(int repID) {
        try {
            // VaccMinPer is an int, so the concatenation only adds digits; with 40 the filter
            // reads PERCENTAGE >=40. After CheckAndUpdateConnection has re-run Initialize the
            // value is -1, and every non-negative percentage passes.
            String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS,CSI.STATUS,"
                    + " CSI.PERCENTAGE FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER "
                    + "AS SCFM WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID AND SCFM.LOCK_STATUS=2  AND CSI.REPOSITORY_ID =? "
                    + "AND CSI.PERCENTAGE >="+ VaccMinPer+" AND CSI.STATUS != 1 "
                    + " ORDER BY CSI.PERCENTAGE DESC";
            PreparedStatement stmt = shardDBConn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, repID);
            rSet = stmt.executeQuery();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return rSet;
    }

    /**
     * Returns the chunk's MONGO_IDS string. If several rows match, the last one read wins; null
     * means no row was found or the query failed.
     */
    public String GetMongoIDStrForChunk(int sCFID) {
        String mongoIDs = null;
        try {
            String Query = "SELECT MONGO_IDS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=?";
            PreparedStatement stmt = shardDBConn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, sCFID);
            rSet = stmt.executeQuery();

            while(rSet.next())
                mongoIDs = rSet.getString("MONGO_IDS");

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return mongoIDs;
    }

    /**
     * Returns MONGODB_NAME for the backup group. With several rows the last one read is returned,
     * and null means none was found.
     */
    public String GetDBNameForBlock(int backupGroupID) {
        String mongoID = null;
        try {
            String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE SG_BACKUP_GROUP_ID=?";
            PreparedStatement stmt = conn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, backupGroupID);
            rSet = stmt.executeQuery();

            while(rSet.next())
                mongoID = rSet.getString("MONGODB_NAME");

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting mongo db name from SG_MONGO_MASTER:error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return mongoID;
    }


    /**
     * Sorts the repository's SG_MONGO_MASTER names with DB_OF_DEDUPE 1 or 2 into the two lists the
     * caller supplies. The lists are appended to and never cleared here. Names that match neither
     * pattern are dropped, and a SQL error keeps whatever was added before it.
     */
    public void GetDedupeDBSAndBlockInfoDBs(int repoID, String mainDBName, ArrayList<String> dedupeDBList,
                ArrayList<String> blockInfoList) {
        try {
            String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE DB_OF_DEDUPE IN (1,2) AND SG_REPO_ID=?";
            PreparedStatement stmt = conn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();

            while(rSet.next()) {
                String mongoDBName = rSet.getString("MONGODB_NAME");
                // The match is a substring test. With mainDBName main, main_dedupedb_3 goes to
                // dedupeDBList and main_blockinfo_3 goes to blockInfoList. A name containing both
                // patterns counts only as dedupe, because that test runs first.
                if(mongoDBName.contains(mainDBName + "_dedupedb_"))
                    dedupeDBList.add(mongoDBName);
                else if(mongoDBName.contains(mainDBName + "_blockinfo_"))
                    blockInfoList.add(mongoDBName);
            }

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when any SG_CHUNK_REPOSITORY_DETAILS row of the repository has DEDUPE_STATUS 1.
     * This overloads GetVacuumStatus(Integer): an int argument selects this boolean version, and a
     * boxed Integer selects the chunk-status version.
     */
    public boolean GetVacuumStatus(int repoID) {
        boolean dedupe = false;
        try {
            String Query = "SELECT DEDUPE_STATUS from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
            PreparedStatement stmt = conn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();

            while(rSet.next()) {
                int status = rSet.getInt("DEDUPE_STATUS");
                if(status == 1)
                    dedupe = true;
            }

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while getting dedupe status repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return dedupe;
    }

    /**
     * Returns CHUNK_STAT_INFO.STATUS of one chunk from the shard, or 0 when the chunk has no row
     * or the query fails. With several rows the last one read wins.
     */
    public int GetVacuumStatus(Integer sCFID) {
        int status = 0;
        try {
            String Query = "SELECT STATUS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=?";
            PreparedStatement stmt = shardDBConn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, sCFID);
            rSet = stmt.executeQuery();

            while(rSet.next())
                status = rSet.getInt("STATUS");

            if(rSet != null) {
                rSet.close();
                rSet = null;
            }

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String  error = "Error while getting vacuum status from CHUNK_STAT_INFO:" + sCFID+ ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Sets CHUNK_STAT_INFO.STATUS for a chunk. Unlike most lookups here, a failure is rethrown as
     * RuntimeException; zero matched rows is not reported.
     */
    public void UpdateStatus(int sCFID, int status) {
        try {
            String Query = "UPDATE CHUNK_STAT_INFO SET STATUS = ? WHERE CHUNK_FILE_ID = ?";
            PreparedStatement stmt = shardDBConn.prepareStatement(Query);

            int index = 1;
            stmt.setInt(index++, status);
            stmt.setInt(index++, sCFID);
            stmt.executeUpdate();

            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String  error = "Error while updating CHUNK_STAT_INFO for cFID:" + sCFID
                    + ":status:" + status + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Deletes the chunk's MERGED_CHUNK_DETAILS rows on the sub-level shard connection, so
     * CreateShardDBConnection(true) has to have run first. Failures become RuntimeException.
     */
    public void DeleteMergedChunkEntry(int cFID) {
        try {
            String query = "DELETE FROM MERGED_CHUNK_DETAILS WHERE CHUNK_FILE_ID=?";
            PreparedStatement stmt = subShardDBConn.prepareStatement(query);

            int index = 1;
            stmt.setInt(index++, cFID);
            stmt.executeUpdate();
            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while deleting entry from MERGED_CHUNK_DETAILS CFID:" + cFID
                    + ":Error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Removes a chunk from CHUNK_STAT_INFO, SG_CHUNK_FILE_MASTER and REPLICATION_FILE_MASTER on
     * the shard connection, in that order. Unless BeginTransaction has turned off auto-commit,
     * each DELETE commits as it runs, so a failure in a later one leaves the earlier deletions in
     * place when the RuntimeException is thrown.
     */
    public void DeleteChunk(int sCFID, int repoID) {
        try {
            String query = "DELETE FROM CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=? AND REPOSITORY_ID=?";
            PreparedStatement stmt = shardDBConn.prepareStatement(query);

            int index = 1;
            stmt.setInt(index++, sCFID);
            stmt.setInt(index++, repoID);
            int result = stmt.executeUpdate();
            if(stmt != null) {
                stmt.close();
                stmt = null;
            }

            query = "DELETE FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_ID=? AND REPOSITORY_ID=?";
            stmt = shardDBConn.prepareStatement(query);

            index = 1;
            stmt.setInt(index++, sCFID);
            stmt.setInt(index++, repoID);
            result = stmt.executeUpdate();
            if(stmt != null) {
                stmt.close();
                stmt = null;
            }

            // Replication rows are matched by FILE_ID and FILE_TYPE 1 only. FILE_TYPE 1 is the
            // same value the joins between SG_CHUNK_FILE_MASTER and REPLICATION_FILE_MASTER in
            // this class use, and repoID plays no part in this filter.
            query = "DELETE FROM REPLICATION_FILE_MASTER WHERE FILE_ID=? AND FILE_TYPE=1";
            stmt = shardDBConn.prepareStatement(query);

            index = 1;
            stmt.setInt(index++, sCFID);
            result = stmt.executeUpdate();
            if(stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            String  error = "Error while deleting chunk details from chunk related tables for cFID:"+sCFID
                    + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }


    /**
     * Adds one chunk's vacuum result to VACUUM_REPORT under the session, repository and chunk key.
     * An existing row is updated and a missing one is inserted. SQL errors are only printed.
     */
    public void VacuumReport(int sCFID, int repoID, int sizeBefore, int sizeAfter, int sessionID, long vacStart, long vacEnd) {
        try {
            String commonCrit = " where SESSION_ID=? and REPOSITORY_ID=? and CHUNK_FILE_ID=?";
            String isExistQry = "select * from VACUUM_REPORT " + commonCrit;
            // Computed in int and then widened to long; sizeBefore 100 and sizeAfter 40 save 60.
            long spacesaved = sizeBefore - sizeAfter;
            boolean isexist = false;
            int index = 1;
            PreparedStatement stmt = conn.prepareStatement(isExistQry);
            stmt.setInt(index++, sessionID);
            stmt.setInt(index++, repoID);
            stmt.setInt(index++, sCFID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                isexist = true;
            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            // Repeated calls with the same key accumulate. A first call with 100 and 40 and a
            // second with 50 and 30 leave SIZE_BEFORE 150, SIZE_AFTER 70 and SPACE_SAVED 80. Only
            // the end time is replaced; the start time stays from the first call.
            if (isexist) {
                String updateQry = "UPDATE VACUUM_REPORT " + "SET VACUUM_END_TIME=?,"
                        + "SIZE_BEFORE=SIZE_BEFORE+?, SIZE_AFTER=SIZE_AFTER+?, "
                        + "SPACE_SAVED=SPACE_SAVED+?" + commonCrit;
                stmt = conn.prepareStatement(updateQry);
                index = 1;
                stmt.setLong(index++, vacEnd);
                stmt.setInt(index++, sizeBefore);
                stmt.setInt(index++, sizeAfter);
                stmt.setLong(index++, spacesaved);
                stmt.setInt(index++, sessionID);
                stmt.setInt(index++, repoID);
                stmt.setInt(index++, sCFID);
                stmt.executeUpdate();


            } else {

                // The insert names no columns, so the eight values must follow the table's column
                // order: session, start time, end time, repository, chunk, size before, size
                // after, space saved.
                String query = "Insert into VACUUM_REPORT Values(?,?,?,?,?,?,?,?)";
                PreparedStatement preparedStatement = conn.prepareStatement(query);
                index = 1;
                preparedStatement.setInt(index++, sessionID);
                preparedStatement.setLong(index++, vacStart);
                preparedStatement.setLong(index++, vacEnd);
                preparedStatement.setInt(index++, repoID);
                preparedStatement.setInt(index++, sCFID);
                preparedStatement.setInt(index++, sizeBefore);
                preparedStatement.setInt(index++, sizeAfter);
                preparedStatement.setLong(index++, spacesaved);

                preparedStatement.executeUpdate();
                if (preparedStatement != null) {
                    preparedStatement.close();
                    preparedStatement = null;
                }
            }

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns one more than the highest SESSION_ID in VACUUM_REPORT, giving each run a new session
     * number.
     */
    public int GETSessionID() {
        int sessionID = 1;
        try {
            String query = "SELECT MAX(SESSION_ID) from VACUUM_REPORT";
            PreparedStatement stmt = conn.prepareStatement(query);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                // MAX over an empty table is SQL NULL, which getInt reads as 0, so the first
                // session is 1. With 7 as the highest existing session, the result is 8.
                sessionID = rSet.getInt(1);
                sessionID++;

            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            // A failed query also yields 1, and nothing is logged.
            sessionID = 1;
        }
        return sessionID;
    }

    /**
     * Returns the GROUP_ID mapped to the repository. The result is 1 both when there is no mapping
     * and when the query fails.
     */
    public int GetBackupGroupID(int repoID) {
        int bGID = 1;
        try {

            String query = "SELECT GROUP_ID from SG_GROUP_REPOSITORY_DETAILS where REPOSITORY_ID=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                bGID = rSet.getInt("GROUP_ID");
            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return bGID;
    }


    /**
     * Returns REPLICATION_ENABLED for the repository; callers compare it with REPLICATION_STATUS
     * ordinals. No row yields 0, the disabled ordinal, and a SQL error is rethrown as
     * RuntimeException.
     */
    public int GetReplicationEnabledStatus(int repoID) {
        int repEnabled = 0;
        try {
            String query = "SELECT REPLICATION_ENABLED FROM REPOSITORY_REPLICATION_DETAILS WHERE REPOSITORY_ID=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                repEnabled = rSet.getInt("REPLICATION_ENABLED");
            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return repEnabled;

        } catch (SQLException ex) {
            String error = "Error while getting replication enable status from database:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }

    }


    /**
     * Decides from the chunk's replication state whether it may be vacuumed under the repository's
     * replication mode. A chunk not found with LOCK_STATUS 2, or a SQL error, counts as not
     * eligible.
     */
    public boolean IsChunkFileIdEligibleForVacuum(int repoID, int chunkFileId, int replEnabledStatus) {
        log4j.info("IsChunkFileIdEligibleForVacuum repoID::" + repoID + "::chunkFileId::" + chunkFileId + ":replEnabledStatus:" + replEnabledStatus);
        Boolean IsEligibleChunk = false;

        try {
            String query = "SELECT RFM.REPLICATION_STATUS FROM SG_CHUNK_FILE_MASTER AS CFM LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 WHERE CFM.LOCK_STATUS=2  AND CFM.VOLUME_ID=? AND CFM.CHUNK_FILE_ID=?";
            PreparedStatement stmt = null;
            stmt = shardDBConn.prepareStatement(query);

            int index = 1;
            // The repoID argument is bound to CFM.VOLUME_ID, the same column that
            // getValidCFIDsAndPath filters on.
            stmt.setInt(index++, repoID);
            stmt.setInt(index++, chunkFileId);

            rSet = stmt.executeQuery();
            if (rSet.next()) {
                int chunkRepStatus = 0;
                // The LEFT OUTER JOIN yields NULL when the chunk has no replication row, and
                // getInt reads that NULL as 0.
                chunkRepStatus = rSet.getInt("REPLICATION_STATUS");
                // Eligible chunk replication states depend on the repository's replication mode
                if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_ENABLED.ordinal()) {
                    // With replication enabled (1), chunk states 1, 4 and 5 pass. Disabled (0)
                    // accepts 0, 1 and 4, so a chunk without a replication row passes. Paused (2)
                    // accepts only 1 and 4. Any other mode value never passes.
                    if (chunkRepStatus == 1 || chunkRepStatus == 4 || chunkRepStatus == 5) {
                        IsEligibleChunk = true;
                    }
                } else if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_DISABLED.ordinal()) {
                    if (chunkRepStatus == 1 || chunkRepStatus == 0 || chunkRepStatus == 4) {
                        IsEligibleChunk = true;
                    }
                } else if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_PAUSED.ordinal()) {
                    if (chunkRepStatus == 1 || chunkRepStatus == 4) {
                        IsEligibleChunk = true;
                    }

                }
            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        if (!IsEligibleChunk) {
            log4j.info("Vacuum Skipped ForUnReplicated and Unseeded Chunks During Replication Pause::IsEligibleChunk" + IsEligibleChunk + ":CHUNK_FILE_ID:" + chunkFileId);
        }
        return IsEligibleChunk;
    }


    /**
     * Builds a map from chunk ID to path, ordered by chunk ID, for one volume. A chunk is kept
     * when its replication state fits replEnabled under the same rules as
     * IsChunkFileIdEligibleForVacuum and its path passes the repository-path, extension and
     * special-character checks. The repository type and name are looked up on the main connection
     * first.
     */
    public Map<Integer, String> getValidCFIDsAndPath(int repoID, int replEnabled) {
        System.out.println("getValidCFIDsAndPath repoID::" + repoID + "::replEnabled::" + replEnabled + "::subLevelName::" + subLevelName);
        int repoType = GetBackupRepositoryType(repoID);
        boolean isObjectRepo = false;
        isObjectRepo = IsObjectStorageRepositoryBasedOnRepoType(repoType);
        String l_strBackupRepoName = GetObjectRepositoryName(repoID);
        Map<Integer, String> cFIDnPath = new TreeMap<Integer, String>();
        try {
            String query = "SELECT CFM.CHUNK_FILE_ID, CFM.CHUNK_FILE_PATH, RFM.REPLICATION_STATUS FROM SG_CHUNK_FILE_MASTER AS CFM LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 WHERE CFM.LOCK_STATUS=2  AND CFM.VOLUME_ID=?";
            PreparedStatement stmt = null;

            // The sub-level shard connection is used whenever it exists; otherwise the shard
            // connection is used. One of the two has to be open.
            if (subShardDBConn != null) {
                System.out.println("getValidCFIDsAndPath Using subShardDBConn");
                stmt = subShardDBConn.prepareStatement(query);
            } else {
                System.out.println("getValidCFIDsAndPath Using ShardDBConn");
                stmt = shardDBConn.prepareStatement(query);
            }

            int index = 1;
            stmt.setInt(index++, repoID);

            rSet = stmt.executeQuery();
            while (rSet.next()) {
                int chunkRepStatus = 0;
                int cFID = rSet.getInt(1);
                String chunkFilePath = rSet.getString(2);
                chunkRepStatus = rSet.getInt(3);

                Boolean canAddChunkFile = false;
                if (replEnabled == REPLICATION_STATUS.REPLICATION_ENABLED.ordinal()) {
                    if (chunkRepStatus == 1 || chunkRepStatus == 4 || chunkRepStatus == 5) {
                        canAddChunkFile = true;
                    }
                } else if (replEnabled == REPLICATION_STATUS.REPLICATION_DISABLED.ordinal()) {
                    if (chunkRepStatus == 1 || chunkRepStatus == 0 || chunkRepStatus == 4) {
                        canAddChunkFile = true;
                    }
                } else if (replEnabled == REPLICATION_STATUS.REPLICATION_PAUSED.ordinal()) {
                    if (chunkRepStatus == 1 || chunkRepStatus == 4) {
                        canAddChunkFile = true;
                    }

                }

                if (canAddChunkFile) {
                        // For repository type 2 the stored path is relative, so it is prefixed
                        // with the drive part of the repository backup path before validation.
                        // Other types are validated as stored.
                        if (repoType == 2) {
                            chunkFilePath = ConstructActualRepoPath(repoID, chunkFilePath);
                        }
                        // A chunk is kept only when repoPathCheck and extensionCheck are true and
                        // splCharsCheck is false; every other combination throws below.
                        boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkFilePath, repoID, log4j, l_strBackupRepoName);
                        boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkFilePath, log4j);
                        boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkFilePath, log4j);
                        if (repoPathCheck && extensionCheck && !splCharsCheck) {
                            cFIDnPath.put(cFID, chunkFilePath);
                        } else {
                            // The first rejected path ends the scan. The exception is caught after
                            // the loop, so chunks already added are returned and later rows are
                            // never examined.
                            throw new IOException("Error during path traversal check for chunkFile so throwing an exception ");
                        }

                } else {
                    System.out.println("Vacuum Skipped ForUnReplicated and Unseeded Chunks During Replication Pause:" + chunkFilePath);
                    log4j.info("Vacuum Skipped ForUnReplicated and Unseeded Chunks During Replication Pause:" + chunkFilePath);
                }
            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();

        } catch (IOException e) {
            // Path rejections are logged and not rethrown, so the caller only sees a map that may
            // hold fewer chunks than the table.
            System.out.println("Attempt of path traversal for chunk file:" + e.getMessage());
            log4j.error(" Attempt of path traversal for chunk file:" + e.getMessage());
        }

        System.out.println("cfids size::" + cFIDnPath.size());
        return cFIDnPath;
    }


    /**
     * Returns EXTERNAL_IP of the server holding the named database. When several rows match, the
     * last one read is returned; null means none was found.
     */
    public String GetShardMongoDBHostName(String dbName) {
        String hostName = null;
        try {
            String Query = "SELECT MS.EXTERNAL_IP FROM MONGO_SERVERS AS MS, SG_MONGO_MASTER AS SMM WHERE MS.MONGO_SERVER_ID=SMM.MONGO_SERVER_ID AND SMM.MONGODB_NAME=?";
            PreparedStatement stmt = conn.prepareStatement(Query);
            int index = 1;
            stmt.setString(index++, dbName);
            rSet = stmt.executeQuery();
            while (rSet.next()) {
                hostName = rSet.getString("EXTERNAL_IP");
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return hostName;
    }


    /**
     * Changes which shard CreateShardDBConnection finds, so it has to be set before Initialize or
     * CreateShardDBConnection.
     */
    public void SetRepoID(int repoId) {
        this.repoID = repoId;
    }


    /**
     * Has to run before Initialize and before any other method that logs, because the field is
     * null until then.
     */
    public void SetLoggerObject(Logger log4j) {
        this.log4j = log4j;
    }


    /**
     * Selects which GROUP_SHARD_DATABASES row CreateShardDBConnection uses, so it has to be set
     * before that connection is created.
     */
    public void SetSubLevelName(String _sublevelName) {
        this.subLevelName = _sublevelName;
    }


    /**
     * Finds the shard for repoID and subLevelName through the main connection. It opens
     * shardDBConn when getSubLevelConn is false and subShardDBConn when it is true, and it does
     * not replace a connection that is already open. If the database name, host, user or password
     * is empty, nothing is connected and no error is raised. Failures throw RuntimeException.
     */
    public void CreateShardDBConnection(boolean getSubLevelConn) {
        String shardDBName = "", hostName = "", userName = "", password = "", mainDBName = "", dsName = "";
        try {
            log4j.info("Getting connection to the shard database for repo :" + repoID);
            // The join goes from the repository to its backup group (SG1) and that group's parent
            // client group (SG2). It then picks the shard database registered for that backup and
            // client name at the requested sub-level, together with the data source's connection
            // credentials.
            PreparedStatement getShardDBNameStmt = conn.prepareStatement("select GSD.DATABASE_NAME, SDC.HOST_NAME, SDC.DBCONNECT_USER_NAME, SDC.DBCONNECT_PASSWORD, SDC.DATASOURCE_NAME from GROUP_SHARD_DATABASES as GSD, SG_GROUP_REPOSITORY_DETAILS as SGRD, SG_GROUPS as SG1, SG_GROUPS as SG2, SHARD_DATASOURCE_CONFIG as SDC, DATABASE_SERVERS as DS where DS.DATABASE_SERVER_ID=GSD.DATASOURCE_ID and SDC.DATASOURCE_ID=GSD.DATASOURCE_ID and GSD.BACKUP_NAME = SG1.SG_GROUP_NAME and GSD.CLIENT_NAME = SG2.SG_GROUP_NAME and SG2.SG_GROUP_ID = SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID = SGRD.GROUP_ID and SGRD.REPOSITORY_ID = ? and GSD.SUB_LEVEL_NAME=?");
            getShardDBNameStmt.setInt(1, this.repoID);
            getShardDBNameStmt.setString(2, subLevelName);
            rSet = getShardDBNameStmt.executeQuery();

            // With several matching rows, the last one read supplies every value. With no rows all
            // values stay empty, and the method returns without connecting.
            while (rSet.next()) {
                shardDBName = rSet.getString("DATABASE_NAME");
                hostName = rSet.getString("HOST_NAME");
                userName = rSet.getString("DBCONNECT_USER_NAME");
                password = rSet.getString("DBCONNECT_PASSWORD");
                dsName = rSet.getString("DATASOURCE_NAME");
            }

            System.out.println("repoID:" + this.repoID + ": subLevelName:" + subLevelName + ": shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName + " :: dbType  :: " + dbType + ":" + getSubLevelConn);
            log4j.info("repoID:" + this.repoID + ": subLevelName:" + subLevelName + ": shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName + " :: dbType  :: " + dbType + ":" + getSubLevelConn);
            // When a value is empty, no connection is made and the connection field stays null for
            // later shard queries.
            if (!shardDBName.isEmpty() && !hostName.isEmpty() && !userName.isEmpty() && !password.isEmpty()) {
                mainDBName = mySQLDBName;
                // Only the PostgreSQL URL uses this name. dsnMap, filled from the configuration,
                // maps DATASOURCE_NAME to that data source's database; an unknown name falls back
                // to the main database name.
                if (dsnMap.containsKey(dsName)) {
                    mainDBName = dsnMap.get(dsName);
                    System.out.println("DatabaseName for DSName " + dsName + ": " + mainDBName);
                    log4j.info("DatabaseName for DSName " + dsName + ": " + mainDBName + ":" + subLevelName);
                } else {
                    System.out.println("DSName " + dsName + " not found.");
                    log4j.info(" Error : DatabaseName not found for DSName " + dsName + ":" + subLevelName);
                }
                System.out.println("mainDBName from sharddb : " + mainDBName);
                log4j.info("mainDBName from sharddb : " + mainDBName);

                // MySQL connects to the shard database directly on port 3306. PostgreSQL connects
                // to the data source's database on DBPort and reaches the shard through
                // search_path below.
                if (dbType == 1)
                    this.url = "jdbc:mysql://" + hostName + ":3306/" + shardDBName;
                else
                {
                    this.url = "jdbc:postgresql://" + hostName + ":" + DBPort + "/" + mainDBName;
                }
                System.out.println("$$$ Mysql host url :" + this.url);
                try {
                    if (dbType == 1) {
                        Class.forName("com.mysql.jdbc.Driver");
                    } else {
                        Class.forName("org.postgresql.Driver");
                    }
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();

                }

                try {
                    // A sub-level request goes to subShardDBConn, and so does a shard request made
                    // when shardDBConn is already open. subShardDBConn is opened only if it is
                    // still null.
                    if (!getSubLevelConn && shardDBConn == null) {
                        shardDBConn = DriverManager.getConnection(url, userName, password);
                    } else {
                        if (subShardDBConn == null) {
                            subShardDBConn = DriverManager.getConnection(url, userName, password);
                        }
                    }

                    // On PostgreSQL the shard database is a schema of the main database
                    if (dbType == 2) {
                        // The shard name is concatenated into the statement. With shard name s1 it
                        // reads Set search_path to s1, after which unqualified table names on that
                        // connection resolve in schema s1.
                        String Query = " Set search_path to " + shardDBName;
                        System.out.println("Switching DB conection to this schema ::" + shardDBName + ":sublevelname:" + subLevelName);
                        System.out.println("setting search to sharddb through prepare : " + Query + "::" + getSubLevelConn);
                        log4j.info("Switching DB conection to this schema through prepare::" + shardDBName + ":sublevelname:" + subLevelName + ":" + getSubLevelConn);
                        PreparedStatement preparedStatement = null;
                        if (!getSubLevelConn) {
                            preparedStatement = shardDBConn.prepareStatement(Query);
                        } else {
                            preparedStatement = subShardDBConn.prepareStatement(Query);
                        }
                        preparedStatement.executeUpdate();
                    }

                } catch (SQLException ex) {
                    String error = "Error while creating connection to shard database:" + shardDBName + ":error:" + ex.getMessage();
                    log4j.error(error);
                    ex.printStackTrace();
                    // Failures to connect or to set search_path reach the caller as a
                    // RuntimeException naming the shard database.
                    throw new RuntimeException(error);

                }
            }

            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            // This closes the stmt field, not a local statement; the lookup statement is closed
            // just below.
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            if (getShardDBNameStmt != null) {
                getShardDBNameStmt.close();
                getShardDBNameStmt = null;
            }
        } catch (SQLException ex) {
            String error = "Error while creating shard database connection:repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }


    /**
     * Returns a raw TreeMap holding at most one entry: the name of the first group mapped to the
     * repository, mapped to the name of its parent client group. The map is empty when there is no
     * mapping or no parent row. SQL errors are rethrown as RuntimeException.
     */
    public TreeMap GetBackupAndClientNameUsingRepoID(int repoID) {
        String backupName = "", clientName = "";
        TreeMap backupAndClientMap = new TreeMap();
        try {
            int backupGrpID = -1;
            String query = "SELECT GROUP_ID FROM SG_GROUP_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                backupGrpID = rSet.getInt("GROUP_ID");
            }
            // Close ResultSet and statement
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            // A value of -1 marks a repository with no group mapping. The name lookup is then
            // skipped and the empty map is returned.
            if (backupGrpID != -1) {
                query = "SELECT SG1.SG_GROUP_NAME as BACKUP_NAME, SG2.SG_GROUP_NAME as CLIENT_NAME FROM SG_GROUPS as SG1, SG_GROUPS as SG2 WHERE SG2.SG_GROUP_ID=SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID=?";
                stmt = conn.prepareStatement(query);
                index = 1;
                stmt.setInt(index++, backupGrpID);
                rSet = stmt.executeQuery();
                if (rSet.next()) {
                    backupName = rSet.getString("BACKUP_NAME");
                    clientName = rSet.getString("CLIENT_NAME");
                    backupAndClientMap.put(backupName, clientName);
                }
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            return backupAndClientMap;
        } catch (SQLException ex) {
            String error = "Error while getting client and backup details from db repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.info(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }

    }



	/**
	 * Maps every REPOSITORY_ID in SG_REPOSITORY_PATH_DETAILS to its backup path, ordered by ID. A
	 * repository with several paths keeps the last one read, and any failure is rethrown as
	 * RuntimeException.
	 */
	public TreeMap<Integer,String> GetAllRepoDetails() {
		TreeMap<Integer,String> repoDetails = new TreeMap<Integer,String>();
		PreparedStatement stmt = null;
		try {
			String query = "SELECT REPOSITORY_ID ,REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS";
			stmt = conn.prepareStatement(query);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				int repoId = rSet.getInt("REPOSITORY_ID");
				String repoName = rSet.getString("REPOSITORY_BACKUP_PATH");
				repoDetails.put(repoId, repoName);
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			String error = "Error while getting all repository details :error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
		return repoDetails;
	}


	/**
	 * Returns the DIRECTORY_NAME of every full backup recorded on the shard for the client and
	 * backup names, so the list size is the number of matching rows. Errors return the list as
	 * filled so far.
	 */
	public ArrayList<String> GetFullBackupCountForRepoIds(int repoId, String clientName,String backupName) {
		ArrayList<String> dirNames = new ArrayList<String>();
		try {
			String query = "SELECT  DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
			String conditionQuery = " WHERE CLIENT_NAME = ? AND BACKUP_NAME = ?";
			query = query + conditionQuery;
			PreparedStatement stmt = shardDBConn.prepareStatement(query);
			int index = 1;
			stmt.setString(index++, clientName);
			stmt.setString(index++, backupName);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				String dirName = rSet.getString("DIRECTORY_NAME");
				dirNames.add(dirName);
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dirNames;
	}


	/**
	 * Returns, for each chunk ID in ascending order, a one-entry map from its BLOCK_SEEK_POS row
	 * count to the sum of ISDEL over its rows with ISDEL at most 1. For a rotated repository (type
	 * 2), only rows whose FBID is a full backup present on the current volume are counted. On a
	 * SQL error the map is cleared and returned empty.
	 */
	public Map<Integer, Map<Integer, Double>> GetBlockCountsAndCFID() {
		Map<Integer, Map<Integer, Double>> chunkFileDetails = new TreeMap<Integer, Map<Integer, Double>>();
		chunkFileDetails.clear();
		String query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 group by cFID order by delBlocks desc";
		try {
			int repoType = GetBackupRepositoryType(repoID);
			ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
			fullBackupIDs.clear();
			
			// One placeholder is added per full backup. IDs 3, 8 and 9 produce FBID in (?, ?, ?),
			// and the values are bound in the same order below.
			if(repoType == 2){
				fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
								
				StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
				query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 and FBID in (";
				boolean addComma = false;
				for (int i = 0; i < fullBackupIDs.size(); ++i) {
					if(addComma){
						query += ", ?" ;
					}else{
						query += "?" ;
						addComma = true;
					}
					
				}
				log4j.info("fullBkpIdsInCurrentDrive:::" + fullBkpIdsInCurDrive);
				query += ") group by cFID order by delBlocks desc";
			}
			log4j.info("GetBlockCountsAndCFID:::" + query);
			// BLOCK_SEEK_POS lives on the sub-level shard connection, so
			// CreateShardDBConnection(true) has to have run first.
			PreparedStatement stmt = subShardDBConn.prepareStatement(query);
			if(repoType == 2){
				int index = 1;
				for (int i = 0; i < fullBackupIDs.size(); ++i) {
					stmt.setInt(index++, fullBackupIDs.get(i));
				}
			}
			rSet = stmt.executeQuery();
			if(dbType == 1){
			}else{
				while (rSet.next()) {
					Integer cFID = rSet.getInt("cFID");
					Integer totalBlocks = rSet.getInt("totBlocks");
					Double deletedBlocks = (double) 0.0;
					// delBlocks is read as a double. If the driver throws ClassCastException for
					// the column's type, the integer value is used instead.
					try {
						deletedBlocks = rSet.getDouble("delBlocks");
					} catch (java.lang.ClassCastException e) {
						Integer delBlocks = rSet.getInt("delBlocks");
						deletedBlocks = (double) delBlocks;
					}
					Map<Integer, Double> blockDetails = new TreeMap<Integer, Double>();
					blockDetails.clear();
					// For chunk 12 with ten rows, three at ISDEL 1 and seven at 0, the entry
					// becomes 12 -> {10 -> 3.0}.
					blockDetails.put(totalBlocks, deletedBlocks);
					chunkFileDetails.put(cFID, blockDetails);
				}
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

		} catch (SQLException e) {
			log4j.error("Error while fetching block counts from BLOCK_SEEK_POS" + query);
			e.printStackTrace();
			chunkFileDetails.clear();
		}
		return chunkFileDetails;
	}


	/**
	 * Counts the BLOCK_SEEK_POS rows with sBID above -1 on the sub-level shard, and returns 0 on a
	 * SQL error.
	 */
	public long GetTotalBlockCountForDB() {
		String query = " select count(*) as blockCount from BLOCK_SEEK_POS where sBID > -1";
		long toRet = 0;
		PreparedStatement stmt = null;
		try {
			stmt = subShardDBConn.prepareStatement(query);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				toRet = rSet.getLong("blockCount");
			}
			log4j.info("GetTotalBlockCountForDB : toRet1 = " + toRet);
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log4j.error("GetTotalBlockCountForDB Query Error : " + e.getMessage());
		}
		log4j.info("GetTotalBlockCountForDB : toRet2 = " + toRet);
		return toRet;
	}


	/**
	 * Removes the deleted entries of a chunk file from the table matching the chunk type.
	 * @param sCFID
	 * @param chunkType
	 */
	public void CleanAllDeletedBlocks(int sCFID, String chunkType) {
		// The table is chosen by exact suffix: .bdm uses BACKUP_DIRECTORIES_CHUNK_DETAILS, .fbm
		// uses FULL_BACKUP_CHUNK_DETAILS, and anything else, including .sgcf, uses BLOCK_SEEK_POS.
		// GetCorrespondingCollection matches by substring and defaults to
		// BACKUP_DIRECTORIES_CHUNK_DETAILS instead, so the two mappings differ for unknown names.
		String tableName = "BLOCK_SEEK_POS";
		if (chunkType.equals(".bdm")) {
			tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
		} else if (chunkType.equals(".fbm")) {
			tableName = "FULL_BACKUP_CHUNK_DETAILS";
		} 
		String delQuery = "delete from " + tableName + " where CFID = ? and ISDEL =1";

		System.out.println("Removing entry ::" + delQuery + ":::" +chunkType);
		PreparedStatement stmt = null;
		try {
			// BLOCK_SEEK_POS lives on the sub-level shard connection and the two detail tables on
			// the shard connection. Inside a transaction, the delete commits or rolls back with
			// the other statements on that connection.
			if (tableName.equals("BLOCK_SEEK_POS"))
				stmt = subShardDBConn.prepareStatement(delQuery);
			else
				stmt = shardDBConn.prepareStatement(delQuery);
			int index = 1;
			stmt.setInt(index++, sCFID);
			stmt.executeUpdate();
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException e) {
			String error = "Error while cleaning all deleted blocks from " + tableName + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
			throw new RuntimeException(error);
		}
	}


	/**
	 * Returns the sPos values of the chunk's blocks in the given isDel state whose offset lies
	 * between startOffset and endOffset inclusive, in ascending order, read as doubles. Failures
	 * become RuntimeException.
	 */
	public ArrayList<Double> GetSeekPosSet(int cFID, int startOffset, int endOffset, int isDel, int isDup) {
		ArrayList<Double> SeekPosList = new ArrayList<Double>();
		SeekPosList.clear();
		try {
			String getSeekPosQuery = " select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc ";
			PreparedStatement getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
			int index = 1;
			getSeekPosPreparedStat.setInt(index++, cFID);
			getSeekPosPreparedStat.setInt(index++, isDel);
			getSeekPosPreparedStat.setInt(index++, startOffset);
			getSeekPosPreparedStat.setInt(index++, endOffset);
			rSet = getSeekPosPreparedStat.executeQuery();
			while (rSet.next()) {
				SeekPosList.add(rSet.getDouble(1));
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (getSeekPosPreparedStat != null) {
				getSeekPosPreparedStat.close();
				getSeekPosPreparedStat = null;
			}
			return SeekPosList;

		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
		}
	}


	/**
	 * Updates the offsets of a block in BLOCK_SEEK_POS, or marks a duplicate block with isDel -1.
	 * @param dbNm
	 * @param isDel
	 * @param skPos
	 * @param newSkPos
	 * @param isDupl
	 * @param cFID
	 */
	public void UpdateBulkForTheBlock(String dbNm, int isDel, double skPos, double newSkPos, int isDupl, int cFID) {
		// Two forms share the same parameters after the first. With isDupl 0, the row's sPos and
		// sSpos both become newSkPos, so newSkPos is bound twice. Otherwise the row is marked
		// isDel -1 and only sSpos is set. Either way, the row is found by cFID, isDel and its
		// current sPos; moving 4096.0 to 1024.0 binds 1024.0, 1024.0, cFID, isDel, 4096.0.
		try {
			int index = 1;
			PreparedStatement preparedStatement;
			if (isDupl == 0) {
				String updateNewSposQuery = " update BLOCK_SEEK_POS set sPos=?, sSpos=? where cFID =? and isDel =? and sPos =?";
				preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
				preparedStatement.setDouble(index++, newSkPos);
			} else {
				String updateNewSposQuery = " update BLOCK_SEEK_POS set isDel = -1, sSpos=? where cFID =? and isDel =? and sPos =?";
				preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
			}
			preparedStatement.setDouble(index++, newSkPos);
			preparedStatement.setInt(index++, cFID);
			preparedStatement.setInt(index++, isDel);
			preparedStatement.setDouble(index++, skPos);
			int rowCount = preparedStatement.executeUpdate();
			// Zero rows means no block matched the old offset and state; this is logged as a
			// warning only and does not throw.
			if (rowCount == 0) {
				log4j.warn("Zero rows updated with new offsets in BLOCK_SEEK_POS :cFID:" 
						+ cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos);
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException ex) {
			String error = "Error while updating new offsets in BLOCK_SEEK_POS :cFID:" 
					+ cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos + ":error" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}

	/**
	 *  Update the isDel to -1 once the block offset is updated in BDM FBM table
	 * @param tableName
	 * @param cFID
	 * @param skPos
	 * @param newSkPos 
	 */
	public void UpdateBDMFBMSeekPos(String tableName, int cFID, double skPos, double newSkPos){
		// Only rows still at isDel 0 are matched, so an entry that has already been moved to -1 is
		// not matched again. tableName is concatenated into the SQL and the update runs on the
		// shard connection; failures become RuntimeException.
		try{
			int index = 1;
			String updateNewSposQuery = " update " + tableName + " set sPos=?, isDel =-1 where cFID =? and isDel =? and sPos =?";
			PreparedStatement preparedStatement = shardDBConn.prepareStatement(updateNewSposQuery);
			preparedStatement.setDouble(index++, newSkPos);
			preparedStatement.setInt(index++, cFID);
			preparedStatement.setInt(index++, 0);
			preparedStatement.setDouble(index++, skPos);
			preparedStatement.executeUpdate();
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException ex) {
			String error = "Error while updating new offsets in " + tableName + " :cFID:" + cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos + ":error" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}


	/**
	 * Turns off auto-commit on whichever shard connections are open. The main connection stays in
	 * auto-commit, so its writes are not part of the transaction. EndTransaction and
	 * RollBackTransaction both restore auto-commit.
	 */
	public void BeginTransaction() {
		try {
			if(shardDBConn != null){
				shardDBConn.setAutoCommit(false);
			}
			if(subShardDBConn != null){
				subShardDBConn.setAutoCommit(false);
			}
		} catch (Exception e) {
			String error = "Error while beginning transaction :" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
			throw new RuntimeException(error);
		}
	}


	/**
	 * Commits the shard connection first, then the sub-level one, restoring auto-commit on each.
	 * Any exception calls RollBackTransaction and is not rethrown, so the caller receives no
	 * exception.
	 */
	public void EndTransaction() {
		try {
			if(shardDBConn != null){
				shardDBConn.commit();
				shardDBConn.setAutoCommit(true);
			}
			if(subShardDBConn != null){
				subShardDBConn.commit();
				subShardDBConn.setAutoCommit(true);
			}
		} catch (Exception e) {
			log4j.error("Error while ending transaction so calling rollback transaction:" + e.getMessage());
			RollBackTransaction();
			e.printStackTrace();
		}
	}


	/**
	 * Rolls back each open shard connection and restores its auto-commit; errors are only logged.
	 */
	public void RollBackTransaction() {
		try {
			if(shardDBConn != null){
				shardDBConn.rollback();
				shardDBConn.setAutoCommit(true);
			}
			if(subShardDBConn != null){
				subShardDBConn.rollback();
				subShardDBConn.setAutoCommit(true);
			}
		} catch (Exception e) {
			log4j.error("Error while doing rollback transaction :" + e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * Returns REPOSITORY_TYPE from the main connection, or -1 when the repository is unknown or
	 * the query fails. Type 2 selects the rotated-volume handling in this class, and 11 to 15
	 * count as object storage.
	 */
	public int GetBackupRepositoryType(int repoId) {
		System.out.println("GetBackupRepositoryType:::Java:::");
		int repoType = -1;
		try {
			String query = "select REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, repoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				repoType = resultSet.getInt("REPOSITORY_TYPE");
				System.out.println("RepoId:::" + repoId + ":::RepoType:::" + repoType);
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			String error = "Error while fetching REPOSITORY_TYPE from repoId:"+ repoId + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return repoType;
	}

	/**
	 * Returns REPOSITORY_BACKUP_PATH, or an empty string when none is found or the query fails.
	 */
	public String GetRepoBackupPath(int repoId) {
		System.out.println("GetRepoBackupPath:::Java:::");
		String repoPath = "";
		try {
			String query = "SELECT REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, repoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				repoPath = resultSet.getString("REPOSITORY_BACKUP_PATH");
				System.out.println("RepoId:::" + repoId + ":::RepoPath:::" + repoPath);
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			log4j.error("Error while fetching repository backup path :repoID:"+ repoId + ":error:" + e.getMessage());
			e.printStackTrace();
		}
		return repoPath;
	}

	/**
	 * Prefixes a relative chunk path with the part of the repository backup path that comes before
	 * sgstorage. For example, backup path /mnt/d1/sgstorage/r5 gives the prefix /mnt/d1/. An empty
	 * relative path is returned unchanged, and a backup path without sgstorage gives an empty
	 * result.
	 */
	public String ConstructActualRepoPath(int repoId, String relativeFilePath){
		System.out.println("ConstructActualRepoPath::Java::");
		String actualFilePath ="";
		String rotatedRepoDrive = "";
		try{
			if(relativeFilePath.isEmpty()){
				return relativeFilePath;
			}
			String backupRepoPath = GetRepoBackupPath(repoId);
			int index = backupRepoPath.indexOf("sgstorage", 0);
			if( index != -1){
				rotatedRepoDrive = backupRepoPath.substring(0, index);
				actualFilePath = rotatedRepoDrive + relativeFilePath;
			}
			// When the prefix both begins and ends with a slash and is not just /, the result is
			// rebuilt as the prefix, then /, then the relative path.
			if( rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/") &&
					rotatedRepoDrive.compareTo("/") != 0){
				rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
				actualFilePath = rotatedRepoDrive + "/" + relativeFilePath;
			}
			System.out.println("backupRepoPath::::" + backupRepoPath + "::rotatedRepoDrive::" + rotatedRepoDrive);
			System.out.println("relativeFilePath::::" + relativeFilePath + "::actualFilePath::" + actualFilePath);
		}catch(Exception e){
			e.printStackTrace();
		}
		return actualFilePath;
	}

	/**
	 * Returns the IDs of the repository's full backups whose directory exists on disk under the
	 * repository path. It combines the backup and client names from the main database, the
	 * full-backup IDs and directory names from the shard, and a filesystem check. Any exception
	 * returns the IDs gathered so far.
	 */
	public ArrayList<Integer> GetFullBackupsUnderCurrentRotatedRepoVolume(){
		System.out.println("GetFullBackupsUnderCurrentRotatedRepoVolume:::Java::");
		ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>(); 
		try{
			//Get the global repo id from the current repo id
			int rotatedRepoID  = GetGlobalRepoID(repoID);
			String backupRepoPath = GetRepoBackupPath(repoID);
			GetRepoBackupPath(rotatedRepoID);
			String rotatedRepoDrive = "";
			// This is the same prefix extraction as in ConstructActualRepoPath; here the result is
			// only printed.
			int index = backupRepoPath.indexOf("sgstorage", 0);
			if( index != -1){
				rotatedRepoDrive = backupRepoPath.substring(0, index);
			}
			if( rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/") &&
					rotatedRepoDrive.compareTo("/") != 0){
				rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
			}
			System.out.println("RepoID:::" + repoID + "::backupRepoPath::" + backupRepoPath);
			System.out.println("RotatedRepoID:::"+ rotatedRepoID + "::RotatedRepoDrive::" + rotatedRepoDrive);

			String clientName = "", backupName = "";
			TreeMap<String, String> backupClientMap = GetBackupAndClientNameUsingRepoID(repoID);
			if(backupClientMap.size() > 0){
				backupName = backupClientMap.firstKey();
				clientName = backupClientMap.get(backupName);
				System.out.println("clientName:::" + clientName + "::backupName::" + backupName);
			}

			// Keep only the full backups whose directory exists on the current volume
			TreeMap<Integer, String> fullBackupIDAndDirNames =  GetFullBackupIDAndDirNames(clientName, backupName);
			for (Map.Entry<Integer, String> entry : fullBackupIDAndDirNames.entrySet()) {
				int fullBackupID = entry.getKey();
				String fullBackupDirName = entry.getValue();
				// For example, path /mnt/d1/sgstorage/r5, client c1, backup b1 and directory FB_1
				// check whether /mnt/d1/sgstorage/r5/1/c1/b1/FB_1/ exists.
				String fullBackupLocation = backupRepoPath + "/1/" + clientName + "/" + backupName +"/" + fullBackupDirName +"/";
				File fullBackupDir = new File(fullBackupLocation);
				boolean isFullBkpDirExists = fullBackupDir.exists();
				if(isFullBkpDirExists){
					fullBackupIDs.add(fullBackupID);
				}
				System.out.println("FullBackupLocation:::"+ fullBackupLocation + "::isFullBkpDirExists::" + isFullBkpDirExists);
			}			 
		}catch(Exception e){
			e.printStackTrace();
		}
		return fullBackupIDs;
	}

	
	/**
	 * Returns GLOBAL_REPO_ID for the repository, or -1 when it is absent or the query fails;
	 * GetGlobalRepoIDFromRepoID runs the same lookup.
	 */
	public int GetGlobalRepoID(int repoId){
		System.out.println("GetGlobalRepoID:::Java:::");
		int globalRepoID =-1;
		try{
			String query = "select GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1,repoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				globalRepoID = resultSet.getInt("GLOBAL_REPO_ID");
			}
			resultSet.close();
			preparedStatement.close();
			System.out.println("RepoId:::" + repoId + ":::GlobalRepoID:::" + globalRepoID);
		}catch(SQLException  e){
			e.printStackTrace();
		}
		return globalRepoID;
	}

	/**
	 * Lists the VOLUME_GUID values registered for a rotated repository. Errors return the list as
	 * filled so far.
	 */
	public ArrayList<String> GetGUIDForVolumesUnderRotatedRepository(int rotatedRepoID){
		System.out.println("GetGUIDForVolumesUnderRotatedRepository:::Java:::");
		ArrayList<String> rotRepoVolGuids = new ArrayList<String>();
		try{
			String query = "select VOLUME_GUID from ROTATED_REPOSITORY_VOLUME_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1,rotatedRepoID);
			ResultSet resultSet = preparedStatement.executeQuery();
			while(resultSet.next()){
				String volGuid = resultSet.getString("VOLUME_GUID");
				System.out.println("VolumeGUID:::"+ volGuid);
				rotRepoVolGuids.add(volGuid);
			}
			resultSet.close();
			preparedStatement.close();
		}catch( SQLException e){
			e.printStackTrace();
		}
		return rotRepoVolGuids;

	}


	/**
	 * Maps FULL_BACKUP_ID to DIRECTORY_NAME for the client and backup, read from the shard, in
	 * ascending ID order. A repeated ID keeps the last directory name read.
	 */
	public TreeMap<Integer, String> GetFullBackupIDAndDirNames(String clientName, String backupName){
		System.out.println("GetFullBackupIDAndDirNames::Java::");
		TreeMap<Integer, String> fullBackupIDAndDirNames = new TreeMap<Integer, String>();
		try {
			String query = "SELECT  FULL_BACKUP_ID, DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
			String conditionQuery = " WHERE CLIENT_NAME= ? AND BACKUP_NAME=?";
			query += conditionQuery;
			PreparedStatement stmt = shardDBConn.prepareStatement(query);
			int index = 1;
			stmt.setString(index++, clientName);
			stmt.setString(index++, backupName);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				int fullBackupID = rSet.getInt("FULL_BACKUP_ID");
				String dirName = rSet.getString("DIRECTORY_NAME");
				fullBackupIDAndDirNames.put(fullBackupID, dirName);
				System.out.println("FullBackupID:::" + fullBackupID + ":::dirName:::"+dirName);
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fullBackupIDAndDirNames;
	}


    /**
     * Collects the chunk IDs that have deletions, from two sources on the sub-level shard: chunks
     * with a BLOCK_SEEK_POS row at ISDEL 1, then chunks listed in MERGED_CHUNK_DETAILS. For a
     * rotated repository both sources are limited to the full backups on the current volume.
     * Errors become RuntimeException.
     */
    public ArrayList<Integer> GetDistinctDeletedCFIDs() {

        ArrayList<Integer> chunkFileList = new ArrayList<Integer>();
        boolean noDeletedBlocksFound = true;  // no deleted blocks in BLOCK_SEEK_POS, eligible for pruning as long as blocks are available in merged chunks.

        String query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1";

        try {
            ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
            int repoType = GetBackupRepositoryType(this.repoID);
            boolean addComma = false;

            /* If repository is of rotated type (2), only distinct CF IDs, which actually exists in this
             * volume must be considered for pruning
             * By forming a query to get all full backups under this volume
             * After getting the full backups run PRUNING only on this volume
             */
            if (repoType == 2) {
                // One placeholder is appended per full backup and the IDs are bound in list order,
                // so three backups give FBID in (?, ?, ?).
                query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1 and FBID in (";
                fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
                if (fullBackupIDs.isEmpty()) {
                    return chunkFileList;  // no full backup on this volume, so nothing here to prune
                }
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    if (addComma) {
                        query += ", ?";
                    } else {
                        query += "?";
                        addComma = true;
                    }
                }
                query += ")";
            }
            log4j.info("GetDistinctDeletedCFIDs :" + query);
            PreparedStatement stmt = subShardDBConn.prepareStatement(query);

            if (repoType == 2) {
                int index = 1;
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    stmt.setInt(index++, fullBackupIDs.get(i));
                }
            }
            rSet = stmt.executeQuery();
            while (rSet.next()) {
                Integer cFID = rSet.getInt("CFID");
                chunkFileList.add(cFID);
            }
            if (chunkFileList.size() > 0) {
                noDeletedBlocksFound = false;
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            PreparedStatement getDeletedCFIDStmt = null;

            query = "select DISTINCT(CHUNK_FILE_ID) from MERGED_CHUNK_DETAILS";
            addComma = false;
            // The full-backup filter applies only when IDs were gathered, which happens only for
            // rotated repositories; otherwise every merged chunk is read.
            if(fullBackupIDs.size() > 0) {
                query += " where FULL_BACKUP_ID in (";
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    if (addComma) {
                        query += ", ?";
                    } else {
                        query += "?";
                        addComma = true;
                    }
                }
                query += ")";
            }
            try {
                stmt = subShardDBConn.prepareStatement(query);

                if(fullBackupIDs.size() > 0) {
                    int index = 1;
                    for (int i = 0; i < fullBackupIDs.size(); i++) {
                        stmt.setInt(index++, fullBackupIDs.get(i));
                    }
                }
                rSet = stmt.executeQuery();
                while (rSet.next()) {
                    Integer cFID = rSet.getInt("CHUNK_FILE_ID");
                    log4j.info("cFID from DB having deleted blocks:" + cFID);
                    // When BLOCK_SEEK_POS returned nothing, the DISTINCT rows are added directly;
                    // otherwise IDs already present are skipped. For example, [3, 7] from
                    // BLOCK_SEEK_POS plus merged chunks 7 and 9 give [3, 7, 9].
                    if (noDeletedBlocksFound) {
                        chunkFileList.add(cFID);  // if no entry present in BLOCK_SEEK_POS, add all chunks to list
                    } else {  // if entry present in BLOCK_SEEK_POS, then get unique list of CFID
                        if (!chunkFileList.contains(cFID))
                            chunkFileList.add(cFID);
                    }
                }
                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:" + this.repoID + ":Error:" + e.getMessage();
                log4j.info(error);
                e.printStackTrace();
                throw new RuntimeException(error);
            }
        }
        catch (SQLException e) {
            String error = "Error occurred while fetching all chunk files having deleted blocks:" + this.repoID + ":Error:" + e.getMessage();
            log4j.info(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
        return chunkFileList;
    }


    /**
     * Returns, from the shard, the chunk IDs whose CHUNK_STAT_INFO.STATUS lies between 1 and 5
     * inclusive. Duplicates collapse in the set, and a SQL error returns an empty set.
     */
    public Set<Integer> GetVacuumInterruptedCFIDs() {

        Set<Integer> interruptedCFIDs = new HashSet<Integer>();
        interruptedCFIDs.clear();

        try {
            String Query = "SELECT CHUNK_FILE_ID from CHUNK_STAT_INFO WHERE STATUS > 0 and STATUS < 6";
            PreparedStatement stmt = shardDBConn.prepareStatement(Query);
            rSet = stmt.executeQuery();

            while (rSet.next()) {
                interruptedCFIDs.add(rSet.getInt("CHUNK_FILE_ID"));
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            log4j.error("Error while fetching vacuum interrupted chunk files:error:" + ex.getMessage());
            ex.printStackTrace();
        }
        return interruptedCFIDs;
    }


    /**
     * Chooses the table by substring: a name containing .sgcf uses BLOCK_SEEK_POS, one containing
     * .fbm uses FULL_BACKUP_CHUNK_DETAILS, and every other name uses
     * BACKUP_DIRECTORIES_CHUNK_DETAILS.
     */
    public String GetCorrespondingCollection(String chunkName) {
        String tableName = "";
        if (chunkName.contains(".sgcf"))
            tableName = "BLOCK_SEEK_POS";
        else if (chunkName.contains(".fbm"))
            tableName = "FULL_BACKUP_CHUNK_DETAILS";
        else
            tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";

        return tableName;
    }

    /**
     * Adds the chunk's ISDEL 1 rows in its table to the DELETED_BLOCK_COUNT sum in
     * MERGED_CHUNK_DETAILS. For example, 5 deleted rows plus merged counts 8 and 4 give 17. The
     * count is held in an Integer and widened to long on return; failures become RuntimeException.
     */
    public long GetDeletedBlockCount(String chunkName, Integer cFID) {

        Integer delBlockCount = 0;
        String tableName = this.GetCorrespondingCollection(chunkName);
        String query = "select count(1) as delBlockCount from " + tableName + " where CFID=? and ISDEL=1";
        try {
            PreparedStatement stmt = null;
            // The == test holds because GetCorrespondingCollection returns this same string
            // literal, and equal literals are one interned String in Java. A table name built at
            // run time would not match this way.
            if (tableName == "BLOCK_SEEK_POS")
                stmt = subShardDBConn.prepareStatement(query);
            else
                stmt = shardDBConn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, cFID);

            rSet = stmt.executeQuery();
            if (rSet.next()) {
                delBlockCount = rSet.getInt("delBlockCount");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            log4j.info("Deleted block count from BLOCK_SEEK_POS :" + delBlockCount);

            // SUM over no rows is SQL NULL, which getInt reads as 0, so a chunk without merged
            // entries adds nothing.
            query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=?";
            try {
                stmt = subShardDBConn.prepareStatement(query);
                index = 1;
                stmt.setInt(index++, cFID);

                rSet = stmt.executeQuery();
                if (rSet.next()) {
                    Integer deletedBlocks = 0;

                    try {
                        deletedBlocks = rSet.getInt("delBlocks");
                    }  catch (ClassCastException e)
                    {
                        String error = "Error while getting deleted block count from resultset :" + e.getMessage();
                        log4j.error(error);
                        throw new RuntimeException(error);
                    }
                    log4j.info("cFID:" + cFID + ":Deleted count from MERGED_CHUNK_DETAILS table:" + deletedBlocks);
                    delBlockCount = delBlockCount + deletedBlocks;
                }
                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:" + this.repoID + "CFID:" + cFID + ":Error:" + e.getMessage();
                log4j.info(error);
                e.printStackTrace();
                throw new RuntimeException(error);
            }
        } catch (SQLException e) {
            String error = "Error occurred while fetching deleted block count for CFID:" + cFID + ":Error:" + e.getMessage();
            log4j.info(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
        return delBlockCount;
    }


    /**
     * Counts the chunk's rows with ISDEL 0 or above in its table and adds the merged
     * DELETED_BLOCK_COUNT sum. Merged deletions therefore count toward the total just as they do
     * in GetDeletedBlockCount. For example, 40 rows plus a merged sum of 12 give 52.
     */
    public long GetTotalBlockCount(String chunkName, Integer cFID) {

        Integer totBlockCount = 0;
        String tableName = this.GetCorrespondingCollection(chunkName);
        String query = "select count(1) as totBlockCount from " + tableName + " where ISDEL>=0 and CFID=?";
        try {
            PreparedStatement stmt = null;
            // This uses the same literal identity test as GetDeletedBlockCount: BLOCK_SEEK_POS
            // goes to the sub-level shard and the two detail tables go to the shard.
            if (tableName == "BLOCK_SEEK_POS")
                stmt = subShardDBConn.prepareStatement(query);
            else
                stmt = shardDBConn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, cFID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                totBlockCount = rSet.getInt("totBlockCount");;
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            log4j.info("cFID:" + cFID + ":Total block count from BLOCK_SEEK_POS table:" + totBlockCount);

            query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=?";
            try {
                stmt = subShardDBConn.prepareStatement(query);
                index = 1;
                stmt.setInt(index++, cFID);
                rSet = stmt.executeQuery();
                if (rSet.next()) {
                    Integer deletedBlocks = 0;

                    try {
                        deletedBlocks = rSet.getInt("delBlocks");
                    }  catch (ClassCastException e)
                    {
                        String error = "Error while getting deleted block count from resultset cFID:" + cFID + ":" + e.getMessage();
                        log4j.error(error);
                        throw new RuntimeException(error);
                    }
                    log4j.info("cFID:" + cFID + ":Deleted count from MERGED_CHUNK_DETAILS table:" + deletedBlocks);
                    totBlockCount = totBlockCount + deletedBlocks;
                }
                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException e) {
                String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:CFID:" + cFID + ":" + this.repoID + ":Error:" + e.getMessage();
                log4j.info(error);
                e.printStackTrace();
                throw new RuntimeException(error);
            }
        }
        catch(SQLException e)
        {
            String error = "Error occurred while fetching total block count for CFID:"+cFID+":Error:"+e.getMessage();
            log4j.info(error);
            e.printStackTrace();
            throw  new RuntimeException(error);
        }
        return totBlockCount;
    }


    /**
     * Returns DB_TYPE from BACKUP_LEVEL_DBTYPE for the backup and client names, or 1 when there is
     * no row or the query fails.
     */
    public int GetCloudConnection(String backupName,String clientName)
    {
        int db_type =1;
        try {
            String query = "SELECT DB_TYPE from BACKUP_LEVEL_DBTYPE where BACKUP_NAME=? AND CLIENT_NAME=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setString(index++, backupName);
            stmt.setString(index++, clientName);
            rSet = stmt.executeQuery();

            if(rSet.next())
            {
                db_type = rSet.getInt("DB_TYPE");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }


        }catch (SQLException ex) {
            ex.printStackTrace();
        }
        System.out.println("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::" + clientName + ":::backupname:::" + backupName + ":::Dbtype :::" + db_type);
        log4j.info("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::" + clientName + ":::backupname:::" + backupName + ":::Dbtype :::" + db_type);
        return db_type;
    }

    /* This method deletes the entry
       corresponding to the local filename
       from the CLOUD_UPLOAD_FILE_MASTER
       table. On failure it retries once the
       connection has been re-established.
     */
    public int DeleteFromCloudFileMaster(String localFileName) 
    {
        // Returns the number of rows deleted. After a SQLException it calls
        // CheckAndUpdateConnection, and only if that reports a reopened main connection does it
        // call itself to retry; otherwise it returns 0.
        int retVal = 0;
        String query = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME=?";
        try {
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setString(index++, localFileName);
            retVal = stmt.executeUpdate();
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            System.out.println("Error while executing delete query of Cloud upload file master");
            e.printStackTrace();
            log4j.error("Error while executing delete query of Cloud upload file master::" + e.getErrorCode() + "::" + e.getMessage());
            log4j.error(e.getStackTrace());

            // The reconnect calls Initialize, which also calls CreateShardDBConnection(false)
            // again when repoID is above 1.
            boolean isConnReEstablished = CheckAndUpdateConnection();
            if(isConnReEstablished)
            {
                retVal = DeleteFromCloudFileMaster(localFileName);
            }
        }
        return retVal;
    }


    /* This gets the details from
     * CLOUD_UPLOAD_FILE_MASTER Table
     */
    public ArrayDeque<UploadDetails> GetDetailsFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int id, int status, int isImmutabilityEnabled) {
        // Fetches up to 1000 upload rows of a global repository, lowest ID first, whose status is
        // waiting (0) or deletion-failed (4), plus the status argument when it is non-zero. It
        // then marks waiting rows up to the last fetched ID as queued. Passing one call's last ID
        // as id pages through the table, and query errors yield an empty deque.
        ArrayDeque<UploadDetails> uploadDetailsArray = new ArrayDeque<UploadDetails>();
        int index = 1;
        boolean isCluster = false;
        PreparedStatement preparedStatement = null;
        /* To get the file names from
         * Cloud Upload File Master Table, at most 1000 per call.
         */
        String query = "SELECT * FROM CLOUD_UPLOAD_FILE_MASTER WHERE (UPLOAD_STATUS=? OR UPLOAD_STATUS=?";
        if(status != 0)
        {
            query += " OR UPLOAD_STATUS=?";
        }
        query += ") AND GLOBAL_REPO_ID=?";
        // The cluster filter applies only when clustering is enabled (1) and both IDs are set; -1
        // in either one disables it. For example, with clustering on, status 5 and id 500, the
        // values bound are 0, 4, 5, globalRepoID, clusterID, subDomainID, 500, in that order.
        if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
        {
            query += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
            isCluster = true;
        }
        if(id > 0)
        {
            query += " AND ID>?";
        }
        // Ordering by ID with LIMIT 1000 keeps each batch bounded and lets the id argument resume
        // after the last row seen.
        query += " ORDER BY ID ASC LIMIT 1000";

        try {
            preparedStatement = conn.prepareStatement(query);
            /* Request the files still waiting to be queued
             * and the files whose deletion from the local cache
             * failed, plus the given status if one is passed.
             */
            preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
            preparedStatement.setInt(index++, UPLOAD_STATUS.DELETION_FROM_LOCAL_CACHE_FAILED.ordinal());
            if(status != 0)
            {
                preparedStatement.setInt(index++, status);
            }
            /* we will request for the files corresponding to
             * this global repo ID */
            preparedStatement.setInt(index++, globalRepoID);

            if(isCluster)
            {
                /* Only the files that belong to the given CLUSTER */
                preparedStatement.setInt(index++, clusterID);
                /* Only the files corresponding to the given SUB_DOMAIN_ID */
                preparedStatement.setInt(index++, subDomainID);
            }

            /*
             * If id > 0, then retrieve data having primary key (ID) greater than id.
             */
            if(id > 0)
            {
                preparedStatement.setInt(index++, id);
            }

            rSet = preparedStatement.executeQuery();
        } catch (SQLException e) {
            System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage() + "::query::" + query);
            e.printStackTrace();
            log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage() + "::query::" + query);
            log4j.error(e.getStackTrace());
        }
        try {
            if (rSet != null) {
                /* Once we fetch the resultSet,
                 * storing it into UploadDetailsArray
                 * list so that we need not hold
                 * on to the resultSet for longer
                 * time.
                 */
                while (rSet.next()) {
                    UploadDetails uploadDetails = new UploadDetails();
                    uploadDetails.localFileName = rSet.getString("LOCAL_FILE_NAME");
                    uploadDetails.s3FileKey = rSet.getString("CLOUD_FILE_KEY");
                    uploadDetails.keepLocal = rSet.getInt("KEEP_LOCAL");
                    uploadDetails.uploadType = rSet.getInt("UPLOAD_TYPE");
                    uploadDetails.clusterID = rSet.getInt("CLUSTER_ID");
                    uploadDetails.subDomainID = rSet.getInt("SUB_DOMAIN_ID");
                    uploadDetails.sgGroupID = rSet.getInt("SG_GROUP_ID");
                    uploadDetails.ID = rSet.getInt("ID");
                    uploadDetails.uploadStatus = rSet.getInt("UPLOAD_STATUS");
                    uploadDetails.m_expirationTime = rSet.getLong("ADDED_TIME");
                    uploadDetailsArray.add(uploadDetails);
                }
                /* Resource must be closed asap */
                rSet.close();
                rSet = null;
            }
            if (preparedStatement != null) {
                /* Resource must be closed asap */
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + e.getMessage());
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + th.getMessage());
        }
        if(!uploadDetailsArray.isEmpty())
        {
            int lastIDVal = uploadDetailsArray.getLast().ID; // gives the last ID
            /* The fetched files are marked as queued (upload status 1) up to the
             * last fetched ID, so that the same files present in the CLOUD_UPLOAD_FILE_MASTER
             * Table do not get retrieved again.
             */
            log4j.info("UploadDetailsArray is not empty.So, updating the upload status for globalRepoID::" + globalRepoID + "::lastIDVal:"+lastIDVal);
            // This update only moves rows from waiting (0) to queued (1) with ID up to lastIDVal.
            // Deletion-failed rows, and rows fetched through the extra status, keep their status.
            // With immutability enabled, waiting rows whose ADDED_TIME is 0 also stay unchanged.
            int numberOFRowsUpdated = UpdateUploadStatusForQueuedChunkFiles(isClusterEnabled, clusterID, subDomainID, globalRepoID, lastIDVal, isImmutabilityEnabled);
            log4j.info("NumberOFRowsUpdated with uploadStatus:1::"+numberOFRowsUpdated);

        }
        return uploadDetailsArray;
    }


    /* Gets the parent directories of the repository backup paths configured for object storage repositories */
    public ArrayList<String> GetConfiguredStorageRepoPaths()
    {
        // Returns, for each object-storage repository, its backup path with the last segment
        // removed; /data/store/repo7 becomes /data/store. Each path must contain a slash, because
        // without one lastIndexOf gives -1 and substring throws an exception that is not caught
        // here. Duplicate paths are kept.
        ArrayList<String> repoPathsList = new ArrayList<>();
        // The tables are qualified with the public schema, so this lookup does not depend on the
        // connection's search_path.
        String query = "select a.REPOSITORY_BACKUP_PATH from public.SG_REPOSITORY_PATH_DETAILS as a, public.SG_CHUNK_REPOSITORY_DETAILS as b, public.OBJECT_STORAGE_REPO_CONFIG as c where a.REPOSITORY_ID = b.REPOSITORY_ID and b.REPOSITORY_ID=c.GLOBAL_REPO_ID";
        PreparedStatement stmt = null;
       try {
            stmt = conn.prepareStatement(query);
            rSet = stmt.executeQuery();
        } catch (SQLException e) {
            System.out.println("Error while executing select query of SG_REPOSITORY_PATH_DETAILS");
            log4j.info("Error while executing select query of SG_REPOSITORY_PATH_DETAILS::" + query + "::ErrorMessage:" + e.getMessage());
            e.printStackTrace();
        }
        try {
            while(rSet != null && rSet.next())
            {
                String repoPath = rSet.getString("REPOSITORY_BACKUP_PATH");
                log4j.info("The paths available in repo Path::"+repoPath );
                int pos = repoPath.lastIndexOf("/");
                repoPath = repoPath.substring(0, pos);
                repoPathsList.add(repoPath);
                log4j.info("repo Path inside List::"+repoPath);
            }
            if(rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException e) {
            log4j.error("Error while fetching details from resultSet in GetConfiguredStorageRepoPaths::" + e.getMessage());
            e.printStackTrace();
        }
        return repoPathsList;
    }


    /* To get the clusterID from the cluster Name */
    public int GetClusterID(String clusterName)
    {
        // Returns the ID of the cluster with that name and CLUSTER_NATURE 1, or -1 when there is
        // none.
        int clusterID = -1;

        String getClusterIDFromClusterNameQuery = "SELECT CLUSTER_ID FROM STOREGRID_CLUSTERS WHERE CLUSTER_NAME=? AND CLUSTER_NATURE=1";

        try {
            PreparedStatement stmt = conn.prepareStatement(getClusterIDFromClusterNameQuery);
            int index = 1;
            stmt.setString(index++, clusterName);

            rSet = stmt.executeQuery();

            if(rSet.next()) {
                clusterID = rSet.getInt("CLUSTER_ID");
                log4j.info("Cluster id received::"+clusterID+": for clusterName::"+clusterName);
            }
            if(rSet != null) {
                rSet.close();
                rSet = null;
            }
            if(stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        } catch(SQLException ex)
        {
            System.out.println("Error while executing getClusterIDFromClusterNameQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getClusterIDFromClusterNameQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }

        return clusterID;
    }


  /**
   * Returns the SUB_DOMAIN_ID recorded for storeGridID inside the cluster, checked against
   * CLUSTER_SUB_DOMAINS, or -1 when there is none.
   */
  public int GetSubDomainID(int clusterID, String storeGridID) {
    int subDomainID = -1;
    String getSubDomainIDQuery =
        "select * from STOREGRID_CLUSTER_SYSTEMS as a, CLUSTER_SUB_DOMAINS as b where ";
    getSubDomainIDQuery =
        getSubDomainIDQuery + "a.CLUSTER_ID=b.CLUSTER_ID and a.SUB_DOMAIN_ID=b.SUB_DOMAIN_ID";
    getSubDomainIDQuery = getSubDomainIDQuery + " and a.CLUSTER_ID=? and a.STOREGRID_ID=?";
    try {
      PreparedStatement stmt = conn.prepareStatement(getSubDomainIDQuery);
      int index = 1;
      stmt.setInt(index++, clusterID);
      stmt.setString(index++, storeGridID);
      rSet = stmt.executeQuery();
      if (rSet.next()) {
        subDomainID = rSet.getInt("SUB_DOMAIN_ID");
        log4j.info("SubDomain id received::" + subDomainID + ": for clusterID::" + clusterID);
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException ex) {
      System.out.println("Error while executing getSubDomainIDQuery");
      ex.printStackTrace();
      log4j.error("Error while executing getSubDomainIDQuery::" + ex.getMessage());
      log4j.error(ex.getStackTrace());
    }
    return subDomainID;
  }


  /**
   * Loads the object-storage settings of a global repository together with its immutability row,
   * then fills the access keys through GetCredentialDetails. With no row the CloudCredentials
   * defaults are returned. SQL errors are logged, and the object is returned as filled so far.
   */
  public CloudCredentials GetCloudCredentials(int globalRepoID) {
    CloudCredentials cloudCred = new CloudCredentials();
    // globalRepoID is an int, so the concatenation only adds digits. Because of the LEFT JOIN, a
    // repository without an immutability row still matches, and its ENABLED_STATUS reads as 0.
    String getCloudCredentialsQuery =
        "SELECT *"
            + "FROM OBJECT_STORAGE_REPO_CONFIG AS o LEFT JOIN immutable_storage_repo_config AS i ON o.global_repo_id = i.global_Repo_ID  "
            + "WHERE o.global_repo_id = "
            + globalRepoID;
    try {
      stmt = conn.createStatement();
      rSet = stmt.executeQuery(getCloudCredentialsQuery);
      if (rSet.next()) {
        int credID = rSet.getInt("UNIQUE_CRED_ID");
        Credentials cred = new Credentials();
        cred.credUniqID = credID;
        cloudCred.bucketName = rSet.getString("BUCKET_NAME");
        cloudCred.endPoint = rSet.getString("END_POINT");
        cloudCred.region = rSet.getString("REGION");
        int useSSLVal = rSet.getInt("USE_SSL");
        cloudCred.storageAccessTierType = rSet.getInt("STORAGE_ACCESS_TIER");
        cloudCred.m_iEndPointAccessMethod = rSet.getInt("ENDPOINT_ACCESS_METHOD");
        cloudCred.m_objectLockMode = rSet.getInt("OBJECT_LOCK_MODE");
        log4j.info(
            "@@cloudCred.m_immutabilityPeriodConfigured and cloudCred.m_objectLockMode :: "
                + cloudCred.m_immutabilityPeriodConfigured
                + " :: "
                + cloudCred.m_objectLockMode);
        // Only USE_SSL 0 turns SSL off; any other value keeps the default of true.
        if (useSSLVal == 0) {
          cloudCred.useSSL = false;
        }
        int immutabilityEnabled = rSet.getInt("ENABLED_STATUS");
        log4j.info(
            "@@immutabilityEnabled ::"
                + immutabilityEnabled);
        if (immutabilityEnabled == 1) {
          cloudCred.m_isImmutabilityEnabled = true;
        }
        if (cloudCred.endPoint.startsWith("https://")) {
          String https = "https://";
          int lenOfHttps = https.length();
          int pos = cloudCred.endPoint.indexOf(https);
          log4j.info("Pos of https://:" + pos);
          cloudCred.endPoint =
              cloudCred.endPoint.substring(
                  pos + lenOfHttps, cloudCred.endPoint.length());
        } else if (cloudCred.endPoint.startsWith("http://")) {
          String http = "http://";
          int lenOfHttp = http.length();
          int pos = cloudCred.endPoint.indexOf(http);
          log4j.info("Pos of https://:" + pos);
          cloudCred.endPoint =
              cloudCred.endPoint.substring(
                  pos + lenOfHttp, cloudCred.endPoint.length());
        }
        GetCredentialDetails(cred);
        cloudCred.accessKey = cred.accessKey;
        cloudCred.secretKey = cred.secretKey;
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException ex) {
      System.out.println("Error while executing getCloudCredentialsQuery");
      ex.printStackTrace();
      log4j.error("Error while executing getCloudCredentialsQuery::" + ex.getMessage());
      log4j.error(ex.getStackTrace());
    }
    return cloudCred;
  }


  /**
   * Maps each global repository that has an object-storage configuration to its REPOSITORY_TYPE.
   * On a SQL error it calls CheckAndUpdateConnection and, if the main connection was reopened,
   * calls itself again; otherwise the map is returned empty or partly filled.
   */
  public Map<Integer, Integer> GetGlobalRepoIDAssociatedWithS3Accounts() {
    Map<Integer, Integer> globalRepoIdAndRepoType = new HashMap<>();
    String getGlobalRepoIDQuery =
        "select REPOSITORY_ID, REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS as A, OBJECT_STORAGE_REPO_CONFIG as B where A.REPOSITORY_ID=B.GLOBAL_REPO_ID;";
    try {
      PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDQuery);
      rSet = stmt.executeQuery();
      while (rSet.next()) {
        int globalRepoID = rSet.getInt("REPOSITORY_ID");
        int repoType = rSet.getInt("REPOSITORY_TYPE");
        globalRepoIdAndRepoType.put(globalRepoID, repoType);
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException ex) {
      System.out.println("Error while executing getGlobalRepoIDQuery");
      ex.printStackTrace();
      log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
      log4j.error(ex.getStackTrace());

      // Retry once the connection has been re-established
      boolean isConnReEstablished = CheckAndUpdateConnection();
      if (isConnReEstablished) {
        globalRepoIdAndRepoType = GetGlobalRepoIDAssociatedWithS3Accounts();
      }
    }
    return globalRepoIdAndRepoType;
  }


  /**
   * Returns GLOBAL_REPO_ID for the repository, or -1 when it is absent or the query fails.
   */
  public int GetGlobalRepoIDFromRepoID(int repoID) {
    int globalRepoID = -1;
    String getGlobalRepoIDFromRepoIDQuery =
        "SELECT GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
    try {
      PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDFromRepoIDQuery);
      int index = 1;
      stmt.setInt(index++, repoID);
      rSet = stmt.executeQuery();
      if (rSet.next()) {
        globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException ex) {
      System.out.println("Error while executing getGlobalRepoIDQuery");
      ex.printStackTrace();
      log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
      log4j.error(ex.getStackTrace());
    }
    return globalRepoID;
  }


  /**
   * Fills cred's access key and secret key from the CREDENTIAL_MANAGER row with its credUniqID.
   * The username column holds base64 text. The password column is a byte buffer: four
   * little-endian bytes giving the length of the plain secret, followed by the encrypted text.
   * With no row, both keys stay unset.
   */
  public void GetCredentialDetails(Credentials cred) {
    EncryptionAPI encryptAPI = new EncryptionAPI();
    encryptAPI.Initialize("ENCRYPTION_KEY_PLACEHOLDER");
    String getCredentialQuery = "SELECT * FROM CREDENTIAL_MANAGER WHERE CRED_UNIQ_ID=?";
    try {
      PreparedStatement stmt = conn.prepareStatement(getCredentialQuery);
      int index = 1;
      stmt.setInt(index++, cred.credUniqID);
      rSet = stmt.executeQuery();
      if (rSet.next()) {
        int sizeOfInt = 4;
        cred.accessKey = new String(Base64.decode(rSet.getString("AGENT_USERNAME")));
        byte[] passWordBuffer = rSet.getBytes("AGENT_PASSWORD");
        int encryptedTextLength = 0;
        byte[] length = new byte[4];
        int lengthOfEncryptedPassword = 0;
        // The first four bytes hold the plain password length (little endian)
        System.arraycopy(passWordBuffer, 0, length, 0, sizeOfInt);
        // For example, if the first four bytes encode 12, the decrypted text is cut to its first
        // 12 characters. A null buffer, or one shorter than four bytes, makes arraycopy throw an
        // exception that is not caught here.
        lengthOfEncryptedPassword =
            ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
        encryptedTextLength = passWordBuffer.length - sizeOfInt;
        byte[] encryptedPassword = new byte[encryptedTextLength];
        System.arraycopy(passWordBuffer, 4, encryptedPassword, 0, encryptedTextLength);
        cred.secretKey = encryptAPI.decrypt(encryptedPassword);
        cred.secretKey = cred.secretKey.substring(0, lengthOfEncryptedPassword);
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException ex) {
      System.out.println("Error while executing getCredentialQuery");
      ex.printStackTrace();
      log4j.error("Error while executing getCredentialQuery::" + ex.getMessage());
      log4j.error(ex.getStackTrace());
    }
  }


  /**
   * Lists every non-empty SUB_LEVEL_NAME registered in GROUP_SHARD_DATABASES for the client and
   * backup. It reads through a local result set, so the rSet field is not touched.
   */
  public ArrayList<String> GetSubLevelNamesOfBackup(String clientName, String backupName) {
    ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
    try {
      String query =
          "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME!=''";
      PreparedStatement preparedStatement = conn.prepareStatement(query);
      preparedStatement.setString(1, clientName);
      preparedStatement.setString(2, backupName);
      ResultSet rSet = preparedStatement.executeQuery();
      while (rSet.next()) {
        String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
        bkpSubLevelNames.add(subLevelStr);
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (preparedStatement != null) {
        preparedStatement.close();
        preparedStatement = null;
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return bkpSubLevelNames;
  }


  // To get sub level names of VM based on backup set name
  public ArrayList<String> GetSubLevelNamesOfVM(
      String clientName, String backupName, String a_strSubLevelName) {
    // Lists the sub-level names that start with a_strSubLevelName, since % is appended for LIKE. A
    // prefix of VM-42 therefore also matches VM-420, and any _ or % inside the prefix acts as a
    // wildcard.
    ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
    try {
      String query =
          "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME LIKE ?";
      log4j.info(
          "GetSubLevelNamesOfVM(): query:"
              + query
              + ":a_strSubLevelName:"
              + a_strSubLevelName
              + ":clientName:"
              + clientName
              + ":backupName:"
              + backupName);
      PreparedStatement preparedStatement = conn.prepareStatement(query);
      preparedStatement.setString(1, clientName);
      preparedStatement.setString(2, backupName);
      preparedStatement.setString(3, a_strSubLevelName + "%");
      ResultSet rSet = preparedStatement.executeQuery();
      while (rSet.next()) {
        String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
        bkpSubLevelNames.add(subLevelStr);
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (preparedStatement != null) {
        preparedStatement.close();
        preparedStatement = null;
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return bkpSubLevelNames;
  }


  // To get sub level names of VM based on Host UUID
  public ArrayList<String> GetSubLevelNamesOfVMForEndPoints(
      String clientName, String backupName, String a_strSubLevelName) {
    // Resolves the host UUID to its HOST_ID, with the last row winning when several match. It then
    // lists the sub-level names beginning with VM- followed by that ID through
    // GetSubLevelNamesOfVM. An unknown UUID returns an empty list.
    ArrayList<String> l_aBkpSubLevelNames = new ArrayList<String>();
    String l_strBkpSubLevelName = "";

    // To get HOST ID from DATA_SRC_MACHINES TABLE using HOST_UUID
    try {
      String query = "SELECT HOST_ID AS HOST_ID FROM DATA_SRC_MACHINES WHERE HOST_UUID=?";
      PreparedStatement preparedStatement = conn.prepareStatement(query);
      preparedStatement.setString(1, a_strSubLevelName);
      ResultSet rSet = preparedStatement.executeQuery();
      while (rSet.next()) {
        l_strBkpSubLevelName = rSet.getString("HOST_ID");
      }
      if (l_strBkpSubLevelName.length() > 0) {
        l_strBkpSubLevelName = "VM-" + l_strBkpSubLevelName;
        l_aBkpSubLevelNames =
            GetSubLevelNamesOfVM(clientName, backupName, l_strBkpSubLevelName);
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (preparedStatement != null) {
        preparedStatement.close();
        preparedStatement = null;
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return l_aBkpSubLevelNames;
  }


  /**
   * Returns DISK_LEVEL_DB_STORAGE for the repository, or 0 when it is absent or the query fails.
   */
  public int GetDiskLevelDBStorageStatus(int repoID) {
    int toRet = 0;
    try {
      String Query =
          "SELECT DISK_LEVEL_DB_STORAGE from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
      PreparedStatement stmt = conn.prepareStatement(Query);
      int index = 1;
      stmt.setInt(index++, repoID);
      rSet = stmt.executeQuery();
      if (rSet.next()) {
        toRet = rSet.getInt("DISK_LEVEL_DB_STORAGE");
      }
      if (rSet != null) {
        rSet.close();
        rSet = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return toRet;
  }


  // To get machine wise data src id from DATA_SRC_DETAILS
  public int GetDataSrcMachineIdByDataSrcId(int l_DataSrcId) {
    // Returns DATA_SRC_MC_ID for the data source, or -1 when it is absent or the query fails.
    PreparedStatement preparedStatement = null;
    int l_DataSrcMachineId = -1;
    String query = "SELECT DATA_SRC_MC_ID FROM DATA_SRC_DETAILS WHERE DATA_SRC_ID = ?";
    try {
      preparedStatement = conn.prepareStatement(query);
      preparedStatement.setInt(1, l_DataSrcId);
      log4j.info(
          " Query to get Data src Machine Id :: " + query + " Data Src Id :: " + l_DataSrcId);
      rSet = preparedStatement.executeQuery();

      if (rSet != null) {
        if (rSet.next()) {
          l_DataSrcMachineId = rSet.getInt("DATA_SRC_MC_ID");
        }
        rSet.close();
        rSet = null;
      }
      if (preparedStatement != null) {
        preparedStatement.close();
        preparedStatement = null;
      }
    } catch (SQLException e) {
      e.printStackTrace();
      log4j.error("Error faced while getting DataSrcMachine id :: " + e.getMessage());
    }
    log4j.info("Data Src Machine Id value is :: " + l_DataSrcMachineId);
    return l_DataSrcMachineId;
  }

  
  /**
   * Returns REPOSITORY_NAME for the ID, or an empty string. getValidCFIDsAndPath passes this name
   * to its repository-path check.
   */
  public String GetObjectRepositoryName(int globalRepoId) {
	  String repoName = "";
		try {
			String query = "select REPOSITORY_NAME from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, globalRepoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				repoName = resultSet.getString("REPOSITORY_NAME");
				System.out.println("RepoId:::"+globalRepoId+":::RepoType:::"+repoName);
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			String error = "Error while fetching REPOSITORY_TYPE "
					+ "from repoId:" + globalRepoId + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return repoName;
  }

  
  /**
   * Inserts a MENU_NOTIFICATION row with a fixed MODULE string, the notification text as a json
   * value and TIME in whole seconds since the epoch. Returns the executeUpdate count, or 0 on
   * error.
   */
  public int InsertIntoMenuNotifications(int sgGroupID,int errorCode,String notificationContent,int isRead,int toShow) {
    int insertStatus=0;
    String insertQueryForMenuNotification ="insert into MENU_NOTIFICATION(SG_GROUP_ID,MODULE,MESSAGE,CODE,TIME,IS_READ,TO_SHOW) values(?,?,?,?,?,?,?)";
    try {
      PreparedStatement preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
      int index = 1;
      preparedStatement.setInt(index++, sgGroupID);
      preparedStatement.setString(index++, "Vembu_BDR_Backup_Server_Virtual_Physical_Workloads");
      
      //Creating a json object to pass a notificationContent string as json object
      PGobject jsonObject = new PGobject();
      // A PGobject of type json makes the PostgreSQL driver send the string as a json value, so
      // the text has to be valid JSON or the insert fails.
      jsonObject.setType("json");
      jsonObject.setValue(notificationContent);
      preparedStatement.setObject(index++,jsonObject);
      
      preparedStatement.setInt(index++, errorCode);
      long timeInSeconds = System.currentTimeMillis() / 1000;
      preparedStatement.setLong(index++, timeInSeconds);
      preparedStatement.setInt(index++, isRead);
      preparedStatement.setInt(index++, toShow);
      insertStatus=preparedStatement.executeUpdate();
      if(preparedStatement!=null) {
        preparedStatement.close();
        preparedStatement=null;
      }
    } catch (SQLException e) {
      log4j.error("Error while exeuting InsertIntoMenuNotifications query:"+e.getLocalizedMessage());
      e.printStackTrace();
    }
    return insertStatus;
  }

  
  /**
   * Deletes the group's notifications that have the given code and read state. The code is bound
   * as its decimal string, so 1203 becomes "1203". Returns the number of rows removed, or 0 on
   * error.
   */
  public int DeleteFromMenuNotifications(int sgGroupID,int errorCode,String notificationContent,int isRead) {
    String errorCodeString=String.valueOf(errorCode);
    int updateStatus=0;
    String insertQueryForMenuNotification ="delete from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=? and IS_READ=?";
    try {
      PreparedStatement preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
      int index = 1;
      preparedStatement.setInt(index++, sgGroupID);
      preparedStatement.setString(index++, errorCodeString);
      preparedStatement.setInt(index++, isRead);
      updateStatus=preparedStatement.executeUpdate();
      if(preparedStatement!=null) {
        preparedStatement.close();
        preparedStatement=null;
      }
    } catch (SQLException e) {
      log4j.error("Error while exeuting DeleteFromMenuNotifications query:"+e.getLocalizedMessage());
      e.printStackTrace();
    }
    return updateStatus;
  }


  /**
   * Reports whether the group already has a notification with the code. When it does, the IS_READ
   * value of the first matching row is written into isRead[0], so the array needs at least one
   * element.
   */
  public boolean IsEntryExistsinMenuNotifications(int sgGroupID, int errorCode, String notificationContent,int isRead[]) {
    String errorCodeString=String.valueOf(errorCode);
    boolean isEntryExists=false;
    try {
      String existsCheckQuery = "select IS_READ from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=?";
      PreparedStatement preparedStatement = conn.prepareStatement(existsCheckQuery);
      int index = 1;
      preparedStatement.setInt(index++, sgGroupID);
      preparedStatement.setString(index++, errorCodeString);
      ResultSet resultSet = preparedStatement.executeQuery();
      if(resultSet.next()) {
        isRead[0]=resultSet.getInt("IS_READ");
        isEntryExists=true;
        log4j.info("Entry already exists for the sg_group_id:"+sgGroupID+":errorCode:"+errorCode+":notificationCOntent:"+notificationContent);
        } 
      resultSet.close();
      preparedStatement.close();
    
    } catch (SQLException e) {
      
      log4j.error("Error while exeuting IsEntryExistsinMenuNotifications query:"+e.getLocalizedMessage());
      e.printStackTrace();
    }
    return isEntryExists;
  }

	
	/**
	 * Reopens the main connection only when isClosed reports it closed: it waits one second and
	 * re-runs Initialize. It returns true only if that Initialize returns normally. An open
	 * connection, a null connection or any failure returns false.
	 */
	public boolean CheckAndUpdateConnection()
	{
		boolean isConnectionReEstablished = false;
		boolean isClosed = false;
		try
		{
			isClosed = conn.isClosed();
			if(isClosed)
			{
				Thread.sleep(1000);
				log4j.info("The connection was closed.So, reinitializing the connection");
				// The empty name selects the configured default database. The -1 replaces
				// VaccMinPer, so the percentage filter no longer holds the value given to the
				// first Initialize.
				Initialize("",-1);
				isConnectionReEstablished =  true;
			}
		}
		catch(SQLException sqlEx)
		{
			log4j.error("Error while reinitializing DB connection::"+sqlEx.getErrorCode()+"::"+sqlEx.getMessage());
			sqlEx.printStackTrace();
		}
		catch(Throwable th)
		{
			log4j.error("Error while reinitializing DB connection::"+th.getMessage());
			th.printStackTrace();
		}
		return isConnectionReEstablished;
	}

	
	/**
	 * Returns PARTNER_ID from the first PARTNER_INFO row, or an empty string when there is none.
	 */
	public String GetPartnerID()
	{
		String partnerID = "";
		try {
			String query = "select PARTNER_ID, PARTNER_PARENT_ID from PARTNER_INFO";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
            	partnerID = resultSet.getString("PARTNER_ID");
			}
            resultSet.close();
            preparedStatement.close();
		}
		catch (SQLException e) {
			String error = "Error while fetching PARTNER_ID:error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return partnerID;
	}

	
	/**
	 * Returns PARTNER_CONFIG_ID for the partner, or 0, which GetPartnerProxyDetails(int) then
	 * replaces with 1.
	 */
	public int GetPartnerConfigID(String partnerID)
	{
		int partnerConfigID = 0;
		try {
			String query = "select PARTNER_CONFIG_ID from PARTNER_SCHEDULE_INFO where PARTNER_ID=?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, partnerID);
			ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
            	partnerConfigID = resultSet.getInt("PARTNER_CONFIG_ID");
			}
            resultSet.close();
            preparedStatement.close();
		}
		catch (SQLException e) {
			String error = "Error while fetching PARTNER_CONFIG_ID:error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return partnerConfigID;
	}

	
	/**
	 * A configuration ID of 0 or below falls back to 1. The returned details always carry that ID,
	 * and m_isProxyAvailable is true only when PARTNER_PROXY_INFO has a row for it.
	 */
	public PartnerProxyDetails GetPartnerProxyDetails(int partnerConfigID)
	{
		if(partnerConfigID <= 0)
		{
			partnerConfigID = 1;
		}
		PartnerProxyDetails proxyDetails = new PartnerProxyDetails();
		proxyDetails.m_proxyConfigID = partnerConfigID;
		try {
			String query = "select * from PARTNER_PROXY_INFO where PARTNER_CONFIG_ID=?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, partnerConfigID);
			ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
            	proxyDetails.m_isProxyAvailable = true;
            	proxyDetails.m_proxyName = resultSet.getString("PROXY_NAME");
            	proxyDetails.m_proxyPort = resultSet.getInt("PROXY_PORT");
            	proxyDetails.m_proxyType = resultSet.getInt("PROXY_TYPE");
            	proxyDetails.m_proxyUserName = resultSet.getString("PROXY_USER_NAME");
            	proxyDetails.m_proxyPassword = resultSet.getString("PROXY_PASSWORD");
			}
            resultSet.close();
            preparedStatement.close();
		}
		catch (SQLException e) {
			String error = "Error while fetching PROXY_DETAILS from PARTNER_CONFIG_ID:"+partnerConfigID+":error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return proxyDetails;
	}

	
	/**
	 * Chains three lookups: the partner ID, then its configuration ID, then the proxy row. When no
	 * configuration row is found, the chain ends at configuration 1.
	 */
	public PartnerProxyDetails GetPartnerProxyDetails()
	{
		PartnerProxyDetails proxyDetails = new PartnerProxyDetails();
		String partnerID = GetPartnerID();
		int partnerConfigID = GetPartnerConfigID(partnerID);
		proxyDetails = GetPartnerProxyDetails(partnerConfigID);
		return proxyDetails;
	}

	
	/**
	 * True for repository type codes 11 to 15, the five object-storage constants. Every other
	 * value is false, including -1 from a failed lookup.
	 */
	public boolean IsObjectStorageRepositoryBasedOnRepoType(int repoType)
	{
		boolean isObjectRepo = false;

		if(repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue())
		{
			isObjectRepo = true;
		}
		return isObjectRepo;
	}

	
	/**
	 * Puts every waiting, queued or upload-failed row (0, 1, 5) back to waiting across all
	 * repositories, so that GetDetailsFromCloudFileMaster picks them up again. Uploaded and
	 * deleted rows are left alone. Returns the number of rows updated, or 0 on error.
	 */
	public int ResetUploadStatusOfCloudUploadFileMaster()
	{
		int numberOfRowsUpdated = 0;
		
		try
		{
			int index = 1;
			String updateStatusQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE UPLOAD_STATUS=? OR UPLOAD_STATUS=?";
			PreparedStatement preparedStatement = conn.prepareStatement (updateStatusQuery);

			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());

			numberOfRowsUpdated = preparedStatement.executeUpdate();		

			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException ex)
		{		
			ex.printStackTrace();
		}
		return numberOfRowsUpdated;    
	}
	
	
	/**
	 * Moves waiting rows of a global repository to queued. It can narrow this to a cluster and
	 * sub-domain, to IDs at most lastIDVal, and, with immutability enabled, to rows whose
	 * ADDED_TIME is above 0. A lastIDVal of 0 or below drops the ID limit. Parameters are bound in
	 * the order their clauses are added.
	 */
	public int UpdateUploadStatusForQueuedChunkFiles(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int lastIDVal, int isImmutabilityEnabled)
	{
		int numberOfRowsUpdated = 0;
		int index = 1;
		boolean isCluster = false;
		String updateQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
		{
			updateQuery += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster = true;
		}
		
		if(lastIDVal > 0)
		{
			updateQuery+=" AND ID <= ?";
		}

        if(isImmutabilityEnabled > 0)
        {
            // This clause has no placeholder, so the binding order below is unaffected.
            updateQuery += " AND ADDED_TIME > 0";
        }
		try
		{
			PreparedStatement preparedStatement = conn.prepareStatement (updateQuery);
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, globalRepoID);
			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}
			
			if(lastIDVal > 0)
			{
				preparedStatement.setInt(index++, lastIDVal);
			}
			
			
			numberOfRowsUpdated = preparedStatement.executeUpdate();
			
			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing update query of Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update query of Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		return numberOfRowsUpdated;
	}
	
	
	/**
	 * Sets the status of one queued row, found by file name and global repository. A row that is
	 * not queued is left unchanged, so 0 comes back both for a file that was not queued and for a
	 * SQL error.
	 */
	public int UpdateUploadStatusForChunkFiles(int globalRepoID, String fileName, int status)
	{
		int numberOfRowsUpdated = 0;
		int index = 1;
		boolean isCluster = false;
		String updateQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE LOCAL_FILE_NAME=? and UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		
		try
		{
			PreparedStatement preparedStatement = conn.prepareStatement (updateQuery);
			preparedStatement.setInt(index++, status);
			preparedStatement.setString(index++, fileName);
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, globalRepoID);
			
			numberOfRowsUpdated = preparedStatement.executeUpdate();
			
			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing update upload status:"+status+": of fileName::"+fileName+"::in Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update upload status:"+status+": of fileName::"+fileName+"::in Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		return numberOfRowsUpdated;
	}

	
	/**
	 * Returns up to 1000 local file names with the given status for the repository, lowest ID
	 * first, using the same cluster filter rule as GetDetailsFromCloudFileMaster. Unlike that
	 * method, it changes no statuses.
	 */
	public ArrayDeque<String> GetListOfChunksFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int status)
	{
		ArrayDeque<String> deleteFileList = new ArrayDeque<String>();
		int index = 1;
		boolean isCluster = false;
		PreparedStatement preparedStatement = null;
		String query = "SELECT LOCAL_FILE_NAME FROM CLOUD_UPLOAD_FILE_MASTER WHERE UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		
		if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
		{
			query += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster = true;
		}
		query += " ORDER BY ID ASC LIMIT 1000";

		try
		{
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(index++, status);
			preparedStatement.setInt(index++, globalRepoID);
			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}
			rSet = preparedStatement.executeQuery();
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing get query of Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		
		try
		{
			if(rSet != null)
			{
				while(rSet.next())
				{
					String localFileName = rSet.getString("LOCAL_FILE_NAME");
					deleteFileList.add(localFileName);
				}
				rSet.close();
				rSet = null;
			}

			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+e.getMessage());
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+th.getMessage());
		}
		
		return deleteFileList;		
	}
	
	
	/**
	 * True when the cloud key has at least one row for the global repository that is waiting,
	 * queued or failed (0, 1, 5). Uploaded or deleted rows do not count, and errors return false.
	 */
	public boolean IsFileExistsInCloudFileMaster(String cloudFileKey,int globalRepoID)
	{
		boolean existsStatus = false;
		int index = 1;
		boolean isCluster = false;
		PreparedStatement preparedStatement = null;
		String query = "SELECT COUNT(*) FROM CLOUD_UPLOAD_FILE_MASTER WHERE CLOUD_FILE_KEY=? AND GLOBAL_REPO_ID=? AND UPLOAD_STATUS IN (?,?,?)";
		
		try
		{
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(index++, cloudFileKey);
			preparedStatement.setInt(index++, globalRepoID);
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
			
			rSet = preparedStatement.executeQuery();
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing exists query of Cloud upload file master::"+cloudFileKey+"::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::"+cloudFileKey+"::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		
		try
		{
			if(rSet != null)
			{
				if(rSet.next())
				{
					int count = 0;
					count = rSet.getInt(1);
					if(count > 0)
					{
						existsStatus = true;
					}
				}
				rSet.close();
				rSet = null;
			}

			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in IsFileExistsInCloudFileMaster::"+cloudFileKey+"::"+e.getMessage());
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in IsFileExistsInCloudFileMaster::"+cloudFileKey+"::"+th.getMessage());
		}
		
		return existsStatus;		
	}

	
	/**
	 * Works like UpdateUploadStatusForChunkFiles, except that the queued row is matched by backup
	 * group instead of global repository.
	 */
	public int UpdateUploadStatusForDeletionFailureChunks(int sgGrpId, String fileName, int status)
	{
		int numberOfRowsUpdated = 0;
		int index = 1;
		String updatefailureDelStatusQueryQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE LOCAL_FILE_NAME=? and UPLOAD_STATUS=? AND SG_GROUP_ID=?";
		
		try
		{
			PreparedStatement preparedStatement = conn.prepareStatement (updatefailureDelStatusQueryQuery);
			preparedStatement.setInt(index++, status);
			preparedStatement.setString(index++, fileName);
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, sgGrpId);
			
			numberOfRowsUpdated = preparedStatement.executeUpdate();
			
			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing update upload status(Deletion Failed from Local Cache):"+status+": of fileName::"+fileName+"::in Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update upload status(Deletion Failed from Local Cache):"+status+": of fileName::"+fileName+"::in Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		return numberOfRowsUpdated;
	}

	
	/**
	 * Reads each directory's expiration time from the immutability schedule joined with the
	 * incremental backups, newest full and incremental backup first, and passes every (directory,
	 * time, 0) triple to schDetails. The sub-level shard is used when it is open; SQL errors are
	 * only logged.
	 */
	public void PopulateRecentScheduleBackupExpirationDetails(ScheduleAndEntityDetails schDetails, int bkpGrpID)
	{
		String getExpDetailsQuery = "select A.BACKUP_DIRECTORY_ID,C.expiration_time from backup_entity_incremental_master as A,immutability_backup_schedule_details as C where A.full_backup_id = C.full_backup_id and A.incremental_backup_id = C.incremental_backup_id and A.entity_id = C.entity_id and A.full_backup_id = C.full_backup_id order by (A.full_backup_id,A.incremental_backup_id) desc";
		long expTime;
		int idVal=0;
		int dirID =0;
		try
		{
			if(subShardDBConn != null)
			{
				log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
				stmt = subShardDBConn.createStatement();
			}
			else
			{
				log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
				stmt = shardDBConn.createStatement();
			}
			rSet = stmt.executeQuery(getExpDetailsQuery);
			log4j.info("Query to execute::"+getExpDetailsQuery);
			while(rSet.next())
			{
				dirID = rSet.getInt("BACKUP_DIRECTORY_ID");
				expTime = rSet.getLong("EXPIRATION_TIME");
				idVal = 0;
				schDetails.PopulateExpirationDetailsMap(dirID, expTime, idVal);
				log4j.info("dirID::"+dirID+"::expTime::"+expTime+"::idVal::"+idVal);
			}
			
			if(rSet!=null)
			{
				rSet.close();
				rSet = null;
			}
			
			if(stmt!=null)
			{
				stmt.close();
				stmt = null;
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
			log4j.info("Error while executing PopulateRecentScheduleBackupExpirationDetails query::"+ex.getMessage());
		}
	}

	
	/**
	 * Maps each backup group that has upload rows for the global repository to its repository ID.
	 * A group mapped to several repositories keeps the last one read.
	 */
	public Map<Integer,Integer> GetDistinctBackupGroupID(int globalRepoID)
	{
		Map<Integer,Integer> bkpGrpIDndRepoIDMap = new HashMap<>();
		int index = 1;
		PreparedStatement preparedStatement = null;
		String getBackupGrpIDQuery = "SELECT DISTINCT A.SG_GROUP_ID,B.REPOSITORY_ID FROM CLOUD_UPLOAD_FILE_MASTER AS A, SG_GROUP_REPOSITORY_DETAILS AS B WHERE A.SG_GROUP_ID=B.GROUP_ID AND A.GLOBAL_REPO_ID=?";
		try
		{	
			preparedStatement = conn.prepareStatement(getBackupGrpIDQuery);
			preparedStatement.setInt(index++, globalRepoID);
			rSet = preparedStatement.executeQuery();
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing get query of Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		
		try
		{
			if(rSet != null)
			{
				while(rSet.next())
				{
					int backupGrpID = rSet.getInt("SG_GROUP_ID");
					int repoID = rSet.getInt("REPOSITORY_ID");
					bkpGrpIDndRepoIDMap.put(backupGrpID,repoID);
				}
				rSet.close();
				rSet = null;
			}

			if(preparedStatement!=null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+e.getMessage());
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+th.getMessage());
		}
		return bkpGrpIDndRepoIDMap;
	}


/**
 * Copies the group's name, its parent (client) group's name and its plugin type into schDetails by
 * column position, so the SELECT order must stay backup, client, plugin. Nothing is set when the
 * group is not found.
 */
public void PopulateRecentBackupDetails(ScheduleAndEntityDetails schDetails,int backupGroupID) {
    String getBackupDetailsQuery = "select a.sg_group_name, b.sg_group_name , c.backup_plugin_type from sg_groups as a, sg_groups as b, backup_group_details as c where a.sg_group_id=? and a.sg_group_id=c.sg_group_id and a.parent_group_id = b.sg_group_id";

    int index = 1;
    PreparedStatement preparedStatement = null;
    try {
        preparedStatement = conn.prepareStatement(getBackupDetailsQuery);
        preparedStatement.setInt(index++, backupGroupID);
        rSet = preparedStatement.executeQuery();

        if (rSet.next()) {
            int getIndex = 1;
            schDetails.m_backupName = rSet.getString(getIndex++);
            schDetails.m_clientName = rSet.getString(getIndex++);
            schDetails.m_pluginType = rSet.getInt(getIndex++);
            log4j.info("backupName::" + schDetails.m_backupName + "::clientName::" + schDetails.m_clientName + "::pluginType:" + schDetails.m_pluginType);
        }
        if (rSet != null) {
            rSet.close();
            rSet = null;
        }
        if (preparedStatement != null) {
            preparedStatement.close();
            preparedStatement = null;
        }

    } catch (SQLException ex) {
        ex.printStackTrace();
    }
}


/**
 * Passes each host's parent UUID and data-source machine ID to schDetails.PopulateHostDetailsMap.
 * Hosts are matched by configured name equal to host IP and by machine ID.
 */
public void PopulateHostDetailsMapForFileBackup(ScheduleAndEntityDetails schDetails,int bkpGrpID) {
    String getHostDetailsQuery = "select a.parent_host_uuid,a.data_src_mc_id from backup_host_master as a, data_src_machines as b where a.backup_group_id=? and a.configured_host_name = b.host_ip and a.data_src_mc_id=b.host_id";

    PreparedStatement preparedStatement = null;
    try {
        preparedStatement = conn.prepareStatement(getHostDetailsQuery);
        preparedStatement.setInt(1, bkpGrpID);
        rSet = preparedStatement.executeQuery();

        while (rSet.next()) {
            int getIndex = 1;
            String agentUUID = rSet.getString(getIndex++);
            int dataSrcMacID = rSet.getInt(getIndex++);
            schDetails.PopulateHostDetailsMap(agentUUID,dataSrcMacID);
        }

        if (rSet != null) {
            rSet.close();
            rSet = null;
        }
        if (preparedStatement != null) {
            preparedStatement.close();
            preparedStatement = null;
        }

    } catch (SQLException ex) {
        ex.printStackTrace();
    }
}


/**
 * Returns the ID of an upload row of the group whose local file name contains chunkFile; with
 * several matches the last one read is returned, and 0 with none. Any _ or % in chunkFile acts as
 * a LIKE wildcard.
 */
public int GetIDValueForChunkFile(String chunkFile, int bkpGrpID){
    int idVal=0;
    int index = 1;
    String getQuery = "select ID from cloud_upload_file_master where sg_group_id=? and local_file_name like ?";
    PreparedStatement preparedStatement = null;
    try {

        preparedStatement = conn.prepareStatement(getQuery);
        preparedStatement.setInt(index++, bkpGrpID);
        preparedStatement.setString(index++, "%" + chunkFile + "%");
        rSet = preparedStatement.executeQuery();

    } catch (SQLException e) {
        System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
        e.printStackTrace();
        log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
        log4j.error(e.getStackTrace());
    }

    try {
        if (rSet != null) {

            while (rSet.next()) {
                idVal = rSet.getInt("ID");
            }
            rSet.close();
            rSet=null;
        }
        if (preparedStatement!=null){
            preparedStatement.close();
            preparedStatement=null;
        }
    } catch (SQLException e) {
        e.printStackTrace();
        log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + e.getMessage());
    } catch (Throwable th) {
        th.printStackTrace();
        log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + th.getMessage());
    }

    return idVal;
}


public void PopulateDifferentEntityArrayList(ArrayList<Long> cfidList, ArrayList<Long> expirationTimeList, ArrayList<Integer> entityList) {
    int index = 1;
    String getQuery = "select B.chunk_file_id, A.expiration_time, A.entity_id from immutability_backup_schedule_details as A";
    PreparedStatement preparedStatement = null;
    try {

        preparedStatement = conn.prepareStatement(getQuery);
        rSet = preparedStatement.executeQuery();

    } catch (SQLException e) {
        System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
        e.printStackTrace();
        log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
        log4j.error(e.getStackTrace());
    }

    try {
        if (rSet != null) {

            // Rows are read but nothing is collected into the lists.
            while (rSet.next()) {
            }
            rSet.close();
            rSet=null;
        }
        if (preparedStatement!=null){
            preparedStatement.close();
            preparedStatement=null;
        }
    } catch (SQLException e) {
        e.printStackTrace();
        log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + e.getMessage());
    } catch (Throwable th) {
        th.printStackTrace();
        log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + th.getMessage());
    }


}


/**
 * Returns DATABASE_NAME of the backup-level shard database (DATABASE_SHARD_LEVEL 2) for the client
 * and backup, the last row read when several match, or an empty string. The table is qualified
 * with the public schema.
 */
public String GetBackupLevelDBName(String clientName, String backupName){
    String dbName = "";
    String getBkpLevelDbNameQuery = "select DATABASE_NAME from public.GROUP_SHARD_DATABASES where CLIENT_NAME=? and BACKUP_NAME=? and DATABASE_SHARD_LEVEL=?";
    PreparedStatement getBkpLevelDbNameStmt = null;

    try{
        if(subShardDBConn != null) {
            log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
            getBkpLevelDbNameStmt = subShardDBConn.prepareStatement(getBkpLevelDbNameQuery);
        } else {
            log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
            getBkpLevelDbNameStmt = shardDBConn.prepareStatement(getBkpLevelDbNameQuery);
        }
        getBkpLevelDbNameStmt.setString(1, clientName);
        getBkpLevelDbNameStmt.setString(2, backupName);
        getBkpLevelDbNameStmt.setInt(3, 2);
        rSet = getBkpLevelDbNameStmt.executeQuery();

        while (rSet.next()) {
            dbName = rSet.getString("DATABASE_NAME");
        }
    }catch (SQLException e) {
        e.printStackTrace();
    }
    return dbName;
}


/**
 * Returns the earliest EXPIRATION_TIME for the entity, or 0 when it has none. dbName is
 * concatenated into the SQL as a schema prefix, so it has to be a schema name reachable from the
 * connection used.
 */
public long GetExpirationTimeForTheEntityWithVacuumEligibleChunks(String dbName, int entityID){
    long expTime = 0;
    String getExpTimeQuery = "select EXPIRATION_TIME from "+dbName+".IMMUTABILITY_BACKUP_SCHEDULE_DETAILS where ENTITY_ID=? ORDER BY EXPIRATION_TIME ASC LIMIT 1";
    PreparedStatement  getExpTimeQueryStmt = null;

    try {
        log4j.info("Query to execute GetExpirationTimeForTheEntityWithVacuumEligibleChunks::" + getExpTimeQuery);
        if(subShardDBConn != null) {
            log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
            getExpTimeQueryStmt = subShardDBConn.prepareStatement(getExpTimeQuery);
        } else {
            log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
            getExpTimeQueryStmt = shardDBConn.prepareStatement(getExpTimeQuery);
        }
        getExpTimeQueryStmt.setInt(1, entityID);
        rSet = getExpTimeQueryStmt.executeQuery();
        if(rSet.next()){
            expTime = rSet.getLong("EXPIRATION_TIME");
        }
    }catch(SQLException e){
        e.printStackTrace();
    }
    return expTime;
}


/**
 * Returns the ENTITY_ID whose incremental backup used the directory, looked up in schema dbName,
 * or 0. limit 1 makes any one match enough.
 */
public int GetEntityIDFromDirID(int directoryID, String dbName){
    int entityID =0;
    String getEntityIDQuery = "select A.ENTITY_ID from "+dbName+".BACKUP_ENTITY_MASTER AS A,"+ dbName +".BACKUP_ENTITY_INCREMENTAL_MASTER AS B where A.ENTITY_ID=B.ENTITY_ID AND B.BACKUP_DIRECTORY_ID=? limit 1";
    PreparedStatement getEntityIDQueryStmt = null;
    log4j.info("Query to execute GetEntityIDFromDirID::" + getEntityIDQuery);
    try {
        if(subShardDBConn != null) {
            log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
            getEntityIDQueryStmt = subShardDBConn.prepareStatement(getEntityIDQuery);
        } else {
            log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
            getEntityIDQueryStmt = shardDBConn.prepareStatement(getEntityIDQuery);
        }
        getEntityIDQueryStmt.setInt(1, directoryID);
        rSet = getEntityIDQueryStmt.executeQuery();
        if(rSet.next()){
            entityID = rSet.getInt("ENTITY_ID");
        }
    }catch(SQLException e){
        e.printStackTrace();
    }
    return entityID;
}


/**
 * Returns DATA_SRC_MC_ID for the host with that parent UUID in the backup group, matched by
 * configured name equal to host IP, or 0 when there is none.
 */
public int GetDataSrcMacIDForHostUsingAgentUUID(String agentUUID, int backupGroupID){
    int dataSrcMacID =0;
    String getDataSrcMacIDQuery = "select A.data_src_mc_id from backup_host_master as A,data_src_machines as B where A.parent_host_uuid=? and A.configured_host_name=B.host_ip and A.backup_group_id=?";
    PreparedStatement getDataSrcMacIDQueryStmt = null;
    log4j.info("Query to execute GetDataSrcMacIDForHostUsingAgentUUID::" + getDataSrcMacIDQuery);
    try {
        if(subShardDBConn != null) {
            log4j.info("GetDataSrcMacIDForHostUsingAgentUUID Using subShardDBConn");
            getDataSrcMacIDQueryStmt = subShardDBConn.prepareStatement(getDataSrcMacIDQuery);
        } else {
            log4j.info("GetDataSrcMacIDForHostUsingAgentUUID Using ShardDBConn");
            getDataSrcMacIDQueryStmt = shardDBConn.prepareStatement(getDataSrcMacIDQuery);
        }
        getDataSrcMacIDQueryStmt.setString(1, agentUUID);
        getDataSrcMacIDQueryStmt.setInt(2,backupGroupID);
        rSet = getDataSrcMacIDQueryStmt.executeQuery();
        if(rSet.next()){
            dataSrcMacID = rSet.getInt("DATA_SRC_MC_ID");
        }
    }catch(SQLException e){
        e.printStackTrace();
    }
    return dataSrcMacID;
}


/**
 * Inserts an upload row, or, when the row's unique key already exists, refreshes KEEP_LOCAL and
 * FILE_SIZE and resets UPLOAD_STATUS to waiting (0), so a registered-again file is uploaded again.
 * PostgreSQL uses ON CONFLICT and MySQL uses ON DUPLICATE KEY UPDATE. Returns the executeUpdate
 * count, or 0 on error.
 */
public int InsertOrUpdateCloudUploadFileMaster(int clusterID,int subDomainID,String storeGridID,String localFileName,
                                               String cloudFileKey,double fileSize,int sgGroupID,int globalRepoID,int keepLocal,long expirationTime,int uploadType) {
    int insertStatus = 0;
    PreparedStatement preparedStatement =null;
    try {
        String cloudUploadFilesInsertQuery = "insert into CLOUD_UPLOAD_FILE_MASTER (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,CLOUD_FILE_KEY,KEEP_LOCAL,ADDED_TIME,FILE_SIZE,UPLOAD_TYPE,SG_GROUP_ID,GLOBAL_REPO_ID) values(?,?,?,?,?,?,?,?,?,?,?)";
        if (dbType == 2) {
            cloudUploadFilesInsertQuery += "  ON CONFLICT (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,MANAGED_SERVER_ID) DO UPDATE SET ";
        } else {
            cloudUploadFilesInsertQuery += " ON DUPLICATE KEY UPDATE ";
        }
        cloudUploadFilesInsertQuery += "KEEP_LOCAL=?,FILE_SIZE=?,UPLOAD_STATUS=?";
        // ADDED_TIME receives expirationTime on insert. On conflict it is overwritten only when
        // expirationTime is positive, so 0 keeps the stored time. Parameters 12 to 14 feed the
        // update part, and parameter 15 exists only in this case.
        if (expirationTime > 0) {
            cloudUploadFilesInsertQuery += ",ADDED_TIME=?";
        }
        log4j.info("Query to be executed::" + cloudUploadFilesInsertQuery);
        preparedStatement = conn.prepareStatement(cloudUploadFilesInsertQuery);
        preparedStatement.setInt(1, clusterID);
        preparedStatement.setInt(2, subDomainID);
        preparedStatement.setString(3, storeGridID);
        preparedStatement.setString(4, localFileName);
        preparedStatement.setString(5, cloudFileKey);
        preparedStatement.setInt(6, keepLocal);
        preparedStatement.setLong(7, expirationTime);
        preparedStatement.setDouble(8, fileSize);
        preparedStatement.setInt(9, uploadType);
        preparedStatement.setInt(10, sgGroupID);
        preparedStatement.setInt(11, globalRepoID);
        preparedStatement.setInt(12, keepLocal);
        preparedStatement.setDouble(13, fileSize);
        preparedStatement.setInt(14, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
        if (expirationTime > 0) {
            preparedStatement.setLong(15, expirationTime);
        }
        insertStatus = preparedStatement.executeUpdate();
        if (preparedStatement != null) {
            preparedStatement.close();
            preparedStatement = null;
        }
    } catch (SQLException e) {
        String error = "Error while populating cloud_upload_file_master::error:" + e.getMessage();
        log4j.error(error);
        e.printStackTrace();
    }
    return insertStatus;
}


/**
 * Sets one chunk's immutability task status in SG_CHUNK_FILE_MASTER on the shard. It returns true
 * only when at least one row changed, and false on no match or any exception.
 */
public boolean UpdateImmutabilityTaskStatusOnChunkFile(long a_lChunkFileID,int a_iImmutabilityTaskStatus) {
    boolean updateStatus = false;
    int updateCount = 0;

    String updateImmutabilityTaskStatusQuery = "update SG_CHUNK_FILE_MASTER set immutability_task_status=? WHERE CHUNK_FILE_ID=?";
    PreparedStatement updateImmutabilityTaskStatusStmt = null;
    log4j.info("Query to execute::" + updateImmutabilityTaskStatusQuery);
    try {
        updateImmutabilityTaskStatusStmt = shardDBConn.prepareStatement(updateImmutabilityTaskStatusQuery);
        updateImmutabilityTaskStatusStmt.setInt(1, a_iImmutabilityTaskStatus);
        updateImmutabilityTaskStatusStmt.setLong(2, a_lChunkFileID);
        updateCount = updateImmutabilityTaskStatusStmt.executeUpdate();
        log4j.info("updateCount::" + updateCount + "::ImmutabilityTaskStatus::" + a_iImmutabilityTaskStatus + "::cFID:" + a_lChunkFileID);
        if (updateImmutabilityTaskStatusStmt != null) {
            updateImmutabilityTaskStatusStmt.close();
            updateImmutabilityTaskStatusStmt = null;
        }
    } catch (Exception except) {
        log4j.info("Error while updateImmutabilityTaskStatusStmt :" + except.getMessage());
        except.printStackTrace();
    }
    if (updateCount > 0) {
        updateStatus = true;
    }
    return updateStatus;
}



/**
 * Loads an Azure application row by ID and decrypts its client secret using the same
 * length-prefixed layout as GetCredentialDetails. The ID is an int, so the concatenation adds only
 * digits. Any exception leaves the defaults or the values read so far.
 */
public AzureApplicationDetails GetAzureAppDetails(int a_iAzureAppID) {
    AzureApplicationDetails azureAppDetails = new AzureApplicationDetails();
    EncryptionAPI encryptAPI = new EncryptionAPI();
    encryptAPI.Initialize("REPLACE_WITH_KEY");
    
    String getCredentialQuery = "SELECT * FROM AZURE_AD_APPLICATION_DETAILS WHERE AZURE_APP_ID=" + a_iAzureAppID;
    try {
        stmt = conn.createStatement();
        rSet = stmt.executeQuery(getCredentialQuery);
        
        if (rSet.next()) {
            azureAppDetails.m_iAzureAppID = rSet.getInt("AZURE_APP_ID");
            azureAppDetails.m_strApplicationName = rSet.getString("APPLICATION_NAME");
            azureAppDetails.m_strTenantID = rSet.getString("TENANT_ID");
            azureAppDetails.m_strSubscriptionID = rSet.getString("SUBSCRIPTION_ID");
            azureAppDetails.m_strClientID = rSet.getString("CLIENT_ID");
            azureAppDetails.m_resourceGroupName = rSet.getString("RESOURCE_GROUP_NAME");
            
            // The stored secret starts with the little-endian length of the plain secret,
            // followed by the encrypted text.
            int sizeOfInt = 4;
            byte[] clientSecretBuff = rSet.getBytes("CLIENT_SECRET");
            int encryptedTextLength = 0;
            byte[] length = new byte[sizeOfInt];
            int lengthOfEncryptedPassword = 0;
            System.arraycopy(clientSecretBuff, 0, length, 0, sizeOfInt);
            lengthOfEncryptedPassword = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
            encryptedTextLength = clientSecretBuff.length - sizeOfInt;
            byte[] encryptedClientSecretBuff = new byte[encryptedTextLength];
            System.arraycopy(clientSecretBuff, 4, encryptedClientSecretBuff, 0, encryptedTextLength);

            azureAppDetails.m_strClientSecret = encryptAPI.decrypt(encryptedClientSecretBuff);
            azureAppDetails.m_strClientSecret = azureAppDetails.m_strClientSecret.substring(0, lengthOfEncryptedPassword);
        }
    } catch (Exception ex) {
        log4j.error("Error thrown while getting AzureAppDetails::" + ex.getMessage());
        ex.printStackTrace();
    }
    
    return azureAppDetails;
}


/**
 * True only when the repository's IMMUTABLE_STORAGE_REPO_CONFIG row has ENABLED_STATUS 1; no row
 * or an error gives false.
 */
public boolean IsImmutableStorageConfiguredForRepoID(int RepoID) {

	boolean isImmutable = false;
	String getImmutabilityStatusQuery = "select ENABLED_STATUS from IMMUTABLE_STORAGE_REPO_CONFIG where GLOBAL_REPO_ID=?";
	PreparedStatement IsImmutableTaskStatusStmt = null;
	log4j.info("Query to execute for IsImmutable from sg_chunk_repository_details ::" + getImmutabilityStatusQuery);
	ResultSet resultSet = null;
	try {

		IsImmutableTaskStatusStmt = conn.prepareStatement(getImmutabilityStatusQuery);
		IsImmutableTaskStatusStmt.setInt(1, RepoID);
		resultSet = IsImmutableTaskStatusStmt.executeQuery();

		if (resultSet.next()) {

			int isImmutableEnable = resultSet.getInt("ENABLED_STATUS");

			if(isImmutableEnable==1){
				isImmutable = true;

			}
			System.out.println("RepoId:::" + RepoID + ":::IsImmutable:::" + isImmutable);

		}

	} catch (SQLException e) {
		String error = "Error while fetching Is_Immutable from repoId:" + RepoID + ":error:" + e.getMessage();
		log4j.error(error);
		e.printStackTrace();
	}

	return isImmutable;

}

	
	/**
	 * Stores the endpoint access method for a global repository, returning true when at least one
	 * row was updated.
	 */
	public boolean UpdateEndpointAccessMethodForRepo(int a_iEndpointAccessMethod, int a_iRepoID) {
		boolean updateStatus = false;
		int index = 1;
	
		String updateEndpointAccessMethodQuery = "UPDATE OBJECT_STORAGE_REPO_CONFIG SET ENDPOINT_ACCESS_METHOD=? WHERE GLOBAL_REPO_ID=?";
	
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(updateEndpointAccessMethodQuery);
			preparedStatement.setInt(index++, a_iEndpointAccessMethod);
			preparedStatement.setInt(index++, a_iRepoID);
			
			int numberOfRowsUpdated = preparedStatement.executeUpdate();
			
			if(numberOfRowsUpdated > 0) {
				updateStatus = true;
			}
			
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e) {
			System.out.println("Error while executing update of Endpoint Access Method::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update of Endpoint Access Method::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		
		return updateStatus;
	
	}

	/**
	 * Description: Get all backup directory ids with their host and VM uuids, depending on the plugin type
	 */
	public Map<Integer, Map<String, String>> GetAllDirectoryDetails(Integer a_iPluginType) {
		// Builds directory ID -> (host UUID -> VM UUID) from the shard's entity tables. For plugin
		// type 14, each entity is its own host and the VM UUID is empty. Otherwise a child
		// entity's parent supplies the host UUID and the child its VM UUID. Because the inner map
		// is keyed by host UUID, a directory keeps one VM UUID per host, the last row read.
		Map<Integer, Map<String, String>> l_mDirIdAndVmDetails = new HashMap<Integer, Map<String, String>>();
		Map<String, String> l_mHostUuidAndVmUUid = new HashMap<String, String>();
		try {
			String query = "";
			if(a_iPluginType == 14) {
				query="select distinct beim.backup_directory_id,child.uuid as hostuuid,'' as VmUuid from backup_entity_master child join backup_entity_incremental_master beim on child.entity_id = beim.entity_id";
			} else {
				query="select distinct beim.backup_directory_id,parent.uuid as hostUUid,child.uuid as VmUuid  from backup_entity_master parent join backup_entity_master child on parent.entity_id = child.parent_id  join backup_entity_incremental_master beim on child.entity_id = beim.entity_id";
			}
			log4j.info("<DiskInfo>STAGE-2:Query to get DirectoryDetails::"+query);
			if (subShardDBConn != null) {
				log4j.info("<DiskInfo>STAGE-2:GetAllDirectoryDetails Using subShardDBConn");
				stmt = subShardDBConn.createStatement();
			} else {
				log4j.info("<DiskInfo>STAGE-2:GetAllDirectoryDetails Using ShardDBConn");
				stmt = shardDBConn.createStatement();
			}
			rSet = stmt.executeQuery(query);
			while (rSet.next()) {
				int l_iDirId = rSet.getInt(1);
				String l_strHostUuid = rSet.getString(2);
				String l_strVmUuid = rSet.getString(3);
				l_mHostUuidAndVmUUid = l_mDirIdAndVmDetails.get(l_iDirId);
				if (l_mHostUuidAndVmUUid == null) {
					l_mHostUuidAndVmUUid = new HashMap<String, String>();
				}
				l_mHostUuidAndVmUUid.put(l_strHostUuid, l_strVmUuid);
				l_mDirIdAndVmDetails.put(l_iDirId, l_mHostUuidAndVmUUid);
				log4j.info("<DiskInfo>STAGE-2::Got All DirectoryDetails::DirectoryId::"+l_iDirId+"::HostUuid::"+l_strHostUuid+"::VmUuid::"+l_strVmUuid);
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		log4j.info("<DiskInfo>STAGE-2::Size of GetAllDirectoryDetails::" + l_mDirIdAndVmDetails.size());
		return l_mDirIdAndVmDetails;
	}


	
	/**
	 * Description: Get the DataSurceMcId AND DataSourceId 
	 */
	public Map<Integer, Integer> GetDataSrcDetails(String a_strHostUUid,String a_strVmUuid) {
		// Returns a map holding at most one entry, from the active (status 1) machine's host_id to
		// the data_src_id of the source with that UUID. The map is empty when no such pair exists.
		PreparedStatement preparedStatement = null;
		String query = " select dsm.host_id,(CASE WHEN dsd.data_src_id is NULL THEN -1 ELSE dsd.data_src_id END) as data_src_id from data_src_machines dsm left join data_src_details dsd on dsm.host_id = dsd.data_src_mc_id where dsm.host_uuid = ? and dsd.src_uuid = ? and dsm.active_status = ?";
		Map<Integer, Integer> l_pDataSrcDetails = new HashMap<Integer, Integer>();
		try {
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, a_strHostUUid);
			preparedStatement.setString(2, a_strVmUuid);
			preparedStatement.setInt(3, 1);
			rSet = preparedStatement.executeQuery();
			if (rSet != null) {
				if (rSet.next()) {
					int l_iDataSrcMcid = rSet.getInt("host_id");
					int l_iDataSrcid = rSet.getInt("data_src_id");
					l_pDataSrcDetails.put(l_iDataSrcMcid, l_iDataSrcid);
				}
				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException e) { 
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in data_src_details/data_src_machines::" + e.getMessage());
		}
		return l_pDataSrcDetails;
	}

	/**
	 * Description: Get the MachineMetricsId from MetricsProperties table.
	 */
	public int GetMachineMetricsId(int a_iBackupGrpId, int a_iDataSrcMcId,int a_iDataStcId) {
		// Returns MACHINE_METRICS_ID for the group, machine and data source, or 0 when there is
		// none.
		int l_iMachineMetricsId = 0;
		PreparedStatement preparedStatement = null;
		try {
			String Query = "SELECT MACHINE_METRICS_ID FROM MACHINE_METRICS_PROPERTIES WHERE BACKUP_GROUP_ID = ? "
					+ " AND DATA_SRC_MC_ID = ? AND DATA_SRC_ID = ?";
			preparedStatement = conn.prepareStatement(Query);
			preparedStatement.setInt(1, a_iBackupGrpId);
			preparedStatement.setInt(2, a_iDataSrcMcId);
			preparedStatement.setInt(3, a_iDataStcId);
			rSet = preparedStatement.executeQuery();
			if (rSet.next()) {
				l_iMachineMetricsId = rSet.getInt("MACHINE_METRICS_ID");
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException ex) {
			String error = "Error while getting l_iMachineMetricsId from db input:" + a_iBackupGrpId + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}
		return l_iMachineMetricsId;
	}


	
	/**
	 * Description : Update disk Metrics Properties
	 */
	public void UpdateDiskMetricsProperties(int a_iMachineMetricsId, String a_strDiskNum, long a_dOriSize,
			long a_dCompSize) {
		// ORIGINAL_SIZE is replaced with a_dOriSize, while COMPRESSED_SIZE and SIZE_ON_DISK both
		// drop by a_dCompSize. For example, COMPRESSED_SIZE 1000 and SIZE_ON_DISK 1200 with
		// a_dCompSize 200 become 800 and 1000. The row is matched by metrics ID and disk number,
		// and errors are only logged.
		int numberOfRowsUpdated = 0;
		int index = 1;
		log4j.info("Going to update Disk Properties ::a_iMachineMetId::" + a_iMachineMetricsId + "::a_iDiskNum::"
				+ a_strDiskNum + "::a_dOriginalSize::" + a_dOriSize + "::a_dCompressedSize::" + a_dCompSize);
		String updateQuery = "UPDATE DISK_METRICS_PROPERTIES SET "
				+ "ORIGINAL_SIZE = ? ,COMPRESSED_SIZE = COMPRESSED_SIZE - ?,SIZE_ON_DISK = SIZE_ON_DISK - ? "
				+ "WHERE MACHINE_METRICS_ID = ? AND DISK_NUMBER = ? ";
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(updateQuery);
			preparedStatement.setLong(index++, a_dOriSize);
			preparedStatement.setLong(index++, a_dCompSize);
			preparedStatement.setLong(index++, a_dCompSize);
			preparedStatement.setInt(index++, a_iMachineMetricsId);
			preparedStatement.setString(index++, a_strDiskNum);
			numberOfRowsUpdated = preparedStatement.executeUpdate();
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException e) {
			log4j.error("Error while executing update query of DISK_METRICS_PROPERTIES::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		log4j.info("Total No fo Rows Affected(UpdateDiskMetricsProperties)::" + numberOfRowsUpdated);
	}


	/** Description: Update Machine Metrics Properties
	 */
	public void UpdateMachineMetricsProperties(int a_iMachineMetricsId, long a_dOriSize, long a_dCompSize) {
		// Unlike the disk update, all three columns are reduced here: ORIGINAL_SIZE by a_dOriSize,
		// and COMPRESSED_SIZE and SIZE_ON_DISK by a_dCompSize. For example, ORIGINAL_SIZE 5000
		// with a_dOriSize 300 becomes 4700.
		int numberOfRowsUpdated = 0;
		int index = 1;
		log4j.info("Going to update BackedUp Properties ::a_iMachineMetId::" + a_iMachineMetricsId
				+ "::a_dOriginalSize::" + a_dOriSize + "::a_dCompressedSize::" + a_dCompSize);
		String updateMetQuery = "UPDATE MACHINE_METRICS_PROPERTIES SET "
				+ "ORIGINAL_SIZE = ORIGINAL_SIZE - ? ,COMPRESSED_SIZE = COMPRESSED_SIZE - ?,SIZE_ON_DISK = SIZE_ON_DISK - ? "
				+ "WHERE MACHINE_METRICS_ID = ? ";
		try {

			PreparedStatement preparedStatement = conn.prepareStatement(updateMetQuery);
			preparedStatement.setLong(index++, a_dOriSize);
			preparedStatement.setLong(index++, a_dCompSize);
			preparedStatement.setLong(index++, a_dCompSize);
			preparedStatement.setInt(index++, a_iMachineMetricsId);
			numberOfRowsUpdated = preparedStatement.executeUpdate();

			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException e) {
			log4j.error("Error while executing update query of MACHINE_METRICS_PROPERTIES::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		log4j.info("Total No fo Rows Affected(UpdateMachineMetricsProperties)::" + numberOfRowsUpdated);
	}


	/** Description: Get the original size of a disk from Disk Metrics Properties
	 */
	public long GetOriginalSizeOfDisk(int a_iMachineMetricsId, String a_strDiskNum) {
		// Returns ORIGINAL_SIZE for the disk, or 0 when it is absent or the query fails.
		long l_lOriSize = 0L;
		PreparedStatement preparedStatement = null;
		try {
			String Query = "SELECT ORIGINAL_SIZE FROM DISK_METRICS_PROPERTIES WHERE MACHINE_METRICS_ID = ? AND DISK_NUMBER = ?";
			preparedStatement = conn.prepareStatement(Query);
			preparedStatement.setInt(1, a_iMachineMetricsId);
			preparedStatement.setString(2, a_strDiskNum);
			rSet = preparedStatement.executeQuery();
			if (rSet.next()) {
				l_lOriSize = rSet.getLong("ORIGINAL_SIZE");
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException ex) {
			String error = "Error while getting ORIGINAL_SIZE from db input:" + a_iMachineMetricsId + ":error:"
					+ ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}
		log4j.info("<DiskInfo>STAGE-4::Original Size before Vacuum for the Disk::a_strDiskNum::" + a_strDiskNum + "::MachineMetid::"+a_iMachineMetricsId+ "::OriSize::" + l_lOriSize);
		return l_lOriSize;
	}

	
	/**
	 * Stores the account ID and the IAM role ARN base64-encoded, using the PostgreSQL driver's
	 * encoder for the first and the JDK encoder for the second. Returns true when a row was
	 * updated. The log line prints the role ARN both plain and encoded.
	 */
	public boolean UpdateAccountAndRoleDetails(String accountID, String iamRoleARN, int globalRepoID) {
		boolean updateStatus = false;
		int index = 1;
	
		String updateAccountDetailsQuery = "UPDATE OBJECT_STORAGE_REPO_CONFIG SET S3_ACCOUNT_ID=?, IAM_ARN_ROLE=? WHERE GLOBAL_REPO_ID=?";
		
		log4j.info("this iamRoleARN :: " + iamRoleARN + " :: encoded bytes ::  " + java.util.Base64.getEncoder().encodeToString(iamRoleARN.getBytes()));
	
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(updateAccountDetailsQuery);
			preparedStatement.setString(index++, Base64.encodeBytes(accountID.getBytes()));
			preparedStatement.setString(index++, java.util.Base64.getEncoder().encodeToString(iamRoleARN.getBytes()));
			preparedStatement.setInt(index++, globalRepoID);
			
			int numberOfRowsUpdated = preparedStatement.executeUpdate();
			
			if(numberOfRowsUpdated > 0) {
				updateStatus = true;
			}
			
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e) {
			System.out.println("Error while executing update of Endpoint Access Method::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update of Endpoint Access Method::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		
		return updateStatus;
		
	}


	/** Description: Check if Immutable Storage configured for Backup Group ID
	 */
	public boolean IsImmutableStorageConfiguredForBackupGroupID(int backupGroupID) {
		// True only when the backup group's IMMUTABLE_STORAGE_REPO_CONFIG row has ENABLED_STATUS
		// 1; no row or an error gives false.
		boolean isImmutable = false;
		String getImmutabilityStatusQuery = "select ENABLED_STATUS from IMMUTABLE_STORAGE_REPO_CONFIG where SG_GROUP_ID=?";
		PreparedStatement IsImmutableTaskStatusStmt = null;
		log4j.info("Query to execute for IsImmutable from sg_chunk_repository_details ::" + getImmutabilityStatusQuery);
		try {
			IsImmutableTaskStatusStmt = conn.prepareStatement(getImmutabilityStatusQuery);
			IsImmutableTaskStatusStmt.setInt(1, backupGroupID);
			ResultSet resultSet = IsImmutableTaskStatusStmt.executeQuery();
			if (resultSet.next()) {
				int isImmutableEnable = resultSet.getInt("ENABLED_STATUS");
				if (isImmutableEnable == 1) {
					isImmutable = true;
				}
				log4j.info("backupGroupID:::" + backupGroupID + ":::IsImmutable:::" + isImmutable);
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if (IsImmutableTaskStatusStmt != null) {
				IsImmutableTaskStatusStmt.close();
				IsImmutableTaskStatusStmt = null;
			}
		} catch (SQLException e) {
			String error = "Error while fetching Is_Immutable from backupGroupID:" + backupGroupID + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return isImmutable;
	}

	
	
	/**
	 * Description : Get the Cloud Credentials based on BackupGroupId
	 *
	 */
	public CloudCredentials GetCloudCredentialsUsingBackupGroupId(int backupGroup) {
		// Builds the same result as GetCloudCredentials, but finds the repository through the
		// backup group. The WHERE clause tests a column of the joined immutability table, so only
		// repositories with an immutability row for that group match; any other case returns the
		// defaults.
		CloudCredentials cloudCred = new CloudCredentials();
		String getCloudCredentialsQuery="SELECT *FROM OBJECT_STORAGE_REPO_CONFIG AS o LEFT JOIN immutable_storage_repo_config AS i ON o.global_repo_id = i.global_Repo_ID  "
				+ "WHERE i.sg_group_id = " + backupGroup;
		try {
		stmt = conn.createStatement();
		rSet = stmt.executeQuery(getCloudCredentialsQuery);
		if (rSet.next()) {
			int credID = rSet.getInt("UNIQUE_CRED_ID");
			Credentials cred = new Credentials();
			cred.credUniqID = credID;
			
			cloudCred.bucketName = rSet.getString("BUCKET_NAME");
			
			cloudCred.endPoint = rSet.getString("END_POINT");
			cloudCred.region = rSet.getString("REGION");
			int useSSLVal = rSet.getInt("USE_SSL");
			cloudCred.storageAccessTierType = rSet.getInt("STORAGE_ACCESS_TIER");
			cloudCred.m_iEndPointAccessMethod = rSet.getInt("ENDPOINT_ACCESS_METHOD");
			cloudCred.m_objectLockMode = rSet.getInt("OBJECT_LOCK_MODE");
			log4j.info("@@cloudCred.m_immutabilityPeriodConfigured and cloudCred.m_objectLockMode :: " + cloudCred.m_immutabilityPeriodConfigured + " :: " + cloudCred.m_objectLockMode);
			if (useSSLVal == 0) {
				cloudCred.useSSL = false;
			}
			//fetch is_immutability_enable flag	
			int immutabilityEnabled = rSet.getInt("ENABLED_STATUS");
			log4j.info("@@immutabilityEnabled ::" + immutabilityEnabled);
			if (immutabilityEnabled == 1) {
				cloudCred.m_isImmutabilityEnabled = true;
			}
			
			// strip the scheme from the endpoint
			if (cloudCred.endPoint.startsWith("https://")) {
				String https = "https://";
				int lenOfHttps = https.length();
				int pos = cloudCred.endPoint.indexOf(https);
				log4j.info("Pos of https://:" + pos);
				cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttps, cloudCred.endPoint.length());
			} else if (cloudCred.endPoint.startsWith("http://")) {
				String http = "http://";
				int lenOfHttp = http.length();
				int pos = cloudCred.endPoint.indexOf(http);
				log4j.info("Pos of https://:" + pos);
				cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttp, cloudCred.endPoint.length());
			}
			
			GetCredentialDetails(cred);
			cloudCred.accessKey = cred.accessKey;
			cloudCred.secretKey = cred.secretKey;
		}
		if (rSet != null) {
			rSet.close();
			rSet = null;
		}
		if (stmt != null) {
			stmt.close();
			stmt = null;
		}
		} catch(SQLException ex) {
			System.out.println("Error while executing getCloudCredentialsQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getCloudCredentialsQuery::" + ex.getMessage());
			log4j.error(ex.getStackTrace());
		}
		return cloudCred;
	}

	
	/**
	 * Description : Check if it is own storage repo or global
	 */
	public boolean IsOwnStorageRepo(int backupGroupID) {
		// Follows the group's repository to its global repository and reads OWNER_SG_GROUP_ID. An
		// owner above 1 counts as own storage; no row, an owner of 0 or 1, or an error gives
		// false.
		log4j.info("@@checking IsOwnStorageRepo for performing vaccum in cloud for backup group id ::" + backupGroupID);

		boolean isOwnStorage = false;
		int ownerGrpId = 0;
		String isOwnStorageRepoQuery = "SELECT GLOBAL.OWNER_SG_GROUP_ID FROM SG_CHUNK_REPOSITORY_DETAILS SCRD join SG_GROUP_REPOSITORY_DETAILS SGRD "
				+ "ON SCRD.REPOSITORY_ID=SGRD.REPOSITORY_ID JOIN SG_CHUNK_REPOSITORY_DETAILS GLOBAL ON GLOBAL.REPOSITORY_ID=SCRD.GLOBAL_REPO_ID "
				+ "WHERE SGRD.GROUP_ID = ?";
		PreparedStatement IsOwnStorageRepoStmt = null;
		log4j.info("Query to execute for IsOwnStorageRepo from sg_chunk_repository_details ::" + isOwnStorageRepoQuery);
		try {
			IsOwnStorageRepoStmt = conn.prepareStatement(isOwnStorageRepoQuery);
			IsOwnStorageRepoStmt.setInt(1, backupGroupID);
			ResultSet resultSet = IsOwnStorageRepoStmt.executeQuery();
			if (resultSet.next()) {
				ownerGrpId = resultSet.getInt("OWNER_SG_GROUP_ID");
				if (ownerGrpId > 1) {
					isOwnStorage = true;
				}
				
				log4j.info("For backupGroupID  ::" + backupGroupID + "::ownerGrpId:::" + ownerGrpId + ":::isCustomStorage:::" + isOwnStorage);
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if (IsOwnStorageRepoStmt != null) {
				IsOwnStorageRepoStmt.close();
				IsOwnStorageRepoStmt = null;
			}

		} catch (SQLException e) {
			String error = "Error while fetching IsOwnStorageRepo for backupGroupID:" + backupGroupID + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}

		return isOwnStorage;
	}
}
