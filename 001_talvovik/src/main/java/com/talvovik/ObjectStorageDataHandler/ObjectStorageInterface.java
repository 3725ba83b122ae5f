/*
 * Declares the contract for an object store: copying files between local paths and object keys,
 * reading byte ranges, checking existence and size, deleting, and listing regions, containers and
 * keys.
 */
package com.talvovik.ObjectStorageDataHandler;

import java.util.List;

public interface ObjectStorageInterface {
    /**
     * Some methods take ErrorDetails as an array and others as a single object, so callers must
     * match each signature.
     */
    boolean UploadFile(String localFilePath, String objectKey, ErrorDetails[] errorDetails);
    boolean DownloadFile(String objectKey, String localFilePath, ErrorDetails[] errorDetails);
    List<String> ListRegion(String endpoint);
    List<String> GetContainerList(ErrorDetails[] errorDetails);
    byte[] ReadDataFromChunk(String objectKey, long offset, long length, ErrorDetails[] errorDetails);
    boolean IsFileExists(String objectKey, ErrorDetails errorDetails);
    boolean DoesContainerExists(ErrorDetails[] errorDetails);
    long GetFileSize(String objectKey, ErrorDetails errorDetails);
    boolean DeleteFile(String objectKey, ErrorDetails errorDetails);
    /**
     * This method and the prefix listing below name a container explicitly, while the other
     * key-based methods take only an object key or prefix.
     */
    boolean DeleteFilesUsingPrefix(String containerName, String prefix,ErrorDetails errorDetails);
    List<String> ListFilesUsingPrefix(String containerName, String prefix, String startAfter, int maxKeys, int pageSize, ErrorDetails errorDetails);
    int GetKeyCountOfPrefix(String prefix, ErrorDetails[] errorDetails);
}
