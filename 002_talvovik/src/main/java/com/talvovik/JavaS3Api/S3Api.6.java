package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.transfer.Copy;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.SGLogger.SGLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class S3Api implements ObjectStorageInterface{

	String bucketName;
	String endPoint;
	public int m_globalRepoID;
	public int m_storageAccessTierType;
	public int m_iEndPointAccessMethod;
	public int m_iRepoType;
	private SGLogger m_log4j;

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
			if(m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() && endPoint.contains("wasabi"))
				txb.setDisableParallelDownloads(true);
			TransferManager tx = txb.build();

			File myFile = new File(fileName);
			long startTime = System.currentTimeMillis();
			long objSize=0;
			while (reAttempt<=5) 
			{
				try 
				{
					Download downloadFile = tx.download(bucketName,s3FileKey,myFile);
					downloadFile.waitForCompletion();	
					if(downloadFile.isDone()) 
					{
						long l_iLocalFileSize=myFile.length();
						long l_iS3FileSize=s3Client.getObject(bucketName, s3FileKey).getObjectMetadata().getContentLength();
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

	@Override
	public void SetEndPointAccessMethod(int a_iEndPointAccessMethod) {
		m_iEndPointAccessMethod = a_iEndPointAccessMethod;
	}


	@Override
	public void SetStorageAccessTierType(int storageAccessTierType) {
		m_storageAccessTierType = storageAccessTierType;
	}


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
				errDetails = ProcessException(exp, " while downloading using GetObject");
				reAttempt++;
				continue;
			}
		}
		return downloadStatus;
	}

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
			String fullSubDirName = prefiix;
			//Avoiding prefix and its separator("/")
			String subDirNameAlone = fullSubDirName.substring(prefix.length(),fullSubDirName.length()-1);
			System.out.println("SubdirectoryNameAlone: "+subDirNameAlone);
			subDirNameAloneList.add(subDirNameAlone);
		}

		subDirList = subDirNameAloneList.toArray(new String[0]);
		return subDirList;
	}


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
				Copy copy = tx.copy(bucketName, s3FileKey, bucketName, destinationS3FileKey);
				copy.waitForCompletion();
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
	
}
