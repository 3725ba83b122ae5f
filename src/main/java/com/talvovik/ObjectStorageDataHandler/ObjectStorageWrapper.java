package com.talvovik.ObjectStorageDataHandler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.BDRMySQL.ScheduleAndEntityDetails;
import com.talvovik.CloudLogger.CloudLogger;
import com.talvovik.FileUtil.FileUtil;
import com.talvovik.JavaAzureStorageApi.AzureBlobStorageApi;
import com.talvovik.JavaGoogleCloudApi.GoogleCloudStorageApi;
import com.talvovik.JavaS3Api.S3Api;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectStorageWrapper implements Runnable{

    /**
     * The active back end. It stays null until InitializeObjectStorageBasedOnRepoType finds a
     * matching repository type, and nearly every operation method dereferences it.
     */
    ObjectStorageInterface              m_objectStorageInterface;
    /**
     * Credentials and location of the bucket or container. A constructor, GetCloudCredentials or
     * GetS3AccessDetails fills them, and the back-end constructor receives them as they stand when
     * the back end is built.
     */
    String                              accessKey; 
    String                              secretKey;
    String                              bucketName;
    String                              endPoint;
    String                              region;
    public int                          m_globalRepoID;
    /**
     * Set to 1 together with m_globalRepoIDForCredUpdated to make CheckAndUpdateCredentials reload
     * credentials for that repository and rebuild the back end. Both are reset to 0 after the
     * reload.
     */
    public int                          m_isCredentialUpdated ;
    public int                          m_globalRepoIDForCredUpdated ;
    /**
     * One of the VEMBU_REPOSITORY_TYPE codes, or -1 when not yet known. GetCloudCredentials fills
     * it from the database only while it is below 1.
     */
    public int                          m_repoType;
    /**
     * A value of 1 forces the S3 back end with keys read from the XML configuration file, whatever
     * m_repoType holds.
     */
    public int                          s3Enabled;
    public boolean                      useSSL;
    public boolean                      m_s3DebugTrace;
    /**
     * True while the upload loop is parked in wait() after an error that needs user action. It is
     * written under lock.
     */
    public boolean                      isWaiting;
    /**
     * Stops DisplayNotification from inserting a notification more than once during one wait. It
     * is cleared each time a wait ends.
     */
    public boolean                      isNotificationUpdated;
    /**
     * Guards the queue, the static proxy record, the wait flags and the database row deletes. The
     * upload loop takes it at the start of each pass and releases it before any long upload or
     * sleep.
     */
    public final ReentrantLock          lock = new ReentrantLock();
    /**
     * Pending files and directories. The loop in ListAndUploadFilesToCloud removes entries from
     * the head while holding lock.
     */
    public ArrayDeque<MySQLWrapper.UploadDetails>    uploadDetailsQueue = new ArrayDeque<MySQLWrapper.UploadDetails>();
    /**
     * Static, so every instance shares one logger. GetLoggerObject creates it on first use.
     */
    public static Logger                m_log4j;
    /**
     * Static proxy settings shared by all instances. SetWebProxyDetails, GetCloudCredentials and
     * UpdateProxyDetails write it.
     */
    public static MySQLWrapper.PartnerProxyDetails   m_proxyDetails;
    /**
     * Cached back-end settings where -1 means not given. InitializeObjectStorageBasedOnRepoType
     * skips unset values when it builds a back end, so a setter called before initialisation still
     * takes effect.
     */
    int                                 m_storageAccessTierType = -1;
    int                                 m_endPointAccessMethod = -1;
    boolean                             m_isImmutabilityEnabled = false;
    int                                 m_objectLockMode = -1;
    /**
     * Schedule details per backup group ID in a plain HashMap. Nothing in this class synchronises
     * access to it.
     */
    Map<Integer, ScheduleAndEntityDetails> m_backupScheduleDetailsMap = new HashMap<Integer, ScheduleAndEntityDetails>();

    /**
     * Numeric repository type codes that are compared with the ints read from the database.
     * getValue returns the code, for example 13 for Azure Blob storage and 15 for native Google
     * Cloud Storage.
     */
    public enum VEMBU_REPOSITORY_TYPE 
    {
        AMAZON_S3_REPO(11),
        S3_COMPATIBLE_REPO(12),
        AZURE_BLOB_STORAGE_REPO(13),
        GOOGLE_CLOUD_S3COMPATIBLE_REPO(14),
        GOOGLE_CLOUD_NATIVE_REPO(15);
        private int repotype = -1 ;
        private VEMBU_REPOSITORY_TYPE(int type)
        {
            repotype = type;
        }

        public int getValue()
        {
            return repotype;
        }
    };



    /**
     * Leaves the credentials empty, so the first InitializeObjectStorageBasedOnRepoType loads them
     * from the database for globalRepoID.
     */
    public ObjectStorageWrapper(int globalRepoID){
        
        m_globalRepoID     = globalRepoID;
        accessKey          = "";    
        secretKey          = "";
        bucketName         = "";
        endPoint           = "";
        region             = "";
        useSSL             = false;
        m_repoType         = -1;
        useSSL             = false;
        m_isCredentialUpdated  = 0;
        m_globalRepoIDForCredUpdated = 0;
        m_s3DebugTrace       = false;
        s3Enabled           = 0;
        m_log4j             =  GetLoggerObject();

    }

    /**
     * Takes the credentials directly. Because accessKey is then normally non-empty, initialisation
     * skips the database lookup unless s3Enabled is 1.
     */
    public ObjectStorageWrapper(int globalRepoID,String _accessKey, String _secretKey, String buckName, String _endPoint, String _region, boolean _useSSL,boolean _s3DebugTrace ){

        m_globalRepoID      = globalRepoID;
        accessKey           = _accessKey;    
        secretKey           = _secretKey;
        bucketName          = buckName;
        endPoint            = _endPoint;
        region              = _region;
        useSSL              = _useSSL;
        m_isCredentialUpdated   = 0;
        m_globalRepoIDForCredUpdated = 0;
        m_s3DebugTrace = _s3DebugTrace;
        s3Enabled           = 0;
        m_log4j             =  GetLoggerObject();

    }

    /**
     * A repository ID of -1 marks that none is set yet. setRepoID can supply one before
     * initialisation.
     */
    public ObjectStorageWrapper( ) {

        m_globalRepoID      = -1;
        accessKey           = "";
        secretKey           = "";
        bucketName          = "";
        endPoint            = "";
        region              = "";
        useSSL              = false;
        m_repoType          = -1;
        useSSL              = false;
        m_isCredentialUpdated   = 0;
        m_globalRepoIDForCredUpdated = 0;
        m_s3DebugTrace       = false;
        s3Enabled           = 0;
        m_log4j             =  GetLoggerObject();

    }

    /**
     * Returns true only for codes 11 to 15, the five enum values. Any other code, for example 10,
     * gives false.
     */
    public static boolean IsObjectStorageRepo(int repoType) {

        boolean isObjectRepo = false;

        if(repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() ||
           repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() ||
           repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue() ||
           repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue() ||
           repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue() ){

                isObjectRepo = true;

        }

        return isObjectRepo;
    } 

    /**
     * Opens a fresh database connection for this single query and closes it afterwards. Unlike
     * GetCloudCredentials, it leaves m_repoType unchanged.
     */
    public int GetRepositoryType() {

        int repoType = 0;
        MySQLWrapper mySQL = new MySQLWrapper();
        mySQL.Initialize("",-1);
        repoType = mySQL.GetBackupRepositoryType(m_globalRepoID);
        mySQL.Finalize();
        return repoType;
    }

    /**
     * Passing true turns s3Enabled on, but passing false never clears an earlier 1. The back end
     * is rebuilt straight away with the new type.
     */
    public void SetRepositoryType(int repoType,boolean s3BackupEnabled) {

        m_repoType = repoType;
        if(s3BackupEnabled) {

            s3Enabled = 1;
        }

        InitializeObjectStorageBasedOnRepoType();

    }

    /**
     * Credentials are loaded only when accessKey is still empty or S3 mode is on, so a wrapper
     * built with explicit keys uses them as given. One S3 client serves Amazon, S3-compatible and
     * Google S3-compatible repositories, and also serves any type when s3Enabled is 1. For any
     * other code no back end is built, and m_objectStorageInterface keeps its previous value,
     * which may be null.
     */
    public void InitializeObjectStorageBasedOnRepoType() {

        System.out.println("Inside IntializeObjectStorage::"+m_repoType+"::s3Enabled::"+s3Enabled);

        // S3 mode rereads the XML file on every call, so its keys replace whatever the fields
        // held. Example: with accessKey empty and s3Enabled 0, the database credentials for
        // m_globalRepoID are used.
        if(accessKey.isEmpty() || s3Enabled == 1) {
        
            if(s3Enabled == 1) {

                GetS3AccessDetails();
            }
            else {
                GetCloudCredentials(m_globalRepoID);
            }
        }

        System.out.println("RepoType after GetCloudCredentials::"+m_repoType+"::s3Enabled::"+s3Enabled);
        // The storage object is set up before the upload threads sharing this wrapper get it
        ObjectStorageInterface objectStorage = null;
        if(m_repoType == VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue() ||
           m_repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue() ||
           m_repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue() ||
           s3Enabled == 1){

                objectStorage = new S3Api(m_globalRepoID,accessKey, secretKey, bucketName, endPoint, region, useSSL, m_s3DebugTrace,s3Enabled,m_repoType);
        }
        else if(m_repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue()){

            objectStorage = new AzureBlobStorageApi(accessKey, secretKey, endPoint, bucketName, region);
            System.out.println("Interface object initialized with AzureBlobStorage");
        }
        else if(m_repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue()){

            objectStorage = new GoogleCloudStorageApi(accessKey, bucketName, region, endPoint, useSSL);
            System.out.println("Interface object initialized with GoogleCloudStorage");
        }

        if(objectStorage != null) {

            // Apply the settings that were given before the storage object was made
            if(m_storageAccessTierType >= 0) {
                objectStorage.SetStorageAccessTierType(m_storageAccessTierType);
            }
            if(m_endPointAccessMethod >= 0) {
                objectStorage.SetEndPointAccessMethod(m_endPointAccessMethod);
            }
            // Immutability has no unset marker, so false is pushed to the back end even when
            // SetImmutabilityStatus was never called.
            objectStorage.SetImmutabilityStatus(m_isImmutabilityEnabled);
            if(m_objectLockMode >= 0) {
                objectStorage.SetObjectLockMode(m_objectLockMode);
            }
            // The field is assigned only after InitializeUpload returns. If InitializeUpload
            // throws, the previous back end stays in m_objectStorageInterface.
            objectStorage.InitializeUpload();
            m_objectStorageInterface = objectStorage;
        }

        System.out.println("Going to get out of IntializeObjectStorage");
    }

    /**
     * Does nothing when no back end has been built.
     */
    public void FinalizeUpload() {

        if(m_objectStorageInterface != null) {

            m_objectStorageInterface.FinalizeUpload();
        }
    }

    /**
     * Fills the shared static proxy record under lock. On first use it creates the record through
     * an inner-class instance of MySQLWrapper. Every wrapper sees the new values because the
     * record is static.
     */
    public  void SetWebProxyDetails(boolean isProxyEnabled,int proxyConfigID, String proxyName, int proxyPort,int proxyType, String proxyUserName, String proxyPassword) {

        System.out.println("Inside SetWebProxyDetails");
        lock.lock();
        if(m_proxyDetails == null){

            System.out.println("proxyDetails is null");
            MySQLWrapper wrapper = new MySQLWrapper();
            m_proxyDetails = wrapper.new PartnerProxyDetails();
        }

        System.out.println("After lock");
        m_proxyDetails.m_isProxyAvailable   = isProxyEnabled;
        m_proxyDetails.m_proxyConfigID      = proxyConfigID;
        m_proxyDetails.m_proxyName          = proxyName;
        m_proxyDetails.m_proxyPort          = proxyPort;
        m_proxyDetails.m_proxyType          = proxyType;
        m_proxyDetails.m_proxyUserName      = proxyUserName;
        m_proxyDetails.m_proxyPassword      = proxyPassword;
        lock.unlock();
        System.out.println("Getting out of SetWebProxy");
    }

    /**
     * Stores the value so a later rebuild applies it again, and forwards it at once when a back
     * end already exists.
     */
    public void SetStorageAccessTierType(int storageAccessTierType) {

        m_storageAccessTierType = storageAccessTierType;
        if(m_objectStorageInterface != null) {
            m_objectStorageInterface.SetStorageAccessTierType(storageAccessTierType);
        }
    }

    /**
     * Same caching pattern as the tier setter, so the method survives a rebuild caused by a
     * credential reload.
     */
    public void SetEndPointAccessMethod(int endPointAccessMethod) {

        m_endPointAccessMethod = endPointAccessMethod;
        if(m_objectStorageInterface != null) {
            m_objectStorageInterface.SetEndPointAccessMethod(endPointAccessMethod);
        }
    }

    /**
     * Cached even when false, and InitializeObjectStorageBasedOnRepoType always reapplies the
     * cached value.
     */
    public void SetImmutabilityStatus(boolean isImmutabilityEnabled) {

        m_isImmutabilityEnabled = isImmutabilityEnabled;
        if(m_objectStorageInterface != null) {
            m_objectStorageInterface.SetImmutabilityStatus(isImmutabilityEnabled);
        }
    }

    /**
     * Cached for later rebuilds. A negative value is stored but is not reapplied on rebuild.
     */
    public void SetObjectLockMode(int objectLockMode) {

        m_objectLockMode = objectLockMode;
        if(m_objectStorageInterface != null) {
            m_objectStorageInterface.SetObjectLockMode(objectLockMode);
        }
    }

    /**
     * On the first lookup for a group, creates and stores an empty ScheduleAndEntityDetails.
     * Callers therefore always get a non-null entry, and changes they make to it stay in the map.
     */
    public ScheduleAndEntityDetails GetBackupScheduleDetailsFromMap(int backupGroupID) {

        if(!m_backupScheduleDetailsMap.containsKey(backupGroupID)) {
            m_backupScheduleDetailsMap.put(backupGroupID, new ScheduleAndEntityDetails());
        }
        return m_backupScheduleDetailsMap.get(backupGroupID);
    }

    /**
     * Replaces any existing entry for the group.
     */
    public void PopulateBackupScheduleDetailsMap(int backupGroupID, ScheduleAndEntityDetails scheduleEntityDetails) {

        m_backupScheduleDetailsMap.put(backupGroupID, scheduleEntityDetails);
    }

    /**
     * Changes only the ID. Credentials and the back end stay as they are until the next
     * initialisation.
     */
    public void setRepoID(int globalRepoID) {

        m_globalRepoID = globalRepoID;
    }

    public static  void main(String args[]) throws IOException {

        String aString = "";

        System.out.println("Resultant XML::"+aString);

    }

    /**
     * Reads the AccessKey, SecretKey and BucketName attributes of the first S3Configuration
     * element in a fixed XML file, and does nothing unless s3Enabled is 1. Any parse or I/O error
     * is printed and the fields keep their previous values. Endpoint, region and SSL flag are not
     * read here.
     */
    public void GetS3AccessDetails() {

        try {

            if(s3Enabled == 1){
                File xmlConfFileS3              = new File("/vembubdr/SGCloudConf/S3Conf.xml");
                DocumentBuilderFactory dbFactoryS3   = DocumentBuilderFactory.newInstance();
                // Reject DOCTYPE declarations so external entities are never resolved
                dbFactoryS3.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dbFactoryS3.setExpandEntityReferences(false);
                DocumentBuilder dBuilderS3           = dbFactoryS3.newDocumentBuilder();
                Document docS3                       = dBuilderS3.parse(xmlConfFileS3);
                // item(0) returns null when the file has no S3Configuration element. In that case
                // the check below leaves all fields unchanged.
                Element dbEle                   = (Element)docS3.getElementsByTagName("S3Configuration").item(0);
                if(dbEle != null){

                    // Under DOM rules, getAttribute returns an empty string for a missing
                    // attribute, so a key can still be empty after this step.
                    accessKey = dbEle.getAttribute("AccessKey");
                    secretKey = dbEle.getAttribute("SecretKey");
                    bucketName = dbEle.getAttribute("BucketName");
                }
            }
        }

        catch(Exception e){
            e.printStackTrace();
        }
    } 

    /**
     * Wraps UploadFileToObjStorage with an expiration time of 0 and reports Status 1 or 0.
     * ConstructResponseXML reads errDetails[0], so if the back end leaves it null, the resulting
     * exception is caught there and an empty string is returned.
     */
    public String UploadFile(String  fileName, String s3FileKey){

        String retXML   = "";
        int statusVal = 0;
        boolean uploadStatus = false;
        ErrorDetails[] errDetails = new ErrorDetails[1];

        uploadStatus = UploadFileToObjStorage(fileName,s3FileKey,0L,errDetails);

        if(uploadStatus) {

            statusVal = 1;
        }

        retXML = ConstructResponseXML(statusVal,"ObjectStorageUpload",errDetails[0]);

        return retXML;
    }


    /**
     * Runs up to five attempts back to back with no delay and returns true on the first success.
     * errDetails holds whatever the last attempt wrote. An exception, for example from a null back
     * end, ends the attempts, is logged, and gives false.
     */
    public boolean UploadFileToObjStorage(String fileName, String s3FileKey, long expirationTime, ErrorDetails[] errDetails) 
    { 
        boolean status = false;
        try {
            int reAttemptCount = 5;
            for(int reAttempt = 0; reAttempt < reAttemptCount; reAttempt++)
            {
                status      = m_objectStorageInterface.UploadFile(fileName,s3FileKey,expirationTime,errDetails);
                if(status){
                    return status;
                }
            }
            return status;
        }
        catch(Exception except){
            
            m_log4j.info("Error thrown while calling UploadFile function from interface::" + except.getMessage());    
        }

        return status;
    }

    /**
     * Makes a single attempt with no retry. Exceptions are logged and reported as false.
     */
    public boolean DownloadFileToObjStorage(String fileName, String s3FileKey, ErrorDetails[] errDetails) 
    { 

        boolean status = false;
        try{
            status      = m_objectStorageInterface.DownloadFile(fileName,s3FileKey,errDetails);
        }
        catch(Exception except){
            
            m_log4j.info("Error thrown while calling Download function from interface::" + except.getMessage());    
        }

        return status;
    }

    /**
     * Rebuilds the back end first, so this works even on a wrapper that was never initialised. The
     * bucket and repository come from the wrapper's fields.
     */
    public String DownloadFile(String fileName, String s3FileKey, String buckName, int globalRepoID) {

        
        int statusVal = 0;
        boolean downloadStatus = false;
        ErrorDetails[] errDetails = new ErrorDetails[1];
        m_log4j             =  GetLoggerObject();
        String message = "";

        InitializeObjectStorageBasedOnRepoType();

        downloadStatus =  DownloadFileToObjStorage(fileName, s3FileKey, errDetails);

        if(downloadStatus) {

            statusVal = 1;
        }

        message = ConstructResponseXML(statusVal,"ObjectStorageDownload", errDetails[0]); 
    
        return message;

    }

    /**
     * Worker loop that runs forever. Each pass takes lock, reads the queue size, refreshes the
     * database connection and applies any pending credential change. It then processes one entry,
     * or sleeps five minutes if the queue is empty. Single files are retried according to the back
     * end's error handling method, while each file in a directory gets exactly one upload call.
     * The method returns only when an exception escapes the loop; it then returns an error XML and
     * closes the database connection.
     */
    public String ListAndUploadFilesToCloud(int globalRepoID) {

        System.out.println("ListAndUploadFilesToCloud:globalRepoID:" + globalRepoID);
        boolean                 status              = false;
        int                     clusterID           = -1;
        int                     subDomainID         = -1;
        String                  message             = "";
        String                  errorMessage        = "";
        FileUtil                fileUtil            = new FileUtil();
        MySQLWrapper            mySQLWrapper        = new MySQLWrapper();
        mySQLWrapper.SetLoggerObject(m_log4j);
        mySQLWrapper.Initialize("",-1);
        // Placeholder value that each removal from the queue overwrites.
        MySQLWrapper.UploadDetails l_uploadDetails  = mySQLWrapper.new UploadDetails();
        int                     queueSize           = -1; 

        // Loads database credentials even when fields were already set.
        // InitializeObjectStorageBasedOnRepoType then skips the database because accessKey is
        // filled, unless S3 mode rereads the XML keys.
        GetCloudCredentials(globalRepoID);

        InitializeObjectStorageBasedOnRepoType();

        try{

            while(true)
            {
                // The lock covers the size check, the connection check and the credential refresh.
                // Both branches below release it before any upload or sleep.
                lock.lock();
                queueSize = uploadDetailsQueue.size();
                System.out.println("Size of S3Api.uploadDetailsQueue::"+queueSize);
                m_log4j.info("Size of S3Api.uploadDetailsQueue::"+queueSize);
                mySQLWrapper.CheckAndUpdateConnection();
                CheckAndUpdateCredentials();

                if ( queueSize > 0 )
                { 	

                    try  
                    {
                        l_uploadDetails   = uploadDetailsQueue.remove();

                    }
                    catch (NoSuchElementException excp)
                    {
                        m_log4j.error("Error Catched in queue.remove::"+excp.getMessage());    
                    }

                    System.out.println("::FileName::"+l_uploadDetails.localFileName);
                    m_log4j.info("::FileName::"+l_uploadDetails.localFileName);
                    lock.unlock();
                    // Entries whose type is neither 1 nor 2 are removed from the queue and not
                    // otherwise handled.
                    if(l_uploadDetails.uploadType == 1) //Upload File
                    {
                        try 
                        {
                            
                            // Running total of five-minute REATTEMPT sleeps for this file. Trace:
                            // sleeps happen at totals 0, 5, …, 30, so seven sleeps (35 minutes)
                            // pass before the loop switches to waiting for the user. The total is
                            // never reset, so any later REATTEMPT for the same file goes straight
                            // to waiting.
                            long totalSleepTime = 0l;

                            while(true)
                            {
                                // A fresh array on each attempt keeps an error from an earlier try
                                // from being read as the current one.
                                ErrorDetails [] errorDetailsArray = new ErrorDetails[1];
                                try
                                {
                                    // On success, the local file is deleted unless keepLocal is
                                    // set, and the file's row is then removed from the cloud file
                                    // table under lock.
                                    boolean uploadStatus = UploadFileAndDeleteLocalFile(l_uploadDetails,1,errorDetailsArray);
                                    
                                    if(uploadStatus)
                                    {   

                                        int delStatus = -1;
                                        lock.lock();
                                        delStatus =  mySQLWrapper.DeleteFromCloudFileMaster(l_uploadDetails.localFileName);
                                        lock.unlock();
                                        // A return value of 0 means the row was deleted. Other
                                        // values only skip the message, and the loop still moves
                                        // on to the next entry.
                                        if(delStatus == 0)
                                        System.out.println("Deletion successful");    
                                        break;    
                                        
                                    } 
                                    else if(!uploadStatus)
                                    {
                                        
                                        // The back end is expected to fill errorDetailsArray[0] on
                                        // failure. A null here throws, and the catch below then
                                        // gives up on this file.
                                        ErrorDetails errorDetails = errorDetailsArray[0];

                                        System.out.println("Upload Failed :"+uploadStatus);
                                        
                                        m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage+"::ErrorHandlingMethod::"+errorDetails.handlingMethod);
                                        
                                        // Handling methods are compared by ordinal, so the order
                                        // of the ErrorHandlingMethod constants must match the
                                        // numbers the back ends store.
                                        if(errorDetails.handlingMethod == ErrorDetails.ErrorHandlingMethod.MOVE_TO_NEXT_FILE.ordinal())
                                        {
                                       
                                            // Marks the file as failed in the database and leaves
                                            // the inner loop. The local file is kept.
                                            mySQLWrapper.UpdateUploadStatusForChunkFiles(globalRepoID, l_uploadDetails.localFileName, MySQLWrapper.UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
                                            m_log4j.error("FileName upload failed and uplod status updated as "+MySQLWrapper.UPLOAD_STATUS.UPLOAD_FAILED.ordinal()+"::"+l_uploadDetails.localFileName);    
                                            break;
                                       
                                        }
                                        else if(errorDetails.handlingMethod == ErrorDetails.ErrorHandlingMethod.WAIT_FOR_USER.ordinal())
                                        {
                                        
                                            m_log4j.error("Came waitForUser block.Going to wait till user takes action");
                                            m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage);
                                            
                                            // The notification is raised and isWaiting is set
                                            // under lock, so any code that takes the lock sees a
                                            // consistent state.
                                            lock.lock();
                                            isWaiting = true;
                                            DisplayNotification(mySQLWrapper, l_uploadDetails,errorDetails);
                                            lock.unlock();
                                            
                                            synchronized (this) 
                                            {
                                                // Waits on this object's monitor for at most 30
                                                // minutes. A notify on this wrapper ends the wait
                                                // early. Either way the same file is retried after
                                                // any credential change flagged in the meantime has
                                                // been applied.
                                                wait(30*60*1000L);

                                            }
                                            
                                            m_log4j.error("Signal received::So going to retry");
                                            lock.lock();
                                            isWaiting = false;
                                            isNotificationUpdated = false;
                                            CheckAndUpdateCredentials();
                                            lock.unlock();
                                        }
                                        else if(errorDetails.handlingMethod == ErrorDetails.ErrorHandlingMethod.REATTEMPT.ordinal())
                                        {
                                        
                                            m_log4j.error("Came canRetry block.Going to sleep for 5 mins and will reattaempt");
                                            m_log4j.error("ErrorDetails recvd:"+errorDetails.errorCode+"::"+errorDetails.errorMessage);
                                            
                                            // Keeps sleeping five minutes per REATTEMPT while the
                                            // running total is at most 30 minutes.
                                            if(totalSleepTime <= (30*60*1000L))    
                                            {            
                                                Thread.sleep(5*60*1000L);
                                                totalSleepTime += (5*60*1000L);
                                            }
                                            else
                                            {
                                                m_log4j.error("Waited for a total of 30 mins.Now going to wait for user");
                                                lock.lock();
                                                isWaiting = true;
                                                DisplayNotification(mySQLWrapper,l_uploadDetails,errorDetails);
                                                lock.unlock();
                                                
                                                synchronized (this) 
                                                {
                                                    // Same bounded wait as the WAIT_FOR_USER branch.
                                                    // Because totalSleepTime is not reset, every later
                                                    // REATTEMPT for this file lands here again.
                                                    wait(30*60*1000L);

                                                }
                                        
                                                m_log4j.error("user notified the wait and gonna continue the upload");
                                                lock.lock();
                                                isWaiting = false;
                                                isNotificationUpdated = false;
                                                CheckAndUpdateCredentials();
                                                lock.unlock();
                                            }
                                        
                                        }
                                        else if(errorDetails.handlingMethod == ErrorDetails.ErrorHandlingMethod.UNHANDLED.ordinal() || errorDetails.handlingMethod == -1 )
                                        {   
                                            
                                            mySQLWrapper.UpdateUploadStatusForChunkFiles(globalRepoID, l_uploadDetails.localFileName, MySQLWrapper.UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
                                            m_log4j.error("FileName upload failed and uplod status updated as "+MySQLWrapper.UPLOAD_STATUS.UPLOAD_FAILED.ordinal()+"::"+l_uploadDetails.localFileName);    
                                            break;
                                        
                                        }
                                    
                                    }
                                
                                }


                                catch (Exception ex) 
                                {
                                    // Any exception gives up on this file without changing its
                                    // database status.
                                    System.out.println("Error occured while uploading and deleting the file:"+ex.getMessage());
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        catch(Exception e) 
                        {
                            System.out.println("Error occured during executing delete query");
                            e.printStackTrace();
                        }
                    }
                    else if(l_uploadDetails.uploadType == 2)// directory
                    {

                        // Directory entries are not retried. Each listed file gets one upload
                        // call, and the outcomes are folded into a single result.
                        ErrorDetails[]               errDetails       = new ErrorDetails[1];
                        ArrayList<String>            fileList         = new ArrayList<String>();
                        fileList = fileUtil.ListSubFiles(l_uploadDetails.localFileName);
                        Iterator<String>             fileIter         = fileList.iterator();
                        // Starts as true only for a non-empty listing, so an empty directory's row
                        // is never deleted. Example: with files a and b where b fails, the result
                        // is false and the row stays.
                        boolean                      uploadResult     = !fileList.isEmpty();
                        String                       localFolderName  = l_uploadDetails.localFileName;
                        String                       s3FileKeyOfFolder = l_uploadDetails.s3FileKey;

                        System.out.println("Size of file List::"+fileList.size() );	
                        while(fileIter.hasNext())
                        {
                            String subFileName = fileIter.next();
                            // Reuses the queue entry as a per-file request by rewriting its paths.
                            // The folder name and key are saved in locals for the final row
                            // delete.
                            l_uploadDetails.localFileName = localFolderName + "/" + subFileName;
                            l_uploadDetails.s3FileKey = s3FileKeyOfFolder + "/" + subFileName;
                            // The upload call comes first in the && expression so every file is
                            // still attempted after an earlier failure. keepLocal from the
                            // directory entry applies to each file.
                            uploadResult = UploadFileAndDeleteLocalFile(l_uploadDetails,1,errDetails) && uploadResult;
                            System.out.println("Result of Upload File::"+uploadResult);
                        }
                        
                        if(uploadResult)
                        {	
                            int delStatus = -1;
                            lock.lock();
                            delStatus =  mySQLWrapper.DeleteFromCloudFileMaster(localFolderName);
                            lock.unlock();
                            if(delStatus == 0)
                            System.out.println("Deletion successful");    		
                        }
                    }	
                }
                else 
                {	
                    // The lock is released before the five-minute idle sleep so the queue can be
                    // filled in the meantime.
                    lock.unlock();
                    m_log4j.info("Queue is empty... So going to sleep for 5 mins");    
                    Thread.sleep(5*60*1000L); //sleep for 5mins
                    continue;
                }
            }
        }
        catch (Exception e) 
        {
            System.out.println("Error occured during executing upload query");
            e.printStackTrace();
            System.out.println("some Error Occured while uploading file to S3" + e.getMessage());
            errorMessage = "<StoreGrid><S3ListAndUpload Status='0' ErrorMessage='"+e.getMessage() +"'/></StoreGrid>";
                            
            if(status)
            {    
                message = "<StoreGrid><S3ListAndUpload Status='1' ErrorMessage=''/></StoreGrid>";
            }    
            else 
            {    
                message = errorMessage;
            }
            
            // Closing the database connection happens only on this exit path, because the loop
            // above never ends normally.
            mySQLWrapper.Finalize();
            return message;
        }
    
    }

    /**
     * Calls UploadFileToObjStorage, which may make up to five attempts. The local file is deleted
     * only when the upload succeeded and keepLocal is 0. A failed local delete is not reported, so
     * the result reflects only the upload.
     */
    public boolean UploadFileAndDeleteLocalFile(MySQLWrapper.UploadDetails uploadDetails,int uploadPlatform,ErrorDetails[] errorDetails)
    {
        

        FileUtil         fileUtil = new FileUtil();
        boolean uploadResult = UploadFileToObjStorage(uploadDetails.localFileName,uploadDetails.s3FileKey,uploadDetails.m_expirationTime,errorDetails);

        if (uploadResult == true && uploadDetails.keepLocal == 0) 
        {
            boolean delStatus = fileUtil.DeleteFile(uploadDetails.localFileName);
            if(delStatus)
            {
                System.out.println("File Deleted successfully::"+uploadDetails.localFileName);    	 
                m_log4j.info("File Deleted successfully::"+uploadDetails.localFileName);    	
            }
        }
        return uploadResult;
    }

    /**
     * Overwrites all six connection fields from the database and reloads the shared proxy record
     * under lock. Because lock is reentrant, callers that already hold it, such as the upload
     * loop, do not block here.
     */
    public void GetCloudCredentials(int globalRepoID) {

        MySQLWrapper mySQLWrapper = new  MySQLWrapper();
        // DBPort is assigned through the class, so the value is shared by every MySQLWrapper, not
        // only this one.
        MySQLWrapper.DBPort   = 32010;
        mySQLWrapper.SetLoggerObject(m_log4j);
        mySQLWrapper.Initialize("",-1);

        m_log4j.info("S3Api:GetCloudCredentials::GlobalRepo ID::"+globalRepoID);
        MySQLWrapper.CloudCredentials   cloudCred = mySQLWrapper.GetCloudCredentials(globalRepoID);

        // A type already set, for example 13 from SetRepositoryType, is kept; only -1 or 0
        // triggers the database lookup.
        if(m_repoType < 1) {
            m_repoType = mySQLWrapper.GetBackupRepositoryType(globalRepoID);    
        }

        accessKey  = cloudCred.accessKey;
        secretKey  = cloudCred.secretKey;
        bucketName = cloudCred.bucketName;
        endPoint   = cloudCred.endPoint;
        region     = cloudCred.region;
        useSSL     = cloudCred.useSSL;

        m_log4j.info("S3Api:GetCloudCredentials::bucket_name::"+bucketName+"::endpoint::"+endPoint+"::region::"+region);    
        lock.lock();
        m_proxyDetails   =  mySQLWrapper.GetPartnerProxyDetails();
        lock.unlock();
        mySQLWrapper.Finalize();    
    }

    /**
     * Thread entry point. It blocks in the upload loop for the life of the thread, using the
     * repository ID the wrapper was built with.
     */
    public  void run() 
    {
        ListAndUploadFilesToCloud(m_globalRepoID);

    }

    /**
     * Builds JSON shaped as outer object, then ListBuckets, then a Bucket array, or ListBuckets
     * with an Error entry on failure. The back end is rebuilt first. If GetContainerList returns
     * null, the Exception handler below only logs, and the inner object stays empty.
     */
    public String ListAllBucketsInRegion(){
        
        String retXML   = "";
        m_log4j         = GetLoggerObject();
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode  listObj = mapper.createObjectNode();
        ObjectNode sgObj    = mapper.createObjectNode();
        sgObj.set("StoreGrid", listObj);

        try{

            ErrorDetails[] errorObject = new ErrorDetails[1];

            InitializeObjectStorageBasedOnRepoType();

            List<String> listBuck = GetContainerList(errorObject);

            // An empty list counts as failure and is reported with the error the back end put in
            // errorObject[0]. ConstructJSONErrorObject reads that element's fields.
            if(listBuck.isEmpty()){

                ObjectNode erorObj = ConstructJSONErrorObject(errorObject[0]);
                listObj.set("ListBuckets",erorObj);
                retXML = sgObj.toString();

                return retXML;
            }

            ArrayNode buckArray = mapper.createArrayNode();

            for (String buckName : listBuck) { 
                buckArray.add(buckName);
                System.out.println("Buck Name::"+buckName);
            }

            ObjectNode buckObj  = mapper.createObjectNode();
            buckObj.set("Bucket",buckArray);
            listObj.set("ListBuckets",buckObj); 

        }
        catch(Exception e) {
            
            m_log4j.error("##### Error thrown in ListAllBucketsInRegion #####::"+e.getMessage());      
            e.printStackTrace();         
        }
        catch(Throwable exception)
        {
            exception.printStackTrace();
            String errorMsg = exception.getMessage();

            m_log4j.error("Error Message Rcvd::"+errorMsg);
            ErrorDetails errorObj = new ErrorDetails();
            errorObj.errorCode = ErrorCodes.GENERIC_ERROR_CODE.geterrorCode();
            errorObj.errorMessage = ErrorCodes.GENERIC_ERROR_CODE.geterrorMsg();

            ObjectNode errorNode =  ConstructJSONErrorObject(errorObj);
            listObj.set("ListBuckets",errorNode);

        }

        retXML = sgObj.toString();
        return retXML;
    }

    /**
     * Output is ListRegions holding a Region array, or ListRegions holding Error with Message
     * after any Throwable. The endpoint argument goes straight to the back end, and the endPoint
     * field is unchanged.
     */
    public String ListRegion(String _endPoint){

        m_log4j         = GetLoggerObject();
        String retXML   = "";
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode   listObj = mapper.createObjectNode();
        ObjectNode   sgObj    = mapper.createObjectNode();
        sgObj.set("StoreGrid", listObj);

        try {

            InitializeObjectStorageBasedOnRepoType();
            List<String> regionList = m_objectStorageInterface.ListRegion(_endPoint );
            ArrayNode array = mapper.createArrayNode();

            for(String regName: regionList){
                System.out.println("Region Nane::"+regName);
                array.add(regName);
            }

            ObjectNode regionObj = mapper.createObjectNode();
            listObj.set("ListRegions",regionObj);
            regionObj.set("Region",array);
        }   
        catch(Throwable t) {
            t.printStackTrace();   
            String errorMsg = t.getMessage();

            m_log4j.error("Error Message recvd in ListRegions::"+errorMsg);
            // Keeps only the text before the first '('. Example: "Access denied (Service: x)"
            // becomes "Access denied ".
            int indexOfBracket = errorMsg.indexOf('(');
            if(indexOfBracket != -1)
            {
                errorMsg = errorMsg.substring(0,indexOfBracket);
            }
            ObjectNode erorObjMsg = mapper.createObjectNode();
            ObjectNode erorObj = mapper.createObjectNode();
            erorObjMsg.put("Message",errorMsg);
            erorObj.set("Error",erorObjMsg);
            listObj.set("ListRegions",erorObj);
        }

        retXML = sgObj.toString();
        return retXML;
    }

    /**
     * Creates the shared logger through CloudLogger on the first call and returns the same
     * instance afterwards.
     */
    public static  Logger GetLoggerObject(){

		if(m_log4j== null){
			CloudLogger cloudLogger = new CloudLogger();
			cloudLogger.InitializeLogger(0);
			m_log4j = cloudLogger.GetLoggerObject();
			
		}
		return m_log4j;
	}

    /**
     * Produces {"Error":[{"ErrorCode":code},{"Message":msg}]}: two single-key objects in an array,
     * ready to be placed under ListBuckets.
     */
    public ObjectNode ConstructJSONErrorObject(ErrorDetails errObj){

        ObjectMapper mapper = new ObjectMapper();
		
		ObjectNode erorObjMsg = mapper.createObjectNode();
		ArrayNode errorObjArray = mapper.createArrayNode();
		ObjectNode erorObj = mapper.createObjectNode();
		ObjectNode errorCodeObj = mapper.createObjectNode();
		errorCodeObj.put("ErrorCode", errObj.errorCode);
		erorObjMsg.put("Message",errObj.errorMessage);
		errorObjArray.add(errorCodeObj);
		errorObjArray.add(erorObjMsg);
		erorObj.set("Error",errorObjArray);
        return erorObj;

    }

    /**
     * Returns null, not an empty list, when the back end throws. errDetails then holds whatever
     * the back end set before it failed.
     */
    public List<String> GetContainerList(ErrorDetails[] errDetails) {
        
        m_log4j           = GetLoggerObject();
        List<String> buckList = null;

        try{
            buckList    =  m_objectStorageInterface.GetContainerList(errDetails); 
            
        }
        catch(Exception ex) {

            m_log4j.error("Error thrown while Getting containerList::"+ex.getMessage());
        }

        return buckList;

    }

    /**
     * Reports Status 1 when the configured container exists. It uses whichever back end is already
     * built and does not call InitializeObjectStorageBasedOnRepoType itself.
     */
    public String ValidateObjectStorage(){
        
        String  retXML  = "";
        boolean validStatus = false;
        int status          = 0;
        ErrorDetails[] errorDetails = new ErrorDetails[1];

        try{
            m_log4j           = GetLoggerObject();
            validStatus = DoesContianerExists(errorDetails);
            m_log4j.info("DoesContainerExists result::"+validStatus);
        }
        catch(Throwable exception){

            errorDetails[0].errorMessage = exception.getMessage();
        }

        // Logged because ConstructResponseXML returns an empty string when the error entry is
        // null.
        m_log4j.info("Going to check errorDetails null status::"+(errorDetails[0] == null));

        if(validStatus){

            status = 1;
        }

        m_log4j.info("Going to construct response XML");
        retXML = ConstructResponseXML(status,"ObjectStorageValidation",errorDetails[0]);
        m_log4j.info("Response XML constructed::"+retXML);

        return retXML;
    }

    /**
     * Exceptions from the back end are logged and count as the container not existing.
     */
    private boolean DoesContianerExists(ErrorDetails[] errDetails){
        
        boolean isExists = false;
        try {

            isExists = m_objectStorageInterface.DoesContainerExists(errDetails); 
        }  
        catch(Exception ex) {

            m_log4j.error("Error thrown while checking COntainerExists::"+ex.getMessage());
        } 
        return isExists;
    }

    /**
     * There is no try/catch here, so back-end exceptions reach the caller. errDetails[0] is read
     * even on success, so the back end must always fill it, and its code is copied into
     * errorCodeRef[0].
     */
    public byte[] ReadDataFromChunk(String fileToRead, long startingOffset, long endingOffset,int[] errorCodeRef)
    {
        byte[] dataRead = null;

        m_log4j           = GetLoggerObject();
        ErrorDetails[] errDetails = new ErrorDetails[1];
        dataRead = m_objectStorageInterface.ReadDataFromChunk(fileToRead,startingOffset,endingOffset,errDetails);
        errorCodeRef[0] = errDetails[0].errorCode;

        return dataRead;
    }

    SSLConnectionSocketFactory TrustSelfSignedCertificate()
	{
		
		
		try
		{
			m_log4j                 = GetLoggerObject();
			SSLContext           sslCtx             = null;
			sslCtx 				    =  SSLContext.getInstance("TLSv1.2");
			 sslCtx.init(null, new TrustManager[] {new X509TrustManager (){
			        private X509Certificate[] accepted;
			        @Override
			        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

			        @Override
			        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException{
			        	accepted = chain;

			        }

			        @Override
			        public X509Certificate[] getAcceptedIssuers() {
			        	return accepted;
			        }       
			    }
			 }, null);
			 
			
			SSLParameters sslParam = sslCtx.getSupportedSSLParameters();
			String[] cipherSuites = sslParam.getCipherSuites();
			
			for (int i=0;i<cipherSuites.length;i++)
				m_log4j.info("Supported ciphersuites::"+cipherSuites[i]);

			SSLSocketFactory  ssf = sslCtx.getSocketFactory();
			
			SSLSocket socket = (SSLSocket)ssf.createSocket("192.168.103.80", 9000);
			
			socket.startHandshake(); 
			
			
			String[] enabledProtocols = socket.getSupportedProtocols();
			for (int i=0;i<enabledProtocols.length;i++)
				m_log4j.info("Supported enabledProtocols::"+enabledProtocols[i]);
			
			X509Certificate[] peerCertificates = (X509Certificate[]) socket.getSession().getPeerCertificates();
			X509Certificate cert = peerCertificates[0];
			
			String algo = cert.getSigAlgName();


	
			m_log4j.info("Algo name:"+algo);


			try {
				cert.checkValidity();
			} catch (CertificateNotYetValidException e) {
				m_log4j.error("Certificate not valid::"+e.getMessage());
				
				e.printStackTrace();
			} catch (CertificateExpiredException e) {
				m_log4j.error("Certificate expired::"+e.getMessage());
				e.printStackTrace();
			}
			

			  m_log4j.info("Certificates count::"+peerCertificates.length);

			 TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			 tmf.init((KeyStore) null);
			 
			 m_log4j.info("Algo in TMF:"+tmf.getAlgorithm());
			 X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
		     try {
		    	
		     	tm.checkServerTrusted(peerCertificates, "RSA");

		     } catch (CertificateException e) {
		         e.printStackTrace();
		     }
			
			 SSLConnectionSocketFactory sslsf = null;
			 sslsf = new SSLConnectionSocketFactory(sslCtx);
			 return sslsf;
		}
	
		catch (Throwable th)
		{
			m_log4j.error("errormessage::"+th.getMessage());
			th.printStackTrace();
		}
		return null;
		
	}

    /**
     * Produces a flat object with two keys: Message, and the literal key "{RepoName}" holding the
     * repository name. Example: {"Message":"m","{RepoName}":"repo1"}.
     */
    public String ConstructJSONForNotification(ErrorDetails errObj,String objRepoName){

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode erorObjMsg = mapper.createObjectNode();
        ObjectNode erorObj = mapper.createObjectNode();
        ObjectNode repoNameObj = mapper.createObjectNode();
        repoNameObj.put("{RepoName}",objRepoName);
        erorObjMsg.put("Message",errObj.errorMessage);
        erorObj.setAll(erorObjMsg);
        erorObj.setAll(repoNameObj);
        return erorObj.toString();

    }

    /**
     * Acts only when the flag is 1. It reloads credentials for m_globalRepoIDForCredUpdated rather
     * than m_globalRepoID, rebuilds the back end with them, and then clears both markers so the
     * reload happens once per request.
     */
    public void CheckAndUpdateCredentials() {

        m_log4j = GetLoggerObject();
        m_log4j.info("Credential updated status:"+m_isCredentialUpdated);
        if(m_isCredentialUpdated == 1) {
				
            GetCloudCredentials(m_globalRepoIDForCredUpdated);
            InitializeObjectStorageBasedOnRepoType();
            m_log4j.info("Cred updated for the globalRepoID::"+m_globalRepoIDForCredUpdated);
            m_globalRepoIDForCredUpdated = 0;
            m_isCredentialUpdated = 0;	
        }
    }

    /**
     * Inserts at most one notification per wait, tracked by isNotificationUpdated. An existing
     * entry that has been read is deleted and reinserted as unread, but only when the delete
     * returns 1. If no entry exists, a new one is inserted. Returns the insert result, or 0 when
     * nothing was inserted.
     */
    public int DisplayNotification(MySQLWrapper mySQLWrapper, MySQLWrapper.UploadDetails l_uploadDetails,ErrorDetails errorDetails)
    {
        int notify = 0;
        m_log4j.info("Notification updated status:"+isNotificationUpdated);
        if(!isNotificationUpdated) {
            String repoName=mySQLWrapper.GetObjectRepositoryName(m_globalRepoID);
            String notificationContent = ConstructJSONForNotification(errorDetails,repoName);
            m_log4j.info("JSON to be inserted::"+notificationContent);
            int[] isRead = new int[1];
            isRead[0] = 0;
            boolean isEntryExists = mySQLWrapper.IsEntryExistsinMenuNotifications(l_uploadDetails.sgGroupID,errorDetails.errorCode,notificationContent,isRead);
            if(isEntryExists) {
                m_log4j.info("Entry Exists status:"+isEntryExists+":for sgGroupID:"+l_uploadDetails.sgGroupID+"::errCode:"+errorDetails.errorCode+":isRead:"+isRead[0]);
                // An existing unread entry is left alone and isNotificationUpdated stays false, so
                // a later call checks the table again.
                if(isRead[0] == 1) {
                    int deleteReadNotificaton = mySQLWrapper.DeleteFromMenuNotifications(l_uploadDetails.sgGroupID,errorDetails.errorCode,notificationContent,1);
                    if(deleteReadNotificaton == 1) {
                        notify = mySQLWrapper.InsertIntoMenuNotifications(l_uploadDetails.sgGroupID,errorDetails.errorCode,notificationContent,0,1);
                        isNotificationUpdated = true;
                    }
                }
            }
            else {
                m_log4j.info("Entry Not Exists for sgGroupID:"+l_uploadDetails.sgGroupID+"::errCode:"+errorDetails.errorCode);
                notify = mySQLWrapper.InsertIntoMenuNotifications(l_uploadDetails.sgGroupID,errorDetails.errorCode,notificationContent,0,1);
                isNotificationUpdated = true;
            }
        }

        return notify;
    }

    /**
     * Reports Status 1 when the key exists. Any Throwable is logged and treated as absent. A
     * single ErrorDetails object is passed, so the back end fills its fields in place and the XML
     * always has one to read.
     */
    public String IsFileExists(String objectStorageFileKey) {

        String       responseXML    = "";
        ErrorDetails errDetails     = new ErrorDetails();
        boolean      existsStatus   = false;
        int          existsStatusVal = 0;

        try{
            existsStatus = IsFileExistsInObjectStorage(objectStorageFileKey,errDetails);
        }
        catch(Throwable th) {
            m_log4j.error("Error  in IsFileExists:"+objectStorageFileKey+":::"+th.getMessage());
        }
        if(existsStatus) {

            existsStatusVal = 1;
        }

        responseXML = ConstructResponseXML(existsStatusVal,"FileExistance", errDetails);
        return responseXML;

    }

    /**
     * Performs the same check without building XML, and prints whether the back end is null before
     * calling it.
     */
    public boolean IsFileExistsInObjectStorage(String objectStorageFileKey,ErrorDetails errDetails) {

        boolean   existsStatus   = false;
        System.out.println("Inside IsFileExistsInObjectStorage::"+objectStorageFileKey+":interface null status::"+(m_objectStorageInterface == null));

        try{
            existsStatus = m_objectStorageInterface.IsFileExists(objectStorageFileKey,errDetails);
        }
        catch(Throwable th) {
            m_log4j.error("Error  in IsFileExists:"+objectStorageFileKey+":::"+th.getMessage());
        }

        return existsStatus;

    }

    /**
     * Only a size above zero gives Status 1 with a FileSize attribute, so an existing zero-byte
     * object is reported as Status 0. The size is a double, so 1048576 is written as "1048576.0".
     */
    public String GetFileSize(String objectStorageFileKey){

        String responseXML= "";
        ErrorDetails errDetails = new ErrorDetails();
        double fileSize = 0;
        try {
            fileSize = m_objectStorageInterface.GetFileSize(objectStorageFileKey, errDetails);

        }

        catch(Throwable th) {

            m_log4j.error("Error  in GetFileSize:"+objectStorageFileKey+":::"+th.getMessage());
        }

        m_log4j.info("Filesize of :"+objectStorageFileKey+"::"+fileSize);
        if(fileSize > 0) {

            responseXML = "<StoreGrid><FileDetails Status ='1' FileSize='"+String.valueOf(fileSize)+"' ErrorCode = '"+String.valueOf(errDetails.errorCode)+"' ErrorMessage = '"+errDetails.errorMessage+"'/></StoreGrid>";
        }
        else {

             responseXML = ConstructResponseXML(0, "FileDetails", errDetails);
        }

        return responseXML;

    }

    /**
     * Builds one self-closing element, named by tagName, under the root element, with Status,
     * ErrorCode and ErrorMessage attributes. Example: status 1, tag ObjectDeletion and code 0 give
     * ObjectDeletion Status ='1' ErrorCode = '0'. A null errDetails throws inside the try and
     * yields an empty string.
     */
    public String ConstructResponseXML(int status, String tagName, ErrorDetails errDetails) {

        String responseXML = "";
        try{            
                responseXML = "<StoreGrid><"+tagName+" Status ='"+String.valueOf(status)+"' ErrorCode = '"+String.valueOf(errDetails.errorCode)+"' ErrorMessage = '"+errDetails.errorMessage+"'/></StoreGrid>";
        }
        catch(Exception ex) {

            m_log4j.error("Error while constructing response XML:tagName:"+tagName+":error::"+ex.getMessage());
        }
        return responseXML;
    }

    /**
     * Makes a single delete through DeleteObjectAndReturnStatus and reports it under the
     * ObjectDeletion tag.
     */
    public String DeleteFile(String s3FileKey) {

        String responseXML = "";
        boolean deleteStatus = false;
        int deleteStatusVal = 0;
        ErrorDetails errDetails = new ErrorDetails();

        deleteStatus = DeleteObjectAndReturnStatus(s3FileKey,errDetails);

        if(deleteStatus) {

            deleteStatusVal = 1;
        }

        responseXML = ConstructResponseXML(deleteStatusVal,"ObjectDeletion", errDetails);

        return responseXML;
    }

    /**
     * Throwables from the back end are logged and reported as false. errDetails keeps whatever the
     * back end set.
     */
    public boolean DeleteObjectAndReturnStatus(String objectStorageFileKey, ErrorDetails errDetails) {

        boolean deleteStatus = false;

        try{

            deleteStatus = m_objectStorageInterface.DeleteFile(objectStorageFileKey,errDetails);
        }
        catch(Throwable th) {

            m_log4j.error("Error in DeletObject:"+objectStorageFileKey+":::"+th.getMessage());
        }

        return deleteStatus;

    }

    /**
     * Uses the same ObjectDeletion tag as DeleteFile, so the response does not show which kind of
     * delete ran. The delimiter is passed to the back end unchanged.
     */
    public String DeleteFilesUsingPrefix(String objectStorageFileKey, String delimiter) {

        m_log4j             =  GetLoggerObject();

        String responseXML = ""; 
        boolean deleteStatus = false;
        int deleteStatusVal = 0;
        ErrorDetails errDetails = new ErrorDetails();

        try {

            deleteStatus = m_objectStorageInterface.DeleteFilesUsingPrefix(objectStorageFileKey,delimiter, errDetails);
        }
        catch(Throwable th) {

            m_log4j.error("Error in DeletePrefixObjects:"+objectStorageFileKey+":::"+th.getMessage());
        }
        
        if(deleteStatus) {

            deleteStatusVal = 1;
        }

        responseXML = ConstructResponseXML(deleteStatusVal,"ObjectDeletion", errDetails);

        return responseXML;

    }

    /**
     * Returns null rather than an empty array when listing fails. The paging arguments marker,
     * max_keys and limit are passed through unchanged, and toArray fills the presized array.
     */
    public String[] ListFilesUsingPrefix(String prefix, String marker, String delimiter, int max_keys, int limit){

        m_log4j         = GetLoggerObject();
        String[]            objectList      = null;
        ErrorDetails        errDetails      = new ErrorDetails();
        try{

            List<String> listFiles = m_objectStorageInterface.ListFilesUsingPrefix(prefix, marker, delimiter, max_keys, limit, errDetails);
            m_log4j.info("Size of listFiles::"+listFiles.size());
            objectList = new String[listFiles.size()];
            objectList = listFiles.toArray(objectList);

        }
        catch(Throwable th) {

            m_log4j.error("Error in ListBucketContents:"+prefix+":::"+th.getMessage());
        }

        return objectList;

    }

    /**
     * Static, so it can run without an instance. It replaces the shared proxy record rather than
     * updating it in place, so references taken earlier keep the old values.
     */
    public static void UpdateProxyDetails(){

        MySQLWrapper    mySQL = new MySQLWrapper();
        mySQL.SetRepoID(0);
        mySQL.Initialize("",-1);
        m_proxyDetails = mySQL.GetPartnerProxyDetails();
        m_log4j.info("Proxy Details Updated::"+m_proxyDetails.m_proxyName+"::Proxy Update Status::"+m_proxyDetails.m_isProxyUpdated);
        
        mySQL.Finalize();
    }

    /**
     * A key count above zero gives Status 1 with a KeyCount attribute. Zero or a failure gives
     * Status 0 through ConstructResponseXML. Both branches read errDetails[0], so the back end is
     * expected to fill it.
     */
    public String GetKeyCountOfPrefix(String prefix) {

        String responseXML = "";
        int    keyCountValue = 0;
        m_log4j  = GetLoggerObject();
        ErrorDetails[] errDetails = new ErrorDetails[1];

        try{
            keyCountValue = m_objectStorageInterface.GetKeyCountOfPrefix(prefix,errDetails);
            m_log4j.info("keyCountValue::"+keyCountValue);

        }
        catch(Throwable th) {
            m_log4j.error("Error in GetKeyCountOfPrefix:"+prefix+":::"+th.getMessage());

        }

        if(keyCountValue > 0) {

            responseXML = "<StoreGrid><KeyDetails Status ='1' KeyCount='"+String.valueOf(keyCountValue)+"' ErrorCode = '"+String.valueOf(errDetails[0].errorCode)+"' ErrorMessage = '"+errDetails[0].errorMessage+"'/></StoreGrid>";
        }
        else {

            responseXML = ConstructResponseXML(0, "KeyDetails", errDetails[0]);
        }

        return responseXML;

    }
}
