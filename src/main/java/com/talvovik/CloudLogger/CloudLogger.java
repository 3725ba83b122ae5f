/*
 * Creates a Log4j 2 logger for one repository ID at runtime and returns it to callers. It writes
 * INFO and higher to log/CloudOperations.log, and the file rolls over by size. Call
 * InitializeLogger before GetLoggerObject, because the logger field stays null until then.
 */
package com.talvovik.CloudLogger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class CloudLogger {
    /**
     * Rollover size in bytes, passed to the policy as a string: 1024*1024*20 = 20,971,520.
     */
    static long maxVacFileSize = 1024 * 1024 * 20;// 20MB
    /**
     * Highest %i index for archives, so the gzipped rolled files run from CloudOperations-1 to
     * CloudOperations-5.
     */
    static int maxVacFileCount = 5;
    Logger log4j = null;
    RollingFileAppender rfa;
    int repoID;
    
    public void InitializeLogger(int repoID)
    {   
      // The cast to the core LoggerContext gives access to the live Configuration and to
      // updateLoggers.
      org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).
                withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n")
            .build();
        String logLoc = "log/CloudOperations.log";
        // For example, repoID 7 gives the logger name "Repo_7".
        String loggerKey = "Repo_"+repoID;
   
        org.apache.logging.log4j.core.appender.RollingFileAppender appender = org.apache.logging
            .log4j.core.appender.RollingFileAppender.newBuilder()
            .setName("RollAppender")
            .setConfiguration(config)
            .setLayout(layout)
        .withFileName( logLoc )
        .withAppend( true )
        .withFilePattern("log/CloudOperations-%i.log.gz")
            .withPolicy(
                SizeBasedTriggeringPolicy.createPolicy( String.valueOf(maxVacFileSize)))
            .withStrategy(
                org.apache.logging.log4j.core.appender.rolling
                    .DefaultRolloverStrategy
                    .newBuilder().withMax(String.valueOf(maxVacFileCount)).build())
            .build();
    if(appender == null ) {
       System.out.println("Appender is Null");
    }

    appender.start();
    config.addAppender(appender);
    AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
    AppenderRef[] refs = new AppenderRef[] {ref};
    // With additivity off, events do not also go to the root logger's appenders.
    LoggerConfig loggerConfig = LoggerConfig.newBuilder()
            .withAdditivity(false)
            .withLevel(Level.INFO)
            .withLoggerName(loggerKey)
            .withIncludeLocation(String.valueOf(true))
            .withConfig(config)
            .withRefs(refs)
            .build();
    loggerConfig.addAppender(appender, null, null);
    config.addLogger(loggerKey, loggerConfig);
    // Loggers pick up the new LoggerConfig so that getLogger below is bound to it.
    ctx.updateLoggers();
    
    log4j = LogManager.getLogger(loggerKey);
    }
    
    public Logger GetLoggerObject()
    {
       return log4j;
    }
}
