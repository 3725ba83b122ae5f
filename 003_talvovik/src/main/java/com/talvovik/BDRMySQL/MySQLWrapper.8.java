package com.talvovik.BDRMySQL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.postgresql.util.Base64;

public class MySQLWrapper {

	Connection conn = null;
	Connection shardDBConn;
	Connection subShardDBConn;
	Statement stmt = null;
	ResultSet rSet = null;
	Logger log4j;

	public class Credentials {
		public int credUniqID;
		public String  accessKey;
		public String  secretKey;
		
		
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
		public int m_azureAppId;
		public int m_objectLockMode;
		public int m_iEndPointAccessMethod;
		
		CloudCredentials() {
			accessKey ="";
			secretKey ="";
			bucketName ="";
			endPoint ="";
			region ="";
			useSSL = true;
			storageAccessTierType = STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			m_azureAppId = -1;
			m_iEndPointAccessMethod = 1;
			m_isImmutabilityEnabled = false;
			m_immutabilityPeriodConfigured = 0;
			m_objectLockMode = 0;
		}
	}
	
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
