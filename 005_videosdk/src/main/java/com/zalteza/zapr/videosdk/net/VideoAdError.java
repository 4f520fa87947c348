/*
 * Joins the inherited error code and message into one readable details string.
 */
package com.zalteza.zapr.videosdk.net;

import com.zalteza.zapr.basesdk.error.GenericError;

public class VideoAdError extends GenericError {

    public String getErrorDetails() {
        return "Video Ad Error Code: " + errorCode + " Error Message: " + errorMessage;
    }

}
