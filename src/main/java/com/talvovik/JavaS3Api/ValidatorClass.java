/*
 * Checks that a set of credentials can do everything the program needs against a storage bucket,
 * by doing each operation once on a throwaway object. PerformValidationOperations makes a local
 * test file and builds one S3 client from the stored credentials and endpoint. That client uploads
 * the file under a fixed key with expiry metadata, sets a compliance retention on it, reads it,
 * reads its metadata, lists the bucket, installs a lifecycle rule and then deletes the object. For
 * the Amazon S3 repository type, it then creates, links and removes a temporary IAM role and
 * policy. The first exception stops the chain, and only AccessDenied errors from S3 or IAM are
 * turned into an error code in errDetails[0].
 */
package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.ObjectLockRetention;
import com.amazonaws.services.s3.model.ObjectLockRetentionMode;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3.model.lifecycle.LifecycleFilter;
import com.amazonaws.services.s3.model.lifecycle.LifecyclePrefixPredicate;
import com.google.common.io.Files;
import com.talvovik.Backblaze.BackblazeB2Api;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValidatorClass {

    /**
     * Credentials, bucket, region and endpoint are used as given to build every S3 and IAM client
     * in this class.
     */
    String accessKey;
    String secretKey;
    String bucketName;
    String region;
    String endPoint;
    /**
     * Compared with AMAZON_S3_REPO's value to decide whether the IAM role and policy check runs.
     */
    int repoType;
    /**
     * Local file, relative to the working directory, whose content is uploaded as the object body.
     */
    private static final String OBJECT_KEY = "TestFile.txt";
    /**
     * Bucket key used by every object step, from upload through delete.
     */
    private static final String S3_OBJECT_KEY = "TestUpload/UploadedFile.txt";
    /**
     * Prefix the lifecycle rule filters on; with "_" appended it also starts every rule id this
     * class creates, so old rules can be found again.
     */
    private static final String S3_OBJECT_PREFIX = "TestUpload/";

    //logger object
    private SGLogger m_log4j;

    /**
     * Only stores the values; no client is built until PerformValidationOperations runs.
     */
    public ValidatorClass(String _accessKey, String _secretKey, String _bucketName, String _region, String _endPoint,
            int _repoType) {
        this.accessKey = _accessKey;
        this.secretKey = _secretKey;
        this.bucketName = _bucketName;
        this.region = _region;
        this.endPoint = _endPoint;
        this.repoType = _repoType;

    }

    public static void main(String[] args) {

    }

    public void SetLoggerObject(SGLogger a_log4j) {
        m_log4j = a_log4j;
    }

    /**
     * Creates the "CloudOperations" logger on first use if SetLoggerObject was not called, and
     * returns the same object afterwards.
     */
    public SGLogger GetLoggerObject() {
        if (m_log4j == null) {
            m_log4j = SGLogger.GetLoggerObject("CloudOperations", "");
        }
        return m_log4j;
    }

    /**
     * errDetails needs at least one slot, and slot 0 is replaced with a fresh ErrorDetails.
     * Returns true only when every step finishes without an exception and, for the S3 repository
     * type, the IAM chain also reports success.
     */
    public boolean PerformValidationOperations(ErrorDetails[] errDetails) {
        boolean validStatus = false;

        errDetails[0] = new ErrorDetails();

        try {
            // The private helpers log through m_log4j directly, so it must be set before any of
            // them runs.
            m_log4j = this.GetLoggerObject();

            {

                // Generate file to upload
                File file = new File(OBJECT_KEY);
                // An existing file is reused as it is, and its content is not rewritten.
                if (!file.exists()) {
                    file.createNewFile();
                    String text = "Test File";
                    try {
                        // A failed write is only logged, so an empty file is still uploaded.
                        com.google.common.io.Files.write(text.getBytes(), file);
                    } catch (IOException ex) {
                        m_log4j.error("Error thrown while writing file content in " + OBJECT_KEY);
                    }

                }

                // The same client is passed to each step, and the steps must keep this order
                // because later ones read or delete the object the upload creates.
                AmazonS3 s3Client = this.getS3Client();

                // Upload an object with an expiration time
                this.uploadWithExpirationTime(s3Client);

                // Set expiration time for the uploaded object
                this.setExpirationTime(s3Client);

                // Download the object
                this.downloadObject(s3Client);

                // Get object properties
                this.getObjectProperties(s3Client);

                // List objects in the bucket
                this.listObjects(s3Client);

                // Create a lifecycle policy
                if (endPoint.contains("backblaze")) {
                    // Endpoints containing "backblaze" get their lifecycle rule through
                    // BackblazeB2Api instead; a false result from it is only logged and does not
                    // fail validation.
                    BackblazeB2Api backblazeapi = new BackblazeB2Api(accessKey, secretKey, endPoint, S3_OBJECT_PREFIX, bucketName);
                    boolean status = backblazeapi.createLifecyclePolicy();
                    m_log4j.info("createLifecyclePolicy Status ::" + status, new Object[0]);
                } else {
                    //create lifecycle policy in other than backblaze 
                    this.createLifecyclePolicy(s3Client);
                }

                // Delete object
                this.deleteObject(s3Client);

                // Get IamClient
                AmazonIdentityManagement iamClient = this.getIAMClient();
                // For repository types other than Amazon S3, this is the final result.
                validStatus = true;
                if (repoType == ObjectStorageWrapper.VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue()) {
                    // The epoch-second suffix keeps the names unique per run; for example,
                    // 1700000000 gives TestRole_1700000000 and TestPolicy_1700000000.
                    String currTimeStr = String.valueOf(Instant.now().getEpochSecond());
                    String roleName = "TestRole_" + currTimeStr;
                    String policyName = "TestPolicy_" + currTimeStr;

                    // IAM failures here come back as false rather than an exception, so errDetails
                    // is filled by IamManagementClient and not by the catch block.
                    validStatus = this.GetRoleArnByCreateRoleAndAttachPolicy(roleName, policyName, errDetails);
                }
                m_log4j.info("All operations completed successfully.", new Object[0]);
            }
        } catch (Exception e) {
            System.err.println("Error occurred: " + e.getMessage());
            e.printStackTrace();

            // Any error code other than AccessDenied, and any other exception type, leaves
            // errDetails[0] as freshly built while the result stays false.
            if (e instanceof AmazonS3Exception) {
                String errorCode = ((AmazonS3Exception) e).getErrorCode();
                String errorMessage = ((AmazonS3Exception) e).getErrorMessage();
                m_log4j.error("ErrorCode::" + errorCode);
                m_log4j.error("errorMessage::" + errorMessage);
                if (errorCode.contentEquals("AccessDenied")) {

                    errDetails[0].errorCode = ErrorCodes.PERMISSION_INSUFFICIENT.geterrorCode();
                    errDetails[0].errorMessage = ErrorCodes.PERMISSION_INSUFFICIENT.geterrorMsg();
                }
            } 
            else if (e instanceof AmazonIdentityManagementException) 
            {
                String errorCode = ((AmazonIdentityManagementException) e).getErrorCode();
                String errorMessage = ((AmazonIdentityManagementException) e).getErrorMessage();
                m_log4j.error("ErrorCode::" + errorCode);
                m_log4j.error("errorMessage::" + errorMessage);

                if (errorCode.contentEquals("AccessDenied")) {
                    errDetails[0].errorCode = ErrorCodes.PERMISSION_INSUFFICIENT.geterrorCode();
                    errDetails[0].errorMessage = ErrorCodes.PERMISSION_INSUFFICIENT.geterrorMsg();
                }
            }
        }
        // Logged on every path, including success.
        m_log4j.error("ErrorCode::" + errDetails[0].errorCode);
        m_log4j.error("errorMessage::" + errDetails[0].errorMessage);
        return validStatus;
    }

    private void uploadWithExpirationTime(AmazonS3 s3Client) {
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, S3_OBJECT_KEY, new File(OBJECT_KEY));
        ObjectMetadata metadata = new ObjectMetadata();
        // 3600000 ms is one hour, so the expiry metadata is set to now plus one hour.
        metadata.setExpirationTime(new Date(System.currentTimeMillis() + 3600000)); // Set expiration time to 1 hour from current time
        putObjectRequest.setMetadata(metadata);

        s3Client.putObject(putObjectRequest);
        m_log4j.info("Upload with expiration time successful.", new Object[0]);
    }

    private void setExpirationTime(AmazonS3 s3Client) {
        // The retain-until date is 600 seconds, or ten minutes, from now. COMPLIANCE mode is
        // requested, so the step also proves the credentials may set object retention.
        long expirationTime = Instant.now().getEpochSecond() + 600;
        Date d = Date.from(Instant.ofEpochSecond(expirationTime));

        ObjectLockRetention objLockRet = new ObjectLockRetention()
                .withMode(ObjectLockRetentionMode.COMPLIANCE)
                .withRetainUntilDate(d);

        SetObjectRetentionRequest setObjRet = new SetObjectRetentionRequest()
                .withBucketName(bucketName)
                .withKey(S3_OBJECT_KEY)
                .withRetention(objLockRet);

        s3Client.setObjectRetention(setObjRet);

        m_log4j.info("Set expiration time successful.", new Object[0]);
    }

    private void downloadObject(AmazonS3 s3Client) {

        // The content stream is closed without being read, so the step only proves read access;
        // closing it releases the underlying connection.
        S3Object object = s3Client.getObject(bucketName, S3_OBJECT_KEY);
        try {
            object.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_log4j.info("Download successful.", new Object[0]);
    }

    private void getObjectProperties(AmazonS3 s3Client) {
        // The metadata is fetched only to prove the call is allowed, and its value is not used.
        ObjectMetadata metadata = s3Client.getObjectMetadata(bucketName, S3_OBJECT_KEY);
        m_log4j.info("Get object properties successful.", new Object[0]);
    }

    private void listObjects(AmazonS3 s3Client) {
        s3Client.listObjects(bucketName);
        m_log4j.info("List objects successful.", new Object[0]);
    }

    private void createLifecyclePolicy(AmazonS3 s3Client) {

        long currentTimeInSec = System.currentTimeMillis() / 1000;
        // The rule id is the prefix, "_" and the epoch second, for example TestUpload/_1700000000.
        String idString = S3_OBJECT_PREFIX + "_" + String.valueOf(currentTimeInSec);
        BucketLifecycleConfiguration.Rule rule = new BucketLifecycleConfiguration.Rule()
                .withId(idString)
                .withNoncurrentVersionExpirationInDays(1)
                .withStatus(com.amazonaws.services.s3.model.BucketLifecycleConfiguration.ENABLED)
                .withFilter(new LifecycleFilter(new LifecyclePrefixPredicate(S3_OBJECT_PREFIX)));

        BucketLifecycleConfiguration configuration = new BucketLifecycleConfiguration();
        // The fetched configuration replaces the empty one built on the line above. A null result,
        // meaning the bucket has no lifecycle configuration, is handled by building a new
        // configuration below.
        configuration = s3Client.getBucketLifecycleConfiguration(bucketName);
        if (configuration != null) {
            // Drops rules left by earlier runs, identified by the "TestUpload/_" id prefix, so
            // they do not pile up, while the bucket's other rules are kept.
            configuration.getRules().removeIf(r -> r.getId() != null && r.getId().startsWith(S3_OBJECT_PREFIX + "_"));
            configuration.getRules().add(rule);
        } else {
            List<BucketLifecycleConfiguration.Rule> rules = new ArrayList<>();
            rules.add(rule);
            configuration = new BucketLifecycleConfiguration().withRules(rules);
        }
        // This call replaces the bucket's whole lifecycle configuration, which is why the existing
        // rules are carried into configuration first.
        s3Client.setBucketLifecycleConfiguration(bucketName, configuration);

        m_log4j.info("Lifecycle policy creation  done", new Object[0]);
    }

    private void deleteObject(AmazonS3 s3Client) {
        // Runs after the lifecycle step, so the object exists for every earlier call.
        s3Client.deleteObject(bucketName, S3_OBJECT_KEY);
        m_log4j.info("Delete object successful.", new Object[0]);

    }

    /**
     * The region is passed with the endpoint so that requests are signed for that region.
     */
    private AmazonS3 getS3Client() {
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        return AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, region))
                .build();
    }

    /**
     * A failure while building the client is only logged, and null is returned instead of an
     * exception being thrown.
     */
    private AmazonIdentityManagement getIAMClient() {
        AmazonIdentityManagement iamClient = null;

        BasicAWSCredentials testBasicAws = new BasicAWSCredentials(accessKey, secretKey);
        final AWSStaticCredentialsProvider testAwsStatis = new AWSStaticCredentialsProvider(testBasicAws);

        try {
            iamClient = AmazonIdentityManagementClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, region))
                    .withCredentials(testAwsStatis).build();
        } catch (Exception excp) {
            m_log4j.info("Error thrown while initializing IamClient::" + excp.getMessage(), new Object[0]);
        }
        return iamClient;
    }

    /**
     * An AccessDenied error is rethrown wrapped in a RuntimeException with a readable message, and
     * any other service error is rethrown unchanged.
     */
    private void handleAccessDeniedException(AmazonServiceException e) {
        if ("AccessDenied".equals(e.getErrorCode())) {
            throw new RuntimeException("Access denied. User lacks the required permissions.", e);
        } else {
            throw e;
        }
    }

    /**
     * Each IAM step runs only if the previous one succeeded, and the first failure is logged with
     * the error that IamManagementClient left in errDetails[0]. The role and policy are removed at
     * the end whether the steps succeeded or not.
     */
    private boolean GetRoleArnByCreateRoleAndAttachPolicy(String roleName, String policyName, ErrorDetails[] errDetails) {
        String iamRoleARN = "";
        boolean createStatus = false;
        //get an iam client
        IamManagementClient iamClient = new IamManagementClient();
        // The client needs these settings before any create or attach call.
        iamClient.SetCredentials(accessKey, secretKey, endPoint, region, bucketName);

        // Role Creation   
        createStatus = iamClient.CreateRole(roleName, errDetails);
        m_log4j.info("Status of role creation::roleName::" + roleName + "::Status::" + createStatus, new Object[0]);
        // Policy Creation
        if (createStatus) {
            createStatus = iamClient.CreatePolicyForBatch(policyName, errDetails);
            m_log4j.info("Status of policy creation::policyName::" + policyName + "::Status::" + createStatus, new Object[0]);
            // Attach Policy
            if (createStatus) {
                // The policy is attached to the user named by iamClient.m_userName before it is
                // attached to the role.
                createStatus = iamClient.AttachPolicyToUser(iamClient.m_userName, iamClient.m_iamPolicyARN, errDetails);
                m_log4j.info("Status of attach policy ::policyName::" + policyName + "::userName::" + iamClient.m_userName + "::Status::" + createStatus, new Object[0]);

                if (createStatus) {
                    createStatus = iamClient.AttachPolicyToRole(iamClient.m_roleName, iamClient.m_iamPolicyARN, errDetails);
                    m_log4j.info("Status of attach policy to role::policyName::" + policyName + "::roleName::" + iamClient.m_roleName + "::Status::" + createStatus, new Object[0]);
                    if (createStatus) {
                        m_log4j.info("Status of attach policy to role::policyName::" + policyName + "::roleName::" + iamClient.m_roleName + "::Status::" + createStatus, new Object[0]);
                    } else {
                        m_log4j.info("Policy attachment to Role failed with error::" + errDetails[0].errorMessage + "::errorCode::" + errDetails[0].errorCode, new Object[0]);
                    }
                } else {
                    m_log4j.info("Policy attachment to User failed with error::" + errDetails[0].errorMessage + "::errorCode::" + errDetails[0].errorCode, new Object[0]);
                }
            } else {
                m_log4j.info("Policy creation failed with error::" + errDetails[0].errorMessage + "::errorCode::" + errDetails[0].errorCode, new Object[0]);
            }
        } else {
            m_log4j.info("Role creation failed with error::" + errDetails[0].errorMessage + "::errorCode::" + errDetails[0].errorCode, new Object[0]);
        }
        // The role and the policy are made only for this check, so they are removed again
        iamClient.DeleteRoleAndPolicy();

        // Returns the status of the last step attempted, which is true only if role creation,
        // policy creation and both attachments succeeded.
        return createStatus;
    }

}
