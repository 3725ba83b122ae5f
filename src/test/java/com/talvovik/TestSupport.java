package com.talvovik;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageFacade;

// Test helpers: the configuration in the working directory, the product database and chunk files.
public class TestSupport
{
	public static final String PG_URL = "jdbc:postgresql://127.0.0.1:32010/sgdb";
	public static final int HEADER_SIZE = 100;
	public static final String GUID = "file-guid-0001";
	public static final String S3_ENDPOINT = "127.0.0.1:9090";
	public static final String AZURE_ACCOUNT = "devstoreaccount1";
	public static final String AZURE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	public static final String AZURE_ENDPOINT = "127.0.0.1:10000";
	public static final String GCS_ENDPOINT = "127.0.0.1:4443";

	// Writes conf/SGConfiguration.conf in the working directory from the shipped one
	public static void WriteConf(String... replacements) throws Exception
	{
		String conf = Files.readString(Paths.get("../../conf/SGConfiguration.conf"));
		for(int i = 0; i < replacements.length; i += 2)
		{
			conf = conf.replace(replacements[i], replacements[i + 1]);
		}
		Files.createDirectories(Paths.get("conf"));
		Files.writeString(Paths.get("conf/SGConfiguration.conf"), conf);
	}

	public static Connection Pg() throws Exception
	{
		return DriverManager.getConnection(PG_URL, "sguser", "sgpass");
	}

	public static void Sql(Connection conn, String... statements) throws Exception
	{
		try(Statement stmt = conn.createStatement())
		{
			for(String sql : statements)
			{
				stmt.execute(sql);
			}
		}
	}

	public static List<List<Object>> Rows(Connection conn, String query) throws Exception
	{
		List<List<Object>> rows = new ArrayList<>();
		try(Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query))
		{
			while(rs.next())
			{
				List<Object> row = new ArrayList<>();
				for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	// Empties every table of the PostgreSQL schema
	public static void ClearPg(Connection conn) throws Exception
	{
		Clear(conn, "public", "shard1");
	}

	// Empties every table of the given schemas (databases in MariaDB)
	public static void Clear(Connection conn, String... schemas) throws Exception
	{
		for(List<Object> row : Rows(conn, "select table_schema, table_name from information_schema.tables where table_schema in ('" + String.join("','", schemas) + "')"))
		{
			Sql(conn, "DELETE FROM " + row.get(0) + "." + row.get(1));
		}
	}

	// Repository 2 of backup bkp1 (group 10) of client1 (group 5), plugin 15, its shard schema shard1
	public static void SeedRepository(Connection conn, String repoRoot, int repoType) throws Exception
	{
		Sql(conn, "INSERT INTO sg_groups VALUES (5,'client1',1),(10,'bkp1',5)",
			"INSERT INTO sg_group_repository_details VALUES (10,2)",
			"INSERT INTO database_servers VALUES (1)",
			"INSERT INTO shard_datasource_config VALUES (1,'127.0.0.1','sguser','sgpass','DS1')",
			"INSERT INTO group_shard_databases (database_name,datasource_id,backup_name,client_name,sub_level_name) VALUES ('shard1',1,'bkp1','client1','')",
			"INSERT INTO backup_group_details (sg_group_id,backup_plugin_type,backup_type) VALUES (10,15,1)",
			"INSERT INTO sg_mongo_master VALUES ('sgserver_10',10,0,2,1)",
			"INSERT INTO sg_chunk_repository_details VALUES (2,'" + repoRoot + "'," + repoType + ",2,0,0,0)",
			"INSERT INTO repository_replication_details VALUES (2,0)",
			"INSERT INTO backup_level_dbtype VALUES ('bkp1','client1',1)");
	}

	// A chunk with its rows: blocks of the given data sizes, those flagged deleted get ISDEL=1
	public static long[] SeedChunk(Connection conn, int cfid, Path chunk, int[] blockSizes, boolean[] deleted) throws Exception
	{
		long[] offsets = SeedChunkFile(conn, cfid, chunk, blockSizes);
		for(int i = 0; i < blockSizes.length; i++)
		{
			Sql(conn, "INSERT INTO shard1.block_seek_pos VALUES (" + cfid + "," + (deleted[i] ? 1 : 0) + "," + offsets[i] + "," + offsets[i] + "," + (i + 1) + ",1)");
		}
		return offsets;
	}

	// The chunk file, an empty .blkinfo beside it, and the chunk's CHUNK_STAT_INFO and SG_CHUNK_FILE_MASTER rows
	public static long[] SeedChunkFile(Connection conn, int cfid, Path chunk, int[] blockSizes) throws Exception
	{
		long[] offsets = WriteChunk(chunk, cfid, blockSizes);
		Files.write(Paths.get(chunk.toString().replace(".sgcf", ".blkinfo")), new byte[0]);
		Sql(conn, "INSERT INTO shard1.chunk_stat_info (chunk_file_id,repository_id,status) VALUES (" + cfid + ",2,0)",
			"INSERT INTO shard1.sg_chunk_file_master VALUES (" + cfid + ",2,2,'" + chunk + "',2,0)");
		return offsets;
	}

	// Writes a .sgcf chunk (100-byte header, then the blocks) and returns each block's offset.
	// Block i's data bytes are all (byte)(i + 1).
	public static long[] WriteChunk(Path chunk, int cfid, int[] blockSizes) throws Exception
	{
		Files.createDirectories(chunk.getParent());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[HEADER_SIZE]);
		long[] offsets = new long[blockSizes.length];
		for(int i = 0; i < blockSizes.length; i++)
		{
			offsets[i] = out.size();
			byte[] data = new byte[blockSizes[i]];
			java.util.Arrays.fill(data, (byte)(i + 1));
			out.write(Block(cfid, offsets[i], i + 1, data));
		}
		Files.write(chunk, out.toByteArray());
		return offsets;
	}

	// One unique block with file acknowledgement 2 (no checksum fields)
	public static byte[] Block(int cfid, long seekPos, int blockIndex, byte[] data)
	{
		byte[] guid = GUID.getBytes(StandardCharsets.US_ASCII);
		int metaDataLen = 66 + guid.length;
		ByteBuffer buf = ByteBuffer.allocate(4 + metaDataLen + 4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(metaDataLen);
		buf.putInt(0).putInt(1).putInt(0).putInt(5).putInt(10).putInt(1); // isDup, full, incr, client, backup, version
		buf.putInt(guid.length).put(guid);
		buf.putInt(15).putInt(2).putInt(blockIndex).putInt(blockIndex); // plugin, filAckStatus, StartBlockIndex, indexID
		buf.putLong(data.length);                                        // block length (int64)
		buf.putInt(cfid).putDouble(seekPos);
		buf.putShort((short)1);                                          // isValid
		buf.putInt(data.length).put(data);
		return buf.array();
	}

	// Reads back the data byte and the recorded seek position of each block of a chunk
	public static List<long[]> ReadChunk(Path chunk) throws Exception
	{
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(chunk)).order(ByteOrder.LITTLE_ENDIAN);
		List<long[]> blocks = new ArrayList<>();
		int pos = HEADER_SIZE;
		while(pos < buf.limit())
		{
			int metaDataLen = buf.getInt(pos);
			int guidLen = buf.getInt(pos + 28);
			double seekPos = buf.getDouble(pos + 32 + guidLen + 28);
			int dataLen = buf.getInt(pos + 4 + metaDataLen);
			blocks.add(new long[] {pos, (long)seekPos, buf.get(pos + 8 + metaDataLen), dataLen});
			pos += 8 + metaDataLen + dataLen;
		}
		return blocks;
	}

	// A client of the S3 stand-in
	public static AmazonS3 S3()
	{
		return AmazonS3ClientBuilder.standard()
			.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://" + S3_ENDPOINT, "us-east-1"))
			.withPathStyleAccessEnabled(true)
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("accesskey", "secretkey"))).build();
	}

	// A container of the Azure Blob stand-in
	public static BlobContainerClient Azure(String container)
	{
		return new BlobServiceClientBuilder().endpoint("http://" + AZURE_ENDPOINT + "/" + AZURE_ACCOUNT)
			.credential(new StorageSharedKeyCredential(AZURE_ACCOUNT, AZURE_KEY)).buildClient().getBlobContainerClient(container);
	}

	// A client of the Google Cloud Storage stand-in
	public static Storage Gcs()
	{
		return StorageOptions.newBuilder().setHost("http://" + GCS_ENDPOINT).setProjectId("test-project")
			.setCredentials(NoCredentials.getInstance()).build().getService();
	}

	// A service-account key file whose token endpoint is the stand-in's
	public static Path GcsKeyFile(Path dir) throws Exception
	{
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String key = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(generator.generateKeyPair().getPrivate().getEncoded()).replace("\n", "\\n");
		return Files.writeString(dir.resolve("service-account.json"), "{\"type\":\"service_account\",\"project_id\":\"test-project\",\"private_key_id\":\"k1\","
			+ "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\n" + key + "\\n-----END PRIVATE KEY-----\\n\",\"client_email\":\"backup@test-project.iam.gserviceaccount.com\","
			+ "\"client_id\":\"1\",\"token_uri\":\"http://" + GCS_ENDPOINT + "/token\"}");
	}

	// CREDENTIAL_MANAGER row: Base64 user name, password as int32 LE plain length + cipher text
	public static void SeedCredentials(Connection conn, int credID, String accessKey, String secretKey, int storedLength) throws Exception
	{
		byte[] plain = secretKey.getBytes(StandardCharsets.ISO_8859_1);
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("ENCRYPTION_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] cipherText = cipher.doFinal(Arrays.copyOf(plain, (plain.length / 16 + 1) * 16));
		ByteBuffer stored = ByteBuffer.allocate(4 + cipherText.length).order(ByteOrder.LITTLE_ENDIAN);
		stored.putInt(storedLength).put(cipherText);
		try(java.sql.PreparedStatement stmt = conn.prepareStatement("INSERT INTO credential_manager VALUES (?,?,?)"))
		{
			stmt.setInt(1, credID);
			stmt.setString(2, Base64.getEncoder().encodeToString(accessKey.getBytes(StandardCharsets.UTF_8)));
			stmt.setBytes(3, stored.array());
			stmt.executeUpdate();
		}
	}

	// An object-storage repository (its global repository id is its own) and its bucket on the given endpoint, credentials 1, path style
	public static void SeedObjectRepository(Connection conn, int repoID, int repoType, String bucket, String endPoint) throws Exception
	{
		Sql(conn, "INSERT INTO sg_chunk_repository_details VALUES (" + repoID + ",'repo" + repoID + "'," + repoType + "," + repoID + ",0,0,0)",
			"INSERT INTO object_storage_repo_config (global_repo_id,unique_cred_id,bucket_name,end_point,region,use_ssl,endpoint_access_method) VALUES ("
				+ repoID + ",1,'" + bucket + "','" + endPoint + "','us-east-1',0,0)");
	}

	// Queues a file (uploadType 1) or folder (2) of backup group 10 in CLOUD_UPLOAD_FILE_MASTER
	public static void Queue(Connection conn, int globalRepoID, Path local, String key, int keepLocal, int uploadType, int status) throws Exception
	{
		Sql(conn, "INSERT INTO cloud_upload_file_master (storegrid_id,local_file_name,cloud_file_key,keep_local,upload_type,sg_group_id,global_repo_id,upload_status) VALUES ('SG-LOCAL','"
			+ local + "','" + key + "'," + keepLocal + "," + uploadType + ",10," + globalRepoID + "," + status + ")");
	}

	// Starts the cloud upload service as the host does: ObjectStorageUpload on a thread of its own
	public static ObjectStorageFacade StartUploadService()
	{
		ObjectStorageFacade facade = new ObjectStorageFacade();
		Thread host = new Thread(facade::ObjectStorageUpload);
		host.setDaemon(true);
		host.start();
		return facade;
	}

	// Waits (up to 7 minutes: the service polls every 5) until the query gives the expected rows
	public static void WaitFor(Connection conn, String query, Object expected) throws Exception
	{
		for(int i = 0; i < 420 && !Rows(conn, query).equals(expected); i++)
		{
			Thread.sleep(1000);
		}
		org.junit.jupiter.api.Assertions.assertEquals(expected, Rows(conn, query), query);
	}
}
