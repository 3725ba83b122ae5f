/*
 * Command-line entry point that runs a vacuum for one repository. It can instead run a full-backup
 * comparison between the database and S3. StartVac works in two phases, each with its own
 * VacuumLogger: a database check decides whether to skip, and then a VacuumThread is set up and
 * DoVacuum runs. The log4j field is replaced in each phase and is also read by LogError.
 * StartVacForEachFile runs only the second phase, for a single chunk file.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class StartVacuumProcess 
{
	/**
	 * Holds whichever phase logger was created last; it is null until the first InitializeLogger
	 * returns.
	 */
	Logger log4j;
	
	public static final int MYSQL_AND_MONGO = 1;
	public static final int POSTGRESQL = 2;
	
	/**
	 * Set through SetIsVacuumUtil before StartVac; when true the skip check never returns early.
	 */
	public boolean m_isVacuumUtil = false;
	
	/**
	 * args[0] is either the literal CompareFullBackupDbAndS3 or a repo ID; args[1] goes through
	 * Boolean.parseBoolean, so anything but "true" (any case) is false. Missing or non-numeric
	 * arguments throw and are only printed.
	 */
	public static void main(String[] args) throws IOException
	{
		try
		{
			 StartVacuumProcess startVacuumProcess = new StartVacuumProcess();
			 if(args[0].equals("CompareFullBackupDbAndS3")) {
				 startVacuumProcess.CompareFullBackups();
				 return;
			 }
			 
				startVacuumProcess.StartVac(Integer.parseInt(args[0]),"","",Boolean.parseBoolean(args[1]));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			System.out.println("$$$ Error in running vacuum :" + t.getMessage());
		}
	}
	
	public void StartVac(int repoID, String a_strSubLevelName, String a_strVMSubLevelName, boolean a_isVembuPro)
	{
		// Uses 32010 as the default database port.
		StartVac(repoID, a_strSubLevelName, 32010, a_strVMSubLevelName ,a_isVembuPro);
	}
	
	public void StartVac(int repoID, String a_strSubLevelName, int port, String a_strVMSubLevelName,boolean a_isVembuPro)
	{
		VacuumLogger tempVacuumLogger = null;
		
		// Decide whether the vacuum is skipped; if this check fails, the vacuum still runs
		try 
		{
			tempVacuumLogger = new VacuumLogger();
			tempVacuumLogger.InitializeLogger(repoID, port);
			log4j = tempVacuumLogger.GetLoggerObject();	
						
			MySQLWrapper mySQL = new MySQLWrapper();
			mySQL.SetRepoID(repoID);
			mySQL.SetLoggerObject(log4j);
			mySQL.Initialize("", -1);
			int backupGroupID = mySQL.GetBackupGroupID(repoID);
			boolean isOwnStorage = mySQL.IsOwnStorageRepo(backupGroupID);
			boolean isImmutabilityEnabled = mySQL.IsImmutableStorageConfiguredForBackupGroupID(backupGroupID);
			mySQL.Finalize();
			
			log4j.info("Is the vaccum process got triggerred manually from the vacuumutil::"+m_isVacuumUtil);
			System.out.println("Is the vaccum process got triggerred manually from the vacuumutil::"+m_isVacuumUtil);	
			// Skips only when all four hold. Example: not manual, flag true, own storage false,
			// immutability false returns here, and the finally block still closes the check
			// logger. If any one differs, the vacuum goes on.
			if(!m_isVacuumUtil && a_isVembuPro && !isOwnStorage && !isImmutabilityEnabled) {
				log4j.info("Vacuum process got skipped for the backup::"+backupGroupID+"::repoID::"+repoID+"::isOwnStorage::"+isOwnStorage);
				System.out.println("Vacuum process got skipped for the backup::"+backupGroupID+"::repoID::"+repoID+"::isOwnStorage::"+isOwnStorage);
				return;
			}	
		}
		catch(Throwable t)
		{
			// If InitializeLogger itself threw, log4j is still null and LogError writes to the
			// console instead.
			LogError("$$$ Exeception thrown while checking ImmutabilityEnabledStatus for RepoID : " + repoID + ":Message:" + t.getMessage(), t);
		}
		finally
		{
			if(tempVacuumLogger != null)
			{
				// This removes Repo_<id> before the second phase registers a logger under the same
				// name again.
				tempVacuumLogger.CloseAppender();
			}
		}
		
		VacuumLogger vacuumLogger = null;
		try
		{
			Date date = new Date(); 
			int repID = repoID;
			
			vacuumLogger = new VacuumLogger();
			vacuumLogger.InitializeLogger(repoID, port);
			log4j = vacuumLogger.GetLoggerObject();
			
			System.out.println("=====================Before Starting Vacuum Thread==============================");
			VacuumThread vacThread = new VacuumThread();
			// Repo IDs below 1, e.g. 0 or -3, reach VacuumThread as 1, while log messages and the
			// logger name keep the original value.
			if (repID<1) 
			{
				repID=1;
			}
			vacThread.Initialize(repID, a_strSubLevelName, log4j, a_strVMSubLevelName);
			// Called after Initialize and before DoVacuum, so the thread has its settings when the
			// vacuum starts.
			vacThread.ParseXMLGetDBNameAndMinDelPer();
			
			log4j.info("==========================================================================");
			System.out.println("Vacuum Session Start Time =" + new Timestamp(date.getTime())+":port:"+port);
			log4j.info("<START> Vacuum Session Started for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName+"::a_strVMSubLevelName::"+a_strVMSubLevelName);
			
			vacThread.DoVacuum();
			
			Date date2 = new Date(); 
			log4j.info("<END> Vacuum Session Ended for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			System.out.println("Vacuum Session End Time =" + new Timestamp(date2.getTime())); 
			System.out.println("@@@@@@@@@@@@@@Vacuum Completed@@@@@@@@@@@@@@@@@@@@@");
		}
		catch(Throwable t)
		{
			LogError("$$$ Exeception thrown while running vacuum for RepoID : " + repoID + ":Message:" + t.getMessage(), t);
		}
		finally
		{
			if(vacuumLogger != null)
			{
				vacuumLogger.CloseAppender();
			}
			
			System.out.println("@@@@@End of Vacuum process in finally block@@@@@ ");
		}		
	}
	
	// Logs a failure of the vacuum; when the logger could not be made, to the console
	void LogError(String message, Throwable t)
	{
		if(log4j != null)
		{
			log4j.error(message);
			// Concatenation logs only t.toString(), the class name and message, not the stack
			// frames.
			log4j.error("$$$StackTraceof the ERROR: " + t);
		}
		else
		{
			t.printStackTrace();
			System.out.println(message);
		}
	}

	/**
	 * Runs with repo ID 0 and port 32010, so names are looked up for repo 0 and the thread gets 0
	 * with no clamping. There is no try block, so an exception goes straight to main.
	 */
	public void CompareFullBackups()
	{
		VacuumLogger vacuumLogger = new VacuumLogger();
		vacuumLogger.InitializeLogger(0, 32010);
		log4j = vacuumLogger.GetLoggerObject();	
		
		VacuumThread vacThread = new VacuumThread();
		vacThread.Initialize(0, "", log4j, "");
		vacThread.ParseXmlForS3DbCheck();
		vacThread.CheckFullBackupCount();
		vacuumLogger.CloseAppender();
	}

	public void SetIsVacuumUtil(boolean isvacuumutil)
	{
		m_isVacuumUtil = isvacuumutil;
	}
	

	/**
	 * Same flow as the second phase of StartVac, with no skip check. DoVacuumForEachFile receives
	 * the unclamped repoID, while Initialize gets the clamped one.
	 */
	public void StartVacForEachFile(int repoID, int chunkFileId, String chunkName, int backupGroupID,
			String clientName, String backupName, int pluginType, long expirationTimeToSet,
			String a_strSubLevelName, int port, String a_strVMSubLevelName)
	{
		VacuumLogger vacuumLogger = null;
		try 
		{
			Date date = new Date(); 
			int repID = repoID;
			
			vacuumLogger = new VacuumLogger();
			vacuumLogger.InitializeLogger(repoID, port);
			log4j = vacuumLogger.GetLoggerObject();
			
			System.out.println("=====================Before Starting Vacuum Thread==============================");
			VacuumThread vacThread = new VacuumThread();
			if (repID<1) 
			{
				repID=1;
			}
			vacThread.Initialize(repID, a_strSubLevelName, log4j, a_strVMSubLevelName);
			vacThread.ParseXMLGetDBNameAndMinDelPer();
			
			log4j.info("==========================================================================");
			System.out.println("Vacuum Session Start Time =" + new Timestamp(date.getTime())+":port:"+port);
			log4j.info("<START> Vacuum Session Started for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			
			vacThread.DoVacuumForEachFile(repoID, chunkFileId, chunkName, backupGroupID, clientName,backupName,pluginType,expirationTimeToSet);
				
			Date date2 = new Date(); 
			log4j.info("<END> Vacuum Session Ended for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			System.out.println("Vacuum Session End Time =" + new Timestamp(date2.getTime())); 
			System.out.println("@@@@@@@@@@@@@@Vacuum Completed@@@@@@@@@@@@@@@@@@@@@");
			
		}
		catch(Throwable t)
		{
			LogError("$$$ Exeception thrown while running vacuum for RepoID : " + repoID + ":Message:" + t.getMessage(), t);
		}
		finally
		{
			if(vacuumLogger != null)
			{
				vacuumLogger.CloseAppender();
			}
			System.out.println("@@@@@End of Vacuum process in finally block@@@@@ ");
		}
	}
}
