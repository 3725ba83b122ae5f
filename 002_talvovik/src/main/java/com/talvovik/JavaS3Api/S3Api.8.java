package com.talvovik.JavaS3Api;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectLockRetention;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3control.AWSS3Control;
import com.amazonaws.services.s3control.AWSS3ControlClient;
import com.amazonaws.services.s3control.model.DescribeJobRequest;
import com.amazonaws.services.s3control.model.DescribeJobResult;
import com.amazonaws.services.s3control.model.JobProgressSummary;
import com.amazonaws.services.s3control.model.JobReport;
import com.amazonaws.services.s3control.model.JobStatus;
import com.google.crypto.tink.subtle.Base64;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.FileUtil.FileUtil;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.SGLogger.SGLogger;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class S3Api implements ObjectStorageInterface
{
	String accessKey;
	String secretKey;
	String bucketName;
	String endPoint;
	String region;
	String accountID;
	
	public int m_globalRepoID;
	
	private SGLogger m_log4j;
	
	private String m_objectLockMode;
	
	@Override
	public String [] MonitorBatchOperation(String jobId,String outputManifestFile, ErrorDetails [] errDetails)
	{
		m_log4j = GetLoggerObject();
		String [] subDirList = null;
		
		m_log4j.info("Created job " + jobId);
		String deleteManifestFileInS3Key = "";
		try
		{
			AWSS3Control s3ControlClient = AWSS3ControlClient.builder()
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(this.accessKey, this.secretKey)))	
					.withRegion(Regions.fromName(region)).build();
			
			DescribeJobRequest describeJobRequest = new DescribeJobRequest()
					.withAccountId(this.accountID)
					.withJobId(jobId);
			DescribeJobResult describeJobResultFinal = null;
			
			long failedTaskCount = 0;
			long timeOut = 1000*60*10;
			long startTime = System.currentTimeMillis();
			boolean isFailed = false;
			while (true)
			{
				DescribeJobResult describeJobResult = s3ControlClient.describeJob(describeJobRequest);
				String status = describeJobResult.getJob().getStatus();
				m_log4j.info("Job Status: " + status);
				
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
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			JobReport jobReport = describeJobResultFinal.getJob().getReport();
			String manifestOutputPrefix = jobReport.getPrefix();
					
			String outputManifestFileInS3Key = manifestOutputPrefix + "/job-" + jobId + "/";
			deleteManifestFileInS3Key = outputManifestFileInS3Key;
					
		
			if (failedTaskCount > 0 && !isFailed)
			{
				m_log4j.info("Report prefix::" +  jobReport.getPrefix());
				m_log4j.info("Report format::" +  jobReport.getFormat());
				m_log4j.info("Report scope::" +  jobReport.getReportScope());
				m_log4j.info("Report bucket::" +  jobReport.getBucket());
				
				String outputManifestFileInS3 = manifestOutputPrefix + "/job-" + jobId + "/results/";
				List<String> outPutManifestFileKey = ListFilesUsingPrefix(outputManifestFileInS3, "/", "*", 1, 1, errDetails[0]);
				m_log4j.info("Output manifest file key size::" + outPutManifestFileKey.size());
				if (!outPutManifestFileKey.isEmpty())
				{
					ErrorDetails [] tempErrDetails = new ErrorDetails[1];
					tempErrDetails[0] = new ErrorDetails();
					boolean downloadStatus = DownloadFile(outputManifestFile, outPutManifestFileKey.get(0), tempErrDetails);
					m_log4j.info("Output manifest file downloadStatus::" + downloadStatus);
					if (downloadStatus)
					{
						ErrorDetails [] tempErrorDetails = new ErrorDetails[1];
						tempErrorDetails[0] = new ErrorDetails();
						subDirList = GetFailedFileList(outputManifestFile, tempErrorDetails);
						errDetails[0] = tempErrDetails[0];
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
			boolean deleteStatus = DeleteFilesUsingPrefix(deleteManifestFileInS3Key, "*", Errordetail);
			m_log4j.info("!!deleteStatus of deleteManifestFileInS3Key ::   " + deleteStatus +" :: "+deleteManifestFileInS3Key );


		}
		catch (Exception e)
		{
			errDetails[0]=ProcessException(e, "deleteManifestFileInS3 in Batch Operation");
		}
		
		return subDirList;
	}
	

public String[] GetFailedFileList(String outputManifestFile, ErrorDetails[] tempErrorDetails)
{
    m_log4j = GetLoggerObject();
    tempErrorDetails[0] = new ErrorDetails();
    String[] failedFilesList = null;
    try (CSVReader csvReader = new CSVReader(new FileReader(outputManifestFile))) {
        
        List<String[]> records = csvReader.readAll();
        List<String> failedFileName = new ArrayList<>();

        for (String[] record : records) {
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
	
	@Override
	public void SetObjectLockMode(int ObjectLock_Mode)
	{
		if (ObjectLock_Mode == 0)
			m_objectLockMode = ObjectLockMode.GOVERNANCE.toString();
		else
			m_objectLockMode = ObjectLockMode.COMPLIANCE.toString();
	}
	
	public enum ObjectLockMode
	{
	  GOVERNANCE,
	  COMPLIANCE
	}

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
					retXML = "<StoreGrid><UserCreation Status ='1' AccessKey=\"" + Base64.encode(accessDetails.accessKey.getBytes()) + "\" SecretKey=\"" + Base64.encode(accessDetails.secretKey.getBytes())+ "\"/></StoreGrid>";
					m_log4j.info("RetXMl for AccessKey details created for userName::" + userName);
				}
			}
		}
		return retXML;
	}
	
	public void ConstructEndPoint()
	{
		m_log4j.info("Entering ConstructEndpoint::" + this.endPoint + "::region::" + this.region);
		if (!this.endPoint.contains(this.region))
		{
			this.endPoint = "s3." + region + ".amazonaws.com";
		}
		m_log4j.info("Leaving ConstructEndpoint::" + this.endPoint + "::region::" + this.region);
	}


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
		listReq = InitializeListObjectsReq(objectKey, marker, delimiter, max_keys, errDetails[0]);
		m_log4j.info("Listreq initialized");
		if ( listReq == null )
		{
			m_log4j.error("listReq is null:errorCode:" + errDetails[0].errorCode + ":errMsg:" + errDetails[0].errorMessage);
		}
		ObjectListing objectsList = null;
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
		String checksums = DatatypeConverter.printBase64Binary(md5.digest());
		stream.reset();
		return checksums;
	}
	
	
}
