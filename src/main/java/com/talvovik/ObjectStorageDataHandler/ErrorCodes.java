/*
 * Fixed catalogue of object-storage error conditions, each constant pairing a numeric code with a
 * message that callers read through geterrorCode and geterrorMsg. Codes fall in two blocks, 190001
 * to 190026 and 200001 to 200005, and the first block skips 190006. A constant's message can be
 * swapped at run time through setCustomerrorMsg, while its code is final.
 */
package com.talvovik.ObjectStorageDataHandler;

public enum ErrorCodes {
    INVALID_ENDPOINT(190001, "The given url is invalid.Please enter valid url."),
    INVALID_ACCESS_KEY(190002, "The given accesskey is invalid.Please enter valid accesskey."),
    INVALID_SECRET_KEY(190003, "The given secretkey is invalid.Please enter valid secretkey."),
    BUCKET_DOES_NOT_EXIST(190004, "The bucket configured as an object storage does not exist."),
    SERVER_UNREACHABLE(190005, "Unable to connect the given url.Please check the network connectivity."),
    REGION_NOT_VALID(190007, "The given region is not valid.Please enter a valid region"),
    UNABLE_TO_CONNECT_WITH_HTTPS(190008, "Unable to connect the service endpoint with https protocol." +
            "Kindly check the endpoint specifictions and protocol."),
    UNABLE_TO_CONNECT_WITH_HTTP(190009, "Unable to connect the service endpoint with http protocol." +
            "Kindly check the endpoint specifictions and protocol."),
    BUCKET_NOT_AVAILABLE_IN_THE_REGION(190010, "Unable to list buckets in the selected region"),
    RUNTIME_ERROR_FOR_OBJ_STORAGE(190011, ""),
    FILE_NOT_EXISTS_IN_LOCAL_CACHE(190012, "File does not exists  in the local cache"),
    ACCESS_DENIED(190013, "The user does not have enough permission to perform the operation"),
    FILE_NOT_FOUND_IN_OBJECT_REPO(190014, "The specific key does not exists"),
    ACCOUNT_HAS_EXPIRED(190015, "The account might have expired."),
    GENERIC_ERROR_CODE(190016, "An error occuring while accessing Object Storage.Kindly check the KB and logs " +
            "for the root cause of this issue."),
    DATA_READ_LENGTH_DIFFERS(190017, "The number of bytes read was less than the length expected."),
    UPLOAD_FAILED(190018, "The file upload to object storage failed."),
    UNIFORM_BUCKET_LEVEL_ACCESS_ENABLED(190019, "Uniform bucket level access enabled.So, unable to validate doesContainerExists check"),
    PATH_STYLE_ACCESS_SUPPORTED(190020, "The endpoint does not support virtual hosted style access.Path style access is used."),
    METHOD_NOT_ALLOWED(190021, "The specified method is not allowed against this resource."),
    OBJECT_LOCKING_CONF_NOT_FOUND(190022, "Object lock configuration is not enabled for the bucket."),
    NETWORK_DISCONNECTION(190023, "The network connection to the object storage was lost."),
    PERMISSION_INSUFFICIENT(190024, "The user does not have all the permissions required for this operation."),
    ENTITY_ALREADY_EXISTS(190025, "The entity to be created already exists."),
    BATCH_OPERATION_HANGING(190026, "The batch operation has not progressed for a long time."),
    INVALID_ACCOUNT_KEY(200001, "The given account Key is invalid."),
    CONTAINER_NOT_EXISTS(200002, "The container configured as an object storage does not exists"),
    BLOB_DOES_NOT_EXISTS(200003, "The sepcified blob does not exists"),
    CONTAINER_NOT_AVAILABLE_IN_ACCOUNT(200004, "The containers are not available in this storage account"),
    INVALID_ACCOUNT_NAME(200005, "The given account name is invalid");

    private final Integer errorCode;
    /**
     * Not final, unlike errorCode, so setCustomerrorMsg can overwrite it.
     */
    private String errorMsg;

    /**
     * Runs once per constant when the enum class is initialised.
     */
    ErrorCodes(Integer errCode, String errMsg) {
        errorCode = errCode;
        errorMsg = errMsg;
    }

    /**
     * Each enum constant is a single instance for the whole process, so a message set here is
     * returned by geterrorMsg to every caller of that constant, on any thread, until it is set
     * again; the constructor's text is not kept.
     */
    public void setCustomerrorMsg(String customErrMsg){
        errorMsg = customErrMsg;
    }

    /**
     * Returns the boxed Integer given at construction, which never changes.
     */
    public Integer geterrorCode() {
        return this.errorCode;
    }

    /**
     * Returns the latest message, which is the constructor's text unless setCustomerrorMsg has
     * replaced it.
     */
    public String geterrorMsg() {
        return this.errorMsg;
    }
}
