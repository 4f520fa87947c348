/*
 * Turns a backend HTTP response body into a VideoAdResponse. A non-negative "nbr" field yields an
 * error result whose code comes from mapError. Otherwise the URL-encoded creative is decoded, and
 * the cache size, rewarded video entries and back-key settings are read. Any parse or decode
 * failure is logged and returns null. No-bid and empty-creative cases return a response with
 * errorCode set, and a successful parse leaves errorCode at its default of -1, so callers must
 * check both null and errorCode.
 */
package com.zalteza.zapr.videosdk.net;

import android.text.TextUtils;

import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdResponseParser {

    /**
     * This is the same text as the VideoAdResponse field default, so a missing
     * "backKeyPressMessage" key leaves the message unchanged.
     */
    public static final String DEFAULT_BACK_KEY_PRESS_MESSAGE = "Press back key to dismiss the ad";

    private static final String TAG = VideoAdResponseParser.class.getSimpleName();
    private static final String idKey = "id";
    private static final String nbrKey = "nbr";
    private static final String nbrDescKey = "nbrdesc";
    private static final String cridKey = "crid";
    private static final String admKey = "adm";
    private static final String cacheSizeKey = "cacheSize";

    // Json keys for back key handling
    private static final String enableBackKey = "isBackEnabled";
    private static final String backKeyPressMessageKey = "backKeyPressMessage";

    // Default values for back key handling
    private static final boolean DEFAULT_IS_BACK_KEY_ENABLED = false;

    private static final String rewardedVideoDataArrayKey = "rewardedVideo";

    /**
     * Parse the given http response to VideoAdResponse format
     *
     * @param genericHttpResponse Generic http response data received from backend after making request
     * @return the parsed video response, or null if it could not be parsed
     */
    public static VideoAdResponse parseVideoAdResponse(GenericHttpResponse genericHttpResponse) {

        // A null input returns null, the same result as a failed parse, so callers cannot tell the
        // two apart.
        if (genericHttpResponse == null) {
            return null;
        }

        final VideoAdResponse videoAdResponse = new VideoAdResponse();

        try {

            // Malformed JSON or a missing "id" throws JSONException, which the catch below turns
            // into a null result.
            final JSONObject resJson = new JSONObject(genericHttpResponse.responseData);

            // id
            videoAdResponse.id = resJson.getString(idKey);

            // A present, non-negative "nbr" means no ad, and parsing stops before crid or adm are
            // read; for example, nbr 4 gives NO_FILL. A negative nbr falls through to normal
            // parsing, and a non-numeric nbr throws JSONException.
            if (resJson.has(nbrKey) && resJson.getInt(nbrKey) >= 0) {
                videoAdResponse.errorCode = mapError(resJson.getInt(nbrKey));
                videoAdResponse.errorDesc = resJson.optString(nbrDescKey, "No Ad received from server");
                return videoAdResponse;
            } else {
                videoAdResponse.crid = resJson.optString(cridKey, null);

                final String creativeEncoded = resJson.optString(admKey, null);
                // An absent key gives -1, which matches the VideoAdResponse default.
                final int videoAdCacheMaxCount = resJson.optInt(cacheSizeKey, -1);

                // A missing or empty "adm" still returns a non-null response, with crid already
                // set and cacheSize left at -1.
                if (TextUtils.isEmpty(creativeEncoded)) {
                    videoAdResponse.errorCode = ErrorCodes.INVALID_CREATIVE;
                    videoAdResponse.errorDesc = "Invalid ad creative received";
                    return videoAdResponse;
                }

                // URLDecoder turns "+" into a space and throws IllegalArgumentException on a bad
                // escape such as "%zz"; that exception is caught below and gives null.
                videoAdResponse.adm = URLDecoder.decode(creativeEncoded, "UTF-8");
                videoAdResponse.cacheSize = videoAdCacheMaxCount;

                // Parsing Rewarded Video Ad data
                JSONArray rewardedVideoAdDataArray = resJson.optJSONArray(rewardedVideoDataArrayKey);

                // If "rewardedVideo" is missing or is not an array, the model list stays empty.
                if (rewardedVideoAdDataArray != null) {
                    for (int count = 0; count < rewardedVideoAdDataArray.length(); count++) {
                        // Any element that is not a JSON object throws JSONException, which
                        // discards the whole response rather than only that entry.
                        JSONObject rewardedVideoAdData = rewardedVideoAdDataArray.getJSONObject(count);
                        ZaprRewardedVideoAdDataModel zaprRewardedVideoAdDataModel = new ZaprRewardedVideoAdDataModel();
                        // A missing field keeps the model default, so an empty object yields
                        // "currency", 0 and "complete".
                        zaprRewardedVideoAdDataModel.rewardType = rewardedVideoAdData.optString("rewardType", zaprRewardedVideoAdDataModel.rewardType);
                        zaprRewardedVideoAdDataModel.rewardAmount = rewardedVideoAdData.optDouble("rewardAmount", zaprRewardedVideoAdDataModel.rewardAmount);
                        // The JSON key here is "eventType", which differs from the field name.
                        zaprRewardedVideoAdDataModel.eventForRewardGratification = rewardedVideoAdData.optString("eventType", zaprRewardedVideoAdDataModel.eventForRewardGratification);
                        videoAdResponse.zaprRewardedVideoAdDataModels.add(zaprRewardedVideoAdDataModel);
                    }
                }

                // The back-key settings are read only on the success path, so error responses keep
                // the defaults of false and the default message.
                videoAdResponse.isBackKeyEnabledForRewardedVideo = resJson.optBoolean(enableBackKey, DEFAULT_IS_BACK_KEY_ENABLED);
                videoAdResponse.backKeyPressMessageForRewardedVideo
                        = resJson.optString(backKeyPressMessageKey, DEFAULT_BACK_KEY_PRESS_MESSAGE);

            }
        } catch (JSONException e) {

            Log.printStackTrace(e);
            Log.e(TAG, "Error while parsing Video ad response JSON data");
            return null;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.printStackTrace(e);
            Log.e(TAG, "Error while decoding URL encoded video ad creative");
            return null;
        } catch (NullPointerException e) {
            Log.printStackTrace(e);
            Log.e(TAG, "Error while parsing Banner ad response JSON data");
            return null;
        }

        return videoAdResponse;
    }

    // Maps the server "nbr" code to the SDK error code
    private static int mapError(int serverError) {
        // Codes 3 through 8 all give NO_FILL, while 0 and any unlisted code, such as 9 or 42, give
        // UNDEFINED_ERROR.
        switch (serverError) {
            case 0:
                return ErrorCodes.UNDEFINED_ERROR;
            case 1:
                return ErrorCodes.INTERNAL_SERVER_ERROR;
            case 2:
                return ErrorCodes.INVALID_REQUEST;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return ErrorCodes.NO_FILL;
            default:
                return ErrorCodes.UNDEFINED_ERROR;
        }
    }
}
