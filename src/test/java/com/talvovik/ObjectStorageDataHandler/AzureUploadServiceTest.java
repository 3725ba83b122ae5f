/*
 * Runs the upload service end to end against an Azure container. Credentials and repository 13 are
 * seeded in Postgres, a temporary file is queued, and after the queue table empties the test
 * checks the blob and that the local file is gone. It then uses an ObjectStorageWrapper for
 * repository 13 to check the error replies for a missing blob and a prefix delete that cannot
 * remove every blob.
 */
package com.talvovik.ObjectStorageDataHandler;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.specialized.BlobLeaseClientBuilder;

public class AzureUploadServiceTest
{
	@Test
	void QueuedFileIsUploadedToTheContainer() throws Exception
	{
		WriteConf();
		Connection conn = Pg();
		ClearPg(conn);
		BlobContainerClient container = Azure("upload-service");
		container.createIfNotExists();
		SeedCredentials(conn, 1, AZURE_ACCOUNT, AZURE_KEY, AZURE_KEY.length());
		SeedObjectRepository(conn, 13, 13, "upload-service", AZURE_ENDPOINT);
		// The temporary directory is created under the working directory, and its file is the one
		// queued.
		Path file = Files.writeString(Files.createTempDirectory(Paths.get("").toAbsolutePath(), "azure").resolve("a.txt"), "to azure");
		Queue(conn, 13, file, "SG-LOCAL/azure/a.txt", 0, 1, 0);

		StartUploadService();

		// The queue table must become empty before the blob is read.
		WaitFor(conn, "select * from cloud_upload_file_master", List.of());
		assertEquals("to azure", container.getBlobClient("SG-LOCAL/azure/a.txt").downloadContent().toString());
		// After the upload, the queued local file must no longer exist.
		assertFalse(Files.exists(file));

		// the storage error of a blob that is not there reaches the reply
		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(13);
		wrapper.SetRepositoryType(13, false);
		// Both the delete and the size call must carry this error code text in their reply.
		String notFound = "ErrorCode = '" + ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode() + "'";
		assertTrue(wrapper.DeleteFile("SG-LOCAL/azure/missing.txt").contains(notFound));
		assertTrue(wrapper.GetFileSize("SG-LOCAL/azure/missing.txt").contains(notFound));

		// a prefix of which one blob cannot be deleted (it is leased) is not reported as deleted
		String prefix = "SG-LOCAL/prefix" + System.nanoTime() + "/";
		container.getBlobClient(prefix + "free.txt").upload(BinaryData.fromString("free"));
		container.getBlobClient(prefix + "leased.txt").upload(BinaryData.fromString("leased"));
		// A lease of -1 never expires, so deleting the leased blob fails while the free blob can
		// still be deleted.
		new BlobLeaseClientBuilder().blobClient(container.getBlobClient(prefix + "leased.txt")).buildClient().acquireLease(-1);
		assertTrue(wrapper.DeleteFilesUsingPrefix(prefix, "").contains("Status ='0'"));
		assertFalse(container.getBlobClient(prefix + "free.txt").exists());
		conn.close();
	}
}
