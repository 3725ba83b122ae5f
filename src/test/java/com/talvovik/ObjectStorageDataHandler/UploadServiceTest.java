package com.talvovik.ObjectStorageDataHandler;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.amazonaws.services.s3.AmazonS3;
import com.talvovik.BDRMySQL.ExpirationDetails;
import com.talvovik.BDRMySQL.ScheduleAndEntityDetails;

// The cloud upload service as the host runs it: ObjectStorageUpload on its own thread
public class UploadServiceTest
{
	static final String BUCKET = "upload-service";

	Connection conn;
	AmazonS3 s3 = S3();

	// S3 repository 2 with its bucket
	@BeforeEach
	void SetUp() throws Exception
	{
		WriteConf();
		conn = Pg();
		ClearPg(conn);
		if(!s3.doesBucketExistV2(BUCKET))
		{
			s3.createBucket(BUCKET);
		}
		SeedCredentials(conn, 1, "accesskey", "secretkey", 9);
		SeedObjectRepository(conn, 2, 12, BUCKET, S3_ENDPOINT);
	}

	@AfterEach
	void TearDown() throws Exception
	{
		conn.close();
	}

	@Test
	void QueuedFilesAndFoldersAreUploadedAndTheHostCallsReachTheWrappers() throws Exception
	{
		// Repository 3 points at a bucket that was never created.
		SeedObjectRepository(conn, 3, 12, "missing-bucket", S3_ENDPOINT);

		Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "upload");
		Path dropped = Files.writeString(dir.resolve("dropped.txt"), "local copy dropped");
		Path kept = Files.writeString(dir.resolve("kept.txt"), "local copy kept");
		Path folder = Files.createDirectories(dir.resolve("folder/sub"));
		Files.writeString(dir.resolve("folder/a.txt"), "aaa");
		Files.writeString(folder.resolve("b.txt"), "bbbb");
		Path lost = Files.writeString(dir.resolve("lost.txt"), "no bucket");
		Queue(conn, 2, dropped, "SG-LOCAL/dropped.txt", 0, 1, 0);
		Queue(conn, 2, kept, "SG-LOCAL/kept.txt", 1, 1, 0);
		// A folder is queued like a file. Every file under it, including those in sub folders,
		// lands below the key.
		Queue(conn, 2, dir.resolve("folder"), "SG-LOCAL/folder", 1, 2, 0);
		Queue(conn, 3, lost, "SG-LOCAL/lost.txt", 0, 1, 0);
		// The chunk file is never written. Its row serves only the ID check at the end and is left
		// out of the wait below.
		Queue(conn, 2, dir.resolve("7_SGBackupChunk.sgcf"), "SG-LOCAL/7_SGBackupChunk.sgcf", 0, 1, 2);

		ObjectStorageFacade facade = StartUploadService();

		// The wait ends once repository 2's rows, other than the chunk's, have left the queue.
		WaitFor(conn, "select local_file_name from cloud_upload_file_master where global_repo_id=2 and upload_status<>2", List.of());
		assertEquals("local copy dropped", s3.getObjectAsString(BUCKET, "SG-LOCAL/dropped.txt"));
		assertEquals("local copy kept", s3.getObjectAsString(BUCKET, "SG-LOCAL/kept.txt"));
		assertEquals("aaa", s3.getObjectAsString(BUCKET, "SG-LOCAL/folder/a.txt"));
		assertEquals("bbbb", s3.getObjectAsString(BUCKET, "SG-LOCAL/folder/sub/b.txt"));
		assertFalse(Files.exists(dropped));
		// It was queued with 1 as the fifth argument, so its local copy stays.
		assertTrue(Files.exists(kept));

		// the file of the repository whose bucket is missing stays queued and the user is told
		WaitFor(conn, "select count(*) from menu_notification where sg_group_id=10", List.of(List.of(1L)));
		assertEquals(List.of(List.of(1)), Rows(conn, "select upload_status from cloud_upload_file_master where global_repo_id=3"));
		assertTrue(Files.exists(lost));
		// The failed repository must not leave threads hanging.
		assertTrue(facade.WaitStatusOfThreads(3));

		facade.PopulateBackupDetails("client1", "bkp1", "agent-1", 0, 10, 2, 4, 1900000000L, 7);
		ScheduleAndEntityDetails details = ObjectStorageFacade.repoBasedUploadThreadMap.get(2).objectStorageWrapper.GetBackupScheduleDetailsFromMap(10);
		assertEquals("bkp1", details.m_backupName);
		assertEquals(Integer.valueOf(4), details.m_agentUUIDAndHostIDMap.get("agent-1"));
		ExpirationDetails expiration = details.m_expirationDetailsMap.get(4);
		assertEquals(1900000000L, expiration.GetCurrentExpirationTime());
		// the ID of the queued row of the backup's last chunk (maxCFID 7)
		assertEquals(Rows(conn, "select id from cloud_upload_file_master where cloud_file_key='SG-LOCAL/7_SGBackupChunk.sgcf'"),
			List.of(List.of(expiration.GetPrevSchedulesMaxIDValueOfLastChunk())));
	}

	// The first element inside <StoreGrid> of a reply
	Element Reply(String xml) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new java.io.ByteArrayInputStream(xml.getBytes())).getDocumentElement();
		assertEquals("StoreGrid", root.getTagName(), xml);
		// This relies on the reply having no whitespace between <StoreGrid> and its first element.
		return (Element)root.getFirstChild();
	}

	@Test
	void WrapperStringCallsAnswerInXml() throws Exception
	{
		Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "xml");
		Path local = Files.writeString(dir.resolve("data.bin"), "0123456789");

		ObjectStorageWrapper wrapper = new ObjectStorageWrapper(2);
		wrapper.SetRepositoryType(12, false);

		assertEquals("1", Reply(wrapper.UploadFile(local.toString(), "xml/data.bin")).getAttribute("Status"));
		assertArrayEquals(new String[] {"xml/data.bin"}, wrapper.ListFilesUsingPrefix("xml/", "", "", 1000, 0));
		Element size = Reply(wrapper.GetFileSize("xml/data.bin"));
		assertEquals("FileDetails", size.getTagName());
		assertEquals(10.0, Double.parseDouble(size.getAttribute("FileSize")));
		assertEquals("1", Reply(wrapper.GetKeyCountOfPrefix("xml/")).getAttribute("KeyCount"));
		assertEquals("1", Reply(wrapper.IsFileExists("xml/data.bin")).getAttribute("Status"));
		// Offsets 2 to 5, end excluded: three bytes, "234".
		assertEquals("234", new String(wrapper.ReadDataFromChunk("xml/data.bin", 2, 5, new int[1])));
		Path downloaded = dir.resolve("copy.bin");
		assertEquals("1", Reply(wrapper.DownloadFile(downloaded.toString(), "xml/data.bin", BUCKET, 2)).getAttribute("Status"));
		assertEquals("0123456789", Files.readString(downloaded));
		Element deletion = Reply(wrapper.DeleteFile("xml/data.bin"));
		assertEquals("ObjectDeletion", deletion.getTagName());
		assertEquals("1", deletion.getAttribute("Status"));
		assertFalse(s3.doesObjectExist(BUCKET, "xml/data.bin"));
		// After the deletion the same check reports status 0.
		assertEquals("0", Reply(wrapper.IsFileExists("xml/data.bin")).getAttribute("Status"));
	}
}
