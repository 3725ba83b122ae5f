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
import software.amazon.awssdk.core.exception.SdkClientException;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.stream.Collectors;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.amazonaws.services.s3.transfer.Copy;
import com.amazonaws.services.s3.transfer.Download;
import java.io.FileOutputStream;
import com.amazonaws.http.SdkHttpMetadata;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DefaultRetention;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.ObjectLockRetention;
import com.amazonaws.services.s3.model.ObjectLockRule;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3.model.Tag;
import com.amazonaws.services.s3.model.lifecycle.LifecycleFilter;
import com.amazonaws.services.s3.model.lifecycle.LifecyclePrefixPredicate;
import com.amazonaws.services.s3.model.lifecycle.LifecycleTagPredicate;
import com.amazonaws.services.s3control.AWSS3Control;
import com.amazonaws.services.s3control.AWSS3ControlClient;
import com.amazonaws.services.s3control.AWSS3ControlClientBuilder;
import com.amazonaws.services.s3control.model.CreateJobRequest;
import com.amazonaws.services.s3control.model.CreateJobResult;
import com.amazonaws.services.s3control.model.JobManifest;
import com.amazonaws.services.s3control.model.JobManifestLocation;
import com.amazonaws.services.s3control.model.JobManifestSpec;
import com.amazonaws.services.s3control.model.JobOperation;
import com.amazonaws.services.s3control.model.JobReport;
import com.amazonaws.services.s3control.model.S3Retention;
import com.amazonaws.services.s3control.model.S3SetObjectRetentionOperation;
import com.talvovik.Backblaze.BackblazeB2Api;
import java.util.Arrays;
import java.util.UUID;
import com.amazonaws.services.s3control.model.DescribeJobRequest;
import com.amazonaws.services.s3control.model.DescribeJobResult;
import com.amazonaws.services.s3control.model.JobProgressSummary;
import com.amazonaws.services.s3control.model.JobStatus;
import com.google.crypto.tink.subtle.Base64;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;
import com.talvovik.FileUtil.FileUtil;
import java.io.FileReader;
import java.security.MessageDigest;
import javax.xml.bind.DatatypeConverter;

/**
 * Each instance carries the settings of one repository and reads them whenever it builds a client
 * or request. Setters such as SetEndPointAccessMethod, SetStorageAccessTierType or
 * SetObjectLockMode therefore affect clients and requests built afterwards. They do not change the
 * shared m_s3Client or m_transferManager already created by InitializeUpload or InitializeClient.
 */
public class S3Api implements ObjectStorageInterface {
	/**
	 * Used once per constructor to fill sgConfig. sgConfig supplies the connection, socket and
	 * execution timeouts for custom-endpoint v1 clients, and the optional S3 Control endpoint that
	 * GetS3ControlClient reads.
	 */
	ConfigurationFileParser confParser = new ConfigurationFileParser();

	ConfigurationFileParser.SGConfigData sgConfig;

	/**
	 * Credentials and target bucket used by every client and request. They start as empty strings
	 * in the shorter constructors, and when s3Enabled is 1, GetS3AccessDetails may overwrite the
	 * keys and bucket from the configuration files.
	 */
	String accessKey ;
	String secretKey ;
	String bucketName ;
	String endPoint;
	String region;
	/**
	 * Filled only by SetAccountDetails. CreateBatchOperation and MonitorBatchOperation pass these
	 * to S3 Control as the account id and job role, so they must be set before a batch job is
	 * created or described.
	 */
	String accountID;
	String iamArnRole;
	public int  m_globalRepoID;
	/**
	 * A value of 1 makes InitializeS3Client keep the credentials-only client on the SDK's default
	 * AWS endpoint instead of building one for endPoint. It also makes UploadFile reload the keys
	 * and bucket from the configuration files before uploading.
	 */
	public int  s3Enabled ;
	/**
	 * Compared against STORAGE_ACCESS_TIER ordinals by GetStorageAccessTierBasedOnItsType. Uploads
	 * attach a storage class only when this value is above 0.
	 */
	public int m_storageAccessTierType;
	/**
	 * 0 selects path-style addressing in both client builders, matching PATH_STYLE_ACCESS; every
	 * other value leaves the SDK's virtual-hosted default. UploadFileToS3 and DoesContainerExists
	 * set it to 0 after diagnosing a path-style error on an S3-compatible repository.
	 */
	public int m_iEndPointAccessMethod;
	/**
	 * Repository type value, -1 when not supplied. It is compared with the repository-type enum to
	 * decide endpoint construction in the constructor and whether the path-style fallbacks apply.
	 */
	public int m_iRepoType;
	public boolean useSSL;
	public boolean m_s3DebugTrace;
	/**
	 * Set through SetImmutabilityStatus. Combined with a positive expirationTime, it makes both
	 * upload methods attach object-lock headers, and it makes UploadBlockStream also attach a
	 * Content-MD5.
	 */
	public boolean m_isImmutabilityEnabled;
	/**
	 * Set through SetDebugStatus; it only gates the success log and console line in
	 * UploadFileToS3.
	 */
	public boolean m_isDebugEnabled;

	private SGLogger m_log4j;

	/**
	 * Access-method values. The builders compare m_iEndPointAccessMethod against the literal 0,
	 * which equals PATH_STYLE_ACCESS.
	 */
	private static final int PATH_STYLE_ACCESS = 0;
	private static final int VIRTUAL_HOSTED_STYLE_ACCESS = 1;
	/**
	 * Object-lock mode string: GOVERNANCE or COMPLIANCE once SetObjectLockMode has run, and null
	 * before that. Read by the uploads, CopyObject, UpdateRetentionSettings, the prefix retention
	 * update and the batch job.
	 */
	private String m_objectLockMode;
	/**
	 * Built by InitializeUpload and shut down by FinalizeUpload; UploadFileToS3 submits every file
	 * upload through it.
	 */
	private TransferManager m_transferManager;
	/**
	 * Shared v1 client built by InitializeUpload or InitializeClient and used by UploadBlockStream
	 * and ReadDataFromChunk; most other methods build and use their own client instead.
	 */
	private AmazonS3 m_s3Client;

	/**
	 * Constructor taking only the repository id. Credentials, bucket, endpoint and region start
	 * empty and the repository type is -1, so the endpoint construction and the repo-type
	 * fallbacks stay off.
	 */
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
			// m_log4j is still null at this point, so GetLoggerObject creates the default logger.
			// This must come before any call that logs.
			m_log4j = GetLoggerObject();
			// Set default storage access type as s3-standard
			m_storageAccessTierType =  MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			// Set default endpoint access method as virtual-hosted style access
			m_iEndPointAccessMethod= VIRTUAL_HOSTED_STYLE_ACCESS;
			m_iRepoType = -1;
			m_isDebugEnabled = false;

		}
		// Parsed after the field block. InitializeS3Client reads the sgConfig timeouts, so every
		// constructor sets sgConfig before any client can be built.
		sgConfig = confParser.parseAndGetSGConfiguration();
	}

	/**
	 * Full constructor. It stores the given connection settings as they are, and for the Amazon S3
	 * repository type rewrites the endpoint from the region.
	 */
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
			// ConstructEndPoint logs and reads region and endPoint, so it has to run after
			// m_log4j, region and endPoint are assigned above.
			if (m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue())
			{
				ConstructEndPoint();
			}
		}
		sgConfig = confParser.parseAndGetSGConfiguration();
	}

	/**
	 * No-argument constructor. The repository id is -1, and UpdateEndpointAccessMethodAsPathStyle
	 * and UpdateAccountDetails would pass that value to the database unchanged.
	 */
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

	/**
	 * Replaces the logger for this instance. If null is passed, GetLoggerObject recreates the
	 * default logger the next time a method calls it.
	 */
	@Override
	public void SetLoggerObject(SGLogger a_log4j) {
		m_log4j = a_log4j;
	}

	/**
	 * Lazily creates the "CloudOperations" logger when none is set, otherwise returns the current
	 * one. Several methods assign the result back to the field on entry, so logging works even
	 * after SetLoggerObject(null).
	 */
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

	/**
	 * Builds the shared v1 client, then a transfer manager over it whose work runs on a fixed pool
	 * of 10 threads. It must run before UploadFileToS3, and it uses the endpoint, access method
	 * and SSL settings as they stand at this moment.
	 */
	@Override
	public void InitializeUpload() {
		m_s3Client = InitializeS3Client();
		m_transferManager = TransferManagerBuilder.standard().withS3Client(m_s3Client)
				.withExecutorFactory(() -> Executors.newFixedThreadPool(10)).build();
	}

	/**
	 * Builds only the shared v1 client. That is enough for UploadBlockStream and
	 * ReadDataFromChunk, but m_transferManager stays unset.
	 */
	@Override
	public void InitializeClient() {
		m_s3Client = InitializeS3Client();		
	}


	/**
	 * shutdownNow cancels transfers still running and, by the SDK's default, also shuts down the
	 * S3 client given to the manager, which is m_s3Client. InitializeUpload or InitializeClient
	 * has to run again before the shared client is reused.
	 */
	@Override
	public void FinalizeUpload() {
		m_transferManager.shutdownNow();
	}

	/**
	 * Loads S3 settings from two XML files. The Enabled attribute of the first S3Backup element in
	 * conf/SGConfiguration.conf sets s3Enabled. Only when it is 1 are the AccessKey, SecretKey and
	 * BucketName attributes read from the S3Configuration element of a second file at a fixed
	 * absolute path. Any exception, such as a missing file or a non-numeric Enabled value making
	 * parseInt throw, is printed and the fields keep their previous values.
	 */
	public void GetS3AccessDetails(){
		//Fetch S3 configuration if exists
		try{
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These two attributes stop the parser from fetching external DTDs or schemas that the
			// file refers to.
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc  = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element)doc.getElementsByTagName("S3Backup").item(0);

			if(dbEle!=null){

				s3Enabled = Integer.parseInt(dbEle.getAttribute("Enabled"));
				// With Enabled set to anything other than 1, the method stops here and the keys
				// and bucket are left untouched.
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


	/**
	 * Adds a rule to the bucket's lifecycle configuration that moves objects under the prefix to
	 * the Glacier storage class after 0 days. It reloads keys from the configuration files and
	 * uses a credentials-only client on the SDK's default AWS endpoint, not endPoint. The result
	 * is an XML string: Status '1' when both SDK calls succeed, Status '0' with the exception text
	 * for an AmazonS3Exception, and an empty string for any other failure.
	 */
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

			// Both the rule id and the rule's prefix filter are the prefix argument. For prefix
			// "srv1/", an object such as "srv1/a.bin" is covered by the rule.
			BucketLifecycleConfiguration.Rule rule  = new BucketLifecycleConfiguration.Rule()
					.withId(prefix)
					.withPrefix(prefix)
					.withTransition(new BucketLifecycleConfiguration.Transition()
							.withDays(0)
							.withStorageClass(StorageClass.Glacier))
					.withStatus(BucketLifecycleConfiguration.ENABLED.toString());

			//Create lifecycle configuration
			BucketLifecycleConfiguration configuration = new BucketLifecycleConfiguration();
			// The SDK returns null when the bucket has no lifecycle configuration, so the object
			// constructed on the previous line is replaced either way. Because the set call below
			// replaces the whole configuration, existing rules survive only because they are
			// fetched here and this rule is appended to them.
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
			// The failure XML carries the exception's toString inside the ErrorMessage attribute;
			// requestStatus stays false, so this is the value the method returns.
			xmlToSend = "<StoreGrid><S3ToGlacier Status='0' ErrorMessage='"+amazonS3Exception.toString()+"'/></StoreGrid>";
			System.out.println(xmlToSend);
			System.out.format("Exception Occured: %s",amazonS3Exception.toString());
		}
		catch(Exception ex){
			System.out.format("Exception Occured: %s",ex.toString());
		}

		// The success XML is produced only when both SDK calls returned; any non-S3 exception
		// leaves xmlToSend as an empty string.
		if(requestStatus){
			xmlToSend = "<StoreGrid><S3ToGlacier Status='1' ErrorMessage=''/></StoreGrid>";
		}

		return xmlToSend;
	}

	/**
	 * Starts a restore of an archived object and reports the outcome through the same XML shapes
	 * as SpecifyLifeCycleConfiguration, using the GlacierToS3 element. Keys come from the
	 * configuration files and the client uses the SDK's default AWS endpoint. The restore call
	 * only initiates the request; the method does not wait for the object to become readable.
	 */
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

	/**
	 * Uploads a local file through m_transferManager, which must come from InitializeUpload, and
	 * blocks until the transfer ends. A fresh ErrorDetails is placed in errDetails[0] before the
	 * transfer, so the caller always finds a non-null entry; the array must have length at least
	 * 1. Failures return false with classified details. On an S3-compatible endpoint that does not
	 * contain "wasabi", a PATH_STYLE_ACCESS_SUPPORTED result also sets m_iEndPointAccessMethod to
	 * 0, which takes effect only when InitializeUpload builds new clients.
	 */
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
				// A tier value of 0 or below sends no storage-class header, so the object gets the
				// service's default class; otherwise the class comes from
				// GetStorageAccessTierBasedOnItsType.
				putObjReq.setStorageClass(GetStorageAccessTierBasedOnItsType());
			}


			m_log4j.debug("ExpirationTime::"+expirationTime+"::current time::"+Instant.now().getEpochSecond()+" m_isImmutabilityEnabled "+m_isImmutabilityEnabled);

			// Lock headers need immutability on and an expirationTime, in epoch seconds, that is
			// still in the future. For example, with the clock at 1000 s, an expirationTime of 990
			// uploads the file with no retention at all, while 5000 sets a retain-until of 5000 s.
			if(m_isImmutabilityEnabled && expirationTime > 0
					&& expirationTime > Instant.now().getEpochSecond())
			{
				Date d = Date.from(Instant.ofEpochSecond(expirationTime));
				// The mode comes from m_objectLockMode, so SetObjectLockMode should have run
				// first; if it has not, the mode passed is null.
				putObjReq = putObjReq.withObjectLockMode(m_objectLockMode)
						.withObjectLockRetainUntilDate(d);	
			}

			long startTime = System.currentTimeMillis();
			

			ErrorDetails l_errorDetails = new ErrorDetails();
			// errDetails[0] is set before anything can fail, so even exceptions caught by the
			// outer handlers leave the caller a non-null details object.
			errDetails[0] = l_errorDetails;
			try
			{
				// The transfer manager may split a large file into part uploads on its 10-thread
				// pool. waitForCompletion blocks this thread and rethrows the transfer's failure
				// as an exception.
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

				// The key's first path segment is searched for in the error XML. For example, key
				// "srv1/data/c01" gives "srv1", and a NoSuchBucket reply mentioning "srv1" on an
				// S3-compatible repository becomes PATH_STYLE_ACCESS_SUPPORTED. Keys are expected
				// to contain a slash; without one, substring(0, -1) throws, and the outer catch
				// logs the exception.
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
				// Any other exception leaves l_errorDetails as freshly constructed, so the caller
				// sees default values with a false result.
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

		// The path-style switch runs after both try blocks so it also sees details set by the
		// S3-exception branch. It applies only to S3-compatible repositories whose endpoint lacks
		// "wasabi", and it changes only the field read by later client builds; the current
		// m_s3Client and transfer manager keep their addressing.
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
		// Nothing in this method retries; the caller decides whether to retry from
		// errDetails[0].handlingMethod.
		return status;
	}



	/**
	 * Uploads one in-memory block with a single putObject on m_s3Client, so InitializeClient or
	 * InitializeUpload must have run. errDetails[0] is filled first, as in UploadFileToS3, and the
	 * same path-style diagnosis applies, but this method never changes m_iEndPointAccessMethod
	 * itself.
	 */
	@Override
	public boolean UploadBlockStream(String objectKey,ByteArrayInputStream blockData,int blockSize ,long expirationTime,ErrorDetails[] errDetails ){
		boolean status = false;

		ErrorDetails l_errorDetails = new ErrorDetails();
		errDetails[0] = l_errorDetails;
		try
		{
			ObjectMetadata objMetaData = new ObjectMetadata();
			// Declaring the length lets the SDK send the stream without first buffering it to
			// measure it. blockSize must equal the number of bytes remaining in blockData.
			objMetaData.setContentLength(blockSize);
			if(m_isImmutabilityEnabled && expirationTime > 0)
			{
				// The MD5 is added whenever immutability is on and expirationTime is positive,
				// even when that time has passed and no lock header is set below. computeChecksums
				// reads the whole stream and then resets it, so putObject still sends the block
				// from its start.
				objMetaData.setContentMD5(computeChecksums(blockData));
			}

			// The request wraps the stream after computeChecksums has rewound it, so the body sent
			// is the same byte range that was hashed.
			PutObjectRequest putObjReq = new PutObjectRequest(bucketName, objectKey, blockData, objMetaData);

			//Set the storage access type

			if(m_storageAccessTierType > 0)
			{
				// Same tier rule as for file uploads: a class is attached only for tier values
				// above 0.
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
				// A single PUT with no retries. The inner catch logs the key and rethrows so that
				// the outer catches below classify the error.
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

			// Same first-segment check as in UploadFileToS3: key "srv1/c/7" yields "srv1". A key
			// without a slash makes substring throw inside this catch, and since nothing in the
			// method encloses it, the exception leaves UploadBlockStream.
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
			// Other exceptions leave l_errorDetails at its defaults while the method returns
			// false.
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



	/**
	 * Returns the bucket's region name as seen through the given client, or an empty string when
	 * the lookup fails; errors are only logged. The SDK reports "US" for buckets in us-east-1, so
	 * that value is translated: "US" becomes "us-east-1", while "eu-west-1" passes through
	 * unchanged.
	 */
	public String GetBucketLocation(AmazonS3 _s3Client,String bucketName)
	{
		// Local variable that shadows the region field; the field is not updated here.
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
  

  /**
   * Builds an SDK v2 request listing object versions under srcFileKey. An empty delimiter or
   * marker and a max_keys of 0 or below are omitted, so the service defaults apply. Building does
   * not contact the service; on any exception, such as a null delimiter making isEmpty throw,
   * errDetails gets a generic code and null is returned.
   */
  private ListObjectVersionsRequest InitializeListVersionsReqV2(String srcFileKey, String delimiter, String marker, int max_keys, ErrorDetails errDetails) {
    ListObjectVersionsRequest listVersionsReq = null;
    try {
      ListObjectVersionsRequest.Builder builder = ListObjectVersionsRequest.builder()
        .bucket(bucketName)
        .prefix(srcFileKey);
      if (!delimiter.isEmpty()) builder.delimiter(delimiter);
      if (!marker.isEmpty()) builder.keyMarker(marker);
      if (max_keys > 0) builder.maxKeys(max_keys);
      listVersionsReq = builder.build();
    } catch (S3Exception e) {
      m_log4j.error("S3Exception while InitializeListVersionsReq:" + srcFileKey + ": " + e.getMessage());
      SetErrorDetailsForS3Exception(e.awsErrorDetails().errorMessage(), e.awsErrorDetails().errorCode(), errDetails);
    } catch (SdkClientException e) {
      m_log4j.error("SdkClientException while InitializeListVersionsReq:" + srcFileKey + ": " + e.getMessage());
      SetErrorDetailsForClientException(e.getMessage(), errDetails);
    } catch (Exception e) {
      m_log4j.error("Error while InitializeListVersionsReq:" + srcFileKey + ":::" + e.getMessage());
      errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
      errDetails.errorMessage = "Unexpected error initializing list versions request";
    }
    return listVersionsReq;
  }


  /**
   * Builds an SDK v2 ListObjectsV2 request for the bucket. srcFileKey becomes the prefix and
   * rootPath the startAfter key, each only when non-empty; for example ("repo/", "", "", 1000)
   * lists keys starting with repo/ in pages of at most 1000. Null is returned with errDetails
   * filled on any exception.
   */
  private ListObjectsV2Request InitializeListObjectsReqV2(String srcFileKey, String rootPath, String delimiter, int max_keys, ErrorDetails errDetails) {
    ListObjectsV2Request listObjsReq = null;
    try {
      ListObjectsV2Request.Builder builder = ListObjectsV2Request.builder()
        .bucket(bucketName);
      if (!srcFileKey.isEmpty()) builder.prefix(srcFileKey);
      if (!rootPath.isEmpty()) builder.startAfter(rootPath);
      if (!delimiter.isEmpty()) builder.delimiter(delimiter);
      if (max_keys > 0) builder.maxKeys(max_keys);
      listObjsReq = builder.build();
    } catch (S3Exception e) {
      m_log4j.error("S3Exception while performing listObjectsReq:" + srcFileKey + ": " + e.getMessage());
      SetErrorDetailsForS3Exception(e.awsErrorDetails().errorMessage(), e.awsErrorDetails().errorCode(), errDetails);
    } catch (SdkClientException e) {
      m_log4j.error("SdkClientException while performing listObjectsReq:" + srcFileKey + ": " + e.getMessage());
      SetErrorDetailsForClientException(e.getMessage(), errDetails);
    } catch (Exception e) {
      m_log4j.error("Error while performing listObjectsReq:" + srcFileKey + ":::" + e.getMessage());
      errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
      errDetails.errorMessage = "Unexpected error initializing list objects request";
    }
    return listObjsReq;
  }

  

  /**
   * Builds a new SDK v2 client from the current fields on each call. Callers close it with
   * try-with-resources and must treat a null return as failure; every exception here is logged and
   * turned into null.
   */
  public S3Client InitializeS3V2Client() {
    try {
      m_log4j.info("InitializeS3V2Client :: Endpoint::" + endPoint + "::Region::" + region+ "::UseSSL::" + useSSL + "::buckName:" + bucketName);
      String l_region = region;
      // The v2 builder needs a region, so a blank region falls back to us-east-1 for this client
      // only; the region field itself is untouched.
      if(region.trim().isEmpty()) l_region = "us-east-1";
      m_log4j.info("InitializeS3V2Client Endpoint::" + endPoint + "::l_region::" + l_region + "::UseSSL::" + useSSL + "::buckName:" + bucketName);

      // Prefix a protocol when the endpoint has none
      if (!endPoint.isEmpty() && !endPoint.startsWith("http://") && !endPoint.startsWith("https://")) {
          // Add appropriate protocol based on useSSL flag
          if (!useSSL) {
            endPoint = "http://" + endPoint;
          } else {
            endPoint = "https://" + endPoint;
          }
      }
      m_log4j.info("After protocol check and reconstruction :: Endpoint::" + endPoint);

      // Both the whole call, retries included, and each single attempt are capped at 60 seconds.
      ClientOverrideConfiguration clientConfig = ClientOverrideConfiguration.builder()
                        .apiCallTimeout(Duration.ofSeconds(60))
                        .apiCallAttemptTimeout(Duration.ofSeconds(60))
                        .build();
      
      AwsBasicCredentials credentials = AwsBasicCredentials.create(accessKey, secretKey);
      // HTTP limits for this client: 10 s for socket reads, 5 s to connect, 10 s to obtain a
      // pooled connection, and at most 10 open connections.
      S3ClientBuilder builder = S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(credentials))
                .region(Region.of(l_region))
                .overrideConfiguration(clientConfig)
                .httpClientBuilder(ApacheHttpClient.builder()
                        .socketTimeout(Duration.ofSeconds(10))
                        .connectionTimeout(Duration.ofSeconds(5))
                        .connectionAcquisitionTimeout(Duration.ofSeconds(10))
                        .maxConnections(10)
              );
      
      // Without an endpoint override, the SDK derives the AWS endpoint from the region.
      if (!endPoint.isEmpty()) builder.endpointOverride(URI.create(endPoint));
      
      if (m_iEndPointAccessMethod == 0) {
          // Path style puts the bucket name in the URL path instead of the host name; the
          // S3-compatible fallback relies on this.
          builder.forcePathStyle(true);
          m_log4j.info("Path style access enabled");
      }
      
      // Add proxy configuration if available
      MySQLWrapper.PartnerProxyDetails l_proxyDetails = ObjectStorageWrapper.m_proxyDetails;
      if (l_proxyDetails != null && l_proxyDetails.m_isProxyAvailable) {
          URI proxyEndpoint;
          try {
              proxyEndpoint = new URI("http", null, l_proxyDetails.m_proxyName, l_proxyDetails.m_proxyPort, null, null, null);
          } catch (URISyntaxException e) {
              m_log4j.error("Failed to create proxy URI: " + e.getMessage());
              throw new RuntimeException("Invalid proxy URI", e);
          }
          ProxyConfiguration proxyConfig = ProxyConfiguration.builder()
              .endpoint(proxyEndpoint)
              .username(l_proxyDetails.m_proxyUserName)
              .password(l_proxyDetails.m_proxyPassword)
              .build();
              // A second Apache client builder, carrying only the proxy settings, is set on the S3
              // builder in place of the one configured above.
              builder.httpClientBuilder(ApacheHttpClient.builder().proxyConfiguration(proxyConfig));
      }

      return builder.build();
    } catch (SdkClientException e) {
      m_log4j.error("SdkClientException initializing S3Client: " + e.getMessage(), e);
      return null;
    } catch (Exception e) {
      m_log4j.error("Exception initializing S3Client: " + e.getMessage(), e);
      return null;
    }
  }


  /**
   * Deletes one key through a new v2 client that try-with-resources closes on every path. The
   * inner catches classify errors from the delete request; the outer ones cover failures outside
   * it, such as closing the client. S3 reports success for a key that does not exist, so true does
   * not prove the key was there.
   */
  @Override
  public boolean DeleteFile(String s3FileKey, ErrorDetails errorDetails) {
    boolean deleteStatus = false;
    try (S3Client s3Client = InitializeS3V2Client()) {
      if (s3Client == null) {
        m_log4j.error("S3Client initialization failed");
        errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
        errorDetails.errorMessage = "Failed to initialize S3 client";
        return deleteStatus;
      }
      try {
        DeleteObjectRequest deleteRequest = DeleteObjectRequest.builder()
            .bucket(bucketName)
            .key(s3FileKey)
            .build();
        s3Client.deleteObject(deleteRequest);
        m_log4j.info("Deleted file: " + s3FileKey);
        deleteStatus = true;
      } catch (S3Exception e) {
        String errorMessage = e.getMessage();
        String errorCodeString = e.awsErrorDetails().errorCode();
        m_log4j.error("Error message received while performing deleteObject:" + s3FileKey + ": in AmazonServiceException:" + errorMessage);
        // Only the service error code is mapped; the message text goes to the log but not into
        // errorDetails.
        SetErrorDetailsForServiceException(errorCodeString, errorDetails);
        deleteStatus = false;
      } catch (SdkClientException e) {
        m_log4j.error("SdkClientException while deleteobject:" + e.getMessage());
        SetErrorDetailsForClientException(e.getMessage(), errorDetails);
        deleteStatus = false;
      } catch (Exception e) {
        m_log4j.error("Exception deleting file: " + s3FileKey + ": " + e.getMessage(), e);
        errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
        errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
        deleteStatus = false;
      }
    } catch (S3Exception e) {
      String errorMessage = e.getMessage();
      String errorCodeString = e.awsErrorDetails().errorCode();
      m_log4j.error("Error message received while performing deleteObject:" + s3FileKey + ": in AmazonServiceException:" + errorMessage);
      SetErrorDetailsForServiceException(errorCodeString, errorDetails);
      deleteStatus = false;
    } catch (SdkClientException e) {
      m_log4j.error("SdkClientException while deleteobject:" + e.getMessage());
      SetErrorDetailsForClientException(e.getMessage(), errorDetails);
      deleteStatus = false;
    } catch (Exception e) {
      m_log4j.error("Exception deleting file: " + s3FileKey + ": " + e.getMessage(), e);
      errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
      errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
      deleteStatus = false;
    }
    return deleteStatus;
  }


  /**
   * Deletes every object under a prefix, page by page, through one v2 client. Each page of up to
   * 1000 keys goes out as a single multi-object delete, except on endpoints containing "google",
   * where DeleteFile removes the keys one at a time. A listing failure returns false at once with
   * errDetails filled, and a prefix with nothing under it returns true.
   */
  @Override
  public boolean DeleteFilesUsingPrefix(String s3FileKey,  String delimiter, ErrorDetails errDetails) {
    boolean deleteStatus = false;
    m_log4j.warn("Trying to list objects with prefix: " + s3FileKey);
    
    try (S3Client s3Client = InitializeS3V2Client()) { 
      if (s3Client == null) {
        m_log4j.error("S3Client initialization failed");
        errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
        errDetails.errorMessage = "Failed to initialize S3 client";
        return deleteStatus;
      }

      ListObjectVersionsResponse versionList = null;
      
      if ((versionList != null) && (!endPoint.contains("google"))) {
        return deleteStatus;
      }
      
      String rootPath = "";
      // A page size of 1000 also keeps each batch within the 1000-key limit of a multi-object
      // delete. rootPath is empty, so no startAfter is set.
      ListObjectsV2Request listObjReq = InitializeListObjectsReqV2(s3FileKey, rootPath, delimiter, 1000, errDetails);
      if (listObjReq == null) {
        m_log4j.error("listReq is null:errorCode:" + errDetails.errorCode + ":errMsg:" + errDetails.errorMessage);
        return deleteStatus;
      }
            
      ListObjectsV2Response objectsList = null;
      int totalObjectsListed = 0;
      int totalObjectsDeleted = 0;
      m_log4j.info("Start - List&Delete with prefix:" + s3FileKey);
      
      // List and delete all objects under the prefix, page by page
      do {
        // Each pass lists one page, deletes its keys, then requests the next page with the
        // response's continuation token; the loop ends once a page reports that it is not
        // truncated.
        objectsList = GetObjectListingV2(listObjReq, s3Client, errDetails);
        if (objectsList == null) {
          m_log4j.error("objectsList is null: errorCode: " + errDetails.errorCode + ": errMsg: " + errDetails.errorMessage);
          return deleteStatus;
          
        } else {
          m_log4j.info("Objects list size found to delete : " + objectsList.contents().size());
          
          // An empty page counts as success, for example when the prefix has no objects at all.
          if (objectsList.contents().isEmpty()) {
            m_log4j.warn("No objects found in current page with prefix: " + s3FileKey);
            deleteStatus = true;
            
          } else if (endPoint.contains("google")) {
            //Delete is taking care of one file at a time
            for (S3Object object : objectsList.contents()) {
              // Each key here costs a DeleteFile call that builds and closes its own client. A
              // failure overwrites errDetails, so after the loop it holds the last failing key's
              // details.
              totalObjectsListed++;
              totalObjectsDeleted += DeleteFile(object.key(), errDetails) ? 1 : 0;
            }
            deleteStatus = totalObjectsDeleted == totalObjectsListed;
          } else {
            // Convert S3Object list to ObjectIdentifier list
            List<ObjectIdentifier> objectsToDelete = objectsList.contents().stream()
              .map(obj -> ObjectIdentifier.builder().key(obj.key()).build())
              .collect(Collectors.toList());
          
            totalObjectsListed = totalObjectsListed + objectsToDelete.size();
            m_log4j.info("Objects found in current page: " + objectsToDelete.size() + "  ::  Total Objects listed till now :" + totalObjectsListed + " :: Prefix: " + s3FileKey);
            DeleteObjectsRequest deleteRequest = DeleteObjectsRequest.builder()
                .bucket(bucketName)
                .delete(Delete.builder().objects(objectsToDelete).build())
                .build();
            
            // Per-key failures in a multi-object delete come back inside the response rather than
            // as exceptions, so they show up only as fewer entries in deleted() than were listed.
            DeleteObjectsResponse result = s3Client.deleteObjects(deleteRequest);
            totalObjectsDeleted = totalObjectsDeleted + result.deleted().size();
            m_log4j.info("Objects deleted in current page: " + result.deleted().size() + "  ::  Total Objects deleted till now :" + totalObjectsDeleted + " :: Prefix: " + s3FileKey);
            // Running totals decide the status. For example, page 1 lists 1000 and deletes 1000,
            // and page 2 lists 500 and deletes 498, giving 1500 against 1498 and false. A later
            // page cannot hide an earlier shortfall, since the totals carry it forward.
            deleteStatus = totalObjectsDeleted == totalObjectsListed;
          }          
          
          // Get next page
          listObjReq = listObjReq.toBuilder()
              .continuationToken(objectsList.nextContinuationToken())
              .build();
        }
        
      } while (objectsList.isTruncated());
      
      m_log4j.info("End - List&Delete :: Total Objects found: " + totalObjectsListed + " :: Total Objects deleted:" + totalObjectsDeleted +" :: Prefix: " + s3FileKey);      

    } catch (S3Exception e) {
      m_log4j.error("S3Exception in DeletePrefixObjects:" + s3FileKey + ": " + e.getMessage());
      SetErrorDetailsForServiceException(e.awsErrorDetails().errorCode(), errDetails);
      deleteStatus = false;
    } catch (SdkClientException e) {
      m_log4j.error("SdkClientException in DeletePrefixObjects:" + s3FileKey + ": " + e.getMessage());
      SetErrorDetailsForClientException(e.getMessage(), errDetails);
      deleteStatus = false;
    } catch (Exception e) {
      m_log4j.error("Error in DeletePrefixObjects:" + s3FileKey + ":::" + e.getMessage());
      errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
      errDetails.errorMessage = "Unexpected error deleting files";
      deleteStatus = false;
    }
    return deleteStatus;
  }


  /**
   * Deletes the given keys in one multi-object request on a new v2 client. True means the request
   * itself succeeded; per-key errors in the response are not read. S3 accepts at most 1000 keys
   * per such request, so callers keep the array within that size.
   */
  @Override
  public boolean DeleteListofObjects(String[] s3FileKeys, ErrorDetails errorDetails) {
    try (S3Client s3Client = InitializeS3V2Client()) { 
      if (s3Client == null) {
        m_log4j.error("S3Client initialization failed");
        errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
        errorDetails.errorMessage = "Failed to initialize S3 client";
        return false;
      }

      List<ObjectIdentifier> objectsToDelete = new ArrayList<>();
      for (String key : s3FileKeys) {
        objectsToDelete.add(ObjectIdentifier.builder().key(key).build());
      }

      DeleteObjectsRequest deleteRequest = DeleteObjectsRequest.builder()
          .bucket(bucketName)
          .delete(Delete.builder().objects(objectsToDelete).build())
          .build();
      
      s3Client.deleteObjects(deleteRequest);
      m_log4j.info("Deleted " + objectsToDelete.size() + " objects");
      return true;
      
    } catch (S3Exception e) {
      String errorMessage = e.getMessage();
      String errorCodeString = e.awsErrorDetails().errorCode();
      m_log4j.error("Error message received " + errorMessage);
      SetErrorDetailsForServiceException(errorCodeString, errorDetails);
      return false;
    } catch (SdkClientException e) {
      m_log4j.error("SdkClientException while deleteobject:" + e.getMessage());
      SetErrorDetailsForClientException(e.getMessage(), errorDetails);
      return false;
    } catch (Exception e) {
      m_log4j.error("Exception deleting file : " + e.getMessage(), e);
      errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
      errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
      return false;
    }
  }
	
	
	/**
	 * This method initializes and returns the client that can communicate 
	 * with ViNode EC or Minio or any S3 storage company like AWS etc.
	 * 
	 * @return AmazonS3 Client
	 */
	public AmazonS3 InitializeS3Client() 
	{
		// With s3Enabled 1, the result is the credentials-only client on the SDK's default AWS
		// endpoint. Otherwise that client is replaced by one built for endPoint and region, with
		// the sgConfig timeouts, TCP keep-alive, 50 connections, 5 error retries, the shared proxy
		// settings, HTTP when useSSL is false, and path style when m_iEndPointAccessMethod is 0.
		// Errors are logged and whatever was assigned by then is returned: the credentials-only
		// client if the builder step fails, null if the first construction fails.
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
				
				// The three timeouts are taken from sgConfig, which every constructor fills, so
				// their values come from the configuration file rather than SDK defaults.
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
				// The proxy flag is read without a null check, so
				// ObjectStorageWrapper.m_proxyDetails must be set before a custom-endpoint client
				// is built.
				if(l_proxyDetails.m_isProxyAvailable)
				{
					clientConfig.setProxyHost(l_proxyDetails.m_proxyName);
					clientConfig.setProxyPort(l_proxyDetails.m_proxyPort);
					clientConfig.setProxyUsername(l_proxyDetails.m_proxyUserName);
					clientConfig.setProxyPassword(l_proxyDetails.m_proxyPassword);
				}
				if(!useSSL)
				{
					// Without this call the SDK's default protocol, HTTPS, is used.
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
				
				// Only this built client carries the custom endpoint; if build throws, the
				// credentials-only client assigned earlier is what the method returns.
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
		// Lists all buckets visible to the credentials through the given client. On failure the
		// returned list is empty and errorObj is filled; a null client makes the call throw, which
		// the Throwable catch records as a generic error.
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
		// Copies the text of the Message and Details children of the first Error element in an S3
		// error XML into errorMessage and detailedErrorMessage. Either field is set to an empty
		// string when its element, or the Error element, is missing, so earlier values are always
		// overwritten. SetErrorDetailsForServiceException later reads detailedErrorMessage for the
		// InvalidArgument case.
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
		// Maps a service error code to an ErrorCodes entry, its message and a handling method:
		// WAIT_FOR_USER for credential, bucket, key, account and configuration problems, REATTEMPT
		// for redirects and unexecutable HTTP requests, UNHANDLED for the rest. Codes are matched
		// exactly, in both the S3 form (e.g. NoSuchBucket) and the status-line form (e.g. 404 Not
		// Found); only the final branch matches a substring. A null code makes the first equals
		// call throw.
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
			// The uniform-access case is told apart only by the Details text, which
			// GetErrorDetailsFromErrorXML fills when the call comes through
			// SetErrorDetailsForS3Exception. When this method is called directly, the check sees
			// whatever detailedErrorMessage already held.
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
			// Any other code containing "Unable to execute HTTP request" is taken as a reason to
			// try path-style addressing, so it yields PATH_STYLE_ACCESS_SUPPORTED with REATTEMPT.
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
		// Classifies a client-side failure by substrings of its message; the first branch that
		// matches wins, and a null message is treated as empty, ending in the generic UNHANDLED
		// case. For example, "Unable to execute HTTP request: Connection refused" enters the first
		// branch and is upgraded to PATH_STYLE_ACCESS_SUPPORTED. "Connection refused" alone stays
		// a generic REATTEMPT, and "Unable to execute HTTP request: Read timed out" reaches the
		// default branch and also becomes PATH_STYLE_ACCESS_SUPPORTED.
		if(errorMsg == null)
			errorMsg = "";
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
		// Parses the error XML first so that detailedErrorMessage is filled before the code
		// mapping, which needs it for InvalidArgument. The mapping then overwrites errorMessage
		// with the ErrorCodes text, so the XML's own Message survives only in the log. A null XML
		// skips parsing.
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
		// Builds a v1 list-versions request. The prefix is always set, even when empty, while an
		// empty marker or delimiter and a non-positive max_keys are left out. Only setters run
		// here; nothing contacts the service.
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



	/**
	 * This method Initializes the ListObjectsRequest required to list the available objects in the bucket
	 * 
	 * @param prefix
	 * @param marker
	 * @param delimiter
	 * @param max_keys
	 * @param errDetails
	 * @return
	 */
	private ListObjectsRequest InitializeListObjectsReq(String prefix, String marker, String delimiter, int max_keys, ErrorDetails errDetails)
	{
		// Builds a v1 list-objects request for the bucket, setting prefix, marker, delimiter and
		// max_keys only when non-empty or positive. ListFilesUsingPrefix, GetSubDirs and
		// UpdateRetentionPolicyForObjectsInPrefix build their first-page request here.
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;
		ListObjectsRequest listObjsReq = null;
		try
		{
			listObjsReq = new ListObjectsRequest();
			listObjsReq.setBucketName(bucketName);
			if(!prefix.isEmpty())
				listObjsReq.setPrefix(prefix);
			if(!marker.isEmpty())
				listObjsReq.setMarker(marker);
			if(!delimiter.isEmpty())
				listObjsReq.setDelimiter(delimiter);
			if(max_keys > 0)
				listObjsReq.setMaxKeys(max_keys);
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing listObjectsReq:"+prefix+": in AmazonS3Exception:"+ errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing listObjectsReq:"+prefix+": in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing listObjectsReq:"+prefix+": in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while performing listObjectsReq:"+prefix+":::"+th.getMessage());
		}

		return listObjsReq;
	}



	/**
	 * This method fetches available versions of each object
	 * 
	 * @param listReq
	 * @param s3Client
	 * @param errDetails
	 * @return
	 */
	private VersionListing GetVersionListing(ListVersionsRequest listReq, AmazonS3 s3Client, ErrorDetails errDetails)
	{
		// Fetches one page of versions for the request; on failure it returns null with errDetails
		// filled according to the exception type.
		VersionListing versionsList = null;
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;

		try
		{
			versionsList = s3Client.listVersions(listReq);

		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing listVersions:"+listReq.getPrefix()+": in AmazonS3Exception:"+ errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing listVersions:"+listReq.getPrefix()+": in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing listVersions:"+listReq.getPrefix()+": in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while performing listVersions:"+listReq.getPrefix()+":::"+th.getMessage());
		}

		return versionsList;
	}



	/**
	 * This method gets the object name and version for each oject available in the bucket
	 * 
	 * @param versionsList
	 * @param errDetails
	 * @return
	 */
	private ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion> GetVersionsList(VersionListing versionsList, ErrorDetails errDetails)
	{
		// Turns each version summary in the page into a key and version-id pair of the form a
		// versioned multi-object delete takes; a key with three versions yields three pairs. A
		// null listing throws inside the try, and an empty list is returned.
		ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion> keyVersionList = new ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion>();
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;

		try
		{
			List<S3VersionSummary> versionDetailsList = versionsList.getVersionSummaries();
			for(S3VersionSummary s3Object : versionDetailsList)
			{
				String key = s3Object.getKey();
				String versionID = s3Object.getVersionId();
				keyVersionList.add(new com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion(key, versionID));
			}
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing GetVersionsList in AmazonS3Exception:"+ errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing GetVersionsList in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing GetVersionsList in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while performing GetVersionsList:"+th.getMessage());
		}

		return keyVersionList;
	}



	/**
	 * This method gets the object name for each oject version available in the bucket
	 * 
	 * @param versionsList
	 * @param errDetails
	 * @return
	 */
	private ArrayList<String> GetObjectList(VersionListing versionsList, ErrorDetails errDetails)
	{
		// Collects the key of every version summary in the page, so a key repeats once per
		// version: two versions of "a/x" give "a/x" twice.
		m_log4j = GetLoggerObject();
		ArrayList<String> objectList = new ArrayList<String>();
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;

		try
		{
			List<S3VersionSummary> versionDetailsList = versionsList.getVersionSummaries();
			int no_of_files = versionDetailsList.size();
			for(S3VersionSummary s3Object : versionDetailsList)
			{
				String key = s3Object.getKey();
				objectList.add(key);
			}
			m_log4j.info("no_of_files::"+no_of_files+"::objectList.size:"+objectList.size(), new Object[0]);
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing GetObjectList in AmazonS3Exception:"+ errorXML);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing GetObjectList in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing GetObjectList in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while performing deleteObject GetObjectList:"+th.getMessage());
		}

		return objectList;
	}


	/**
	 * This method generates the objectVersionsList which needs to be removed
	 * 
	 * @param prefix
	 * @param marker
	 * @param delimiter
	 * @param max_keys
	 * @param limit
	 * @return
	 */
	public ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion> GetKeyVersionsList(String prefix, String marker, String delimiter, int max_keys, int limit)
	{
		// Gathers key and version pairs for every version under the prefix, paging with a fresh v1
		// client until a page is not truncated. Error details go into a local ErrorDetails, and
		// the list returned is whatever was gathered before any failure.
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;
		ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion> keyVersionList = new ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion>();
		ListVersionsRequest listReq = null;
		ErrorDetails errDetails = new ErrorDetails();
		try
		{
			AmazonS3 s3Client = InitializeS3Client();

			listReq = InitializeListVersionsReq(prefix, marker, delimiter, max_keys, errDetails);

			VersionListing versionsList = null;

			do{
				versionsList = GetVersionListing(listReq, s3Client, errDetails);
				keyVersionList.addAll(GetVersionsList(versionsList, errDetails));
				// Continue from where this page ended
				if(versionsList.isTruncated())
				{
					// Versions are paged by key and version id together because one key's versions
					// can span two pages; the next page resumes right after the last version
					// returned, not after the whole key.
					listReq.setKeyMarker(versionsList.getNextKeyMarker());
					listReq.setVersionIdMarker(versionsList.getNextVersionIdMarker());
				}
			}while(versionsList.isTruncated());
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in GetKeyVersionsList:"+prefix+": in AmazonS3Exception:"+ errorXML+"::errorCode::"+errorCodeString);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in GetKeyVersionsList:"+prefix+": in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in GetKeyVersionsList:"+prefix+":in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error in GetKeyVersionsList:"+prefix+":::"+th.getMessage());
		}

		return keyVersionList;
	}


	/**
	 * Runs one v2 ListObjectsV2 call. On any failure it returns null, having mapped S3 errors by
	 * code and client errors by message.
	 */
	private ListObjectsV2Response GetObjectListingV2(ListObjectsV2Request listReq, S3Client s3Client, ErrorDetails errDetails)
	{
		ListObjectsV2Response objList = null;
		try
		{
			objList = s3Client.listObjectsV2(listReq);
		} catch (S3Exception e) {
			m_log4j.error("S3Exception while performing listObjects:"+listReq.prefix()+": "+e.getMessage()+"::errorCode::"+e.awsErrorDetails().errorCode());
			SetErrorDetailsForServiceException(e.awsErrorDetails().errorCode(), errDetails);
		} catch (SdkClientException e) {
			m_log4j.error("SdkClientException while performing listObjects:"+listReq.prefix()+": "+e.getMessage());
			SetErrorDetailsForClientException(e.getMessage(),  errDetails);
		} catch (Exception e) {
			m_log4j.error("Error while performing listObjects:"+listReq.prefix()+":::"+e.getMessage());
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = "Unexpected error listing objects";
		}
		return objList;
	}


	/**
	 * Runs one v1 listObjects call; on failure it returns null with errDetails filled according to
	 * the exception type.
	 */
	private ObjectListing GetObjectListing(ListObjectsRequest listReq, AmazonS3 s3Client, ErrorDetails errDetails)
	{
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;
		ObjectListing objList = null;

		try
		{
			objList =  s3Client.listObjects(listReq);
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing listObjects:"+listReq.getPrefix()+": in AmazonS3Exception:"+errorXML+"::errorCode::"+errorCodeString);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing listObjects:"+listReq.getPrefix()+": in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing listObjects:"+listReq.getPrefix()+": in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while performing listObjects:"+listReq.getPrefix()+":::"+th.getMessage());
		}

		return objList;
	}


	/**
	 * Collects the keys of one v1 page; common prefixes rolled up by a delimiter are not included.
	 */
	private ArrayList<String> GetObjectList(ObjectListing objList, ErrorDetails errDetails)
	{
		ArrayList<String> objectList = new ArrayList<String>();
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;

		try
		{
			List<S3ObjectSummary> versionDetailsList = objList.getObjectSummaries();
			for(S3ObjectSummary s3Object : versionDetailsList)
			{
				String key = s3Object.getKey();
				objectList.add(key);
			}
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received while performing GetObjectList in AmazonS3Exception:"+ errorXML+"::errorCode::"+errorCodeString);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received while performing GetObjectList in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received while performing GetObjectList in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error while performing GetObjectList:"+th.getMessage());
		}

		return objectList;
	}



	/**
	 * Reloads keys and bucket from the configuration files only when s3Enabled is 1, then
	 * delegates to UploadFileToS3, so the same InitializeUpload precondition applies.
	 */
	@Override
	public boolean UploadFile(String fileName, String s3FileKey, long expirationTime, ErrorDetails[] errDetails)
	{
		boolean status = false;
		if(s3Enabled == 1){
			GetS3AccessDetails();
		}	
		status = UploadFileToS3(fileName, s3FileKey, expirationTime, errDetails);
		return status;
	}
	

	/**
	 * Lists region names from the SDK's Regions enum, filtered by the endpoint text. An endpoint
	 * containing "gov" keeps regions whose names contain "gov" or "iso"; one containing "cn-"
	 * keeps regions starting with "cn-". Any other endpoint keeps every region whose name neither
	 * contains "gov" nor starts with "cn-"; for example, a plain endpoint keeps us-east-1 but
	 * drops us-gov-west-1 and cn-north-1.
	 */
	@Override
	public List<String> ListRegion(String _endPoint) {

		List<String> regList = new ArrayList<String>();

		Regions[] reg = Regions.values();

		for(Regions regionString : reg) {
			String regName = regionString.getName();
			System.out.println("Region Nane::"+regName);
			if(_endPoint.contains("gov") || regName.contains("gov") || _endPoint.contains("cn-") || regName.startsWith("cn-")) {
				if(_endPoint.contains("gov") && (regName.contains("gov") || regName.contains("iso"))) {
					regList.add(regName);
				} else if(_endPoint.contains("cn-") && regName.startsWith("cn-")) {
					regList.add(regName);				
				}
			}
			else {			
				regList.add(regName);
			}
		}    
		return regList;
	}


	/**
	 * Returns the buckets visible to the credentials that sit in the configured region, or every
	 * bucket when region is empty; each bucket costs one location request on the same client. When
	 * nothing is returned and no error was recorded, errDetails[0] gets
	 * BUCKET_NOT_AVAILABLE_IN_THE_REGION. That check treats an errorCode of -1 with an empty
	 * message as no error recorded, so a listing error is never replaced by the region message.
	 */
	@Override
	public List<String> GetContainerList(ErrorDetails[] errDetails) {

		List<String> containerList = new ArrayList<String>();
		errDetails[0] = new ErrorDetails();

		AmazonS3 s3Client = InitializeS3Client();
		List<Bucket> bucketList = GetBucketList(s3Client, errDetails[0]);

		for(Bucket buck : bucketList)
		{
			String buckName = buck.getName();
			m_log4j.info("BucketName:"+buckName, new Object[0]);
			String buckRegion = GetBucketLocation(s3Client, buckName);
			// Exact string match: a bucket reported as "US" is compared as "us-east-1" after
			// GetBucketLocation's translation, and a failed lookup returns "", which matches no
			// non-empty region.
			if(region.isEmpty() || buckRegion.equals(region))
				containerList.add(buckName);
		}

		if(containerList.isEmpty() && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty())
		{
			errDetails[0].errorCode = ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION.geterrorCode();
			errDetails[0].errorMessage = ErrorCodes.BUCKET_NOT_AVAILABLE_IN_THE_REGION.geterrorMsg();
		}
		return containerList;
	}


	/**
	 * This method returns the object availablity status
	 * @param s3FileKey
	 * @param errDetails
	 * @return Object Existence Status
	 */
	@Override
	public boolean IsFileExists(String s3FileKey, ErrorDetails errDetails)
	{
		// Asks whether the key exists, with up to three attempts on one client; an attempt that
		// returns, whether true or false, ends the loop. errDetails keeps the last failure's
		// details even if a later attempt succeeds, so its contents are meaningful only when the
		// result is false.
		boolean existsStatus = false;
		String errorXML = null, errorMessage = null;
		String errorCodeString = null;

		try
		{
			AmazonS3 s3Client = InitializeS3Client();

			int reAttempt = 0, maxReattempt = 3;	
			while(reAttempt < maxReattempt)
			{
				try
				{
					// The SDK answers false for a missing key rather than throwing, so only other
					// errors reach the catches below and use up an attempt.
					existsStatus = s3Client.doesObjectExist(bucketName, s3FileKey);
					reAttempt = maxReattempt;
				}
				catch(AmazonS3Exception s3Except)
				{
					errorXML = s3Except.getErrorResponseXml();
					errorCodeString = s3Except.getErrorCode();
					m_log4j.error("Error xml received while performing doesObjectExists:"+s3FileKey+": in AmazonS3Exception:"+errorXML+"::errorCode::"+errorCodeString);
					System.out.println("Error xml received while performing doesObjectExists:"+s3FileKey+": in AmazonS3Exception:"+errorXML+"::errorCode::"+errorCodeString);
					SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);
					reAttempt++;
				}
				catch (AmazonServiceException serviceExcept)
				{
					errorMessage = serviceExcept.getErrorMessage();
					errorCodeString = serviceExcept.getErrorCode();
					m_log4j.error("Error message received while performing doesObjectExists:"+s3FileKey+": in AmazonServiceException:"+ errorMessage);
					SetErrorDetailsForServiceException(errorCodeString, errDetails);
					reAttempt++;
				}
				catch (AmazonClientException clientExcept)
				{
					errorMessage = clientExcept.getMessage();
					m_log4j.error("Error message received while performing doesObjectExists:"+s3FileKey+": in AmazonClientException:"+ errorMessage);
					SetErrorDetailsForClientException(errorMessage,  errDetails);
					reAttempt++;
				}
				catch(Throwable th)
				{
					m_log4j.error("Error while performing doesObjectExists:"+s3FileKey+":::"+th.getMessage());
					reAttempt++;
				}
			}
		}
		catch(AmazonS3Exception s3Except)
		{
			errorXML = s3Except.getErrorResponseXml();
			errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in IsFileExists:"+s3FileKey+": in AmazonS3Exception:"+ errorXML+"::errorCode::"+errorCodeString);
			SetErrorDetailsForS3Exception(errorXML,errorCodeString, errDetails);

		}
		catch (AmazonServiceException serviceExcept)
		{
			errorMessage = serviceExcept.getErrorMessage();
			errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in IsFileExists:"+s3FileKey+": in AmazonServiceException:"+ errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		catch (AmazonClientException clientExcept)
		{
			errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in IsFileExists:"+s3FileKey+":in AmazonClientException:"+ errorMessage);
			SetErrorDetailsForClientException(errorMessage,  errDetails);
		}
		catch(Throwable th)
		{
			m_log4j.error("Error  in IsFileExists:"+s3FileKey+":::"+th.getMessage());
		}
		return existsStatus;

	}


    /**
     * Checks that the bucket exists with doesBucketExistV2 and stores the details in
     * errorDetails[0]; a false result with no recorded error becomes BUCKET_DOES_NOT_EXIST. On
     * UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED the check is repeated with DoesContainerExistsOld, whose
     * details replace errorDetails[0]. When an S3-compatible repository reports
     * PATH_STYLE_ACCESS_SUPPORTED, the access method is set to 0 for clients built afterwards.
     */
    @Override
    public boolean DoesContainerExists(ErrorDetails[] errorDetails) {
        
        boolean existsStatus = false;
        ErrorDetails errDetails = new ErrorDetails();
        try {
            AmazonS3 s3Client = InitializeS3Client();

            m_log4j.info("S3 client initialized::bucketname::" + bucketName + "::s3Clinet null status::" + (s3Client == null),
                    new Object[0]);

            try {
                existsStatus = s3Client.doesBucketExistV2(bucketName);
            }

            catch(AmazonS3Exception s3Except) {
                String errorXML = s3Except.getErrorResponseXml();
                String errorCodeString = s3Except.getErrorCode();
                m_log4j.error("Error xml received while performing doesBucketExists:" + bucketName+": in AmazonS3Exception:"+errorXML);
                SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
            } catch(AmazonServiceException serviceExcept) {
                String errorMessage = serviceExcept.getErrorMessage();
                String errorCodeString = serviceExcept.getErrorCode();
                m_log4j.error("Error message received while performing doesBucketExists:" + bucketName+": in AmazonServiceException:"+errorMessage);
                SetErrorDetailsForServiceException(errorCodeString,errDetails);
            } catch (AmazonClientException clientExcept) {
                String errorMessage = clientExcept.getMessage();
                m_log4j.error("Error message received while performing doesBucketExists:" + bucketName+": in AmazonClientException:"+errorMessage);
                SetErrorDetailsForClientException(errorMessage,errDetails);
            } catch (Throwable th) {
                m_log4j.error("Error while performing doesBucketExists:" + bucketName+":::" + th.getMessage());
            }
        } catch(AmazonS3Exception s3Except) {
            String errorXML = s3Except.getErrorResponseXml();
            String errorCodeString = s3Except.getErrorCode();
            m_log4j.error("Error xml received in IsBucketExists:" + bucketName+": in AmazonS3Exception:"+errorXML);
            SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
        } catch(AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            String errorCodeString = serviceExcept.getErrorCode();
            m_log4j.error("Error message received in IsBucketExists:" + bucketName+": in AmazonServiceException:"+errorMessage);
            SetErrorDetailsForServiceException(errorCodeString,errDetails);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in IsBucketExists:" + bucketName+":in AmazonClientException:"+errorMessage);
            SetErrorDetailsForClientException(errorMessage,errDetails);
        } catch (Throwable th) {
            m_log4j.error("Error  in IsBucketExists:" + bucketName+":::" + th.getMessage());
        }
        m_log4j.info("Bucket exists status to be returned::" + existsStatus, new Object[0]);
        if(!existsStatus && errDetails.errorCode==-1 && errDetails.errorMessage.isEmpty()) {
            errDetails.errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
            errDetails.errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
        }
        errorDetails[0] = errDetails;
        m_log4j.info("Exists Status::"+existsStatus+"::errorCode::"+errDetails.errorCode,new Object[0]);
        // errorDetails[0] already holds the first attempt's details; the fallback overwrites it,
        // while the path-style check below still reads this method's local errDetails from the
        // first attempt.
        if(!existsStatus && errDetails.errorCode==ErrorCodes.UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED.geterrorCode()) {
            existsStatus = DoesContainerExistsOld(errorDetails);
        }
        // Only the field changes here; a new client, for example from InitializeClient, must be
        // built before path style takes effect.
        if(!existsStatus && (m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue()) && (errDetails.errorCode==ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode())) {
            m_iEndPointAccessMethod = 0;
        }

        return existsStatus;
    }
    
    
    /**
     * Same flow, but with the SDK's older doesBucketExist call and no further fallbacks;
     * DoesContainerExists calls it when the V2 check reports uniform bucket-level access.
     */
    public boolean DoesContainerExistsOld(ErrorDetails[] errorDetails) {
        
        boolean existsStatus = false;
        ErrorDetails errDetails = new ErrorDetails();
        try {
            AmazonS3 s3Client = InitializeS3Client();

            m_log4j.info("S3 client initialized::bucketname::" + bucketName + "::s3Clinet null status::" + (s3Client == null),
                    new Object[0]);

            try {
                existsStatus = s3Client.doesBucketExist(bucketName);
            }

            catch(AmazonS3Exception s3Except) {
                String errorXML = s3Except.getErrorResponseXml();
                String errorCodeString = s3Except.getErrorCode();
                m_log4j.error("Error xml received while performing doesBucketExists:" + bucketName+": in AmazonS3Exception:"+errorXML);
                SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
            } catch(AmazonServiceException serviceExcept) {
                String errorMessage = serviceExcept.getErrorMessage();
                String errorCodeString = serviceExcept.getErrorCode();
                m_log4j.error("Error message received while performing doesBucketExists:" + bucketName+": in AmazonServiceException:"+errorMessage);
                SetErrorDetailsForServiceException(errorCodeString,errDetails);
            } catch (AmazonClientException clientExcept) {
                String errorMessage = clientExcept.getMessage();
                m_log4j.error("Error message received while performing doesBucketExists:" + bucketName+": in AmazonClientException:"+errorMessage);
                SetErrorDetailsForClientException(errorMessage,errDetails);
            } catch (Throwable th) {
                m_log4j.error("Error while performing doesBucketExists:" + bucketName+":::" + th.getMessage());
            }
        } catch(AmazonS3Exception s3Except) {
            String errorXML = s3Except.getErrorResponseXml();
            String errorCodeString = s3Except.getErrorCode();
            m_log4j.error("Error xml received in IsBucketExists:" + bucketName+": in AmazonS3Exception:"+errorXML);
            SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
        } catch(AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            String errorCodeString = serviceExcept.getErrorCode();
            m_log4j.error("Error message received in IsBucketExists:" + bucketName+": in AmazonServiceException:"+errorMessage);
            SetErrorDetailsForServiceException(errorCodeString,errDetails);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in IsBucketExists:" + bucketName+":in AmazonClientException:"+errorMessage);
            SetErrorDetailsForClientException(errorMessage,errDetails);
        } catch (Throwable th) {
            m_log4j.error("Error  in IsBucketExists:" + bucketName+":::" + th.getMessage());
        }
        m_log4j.info("Bucket exists status to be returned::" + existsStatus, new Object[0]);
        if(!existsStatus && errDetails.errorCode==-1 && errDetails.errorMessage.isEmpty()) {
            errDetails.errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
            errDetails.errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
        }
        errorDetails[0] = errDetails;
        return existsStatus;
    }
    
    
    
    /**
     * Returns the object's content length from a metadata request, or 0 on failure, which looks
     * the same as an empty object; errDetails tells the two apart. A missing key reported with the
     * code "404 Not Found" maps to FILE_NOT_FOUND_IN_OBJECT_REPO.
     */
    @Override
    public long GetFileSize(String s3FileKey, ErrorDetails errDetails) {
        
        long fileSize = 0;
        try {
            AmazonS3 s3Client = InitializeS3Client();

            try {
                fileSize = s3Client.getObjectMetadata(bucketName, s3FileKey).getContentLength();
            } 

            catch(AmazonS3Exception s3Except) {
                String errorXML = s3Except.getErrorResponseXml();
                String errorCodeString = s3Except.getErrorCode();
                m_log4j.error("Error xml received while performing getObjectMetadata:" + s3FileKey+": in AmazonS3Exception:"+errorXML);
                SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
            } catch(AmazonServiceException serviceExcept) {
                String errorMessage = serviceExcept.getErrorMessage();
                String errorCodeString = serviceExcept.getErrorCode();
                m_log4j.error("Error message received while performing getObjectMetadata:" + s3FileKey+": in AmazonServiceException:"+errorMessage);
                SetErrorDetailsForServiceException(errorCodeString,errDetails);
            } catch (AmazonClientException clientExcept) {
                String errorMessage = clientExcept.getMessage();
                m_log4j.error("Error message received while performing getObjectMetadata:" + s3FileKey+": in AmazonClientException:"+errorMessage);
                SetErrorDetailsForClientException(errorMessage,errDetails);
            } catch (Throwable th) {
                m_log4j.error("Error while performing getObjectMetadata:" + s3FileKey+":::" + th.getMessage());
            }
        } catch(AmazonS3Exception s3Except) {
            String errorXML = s3Except.getErrorResponseXml();
            String errorCodeString = s3Except.getErrorCode();
            m_log4j.error("Error xml received in GetFileSize:" + s3FileKey+": in AmazonS3Exception:"+errorXML);
            SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
        } catch(AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            String errorCodeString = serviceExcept.getErrorCode();
            m_log4j.error("Error message received in GetFileSize:" + s3FileKey+": in AmazonServiceException:"+errorMessage);
            SetErrorDetailsForServiceException(errorCodeString,errDetails);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in GetFileSize:" + s3FileKey+":in AmazonClientException:"+errorMessage);
            SetErrorDetailsForClientException(errorMessage,errDetails);
        } catch (Throwable th) {
            m_log4j.error("Error  in GetFileSize:" + s3FileKey+":::" + th.getMessage());
        }
        return fileSize;
    }
    
    
    /**
     * Lists all keys under the prefix with a fresh v1 client, following pages until one is not
     * truncated. Errors are recorded in errDetails, and the keys gathered up to that point are
     * returned.
     */
    @Override
    public List<String> ListFilesUsingPrefix(String prefix,String marker,String delimiter,int max_keys, int limit,ErrorDetails errDetails ){

        m_log4j = GetLoggerObject();
        ListObjectsRequest listReq;
        ObjectListing objectsList;
        List<String> objectArrayList = new ArrayList<String>();
        int l_iCountForLog = 0;
        try
        {
            m_log4j.info("prefix::"+prefix+" marker:"+marker+" :delimiter:"+delimiter+":max_keys:"+max_keys, new Object[0]);
            AmazonS3 s3Client = InitializeS3Client();
            m_log4j.info("s3Client initialized", new Object[0]);
            if(s3Client == null ) {
               m_log4j.error("S3client is null:errorCode:"+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
            }

            listReq = null;
            listReq = InitializeListObjectsReq(prefix,marker,delimiter,max_keys,errDetails);
            m_log4j.info("Listreq initialized", new Object[0]);
            if(listReq == null ) {
               m_log4j.error("listReq is null:errorCode:"+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
            }
            objectsList = null;
            objectsList = GetObjectListing(listReq,s3Client,errDetails);
            if(objectsList == null ) {
               m_log4j.error("objectsList is null:errorCode:"+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
            } else {
                objectArrayList.addAll(GetObjectList(objectsList,errDetails));
            }
            do
            {
                // listNextBatchOfObjects runs before isTruncated is tested, once after every page
                // including the first. When the previous page was not truncated, the SDK returns
                // an empty listing that is also not truncated, so nothing is added and the loop
                // stops.
                objectsList = s3Client.listNextBatchOfObjects(objectsList);
                if(objectsList == null ) {
                   m_log4j.error("objectsList is null:errorCode:"+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
                }
                m_log4j.info("Got object list", new Object[0]);
                objectArrayList.addAll(GetObjectList(objectsList,errDetails));
                // Logs progress once every 21 pages: the counter reaches 21, logs, and resets to
                // 0.
                if(++l_iCountForLog > 20) {
                    m_log4j.info("Inside while loop::ObjectArrayList::" + objectArrayList.size()+"::isTruncated::"+objectsList.isTruncated(), new Object[0]);
                    l_iCountForLog = 0;
                }
            }
            while(objectsList.isTruncated());
            m_log4j.info("ObjectArrayList::" + objectArrayList.size(), new Object[0]);
        }
        catch(AmazonS3Exception s3Except) {
            String errorXML = s3Except.getErrorResponseXml();
            String errorCodeString = s3Except.getErrorCode();
            m_log4j.error("Error xml received in ListBucketContents:" + prefix+": in AmazonS3Exception:"+errorXML);
            SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
        } catch(AmazonServiceException serviceExcept) {
            String errorMessage = serviceExcept.getErrorMessage();
            String errorCodeString = serviceExcept.getErrorCode();
            m_log4j.error("Error message received in ListBucketContents:" + prefix+": in AmazonServiceException:"+errorMessage);
            SetErrorDetailsForServiceException(errorCodeString,errDetails);
        } catch (AmazonClientException clientExcept) {
            String errorMessage = clientExcept.getMessage();
            m_log4j.error("Error message received in ListBucketContents:" + prefix+":in AmazonClientException:"+errorMessage);
            SetErrorDetailsForClientException(errorMessage,errDetails);
        } catch (Throwable th) {
            m_log4j.error("Error in ListBucketContents:" + prefix+":::" + th.getMessage());
        }
        return objectArrayList;
        
        
        
    }
        
    
    /**
     * Reads bytes [startingOffset, endingOffset) of an object into memory with the shared
     * m_s3Client, so InitializeClient or InitializeUpload must have run. An endingOffset of 0
     * reads the whole object. Every failure returns null, and errorDetails[0] is set to this
     * call's details on each path, even when they are still at their defaults.
     */
    @Override
    public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset,ErrorDetails[] errorDetails) {
        
        m_log4j = GetLoggerObject();
        ErrorDetails errDetails = new ErrorDetails();
        
        if(m_s3DebugTrace) {
            m_log4j.info("EndPoint::"+endPoint+"\nBuckName:"+bucketName+"\nFileKey::"+fileToRead+"\nStartingOffset::"+startingOffset+"\nendingOffset:"+endingOffset,new Object[0]);
        }
        
        try {

            GetObjectRequest getReq = null;

            try {
                // HTTP ranges are inclusive, hence the -1: offsets 100 and 200 request bytes 100
                // to 199, exactly 100 bytes.
                if( endingOffset!=0) {
                    getReq = new GetObjectRequest(bucketName,fileToRead).withRange(startingOffset,endingOffset-1);
                } else {
                    // no range given: fetch the whole object
                    getReq = new GetObjectRequest(bucketName,fileToRead);
                }

            } catch(Throwable thr ) {
                m_log4j.error("Error catched in getObjectRequest:"+thr.getMessage());
            }

            // Checked after the request is built because only the Initialize methods create the
            // shared client.
            if (m_s3Client == null) {
               m_log4j.error("S3Client is NULL");
               return null;
            }

            boolean status = false;
            com.amazonaws.services.s3.model.S3Object s3Obj = null;

            try {
               s3Obj = m_s3Client.getObject(getReq);
            } catch(AmazonS3Exception  s3Except) {
                String errorXML = s3Except.getErrorResponseXml();
                String errorCodeString = s3Except.getErrorCode();
                m_log4j.error("Error xml received in AmazonS3Exception:"+errorXML);
                SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
            } catch(AmazonServiceException serviceExcept) {
                String errorMessage = serviceExcept.getErrorMessage();
                String errorCodeString = serviceExcept.getErrorCode();
                m_log4j.error("Error message received in AmazonServiceException:"+errorMessage);
                SetErrorDetailsForServiceException(errorCodeString,errDetails);
            } catch(AmazonClientException clientExcept) {
                String errorMessage = clientExcept.getMessage();
                m_log4j.error("Error message received in AmazonClientException:"+errorMessage);
                SetErrorDetailsForClientException(errorMessage,errDetails);
            } 

            errorDetails[0] = errDetails;

            if (s3Obj == null) {
               m_log4j.error("S3Object is NULL");
               errorDetails[0] = errDetails;
               return null;
            }
        
            // Expected size for the short-read check. With endingOffset 0 this is zero or
            // negative, so a whole-object read never fails that check.
            int length = (int) (endingOffset-startingOffset); 
            byte[] bytesGot = null;
            S3ObjectInputStream s3IS = null; 

            try {
                s3IS = s3Obj.getObjectContent();
            } catch(Throwable e ) {
                m_log4j.error("Error Messag got in AmazonClientException::"+ e.getMessage());
                e.printStackTrace();
            }   
            if ( s3IS == null) {
               m_log4j.error("s3InputStream is NULL");
               errorDetails[0] = errDetails;
               return null;
            }
            
            try {
                // Reads the whole response body into memory; for a whole-object read the array is
                // as large as the object.
                bytesGot =  IOUtils.toByteArray(s3IS);
            } catch(IOException e) {
                m_log4j.error("Error Messag got in IOException::"+ e.getMessage());
                e.printStackTrace();
            }catch(IllegalArgumentException e) {
                m_log4j.error("Error Messag got in IllegalArgumentExcepion::"+ e.getMessage());
                e.printStackTrace();
            } catch(AmazonClientException e) {
                m_log4j.error("Error Messag got in AmazonClientException::"+ e.getMessage());
                e.printStackTrace();
            } catch(Throwable e) {
                m_log4j.error("Error therown while toByteArray::"+ e.getMessage());
                e.printStackTrace();
            } 
            if(bytesGot == null) {
                m_log4j.error("\nXXXX BytesGot is null XXXXX");
                errorDetails[0] = errDetails;
                return null;
            }
            if(m_s3DebugTrace) {
                m_log4j.info("No.of Bytes Read::"+bytesGot.length, new Object[0]);
            }
            
            // Only plain HTTP reads are checked for length. For example, a request for offsets 0
            // to 1048576 that returns 1000 bytes logs the received data, sets
            // DATA_READ_LENGTH_DIFFERS and yields null; over HTTPS a short body is returned as is.
            if (! useSSL)     // HTTP
            {
                if ( bytesGot.length < length)  // received less data.
                {
                    m_log4j.info("Data received::"+new String(bytesGot), new Object[0]);    
                    m_log4j.info("Expected Length::"+length+"::Received Length:"+bytesGot.length, new Object[0]);
                    m_log4j.error("Protocol is HTTP and data received is less than the expected length.So aborting restore.");
                    errDetails.errorCode = ErrorCodes.DATA_READ_LENGTH_DIFFERS.geterrorCode();
                    errorDetails[0] = errDetails;
                    bytesGot = null;
                } 
            }

            try {
                // Closing the object releases its HTTP connection back to the client's pool.
                s3Obj.close();
            } catch(IOException e) {
                m_log4j.error("Error thrown while closing S3Object::"+ e.getMessage());
                e.printStackTrace();
            }
            errorDetails[0] = errDetails;
            return bytesGot;
        } catch(AmazonServiceException th) {
            m_log4j.error("Error catched before:"+th.getMessage());
            th.printStackTrace();
        } catch(AmazonClientException th) {
            m_log4j.error("Error catched before:"+th.getMessage());
            th.printStackTrace();
        } catch(Throwable th) {
            m_log4j.error("Error catched before:"+th.getMessage());
            th.printStackTrace();
        } 
        m_log4j.error("xxx Going to return NUll xxx");
        errorDetails[0] = errDetails;
        return null;
    }


	/**
	 * Downloads an object to a local file with a transfer manager built for this call, making up
	 * to five attempts. An attempt is accepted only when the local file length equals the object's
	 * content length from a separate metadata request. errorDetails[0] receives the last failure's
	 * details, or defaults when the first attempt succeeds.
	 */
	@Override
	public boolean DownloadFile(String fileName, String s3FileKey, ErrorDetails[] errorDetails) {
		boolean status=false;
		int reAttempt=1;
		ErrorDetails errDetails = new ErrorDetails();
		m_log4j=GetLoggerObject();
		try 
		{
			AmazonS3 s3Client = InitializeS3Client();
			m_log4j.info("Started Downloading File from "+bucketName+":"+s3FileKey+":");	
			TransferManagerBuilder txb = TransferManagerBuilder.standard().withS3Client(s3Client); 
			// For S3-compatible endpoints containing "wasabi", parallel part downloads are turned
			// off, so the object is fetched as a single request.
			if(m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() && endPoint.contains("wasabi"))
				txb.setDisableParallelDownloads(true);
			TransferManager tx = txb.build();

			File myFile = new File(fileName);
			long startTime = System.currentTimeMillis();
			long objSize=0;
			// reAttempt starts at 1, so the loop allows attempts 1 through 5, and every failure
			// path increments it.
			while (reAttempt<=5) 
			{
				try 
				{
					Download downloadFile = tx.download(bucketName,s3FileKey,myFile);
					downloadFile.waitForCompletion();	
					if(downloadFile.isDone()) 
					{
						long l_iLocalFileSize=myFile.length();
						// A size mismatch counts as a failed attempt and repeats the whole
						// download; it records nothing in errDetails.
						long l_iS3FileSize=s3Client.getObjectMetadata(bucketName, s3FileKey).getContentLength();
						m_log4j.info("Downloaded File Size :: "+l_iLocalFileSize);
						m_log4j.info("File Size In S3:: "+l_iS3FileSize);
						if (l_iS3FileSize==l_iLocalFileSize) 
						{
							long endTime  =System.currentTimeMillis();						
							m_log4j.info("File Downloaded Successfully ::"+s3FileKey+":"+(endTime-startTime));
							status=true;
							tx.shutdownNow();
							break;
						}
						else 
						{
							m_log4j.error("Local File Size Doesn't Matched With S3 File Size :"+l_iS3FileSize+"  Local File Size :"+l_iLocalFileSize);
							m_log4j.error("Failed to Download File:"+s3FileKey+":");
							reAttempt++;	
						}
					}
					else 
					{
						m_log4j.error("Failed to Download File:"+s3FileKey+":");
						reAttempt++;
					}
				} 
				catch (AmazonS3Exception s3Except) {
					String errorXML = s3Except.getErrorResponseXml();
					String errorCodeString = s3Except.getErrorCode();
					m_log4j.error("Error xml received while Downloading :"+s3FileKey+":in AmazonS3Exception:"+errorXML+"::ErrorCode::"+errorCodeString);
					SetErrorDetailsForS3Exception(errorXML, errorCodeString, errDetails);
					s3Except.printStackTrace();
					reAttempt++;									
				}
				catch (AmazonServiceException serviceExcept) {
					String errorMsg = serviceExcept.getErrorMessage();
					String errorCodeString = serviceExcept.getErrorCode();
					m_log4j.error("Error message received while Downloading:"+s3FileKey+": in AmazonServiceException:"+errorMsg);
					SetErrorDetailsForServiceException(errorCodeString, errDetails);
					serviceExcept.printStackTrace();
					reAttempt++;
				} catch (AmazonClientException clientExcept) {
					String errorMsg = clientExcept.getMessage();
					m_log4j.error("Error message received while Downloading :"+s3FileKey+":in AmazonClientException:"+errorMsg);
					SetErrorDetailsForClientException(errorMsg, errDetails);
					reAttempt++;
					clientExcept.printStackTrace();
				}
				catch (Exception e) {
					m_log4j.error("Failed to Download File ::Reattempting ");	
					reAttempt++;
					e.printStackTrace();	
				}

			}

		} catch (AmazonClientException clientExcept) {
			String errorMsg = clientExcept.getMessage();
			m_log4j.error("Error message received while Downloading :"+s3FileKey+":in AmazonClientException:"+errorMsg);
			SetErrorDetailsForClientException(errorMsg, errDetails);
			reAttempt++;
			clientExcept.printStackTrace();
		} 
		catch (Exception e) {
			m_log4j.error("some Error Occured while downloading file from S3"+e.getMessage());
			e.printStackTrace();
		}
		errorDetails[0] = errDetails;
		m_log4j.info("ErrorCode::"+errorDetails[0].errorCode+"::errMsg::"+errorDetails[0].errorMessage);
		return status;
	}


	/**
	 * Counts the keys returned by a single listObjects call for the prefix; S3 caps one page at
	 * 1000 keys, so a larger prefix reports 1000. On failure errDetails[0] holds the classified
	 * error and the count is 0.
	 */
	@Override
	public int GetKeyCountOfPrefix(String prefix, ErrorDetails[] errDetails) {
		m_log4j.info("Going to get keycount for the prefix::"+prefix);
		int keyCount = 0;
		ObjectListing objListing = null;
		List<S3ObjectSummary> listObjects = null;
		errDetails[0] = new ErrorDetails();
		AmazonS3 s3Client = InitializeS3Client();
		try {
			objListing = s3Client.listObjects(bucketName, prefix);
		}
		catch(Exception except) {
			errDetails[0] = ProcessException(except, "listing objects");
		}
		if(objListing != null) {
			try {
				listObjects = objListing.getObjectSummaries();
				keyCount = (listObjects.size());
			}
			catch(Exception except) {
				errDetails[0] = ProcessException(except, "getting object summaries");
			}
		} else {m_log4j.info("objectlisting is null.So, returning keycount as 0");}
		return keyCount;
	}



	/**
	 * Builds a fresh ErrorDetails from any exception according to its type: S3 errors through
	 * their XML and code, other service errors by code, and client errors and everything else by
	 * message text. Callers put the returned object in place of their own details; the label only
	 * shapes the log lines.
	 */
	public ErrorDetails ProcessException(Exception e,String processInWhichExceptionIsThrown)
	{
		ErrorDetails errDetails = new ErrorDetails();
		if(e instanceof com.amazonaws.services.s3.model.AmazonS3Exception) {
			String errorXML = ((com.amazonaws.services.s3.model.AmazonS3Exception) e).getErrorResponseXml();
			String errorCodeString = ((com.amazonaws.services.s3.model.AmazonS3Exception) e).getErrorCode();
			m_log4j.error("Error xml received while "+processInWhichExceptionIsThrown+":"+bucketName+":in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML, errorCodeString, errDetails);
			e.printStackTrace();
		}
		else if(e instanceof AmazonServiceException) {
			String errorMsg = ((AmazonServiceException) e).getErrorMessage();
			String errorCodeString = ((AmazonServiceException) e).getErrorCode();
			m_log4j.error("Error message received while "+processInWhichExceptionIsThrown+":"+bucketName+": in AmazonServiceException:"+errorMsg);
			SetErrorDetailsForServiceException(errorCodeString, errDetails);
		}
		else if(e instanceof AmazonClientException) {
			String errorMsg = e.getMessage();
			m_log4j.error("Error message received while "+processInWhichExceptionIsThrown+":"+bucketName+":in AmazonClientException:"+errorMsg);
			SetErrorDetailsForClientException(errorMsg, errDetails);
		}
		else {
			String errorMsg = e.getMessage();
			m_log4j.error("Error message received while "+processInWhichExceptionIsThrown+":"+bucketName+":in Exception:"+errorMsg);
			SetErrorDetailsForClientException(errorMsg, errDetails);
		}
		m_log4j.error("Error message received while "+processInWhichExceptionIsThrown+":"+bucketName+":: in Exception :error::"+e.getMessage());
		e.printStackTrace();
		return errDetails;
	}


	/**
	 * 0 selects path style for clients built afterwards; clients that already exist keep their
	 * addressing.
	 */
	@Override
	public void SetEndPointAccessMethod(int a_iEndPointAccessMethod) {
		m_iEndPointAccessMethod = a_iEndPointAccessMethod;
	}



	@Override
	public void SetStorageAccessTierType(int storageAccessTierType) {
		m_storageAccessTierType = storageAccessTierType;
	}



	/**
	 * Downloads an object with a plain getObject and streams it to the file through a 1 MiB
	 * buffer, repeating up to five times until the file length equals the object's content length.
	 * Exceptions are classified through ProcessException and copied into errDetails with
	 * CopyErrorDetails; false means all five attempts failed.
	 */
	public boolean DownloadFileUsingGetObj(String s3FileKey, File downloadFile, ErrorDetails errDetails) {
		boolean downloadStatus = false;
		long objSize = 0;
		int reAttempt = 0;
		AmazonS3 s3Client = InitializeS3Client();
		m_log4j.info("Started downloadfile for chunk::"+s3FileKey);
		long startTime = System.currentTimeMillis();

		while(reAttempt < 5) {
			try { 
				com.amazonaws.services.s3.model.S3Object s3Obj = null; 
				s3Obj  = s3Client.getObject(bucketName, s3FileKey);
				if(s3Obj != null) {
					m_log4j.info("GetObject success");
					objSize = s3Obj.getObjectMetadata().getContentLength() ; 
					m_log4j.info("objSize::"+objSize);
					S3ObjectInputStream s3is = null;
					s3is = s3Obj.getObjectContent();
					if(s3is != null) {
						// createNewFile only reports whether the file was new; the
						// FileOutputStream that follows truncates an existing file, so each
						// attempt rewrites it from the start.
						boolean creationStatus =downloadFile.createNewFile();
						m_log4j.info("creationStatus::"+creationStatus);
						FileOutputStream fos = null;							
						fos = new FileOutputStream(downloadFile);		
						if (fos != null) 
						{
							byte[] read_buf = new byte[1024*1024];
							int read_len = 0;
							while ((read_len = s3is.read(read_buf)) > 0)
							{
								fos.write(read_buf, 0, read_len);						
							}							    	   
							s3is.close();
							fos.close(); 
							m_log4j.info("File streams closed");
						}
					}
					else {m_log4j.info("s3is is null");}
				}
				m_log4j.info("objSize::"+objSize+"::myFile.length()::"+downloadFile.length());
				// A size mismatch uses up an attempt without recording anything in errDetails.
				if(objSize != downloadFile.length()) 
				{
					reAttempt++;
					m_log4j.error("Reattempting file for download::"+s3FileKey);
					continue;
				} 
				long endTime  =System.currentTimeMillis();						
				m_log4j.info("File downloaded successfully::"+s3FileKey+"::time taken::"+(endTime-startTime));
				downloadStatus = true;
				break;
			} catch(Exception exp) 
			{
				errDetails.CopyErrorDetails(ProcessException(exp, " while downloading using GetObject"));
				reAttempt++;
				continue;
			}
		}
		return downloadStatus;
	}


	/**
	 * Maps the tier value to an SDK storage class by comparing it with STORAGE_ACCESS_TIER
	 * ordinals. A value matching no entry, and the Glacier Instant Retrieval tier, keep Standard.
	 * Upload callers ask for a class only when the tier value is above 0.
	 */
	public StorageClass GetStorageAccessTierBasedOnItsType()
	{
		StorageClass storageClass = StorageClass.Standard;
		if (m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal()) {
			storageClass = StorageClass.Standard;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_INTELLIGENT_TIERING.ordinal()) {
			storageClass = StorageClass.IntelligentTiering;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD_IA.ordinal()) {
			storageClass =  StorageClass.StandardInfrequentAccess;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_ONE_ZONE_IA.ordinal()) {
			storageClass = StorageClass.OneZoneInfrequentAccess;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_GLACIER.ordinal()) {
			storageClass = StorageClass.Glacier;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_GLACIER_INSTANT_RETRIEVAL.ordinal()) {
			// keeps the Standard storage class
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_GLACIER_DEEP_ARCHIVE.ordinal()) {
			storageClass = StorageClass.DeepArchive;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_OUTPOSTS.ordinal()) {
			storageClass = StorageClass.Outposts;
		}
		else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.S3_REDUCED_REDUNDANCY.ordinal()) {
			storageClass = StorageClass.ReducedRedundancy;
		}
		return storageClass;
	}


	/**
	 * Lists the names of the immediate sub-directories under prefix: it lists with "/" as the
	 * delimiter and strips the prefix and trailing slash from each common prefix. errDetails[0]
	 * must already hold an ErrorDetails, because it is passed into the helpers; only the first
	 * page of the listing is read.
	 */
	@Override
	public String[] GetSubDirs(String prefix, ErrorDetails[] errDetails) {
		String[] subDirList = null;
		ObjectListing objList = null;
		List<String> prefixList = new ArrayList<String>();
		List<String> subDirNameAloneList = new ArrayList<String>();
		AmazonS3 s3Client = InitializeS3Client();

		ListObjectsRequest listReq = InitializeListObjectsReq(prefix, "", "/", 0, errDetails[0]);

		try {
			objList = GetObjectListing(listReq, s3Client, errDetails[0]);
		}
		catch(Exception except) {
			errDetails[0] = ProcessException(except, "getting object list");
		}
		System.out.println("SubDirList - ObjList::"+(objList==null));
		try {
			prefixList = objList.getCommonPrefixes();
		}
		catch(Exception except) {
			errDetails[0] = ProcessException(except, "getting commonprefix");
		}
		for (String prefiix : prefixList) {
			System.out.println("Prefix::"+prefiix);
			// For prefix "backups/", the common prefix "backups/serverA/" becomes "serverA". The
			// prefix is expected to end with the separator.
			String fullSubDirName = prefiix;
			//Avoiding prefix and its separator("/")
			String subDirNameAlone = fullSubDirName.substring(prefix.length(),fullSubDirName.length()-1);
			System.out.println("SubdirectoryNameAlone: "+subDirNameAlone);
			subDirNameAloneList.add(subDirNameAlone);
		}

		subDirList = subDirNameAloneList.toArray(new String[0]);
		return subDirList;
	}



	/**
	 * Copies an object to another key in the same bucket through a transfer manager built for this
	 * call. The finally block shuts the manager down whether or not the copy succeeds.
	 * errDetails[0] must already exist, since failures write into it.
	 */
	@Override
	public boolean CopyFile(String s3FileKey, String destinationS3FileKey, ErrorDetails[] errDetails) 
	{
		boolean copyStatus=false;			
		try {	
			AmazonS3 s3Client = InitializeS3Client();
			try 
			{
				m_log4j.info("Started copying file from : "+bucketName+" : " +s3FileKey +" : to :" +destinationS3FileKey+":");
				TransferManager tx = TransferManagerBuilder.standard().withS3Client(s3Client).build();
				try
				{
					Copy copy = tx.copy(bucketName, s3FileKey, bucketName, destinationS3FileKey);
					copy.waitForCompletion();
				}
				finally
				{
					tx.shutdownNow();
				}
				copyStatus=true;
				m_log4j.info("Successfully copied file from : "+bucketName+" : " +s3FileKey +" : to :" +destinationS3FileKey+":");
			}
			catch (AmazonS3Exception s3Except) 
			{
				String errorXML = s3Except.getErrorResponseXml();
				String errorCodeString = s3Except.getErrorCode();
				m_log4j.error("Error xml received while performing copyObject:"+s3FileKey+": in AmazonS3Exception:"+errorXML);
				SetErrorDetailsForS3Exception(errorXML, errorCodeString, errDetails[0]);
			}
			catch (AmazonServiceException serviceExcept) 
			{
				String errorMessage = serviceExcept.getErrorMessage();
				String errorCodeString = serviceExcept.getErrorCode();
				m_log4j.error("Error message received while performing copyObject:"+s3FileKey+": in AmazonServiceException:"+errorMessage);
				SetErrorDetailsForServiceException(errorCodeString, errDetails[0]);
			} 
			catch (AmazonClientException clientExcept) 
			{
				String errorMessage = clientExcept.getMessage();
				m_log4j.error("Error message received while performing copyObject:"+s3FileKey+": in AmazonClientException:"+errorMessage);
				SetErrorDetailsForClientException(errorMessage, errDetails[0]);
			}
			catch(Throwable th) 
			{
				m_log4j.error("Error while performing copyObject:"+s3FileKey+":::"+th.getMessage());
			}
		} 
		catch (AmazonS3Exception s3Except) 
		{
			String errorXML = s3Except.getErrorResponseXml();
			String errorCodeString = s3Except.getErrorCode();
			m_log4j.error("Error xml received in copyObject:"+s3FileKey+": in AmazonS3Exception:"+errorXML);
			SetErrorDetailsForS3Exception(errorXML, errorCodeString, errDetails[0]);
		}
		catch (AmazonServiceException serviceExcept) 
		{
			String errorMessage = serviceExcept.getErrorMessage();
			String errorCodeString = serviceExcept.getErrorCode();
			m_log4j.error("Error message received in copyObject:"+s3FileKey+": in AmazonServiceException:"+errorMessage);
			SetErrorDetailsForServiceException(errorCodeString, errDetails[0]);
		} 
		catch (AmazonClientException clientExcept) 
		{
			String errorMessage = clientExcept.getMessage();
			m_log4j.error("Error message received in copyObject:"+s3FileKey+":in AmazonClientException:"+errorMessage);
			SetErrorDetailsForClientException(errorMessage, errDetails[0]);
		}
		catch(Throwable th) 
		{
			m_log4j.error("Error in copyObject:"+s3FileKey+":::"+th.getMessage());
		}				
		return copyStatus;
	}


	/**
	 * Stores access method 0, path style, for this repository id through MySQLWrapper, bracketed
	 * by Initialize and Finalize. Only the stored value changes; m_iEndPointAccessMethod is not
	 * touched.
	 */
	public void UpdateEndpointAccessMethodAsPathStyle()
	{
		MySQLWrapper mySQLWrapper=new MySQLWrapper();
		mySQLWrapper.SetLoggerObject(m_log4j);
		mySQLWrapper.Initialize("", -1);
		boolean updateStatus = mySQLWrapper.UpdateEndpointAccessMethodForRepo(0,m_globalRepoID);
		m_log4j.info("Update status of ENDPOINT_ACCESS_METHOD::"+updateStatus+"::globalRpeoiID::"+m_globalRepoID);
		mySQLWrapper.Finalize();
		if(updateStatus)
			m_log4j.info("Updated path style access for repo::"+m_globalRepoID);
	}


//Checks object lock configuration of the bucket and, when enabled, validates the bucket policy
public boolean IsImmutabilityEnabled(ErrorDetails[] errorDetails)
{
	// Returns false when the lock configuration cannot be read, with errorDetails[0] replaced by
	// ProcessException's result. Otherwise, a bucket whose ObjectLockEnabled is "Enabled" goes on
	// to policy validation, and the validation result becomes the return value.
	ErrorDetails errDetails = new ErrorDetails();
	errorDetails[0] = errDetails;
	boolean isImmutable = false;
	AmazonS3 s3Client = InitializeS3Client();
	GetObjectLockConfigurationRequest getObjLockConf = new GetObjectLockConfigurationRequest();
	getObjLockConf.setBucketName(bucketName);
	GetObjectLockConfigurationResult getObjLockConfResult = null;
	try {
		getObjLockConfResult = s3Client.getObjectLockConfiguration(getObjLockConf);
	} catch (Exception e) {
		errorDetails[0] = ProcessException(e, " getting objectlock configuration");
		m_log4j.error("Failed to get objecLockConf ::"+bucketName+"::error::"+e.getMessage());
		e.printStackTrace();
	}
	if (getObjLockConfResult == null)
	{
		return false;
	}
	ObjectLockConfiguration objectLockConf = getObjLockConfResult.getObjectLockConfiguration();
	String objectLockEnabled = objectLockConf.getObjectLockEnabled();
	System.out.println("objLockEnabled::"+objectLockEnabled);
	// contentEquals is exact and case-sensitive, so only the string "Enabled" counts.
	isImmutable = objectLockEnabled.contentEquals("Enabled");
	ObjectLockRule objLockRule = null;
	try {
		objLockRule = objectLockConf.getRule();
	} catch (Exception ex) {
		errorDetails[0] = ProcessException(ex, " getting objectlock rule");
		m_log4j.error("Failed to get objLockRule::"+bucketName+"::error::"+ex.getMessage());
		ex.printStackTrace();
	}
	if (objLockRule != null)
	{
		DefaultRetention defRetention = null;
		try {
			defRetention = objLockRule.getDefaultRetention();
		} catch (Exception ex) {
			errorDetails[0] = ProcessException(ex, " getting default retention");
			m_log4j.error("Failed to get defaultr retention::"+bucketName+"::error::"+ex.getMessage());
			ex.printStackTrace();
		}
		if (defRetention != null)
		{
			String retentionMode = "";
			try {
				retentionMode = defRetention.getMode();
			} catch (Exception ex) {
				errorDetails[0] = ProcessException(ex, " getting default retention mode");
				m_log4j.error("Failed to get default retention mode::"+bucketName+"::error::"+ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
	if (isImmutable)
	{
		m_log4j.info("Validated Immutable configuration enabled in the bucket. Need to proceed with Policy Validation");
		ValidatorClass policyValidator = new ValidatorClass(accessKey, secretKey, bucketName, region, endPoint, m_iRepoType);
		// errorDetails is passed through, so the validator's details reach the caller.
		isImmutable = policyValidator.PerformValidationOperations(errorDetails);
		m_log4j.info("Policy validation status::"+isImmutable);
		m_log4j.info("Policy validation::Errorcode:::"+errorDetails[0].errorCode);
		m_log4j.info("Policy validation ::ErrorMsg::::"+errorDetails[0].errorMessage);
	}
	return isImmutable;
}

	
//Builds sample lifecycle rules; the configuration is not applied to any bucket
public void SetLifeCycleRules()
{
// Create a rule to archive immediately an object with a specific key name prefix.
BucketLifecycleConfiguration.Rule rule1 = new BucketLifecycleConfiguration.Rule()
    .withId("Archive immediately rule")
    .withFilter(new LifecycleFilter(new LifecyclePrefixPredicate("glacierobjects/")))
    .addTransition(new BucketLifecycleConfiguration.Transition().withDays(0)
        .withStorageClass(StorageClass.Glacier))
    .withStatus(BucketLifecycleConfiguration.ENABLED);

// Create a rule to expire noncurrent versions of objects tagged for archiving 10 days after they
// become noncurrent.
BucketLifecycleConfiguration.Rule rule2 = new BucketLifecycleConfiguration.Rule()
    .withId("Archive and then delete rule")
    .withFilter(new LifecycleFilter(new LifecycleTagPredicate(new Tag("archive", "true"))))
	.withNoncurrentVersionExpirationInDays(10)
    .withStatus(BucketLifecycleConfiguration.ENABLED);

BucketLifecycleConfiguration configuration = new BucketLifecycleConfiguration()
    .withRules(Arrays.asList(rule1, rule2));
}
	

/**
 * Copies an object between the given buckets with one copyObject call on a fresh client. When
 * updateObjectLockSettings is true, the copy carries m_objectLockMode; no retain-until date is set
 * here. Success means the SDK returned a result, and errorDetails[0] ends up holding this call's
 * local details.
 */
public boolean CopyObject(String srcBucketName,String srcS3FileKey,String destinationBuckName,String destS3FileKey,boolean updateObjectLockSettings,ErrorDetails[] errorDetails)
{
boolean isFileCopied = false;
CopyObjectRequest copyObjReq= null;
ErrorDetails errDetails = new ErrorDetails();
errorDetails[0] = errDetails;

    try{
    	copyObjReq = new CopyObjectRequest()
        .withSourceBucketName(srcBucketName)
        .withSourceKey(srcS3FileKey)
        .withDestinationBucketName(destinationBuckName)
        .withDestinationKey(destS3FileKey);
    	
    	if(updateObjectLockSettings)
    	{
    		copyObjReq = copyObjReq.withObjectLockMode(m_objectLockMode);
    	}
    
    }catch(AmazonS3Exception s3Except)
    {
    	String errorXML = s3Except.getErrorResponseXml();
    	String errorCodeString = s3Except.getErrorCode();
    	m_log4j.error("Error xml received while initializng CopyReq :"+bucketName+":in AmazonS3Exception:"+errorXML);
    	SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
    	s3Except.printStackTrace();
    }
    catch(AmazonServiceException  serviceExcept)
    {
    	String errorMsg = serviceExcept.getErrorMessage();
    	String errorCodeString = serviceExcept.getErrorCode();
    	m_log4j.error("Error message received while initializng CopyReq:"+bucketName+": in AmazonServiceException:"+errorMsg);
    	SetErrorDetailsForServiceException(errorCodeString,errDetails);
    }
    catch(AmazonClientException clientExcept)
    {
    	String errorMsg = clientExcept.getMessage();
    	m_log4j.error("Error message received while initializng CopyReq :"+bucketName+":in AmazonClientException:"+errorMsg);
    	SetErrorDetailsForClientException(errorMsg,errDetails);
    }
    catch(Exception e)
    {
    	m_log4j.error("Error message received while initializng CopyReq ::"+bucketName+"::error::"+e.getMessage());
    	e.printStackTrace();    	
    }

    // A null request means building it failed, so the method returns before any client is created.
    if (copyObjReq == null)
    {
    	errorDetails[0] = errDetails;
    	return false;
    }
    AmazonS3 s3Client = InitializeS3Client();

    CopyObjectResult copyObjReslt = null;
    try{
	    copyObjReslt = s3Client.copyObject(copyObjReq);
	    } catch(AmazonS3Exception s3Except)
     {
    	String errorXML = s3Except.getErrorResponseXml();
    	String errorCodeString = s3Except.getErrorCode();
    	m_log4j.error("Error xml received while copying object :"+bucketName+":in AmazonS3Exception:"+errorXML);
    	SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
    	s3Except.printStackTrace();
    }
    catch(AmazonServiceException  serviceExcept)
    {
    	String errorMsg = serviceExcept.getErrorMessage();
    	String errorCodeString = serviceExcept.getErrorCode();
    	m_log4j.error("Error message received while  copying object:"+bucketName+": in AmazonServiceException:"+errorMsg);
    	SetErrorDetailsForServiceException(errorCodeString,errDetails);
    }
    catch(AmazonClientException clientExcept)
    {
    	String errorMsg = clientExcept.getMessage();
    	m_log4j.error("Error message received while copying object:"+bucketName+":in AmazonClientException:"+errorMsg);
    	SetErrorDetailsForClientException(errorMsg,errDetails);
    }
    catch(Exception e)
    {
    	m_log4j.error("Error message received while copying object ::"+bucketName+":: in Exception :error::"+e.getMessage());
    	e.printStackTrace();    	
    }

    errorDetails[0] = errDetails;
    if(copyObjReslt != null)
    {
    	m_log4j.info("Last Modified time of copied result::"+copyObjReslt.getLastModifiedDate().toString());
    	isFileCopied = true;
    }
    return isFileCopied;

}

/*
SetObjectRetention is called for objects that are already written in the locked state and this is to add additional
behaviours
*/
public boolean UpdateRetentionSettings(String s3FileKey,long expirationTime,ErrorDetails[] errorDetails)
{
	// Applies a retain-until time, given in epoch seconds, to one key, using the mode in
	// m_objectLockMode, so SetObjectLockMode must run first. Every exception is classified into
	// errorDetails[0]; those that are not AWS exceptions go through the client-exception message
	// mapping.
	boolean updateStatus = false;
	ErrorDetails errDetails = new ErrorDetails();
	errorDetails[0] = errDetails;

	AmazonS3 s3Client = InitializeS3Client();

    java.util.Date d = java.util.Date.from(Instant.ofEpochSecond(expirationTime));
    
    // Retain the object until the given expiration time (epoch seconds).

    ObjectLockRetention objLockRet = new ObjectLockRetention().withMode(m_objectLockMode).withRetainUntilDate(d);

    SetObjectRetentionRequest setObjRet = new SetObjectRetentionRequest()
        .withBucketName(bucketName)
        .withKey(s3FileKey)
        .withRetention(objLockRet);
        
    try {
      s3Client.setObjectRetention(setObjRet);
      updateStatus = true;

    } catch (Exception e) {
    	if(e instanceof AmazonS3Exception)
    	{
   	    	String errorXML = ((AmazonS3Exception)e).getErrorResponseXml();
        	String errorCodeString = ((AmazonS3Exception)e).getErrorCode();
        	m_log4j.error("Error xml received while updating retention setting:"+s3FileKey+":in AmazonS3Exception:"+errorXML);
        	SetErrorDetailsForS3Exception(errorXML,errorCodeString,errDetails);
        	e.printStackTrace();
    	}
    	else if(e instanceof AmazonServiceException)
    	{
        	String errorMsg = ((AmazonServiceException)e).getErrorMessage();
        	String errorCodeString = ((AmazonServiceException)e).getErrorCode();
        	m_log4j.error("Error message received while updating retention setting:"+bucketName+": in AmazonServiceException:"+errorMsg);
        	SetErrorDetailsForServiceException(errorCodeString,errDetails);
    	}
    	else if(e instanceof AmazonClientException)
    	{
	    	String errorMsg = e.getMessage();
	    	m_log4j.error("Error message received while updating retention setting:"+bucketName+":in AmazonClientException:"+errorMsg);
	    	SetErrorDetailsForClientException(errorMsg,errDetails);
    	}
    	else
    	{
	    	String errorMsg = e.getMessage();
	    	m_log4j.error("Error message received while updating retention setting:"+bucketName+":in Exception:"+errorMsg);
	    	SetErrorDetailsForClientException(errorMsg,errDetails);
    	}
    	m_log4j.error("Error message received while updating retention setting::"+bucketName+":: in Exception :error::"+e.getMessage());
    	e.printStackTrace();    
    }
	
	return updateStatus;

}


public void SetImmutabilityStatus(boolean isImmutabilityEnabled)
{
	m_isImmutabilityEnabled = isImmutabilityEnabled;
}


/**
 * Adds a lifecycle rule that expires noncurrent versions under the prefix one day after they
 * become noncurrent. Endpoints containing "backblaze" go through BackblazeB2Api with the same
 * credentials, bucket and prefix instead. On the S3 path the rule is appended to the bucket's
 * existing rules; errors are classified into errorDetails[0] and the method returns false.
 */
public boolean SpecifyLifeCycleConfigurationToExpireOlderVersion(String prefix,ErrorDetails[] errorDetails)
{
boolean requestStatus = false;
//Backblaze endpoints create the lifecycle policy through the B2 API.
if(endPoint.contains("backblaze"))
{
	BackblazeB2Api backblazeapi =  new BackblazeB2Api(accessKey,secretKey,endPoint,prefix,bucketName);
	requestStatus = backblazeapi.createLifecyclePolicy();
	m_log4j.info("createLifecyclePolicy Status ::"+requestStatus);
}
else
{
try{
    AmazonS3 s3Client = InitializeS3Client();
	long currentTimeInSec = (System.currentTimeMillis()/1000);
	// Rule ids combine the prefix with the current epoch second, e.g. "repo7_123" for prefix repo7
	// at second 123. Calls for the same prefix in different seconds therefore add separate rules.
	String idString = prefix+"_"+String.valueOf(currentTimeInSec);
 
		  BucketLifecycleConfiguration.Rule rule = new BucketLifecycleConfiguration.Rule()
					.withId(idString)
			    	.withNoncurrentVersionExpirationInDays(1)
			    	.withStatus(BucketLifecycleConfiguration.ENABLED.toString())
			        .withFilter(new LifecycleFilter(new LifecyclePrefixPredicate(prefix)));
         
		  BucketLifecycleConfiguration configuration = new BucketLifecycleConfiguration();
		  
		  // A null result means the bucket has no lifecycle configuration yet, and the else branch
		  // starts a new rule list. The set call replaces the whole configuration, so the existing
		  // rules are kept only because they are fetched here first.
		  configuration = s3Client.getBucketLifecycleConfiguration(bucketName);
		  
		  //If Config exist get the current set of configuration and add the new one
		  if(configuration != null)
		  {
			  configuration.getRules().add(rule);
		  }
		  else
		  {
			  List<BucketLifecycleConfiguration.Rule> rules = new ArrayList<BucketLifecycleConfiguration.Rule>(); 
			   
			  rules.add(rule); 
			  
			  configuration = new BucketLifecycleConfiguration().withRules(rules);
		  }
	    
	    	s3Client.setBucketLifecycleConfiguration(bucketName, configuration); 
 
	   requestStatus = true;
  }
	catch(Exception excep)
	{
    	errorDetails[0] = ProcessException(excep," setting lifecycle policy");
		
	}
}
return requestStatus;
}


public void SetAzureApplicationDetails(String a_strClientID,String a_strClientSecret,String a_strTenantID,String a_strSubscriptionID,String a_ResourceGroupName) {
	// dummy call. 
}


public boolean ValidateAzureApplicationDetails(ErrorDetails[] errorDetails) {
// dummy call.
	return false;
}


/**
 * Stores the account id and role ARN that batch jobs need; CreateRoleAndAttachPolicy writes its
 * values to the database rather than to these fields.
 */
public void SetAccountDetails(String accountID,String iamArnRole) {
	this.accountID = accountID;
	this.iamArnRole = iamArnRole;
}


	
	/**
	 * Creates an S3 Batch Operations job that sets object-lock retention, with mode
	 * m_objectLockMode and retain-until expirationTime, on every object listed in a CSV manifest
	 * stored in this bucket. The manifest's ETag is read first, and the job writes a
	 * failed-tasks-only report under the output manifest's directory. Returns the job id, or an
	 * empty string after the error is classified into errorDetails[0]; accountID and iamArnRole
	 * must already be set.
	 */
	public String CreateBatchOperation(String manifestFile,String outputManifestFile,long expirationTime,ErrorDetails[] errorDetails)
	{
		m_log4j = GetLoggerObject();
		String jobID = "";
		// ARN form of the bucket and manifest: bucket "bk" with manifest "lists/m.csv" gives
		// "arn:aws:s3:::bk" and "arn:aws:s3:::bk/lists/m.csv".
		String manifestBucketName = "arn:aws:s3:::"+bucketName;
		String manifestObjectLocation = manifestBucketName+"/"+manifestFile;
		m_log4j.info("manifestBucketName::"+manifestBucketName+"::manifestObjectLocation::"+manifestObjectLocation);
		
		// The report prefix is the directory part of the name: "reports/run1/out.csv" gives
		// "reports/run1". A name without a slash makes substring(0, -1) throw here, outside the
		// try, so the exception leaves the method.
		int posOfSlash = outputManifestFile.lastIndexOf("/");
		String outputManifestPrefix = outputManifestFile.substring(0, posOfSlash);
		
		// A new UUID per call becomes the client request token, so each call is a distinct job
		// request.
		String uuid = UUID.randomUUID().toString();
		
		m_log4j.info("Uuid::"+uuid);
		
		try{
		java.util.Date d = java.util.Date.from(Instant.ofEpochSecond(expirationTime));

		AmazonS3 s3Client = InitializeS3Client();
		 // The job manifest must name the manifest object's ETag, which ties the job to this
		 // version of the manifest.
		 String eTagOfManifestFile = s3Client.getObjectMetadata(bucketName, manifestFile).getETag();		 
			
	    JobOperation jobOperation = new JobOperation()
            .withS3PutObjectRetention(
                    new S3SetObjectRetentionOperation()
                    .withRetention(new S3Retention().withMode(m_objectLockMode).withRetainUntilDate(d)
                        ));

	    m_log4j.info("Etag::"+eTagOfManifestFile);
	    // Manifest rows have two columns, bucket then key, in the fixed CSV format named here.
	    JobManifest manifest = new JobManifest()
            .withSpec(new JobManifestSpec()
                .withFormat("S3BatchOperations_CSV_20180820")
                .withFields("Bucket","Key"))
                .withLocation(new JobManifestLocation()
                    .withObjectArn(manifestObjectLocation)
                    .withETag(eTagOfManifestFile));
                    
	    // The report goes to the same bucket under the output prefix and lists only failed tasks;
	    // MonitorBatchOperation later reads it from prefix/job-<id>/results/.
	    JobReport jobReport = new JobReport()
            .withBucket(manifestBucketName)
            .withPrefix(outputManifestPrefix)
            .withFormat("Report_CSV_20180820")
            .withEnabled(true)
            .withReportScope("FailedTasksOnly");
           
	    m_log4j.info("Going to initialize s3Control::"+region);
		
		ErrorDetails errDetails = new ErrorDetails();
		
	    BasicAWSCredentials testBasicAws = new BasicAWSCredentials (accessKey, secretKey);

	    AWSStaticCredentialsProvider testAwsStatis = new AWSStaticCredentialsProvider(
	                testBasicAws);
	   
	    AWSS3Control s3ControlClient = GetS3ControlClient(testAwsStatis);

	    System.out.println("Going to create batchoperation");
        
        System.out.println("Going to create batchoperation with null status::"+(s3ControlClient == null));
        m_log4j.info("JobOperation null status::"+(jobOperation == null)+"::manifest null status::"+(manifest == null)+"::jobreport null status::"+(jobReport == null));
		// Priority 1 and no confirmation step, so the job can run as soon as S3 has prepared it
		// without a separate approval call.
		CreateJobRequest createJob = new CreateJobRequest().withAccountId(accountID)
		    .withOperation(jobOperation)
		    .withManifest(manifest)
		    .withReport(jobReport)
		    .withPriority(1)
		    .withRoleArn(iamArnRole)
		    .withClientRequestToken(uuid)
		    .withDescription("job description")
		    .withConfirmationRequired(false);
		
	    CreateJobResult result = s3ControlClient.createJob(createJob);
	    SdkHttpMetadata sdkMd = result.getSdkHttpMetadata();
	    
	    System.out.println(sdkMd.getHttpStatusCode());
	    
	    jobID = result.getJobId();
	    
	    m_log4j.info("Batch Operation creation call over::"+sdkMd.getHttpStatusCode()+"::jobID::"+jobID);
		
		}catch(Exception excp)
		{
        	errorDetails[0] = ProcessException(excp,"CreateBatchOperation");
		}
	
		return jobID;
	}

	
	/**
	 * Polls a batch job every 5 seconds until it reaches a final state or a time limit. If tasks
	 * failed, it downloads the first report file to outputManifestFile and returns the failed keys
	 * read by GetFailedFileList; otherwise it returns null. A job that hangs yields
	 * BATCH_OPERATION_HANGING in errDetails[0], and the job's report directory is then deleted
	 * from the bucket.
	 */
	@Override
	public String [] MonitorBatchOperation(String jobId,String outputManifestFile, ErrorDetails [] errDetails)
	{
		m_log4j = GetLoggerObject();
		String [] subDirList = null;
		
		m_log4j.info("Created job " + jobId);
		String deleteManifestFileInS3Key = "";
		try
		{
			AWSS3Control s3ControlClient = GetS3ControlClient(new AWSStaticCredentialsProvider(new BasicAWSCredentials(this.accessKey, this.secretKey)));
			
			DescribeJobRequest describeJobRequest = new DescribeJobRequest()
					.withAccountId(this.accountID)
					.withJobId(jobId);
			DescribeJobResult describeJobResultFinal = null;
			
			long failedTaskCount = 0;
			// 600000 ms, ten minutes, allowed while the job is Failing, Cancelling, Completing or
			// Pausing.
			long timeOut = 1000*60*10;
			long startTime = System.currentTimeMillis();
			boolean isFailed = false;
			while (true)
			{
				DescribeJobResult describeJobResult = s3ControlClient.describeJob(describeJobRequest);
				String status = describeJobResult.getJob().getStatus();
				m_log4j.info("Job Status: " + status);
				
				// Complete, Failed, Cancelled and Paused end the wait, and the failed-task count
				// is taken from the final progress summary.
				if (JobStatus.fromValue(status) == JobStatus.Complete 
						|| JobStatus.fromValue(status) == JobStatus.Failed
						|| JobStatus.fromValue(status) == JobStatus.Cancelled
						|| JobStatus.fromValue(status) == JobStatus.Paused)
				{
					describeJobResultFinal = describeJobResult;
					JobProgressSummary progressSummary = describeJobResult.getJob().getProgressSummary();
					m_log4j.info("Total Number of Failed task:: " +  progressSummary.getNumberOfTasksFailed());	
					failedTaskCount = progressSummary.getNumberOfTasksFailed();
					
					break;
				}
				else if (JobStatus.fromValue(status) == JobStatus.Failing
						|| JobStatus.fromValue(status) == JobStatus.Cancelling
						|| JobStatus.fromValue(status) == JobStatus.Completing
						|| JobStatus.fromValue(status) == JobStatus.Pausing)
				{
					// A job still in a transitional state after ten minutes is treated as hanging:
					// isFailed is set and the loop ends. The time is measured from the start of
					// monitoring, not from when the state was entered.
					describeJobResultFinal = describeJobResult;
					long currentTime = System.currentTimeMillis();
					long timeDiff = currentTime - startTime;
					if (timeDiff > timeOut)
					{
						JobProgressSummary progressSummary = describeJobResult.getJob().getProgressSummary();
						m_log4j.info("Total Number of failed task:: " +  progressSummary.getNumberOfTasksFailed());	
						failedTaskCount = progressSummary.getNumberOfTasksFailed();
						isFailed = true;
						break;
					}
				}
				
				
				// check if the job is hanging with time more than 2 minutes
				if (JobStatus.fromValue(status) == JobStatus.New 
						|| JobStatus.fromValue(status) == JobStatus.Ready 
						|| JobStatus.fromValue(status) == JobStatus.Preparing)
				{
					describeJobResultFinal = describeJobResult;
					// A job still New, Ready or Preparing after 120000 ms, two minutes from the
					// start of monitoring, is also treated as hanging.
					long timeOutPeriod = 1000 * 60 * 2;
					long currentTime = System.currentTimeMillis();
					long timeDiff = currentTime - startTime;
					if (timeDiff > timeOutPeriod)
					{
						JobProgressSummary progressSummary = describeJobResult.getJob().getProgressSummary();
						m_log4j.info("Total Number of task:: " +  progressSummary.getTotalNumberOfTasks());	
						failedTaskCount = progressSummary.getNumberOfTasksFailed();
						isFailed = true;
						break;
					}

				}

				JobProgressSummary progressSummary = describeJobResult.getJob().getProgressSummary();
				m_log4j.info("Number of task failed:: " +  progressSummary.getNumberOfTasksFailed());	
				m_log4j.info("Number of task succeeded:: " +  progressSummary.getNumberOfTasksSucceeded());	
				m_log4j.info("Total Number of task:: " +  progressSummary.getTotalNumberOfTasks());	
				failedTaskCount = progressSummary.getNumberOfTasksFailed();
				try {
					// Five-second pause between polls; an interrupt only cuts the current pause
					// short.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			JobReport jobReport = describeJobResultFinal.getJob().getReport();
			String manifestOutputPrefix = jobReport.getPrefix();
					
			// Report directory for the job: prefix "reports/run1" with job id "J1" gives
			// "reports/run1/job-J1/", and the result files sit under its "results/" subfolder. The
			// directory form is kept for the cleanup below.
			String outputManifestFileInS3Key = manifestOutputPrefix + "/job-" + jobId + "/";
			deleteManifestFileInS3Key = outputManifestFileInS3Key;
					
		
			// Reports are read only for a job that finished with failures; a hanging job skips the
			// report even if some tasks failed.
			if (failedTaskCount > 0 && !isFailed)
			{
				m_log4j.info("Report prefix::" +  jobReport.getPrefix());
				m_log4j.info("Report format::" +  jobReport.getFormat());
				m_log4j.info("Report scope::" +  jobReport.getReportScope());
				m_log4j.info("Report bucket::" +  jobReport.getBucket());
				
				String outputManifestFileInS3 = manifestOutputPrefix + "/job-" + jobId + "/results/";
				// Argument order is prefix, marker "/", delimiter "*", max_keys 1 and limit 1, so
				// each page holds one key and listing continues through every page; the first key
				// returned is taken as the report file.
				List<String> outPutManifestFileKey = ListFilesUsingPrefix(outputManifestFileInS3, "/", "*", 1, 1, errDetails[0]);
				m_log4j.info("Output manifest file key size::" + outPutManifestFileKey.size());
				if (!outPutManifestFileKey.isEmpty())
				{
					ErrorDetails [] tempErrDetails = new ErrorDetails[1];
					tempErrDetails[0] = new ErrorDetails();
					// Separate details objects keep a download or parse failure from overwriting
					// errDetails until the outcome is known; each then becomes errDetails[0].
					boolean downloadStatus = DownloadFile(outputManifestFile, outPutManifestFileKey.get(0), tempErrDetails);
					m_log4j.info("Output manifest file downloadStatus::" + downloadStatus);
					if (downloadStatus)
					{
						ErrorDetails [] tempErrorDetails = new ErrorDetails[1];
						tempErrorDetails[0] = new ErrorDetails();
						subDirList = GetFailedFileList(outputManifestFile, tempErrorDetails);
						errDetails[0] = tempErrorDetails[0];
					}
					else
					{
						m_log4j.error("Downloading result failed::" + outputManifestFile + "::errorCode::" + tempErrDetails[0].errorCode);
						errDetails[0] = tempErrDetails[0];
					}
				}
				else
				{
					m_log4j.info("outPutManifestFileKey is empty");
				}
			}
			else if (isFailed)
			{
				ErrorDetails errorDetails = new ErrorDetails();
				errorDetails.errorCode = ErrorCodes.BATCH_OPERATION_HANGING.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.BATCH_OPERATION_HANGING.geterrorMsg();
				errDetails[0]=errorDetails;
			}
			else
			{
				m_log4j.info("No failed tasks");
			}
		}
		catch (Exception ex)
		{
			errDetails[0] = ProcessException(ex, "Monitoring Batch Operation");
		}
		
		try
		{
			//deleting the job's report files from S3
			ErrorDetails Errordetail = new ErrorDetails();
			// Removes the job's report files under the job directory; cleanup failures only go to
			// the log unless an exception escapes DeleteFilesUsingPrefix.
			boolean deleteStatus = DeleteFilesUsingPrefix(deleteManifestFileInS3Key, "*", Errordetail);
			m_log4j.info("!!deleteStatus of deleteManifestFileInS3Key ::   " + deleteStatus +" :: "+deleteManifestFileInS3Key );


		}
		catch (Exception e)
		{
			errDetails[0]=ProcessException(e, "deleteManifestFileInS3 in Batch Operation");
		}
		
		return subDirList;
	}

	

	// The S3 Control client of the region, or of the endpoint that the configuration sets (ObjectStorage@S3ControlEndPoint)
	private AWSS3Control GetS3ControlClient(AWSStaticCredentialsProvider credentialsProvider)
	{
		// When the S3ControlEndPoint setting is empty, the region's standard endpoint is used, and
		// Regions.fromName rejects an empty or unknown region name with an exception. A configured
		// endpoint is used as given, with host-prefix injection disabled so the SDK does not
		// prepend the account id to the host name.
		AWSS3ControlClientBuilder s3ControlClientBuilder = AWSS3ControlClient.builder().withCredentials(credentialsProvider);
		if (sgConfig.s3ControlEndPoint.isEmpty())
		{
			return s3ControlClientBuilder.withRegion(Regions.fromName(region)).build();
		}
		return s3ControlClientBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(sgConfig.s3ControlEndPoint, region))
				.withClientConfiguration(new ClientConfiguration().withDisableHostPrefixInjection(true)).build();
	}

/**
 * Reads a batch report CSV, collects the key column of every row that has exactly seven columns,
 * and deletes the local file afterwards in every case. A row with any other column count is logged
 * and sets BATCH_OPERATION_HANGING in tempErrorDetails[0] while the scan continues. The result is
 * null when the file has no rows or cannot be read.
 */
public String[] GetFailedFileList(String outputManifestFile, ErrorDetails[] tempErrorDetails)
{
    m_log4j = GetLoggerObject();
    tempErrorDetails[0] = new ErrorDetails();
    String[] failedFilesList = null;
    try (CSVReader csvReader = new CSVReader(new FileReader(outputManifestFile))) {
        
        List<String[]> records = csvReader.readAll();
        List<String> failedFileName = new ArrayList<>();

        for (String[] record : records) {
            // Seven columns, indexes 0 to 6: index 1 is the key, 4 the error code and 6 the error
            // message. A row with columns c0 through c6 contributes c1 to the result.
            if (record.length == 7) {
                String fileName = record[1];
                String errorCode = record[4];
                String errorMessage = record[6];

                failedFileName.add(fileName);
                m_log4j.info("File Name: " + fileName);
                m_log4j.info("Error Code: " + errorCode);
                m_log4j.info("Error Message: " + errorMessage);
                m_log4j.info("-----------------------------");
            } else {
                m_log4j.error("Invalid record: " + String.join(",", record));
                tempErrorDetails[0].errorCode = ErrorCodes.BATCH_OPERATION_HANGING.geterrorCode();
                tempErrorDetails[0].errorMessage = ErrorCodes.BATCH_OPERATION_HANGING.geterrorMsg();
            }
            // Rebuilt after every row, so it holds all keys gathered so far, including after
            // invalid rows.
            failedFilesList= failedFileName.toArray(new String[failedFileName.size()]);
        }

    } catch (IOException | CsvException e) {
    	m_log4j.error("Error thrown while reading output Manifest File::" + e.getMessage());
        e.printStackTrace();
    }    
    try
    {
    	//deleting the local output manifest file
    	FileUtil fileUtil = new FileUtil();
		// The local report is deleted even when reading it failed, so it cannot be read again
		// afterwards.
		boolean deleteStatus = fileUtil.DeleteFile(outputManifestFile);
		m_log4j.info("!!deleteStatus of outputManifestFile ::   " + deleteStatus +" :: "+outputManifestFile);

    }
    catch (Exception e)
    {
		m_log4j.error("Error thrown while delete Manifest File::" + e.getMessage());
        e.printStackTrace();
    }
	return failedFilesList;
}


	/**
	 * Chains IAM steps through IamManagementClient, each running only if the previous one
	 * succeeded: create the role, create the batch policy, attach it to the user, attach it to the
	 * role, then store the account id and role ARN in the database. The result is the outcome of
	 * the last attach step reached; the database update is logged but does not change the result.
	 */
	@Override
	public boolean CreateRoleAndAttachPolicy(String roleName, String policyName,
			ErrorDetails[] errDetails)
	{
		boolean createStatus = false;
		IamManagementClient iamClient = new IamManagementClient();
		iamClient.SetCredentials(this.accessKey, this.secretKey, this.endPoint, this.region, this.bucketName);
		boolean roleCreationStatus = iamClient.CreateRole(roleName, errDetails);
		m_log4j.info("Status of role creation::roleName::" + roleName + "::Status::" + roleCreationStatus);
		if (roleCreationStatus)
		{
			boolean policyCreationStatus = iamClient.CreatePolicyForBatch(policyName, errDetails);
			m_log4j.info("Status of policy creation::policyName::" + policyName + "::Status::" + policyCreationStatus);
			if (policyCreationStatus)
			{
				createStatus = iamClient.AttachPolicyToUser(iamClient.m_userName, iamClient.m_iamPolicyARN, errDetails);
				m_log4j.info("Status of attach policy ::policyName::" + policyName + "::userName::" + iamClient.m_userName + "::Status::" + createStatus);
				if (createStatus)
				{
					createStatus = iamClient.AttachPolicyToRole(iamClient.m_roleName, iamClient.m_iamPolicyARN, errDetails);
					if (createStatus)
					{
						boolean updateStatus = UpdateAccountDetails(iamClient.m_accountID,iamClient.m_iamRoleARN);
						m_log4j.info("Update account details ::AccountID::" + iamClient.m_accountID + "::RoleARN::" + iamClient.m_iamRoleARN + "::Status::" + updateStatus);
					}
				}
			}
		}				
		return createStatus;
	}

	
	/**
	 * Writes the account id and role ARN for this repository id through MySQLWrapper. DBPort is a
	 * static field, so setting it to 32010 here affects every MySQLWrapper created afterwards in
	 * the process.
	 */
	private boolean UpdateAccountDetails(String accountID, String iamRoleARN)
	{
		boolean updateStatus = false;
		MySQLWrapper mySQL = new MySQLWrapper();
		MySQLWrapper.DBPort = 32010;
		mySQL.SetLoggerObject(m_log4j);
		mySQL.Initialize("", -1);
		updateStatus = mySQL.UpdateAccountAndRoleDetails(accountID, iamRoleARN, this.m_globalRepoID);
		mySQL.Finalize();
		return updateStatus;
	}

	
	/**
	 * 0 selects GOVERNANCE and any other value selects COMPLIANCE; the request builders receive
	 * the string form.
	 */
	@Override
	public void SetObjectLockMode(int ObjectLock_Mode)
	{
		if (ObjectLock_Mode == 0)
			m_objectLockMode = ObjectLockMode.GOVERNANCE.toString();
		else
			m_objectLockMode = ObjectLockMode.COMPLIANCE.toString();
	}

	
	/**
	 * Constant names match the lock-mode strings that the requests send, since SetObjectLockMode
	 * stores their toString form.
	 */
	public enum ObjectLockMode
	{
	  GOVERNANCE,
	  COMPLIANCE
	}


	/**
	 * Creates an IAM user, then a repository policy named userName + "_Policy", attaches the
	 * policy, and creates access keys, each step only after the previous one succeeded; for
	 * example, user "u1" gets policy "u1_Policy". On success it returns XML with the new access
	 * and secret keys Base64-encoded; any failed step yields an empty string, with details in
	 * errDetails.
	 */
	@Override
	public String CreateUserAndAttachPolicy(String userName, String s3FileKeyForCxRepo,String s3FileKeyForImmutableRepo,String immutableBuckName, ErrorDetails[] errDetails)
	{
		m_log4j.info("Entering S3API::CreateUserAndAttachPolicy ::userName::" + userName);
		String retXML = "";
		boolean createStatus = false;
		String policyName = userName + "_Policy";
		IamManagementClient iamClient = new IamManagementClient();
		iamClient.SetCredentials(this.accessKey, this.secretKey, this.endPoint, this.region, this.bucketName);
		boolean userCreationStatus = iamClient.CreateUser(userName, errDetails);
		m_log4j.info("Status of user creation::userName::" + userName + "::Status::" + userCreationStatus);
		if (userCreationStatus)
		{
			m_log4j.info("s3FileKeyForCxRepo::"+ s3FileKeyForCxRepo + "::s3FileKeyForImmutableRepo::" + s3FileKeyForImmutableRepo);
			boolean policyCreationStatus = iamClient.CreatePolicyForRepoLevelUser(policyName,s3FileKeyForCxRepo, s3FileKeyForImmutableRepo,immutableBuckName, errDetails);
			m_log4j.info("Status of policy creation::policyName::" + policyName + "::Status::" + policyCreationStatus);
			if (policyCreationStatus)
			{
				createStatus = iamClient.AttachPolicyToUser(iamClient.m_userName, iamClient.m_iamPolicyARN, errDetails);
				m_log4j.info("Status of attach policy ::policyName::" + policyName + "::userName::" + iamClient.m_userName + "::Status::" + createStatus);
				if (createStatus)
				{
					IamManagementClient.AccessDetails accessDetails = iamClient.CreateAccessDetails(userName, errDetails);
					// The keys are Base64-encoded from the platform-default-charset bytes of their
					// strings and placed in the AccessKey and SecretKey attributes of a
					// UserCreation element with Status '1'.
					retXML = "<StoreGrid><UserCreation Status ='1' AccessKey=\"" + Base64.encode(accessDetails.accessKey.getBytes()) + "\" SecretKey=\"" + Base64.encode(accessDetails.secretKey.getBytes())+ "\"/></StoreGrid>";
					m_log4j.info("RetXMl for AccessKey details created for userName::" + userName);
				}
			}
		}
		return retXML;
	}

	
	/**
	 * Replaces endPoint with the regional S3 host name, built from "s3.", the region and a fixed
	 * suffix, whenever the current endpoint text does not contain the region; an endpoint that
	 * already names the region is kept.
	 */
	public void ConstructEndPoint()
	{
		m_log4j.info("Entering ConstructEndpoint::" + this.endPoint + "::region::" + this.region);
		if (!this.endPoint.contains(this.region))
		{
			this.endPoint = "s3." + region + ".amazonaws.com";
		}
		m_log4j.info("Leaving ConstructEndpoint::" + this.endPoint + "::region::" + this.region);
	}



	/**
	 * Sets object-lock retention, with mode m_objectLockMode and retain-until expirationTime, on
	 * every object under the prefix, sending one request per object through a fresh v1 client in
	 * pages of 1000 keys. A 403 reply is logged and the object is skipped; any other failure ends
	 * the whole run with false. True means every page was processed.
	 */
	@Override
	public boolean UpdateRetentionPolicyForObjectsInPrefix(String prefix, long expirationTime, ErrorDetails[] errDetails) {
		boolean status = false;

	m_log4j = GetLoggerObject();
	String delimiter = "*";
	String marker = "";
	int max_keys = 1000;
	ErrorDetails errorDetails = new ErrorDetails();
	errDetails[0] = errorDetails;	
	
	try {
		m_log4j.info("prefix::"+prefix+" marker:"+marker+" :delimiter:"+ delimiter + ":max_keys:" +max_keys+ " expirationTime "+ expirationTime);
		// Create an Amazon S3 client
		AmazonS3 s3Client = InitializeS3Client();
		m_log4j.info("s3Client initialized");
		if ( s3Client == null )
		{
			m_log4j.error("S3client is null:errorCode:" + errDetails[0].errorCode + ":errMsg:" + errDetails[0].errorMessage);
		}

		// Getting the list of details
		ListObjectsRequest listReq = null;
		String objectKey = prefix;
		// Delimiter "*" rolls keys that contain "*" into common prefixes, which are not visited.
		// Because a delimiter is set, S3 returns NextMarker on truncated pages, and the loop needs
		// that marker to continue.
		listReq = InitializeListObjectsReq(objectKey, marker, delimiter, max_keys, errDetails[0]);
		m_log4j.info("Listreq initialized");
		if ( listReq == null )
		{
			m_log4j.error("listReq is null:errorCode:" + errDetails[0].errorCode + ":errMsg:" + errDetails[0].errorMessage);
		}
		ObjectListing objectsList = null;
		// One retention object serves every key; expirationTime is in epoch seconds.
		Date d = Date.from(Instant.ofEpochSecond(expirationTime));
		ObjectLockRetention objLockRet = new ObjectLockRetention().withMode(m_objectLockMode)
                .withRetainUntilDate(d);
			do 
			{
				objectsList = GetObjectListing(listReq, s3Client, errDetails[0]);
				if ( objectsList == null )
				{	
					m_log4j.error("objectsList is null:errorCode:" + errDetails[0].errorCode + ":errMsg:" + errDetails[0].errorMessage);
				}

				// Iterates through the list of objects
				for(S3ObjectSummary summary: objectsList.getObjectSummaries()) {
					try{	
						final SetObjectRetentionRequest setObjRet = new SetObjectRetentionRequest()
                .withBucketName(bucketName)
                .withKey(summary.getKey())
                .withRetention(objLockRet);     
            	s3Client.setObjectRetention(setObjRet);
            	m_log4j.info("retention is set  ");
		        	
					}
	    		catch (AmazonS3Exception s3e) {
					// A 403 is taken to mean retention is already in place, for example a
					// COMPLIANCE date that cannot be shortened; the object is skipped and the loop
					// continues.
					if (s3e.getStatusCode() == 403) {
					m_log4j.warn("Access denied due to retention already set  " + s3e.getMessage());
					} 
					else {
					status=false;
					m_log4j.error("Fatal S3 error: " + s3e.getMessage(), new Object[]{s3e});
					throw s3e;
					}
				} 
				 catch (Exception e) {
					status=false;
					m_log4j.error("Unexpected outer error: " + e.getMessage(), new Object[]{e});
					throw e;
					}
				
				  
				}
				m_log4j.info("going for next set of  " + max_keys );
				// Set after each completed page; a later exception sets it back to false in the
				// outer catch.
				status = true;
				// Move the List Marker
				
				listReq.setMarker(objectsList.getNextMarker());
						
				if (!objectsList.isTruncated())
				{
					m_log4j.info("no more objects for prefix " + objectKey);
				
				}
			
			}while(objectsList.isTruncated());
		}
		catch(Exception e)
		{
			status = false;
			m_log4j.error("Error message received while copying object ::" + bucketName + ":: in Exception :error::" + e.getMessage());
			e.printStackTrace();		
		
		}			
		return status;
			}


	/*
     * Computes the Base64-encoded MD5 of the stream and resets the stream afterwards
     */
	public String computeChecksums(ByteArrayInputStream stream) throws Exception {
		// Returns the Base64 MD5 of the bytes from the stream's current position to its end, then
		// rewinds to that position with mark and reset so the caller can still send the same
		// bytes. ByteArrayInputStream always supports mark and ignores the read limit, so the
		// check never fails for this parameter type.
		if (!stream.markSupported()) {
			throw new IllegalStateException("Stream must support mark/reset");
		}
		stream.mark(Integer.MAX_VALUE);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		int read;
		while ((read = stream.read(buffer)) != -1) {
			md5.update(buffer, 0, read);
		}
		// The Base64 form of the 16-byte digest is 24 characters, the form the Content-MD5 header
		// uses.
		String checksums = DatatypeConverter.printBase64Binary(md5.digest());
		stream.reset();
		return checksums;
	}
}
