package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;

public class VacuumS3RepositoryTest extends VacuumObjectStorageTest
{
	AmazonS3 s3 = S3();

	int RepoType() { return 12; }
	String Bucket() { return "vacuum-s3"; }
	String EndPoint() { return S3_ENDPOINT; }
	void SeedCloudCredentials() throws Exception { SeedCredentials(conn, 1, "accesskey", "secretkey", 9); }
	void Put(String key, Path file) { s3.putObject(Bucket(), key, file.toFile()); }
	void Get(String key, Path file) { s3.getObject(new GetObjectRequest(Bucket(), key), file.toFile()); }
	boolean Exists(String key) { return s3.doesObjectExist(Bucket(), key); }

	void CreateBucket()
	{
		if(!s3.doesBucketExistV2(Bucket()))
		{
			s3.createBucket(Bucket());
		}
	}

	@Test
	void ChunkThatCannotBeFetchedIsLeftInPlace() throws Exception
	{
		// the stand-in checks no signatures: the store refuses the repository's bucket instead
		SeedCloudChunk(7, new int[] {1000, 2000}, new boolean[] {true, false});
		Sql(conn, "UPDATE object_storage_repo_config SET bucket_name='no-such-bucket'");
		Path chunk = chunkDir.resolve("7.sgcf");
		long sizeBefore = s3.getObjectMetadata(Bucket(), Key(chunk)).getContentLength();

		StartVacuumProcess.main(new String[] {"2", "false"});

		assertEquals(sizeBefore, s3.getObjectMetadata(Bucket(), Key(chunk)).getContentLength());
		assertEquals(List.of(List.of(0)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=7"));
		assertEquals(List.of(List.of(2L)), Rows(conn, "select count(*) from shard1.block_seek_pos where cfid=7"));
		String log = Files.readString(Paths.get("log/client1/bkp1/Vacuum/Vacuum.log"));
		assertTrue(log.contains("Chunk file doesnot exist in S3:" + Key(chunk)), log);
	}
}
