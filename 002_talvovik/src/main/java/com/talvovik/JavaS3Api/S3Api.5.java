package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.SGLogger.SGLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class S3Api implements ObjectStorageInterface {

    public int  m_iRepoType;
    public int  m_iEndPointAccessMethod;
    public  boolean m_s3DebugTrace;
    public  boolean useSSL;
    String          bucketName;
    String          endPoint;
    private SGLogger        m_log4j;
    private AmazonS3        m_s3Client;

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
        if(!existsStatus && errDetails.errorCode==ErrorCodes.UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED.geterrorCode()) {
            existsStatus = DoesContainerExistsOld(errorDetails);
        }
        if(!existsStatus && (m_iRepoType == MySQLWrapper.VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue()) && (errDetails.errorCode==ErrorCodes.PATH_STYLE_ACCESS_SUPPORTED.geterrorCode())) {
            m_iEndPointAccessMethod = 0;
        }

        return existsStatus;
    }    
    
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
    
    
    @Override
    public long GetFileSize(String s3FileKey, ErrorDetails errDetails) {
        
        long fileSize = 0;
        try {
            AmazonS3 s3Client = InitializeS3Client();

            try {
                com.amazonaws.services.s3.model.S3Object s3Object = s3Client.getObject(bucketName, s3FileKey);
                fileSize = s3Object.getObjectMetadata().getContentLength();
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
                objectsList = s3Client.listNextBatchOfObjects(objectsList);
                if(objectsList == null ) {
                   m_log4j.error("objectsList is null:errorCode:"+errDetails.errorCode+":errMsg:"+errDetails.errorMessage);
                }
                m_log4j.info("Got object list", new Object[0]);
                objectArrayList.addAll(GetObjectList(objectsList,errDetails));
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
                if( endingOffset!=0) {
                    getReq = new GetObjectRequest(bucketName,fileToRead).withRange(startingOffset,endingOffset-1);
                } else {
                    // no range given: fetch the whole object
                    getReq = new GetObjectRequest(bucketName,fileToRead);
                }

            } catch(Throwable thr ) {
                m_log4j.error("Error catched in getObjectRequest:"+thr.getMessage());
            }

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
}
