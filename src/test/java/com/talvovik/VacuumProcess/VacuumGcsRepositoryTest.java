package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;

public class VacuumGcsRepositoryTest extends VacuumObjectStorageTest
{
	Storage gcs = Gcs();

	int RepoType() { return 15; }
	String Bucket() { return "vacuum-gcs"; }
	String EndPoint() { return GCS_ENDPOINT; }
	void CreateBucket() { }
	void Put(String key, Path file) throws Exception { gcs.create(BlobInfo.newBuilder(Bucket(), key).build(), Files.readAllBytes(file)); }
	void Get(String key, Path file) throws Exception { Files.write(file, gcs.readAllBytes(BlobId.of(Bucket(), key))); }
	boolean Exists(String key) { return gcs.get(BlobId.of(Bucket(), key)) != null; }

	void SeedCloudCredentials() throws Exception
	{
		SeedCredentials(conn, 1, GcsKeyFile(cacheRoot).toString(), "unused", 6);
	}
}
