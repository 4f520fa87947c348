/*
 * Holds a public error code and message, and formats both into one readable line for logs.
 */
package com.zalteza.zapr.basesdk.error;

/**
 * Base of the SDK's error objects: a code from {@link com.zalteza.zapr.basesdk.ErrorCodes} and a
 * message.
 */
public class GenericError {

    public int errorCode;
    public String errorMessage;

    public String getErrorDetails() {
        return "Error Code: " + errorCode + " Message: " + errorMessage;
    }
}
