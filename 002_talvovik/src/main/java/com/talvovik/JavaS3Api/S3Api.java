package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ConfigurationFileParser.ConfigurationFileParser;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.SGLogger.SGLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class S3Api implements ObjectStorageInterface {
	ConfigurationFileParser confParser = new ConfigurationFileParser();

	ConfigurationFileParser.SGConfigData sgConfig;

	String accessKey ;
	String secretKey ;
	String bucketName ;
	String endPoint;
	String region;
	String accountID;
	String iamArnRole;
	public int  m_globalRepoID;
	public int  s3Enabled ;
	public int m_storageAccessTierType;
	public int m_iEndPointAccessMethod;
	public int m_iRepoType;
	public boolean useSSL;
	public boolean m_s3DebugTrace;
	public boolean m_isImmutabilityEnabled;
	public boolean m_isDebugEnabled;

	private SGLogger m_log4j;

	private static final int PATH_STYLE_ACCESS = 0;
	private static final int VIRTUAL_HOSTED_STYLE_ACCESS = 1;
	private String m_objectLockMode;
	private TransferManager m_transferManager;
	private AmazonS3 m_s3Client;

	public S3Api(int globalRepoID){
		{
			m_globalRepoID = globalRepoID;
			accessKey="";
			secretKey="";
			bucketName="";
			endPoint = "";
			region="";
			useSSL = false;
			m_s3DebugTrace = false;
			s3Enabled = 0;
			m_log4j = GetLoggerObject();
			// Set default storage access type as s3-standard
			m_storageAccessTierType =  MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			// Set default endpoint access method as virtual-hosted style access
			m_iEndPointAccessMethod= VIRTUAL_HOSTED_STYLE_ACCESS;
			m_iRepoType = -1;
			m_isDebugEnabled = false;

		}
		sgConfig = confParser.parseAndGetSGConfiguration();
	}

	public S3Api(int globalRepoID ,String _accessKey, String _secretKey, String buckName, String _endPoint , String _region, boolean _useSSL, boolean _s3DebugTrace, int _s3Enabled, int _repoType){
		{
			m_globalRepoID = globalRepoID;
			accessKey = _accessKey;
			secretKey = _secretKey;
			bucketName=buckName;
			endPoint = _endPoint;
			region = _region;
			useSSL = _useSSL;
			m_s3DebugTrace  = _s3DebugTrace;
			s3Enabled = _s3Enabled;
			m_log4j = GetLoggerObject();
			// Set default storage access type as s3-standard
			m_storageAccessTierType =  MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			// Set default endpoint access method as virtual-hosted style access
			m_iEndPointAccessMethod= VIRTUAL_HOSTED_STYLE_ACCESS;
			m_iRepoType = _repoType;
			m_isDebugEnabled = false;
			if (m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue())
			{
				ConstructEndPoint();
			}
		}
		sgConfig = confParser.parseAndGetSGConfiguration();
	}

	public S3Api (){
		{
			m_globalRepoID = -1;
			accessKey="";
			secretKey="";
			bucketName="";
			endPoint = "";
			region="";
			useSSL = false;
			m_s3DebugTrace = false;
			s3Enabled = 0;
			m_log4j = GetLoggerObject();
			// Set default storage access type as s3-standard
			m_storageAccessTierType =  MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			// Set default endpoint access method as virtual-hosted style access
			m_iEndPointAccessMethod= VIRTUAL_HOSTED_STYLE_ACCESS;
			m_iRepoType = -1;
			m_isDebugEnabled = false;
		}
		sgConfig = confParser.parseAndGetSGConfiguration();
	}

	@Override
	public void SetLoggerObject(SGLogger a_log4j) {
		m_log4j = a_log4j;
	}

	public SGLogger GetLoggerObject() {
		if (m_log4j == null) {
			m_log4j = SGLogger.GetLoggerObject("CloudOperations", ""); 
		}
		else{		
			return m_log4j;
		}
		return m_log4j;
	}

	@Override
	public void SetDebugStatus(boolean status) {
		m_isDebugEnabled = status;
	}

	@Override
	public void InitializeUpload() {
		m_s3Client = InitializeS3Client();
		m_transferManager = TransferManagerBuilder.standard().withS3Client(m_s3Client)
				.withExecutorFactory(() -> Executors.newFixedThreadPool(10)).build();
	}

	@Override
	public void InitializeClient() {
		m_s3Client = InitializeS3Client();		
	}


	@Override
	public void FinalizeUpload() {
		m_transferManager.shutdownNow();
	}

	public void GetS3AccessDetails(){
		//Fetch S3 configuration if exists
		try{
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc  = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element)doc.getElementsByTagName("S3Backup").item(0);

			if(dbEle!=null){

				s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				if(s3Enabled == 1){

					File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
					DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
					dbFactoryS3.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					dbFactoryS3.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
					DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
					Document docS3  = dBuilderS3.parse(xmlConfFileS3);
					dbEle = (Element)docS3.getElementsByTagName("S3Configuration").item(0);

					if(dbEle!=null){
						accessKey = dbEle.getAttribute("AccessKey");
						secretKey = dbEle.getAttribute("SecretKey");
						bucketName = dbEle.getAttribute("BucketName");
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	public String SpecifyLifeCycleConfiguration(String prefix){
		String xmlToSend ="";
		boolean requestStatus =false;
		//Fetch S3 Configuration from configuration file
		GetS3AccessDetails();
		//Setting lifecycle configuration
		List<BucketLifecycleConfiguration.Rule> rules;
		try{

			//Creating Amazon S3 Client
			BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
			AmazonS3 s3Client =  new AmazonS3Client(basicAWSCredentials);

			BucketLifecycleConfiguration.Rule rule  = new BucketLifecycleConfiguration.Rule()
					.withId(prefix)
					.withPrefix(prefix)
					.withTransition(new BucketLifecycleConfiguration.Transition()
							.withDays(0)
							.withStorageClass(StorageClass.Glacier))
					.withStatus(BucketLifecycleConfiguration.ENABLED.toString());

			//Create lifecycle configuration
			BucketLifecycleConfiguration configuration = new BucketLifecycleConfiguration();
			configuration = s3Client.getBucketLifecycleConfiguration(bucketName);

			if(configuration!=null){
				configuration.getRules().add(rule);
			}
			else{
				rules = new ArrayList<BucketLifecycleConfiguration.Rule>();
				rules.add(rule);
				configuration = new BucketLifecycleConfiguration().withRules(rules);
			}

			//Setting bucket lifecycle configuration of the Bucket name fetched from the configuration file
			s3Client.setBucketLifecycleConfiguration(bucketName,configuration);

			//If no exception is occurred considering that Lifecylce configuration is successful
			requestStatus=true;

		}catch(AmazonS3Exception amazonS3Exception){
			xmlToSend = "<StoreGrid><S3ToGlacier Status='0' ErrorMessage='"+amazonS3Exception.toString()+"'/></StoreGrid>";
			System.out.println(xmlToSend);
			System.out.format("Exception Occured: %s",amazonS3Exception.toString());
		}
		catch(Exception ex){
			System.out.format("Exception Occured: %s",ex.toString());
		}

		if(requestStatus){
			xmlToSend = "<StoreGrid><S3ToGlacier Status='1' ErrorMessage=''/></StoreGrid>";
		}

		return xmlToSend;
	}

	public String InitiateRestoreRequest(String key){
		//Fetch S3 Configuration from configuration file
		GetS3AccessDetails();

		String xmlToSend = "";
		boolean requestStatus = false;
		try {
			String objectKey = key;

			//Creating Amazon S3 Client
			BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
			AmazonS3 s3Client =  new AmazonS3Client(basicAWSCredentials);

			//Creating Restore Request

			//Parameters for Restore Object Request :
			//bucketName : name of bucket
			//ObjectKey : Key against which object is stored
			//Expiration : Number of days for which object should be restored

			RestoreObjectRequest requestRestore = new RestoreObjectRequest(bucketName,objectKey, 7);

			s3Client.restoreObject(requestRestore);

			requestStatus = true;
		}catch(AmazonS3Exception amazonS3Exception){
			xmlToSend = "<StoreGrid><GlacierToS3 Status='0' ErrorMessage='"+amazonS3Exception.toString()+"'/></StoreGrid>";
			System.out.println(xmlToSend);
		}catch (Exception ex) {
			System.out.format("Exception: %s", ex.toString());
		}
		if(requestStatus){
			xmlToSend = "<StoreGrid><GlacierToS3 Status='1' ErrorMessage=''/></StoreGrid>";
		}
		return xmlToSend;
	}

	public boolean UploadFileToS3(String fileName, String s3FileKey,long expirationTime ,ErrorDetails[] errDetails )
	{
		boolean status = false;

		int reAttempt = 1;

		m_log4j = GetLoggerObject();
		try
		{
			File myFile = new File(fileName);

			PutObjectRequest putObjReq = new PutObjectRequest(bucketName, s3FileKey, myFile);

			//Set the storage access type

			if(m_storageAccessTierType > 0)
			{
				putObjReq.setStorageClass(GetStorageAccessTierBasedOnItsType());
			}


			m_log4j.debug("ExpirationTime::"+expirationTime+"::current time::"+Instant.now().getEpochSecond()+" m_isImmutabilityEnabled "+m_isImmutabilityEnabled);

			if(m_isImmutabilityEnabled && expirationTime > 0
					&& expirationTime > Instant.now().getEpochSecond())
			{
				Date d = Date.from(Instant.ofEpochSecond(expirationTime));
				putObjReq = putObjReq.withObjectLockMode(m_objectLockMode)
						.withObjectLockRetainUntilDate(d);	
			}

			long startTime = System.currentTimeMillis();
			

			ErrorDetails l_errorDetails = new ErrorDetails();
			errDetails[0] = l_errorDetails;
			try
			{
				Upload uploadFile = m_transferManager.upload(putObjReq);

				uploadFile.waitForCompletion();

				if(uploadFile.isDone())
				{
					long endTime = System.currentTimeMillis();
					if(m_isDebugEnabled)
					{
						m_log4j.info("$$$$$ File Uploaded Successfully ::: "+s3FileKey + ":"+(endTime-startTime)+" $$$$$");
						System.out.println("$$$$$ File Uploaded Successfully ::: "+s3FileKey + ":"+(endTime-startTime)+" $$$$$");
					}
					status = true;
				}
				else
				{
					m_log4j.error("Failed to Upload File :"+s3FileKey+":");
				}

			}
			catch (AmazonS3Exception s3Except)
			{		
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();

				m_log4j.error("Error xml received while Uploading :"+s3FileKey+":in AmazonS3Exception:"+errorXML+"::errCode::"+errorCodeString);
				SetErrorDetailsForS3Exception(errorXML,errorCodeString,l_errorDetails);

				//If repo type is S3 compatible and error is bucket not exists and if the incoming xml contains the key's first path segment then we may
				//assume this to be path style access issue

				String bdrServerName = s3FileKey.substring(0, s3FileKey.indexOf("/")); 

				if(m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() 
						&& l_errorDetails.errorCode == ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode()
						&& errorXML.contains(bdrServerName))
				{
					l_errorDetails.errorCode = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode();
					l_errorDetails.errorMessage = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorMsg();

					m_log4j.info("Error code set as path style");
				}


			}
			catch (AmazonServiceException serviceExcept)
			{
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();

				m_log4j.error("Error message received while Uploading:"+s3FileKey+": in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString,l_errorDetails);
			}
			catch (AmazonClientException clientExcept)
			{
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received while Uploading :"+s3FileKey+":in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage,l_errorDetails);
			}
			catch (Exception e)
			{
				m_log4j.error("Failed to Upload File :"+s3FileKey+":::Reattempting "+e.getMessage(), e);
			}

			if(status == false)
			{
				m_log4j.error("UploadFileToS3 Local errorDetails indie while:"+l_errorDetails.errorCode+"::"+l_errorDetails.errorMessage+"::ErrorhandlingMethod:"+l_errorDetails.handlingMethod);
				errDetails[0] = l_errorDetails;
				m_log4j.error("UploadFileToS3 errorDetails:"+errDetails[0].errorCode+"::"+errDetails[0].errorMessage+"::ErrorHandlingMethod::"+errDetails[0].handlingMethod);
			}
		}
		catch(AmazonClientException e)
		{
			m_log4j.error("AmazonClientException::some Error Occured while uploading file to S3"+e.getMessage());
		}
		catch (Exception e) {
			m_log4j.error("Exception::some Error Occured while uploading file to S3"+e.getMessage());
		}

		if(status == false)
		{
			m_log4j.error("UploadFileToS3 errorDetails:"+errDetails[0].errorCode+"::"+errDetails[0].errorMessage+"::HandlingMethod:"+errDetails[0].handlingMethod+"::repoType::"+m_iRepoType);
			if((m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue())&& !endPoint.contains("wasabi"))
			{
				if(errDetails[0].errorCode == ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode())
				{
					m_iEndPointAccessMethod = 0;
					m_log4j.info("Path style access set. WIll retry the upload");
				}
			}
		}
		return status;
	}



	@Override
	public boolean UploadBlockStream(String objectKey,ByteArrayInputStream blockData,int blockSize ,long expirationTime,ErrorDetails[] errDetails ){
		boolean status = false;

		ErrorDetails l_errorDetails = new ErrorDetails();
		errDetails[0] = l_errorDetails;
		try
		{
			ObjectMetadata objMetaData = new ObjectMetadata();
			objMetaData.setContentLength(blockSize);
			if(m_isImmutabilityEnabled && expirationTime > 0)
			{
				objMetaData.setContentMD5(computeChecksums(blockData));
			}

			PutObjectRequest putObjReq = new PutObjectRequest(bucketName, objectKey, blockData, objMetaData);

			//Set the storage access type

			if(m_storageAccessTierType > 0)
			{
				putObjReq.setStorageClass(GetStorageAccessTierBasedOnItsType());
			}

			if(m_isImmutabilityEnabled && expirationTime > 0
					&& expirationTime > Instant.now().getEpochSecond())
			{
				Date d = Date.from(Instant.ofEpochSecond(expirationTime));
				putObjReq = putObjReq.withObjectLockMode(m_objectLockMode)
						.withObjectLockRetainUntilDate(d);	
			}

			try
			{
				m_s3Client.putObject(putObjReq);

				m_log4j.debug("UPLOAD SUCESSS :"+objectKey+":", new Object[0]);
				status = true;
			}
			catch (Exception e)
			{
				m_log4j.error("Failed to Upload Object :"+objectKey+":");
				throw e;
			}
		}
		catch (AmazonS3Exception s3Except)
		{		
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();

			m_log4j.error("Error xml received while Uploading :"+objectKey+":in AmazonS3Exception:"+errorXML+"::errCode::"+errorCodeString);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString,l_errorDetails);

			//If repo type is S3 compatible and error is bucket not exists and if the incoming xml contains the key's first path segment then we may
			//assume this to be path style access issue

			String bdrServerName = objectKey.substring(0, objectKey.indexOf("/")); 

			if(m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() 
					&& l_errorDetails.errorCode == ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode()
					&& errorXML.contains(bdrServerName))
			{
				l_errorDetails.errorCode = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode();
				l_errorDetails.errorMessage = ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorMsg();

				m_log4j.info("Error code set as path style");
			}


		}
		catch (AmazonServiceException serviceExcept)
		{
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();

			m_log4j.error("Error message received while Uploading:"+objectKey+": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString,l_errorDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while Uploading :"+objectKey+":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage,l_errorDetails);
		}
		catch (Exception e)
		{
			m_log4j.error("Failed to Upload File :"+objectKey+":::Reattempting ");
		}

		if(status == false)
		{
			m_log4j.error("UploadFileToS3 Local errorDetails indie while:"+l_errorDetails.errorCode+"::"+l_errorDetails.errorMessage+"::ErrorhandlingMethod:"+l_errorDetails.handlingMethod);
			errDetails[0] = l_errorDetails;
			m_log4j.error("UploadFileToS3 errorDetails:"+errDetails[0].errorCode+"::"+errDetails[0].errorMessage+"::ErrorHandlingMethod::"+errDetails[0].handlingMethod);
		}        

		return status;
	}



	public String GetBucketLocation(AmazonS3 _s3Client,String bucketName)
	{
		String region = "";

		try
		{			
			region = _s3Client.getBucketLocation(bucketName);
		}
		catch(AmazonS3Exception s3Excp)
		{
			m_log4j.error("S3Exception catched while getting bucket location::"+s3Excp.getErrorMessage());
			s3Excp.printStackTrace();
		}
		catch(AmazonServiceException serviceExcp)
		{
			m_log4j.error("ServiceException catched while getting bucket location::"+serviceExcp.getErrorMessage());
			serviceExcp.printStackTrace();

		}
		catch(AmazonClientException clientExcp)
		{
			m_log4j.error("ClientException catched while getting bucket location::"+clientExcp.getMessage());
			clientExcp.printStackTrace();

		}
		m_log4j.info("Received region::"+ region + " for the bucket::" + bucketName);
		if(region.equals("US")){
			region="us-east-1";
		}
		return region;
	}

}
