/*
 * Creates and removes IAM identities for a storage bucket through the AWS SDK IamClient: users,
 * roles (from a trust-policy file), managed policies (from JSON template files with placeholders
 * filled in), access keys, and the attachments between them. SetCredentials must run first,
 * because it builds the client every other IAM call uses and then runs GetUser to fill the user
 * name, user ARN and account ID. The create methods store the names and ARNs they get back in
 * fields that later steps read, such as the role ARN and account ID put into the batch policy
 * template, and the policy ARN and role name used by DeleteRoleAndPolicy. The IAM operations
 * report failure through their return value and put an ErrorDetails into the caller's one-element
 * array. That ErrorDetails is mapped by ProcessException from the exception type and the service
 * error code or message.
 */
package com.talvovik.JavaS3Api;

import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.SGLogger.SGLogger;

import java.io.FileReader;
import java.io.StringReader;
import java.net.URI;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.AttachRolePolicyRequest;
import software.amazon.awssdk.services.iam.model.AttachRolePolicyResponse;
import software.amazon.awssdk.services.iam.model.AttachUserPolicyRequest;
import software.amazon.awssdk.services.iam.model.AttachUserPolicyResponse;
import software.amazon.awssdk.services.iam.model.CreateAccessKeyRequest;
import software.amazon.awssdk.services.iam.model.CreateAccessKeyResponse;
import software.amazon.awssdk.services.iam.model.CreatePolicyRequest;
import software.amazon.awssdk.services.iam.model.CreatePolicyResponse;
import software.amazon.awssdk.services.iam.model.CreateRoleRequest;
import software.amazon.awssdk.services.iam.model.CreateRoleResponse;
import software.amazon.awssdk.services.iam.model.CreateUserRequest;
import software.amazon.awssdk.services.iam.model.CreateUserResponse;
import software.amazon.awssdk.services.iam.model.DeletePolicyRequest;
import software.amazon.awssdk.services.iam.model.DeleteRoleRequest;
import software.amazon.awssdk.services.iam.model.DetachRolePolicyRequest;
import software.amazon.awssdk.services.iam.model.DetachUserPolicyRequest;
import software.amazon.awssdk.services.iam.model.GetUserRequest;
import software.amazon.awssdk.services.iam.model.GetUserResponse;
import software.amazon.awssdk.services.iam.model.IamException;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class IamManagementClient {
	
	/**
	 * Name of the role from the last successful CreateRole; while it is empty, DeleteRoleAndPolicy
	 * skips deleting a role, and it is the role the policy is detached from.
	 */
	String m_roleName;
	String m_policyName;
	/**
	 * User name from GetUser, CreateUser or a parsed AccessDenied message; DeleteRoleAndPolicy
	 * detaches the policy from this user.
	 */
	String m_userName;
	/**
	 * Fifth colon-separated field of the user ARN; it replaces ACCOUNT_ID in the batch policy
	 * template.
	 */
	String m_accountID;
	/**
	 * ARN of the created role; it replaces the exact Resource value TEST_IAM_ROLE_ARN in the batch
	 * policy template.
	 */
	String m_iamRoleARN;
	/**
	 * ARN of the created policy; while it is non-empty, DeleteRoleAndPolicy detaches and deletes
	 * the policy.
	 */
	String m_iamPolicyARN;
	String m_iamUserARN;
	/**
	 * Key pair used only to build the IamClient in InitializeIamClient.
	 */
	String m_accessKey;
	String m_secretKey;
	/**
	 * Region for the client; GetIAMClientObject overwrites it with us-east-1 when the endpoint
	 * contains wasabiurl.
	 */
	String m_region;
	/**
	 * Endpoint URL; its containing wasabiurl switches both the client setup and the removal of
	 * s3:CreateJob from the repo-level policy.
	 */
	String m_endPoint;
	/**
	 * Bucket substituted for BUCKET_NAME in both policy templates and added to every error log
	 * line in ProcessException.
	 */
	String m_bucketName;
	/**
	 * Template paths are relative, so FileReader resolves them against the process working
	 * directory.
	 */
	final String trustPolicy = "conf/TrustPolicy.json";
	final String userPolicy = "conf/UserPolicy.json";
	final String repoUserPolicy = "conf/RepoLevelUserPolicy.json";
	final String wasabiurl = "wasabisys.com";
	private SGLogger m_log4j;
	
	/**
	 * Holder returned by CreateAccessDetails; both keys stay empty when key creation fails, so an
	 * empty accessKey tells the caller no key was made.
	 */
	public class AccessDetails
	{
		String accessKey = "";
		String secretKey = "";
	}
	
	  /**
	   * m_log4j is still null at this point, so GetLoggerObject creates the CloudOperations logger
	   * and caches it; the client stays null until SetCredentials builds it.
	   */
	  public IamManagementClient() {
		  m_roleName = "";
		  m_policyName = "";
		  m_userName = "";
		  m_accountID = "";
		  m_iamRoleARN = "";
		  m_iamPolicyARN = "";
		  m_iamUserARN = "";
		  m_accessKey = "";
		  m_secretKey = "";
		  m_region = "";
		  m_endPoint = "";
		  m_bucketName = "";
		  m_log4j = this.GetLoggerObject();
		  m_iamClient = null;
	}

	/**
	 * Replaces the logger used by all later calls, including the one created in the constructor.
	 */
	public void SetLoggerObject(SGLogger a_log4j) {
		  m_log4j = a_log4j;
	}
	
	/*
	 * This function will return the Logger object,
	 * creating it if it has not been set yet.
	 */
	public SGLogger GetLoggerObject() {
		
		SGLogger l_log4j;
		// The first call creates and caches the logger in m_log4j, so later calls and
		// SetLoggerObject work on the same field.
		if (m_log4j == null) {
			l_log4j = SGLogger.GetLoggerObject("CloudOperations","");
			m_log4j = l_log4j;
		}else {
			l_log4j = m_log4j;
		}
		
		return l_log4j;
	}

	/*
	 * This function sets the credentials for the IAM client.
	 */
	public void SetCredentials(String a_accessKey, String a_secretKey, String a_endPoint, String a_region, String a_bucketName) {
		// The fields must be set before InitializeIamClient, because it builds the client from
		// m_accessKey, m_secretKey, m_endPoint and m_region.
		m_log4j.info("Entering into SetCredentials::"+a_bucketName);
		m_accessKey = a_accessKey;
		m_secretKey = a_secretKey;
		m_region = a_region;
		m_endPoint = a_endPoint;
		m_bucketName = a_bucketName;
		m_iamClient = this.InitializeIamClient();
		m_log4j.info("SetCredentials::After InitializeIamClient"+a_bucketName);			
		// GetUser needs a one-element array to report errors into; here only its boolean result is
		// logged and the array is dropped.
		ErrorDetails [] errDetails = new ErrorDetails[1];
		errDetails[0] = new ErrorDetails();		
		// Fills m_userName, m_iamUserARN and m_accountID for later template filling and teardown;
		// on AccessDenied the values are parsed from the error message, so they are set even
		// though the result is false.
		boolean userStatus = this.GetUser(errDetails);
		m_log4j.info("GetUserStatus::"+userStatus);
	}

	/**
	 * Builds a static-credentials client from the stored keys; if building throws, the error is
	 * logged and the previous m_iamClient value is returned, which is null on the first call.
	 */
	public IamClient InitializeIamClient() {	

		AwsBasicCredentials credentials = AwsBasicCredentials.create(m_accessKey, m_secretKey);
		StaticCredentialsProvider credentialsProvider = StaticCredentialsProvider.create(credentials);
		try{
			System.out.println("m_endPoint::"+m_endPoint+"::m_region::"+m_region);
			m_iamClient = GetIAMClientObject(credentialsProvider);
		}catch(Exception excp) {
			m_log4j.error("Error thrown while initializing IamClient::"+excp.getMessage());
		}

		return m_iamClient;
	}
	
	/**
	 * Shared by every IAM call in the class; it is null until SetCredentials runs.
	 */
	IamClient m_iamClient;
	
	/**
	 * The API call, including SDK retries, may take at most 30 seconds, and each single attempt at
	 * most 10 seconds; the Apache HTTP client allows 10 pooled connections with TCP keep-alive
	 * off. Each call creates a new HTTP client and a new IamClient.
	 */
	public IamClient GetIAMClientObject(StaticCredentialsProvider credentialsProvider) {
	  	 IamClient iam=null;
		 ClientOverrideConfiguration clientConfig = ClientOverrideConfiguration.builder()
		            .apiCallTimeout(Duration.ofSeconds(30))
		            .apiCallAttemptTimeout(Duration.ofSeconds(10))
		            .build();
		 SdkHttpClient httpClient = ApacheHttpClient.builder()
		            .maxConnections(10)
		            .tcpKeepAlive(false)
		            .build();
	  		
	  	// A plain substring test on the endpoint; on a match the client goes to that endpoint and
	  	// us-east-1 is written back into m_region, so later reads of the field see that value.
	  	if(m_endPoint.contains(wasabiurl)){//For wasabi
	  		m_region = "us-east-1";
	  		iam = IamClient.builder().endpointOverride(URI.create(m_endPoint))
	                .region(Region.of(m_region))
	                .credentialsProvider(credentialsProvider).httpClient(httpClient).overrideConfiguration(clientConfig).build();
	  	 }
	  	 else{//For AWS s3.
	  		 // Without an endpoint override the SDK derives the IAM endpoint from the region.
	  		 iam = IamClient.builder().region(Region.of(m_region)).credentialsProvider(credentialsProvider).httpClient(httpClient).overrideConfiguration(clientConfig).build();
	  	 }			 
	  	 
		 return iam;

	 }

	/**
	 * Creates a role whose assume-role document is conf/TrustPolicy.json. On success the role name
	 * and ARN are stored for the batch policy template and teardown, and the method returns true.
	 * Any failure leaves the fields unchanged and returns false.
	 */
	public boolean CreateRole(String roleName, ErrorDetails [] errDetails) {
		
		boolean creationStatus = false;
		
		try {
			// If the file can't be opened or parsed this is null; building the request below then
			// fails, and that catch only logs without setting errDetails.
			JSONObject jsonObject = (JSONObject) readJsonSimpleDemo(trustPolicy);
			CreateRoleRequest request = null;
			
			try {
				request = CreateRoleRequest.builder()
						.roleName(roleName)
						.assumeRolePolicyDocument(jsonObject.toString())
						.description("Created using the AWS SDK for Java")
						.build();
			}catch(Exception ex) {
				m_log4j.error("Error thrown while initializing Role request::"+ex.getMessage());
			}
			
			CreateRoleResponse response = null;
			
			try {
				// Service errors go through ProcessException; an existing role name maps to
				// EntityAlreadyExists with DONT_EVER_RETRY.
				response = m_iamClient.createRole(request);
			}catch(Exception ex) {
				m_log4j.error("Error thrown while creating role::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " role creation");
			}
			
			if(response != null) {
				m_log4j.info("The ARN of the created role is "+response.role().arn());
				m_roleName = response.role().roleName();
				m_iamRoleARN = response.role().arn();
				creationStatus = true;
			}
		}catch(Exception e) {
			m_log4j.error("Error thrown while createrole operation::"+e.getMessage());
			errDetails[0] = ProcessException(e, " create role operation");			
		}
		
		return creationStatus;
	}

	/**
	 * Creates a managed policy from policyJSON exactly as given. On success it stores the policy
	 * name and ARN, which DeleteRoleAndPolicy later uses, and returns true.
	 */
	public boolean CreatePolicy(String policyName, String policyJSON, ErrorDetails [] errDetails) {
		boolean creationStatus = false;
		
		try {
			m_log4j.info("Policy JSON::"+policyJSON);
			
			CreatePolicyRequest request = null;
			try {
				request = CreatePolicyRequest.builder()
				.policyName(policyName)
				.policyDocument(policyJSON)
				.description("Created using the AWS SDK for Java")
				.build();
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while initializing Policy request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " initializing Policy request");				
			}
			
			// Returns before the service call when the request couldn't be built; errDetails was
			// already set by the catch above.
			if(request == null) {
				m_log4j.info("Policy creation request is NULL.");
				return false;
			}

			CreatePolicyResponse response = null;
			
			try {
				response = m_iamClient.createPolicy(request);
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while executing Policy request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " executing Policy request");				
			}
			
			
			if(response != null) {
				m_log4j.info("The ARN of the Policy is "+response.policy().arn());
				m_policyName = response.policy().policyName();
				m_iamPolicyARN = response.policy().arn();
				creationStatus = true;
			}
			
		}catch(Exception ex) {
			m_log4j.error("Error thrown while performing Create Policy operation::"+ex.getMessage());
			errDetails[0] = ProcessException(ex, " while performing Create Policy operation");			
		}
		
		return creationStatus;
	}

	/**
	 * Creates an IAM user. On success it records the returned user name, ARN and account ID, which
	 * replace any values GetUser stored, and returns true.
	 */
	public boolean CreateUser(String userName, ErrorDetails [] errDetails) {
		boolean creationStatus = false;
		
		try {
			CreateUserRequest request = null;
			
			try {
				request = CreateUserRequest.builder()
						.userName(userName)
				        .build();
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while initializing User request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " initializing User request");				
			}
			
			CreateUserResponse response = null;
			try {
				response = m_iamClient.createUser(request);
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while executing user request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " executing user request");				
			}
			
			if(response != null) {
				m_log4j.info("The ARN of the User is "+response.user().arn());
				m_userName = response.user().userName();
				m_iamUserARN = response.user().arn();
				// ARN fields are colon-separated, for example
				// arn:aws:iam::123456789012:user/backup splits into arn, aws, iam, an empty
				// region, 123456789012 and user/backup. Index 4 is the account; the empty region
				// still holds its position.
				m_accountID = m_iamUserARN.split(":")[4];
				m_log4j.info("accountID::"+m_accountID+"::m_userName::"+m_userName+"::m_iamUserARN::"+m_iamUserARN);
				creationStatus = true;
			}
			
		}catch(Exception ex) {
			m_log4j.error("Error thrown while performing Create User operation::"+ex.getMessage());
			errDetails[0] = ProcessException(ex, " while performing Create User operation");			
		}
		
		return creationStatus;
		
	}

	/**
	 * Attaches a managed policy to a user and returns true only when the response carries HTTP
	 * status 200. A returned response with any other status gives false and leaves errDetails
	 * untouched.
	 */
	public boolean AttachPolicyToUser(String userName, String policyARN, ErrorDetails [] errDetails) {
		boolean attachStatus = false;
		
		try {
			AttachUserPolicyRequest request = null;
			
			try {
				request = AttachUserPolicyRequest.builder().userName(userName).policyArn(policyARN).build();
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while initializing attach Policy request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " initializing attach Policy request");				
			}
			
			AttachUserPolicyResponse response = null;
			
			try {
				response = m_iamClient.attachUserPolicy(request);
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while executing Attach User Policy request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " executing Attach User Policy request");				
			}
			
			if(response != null) {
				int statusCode = response.sdkHttpResponse().statusCode();
				m_log4j.info("Status code::"+statusCode);
				if(statusCode == 200) {
					attachStatus = true;
				}
			}			
		}catch(Exception ex) {
			m_log4j.error("Error thrown while performing Attach User Policy operation::"+ex.getMessage());
			errDetails[0] = ProcessException(ex, " while performing Attach User Policy operation");
		}
		
		return attachStatus;
	}

	/**
	 * Same flow as AttachPolicyToUser for a role: true only on HTTP 200, and a non-200 response
	 * leaves errDetails untouched.
	 */
	public boolean AttachPolicyToRole(String roleName, String policyARN, ErrorDetails [] errDetails) {
		boolean attachStatus = false;
		
		try {
			AttachRolePolicyRequest request = null;
			try {
				request = AttachRolePolicyRequest.builder().roleName(roleName).policyArn(policyARN).build();
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while initializing attach Policy request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " initializing attach Policy request");				
			}
			
			AttachRolePolicyResponse response = null;
			
			try {
				response = m_iamClient.attachRolePolicy(request);
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while executing Attach Role Policy request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " executing Attach Role Policy request");				
			}
			
			if(response != null) {
				int statusCode = response.sdkHttpResponse().statusCode();
				m_log4j.info("Status code::"+statusCode);
				if(statusCode == 200) {
					attachStatus = true;
				}
			}			
		}catch(Exception ex) {
			m_log4j.error("Error thrown while performing Attach Role Policy operation::"+ex.getMessage());
			errDetails[0] = ProcessException(ex, " while performing Attach Role Policy operation");
		}
		
		
		return attachStatus;
	}
	
	/*
	 * This function removes the policy and the role this client created: the policy is detached from
	 * the user and the role, then the policy and the role are deleted.
	 */
	public void DeleteRoleAndPolicy() {
		// IAM refuses to delete a managed policy that is still attached, so both detaches run
		// first. Each call has its own try, so a failed detach, for example from a role the policy
		// was never attached to, doesn't stop the deletion. Errors are only logged.
		if(!m_iamPolicyARN.isEmpty()) {
			try {
				m_iamClient.detachUserPolicy(DetachUserPolicyRequest.builder().userName(m_userName).policyArn(m_iamPolicyARN).build());
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while detaching Policy from User::"+ex.getMessage());
			}
			try {
				m_iamClient.detachRolePolicy(DetachRolePolicyRequest.builder().roleName(m_roleName).policyArn(m_iamPolicyARN).build());
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while detaching Policy from Role::"+ex.getMessage());
			}
			try {
				m_iamClient.deletePolicy(DeletePolicyRequest.builder().policyArn(m_iamPolicyARN).build());
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while deleting Policy::"+ex.getMessage());
			}
		}
		// Runs after the policy block because IAM won't delete a role that still has managed
		// policies attached; the role check is independent of whether a policy ARN was recorded.
		if(!m_roleName.isEmpty()) {
			try {
				m_iamClient.deleteRole(DeleteRoleRequest.builder().roleName(m_roleName).build());
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while deleting Role::"+ex.getMessage());
			}
		}
	}

	 /**
	  * Returns the json-simple value parsed from the file, a JSONObject for an object document, or
	  * null if the file can't be opened or the parse fails. Parse failures are logged at info
	  * level. It is used only for the trust policy.
	  */
	 private Object readJsonSimpleDemo(String fileName) {
		 FileReader reader = null;
		 Object returnObj = null;
		 
		 try {
			 reader = new FileReader(fileName);
		 }catch(Exception ex) {
			 m_log4j.error("Error thrown while reading fileName::"+fileName);
		 }
		
		 if(reader != null) {
			 JSONParser jsonParser = new JSONParser();
			 try {
				 returnObj = jsonParser.parse(reader);
			 }catch(Exception ex) {
				 m_log4j.info("Error thrown while parsing JSON::"+ex.getMessage());
				 ex.printStackTrace();
			 }
		 }		 
		 
		 return returnObj;
	}

	 /**
	  * Calls getUser with no name, which asks IAM for the identity behind the client's keys, and
	  * stores that user's name, ARN and account ID. An AccessDenied reply returns false without
	  * setting errDetails but still fills the three fields from the error text. Other failures are
	  * recorded through ProcessException.
	  */
	 public boolean GetUser(ErrorDetails [] errDetails) {
		 
		 boolean createStatus = false;
		 
		try {
			GetUserResponse response = null;
			try {
				response = m_iamClient.getUser();
			}catch(software.amazon.awssdk.services.iam.model.IamException ex) {
				m_log4j.error("Error thrown while getting user details::errorCode:"+ex.awsErrorDetails().errorCode()+"::errMsg::"+ex.awsErrorDetails().errorMessage());
				if(ex.awsErrorDetails().errorCode().equals("AccessDenied")) {
                    GetUserNameFromErrorMessage(ex.awsErrorDetails().errorMessage());
				}
			}catch(Exception ex) {
				m_log4j.error("Exception thrown while executing get user request::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " executing get user request");				
			}
			
			
			if(response != null) {
				m_log4j.info("The ARN of the User is "+response.user().arn());
				m_userName = response.user().userName();
				m_iamUserARN = response.user().arn();
				m_accountID = m_iamUserARN.split(":")[4];
				m_log4j.info("accountID::"+m_accountID+"::m_userName::"+m_userName+"::m_iamUserARN::"+m_iamUserARN);
				createStatus = true;
			}
		}catch(Exception ex) {
			m_log4j.error("Error thrown while performing Get User operation::"+ex.getMessage());
			errDetails[0] = ProcessException(ex, " while performing Get User operation");			
		}
		return createStatus;
	 }
	 
	 /**
	  * Example: for "User: arn:aws:iam::123456789012:user/backup is not authorized to perform:
	  * iam:GetUser", beginIndex is 0 + 6 = 6 and endIndex points at " is not", so the ARN is cut
	  * out. The name is then backup and the account is 123456789012. If the " is not authorized to
	  * perform" marker is missing, substring throws, and the caller's outer catch records it.
	  */
	 private void GetUserNameFromErrorMessage(String errorMessage) {
		 
	      int beginIndex = errorMessage.indexOf("User: ") + "User :".length();
	      int endIndex = errorMessage.indexOf(" is not authorized to perform");
	      m_iamUserARN = errorMessage.substring(beginIndex, endIndex);	     
	      m_log4j.info("GetUserNameFromErrorMessage::IamUserARN::"+m_iamUserARN);
	      // Everything after the first slash is kept, so a path ARN ending in user/dev/backup
	      // gives dev/backup.
	      m_userName = m_iamUserARN.substring(m_iamUserARN.indexOf("/")+1);
	      m_log4j.info("GetUserNameFromErrorMessage::UserName::"+m_userName);
		  m_accountID = m_iamUserARN.split(":")[4];
		  m_log4j.info("accountID::"+m_accountID);
	 }
	 
	 /**
	  * Loads conf/UserPolicy.json, whose Statement must be an array of objects each with a single
	  * string Resource, and fills the placeholders in those Resources from the fields. CreateRole,
	  * GetUser or CreateUser, and SetCredentials must have run first, or the placeholders become
	  * empty strings. It returns the edited object, null if loading failed, or the object as far
	  * as edited when a statement has another shape.
	  */
	 private JSONObject ReadJSONandUpdateRoleARN() {
		JSONObject jsonObject = null;
		
		try {
			jsonObject = (JSONObject) LoadJson(userPolicy);
			if (jsonObject.containsKey("Statement")) {
	            JSONArray array = (JSONArray) jsonObject.get("Statement");
	            for (Object statement : array) {
	                JSONObject statementObject = (JSONObject) statement;
	                
	                // Access and print the value of "Resource" field
	                String resource = (String) statementObject.get("Resource");
	                System.out.println("Resource: " + resource);
	                // TEST_IAM_ROLE_ARN must be the whole Resource value, while ACCOUNT_ID and
	                // BUCKET_NAME are replaced wherever they appear inside it.
	                if(resource.contentEquals("TEST_IAM_ROLE_ARN")) {
	                	statementObject.replace("Resource", m_iamRoleARN);
	                }
	                if (resource.contains("ACCOUNT_ID")) {
	                    String modifiedResource = resource.replace("ACCOUNT_ID", m_accountID);
	                    System.out.println("modifiedResource: " + modifiedResource);
	                    // Update the "Resource" field with the modified value
	                    statementObject.replace("Resource", modifiedResource);
	                    
	                }
	                if (resource.contains("BUCKET_NAME")) {
	                    String modifiedResource = resource.replace("BUCKET_NAME", m_bucketName);
	                    System.out.println("modifiedResource: " + modifiedResource);
	                    // Update the "Resource" field with the modified value
	                    statementObject.replace("Resource", modifiedResource);
	                }
                    System.out.println("JSON::"+statementObject);
	            }
			}else {
				System.out.println("Statement not found");
			}
		}catch(Exception ex) {
			System.out.println("Exception while reading JSON::"+ex.getMessage());
        	ex.printStackTrace();
		}
		
		return jsonObject;
	}

		/**
		 * IamException and S3Exception are both subclasses of SdkServiceException, so they must be
		 * tested first to get their own mappings. Other service errors map by error code, client
		 * errors and anything else by message text. A fresh ErrorDetails is returned, and since
		 * callers assign it to errDetails[0], the last failure in a method is the one kept.
		 */
		public ErrorDetails ProcessException(Exception e, String processInWhichExceptionIsThrown) {

			ErrorDetails errDetails = new ErrorDetails();
			
			if (e instanceof IamException) {
				String errorMessage = ((IamException)e).awsErrorDetails().errorMessage();
				String errorCodeString = ((IamException)e).awsErrorDetails().errorCode();

				m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"+m_bucketName+":in IamException:Code:"+errorCodeString+"::msg::"+errorMessage);

				SetErrorDetailsForIAMException(errorCodeString, errDetails);

				e.printStackTrace();
			}
			else if (e instanceof S3Exception) {
				// The S3 error message is logged but not parsed; only the error code drives the
				// mapping, so detailedErrorMessage is not filled on this path.
				String errorXML = ((S3Exception)e).awsErrorDetails().errorMessage();
				String errorCodeString = ((S3Exception)e).awsErrorDetails().errorCode();

				m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"+m_bucketName+":in S3Exception:"+errorXML);

				SetErrorDetailsForServiceException(errorCodeString, errDetails);

				e.printStackTrace();
			} else if (e instanceof SdkServiceException) {
				String errorMsg = ((AwsServiceException)e).awsErrorDetails().errorMessage();
				String errorCodeString = ((AwsServiceException)e).awsErrorDetails().errorCode();

				m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":" + m_bucketName + ": in SdkServiceException:" + errorMsg);

				SetErrorDetailsForServiceException(errorCodeString, errDetails);

			}else if (e instanceof SdkClientException) {
				// A client exception carries no service response, so only its message text is
				// available for mapping.
				String errorMsg = e.getMessage();

				m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":" + m_bucketName + ":in SdkClientException:" + errorMsg);

				SetErrorDetailsForClientException(errorMsg, errDetails);

			} else {
				String errorMsg = e.getMessage();

				m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"+m_bucketName+":in Exception:" + errorMsg);

				SetErrorDetailsForClientException(errorMsg, errDetails);

			}

			// Runs for every branch, so each failure is logged twice, once with its type and once
			// with the raw message.
			m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":" + m_bucketName + ":: in Exception :error::" + e.getMessage());

			e.printStackTrace();
			return errDetails;
		}

		/**
		 * The XML is parsed first so detailedErrorMessage is set before the InvalidArgument branch
		 * reads it. Every branch of the service mapping then overwrites errorMessage, so only the
		 * XML Details text survives.
		 */
		public void SetErrorDetailsForS3Exception(String errorResponseXML, String errorCodeString,
				ErrorDetails errorDetails) {

			if(errorResponseXML != null)
			{
				GetErrorDetailsFromErrorXML(errorDetails, errorResponseXML);
			}

			SetErrorDetailsForServiceException(errorCodeString, errorDetails);
		}

		/**
		 * Matches the service error code or HTTP status text exactly and case-sensitively, and the
		 * first match wins; unknown codes become GENERIC_ERROR_CODE with UNHANDLED. handlingMethod
		 * stores the enum ordinal, so reordering ErrorHandlingMethod constants changes what
		 * existing values mean.
		 */
		public void SetErrorDetailsForServiceException(String errorCodeString, ErrorDetails errorDetails) {
			if (errorCodeString.equals("InvalidAccessKeyId")) {
				errorDetails.errorCode = ErrorCodes.INVALID_ACCESS_KEY.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.INVALID_ACCESS_KEY.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("SignatureDoesNotMatch")) {
				errorDetails.errorCode = ErrorCodes.INVALID_SECRET_KEY.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.INVALID_SECRET_KEY.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("302 Found")) {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			} else if (errorCodeString.equals("400 Bad Request")) {
				errorDetails.errorCode = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTP.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("NoSuchBucket")) {
				errorDetails.errorCode = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.BUCKET_DOES_NOT_EXIST.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("AccessDenied")) {
				errorDetails.errorCode = ErrorCodes.PERMISSION_INSUFFICIENT.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.PERMISSION_INSUFFICIENT.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("NoSuchKey") || errorCodeString.equals("404 Not Found")) {
				errorDetails.errorCode = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.FILE_NOT_FOUND_IN_OBJECT_REPO.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("PoorAccountStanding")) {
				errorDetails.errorCode = ErrorCodes.ACCOUNT_HAS_EXPIRED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.ACCOUNT_HAS_EXPIRED.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("AuthorizationHeaderMalformed")) {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorCodeString.equals("InvalidArgument")) {
				// Only SetErrorDetailsForS3Exception fills detailedErrorMessage before reaching
				// this check, so the uniform-access case can only be told apart on that path.
				if (errorDetails.detailedErrorMessage.contains("that has uniform bucket-level access")) // Block Public Access for folder case

				{
					errorDetails.errorCode = ErrorCodes.UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED.geterrorCode();
					errorDetails.errorMessage = ErrorCodes.UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED.geterrorMsg();
					errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
				} else {
					errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
					errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
					errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
				}
			} else if (errorCodeString.equals("405 Method Not Allowed")) {
				errorDetails.errorCode = ErrorCodes.METHOD_NOT_ALLOWED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.METHOD_NOT_ALLOWED.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			} else if (errorCodeString.equals("ObjectLockConfigurationNotFoundError")) {
				errorDetails.errorCode = ErrorCodes.OBJECT_LOCKING_CONF_NOT_FOUND.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.OBJECT_LOCKING_CONF_NOT_FOUND.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			}
			else {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			}

		}

		/**
		 * A null message becomes empty so the contains checks can't throw, and it ends in the
		 * generic UNHANDLED case. Checks run in order and the first substring found wins. For
		 * example, "Unable to execute HTTP request: Connection refused" matches Connection refused
		 * before the HTTP-request check and maps to REATTEMPT.
		 */
		public void SetErrorDetailsForClientException(String errorMsg, ErrorDetails errorDetails) {
			if (errorMsg == null)
				errorMsg = "";
			if (errorMsg.contains("Connection refused")) {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			} else if (errorMsg.contains("Unrecognized SSL message")) {
				errorDetails.errorCode = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.UNABLE_TO_CONNECT_WITH_HTTPS.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal();
			} else if (errorMsg.contains("unable to find valid certification path to requested target")) {
				errorDetails.errorCode = ErrorCodes.NETWORK_DISCONNECTION.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.NETWORK_DISCONNECTION.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			} else if (errorMsg.contains("Network is unreachable")) {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			} else if (errorMsg.contains("Unable to complete multi-part upload. Individual part upload failed")) {
				errorDetails.errorCode = ErrorCodes.UPLOAD_FAILED.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.UPLOAD_FAILED.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			} else if (errorMsg.contains("Unable to execute HTTP request")) {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal();
			} else if (errorMsg.contains("Unable to calculate MD5 hash")) {
				errorDetails.errorCode = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.FILE_NOT_EXISTS_IN_LOCAL_CACHE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.MOVE_TO_NEXT_FILE.ordinal();
			} else {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			}
		}

		/**
		 * Expects an XML body with an Error element and copies the text of its first Message and
		 * Details children. Missing elements leave empty strings, which still overwrite
		 * errorMessage and detailedErrorMessage. Failures while setting up or parsing are only
		 * printed.
		 */
		public void GetErrorDetailsFromErrorXML(ErrorDetails errorDetails, String xmlString) {

			m_log4j = GetLoggerObject();
			String errorMessage = "";
			String details = "";

			m_log4j.info("Error XML recvd::" + xmlString);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;

			// Reject DOCTYPE declarations so the response cannot pull in external entities
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setExpandEntityReferences(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				builder = factory.newDocumentBuilder();
			} catch (Exception e) {
				e.printStackTrace();
			}

			InputSource is = new InputSource(new StringReader(xmlString));
			Document dc = null;

			try {
				dc = builder.parse(is);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// getElementsByTagName searches all descendants, so Error can be the root or nested;
			// only the first match is read.
			Element e = (Element) dc.getElementsByTagName("Error").item(0);

			if (e != null) {
				Element msgElem = (Element) e.getElementsByTagName("Message").item(0);
				if (msgElem != null) {
					errorMessage = msgElem.getTextContent();
				}

				Element detailsElem = (Element) e.getElementsByTagName("Details").item(0);
				if (detailsElem != null) {
					details = detailsElem.getTextContent();
				}
			}

			errorDetails.errorMessage = errorMessage;
			errorDetails.detailedErrorMessage = details;
			m_log4j.info("Error message recvd::" + errorMessage);
		}
		
		/**
		 * IAM errors map by code alone: an existing name gives DONT_EVER_RETRY, since repeating
		 * the same create would meet the same name again, and every other code is
		 * GENERIC_ERROR_CODE with UNHANDLED.
		 */
		public void SetErrorDetailsForIAMException(String errorCodeString, ErrorDetails errorDetails) {
			
			if(errorCodeString.equals("EntityAlreadyExists"))
			{
				errorDetails.errorCode = ErrorCodes.ENTITY_ALREADY_EXISTS.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.ENTITY_ALREADY_EXISTS.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.DONT_EVER_RETRY.ordinal();
			}
			else {
				errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
				errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();
				errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
			}
			
		}

		/**
		 * Looks up a named user and returns its ARN, or an empty string on failure; a successful
		 * lookup doesn't touch the instance fields. On AccessDenied it both rewrites m_iamUserARN,
		 * m_userName and m_accountID from the error text and records errDetails, unlike the
		 * no-argument GetUser.
		 */
		public String GetUser(String userName, ErrorDetails [] errDetails) {
			
			String iamUserARN = "";
			
			try {
				GetUserRequest request = null;
				
				try {
					request = GetUserRequest.builder().userName(userName).build();
				}catch(Exception ex) {
					m_log4j.error("Exception thrown while initializing get user request::"+ex.getMessage());
					errDetails[0] = ProcessException(ex, " initializing get user request");					
				}
				
				GetUserResponse response = null;
				
				try {
					response = m_iamClient.getUser(request);
				}catch(software.amazon.awssdk.services.iam.model.IamException ex) {
					m_log4j.error("Error thrown while getting user details::errorCode:"+ex.awsErrorDetails().errorCode()+"::errMsg::"+ex.awsErrorDetails().errorMessage());
					if(ex.awsErrorDetails().errorCode().equals("AccessDenied")) {
	                    GetUserNameFromErrorMessage(ex.awsErrorDetails().errorMessage());
					}

				    errDetails[0] = ProcessException(ex, " executing get user request");
				}catch(Exception ex) {
					m_log4j.error("Exception thrown while executing get user request::"+ex.getMessage());
					errDetails[0] = ProcessException(ex, " executing get user request");					
				}
				
				if(response != null) {
					m_log4j.info("The ARN of the User is "+response.user().arn());
					iamUserARN = response.user().arn();
				}
				
			}catch(Exception ex) {
				m_log4j.error("Error thrown while performing get user request operation::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " while performing get user request operation");
			}
			
			return iamUserARN;
		}
		
		/**
		 * Creates a new access key for the named user and returns its id and secret. IAM returns
		 * the secret only in this create response, so the caller must keep it. On any failure both
		 * strings stay empty and errDetails holds the error.
		 */
		public AccessDetails CreateAccessDetails(String userName, ErrorDetails [] errDetails) {
			
			AccessDetails l_accessDetails = new AccessDetails();
			
			try {
				CreateAccessKeyRequest request = null;
				
				try {
					request = CreateAccessKeyRequest.builder().userName(userName).build();
				}catch(Exception ex) {
					m_log4j.error("Exception thrown while initializing Create Access Details request::"+ex.getMessage());
					errDetails[0] = ProcessException(ex, " initializing Create Access Details request");					
				}
				
				CreateAccessKeyResponse response = null;
				
				try {
					response = m_iamClient.createAccessKey(request);
				}catch(Exception ex) {
					m_log4j.error("Exception thrown while executing Create Access Details request::"+ex.getMessage());
					errDetails[0] = ProcessException(ex, " executing Create Access Details request");					
				}
				
				if(response != null) {
					l_accessDetails.accessKey = response.accessKey().accessKeyId(); 
					l_accessDetails.secretKey = response.accessKey().secretAccessKey();
				}
				
			}catch(Exception ex) {
				m_log4j.error("Error thrown while performing Create Access Details operation::"+ex.getMessage());
				errDetails[0] = ProcessException(ex, " while performing Create Access Details operation");				
			}
			
			return l_accessDetails;
		}

		/**
		 * Loads conf/RepoLevelUserPolicy.json, where each statement's Resource must be an array of
		 * strings, and fills bucket names and folder keys in place. It also fills the s3:prefix
		 * condition, and for endpoints containing wasabiurl it drops s3:CreateJob. The return
		 * cases match ReadJSONandUpdateRoleARN: the edited object, null, or a partly edited
		 * object.
		 */
		private JSONObject ReadJSONandUpdateRepoDetails(String s3FileKeyForCxRepo, String s3FileKeyForImmutableRepo, String immutableBuckName) {
			JSONObject jsonObject = null;
			
			try {
				jsonObject = (JSONObject) LoadJson(repoUserPolicy);
				if (jsonObject.containsKey("Statement")) {
		            JSONArray array = (JSONArray) jsonObject.get("Statement");
		            for (Object statement : array) {
		                JSONObject statementObject = (JSONObject) statement;
		                JSONArray resourceArray = (JSONArray) statementObject.get("Resource");
		                for (int j = 0; j < resourceArray.size(); j++) {
		                    // Access each resource within the array
		                    String resource = (String) resourceArray.get(j);
		                    System.out.println("Resource: " + resource);
		                    if (resource.contains("BUCKET_NAME")) {
			                    String modifiedResource = resource.replace("BUCKET_NAME", m_bucketName);
			                    System.out.println("modifiedResource: " + modifiedResource);
			                    // Check if the modified resource string contains "CLIENT_REPO_FOLDER" and replace it with "s3FileKey"
				                resourceArray.set(j, modifiedResource);
				                // Folder placeholders inside the main bucket resources take the
				                // client repo key.
				                if (modifiedResource.contains("CLIENT_REPO_FOLDER")) {
				                    modifiedResource = modifiedResource.replace("CLIENT_REPO_FOLDER", s3FileKeyForCxRepo);
				                    System.out.println("modifiedResource: " + modifiedResource);
				                    // Update the "Resource" field with the modified value
				                    resourceArray.set(j, modifiedResource);
				                }
		                    }
		                    if (resource.contains("IMMUTABLE_BUCKET_NAME")) {
			                    String modifiedResource = resource.replace("IMMUTABLE_BUCKET_NAME", immutableBuckName);
			                    System.out.println("modifiedResource: " + modifiedResource);
			                    // Check if the modified resource string contains "CLIENT_REPO_FOLDER" and replace it with "s3FileKey"
				                resourceArray.set(j, modifiedResource);
				                // Folder placeholders inside the immutable bucket resources take
				                // the immutable repo key instead.
				                if (modifiedResource.contains("CLIENT_REPO_FOLDER")) {
				                    modifiedResource = modifiedResource.replace("CLIENT_REPO_FOLDER", s3FileKeyForImmutableRepo);
				                    System.out.println("modifiedResource: " + modifiedResource);
				                    // Update the "Resource" field with the modified value
				                    resourceArray.set(j, modifiedResource);
				                }
		                    }
		                }
		                
		                // Handle the Condition section.
		                Object conditionObject = statementObject.get("Condition");
		                // A Condition without StringLike is left alone; a StringLike must carry an
		                // s3:prefix array, whose CLIENT_REPO_FOLDER placeholders always take the
		                // client repo key.
		                if(conditionObject != null) {
		                	Object stringLike = ((JSONObject)conditionObject).get("StringLike");
		                	if(stringLike != null)
		                	{
		                		JSONArray prefix = ((JSONArray)((JSONObject)stringLike).get("s3:prefix"));
		                		for (int iter = 0; iter < prefix.size(); iter++) {
			                		String resource = (String) prefix.get(iter);
				                    System.out.println("Resource: " + resource);
				                    if (resource.contains("CLIENT_REPO_FOLDER")) {
					                    resource = resource.replace("CLIENT_REPO_FOLDER", s3FileKeyForCxRepo);
					                    System.out.println("modifiedResource: " + resource);
					                    prefix.set(iter, resource);
				                    }
			                	}
		                	}
		                }
		                
		                //Remove Action "s3:CreateJob" in case of wasabi
		                if(m_endPoint.contains(wasabiurl))
		                {
		                	JSONArray actionArray = (JSONArray) statementObject.get("Action");
		                	for(int i=0; i<actionArray.size();i++) {
		                		String action = (String) actionArray.get(i);
		                		if(action.equals("s3:CreateJob")) {
		                			m_log4j.info("Removing action: "+action);
		                			actionArray.remove(i);
		                			break;
		                		}
		                	}
		                }
		                
	                    System.out.println("JSON::"+statementObject);
		            }
				}else {
					System.out.println("Statement not found");
				}
			}catch(Exception ex) {
				System.out.println("Exception while reading JSON::"+ex.getMessage());
	        	ex.printStackTrace();
			}
			
			return jsonObject;
		}

		 /**
		  * Fills conf/UserPolicy.json from the stored role ARN, account ID and bucket, then
		  * creates it through CreatePolicy, so CreateRole and GetUser or CreateUser must come
		  * first. If the template couldn't be loaded, toString on null throws and the catch
		  * records the error.
		  */
		 public boolean CreatePolicyForBatch(String policyName, ErrorDetails [] errDetails) {
			 boolean creationStatus = false;
			 
			 try {
					JSONObject policyJSON = ReadJSONandUpdateRoleARN();
					m_log4j.info("Policy JSON::"+policyJSON);
					
					creationStatus = this.CreatePolicy(policyName, policyJSON.toString(), errDetails);
				}catch(Exception ex) {
					m_log4j.error("Error thrown while performing Create Policy operation::"+ex.getMessage());
					errDetails[0] = ProcessException(ex, " while performing Create Policy operation");			
				}
			 
			 return creationStatus;
		 }
		 
		 /**
		  * Fills conf/RepoLevelUserPolicy.json with the bucket names and folder keys, then creates
		  * it through CreatePolicy. A template that couldn't be loaded fails at toString and is
		  * recorded by the catch.
		  */
		 public boolean CreatePolicyForRepoLevelUser(String policyName, String s3FileKeyForCxRepo, String s3FileKeyForImmutableRepo, String immutableBuckName, ErrorDetails [] errDetails) {
			 boolean creationStatus = false;
			 
			 try {
					JSONObject policyJSON = this.ReadJSONandUpdateRepoDetails(s3FileKeyForCxRepo, s3FileKeyForImmutableRepo, immutableBuckName);
					m_log4j.info("Policy JSON::"+policyJSON);
					
					creationStatus = this.CreatePolicy(policyName, policyJSON.toString(), errDetails);
				}catch(Exception ex) {
					m_log4j.error("Error thrown while performing Create Policy operation::"+ex.getMessage());
					errDetails[0] = ProcessException(ex, " while performing Create Policy operation");			
				}
			 
			 return creationStatus;
		 }
		 
		 /**
		  * Same loading as readJsonSimpleDemo, used for both policy templates: it returns the
		  * parsed value, or null when the file can't be opened or parsed.
		  */
		 private Object LoadJson(String fileName) {
			 FileReader reader = null;
			 Object returnObj = null;
			 
			 try {
				 reader = new FileReader(fileName);
			 }catch(Exception ex) {
				 m_log4j.error("Error thrown while reading fileName::"+fileName);
			 }
			
			 if(reader != null) {
				 JSONParser jsonParser = new JSONParser();
				 try {
					 returnObj = jsonParser.parse(reader);
				 }catch(Exception ex) {
					 m_log4j.info("Error thrown while parsing JSON::"+ex.getMessage());
					 ex.printStackTrace();
				 }
			 }		 
			 
			 return returnObj;
		}
}
