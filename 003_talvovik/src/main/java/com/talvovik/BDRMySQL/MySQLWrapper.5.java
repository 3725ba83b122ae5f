package com.talvovik.BDRMySQL;

import com.talvovik.EncryptionAPI.EncryptionAPI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.postgresql.util.Base64;
import org.postgresql.util.PGobject;

public class MySQLWrapper {

  Logger log4j;

  Connection conn = null;
  Statement stmt = null;
  ResultSet rSet = null;

  public class Credentials {
    public int credUniqID;
    public String accessKey;
    public String secretKey;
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
      accessKey = "";
      secretKey = "";
      bucketName = "";
      endPoint = "";
      region = "";
      useSSL = true;
      storageAccessTierType = STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
      m_iEndPointAccessMethod = 1;
      m_isImmutabilityEnabled = false;
      m_immutabilityPeriodConfigured = 0;
      m_objectLockMode = 0;
    }
  }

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

  public CloudCredentials GetCloudCredentials(int globalRepoID) {
    CloudCredentials cloudCred = new CloudCredentials();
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
  
}
