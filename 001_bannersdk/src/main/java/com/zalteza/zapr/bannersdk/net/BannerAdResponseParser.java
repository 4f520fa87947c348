/*
 * Turns the JSON body of an HTTP ad response into a BannerAdResponse. A non-negative no-bid code
 * or an empty creative yields an object carrying an error code and description. Any parse or
 * decode exception yields null instead. Callers therefore face three outcomes: null, an
 * error-bearing response, or a filled response with decoded creative and optional tracker lists.
 */
package com.zalteza.zapr.bannersdk.net;

import android.text.TextUtils;

import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses banner ad responses
 */
public class BannerAdResponseParser {

    private static final String TAG = BannerAdResponseParser.class.getSimpleName();

    /**
     * A null response returns null before any parsing, the same result as a malformed body.
     */
    public static BannerAdResponse parserBannerAdResponse(GenericHttpResponse genericHttpResponse){
        if (genericHttpResponse == null) return null;

        BannerAdResponse bannerAdResponse = new BannerAdResponse();

        try {

            JSONObject resJson = new JSONObject(genericHttpResponse.responseData);
            // getString throws when "id" is absent, so a body without an id ends in the
            // JSONException path and returns null rather than an error response.
            bannerAdResponse.id = resJson.getString("id");

            // A non-negative nbr marks a no-bid and skips the rest of the body; for example nbr 3
            // maps to NO_FILL, and a missing nbrdesc falls back to the default text.
            if(resJson.has("nbr") && resJson.getInt("nbr") >=0 ){

                bannerAdResponse.errorCode = mapError(resJson.getInt("nbr"));
                bannerAdResponse.errorDesc = resJson.optString("nbrdesc", "No Ad received from server");
                return bannerAdResponse;
            }


            bannerAdResponse.crid = resJson.optString("crid", null);

            String creativeEncoded = resJson.optString("adm", null);

            // optString with a null default returns null when adm is absent, and TextUtils.isEmpty
            // covers both that and an empty string.
            if(TextUtils.isEmpty(creativeEncoded)){
                bannerAdResponse.errorCode = ErrorCodes.INVALID_CREATIVE;
                bannerAdResponse.errorDesc = "Invalid ad creative received";
                return bannerAdResponse;
            }

            // The creative arrives URL-encoded; decoding turns escapes such as %3C back into
            // characters, and a malformed escape throws into the generic Exception catch.
            bannerAdResponse.adm = URLDecoder.decode(creativeEncoded, "UTF-8");
            JSONArray impTrackers = resJson.optJSONArray("imptrackers");
            JSONArray clickTrackers = resJson.optJSONArray("clicktrackers");

            // Each list is created only when its array has entries, so consumers must treat null
            // as "no trackers" rather than expect an empty list.
            if(impTrackers!=null && impTrackers.length() > 0) {
                bannerAdResponse.impressionTrackers = new ArrayList<String>();
                for (int i=0; i< impTrackers.length();i++){
                    bannerAdResponse.impressionTrackers.add(impTrackers.getString(i));
                }
            }

            if(clickTrackers!=null && clickTrackers.length() > 0) {
                bannerAdResponse.clickTrackers = new ArrayList<String>();
                for (int i=0; i< clickTrackers.length();i++){
                    bannerAdResponse.clickTrackers.add(clickTrackers.getString(i));
                }
            }

        } catch (JSONException e) {
            // Every catch logs and returns null, discarding any fields already set on the partly
            // filled response.
            Log.printStackTrace(e);
            Log.e(TAG, "Error while parsing Banner ad response JSON data");
            return null;
        }catch (UnsupportedEncodingException e) {
            Log.printStackTrace(e);
            Log.e(TAG, "UEE Error while decoding URL encoded banner ad creative");
            return null;
        }catch (NullPointerException e) {
            Log.printStackTrace(e);
            Log.e(TAG, "NPE Error while parsing Banner ad response JSON data");
            return null;
        }catch (Exception e) {
            Log.printStackTrace(e);
            Log.e(TAG, "Exception while parsing Banner ad response JSON data");
            return null;
        }

        return bannerAdResponse;
    }

    // Maps the server's no-bid reason code to an SDK error code
    private static int mapError(int nbrCode) {

        // Codes 3 through 8 all collapse to NO_FILL; 0 and any unlisted value, such as 9, both
        // become UNDEFINED_ERROR.
        switch (nbrCode){

            case 0:
                return ErrorCodes.UNDEFINED_ERROR;
            case 1:
                return ErrorCodes.INTERNAL_SERVER_ERROR;
            case 2:
                return ErrorCodes.INVALID_REQUEST;
            case 3: case 4: case 5: case 6: case 7: case 8:
                return ErrorCodes.NO_FILL;
            default:
                return ErrorCodes.UNDEFINED_ERROR;

        }
    }
}
