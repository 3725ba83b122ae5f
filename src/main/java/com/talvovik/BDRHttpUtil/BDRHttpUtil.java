/*
 * Wraps HttpCommUtil for callers that pass request data as a flat JSON object string. Each public
 * method parses that string into a map of String parameters, passes it with the URL and proxy
 * settings to HttpCommUtil, decodes the returned bytes with the platform default charset and
 * returns the text. Exceptions are caught and turned into a returned message beginning "Exception
 * occured : ", so callers get text instead of a throw. The download method instead reports success
 * as a boolean.
 */
package com.talvovik.BDRHttpUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class BDRHttpUtil {
	
	/**
	 * Static logger shared by every instance and by main.
	 */
	private static Logger logger = LoggerUtil.GetLogger();

	/**
	 * Runs one sample POST with crypto enabled and empty proxy settings; any Throwable is printed
	 * and logged rather than rethrown.
	 */
	public static void main(String[] args) {
        try{
               BDRHttpUtil bdrUtil = new BDRHttpUtil();
               bdrUtil.BDRHttpUtilTest("dhd","{\"DataLength\":\"1910\",\"partnerID\":\" testpartner@mail.example\"}","","0","","",true);
        }
        catch(Throwable t){
               t.printStackTrace();
               System.out.println("$$$ Error in running vacuum :"+t.getMessage());
               logger.log(Level.ERROR,"$$$ Error in running http comm util :",t);
        }
	}
	
	/**
	 * Returns the response text, an empty string when HttpCommUtil returns null, or the exception
	 * message text on failure.
	 */
	public String BDRHttpUtilTest(String serverUrl, String postFields, String proxyName, String port, String proxyUserName, String proxyPwd, boolean cryptoEnabled){
		HttpCommUtil commUtil = new HttpCommUtil();
		String dataStr = "";
		System.out.printf("\n\n Java Version: %s\n\n", System.getProperty("java.version"));
		try {
			Map<String, String> params = new HashMap<String, String>();
			String url ="";
			JSONObject jsnObj = new JSONObject();
			// A postFields value that is a JSON array fails this cast with ClassCastException,
			// which the catch below turns into the returned error text.
			jsnObj = (JSONObject) JSONSerializer.toJSON(postFields);
			// Only top-level keys are copied; each value is read through getString, so it reaches
			// the request as its string form.
			for(Object keyObj: jsnObj.keySet()){
		         String key = (String)keyObj;
		         String val = (String) jsnObj.getString(key);
		         params.put(key, val);
		    }
			url = serverUrl;
			System.out.println("proxyName :"+proxyName);
			logger.log(Level.INFO,"proxyName :"+proxyName);
			//Call generic http communication utility with detailed parameters			 
			byte[] data = commUtil.FetchDataUsingHttpProtocol(url, HttpCommUtil.HttpMethodType.POST, params, cryptoEnabled, proxyName, port, proxyUserName, proxyPwd);

			if(data!= null){
				dataStr = new String(data);					
			}

		} catch (Exception e) {
			e.printStackTrace();
			dataStr = "Exception occured : " + e.toString();	
			logger.log(Level.ERROR,"Error occurred while accessing ", e);
		}
		System.out.println(dataStr);	
		logger.log(Level.WARN,dataStr);	
		return dataStr;
	}

	/**
	 * Same flow as BDRHttpUtilTest, but calls SendHttpRequest with both the parsed map and the raw
	 * postFields string plus snapTimeout.
	 */
	public String HitRestApi(String serverUrl, String postFields, String proxyName, String port, String proxyUserName, String proxyPwd, boolean cryptoEnabled, String snapTimeout){
		HttpCommUtil commUtil = new HttpCommUtil();
		String dataStr = "";
		System.out.printf("\n\n Java Version: %s\n\n", System.getProperty("java.version"));
		System.out.printf("\n\n HitRestAPI n\n");
		try {
			Map<String, String> params = new HashMap<String, String>();
			String url ="";
			JSONObject jsnObj = new JSONObject();
			jsnObj = (JSONObject) JSONSerializer.toJSON(postFields);
			for(Object keyObj: jsnObj.keySet()){
		         String key = (String)keyObj;
		         String val = (String) jsnObj.getString(key);
		         params.put(key, val);
		         System.out.printf("\n\n key %s", key);
		         System.out.printf("\n\n val %s", val);
		    }
			url = serverUrl;
			System.out.println("proxyName :"+proxyName);
			logger.log(Level.WARN,"proxyName :"+proxyName);
			//Call generic http communication utility with detailed parameters			 
			byte[] data = commUtil.SendHttpRequest(url, HttpCommUtil.HttpMethodType.POST, params, postFields, cryptoEnabled, proxyName, port, proxyUserName, proxyPwd, snapTimeout);

			if(data!= null){
				dataStr = new String(data);					
			}

		} catch (Exception e) {
			e.printStackTrace();
			dataStr = "Exception occured : " + e.toString();
			// this.logger names the same static logger.
			this.logger.log(Level.ERROR,"Exception occurred : ", e);
		}
		System.out.println(dataStr);	
		logger.log(Level.WARN,dataStr);	
		return dataStr;
	}
	/**
	 * Returns false when HttpCommUtil throws; only the exception message is logged, not its stack
	 * trace.
	 */
	public  boolean DownloadFileFromUrl(String url, String fileName)
	{
		boolean downloadFileStatus = false;
		try
		{
			HttpCommUtil commUtil = new HttpCommUtil();
			downloadFileStatus = commUtil.DownloadFileFromUrl(url, fileName);
		}
		catch(Exception ex)
		{
			BDRHttpUtil.logger.log(Level.ERROR,"Error thrown while calling DownloadFileFromUrl:::::"+ex.getMessage());
			downloadFileStatus = false;
		}

		return downloadFileStatus;
	}
}
