/*
 * Holds one error's code, messages and handling method in public fields, with defaults and a
 * field-by-field copy from another instance.
 */
package com.talvovik.ObjectStorageDataHandler;

public class ErrorDetails {
    public enum ErrorHandlingMethod {
        REATTEMPT,
        WAIT_FOR_USER,
        MOVE_TO_NEXT_FILE,
        DONT_EVER_RETRY,
        UNHANDLED
    }

    public int errorCode;
    public String errorMessage;
    /**
     * Kept as a plain int rather than the enum above, so any value fits; the constructor starts it
     * at -1.
     */
    public int handlingMethod;
    public String detailedErrorMessage;

    public ErrorDetails() {
        errorCode = -1;
        errorMessage = "";
        handlingMethod = -1;
        detailedErrorMessage = "";
    }

    // Fills this object, which a caller handed in, with the details of another
    public void CopyErrorDetails(ErrorDetails errDetails) {
        // A null argument throws NullPointerException here, before any field changes.
        errorCode = errDetails.errorCode;
        errorMessage = errDetails.errorMessage;
        handlingMethod = errDetails.handlingMethod;
        detailedErrorMessage = errDetails.detailedErrorMessage;
    }
}
