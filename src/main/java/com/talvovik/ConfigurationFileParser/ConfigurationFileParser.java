/*
 * Reads conf/SGConfiguration.conf, relative to the working directory, as XML and fills an
 * SGConfigData from the first Log element and the first ObjectStorage element. Missing elements or
 * attributes leave the field defaults in place. Any exception is printed and the object filled so
 * far is returned, so callers get a result instead of an exception. Each call reads the file
 * again.
 */
package com.talvovik.ConfigurationFileParser;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationFileParser
{
	public class SGConfigData
	{
		// Object storage client timeouts in milliseconds
		public int connectionTimeout = 10000;
		public int socketTimeout = 50000;
		public int clientExecutionTimeout = 0;
		// Hosts that replace the cloud's own for S3 Batch Operations (S3 Control) and the Backblaze B2 API
		public String s3ControlEndPoint = "";
		public String b2ApiUrl = "";
		// Log@LogPath, without a trailing slash
		public String logPath = "";
	}

	public SGConfigData parseAndGetSGConfiguration()
	{
		SGConfigData sgConfig = new SGConfigData();

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before the builder is made,
			// so the parser does not load entity content from other files or URLs.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File("conf/SGConfiguration.conf"));

			Element logEle = (Element)doc.getElementsByTagName("Log").item(0);

			if(logEle != null)
			{
				// getAttribute returns "" when the attribute is absent, leaving logPath empty.
				// Otherwise D:\SG\Logs\ becomes D:/SG/Logs, with only one trailing slash removed.
				sgConfig.logPath = logEle.getAttribute("LogPath").replace("\\", "/").replaceAll("/$", "");
			}

			Element storageEle = (Element)doc.getElementsByTagName("ObjectStorage").item(0);

			if(storageEle != null)
			{
				sgConfig.connectionTimeout = GetIntAttribute(storageEle, "ConnectionTimeout", sgConfig.connectionTimeout);
				sgConfig.socketTimeout = GetIntAttribute(storageEle, "SocketTimeout", sgConfig.socketTimeout);
				sgConfig.clientExecutionTimeout = GetIntAttribute(storageEle, "ClientExecutionTimeout", sgConfig.clientExecutionTimeout);
				sgConfig.s3ControlEndPoint = storageEle.getAttribute("S3ControlEndPoint");
				sgConfig.b2ApiUrl = storageEle.getAttribute("B2ApiUrl");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return sgConfig;
	}

	/**
	 * A non-numeric value throws NumberFormatException, which the caller's catch turns into
	 * defaults for this and every later ObjectStorage field.
	 */
	int GetIntAttribute(Element ele, String name, int defaultValue)
	{
		String value = ele.getAttribute(name);
		return value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}
}
