/*
 * Implements the storage interface on Azure Blob Storage through the Azure SDK. A shared
 * BlobServiceClient is built from the account name, the shared key, an endpoint URL derived from
 * them and optional proxy settings. Most operations turn it into a client for the one configured
 * container, and all uploads, downloads, size and existence checks, listings, deletes, copies,
 * tiering and retention updates go through such clients. Most failures are caught rather than
 * thrown and turned into ErrorDetails codes and handling methods by the two SetErrorDetails
 * overloads; callers receive these either in slot 0 of an array or copied into an object they pass
 * in. The service client must be built before any container operation, either by the five-argument
 * constructor or by InitializeClient, InitializeUpload or UploadFile, because the no-argument
 * constructor leaves it null.
 */
package com.talvovik.JavaAzureStorageApi;

import com.azure.core.exception.AzureException;
import com.azure.core.exception.HttpResponseException;
import com.azure.core.exception.ResourceExistsException;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.util.Configuration;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobContainerItem;
import com.azure.storage.blob.models.BlobDownloadResponse;
import com.azure.storage.blob.models.AccessTier;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobImmutabilityPolicy;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.microsoft.azure.management.resources.fluentcore.arm.Region;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * Most public methods return false, zero, null or an empty list on failure and leave the reason in
 * an ErrorDetails, so callers must check both the result and the error slot.
 */
public class AzureBlobStorageApi implements ObjectStorageInterface 
{ 
    /**
     * Account name and shared key build the StorageSharedKeyCredential, and GetEndPoint also
     * places the name in the endpoint URL.
     */
    public String m_accountName = "";
    public String m_accountKey = "";
    /**
     * Full service URL, passed unchanged to the client builder. The five-argument constructor
     * fills it through GetEndPoint, so code that sets it directly after the no-argument
     * constructor must supply a complete URL.
     */
    public String m_endPoint = "";
    /**
     * Container that GetBlobContainerClient opens for every per-blob operation. CopyFile also uses
     * it as both source and destination container.
     */
    public String m_containerName = ""; 
    public String m_region = "";
    /**
     * Access tiers are compared by ordinal and ordinals start at 0, so -1 matches none of them.
     * Until SetStorageAccessTierType is called, SetAccessTierOfBlob therefore leaves each blob at
     * the tier the service assigns.
     */
    public int m_storageAccessTierType = -1;
    public boolean m_isImmutabilityEnabled = false;
    public boolean m_isDebugEnabled = false;
    
    /**
     * Shared by every operation and replaced as a whole on each rebuild. It stays null after the
     * no-argument constructor until InitializeClient, InitializeUpload or UploadFile runs.
     */
    BlobServiceClient m_blobServiceClient = null;
    /**
     * Declared as a log4j Logger. SetLoggerObject can swap in an SGLogger, and DoesContainerExists
     * resets it from ObjectStorageWrapper.
     */
    public Logger m_log4j = null;

    /**
     * Leaves every connection field empty and the client null. Before any operation the caller
     * must set the public fields, with m_endPoint as a full URL, and then call InitializeClient.
     */
    public AzureBlobStorageApi() 
    {
        m_log4j = ObjectStorageWrapper.GetLoggerObject();
    }

    /**
     * Produces a client that is ready at once. m_accountName is assigned before GetEndPoint runs
     * because GetEndPoint reads it to form the URL; if the two assignments were reversed, the URL
     * would be built with an empty account name.
     */
    public AzureBlobStorageApi(String accountName, String accountKey, String endPoint, String containerName, String region) {
        m_accountName = accountName;
        m_accountKey = accountKey;
        m_endPoint = GetEndPoint(endPoint);
        m_containerName = containerName;
        m_region = region;
        // The logger must exist before the client is built, because InitializeBlobServiceClient
        // logs through m_log4j.
        m_log4j = ObjectStorageWrapper.GetLoggerObject();
        // Initialize the blob service client up front
        m_blobServiceClient = InitializeBlobServiceClient();
    }

    /**
     * Builds a new BlobServiceClient from the current account fields and the shared proxy details,
     * stores it in m_blobServiceClient and returns it. Errors are logged, not thrown. If the build
     * fails, the field keeps whatever client it held before, null on first use, and that value is
     * returned, so the caller's own assignment of the result changes nothing.
     */
    public BlobServiceClient InitializeBlobServiceClient()
    {
        StorageSharedKeyCredential credential = null;
        try
        {
            // If the credential cannot be created it stays null, and that null is still passed to
            // the builder below.
            credential = new StorageSharedKeyCredential(m_accountName, m_accountKey);
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while initializing StorageSharedKeyCredential in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
        } catch (Throwable th) {
            System.out.println("Error thrown while initializing credential::"+th.getMessage());
            m_log4j.error("Error thrown while initializing credential::"+th.getMessage());
            th.printStackTrace();
        }

        m_log4j.info("Endpoint::"+m_endPoint);

        NettyAsyncHttpClientBuilder httpClientBuilder = new NettyAsyncHttpClientBuilder();
        // Proxy settings come from a static held by ObjectStorageWrapper, so every instance gets
        // the same proxy, and a change there takes effect only on the next rebuild.
        MySQLWrapper.PartnerProxyDetails proxyDetails = ObjectStorageWrapper.m_proxyDetails;
        if(proxyDetails.m_isProxyAvailable == true)
        {
            // Host, port, user and password go into an SDK Configuration attached to the Netty
            // HTTP client; the port is converted to a string because Configuration.put takes
            // string values.
            Configuration configuration = new Configuration()
            .put("java.net.useSystemProxies", "true")
            .put("http.proxyHost", proxyDetails.m_proxyName)
            .put("http.proxyPort", String.valueOf(proxyDetails.m_proxyPort))
            .put("http.proxyUser", proxyDetails.m_proxyUserName)
            .put("http.proxyPassword", proxyDetails.m_proxyPassword);

            httpClientBuilder = httpClientBuilder.configuration(configuration);
        }
        try
        {
            // Building the client sends no request, so a wrong key or account is reported only by
            // the first operation that reaches the service.
            m_blobServiceClient = new BlobServiceClientBuilder()
            .endpoint(m_endPoint).credential(credential).httpClient(httpClientBuilder.build()).buildClient();

        } catch (BlobStorageException blobExcp) {
            // The handlers run from narrowest to widest. BlobStorageException and
            // ResourceExistsException are subclasses of HttpResponseException, which is itself a
            // subclass of AzureException, and Java rejects a subclass catch placed after its
            // superclass. The same order repeats in every method below.
            m_log4j.error("Error thrown while initializing BlobServiceClient in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while initializing BlobServiceClient in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while initializing BlobServiceClient in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while initializing BlobServiceClient in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Throwable th) {
            System.out.println("Error thrown while initializing blobserviceclient::"+th.getMessage());
            m_log4j.error("Error thrown while initializing blobserviceclient::"+th.getMessage());
            th.printStackTrace();
        }
        // Logged even when the build failed above.
        m_log4j.info("Blob service client initialized");
        return m_blobServiceClient;
    }
    
    /**
     * Creates a lightweight client for m_containerName from the shared service client. No request
     * is made, so a missing container is only reported by the operation that uses the client. It
     * throws NullPointerException if the service client was never built.
     */
    public BlobContainerClient GetBlobContainerClient()
    {
        BlobContainerClient blobContainerClient = m_blobServiceClient
        .getBlobContainerClient(m_containerName);
        m_log4j.info("Blob Container client initialized");
        return blobContainerClient;
    }

    public String GetEndPoint(String endPoint)
    {
        // An endpoint given as host:port is a local storage emulator, addressed as http://host:port/<account>
        if(endPoint.contains(":"))
        {
            return String.format(Locale.ROOT, "http://%s/%s", endPoint, m_accountName);
        }
        // Any suffix without a colon is treated as a cloud DNS suffix and gets the https scheme.
        String endpoint = String.format(Locale.ROOT, "https://%s.blob.%s", m_accountName, endPoint);
        return endpoint;
    }

    /**
     * Reads the blob's size from its properties, making at most two attempts. A size of 0 counts
     * as a failure and uses up an attempt, so an empty blob is logged twice as a failed lookup and
     * yields 0. For example, if attempt 1 throws a BlobStorageException and attempt 2 returns
     * 4096, the method returns 4096, but the error from attempt 1 stays in errDetails because
     * nothing clears it on success.
     */
    public long GetBlobSize(String azureFileKey, ErrorDetails errDetails)
    {
        int reAttempt = 1;
        long fileSize = 0;
        try
        {
            long startTime = System.currentTimeMillis();
            // Every failure path raises reAttempt: the zero-size check and each handler. The loop
            // ends after two failures or at the break that follows a positive size.
            while(reAttempt <= 2)
            {
                try
                {
                    BlobContainerClient containerClient = GetBlobContainerClient();
                    BlockBlobClient blobClient = containerClient.getBlobClient(azureFileKey).getBlockBlobClient();
                    // Each getProperties call is a request. A missing blob raises
                    // BlobStorageException with BLOB_NOT_FOUND, which SetErrorDetails maps to
                    // FILE_NOT_FOUND_IN_OBJECT_REPO.
                    fileSize = blobClient.getProperties().getBlobSize();
                    if(fileSize == 0)
                    {
                        System.out.println("Failed to get file size for"+azureFileKey);
                        m_log4j.error("Failed to get file size for"+azureFileKey);
                        reAttempt++;
                        continue;
                    }
                    long endTime = System.currentTimeMillis();
                    System.out.println("$$$$$$ File Size Got Successfully ::: " + azureFileKey + ":::" + (endTime - startTime) +"$$$$$$");
                    System.out.println("FileSize=" +fileSize +"  bytes");
                    m_log4j.info("$$$$$$ File Size Got Successfully ::: " + azureFileKey + ":::" + (endTime - startTime) + "$$$$$$");
                    m_log4j.info("FileSize=" + fileSize +"  bytes");
                    break;
                } catch (BlobStorageException blobExcp) {
                    m_log4j.error("Error thrown while initializing BlobServiceClient in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
                    reAttempt++;
                    // Only this handler and the final Exception handler record an error. The other
                    // three only log and retry, leaving errDetails as it was.
                    errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
                } catch (ResourceExistsException resExcp) {
                    m_log4j.error("Error thrown while initializing BlobServiceClient in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
                    reAttempt++;
                } catch (HttpResponseException httpExp){
                    m_log4j.error("Error thrown while initializing BlobServiceClient in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
                    reAttempt++;
                } catch (AzureException azExp) {
                    m_log4j.error("Error thrown while initializing BlobServiceClient in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
                    reAttempt++;
                } catch (Exception e){
                    System.out.println("###### Reattempting File for getting FileSize ###### ::: "+ azureFileKey +":: due to error ::"+ e.getMessage());
                    m_log4j.error("###### Reattempting File for getting FileSize ###### ::: "+ azureFileKey +":: due to error ::"+ e.getMessage());
                    reAttempt++;
                    errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
                }
            }
        }
        catch (BlobStorageException blobExcp) {
            // The inner handlers already catch every Exception from the attempt, so this outer
            // block is reached only if a handler itself throws.
            m_log4j.error("Error thrown while initializing BlobServiceClient in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while initializing BlobServiceClient in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while initializing BlobServiceClient in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while initializing BlobServiceClient in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e){
            System.out.println("Failed to get file size for"+azureFileKey+"::errMsg::"+e.getMessage());
            m_log4j.error("Failed to get file size for"+azureFileKey+"::errMsg::"+e.getMessage());
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }

        // 0 is returned both for an empty blob and for a failed lookup.
        return fileSize;
    }
    
    /**
     * Uploads a local file to the blob azureFileKey, overwriting any existing blob, and then
     * applies the configured access tier. It reports success only when the blob's size equals the
     * local file's length. The service client is rebuilt first, so credential or proxy changes
     * take effect on every upload. errDetails[0] is set to a fresh ErrorDetails up front so the
     * slot is filled even on success, and it is replaced by a mapped error on any caught failure.
     */
    @Override
    public boolean UploadFile(String fileName, String azureFileKey, long expirationTime, ErrorDetails[] errDetails)
    {
        boolean status = false;
        int reAttempt = 1;
        ErrorDetails errorDetails = new ErrorDetails();
        errDetails[0] = errorDetails;
        try
        {
            m_blobServiceClient = InitializeBlobServiceClient();
            BlobContainerClient containerClient =  GetBlobContainerClient();
            BlobClient sourceBlob = containerClient.getBlobClient(azureFileKey);
            
            System.out.println("Started Uploading file to "+m_containerName+":"+azureFileKey+":");
            m_log4j.info("Started Uploading file to "+m_containerName+":"+azureFileKey+":");
            File myFile = new File(fileName);
            // Read before the upload. If the file grows or shrinks while it uploads, the size
            // check below fails.
            long fileLength = myFile.length();
            
            long startTime = System.currentTimeMillis();
            try
            {
                // The true flag allows an existing blob with the same key to be overwritten
                // instead of making the SDK throw.
                sourceBlob.uploadFromFile(fileName, true);
                // The tier is set after the data is written. An exception here or in the property
                // read below goes to the handlers and leaves status false even though the blob
                // already holds the data.
                SetAccessTierOfBlob(sourceBlob);
                long blobSize = sourceBlob.getProperties().getBlobSize();
                m_log4j.info("LocalFileSize::"+fileLength+"::BlobSize::"+blobSize);
                // For example, a 10485760-byte file whose blob reports 10485760 bytes succeeds.
                // Any other blob size logs a failure and returns false, with errDetails[0] still
                // holding its empty default.
                if(fileLength == blobSize)
                {
                    long endTime = System.currentTimeMillis();
                    System.out.println("$$$$$ File Uploaded Successfully ::: " + azureFileKey + ":" + (endTime - startTime) + " $$$$$");
                    m_log4j.info("$$$$$ File Uploaded Successfully ::: " + azureFileKey + ":" + (endTime - startTime) + " $$$$$");
                    status = true;
                }
                else
                {
                    System.out.println("Failed to Upload File:"+azureFileKey+":");
                    m_log4j.error("Failed to Upload File:"+azureFileKey+":");
                }

            } catch (UncheckedIOException e)
            {
                // UncheckedIOException carries local file errors from uploadFromFile. Its message
                // goes through SetErrorDetails(String), where text containing NoSuchFileException
                // maps to FILE_NOT_EXISTS_IN_LOCAL_CACHE with MOVE_TO_NEXT_FILE.
                System.out.println("Error thrown while uploading file:"+azureFileKey+": in UncheckedIOException:::due to error::"+e.getMessage());
                m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in UncheckedIOException:::due to error::"+e.getMessage());
                errDetails[0] = SetErrorDetails(e.getMessage());
            } catch (BlobStorageException blobExcp) {
                m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
                errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
            } catch (ResourceExistsException resExcp) {
                m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
                errDetails[0] = SetErrorDetails(resExcp.getMessage());
            } catch (HttpResponseException httpExp){
                m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
                errDetails[0] = SetErrorDetails(httpExp.getMessage());
            } catch (AzureException azExp) {
                m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
                errDetails[0] = SetErrorDetails(azExp.getMessage());
            } catch (Exception e){
                System.out.println("##### Reattempting File for Upload #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
                m_log4j.error("##### Reattempting File for Upload #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
                errDetails[0] = SetErrorDetails(e.getMessage());
            }

        } catch (BlobStorageException blobExcp) {
            // The outer handlers cover failures before the upload starts, such as
            // GetBlobContainerClient throwing because the rebuild left no client.
            m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
            errDetails[0] = SetErrorDetails(resExcp.getMessage());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
            errDetails[0] = SetErrorDetails(httpExp.getMessage());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while uploading file:"+azureFileKey+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
            errDetails[0] = SetErrorDetails(azExp.getMessage());
        } catch (Exception e){
            System.out.println("##### Upload failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
            m_log4j.error("##### Upload failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        return status;
    }

    /**
     * Downloads the blob to fileName, overwriting any local file, and retries up to five times
     * until the blob size reported by the download equals the local file's length. errDetails[0]
     * keeps only the latest recorded error, and a later successful attempt does not reset it, so
     * the boolean is the signal to test first.
     */
    @Override
    public boolean DownloadFile(String fileName, String azureFileKey, ErrorDetails[] errDetails)
    {
        boolean status = false;
        int reAttempt = 1;
        try
        {
            ErrorDetails errorDetails = new ErrorDetails();
            errDetails[0] = errorDetails;
            BlobContainerClient containerClient = GetBlobContainerClient();
            BlobClient blobClient = containerClient.getBlobClient(azureFileKey);
            // Only a File handle. length() is read again after each attempt and returns 0 if the
            // file is absent.
            File fileDownloaded = new File(fileName);
            System.out.println("Started Downloading File from "+m_containerName+":"+azureFileKey+":");
            m_log4j.info("Started Downloading File from "+m_containerName+":"+azureFileKey+":");
            //Download file to local cache
            long startTime = System.currentTimeMillis();
            // Five attempts in total, and a size mismatch or any exception uses one. For example,
            // two mismatches followed by a match return true on the third attempt.
            while(reAttempt <= 5)
            {
                try
                {
                    // Overwrite is true so that each retry replaces the partial file left by the
                    // attempt before it; otherwise the existing file would stop the next attempt.
                    BlobProperties blobProp = blobClient.downloadToFile(fileName, true);
                    // The size comes from the properties returned with this download, not from a
                    // separate request.
                    long azureFileLength = blobProp.getBlobSize();
                    System.out.println("BlobSize::"+azureFileLength+"::localFileSize::"+fileDownloaded.length());
                    m_log4j.info("BlobSize::"+azureFileLength+"::localFileSize::"+fileDownloaded.length());
                    if(azureFileLength != fileDownloaded.length())
                    {
                        System.out.println("Failed to Download File:"+azureFileKey+":");
                        m_log4j.error("Failed to Download File:"+azureFileKey+":");
                        reAttempt++;
                        continue;
                    }
                    long endTime = System.currentTimeMillis();
                    System.out.println("$$$$$ File Downloaded Successfully ::: " + azureFileKey + ":" + (endTime - startTime) + " $$$$$");
                    m_log4j.info("$$$$$ File Downloaded Successfully ::: " + azureFileKey + ":" + (endTime - startTime) + " $$$$$");
                    status = true;
                    break;
                } catch (BlobStorageException blobExcp) {
                    m_log4j.error("Error thrown while downloading file in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
                    // As in GetBlobSize, only BlobStorageException and the final handler replace
                    // errDetails[0]. The three handlers in between retry with only a log line.
                    errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
                    reAttempt++;
                } catch (ResourceExistsException resExcp) {
                    m_log4j.error("Error thrown while downloading file in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
                    reAttempt++;
                } catch (HttpResponseException httpExp){
                    m_log4j.error("Error thrown while downloading file in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
                    reAttempt++;
                } catch (AzureException azExp) {
                    m_log4j.error("Error thrown while downloading file in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
                    reAttempt++;
                } catch (Exception e){
                    System.out.println("##### Reattempting File for Download #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
                    m_log4j.error("##### Reattempting File for Download #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
                    reAttempt++;
                    errDetails[0] = SetErrorDetails(e.getMessage());
                }
            }
        }
        catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while downloading file in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while downloading file in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while downloading file in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while downloading file in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e){
            // Reached when setup fails before the loop, for example GetBlobContainerClient
            // throwing because the service client was never built.
            System.out.println("Download failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
            m_log4j.error("Download failed #####:::"+fileName+":::"+azureFileKey+"::due to error::"+ e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
    return status;
    }

    /**
     * Returns the name of each region the management library's Region type lists, without sending
     * any request to the storage service.
     */
    @Override
    public List<String> ListRegion(String _endPoint)
    {
        List<String> regionList = new ArrayList<>();
        Region[] regArray = Region.values();
        for(Region region : regArray)
        {
            regionList.add(region.name());
        }
        return regionList;
    }


    /**
     * Lists every container in the account by name. listBlobContainers only creates a lazy
     * PagedIterable, so the time logged below covers little more than that call. The pages are
     * fetched, and most service errors surface, inside the for-each loop further down.
     */
    @Override
    public List<String> GetContainerList(ErrorDetails[] errDetails)
    {
        List<String> containerList = new ArrayList<>();
        // Starts as the default that the empty-result check at the end recognises by errorCode -1
        // and an empty message.
        errDetails[0] = new ErrorDetails();
        PagedIterable<BlobContainerItem> containerPagedIterable = null;
        long startTime = System.currentTimeMillis();
        try{
            containerPagedIterable = m_blobServiceClient.listBlobContainers();
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while listing blobContainers in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while listing blobContainers in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while listing blobContainers in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while listing blobContainers in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception excp) {
            m_log4j.error("Error thrown while listing Containers::"+excp.getMessage());
            errDetails[0] = SetErrorDetails(excp.getMessage());
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Time taken for getting listCOntainers::"+(endTime-startTime));
        m_log4j.info("Time taken for getting listCOntainers::"+(endTime-startTime));
        try
        {
            // Iterating requests each page from the service. If a later page fails, the names
            // already added from earlier pages stay in the returned list.
            for(BlobContainerItem blobContainer : containerPagedIterable)
            {
                String contianerName = blobContainer.getName();
                System.out.println("contianerName::"+contianerName);
                m_log4j.info("contianerName::"+contianerName);
                containerList.add(blobContainer.getName());

            }
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while iterating listing blobContainers in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
            blobExcp.printStackTrace();
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while iterating listing blobContainers in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while iterating listing blobContainers in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while iterating listing blobContainers in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception excp) {
            m_log4j.error("Error thrown while iterating listing Containers::"+excp.getMessage());
            errDetails[0] = SetErrorDetails(excp.getMessage());
            excp.printStackTrace();
        }

        // No containers listed and no error recorded
        if(containerList.isEmpty() && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty())
        {
            // An account without containers therefore returns an empty list with
            // CONTAINER_NOT_AVAILABLE_IN_ACCOUNT, while a failed listing keeps its own mapped
            // error.
            errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorCode();
            errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorMsg();
        }
        return containerList;
    }


    /**
     * Reads bytes from startingOffset up to but not including endingOffset into memory, because
     * the length is endingOffset minus startingOffset. For example, offsets 1024 and 2048 request
     * 1024 bytes, the first at 1024 and the last at 2047. When the download throws it returns
     * null, with the mapped error in errorDetails[0].
     */
    @Override
    public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset, ErrorDetails[] errorDetails)
    {
        byte[] readData = null;
        ErrorDetails errDetails = new ErrorDetails();
        errorDetails[0] = errDetails;
        // Client creation is outside the try, so a missing service client throws to the caller
        // instead of being recorded.
        BlobContainerClient containerClient = GetBlobContainerClient();
        BlobClient blobClient = containerClient.getBlobClient(fileToRead);
        long dataToRead = endingOffset - startingOffset;
        BlobRange range = new BlobRange(startingOffset, dataToRead);  // offset, length in bytes
        System.out.println("No.of bytes to read::"+range.getCount());
        m_log4j.info("No.of bytes to read::"+range.getCount());
        // Lets the SDK reissue the ranged read up to five times if the response stream breaks
        // partway. This is separate from any retry done by the caller.
        DownloadRetryOptions options = new DownloadRetryOptions().setMaxRetryRequests(5);
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The whole ranged download must finish within 5 seconds. A timeout raises an exception
        // that the last handler maps through SetErrorDetails(String).
        Duration timeOut = Duration.ofMillis(5000);
        BlobDownloadResponse response = null;
        
        try
        {
            // The arguments after options are: no request conditions, no range MD5 check, the
            // timeout above and an empty context. Bytes are written into byteStream as they
            // arrive.
            response = blobClient.downloadWithResponse(byteStream, range, options, null, false, timeOut,Context.NONE);
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while downloadWithResponse in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            // Only this handler and the last one replace the local errDetails. Because the local
            // is copied into errorDetails[0] at the end, this reassignment is what the caller
            // sees.
            errDetails = SetErrorDetails(blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while downloadWithResponse in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while downloadWithResponse in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while downloadWithResponse in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception excp) {
            m_log4j.error("Error thrown while readng the data::"+excp.getMessage());
            errDetails = SetErrorDetails(excp.getMessage());
            m_log4j.error("ErrorCode::"+errDetails.errorCode);
        }
        // A null response means the download threw, so readData stays null and the method returns
        // null.
        if(response != null)
        {
            System.out.printf("Download completed with status %d%n", response.getStatusCode());
            System.out.println("Bytes Read in stream::"+ byteStream.size());
            m_log4j.info("Download completed with status::"+ response.getStatusCode());
            m_log4j.info("Bytes Read in stream::"+ byteStream.size());

            try {
                // toByteArray returns a copy of the buffer, so closing the stream afterwards does
                // not affect the returned array.
                readData = byteStream.toByteArray();
            } catch (Exception excp) {
                m_log4j.error("Error while converting stream to byteArray::"+excp.getMessage());
                try {
                    byteStream.close();
                } catch (IOException e) {
                    m_log4j.error("Error while converting stream to byteArray::"+e.getMessage());
                    e.printStackTrace();
                }
            }
            if(readData != null)
            {
                System.out.println("Bytes Length in Array::"+readData.length);
                m_log4j.info("Bytes Length in Array::"+readData.length);
                try {
                    byteStream.close();
                } catch (IOException e) {
                    m_log4j.error("Error while converting stream to byteArray::"+e.getMessage());
                    e.printStackTrace();
                }
            }
            else
            {
                m_log4j.error("readData is null");
            }
        }
        else
        {
            m_log4j.error("response is null");
        }
        // Publishes the final local ErrorDetails, replacing the default placed in the slot at the
        // start.
        errorDetails[0] = errDetails;
        return readData;
    }

    /**
     * Asks the service whether the blob exists. It returns false both for a missing blob and for a
     * failed check. BlobStorageException and non-Azure exceptions write into errDetails through
     * CopyErrorDetails, because the parameter is a single caller-owned object rather than an array
     * slot. The container client is created outside the try, so a missing service client throws to
     * the caller.
     */
    @Override
    public boolean IsFileExists(String azureFileKey, ErrorDetails errDetails)
    {
        boolean isExists = false;
        BlobContainerClient blobContainer = GetBlobContainerClient();
        long startTime = System.currentTimeMillis();
        try
        {
            isExists = blobContainer.getBlobClient(azureFileKey).exists();
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while checking file exists in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while checking file exists in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while checking file exists in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while checking file exists in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception ex){
            m_log4j.error("Error thrown while checking file exists::"+azureFileKey+"::error::"+ex.getMessage());
            errDetails.CopyErrorDetails(SetErrorDetails(ex.getMessage()));
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Time taken for getting BlobExists::"+(endTime-startTime));
        m_log4j.info("Time taken for getting BlobExists::"+(endTime-startTime));
        return isExists;
    }

    /**
     * Checks whether m_containerName exists in the account. The logger is first fetched again from
     * ObjectStorageWrapper, which replaces any logger installed through SetLoggerObject for this
     * call and all later calls.
     */
    @Override
    public boolean DoesContainerExists(ErrorDetails[] errDetails)
    {
        m_log4j =  ObjectStorageWrapper.GetLoggerObject();
        errDetails[0] = new ErrorDetails();
        boolean isExists = false;
        BlobContainerClient blobContainer = GetBlobContainerClient();
        long startTime = System.currentTimeMillis();
        try
        {
            // A missing container yields false without an exception. Failures such as a wrong key
            // throw and are mapped below; for example, AUTHENTICATION_FAILED becomes
            // INVALID_ACCOUNT_KEY.
            isExists = blobContainer.exists();
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while checking container exists in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while checking container exists in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while checking container exists in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while checking container exists in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e)
        {
            System.out.println("Error thrown while checking container exists::"+e.getMessage());
            m_log4j.error("Error thrown while checking container exists::"+e.getMessage());
            e.printStackTrace();
            m_log4j.error(e);
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Time taken for getting ContainerExists::"+(endTime-startTime));
        // Container missing and no error recorded
        if(!isExists && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty())
        {
            // CONTAINER_NOT_EXISTS is the same code SetErrorDetails gives for the service's
            // CONTAINER_NOT_FOUND, so callers see one code whether the container was reported
            // missing or the request itself failed that way.
            errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorCode();
            errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorMsg();
        }
        m_log4j.info("Time taken for getting ContainerExists::"+(endTime-startTime));
        return isExists;
    }

    /**
     * Delegates to GetBlobSize, which already catches its own errors and makes up to two attempts,
     * so these handlers only see what escapes it. A result of 0 stands for an empty blob or a
     * failed lookup.
     */
    @Override
    public long GetFileSize(String azureFileKey, ErrorDetails errDetails)
    {
        long fileSize = 0;
        try
        {
            fileSize = GetBlobSize(azureFileKey, errDetails);
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while getting Blob size "+azureFileKey+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while getting Blob size "+azureFileKey+" in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while getting Blob size "+azureFileKey+" in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while getting Blob size "+azureFileKey+" in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e) {
            System.out.println("Error thrown while getting Blob size::"+e.getMessage());
            m_log4j.error("Error thrown while getting Blob size::"+e.getMessage());
            e.printStackTrace();
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }
        m_log4j.info("Size of the blob "+azureFileKey+"::"+fileSize);
        return fileSize;
    }

    /**
     * Deletes one blob and returns true only if the delete call returned normally. Deleting a key
     * that does not exist raises a BlobStorageException whose code maps to
     * FILE_NOT_FOUND_IN_OBJECT_REPO, so the result is false. A follow-up existence check is only
     * logged and never changes the result, although a failure in it can overwrite errDetails.
     */
    @Override
    public boolean DeleteFile(String azureFileKey, ErrorDetails errDetails)
    {
        boolean delStatus = false;
        BlobContainerClient containerClient = GetBlobContainerClient();
        BlobClient blob = containerClient.getBlobClient(azureFileKey);
        long startTime = System.currentTimeMillis();
        try 
        {
            blob.delete();
            delStatus = true;
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while deleting blob "+azureFileKey+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while deleting blob "+azureFileKey+" in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while deleting blob "+azureFileKey+" in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while deleting blob "+azureFileKey+" in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e) {
            System.out.println("Error thrown while deleting blob::"+e.getMessage());
            m_log4j.error("Error thrown while deleting blob "+azureFileKey+"::"+e.getMessage());
            e.printStackTrace();
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }
        long endTime = System.currentTimeMillis();
        m_log4j.info("Time taken for getting DeleteBlob::"+(endTime - startTime)+"::delStatus::"+delStatus);
        
        // Runs even after a failed delete, and its result goes only to the log.
        boolean existsStatus = false;
        startTime = System.currentTimeMillis();
        try 
        {
            existsStatus = blob.exists();
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while checking if blob "+azureFileKey+" exists in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while checking if blob "+azureFileKey+" exists in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while checking if blob "+azureFileKey+" exists in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while checking if blob "+azureFileKey+" exists in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e) {
            m_log4j.error("Error thrown while checking if blob exists::"+e.getMessage());
            e.printStackTrace();
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }
        endTime = System.currentTimeMillis();
        m_log4j.info("Time taken for getting Exists status of blob after deleting it::"+(endTime - startTime));
        m_log4j.info("Exists status::"+existsStatus);
        return delStatus;
    }

    @Override
    public boolean DeleteFilesUsingPrefix(String azureFileKey, String delimiter, ErrorDetails errDetails)
    {
        // The result is true only if at least one blob was deleted and none failed. No matches
        // leaves delStatus false. For example, 3 listed blobs with 2 deleted give delCount 2
        // against blobCount 3, so false.
        boolean delStatus = false;
        int blobCount = 0;
        int delCount = 0;
        BlobContainerClient containerClient = GetBlobContainerClient();
        // The page size is 1000. The iterable fetches further pages as the loop advances, so more
        // than 1000 matches are all visited.
        PagedIterable<BlobItem> listBlobPrefix = ListBlobsUsingPrefix(containerClient, azureFileKey, 1000, errDetails);
        for(BlobItem blobItem: listBlobPrefix)
        {
            blobCount++;
            String blobName = blobItem.getName();
            System.out.println("Blob Name::"+blobName);
            BlobClient blobClient = containerClient.getBlobClient(blobName);
            long startTime = System.currentTimeMillis();
            try 
            {
                // A failure is logged, and recorded by two of the handlers, and the loop moves on
                // to the next blob, so errDetails ends holding the last recorded failure.
                blobClient.delete();
                delCount++;
                delStatus = true;
            } catch (BlobStorageException blobExcp) {
                m_log4j.error("Error thrown while deleting blob::"+blobName+": in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
                errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
            } catch (ResourceExistsException resExcp) {
                m_log4j.error("Error thrown while deleting blob::"+blobName+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
            } catch (HttpResponseException httpExp){
                m_log4j.error("Error thrown while deleting blob::"+blobName+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
            } catch (AzureException azExp) {
                m_log4j.error("Error thrown while deleting blob::"+blobName+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
            } catch (Exception e) {
                System.out.println("Error thrown while deleting blob::"+blobName+"::"+e.getMessage());
                e.printStackTrace();
                errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
            }
            long endTime = System.currentTimeMillis();
            System.out.println("Time taken for getting delete status of blob after deleting it::"+(endTime - startTime));
            m_log4j.info("Time taken for getting delete status of blob after deleting it::"+(endTime - startTime));
            
        }
        // Success only when every listed blob was deleted
        return delStatus && delCount == blobCount;
    }

    /**
     * Collects the names of all blobs whose names start with azureFileKey. max_keys only sets the
     * page size, and every page is read, so the list holds every match rather than at most
     * max_keys.
     */
    @Override
    public List<String> ListFilesUsingPrefix(String azureFileKey, String marker, String delimiter, int max_keys, 
    int limit, ErrorDetails errDetails)
    {
        List<String> listArray = new ArrayList<String>();
        BlobContainerClient containerClient = GetBlobContainerClient();
        PagedIterable<BlobItem> listBlobPrefix = ListBlobsUsingPrefix(containerClient, azureFileKey, max_keys, errDetails);
        
        for(BlobItem blobItem: listBlobPrefix)
        {
            String blobName = blobItem.getName();
            System.out.println("Blob Name::"+blobName);
            listArray.add(blobName);
        }
        return listArray;
    }

    /**
     * Builds a lazy flat listing of the blobs under the prefix, with max_keys entries per page and
     * a 5-second timeout. Before returning, it counts the entries for the log line, which walks
     * every page once, and callers that iterate the result walk it again.
     */
    public PagedIterable<BlobItem> ListBlobsUsingPrefix(BlobContainerClient containerClient,String azureFileKey, int max_keys, ErrorDetails errDetails)
    {
        PagedIterable<BlobItem> listBlobPrefix = null;
        try
        {
            ListBlobsOptions listOption = new ListBlobsOptions().setPrefix(azureFileKey).setMaxResultsPerPage(max_keys);
            listBlobPrefix = containerClient.listBlobs(listOption, Duration.ofMillis(5000));
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while Getting blobs using prefix::"+azureFileKey+":in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails.CopyErrorDetails(SetErrorDetails(blobExcp.getErrorCode()));
        } catch (ResourceExistsException resExcp) {
            m_log4j.error("Error thrown while Getting blobs using prefix::"+azureFileKey+": in ResourceExistsException::"+resExcp.getMessage()+"::"+resExcp.hashCode());
        } catch (HttpResponseException httpExp){
            m_log4j.error("Error thrown while Getting blobs using prefix::"+azureFileKey+": in HttpResponseException::"+httpExp.getMessage()+"::"+httpExp.hashCode());
        } catch (AzureException azExp) {
            m_log4j.error("Error thrown while Getting blobs using prefix::"+azureFileKey+": in AzureException::"+azExp.getMessage()+"::"+azExp.hashCode());
        } catch (Exception e) {
            System.out.println("Error thrown while Getting blobs using prefix::"+azureFileKey+"::"+e.getMessage());
            m_log4j.error("Error thrown while Getting blobs using prefix::"+azureFileKey+"::"+e.getMessage());
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
            e.printStackTrace();
        }
        m_log4j.info("Count of files using the prefix::"+azureFileKey+"::"+listBlobPrefix.stream().count());
        return listBlobPrefix;
    }

    /**
     * Maps a service error code to an ErrorDetails. A failed authentication, a missing blob, a
     * missing container and a disabled account each get their own code with WAIT_FOR_USER
     * handling. Any other code, including null, falls through to GENERIC_ERROR_CODE with
     * UNHANDLED. handlingMethod stores the enum's ordinal, so reordering ErrorHandlingMethod
     * changes the stored numbers.
     */
    public ErrorDetails SetErrorDetails(BlobErrorCode blobError)
    {
        ErrorDetails errDetails = new ErrorDetails();
        m_log4j.info("Error code set in errorDetails::"+blobError);
        if(blobError == BlobErrorCode.AUTHENTICATION_FAILED)
        {
            errDetails.errorCode = ErrorCodes.INVALID_ACCOUNT_KEY.geterrorCode();
            errDetails.errorMessage = ErrorCodes.INVALID_ACCOUNT_KEY.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
        }
        else if(blobError == BlobErrorCode.BLOB_NOT_FOUND)
        {
            // For example, a delete of an absent key reports BLOB_NOT_FOUND and ends here as
            // FILE_NOT_FOUND_IN_OBJECT_REPO.
            errDetails.errorCode = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode();
            errDetails.errorMessage = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
        }
        else if(blobError == BlobErrorCode.CONTAINER_NOT_FOUND)
        {
            errDetails.errorCode = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorCode();
            errDetails.errorMessage = ErrorCodes.CONTAINER_NOT_EXISTS.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
        }
        else if(blobError == BlobErrorCode.ACCOUNT_IS_DISABLED)
        {
            errDetails.errorCode = ErrorCodes.ACCOUNT_HAS_EXPIRED.geterrorCode();
            errDetails.errorMessage = ErrorCodes.ACCOUNT_HAS_EXPIRED.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
        }
        else
        {
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
        }
        m_log4j.info("Error code set in errorDetails::"+errDetails.errorCode);
        return errDetails;
    }

    /**
     * Classifies a failure by substrings of its message. The checks run in order, the first match
     * wins and matching is case-sensitive. The certificate-path, unreachable-network, unknown-host
     * and blocking-read-timeout texts all keep GENERIC_ERROR_CODE but are marked REATTEMPT. A
     * NoSuchFileException text becomes FILE_NOT_EXISTS_IN_LOCAL_CACHE with MOVE_TO_NEXT_FILE, and
     * anything else is GENERIC_ERROR_CODE with UNHANDLED.
     */
    public ErrorDetails SetErrorDetails(String errorMsg)
    {
        ErrorDetails errDetails = new ErrorDetails();
        // Exceptions may carry a null message. It becomes empty so contains() cannot throw, and it
        // ends in the UNHANDLED branch.
        if(errorMsg == null)
            errorMsg = "";
        if(errorMsg.contains("unable to find valid certification path to requested target"))
        {
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
        }
        else if (errorMsg.contains("Network is unreachable"))
        {
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
        }
        else if (errorMsg.contains("UnknownHostException"))
        {
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
        }
        else if(errorMsg.contains("NoSuchFileException"))
        {
            // For example, a message such as java.nio.file.NoSuchFileException: /cache/f1 matches
            // here and tells the caller to skip to the next file.
            errDetails.errorCode = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.MOVE_TO_NEXT_FILE.ordinal();
        }
        else if(errorMsg.contains("Timeout on blocking read"))
        {
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
        }
        else
        {
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
        }
        return errDetails;
    }

    /**
     * Counts the blobs under the prefix by walking every page of the listing at 1000 per page, and
     * casts the count to int. ListBlobsUsingPrefix copies listing errors into the fresh
     * errDetails[0].
     */
    @Override
    public int GetKeyCountOfPrefix(String prefix,ErrorDetails[] errDetails)
    {
        int keyCount = 0;
        errDetails[0] = new ErrorDetails();
        BlobContainerClient containerClient = GetBlobContainerClient();
        PagedIterable<BlobItem> listBlobPrefix = ListBlobsUsingPrefix(containerClient, prefix, 1000, errDetails[0]);
        keyCount = (int) listBlobPrefix.stream().count();
        return keyCount;
    }

    @Override
    public void InitializeUpload()
    {
        // Rebuilds the service client so the upload path starts with the current credentials and
        // proxy settings.
        m_blobServiceClient = InitializeBlobServiceClient();
    }

    @Override
    public void FinalizeUpload()
    {
        // The blob service client holds nothing that has to be released
    }

    @Override
    public void InitializeClient()
    {
        // Required after the no-argument constructor. It also rebuilds the client after account or
        // proxy details change.
        m_blobServiceClient = InitializeBlobServiceClient();
    }

    @Override
    public void SetDebugStatus(boolean status)
    {
        m_isDebugEnabled = status;
    }

    /**
     * Uploads the in-memory stream as the whole blob azureFileKey, overwriting any existing blob,
     * and then applies the access tier. blockSize is passed as the stream length the SDK expects,
     * so it must equal the number of bytes available; for example, a 4096-byte stream with
     * blockSize 4096 uploads 4096 bytes. Unlike UploadFile, no size check follows, so success
     * means both calls returned.
     */
    @Override
    public boolean UploadBlockStream(String azureFileKey, ByteArrayInputStream inputStream, int blockSize, long expirationTime, ErrorDetails[] errDetails)
    {
        boolean status = false;
        errDetails[0] = new ErrorDetails();
        try
        {
            // The container client is created inside the try here, so a missing service client is
            // recorded in errDetails[0] instead of being thrown.
            BlobClient blobClient = GetBlobContainerClient().getBlobClient(azureFileKey);
            blobClient.upload(inputStream, blockSize, true);
            SetAccessTierOfBlob(blobClient);
            status = true;
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while uploading block "+azureFileKey+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (Exception e) {
            m_log4j.error("Error thrown while uploading block "+azureFileKey+"::"+e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        return status;
    }

    // Azure access tiers follow the S3 tiers in MySQLWrapper.STORAGE_ACCESS_TIER
    public void SetAccessTierOfBlob(BlobClient blobClient)
    {
        // Compares the stored int with the enum's ordinals. A value that matches none of the
        // three, such as the initial -1, leaves the tier untouched and sends no request.
        if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.AZURE_HOT_TIER.ordinal())
        {
            blobClient.setAccessTier(AccessTier.HOT);
        }
        else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.AZURE_COLD_TIER.ordinal())
        {
            // Each branch sends a separate request after the upload. With ARCHIVE the blob goes
            // offline and must be rehydrated before it can be read.
            blobClient.setAccessTier(AccessTier.COLD);
        }
        else if(m_storageAccessTierType == MySQLWrapper.STORAGE_ACCESS_TIER.AZURE_ARCHIVE_TIER.ordinal())
        {
            blobClient.setAccessTier(AccessTier.ARCHIVE);
        }
    }

    @Override
    public void SetStorageAccessTierType(int iAccessTierType)
    {
        // Takes an ordinal of MySQLWrapper.STORAGE_ACCESS_TIER and affects uploads made after this
        // call.
        m_storageAccessTierType = iAccessTierType;
    }

    @Override
    public void SetEndPointAccessMethod(int iAccessMethod)
    {
    }

    /**
     * Lists the immediate virtual folders under prefix through a hierarchical listing with "/" as
     * the delimiter. It keeps only the prefix entries and strips the given prefix and the trailing
     * slash. For example, prefix backups/ and entry backups/day1/ yield day1, while prefix backups
     * without a slash gets the entry backups/ and yields substring(7, 7), an empty string.
     */
    @Override
    public String[] GetSubDirs(String prefix, ErrorDetails[] errDetails)
    {
        List<String> subDirList = new ArrayList<String>();
        errDetails[0] = new ErrorDetails();
        try
        {
            ListBlobsOptions listOption = new ListBlobsOptions().setPrefix(prefix);
            for(BlobItem blobItem : GetBlobContainerClient().listBlobsByHierarchy("/", listOption, Duration.ofMillis(5000)))
            {
                // isPrefix returns a Boolean that may be null, and Boolean.TRUE.equals avoids
                // unboxing a null.
                if(Boolean.TRUE.equals(blobItem.isPrefix()))
                {
                    subDirList.add(blobItem.getName().substring(prefix.length(), blobItem.getName().length() - 1));
                }
            }
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while listing sub folders of "+prefix+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (Exception e) {
            m_log4j.error("Error thrown while listing sub folders of "+prefix+"::"+e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        // Returns whatever was gathered, possibly an empty array, even after an error.
        return subDirList.toArray(new String[0]);
    }

    @Override
    public boolean CopyFile(String azureFileKey, String destinationFileKey, ErrorDetails[] errDetails)
    {
        // Copies within the configured container by delegating to CopyObject with that container
        // as both source and destination.
        return CopyObject(m_containerName, azureFileKey, m_containerName, destinationFileKey, true, errDetails);
    }

    @Override
    public boolean IsImmutabilityEnabled(ErrorDetails[] errDetails)
    {
        boolean isImmutable = false;
        errDetails[0] = new ErrorDetails();
        try
        {
            // Reads the container properties and reports whether version-level immutability
            // support is enabled. Any failure returns false with the mapped error in
            // errDetails[0].
            isImmutable = GetBlobContainerClient().getProperties().isImmutableStorageWithVersioningEnabled();
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while getting the immutability of "+m_containerName+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (Exception e) {
            m_log4j.error("Error thrown while getting the immutability of "+m_containerName+"::"+e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        return isImmutable;
    }

    /**
     * Starts a server-side copy from the source blob's URL to the destination, polls every second
     * until the copy finishes, and reports success when both blobs report the same size. It uses
     * the service client directly, so any two containers reachable through it can be named. For
     * example, a 500-byte source whose copy also reports 500 bytes returns true.
     */
    @Override
    public boolean CopyObject(String sourceContainerName, String sourceKey, String destinationContainerName, String destinationKey,
            boolean bSyncMode, ErrorDetails[] errDetails)
    {
        boolean status = false;
        errDetails[0] = new ErrorDetails();
        try
        {
            BlobClient sourceBlob = m_blobServiceClient.getBlobContainerClient(sourceContainerName).getBlobClient(sourceKey);
            BlobClient destinationBlob = m_blobServiceClient.getBlobContainerClient(destinationContainerName).getBlobClient(destinationKey);
            // waitForCompletion blocks the caller until the poller sees a final copy state, with
            // no upper bound on the wait.
            destinationBlob.beginCopy(sourceBlob.getBlobUrl(), Duration.ofSeconds(1)).waitForCompletion();
            status = destinationBlob.getProperties().getBlobSize() == sourceBlob.getProperties().getBlobSize();
            m_log4j.info("Copied "+sourceContainerName+"/"+sourceKey+" to "+destinationContainerName+"/"+destinationKey+"::status::"+status);
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while copying "+sourceKey+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (Exception e) {
            m_log4j.error("Error thrown while copying "+sourceKey+"::"+e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        return status;
    }

    // Sets the time-based retention of the blob to the given expiration time (epoch seconds)
    @Override
    public boolean UpdateRetentionSettings(String azureFileKey, long expirationTime, ErrorDetails[] errDetails)
    {
        boolean status = false;
        errDetails[0] = new ErrorDetails();
        try
        {
            // For example, an expirationTime of 86400 becomes one day after the Unix epoch at
            // offset UTC.
            BlobImmutabilityPolicy policy = new BlobImmutabilityPolicy()
                .setExpiryTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(expirationTime), ZoneOffset.UTC));
            // Any service rejection goes to the BlobStorageException handler and leaves status
            // false.
            GetBlobContainerClient().getBlobClient(azureFileKey).setImmutabilityPolicy(policy);
            status = true;
        } catch (BlobStorageException blobExcp) {
            m_log4j.error("Error thrown while updating the retention of "+azureFileKey+" in BlobStorageException::"+ blobExcp.getMessage()+"::"+blobExcp.getErrorCode());
            errDetails[0] = SetErrorDetails(blobExcp.getErrorCode());
        } catch (Exception e) {
            m_log4j.error("Error thrown while updating the retention of "+azureFileKey+"::"+e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        return status;
    }

    @Override
    public void SetImmutabilityStatus(boolean a_bStatus)
    {
        m_isImmutabilityEnabled = a_bStatus;
    }

    @Override
    public boolean SpecifyLifeCycleConfigurationToExpireOlderVersion(String bucketName, ErrorDetails[] errDetails)
    {
        // Returns false without sending any request and leaves errDetails untouched.
        return false;
    }

    @Override
    public void SetAzureApplicationDetails(String attrApplicationId, String attrClientSecret, String attrTenantId,
            String attrSubscriptionId, String attrResourceGroupName)
    {
    }

    @Override
    public boolean ValidateAzureApplicationDetails(ErrorDetails[] errDetails)
    {
        // Returns false without sending any request and leaves errDetails untouched.
        return false;
    }

    @Override
    public void SetAccountDetails(String asAccountName, String asAccountUrl)
    {
    }

    @Override
    public String CreateBatchOperation(String a_strCloudUUID, String a_strBatchPath, long a_lRetentionPeriodInYears,
            ErrorDetails[] errDetails)
    {
        // Returns an empty string without sending any request and leaves errDetails untouched.
        return "";
    }

    @Override
    public String[] MonitorBatchOperation(String a_strCloudUUID, String a_strBatchJobId, ErrorDetails[] errDetails)
    {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    @Override
    public void SetObjectLockMode(int a_iObjectLockMode)
    {
    }

    @Override
    public boolean CreateRoleAndAttachPolicy(String cloudStorageUUID, String iobClusterId, ErrorDetails[] errDetails)
    {
        // Returns false without sending any request and leaves errDetails untouched.
        return false;
    }

    @Override
    public String CreateUserAndAttachPolicy(String userName, String policyArn, String bucketName, String region, ErrorDetails[] errDetails)
    {
        // Returns null without sending any request and leaves errDetails untouched.
        return null;
    }

    @Override
    public boolean DeleteListofObjects(String[] fileNameToDelete, ErrorDetails errDetails)
    {
        // Deletes each key in turn, and an empty array returns true. For example, keys a, b and c
        // with b failing delete a and c and return false. All calls share errDetails, so it ends
        // with the last recorded error.
        boolean delStatus = true;
        for(String azureFileKey : fileNameToDelete)
        {
            // DeleteFile is placed before the && so every key is attempted even after a failure;
            // with the operands swapped, the first false would skip every later delete.
            delStatus = DeleteFile(azureFileKey, errDetails) && delStatus;
        }
        return delStatus;
    }

    @Override
    public boolean UpdateRetentionPolicyForObjectsInPrefix(String prefix, long expirationTime, ErrorDetails[] errDetails)
    {
        boolean status = true;
        // Applies the same expiry to each blob under the prefix, listed at 1000 per page. Listing
        // errors go into a throwaway ErrorDetails and never reach errDetails, and no matches
        // returns true.
        for(BlobItem blobItem : ListBlobsUsingPrefix(GetBlobContainerClient(), prefix, 1000, new ErrorDetails()))
        {
            // The call comes before the && so every blob is attempted after a failure. Each call
            // replaces errDetails[0], so the slot holds only the outcome of the last blob.
            status = UpdateRetentionSettings(blobItem.getName(), expirationTime, errDetails) && status;
        }
        return status;
    }

    @Override
    public void SetLoggerObject(SGLogger a_log4j)
    {
        // Replaces the logger for later calls, until DoesContainerExists fetches it again from
        // ObjectStorageWrapper.
        m_log4j = a_log4j;
    }
}
