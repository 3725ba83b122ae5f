package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.AmazonS3;

public class VacuumS3RepositoryTest
{
	static final String BUCKET = "vacuum-s3";
	Connection conn;
	AmazonS3 s3 = S3();
	Path cacheRoot;
	Path chunkDir;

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
		cacheRoot = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "cache");
		Path repo = cacheRoot.resolve("repo");
		chunkDir = repo.resolve("client1/bkp1");
		SeedRepository(conn, repo.toString(), 12);
		Sql(conn, "INSERT INTO sg_repository_path_details VALUES (2,'" + repo + "')",
			"INSERT INTO object_storage_repo_config (global_repo_id,unique_cred_id,bucket_name,end_point,region,use_ssl,endpoint_access_method) VALUES (2,1,'" + BUCKET + "','" + S3_ENDPOINT + "','us-east-1',0,0)");
	}

	@AfterEach
	void TearDown() throws Exception
	{
		conn.close();
	}

	// The key the vacuum gives a local chunk path: StoreGrid ID + the path below the cache root
	String Key(Path file)
	{
		return "SG-LOCAL" + file.toString().substring(cacheRoot.toString().length());
	}

	// Seeds the chunk's rows, puts the chunk and its .blkinfo in the bucket and removes the local copies
	long[] SeedCloudChunk(int cfid, int[] sizes, boolean[] deleted) throws Exception
	{
		Path chunk = chunkDir.resolve(cfid + ".sgcf");
		Path blkInfo = chunkDir.resolve(cfid + ".blkinfo");
		long[] offsets = SeedChunk(conn, cfid, chunk, sizes, deleted);
		s3.putObject(BUCKET, Key(chunk), chunk.toFile());
		s3.putObject(BUCKET, Key(blkInfo), blkInfo.toFile());
		Files.delete(chunk);
		Files.delete(blkInfo);
		return offsets;
	}

	@Test
	void VacuumDownloadsCompactsAndUploadsChunks() throws Exception
	{
		SeedCredentials(conn, 1, "accesskey", "secretkey", 9);
		int[] sizes = {1000, 2000, 3000};
		SeedCloudChunk(7, sizes, new boolean[] {false, true, false});
		SeedCloudChunk(8, new int[] {500}, new boolean[] {true});
		Path chunk = chunkDir.resolve("7.sgcf");

		StartVacuumProcess.main(new String[] {"2", "false"});

		Path downloaded = cacheRoot.resolve("check.sgcf");
		s3.getObject(new com.amazonaws.services.s3.model.GetObjectRequest(BUCKET, Key(chunk)), downloaded.toFile());
		List<long[]> blocks = ReadChunk(downloaded);
		assertEquals(2, blocks.size());
		assertEquals(1, blocks.get(0)[2]);
		assertEquals(3, blocks.get(1)[2]);
		assertEquals(HEADER_SIZE + 2 * (8 + 66 + GUID.length()) + 4000, Files.size(downloaded));
		assertEquals(List.of(List.of(blocks.get(1)[0])), Rows(conn, "select spos::bigint from shard1.block_seek_pos where cfid=7 and sbid=3"));
		assertTrue(s3.getObjectMetadata(BUCKET, Key(chunkDir.resolve("7.blkinfo"))).getContentLength() > 0);
		assertFalse(Files.exists(chunk));
		assertFalse(Files.exists(chunkDir.resolve("7.blkinfo")));
		assertEquals(List.of(List.of(6)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=7"));

		assertFalse(s3.doesObjectExist(BUCKET, Key(chunkDir.resolve("8.sgcf"))));
		assertFalse(s3.doesObjectExist(BUCKET, Key(chunkDir.resolve("8.blkinfo"))));
		assertEquals(List.of(), Rows(conn, "select * from shard1.sg_chunk_file_master where chunk_file_id=8"));
		assertEquals(List.of(), Rows(conn, "select * from shard1.block_seek_pos where cfid=8"));
	}

	@Test
	void ChunkThatCannotBeFetchedIsLeftInPlace() throws Exception
	{
		// the stand-in checks no signatures: the store refuses the repository's bucket instead
		SeedCredentials(conn, 1, "accesskey", "secretkey", 9);
		SeedCloudChunk(7, new int[] {1000, 2000}, new boolean[] {true, false});
		Sql(conn, "UPDATE object_storage_repo_config SET bucket_name='no-such-bucket'");
		Path chunk = chunkDir.resolve("7.sgcf");
		long sizeBefore = s3.getObjectMetadata(BUCKET, Key(chunk)).getContentLength();

		StartVacuumProcess.main(new String[] {"2", "false"});

		assertEquals(sizeBefore, s3.getObjectMetadata(BUCKET, Key(chunk)).getContentLength());
		assertEquals(List.of(List.of(0)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=7"));
		assertEquals(List.of(List.of(2L)), Rows(conn, "select count(*) from shard1.block_seek_pos where cfid=7"));
		String log = Files.readString(Paths.get("log/client1/bkp1/Vacuum/Vacuum.log"));
		assertTrue(log.contains("Chunk file doesnot exist in S3:" + Key(chunk)), log);
	}
}
