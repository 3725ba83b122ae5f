package com.talvovik.VacuumProcess;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.AmazonS3;

public class CompareFullBackupsTest
{
	static final String BUCKET = "compare-full-backups";

	@Test
	void MainLogsMatchingAndMissingFullBackups() throws Exception
	{
		WriteConf("ClusterName=\"\"", "ClusterName=\"SG-CLUSTER\"");
		Connection conn = Pg();
		ClearPg(conn);
		SeedRepository(conn, "/data/repo2", 12);
		SeedCredentials(conn, 1, "accesskey", "secretkey", 9);
		Sql(conn, "INSERT INTO sg_groups VALUES (11,'bkp2',5)",
			"INSERT INTO sg_group_repository_details VALUES (11,3)",
			"INSERT INTO group_shard_databases (database_name,datasource_id,backup_name,client_name,sub_level_name) VALUES ('shard1',1,'bkp2','client1','')",
			"INSERT INTO sg_chunk_repository_details VALUES (3,'/data/repo3',12,3,0,0,0)",
			"INSERT INTO sg_repository_path_details VALUES (2,'/data/repo2'),(3,'/data/repo3')",
			"INSERT INTO object_storage_repo_config (global_repo_id,unique_cred_id,bucket_name,end_point,region,use_ssl,endpoint_access_method) VALUES (2,1,'"
				+ BUCKET + "','" + S3_ENDPOINT + "','us-east-1',0,0),(3,1,'" + BUCKET + "','" + S3_ENDPOINT + "','us-east-1',0,0)",
			"INSERT INTO shard1.full_backup_details VALUES (1,'client1','bkp1','FB_1'),(2,'client1','bkp1','FB_2'),(3,'client1','bkp2','FB_1'),(4,'client1','bkp2','FB_2')");
		AmazonS3 s3 = S3();
		if(!s3.doesBucketExistV2(BUCKET))
		{
			s3.createBucket(BUCKET);
		}
		s3.putObject(BUCKET, "SG-CLUSTER/repo2/client1/bkp1/FB_1/1.sgcf", "x");
		s3.putObject(BUCKET, "SG-CLUSTER/repo2/client1/bkp1/FB_2/2.sgcf", "x");
		s3.putObject(BUCKET, "SG-CLUSTER/repo3/client1/bkp2/FB_1/3.sgcf", "x");
		Path log = Paths.get("log/S3DBcompare.log");
		long logStart = Files.exists(log) ? Files.size(log) : 0;

		StartVacuumProcess.main(new String[] {"CompareFullBackupDbAndS3"});

		String logged = Files.readString(log).substring((int)logStart);
		assertTrue(logged.contains("MATCH::RepoID::2::backup::bkp1::full backup::FB_1::present in DB and ObjectStorage"), logged);
		assertTrue(logged.contains("MATCH::RepoID::2::backup::bkp1::full backup::FB_2::present in DB and ObjectStorage"), logged);
		assertTrue(logged.contains("MATCH::RepoID::3::backup::bkp2::full backup::FB_1::present in DB and ObjectStorage"), logged);
		assertTrue(logged.contains("MISMATCH::RepoID::3::backup::bkp2::full backup::FB_2::present in DB but missing in ObjectStorage"), logged);
		assertFalse(logged.contains("MISMATCH::RepoID::2"), logged);
		conn.close();
	}
}
