/*
 * Tests vacuuming of chunk files in a local repository. SetUp clears Postgres, makes a temporary
 * repository root and seeds repository rows. Each test seeds chunks whose blocks are partly marked
 * deleted, then runs StartVacuumProcess.main or StartVacForEachFile. AssertCompacted then checks
 * the chunk bytes, its block_seek_pos rows, its status and the removal of work files.
 */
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

public class VacuumLocalRepositoryTest
{
	Connection conn;
	Path repoRoot;
	/**
	 * Fields are set again before each test; the rotated-volume test replaces repoRoot and
	 * chunkDir with its own.
	 */
	Path chunkDir;

	@BeforeEach
	void SetUp() throws Exception
	{
		WriteConf();
		conn = Pg();
		ClearPg(conn);
		repoRoot = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "repo");
		chunkDir = repoRoot.resolve("client1/bkp1");
		// The last argument is 1 here; the rotated-volume test passes 2.
		SeedRepository(conn, repoRoot.toString(), 1);
	}

	@AfterEach
	void TearDown() throws Exception
	{
		conn.close();
	}

	// The chunk holds exactly its live blocks and BLOCK_SEEK_POS points at them
	void AssertCompacted(int cfid, Path chunk, int[] sizes, boolean[] deleted) throws Exception
	{
		// Each entry holds a block's offset, the seek position written inside the block and its
		// data number, as the assertion messages below show.
		List<long[]> blocks = ReadChunk(chunk);
		// Each live block adds 4 + 66 + GUID.length() + 4 bytes plus its data size. For sizes
		// {1000, 2000, 3000} with the middle block deleted, that is HEADER_SIZE + 2 × (74 +
		// GUID.length()) + 4000.
		long expectedSize = HEADER_SIZE;
		int live = 0;
		for(int i = 0; i < sizes.length; i++)
		{
			// live advances only over kept blocks, so the compacted file must keep them in their
			// original order with deleted ones left out.
			if(!deleted[i])
			{
				long[] block = blocks.get(live++);
				assertEquals(i + 1, block[2], "data of block " + (i + 1));
				assertEquals(block[0], block[1], "seek position written in block " + (i + 1));
				// The row for block i+1 must be undeleted, and both spos and sspos must equal the
				// block's new offset.
				assertEquals(List.of(List.of(0)), Rows(conn, "select isdel from shard1.block_seek_pos where cfid=" + cfid + " and sbid=" + (i + 1) + " and spos=" + block[0] + " and sspos=" + block[0]));
				expectedSize += 4 + 66 + GUID.length() + 4 + sizes[i];
			}
		}
		assertEquals(live, blocks.size());
		assertEquals(expectedSize, Files.size(chunk));
		// The row count equals the live blocks, so the rows of deleted blocks must be gone.
		assertEquals(List.of(List.of((long)live)), Rows(conn, "select count(*) from shard1.block_seek_pos where cfid=" + cfid));
		// The status value 6 is checked as it stands.
		assertEquals(List.of(List.of(6)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=" + cfid));
		assertFalse(Files.exists(chunkDir.resolve(cfid + "_temp.sgcf")));
		assertFalse(Files.exists(chunkDir.resolve(cfid + "_flatfile.txt")));
	}

	@Test
	void MainCompactsChunksAndRemovesFullyDeletedOnes() throws Exception
	{
		int[] sizes = {1000, 2000, 3000};
		boolean[] deleted = {false, true, false};
		Path chunk = chunkDir.resolve("7.sgcf");
		SeedChunk(conn, 7, chunk, sizes, deleted);
		long sizeBefore = Files.size(chunk);
		Path gone = chunkDir.resolve("8.sgcf");
		SeedChunk(conn, 8, gone, new int[] {500, 600}, new boolean[] {true, true});

		// Both arguments are passed as strings; the second one is "false" here.
		StartVacuumProcess.main(new String[] {"2", "false"});

		AssertCompacted(7, chunk, sizes, deleted);
		// The report row records the size before vacuuming and the size of the compacted file.
		assertEquals(List.of(List.of(7, sizeBefore, Files.size(chunk))),
			Rows(conn, "select chunk_file_id, size_before, size_after from vacuum_report where chunk_file_id=7"));
		assertTrue(Files.size(chunkDir.resolve("7.blkinfo")) > 0);

		// Chunk 8 has all its blocks deleted, so its file, block info and all three database rows
		// must be removed.
		assertFalse(Files.exists(gone));
		assertFalse(Files.exists(chunkDir.resolve("8.blkinfo")));
		assertEquals(List.of(), Rows(conn, "select * from shard1.block_seek_pos where cfid=8"));
		assertEquals(List.of(), Rows(conn, "select * from shard1.chunk_stat_info where chunk_file_id=8"));
		assertEquals(List.of(), Rows(conn, "select * from shard1.sg_chunk_file_master where chunk_file_id=8"));
	}

	@Test
	void ChunkLargerThanOneReadWindowIsVacuumed() throws Exception
	{
		// 100 blocks of 200 KiB each make about 19.5 MiB, with only block 11 (index 10) deleted.
		int[] sizes = new int[100];
		boolean[] deleted = new boolean[100];
		java.util.Arrays.fill(sizes, 200 * 1024);
		deleted[10] = true;
		Path chunk = chunkDir.resolve("9.sgcf");
		SeedChunk(conn, 9, chunk, sizes, deleted);

		StartVacuumProcess.main(new String[] {"2", "false"});

		AssertCompacted(9, chunk, sizes, deleted);
	}

	// A rotated repository whose current volume holds no full backup: its interrupted chunk is still vacuumed
	@Test
	void RotatedVolumeWithoutFullBackupsVacuumsInterruptedChunk() throws Exception
	{
		// The database is cleared again because SetUp's repository rows are replaced by a layout
		// under a sgstorage subdirectory.
		ClearPg(conn);
		repoRoot = repoRoot.resolve("sgstorage");
		chunkDir = repoRoot.resolve("client1/bkp1");
		SeedRepository(conn, repoRoot.toString(), 2);
		int[] sizes = {1000, 2000, 3000};
		boolean[] deleted = {false, true, false};
		Path chunk = chunkDir.resolve("7.sgcf");
		SeedChunk(conn, 7, chunk, sizes, deleted);
		// a rotated repository keeps chunk paths relative to its drive
		Sql(conn, "INSERT INTO sg_repository_path_details VALUES (2,'" + repoRoot + "')",
			"update shard1.sg_chunk_file_master set chunk_file_path='sgstorage/client1/bkp1/7.sgcf'",
			"update shard1.chunk_stat_info set status=3 where chunk_file_id=7");

		StartVacuumProcess.main(new String[] {"2", "false"});

		AssertCompacted(7, chunk, sizes, deleted);
	}

	@Test
	void VembuProSkipsRepositoryThatIsNeitherOwnStorageNorImmutable() throws Exception
	{
		Path chunk = chunkDir.resolve("7.sgcf");
		SeedChunk(conn, 7, chunk, new int[] {1000, 2000}, new boolean[] {true, false});
		byte[] before = Files.readAllBytes(chunk);

		// With "true" as the second argument the chunk must stay byte for byte the same, keep
		// status 0 and produce no report row.
		StartVacuumProcess.main(new String[] {"2", "true"});

		assertArrayEquals(before, Files.readAllBytes(chunk));
		assertEquals(List.of(List.of(0)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=7"));
		assertEquals(List.of(), Rows(conn, "select * from vacuum_report"));
	}

	@Test
	void StartVacForEachFileVacuumsOnlyTheGivenChunk() throws Exception
	{
		int[] sizes = {1000, 2000, 3000};
		boolean[] deleted = {true, false, false};
		Path chunk = chunkDir.resolve("7.sgcf");
		SeedChunk(conn, 7, chunk, sizes, deleted);
		Path other = chunkDir.resolve("8.sgcf");
		SeedChunk(conn, 8, other, new int[] {500, 600}, new boolean[] {true, false});
		byte[] otherBefore = Files.readAllBytes(other);

		// Only chunk 7 and its path are passed; the remaining arguments stand as written, and
		// chunk 8 must stay untouched.
		new StartVacuumProcess().StartVacForEachFile(2, 7, chunk.toString(), 10, "client1", "bkp1", 15, 0, "", 32010, "");

		AssertCompacted(7, chunk, sizes, deleted);
		assertArrayEquals(otherBefore, Files.readAllBytes(other));
	}
}
