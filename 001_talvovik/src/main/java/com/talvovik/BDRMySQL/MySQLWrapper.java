/*
 * Provides JDBC access for chunk-vacuum bookkeeping, block offset tables, the cloud upload queue,
 * repository lookups, menu notifications and partner proxy settings, against MySQL or PostgreSQL
 * chosen by the configured dbType. Three connections are kept: conn for the main catalog,
 * shardDBConn for a repository's shard database and subShardDBConn for its sub-level database.
 * Chunk tables such as CHUNK_STAT_INFO and FULL_BACKUP_DETAILS go through shardDBConn, while
 * BLOCK_SEEK_POS and MERGED_CHUNK_DETAILS go through subShardDBConn. The expected call order is
 * SetLoggerObject, SetRepoID, SetSubLevelName and DBPort first, then Initialize, then
 * CreateShardDBConnection(true) for the sub-level connection, and Finalize at the end. Most
 * methods share the stmt and rSet fields, so calls must not overlap.
 */
package com.talvovik.BDRMySQL;

import com.talvovik.EncryptionAPI.EncryptionAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.postgresql.util.Base64;
import org.postgresql.util.PGobject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MySQLWrapper 
{
    /**
     * Main catalog connection opened by Initialize. Group, repository, cloud upload, credential,
     * notification and partner queries run on it, and it stays in autocommit because
     * BeginTransaction does not touch it.
     */
    Connection  conn = null;	
    /**
     * Most methods store their statement and result set in these two shared fields and close them
     * before returning. A result set returned by GetCFIDAndChunkNameMapToVacuum or its 100 percent
     * variant stays readable only until the next call that reassigns rSet or stmt; Finalize closes
     * whatever is still held.
     */
    Statement   stmt = null;
    ResultSet   rSet = null; 
    
    /**
     * Rebuilt by Initialize and again by CreateShardDBConnection, so after a shard connection is
     * opened it holds the shard URL rather than the main one.
     */
    String      url;
    String      mysqlhost;
    String      user;
    String      password;
    /**
     * Minimum CHUNK_STAT_INFO.PERCENTAGE a chunk needs for GetCFIDAndChunkNameMapToVacuum to
     * return it; it is copied from Initialize's minDelPer argument.
     */
    int         VaccMinPer;
    String 		mySQLDBName;
    /**
     * Read directly by Initialize, CreateShardDBConnection, GetBlockCountsAndCFID,
     * GetDistinctDeletedCFIDs and GetFullBackupsUnderCurrentRotatedRepoVolume. Set it through
     * SetRepoID before Initialize if the shard connection should be opened there, because
     * Initialize does so only when the value is above 1.
     */
    int			repoID;
    /**
     * Matched against GROUP_SHARD_DATABASES.SUB_LEVEL_NAME in the shard lookup. It starts as an
     * empty string, so that lookup matches only rows whose sub-level name is empty until
     * SetSubLevelName is called.
     */
    String		subLevelName;
    /**
     * A value of 1 builds MySQL URLs and loads the MySQL driver, and 2 builds PostgreSQL URLs in
     * Initialize. Driver loading and CreateShardDBConnection treat every value other than 1 as
     * PostgreSQL.
     */
    int			dbType;

    /**
     * Not created here. It must be supplied through SetLoggerObject before any method that logs,
     * including Finalize, CreateShardDBConnection and every error path that calls log4j.
     */
    Logger 		log4j;

	/**
	 * Static, so every instance shares it. Only PostgreSQL URLs use it, so it must be assigned
	 * before Initialize or CreateShardDBConnection when dbType is 2; MySQL URLs always use port
	 * 3306.
	 */
	public static int DBPort;

	/**
	 * Holds one CLOUD_UPLOAD_FILE_MASTER row as read by GetDetailsFromCloudFileMaster. ID is the
	 * row key that callers pass back as the paging cursor. This is a non-static inner class, so
	 * code outside needs an enclosing instance to create one.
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
    }

    public class CloudCredentials {
    	public String accessKey = "";
    	public String secretKey = "";
    	public String bucketName = "";
    	public String endPoint = "";
		public String region = "";
		public boolean useSSL = true;

		/**
		 * The package-private constructor means code outside this package cannot create a
		 * CloudCredentials directly; it gets one from GetCloudCredentials.
		 */
		CloudCredentials() {}
    }

    /**
     * Carries CRED_UNIQ_ID into GetCredentialDetails, which writes back the decoded access key and
     * the decrypted secret key into the same object.
     */
    public class Credentials {
    	public int credUniqID;
    	public String accessKey;
    	public String secretKey;
    }

    /**
     * Defaults describe "no proxy": m_isProxyAvailable stays false and the ID, port and type stay
     * -1 unless GetPartnerProxyDetails finds a PARTNER_PROXY_INFO row. Nothing in this class
     * changes m_isProxyUpdated.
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
     * Maps each constant to the integer code stored in REPOSITORY_TYPE, from 11 to 15. getValue
     * returns that code, not the ordinal, and IsObjectStorageRepositoryBasedOnRepoType compares
     * against these codes.
     */
    public enum VEMBU_REPOSITORY_TYPE {
    	AMAZON_S3_REPO(11),
    	S3_COMPATIBLE_REPO(12),
    	AZURE_BLOB_STORAGE_REPO(13),
    	GOOGLE_CLOUD_S3COMPATIBLE_REPO(14),
    	GOOGLE_CLOUD_NATIVE_REPO(15);

    	private int repotype = -1;

        VEMBU_REPOSITORY_TYPE(int type) { repotype = type; }

        public int getValue() { return repotype; }
    }

    /**
     * The ordinal of each constant is the number stored in UPLOAD_STATUS: 0 waiting, 1 queued, 2
     * uploaded, 3 deleted from cache, 4 cache deletion failed, 5 upload failed. Reordering or
     * inserting constants would change the meaning of rows already stored.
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
     * Connection to the repository's shard database. Only CreateShardDBConnection(false) opens it,
     * and only while it is still null, so a second shard lookup does not replace it.
     */
    Connection shardDBConn = null;
	//connection to the sub level DB
    Connection subShardDBConn = null;

    // Initialisation
    public MySQLWrapper ()
    {
     	// These defaults matter when the configuration file cannot be read. Initialize then builds
     	// a MySQL URL to localhost with empty credentials.
     	dbType = 1;
    	user = "";
    	password = "";
    	mysqlhost = "";
    	mySQLDBName = "";
    	repoID = 0;
    	subLevelName = "";
    }

    
    /**
     * Reads the Database element of conf/SGConfiguration.conf, builds the JDBC URL and opens conn.
     * When repoID is above 1 it also opens shardDBConn, so SetRepoID, SetSubLevelName and
     * SetLoggerObject must be called before it. CheckAndUpdateConnection calls it again with ""
     * and -1 to reconnect.
     */
    public void Initialize (String DBName, int minDelPer)
    {	    
    		try{		    	
		    	// The path is relative, so it resolves against the process working directory. A
		    	// missing or unparsable file throws, is printed by the catch below, and leaves the
		    	// constructor defaults in place.
		    	File xmlConfFile = new File("conf/SGConfiguration.conf");	
		    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    	// Do not resolve external entities while reading the configuration
		    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	// Together with the feature set on the line above, this stops the parser from
		    	// fetching external entities or an external DTD while reading the file.
		    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    	Document doc = dBuilder.parse(xmlConfFile);	    		    		
		    			    			    			    		    			    		
		    	// Only the first Database element is read. When there is none, dbEle is null and
		    	// every field keeps its previous value.
		    	Element dbEle = (Element)(doc.getElementsByTagName("Database").item(0));
	    		if (dbEle != null)
	    		{
	    			user= dbEle.getAttribute("UserName");
	      			
	      			String decodedPassword = dbEle.getAttribute("Password");	      					
                    // The attribute holds Base64 text. The decoded bytes become a String using the
                    // platform default charset.
                    password = new String(Base64.decode(decodedPassword));	      					
	      			mysqlhost = dbEle.getAttribute("HostName");
					mySQLDBName = dbEle.getAttribute("DatabaseName");
					
					String dbTypeStr = dbEle.getAttribute("UseODBC");
					// A missing or non-numeric UseODBC attribute makes parseInt throw
					// NumberFormatException, which the generic catch absorbs. User, password, host
					// and database name are already assigned by then, but dbType keeps its earlier
					// value, which is 1 on a fresh object.
					dbType = Integer.parseInt(dbTypeStr);
					System.out.println("DBValue is "+dbType);

	    		}		    				    			    					    	
		    }
		    catch(Exception e){
		    	e.printStackTrace();
		    }
        
        System.out.println("MysqlHostName is::"+mysqlhost+"\n");
        // An empty HostName attribute, or an unreadable file, falls back to localhost.
        if(mysqlhost.length() <= 0)
        {
            mysqlhost = "localhost";
        }
        // An empty DBName argument means "use the configured DatabaseName"; the reconnect path
        // relies on this by passing "".
        if(DBName.length() <= 0)
		{
			DBName = mySQLDBName;
		}
        if(dbType == 1)//mysql
        {
			url = "jdbc:mysql://"+mysqlhost+":3306/"+DBName;
        }
    	else if(dbType == 2)    //postgres
    	{
    		url = "jdbc:postgresql://"+mysqlhost+":"+DBPort+"/"+DBName;
    	}
        System.out.println("$$$ Mysql host url :" + url);
  	// This threshold is applied only by GetCFIDAndChunkNameMapToVacuum.
  	VaccMinPer = minDelPer;
        // Connect to the database or schema.      

		try 
		{          
			// Loading the driver class registers it with DriverManager. A ClassNotFoundException
			// is only printed, so the getConnection call below then fails with an SQLException.
			if(dbType == 1)//mysql
			{
				Class.forName("com.mysql.jdbc.Driver");
			}
			else   //postgres
			{
				Class.forName("org.postgresql.Driver");
			}             
        }
        catch (ClassNotFoundException ex) 
  	{                	
            ex.printStackTrace();
        }
        try 
        {            
            // If connecting fails, the SQLException is turned into a RuntimeException that carries
            // the URL and user name, so Initialize never returns with conn unset.
            conn = DriverManager.getConnection (url,user,password);         
            
            // The shard connection is opened here only for repoID above 1. Otherwise callers must
            // call CreateShardDBConnection themselves before using any method that relies on
            // shardDBConn.
            if (repoID > 1)
            {
            	//Creating Shard Database connection for getting Backupname,ClientName,SubLevelName,DatabaseName,HostName
            	CreateShardDBConnection(false);
            }
        }
        catch (SQLException ex) 
        {
            String error = "Error occurred while establishing connection to the database :url:"+url+" :: user ::"+user+":error:"+ex.getMessage();
            ex.printStackTrace();
            throw new RuntimeException(error);
        } 
    }
    
    
    //Finalization
    public void Finalize ()
    {
        // This is an ordinary method with a capital F, not Object.finalize, so the garbage
        // collector never runs it and it must be called explicitly. The closes share one try
        // block, so an SQLException from an earlier close skips all later ones.
        try 
        {
			if (rSet != null) 
			{
				rSet.close();
                rSet = null;
            }
            if (stmt != null) 
            {
            	stmt.close();
                stmt = null;
            }
            if (conn != null) 
            {
            	conn.close();
                conn = null;
            }
			if (shardDBConn != null) 
			{
				shardDBConn.close();
                shardDBConn = null;
            }

            if (subShardDBConn != null)
			{
            	subShardDBConn.close();
                subShardDBConn = null;
            }
        }
        catch (SQLException ex) 
        {   
        	log4j.error("Error while finalizing database connection:Error:"+ex.getMessage());
            ex.printStackTrace();   
        }
    }

    /**
     * Returns the open shared result set of chunks at exactly 100 percent that have LOCK_STATUS 2
     * and STATUS other than 1, highest chunk ID first, with columns CHUNK_FILE_ID, CHUNK_FILE_PATH
     * and MONGO_IDS. The caller must read it before the next call that reuses rSet. If the query
     * fails, whatever rSet held before is returned, which is null when the previous method cleared
     * it.
     */
    public ResultSet GetCFIDAndChunkNameMapToVacuum100Pt(int repID)
    {

        try
        {
            String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID AND SCFM.LOCK_STATUS=2  AND CSI.REPOSITORY_ID ="+ repID+ " AND CSI.PERCENTAGE = 100 AND CSI.STATUS != 1  ORDER BY CSI.PERCENTAGE DESC, CSI.CHUNK_FILE_ID DESC";

    		stmt = shardDBConn.createStatement();
	    	rSet = stmt.executeQuery(Query);

        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return rSet;
    }

    /**
     * Returns BACKUP_PLUGIN_TYPE for the group. It returns 0 both when no row exists and when the
     * query fails; the error is only logged.
     */
    public int GetPluginID(int backupGroupID)
	{
		int bkpPluginID = 0;
		try
		{
			String Query = "select BACKUP_PLUGIN_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = " + backupGroupID;

			stmt = conn.createStatement();
			rSet = stmt.executeQuery(Query);

			if(rSet.next())
			{
				bkpPluginID = rSet.getInt("BACKUP_PLUGIN_TYPE");
			}

			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
		}
		catch(SQLException ex)
		{
			String error = "Error while getting plugintype from db input:" + backupGroupID+":error:"+ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}

		return bkpPluginID;
	}


    /**
     * Same pattern as GetPluginID for BACKUP_TYPE: 0 means either no row or a logged failure.
     */
    public int GetBackupType(int backupGroupID)
    {
        int bkpType = 0;
        try
        {
            String Query = "select BACKUP_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = " + backupGroupID;

            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);

            if(rSet.next())
            {
                bkpType = rSet.getInt("BACKUP_TYPE");
            }

            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        }
        catch(SQLException ex)
        {
            String error = "Error while getting backuptype from db input:" + backupGroupID+":error:"+ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }

        return bkpType;
    }

    /**
     * Subtracts totalReducedSize from DISK_SPACE_USED and overwrites both protected-size columns
     * with originalSize. For example, DISK_SPACE_USED 500 with totalReducedSize 120 becomes 380.
     * It returns false only when an SQLException occurs, and an update that matches no group still
     * returns true.
     */
    public Boolean UpdateDiskSpaceDetails(int backupGroupID, long originalSize, long totalReducedSize)
    {
		Boolean status = true;
		try
        {
            String Query = "update BACKUP_GROUP_DETAILS set DISK_SPACE_USED=DISK_SPACE_USED-" + totalReducedSize + ",ORIGINAL_SIZE_PROTECTED = "+originalSize+", ACTUAL_FILE_SIZE_PROTECTED = "+originalSize+" where SG_GROUP_ID="+backupGroupID;

			stmt = conn.createStatement();
            stmt.executeUpdate(Query);

            // Closes any result set an earlier call left in the shared rSet, since this method
            // opens none itself.
            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        }
        catch(SQLException ex)
        {
            String error = "Error while updating space details in BACKUP_GROUP_DETAILS:error:"+ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
			status = false;
        }

		return status;
    }

    /**
     * Like the 100 percent variant, but selects chunks whose PERCENTAGE is at least VaccMinPer,
     * highest percentage first, and adds the STATUS and PERCENTAGE columns. The open shared result
     * set is returned and must be read before the next call that reassigns rSet.
     */
    public ResultSet GetCFIDAndChunkNameMapToVacuum(int repID)
    {
    	
        try
        {
            String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS,CSI.STATUS, CSI.PERCENTAGE FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID AND SCFM.LOCK_STATUS=2  AND CSI.REPOSITORY_ID ="+ repID+ " AND CSI.PERCENTAGE >="+VaccMinPer+" AND CSI.STATUS != 1  ORDER BY CSI.PERCENTAGE DESC";

    		stmt = shardDBConn.createStatement();
	    	rSet = stmt.executeQuery(Query);    	
           
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    	return rSet;
    }
        
    /**
     * Returns MONGO_IDS for the chunk from the shard database. If several rows match, the last one
     * read wins; it returns null when none match or the query fails.
     */
    public String GetMongoIDStrForChunk(int sCFID)
    {
    	String mongoIDs = null;
        try
        {
            String Query = "SELECT MONGO_IDS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID="+sCFID;

            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);

            while(rSet.next())
            {
                mongoIDs=rSet.getString("MONGO_IDS");
            }

            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();   
        }
    	return mongoIDs;
    }

     /**
      * Looks up MONGODB_NAME for the backup group in the main catalog. The last matching row wins
      * and null means no match or a printed failure.
      */
     public String GetDBNameForBlock(int backupGroupID)
     {
         String mongoID = null;
         try
         {
             String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE SG_BACKUP_GROUP_ID="+backupGroupID;

             stmt = conn.createStatement();
             rSet = stmt.executeQuery(Query);

             while(rSet.next())
             {
                 mongoID=rSet.getString("MONGODB_NAME");
             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch (SQLException ex)
         {
             String error = "Error while getting mongo db name from SG_MONGO_MASTER:error:"+ex.getMessage();
             log4j.error(error);
             ex.printStackTrace();
         }
         return mongoID;
     }

    /**
     * Appends to the two caller-supplied lists without clearing them first. Only names whose
     * DB_OF_DEDUPE is 1 or 2 are read, and names matching neither pattern are dropped.
     */
    public void GetDedupeDBSAndBlockInfoDBs(int repoID, String mainDBName, ArrayList<String> dedupeDBList, ArrayList<String> blockInfoList)
	{

		try
		{
			String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE DB_OF_DEDUPE IN (1,2) AND SG_REPO_ID="+repoID;

			stmt = conn.createStatement();
			rSet = stmt.executeQuery(Query);

			while(rSet.next())
			{
				String mongoDBName = rSet.getString("MONGODB_NAME");

				// The dedupe pattern is tested first, so a name containing both patterns lands
				// only in dedupeDBList. For example, with mainDBName main, "main_dedupedb_3" goes
				// to dedupeDBList and "main_blockinfo_3" goes to blockInfoList.
				if(mongoDBName.contains(mainDBName+"_dedupedb_"))
				{
					dedupeDBList.add(mongoDBName);
				}
				else if(mongoDBName.contains(mainDBName+"_blockinfo_"))
				{
					blockInfoList.add(mongoDBName);
				}
			}

			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

	}

    /**
     * Returns true if any row for the repository has DEDUPE_STATUS 1. It returns false for no rows
     * and on a logged failure.
     */
    public boolean GetVacuumStatus(int repoID)
     {
         boolean dedupe = false;
         try
         {
             String Query = "SELECT DEDUPE_STATUS from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID="+repoID;

             stmt = conn.createStatement();
             rSet = stmt.executeQuery(Query);

             while(rSet.next())
             {
                int status = rSet.getInt("DEDUPE_STATUS");

                if(status == 1)
                {
                    dedupe = true;
                }
             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch (SQLException ex)
         {
             String error = "Error while getting dedupe status repoID:" + repoID+":error:"+ex.getMessage();
             log4j.error(error);
             ex.printStackTrace();
         }

         return dedupe;
     }

     
     /**
      * This overload differs only by taking Integer instead of int. A call with an int argument
      * resolves to the repository overload above, which returns boolean, while an Integer argument
      * resolves here. Returns the chunk's CHUNK_STAT_INFO.STATUS, or 0 when no row matches or the
      * query fails.
      */
     public int GetVacuumStatus(Integer sCFID)
     {
         int status = 0;
         try
         {
             String Query = "SELECT STATUS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID="+sCFID;

             stmt = shardDBConn.createStatement();
             rSet = stmt.executeQuery(Query);

             while(rSet.next())
             {
                 status =rSet.getInt("STATUS");
             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch (SQLException ex)
         {
             String error = "Error while getting vacuum status from CHUNK_STAT_INFO:"+sCFID+":error:"+ex.getMessage();
             log4j.error(error);
             ex.printStackTrace();
         }

         return status;
     }
    
     
     /**
      * Sets the vacuum STATUS of one chunk on the shard connection. Unlike most readers in this
      * class, it rethrows a failure as RuntimeException so the caller cannot continue unaware.
      */
     public void UpdateStatus(int sCFID, int status)
     {	     
         try
         {
             String Query = "UPDATE CHUNK_STAT_INFO SET STATUS ="+status+" WHERE CHUNK_FILE_ID="+sCFID;

             stmt = shardDBConn.createStatement();           
             stmt.executeUpdate(Query);
             
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch (SQLException ex)
         {
             String error = "Error while updating CHUNK_STAT_INFO for cFID:"+sCFID+":status:"+status+":error:"+ex.getMessage();
             log4j.error(error);
             ex.printStackTrace();
             throw new RuntimeException(error);
         }            
   }


     /**
      * Removes the chunk's MERGED_CHUNK_DETAILS rows through subShardDBConn. Failures are rethrown
      * as RuntimeException.
      */
     public void DeleteMergedChunkEntry(int cFID)
	{

		try
		{
			String query = "DELETE FROM MERGED_CHUNK_DETAILS WHERE CHUNK_FILE_ID="+cFID;

			stmt = subShardDBConn.createStatement();
			stmt.executeUpdate(query);

			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
		}
		catch (SQLException ex)
		{
			String error = "Error while deleting entry from MERGED_CHUNK_DETAILS CFID:"+cFID+":Error:"+ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}
     
     /**
      * Runs three separate deletes on shardDBConn: stat row, file-master row, then replication
      * row. Without BeginTransaction each delete autocommits, so a failure on the second or third
      * leaves the earlier deletes applied.
      */
     public void DeleteChunk(int sCFID, int repoID)
 	{

 		try
 		{
 			String query = "DELETE FROM CHUNK_STAT_INFO WHERE CHUNK_FILE_ID="+sCFID+" AND REPOSITORY_ID="+repoID;

 			stmt = shardDBConn.createStatement();
 			stmt.executeUpdate(query);

 			query = "DELETE FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_ID="+sCFID+" AND REPOSITORY_ID="+repoID;

 			stmt = shardDBConn.createStatement();
 			stmt.executeUpdate(query);

 			// FILE_TYPE 1 here matches the RFM.FILE_TYPE=1 join condition used by
 			// getValidCFIDsAndPath for chunk file rows.
 			query = "DELETE FROM REPLICATION_FILE_MASTER WHERE FILE_ID="+sCFID+" AND FILE_TYPE="+1;

 			stmt = shardDBConn.createStatement();
 			stmt.executeUpdate(query);


 			if (stmt != null)
 			{
 				stmt.close();
 				stmt = null;
 			}
 		}
 		catch (SQLException ex)
 		{
 			String error = "Error while deleting chunk details from chunk related tables for cFID:"+sCFID+":error:"+ex.getMessage();
 			log4j.error(error);
 			ex.printStackTrace();
 			throw new RuntimeException(error);
 		}
 	}
     
     /**
      * Adds one chunk's vacuum result to VACUUM_REPORT, keyed by session, repository and chunk. An
      * existing row has its sizes and space saved accumulated and its end time replaced; otherwise
      * a new row is inserted. SQL failures are only printed.
      */
     public void VacuumReport(int sCFID, int repoID, int sizeBefore, int sizeAfter, int sessionID, long vacStart, long vacEnd)
     {
         try
         {
             String commonCrit = " where SESSION_ID="+sessionID+" and REPOSITORY_ID="+repoID+" and CHUNK_FILE_ID="+sCFID;
             String isExistQry = "select * from VACUUM_REPORT "+commonCrit;

             stmt = conn.createStatement();
             // The difference is computed in int and then widened. For example, sizeBefore 1000
             // and sizeAfter 600 give 400.
             long spacesaved=sizeBefore-sizeAfter;
             boolean isexist = false;

             rSet = stmt.executeQuery(isExistQry);
             if(rSet.next()){
                 isexist = true;
             }

             // On a repeat call for the same key, sizes add up. For example, an existing
             // SIZE_BEFORE of 1000 plus 500 becomes 1500, while VACUUM_START_TIME keeps its first
             // value.
             if(isexist)
             {
                 String updateQry = "UPDATE VACUUM_REPORT SET VACUUM_END_TIME="+vacEnd+",SIZE_BEFORE=SIZE_BEFORE+"+sizeBefore+", SIZE_AFTER=SIZE_AFTER+"+sizeAfter+", SPACE_SAVED=SPACE_SAVED+"+spacesaved+commonCrit;
                 stmt = conn.createStatement();
                 stmt.executeUpdate(updateQry);
             }
             else
             {
                 //Inserting new entry in VACUUM_REPORT table
                 String query = "Insert into VACUUM_REPORT Values(?,?,?,?,?,?,?,?)";
                 // The insert lists no column names, so the eight values below must stay in the
                 // table's own column order: session, start, end, repository, chunk, size before,
                 // size after, space saved.
                 PreparedStatement preparedStatement = conn.prepareStatement(query);

                 int index = 1;
                 preparedStatement.setInt(index++, sessionID);
                 preparedStatement.setLong(index++, vacStart);
                 preparedStatement.setLong(index++, vacEnd);
                 preparedStatement.setInt(index++, repoID);
                 preparedStatement.setInt(index++, sCFID);
                 preparedStatement.setInt(index++, sizeBefore);
                 preparedStatement.setInt(index++, sizeAfter);
                 preparedStatement.setLong(index++, spacesaved);

                 preparedStatement.executeUpdate();

                 if (preparedStatement != null)
                 {
                     preparedStatement.close();
                     preparedStatement = null;
                 }
             }
             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch(SQLException ex)
         {
             ex.printStackTrace();
         }
     }
     
     /**
      * Returns one more than the largest SESSION_ID in VACUUM_REPORT.
      */
     public int GETSessionID()
     {
         int sessionID = 1;
         try
         {
             String query = "SELECT MAX(SESSION_ID) from VACUUM_REPORT";

             stmt = conn.createStatement();         
             rSet = stmt.executeQuery(query);

             if(rSet.next()){
                 // On an empty table MAX returns SQL NULL, getInt reads it as 0, and the session
                 // becomes 1. A table whose maximum is 7 gives 8.
                 sessionID=rSet.getInt(1);
                 sessionID++;
             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch(SQLException ex)
         {
             // Any query failure also yields session 1, which can coincide with an existing
             // session's rows.
             sessionID=1;
         }
         return sessionID;
     }
     
     /**
      * Returns the GROUP_ID mapped to the repository. The default is 1, not 0 or -1, so a missing
      * mapping is indistinguishable from group 1.
      */
     public int GetBackupGroupID(int repoID)
     {
         int bGID=1;
         try 
         {
             String query = "SELECT GROUP_ID from SG_GROUP_REPOSITORY_DETAILS where REPOSITORY_ID="+repoID;

             stmt = conn.createStatement();         
             rSet = stmt.executeQuery(query);

             if(rSet.next()){
                 bGID=rSet.getInt("GROUP_ID");
             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         } 
         catch (SQLException ex) 
         {
             ex.printStackTrace();
         }

         return bGID;
     }

     /**
      * Returns REPLICATION_ENABLED for the repository, or 0 when no row exists. Query failures are
      * rethrown as RuntimeException.
      */
     public int GetReplicationEnabledStatus(int repoID)
     {
         int repEnabled=0;
         try 
         {
                 String query="SELECT REPLICATION_ENABLED FROM REPOSITORY_REPLICATION_DETAILS WHERE REPOSITORY_ID="+repoID;             
                 stmt= conn.createStatement();
                 
                 rSet=stmt.executeQuery(query);
                 if(rSet.next())
                 {
                     repEnabled=rSet.getInt("REPLICATION_ENABLED");
                 }

                 if (rSet != null)
                 {
                     rSet.close();
                     rSet = null;
                 }
                 if (stmt != null)
                 {
                     stmt.close();
                     stmt = null;
                 }                
         } 
         catch (SQLException ex)
         {             
             String error = "Error while getting replication enable status from database:"+repoID+":error:"+ex.getMessage();
             log4j.error(error);
             ex.printStackTrace();
             throw new RuntimeException(error);
         }

         return repEnabled;
     }
     
     /**
      * Builds the map of chunk IDs to chunk paths that vacuum may process for a repository volume,
      * filtering each chunk by its replication status. The result is sorted by chunk ID. A query
      * failure is only printed and the entries gathered so far are returned.
      */
     public Map<Integer, String> getValidCFIDsAndPath(int repoID, int replEnabled)
     {
    	 System.out.println("getValidCFIDsAndPath repoID::"+repoID+"::"+"replEnabled::"+replEnabled+"::subLevelName::"+subLevelName);

    	 // The repository type is read first through conn with local statement objects, so the
    	 // shared stmt and rSet used below are not disturbed.
    	 int repoType = GetBackupRepositoryType(repoID);
    	 boolean isObjectRepo = false;
    	isObjectRepo = IsObjectStorageRepositoryBasedOnRepoType(repoType);

         Map<Integer, String> cFIDnPath = new TreeMap <Integer, String>();
         try 
         {
    		 // The LEFT OUTER JOIN keeps chunks that have no replication row, and the filter uses
    		 // VOLUME_ID rather than a REPOSITORY_ID column.
    		 String query = "SELECT CFM.CHUNK_FILE_ID, CFM.CHUNK_FILE_PATH, RFM.REPLICATION_STATUS FROM SG_CHUNK_FILE_MASTER AS CFM LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 WHERE CFM.LOCK_STATUS=2  AND CFM.VOLUME_ID="+repoID;
               // The sub-level connection is preferred when it exists; otherwise shardDBConn must
               // be open or createStatement fails with NullPointerException.
               if(subShardDBConn != null)
               {
            	   System.out.println("getValidCFIDsAndPath Using subShardDBConn");
            	   stmt= subShardDBConn.createStatement();
               }
               else
               {
            	   System.out.println("getValidCFIDsAndPath Using ShardDBConn");
            	   stmt= shardDBConn.createStatement();
               }
               
             
             rSet=stmt.executeQuery(query);
             while(rSet.next())
             {
            	 int chunkRepStatus = 0 ;
            	 int cFID=rSet.getInt(1);
                 String chunkFilePath=rSet.getString(2);

                 // For chunks without a replication row, REPLICATION_STATUS is SQL NULL, and
                 // getInt reads it as 0.
                 chunkRepStatus = rSet.getInt(3);
                 
                 Boolean canAddChunkFile = false; 
                 // With replication on, statuses 1, 4 and 5 qualify, and status 0 qualifies only
                 // for object-storage repositories. With replication off, statuses 0, 1 and 4
                 // qualify. For example, status 5 passes only when replEnabled is 1, and status 0
                 // passes without replication or for repository type 11.
                 if (replEnabled == 1)
                 {
                	 if (chunkRepStatus == 1 || chunkRepStatus == 4 || chunkRepStatus == 5 || (isObjectRepo && chunkRepStatus == 0))
                		 canAddChunkFile = true;
                 }
                 else
                 {
                	 if (chunkRepStatus == 1 || chunkRepStatus == 0 || chunkRepStatus == 4 )
                		 canAddChunkFile = true;
                 } 
                 
                 if (canAddChunkFile)
                 {
                	 //Adding actual repository path to chunkfile path
                	 if(repoType == 2)
                		 chunkFilePath = ConstructActualRepoPath(repoID, chunkFilePath);
                	 
                	 // Keys are chunk IDs in a TreeMap, so a chunk returned twice by the join
                	 // keeps the path from its last row.
                	 cFIDnPath.put(cFID, chunkFilePath);
                 }
             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         } 
         catch (SQLException ex) 
         {
             ex.printStackTrace();
         }
          System.out.println("cfids size::"+cFIDnPath.size());
         return cFIDnPath;
     }
     
     /**
      * Finds the EXTERNAL_IP of the server hosting the named database. The name is bound as a
      * parameter, the last matching row wins, and null means no match or a printed failure.
      */
     public String GetShardMongoDBHostName(String dbName)
     {
         String hostName=null;
         
         try
         {         
             String Query = "SELECT MS.EXTERNAL_IP FROM MONGO_SERVERS AS MS, SG_MONGO_MASTER AS SMM WHERE MS.MONGO_SERVER_ID=SMM.MONGO_SERVER_ID AND SMM.MONGODB_NAME=?";
           
             PreparedStatement preparedStatement = conn.prepareStatement(Query);
             preparedStatement.setString(1, dbName);
             stmt = preparedStatement;
             rSet = preparedStatement.executeQuery();

             while(rSet.next())
             {
                 hostName=rSet.getString("EXTERNAL_IP");

             }

             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
         }
         catch (SQLException ex)
         {
             ex.printStackTrace();   
         }
         
         return hostName;
     }
     
     /**
      * Only stores the value. Initialize and CreateShardDBConnection read it later, so call this
      * first.
      */
     public void SetRepoID(int repoId){
         repoID = repoId;
     }
     
     public void SetLoggerObject(Logger log4j)
     {
    	 this.log4j = log4j;
     }

    public void SetSubLevelName(String _sublevelName){
        subLevelName = _sublevelName;
    }
     
     /**
      * Looks up the shard database name, host and credentials for repoID and subLevelName in the
      * main catalog, then opens shardDBConn when getSubLevelConn is false and shardDBConn is null,
      * and otherwise opens subShardDBConn if that is still null. For PostgreSQL it also switches
      * the new connection's schema with search_path. Connection and lookup failures are rethrown
      * as RuntimeException.
      */
     public void CreateShardDBConnection(boolean getSubLevelConn)
     {        
         String shardDBName="";
         String hostName="";
         String userName = "";
         String password = "";
         String mainDBName = "";
         //getSubLevelConn to create connection to sub level table
         try 
         {     
             log4j.info("Getting connection to the shard database for repo :"+repoID);
             
             // Joins the backup group, its parent client group, the repository mapping and the
             // data source config, so a repository with no parent group or no matching sub-level
             // row yields no result.
             PreparedStatement getShardDBNameStmt = conn.prepareStatement("select GSD.DATABASE_NAME, SDC.HOST_NAME, SDC.DBCONNECT_USER_NAME, SDC.DBCONNECT_PASSWORD from GROUP_SHARD_DATABASES as GSD, SG_GROUP_REPOSITORY_DETAILS as SGRD, SG_GROUPS as SG1, SG_GROUPS as SG2, SHARD_DATASOURCE_CONFIG as SDC, DATABASE_SERVERS as DS where DS.DATABASE_SERVER_ID=GSD.DATASOURCE_ID and SDC.DATASOURCE_ID=GSD.DATASOURCE_ID and GSD.BACKUP_NAME = SG1.SG_GROUP_NAME and GSD.CLIENT_NAME = SG2.SG_GROUP_NAME and SG2.SG_GROUP_ID = SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID = SGRD.GROUP_ID and SGRD.REPOSITORY_ID = ? and GSD.SUB_LEVEL_NAME=?");
             getShardDBNameStmt.setInt(1, repoID);
             getShardDBNameStmt.setString(2, subLevelName);
             rSet = getShardDBNameStmt.executeQuery();

             // If several rows match, the last one read supplies all four values.
             while(rSet.next())
             {
                 shardDBName=rSet.getString("DATABASE_NAME");
                 hostName=rSet.getString("HOST_NAME");
                 userName = rSet.getString("DBCONNECT_USER_NAME");
                 password = rSet.getString("DBCONNECT_PASSWORD");
             }
             System.out.println("repoID:"+repoID+": subLevelName:"+subLevelName+": shardDB : "+shardDBName+":hostName:"+hostName+":userName:"+userName+" :: dbType  :: "+dbType+":"+getSubLevelConn);log4j.info("repoID:"+repoID+": subLevelName:"+subLevelName+": shardDB : "+shardDBName+":hostName:"+hostName+":userName:"+userName+" :: dbType  :: "+dbType+":"+getSubLevelConn);
             // If any of the four values is empty, nothing is connected and no error is raised, so
             // the connection fields stay as they were.
             if(shardDBName.isEmpty() || hostName.isEmpty() || userName.isEmpty() || password.isEmpty())
             {
             }
             else
             {
            	 // For PostgreSQL the URL names the main configured database, and the shard is
            	 // selected afterwards as a schema.
            	 mainDBName = mySQLDBName;
    			 System.out.println("mainDBName from sharddb : "+mainDBName);log4j.info("mainDBName from sharddb : "+mainDBName);
                    if(dbType == 1)
                    {
                 url = "jdbc:mysql://"+hostName+":3306/"+shardDBName;
                    }
                    else
                    {
                    	url = "jdbc:postgresql://"+hostName+":"+DBPort+"/"+mainDBName;
                    }
                 System.out.println("$$$ Mysql host url :" + url);

                 try 
                 {                            
                    if(dbType == 1){
				        Class.forName("com.mysql.jdbc.Driver");
					}
					else{
						Class.forName("org.postgresql.Driver");
					}
                  }
                   catch (ClassNotFoundException ex) 
                   {                                    
                      ex.printStackTrace();
                   }
                try 
                {
                	// A call without the flag after shardDBConn already exists falls into the else
                	// branch, which fills subShardDBConn if that is still null.
                	if(!getSubLevelConn && shardDBConn == null)
                	{
						shardDBConn = DriverManager.getConnection (url,userName,password);
					}	
					else
					{	if(subShardDBConn == null)
						subShardDBConn = DriverManager.getConnection (url,userName,password);
					}
					// Setting search_path makes unqualified table names resolve in the shard
					// schema for this connection only, which is why every query on the shard
					// connections uses bare table names.
					if(dbType == 2)
					{		
						String Query = " Set search_path to "+shardDBName; 
						System.out.println("Switching DB conection to this schema ::"+shardDBName+":sublevelname:"+subLevelName);
						System.out.println("setting search to sharddb : "+Query+"::"+getSubLevelConn);
						log4j.info("Switching DB conection to this schema ::"+shardDBName+":sublevelname:"+subLevelName+":"+getSubLevelConn);
						if(!getSubLevelConn)
						{
							stmt = shardDBConn.createStatement();
						}
						else
						{
							stmt = subShardDBConn.createStatement();
						}
						stmt.executeUpdate(Query);
					}
                }
                catch (SQLException ex) 
                { 
                	String error = "Error while creating connection to shard database:"+shardDBName+":error:"+ex.getMessage();
                	log4j.error(error);
                    ex.printStackTrace();   
                    throw new RuntimeException(error);
                }
            }

            // Closes the lookup result set and the search_path statement; a failure while closing
            // is reported like a lookup failure.
            if (rSet != null)
            {
            	rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
            	stmt.close();
                stmt = null;
            }

            if (getShardDBNameStmt != null)
			{
				getShardDBNameStmt.close();
				getShardDBNameStmt = null;
			}

         } 
         catch (SQLException ex) 
         {
         	 String error = "Error while creating shard database connection:repoID:"+repoID+":error:"+ex.getMessage();
         	 log4j.error(error);
             ex.printStackTrace();     
             throw new RuntimeException(error);
         }         
     }
     
     /**
      * Resolves the repository to its backup group, then to the group's name and its parent
      * group's name. Returns a map with at most one entry from backup name to client name, and the
      * map is empty when the repository has no group mapping. Failures are rethrown as
      * RuntimeException.
      */
     public TreeMap GetBackupAndClientNameUsingRepoID(final int repoID) {
        String backupName = "";
        String clientName = "";
        int backupGrpID = -1;
        final TreeMap backupAndClientMap = new TreeMap();
        try {
            String query = "SELECT GROUP_ID FROM SG_GROUP_REPOSITORY_DETAILS WHERE REPOSITORY_ID=" + repoID;
            this.stmt = this.conn.createStatement();
            this.rSet = this.stmt.executeQuery(query);
            if (this.rSet.next()) {
                backupGrpID = this.rSet.getInt("GROUP_ID");
            }
            // -1 is the sentinel for "no group row", which skips the name lookup.
            if (backupGrpID != -1) {
                query = "SELECT SG1.SG_GROUP_NAME as BACKUP_NAME, SG2.SG_GROUP_NAME as CLIENT_NAME FROM SG_GROUPS as SG1, SG_GROUPS as SG2 WHERE SG2.SG_GROUP_ID=SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID=" + backupGrpID;
                this.stmt = this.conn.createStatement();
                this.rSet = this.stmt.executeQuery(query);
                if (this.rSet.next()) {
                    backupName = this.rSet.getString("BACKUP_NAME");
                    clientName = this.rSet.getString("CLIENT_NAME");
                    backupAndClientMap.put(backupName, clientName);
                }
            }
            if (this.rSet != null) {
                this.rSet.close();
                this.rSet = null;
            }
            if (this.stmt != null) {
                this.stmt.close();
                this.stmt = null;
            }
        }
        catch (SQLException ex) {
            final String error = "Error while getting client and backup details from db repoID:" + repoID + ":error:" + ex.getMessage();
            this.log4j.info(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
        return backupAndClientMap;
    }
     
    /**
     * Returns every repository ID with its REPOSITORY_BACKUP_PATH, sorted by ID. Any exception,
     * not only SQLException, is rethrown as RuntimeException.
     */
    public TreeMap<Integer,String> GetAllRepoDetails(){
      TreeMap<Integer,String> repoDetails=new TreeMap<Integer,String>();
        try{
                String query="SELECT REPOSITORY_ID ,REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS";
               stmt= conn.createStatement();
               rSet=stmt.executeQuery(query);
               while(rSet.next()){
                int repoId= rSet.getInt("REPOSITORY_ID");
                String repoName=rSet.getString("REPOSITORY_BACKUP_PATH");
                repoDetails.put(repoId, repoName);
               }    
        
               if (rSet != null)
               {
                   rSet.close();
                   rSet = null;
               }
              if (stmt != null)
              {
                  stmt.close();
                  stmt = null;
              }
              
        }
        catch(Exception ex){
                String error = "Error while getting all repository details :error:"+ex.getMessage();
                log4j.error(error);
                ex.printStackTrace();
                throw new RuntimeException(error);
        }
        
        return repoDetails;
    }
    
    
    /**
     * Reads FULL_BACKUP_DETAILS on the shard connection for one client and backup. Despite the
     * list return type, the if below adds only the first row, so the list holds at most one
     * directory name. Failures are only printed.
     */
    public ArrayList<String> GetFullBackupCountForRepoIds(int repoId,String clientName,String backupName){
        ArrayList<String> dirNames = new ArrayList<String>(); 
        try{
        String query = "SELECT  DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
        String conditionQuery = " WHERE CLIENT_NAME= ? AND BACKUP_NAME=?";
        query +=conditionQuery;
        PreparedStatement preparedStatement = shardDBConn.prepareStatement(query);
        preparedStatement.setString(1, clientName);
        preparedStatement.setString(2, backupName);
        stmt = preparedStatement;
        rSet=preparedStatement.executeQuery();
        if(rSet.next()){
           String dirName = rSet.getString("DIRECTORY_NAME");
           dirNames.add(dirName);
        }          
        if(rSet !=null){
            rSet.close();
            rSet=null;
        }
        if(stmt != null){
            stmt.close();
            stmt=null;
        }
      }catch(Exception e){
          e.printStackTrace();
      }          
      return dirNames;
}
    
    /**
     * Returns, for each chunk ID, a one-entry map from total block rows to deleted-block sum, read
     * from BLOCK_SEEK_POS on the sub-level connection. For a rotated repository, type 2, only
     * blocks belonging to full backups present on the current volume are counted.
     */
    public Map<Integer, Map<Integer,Double>> GetBlockCountsAndCFID()
     {
         Map<Integer, Map<Integer, Double>> chunkFileDetails = new TreeMap<>();
         chunkFileDetails.clear();
         // Rows with ISDEL at most 1 are grouped per chunk. For example, ISDEL values 1, 1 and 0
         // give totBlocks 3 and delBlocks 2, and a row with ISDEL -1 is counted in totBlocks and
         // subtracts 1 from the sum.
         String query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 group by cFID order by delBlocks desc";

         try
         {
        	 int repoType = GetBackupRepositoryType(repoID);
        	 
        	 // The repository type comes from conn; type 2 restricts the query to the full backup
        	 // IDs found on disk.
        	 if(repoType == 2) //Rotated Repository
        	 {
        		 ArrayList<Integer> fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();        		 
        		 
        		//Making fullbackup IDs as comma separated string - eg:- 1,2,3,..
        		 StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
        		 
        		 // Joins the IDs with commas. For example, [3, 7, 9] becomes "3,7,9" for the FBID
        		 // IN clause.
        		 for (int i = 0; i < fullBackupIDs.size(); i++) 
                 {
                	 if(fullBkpIdsInCurDrive.length() > 0)
                	 {
                		 fullBkpIdsInCurDrive.append(",");
                		 fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
                	 }
                	 else
                	 {
                		 fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
                	 }
                 }
        		 
        		 log4j.info("fullBkpIdsInCurrentDrive:::"+fullBkpIdsInCurDrive);
        		 
        		//Modifying query to include only fullbackup ids present in this repository.
        		 query = " select cFID, count(*)"+" as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 and FBID in ("+fullBkpIdsInCurDrive.toString()+") group by cFID order by delBlocks desc";
        	 }
        	 
        	 log4j.info("GetBlockCountsAndCFID:::"+query);
            // BLOCK_SEEK_POS lives in the sub-level database, so CreateShardDBConnection(true)
            // must have run first.
            stmt = subShardDBConn.createStatement();
            
            rSet = stmt.executeQuery(query);


            // Rows are read only when dbType is not 1, so with the MySQL setting the query runs
            // but the returned map is empty.
            if(dbType != 1)
            {
	            while(rSet.next())
	            {
	                Integer cFID = rSet.getInt("cFID");
	                Integer totalBlocks = rSet.getInt("totBlocks");
	                Double deletedBlocks = 0.0;
	                // If the driver reports the sum in a type getDouble cannot convert and a
	                // ClassCastException results, the value is reread as int and widened. For
	                // example, 2 becomes 2.0.
	                try
	                {
	                    deletedBlocks = rSet.getDouble("delBlocks");
	                }
	                catch (java.lang.ClassCastException e)
	                {

	                	Integer delBlocks = rSet.getInt("delBlocks");
	                	deletedBlocks = (double)delBlocks.intValue();
	                }

	                // Each inner map holds exactly one entry, with the total as its key and the
	                // deleted count as its value.
	                Map<Integer,Double> blockDetails = new TreeMap<Integer,Double>();
	                blockDetails.clear();
	                blockDetails.put(totalBlocks, deletedBlocks);

	                // The outer TreeMap orders entries by chunk ID, so the query's ORDER BY
	                // delBlocks does not carry into the result.
	                chunkFileDetails.put(cFID,blockDetails);
	            }
            }
            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
         }
         catch (SQLException e)
         {
        	 log4j.error("Error while fetching block counts from BLOCK_SEEK_POS"+query);
             e.printStackTrace();
             // On an SQL failure the method returns an empty map rather than partial counts.
             chunkFileDetails.clear();
         }
         return chunkFileDetails;
     }

    /**
     * Counts BLOCK_SEEK_POS rows with sBID above -1 on the sub-level connection. It returns 0 on a
     * logged failure.
     */
    public long GetTotalBlockCountForDB()
    {
        String query = " select count(*) as blockCount from BLOCK_SEEK_POS where sBID > -1";

        long toRet = 0;

        try
        {
            stmt = subShardDBConn.createStatement();

            rSet = stmt.executeQuery(query);

            if(rSet.next())
            {
                toRet = rSet.getLong("blockCount");
            }

            log4j.info("GetTotalBlockCountForDB : toRet1 = "+toRet);

            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            log4j.error("GetTotalBlockCountForDB Query Error : "+e.getMessage());
        }

        log4j.info("GetTotalBlockCountForDB : toRet2 = "+toRet);
        return toRet;
    }

     
     /**
      * Deletes the ISDEL=1 rows of one chunk. chunkType must equal ".bdm" or ".fbm" exactly to
      * pick those detail tables; every other value, including ".sgcf", targets BLOCK_SEEK_POS.
      * Failures are rethrown as RuntimeException.
      */
     public void CleanAllDeletedBlocks(int sCFID, String chunkType)
     {
         String tableName="BLOCK_SEEK_POS";

         if(chunkType.equals(".bdm"))
         {
             tableName="BACKUP_DIRECTORIES_CHUNK_DETAILS";
         }
         else if(chunkType.equals(".fbm"))
         {
             tableName="FULL_BACKUP_CHUNK_DETAILS";
         }

         String delQuery = "delete from "+tableName+" where CFID ="+sCFID+" and ISDEL =1";

         System.out.println("Removing entry ::"+delQuery+":::"+chunkType);

         try
         {
             // BLOCK_SEEK_POS is in the sub-level database, while the two detail tables are in the
             // shard database.
             if(tableName.equals("BLOCK_SEEK_POS"))
                 stmt=subShardDBConn.createStatement();
             else
                 stmt=shardDBConn.createStatement();
             stmt.executeUpdate(delQuery);   
             
            if (stmt != null)
            {
               stmt.close();
               stmt = null;
            }
        }
        catch(SQLException e)
        {
           String error = "Error while cleaning all deleted blocks from "+tableName+":error:"+e.getMessage();
           log4j.error(error);
           e.printStackTrace();
           throw new RuntimeException(error);
        }
     }
     
     /**
      * Returns the sPos values of one chunk with the given ISDEL flag whose offset lies between
      * startOffset and endOffset inclusive, in ascending order. isDup is not part of the query.
      * Failures are rethrown as RuntimeException.
      */
     public ArrayList<Double>  GetSeekPosSet(int cFID, int startOffset, int endOffset, int isDel, int isDup)
     {
        ArrayList<Double> SeekPosList=new ArrayList<Double>();
        SeekPosList.clear();
        try{
             
		String getSeekPosQuery=" select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc "; 

        PreparedStatement getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);  

            int index=1;
            getSeekPosPreparedStat.setInt(index++,cFID);
            getSeekPosPreparedStat.setInt(index++,isDel);
            getSeekPosPreparedStat.setInt(index++,startOffset);
            getSeekPosPreparedStat.setInt(index++,endOffset);
            
            stmt = getSeekPosPreparedStat;
            rSet = getSeekPosPreparedStat.executeQuery();

            while(rSet.next())
            {
                SeekPosList.add(rSet.getDouble(1));
            }
            
            if (rSet != null)
            {
               rSet.close();
               rSet = null;
            }
            if (stmt != null)
            {
               stmt.close();
               stmt = null;
            }

        }
        catch(SQLException ex)
        {
            ex.printStackTrace();
           throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :"+cFID);
        }
        return SeekPosList;
     }

     /**
      * Rewrites one BLOCK_SEEK_POS row, matched by chunk, ISDEL flag and old offset skPos, on the
      * sub-level connection. When isDupl is 0 the block moves, so both sPos and sSpos take
      * newSkPos; otherwise the row is flagged ISDEL -1 and only sSpos changes.
      */
     public void UpdateBulkForTheBlock( String dbNm, int isDel, double skPos, double newSkPos, int isDupl, int cFID)
     {      
         try
         {         
			int index=1;
            PreparedStatement preparedStatement;
            String updateNewSposQuery;
				
        	// The first branch binds newSkPos for sPos here, so both branches then continue with
        	// the same four bindings below, starting at the next index.
        	if(isDupl == 0)
			{
				updateNewSposQuery = " update BLOCK_SEEK_POS set sPos=?, sSpos=? where cFID =? and isDel =? and sPos =?";
				preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
                preparedStatement.setDouble(index++,newSkPos);
			}
			else
			{
				updateNewSposQuery = " update BLOCK_SEEK_POS set isDel = -1, sSpos=? where cFID =? and isDel =? and sPos =?";
				preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
			}            
			
            // For isDupl 0 this is parameter 2, sSpos; for the other branch it is parameter 1,
            // which is also sSpos.
            preparedStatement.setDouble(index++,newSkPos);
            preparedStatement.setInt(index++,cFID);
            preparedStatement.setInt(index++,isDel);
            preparedStatement.setDouble(index++,skPos);
            
            int rowCount = preparedStatement.executeUpdate();

            // A row that no longer matches is only warned about, not treated as an error, so the
            // caller carries on.
            if(rowCount == 0)
            {
            	log4j.warn("Zero rows updated with new offsets in BLOCK_SEEK_POS :cFID:"+cFID+":newSkPos:"+newSkPos+":skPos:"+skPos);
            }
            
            if (preparedStatement != null)
            {
               preparedStatement.close();
               preparedStatement = null;
            }
         }
         catch (SQLException ex)
         {
        	 String error = "Error while updating new offsets in BLOCK_SEEK_POS :cFID:"+cFID+":newSkPos:"+newSkPos+":skPos:"+skPos+":error"+ex.getMessage();
        	 log4j.error(error);
             ex.printStackTrace();  
             throw new RuntimeException(error);
         }
     }
     
     
     /**
      * Moves a block in the .bdm or .fbm detail table named by tableName on the shard connection.
      * It matches only rows with ISDEL 0 and at the same time flags them ISDEL -1 at the new
      * offset. Failures are rethrown as RuntimeException.
      */
     public void UpdateBDMFBMSeekPos(String tableName, int cFID, double skPos, double newSkPos)
     {      
         try
         {         
             int index=1;

             String updateNewSposQuery = " update "+tableName+" set sPos=?, isDel =-1 where cFID =? and isDel =? and sPos =?";
             PreparedStatement preparedStatement = shardDBConn.prepareStatement(updateNewSposQuery);

             preparedStatement.setDouble(index++,newSkPos);
             preparedStatement.setInt(index++,cFID);
             // The match is fixed to ISDEL 0, unlike UpdateBulkForTheBlock, which takes the flag
             // from its caller.
             preparedStatement.setInt(index++,0);
             preparedStatement.setDouble(index++,skPos);

             preparedStatement.executeUpdate();
                                        
             if (preparedStatement != null)
             {
                preparedStatement.close();
                preparedStatement = null;
             }
             
         }
         catch (SQLException ex)
         {
             String error = "Error while updating new offsets in "+tableName+" :cFID:"+cFID+":newSkPos:"+newSkPos+":skPos:"+skPos+":error"+ex.getMessage();
             log4j.error(error);
             ex.printStackTrace();   
             throw new RuntimeException(error);
         }
     }
     
     /**
      * Turns off autocommit on the shard and sub-level connections only. Writes on conn, such as
      * VacuumReport or UpdateDiskSpaceDetails, still commit immediately and are not undone by
      * RollBackTransaction.
      */
     public void BeginTransaction() 
     {
         try 
         {
        	 if(shardDBConn != null)
                shardDBConn.setAutoCommit(false);
    	     if(subShardDBConn != null)
    	    	subShardDBConn.setAutoCommit(false);
     	}
     	catch(Exception e)
     	{
     		String error = "Error while beginning transaction :"+e.getMessage();
     		log4j.error(error);
     		e.printStackTrace();
     		throw new RuntimeException(error);
     	}
     }

     /**
      * Commits the shard connection and then the sub-level connection, restoring autocommit on
      * each. The two commits are separate, so a failure on the second leaves the first committed,
      * and the rollback that follows can only undo the second.
      */
     public void EndTransaction() 
     {
         try 
         {
        	 if(shardDBConn != null)
         	 {
	         	shardDBConn.commit();
		        shardDBConn.setAutoCommit(true);
	         }

	         if(subShardDBConn != null)
	         {
	         	subShardDBConn.commit();
		        subShardDBConn.setAutoCommit(true);
	         }
         }
         catch(Exception e)
         {
        	 // Failures are not rethrown, so callers learn nothing except through the log.
        	 log4j.error("Error while ending transaction so calling rollback transaction:"+e.getMessage());
        	 RollBackTransaction();
             e.printStackTrace();
         }
     }

     /**
      * Rolls back both connections and restores autocommit. Errors are logged and swallowed, so a
      * failed rollback on the first connection skips the second.
      */
     public void RollBackTransaction()
     {
         try 
         {
        	 if(shardDBConn != null)
        	 {
        		 shardDBConn.rollback();
        		 shardDBConn.setAutoCommit(true);
        	 }

        	 if(subShardDBConn != null)
        	 {
        		 subShardDBConn.rollback();
        		 subShardDBConn.setAutoCommit(true);
        	 }
         }
         catch(Exception e)
         {
        	 log4j.error("Error while doing rollback transaction :"+e.getMessage());
             e.printStackTrace();
         }
     }
     
     /**
      * Returns REPOSITORY_TYPE, or -1 when no row exists or the query fails. It uses local
      * statement and result set objects, so callers such as getValidCFIDsAndPath can use it
      * without disturbing the shared stmt and rSet.
      */
     public int GetBackupRepositoryType(int repoId) {

         System.out.println("GetBackupRepositoryType:::Java:::");
         int repoType = -1;
         try
         {
             String query = "select REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             preparedStatement.setInt(1, repoId);
             ResultSet resultSet = preparedStatement.executeQuery();
             if(resultSet.next())
             {
            	 repoType = resultSet.getInt("REPOSITORY_TYPE");
                 
                 System.out.println("RepoId:::"+repoId+":::RepoType:::"+repoType);
             }
             resultSet.close();
             preparedStatement.close();
         }
         catch(SQLException e)
         {
        	String error = "Error while fetching REPOSITORY_TYPE from repoId:"+repoId+":error:"+e.getMessage();
        	log4j.error(error);
             e.printStackTrace();
         }
         return repoType;
     }
     
     /**
      * Returns REPOSITORY_BACKUP_PATH for the repository, or an empty string when no row exists or
      * the query fails. Like GetBackupRepositoryType, it leaves the shared fields alone.
      */
     public String GetRepoBackupPath(int repoId)
     {
         System.out.println("GetRepoBackupPath:::Java:::");
         String repoPath = "";
         
         try
         {
             String query = "SELECT REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS where REPOSITORY_ID = ?";
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             preparedStatement.setInt(1, repoId);
             ResultSet resultSet = preparedStatement.executeQuery();
             if(resultSet.next())
             {
            	 repoPath = resultSet.getString("REPOSITORY_BACKUP_PATH");
                
                 System.out.println("RepoId:::"+repoId+":::RepoPath:::"+repoPath);
             }
             resultSet.close();
             preparedStatement.close();
         }
         catch(SQLException e)
         {
             log4j.error("Error while fetching repository backup path :repoID:"+repoId+":error:"+e.getMessage());
             e.printStackTrace();
         }
         return repoPath;
     }
    
     /**
      * Prefixes a chunk's relative path with the part of the repository backup path before
      * "sgstorage". For example, D:\sgstorage\r1 gives the prefix D:\ and the result D:\ followed
      * by the relative path.
      */
     public String ConstructActualRepoPath(int repoId, String relativeFilePath)
     {
         System.out.println("ConstructActualRepoPath::Java::");
    	 String actualFilePath = "";
         String rotatedRepoDrive = "";
         try
         {
             // An empty relative path is returned unchanged without a database lookup.
             if(relativeFilePath.isEmpty())
             {
            	 return relativeFilePath;
             }
         	 
        	 String backupRepoPath = GetRepoBackupPath(repoId);
        	 
        	//Getting drive name from repository backup path 
             int index = backupRepoPath.indexOf("sgstorage", 0);
             // When the backup path does not contain "sgstorage", actualFilePath stays empty, so
             // the method returns "" for any non-empty relative path.
             if (index != -1)
             {
            	 rotatedRepoDrive = backupRepoPath.substring(0, index);
            	 actualFilePath = rotatedRepoDrive+relativeFilePath;
             }
             
             // When the prefix starts and ends with "/" and is not just "/", the result is rebuilt
             // as prefix + "/" + relative path.
             if(rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/"))
             {
            	 if(rotatedRepoDrive.compareTo("/")!= 0)
            	 {
            		 rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
            		 actualFilePath = rotatedRepoDrive+"/"+relativeFilePath;
            	 }            	 
             }
            
            System.out.println("backupRepoPath::::"+backupRepoPath+"::rotatedRepoDrive::"+rotatedRepoDrive);
            System.out.println("relativeFilePath::::"+relativeFilePath+"::actualFilePath::"+actualFilePath);
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         return actualFilePath;
     }
     
     /**
      * Returns the IDs of full backups whose directories exist on the local file system under the
      * current repository's backup path. It is used to limit rotated-repository block queries to
      * the volume now attached, and any exception yields the IDs collected so far.
      */
     public ArrayList<Integer> GetFullBackupsUnderCurrentRotatedRepoVolume()
     {
    	 System.out.println("GetFullBackupsUnderCurrentRotatedRepoVolume:::Java::");
    	 ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
    	 
    	 try
    	 {
    		 // The global repository ID and the drive prefix computed below feed only the log
    		 // lines; the existence check uses backupRepoPath itself.
    		 int rotatedRepoID = GetGlobalRepoID(repoID);
    		 
    		 String backupRepoPath = GetRepoBackupPath(repoID);
    		 GetRepoBackupPath(rotatedRepoID);
    		 
        	 String rotatedRepoDrive = "";
        	//Getting drive name from repository backup path 
             int index = backupRepoPath.indexOf("sgstorage", 0);
             if (index != -1)
             {
            	 rotatedRepoDrive = backupRepoPath.substring(0, index);
             }
             
             if(rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/"))
             {
            	 if(rotatedRepoDrive.compareTo("/")!= 0)
            	 {
            		 rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
            	 }            	 
             }
    		 
    		 System.out.println("RepoID:::"+repoID+"::backupRepoPath::"+backupRepoPath);
    		 System.out.println("RotatedRepoID:::"+rotatedRepoID+"::RotatedRepoDrive::"+rotatedRepoDrive);
        	 
    		 //Fetching backup name and client name
    		 String clientName="",backupName="";
    		 // Without a group mapping, client and backup names stay empty and the shard lookup
    		 // then matches only rows with empty names.
    		 TreeMap<String, String> backupClientMap = GetBackupAndClientNameUsingRepoID(repoID);
    		 if(backupClientMap.size()>0)
    		 {    			 
    			 backupName=backupClientMap.firstKey();
    			 clientName=backupClientMap.get(backupName);
    			 
    			 System.out.println("clientName:::"+clientName+"::backupName::"+backupName);
    		 }
	    	 
        	 TreeMap<Integer, String> fullBackupIDAndDirNames = GetFullBackupIDAndDirNames(clientName, backupName);
        	 
        	 for (Map.Entry<Integer, String> entry : fullBackupIDAndDirNames.entrySet()) 
		     {
		    	int fullBackupID = entry.getKey();
		 		String fullBackupDirName = entry.getValue();
				// For example, backup path /r/sgstorage, client c1, backup b1 and directory full_2
				// give /r/sgstorage/1/c1/b1/full_2/.
				String fullBackupLocation = backupRepoPath+"/1/"+clientName+"/"+backupName+"/"+fullBackupDirName+"/";
		 	    File fullBackupDir = new File(fullBackupLocation);
		 	    boolean isFullBkpDirExists = fullBackupDir.exists();
		 	    if(isFullBkpDirExists)
		 	    {
		 	    	fullBackupIDs.add(fullBackupID);
		 	    }
		 	     
		 	    System.out.println("FullBackupLocation:::"+fullBackupLocation+"::isFullBkpDirExists::"+isFullBkpDirExists);
		 		 
		     }
        	 
    	 }
    	 catch(Exception e)
    	 {
    		 e.printStackTrace();
    	 }
    	 
    	 return fullBackupIDs;
     }
     
     /**
      * Returns GLOBAL_REPO_ID for the repository, or -1 when no row exists or the query fails.
      */
     public int GetGlobalRepoID(int repoId)
     {
    	 System.out.println("GetGlobalRepoID:::Java:::");
         int globalRepoID = -1;
    	 try
         {
             String query = "select GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             preparedStatement.setInt(1, repoId);
             ResultSet resultSet = preparedStatement.executeQuery();
             if(resultSet.next())
             {
            	 globalRepoID = resultSet.getInt("GLOBAL_REPO_ID");
             }
             resultSet.close();
             preparedStatement.close();
             
             System.out.println("RepoId:::"+repoId+":::GlobalRepoID:::"+globalRepoID);
         }
         catch(SQLException e)
         {
             e.printStackTrace();
         }
    	 
    	 return globalRepoID;
     }
     
     /**
      * Lists every VOLUME_GUID registered for the rotated repository, in the order the database
      * returns them. It returns an empty list on failure.
      */
     public ArrayList<String> GetGUIDForVolumesUnderRotatedRepository(int rotatedRepoID)
     {
    	 System.out.println("GetGUIDForVolumesUnderRotatedRepository:::Java:::");
         ArrayList<String> rotRepoVolGuids = new ArrayList<String>(); 
         try
         {
             String query = "select VOLUME_GUID from ROTATED_REPOSITORY_VOLUME_DETAILS where REPOSITORY_ID = ?";
             PreparedStatement preparedStatement = conn.prepareStatement(query);
           //rotatedRepoID is the repoID for the Rotated repository
             preparedStatement.setInt(1, rotatedRepoID);
             ResultSet resultSet = preparedStatement.executeQuery();
             while(resultSet.next())
             {
            	 String volGuid = resultSet.getString("VOLUME_GUID");
            	 System.out.println("VolumeGUID:::"+volGuid);
            	 rotRepoVolGuids.add(volGuid);
             }
             resultSet.close();
             preparedStatement.close();
         }
         catch(SQLException e)
         {
             e.printStackTrace();
         }
    	 
    	 return rotRepoVolGuids;
     }
     
     /**
      * Returns full backup IDs mapped to directory names for one client and backup from the shard
      * database, sorted by ID. Any exception yields the entries read so far.
      */
     public TreeMap<Integer, String> GetFullBackupIDAndDirNames(String clientName, String backupName)
     {
    	 System.out.println("GetFullBackupIDAndDirNames::Java::");
    	 TreeMap<Integer, String> fullBackupIDAndDirNames = new TreeMap<Integer, String>();
        
    	 try
         {
    		 String query = "SELECT  FULL_BACKUP_ID, DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
             String conditionQuery = " WHERE CLIENT_NAME= ? AND BACKUP_NAME=?";
             query +=conditionQuery;
             
             PreparedStatement preparedStatement = shardDBConn.prepareStatement(query);
             preparedStatement.setString(1, clientName);
             preparedStatement.setString(2, backupName);
             stmt = preparedStatement;
             ResultSet resultSet = preparedStatement.executeQuery();
             while(resultSet.next())
             {
            	 int fullBackupID = resultSet.getInt("FULL_BACKUP_ID");
            	 String dirName = resultSet.getString("DIRECTORY_NAME");
            	 fullBackupIDAndDirNames.put(fullBackupID, dirName);
            	 
            	 System.out.println("FullBackupID:::"+fullBackupID+":::dirName:::"+dirName);
             }
             resultSet.close(); 
         }
         catch(Exception e){
             e.printStackTrace();
         }    	
    	 
    	 return fullBackupIDAndDirNames;
     }
     
     /**
      * Collects chunk IDs that need pruning: first distinct chunks with ISDEL=1 in BLOCK_SEEK_POS,
      * then chunks listed in MERGED_CHUNK_DETAILS that are not already present. For a rotated
      * repository both queries are limited to full backups on the current volume. Failures are
      * rethrown as RuntimeException.
      */
     public ArrayList<Integer> GetDistinctDeletedCFIDs()
     {

		 ArrayList<Integer> chunkFileList = new ArrayList<Integer>();
    	 boolean noDeletedBlocksFound = true;

		 String query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1";

		 try
		 {
			 int repoType = GetBackupRepositoryType(repoID);
			 
			 StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
			 
			 if(repoType == 2) //Rotated Repository
			 {				 
				 ArrayList<Integer> fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
				 
				//Making fullbackup IDs as comma separated string - eg:- 1,2,3,..
				 
				 for (int i = 0; i < fullBackupIDs.size(); i++) 
		         {
		        	 if(fullBkpIdsInCurDrive.length() > 0)
		        	 {
		        		 fullBkpIdsInCurDrive.append(",");
		        		 fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
		        	 }
		        	 else
		        	 {
		        		 fullBkpIdsInCurDrive.append(Integer.toString(fullBackupIDs.get(i)));
		        	 }
		         }
				 
				 log4j.info("fullBkpIdsInCurrentDrive:::"+fullBkpIdsInCurDrive);
				 
				 // With no full backup on this volume, the empty list is returned before either
				 // query runs.
				 if(fullBkpIdsInCurDrive.length() == 0)
				 {
					 return chunkFileList;  //No full backup on this volume, so nothing here to prune
				 }
				 
				//Modifying query to include only fullbackup ids present in this repository.
				query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1 and FBID in ("+fullBkpIdsInCurDrive.toString()+")";
			 }
			 
			 log4j.info("GetDistinctDeletedCFIDs :"+query);
			 stmt = subShardDBConn.createStatement();

			 rSet = stmt.executeQuery(query);

			 while(rSet.next())
			 {
				 Integer cFID = rSet.getInt("CFID");
				 chunkFileList.add(cFID);
			 }

			 // When the first query found nothing, duplicate checks are skipped in the second
			 // loop; the DISTINCT already keeps the second query's IDs unique.
			 if(chunkFileList.size() > 0)
			 {
				 noDeletedBlocksFound = false;
			 }

			 if (rSet != null)
			 {
				 rSet.close();
				 rSet = null;
			 }
			 if (stmt != null)
			 {
				 stmt.close();
				 stmt = null;
			 }

			 // The FULL_BACKUP_ID filter is added only when the ID list is non-empty. That happens
			 // only for rotated repositories, since other repositories never fill the list.
			 query = "select DISTINCT(CHUNK_FILE_ID) from MERGED_CHUNK_DETAILS";
			 if (fullBkpIdsInCurDrive.length() > 0){
			    query = query + " where FULL_BACKUP_ID in ("+fullBkpIdsInCurDrive.toString()+")";
			 }

			 try
			 {
				stmt = subShardDBConn.createStatement();
				rSet = stmt.executeQuery(query);

				while(rSet.next())
				{
					Integer cFID = rSet.getInt("CHUNK_FILE_ID");
					log4j.info("cFID from DB having deleted blocks:"+cFID);
					if(noDeletedBlocksFound)
					{
						chunkFileList.add(cFID);
					}
					else
					{
						//Skip chunk files already listed from BLOCK_SEEK_POS
						if(!chunkFileList.contains(cFID))
						{
							chunkFileList.add(cFID);
						}
					}
				}

				if (rSet != null)
				{
					rSet.close();
					rSet = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}

			 }
			 catch(SQLException e)
			 {
				 String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:"+repoID+":Error:"+e.getMessage();
				 log4j.info(error);
				 e.printStackTrace();
				 throw new RuntimeException(error);
			 }
		 }
		 catch(SQLException e)
		 {
			 String error = "Error occurred while fetching all chunk files having deleted blocks:"+repoID+":Error:"+e.getMessage();
			 log4j.info(error);
			 e.printStackTrace();
			 throw new RuntimeException(error);
		 }

		 return chunkFileList;
	 }

	 /**
	  * Returns chunks whose STATUS is between 1 and 5 inclusive, meaning chunks whose vacuum
	  * started but did not reach status 6 or return to 0. It returns an empty set on a logged
	  * failure.
	  */
	 public Set<Integer> GetVacuumInterruptedCFIDs()
     {
        Set<Integer> interruptedCFIDs = new HashSet<Integer>();
        interruptedCFIDs.clear();

        try
        {
            String Query = "SELECT CHUNK_FILE_ID from CHUNK_STAT_INFO WHERE STATUS > 0 and STATUS < 6";
            
            stmt = shardDBConn.createStatement();
            rSet = stmt.executeQuery(Query);

            while(rSet.next())
            {
                interruptedCFIDs.add(rSet.getInt("CHUNK_FILE_ID"));
            }
           
            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }
            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }   
        }
        catch (SQLException ex)
        {
        	log4j.error("Error while fetching vacuum interrupted chunk files:error:"+ex.getMessage());
            ex.printStackTrace();
        }
        
        return interruptedCFIDs;
     }
     
     /**
      * Picks the block table from the chunk file name. Checks run in order, so a name containing
      * ".sgcf" always maps to BLOCK_SEEK_POS, and any name without ".sgcf" or ".fbm" maps to
      * BACKUP_DIRECTORIES_CHUNK_DETAILS.
      */
     public String GetCorrespondingCollection(String chunkName)
     {
    	 String tableName = "";
    	 if(chunkName.contains(".sgcf"))
    	 {
    		 tableName = "BLOCK_SEEK_POS";
    	 }
    	 else if(chunkName.contains(".fbm"))
    	 {
    		 tableName = "FULL_BACKUP_CHUNK_DETAILS";
    	 }
    	 else
    	 {
    		 tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
    	 }
    	 return tableName;
     }
     
     /**
      * Adds the ISDEL=1 row count of the chunk's table to the DELETED_BLOCK_COUNT sum stored in
      * MERGED_CHUNK_DETAILS. Either query failing raises RuntimeException.
      */
     public long GetDeletedBlockCount(String chunkName, Integer cFID)
     {
    	 Integer delBlockCount = 0;

    	 String tableName = GetCorrespondingCollection(chunkName);
    	 String query = "select count(1) as delBlockCount from "+tableName+" where CFID="+cFID+" and ISDEL=1";
    	 
    	 try
    	 {
    		 // The == comparison matches because GetCorrespondingCollection returns the same
    		 // string literal, and Java interns literals, so only BLOCK_SEEK_POS uses the
    		 // sub-level connection.
    		 if(tableName == "BLOCK_SEEK_POS")
    		 {
		    	stmt = subShardDBConn.createStatement();
    		 }
    		 else
    		 {
    			stmt = shardDBConn.createStatement();
    		 }
			
    		 
    		 rSet = stmt.executeQuery(query);
		     
			 if(rSet.next())
			 {				
				 delBlockCount = rSet.getInt("delBlockCount");
			 }
			
			 if (rSet != null)
			 {
			    rSet.close();
		        rSet = null;
			 }
			 if (stmt != null)
			 {
		        stmt.close();
		        stmt = null;
			 }

			 log4j.info("Deleted block count from BLOCK_SEEK_POS :"+delBlockCount);

			 // The merged table is always read on the sub-level connection, whatever table the
			 // first count used.
			 query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID="+cFID;

			 try
    		 {
				stmt = subShardDBConn.createStatement();
		    	rSet = stmt.executeQuery(query);

		    	if(rSet.next())
				{
					Integer deletedBlocks = 0;

					try
		            {
						deletedBlocks = rSet.getInt("delBlocks");
		            }
		            catch (java.lang.ClassCastException e)
		            {
						String error = "Error while getting deleted block count from resultset :"+e.getMessage();
						log4j.error(error);
		            	throw new RuntimeException(error);
		            }

		    		log4j.info("cFID:"+cFID+":Deleted count from MERGED_CHUNK_DETAILS table:"+deletedBlocks);
		    		// With no merged rows, SUM is NULL and getInt gives 0. For example, 5 deleted
		    		// rows plus a merged sum of 3 returns 8.
		    		delBlockCount += deletedBlocks;
				}

		    	if (rSet != null)
				{
					rSet.close();
					rSet = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
    		 }
    		 catch(SQLException e)
    		 {
				String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:"+repoID+"CFID:"+cFID+":Error:"+e.getMessage();
				log4j.info(error);
		        e.printStackTrace();
				throw new RuntimeException(error);
    		 }
    	 }
    	 catch(SQLException e)
    	 {
    		String error = "Error occurred while fetching deleted block count for CFID:"+cFID+":Error:"+e.getMessage();
       		log4j.info(error);
            e.printStackTrace();
    		throw new RuntimeException(error);
    	 }
    	 return delBlockCount;
     }
     
     /**
      * Counts every row of the chunk's table, then adds the merged deleted-block sum, so blocks
      * already merged away still count toward the total. For example, 10 rows plus 3 merged gives
      * 13.
      */
     public long GetTotalBlockCount(String chunkName, Integer cFID)
     {

    	 Integer totBlockCount = 0;

    	 String tableName = GetCorrespondingCollection(chunkName);
    	 String query = "select count(1) as totBlockCount from "+tableName+" where CFID="+cFID;
    	 
    	 try
    	 {
    		 if(tableName == "BLOCK_SEEK_POS")
    		 {
		    	stmt = subShardDBConn.createStatement();
    		 }
    		 else
    		 {
    			stmt = shardDBConn.createStatement();
    		 }
			
    		 
    		 rSet = stmt.executeQuery(query);
		     
			 if(rSet.next())
			 {				
				 totBlockCount = rSet.getInt("totBlockCount");
			 }
			
			 if (rSet != null)
			 {
			    rSet.close();
		        rSet = null;
			 }
			 if (stmt != null)
			 {
		        stmt.close();
		        stmt = null;
			 }

			 log4j.info("cFID:"+cFID+":Total block count from BLOCK_SEEK_POS table:"+totBlockCount);

			 query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID="+cFID;

			 try
    		 {
				stmt = subShardDBConn.createStatement();
		    	rSet = stmt.executeQuery(query);

		    	if(rSet.next())
				{
					Integer deletedBlocks = 0;

					try
		            {
						deletedBlocks = rSet.getInt("delBlocks");
		            }
		            catch (java.lang.ClassCastException e)
		            {
						String error = "Error while getting deleted block count from resultset cFID:"+cFID+":"+e.getMessage();
						log4j.error(error);
		            	throw new RuntimeException(error);
		            }

		    		log4j.info("cFID:"+cFID+":Deleted count from MERGED_CHUNK_DETAILS table:"+deletedBlocks);
		    		totBlockCount += deletedBlocks;
				}

		    	if (rSet != null)
				{
					rSet.close();
					rSet = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
    		 }
    		 catch(SQLException e)
    		 {
				String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:CFID:"+cFID+":"+repoID+":Error:"+e.getMessage();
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
    		throw new RuntimeException(error);
    	 }
    	 return totBlockCount;
     }
     
     /**
      * Returns DB_TYPE for the backup and client from BACKUP_LEVEL_DBTYPE. When no row exists or
      * the query fails, the result is 1.
      */
     public int GetCloudConnection (String backupName, String clientName)
     {
         
    	 int db_type=1;
    	 try{
             String query = "SELECT DB_TYPE from BACKUP_LEVEL_DBTYPE where BACKUP_NAME=? AND CLIENT_NAME=?";
             PreparedStatement preparedStatement = conn.prepareStatement(query);
             preparedStatement.setString(1, backupName);
             preparedStatement.setString(2, clientName);
             stmt = preparedStatement;
             rSet = preparedStatement.executeQuery();
             if(rSet.next())
             {
            	db_type=rSet.getInt("DB_TYPE");	 	 
             }
             
             if (rSet != null)
             {
                 rSet.close();
                 rSet = null;
             }
             if (stmt != null)
             {
                 stmt.close();
                 stmt = null;
             }
    	 }catch(SQLException ex)
		 {
			 ex.printStackTrace();
		 }
        System.out.println("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::"+clientName+":::backupname:::"+backupName+":::Dbtype :::"+db_type);
        log4j.info("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::"+clientName+":::backupname:::"+backupName+":::Dbtype :::"+db_type);
    	return db_type;
     }

	 /**
	  * Deletes the queue rows for one local file name and returns how many were removed. After an
	  * SQL error, if CheckAndUpdateConnection finds conn closed and reconnects, the method retries
	  * itself recursively; otherwise it returns 0.
	  */
	 public int DeleteFromCloudFileMaster (String localFileName)
	{
		int retVal=0;
		String query = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME=?";
		try
		{
			 PreparedStatement preparedStatement = conn.prepareStatement(query);
			 preparedStatement.setString(1, localFileName);
			 stmt = preparedStatement;
	         retVal = preparedStatement.executeUpdate ();
			 if(stmt != null)
			 {
				 stmt.close();
				 stmt = null;
			 }
		}
		catch(SQLException e) 
		{
			System.out.println("Error while executing delete query of Cloud upload file master");
			e.printStackTrace();
			log4j.error("Error while executing delete query of Cloud upload file master::"+e.getErrorCode()+"::"+e.getMessage());
			log4j.error(e.getStackTrace());
			boolean isConnReEstablished = CheckAndUpdateConnection();
			if(isConnReEstablished)
			{
				retVal = DeleteFromCloudFileMaster(localFileName);
			}
		}
		return retVal;
	}

	/**
	 * Fetches up to 1000 queue rows for a global repository in ascending ID order, then marks
	 * waiting rows up to the last fetched ID as queued. id is a paging cursor that returns only
	 * rows after it, and status adds a second accepted upload status besides waiting.
	 */
	public ArrayDeque<UploadDetails> GetDetailsFromCloudFileMaster(
		int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int id, int status)
	{
		ArrayDeque<UploadDetails> uploadDetailsArray = new ArrayDeque<UploadDetails>();
		int index = 1;
		boolean isCluster = false;
		PreparedStatement preparedStatement = null;
		String query = "SELECT * FROM CLOUD_UPLOAD_FILE_MASTER WHERE (UPLOAD_STATUS=?";
		// Waiting has ordinal 0, so status 0 would only repeat the first condition and the OR is
		// omitted.
		if(status != 0)
			query += " OR UPLOAD_STATUS=?";
		query += ") AND GLOBAL_REPO_ID=?";
		
		// The cluster filter applies only when clustering is on and both IDs are set; with a -1
		// ID, rows from every cluster are returned.
		if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
		{
			query += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster = true;
		}
		if(id > 0)
		{
			query += " AND ID>?";
		}
		query += " ORDER BY ID ASC LIMIT 1000";

		try
		{
			// Parameters are bound in the same order their clauses were appended. For example,
			// status 5, clustering on and id 200 bind 0, 5, the global repository ID, the cluster
			// ID, the sub-domain ID and 200.
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());

			if(status != 0)
				preparedStatement.setInt(index++, status);
			
			preparedStatement.setInt(index++,  globalRepoID);
			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}
			if(id > 0)
			{
				preparedStatement.setInt(index++, id);
			}
			rSet = preparedStatement.executeQuery();
		}
		catch(SQLException e)
		{
			System.out.println("Error while executing get query of Cloud upload file master::"+e.getMessage()+"::query::"+query);
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::"+e.getMessage()+"::query::"+query);
			log4j.error(e.getStackTrace());
		}

		try 
		{
			// A failed query leaves rSet as it was before, so this null check is the only guard
			// before reading rows.
			if (rSet != null) 
			{
				while (rSet.next()) 
				{
					UploadDetails uploadDetails = new UploadDetails();
					uploadDetails.localFileName = rSet.getString("LOCAL_FILE_NAME");
					uploadDetails.s3FileKey = rSet.getString("CLOUD_FILE_KEY");
					uploadDetails.keepLocal = rSet.getInt("KEEP_LOCAL");
					uploadDetails.uploadType = rSet.getInt("UPLOAD_TYPE");
					uploadDetails.clusterID = rSet.getInt("CLUSTER_ID");
					uploadDetails.subDomainID = rSet.getInt("SUB_DOMAIN_ID");
					uploadDetails.sgGroupID = rSet.getInt("SG_GROUP_ID");
					uploadDetails.ID = rSet.getInt("ID");
					
					uploadDetailsArray.add(uploadDetails);
				}

				rSet.close();
				rSet = null;
			}

			if(preparedStatement != null)
			{
				preparedStatement.close();
		        preparedStatement=null;
			} 
			
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+e.getMessage());
        }
        catch(Throwable th) {
            th.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+th.getMessage());
        }
        
        // The follow-up update uses ID <= lastIDVal and waiting status, so waiting rows of the
        // same repository and cluster at or below that ID are also queued, including rows with a
        // lower ID than the cursor.
        if(!uploadDetailsArray.isEmpty())
        {
        	int lastIDVal = uploadDetailsArray.getLast().ID;
        	log4j.info("UploadDetailsArray is not empty.So, updating the upload status for globalRepoID::"+ globalRepoID +"::lastIDVal:"+lastIDVal);

        	int numberOFRowsUpdated = UpdateUploadStatusForQueuedChunkFiles(
        		isClusterEnabled, clusterID, subDomainID, globalRepoID, lastIDVal);

        	log4j.info("NumberOFRowsUpdated with uploadStatus:1::"+numberOFRowsUpdated);
        }
        return uploadDetailsArray;
	}

	/**
	 * Returns the backup path of every repository that has an object-storage config, with its last
	 * path segment removed. For example, /data/repos/r1 becomes /data/repos.
	 */
	public ArrayList<String> GetConfiguredStorageRepoPaths () {

		ArrayList<String> repoPathsList = new ArrayList<String>();
		String query = "select a.REPOSITORY_BACKUP_PATH from public.SG_REPOSITORY_PATH_DETAILS as a, public.SG_CHUNK_REPOSITORY_DETAILS as b, public.OBJECT_STORAGE_REPO_CONFIG as c where a.REPOSITORY_ID = b.REPOSITORY_ID and b.REPOSITORY_ID=c.GLOBAL_REPO_ID";
		
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery (query);
		}
		catch (SQLException e) {

			System.out.println("Error while executing select query of SG_REPOSITORY_PATH_DETAILS");
			log4j.info("Error while executing select query of SG_REPOSITORY_PATH_DETAILS::"+query+"::ErrorMessage:"+e.getMessage());
			e.printStackTrace();
		}
		
		try {
			while (rSet.next()) {

				String repoPath = rSet.getString("REPOSITORY_BACKUP_PATH");
				log4j.info("The paths available in repo Path::"+repoPath);
				
				// Each stored path must contain "/". Otherwise lastIndexOf gives -1 and substring
				// throws StringIndexOutOfBoundsException, which neither catch block handles.
				int pos = repoPath.lastIndexOf("/");
				repoPath = repoPath.substring(0, pos);
				repoPathsList.add(repoPath);

				log4j.info("repo Path inside List::"+repoPath);
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
		catch(SQLException e) {
			log4j.error("Error while fetching details from resultSet in GetConfiguredStorageRepoPaths::"+e.getMessage());
			e.printStackTrace();
		}
		
		return repoPathsList;
	}

	/**
	 * Returns the ID of the first cluster with the given name and CLUSTER_NATURE 1, or -1 when
	 * none matches or the query fails.
	 */
	public int GetClusterID (String clusterName) {

		int clusterID = -1;
		String getClusterIDFromClusterNameQuery = "SELECT CLUSTER_ID FROM STOREGRID_CLUSTERS WHERE CLUSTER_NAME=? AND CLUSTER_NATURE=1";
		
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(getClusterIDFromClusterNameQuery);
			preparedStatement.setString(1, clusterName);
			stmt = preparedStatement;
			rSet = preparedStatement.executeQuery ();
			
			while (rSet.next()) {
				clusterID = rSet.getInt("CLUSTER_ID");
				log4j.info("Cluster id received::"+clusterID+": for clusterName::"+clusterName);
				break;
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} 
		catch (SQLException ex) {
			
			System.out.println("Error while executing getClusterIDFromClusterNameQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getClusterIDFromClusterNameQuery::"+ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return clusterID;
	}

	/**
	 * Returns the sub-domain of the given system within the cluster, taken from the first joined
	 * row, or -1. clusterID is written into the query text while storeGridID is bound as a
	 * parameter.
	 */
	public int GetSubDomainID(int clusterID, String storeGridID) {

		int subDomainID = -1;
		String getSubDomainIDQuery = "select * from STOREGRID_CLUSTER_SYSTEMS as a, CLUSTER_SUB_DOMAINS as b where ";
		getSubDomainIDQuery += "a.CLUSTER_ID=b.CLUSTER_ID and a.SUB_DOMAIN_ID=b.SUB_DOMAIN_ID";
		getSubDomainIDQuery += " and a.CLUSTER_ID="+clusterID+" and a.STOREGRID_ID=?";
		
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(getSubDomainIDQuery);
			preparedStatement.setString(1, storeGridID);
			stmt = preparedStatement;
			rSet = preparedStatement.executeQuery ();

			while (rSet.next()) {
				subDomainID = rSet.getInt("SUB_DOMAIN_ID");
				log4j.info("SubDomain id received::"+subDomainID+":"+" for clusterID::"+clusterID);
				break;
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
		catch (SQLException ex) {

			System.out.println("Error while executing getSubDomainIDQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getSubDomainIDQuery::"+ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return subDomainID;
	}

	/**
	 * Reads the first OBJECT_STORAGE_REPO_CONFIG row for the global repository into a
	 * CloudCredentials, then loads its access and secret keys through GetCredentialDetails. When
	 * there is no row, the defaults are returned.
	 */
	public CloudCredentials GetCloudCredentials(int globalRepoID){

		CloudCredentials cloudCred = new CloudCredentials();
		String getCloudCredentialsQuery = "select * from OBJECT_STORAGE_REPO_CONFIG where global_repo_id="+globalRepoID;
		
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery (getCloudCredentialsQuery);

			while (rSet.next()) {
				
				int credID = rSet.getInt("UNIQUE_CRED_ID");
				//Populating credential details class which will be used to get accessKey and secretKey 
				Credentials cred = new Credentials();
				cred.credUniqID = credID;
				cloudCred.bucketName = rSet.getString("BUCKET_NAME");
				cloudCred.endPoint = rSet.getString("END_POINT");
				cloudCred.region = rSet.getString("REGION");

				// Only 0 turns SSL off; any other stored value keeps the default of true.
				int useSSLVal = rSet.getInt("USE_SSL");
				if(useSSLVal == 0)
				{
					cloudCred.useSSL = false;
				}

				if(cloudCred.endPoint.startsWith("https://"))
				{
					String https = "https://";
					int lenOfHttps = https.length();
					int pos = cloudCred.endPoint.indexOf(https);
					log4j.info("Pos of https://:"+pos);
					cloudCred.endPoint = cloudCred.endPoint.substring(pos+lenOfHttps, cloudCred.endPoint.length());
				}
				else if(cloudCred.endPoint.startsWith("http://"))
				{
					String http = "http://";
					int lenOfHttp = http.length();
					int pos = cloudCred.endPoint.indexOf(http);
					log4j.info("Pos of https://:"+pos);
					cloudCred.endPoint = cloudCred.endPoint.substring(pos+lenOfHttp, cloudCred.endPoint.length());
				}
				// GetCredentialDetails replaces and closes the shared stmt and rSet, so the loop
				// must stop right after it with break; calling rSet.next() again would read a
				// closed or null result set.
				GetCredentialDetails(cred);
				//Setting accessKey and secretKey
				cloudCred.accessKey = cred.accessKey;
				cloudCred.secretKey = cred.secretKey;
				break;
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
		catch (SQLException ex) {

			System.out.println("Error while executing getCloudCredentialsQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getCloudCredentialsQuery::"+ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return cloudCred;
	}

	/**
	 * Maps each object-storage global repository ID to its REPOSITORY_TYPE. The HashMap has no
	 * defined order. After an SQL error the method reconnects when conn is closed and, if that
	 * succeeds, retries itself.
	 */
	public Map<Integer, Integer> GetGlobalRepoIDAssociatedWithS3Accounts() {
		Map<Integer, Integer> globalRepoIdAndRepoType = new HashMap<Integer, Integer>();
		String getGlobalRepoIDQuery = "select REPOSITORY_ID, REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS as A, OBJECT_STORAGE_REPO_CONFIG as B where A.REPOSITORY_ID=B.GLOBAL_REPO_ID;";
		
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery (getGlobalRepoIDQuery);

			while (rSet.next()) {
				int globalRepoID = rSet.getInt("REPOSITORY_ID");
				int repoType = rSet.getInt("REPOSITORY_TYPE");
				globalRepoIdAndRepoType.put (globalRepoID, repoType);
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
		catch (SQLException ex) {

			System.out.println("Error while executing getGlobalRepoIDQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getGlobalRepoIDQuery::"+ex.getMessage());
			log4j.error(ex.getStackTrace());
			
			boolean isConnReEstablished = CheckAndUpdateConnection();
			if(isConnReEstablished)
			{
				globalRepoIdAndRepoType = GetGlobalRepoIDAssociatedWithS3Accounts();
			}
		}

		return globalRepoIdAndRepoType;
	}

	/**
	 * Same lookup as GetGlobalRepoID, but through the shared statement fields; it returns -1 when
	 * no row exists or the query fails.
	 */
	public int GetGlobalRepoIDFromRepoID (int repoID) {

		int globalRepoID = -1;
		String getGlobalRepoIDFromRepoIDQuery = "SELECT GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID="+repoID;
		
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery (getGlobalRepoIDFromRepoIDQuery);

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
		}
		catch (SQLException ex) {
			System.out.println("Error while executing getGlobalRepoIDQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getGlobalRepoIDQuery::"+ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return globalRepoID;
	}

	/**
	 * Fills cred with the Base64-decoded AGENT_USERNAME and the decrypted AGENT_PASSWORD from the
	 * first matching CREDENTIAL_MANAGER row. When no row matches, cred keeps its previous keys.
	 */
	public void GetCredentialDetails(Credentials cred) {

		EncryptionAPI encryptAPI = new EncryptionAPI();
		// The EncryptionAPI instance must be initialised before decrypt is called below.
		encryptAPI.Initialize("ENCRYPTION_KEY_PLACEHOLDER");
		String getCredentialQuery = "SELECT * FROM CREDENTIAL_MANAGER WHERE CRED_UNIQ_ID="+cred.credUniqID;
		
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery (getCredentialQuery);

			while (rSet.next()) {
				int sizeOfInt = 4;
				cred.accessKey = new String(Base64.decode(rSet.getString("AGENT_USERNAME")));
				byte[] passWordBuffer = rSet.getBytes("AGENT_PASSWORD");
				//passWordBuffer = 4-byte little-endian password length followed by the encrypted password

				int encryptedTextLength = 0;
				byte[] length = new byte[4];
				int lengthOfEncryptedPassword = 0;

				// The first four bytes hold the plain password length in little-endian order. For
				// example, bytes 0A 00 00 00 give 10.
				System.arraycopy(passWordBuffer, 0, length, 0, sizeOfInt);

				lengthOfEncryptedPassword = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();

				// Everything after the four-byte prefix is the encrypted text. A buffer shorter
				// than four bytes makes the arraycopy above throw, and that exception is not
				// caught here.
				encryptedTextLength = passWordBuffer.length - sizeOfInt;

				byte[] encryptedPassword = new byte[encryptedTextLength];

				System.arraycopy(passWordBuffer, 4, encryptedPassword, 0, encryptedTextLength);

				cred.secretKey = encryptAPI.decrypt (encryptedPassword);

				// The decrypted text is cut to the stored length. For example, length 10 keeps the
				// first 10 characters. A stored length larger than the decrypted text makes
				// substring throw StringIndexOutOfBoundsException.
				cred.secretKey = cred.secretKey.substring(0, lengthOfEncryptedPassword);

				break;
			}
			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
		} 
		catch (SQLException ex) {
			System.out.println("Error while executing getCredentialQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getCredentialQuery::"+ex.getMessage());
			log4j.error(ex.getStackTrace());
		}
	}
	/////// ################## Helper Function for VMware---S3 Functionality HelperMethod .... Starts..

	/**
	 * 
	 * @param clientName - Client Name
	 * @param backupName - Backup Name
	 * @return Sub Level names of the backup
	 */
	public ArrayList<String> GetSubLevelNamesOfBackup(String clientName, String backupName) {
		
		// Returns every non-empty SUB_LEVEL_NAME registered for the client and backup. It uses a
		// local result set that shadows the shared rSet field.
		ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
		
		try{			
			String query = "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME!=''"; 
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1,clientName);
			preparedStatement.setString(2,backupName);
			ResultSet rSet = preparedStatement.executeQuery();
			
			while(rSet.next())
			{
				String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
				bkpSubLevelNames.add(subLevelStr);
			}
			

		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		return bkpSubLevelNames;
	}
	
	
	/**
	 * Gets Sub-Level names of VM's present under the sub-level
	 * @param clientName - Client Name
	 * @param backupName - Backup Name
	 * @param a_strSubLevelName - Sub-Level name prefix
	 * @return VM's present under the sub-level. Ex: VM-10238  VM-10322
	 * Forming like this, if we give sub-level as SG as input, it will go with that. SG-%
	 */
	public ArrayList<String> GetSubLevelNamesOfVM(String clientName, String backupName, String a_strSubLevelName) {
			
		// Returns sub-level names starting with the given prefix. For example, prefix VM-102
		// matches VM-10238 and VM-102.
		ArrayList<String> bkpSubLevelNames = new ArrayList<String>();
		
		try{			
			String query = "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME LIKE ?"; 
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1,clientName);
			preparedStatement.setString(2,backupName);
			// The prefix goes into LIKE unescaped, so any % or _ inside it also acts as a
			// wildcard.
			preparedStatement.setString(3,a_strSubLevelName+"%");
			ResultSet rSet = preparedStatement.executeQuery();
			
			while(rSet.next())
			{
				String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
				bkpSubLevelNames.add(subLevelStr);
			}
			 
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		return bkpSubLevelNames;
	}

	/**
	 * Gets Sub-Level names of VM's present under the sub-level for EndPoints only
	 * @param clientName - Client Name
	 * @param backupName - Backup Name
	 * @param a_strSubLevelName - host UUID used to look up the host id
	 * @return VM's present under the sub-level. Ex: VM-10238  VM-10322
	 */
	public ArrayList<String> GetSubLevelNamesOfVMForEndPoints(String clientName, String backupName, String a_strSubLevelName) {
			
		// Resolves HOST_UUID to HOST_ID, then returns the sub-level names starting with "VM-"
		// followed by that ID. If several rows match, the last HOST_ID wins, and no match returns
		// an empty list.
		ArrayList<String> l_aBkpSubLevelNames = new ArrayList<String>();
		String l_strBkpSubLevelName = "";
		
		try{			
			String query = "SELECT HOST_ID AS HOST_ID FROM DATA_SRC_MACHINES WHERE HOST_UUID=?"; 
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1,a_strSubLevelName);
			ResultSet rSet = preparedStatement.executeQuery();
			
			while(rSet.next())
			{
				l_strBkpSubLevelName = rSet.getString("HOST_ID");				 
			}
			if(l_strBkpSubLevelName.length() > 0)
			{
				// For example, HOST_ID 102 gives the prefix VM-102, which also matches VM-1023
				// through the prefix search.
				l_strBkpSubLevelName = "VM-"+l_strBkpSubLevelName;
				l_aBkpSubLevelNames = GetSubLevelNamesOfVM(clientName, backupName, l_strBkpSubLevelName);
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		return l_aBkpSubLevelNames;
	}
			
	/////// ################## Helper Function for VMware---S3 Functionality HelperMethod .... Ended..
	
	public int GetDiskLevelDBStorageStatus(int repoID) {
    
    	// Returns DISK_LEVEL_DB_STORAGE for the repository, or 0 when no row exists or the query
    	// fails.
    	int toRet = 0;
    	try
        {
            String Query = "SELECT DISK_LEVEL_DB_STORAGE from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID="+repoID;
            
            stmt = conn.createStatement();
            rSet = stmt.executeQuery(Query);
            
            if(rSet.next())
            {
            	toRet = rSet.getInt("DISK_LEVEL_DB_STORAGE");
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    	
    	return toRet;
    }
	
	/**
	 * Returns REPOSITORY_NAME for the ID, or an empty string when no row exists or the query
	 * fails.
	 */
	public String GetObjectRepositoryName(int globalRepoId) {

		String repoName = "";
		try
		{
			String query = "select REPOSITORY_NAME from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, globalRepoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if(resultSet.next())
			{
				repoName = resultSet.getString("REPOSITORY_NAME");
				System.out.println("RepoId:::"+globalRepoId+":::RepoType:::"+repoName);
			}
			resultSet.close();
			preparedStatement.close();
		}
		catch(SQLException e)
		{
			String error = "Error while fetching REPOSITORY_TYPE from repoId:"+globalRepoId+":error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return repoName;
	}
	
	/**
	 * Inserts one notification row and returns the driver's row count, 1 on success and 0 after a
	 * logged failure. The module column always receives the fixed string bound below.
	 */
	public int InsertIntoMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int isRead, int toShow)
	{
		int insertStatus = 0;
		String insertQueryForMenuNotification = "insert into MENU_NOTIFICATION(SG_GROUP_ID,MODULE,MESSAGE,CODE,TIME,IS_READ,TO_SHOW) values(?,?,?,?,?,?,?)";		
		try
		{
			PreparedStatement preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
			int index = 1;
			preparedStatement.setInt(index++ , sgGroupID);
			preparedStatement.setString(index++, "Vembu_BDR_Backup_Server_Virtual_Physical_Workloads");

			// Wrapping the content in a PostgreSQL PGobject of type json binds it as JSON rather
			// than text, so this insert relies on the PostgreSQL driver.
			PGobject jsonObject = new PGobject();
			jsonObject.setType("json");
			jsonObject.setValue(notificationContent);
			preparedStatement.setObject(index++ , jsonObject);
			
			preparedStatement.setInt(index++ , errorCode);
			// TIME is stored in whole seconds since the epoch. For example, 1,700,000,123,456 ms
			// becomes 1,700,000,123.
			long timeInSeconds = (System.currentTimeMillis()/1000);
			preparedStatement.setLong(index++ , timeInSeconds);
			preparedStatement.setInt(index++ , isRead);
			preparedStatement.setInt(index++ ,  toShow);
			
			insertStatus = preparedStatement.executeUpdate();

			if(preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement=null;
			}
		}
		catch(SQLException e)
		{
			log4j.error("Error while exeuting InsertIntoMenuNotifications query:"+e.getLocalizedMessage());
			e.printStackTrace();
		}

		return insertStatus;
	}
	
	/**
	 * Deletes notifications matching group, code and read flag only, and returns the number
	 * removed. Both the content argument and the message column play no part in the match.
	 */
	public int DeleteFromMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int isRead)
	{
		String errorCodeString = String.valueOf(errorCode);
		int updateStatus = 0;
		String insertQueryForMenuNotification = "delete from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=? and IS_READ=?";		
		try
		{
			PreparedStatement preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
			int index = 1;
			preparedStatement.setInt(index++ , sgGroupID);
			// The error code is bound as a string to match how CODE is compared by the other
			// notification queries.
			preparedStatement.setString(index++ , errorCodeString);
			preparedStatement.setInt(index++ , isRead);
			
			updateStatus = preparedStatement.executeUpdate();

			if(preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement=null;
			}
		}
		catch(SQLException e)
		{
			log4j.error("Error while exeuting DeleteFromMenuNotifications query:"+e.getLocalizedMessage());
			e.printStackTrace();
		}

		return updateStatus;
	}


	/**
	 * Reports whether a notification with this group and code exists and, if so, writes its
	 * IS_READ into isRead[0]. The caller must pass an array of at least one element, and isRead[0]
	 * is left unchanged when no row exists.
	 */
	public boolean IsEntryExistsinMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int[] isRead)
	{
		String errorCodeString = String.valueOf(errorCode);
		
				
		boolean isEntryExists = false;
		
		try
		{
			String existsCheckQuery = "select IS_READ from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=?";
			PreparedStatement preparedStatement = conn.prepareStatement(existsCheckQuery);
			int index = 1;
			preparedStatement.setInt(index++ , sgGroupID);
			preparedStatement.setString(index++ , errorCodeString);

			ResultSet resultSet = preparedStatement.executeQuery();
			
			if(resultSet.next())
			{
				isRead[0] = resultSet.getInt("IS_READ");
				isEntryExists = true;
				log4j.info("Entry already exists for the sg_group_id:"+sgGroupID+":errorCode:"+errorCode+":notificationCOntent:"+notificationContent);
			}
			
			resultSet.close();
			preparedStatement.close();
		}
		catch(SQLException e)
		{
			log4j.error("Error while exeuting IsEntryExistsinMenuNotifications query:"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		return isEntryExists;
	}
	/**
	 * This function checks if the connection is closed and re-intialize the connection again if needed
	 * @return true if the connection was re-initialized
	 */
	public boolean CheckAndUpdateConnection()
	{
		// Reconnects only when conn reports itself closed. Any failure, including a
		// RuntimeException from Initialize, is logged and yields false, so callers retry only
		// after a successful reconnect.
		boolean isConnectionReEstablished = false;
		boolean isClosed = false;
		try
		{
			isClosed = conn.isClosed();
			if(isClosed)
			{
				// Waits one second before reconnecting, giving a restarting database server a
				// moment.
				Thread.sleep(1000);
				log4j.info("The connection was closed.So, reinitializing the connection");
				// Passing "" makes Initialize fall back to the configured database name.
				Initialize("", -1);
				isConnectionReEstablished = true;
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
	 * Returns PARTNER_ID from the first PARTNER_INFO row, or an empty string when there is none or
	 * the query fails.
	 */
	public String GetPartnerID ()
	{
		String partnerID = "";
		
		try
		{
			String query = "select PARTNER_ID, PARTNER_PARENT_ID from PARTNER_INFO";		
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			ResultSet resultSet = preparedStatement.executeQuery();
			if(resultSet.next())
			{
				partnerID = resultSet.getString("PARTNER_ID");
			}
			resultSet.close();
			preparedStatement.close();
		}
		catch(SQLException e)
		{
			String error = "Error while fetching PARTNER_ID:error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return partnerID;
	}

	/**
	 * Returns PARTNER_CONFIG_ID for the partner, or 0 when no row exists or the query fails. The
	 * caller below turns that 0 into config 1.
	 */
	public int GetPartnerConfigID (String partnerID)
	{
		int partnerConfigID = 0;
		try
		{
			String query = "select PARTNER_CONFIG_ID from PARTNER_SCHEDULE_INFO where PARTNER_ID=?";		
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, partnerID);
			ResultSet resultSet = preparedStatement.executeQuery();
			if(resultSet.next())
			{
				partnerConfigID = resultSet.getInt("PARTNER_CONFIG_ID");
			}
			resultSet.close();
			preparedStatement.close();
		}
		catch(SQLException e)
		{
			String error = "Error while fetching PARTNER_CONFIG_ID:error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return partnerConfigID;
	}

	public PartnerProxyDetails GetPartnerProxyDetails(int partnerConfigID)
	{
		// Any ID of 0 or less, such as the 0 returned for an unknown partner, falls back to config
		// 1.
		if(partnerConfigID <= 0)
		{
			partnerConfigID = 1; //Default partner config ID
		}
		
		PartnerProxyDetails proxyDetails = new PartnerProxyDetails();
		proxyDetails.m_proxyConfigID = partnerConfigID;
		try
		{
			String query = "select * from PARTNER_PROXY_INFO where PARTNER_CONFIG_ID=?";		
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, partnerConfigID);
			ResultSet resultSet = preparedStatement.executeQuery();
			if(resultSet.next())
			{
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
		catch(SQLException e)
		{
			String error = "Error while fetching PROXY_DETAILS from PARTNER_CONFIG_ID:"+partnerConfigID+":error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return proxyDetails;
	}

	/**
	 * Chains the partner ID, its config ID and the proxy lookup. When the partner is unknown, this
	 * resolves to the proxy of config 1.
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
	 * True for the five object-storage codes 11 to 15 and false for every other value, including
	 * the -1 that GetBackupRepositoryType returns on failure.
	 */
	public boolean IsObjectStorageRepositoryBasedOnRepoType(int repoType) {

    	boolean isObjectRepo = false;
    	//i.e., AMAZON_S3_REPO or S3_COMPATIBLE_REPO	AZURE_BLOB_STORAGE_REPO GOOGLE_CLOUD_S3COMPATIBLE_REPO GOOGLE_CLOUD_NATIVE_REPO
    	if(repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() || 
    			repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() ||
    			repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue() ||
    			repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue() ||
    			repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue())
		{
			isObjectRepo = true;
		} 
		return isObjectRepo;
	}

	/**
	 * Puts every queued or failed upload back to waiting, ordinal 0, across all repositories. Rows
	 * that were already waiting also match, so they are counted in the returned number. The result
	 * is 0 after a printed failure.
	 */
	public int ResetUploadStatusOfCloudUploadFileMaster(){
		int numberOfRowsUpdated = 0;
		try {
			int index = 1;
			String updateStatusQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE UPLOAD_STATUS=? OR UPLOAD_STATUS=?";		
			PreparedStatement preparedStatement = conn.prepareStatement(updateStatusQuery);
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
			numberOfRowsUpdated = preparedStatement.executeUpdate();
			if(preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement=null;
			}
		} catch(SQLException ex) {
			ex.printStackTrace();
		}
		return numberOfRowsUpdated;
	}

	/**
	 * Moves waiting rows of the repository, and of the cluster and sub-domain when clustering is
	 * on, to queued. lastIDVal caps the update at that ID; a value of 0 or less queues every
	 * waiting row. Returns the count, or 0 after a logged failure.
	 */
	public int UpdateUploadStatusForQueuedChunkFiles(
		int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int lastIDVal)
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
		// For example, lastIDVal 1200 adds ID <= 1200, and its parameter is bound last, after the
		// optional cluster pair.
		if(lastIDVal > 0)
		{
			updateQuery += " AND ID <= ?";
		}

		try
		{
			PreparedStatement preparedStatement = conn.prepareStatement(updateQuery);
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++,  globalRepoID);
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
			
			if(preparedStatement != null)
			{
				preparedStatement.close();
		        preparedStatement=null;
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
	 * Sets a new status on one file's row, but only while that row is queued (ordinal 1) in the
	 * given repository. A file that is in any other state returns 0 rows changed.
	 */
	public int UpdateUploadStatusForChunkFiles(int globalRepoID, String fileName, int status) {

		int numberOfRowsUpdated = 0;
		int index = 1;
		boolean isCluster = false;
		String updateQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE LOCAL_FILE_NAME=? and UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(updateQuery);
			preparedStatement.setInt(index++,  status);
			preparedStatement.setString(index++, fileName);
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, globalRepoID);
			
			numberOfRowsUpdated = preparedStatement.executeUpdate();

			if(preparedStatement != null) {

				preparedStatement.close();
		        	preparedStatement=null;

			} 
		}
		catch(SQLException e) {

			System.out.println("Error while executing update upload status:"+status+": of fileName::"+fileName+"::in Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update upload status:"+status+": of fileName::"+fileName+"::in Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}

		return numberOfRowsUpdated;
	}

	/**
	 * Returns up to 1000 local file names having the given upload status in the repository, in
	 * ascending ID order. The cluster filter follows the same rule as
	 * GetDetailsFromCloudFileMaster, and a failed query returns what the shared rSet yields,
	 * usually an empty list.
	 */
	public ArrayDeque<String> GetListOfChunksFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int status) {

		ArrayDeque<String> deleteFileList=new ArrayDeque<String>();
		int index = 1;
		boolean isCluster = false;
		PreparedStatement preparedStatement = null;
		String query = "SELECT LOCAL_FILE_NAME FROM CLOUD_UPLOAD_FILE_MASTER WHERE UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";

		if (isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1) {
			query += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster = true;
		}
		query += " ORDER BY ID ASC LIMIT 1000";

		try {
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(index++, status);
			preparedStatement.setInt(index++,  globalRepoID);
			if(isCluster) {

				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}
			rSet = preparedStatement.executeQuery();
		}
		catch(SQLException e) {
			System.out.println("Error while executing get query of Cloud upload file master::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}

		try {
			
			if (rSet != null) {
				
				while (rSet.next()) {
					String localFileName = rSet.getString("LOCAL_FILE_NAME");
					deleteFileList.add(localFileName);
				}

				rSet.close();
				rSet = null;
			}

			if(preparedStatement != null) {
				preparedStatement.close();
		        preparedStatement=null;
			} 
			
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+e.getMessage());
        }
        catch(Throwable th) {
            th.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"+th.getMessage());
        }

		return deleteFileList;
	}


	/**
	 * Reports whether any queue row has this cloud key in the repository. It returns false when
	 * the count is 0 and also after a logged failure.
	 */
	public boolean IsFileExistsInCloudFileMaster(String cloudFileKey, int globalRepoID){

		boolean existsStatus = false;
		int index = 1;
		boolean isCluster = false;
		PreparedStatement preparedStatement = null;
		String query = "SELECT COUNT(*) FROM CLOUD_UPLOAD_FILE_MASTER WHERE CLOUD_FILE_KEY=? AND GLOBAL_REPO_ID=?";		
		
		try {
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(index++, cloudFileKey);
			preparedStatement.setInt(index++,  globalRepoID);

			rSet = preparedStatement.executeQuery();
		}
		catch(SQLException e) {

			System.out.println("Error while executing exists query of Cloud upload file master::"+cloudFileKey+"::"+e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::"+cloudFileKey+"::"+e.getMessage());
			log4j.error(e.getStackTrace());
		}
		try {
			if (rSet != null) {

				if (rSet.next()) {

					int count = 0;
					count = rSet.getInt(1);

					// COUNT(*) always returns one row, so existence depends only on the count
					// being above 0, and duplicates count the same as a single row.
					if (count > 0) {
						existsStatus = true;
					}
				}

				rSet.close();
	        	rSet = null;
			}

			if (preparedStatement != null) {
				preparedStatement.close();
		        preparedStatement=null;
			}
		} catch (SQLException e) {

            e.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in IsFileExistsInCloudFileMaster::"+cloudFileKey+"::"+e.getMessage());
        } catch(Throwable th) {
            th.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in IsFileExistsInCloudFileMaster::"+cloudFileKey+"::"+th.getMessage());
        }
		return existsStatus;
	}
}
