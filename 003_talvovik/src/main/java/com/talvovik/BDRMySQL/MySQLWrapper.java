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

public class MySQLWrapper {
    Logger log4j;
    int dbType;
    int repoID;
    String user, password, mysqlhost, mySQLDBName, subLevelName;
    String url;
    int VaccMinPer;

    public static int DBPort;

    Connection conn = null;
    Connection shardDBConn = null;
    Connection subShardDBConn = null;

    // data source name -> database name
    Map<String,String> dsnMap;


    Statement stmt = null;
    ResultSet rSet = null;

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

    public enum UPLOAD_STATUS {
        WAITING_TO_BE_QUEUED_FOR_UPLOAD,
        QUEUED_FOR_UPLOAD,
        UPLOADED_SUCCESSFULLY,
        DELETED_FROM_LOCAL_CACHE,
        DELETION_FROM_LOCAL_CACHE_FAILED,
        UPLOAD_FAILED;
    }

    public enum REPLICATION_STATUS{
        REPLICATION_DISABLED,
        REPLICATION_ENABLED,
        REPLICATION_PAUSED;
    }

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

    public class Credentials {
        public int credUniqID;
        public String accessKey;
        public String secretKey;
    }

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
        public long m_expirationTime;
    }

    public class AzureApplicationDetails {
        public int m_iAzureAppID = 0;
        public String m_strApplicationName = "";
        public String m_strClientID = "";
        public String m_strClientSecret = "";
        public String m_strSubscriptionID = "";
        public String m_strTenantID = "";
        public String m_resourceGroupName = "";
    }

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


    public void Initialize(String DBName, int minDelPer) {
        try {
            File xmlConfFile = new File("conf/SGConfiguration.conf");

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlConfFile);

            Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
            if(dbEle != null) {
                user = dbEle.getAttribute("UserName");

                String decodedPassword = dbEle.getAttribute("Password");
                password = new String(Base64.decode(decodedPassword));

                mysqlhost = dbEle.getAttribute("HostName");
                mySQLDBName = dbEle.getAttribute("DatabaseName");
                String dbTypeStr = dbEle.getAttribute("UseODBC");

                dbType = Integer.parseInt(dbTypeStr);
                System.out.println("DBValue is " + dbType);
                String dsName = dbEle.getAttribute("DSName");
                dsnMap.put(dsName, mySQLDBName);

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();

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
            e.printStackTrace();
        }

        System.out.println("MysqlHostName is::"+ mysqlhost + "\n");
        if (mysqlhost.length() <= 0){
            mysqlhost = "localhost";
        }

        if(DBName.length() <= 0)
            DBName = mySQLDBName;

        if(dbType == 1) {
            url = "jdbc:mysql://"+ mysqlhost + ":3306/" + DBName;
        }else if(dbType == 2) {
            url = "jdbc:postgresql://"+ mysqlhost +":"+ DBPort +"/" + DBName;
        }

        System.out.println("$$$ Mysql host url :" + url);

        VaccMinPer = minDelPer;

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
            if(repoID > 1) {
                CreateShardDBConnection(false);
            }
        } catch (SQLException ex) {
            String  error = "Error occurred while establishing connection to the database :url:"+url
                    + " :: user ::" + user + ":error:" + ex.getMessage();
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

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

    public ResultSet GetCFIDAndChunkNameMapToVacuum(int repID) {
        try {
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

}
