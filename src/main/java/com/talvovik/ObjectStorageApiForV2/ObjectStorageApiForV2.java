/*
 * Lists the immediate "sub directories" under a key prefix in one S3 bucket, using AWS SDK v2. The
 * constructor stores the credentials, bucket, endpoint and region. GetSubDirs builds a fresh
 * client from them, then a request with "/" as the delimiter. It follows continuation tokens page
 * by page and strips the prefix and the trailing slash from each common prefix. Finally it closes
 * the client and returns the names as an array. The helpers log AWS failures, record them in
 * ErrorDetails through S3Api and return null, and a null response ends the listing.
 */
package com.talvovik.ObjectStorageApiForV2;

import com.talvovik.JavaS3Api.S3Api;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.SGLogger.SGLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class ObjectStorageApiForV2 
{
    /**
     * Only used here to turn exception messages into ErrorDetails; it is built with the repository
     * id.
     */
    S3Api s3Api;
    
    String accessKey;
	String secretKey;
	String bucketName;
	String endPoint;
	String region;
	/**
	 * Set by both constructors through GetLoggerObject, so later methods can log without a null
	 * check unless SetLoggerObject is passed null.
	 */
	private SGLogger m_log4j ;
	int globalRepoID;
	
	
	/**
	 * Only stores settings; no client exists until a listing runs.
	 */
	public ObjectStorageApiForV2(int _globalRepoID, String _accessKey, String _secretKey, String _buckName, String _endPoint, String _region)
	{
	    globalRepoID= _globalRepoID;
	    s3Api = new S3Api(globalRepoID);
	      accessKey=_accessKey;
	      secretKey=_secretKey;
	      bucketName =_buckName;
	      endPoint=_endPoint;
	      region =_region;
	      m_log4j=GetLoggerObject();
	}
	
	/**
	 * The empty endPoint set here makes InitializeS3ClientForListingObjects skip the endpoint
	 * override.
	 */
	public ObjectStorageApiForV2()
	{
		globalRepoID=-1;
		s3Api = new S3Api(globalRepoID);
	      accessKey="";
	      secretKey="";
	      bucketName ="";
	      endPoint="";
	      region ="";
	      m_log4j=GetLoggerObject();
	}
	
	
	public void SetLoggerObject(SGLogger a_log4j)
	   {
	       m_log4j = a_log4j;
	   }
	   
	    /**
	     * Creates the "CloudOperations" logger only when none is set yet, so a logger injected
	     * earlier is kept.
	     */
	    public SGLogger GetLoggerObject()
	    {
	        if(m_log4j == null) {
	        	m_log4j= SGLogger.GetLoggerObject("CloudOperations","");
	                       
	        }
	        return m_log4j;
	    }
	    
	    /**
	     * Builds a new client on every call, and the caller must close it. If building throws, the
	     * error is logged and null is returned.
	     */
	    public S3Client InitializeS3ClientForListingObjects () 
	    {
	    	m_log4j.info("In S3client ,accessKey::::"+accessKey+"region::"+region);
	    	S3Client s3Client=null;
	        try {        	
	        	AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKey, secretKey);    
	        	S3ClientBuilder s3ClientBuilder=S3Client.builder().region(Region.of(region)).credentialsProvider(StaticCredentialsProvider.create(awsCreds));
	        	// A null or empty endpoint leaves the SDK's default endpoint for the region; any
	        	// other value points the client at that URI instead.
	        	if (endPoint != null && !endPoint.isEmpty()) {
	        		s3ClientBuilder.endpointOverride(URI.create(endPoint));
	        	}
	        	s3Client=s3ClientBuilder.build();    
	        	
	        	return s3Client;
	            
	                          
	        }catch (S3Exception e) {
	        	m_log4j.error("#####S3Exception:Error Catched while initializing s3Client: #####:"+ e.getMessage() +":"+ e.getLocalizedMessage());
	            e.printStackTrace();
	             
	        }
	        catch (SdkClientException e) {
	        	m_log4j.error("#####SdkClientException:Error Catched while initializing s3Client: #####:"+ e.getMessage() +"::"+ e.getLocalizedMessage());
	            e.printStackTrace();
	             
	        }
	        catch (AwsServiceException e) {
	        	m_log4j.error("#####AwsServiceException:Error Catched while initializing s3Client: #####:"+ e.getMessage() +"::"+ e.getLocalizedMessage());
	            e.printStackTrace();
	             
	        }
	        catch ( Throwable error) {
	        	
	        	m_log4j.error("Throwable:Error Catched while initializing s3Client::"+ error.getMessage());
	        	error.printStackTrace();
	        	
	        }
	        
	        return s3Client;        
	        
	    }
	    
	    /**
	     * The bucketName parameter shadows the field of the same name. Returns null when building
	     * fails, and errDetails is filled only for the three AWS exception types, not for other
	     * Throwables.
	     */
	    private   ListObjectsV2Request InitializeListObjV2Req(String prefix, String bucketName,String delimiter, ErrorDetails errDetails) 
	    {
	    	m_log4j.info("In List Obj v2 Request::::::::::::::::");
	    	ListObjectsV2Request listObjV2Req =null;
	    	try {
	    		
	    		// With the delimiter, keys below the prefix are grouped into common prefixes at
	    		// the next delimiter rather than listed one by one.
	    		listObjV2Req = ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix).delimiter(delimiter).build();
	    		return listObjV2Req;
	    	}
	    	catch (S3Exception s3Except)
	    	{	    		
	    		String errorMessage = s3Except.getMessage();  
	        	m_log4j.error("Error catched while InitializeListVersionsReq:" + prefix + ": in S3Exception:" + errorMessage);
	        	s3Api.SetErrorDetailsForClientException(errorMessage, errDetails);
	    	}
	    	catch (AwsServiceException serviceExcept)
	    	{	    		
	        	String errorMessage = serviceExcept.getMessage();    	
	        	m_log4j.error("Error catched while InitializeListVersionsReq:" + prefix + ": in AwsServiceException" );
	        	s3Api.SetErrorDetailsForClientException(errorMessage, errDetails);
	    	}
	    	catch (SdkClientException clientExcept)
	    	{	    		
	        	String errorMessage = clientExcept.getMessage();    	
	        	m_log4j.error("Error catched while InitializeListVersionsReq:" + prefix + ": in SdkClientException:" + errorMessage );
	        	s3Api.SetErrorDetailsForClientException(errorMessage, errDetails);
	    	}
	    	catch ( Throwable th)
	        {
	    		
	    		m_log4j.error("Error while InitializeListVersionsReq:" + prefix + ":::" + th.getMessage());
	 	                
	     }
		return listObjV2Req;
		
		
	}
		
		/**
		 * Fetches a single page only. A null s3Client raises a NullPointerException, which the
		 * Throwable branch logs before null is returned.
		 */
		private    ListObjectsV2Response  GetListObjectV2Response( ListObjectsV2Request listReq, S3Client s3Client, ErrorDetails errDetails)
	    {

	    	m_log4j.info( "In List object v2 Response");
	    	ListObjectsV2Response objList = null;	    	
	    	try {

	    		objList = s3Client.listObjectsV2(listReq);   		
	    		 return objList;
    		}
	    	catch (S3Exception s3Except)
	    	{	    		
	    		String errorMessage = s3Except.getMessage();  
	        	m_log4j.error("Error catched while  Geting ListObjV2response:" + listReq + ": in S3Exception:" + errorMessage);
	        	s3Api.SetErrorDetailsForClientException(errorMessage, errDetails);
	    	}
	    	catch (AwsServiceException serviceExcept)
	    	{	    		
	        	String errorMessage = serviceExcept.getMessage();    	
	        	m_log4j.error("Error catched while Geting ListObjV2response:" + listReq + ": in AwsServiceException" );
	        	s3Api.SetErrorDetailsForClientException(errorMessage, errDetails);
	    	}
	    	catch (SdkClientException clientExcept)
	    	{	    		
	        	String errorMessage = clientExcept.getMessage();    	
	        	m_log4j.error("Error catched while  Geting ListObjV2response:" + listReq + ": in SdkClientException:" + errorMessage );
	        	s3Api.SetErrorDetailsForClientException(errorMessage, errDetails);
	    	}
	    	catch ( Throwable th)
	        {
	    		
	    		m_log4j.error("Error while  Geting ListObjV2response" + listReq + ":::" + th.getMessage());
	 	                
	     }
		return objList;
		
	}
		
		
			
		public String[] GetSubDirs(String prefix)
		{
			m_log4j.info("In get subb dirs in java");
			String[]  subDirList = null;
			// One-slot array so the overload can replace the element. Its starting value is null,
			// and this caller never reads it afterwards.
			ErrorDetails[] errDetails = new ErrorDetails[1];
			 subDirList= GetSubDirs(prefix, errDetails);
			return subDirList;
		}
		
		
		/**
		 * errDetails must be non-null and hold at least one element. Element 0 is handed to the
		 * helpers and may be replaced below.
		 */
		public String [] GetSubDirs(String prefix, ErrorDetails[] errDetails)
		{
			m_log4j.info("In get subb dirs with SDK V2...........");
			
			ListObjectsV2Response listV2Response = null; 
			List<String> subDirNameAloneList = new ArrayList<String>();
						
			S3Client s3Client=InitializeS3ClientForListingObjects();
			
			ListObjectsV2Request listV2Req =  InitializeListObjV2Req(prefix, bucketName,"/", errDetails[0] );
			try
			{
				listV2Response= GetListObjectV2Response(listV2Req, s3Client,errDetails[0]);						
			}
  	            catch (Exception except)
  	            {
  	                errDetails[0] =s3Api.ProcessException (except, "getting ListV2 Response");
  	            }
			
  	    
		          // A failed listing yields no response; report no sub directories then
		          while (listV2Response != null)
		          {
		              // Each page's common prefixes are appended in page order. For example,
		              // prefix "a/b/" with key "a/b/c/d.txt" yields common prefix "a/b/c/".
		              for (CommonPrefix commonPrefix: listV2Response.commonPrefixes())
		              {
			                String fullSubDirName =commonPrefix.prefix();					              
			                // Assumes each common prefix starts with prefix and ends with "/". For
			                // "a/b/c/" (length 6) and prefix "a/b/" (length 4), substring(4, 5)
			                // gives "c".
			                String subDirNameAlone=fullSubDirName.substring(prefix.length(),fullSubDirName.length()-1);					                					              
			                m_log4j.info("SubdirectoryNameAlone::::::::::::::::: " + subDirNameAlone);
			                subDirNameAloneList.add(subDirNameAlone);
		              }
		              // isTruncated() returns a Boolean that may be null; comparing with
		              // Boolean.TRUE treats null as false, so the loop stops.
		              if (!Boolean.TRUE.equals(listV2Response.isTruncated()))
		              {
		                  break;
		              }
		              // Requests are immutable, so toBuilder copies bucket, prefix and delimiter
		              // and adds only the token for the next page.
		              listV2Req = listV2Req.toBuilder().continuationToken(listV2Response.nextContinuationToken()).build();
		              // If a later page fails this is null, so the loop ends and the names already
		              // gathered are still returned.
		              listV2Response = GetListObjectV2Response(listV2Req, s3Client, errDetails[0]);
		          }
		             
		          // The client is null when initialization failed, so this check is needed before
		          // close.
		          if (s3Client != null)
		          {
		              s3Client.close();
		          }
		          // When nothing is found this gives a zero-length array rather than null.
		          String[] subDirList=subDirNameAloneList.toArray(new String[0]);
		 	return subDirList;
	
    }    
}
