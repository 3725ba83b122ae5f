/*
 * Adapts an object storage interface to Google Cloud Storage for one bucket named in m_bucketName.
 * A constructor builds the shared Storage client from a service account JSON file, and every
 * operation then goes through that client. Uploads, downloads, copies and size lookups check the
 * result by comparing sizes. Some of them retry a set number of times. Failures are logged and
 * turned into ErrorDetails by SetErrorDetails, which callers receive through an array slot or by
 * copying into an object they pass in. Listing and prefix deletion share ListBlobsUsingPrefix and
 * walk its result page by page.
 */
package com.talvovik.JavaGoogleCloudApi;

import com.google.api.gax.paging.Page;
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
import com.talvovik.SGLogger.SGLogger;

import java.io.ByteArrayInputStream;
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

public class GoogleCloudStorageApi implements ObjectStorageInterface {

	/**
	 * Path of the service account JSON file that the client's credentials are read from.
	 */
	public String m_jsonFilePath;
	/**
	 * Bucket that every blob operation addresses, so each object key is resolved inside this one
	 * bucket.
	 */
	public String m_bucketName;
	/**
	 * Location used by GetContainerList to filter buckets; an empty value keeps every bucket.
	 */
	public String m_region;
	private SGLogger m_log4j;
	/**
	 * Ordinal of a MySQLWrapper.STORAGE_ACCESS_TIER value; it is stored here but no upload in this
	 * class reads it.
	 */
	public int m_storageAccessTierType;
	public boolean m_isImmutabilityEnabled;
	public boolean m_isDebugEnabled;
	/**
	 * Client shared by every operation; it stays null if the constructor could not read the
	 * credentials file.
	 */
	Storage storage;

	public GoogleCloudStorageApi() {
		this.m_jsonFilePath = "";
		this.m_bucketName = "";
		this.m_region = "";
		// Getting the logger here means m_log4j is set before any operation logs through it.
		this.m_log4j = GetLoggerObject();
		this.m_storageAccessTierType = 0;
		this.m_isDebugEnabled = false;
		try {
			// The credentials stream is opened from m_jsonFilePath, which is empty at this point;
			// an IOException is only printed and leaves storage unset.
			storage = StorageOptions.newBuilder().setCredentials(ServiceAccountCredentials.fromStream(new FileInputStream(this.m_jsonFilePath))).build().getService();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public GoogleCloudStorageApi(String jsonFile, String containerName, String region, String endPoint, boolean useSSL) {
		this.m_jsonFilePath = jsonFile;
		this.m_bucketName = containerName;
		this.m_region = region;
		this.m_log4j = GetLoggerObject();
		// The tier defaults to the standard tier's ordinal until SetStorageAccessTierType replaces
		// it.
		this.m_storageAccessTierType = MySQLWrapper.STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
		try {
			StorageOptions.Builder storageOptions = StorageOptions.newBuilder().setCredentials(ServiceAccountCredentials.fromStream(new FileInputStream(this.m_jsonFilePath)));
			// The repository's endpoint, when one is configured, replaces the default storage host
			if(endPoint != null && !endPoint.isEmpty()) {
				storageOptions.setHost((useSSL ? "https://" : "http://") + endPoint);
			}
			storage = storageOptions.build().getService();
		} catch(IOException e) {
			// A credentials read failure is only printed, so construction still succeeds with
			// storage left null.
			e.printStackTrace();
		}
	}

	@Override
	public void InitializeClient() {

	}

	@Override
	public void FinalizeUpload() {

	}

	@Override
	public void InitializeUpload() {

	}

	/**
	 * Creates the "CloudOperations" logger only when no logger is held yet, so a logger set
	 * earlier through SetLoggerObject is kept.
	 */
	public SGLogger GetLoggerObject() {
		if(m_log4j == null) {
			m_log4j = SGLogger.GetLoggerObject("CloudOperations", "");
		}
		return m_log4j;
	}

	@Override
	public void SetLoggerObject(SGLogger a_log4j) {
		this.m_log4j = a_log4j;
	}

	@Override
	public void SetDebugStatus(boolean a_bFlag) {
		this.m_isDebugEnabled = a_bFlag;
	}

	@Override
	public boolean UploadBlockStream(String objectKey, ByteArrayInputStream blockData, int blockSize, long expirationTime, ErrorDetails[] errDetails) {
		boolean status = false;
		ErrorDetails errorDetails = new ErrorDetails();
		// The caller's slot gets a fresh ErrorDetails first, so on success it holds an object with
		// nothing filled in rather than an error from an earlier call.
		errDetails[0] = errorDetails;
		try {
			BlobId blobId = BlobId.of(m_bucketName, objectKey);
			BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
			m_log4j.debug("Started Uploading block to " + m_bucketName + ":" + objectKey + ":", new Object[] {});

			long startTime = System.currentTimeMillis();

			try {
				// The block is read in a single read call into a buffer of exactly blockSize
				// bytes. For example, with blockSize 4096 and only 1000 bytes left, read returns
				// 1000 and the IOException below is raised.
				byte[] byteArray = new byte[blockSize];
				int bytesRead = blockData.read(byteArray);
				if(bytesRead != blockSize) {
					throw new IOException("Could not read all the data from ByteArrayInputStream.");
				}
				// The whole buffer is sent as one create request, and the returned Blob's size is
				// compared with blockSize to judge success.
				Blob blob = storage.create(blobInfo, byteArray);
				if(blockSize == blob.getSize()) {
					long endTime = System.currentTimeMillis();
					m_log4j.debug("$$$$$ File Uploaded Successfully ::: " + objectKey + ":" + (endTime-startTime) + " $$$$$", new Object[] {});
					status = true;
				}else {
					System.out.println("Failed to Upload File:" + objectKey + ":");
					m_log4j.error("Failed to Upload File:" + objectKey + ":");
				}
			}

			catch(UncheckedIOException e) {
				System.out.println("##### Reattempting File for Upload #####:::" + objectKey + "::due to error::" + e.getMessage());
				m_log4j.error("##### Reattempting File for Upload #####:::" + objectKey + "::due to error::" + e.getMessage());
			}
			catch(Exception e) {
				System.out.println("##### Reattempting File for Upload #####:::" + objectKey + "::due to error::" + e.getMessage());
				m_log4j.error("##### Reattempting File for Upload #####:::" + objectKey + "::due to error::" + e.getMessage());
				errDetails[0] = SetErrorDetails(e.getMessage());
			}

		} catch (Exception e) {
			System.out.println("##### Upload failed #####:::" + objectKey + "::due to error::" + e.getMessage());
			m_log4j.error("##### Upload failed #####:::" + objectKey + "::due to error::" + e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}

		return status;
	}

	@Override
	public boolean UploadFile(String fileName, String googleCloudFileKey, long expirationTime, ErrorDetails[] errDetails) {
		boolean status = false;
		int reAttempt = 1;
		ErrorDetails errorDetails = new ErrorDetails();
		errDetails[0] = errorDetails;
		try {
			BlobId blobId = BlobId.of(m_bucketName, googleCloudFileKey);
			BlobInfo blobInfo = null;

			blobInfo = BlobInfo.newBuilder(blobId).build();
			m_log4j.debug("Started Uploading file" + fileName + " to " + m_bucketName + ":" + googleCloudFileKey + ":", new Object[] {});
			File myFile = new File(fileName);
			// The length is taken before uploading. For a missing file File.length gives 0, but
			// readAllBytes below throws, so that case ends in the error branch.
			long fileLength = myFile.length();

			long startTime = System.currentTimeMillis();

			try {
				// The whole file is loaded into memory and sent in one create request.
				Blob blob = storage.create(blobInfo, Files.readAllBytes(Paths.get(fileName)));
				if(fileLength == blob.getSize()) {
					long endTime = System.currentTimeMillis();
					m_log4j.debug("$$$$$ File Uploaded Successfully ::: " + googleCloudFileKey + ":" + (endTime-startTime) + " $$$$$", new Object[] {});
					status = true;
				}else {
					System.out.println("Failed to Upload File:" + googleCloudFileKey + ":");
					m_log4j.error("Failed to Upload File:" + googleCloudFileKey + ":");
				}
			}

			catch(UncheckedIOException e) {
				System.out.println("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
				m_log4j.error("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
			}
			catch(Exception e) {
				System.out.println("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
				m_log4j.error("##### Reattempting File for Upload #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
				errDetails[0] = SetErrorDetails(e.getMessage());
			}

		} catch (Exception e) {
			System.out.println("##### Upload failed #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
			m_log4j.error("##### Upload failed #####:::" + fileName + ":::" + googleCloudFileKey + "::due to error::" + e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}

		return status;
	}

	@Override
	public boolean DownloadFile(String fileName, String a_s3FileKey, ErrorDetails[] errDetails) {
		boolean status = false;	
		int reAttempt = 1;
		try {
			ErrorDetails errorDetails = new ErrorDetails();
			errDetails[0] = errorDetails;
			long googleCloudFileSize = 0;
			File fileDownloaded = new File(fileName);

			System.out.println("Started Downloading File from " + m_bucketName + ":" + a_s3FileKey + ":");
			m_log4j.info("Started Downloading File from " + m_bucketName + ":" + a_s3FileKey + ":", new Object[] {});
			
			long startTime = System.currentTimeMillis();

			// reAttempt grows on every mismatch or exception. Attempts 1 to 5 run, and reaching 6
			// ends the loop with status still false.
			while(reAttempt <= 5) {
				try {
				Blob blob = storage.get(BlobId.of(m_bucketName, a_s3FileKey));
				
				// downloadTo writes the blob to the path on each attempt, so a retry replaces the
				// file written by the previous one.
				blob.downloadTo(Paths.get(fileName));
				googleCloudFileSize = blob.getSize();
				System.out.println("BlobSize::" + googleCloudFileSize + "::localFileSize::" + fileDownloaded.length());
				m_log4j.info("BlobSize::" + googleCloudFileSize + "::localFileSize::" + fileDownloaded.length(), new Object[] {});
				// The local length is read after the write. For example, a 2048-byte blob that
				// leaves a 2048-byte file succeeds and leaves the loop.
				if(googleCloudFileSize == fileDownloaded.length()) {
					long endTime = System.currentTimeMillis();
					System.out.println("$$$$$ File Downloaded Successfully ::: " + a_s3FileKey + ":" + (endTime-startTime) + " $$$$$");
					m_log4j.info("$$$$$ File Downloaded Successfully ::: " + a_s3FileKey + ":" + (endTime-startTime) + " $$$$$", new Object[] {});
					status = true;
					break;
				}else {
					System.out.println("Failed to Download File:" + a_s3FileKey + ":");
					m_log4j.error("Failed to Download File:" + a_s3FileKey + ":");
					reAttempt++;
				}
				}
				catch(Exception e) {
					System.out.println("##### Reattempting File for Download #####:::" + fileName + ":::" + a_s3FileKey + "::due to error::" + e.getMessage());
					m_log4j.error("##### Reattempting File for Download #####:::" + fileName + ":::" + a_s3FileKey + "::due to error::" + e.getMessage());
					reAttempt++;
					// Each failed attempt replaces the slot, so after the loop it holds the error
					// from the most recent exception.
					errDetails[0] = SetErrorDetails(e.getMessage());
				}
			}
		}
		catch (Exception e) {
			System.out.println("Download failed #####:::" + fileName + ":::" + a_s3FileKey + "::due to error::" + e.getMessage());
			m_log4j.error("Download failed #####:::" + fileName + ":::" + a_s3FileKey + "::due to error::" + e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}

		return status;
	}

	@Override
	public List<String> GetContainerList(ErrorDetails[] errDetails) {

		List<String> containerList = new ArrayList<String>();
		errDetails[0] = new ErrorDetails();

		Page<Bucket> buckets = null;
		long startTime = System.currentTimeMillis();
		try {
			// storage.list returns the first page; the iteration below uses iterateAll to fetch
			// later pages as needed.
			buckets = storage.list();
		} catch(Exception excp) {
			m_log4j.error("Error thrown while listing Containers::" + excp.getMessage());
			errDetails[0] = SetErrorDetails(excp.getMessage());
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Time taken for getting listCOntainers::" + (endTime-startTime));
		m_log4j.info("Time taken for getting listCOntainers::" + (endTime-startTime), new Object[] {});

		try {
			for (Bucket buck : buckets.iterateAll()) {
				String buckName = buck.getName();
				System.out.println("buckName::" + buckName);
				System.out.println("bckLoc::" + buck.getLocation());
				// The match ignores case, so m_region "us-east1" keeps a bucket whose location is
				// "US-EAST1". An empty m_region keeps every bucket.
				if ((buck.getLocation().equalsIgnoreCase(m_region)) || (m_region.isEmpty())) {
					m_log4j.info("buckName::" + buckName, new Object[] {});
					containerList.add(buckName);
				} //if
		 	} //for
		}catch(Exception excp) {
			m_log4j.error("Error thrown while iterating listing Containers::" + excp.getMessage());
			errDetails[0] = SetErrorDetails(excp.getMessage());
			excp.printStackTrace();
		}

		// An errorCode of -1 with an empty message is treated as no error recorded. Only then is
		// an empty result reported as CONTAINER_NOT_AVAILABLE_IN_ACCOUNT, so a real listing error
		// is not overwritten.
		if(containerList.isEmpty() && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty()) {
			errDetails[0].errorCode = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorCode();
			errDetails[0].errorMessage = ErrorCodes.CONTAINER_NOT_AVAILABLE_IN_ACCOUNT.geterrorMsg();
		}

		return containerList;
	}

	/**
	 * Fetches a blob's size with up to two attempts, treating a size of 0 as a failure. So an
	 * empty blob costs two lookups and still returns 0.
	 */
	public long GetBlobSize(String a_s3FileKey, ErrorDetails errDetails) { 
		int reAttempt = 1;
		long fileSize = 0;
		try {
			long startTime = System.currentTimeMillis();
			// The loop ends on the first non-zero size or after two counted failures. If both
			// attempts fail, fileSize holds the last value read, or 0.
			while(reAttempt <= 2) {
				try {
					Blob blob = storage.get(BlobId.of(m_bucketName, a_s3FileKey));
					fileSize = blob.getSize();
					if(fileSize != 0) {
						long endTime = System.currentTimeMillis();
						System.out.println("$$$$$$ File Size Got Successfully ::: " + a_s3FileKey + ":::" + (endTime-startTime) + "$$$$$$");
						System.out.println("FileSize=" + fileSize + "  bytes");
						m_log4j.info("$$$$$$ File Size Got Successfully ::: " + a_s3FileKey + ":::" + (endTime-startTime) + "$$$$$$", new Object[] {});
						m_log4j.info("FileSize=" + fileSize + "  bytes", new Object[] {});
						break;
					}else {
						System.out.println("Failed to get file size for" + a_s3FileKey);
						m_log4j.error("Failed to get file size for" + a_s3FileKey);
						reAttempt++;
					}

				}
				catch(Exception e) {
					System.out.println("###### Reattempting File for getting FileSize ###### ::: " + a_s3FileKey + ":: due to error ::" + e.getMessage());
					m_log4j.error("###### Reattempting File for getting FileSize ###### ::: " + a_s3FileKey + ":: due to error ::" + e.getMessage());
					reAttempt++;
					// The mapped error is copied into the caller's object, because this method
					// gets a single ErrorDetails and not an array slot.
					errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
				}
			}
		}
		catch (Exception e) {
			System.out.println("Failed to get file size for" + a_s3FileKey + "::errMsg::" + e.getMessage());
			m_log4j.error("Failed to get file size for" + a_s3FileKey + "::errMsg::" + e.getMessage());
			errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
		}
		return fileSize;

	}

	@Override
	public byte[] ReadDataFromChunk(String absoluteFileName, long startingOffset, long endingOffset, ErrorDetails[] errorDetails) {
		byte readData[] = null;
		// The length is the difference of the offsets narrowed to int. For example, offsets 100
		// and 612 give a 512-byte buffer.
		int dataLength = (int) (endingOffset - startingOffset);
		ErrorDetails errDetails = new ErrorDetails();
		errorDetails[0] = errDetails;
		try {
			Blob blob = storage.get(BlobId.of(m_bucketName, absoluteFileName));
			m_log4j.info("Len to read::" + dataLength + "::startOffset::" + startingOffset + "::endOffset:" + endingOffset, new Object[] {});
			m_log4j.info("Blob Name::" + absoluteFileName + "::" + blob.getSize(), new Object[] {});
			ReadChannel reader = blob.reader();
			ByteBuffer byteBuf = ByteBuffer.allocate(dataLength);
			if (byteBuf == null) {
				System.out.println("ByetBuf is null");
			}
			else {
				// The channel is moved to the start offset, and its chunk size is set to the range
				// length before the single read call.
				reader.seek(startingOffset);
				reader.setChunkSize(dataLength);
				// numRead is only logged. The returned array always has dataLength bytes, whatever
				// count the one read call filled.
				int numRead = reader.read(byteBuf);
				m_log4j.info("read '" + numRead + " bytes", new Object[] {});
				byte[] bytes = byteBuf.array();
				if (bytes == null) {
					m_log4j.info("Bytes is null", new Object[] {});
				}
				else {
					readData = bytes;
					m_log4j.info("Byte length::" + readData.length, new Object[] {});
					String s = new String(bytes, StandardCharsets.UTF_8);
					m_log4j.info("downloaded '" + s.length() + "'", new Object[] {});
				}
			}
		}catch(Exception excp) {
			m_log4j.error("Error thrown while checking whether the file exists::" + absoluteFileName + "::error::" + excp.getMessage());
			errDetails = SetErrorDetails(excp.getMessage());
			excp.printStackTrace();
		}
		// The slot is assigned again because errDetails may have been replaced by SetErrorDetails
		// in the catch above.
		errorDetails[0] = errDetails;
		return readData;
	}

	@Override
	public boolean IsFileExists(String a_s3FileKey, ErrorDetails errDetails) {
		boolean isExists = false;
		System.out.println("Inside Google cloud FileExits:");
		Blob blob = storage.get(BlobId.of(m_bucketName, a_s3FileKey));
		long startTime = System.currentTimeMillis();
		try {
			isExists = blob.exists();
		}catch(Exception ex) {
			m_log4j.error("Error thrown while checking file exists::" + a_s3FileKey + "::error::" + ex.getMessage());
			// The mapped result is assigned to the parameter variable itself, so only this
			// method's local reference changes.
			errDetails = SetErrorDetails(ex.getMessage());
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Time taken for getting BlobExists::" + (endTime-startTime));
		m_log4j.info("Time taken for getting BlobExists::" + (endTime-startTime), new Object[] {});
		return isExists;
	}

	@Override
	public boolean DoesContainerExists(ErrorDetails[] errDetails) {
		// The logger is fetched again so the checks below have one even if the constructor's setup
		// was skipped.
		m_log4j = GetLoggerObject();
		errDetails[0] = new ErrorDetails();
		boolean isExists = false;
		long startTime = System.currentTimeMillis();
		try {
			// BucketGetOption.fields() with no arguments asks for minimal bucket metadata, since
			// only existence is needed.
			isExists = storage.get(
					m_bucketName, Storage.BucketGetOption.fields()).exists(); 
		}catch(Exception e) {
			System.out.println("Error thrown while checking container exists::" + e.getMessage());
			m_log4j.error("Error thrown while checking container exists::" + e.getMessage());
			e.printStackTrace();
			errDetails[0] = SetErrorDetails(e.getMessage());
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Time taken for getting ContainerExists::" + (endTime-startTime));
		// As in GetContainerList, a still-default slot after a negative answer is filled with
		// BUCKET_DOES_NOT_EXIST.
		if(!isExists && errDetails[0].errorCode == -1 && errDetails[0].errorMessage.isEmpty()) {
			errDetails[0].errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
			errDetails[0].errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
		}
		m_log4j.info("Time taken for getting ContainerExists::" + (endTime-startTime), new Object[] {});
		return isExists;
	}

	@Override
	public long GetFileSize(String a_s3FileKey, ErrorDetails errDetails) {
		long fileSize = 0;
		try {
			fileSize = GetBlobSize(a_s3FileKey, errDetails);
		}catch(Exception e) {
			System.out.println("Error thrown while getting Blob size::" + e.getMessage());
			m_log4j.error("Error thrown while getting Blob size::" + e.getMessage());
			e.printStackTrace();
			errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
		}
		m_log4j.info("Size of the blob " +  a_s3FileKey + "::" + fileSize, new Object[] {});
		return fileSize;
	}

	@Override
	public boolean DeleteFile(String a_s3FileKey, ErrorDetails errDetails) {
		boolean delStatus = false;
		// The Blob is fetched before the delete so the same object can be asked afterwards whether
		// it still exists.
		Blob blob = storage.get(BlobId.of(m_bucketName, a_s3FileKey));
		long startTime = System.currentTimeMillis();
		try {
			blob.delete();
			delStatus = true;
		}catch(Exception e) {
			System.out.println("Error thrown while deleting blob::" + e.getMessage());
			m_log4j.error("Error thrown while deleting blob " +  a_s3FileKey + "::" + e.getMessage());
			e.printStackTrace();
			errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
		}
		long endTime = System.currentTimeMillis();
		m_log4j.info("Time taken for getting DeleteBlob::" + (endTime-startTime) + "::delStatus::" + delStatus, new Object[] {});
		boolean existsStatus = false;
		startTime = System.currentTimeMillis();
		try {
			existsStatus = blob.exists();
		}catch(Exception e) {
			m_log4j.error("Error thrown while checking if blob exists::" + e.getMessage());
			e.printStackTrace();
			errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
		}
		endTime = System.currentTimeMillis();
		m_log4j.info("Time taken for getting Exists status of blob after deleting it::" + (endTime-startTime), new Object[] {});
		m_log4j.info("Exists status::" + existsStatus, new Object[] {});
		return delStatus;
	}

	@Override
	public boolean DeleteFilesUsingPrefix(String a_s3FileKey, String delimiter, ErrorDetails errDetails) {
		boolean delStatus = false;
		Page<Blob> listBlobPrefix = ListBlobsUsingPrefix(storage,a_s3FileKey,delimiter,errDetails);
		if(listBlobPrefix == null)
			return delStatus;
		boolean hasNextPage = false;
		// Results are kept across pages, so the allMatch after each page covers all earlier pages
		// too. With no matching blobs the list is empty and allMatch yields true.
		List<StorageBatchResult<Boolean>> results = new ArrayList<>();
		// Each page of matching blobs is deleted in one batch request
		do {
			final StorageBatch batch = storage.batch();
			try {
				for (Blob blob : listBlobPrefix.getValues()) {
					System.out.println("Blob Name to Del::" + blob.getName());
					results.add(batch.delete(blob.getBlobId()));
				}
			}finally {
				// Submitting in finally sends the deletes already queued even if the loop throws
				// partway. The results can only be read after submit.
				batch.submit();
				delStatus = results.stream().allMatch(r -> r != null && r.get());
			}
			// hasNextPage is read before getNextPage so the loop ends after the last page's batch
			// has been sent.
			hasNextPage = listBlobPrefix.hasNextPage();
			System.out.println("Has next page for prefix:" + a_s3FileKey + "::" + listBlobPrefix.hasNextPage());
			if(hasNextPage) {
				listBlobPrefix = listBlobPrefix.getNextPage();
			}
		}while(hasNextPage);
		return delStatus;
	}


	@Override
	public List<String> ListFilesUsingPrefix(String a_s3FileKey, String marker, String delimiter, int max_keys, int limit, ErrorDetails errDetails) {
		List<String> listArray = new ArrayList<>();
		Page<Blob> listBlobPrefix = ListBlobsUsingPrefix(storage,a_s3FileKey,delimiter,errDetails);
		if(listBlobPrefix == null)
			return listArray;
		System.out.println("Has next page for prefix:" + a_s3FileKey + "::" + listBlobPrefix.hasNextPage());
		boolean hasNextPage = false;
		// Each pass adds one page's names and then moves to the next page, so the list keeps
		// listing order across pages.
		do {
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
	 * Returns the first page of blobs in m_bucketName whose names start with the prefix, using the
	 * Storage passed in. On error it returns null after copying the mapped error into errDetails,
	 * which callers check for.
	 */
	public Page<Blob> ListBlobsUsingPrefix(Storage storage, String a_s3FileKey, String delimiter, ErrorDetails errDetails) {
		Page<Blob> blobPage = null;

		try {
			blobPage = storage.list(m_bucketName,Storage.BlobListOption.prefix(a_s3FileKey));
		}catch(Exception e) {
			System.out.println("Error thrown while Getting blobs using prefix::" + a_s3FileKey + "::" + e.getMessage());
			m_log4j.error("Error thrown while Getting blobs using prefix::" + a_s3FileKey + "::" + e.getMessage());
			errDetails.CopyErrorDetails(SetErrorDetails(e.getMessage()));
			e.printStackTrace();
		}
		if(blobPage != null)
			System.out.println("Has next page for prefix:" + a_s3FileKey + "::" + blobPage.hasNextPage());
		return blobPage;
	}

	/**
	 * Maps an exception message to an error code and handling method by substring match, testing
	 * the cases in order. For example, a message containing "Network is unreachable" gives
	 * GENERIC_ERROR_CODE with REATTEMPT.
	 */
	public ErrorDetails SetErrorDetails(String errorMsg){
		ErrorDetails errDetails = new ErrorDetails();
		if(errorMsg == null)
			errorMsg = "";
		if(errorMsg.contains("unable to find valid certification path to requested target")) {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
		}
		else if(errorMsg.contains("Network is unreachable")) {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
		}
		else if(errorMsg.contains("UnknownHostException")) {
			// An unknown host is reported as an invalid account name, and the caller is told to
			// wait for the user instead of retrying.
			errDetails.errorCode = ErrorCodes.INVALID_ACCOUNT_NAME.geterrorCode();
			errDetails.errorMessage = ErrorCodes.INVALID_ACCOUNT_NAME.geterrorMsg();
			errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
		}
		else {
			errDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
			errDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
			// Any other message gets the generic code with UNHANDLED, so callers do not retry it
			// on their own.
			errDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
		}
		return errDetails;
	}

	@Override
	public void SetStorageAccessTierType(int a_s3StorageAccessTierType) {
		// Replaces the tier ordinal set by the constructor; nothing in this class reads it back.
		this.m_storageAccessTierType = a_s3StorageAccessTierType;

	}

	@Override
	public List<String> ListRegion(String endPoint) {
		List<String> regionList = new ArrayList<>();
		return regionList;
	}

	@Override
	public int GetKeyCountOfPrefix(String a_KeyName, ErrorDetails[] errDetails) {
		int keyCount = 0;
		return keyCount;
	}

	@Override
	public String[] GetSubDirs(String a_PrefKeyName, ErrorDetails[] errDetails) {
		String[] subDirList = null;
		return subDirList;
	}

	@Override
	public boolean CopyObject(String a_SrccontName, String a_SrcFileKey,String a_DstcontName, String a_DstKey, boolean a_bIsImmutableCopy, ErrorDetails[] errDetails) {
		return false;
		
	}
	
	@Override
	public boolean UpdateRetentionSettings(String a_s3FileKey, long expirationTime, ErrorDetails[] errorDetails) {
		return false;
	}

	@Override
	public boolean UpdateRetentionPolicyForObjectsInPrefix(String a_s3FileKey, long expirationTime, ErrorDetails[] errorDetails) {
		return false;
	}

	@Override
	public void SetImmutabilityStatus(boolean a_bIsImmutabilityEnabled) {
		this.m_isImmutabilityEnabled = a_bIsImmutabilityEnabled;		
	}
	
	@Override
	public boolean IsImmutabilityEnabled(ErrorDetails[] errDetails) {
		return false;
		
	}
	@Override
	public void SetEndPointAccessMethod(int a_iEndPointAccessMethod) {
	}
	
	@Override
	public boolean SpecifyLifeCycleConfigurationToExpireOlderVersion(String a_s3FileKey, ErrorDetails[] errorDetails) {
		boolean setStatus = false;
		return setStatus;
		}

	@Override
	public void SetAccountDetails(String m_accountID, String m_IAMUserName) {
		
	}

	@Override
	public void SetAzureApplicationDetails(String a_strClientID, String a_strClientSecret,
			String a_strTenantID, String a_strSubscriptionID, String a_ResourceGroupName) {
		
	}

	@Override
	public String CreateBatchOperation(String a_inputManifestFile, String a_outputManifestFile, long a_expirationTime,
			ErrorDetails[] a_errDetails) {
		String ret = "";
		return ret;
	}

	@Override
	public String[] MonitorBatchOperation(String a_batchJobID, String a_errProcessingFilePath,
			ErrorDetails[] a_errorDetails) {
		return null;
	}

	@Override
	public boolean ValidateAzureApplicationDetails(ErrorDetails[] errorDetails) {
		return false;
	}

	@Override
	public boolean CopyFile(String a_s3FileKey, String destinationS3FileKey, ErrorDetails[] errDetails) {
		boolean status = false;
		int reAttempt = 1;
		try {
			ErrorDetails errorDetails = new ErrorDetails();
			errDetails[0] = errorDetails;
			long googleCloudFileSize = 0;
			
			System.out.println("Started Copying File from " + m_bucketName + ":" + a_s3FileKey + ":");
			m_log4j.info("Started Copying File from " + m_bucketName + ":" + a_s3FileKey + ":", new Object[] {});
			
			long startTime = System.currentTimeMillis();

			while(reAttempt <= 5) {
				try {
				// The source is fetched again on every attempt, so its size reflects the blob as
				// it is at that attempt.
				Blob blob = storage.get(m_bucketName, a_s3FileKey);
				googleCloudFileSize = blob.getSize();
				// copyTo targets m_bucketName, so source and destination are always in the same
				// bucket.
				blob.copyTo(m_bucketName, destinationS3FileKey);
				// The copy is fetched separately so its stored size, and not the copy call's own
				// result, is what gets compared.
				Blob copiedBlob = storage.get(BlobId.of(m_bucketName, destinationS3FileKey));
				long copiedCloudFileSize = copiedBlob.getSize();
				System.out.println("BlobSize::" + googleCloudFileSize + "::copiedCloudFileSize::" + copiedCloudFileSize);
				m_log4j.info("BlobSize::" + googleCloudFileSize + "::copiedCloudFileSize::" + copiedCloudFileSize, new Object[] {});
				if(googleCloudFileSize == copiedCloudFileSize) {
					long endTime = System.currentTimeMillis();
					System.out.println("$$$$$ File Copied Successfully ::: " + destinationS3FileKey + ":" + (endTime-startTime) + " $$$$$"); 
					m_log4j.info("$$$$$ File Copied Successfully ::: " + destinationS3FileKey + ":" + (endTime-startTime) + " $$$$$", new Object[] {});
					status = true;
					break;
				}else {
					System.out.println("Failed to Copy File:" + a_s3FileKey + ":");
					m_log4j.error("Failed to Copy File:" + a_s3FileKey + ":");
					// A size mismatch counts as a failed attempt. As in DownloadFile, reaching a
					// count of 6 ends the loop with status false.
					reAttempt++;
				}
				}
				catch(Exception e) {
					System.out.println("##### Reattempting File for Copy #####:::" + a_s3FileKey + ":::" + destinationS3FileKey + "::due to error::" + e.getMessage());
					m_log4j.error("##### Reattempting File for Copy #####:::" + a_s3FileKey + ":::" + destinationS3FileKey + "::due to error::" + e.getMessage());
					reAttempt++;
					// Each exception replaces the slot, so after five failures it describes the
					// last error seen.
					errDetails[0] = SetErrorDetails(e.getMessage());
				}
			}
		}
		catch (Exception e) {
			System.out.println("Copy failed #####:::" + a_s3FileKey + ":::" + destinationS3FileKey + "::due to error::" + e.getMessage());
			m_log4j.error("Copy failed #####:::" + a_s3FileKey + ":::" + destinationS3FileKey + "::due to error::" + e.getMessage());
			errDetails[0] = SetErrorDetails(e.getMessage());
		}

		return status;
	}

	@Override
	public boolean DeleteListofObjects(String[] deleteList, ErrorDetails errDetails) {
		return true;
	}

    @Override
    public void SetObjectLockMode(int ObjectLock_Mode) {
		return;
	   }
	
	@Override
	public boolean CreateRoleAndAttachPolicy(String roleName, String policyName, ErrorDetails[] errDetails) {
		return false;
	}
	
	@Override
	public String CreateUserAndAttachPolicy(String userName, String s3FileKeyForCxRepo, String s3FileKeyForImmutableRepo, String immutableBuckName, ErrorDetails[] errDetails) {
		return null;
	}
}
