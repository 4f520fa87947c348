/*
 * Defines the SDK's integer error codes as constants in one interface, numbered consecutively from
 * 1000 to 1016 so that each failure case has its own value.
 */
package com.zalteza.zapr.basesdk;

public interface ErrorCodes {

    //Regular sdk error codes start from 1k

    int UNDEFINED_ERROR = 1000;
    int NO_FILL = 1001;
    int NETWORK_ERROR = 1002;
    int REQUEST_TIMEOUT = 1003;
    int MISSING_MANDATORY_REQUEST_PARAMETERS = 1004;
    int INVALID_RESPONSE_FORMAT = 1005;
    int ERROR_IN_RESPONSE_PARSING = 1006;
    int INTERNAL_SERVER_ERROR = 1007;
    int ERROR_IN_TRACKER_REQUEST = 1008;
    int INVALID_REQUEST = 1009;
    int REQUEST_CANCELLED = 1010;

    /**
     * The sequence continues here without a gap, so the next unused value is 1017.
     */
    int INVALID_CREATIVE = 1011;
    int VAST_WRAPPER_LIMIT_EXCEEDED = 1012;
    int ERROR_IN_VIDEO_PLAYBACK = 1013;
    int NETWORK_ERROR_WHILE_CACHING_AD = 1014;
    int NETWORK_SSL_ERROR = 1015;
    int BLANK_ASSETS_IN_NATIVE = 1016;

}
