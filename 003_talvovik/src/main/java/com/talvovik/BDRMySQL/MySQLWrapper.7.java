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

import org.apache.logging.log4j.Logger;

public class MySQLWrapper {
Connection conn = null;
Connection shardDBConn;
Connection subShardDBConn;

Statement stmt = null;
ResultSet rSet = null;

int repoID;
int dbType;

Logger log4j;


public enum UPLOAD_STATUS {
    WAITING_TO_BE_QUEUED_FOR_UPLOAD,
    QUEUED_FOR_UPLOAD,
    UPLOADED_SUCCESSFULLY,
    DELETED_FROM_LOCAL_CACHE,
    DELETION_FROM_LOCAL_CACHE_FAILED,
    UPLOAD_FAILED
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


}
