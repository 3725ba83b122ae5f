package com.talvovik.JavaS3Api;
import com.amazonaws.SdkClientException;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.SGLogger.SGLogger;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

public class S3Api implements ObjectStorageInterface {
  
  String accessKey;
  String secretKey;
  String bucketName; 
  String endPoint;
  String region;     
  public int m_iEndPointAccessMethod;
  public boolean useSSL; 
  private SGLogger m_log4j;  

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
  

  public S3Client InitializeS3V2Client() {
    try {
      m_log4j.info("InitializeS3V2Client :: Endpoint::" + endPoint + "::Region::" + region+ "::UseSSL::" + useSSL + "::buckName:" + bucketName);
      String l_region = region;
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

      ClientOverrideConfiguration clientConfig = ClientOverrideConfiguration.builder()
                        .apiCallTimeout(Duration.ofSeconds(60))
                        .apiCallAttemptTimeout(Duration.ofSeconds(60))
                        .build();
      
      AwsBasicCredentials credentials = AwsBasicCredentials.create(accessKey, secretKey);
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
      
      if (!endPoint.isEmpty()) builder.endpointOverride(URI.create(endPoint));
      
      if (m_iEndPointAccessMethod == 0) {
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

  @Override
  public boolean DeleteFile(String s3FileKey, ErrorDetails errorDetails) {
    boolean deleteStatus = false;
    try {
      S3Client s3Client = InitializeS3V2Client();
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
        objectsList = GetObjectListingV2(listObjReq, s3Client, errDetails);
        if (objectsList == null) {
          m_log4j.error("objectsList is null: errorCode: " + errDetails.errorCode + ": errMsg: " + errDetails.errorMessage);
          return deleteStatus;
          
        } else {
          m_log4j.info("Objects list size found to delete : " + objectsList.contents().size());
          
          if (objectsList.contents().isEmpty()) {
            m_log4j.warn("No objects found in current page with prefix: " + s3FileKey);
            deleteStatus = true;
            
          } else if (endPoint.contains("google")) {
            //Delete is taking care of one file at a time
            for (S3Object object : objectsList.contents()) {
              deleteStatus = DeleteFile(object.key(), errDetails);
            }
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
            
            DeleteObjectsResponse result = s3Client.deleteObjects(deleteRequest);
            totalObjectsDeleted = totalObjectsDeleted + result.deleted().size();
            m_log4j.info("Objects deleted in current page: " + result.deleted().size() + "  ::  Total Objects deleted till now :" + totalObjectsDeleted + " :: Prefix: " + s3FileKey);
            deleteStatus = true;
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
      SetErrorDetailsForS3Exception(e.awsErrorDetails().errorMessage(), e.awsErrorDetails().errorCode(), errDetails);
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

}
