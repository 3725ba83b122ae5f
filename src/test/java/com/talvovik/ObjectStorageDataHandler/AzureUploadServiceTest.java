package com.talvovik.ObjectStorageDataHandler;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.azure.storage.blob.BlobContainerClient;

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
		// The account key is passed together with its length.
		SeedCredentials(conn, 1, AZURE_ACCOUNT, AZURE_KEY, AZURE_KEY.length());
		SeedObjectRepository(conn, 13, 13, "upload-service", AZURE_ENDPOINT);
		Path file = Files.writeString(Files.createTempDirectory(Paths.get("").toAbsolutePath(), "azure").resolve("a.txt"), "to azure");
		// The fifth argument is 0, so the local copy is removed after the upload.
		Queue(conn, 13, file, "SG-LOCAL/azure/a.txt", 0, 1, 0);

		StartUploadService();

		// A row is deleted once its file is uploaded. An empty table means the service has
		// finished.
		WaitFor(conn, "select * from cloud_upload_file_master", List.of());
		assertEquals("to azure", container.getBlobClient("SG-LOCAL/azure/a.txt").downloadContent().toString());
		assertFalse(Files.exists(file));
		conn.close();
	}
}
