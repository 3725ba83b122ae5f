package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.SdkHttpMetadata;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DefaultRetention;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.ObjectLockRetention;
import com.amazonaws.services.s3.model.ObjectLockRule;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3.model.StorageClass;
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
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.SGLogger.SGLogger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3Api implements ObjectStorageInterface{
	private SGLogger m_log4j;
	public int m_iRepoType;
	public boolean m_isImmutabilityEnabled;
	private String m_objectLockMode;
	String accessKey;
	String secretKey;
	String bucketName;
	String endPoint;
	String region;
	
	String accountID;
	String iamArnRole;

//Checks object lock configuration of the bucket and, when enabled, validates the bucket policy
public boolean IsImmutabilityEnabled(ErrorDetails[] errorDetails)
{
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
	String idString = prefix+"_"+String.valueOf(currentTimeInSec);
 
		  BucketLifecycleConfiguration.Rule rule = new BucketLifecycleConfiguration.Rule()
					.withId(idString)
			    	.withNoncurrentVersionExpirationInDays(1)
			    	.withStatus(BucketLifecycleConfiguration.ENABLED.toString())
			        .withFilter(new LifecycleFilter(new LifecyclePrefixPredicate(prefix)));
         
		  BucketLifecycleConfiguration configuration = new BucketLifecycleConfiguration();
		  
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

public void SetAccountDetails(String accountID,String iamArnRole) {
	this.accountID = accountID;
	this.iamArnRole = iamArnRole;
}

	
	public String CreateBatchOperation(String manifestFile,String outputManifestFile,long expirationTime,ErrorDetails[] errorDetails)
	{
		m_log4j = GetLoggerObject();
		String jobID = "";
		String manifestBucketName = "arn:aws:s3:::"+bucketName;
		String manifestObjectLocation = manifestBucketName+"/"+manifestFile;
		m_log4j.info("manifestBucketName::"+manifestBucketName+"::manifestObjectLocation::"+manifestObjectLocation);
		
		int posOfSlash = outputManifestFile.lastIndexOf("/");
		String outputManifestPrefix = outputManifestFile.substring(0, posOfSlash);
		
		String uuid = UUID.randomUUID().toString();
		
		m_log4j.info("Uuid::"+uuid);
		
		try{
		java.util.Date d = java.util.Date.from(Instant.ofEpochSecond(expirationTime));

		AmazonS3 s3Client = InitializeS3Client();
		 com.amazonaws.services.s3.model.S3Object s3Obj = s3Client.getObject(bucketName, manifestFile);
		 String eTagOfManifestFile = (s3Obj.getObjectMetadata()).getETag();		 
			
	    JobOperation jobOperation = new JobOperation()
            .withS3PutObjectRetention(
                    new S3SetObjectRetentionOperation()
                    .withRetention(new S3Retention().withMode(m_objectLockMode).withRetainUntilDate(d)
                        ));

	    m_log4j.info("Etag::"+eTagOfManifestFile);
	    JobManifest manifest = new JobManifest()
            .withSpec(new JobManifestSpec()
                .withFormat("S3BatchOperations_CSV_20180820")
                .withFields("Bucket","Key"))
                .withLocation(new JobManifestLocation()
                    .withObjectArn(manifestObjectLocation)
                    .withETag(eTagOfManifestFile));
                    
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
	   
	    AWSS3Control s3ControlClient = AWSS3ControlClient.builder()
	    		.withCredentials(testAwsStatis)
	    		.withRegion(Regions.fromName(region)).build();

	    System.out.println("Going to create batchoperation");
        
        System.out.println("Going to create batchoperation with null status::"+(s3ControlClient == null));
        m_log4j.info("JobOperation null status::"+(jobOperation == null)+"::manifest null status::"+(manifest == null)+"::jobreport null status::"+(jobReport == null));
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

}
