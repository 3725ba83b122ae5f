/*
 * Provisions IAM identities for a storage bucket through the AWS SDK: it builds an IAM client from
 * static keys, looks up the calling user, creates roles, users and managed policies, and attaches
 * policies to users or roles. SetCredentials must run first, because it builds the client and,
 * through GetUser, records the user ARN and account ID that the policy text later uses. CreateRole
 * stores the role ARN. CreatePolicy then loads a JSON template from conf, puts the role ARN,
 * account ID and bucket name into its Resource entries, and submits it. Each operation returns a
 * boolean and reports failure through slot 0 of a caller-supplied ErrorDetails array, which
 * ProcessException fills with an ErrorCodes value and a handling method.
 */
package com.talvovik.JavaS3Api;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreatePolicyResult;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.CreateRoleResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.talvovik.ObjectStorageDataHandler.ErrorCodes;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every identity field is overwritten by whichever create or lookup call last succeeded, and the
 * next operation reads it, so the order of calls on one instance decides what ends up in the
 * policy document; nothing here is synchronized.
 */
public class IamManagementClient {

    String m_roleName; //name of the role
    String m_policyName; //name of the IAM policy
    String m_userName; //name of the IAM user

    /**
     * Cut out of the user ARN by CreateUser, GetUser or GetUserNameFromErrorMessage, and
     * substituted for ACCOUNT_ID in the user policy template, so it stays empty until one of those
     * succeeds.
     */
    String m_accountID;

    /**
     * m_iamRoleARN is set by CreateRole and replaces TEST_IAM_ROLE_ARN resources, m_iamPolicyARN
     * is set by CreatePolicy, and m_iamUserARN is set by CreateUser, GetUser or the AccessDenied
     * fallback.
     */
    String m_iamRoleARN;
    String m_iamPolicyARN;
    String m_iamUserARN;

    /**
     * Read only when InitializeIamClient builds the client, so new keys take effect only after
     * another SetCredentials call.
     */
    String m_accessKey;
    String m_secretKey;

    String m_region;
    String m_endPoint;
    /**
     * Replaces BUCKET_NAME in the user policy and is written into every ProcessException log line.
     */
    String m_bucketName;

    /**
     * FileReader resolves these relative paths against the process working directory; the trust
     * policy becomes the role's assume-role document and the user policy is the template that
     * CreatePolicy fills in.
     */
    final String trustPolicy = "conf/TrustPolicy.json";
    final String userPolicy = "conf/UserPolicy.json";

    Logger m_log4j;
    /**
     * Null until SetCredentials or InitializeIamClient runs; an operation called before that
     * throws NullPointerException, which its surrounding catch passes to ProcessException.
     */
    AmazonIdentityManagement m_iamClient;

    public IamManagementClient() {

        // Empty strings rather than null let log concatenation and String.replace in the policy
        // template work before any identity has been looked up.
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

        m_log4j = ObjectStorageWrapper.GetLoggerObject();
        m_iamClient = null;
    }

    //Not using setendpoint
    public void SetCredentials(String a_accessKey,String a_secretKey, String a_endPoint, String a_region,
                               String a_bucketName) {

        // Stores the connection settings, builds the client, then looks up the calling user so the
        // user name, ARN and account ID are known before any policy is built. Calling it again
        // rebuilds the client with the new keys and overwrites those values whenever the lookup
        // yields them.
        m_accessKey = a_accessKey;
        m_secretKey = a_secretKey;
        m_region = a_region;
        m_endPoint = a_endPoint; //endpoint is not used by the IAM client

        m_bucketName = a_bucketName;
        // The client has to exist before GetUser below, which calls it.
        m_iamClient = InitializeIamClient();

        //get user details
        ErrorDetails[] errDetails = new ErrorDetails[1];
        errDetails[0] = new ErrorDetails();
        boolean userStatus = GetUser(errDetails);
        m_log4j.info("GetUSerStatus::" + userStatus);
    }

    /**
     * Wraps the current keys in a static credentials provider, builds a client for m_region,
     * stores it in m_iamClient and also returns it. A builder failure is only logged, leaving the
     * previous client in place, or null on first use.
     */
    public AmazonIdentityManagement InitializeIamClient() {

        BasicAWSCredentials testBasicAws = new BasicAWSCredentials(m_accessKey,
                m_secretKey);
        AWSStaticCredentialsProvider testAwsStatis = new AWSStaticCredentialsProvider(
                testBasicAws);

        try {
            m_iamClient = AmazonIdentityManagementClientBuilder.standard().withRegion(m_region)
                    .withCredentials(testAwsStatis).build();
        } catch (Exception excp) {
            m_log4j.error("Error thrown while initializing IamClient::" + excp.getMessage());
        }

        return m_iamClient;
    }


    //role creation section
    public boolean CreateRole(String roleName, ErrorDetails[] errDetails) {

        // Creates a role whose assume-role policy is the serialized JSON from the trust policy
        // file, and on success stores the name and ARN returned by IAM. The outer catch handles
        // anything thrown outside the two inner blocks, such as a response without a role.
        boolean creationStatus = false;
        try {

            // Null when the file is missing or not valid JSON; toString below then throws inside
            // the request block, so request stays null.
            JSONObject jsonObject = (JSONObject) readJsonSimpleDemo(trustPolicy);

            //Create Role Request
            CreateRoleRequest request = null;
            try {
                request = new CreateRoleRequest()
                        .withRoleName(roleName)
                        .withAssumeRolePolicyDocument(jsonObject.toString())
                        .withDescription("Created using the AWS SDK for Java");
            } catch (Exception ex) {
                m_log4j.error("Error thrown while initializing Role request::" + ex.getMessage());
            }

            // The call is made even when request is null; any exception is mapped into
            // errDetails[0] and response stays null, so the method returns false.
            CreateRoleResult response = null;
            try {
                response = m_iamClient.createRole(request);
            } catch (Exception ex) {
                m_log4j.error("Error thrown while creating role::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " role creation");
            }

            if (response != null) {
                m_log4j.info("The ARN of the created role is " + response.getRole().getArn());
                m_roleName = response.getRole().getRoleName(); //Updating role name here
                // This ARN replaces the TEST_IAM_ROLE_ARN placeholder when CreatePolicy builds its
                // document.
                m_iamRoleARN = response.getRole().getArn();
                creationStatus = true;
            }
        } catch (Exception e) {
            m_log4j.error("Error thrown while createrole operation::" + e.getMessage());
            errDetails[0] = ProcessException(e, " create role operation");
        }
        return creationStatus;
    }


    //reads the user policy and fills in role ARN, account id and bucket name placeholders
    private JSONObject ReadJSONandUpdateRoleARN() {

        JSONObject jsonObject = null;
        String updatedJSON = "";

        try {
            try {
                jsonObject = (JSONObject) readJsonSimpleDemo(userPolicy);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A template without a Statement key is returned unchanged.
            if (jsonObject.containsKey("Statement")) {
                JSONArray array = (JSONArray) jsonObject.get("Statement");
                for (Object statement : array) {

                    JSONObject statementObject = (JSONObject) statement;

                    // The cast assumes a single string; an array Resource throws
                    // ClassCastException and a missing one throws NullPointerException just below.
                    // The catch at the end then stops the loop and returns the object with only
                    // the earlier statements updated.
                    String resource = (String) statementObject.get("Resource");
                    System.out.println("Resource: " + resource);

                    // contentEquals needs the whole Resource to be the placeholder, whereas
                    // ACCOUNT_ID and BUCKET_NAME are matched anywhere inside it.
                    if (resource.contentEquals("TEST_IAM_ROLE_ARN")) {
                        statementObject.replace("Resource", m_iamRoleARN);
                    }

                    if (resource.contains("ACCOUNT_ID")) {
                        String modifiedResource = resource.replace("ACCOUNT_ID", m_accountID);
                        System.out.println("modifiedResource: " + modifiedResource);
                        statementObject.replace("Resource", modifiedResource);
                    }
                    if (resource.contains("BUCKET_NAME")) {
                        String modifiedResource = resource.replace("BUCKET_NAME", m_bucketName);
                        System.out.println("modifiedResource: " + modifiedResource);
                        statementObject.replace("Resource", modifiedResource);
                    }

                    System.out.println("JSON::" + statementObject);
                }
            }else
                System.out.println("Statment not found");
        } catch (Exception ex) {

            System.out.println("Exception while reading JSON::" + ex.getMessage());
            ex.printStackTrace();
        }
        return jsonObject;
    }

    //policy creation section
    public boolean CreatePolicy(String policyName, ErrorDetails[] errDetails) {

        // Submits the filled-in user policy as a managed policy. Unless CreateRole and a user
        // lookup have succeeded first, the role ARN and account ID go in as empty strings. On
        // success the policy name and ARN are stored.
        boolean creationStatus = false;
        try {

            JSONObject policyJSON = ReadJSONandUpdateRoleARN();
            m_log4j.info("Policy JSON::" + policyJSON);

            CreatePolicyRequest request = null;
            try {
                request = new CreatePolicyRequest()
                        .withPolicyName(policyName)
                        .withPolicyDocument(policyJSON.toString())
                        .withDescription("Created using the AWS SDK for Java");
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while intializing Policy request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " initializing Policy request");
            }
            // A null template makes toString throw in the block above, so that case ends here,
            // with errDetails[0] already set.
            if (request == null) {
                m_log4j.info("Policy creation request is NULL.");
                return false;
            }

            CreatePolicyResult response = null;
            try {
                response = m_iamClient.createPolicy(request);
            } catch (Exception ex) {

                m_log4j.error("Exception thrown while executing Policy request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " executing Policy request");
            }

            if (response != null) {
                m_log4j.info("The ARN of the Policy is " + response.getPolicy().getArn());
                m_policyName = response.getPolicy().getPolicyName(); //updating policy name here
                // The ARN the attach methods take as policyARN.
                m_iamPolicyARN = response.getPolicy().getArn();
                creationStatus = true;
            }
        } catch (Exception ex) {
            m_log4j.error("Error thrown while performing Create Policy operation::" + ex.getMessage());
            errDetails[0] = ProcessException(ex, " while performing Create Policy operation");
        }
        return creationStatus;
    }

    //user creation section
    public boolean CreateUser(String userName, ErrorDetails[] errDetails) {

        // Creates a user and, on success, replaces the name, ARN and account ID that GetUser
        // stored during SetCredentials.
        boolean creationStatus = false;
        try {

            CreateUserRequest request = null;
            try {
                request = new CreateUserRequest()
                        .withUserName(userName);
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while intializing User request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " initializing User request");
            }

            CreateUserResult response = null;
            try {
                response = m_iamClient.createUser(request);
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while executing user request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " executing user request");
            }

            if (response != null) {
                m_log4j.info("The ARN of the User is " + response.getUser().getArn());
                m_userName = response.getUser().getUserName(); //updating user name here

                //extract the account id from the user ARN
                m_iamUserARN = response.getUser().getArn();
                // Example: for arn:aws:iam::123456789012:user/app the prefix starts at 0 and is 13
                // characters long, so fromIndex is 13; ":user" starts at 25, and substring(13, 25)
                // gives 123456789012. An ARN without these markers makes substring throw, and the
                // outer catch records that failure.
                int indexOf = m_iamUserARN.indexOf("arn:aws:iam::");
                int lengthOfStr = "arn:aws:iam::".length();
                int fromIndex = indexOf + lengthOfStr;
                int toIndex = m_iamUserARN.indexOf(":user");

                m_accountID = m_iamUserARN.substring(fromIndex, toIndex);
                m_log4j.info("accountID::" + m_accountID);
                creationStatus = true;
            }
        } catch (Exception ex) {
            m_log4j.error("Error thrown while performing Create User operation::" + ex.getMessage());
            errDetails[0] = ProcessException(ex, " while performing Create User operation");
        }
        return creationStatus;
    }

    //attach the policy to user section
    public boolean AttachPolicyToUser(String userName, String policyARN, ErrorDetails[] errDetails) {

        // Attaches an existing managed policy to the named user by its ARN. Success is judged from
        // the HTTP status in the SDK metadata: only 200 gives true, and any other status returns
        // false with errDetails[0] untouched.
        boolean attachStatus = false;
        try {

            AttachUserPolicyRequest request = null;
            try {
                request = new AttachUserPolicyRequest()
                        .withUserName(userName)
                        .withPolicyArn(policyARN); //attach existing policy
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while intializing attach Policy request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " initializing attach Policy request");
            }

            AttachUserPolicyResult response = null;
            try {
                response = m_iamClient.attachUserPolicy(request);
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while executing Attach User Policy request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " executing Attach User Policy request");
            }

            if (response != null) {
                int statusCode = response.getSdkHttpMetadata().getHttpStatusCode();
                m_log4j.info("Status code::" + statusCode);
                if (statusCode == 200)
                    attachStatus = true;
            }
        } catch (Exception ex) {
            m_log4j.error("Error thrown while performing Attach User Policy operation::" + ex.getMessage());
            errDetails[0] = ProcessException(ex, " while performing Attach User Policy operation");
        }
        return attachStatus;
    }

    //attach the policy to role section
    public boolean AttachPolicyToRole(String roleName, String policyARN, ErrorDetails[] errDetails) {

        // Same flow as AttachPolicyToUser, but the target is a role; a policy created from the
        // role-ARN template can be attached to the role CreateRole made.
        boolean attachStatus = false;
        try {

            AttachRolePolicyRequest request = null;
            try {
                request = new AttachRolePolicyRequest()
                        .withRoleName(roleName)
                        .withPolicyArn(policyARN); //attach existing policy
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while intializing attach Policy request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " initializing attach Policy request");
            }

            AttachRolePolicyResult response = null;
            try {
                response = m_iamClient.attachRolePolicy(request);
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while executing Attach Role Policy request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " executing Attach Role Policy request");
            }

            if (response != null) {
                int statusCode = response.getSdkHttpMetadata().getHttpStatusCode();
                m_log4j.info("Status code::" + statusCode);
                if (statusCode == 200)
                    attachStatus = true;
            }
        } catch (Exception ex) {
            m_log4j.error("Error thrown while performing Attach Role Policy operation::" + ex.getMessage());
            errDetails[0] = ProcessException(ex, " while performing Attach Role Policy operation");
        }
        return attachStatus;
    }

    /**
     * Parses the file with json-simple and returns whatever value it holds, which callers cast to
     * JSONObject. A missing file or a parse error is logged and gives null instead of an
     * exception.
     */
    private Object readJsonSimpleDemo(String fileName) {

        FileReader reader = null;

        Object returnObj = null;
        try {
            reader = new FileReader(fileName);
        } catch (Exception ex) {
            m_log4j.error("Error thrown while reading fileName::" + fileName);
        }

        if (reader != null) {
            //JSON parser object to parse read file
            JSONParser jsonParser = new JSONParser();
            try {
                returnObj = jsonParser.parse(reader);
            } catch (Exception ex) {
                m_log4j.info("Error thrown while parsing JSON::" + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return returnObj;
    }

    //fetches the current user; on AccessDenied the user ARN is taken from the error message
    public boolean GetUser(ErrorDetails[] errDetails) {

        // Looks up the user that owns the client's keys and, on success, records name, ARN and
        // account ID as CreateUser does. On AccessDenied the same three values are taken from the
        // denial message, yet the method still returns false and leaves errDetails[0] as the
        // caller set it. Other IAM error codes are only logged.
        boolean createStatus = false;
        try {

            GetUserResult response = null;

            try {
                response = m_iamClient.getUser();
            } catch (AmazonIdentityManagementException ex) {

                m_log4j.error("Error thrown while getting user details::errorCode:" + ex.getErrorCode()
                        + "::errMsg::" + ex.getErrorMessage());

                if (ex.getErrorCode().contentEquals("AccessDenied")) {

                    GetUserNameFromErrorMessage(ex.getErrorMessage());
                }
            } catch (Exception ex) {
                m_log4j.error("Exception thrown while executing get user request::" + ex.getMessage());
                errDetails[0] = ProcessException(ex, " executing get user request");
            }

            if (response != null) {
                m_log4j.info("The ARN of the User is " + response.getUser().getArn());
                m_userName = response.getUser().getUserName(); //updating user name here

                //extract the account id from the user ARN
                m_iamUserARN = response.getUser().getArn();
                int indexOf = m_iamUserARN.indexOf("arn:aws:iam::");
                int lengthOfStr = "arn:aws:iam::".length();
                int fromIndex = indexOf + lengthOfStr;
                int toIndex = m_iamUserARN.indexOf(":user");

                m_accountID = m_iamUserARN.substring(fromIndex, toIndex);
                m_log4j.info("accountID::" + m_accountID);
                createStatus = true;
            }
        } catch (Exception ex) {
            m_log4j.error("Error thrown while performing Attach Role Policy operation::" + ex.getMessage());
            errDetails[0] = ProcessException(ex, " while performing Attach Role Policy operation");
        }
        return createStatus;
    }

    //Get the user ARN between 'User: ' and ' is not authorized to perform' in the error message
    private void GetUserNameFromErrorMessage(String errorMessage) {

        // Example: for "User: arn:aws:iam::123456789012:user/app is not authorized to perform:
        // iam:GetUser", beginIndex is 0 + 6 = 6, because "User :" has the same six characters as
        // the "User: " searched for, and endIndex is where " is not authorized" begins. If that
        // phrase is absent, endIndex is -1 and substring throws, which GetUser's outer catch
        // records.
        int beginIndex = errorMessage.indexOf("User: ");
        beginIndex += "User :".length();

        int endIndex = errorMessage.indexOf(" is not authorized to perform");
        m_iamUserARN = errorMessage.substring(beginIndex, endIndex);
        m_log4j.info("GetUserNameFromErrorMessage::IamUserARN::" + m_iamUserARN);

        //ARN format: arn:aws:iam::<account id>:user/<user name>
        //get the user name after the first '/'
        m_userName = m_iamUserARN.substring(m_iamUserARN.indexOf("/")+1);
        m_log4j.info("GetUserNameFromErrorMessage::UserName::" + m_userName);

        // The same prefix arithmetic as in CreateUser: 13 + 0 up to the ":user" index isolates
        // 123456789012.
        int indexOf = m_iamUserARN.indexOf("arn:aws:iam::");
        int lengthOfStr = "arn:aws:iam::".length();
        int fromIndex = indexOf + lengthOfStr;
        int toIndex = m_iamUserARN.indexOf(":user");

        m_accountID = m_iamUserARN.substring(fromIndex, toIndex);
        m_log4j.info("accountID::" + m_accountID);
    }

    /**
     * Turns any exception into a new ErrorDetails holding a code, a message and a handling method.
     * The instanceof order matters: in the SDK, AmazonIdentityManagementException and
     * AmazonS3Exception extend AmazonServiceException, which extends AmazonClientException, so
     * testing a parent first would send IAM and S3 errors to the generic branches. Every path also
     * logs a closing line and prints the stack trace.
     */
    public ErrorDetails ProcessException(Exception e, String processInWhichExceptionIsThrown) {

        ErrorDetails errDetails = new ErrorDetails();

        if (e instanceof AmazonIdentityManagementException) {
            String errorMessage = ((AmazonIdentityManagementException) e).getErrorMessage();
            String errorCodeString = ((AmazonIdentityManagementException) e).getErrorCode();

            m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"
                    + m_bucketName + ":in AmazonS3Exception:Code:" + errorCodeString + "::msg::" + errorMessage);
            SetErrorDetailsForIAMException(errorCodeString, errDetails);

            e.printStackTrace();
        }

        //if this instance is AmazonS3Exception get the error xml
        else if (e instanceof AmazonS3Exception) {
            // The raw error XML may be null, in which case SetErrorDetailsForS3Exception skips
            // parsing and maps the code alone.
            String errorXML = ((AmazonS3Exception) e).getErrorResponseXml();
            String errorCodeString = ((AmazonS3Exception) e).getErrorCode();

            m_log4j.error("Error xml received while " + processInWhichExceptionIsThrown + ":"
                    + m_bucketName + ":in AmazonS3Exception:" + errorXML);
            SetErrorDetailsForS3Exception(errorXML, errorCodeString, errDetails);
            e.printStackTrace();
        } else if (e instanceof AmazonServiceException) {
            String errorMsg = ((AmazonServiceException) e).getErrorMessage();
            String errorCodeString = ((AmazonServiceException) e).getErrorCode();

            m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"
                    + m_bucketName + ": in AmazonServiceException:" + errorMsg);
            // Plain service exceptions use the same code table as S3 but carry no XML, so no
            // detailed message is filled in.
            SetErrorDetailsForServiceException(errorCodeString, errDetails);
        } else if (e instanceof AmazonClientException) {
            String errorMsg = e.getMessage();

            m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"
                    + m_bucketName + ":in AmazonClientException:" + errorMsg);
            SetErrorDetailsForClientException(errorMsg, errDetails);
        } else {
            String errorMsg = e.getMessage();

            m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"
                    + m_bucketName + ":in Exception:" + errorMsg);
            // Non-SDK exceptions are classified by their message text, the same way as client
            // exceptions.
            SetErrorDetailsForClientException(errorMsg, errDetails);
        }

        m_log4j.error("Error message received while " + processInWhichExceptionIsThrown + ":"
                + m_bucketName + ":: in Exception :error::" + e.getMessage());
        e.printStackTrace();

        return errDetails;
    }

    /**
     * First puts the XML Message and Details into errorDetails, then maps the code. Every branch
     * of the mapping overwrites errorMessage with the ErrorCodes text, so only Details survives,
     * and the InvalidArgument branch reads it.
     */
    public void SetErrorDetailsForS3Exception(String errorResponseXML, String errorCodeString,
                                              ErrorDetails errorDetails) {
        //parse the error xml for the message and details
        if (errorResponseXML != null)
            GetErrorDetailsFromErrorXML(errorDetails, errorResponseXML);

        SetErrorDetailsForServiceException(errorCodeString, errorDetails);
    }

    /**
     * Maps an exact, case-sensitive error code, either a service code such as NoSuchBucket or an
     * HTTP status line such as 404 Not Found, to an ErrorCodes entry and a handling method stored
     * as the enum ordinal. Unknown codes fall through to GENERIC_ERROR_CODE with UNHANDLED.
     * Example: AccessDenied gives PERMISSION_INSUFFICIENT with WAIT_FOR_USER.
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

            // 302 Found is the only code in this table handled by REATTEMPT.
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
            //the detailed message tells whether uniform bucket-level access is enabled
            if (errorDetails.detailedErrorMessage.contains("that has uniform bucket-level access")) {
                // On the S3 path, GetErrorDetailsFromErrorXML has already copied the XML Details
                // element into detailedErrorMessage before this test runs.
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
        } else {
            errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();

            errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
        }
    }

    /**
     * Classifies exceptions by substrings of their message, tested in order so the first match
     * wins; a null message is treated as empty and ends as GENERIC_ERROR_CODE with UNHANDLED.
     * Example: "Unable to execute HTTP request: Unrecognized SSL message" matches the SSL branch
     * before the HTTP one, giving UNABLE_TO_CONNECT_WITH_HTTPS with WAIT_FOR_USER instead of a
     * generic reattempt.
     */
    public void SetErrorDetailsForClientException(String errorMsg, ErrorDetails errorDetails) {

        if (errorMsg == null)
            errorMsg = "";

        //"Connection refused"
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

            // The only branch that sends the caller on to the next file rather than retrying or
            // waiting.
            errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.MOVE_TO_NEXT_FILE.ordinal();
        } else {
            errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();

            errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
        }
    }

    /**
     * Reads the text of the first Message and Details elements under the first Error element. A
     * missing element leaves an empty string, and both fields are written into errorDetails either
     * way.
     */
    public void GetErrorDetailsFromErrorXML(ErrorDetails errorDetails, String xmlString) {

        m_log4j = ObjectStorageWrapper.GetLoggerObject();
        String errorMessage = "";
        String details = "";

        m_log4j.info("Error XML recvd::" + xmlString);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;

        try {
            //the error xml comes from the server, so doctypes and external entities are refused
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // A feature or builder failure is only printed; if builder or dc ends up null, the
        // dereference that follows throws NullPointerException to the caller.
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        InputSource is = new InputSource(new StringReader(xmlString));

        Document dc = null;
        try {
            dc = builder.parse(is);
        } catch (SAXException | IOException e) {
            e.printStackTrace();
        }

        // A document without an Error element leaves both fields empty.
        Element e = (Element) dc.getElementsByTagName("Error").item(0);

        if (e != null) {
            Element msgElem = (Element) e.getElementsByTagName("Message").item(0);
            if (msgElem != null)
                errorMessage = msgElem.getTextContent();

            Element detailsElem = (Element) e.getElementsByTagName("Details").item(0);
            if (detailsElem != null)
                details = detailsElem.getTextContent();
        }

        errorDetails.errorMessage = errorMessage;
        errorDetails.detailedErrorMessage = details;

        m_log4j.info("Error message recvd::" + errorMessage);
    }

    /**
     * IAM codes have their own table: EntityAlreadyExists, which IAM returns when a role, user or
     * policy name is already taken, maps to ENTITY_ALREADY_EXISTS with DONT_EVER_RETRY, and every
     * other IAM code maps to the generic error with UNHANDLED.
     */
    public void SetErrorDetailsForIAMException(String errorCodeString, ErrorDetails errorDetails) {

        if (errorCodeString.equals("EntityAlreadyExists")) {
            errorDetails.errorCode = ErrorCodes.ENTITY_ALREADY_EXISTS.geterrorCode();
            errorDetails.errorMessage = ErrorCodes.ENTITY_ALREADY_EXISTS.geterrorMsg();

            errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.DONT_EVER_RETRY.ordinal();
        } else {
            errorDetails.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errorDetails.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();

            errorDetails.handlingMethod = ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal();
        }
    }

}
