package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.SGLogger.SGLogger;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates the S3 client and maps S3 and client exceptions onto error details.
 */
public class S3Api implements ObjectStorageInterface
{
	String accessKey,secretKey; 
	String bucketName;
	public int s3Enabled;
	public int m_iEndPointAccessMethod;
	String endPoint,region;
	public boolean useSSL;
	private SGLogger m_log4j;
	ConfigurationFileParser.SGConfigData sgConfig;	
	
	/**
	 * This method initializes and returns the client that can communicate 
	 * with ViNode EC or Minio or any S3 storage company like AWS etc.
	 * 
	 * @return AmazonS3 Client
	 */
	public AmazonS3 InitializeS3Client() 
	{
		AmazonS3 s3Client = null;  
		
		try
		{
			//Create a reference to AWS BasicAWSCredentials POJO class
			BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
	
			//Initialize the client with the basicAWSCredentials
			s3Client = new AmazonS3Client(basicAWSCredentials);
			
			//If S3 is not enabled, replace the client with one built for the specified endpoint
			if(s3Enabled != 1)
			{
				
				ClientConfiguration clientConfig = new ClientConfiguration();
				
				//Set connection timeout parameter with value that has been read from config file
				clientConfig.setConnectionTimeout(sgConfig.connectionTimeout);
				
				//Set socket timeout parameter with value that has been read from config file				
				clientConfig.setSocketTimeout(sgConfig.socketTimeout);
				//Set client execution timeout parameter with value that has been read from config file
				clientConfig.setClientExecutionTimeout(sgConfig.clientExecutionTimeout);
				
				//set tcp keep alive
				clientConfig.setUseTcpKeepAlive(true);
				
				//Set max connections
				clientConfig.setMaxConnections(50);
				
				//Set max error retry counts
				clientConfig.setMaxErrorRetry(5);
				
				//Set Proxy details in configuration if it is available				
				MySQLWrapper.PartnerProxyDetails l_proxyDetails = ObjectStorageWrapper.m_proxyDetails;
				if(l_proxyDetails.m_isProxyAvailable)
				{
					clientConfig.setProxyHost(l_proxyDetails.m_proxyName);
					clientConfig.setProxyPort(l_proxyDetails.m_proxyPort);
					clientConfig.setProxyUsername(l_proxyDetails.m_proxyUserName);
					clientConfig.setProxyPassword(l_proxyDetails.m_proxyPassword);
				}
				if(!useSSL)
				{
					clientConfig.setProtocol(Protocol.HTTP);
					System.out.println("HTTP protocol set");
				}
				
				//Create an S3 client for the specified endpoint.
				AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard()
						.withCredentials(new AWSStaticCredentialsProvider(basicAWSCredentials))
						.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, region))
						.withClientConfiguration(clientConfig);
				
				if(m_iEndPointAccessMethod == 0)
				{
					s3ClientBuilder = s3ClientBuilder.withPathStyleAccessEnabled(true);
				}
				
				s3Client = s3ClientBuilder.build();
				
			}		
		}
		catch (AmazonS3Exception e) 
		{
			m_log4j.error("#####AmazonS3Exception:Error Catched while initializing s3Client: #####:" + e.getMessage()+ ":" +e.getErrorResponseXml()+ ":" +e.getErrorMessage()+ ":" +e.getLocalizedMessage()+ ":" + e.getErrorType().name());
			e.printStackTrace();
		}
		catch (AmazonServiceException e) 
		{
			m_log4j.error("#####AmazonServiceException:Error Catched while initializing s3Client: #####:" + e.getMessage()+ "::" +e.getErrorMessage()+ ":" +e.getLocalizedMessage()+ ":" + e.getErrorType().name());
			e.printStackTrace();
		}
		catch (AmazonClientException e) 
		{
			m_log4j.error("#####AmazonClientException:Error Catched while initializing s3Client: #####:" + e.getMessage()+ "::"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		catch(Throwable error)
		{
			m_log4j.error("Throwable:Error Catched while initializing s3Client::" + error.getMessage()); 
			error.printStackTrace();
		}		
		
		return s3Client;
	}
		
	/**
	 * This method is used to get the list of buckets available
	 * 
	 * @param s3Client Client object using which the buckets are retrieved
	 * @param errorObj ErrorDetails reference which holds all the error details
	 * @return Bucket List which consists of all the buckets available
	 */
	public List<Bucket> GetBucketList(AmazonS3 s3Client, ErrorDetails errorObj) 
	{
		String errorMessage = "";
		String errorCodeString = "";
		int errorCode = -1;

		m_log4j = GetLoggerObject();
		
		//Initialize the bucket list
		List<Bucket> buckList = new ArrayList<Bucket>();
		
		try 
		{ 
			//Send request to retrieve the bucket list
			buckList = s3Client.listBuckets();  
		}
		catch (AmazonS3Exception s3Except) 
		{
			//Retrieve the error xml from the error object
			String errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			
			m_log4j.error("Error xml received while getting bucketList in AmazonS3Exception:" + errorXML);
			
			SetErrorDetailsForS3Exception(errorXML, errorCodeString, errorObj);
		}
		catch (AmazonServiceException serviceExcept) 
		{
			//Retrieve error msg
			errorMessage = serviceExcept.getErrorMessage();
			//Retrieve error code 
			errorCodeString = serviceExcept.getErrorCode();
			
			m_log4j.error("Error message received while getting bucketList in AmazonServiceException:" + errorMessage);
			
			SetErrorDetailsForServiceException(errorCodeString, errorObj);
		}
		catch (AmazonClientException clientExcept) 
		{
			//Retrieve error message
			errorMessage = clientExcept.getMessage();
			
			m_log4j.error("Error message received while getting bucketListin AmazonClientException:" + errorMessage);
			
			SetErrorDetailsForClientException(errorMessage, errorObj);
			
		}
		catch(Throwable exception)
		{
			exception.printStackTrace();
			//Retrieve error message
			errorMessage = exception.getMessage();
			//Set error code to thrown and set error message
			
			m_log4j.error("Error Message Rcvd while getting bucketListin Throwable::" + errorMessage);
			errorObj.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();		
			errorObj.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
		}
		return buckList;
	}
	
	/**
	 * This method frames and sets the error details in error object
	 * from the error string based on the content
	 * 
	 * @param errorDetails Error details
	 * @param xmlString Error XML string
	 * @return None
	 */
	public void GetErrorDetailsFromErrorXML(ErrorDetails errorDetails, String xmlString) 
	{
		String errorMessage = "";
		String details = "";
		
		m_log4j = GetLoggerObject();
		m_log4j.info("Error XML recvd::"+xmlString);
		//Get a new DocumentBuilderFactory instance
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try 
		{
			//Reject DOCTYPE declarations so that no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		}
		 
		DocumentBuilder builder = null;
		try 
		{
			//Try to create a DocumentBuilder
			builder = factory.newDocumentBuilder();
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		}
		
		//Get the inputstream from the error string
		InputSource is = new InputSource(new StringReader(xmlString));
		
		Document dc = null;
		try 
		{
			//Try to parse the XML response
			dc = builder.parse(is);
		} 
		catch (SAXException | IOException e) 
		{
			e.printStackTrace();
		}
		
		//Get error element from the XML
		Element e = (Element) dc.getElementsByTagName("Error").item(0);
		
		if(e != null)
		{
			//Get message element from Error tag
			Element msgElem = (Element) e.getElementsByTagName("Message").item(0);
			//If message is thrown, get the text content
			if(msgElem != null)
				errorMessage = msgElem.getTextContent(); 
			
			//Get details element from XML
			Element detailsElem = (Element) e.getElementsByTagName("Details").item(0);
			if(detailsElem != null)
				details = detailsElem.getTextContent(); 
		}
		//Set error message in error object
		errorDetails.errorMessage = errorMessage;
		errorDetails.detailedErrorMessage = details;
		m_log4j.info("Error message recvd::"+errorMessage);
	}
	
	/**
	 * This method sets the error details from the ServiceException
	 * into the error object
	 * 
	 * @param errorCodeString Error code string received
	 * @param errorDetails Error object to hold the error details
	 * @return None
	 */
	public void SetErrorDetailsForServiceException(String errorCodeString, ErrorDetails errorDetails)
	{ 
		if(errorCodeString.equals("InvalidAccessKeyId") )  
		{
			//If invalid access key then set corresponding error details
			errorDetails.errorCode = ErrorCodes.INVALID_ACCESS_KEY.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.INVALID_ACCESS_KEY.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("SignatureDoesNotMatch"))
		{
			//If invalid secret key then set corresponding error details
			errorDetails.errorCode = ErrorCodes.INVALID_SECRET_KEY.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.INVALID_SECRET_KEY.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("302 Found"))
		{
			//Redirect received. Set a generic error code and error message and reattempt
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
		}
		else if(errorCodeString.equals("400 Bad Request"))
		{
			//Cannot connect to vinode with http. Set an appropriate error code and error message
			errorDetails.errorCode = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		} 
		else if(errorCodeString.equals("NoSuchBucket"))
		{
			//Bucket doesn't exists in the object repo. Set an appropriate error code and error message
			errorDetails.errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("AccessDenied"))
		{
			// AccessDenied. Set an appropriate error code and error message
			errorDetails.errorCode = ErrorCodes.ACCESS_DENIED.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.ACCESS_DENIED.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("NoSuchKey") || errorCodeString.equals("404 Not Found"))
		{ 
			//File doesn't exists in the repo. Set an appropriate error code and error message
			errorDetails.errorCode = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorMsg();  
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("PoorAccountStanding"))
		{
			errorDetails.errorCode = ErrorCodes.ACCOUNT_HAS_EXPIRED.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.ACCOUNT_HAS_EXPIRED.geterrorMsg();  
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("AuthorizationHeaderMalformed"))
		{
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();  
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorCodeString.equals("InvalidArgument"))
		{
			if(errorDetails.detailedErrorMessage.contains("that has uniform bucket-level access"))
			{
				errorDetails.errorCode = ErrorCodes.UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} 
			else
			{
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			}
		}
		else if(errorCodeString.equals("405 Method Not Allowed"))
		{
			errorDetails.errorCode = ErrorCodes.METHOD_NOT_ALLOWED.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.METHOD_NOT_ALLOWED.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
		}
		else if(errorCodeString.equals("ObjectLockConfigurationNotFoundError"))
		{
			errorDetails.errorCode = ErrorCodes.OBJECT_LOCKING_CONF_NOT_FOUND.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.OBJECT_LOCKING_CONF_NOT_FOUND.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}		
		else //Default. Other errors which are not taken care of explicitly
		{
			if(errorCodeString.contains("Unable to execute HTTP request"))
			{
				m_log4j.error("Unable to execute HTTP request :: switching Path style");
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
				errorDetails.errorCode = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorMsg();
			} 
			else
			{
				// Generic error code
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();  
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			}
		}			
	}
	
	/**
	 * This method sets the error details from the ClientException
	 * into the error object
	 * 
	 * @param errorMsg Error message received
	 * @param errorDetails Error object to hold the error details
	 * @return None
	 */
	public void SetErrorDetailsForClientException(String errorMsg, ErrorDetails errorDetails)
	{
		if(errorMsg.contains("Connection refused")) 
		{
			//Set an appropriate error code and error message in the error object
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			//Here this is for just unsucessfull path style access
			if(errorMsg.contains("Unable to execute HTTP request"))
			{
				m_log4j.error("Unable to execute HTTP request :: switching Path style");
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
				errorDetails.errorCode = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorMsg();
			}			
		} 
		else if(errorMsg.contains("Unrecognized SSL message")) 
		{
			//HTTPS is not supported. Set error code and error message
			errorDetails.errorCode = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else if(errorMsg.contains("unable to find valid certification path to requested target"))
		{
			//Set error code and message as network disconnection
			errorDetails.errorCode = ErrorCodes.NETWORK_DISCONNECTION.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.NETWORK_DISCONNECTION.geterrorMsg();	
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
		}
		else if(errorMsg.contains("Network is unreachable"))
		{
			// Network is unreachable.  
			errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
		} 
		else if(errorMsg.contains("Unable to complete multi-part upload. Individual part upload failed"))
		{
			errorDetails.errorCode = ErrorCodes.UPLOAD_FAILED.geterrorCode();
			errorDetails.errorMessage = ErrorCodes.UPLOAD_FAILED.geterrorMsg();
			errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
		}
		else //Default. Other errors which are not taken care of explicitly
		{
			if(errorMsg.contains("Unable to execute HTTP request"))
			{
				m_log4j.error("Unable to execute HTTP request :: switching Path style");
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
				errorDetails.errorCode = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorMsg();
			}
			else if(errorMsg.contains("Unable to calculate MD5 hash"))
			{
				//Set error code and message as File doesn't exists on local cache.				
				errorDetails.errorCode = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.MOVE_TO_NEXT_FILE.ordinal();
			} 
			else			
			{
				//Set error code and message as generic error
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			}
		}
	}
	
	/**
	 * This method sets the error details from the AmazonS3Exception
	 * into the error object
	 * 
	 * @param errorResponseXML Error response in XML format
	 * @param errorCodeString Error code string received
	 * @param errorDetails Error object to hold the error details
	 * @return None
	 */
	public void SetErrorDetailsForS3Exception(String errorResponseXML, String errorCodeString, ErrorDetails errorDetails) 
	{
		if(errorResponseXML != null)
			GetErrorDetailsFromErrorXML(errorDetails, errorResponseXML);
		
		SetErrorDetailsForServiceException(errorCodeString, errorDetails);
	}
	
	/**
	 * This method initializes and returns the listVersionsReq object that can communicate 
	 * with ViNode EC or Minio or any S3 storage company like AWS etc.
	 * 
	 * @param prefix parameter used to retrieve the object path prefixed it with value. Path will starts with this prefix.
	 * @param marker parameter used retrieving the object list from the specified key value from the specified path.
	 * @param delimiter parameter used to retrieve objects which don't contain delimiter specified in rest of the objectKey after prefix.
	 * @param max_keys This parameter indicates maximum objects to be listed in a list.
	 * @param errDetails This Object holds error details.
	 * @return ListVersionsRequest Object reference
	 */
	private ListVersionsRequest InitializeListVersionsReq(String prefix, String marker, String delimiter, int max_keys, ErrorDetails errDetails)
	{
		ListVersionsRequest listVersionsReq = null;
		try 
		{
			//Get a references to list versions req object
			listVersionsReq = new ListVersionsRequest();
			
			//Set bucket name in the request
			listVersionsReq.setBucketName(this.bucketName);
			
			//Set prefix parameter
			listVersionsReq.setPrefix(prefix);
			
			//If marker is available, set it in the request as key marker
			if(!marker.isEmpty())
				listVersionsReq.setKeyMarker(marker);
			
			//If delimiter is available, set it in the request as a delimiter parameter
			if(!delimiter.isEmpty())
				listVersionsReq.setDelimiter(delimiter);
			
			//If the max_keys is > 0 then set it in the request as max results parameter
			if(max_keys > 0)
				listVersionsReq.setMaxResults(max_keys);
		} 
		catch (AmazonS3Exception s3Except) 
		{
			//Retrieve the error xml from the error object
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			
			m_log4j.error("Error xml received while InitializeListVersionsReq:"+prefix+": in AmazonS3Exception:" + errorXML);	 
			
			SetErrorDetailsForS3Exception(errorXML, errorCodeString, errDetails);
		}
		catch (AmazonServiceException serviceExcept) 
		{
			//Retrieve error msg
			String errorMessage = serviceExcept.getErrorMessage();
			//Retrieve error code
			String errorCodeString = serviceExcept.getErrorCode();
			
			m_log4j.error("Error message received while InitializeListVersionsReq:"+prefix+": in AmazonServiceException:" + errorMessage);
			
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept) 
		{
			//Retrieve error message
			String errorMessage = clientExcept.getMessage();
			
			m_log4j.error("Error message received InitializeListVersionsReq:"+prefix+": in AmazonClientException:" + errorMessage);
			
			SetErrorDetailsForClientException(errorMessage, errDetails);
			
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while InitializeListVersionsReq:"+prefix+":::" + th.getMessage());	
		}
	
		return listVersionsReq;
	}
	
	
}
