/*
 * Adapts Google Cloud Storage to the shared object-storage interface, so callers can upload,
 * download, copy, size, list, check and delete objects in one bucket through the same calls used
 * for other providers. A constructor builds a Storage client from a service-account JSON key file,
 * and later operations go through that one client and the bucket name held in the instance. Most
 * operations report trouble by filling an ErrorDetails the caller passes in, using SetErrorDetails
 * to turn an exception message into an error code and a handling method. Several interface members
 * for features this adapter does not act on return fixed values or do nothing.
 */
package com.talvovik.JavaGoogleCloudApi;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageBatch;
import com.google.cloud.storage.StorageBatchResult;
import com.google.cloud.storage.StorageOptions;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageInterface;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class GoogleCloudStorageApi implements ObjectStorageInterface {

    /**
     * Path to the service-account JSON key that the constructors read credentials from.
     */
    public String m_jsonFilePath;
    /**
     * Bucket that all key-based operations address; the keys passed to the methods are object
     * names inside it.
     */
    public String m_bucketName;
    /**
     * Location used by GetContainerList to filter buckets; an empty string turns the filter off.
     */
    public String m_region;
    public Logger m_log4j;
    /**
     * Tier held as an enum ordinal, set by a constructor and by SetStorageAccessTierType.
     */
    public int m_storageAccessTierType;
    /**
     * Set through SetImmutabilityStatus; IsImmutabilityEnabled answers false whatever this holds.
     */
    public boolean m_isImmutabilityEnabled;

    /**
     * Client built once by a constructor and shared by every operation below.
     */
    Storage storage;

    public GoogleCloudStorageApi()
    {
        this.m_jsonFilePath = "";
        this.m_bucketName = "";
        this.m_region = "";
        m_log4j = ObjectStorageWrapper.GetLoggerObject();
        // The tier starts at 0 here, while the three-argument constructor starts it at the
        // S3_STANDARD ordinal.
        m_storageAccessTierType = 0;
        try {
            GoogleCredentials credentials = ServiceAccountCredentials
                    .fromStream(new FileInputStream(this.m_jsonFilePath));
            storage = StorageOptions
                    .newBuilder()
                    .setCredentials(credentials)
                    .build()
                    .getService();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a client for the given key file, bucket and region. The key file is read with
     * ServiceAccountCredentials, so it must hold service-account JSON. An IOException from opening
     * or parsing it is printed and not rethrown.
     */
    public GoogleCloudStorageApi(String jsonFile, String containerName, String region)
    {
        this.m_jsonFilePath = jsonFile;
        this.m_bucketName = containerName;
        this.m_region = region;
        m_log4j = ObjectStorageWrapper.GetLoggerObject();
        // The default tier is the S3_STANDARD ordinal from the shared enum;
        // SetStorageAccessTierType can change it later.
        m_storageAccessTierType = MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();

        try {
            // Credentials are passed explicitly, so the client acts as this service account rather
            // than using any default credentials in the environment.
            GoogleCredentials credentials = ServiceAccountCredentials
                    .fromStream(new FileInputStream(this.m_jsonFilePath));
            storage = StorageOptions
                    .newBuilder()
                    .setCredentials(credentials)
                    .build()
                    .getService();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the object's metadata and returns its size, with up to two attempts. A size of 0
     * counts as a failure and triggers the second attempt, so an empty object gives 0 after two
     * fetches. An exception on an attempt copies the mapped error into errDetails and moves on to
     * the next attempt. When both attempts fail, 0 is returned. Example: the first get throws,
     * reAttempt becomes 2, the second get reports 1024, and 1024 is returned.
     */
    public long GetBlobSize(String googleCloudFileKey, ErrorDetails errDetails)
    {
        int reAttempt = 1;
        long fileSize = 0;

        try {
            // Timing starts before the loop, so the logged duration includes any failed first
            // attempt.
            long startTime = System.currentTimeMillis();
            while(reAttempt <= 2)
            {
                try
                {
                    Blob blob = storage.get(BlobId.of(this.m_bucketName, googleCloudFileKey));
                    fileSize = blob.getSize();
                    if (fileSize != 0) {
                        long endTime = System.currentTimeMillis();
                        System.out.println("$$$$$$ File Size Got Successfully ::: " + googleCloudFileKey + ":::" + (endTime-startTime) + "$$$$$$");
                        System.out.println("FileSize=" + fileSize + "  bytes");

                        m_log4j.info("$$$$$$ File Size Got Successfully ::: " + googleCloudFileKey + ":::" + (endTime-startTime) + "$$$$$$");
                        m_log4j.info("FileSize=" + fileSize + "  bytes");
                        return fileSize;
                    }
                    else
                    {
                        System.out.println("Failed to get file size for" + googleCloudFileKey);
                        m_log4j.error("Failed to get file size for" + googleCloudFileKey);
                        reAttempt = reAttempt + 1;
                        continue;
                    }
                }
                catch(Exception e)
                {
                    System.out.println("###### Reattempting File for getting FileSize ###### ::: " + googleCloudFileKey + ":: due to error ::" + e.getMessage());
                    m_log4j.error("###### Reattempting File for getting FileSize ###### ::: " + googleCloudFileKey + ":: due to error ::" + e.getMessage());
                    reAttempt = reAttempt + 1;
                    errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
                }
            }
        }
        catch (Exception e)
        {
            // Reached only when something inside the inner catch throws, since the inner catch
            // takes every Exception from the fetch itself.
            System.out.println("Failed to get file size for" + googleCloudFileKey + "::errMsg::" + e.getMessage());
            m_log4j.error("Failed to get file size for" + googleCloudFileKey + "::errMsg::" + e.getMessage());
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }

        return fileSize;
    }

    /**
     * Reads the whole local file into memory with Files.readAllBytes and stores it under the key
     * in a single create call, so memory use grows with the file size. The upload counts as good
     * only when the created object's reported size equals the local File.length(). A mismatch logs
     * an error and returns false. errDetails[0] gets a fresh ErrorDetails at the start and is
     * replaced only when an exception other than UncheckedIOException is caught.
     */
    @Override
    public boolean UploadFile(String fileName, String googleCloudFileKey, long expirationTime, ErrorDetails[] errDetails)
    {
        boolean status = false;
        int reAttempt = 1;
        ErrorDetails errorDetails = new ErrorDetails();
        errDetails[0] = errorDetails;

        try {
            BlobId blobId = BlobId.of(this.m_bucketName, googleCloudFileKey);
            // No metadata beyond bucket and object name is set on the new object.
            BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();

            System.out.println("File " + fileName + " uploaded to bucket " + this.m_bucketName + " as " + googleCloudFileKey);
            System.out.println("Started Uploading file to " + this.m_bucketName + ":" + googleCloudFileKey + ":");
            m_log4j.info("Started Uploading file to " + this.m_bucketName + ":" + googleCloudFileKey + ":");
            File myFile = new File(fileName);
            // The length is taken before the read, and the stored object's size is compared with
            // it. File.length() gives 0 for a missing file, and readAllBytes then throws, which
            // the inner catch handles.
            long fileLength = myFile.length();

            long startTime = System.currentTimeMillis();

                try
                {
                    Blob blob = storage.create(blobInfo, Files.readAllBytes(Paths.get(fileName)));
                    if (fileLength == blob.getSize()) {
                        long endTime = System.currentTimeMillis();
                        System.out.println("$$$$$ File Uploaded Successfully ::: " + googleCloudFileKey + ":" + (endTime-startTime) + " $$$$$");
                        m_log4j.info("$$$$$ File Uploaded Successfully ::: " + googleCloudFileKey + ":" + (endTime-startTime) + " $$$$$");
                        status = true;
                    }
                    else
                    {
                        System.out.println("Failed to Upload File:" + googleCloudFileKey + ":");
                        m_log4j.error("Failed to Upload File:" + googleCloudFileKey + ":");
                    }
                }
                catch (UncheckedIOException e)
                {
                    // An UncheckedIOException is only logged and leaves errDetails[0] as the blank
                    // value set above, unlike the general catch below.
                    System.out.println("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
                    m_log4j.error("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
                }
                catch (Exception e)
                {
                    System.out.println("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
                    m_log4j.error("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
                    errDetails[0] = SetErrorDetails(e.getMessage());
                }
        }
        catch (Exception e)
        {
            System.out.println("##### Upload failed #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
            m_log4j.error("##### Upload failed #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        return status;
    }

    /**
     * Downloads the object to the local path and checks that the written file's length equals the
     * object's size. The whole get-and-download step is retried up to five times. A size mismatch
     * or an exception each counts as one attempt, and false is returned after five failures.
     * errDetails[0] holds the mapped error of the latest exception, and a later successful attempt
     * does not clear it.
     */
    @Override
    public boolean DownloadFile(String fileName, String googleCloudFileKey, ErrorDetails[] errDetails)
    {
        boolean status = false;
        int reAttempt = 1;

        try {

            ErrorDetails errorDetails = new ErrorDetails();
            errDetails[0] = errorDetails;
            long googleCloudFileSize = 0;
            // The File is created once, and its length() is read again after each download, so it
            // reflects what is on disk at that moment.
            File fileDownloaded = new File(fileName);

            System.out.println("Started Downloading File from " + this.m_bucketName+ ":" + googleCloudFileKey + ":");
            m_log4j.info("Started Downloading File from " + this.m_bucketName+ ":" + googleCloudFileKey + ":");

            long startTime = System.currentTimeMillis();
            while(reAttempt <= 5)
            {
                try {
                    Blob blob = storage.get(BlobId.of(this.m_bucketName, googleCloudFileKey));
                    // Each attempt writes the whole object to the path again.
                    blob.downloadTo(Paths.get(fileName));
                    googleCloudFileSize = blob.getSize();
                    System.out.println("BlobSize::" + googleCloudFileSize + "::localFileSize::" + fileDownloaded.length());
                    m_log4j.info("BlobSize::" + googleCloudFileSize + "::localFileSize::" + fileDownloaded.length());
                    // Example: an object size of 2048 and a local length of 2048 end the loop with
                    // true. A local length of 1500 counts as a failed attempt, and the download is
                    // repeated.
                    if(googleCloudFileSize == fileDownloaded.length())
                    {
                        long endTime = System.currentTimeMillis();
                        System.out.println("$$$$$ File Downloaded Successfully ::: " + googleCloudFileKey + ":" + (endTime-startTime) + " $$$$$");
                        m_log4j.info("$$$$$ File Downloaded Successfully ::: " + googleCloudFileKey + ":" + (endTime-startTime) + " $$$$$");
                        status = true;
                        break;
                    }
                    else
                    {
                        System.out.println("Failed to Download File:" + googleCloudFileKey + ":");
                        m_log4j.error("Failed to Download File:" + googleCloudFileKey + ":");
                        reAttempt = reAttempt + 1;
                    }
                }
                catch (Exception e)
                {
                    System.out.println("##### Reattempting File for Download #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
                    m_log4j.error("##### Reattempting File for Download #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
                    reAttempt = reAttempt + 1;
                    errDetails[0] = SetErrorDetails(e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Download failed #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
            m_log4j.error("Download failed #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }

        return status;
    }

    /**
     * Returns an empty list without contacting the service; the endpoint argument is not read.
     */
    @Override
    public List<String> ListRegion(String _endPoint) {
        List<String> regionList = new ArrayList<String>();

        return regionList;
    }

    /**
     * Lists every bucket visible to the service account, following all pages through iterateAll.
     * It keeps the names whose location equals m_region, ignoring case. When the result is empty
     * and no error was recorded, errDetails[0] is set to CONTAINER_NOT_AVAILABLE_IN_ACCOUNT. A
     * blank ErrorDetails is put in place first, so that fallback test has a value to check.
     */
    @Override
    public List<String> GetContainerList(ErrorDetails[] errDetails) {
        List<String> containerList = new ArrayList<String>();

        errDetails[0] = new ErrorDetails();
        Page<Bucket> buckets = null;

        long startTime = System.currentTimeMillis();

        try
        {
            buckets = storage.list();
        }
        catch(Exception excp)
        {
            m_log4j.error("Error thrown while listing Containers::" + excp.getMessage());
            errDetails[0] = SetErrorDetails(excp.getMessage());
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Time taken for getting listCOntainers::" + (endTime - startTime));
        m_log4j.info("Time taken for getting listCOntainers::" + (endTime - startTime));
        try
        {
            for (Bucket buck : buckets.iterateAll()) {
                String buckName = buck.getName();
                System.out.println("buckName::" + buckName);
                System.out.println("bckLoc::" + buck.getLocation());
                // Example: with m_region "US", a bucket in location "us" is kept and one in
                // "EUROPE-WEST1" is skipped. With m_region empty, the second condition is false
                // and nothing is skipped.
                if(!buck.getLocation().equalsIgnoreCase(m_region) && !m_region.isEmpty())
                    continue;
                m_log4j.info("buckName::" + buckName);
                containerList.add(buckName);
            }
        }
        catch(Exception excp)
        {
            m_log4j.error("Error thrown while iterating listing Containers::" + excp.getMessage());
            errDetails[0] = SetErrorDetails(excp.getMessage());
            excp.printStackTrace();
        }
        // The fallback applies only while errDetails[0] still has errorCode -1 and an empty
        // message, which this method treats as no error recorded. A real listing error is
        // therefore never overwritten.
        if (containerList.isEmpty() && errDetails[0].errorCode ==-1 && errDetails[0].errorMessage.isEmpty())
        {
            errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorCode();
            errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorMsg();
        }
        return containerList;
    }

    /**
     * Reads the bytes from startingOffset up to, but not including, endingOffset. It seeks a
     * ReadChannel on the object and issues one read into a buffer of exactly that length. The
     * difference of the offsets sizes the buffer, so it must be non-negative and fit in an int. A
     * negative length makes ByteBuffer.allocate throw; that is caught, null is returned and
     * errorDetails[0] carries the mapped error.
     */
    @Override
    public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset, ErrorDetails[] errorDetails)
    {
        byte[] readData = null;
        // Example: startingOffset 100 and endingOffset 612 give 512, so bytes 100 through 611 are
        // requested.
        int dataLength = (int) (endingOffset - startingOffset);
        ErrorDetails errDetails = new ErrorDetails();
        errorDetails[0] = errDetails;
        try
        {
            Blob blob = storage.get(BlobId.of(this.m_bucketName, fileToRead));
            m_log4j.info("Len to read::" + dataLength + "::startOffset::" + startingOffset + "::endOffset:" + endingOffset);

            m_log4j.info("Blob Name::" + fileToRead + "::" + blob.getSize());
            ReadChannel reader = blob.reader();
            ByteBuffer byteBuf = ByteBuffer.allocate(dataLength);
            if(byteBuf == null)
                System.out.println("ByetBuf is null");
            else
            {
                reader.seek(startingOffset);
                // Sets the channel's fetch chunk to the requested length, so the range is fetched
                // as one chunk.
                reader.setChunkSize(dataLength);
                int numRead = reader.read(byteBuf);
                m_log4j.info("read '" + numRead + " bytes");
                // array() returns the buffer's whole backing array, so readData is dataLength
                // bytes long whatever numRead was.
                byte[] bytes = byteBuf.array();
                if(bytes == null)
                    m_log4j.info("Bytes is null");
                else
                {
                    readData = bytes;
                    m_log4j.info("Byte length::" + readData.length);
                    // The bytes are decoded only to log a character count; readData is returned
                    // undecoded.
                    String s = new String(bytes, StandardCharsets.UTF_8);
                    m_log4j.info("downloaded '" + s.length() + "'");
                }
            }
        }
        catch(Exception excp)
        {
            m_log4j.error("Error thrown while checking whether the file exists::" + fileToRead + "::error::" + excp.getMessage());
            errDetails = SetErrorDetails(excp.getMessage());
            excp.printStackTrace();
        }
        // errDetails is a local that the catch may have replaced, so errorDetails[0] is set again
        // here to hand the latest value back to the caller.
        errorDetails[0] = errDetails;
        return readData;

    }


    /**
     * Fetches the object's metadata and reports whether it exists. The timing covers only the
     * exists() call, not the metadata fetch above it.
     */
    @Override
    public boolean IsFileExists(String azureFileKey, ErrorDetails errDetails)
    {
        boolean isExists = false;
        System.out.println("Inside Google cloud FileExits:");
        Blob blob = storage.get(BlobId.of(this.m_bucketName, azureFileKey));

        long startTime = System.currentTimeMillis();
        try
        {
            isExists = blob.exists();
        }
        catch(Exception ex)
        {
            m_log4j.error("Error thrown while checking file exists::" + azureFileKey + "::error::" + ex.getMessage());
            errDetails = SetErrorDetails(ex.getMessage());
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Time taken for getting BlobExists::" + (endTime - startTime));
        m_log4j.info("Time taken for getting BlobExists::" + (endTime - startTime));
        return isExists;

    }

    /**
     * Checks that m_bucketName exists. When it does not exist and no error was recorded,
     * errDetails[0] is filled with BUCKET_DOES_NOT_EXIST. An exception keeps isExists false and
     * records the mapped error instead, which then blocks that fallback.
     */
    @Override
    public boolean DoesContainerExists(ErrorDetails[] errDetails)
    {
        // The logger is fetched again here, so this method logs through whatever
        // ObjectStorageWrapper returns at call time.
        this.m_log4j = ObjectStorageWrapper.GetLoggerObject();
        errDetails[0] = new ErrorDetails();
        boolean isExists = false;
        long startTime = System.currentTimeMillis();
        try
        {
            // Passing fields() with no arguments limits the returned bucket metadata to the name,
            // which is enough to test existence.
            isExists = storage.get(this.m_bucketName, Storage.BucketGetOption.fields()).exists();
        }
        catch(Exception e)
        {
            System.out.println("Error thrown while checking container exists::" + e.getMessage());
            m_log4j.error("Error thrown while checking container exists::" + e.getMessage());
            e.printStackTrace();
            errDetails[0] = SetErrorDetails(e.getMessage());
        }
        long endTime = System.currentTimeMillis();
        System.out.println("Time taken for getting ContainerExists::" + (endTime - startTime));
        // Same no-error test as in GetContainerList: errorCode -1 with an empty message counts as
        // nothing recorded yet.
        if(!isExists && errDetails[0].errorCode ==-1 && errDetails[0].errorMessage.isEmpty())
        {
            errDetails[0].errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
            errDetails[0].errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
        }
        m_log4j.info("Time taken for getting ContainerExists::" + (endTime - startTime));
        return isExists;
    }

    /**
     * Passes the same errDetails to GetBlobSize, so it gets that method's two attempts and its 0
     * result on failure. The catch here handles only what escapes GetBlobSize.
     */
    @Override
    public long GetFileSize(String azureFileKey, ErrorDetails errDetails)
    {
        long fileSize = 0;
        try
        {
            fileSize = GetBlobSize(azureFileKey, errDetails);
        }
        catch(Exception e)
        {
            System.out.println("Error thrown while getting Blob size::" + e.getMessage());
            m_log4j.error("Error thrown while getting Blob size::" + e.getMessage());
            e.printStackTrace();
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }

        m_log4j.info("Size of the blob " + azureFileKey + "::"+  fileSize);
        return fileSize;
    }

    /**
     * Fetches the object's handle and calls delete() on it. delStatus becomes true once delete()
     * returns without an exception. It then calls exists() on the same handle only to log the
     * result.
     */
    @Override
    public boolean DeleteFile(String azureFileKey, ErrorDetails errDetails)
    {
        boolean delStatus=false;
        Blob blob = storage.get(BlobId.of(this.m_bucketName, azureFileKey));

        long startTime = System.currentTimeMillis();
        try
        {
            blob.delete();
            delStatus=true;
        }
        catch(Exception e)
        {
            System.out.println("Error thrown while deleting blob::" + e.getMessage());
            m_log4j.error("Error thrown while deleting blob " + azureFileKey + "::"+  e.getMessage());
            e.printStackTrace();
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }
        long endTime = System.currentTimeMillis();
        m_log4j.info("Time taken for getting DeleteBlob::" + (endTime - startTime) + "::delStatus::" + delStatus);

        // This check only feeds the log line. Its result never changes the returned status, though
        // an exception here does overwrite errDetails.
        boolean existsStatus=false;
        startTime = System.currentTimeMillis();
        try
        {
            existsStatus = blob.exists();
        }
        catch(Exception e)
        {
            m_log4j.error("Error thrown while checking if blob exists::" + e.getMessage());
            e.printStackTrace();
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
        }
        endTime = System.currentTimeMillis();
        m_log4j.info("Time taken for getting Exists status of blob after deleting it::" + (endTime - startTime));
        m_log4j.info("Exists status::" + existsStatus);
        return delStatus;
    }

    /**
     * Deletes every object whose name starts with the prefix, one listing page at a time. Each
     * page's deletes are queued in a StorageBatch and sent with one submit. results collects
     * outcomes across all pages, so the status is true only when every delete queued so far
     * reported true. With no matching objects, results is empty and allMatch gives true.
     */
    @Override
    public boolean DeleteFilesUsingPrefix(String azureFileKey, String delimiter, ErrorDetails errDetails)
    {
        boolean delStatus = false;
        // A null page means the listing threw; the error is already in errDetails and false is
        // returned.
        Page<Blob> listBlobPrefix = ListBlobsUsingPrefix(storage, azureFileKey, delimiter, errDetails);
        if (listBlobPrefix == null)
            return delStatus;
        boolean hasNextPage = false;
        List<StorageBatchResult<Boolean>> results = new ArrayList<>();
        do{
            StorageBatch batch = storage.batch();
            try
            {
                // Only the current page; following pages are handled by the outer loop
                for (Blob blob : listBlobPrefix.getValues()) {
                    System.out.println("Blob Name to Del::" + blob.getName());
                    results.add(batch.delete(blob.getBlobId()));
                }
            }
            finally{
                // submit is in finally, so deletes already queued for this page are still sent if
                // the loop throws. The results are read only after submit, once the batch has
                // filled them in.
                batch.submit();
                // Example: pages of 3 and 2 objects, where one delete on the second page returns
                // false, give true after the first submit and false after the second.
                delStatus = results.stream().allMatch(r -> r != null && r.get());
            }
            hasNextPage = listBlobPrefix.hasNextPage();
            System.out.println("Has next page for prefix:" + azureFileKey + "::" + listBlobPrefix.hasNextPage());
            if(hasNextPage) {
                listBlobPrefix = listBlobPrefix.getNextPage();
            }
        }while(hasNextPage);

        return delStatus;
    }

    /**
     * Returns the names of all objects whose names start with the prefix, walking every listing
     * page in order. When the listing fails, the returned list is empty and ListBlobsUsingPrefix
     * has already copied the error into errDetails.
     */
    @Override
    public List<String> ListFilesUsingPrefix(String azureFileKey, String marker, String delimiter, int max_keys, int limit, ErrorDetails errDetails)
    {
        List<String> listArray = new ArrayList<>();
        Page<Blob> listBlobPrefix = ListBlobsUsingPrefix(storage, azureFileKey, delimiter, errDetails);
        if (listBlobPrefix == null)
            return listArray;
        System.out.println("Has next page for prefix:" + azureFileKey + "::" + listBlobPrefix.hasNextPage());
        boolean hasNextPage = false;
        do{
            // Only the current page; following pages are handled by the outer loop
            for (Blob blobItem : listBlobPrefix.getValues()) {
                String blobName = blobItem.getName();
                System.out.println("Blob Name::" + blobName);
                listArray.add(blobName);
            }
            hasNextPage = listBlobPrefix.hasNextPage();
            if(hasNextPage) {
                listBlobPrefix = listBlobPrefix.getNextPage();

            }
            }while(hasNextPage);
        return listArray;
    }

    /**
     * Returns the first page of objects in m_bucketName whose names start with the prefix. If the
     * list call throws, it returns null after copying the mapped error into errDetails. It uses
     * the Storage passed in for the call but the instance's bucket name. Callers walk later pages
     * themselves with hasNextPage and getNextPage.
     */
    public Page<Blob> ListBlobsUsingPrefix(Storage storage, String azureFileKey, String delimiter, ErrorDetails errDetails)
    {
        Page<Blob> blobPage=null;
        try
        {
            blobPage = storage.list(this.m_bucketName, Storage.BlobListOption.prefix(azureFileKey));
        }
        catch(Exception e)
        {
            System.out.println("Error thrown while Getting blobs using prefix::" + azureFileKey + "::" + e.getMessage());
            m_log4j.error("Error thrown while Getting blobs using prefix::" + azureFileKey + "::"+  e.getMessage());
            errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
            e.printStackTrace();
        }
        if (blobPage != null)
            System.out.println("Has next page for prefix:" + azureFileKey + "::" + blobPage.hasNextPage());
        return blobPage;
    }

    /**
     * Turns an exception message into a fresh ErrorDetails by searching it for known substrings,
     * in order, so the first match wins. Certificate-path and network-unreachable messages give
     * the generic code with REATTEMPT. An UnknownHostException gives INVALID_ACCOUNT_NAME with
     * WAIT_FOR_USER. Anything else gives the generic code with UNHANDLED. The handling method is
     * stored as the enum ordinal. Example: "java.net.UnknownHostException: storage.googleapis.com"
     * yields INVALID_ACCOUNT_NAME.
     */
    public ErrorDetails SetErrorDetails(String errorMsg)
    {
        ErrorDetails errDetails = new ErrorDetails();
        // getMessage() can return null; such a message is treated as empty and falls through to
        // the UNHANDLED branch.
        if (errorMsg == null)
            errorMsg = "";
        if (errorMsg.contains("unable to find valid certification path to requested target"))
        {
            //Network Error - Should be reattempted
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
        }
        else if (errorMsg.contains("Network is unreachable"))
        {
            //Network Error - Should be reattempted
            errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
        }
        else if (errorMsg.contains("UnknownHostException"))
        {
            //Account name not resolved - user should be prompted to enter correct credential.
            errDetails.errorCode = ErrorCodes.INVALID_ACCOUNT_NAME.geterrorCode();
            errDetails.errorMessage = ErrorCodes.INVALID_ACCOUNT_NAME.geterrorMsg();
            errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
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
     * Replaces the tier ordinal set by the constructor.
     */
    @Override
    public void SetStorageAccessTierType(int storageAccessTierType)
    {
        this.m_storageAccessTierType = storageAccessTierType;
    }


    /**
     * Returns 0 without contacting the service; the prefix is not read.
     */
    @Override
    public int GetKeyCountOfPrefix(String prefix, ErrorDetails[] errDetails) {
        int keyCount = 0;
        return keyCount;
    }

    /**
     * Returns null rather than an empty array, so callers must check for null.
     */
    @Override
    public String[] GetSubDirs(String prefix, ErrorDetails[] errDetails) {
        String[] subDirList = null;
        return subDirList;
    }

    /**
     * Returns false without contacting the service; CopyFile is the member here that copies within
     * m_bucketName.
     */
    @Override
    public boolean CopyObject(String srcBuckName, String srcCloudFileKey, String destBuckName, String destcloudFileKey, boolean updateObjectlockSetting, ErrorDetails[] errDetails) {
        return false;
    }

    /**
     * Returns false without changing any retention setting.
     */
    @Override
    public boolean UpdateRetentionSettings(String s3FileKey, long expirationTime, ErrorDetails[] errorDetails) {
        return false;
    }

    /**
     * Records the flag only; IsImmutabilityEnabled does not read it.
     */
    @Override
    public void SetImmutabilityStatus(boolean isImmutabilityEnabled) {
        this.m_isImmutabilityEnabled = isImmutabilityEnabled;
    }

    /**
     * Immutability is not checked for Google Cloud Storage.
     * @param errDetails For getting error details.
     * @return Always false.
     */
    @Override
    public boolean IsImmutabilityEnabled(ErrorDetails[] errDetails)
    {
        return false;
    }

    /**
     * No life cycle configuration is applied for Google Cloud Storage.
     * @param prefix Prefix the config would apply to.
     * @param errorDetails For getting error details.
     * @return Always false.
     */
    @Override
    public boolean SpecifyLifeCycleConfigurationToExpireOlderVersion(String prefix, ErrorDetails[] errorDetails)
    {
        boolean setStatus = false;
        return setStatus;
    }

    /**
     * Azure application details are accepted and discarded by this adapter.
     */
    @Override
    public void SetAzureApplicationDetails(String a_strClientID, String a_strClientSecret, String a_strTenantID, String a_strSubscriptionID, String a_ResourceGroupName) {
    }

    /**
     * Returns false, so this validation never succeeds for this adapter.
     */
    @Override
    public boolean ValidateAzureApplicationDetails(ErrorDetails[] errorDetails) {
        return false;
    }

    /**
     * Copies an object to a new key within the same bucket. Success is checked by re-reading the
     * destination's metadata and comparing its size with the source's. Like DownloadFile, it makes
     * up to five attempts, counting a size mismatch or an exception as a failed attempt, and
     * errDetails[0] keeps the mapped error of the latest exception. Example: a 4096-byte source
     * whose copy reads back as 4096 ends the loop with true on the first attempt.
     */
    @Override
    public boolean CopyFile(String gCloudFileKey, String destinationGCloudFileKey, ErrorDetails[] errDetails)
    {
        boolean status = false;
        int reAttempt = 1;

        try {

            ErrorDetails errorDetails = new ErrorDetails();
            errDetails[0] = errorDetails;
            long googleCloudFileSize = 0;

            System.out.println("Started Copying File from " + this.m_bucketName+ ":" + gCloudFileKey + ":");
            m_log4j.info("Started Copying File from " + this.m_bucketName+ ":" + gCloudFileKey + ":");

            long startTime = System.currentTimeMillis();
            while(reAttempt <= 5)
            {
                try {
                    // The source size is read before the copy, so the comparison is against the
                    // object as it was when fetched.
                    Blob blob = storage.get(this.m_bucketName, gCloudFileKey);
                    googleCloudFileSize = blob.getSize();
                    // copyTo asks the service to copy the object, so the bytes do not pass through
                    // this process.
                    blob.copyTo(this.m_bucketName, destinationGCloudFileKey);
                    Blob copiedBlob = storage.get(BlobId.of(this.m_bucketName, destinationGCloudFileKey));
                    long copiedCloudFileSize = copiedBlob.getSize();
                    System.out.println("BlobSize::" + googleCloudFileSize + "::copiedCloudFileSize::" + copiedCloudFileSize);
                    m_log4j.info("BlobSize::" + googleCloudFileSize + "::copiedCloudFileSize::" + copiedCloudFileSize);
                    if(googleCloudFileSize == copiedCloudFileSize)
                    {
                        long endTime = System.currentTimeMillis();
                        System.out.println("$$$$$ File Copied Successfully ::: " + destinationGCloudFileKey + ":" + (endTime-startTime) + " $$$$$");
                        m_log4j.info("$$$$$ File Copied Successfully ::: " + destinationGCloudFileKey + ":" + (endTime-startTime) + " $$$$$");
                        status = true;
                        break;
                    }
                    else
                    {
                        System.out.println("Failed to Copy File:" + gCloudFileKey + ":");
                        m_log4j.error("Failed to Copy File:" + gCloudFileKey + ":");
                        reAttempt = reAttempt + 1;
                    }
                }
                catch (Exception e)
                {
                    System.out.println("##### Reattempting File for Copy #####:::" + gCloudFileKey + ":::" + destinationGCloudFileKey + "::due to error::" + e.getMessage());
                    m_log4j.error("##### Reattempting File for Copy #####:::" + gCloudFileKey + ":::" + destinationGCloudFileKey + "::due to error::" + e.getMessage());
                    reAttempt = reAttempt + 1;
                    errDetails[0] = SetErrorDetails(e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Copy failed #####:::" + gCloudFileKey + ":::" + destinationGCloudFileKey + "::due to error::" + e.getMessage());
            m_log4j.error("Copy failed #####:::" + gCloudFileKey + ":::" + destinationGCloudFileKey + "::due to error::" + e.getMessage());
            errDetails[0] = SetErrorDetails(e.getMessage());
        }

        return status;
    }


    /**
     * The access method is accepted and ignored by this adapter.
     */
    @Override
    public void SetEndPointAccessMethod(int a_iEndPointAccessMethod) {
        return;
    }

    /**
     * Account ID and role are accepted and ignored by this adapter.
     */
    @Override
    public void SetAccountDetails(String accountID, String iamArnRole)
    {
        return;
    }

    /**
     * Returns an empty job ID; no batch job is created.
     */
    @Override
    public String CreateBatchOperation(String manifestFile, String outputManifestFile, long expirationTime, ErrorDetails[] errDetails)
    {
        String ret = "";
        return ret;
    }

    /**
     * Returns null without looking up any job status.
     */
    @Override
    public String[] MonitorBatchOperation(String jobID, String outputManifestFile, ErrorDetails[] errDetails)
    {
        return null;
    }

    /**
     * The object lock mode is accepted and ignored.
     */
    @Override
    public void SetObjectLockMode(int ObjectLock_Mode)
    {
        return;
    }

    /**
     * Returns false without creating any role or policy.
     */
    @Override
    public boolean CreateRoleAndAttachPolicy(String roleName, String policyName, ErrorDetails[] errDetails)
    {
        return false;
    }


}
