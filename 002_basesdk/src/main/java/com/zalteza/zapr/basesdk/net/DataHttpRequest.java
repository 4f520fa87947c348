/*
 * Attaches the authorization and country headers that a request carries, on top of the generic
 * request model. setAuthHeaders writes five entries straight into the inherited header map, one of
 * them a digest from generateAuthId over the advert id, package name and a UTC-formatted
 * timestamp. NetworkRequestWorker later copies every entry of that map onto the connection.
 */
package com.zalteza.zapr.basesdk.net;

import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DataHttpRequest extends GenericHttpRequest {

    /**
     * Adds headers needed for authorization on the server
     *
     * @param finalPackageName The final package name to be added to hashing
     * @param finalAdvertId    The advertisement id to be added to hash
     * @param finalTimeStamp   The timestamp to be added
     * @param finalDeviceId    The final deviceId to be added
     */
    public void setAuthHeaders(String finalPackageName, String finalAdvertId, long finalTimeStamp, String finalDeviceId) {
        // The digest covers package name, advert id and timestamp but not the device id, and each
        // put replaces any earlier value under the same key.
        getRequestHeaders().put(
                "auth-id",
                generateAuthId(
                        finalPackageName,
                        finalAdvertId,
                        finalTimeStamp
                )
        );

        getRequestHeaders().put(
                "package-name",
                finalPackageName
        );

        // Sent as raw epoch milliseconds while the digest uses the same instant reformatted, so
        // both must come from the one finalTimeStamp value.
        getRequestHeaders().put(
                "timestamp",
                String.valueOf(finalTimeStamp)
        );

        getRequestHeaders().put(
                "advt-id",
                finalAdvertId
        );

        getRequestHeaders().put(
                "device-id",
                finalDeviceId
        );
    }

    public void setCountryCodeHeader(String finalCountryCode) {
        // An empty or null code leaves the header map untouched, so a country-code set earlier
        // stays in place.
        if (!TextUtils.isEmpty(finalCountryCode)) {
            getRequestHeaders().put(
                    "country-code",
                    finalCountryCode
            );
        }
    }

    /**
     * Generates the auth id by calculating the md5 hash of the first and last five characters
     * of the advt id + package name + formatted UTC timestamp
     *
     * @param finalPackageName String packageName to be used for hashing
     * @param finalAdvertId    String advertisement id to be used for hashing
     * @param finalTimeStamp   long timestamp to be used for hashing
     * @return String generated authid
     */
    public static String generateAuthId(String finalPackageName, String finalAdvertId, long finalTimeStamp) {
        String md5Authid = "";

        try {
            String prefixOfAdvtId = "";
            String postfixOfAdvthId = "";

            // A null or empty advert id contributes nothing, and an id shorter than five
            // characters makes substring throw so the catch below returns the empty string; for
            // "abcdefghijkl" the parts are "abcde" and "hijkl".
            if (!TextUtils.isEmpty(finalAdvertId)) {
                prefixOfAdvtId = finalAdvertId.substring(0, 5);
                postfixOfAdvthId = finalAdvertId.substring(finalAdvertId.length() - 5, finalAdvertId.length());
            }
            Date finalDate = new Date(finalTimeStamp);
            // Seconds come first and day last, in UTC whatever the device zone, so timestamp 0
            // formats as "00:00:00:1970:01:01".
            SimpleDateFormat formatter = new SimpleDateFormat("ss:mm:HH:yyyy:MM:dd", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String finalDateString = formatter.format(finalDate);
            String authHeader = prefixOfAdvtId + postfixOfAdvthId + finalPackageName + finalDateString;
            md5Authid = Util.generateMD5Hash(authHeader);
        } catch (Exception e) {
            //catching index out of bounds exceptions and nullpointers
            Log.printStackTrace(e);
        }

        return md5Authid;
    }
}
