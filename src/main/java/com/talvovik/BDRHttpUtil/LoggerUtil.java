/*
 * Builds and returns a log4j2 logger that writes INFO and above only to log/BDRHttpUtil.log,
 * rolling it into gzip files when it passes maxLogFileSize. GetLogger adds a started rolling
 * appender and a matching logger configuration to the running configuration, refreshes the
 * loggers, then looks the logger up by name. Each call builds and adds them again under the same
 * names.
 */
package com.talvovik.BDRHttpUtil;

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

public class LoggerUtil {

	/**
	 * 20 * 1024 * 1024 = 20971520 bytes, with the long cast applied first; the value is passed to
	 * createPolicy as a plain byte count.
	 */
	static long maxLogFileSize = (long)20*1024*1024;
	/**
	 * Highest %i index the rollover strategy keeps, so at most five compressed files.
	 */
	static int maxLogFileCount = 5;

	public static Logger GetLogger()
	{
		String loggerKey = "BDRHttpUtilLog";

		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();

		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n").build();

		Appender appender = RollingFileAppender.newBuilder().setConfiguration(config).setName("BDRHttpUtilAppender").setLayout(layout)
				.withFileName("log/BDRHttpUtil.log")
				.withAppend(true)
				.withFilePattern("log/BDRHttpUtil-%i.log.gz")
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxLogFileSize)))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxLogFileCount)).build())
				.build();
		appender.start();
		config.addAppender(appender);

		AppenderRef ref = AppenderRef.createAppenderRef("BDRHttpUtilAppender", null, null);
		AppenderRef[] refs = new AppenderRef[] {ref};

		// Additivity false keeps events out of the root logger's appenders; includeLocation is
		// needed for the %F:%L part of the layout.
		LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO)
				.withLoggerName(loggerKey).withIncludeLocation(String.valueOf(true))
				.withConfig(config).withRefs(refs).build();
		loggerConfig.addAppender(appender, null, null);

		config.addLogger(loggerKey, loggerConfig);
		// Makes loggers already created under this name pick up the new configuration.
		ctx.updateLoggers();

		return LogManager.getLogger(loggerKey);
	}
}
