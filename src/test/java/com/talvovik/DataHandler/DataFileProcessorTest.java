/*
 * Tests DataFileProcessor on chunk files written by the test itself: HEADER_SIZE zero bytes
 * followed by little-endian records, each an int metadata length, the metadata, and an int data
 * length with its data. The first test reads two unique records and a duplicate, rewrites them to
 * a new file and a flat file, and checks the new seek positions and flat-file lines. It then
 * applies the flat file to a seeded shard table through MySQLWrapper. The second test checks that
 * a disk name in one record does not carry into the next record's rewrite.
 */
package com.talvovik.DataHandler;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;

public class DataFileProcessorTest
{
	// A duplicate record: it points at the block in chunk sChunkFID and carries no data
	static byte[] DupBlock(int sChunkFID, double srcSeekPos)
	{
		byte[] guid = GUID.getBytes(StandardCharsets.US_ASCII);
		// Six ints (24), the GUID length int (4), 16, 8, and the chunk int with the seek double
		// (12) make 64 bytes plus the GUID. The buffer adds the leading length and a trailing data
		// length of 0, so a record is 72 bytes plus the GUID.
		int metaDataLen = 64 + guid.length;
		ByteBuffer buf = ByteBuffer.allocate(4 + metaDataLen + 4).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(metaDataLen);
		buf.putInt(1).putInt(1).putInt(0).putInt(5).putInt(10).putInt(1);
		buf.putInt(guid.length).put(guid);
		buf.putInt(15).putInt(2).putInt(9).putInt(9);
		buf.putLong(0);
		buf.putInt(sChunkFID).putDouble(srcSeekPos);
		buf.putInt(0);
		return buf.array();
	}

	// A unique record of file acknowledgement 1 with no data: file checksum "c3c3c3", a block
	// checksum and, when given, a disk name (shared-disk details)
	static byte[] ChecksumRecord(long seekPos, int blockID, String diskName)
	{
		byte[] guid = GUID.getBytes(StandardCharsets.US_ASCII);
		byte[] disk = diskName.getBytes(StandardCharsets.US_ASCII);
		// Without a disk name the metadata is 24 + 4 + 16 + 8 + 12, plus the 6-byte checksum
		// string with its length (10), three ints (12), a short (2) and the 16-byte checksum with
		// its length (20), which totals 108 plus the GUID. A disk name adds its length int and
		// bytes, 10 more for "disk-1". No data length is written here.
		int metaDataLen = 108 + guid.length + (disk.length > 0 ? 4 + disk.length : 0);
		ByteBuffer buf = ByteBuffer.allocate(4 + metaDataLen).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(metaDataLen);
		buf.putInt(0).putInt(1).putInt(0).putInt(5).putInt(10).putInt(1);
		buf.putInt(guid.length).put(guid);
		buf.putInt(15).putInt(1).putInt(blockID).putInt(blockID);
		buf.putLong(0);
		buf.putInt(7).putDouble(seekPos);
		buf.putInt(6).put("c3c3c3".getBytes(StandardCharsets.US_ASCII));
		buf.putInt(0).putInt(0).putInt(blockID);                         // cryptoType, actBlockLen, blockID
		buf.putShort((short)1);
		buf.putInt(16).put(new byte[16]);                                // block checksum
		if(disk.length > 0)
		{
			buf.putInt(disk.length).put(disk);
		}
		return buf.array();
	}

	// The seek position recorded in each record of a file without header
	static List<Double> SeekPositions(Path file) throws Exception
	{
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		List<Double> positions = new ArrayList<>();
		for(int pos = 0; pos < buf.limit(); )
		{
			int metaDataLen = buf.getInt(pos);
			// Offsets from the record start: the GUID length is at 28 (after the length and six
			// ints), the GUID at 32, and the seek double 28 bytes after the GUID, past four ints,
			// a long and the chunk int.
			positions.add(buf.getDouble(pos + 32 + buf.getInt(pos + 28) + 28));
			// The next record starts 4 + metaDataLen bytes on, then past the 4-byte data length
			// and that many data bytes.
			pos += 8 + metaDataLen + buf.getInt(pos + 4 + metaDataLen);
		}
		return positions;
	}

	// A processor that has read the chunk and writes its rewrite to newFile
	static DataFileProcessor OpenForRewrite(Path chunk, Path newFile)
	{
		DataFileProcessor processor = new DataFileProcessor();
		processor.Initialize(15);
		processor.SetLoggerObject(SGLogger.GetLoggerObject("CloudOperations", ""));
		processor.OpenFileForRead(chunk.toFile());
		processor.ReadDataFromFile();
		processor.OpenFileForWrite(new File(newFile.toString()));
		return processor;
	}

	@Test
	void ReadsRewritesAndAppliesChunkMetadata() throws Exception
	{
		WriteConf();
		Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "dfp");
		Path chunk = dir.resolve("7.sgcf");
		byte[] unique1 = Block(7, 100, 1, new byte[1000]);
		byte[] dup = DupBlock(3, 5000);
		// unique2's recorded position counts from unique1's recorded 100, not from the file offset
		// after the header.
		long unique2Pos = 100 + unique1.length + dup.length;
		byte[] unique2 = Block(7, unique2Pos, 2, new byte[2000]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[HEADER_SIZE]);
		out.write(unique1);
		out.write(dup);
		out.write(unique2);
		Files.write(chunk, out.toByteArray());

		DataFileProcessor processor = OpenForRewrite(chunk, dir.resolve("7.new"));
		processor.OpenFlatFileForWrite();

		List<DataFileProcessor.backupMetaData> records = new ArrayList<>();
		double seekPos = HEADER_SIZE;
		for(int i = 0; i < 3; i++)
		{
			// blockSize covers the whole record with its data, so adding it reaches the next
			// record. The check after the loop shows the header plus the three sizes equals the
			// file length.
			assertTrue(processor.DeserializeMetaData(seekPos));
			DataFileProcessor.backupMetaData record = processor.FetchBackupMetaData();
			records.add(record);
			processor.SerializeAndCreateNewMetaData();
			processor.UpdateMetaDataToFlatFile(true);
			seekPos += record.blockSize;
		}
		processor.WriteBufferToFile();
		processor.WriteUpdatesToFlatFile();
		processor.Finalize();

		assertEquals(out.size(), (long)seekPos);
		assertEquals(0, records.get(0).isDup);
		assertEquals(7, records.get(0).chunkFID);
		assertEquals(100.0, records.get(0).seekPos);
		assertEquals(1000, records.get(0).blockLen);
		assertEquals(GUID, records.get(0).fGUID);
		assertEquals(1, records.get(1).isDup);
		assertEquals(3, records.get(1).sChunkFID);
		assertEquals(5000.0, records.get(1).srcSeekPos);
		assertEquals(9, records.get(1).blockID);
		assertEquals(0, records.get(2).isDup);
		assertEquals((double)unique2Pos, records.get(2).seekPos);
		assertEquals(2000, records.get(2).blockLen);

		// live blocks packed from offset 100; the duplicate takes the next free offset and no room
		double unique2New = 100 + unique1.length;
		assertEquals(List.of(100.0, unique2New, unique2New), SeekPositions(dir.resolve("7.new")));
		// One line per record in read order. The old and new seek positions sit in the fourth and
		// fifth columns, and the sixth matches isDup; the duplicate's line carries chunk 0 and its
		// source position 5000.
		assertEquals(List.of("1,SGDatabase,7,100.0,100.0,0,0", "1,SGDatabase,0,5000.0," + unique2New + ",1,0",
			"1,SGDatabase,7," + (double)unique2Pos + "," + unique2New + ",0,0"), Files.readAllLines(dir.resolve("7_flatfile.txt")));

		Connection conn = Pg();
		ClearPg(conn);
		SeedRepository(conn, dir.toString(), 1);
		// Rows at the old positions 100 and unique2Pos, which ProcessFlatFile is expected to move;
		// the duplicate has no row, and none is added.
		Sql(conn, "INSERT INTO shard1.block_seek_pos VALUES (7,0,100,100,1,1),(7,0," + unique2Pos + "," + unique2Pos + ",2,1)");
		MySQLWrapper.DBPort = 32010;
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetRepoID(2);
		mySQL.SetLoggerObject(SGLogger.GetLoggerObject("CloudOperations", ""));
		mySQL.Initialize("", -1);
		mySQL.CreateShardDBConnection(true);
		processor.ProcessFlatFile(mySQL);
		mySQL.Finalize();

		// Only the unique blocks move: sbid 2 goes from unique2Pos to unique2New in both position
		// columns, and sbid 1 stays at 100.
		assertEquals(List.of(List.of(1, 100.0, 100.0), List.of(2, unique2New, unique2New)),
			Rows(conn, "select sbid, spos, sspos from shard1.block_seek_pos order by sbid"));
		conn.close();
	}

	@Test
	void RecordAfterOneWithDiskNameIsRewrittenWithoutIt() throws Exception
	{
		WriteConf();
		Path dir = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "dfp");
		Path chunk = dir.resolve("7.sgcf");
		// each record is followed by its data length 0; the rewrite keeps the metadata only
		byte[] withDisk = ChecksumRecord(HEADER_SIZE, 1, "disk-1");
		// Its seek position is its offset in the input: the header, the first record, and that
		// record's 4-byte data length.
		byte[] withoutDisk = ChecksumRecord(HEADER_SIZE + withDisk.length + 4, 2, "");
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		in.write(new byte[HEADER_SIZE]);
		for(byte[] record : List.of(withDisk, withoutDisk))
		{
			in.write(record);
			in.write(new byte[4]);
			expected.write(record);
		}
		Files.write(chunk, in.toByteArray());

		DataFileProcessor processor = OpenForRewrite(chunk, dir.resolve("7.new"));
		double seekPos = HEADER_SIZE;
		for(int i = 0; i < 2; i++)
		{
			assertTrue(processor.DeserializeMetaData(seekPos));
			DataFileProcessor.backupMetaData record = processor.FetchBackupMetaData();
			assertEquals("c3c3c3", record.chkSm);
			assertEquals(i + 1, record.blockID);
			record.newValid = 1;
			processor.SerializeAndCreateNewMetaData();
			seekPos += record.blockSize;
		}
		processor.WriteBufferToFile();
		processor.Finalize();

		// The check is byte-for-byte, so any disk name left over from the first record would
		// lengthen the second record and fail it.
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(dir.resolve("7.new")));
	}
}
