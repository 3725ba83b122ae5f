package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The vacuum of an object-storage repository, against the stand-in of one cloud
public abstract class VacuumObjectStorageTest
{
	Connection conn;
	Path cacheRoot;
	Path chunkDir;

	abstract int RepoType();
	abstract String Bucket();
	abstract String EndPoint();
	abstract void SeedCloudCredentials() throws Exception;
	abstract void CreateBucket() throws Exception;
	abstract void Put(String key, Path file) throws Exception;
	abstract void Get(String key, Path file) throws Exception;
	abstract boolean Exists(String key) throws Exception;

	@BeforeEach
	void SetUp() throws Exception
	{
		WriteConf();
		conn = Pg();
		ClearPg(conn);
		CreateBucket();
		cacheRoot = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "cache");
		Path repo = cacheRoot.resolve("repo");
		chunkDir = repo.resolve("client1/bkp1");
		SeedRepository(conn, repo.toString(), RepoType());
		SeedCloudCredentials();
		Sql(conn, "INSERT INTO sg_repository_path_details VALUES (2,'" + repo + "')",
			"INSERT INTO object_storage_repo_config (global_repo_id,unique_cred_id,bucket_name,end_point,region,use_ssl,endpoint_access_method) VALUES (2,1,'"
				+ Bucket() + "','" + EndPoint() + "','us-east-1',0,0)");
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
	void SeedCloudChunk(int cfid, int[] sizes, boolean[] deleted) throws Exception
	{
		Path chunk = chunkDir.resolve(cfid + ".sgcf");
		Path blkInfo = chunkDir.resolve(cfid + ".blkinfo");
		SeedChunk(conn, cfid, chunk, sizes, deleted);
		Put(Key(chunk), chunk);
		Put(Key(blkInfo), blkInfo);
		Files.delete(chunk);
		Files.delete(blkInfo);
	}

	@Test
	void VacuumDownloadsCompactsAndUploadsChunks() throws Exception
	{
		SeedCloudChunk(7, new int[] {1000, 2000, 3000}, new boolean[] {false, true, false});
		SeedCloudChunk(8, new int[] {500}, new boolean[] {true});
		Path chunk = chunkDir.resolve("7.sgcf");
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

		StartVacuumProcess.main(new String[] {"2", "false"});

		// the program ends on its own: the vacuum leaves no thread that would keep the JVM running
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (!thread.isDaemon() && !threadsBefore.contains(thread))
			{
				thread.join(10000);
				assertFalse(thread.isAlive(), thread.getName() + " still runs");
			}
		}

		Path downloaded = cacheRoot.resolve("check.sgcf");
		Get(Key(chunk), downloaded);
		List<long[]> blocks = ReadChunk(downloaded);
		assertEquals(2, blocks.size());
		assertEquals(1, blocks.get(0)[2]);
		assertEquals(3, blocks.get(1)[2]);
		assertEquals(HEADER_SIZE + 2 * (8 + 66 + GUID.length()) + 4000, Files.size(downloaded));
		assertEquals(List.of(List.of(blocks.get(1)[0])), Rows(conn, "select spos::bigint from shard1.block_seek_pos where cfid=7 and sbid=3"));
		Get(Key(chunkDir.resolve("7.blkinfo")), downloaded);
		assertTrue(Files.size(downloaded) > 0);
		assertFalse(Files.exists(chunk));
		assertFalse(Files.exists(chunkDir.resolve("7.blkinfo")));
		assertEquals(List.of(List.of(6)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=7"));

		assertFalse(Exists(Key(chunkDir.resolve("8.sgcf"))));
		assertFalse(Exists(Key(chunkDir.resolve("8.blkinfo"))));
		assertEquals(List.of(), Rows(conn, "select * from shard1.sg_chunk_file_master where chunk_file_id=8"));
		assertEquals(List.of(), Rows(conn, "select * from shard1.block_seek_pos where cfid=8"));
	}
}
