/*
 * Network failure with a numeric code and message, formatted by getErrorDetails for logging.
 */
package com.zalteza.zapr.basesdk.net;

import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.error.GenericError;

public class NetworkError extends GenericError {

    public NetworkError(int finalErrorCode, String finalErrorMessage) {
        this.errorCode = finalErrorCode;
        this.errorMessage = finalErrorMessage;
    }

    /**
     * Default state for a response before any outcome is known; the worker overwrites these fields
     * on each failure path.
     */
    public NetworkError() {
        errorCode = ErrorCodes.UNDEFINED_ERROR;
        errorMessage = "Unknown error occurred!";
    }

    @Override
    public String getErrorDetails() {
        return "Network Error : " + " Error Code: " + errorCode + " Message: " + errorMessage;
    }
}
