/*
 * Tests S3Api's calls beyond upload and download against an S3-compatible endpoint, with S3
 * Control, IAM and B2 services at local addresses. Before each test, SetUp creates the two buckets
 * if they are missing, copies the policy files into conf and sets the IAM endpoint property.
 * Because buckets are only created when absent, objects written by earlier tests or runs stay in
 * them. Api builds a ready S3Api for one bucket, and RetainUntil reads retention back through the
 * plain SDK client so results don't depend on S3Api. Each call gets the shared one-element
 * errDetails array, and the called method may fill its element.
 */
package com.talvovik.JavaS3Api;

import static com.talvovik.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.GetObjectRetentionRequest;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.SetObjectLockConfigurationRequest;
import com.backblaze.b2.client.B2StorageClient;
import com.backblaze.b2.client.B2ClientConfig;
import com.backblaze.b2.client.structures.B2LifecycleRule;
import com.backblaze.b2.client.webApiHttpClient.B2StorageHttpClientBuilder;
import com.backblaze.b2.client.webApiHttpClient.HttpClientFactoryImpl;
import com.talvovik.ObjectStorageApiForV2.ObjectStorageApiForV2;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.NoSuchEntityException;

// S3Api's calls beyond upload and download, against the S3, S3 Control, IAM and B2 stand-ins
public class S3ApiTest
{
	/**
	 * Created with object lock, so retention and immutability calls can act on it.
	 */
	static final String LOCKED = "s3api-locked";
	/**
	 * Created without object lock, as the negative case for immutability.
	 */
	static final String PLAIN = "s3api-plain";
	/**
	 * Plain SDK client used to seed objects and read results independently of the code under test.
	 */
	AmazonS3 s3 = S3();
	/**
	 * One-element array so a called method can fill element 0; the missing-bucket test reads
	 * errorCode from it afterwards.
	 */
	ErrorDetails[] errDetails = {new ErrorDetails()};

	@BeforeEach
	void SetUp() throws Exception
	{
		// Called with pairs of strings: each empty S3ControlEndPoint or B2ApiUrl entry is followed
		// by the same entry set to a local address, on ports 9096 and 9097.
		WriteConf("S3ControlEndPoint=\"\"", "S3ControlEndPoint=\"http://127.0.0.1:9096\"", "B2ApiUrl=\"\"", "B2ApiUrl=\"http://127.0.0.1:9097\"");
		// Creating buckets only when missing lets SetUp run before every test without failing on a
		// bucket that already exists.
		if(!s3.doesBucketExistV2(LOCKED))
		{
			// Created with object lock enabled; the next call sets the bucket's lock configuration
			// to Enabled without any default retention rule.
			s3.createBucket(new CreateBucketRequest(LOCKED).withObjectLockEnabledForBucket(true));
			s3.setObjectLockConfiguration(new SetObjectLockConfigurationRequest().withBucketName(LOCKED)
				.withObjectLockConfiguration(new ObjectLockConfiguration().withObjectLockEnabled("Enabled")));
		}
		if(!s3.doesBucketExistV2(PLAIN))
		{
			s3.createBucket(PLAIN);
		}
		// as the wrapper does before it makes a storage object: no web proxy
		new ObjectStorageWrapper().SetWebProxyDetails(false, 0, "", 0, 0, "", "");
		// Policy files are copied from ../../conf relative to the working directory, replacing
		// existing copies, before each test.
		for(String policy : new String[] {"TrustPolicy.json", "UserPolicy.json", "RepoLevelUserPolicy.json"})
		{
			Files.copy(Paths.get("../../conf/" + policy), Paths.get("conf/" + policy), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// The AWS SDK v2 reads this property as the IAM endpoint, so the IamClient in the
		// validation test reaches the local port without an explicit endpoint override.
		System.setProperty("aws.endpointUrlIam", "http://127.0.0.1:9095");
	}

	/**
	 * The first argument and the last four constructor arguments are passed as they stand.
	 * SetEndPointAccessMethod is called before InitializeUpload, and the object is only returned
	 * after both.
	 */
	S3Api Api(String bucket, String endPoint)
	{
		S3Api api = new S3Api(2, "accesskey", "secretkey", bucket, endPoint, "us-east-1", false, false, 0, 12);
		api.SetEndPointAccessMethod(0);
		api.InitializeUpload();
		return api;
	}

	/**
	 * Reads the retain-until date through the SDK client, so retention written by S3Api is checked
	 * with a separate client.
	 */
	Date RetainUntil(String bucket, String key)
	{
		return s3.getObjectRetention(new GetObjectRetentionRequest().withBucketName(bucket).withKey(key)).getRetention().getRetainUntilDate();
	}

	@Test
	void ImmutabilityIsDetectedAndValidatedOnlyOnObjectLockBuckets()
	{
		// The immutability check on an object-lock bucket must succeed and must not leave its test
		// upload behind.
		assertTrue(Api(LOCKED, "http://" + S3_ENDPOINT).IsImmutabilityEnabled(errDetails));
		// the validation's test object is removed again
		assertFalse(s3.doesObjectExist(LOCKED, "TestUpload/UploadedFile.txt"));

		// The same check on a bucket without object lock must report false.
		assertFalse(Api(PLAIN, "http://" + S3_ENDPOINT).IsImmutabilityEnabled(errDetails));
	}

	// For an Amazon S3 repository the check also makes a role and a policy, and removes them again
	@Test
	void AmazonS3ValidationRemovesItsRoleAndPolicy()
	{
		// Taken before validation so the loop below covers every second in which the check could
		// have named its role and policy.
		long start = Instant.now().getEpochSecond();
		assertTrue(new ValidatorClass("accesskey", "secretkey", LOCKED, "us-east-1", "http://" + S3_ENDPOINT, 11).PerformValidationOperations(errDetails));

		IamClient iam = IamClient.builder().region(Region.AWS_GLOBAL)
			.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("accesskey", "secretkey"))).build();
		// The test expects names ending in an epoch second within the run. If start is 1000 and
		// the run ends at 1002, TestPolicy_1000 to _1002 and TestRole_1000 to _1002 are each
		// deleted, and all six deletes must fail with NoSuchEntityException.
		for(long second = start; second <= Instant.now().getEpochSecond(); second++)
		{
			String suffix = String.valueOf(second);
			assertThrows(NoSuchEntityException.class, () -> iam.deletePolicy(r -> r.policyArn("arn:aws:iam::123456789012:policy/TestPolicy_" + suffix)));
			assertThrows(NoSuchEntityException.class, () -> iam.deleteRole(r -> r.roleName("TestRole_" + suffix)));
		}
	}

	@Test
	void RetentionOfOneObjectAndOfAPrefix()
	{
		S3Api api = Api(LOCKED, "http://" + S3_ENDPOINT);
		s3.putObject(LOCKED, "retain/one.sgcf", "1");
		s3.putObject(LOCKED, "prefix/a.sgcf", "a");
		s3.putObject(LOCKED, "prefix/sub/b.sgcf", "b");
		// One hour ahead; the prefix update uses 60 seconds more so each assertion can tell which
		// call set a date.
		long expiration = Instant.now().getEpochSecond() + 3600;

		// The lock mode is set before any retention update, with the value as it stands.
		api.SetObjectLockMode(0);
		assertTrue(api.UpdateRetentionSettings("retain/one.sgcf", expiration, errDetails));
		// The prefix call must also reach the nested key prefix/sub/b.sgcf, as the last assertion
		// checks.
		assertTrue(api.UpdateRetentionPolicyForObjectsInPrefix("prefix/", expiration + 60, errDetails));

		// Compared as epoch seconds, so any sub-second part of the stored date is ignored.
		assertEquals(expiration, RetainUntil(LOCKED, "retain/one.sgcf").toInstant().getEpochSecond());
		assertEquals(expiration + 60, RetainUntil(LOCKED, "prefix/a.sgcf").toInstant().getEpochSecond());
		assertEquals(expiration + 60, RetainUntil(LOCKED, "prefix/sub/b.sgcf").toInstant().getEpochSecond());
	}

	@Test
	void CopiesSubFoldersAndLifecycleOfOlderVersions()
	{
		S3Api api = Api(PLAIN, "http://" + S3_ENDPOINT);
		s3.putObject(PLAIN, "copy/src.sgcf", "content");
		s3.putObject(PLAIN, "tree/FB_1/x.sgcf", "x");
		s3.putObject(PLAIN, "tree/FB_2/y.sgcf", "y");

		// CopyFile copies within PLAIN, while CopyObject copies across buckets into the
		// object-lock bucket with its flag false.
		assertTrue(api.CopyFile("copy/src.sgcf", "copy/dst.sgcf", errDetails));
		assertTrue(api.CopyObject(PLAIN, "copy/src.sgcf", LOCKED, "copied/src.sgcf", false, errDetails));
		assertEquals("content", s3.getObjectAsString(PLAIN, "copy/dst.sgcf"));
		assertEquals("content", s3.getObjectAsString(LOCKED, "copied/src.sgcf"));

		// Only the names directly under tree/ come back, without the prefix or a trailing slash,
		// in the order FB_1, FB_2.
		assertArrayEquals(new String[] {"FB_1", "FB_2"}, api.GetSubDirs("tree/", errDetails));

		assertTrue(api.SpecifyLifeCycleConfigurationToExpireOlderVersion("tree/", errDetails));
		// Only the first rule of PLAIN's lifecycle configuration is checked, for one-day
		// noncurrent expiry and an id that begins with the prefix and an underscore.
		BucketLifecycleConfiguration.Rule rule = s3.getBucketLifecycleConfiguration(PLAIN).getRules().get(0);
		assertEquals(1, rule.getNoncurrentVersionExpirationInDays());
		assertTrue(rule.getId().startsWith("tree/_"), rule.getId());
	}

	@Test
	void ObjectStorageApiForV2ListsSubFolders()
	{
		s3.putObject(PLAIN, "v2/client1/a.sgcf", "a");
		s3.putObject(PLAIN, "v2/client2/b.sgcf", "b");
		// A separate API class; its one-argument GetSubDirs takes no errDetails.
		ObjectStorageApiForV2 v2 = new ObjectStorageApiForV2(2, "accesskey", "secretkey", PLAIN, "http://" + S3_ENDPOINT, "us-east-1");

		assertArrayEquals(new String[] {"client1", "client2"}, v2.GetSubDirs("v2/"));

		// a bucket that does not exist: no sub folders, and the S3 error, mapped by its message, in errDetails
		ObjectStorageApiForV2 missing = new ObjectStorageApiForV2(2, "accesskey", "secretkey", "no-such-bucket", "http://" + S3_ENDPOINT, "us-east-1");
		// A missing bucket gives an empty array rather than an exception, and errDetails then
		// holds the generic error code.
		assertArrayEquals(new String[0], missing.GetSubDirs("v2/", errDetails));
		assertEquals(ErrorCodes.GENERIC_ERROR_CODE.geterrorCode(), errDetails[0].errorCode);
	}

	@Test
	void BackblazeLifecycleRuleIsSetThroughTheB2Api() throws Exception
	{
		// Built directly rather than through Api, so SetEndPointAccessMethod and InitializeUpload
		// are not called. The lifecycle rule is then read back from the B2 service on the local
		// port.
		S3Api b2 = new S3Api(2, "b2account", "b2key", "b2-lifecycle", "s3.us-west-004.backblaze.invalid", "us-west-004", false, false, 0, 12);

		assertTrue(b2.SpecifyLifeCycleConfigurationToExpireOlderVersion("backups/", errDetails));

		// An independent B2 client on the same local master URL; insecure HTTP has to be allowed
		// because that URL is plain http.
		B2StorageClient client = B2StorageHttpClientBuilder.builder(B2ClientConfig.builder("b2account", "b2key", "test").setMasterUrl("http://127.0.0.1:9097").build())
			.setHttpClientFactory(HttpClientFactoryImpl.builder().setSupportInsecureHttp(true).build()).build();
		List<B2LifecycleRule> rules = client.getBucketOrNullByName("b2-lifecycle").getLifecycleRules();
		assertEquals(1, rules.size());
		assertEquals("backups/", rules.get(0).getFileNamePrefix());
		// One day from hiding to deleting matches the one-day noncurrent expiry that the S3 path
		// sets.
		assertEquals(Integer.valueOf(1), rules.get(0).getDaysFromHidingToDeleting());
	}

	@Test
	void BatchOperationIsCreatedAndFollowedToItsEnd() throws Exception
	{
		S3Api api = Api(LOCKED, "http://" + S3_ENDPOINT);
		s3.putObject(LOCKED, "batch/kept.sgcf", "k");
		// Manifest lines are bucket,key pairs: one key exists and one does not, so the job has
		// exactly one failure.
		s3.putObject(LOCKED, "batch/manifest.csv", LOCKED + ",batch/kept.sgcf\n" + LOCKED + ",batch/missing.sgcf\n");
		// The local batch directory is where the report path batch/report.csv is checked at the
		// end.
		Files.createDirectories(Paths.get("batch"));
		long expiration = Instant.now().getEpochSecond() + 7200;
		// Account id and role ARN are set before the job is created.
		api.SetAccountDetails("123456789012", "arn:aws:iam::123456789012:role/batch");
		api.SetObjectLockMode(1);

		// A non-empty job id is required before the job can be monitored.
		String jobID = api.CreateBatchOperation("batch/manifest.csv", "batch/report.csv", expiration, errDetails);
		assertFalse(jobID.isEmpty());
		// Returns the keys that failed in the job; the missing manifest entry is expected here.
		String[] failed = api.MonitorBatchOperation(jobID, "batch/report.csv", errDetails);

		assertArrayEquals(new String[] {"batch/missing.sgcf"}, failed);
		assertEquals(expiration, RetainUntil(LOCKED, "batch/kept.sgcf").toInstant().getEpochSecond());
		// No objects may remain under batch/job- in the bucket, and the local report file must be
		// gone.
		assertEquals(List.of(), s3.listObjects(LOCKED, "batch/job-").getObjectSummaries());
		assertFalse(Files.exists(Paths.get("batch/report.csv")));
	}

	@Test
	void RoleAndUserAreCreatedWithPoliciesFromTheConfFiles() throws Exception
	{
		Connection conn = Pg();
		ClearPg(conn);
		// The repository row for global_repo_id 2 and the object-lock bucket receives the account
		// id and role ARN written by the role call.
		Sql(conn, "INSERT INTO object_storage_repo_config (global_repo_id,unique_cred_id,bucket_name) VALUES (2,1,'" + LOCKED + "')");
		S3Api api = Api(LOCKED, "http://" + S3_ENDPOINT);
		// A nanosecond suffix keeps role, policy and user names distinct between runs against the
		// same IAM endpoint.
		String suffix = String.valueOf(System.nanoTime());

		assertTrue(api.CreateRoleAndAttachPolicy("BatchRole" + suffix, "BatchPolicy" + suffix, errDetails));
		// Both values are stored Base64-encoded, so the expected row encodes the account id and
		// the full role ARN.
		assertEquals(List.of(List.of(Base64.getEncoder().encodeToString("123456789012".getBytes()),
				Base64.getEncoder().encodeToString(("arn:aws:iam::123456789012:role/BatchRole" + suffix).getBytes()))),
			Rows(conn, "select s3_account_id, iam_arn_role from object_storage_repo_config"));

		String reply = api.CreateUserAndAttachPolicy("RepoUser" + suffix, "SG/repo/client1", "SG/immutable/client1", "immutable-bucket", errDetails);
		// The reply must carry a quoted, non-empty AccessKey followed by a SecretKey; the reply is
		// shown if the match fails.
		java.util.regex.Matcher keys = java.util.regex.Pattern.compile("AccessKey=\"([^\"]+)\" SecretKey=\"([^\"]+)\"").matcher(reply);
		assertTrue(keys.find(), reply);
		conn.close();
	}
}
