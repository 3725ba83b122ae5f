/*
 * Declares the operations a cloud object storage client must supply: client and upload setup and
 * teardown, block and file upload, download, listing, existence and size checks, single, prefix
 * and list deletes, copying, retention, immutability and lifecycle settings, account and
 * application credentials, batch jobs, access policy creation and logging. Most operations report
 * problems through an ErrorDetails argument, passed either as an array or as a single object.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.SGLogger.SGLogger;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface ObjectStorageInterface {
	
	void InitializeUpload();
	
	void FinalizeUpload();
	
    void InitializeClient();

    void SetDebugStatus(boolean status);
    
    /**
     * The block index and content length come with each call, so a caller sends one file as
     * several indexed calls under the same cloud key.
     */
    boolean UploadBlockStream(String cloudFileKey, ByteArrayInputStream inputStream, int intBlockIndex, long contentLength, ErrorDetails[] errorDetails);

    boolean UploadFile(String localFile, String cloudObjectKey, long processId, ErrorDetails[] errorDetails);

    boolean DownloadFile(String cloudFileKey, String localFile, ErrorDetails[] errorDetails);

    List<String> ListRegion(String cloudObjectKey);

    List<String> GetContainerList(ErrorDetails[] errorDetails);

    byte[] ReadDataFromChunk(String cloudChunkKey, long offset, long numOfBytesToBeRead, ErrorDetails[] errorDetails);

    /**
     * This one takes a single ErrorDetails, unlike the array form, so an implementation can only
     * change that object and cannot hand the caller a new one.
     */
    boolean IsFileExists(String cloudFileKey, ErrorDetails errorDetails);

    boolean DoesContainerExists(ErrorDetails[] errorDetails);

    long GetFileSize(String cloudFileKey, ErrorDetails errorDetails);

    boolean DeleteFile(String cloudFileKey, ErrorDetails errorDetails);

    boolean DeleteFilesUsingPrefix(String prefix, String cloudStorageUUID, ErrorDetails errorDetails);

    /**
     * The marker, search string and limit are passed through to the implementation, and the result
     * is a list of names.
     */
    List<String> ListFilesUsingPrefix(String prefix, String nextMarker,String searchString, int limit, int processId, ErrorDetails errorDetails);

    int GetKeyCountOfPrefix(String cloudUUIDfolderPrefix, ErrorDetails[] errorDetails);

    void SetStorageAccessTierType(int iAccessTierType);

    void SetEndPointAccessMethod(int iAccessMethod);

	String[] GetSubDirs(String iCloudUUID, ErrorDetails[] errorDetails);

	/**
	 * Takes bucket names only, whereas CopyObject below also takes source and destination keys and
	 * a sync-mode flag.
	 */
	boolean CopyFile(String sourceBucketName, String destBucketName, ErrorDetails[] errorDetails);
	
	boolean IsImmutabilityEnabled(ErrorDetails[] errorDetails);
	
	boolean CopyObject(String sourceBucketName, String sourceKey, 
			String destinationBucketName, String destinationKey,
			boolean bSyncMode, ErrorDetails[] errorDetails);
	
	boolean UpdateRetentionSettings(String a_strFileName, long retentionInYears, ErrorDetails[] errorDetails);
	
	void SetImmutabilityStatus(boolean a_bStatus);
	
	boolean SpecifyLifeCycleConfigurationToExpireOlderVersion(String bucketName, ErrorDetails[] errorDetails);

	void SetAzureApplicationDetails(String attrApplicationId, String attrClientSecret, String attrTenantId,
			String attrSubscriptionId, String attrResourceGroupName);
	
	boolean ValidateAzureApplicationDetails(ErrorDetails[] errorDetails);
	
	void SetAccountDetails(String asAccountName, String asAccountUrl);
	
	String CreateBatchOperation(String a_strCloudUUID, String a_strBatchPath, long a_lRetentionPeriodInYears,
			ErrorDetails[] errorDetails);

	String[] MonitorBatchOperation(String a_strCloudUUID, String a_strBatchJobId, ErrorDetails[] errorDetails);
	
	void SetObjectLockMode(int a_iObjectLockMode);
	
	boolean CreateRoleAndAttachPolicy(String cloudStorageUUID, String iobClusterId, ErrorDetails[] errorDetails);
	
	// Creates a user and attaches a policy
	String CreateUserAndAttachPolicy(String userName, String policyArn, String bucketName, String region, ErrorDetails[] errorDetails);
	
	boolean DeleteListofObjects(String[] fileNameToDelete, ErrorDetails errorDetails);
	
	boolean UpdateRetentionPolicyForObjectsInPrefix (String cloudUUIDfolderPrefix, long retentionInYears, ErrorDetails[] errorDetails);
	
	/**
	 * Gives the implementation the logger it should use, matching the SetLoggerObject call made on
	 * MySQLWrapper.
	 */
	void SetLoggerObject(SGLogger a_log4j);
}
