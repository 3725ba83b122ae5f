/*
 * Checks that many FileUtil objects share one rolling appender and one logger configuration for
 * log/CloudOperations.log, and that the last object's logger still writes to that file.
 */
package com.talvovik.FileUtil;

import static com.talvovik.TestSupport.WriteConf;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;

public class FileUtilTest
{
	@Test
	void FileUtilsShareOneAppenderForTheirLogFile() throws Exception
	{
		WriteConf();
		FileUtil fileUtil = null;
		// Fifty objects are made, so a per-object appender or configuration would make a count
		// above 1.
		for(int i = 0; i < 50; i++)
		{
			fileUtil = new FileUtil();
		}

		Path logFile = Paths.get("log/CloudOperations.log").toAbsolutePath();
		// Paths are compared in absolute form because the appender's file name may be relative to
		// the working directory.
		Predicate<Appender> writesLogFile = appender -> appender instanceof RollingFileAppender
			&& Paths.get(((RollingFileAppender) appender).getFileName()).toAbsolutePath().equals(logFile);
		Configuration config = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
		assertEquals(1, config.getAppenders().values().stream().filter(writesLogFile).count());
		assertEquals(1, config.getLoggers().values().stream()
			.filter(loggerConfig -> loggerConfig.getAppenders().values().stream().anyMatch(writesLogFile)).count());

		// nanoTime makes the line unique, so text from an earlier run cannot pass the check.
		String line = "logged through the last FileUtil " + System.nanoTime();
		fileUtil.logger.info(line);
		assertTrue(Files.readString(logFile).contains(line));
	}
}
