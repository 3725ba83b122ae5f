package com.talvovik.BDRMySQL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class MySQLWrapper {
    Connection conn = null;
    Connection shardDBConn;
    Connection subShardDBConn;
    Statement stmt = null;
    ResultSet rSet = null;
    int repoID;

    Logger log4j;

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

    public enum UPLOAD_STATUS {
        WAITING_TO_BE_QUEUED_FOR_UPLOAD, // Uploading has not yet started
        QUEUED_FOR_UPLOAD, // Uploading is in progress
        UPLOADED_SUCCESSFULLY, // Completed Uploading, and local copy is being kept locally
        DELETED_FROM_LOCAL_CACHE, // Completed and local copy has been deleted
        DELETION_FROM_LOCAL_CACHE_FAILED, // Completed and local copy is yet to be deleted
        UPLOAD_FAILED // Uploading Failed
    }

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
                query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1 and FBID in (";
                fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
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
    public long GetDeletedBlockCount(String chunkName, Integer cFID) {

        Integer delBlockCount = 0;
        String tableName = this.GetCorrespondingCollection(chunkName);
        String query = "select count(1) as delBlockCount from " + tableName + " where CFID=? and ISDEL=1";
        try {
            PreparedStatement stmt = null;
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

    public long GetTotalBlockCount(String chunkName, Integer cFID) {

        Integer totBlockCount = 0;
        String tableName = this.GetCorrespondingCollection(chunkName);
        String query = "select count(1) as totBlockCount from " + tableName + " where ISDEL>=0 and CFID=?";
        try {
            PreparedStatement stmt = null;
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
            int numberOFRowsUpdated = UpdateUploadStatusForQueuedChunkFiles(isClusterEnabled, clusterID, subDomainID, globalRepoID, lastIDVal, isImmutabilityEnabled);
            log4j.info("NumberOFRowsUpdated with uploadStatus:1::"+numberOFRowsUpdated);

        }
        return uploadDetailsArray;
    }

    /* Gets the parent directories of the repository backup paths configured for object storage repositories */
    public ArrayList<String> GetConfiguredStorageRepoPaths()
    {
        ArrayList<String> repoPathsList = new ArrayList<>();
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

}
