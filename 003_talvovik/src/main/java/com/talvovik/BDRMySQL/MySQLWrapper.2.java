package com.talvovik.BDRMySQL;

import com.talvovik.SecurityCheckUtil.SecurityCheckUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class MySQLWrapper {

    Connection conn = null;
    Connection shardDBConn;
    Connection subShardDBConn;
    Statement stmt = null;
    ResultSet rSet = null;
    String url;
    String mySQLDBName;
    int repoID;
    String subLevelName;
    int dbType;
    Logger log4j;
    public static int DBPort;
    Map<String, String> dsnMap;

    public void VacuumReport(int sCFID, int repoID, int sizeBefore, int sizeAfter, int sessionID, long vacStart, long vacEnd) {
        try {
            String commonCrit = " where SESSION_ID=? and REPOSITORY_ID=? and CHUNK_FILE_ID=?";
            String isExistQry = "select * from VACUUM_REPORT " + commonCrit;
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
    public int GETSessionID() {
        int sessionID = 1;
        try {
            String query = "SELECT MAX(SESSION_ID) from VACUUM_REPORT";
            PreparedStatement stmt = conn.prepareStatement(query);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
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
            sessionID = 1;
        }
        return sessionID;
    }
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

    public enum REPLICATION_STATUS {

        REPLICATION_DISABLED,
        REPLICATION_ENABLED,
        REPLICATION_PAUSED
    };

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

    public boolean IsChunkFileIdEligibleForVacuum(int repoID, int chunkFileId, int replEnabledStatus) {
        log4j.info("IsChunkFileIdEligibleForVacuum repoID::" + repoID + "::chunkFileId::" + chunkFileId + ":replEnabledStatus:" + replEnabledStatus);
        Boolean IsEligibleChunk = false;

        try {
            String query = "SELECT RFM.REPLICATION_STATUS FROM SG_CHUNK_FILE_MASTER AS CFM LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 WHERE CFM.LOCK_STATUS=2  AND CFM.VOLUME_ID=? AND CFM.CHUNK_FILE_ID=?";
            PreparedStatement stmt = null;
            stmt = shardDBConn.prepareStatement(query);

            int index = 1;
            stmt.setInt(index++, repoID);
            stmt.setInt(index++, chunkFileId);

            rSet = stmt.executeQuery();
            if (rSet.next()) {
                int chunkRepStatus = 0;
                chunkRepStatus = rSet.getInt("REPLICATION_STATUS");
                // Eligible chunk replication states depend on the repository's replication mode
                if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_ENABLED.ordinal()) {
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
                        if (repoType == 2) {
                            chunkFilePath = ConstructActualRepoPath(repoID, chunkFilePath);
                        }
                        boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkFilePath, repoID, log4j, l_strBackupRepoName);
                        boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkFilePath, log4j);
                        boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkFilePath, log4j);
                        if (repoPathCheck && extensionCheck && !splCharsCheck) {
                            cFIDnPath.put(cFID, chunkFilePath);
                        } else {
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
            System.out.println("Attempt of path traversal for chunk file:" + e.getMessage());
            log4j.error(" Attempt of path traversal for chunk file:" + e.getMessage());
        }

        System.out.println("cfids size::" + cFIDnPath.size());
        return cFIDnPath;
    }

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

    public void SetRepoID(int repoId) {
        this.repoID = repoId;
    }

    public void SetLoggerObject(Logger log4j) {
        this.log4j = log4j;
    }

    public void SetSubLevelName(String _sublevelName) {
        this.subLevelName = _sublevelName;
    }

    public void CreateShardDBConnection(boolean getSubLevelConn) {
        String shardDBName = "", hostName = "", userName = "", password = "", mainDBName = "", dsName = "";
        try {
            log4j.info("Getting connection to the shard database for repo :" + repoID);
            PreparedStatement getShardDBNameStmt = conn.prepareStatement("select GSD.DATABASE_NAME, SDC.HOST_NAME, SDC.DBCONNECT_USER_NAME, SDC.DBCONNECT_PASSWORD, SDC.DATASOURCE_NAME from GROUP_SHARD_DATABASES as GSD, SG_GROUP_REPOSITORY_DETAILS as SGRD, SG_GROUPS as SG1, SG_GROUPS as SG2, SHARD_DATASOURCE_CONFIG as SDC, DATABASE_SERVERS as DS where DS.DATABASE_SERVER_ID=GSD.DATASOURCE_ID and SDC.DATASOURCE_ID=GSD.DATASOURCE_ID and GSD.BACKUP_NAME = SG1.SG_GROUP_NAME and GSD.CLIENT_NAME = SG2.SG_GROUP_NAME and SG2.SG_GROUP_ID = SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID = SGRD.GROUP_ID and SGRD.REPOSITORY_ID = ? and GSD.SUB_LEVEL_NAME=?");
            getShardDBNameStmt.setInt(1, this.repoID);
            getShardDBNameStmt.setString(2, subLevelName);
            rSet = getShardDBNameStmt.executeQuery();

            while (rSet.next()) {
                shardDBName = rSet.getString("DATABASE_NAME");
                hostName = rSet.getString("HOST_NAME");
                userName = rSet.getString("DBCONNECT_USER_NAME");
                password = rSet.getString("DBCONNECT_PASSWORD");
                dsName = rSet.getString("DATASOURCE_NAME");
            }

            System.out.println("repoID:" + this.repoID + ": subLevelName:" + subLevelName + ": shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName + " :: dbType  :: " + dbType + ":" + getSubLevelConn);
            log4j.info("repoID:" + this.repoID + ": subLevelName:" + subLevelName + ": shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName + " :: dbType  :: " + dbType + ":" + getSubLevelConn);
            if (!shardDBName.isEmpty() && !hostName.isEmpty() && !userName.isEmpty() && !password.isEmpty()) {
                mainDBName = mySQLDBName;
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
                    if (!getSubLevelConn && shardDBConn == null) {
                        shardDBConn = DriverManager.getConnection(url, userName, password);
                    } else {
                        if (subShardDBConn == null) {
                            subShardDBConn = DriverManager.getConnection(url, userName, password);
                        }
                    }

                    // On PostgreSQL the shard database is a schema of the main database
                    if (dbType == 2) {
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
                    throw new RuntimeException(error);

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
}
