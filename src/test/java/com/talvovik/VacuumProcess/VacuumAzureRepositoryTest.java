package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;

import java.nio.file.Path;

import com.azure.storage.blob.BlobContainerClient;

public class VacuumAzureRepositoryTest extends VacuumObjectStorageTest
{
	BlobContainerClient container = Azure("vacuum-azure");

	int RepoType() { return 13; }
	String Bucket() { return "vacuum-azure"; }
	String EndPoint() { return AZURE_ENDPOINT; }
	void SeedCloudCredentials() throws Exception { SeedCredentials(conn, 1, AZURE_ACCOUNT, AZURE_KEY, AZURE_KEY.length()); }
	void CreateBucket() { container.createIfNotExists(); }
	void Put(String key, Path file) { container.getBlobClient(key).uploadFromFile(file.toString(), true); }
	void Get(String key, Path file) { container.getBlobClient(key).downloadToFile(file.toString(), true); }
	boolean Exists(String key) { return container.getBlobClient(key).exists(); }
}
