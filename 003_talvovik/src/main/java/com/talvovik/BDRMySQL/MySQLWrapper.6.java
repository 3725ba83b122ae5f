package com.talvovik.BDRMySQL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class MySQLWrapper {
	Connection conn = null;
	Connection shardDBConn;
	Connection subShardDBConn;
	Statement stmt = null;
	ResultSet rSet = null;
	int repoID;
	Logger log4j;
	
	public class PartnerProxyDetails
    {
		public boolean m_isProxyAvailable=false;
        public int m_proxyConfigID=-1;
        public String m_proxyName="";
        public int m_proxyPort=-1;
        public int m_proxyType=-1;
        public String m_proxyUserName="";
        public String m_proxyPassword="";
        public boolean m_isProxyUpdated=false;
    }
	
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
	    	return repotype; 
	    }
	}
	
	public static enum UPLOAD_STATUS {
		WAITING_TO_BE_QUEUED_FOR_UPLOAD, QUEUED_FOR_UPLOAD, UPLOADED_SUCCESSFULLY, DELETED_FROM_LOCAL_CACHE, DELETION_FROM_LOCAL_CACHE_FAILED, UPLOAD_FAILED
	}
	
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
	
	public PartnerProxyDetails GetPartnerProxyDetails()
	{
		PartnerProxyDetails proxyDetails = new PartnerProxyDetails();
		String partnerID = GetPartnerID();
		int partnerConfigID = GetPartnerConfigID(partnerID);
		proxyDetails = GetPartnerProxyDetails(partnerConfigID);
		return proxyDetails;
	}
	
	public boolean IsObjectStorageRepositoryBasedOnRepoType(int repoType)
	{
		boolean isObjectRepo = false;

		if(repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue() || repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue())
		{
			isObjectRepo = true;
		}
		return isObjectRepo;
	}
	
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
	
}
