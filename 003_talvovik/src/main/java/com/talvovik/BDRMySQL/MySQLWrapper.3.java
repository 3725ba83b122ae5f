package com.talvovik.BDRMySQL;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class MySQLWrapper {
	Connection conn = null;
	Connection shardDBConn;
	Connection subShardDBConn;
	Statement  stmt = null;
	ResultSet   rSet   = null;
	int repoID;
	int dbType;
	//Log4j Logger
	Logger log4j;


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
			if (rSet.next()) {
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

	public Map<Integer, Map<Integer, Double>> GetBlockCountsAndCFID() {
		Map<Integer, Map<Integer, Double>> chunkFileDetails = new TreeMap<Integer, Map<Integer, Double>>();
		chunkFileDetails.clear();
		String query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 group by cFID order by delBlocks desc";
		try {
			int repoType = GetBackupRepositoryType(repoID);
			ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
			fullBackupIDs.clear();
			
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
					try {
						deletedBlocks = rSet.getDouble("delBlocks");
					} catch (java.lang.ClassCastException e) {
						Integer delBlocks = rSet.getInt("delBlocks");
						deletedBlocks = (double) delBlocks;
					}
					Map<Integer, Double> blockDetails = new TreeMap<Integer, Double>();
					blockDetails.clear();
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
			stmt = subShardDBConn.prepareStatement(delQuery);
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
			if (stmt != null) {
				stmt.close();
				stmt = null;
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
			ex.printStackTrace();
		}
	}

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
	public ArrayList<Integer> GetFullBackupsUnderCurrentRotatedRepoVolume(){
		System.out.println("GetFullBackupsUnderCurrentRotatedRepoVolume:::Java::");
		ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>(); 
		try{
			//Get the global repo id from the current repo id
			int rotatedRepoID  = GetGlobalRepoID(repoID);
			String backupRepoPath = GetRepoBackupPath(repoID);
			GetRepoBackupPath(rotatedRepoID);
			String rotatedRepoDrive = "";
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


}
