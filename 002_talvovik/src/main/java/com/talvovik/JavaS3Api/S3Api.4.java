package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.SGLogger.SGLogger;
import java.util.ArrayList;
import java.util.List;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Object Storage Operation related functionalities
 * 
 * This class defines required methods for communicating with S3.
 */
public class S3Api implements ObjectStorageInterface{

	String bucketName;
	String region;
	public int s3Enabled;
	private SGLogger  m_log4j = null;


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

	private ListObjectsV2Response GetObjectListingV2(ListObjectsV2Request listReq, S3Client s3Client, ErrorDetails errDetails)
	{
		ListObjectsV2Response objList = null;
		try
		{
			objList = s3Client.listObjectsV2(listReq);
		} catch (S3Exception e) {
			m_log4j.error("S3Exception while performing listObjects:"+listReq.prefix()+": "+e.getMessage()+"::errorCode::"+e.awsErrorDetails().errorCode());
			SetErrorDetailsForS3Exception(e.awsErrorDetails().errorMessage(),e.awsErrorDetails().errorCode(), errDetails);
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

}
