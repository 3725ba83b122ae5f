/*
 * Builds a per-repository Log4j2 logger at runtime and tears it down again. InitializeLogger looks
 * up the client and backup names for a repo ID through MySQLWrapper and reads the log root from
 * conf/SGConfiguration.conf into the static confLogPath. It then builds the path
 * <root>/log/<client>/<backup>/Vacuum/Vacuum.log and registers a rolling appender and a logger
 * named Repo_<id> in the shared LoggerContext. GetLoggerObject hands that logger out, and
 * CloseAppender undoes the registration, so it must come after InitializeLogger.
 * GetLoggerUtilObject builds a separate fixed-name logger in the same way.
 */
package com.talvovik.VacuumLogger;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VacuumLogger 
{

	/**
	 * Rollover threshold: 20*1024*1024 = 20971520 bytes, computed in long and passed to
	 * SizeBasedTriggeringPolicy as a plain decimal string.
	 */
	static long maxVacFileSize = (long)20*1024*1024;
	/**
	 * Upper bound for DefaultRolloverStrategy, so the %i index in archive names runs up to 5.
	 */
	static int maxVacFileCount = 5;

	/**
	 * Static, so one value is shared by every instance; when empty, log paths are relative to the
	 * working directory.
	 */
	static String confLogPath = "";
	
	/**
	 * Stays null until InitializeLogger finishes; CloseAppender relies on that to do nothing.
	 */
	Logger log4j = null;
	
	/**
	 * Kept so CloseAppender can stop the same appender that InitializeLogger started.
	 */
	Appender appender;
    int repoID;  

    /**
     * Each call adds a new appender and logger to the global Log4j configuration, and
     * CloseAppender is the only undo. The database port is written to the static
     * MySQLWrapper.DBPort before Initialize, so it affects other users of that field too.
     */
    public void InitializeLogger(int repoID, int port)
	{
    	this.repoID = repoID;
    	
    	String clientName = "";
		String backupName = "";
		
    	MySQLWrapper mySQL = new MySQLWrapper();
 		MySQLWrapper.DBPort = port;
 		mySQL.Initialize("", 0);
 		TreeMap<String, String> backupAndClientMap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);
 		mySQL.Finalize();
 		
 		// The loop keeps only the last entry; a TreeMap iterates in key order, so with several
 		// rows the greatest backup name wins. An empty map leaves both names empty, and their
 		// directory levels are skipped below.
 		for(String key : backupAndClientMap.keySet()) 
 		{
 			backupName = key;
 			clientName = backupAndClientMap.get(key);
    	}
    	
	//	To create vacuum files inside unique directories 
		String logLoc = "";

		// TO FIND THE LOG PATH IN SGCONF FILE
		ParseSgConfAndGetLogPath();

		System.out.println("$$$ confLogPath " + confLogPath);

		// Example: root "/data/sg", client "c1", backup "b1" gives
		// /data/sg/log/c1/b1/Vacuum/Vacuum.log; with an empty root it is
		// log/c1/b1/Vacuum/Vacuum.log.
		if(!confLogPath.isEmpty())
		{
			logLoc = logLoc + confLogPath+"/";
		}

		System.out.println("$$$ logLoc " + logLoc);

		logLoc = logLoc + "log/";
		
		if(!clientName.isEmpty())
		{
			logLoc = logLoc + clientName;
			logLoc = logLoc + "/";
		}
		
		if(!backupName.isEmpty())
		{
			logLoc = logLoc + backupName;
			logLoc = logLoc + "/";
		}
		logLoc = logLoc + "Vacuum";
		logLoc = logLoc + "/";
		
		String vacuumLogFileName = logLoc + "Vacuum.log";
		// The .gz suffix makes rolled files gzip-compressed; %i is the rollover index.
		String truncatedLogFilePattern = logLoc + "Vacuum-%i.log.gz";
		// One logger name per repository, so CloseAppender can remove exactly this repo's logger.
		String loggerKey = "Repo_"+repoID;
		
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();

		// Pattern fields: date, thread id, level padded to five characters, message, then source
		// file and line.
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n").build();
		
		appender = RollingFileAppender.newBuilder().setConfiguration(config).setName("RollAppender").setLayout(layout)
					.withFileName(vacuumLogFileName)
					.withAppend(true)
					.withFilePattern(truncatedLogFilePattern)
					.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxVacFileSize)))
					.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxVacFileCount)).build())
					.build();
		
		if(appender == null)
		{
			System.out.println("Appender is Null");
		}
		
		appender.start();
		config.addAppender(appender);
		
		// The reference finds the appender by the name "RollAppender" given in the builder above.
		AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
		AppenderRef[] refs = new AppenderRef[] {ref};
		
		// Additivity is off, so events do not also reach the root logger's appenders; location
		// must be included or %F:%L in the layout print nothing useful.
		LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO).withLoggerName(loggerKey).withIncludeLocation(String.valueOf(true)).withConfig(config).withRefs(refs).build();
		loggerConfig.addAppender(appender, null, null);
		
		config.addLogger(loggerKey,loggerConfig);
		// Without updateLoggers, loggers obtained from the context keep their old configuration
		// and would not write to the new file.
		ctx.updateLoggers();
		
		log4j = LogManager.getLogger(loggerKey);
	}

	/**
	 * Reads the LogPath attribute of the first Log element, turns backslashes into slashes and
	 * drops one trailing slash, e.g. C:\sg\logs\ becomes C:/sg/logs. When there is no Log element
	 * or parsing throws, confLogPath keeps its previous value.
	 */
	public void ParseSgConfAndGetLogPath()
	{
		String LogPath = "";

		try 
		{
			// Relative path, resolved against the process working directory.
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External entities are turned off for both general and parameter entities, so the
			// parser does not fetch outside content.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			Element dbEle = (Element)doc.getElementsByTagName("StoreGrid").item(0);

			if(dbEle != null)
			{
				dbEle.getAttribute("ID");
			}

			dbEle = (Element)doc.getElementsByTagName("Log").item(0);

			if(dbEle != null)
			{
				LogPath = dbEle.getAttribute("LogPath");
				LogPath = LogPath.replace("\\", "/");

				if(LogPath.endsWith("/"))
				{
					LogPath = LogPath.substring(0, LogPath.length()-1);
				}
				SetConfLogPath(LogPath);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public Logger GetLoggerObject()
    {
		return log4j;
    }
    
    /**
     * Unlike the instance logger, this one ignores confLogPath and always writes
     * log/S3DBcompare.log under the working directory, with the same size and count limits.
     */
    public static Logger GetLoggerUtilObject()
    {
    	 String loggerKey = "S3DBcompareLog";
		 Logger log4j = LogManager.getLogger(loggerKey);
		 String logLoc = "";
		 logLoc = "log/S3DBcompare.log";
		 
		 LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		 Configuration config = ctx.getConfiguration();

		 PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n").build();
			
			Appender appender = RollingFileAppender.newBuilder().setConfiguration(config).setName("RollAppender").setLayout(layout)
				.withFileName(logLoc)
				.withAppend(true)
				.withFilePattern("log/S3DBcompare-%d{MM-dd-yy}.log.gz")
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxVacFileSize)))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxVacFileCount)).build())
				.build();      	
			
			if(appender == null)
			{
				System.out.println("Appender is Null");
			}
			appender.start();
			config.addAppender(appender);   	

			AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
			AppenderRef[] refs = new AppenderRef[] {ref};

			LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO)
					.withLoggerName(loggerKey).withIncludeLocation(String.valueOf(true))
					.withConfig(config).withRefs(refs).build();

			loggerConfig.addAppender(appender, null, null);        

			config.addLogger(loggerKey,loggerConfig);
			ctx.updateLoggers();       

			log4j = LogManager.getLogger(loggerKey);
			return log4j;
    }
    
    public static void SetConfLogPath(String LogPath)
    {
    	// Prints the value being replaced, not the new one.
    	System.out.println("$$$ Setting logLoc " + confLogPath);
    	
		confLogPath = LogPath;
    }

	/**
	 * The close message is logged while the appender is still running. The logger is then removed
	 * and loggers refreshed before the appender stops, so no event reaches a stopped appender.
	 */
	public void CloseAppender()
    {
		if(this.log4j == null)
			return;
		System.out.println("Closing Log appender :repoID :" + this.repoID);
		this.log4j.info("Closing Log appender :repoID :" + this.repoID);
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		config.removeLogger("Repo_"+this.repoID);
		ctx.updateLoggers();
		appender.stop();
		System.out.println("After Closing Log appender :repoID :" + this.repoID);
    }
}
