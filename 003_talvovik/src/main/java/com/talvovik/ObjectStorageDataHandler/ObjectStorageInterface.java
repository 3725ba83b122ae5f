/*
 * Declares one contract for object storage: uploading, downloading, copying, reading byte ranges,
 * listing, sizing and deleting objects by path, container or prefix, along with setters for access
 * tier, endpoint method, immutability, object-lock mode and account or application credentials.
 * Each operation takes an ErrorDetails argument, either as a single object or as an array; the
 * array form lets the callee put a new ErrorDetails object into the array where the caller can see
 * it.
 */
package com.talvovik.ObjectStorageDataHandler;

import java.util.List;

public interface ObjectStorageInterface 
{

	
		public boolean UploadFile(String sourcePath , String targetPath, long blockLength, ErrorDetails[] errorDetails);
		
		public boolean DownloadFile(String sourcePath, String targetPath, ErrorDetails[] errorDetails);
		
		public List<String> ListRegion(String epCtx);
		
		public List<String> GetContainerList(ErrorDetails[] errorDetails);
		
		/**
		 * The result is a Java array, which is indexed by int, so a length above Integer.MAX_VALUE
		 * cannot be returned in one call even though the parameter is a long.
		 */
		public byte[] ReadDataFromChunk(String chunkPath , long offset , long length , ErrorDetails[] errorDetails);
		
		public boolean IsFileExists(String filePath, ErrorDetails errorDetails);
		
		public boolean DoesContainerExists(ErrorDetails[] errorDetails);
		
		public long GetFileSize(String chunkPath, ErrorDetails ed);
		
		public boolean DeleteFile(String filePath, ErrorDetails errorDetails);
		
		public boolean DeleteFilesUsingPrefix(String container, String prefix, ErrorDetails errorDetails);
		
		public List<String> ListFilesUsingPrefix(String container, String prefix, String startWithKey, int maxKeys, int maxResultInPage, ErrorDetails errorDetails);
		
		public int GetKeyCountOfPrefix(String prefixOfDate, ErrorDetails[] errorDetails);

		public void SetStorageAccessTierType(int accessTierType);
		
		public void SetEndPointAccessMethod(int epType);
		
		public String[] GetSubDirs(String dirPath, ErrorDetails[] errorDetails);
		
		/**
		 * The target path comes before the source path here, the reverse of the order used by
		 * CopyObject.
		 */
		public boolean CopyFile(String targetPath , String sourcePath, ErrorDetails[] errorDetails);
		
		public boolean IsImmutabilityEnabled(ErrorDetails[] errorDetails);
		
		public boolean CopyObject(String sourceContainer, String sourceKey, String destContainer, String destKey, boolean isContainerLevel, ErrorDetails[] errorDetails);
			
		public boolean UpdateRetentionSettings(String fileName, long retentionPeriod, ErrorDetails[] errorDetails);
		
		public void SetImmutabilityStatus(boolean isImmutabilityEnabled);
		
		public boolean SpecifyLifeCycleConfigurationToExpireOlderVersion(String containerName, ErrorDetails[] errorDetails);
		
		/**
		 * Takes the client ID, client secret, tenant ID, access token and account URL in one call.
		 */
		public void SetAzureApplicationDetails(String clientID, String clientSecret ,String  tenantID , String accessToken , String accountURL);

		public boolean ValidateAzureApplicationDetails(ErrorDetails[] errorDetails);
		
		public void SetAccountDetails(String accountName, String accountKey);
		
		public String CreateBatchOperation(String destinationBucketFolderARN, String s3arn, long deleteLimit, ErrorDetails[] errorDetails);
		
		public String[] MonitorBatchOperation(String jobID, String s3InventoryARN, ErrorDetails[] errorDetails);
		
		public void SetObjectLockMode(int objLockMode);
		
		public boolean CreateRoleAndAttachPolicy(String roleName, String s3BucketARN, ErrorDetails[] errorDetails);
}
