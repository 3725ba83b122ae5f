package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.talvovik.BDRMongoDB.MongoDBTest;

// MySQL + MongoDB mode (UseODBC="1"): tables in MariaDB, block metadata in the MongoDB stand-in
public class VacuumMySQLMongoTest
{
	Connection conn;
	MongoClient mongo;

	@BeforeEach
	void SetUp() throws Exception
	{
		WriteConf("UseODBC=\"2\"", "UseODBC=\"1\"");
		conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/sgdb", "sguser", "sgpass");
		Clear(conn, "sgdb", "shard1");
		mongo = new MongoClient("127.0.0.1");
	}

	@AfterEach
	void TearDown() throws Exception
	{
		conn.close();
		mongo.close();
	}

	@Test
	void VacuumCompactsChunkAndUpdatesItsBlockDocuments() throws Exception
	{
		AssertVacuumCompactsChunk();
	}

	// a host-level backup (plugin 0, backup type 0) keeps its block documents in MongoDB too
	@Test
	void HostLevelBackupIsVacuumed() throws Exception
	{
		AssertVacuumCompactsChunk("UPDATE backup_group_details SET backup_plugin_type=0, backup_type=0");
	}

	// Vacuums repository 2 after the seeding and the given statements: chunk 7 compacted, chunk 8 removed
	void AssertVacuumCompactsChunk(String... settings) throws Exception
	{
		Path repoRoot = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "repo");
		Path chunkDir = repoRoot.resolve("client1/bkp1");
		SeedRepository(conn, repoRoot.toString(), 1);
		Sql(conn, settings);
		Sql(conn, "INSERT INTO mongo_servers VALUES (1,'127.0.0.1')");
		DBCollection blocks = mongo.getDB("sgserver_10").getCollection("block_seek_pos");
		blocks.remove(new BasicDBObject());
		Path chunk = chunkDir.resolve("7.sgcf");
		long[] offsets = SeedChunkFile(conn, 7, chunk, new int[] {1000, 2000, 3000});
		for(int i = 0; i < offsets.length; i++)
		{
			blocks.insert(new BasicDBObject("cFID", 7).append("isDel", i == 1 ? 1 : 0).append("sPos", (double)offsets[i])
				.append("sSpos", (double)offsets[i]).append("sBID", i + 1));
		}
		Path gone = chunkDir.resolve("8.sgcf");
		long[] goneOffsets = SeedChunkFile(conn, 8, gone, new int[] {500});
		blocks.insert(new BasicDBObject("cFID", 8).append("isDel", 1).append("sPos", (double)goneOffsets[0]).append("sSpos", (double)goneOffsets[0]).append("sBID", 4));

		StartVacuumProcess.main(new String[] {"2", "false"});

		// the live blocks 1 and 3 in the new file, and their documents at their new offsets
		List<String> expected = new ArrayList<>();
		for(long[] block : ReadChunk(chunk))
		{
			expected.add(block[2] + ":0:" + block[0] + ":" + block[0]);
		}
		expected.sort(null);
		assertEquals(2, expected.size());
		assertEquals(HEADER_SIZE + 2 * (8 + 66 + GUID.length()) + 4000, Files.size(chunk));
		List<String> documents = new ArrayList<>();
		for(DBObject doc : blocks.find(new BasicDBObject("cFID", 7)).sort(new BasicDBObject("sBID", 1)))
		{
			documents.add(doc.get("sBID") + ":" + doc.get("isDel") + ":" + ((Number)doc.get("sPos")).longValue() + ":" + ((Number)doc.get("sSpos")).longValue());
		}
		assertEquals(expected, documents);
		assertTrue(documents.get(0).startsWith("1:") && documents.get(1).startsWith("3:"), documents.toString());
		assertEquals(List.of(List.of(6)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=7"));

		assertFalse(Files.exists(gone));
		assertEquals(0, blocks.count(new BasicDBObject("cFID", 8)));
		assertEquals(List.of(), Rows(conn, "select * from shard1.sg_chunk_file_master where chunk_file_id=8"));
	}

	// a backup directory map chunk: the deleted record goes, the live ones move up and their documents follow
	@Test
	void BackupDirectoryMapChunkIsVacuumed() throws Exception
	{
		Path repoRoot = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "repo");
		SeedRepository(conn, repoRoot.toString(), 1);
		Sql(conn, "INSERT INTO mongo_servers VALUES (1,'127.0.0.1')");
		mongo.getDB("sgserver_10").getCollection("block_seek_pos").remove(new BasicDBObject());
		DBCollection records = mongo.getDB("sgserver_10").getCollection("backup_directories_chunk_details");
		records.remove(new BasicDBObject());
		Path chunk = repoRoot.resolve("client1/bkp1/9.bdm");
		Files.createDirectories(chunk.getParent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[HEADER_SIZE]);
		for(int i = 0; i < 3; i++)
		{
			records.insert(new BasicDBObject("cFID", 9).append("isDel", i == 1 ? 1 : 0).append("sPos", (double)out.size()));
			out.write(DirectoryRecord(9, out.size(), "dir" + i));
		}
		Files.write(chunk, out.toByteArray());
		Sql(conn, "INSERT INTO shard1.chunk_stat_info (chunk_file_id,repository_id,status) VALUES (9,2,0)",
			"INSERT INTO shard1.sg_chunk_file_master VALUES (9,2,2,'" + chunk + "',2,0)");

		StartVacuumProcess.main(new String[] {"2", "false"});

		int recordSize = DirectoryRecord(9, 0, "dir0").length;
		assertEquals(HEADER_SIZE + 2 * recordSize, Files.size(chunk));
		List<Object> offsets = new ArrayList<>();
		for(DBObject doc : records.find(new BasicDBObject("cFID", 9).append("isDel", new BasicDBObject("$ne", 1))).sort(new BasicDBObject("sPos", 1)))
		{
			offsets.add(((Number)doc.get("sPos")).intValue());
		}
		assertEquals(List.of(HEADER_SIZE, HEADER_SIZE + recordSize), offsets);
		assertEquals(List.of(List.of(6)), Rows(conn, "select status from shard1.chunk_stat_info where chunk_file_id=9"));
	}

	// One record of a backup directory map chunk
	static byte[] DirectoryRecord(int cfid, long seekPos, String dirName)
	{
		byte[] name = dirName.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer buf = ByteBuffer.allocate(57 + name.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(53 + name.length).putInt(5).putInt(10).putInt(1);   // metaDataLen, client, backup, full backup
		buf.putInt(name.length).put(name).putInt(1).put((byte)0);       // directory name, ID, deleted flag
		buf.putInt(0).putInt(0).putInt(0).putDouble(seekPos);          // delete version, statistics length, delete flag
		buf.putInt(cfid).putInt(0).putInt(15);                         // chunk, client device, plugin
		return buf.array();
	}

	@Test
	void MongoDBTestPrintsTheFirstBlockDocument() throws Exception
	{
		DBCollection blocks = mongo.getDB("sgserver_2").getCollection("block_seek_pos");
		blocks.remove(new BasicDBObject());
		blocks.insert(new BasicDBObject("cFID", 42).append("isDel", 0).append("sPos", 100.0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			MongoDBTest.main(new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("\"cFID\" : 42"), out.toString());
	}
}
