/*
 * Gives callers a log4j2 logger per log file. GetLoggerObject caches one SGLogger per
 * logDir/logName pair. A new SGLogger wraps a FileLogger with a unique name, and
 * InitializeAllLogger builds the file path from the configured LogPath and hands the FileLogger
 * the LoggerConfig that GetLoggerConfig creates or reuses for that path. As a result, SGLoggers
 * made for the same path write through one appender and one configuration entry. The static
 * methods are synchronized on the class, which guards the map, the counter and the configuration
 * changes.
 */
package com.talvovik.SGLogger;

import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

public class SGLogger extends ExtendedLoggerWrapper
{
	static long maxLogFileSize = (long)20*1024*1024;
	static int maxLogFileCount = 5;

	/**
	 * Keyed by logDir + "/" + logName, so ("CloudOperations", "") is stored as "CloudOperations/".
	 */
	static Map<String, SGLogger> loggerMap = new HashMap<String, SGLogger>();
	static int loggerCount = 0;

	public SGLogger()
	{
		// The name only keeps FileLoggers apart; the file is chosen later by InitializeAllLogger,
		// which GetLoggerObject calls before caching.
		this("SGLogger_" + NextLoggerID());
	}

	SGLogger(String loggerKey)
	{
		super(new FileLogger((LoggerContext) LogManager.getContext(false), loggerKey), loggerKey, null);
	}

	// The logger an SGLogger writes through: its own, not kept by the logger context, and set to
	// the one logger configuration of its log file
	static class FileLogger extends Logger
	{
		FileLogger(LoggerContext ctx, String name)
		{
			super(ctx, name, null);
		}

		void SetLoggerConfig(LoggerConfig loggerConfig)
		{
			// PrivateConfig copies the current one with the new LoggerConfig, so level and
			// appenders now come from the file's configuration.
			privateConfig = new PrivateConfig(privateConfig, loggerConfig);
		}
	}

	static synchronized int NextLoggerID()
	{
		return ++loggerCount;
	}

	public static synchronized SGLogger GetLoggerObject(String logDir, String logName)
	{
		String loggerKey = logDir + "/" + logName;
		SGLogger logger = loggerMap.get(loggerKey);

		if(logger == null)
		{
			logger = new SGLogger();
			// Initialized before it is stored, so the map holds only loggers whose
			// InitializeAllLogger returned.
			logger.InitializeAllLogger(logDir, logName);
			loggerMap.put(loggerKey, logger);
		}
		return logger;
	}

	public void InitializeAllLogger(String logDir, String logName)
	{
		String logLoc = "";
		String logPath = new ConfigurationFileParser().parseAndGetSGConfiguration().logPath;

		if(!logPath.isEmpty())
		{
			logLoc = logPath + "/";
		}
		// Example: LogPath "D:/SG", logDir "CloudOperations" and logName "" give
		// "D:/SG/log/CloudOperations", written as that path plus ".log". With no LogPath, the path
		// is relative to the working directory.
		logLoc = logLoc + "log/" + logDir;

		if(!logName.isEmpty())
		{
			logLoc = logLoc + "/" + logName;
		}

		((FileLogger) logger).SetLoggerConfig(GetLoggerConfig(logLoc));
	}

	// One appender and one logger configuration for each log file, made when the file is first used
	static synchronized LoggerConfig GetLoggerConfig(String logLoc)
	{
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		// The configuration's logger map is keyed by path, so a second call for the same file
		// returns here and adds no appender.
		LoggerConfig loggerConfig = config.getLoggers().get(logLoc);

		if(loggerConfig != null)
		{
			return loggerConfig;
		}

		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n").build();

		Appender appender = RollingFileAppender.newBuilder().setConfiguration(config).setName(logLoc).setLayout(layout)
					.withFileName(logLoc + ".log")
					.withAppend(true)
					.withFilePattern(logLoc + "-%i.log.gz")
					.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxLogFileSize)))
					.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxLogFileCount)).build())
					.build();
		appender.start();
		config.addAppender(appender);

		AppenderRef ref = AppenderRef.createAppenderRef(logLoc, null, null);
		AppenderRef[] refs = new AppenderRef[] {ref};

		loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO).withLoggerName(logLoc).withIncludeLocation(String.valueOf(true)).withConfig(config).withRefs(refs).build();
		loggerConfig.addAppender(appender, null, null);

		// Registered under logLoc for the lookup above. No updateLoggers call follows, since
		// FileLoggers get this object through SetLoggerConfig.
		config.addLogger(logLoc, loggerConfig);
		return loggerConfig;
	}
}
