/*
 * Runs the upload service end to end against a GCS bucket for repository 15, then checks the
 * object content and that the queued local file was deleted. A wrapper for repository 15 must then
 * report the generic error code for the size of a missing object.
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

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;

public class GcsUploadServiceTest
{
	@Test
	void QueuedFileIsUploadedToTheBucket() throws Exception
	{
		WriteConf();
		Connection conn = Pg();
		ClearPg(conn);
		Storage gcs = Gcs();
		Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "gcs");
		// The credential value is the path of a key file created in the test's directory; the
		// other values are passed as they stand.
		SeedCredentials(conn, 1, GcsKeyFile(dir).toString(), "unused", 6);
		SeedObjectRepository(conn, 15, 15, "upload-service", GCS_ENDPOINT);
		Path file = Files.writeString(dir.resolve("g.txt"), "to gcs");
		Queue(conn, 15, file, "SG-LOCAL/gcs/g.txt", 0, 1, 0);

		StartUploadService();

		WaitFor(conn, "select * from cloud_upload_file_master", List.of());
		// Read back with the GCS client to compare content independently of the service.
		assertEquals("to gcs", new String(gcs.readAllBytes(BlobId.of("upload-service", "SG-LOCAL/gcs/g.txt"))));
		assertFalse(Files.exists(file));

		// the error of a size lookup that fails reaches the reply
		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(15);
		wrapper.SetRepositoryType(15, false);
		assertTrue(wrapper.GetFileSize("SG-LOCAL/gcs/missing.txt").contains("ErrorCode = '" + ErrorCodes.GENERIC_ERROR_CODE.geterrorCode() + "'"));
		conn.close();
	}
}
