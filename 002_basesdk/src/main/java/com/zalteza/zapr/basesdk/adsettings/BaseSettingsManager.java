/*
 * Keeps one shared set of ad settings, loaded at start from a saved JSON reply and refreshed from
 * a settings server once its saved expiry time passes. getAdsSettings re-reads an app-level alive
 * flag at most once a minute and starts a refresh only when that flag is set and the saved TTL has
 * passed. A refresh goes through requestForNewSettings, an AsyncTask that first fetches the
 * advertising ID when none is cached, and makeAdSettingsRequest, which submits the query to a
 * shared executor. The listener parses replies with parseAdSettingsJSON, swaps in and saves the
 * new model, counts failures and clears the in-progress flag.
 */
package com.zalteza.zapr.basesdk.adsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.net.DataHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only through getInstance, so the static alive flag and its check time are
 * in practice shared by that one instance; the flag is read from shared preferences and never
 * written back by this class.
 */
public class BaseSettingsManager {
    private static String TAG = BaseSettingsManager.class.getSimpleName();
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully built
     * instance; it is written only inside the mutex block.
     */
    private static volatile BaseSettingsManager mBaseSettingsManager = null;
    /**
     * Lock that guards only singleton creation; the instance methods marked synchronized use the
     * object's own monitor instead.
     */
    private static Object mutex = new Object();
    /**
     * Context passed to the first getInstance call; later calls with other contexts do not replace
     * it.
     */
    private Context mContext;
    private BaseSettingsManagerPrefs mBaseSettingsManagerPrefs;
    /**
     * Settings handed out by getAdsSettings; it is non-null after construction and is replaced
     * only when a downloaded reply parses to a non-null model.
     */
    private BaseSettingsManagerModel mBaseSettingsManagerModel;
    /**
     * Scratch model that parseAdSettingsJSON fills in place and also returns, so it holds the most
     * recent parse result rather than the settings in use.
     */
    private BaseSettingsManagerModel tempBaseSettingsManagerModel;
    /**
     * Reloaded from preferences before each request and raised by the error listener for HTTP 4xx
     * and 5xx replies; its value picks which settings URL the next request uses.
     */
    private int failedRequestCount; // Count of failed settings requests
    /**
     * Refreshes start only while this is true; it mirrors a boolean stored in shared preferences
     * and is re-read at most once per CHECK_ALIVE_TIMEOUT.
     */
    private static boolean isSdkAlive = false; // variable for app level flag
    /**
     * Epoch milliseconds of the last read of the alive flag; zero until a read succeeds, which
     * makes the next getAdsSettings call read it at once.
     */
    private static long lastAliveCheckTime = 0; // To check for client app level flag
    /**
     * 1 × 60 × 1000 = 60000 ms, the minimum gap between two reads of the alive flag.
     */
    private static final long CHECK_ALIVE_TIMEOUT = 1 * 60 * 1000;

    /**
     * True while a settings request is being prepared or is in flight, so repeated getAdsSettings
     * calls start at most one request at a time.
     */
    private AtomicBoolean requestAlreadyInProcess;

    /**
     * Runs once, under the mutex in getInstance, so the preference store and the last saved reply
     * are loaded before any caller can read settings.
     */
    private BaseSettingsManager(Context context) {
        this.mContext = context;
        requestAlreadyInProcess = new AtomicBoolean();
        mBaseSettingsManagerPrefs = BaseSettingsManagerPrefs.getInstance(mContext, "SettingsManager");
        // Reuses the last successfully downloaded reply so settings survive a restart without a
        // network call; the expiry time is stored under its own key and is not read here.
        String savedPrefsdata = mBaseSettingsManagerPrefs.getData("settings_data");
        if (savedPrefsdata != null) {
            // Parsing recomputes ttlInMillis from the current time, but refresh decisions use the
            // TTL saved in preferences, not this field.
            mBaseSettingsManagerModel = parseAdSettingsJSON(savedPrefsdata);
        }

        // Covers both no saved data and saved data that was not valid JSON, so callers always
        // receive a model.
        if (mBaseSettingsManagerModel == null) {
            mBaseSettingsManagerModel = new BaseSettingsManagerModel();
        }
    }

    /**
     * Singleton method for BaseSettingsManager
     *
     * @param context Base Context
     * @return instance of BaseSettingsManager
     */
    public static BaseSettingsManager getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two instances.
        if (mBaseSettingsManager == null) {
            synchronized (mutex) {
                if (mBaseSettingsManager == null) {
                    mBaseSettingsManager = new BaseSettingsManager(context);
                    try {
                        // Reads the alive flag at creation and stamps the check time, so
                        // getAdsSettings does not read it again for the next minute.
                        SharedPreferences mPrefs = context.getSharedPreferences("ZaprPreferences",
                                Context.MODE_PRIVATE);
                        isSdkAlive = mPrefs.getBoolean("isAlive", false);
                        lastAliveCheckTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        // On failure the flag stays false and the check time stays zero, so the
                        // next getAdsSettings call retries the read.
                        Log.printStackTrace(e);
                    }
                }
            }
        }
        return mBaseSettingsManager;
    }

    /**
     * Returns settings for ads
     *
     * @return BaseSettingsManagerModel instance if saved settings are present else a default instance
     */
    public synchronized BaseSettingsManagerModel getAdsSettings() {
        // Example: with the last read at time T, the flag is read again only by a call made after
        // T + 60000 ms; calls in between use the cached value, so a change to the stored flag
        // shows up within about a minute.
        if ((lastAliveCheckTime + CHECK_ALIVE_TIMEOUT) < System.currentTimeMillis()) {
            try {
                SharedPreferences mPrefs = mContext.getSharedPreferences("ZaprPreferences",
                        Context.MODE_PRIVATE);
                isSdkAlive = mPrefs.getBoolean("isAlive", false);
                lastAliveCheckTime = System.currentTimeMillis();
            } catch (Exception e) {
                // The check time is not updated on failure, so the next call tries the read again.
                Log.printStackTrace(e);
            }
        }

        // Check settings expiry and request for new settings if required.
        if (isSdkAlive) {
            Log.v(TAG, "Get Settings");
            // The saved TTL is an absolute epoch time, so a value in the past means the settings
            // have expired; the refresh is asynchronous, so this call still returns the current
            // model and new values appear on later calls.
            if (mBaseSettingsManagerPrefs != null
                    && mBaseSettingsManagerPrefs.getTTL("ttl") < System.currentTimeMillis()) {
                requestForNewSettings();
            }
        }
        // Returned whether or not a refresh was started; callers get the shared model object
        // itself.
        return mBaseSettingsManagerModel;
    }

    /**
     * Method used to request new settings for Ads or updating of TTL
     */
    private synchronized void requestForNewSettings() {
        // Only one settings request is allowed at a time. The flag stays set until one of the
        // listener callbacks clears it, or until making the request fails.
        if (requestAlreadyInProcess != null && requestAlreadyInProcess.get()) {
            Log.v(TAG, "Request already in progress");
            return;
        }
        // Check and set both happen inside this synchronized method, so two callers cannot both
        // pass the check; every path that ends an attempt clears the flag through
        // compareAndSet(true, false), and only then can another refresh start.
        requestAlreadyInProcess.compareAndSet(false, true);
        checkForAdvertisingIdAndMakeSettingsRequest();
    }

    private void checkForAdvertisingIdAndMakeSettingsRequest() {
        try {
            // With an advertising ID already cached the request is built directly on the calling
            // thread; otherwise the ID lookup, which blocks and must not run on the main thread,
            // is done in an AsyncTask first.
            String cachedAdvtId = Util.getAdvtIdFromCache(mContext);
            if (TextUtils.isEmpty(cachedAdvtId)) {
                GetAdvertisingIdAndMakeAdSettingsRequest task = new GetAdvertisingIdAndMakeAdSettingsRequest(
                        mContext.getApplicationContext());
                task.execute();
            } else {
                makeAdSettingsRequest(mContext.getApplicationContext());
            }
        } catch (Exception | Error e) {
            // Any failure before the request is submitted clears the in-progress flag so a later
            // getAdsSettings call can retry.
            Log.printStackTrace(e);
            requestAlreadyInProcess.compareAndSet(true, false);
        }
    }

    /**
     * Method to make request for settings
     *
     * @param applicationContext Application Context
     */
    private void makeAdSettingsRequest(Context applicationContext) {
        Log.i(TAG, "Downloading new settings from server");
        DataHttpRequest adRequest = new DataHttpRequest();
        try {
            // The country header is optional: an empty code, or any failure while reading it, just
            // leaves the header off and the request goes ahead.
            String countryCode = Util.getDeviceCountry(applicationContext);
            if (!TextUtils.isEmpty(countryCode)) {
                adRequest.setCountryCodeHeader(countryCode);
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error while fetching country code");
            Log.printStackTrace(e);
        }

        if (mBaseSettingsManagerPrefs != null) {
            // The persisted count is used so the URL choice carries over across restarts.
            failedRequestCount = mBaseSettingsManagerPrefs.getRequestFailedCount("failed_request_count");
            // A count at Integer.MAX_VALUE is reset so the error listener's +1 cannot wrap to a
            // negative number.
            if (failedRequestCount == Integer.MAX_VALUE) {
                failedRequestCount = 0;
            }
        }
        // Alternate between the configured and the default settings url every 10 failed requests
        if (((failedRequestCount / 10) % 2) == 0) {
            // Even in a configured-URL phase the default is used unless the saved settingsUrl is
            // an http or https URL, which is what URLUtil.isNetworkUrl tests.
            adRequest.requestBaseUrl = mBaseSettingsManagerModel != null
                    && URLUtil.isNetworkUrl(mBaseSettingsManagerModel.settingsUrl) ?
                    mBaseSettingsManagerModel.settingsUrl : "https://sdk.settings-host.example/settings";
        } else {
            adRequest.requestBaseUrl = "https://sdk.settings-host.example/settings";
        }
        adRequest.addRequestQueryParameter("bundle",
                String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_BUNDLE)));
        // deviceId is the platform's ANDROID_ID secure setting, sent as read.
        adRequest.addRequestQueryParameter("deviceId", Settings.Secure.getString(
                mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Read from the cache that the AsyncTask fills when it ran; if the lookup failed, the ifa
        // parameter is left out rather than sent empty.
        String advertisingId = Util.getAdvtIdFromCache(applicationContext);
        if (!TextUtils.isEmpty(advertisingId)) {
            adRequest.addRequestQueryParameter("ifa", advertisingId);
        }
        adRequest.addRequestQueryParameter("model",
                String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.MODEL)));
        // osVer is the numeric API level, not the release name.
        adRequest.addRequestQueryParameter("osVer", String.valueOf(Build.VERSION.SDK_INT));
        adRequest.addRequestQueryParameter("appVer",
                String.valueOf(Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_VERSION)));
        adRequest.addRequestQueryParameter("sdkVer", "5.2.5");
        adRequest.addRequestQueryParameter("country", Util.getDeviceCountry(mContext));
        ScheduledThreadPoolExecutor poolExecutor = (ScheduledThreadPoolExecutor) RequestPoolExecutor.getExecutor();
        // The outcome of the request comes back through mNetworkListener, which the worker is
        // given here.
        NetworkRequestWorker baseRequest = new NetworkRequestWorker(adRequest, mNetworkListener);
        // Nothing is submitted once the shared executor has been shut down.
        if (!poolExecutor.isShutdown()) {
            poolExecutor.submit(baseRequest);
        }
    }

    /**
     * Async task to fetch advertising id and then make request for adSettings. Making both calls
     * (advertisingId and adsettings)in background thread
     */
    class GetAdvertisingIdAndMakeAdSettingsRequest extends AsyncTask<Void, Void, String> {

        /**
         * Weak so a pending task does not keep the context from being collected.
         */
        WeakReference<Context> weakContext;
        /**
         * Stays null when the lookup fails or the context is gone.
         */
        String advtId = null;
        /**
         * Limit-ad-tracking setting from the same lookup, cached together with the ID.
         */
        boolean dnt = false;

        GetAdvertisingIdAndMakeAdSettingsRequest(Context context) {
            weakContext = new WeakReference<Context>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on an AsyncTask worker thread, which the blocking advertising ID lookup needs.
            try {
                if (weakContext != null) {
                    Context context = weakContext.get();
                    if (context != null) {
                        AdvertisingIdClient.Info adInfo = null;
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        advtId = adInfo.getId();
                        dnt = adInfo.isLimitAdTrackingEnabled();
                        // The ID is cached only when present; makeAdSettingsRequest later reads it
                        // from that cache, not from this task's result.
                        if (advtId != null) {
                            //Save adId to SharedPrefs
                            Util.setAdvertisingIdInfo(context, advtId, dnt);
                        }
                    }
                }
            } catch (Exception | Error e) {
                // Errors are only logged; onPostExecute still runs and the request is sent without
                // an ID.
                Log.e(TAG, "Error in fetching AdvtId. " + e.getLocalizedMessage());
                Log.printStackTrace(e);
            }
            return advtId;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after the lookup; the returned ID is not used because the
            // request reads the cached copy, and no request is made once the context has been
            // collected.
            try {
                if (weakContext != null) {
                    Context context = weakContext.get();
                    if (context != null) {
                        makeAdSettingsRequest(context);
                    }
                }

            } catch (Exception | Error e) {
                Log.printStackTrace(e);
                // Clears the in-progress flag so a failure while building the request does not
                // block later refreshes.
                requestAlreadyInProcess.compareAndSet(true, false);
            }
        }
    }

    // Network Request listener
    private NetworkRequestListener mNetworkListener = new NetworkRequestListener() {
        @Override
        public void onNetworkRequestComplete(GenericHttpResponse networkResponse,
                                             GenericHttpRequest originalHttpRequest) {
            // A reply counts as success only when it is flagged successful and has a body;
            // anything else falls through to clearing the flag.
            if (networkResponse != null && networkResponse.isRequestSuccessful
                    && networkResponse.responseData != null) {
                // Any successful reply resets the failure count, even if its body then fails to
                // parse, so the next request starts back in the configured-URL phase.
                failedRequestCount = 0;
                if (mBaseSettingsManagerPrefs != null) {
                    mBaseSettingsManagerPrefs.setRequestFailedCount("failed_request_count",
                            failedRequestCount);
                }
                // A null result means the body was not valid JSON; the current model and the saved
                // data are then kept unchanged.
                tempBaseSettingsManagerModel = parseAdSettingsJSON(networkResponse.responseData);
                if (tempBaseSettingsManagerModel != null) {
                    mBaseSettingsManagerModel = tempBaseSettingsManagerModel;
                    if (mBaseSettingsManagerPrefs != null) {
                        // The saved TTL is the absolute expiry computed during parsing, which
                        // getAdsSettings compares with the current time; the raw body is saved so
                        // the constructor can rebuild the model after a restart.
                        mBaseSettingsManagerPrefs.saveTTL("ttl",
                                mBaseSettingsManagerModel.ttlInMillis);
                        mBaseSettingsManagerPrefs.saveData("settings_data",
                                networkResponse.responseData);
                    } else {
                        // Fallback that opens the same named preference store when the field is
                        // unset.
                        if (mContext != null) {
                            BaseSettingsManagerPrefs baseSettingsManagerPrefs = BaseSettingsManagerPrefs.getInstance(
                                    mContext, "SettingsManager");
                            baseSettingsManagerPrefs.saveTTL("ttl",
                                    mBaseSettingsManagerModel.ttlInMillis);
                            baseSettingsManagerPrefs.saveData("settings_data",
                                    networkResponse.responseData);
                        }
                    }
                    Log.i(TAG, "Settings stored");
                }
            }
            if (requestAlreadyInProcess != null) {
                requestAlreadyInProcess.compareAndSet(true, false);
            }
        }

        @Override
        public void onNetworkErrorOccurred(NetworkError error,
                                           GenericHttpRequest originalHttpRequest) {
            if (error != null && !TextUtils.isEmpty(error.errorMessage)) {
                try {
                    // Only messages carrying an HTTP status can count as failures; other network
                    // errors are logged but leave the count and URL choice unchanged.
                    if (error.errorMessage.contains("HTTP Error Code:")) {
                        // Takes the first run of digits in the message: for "HTTP Error Code: 503"
                        // the matcher finds 503. If there are no digits, matcher.group throws and
                        // the catch below logs the message.
                        Pattern errorCode = Pattern.compile("\\d+");
                        Matcher matcher = errorCode.matcher(error.errorMessage);
                        matcher.find();
                        int httpErrorCode = Integer.valueOf(matcher.group());
                        Log.e(TAG, "ERROR CODE: " + httpErrorCode);
                        // Only 4xx and 5xx statuses add to the count; e.g. ten 503 replies in a
                        // row take it from 0 to 10, so the next request goes to the default URL.
                        if (httpErrorCode >= 400 && httpErrorCode < 600) {
                            failedRequestCount = failedRequestCount + 1;
                            if (mBaseSettingsManagerPrefs != null) {
                                mBaseSettingsManagerPrefs.setRequestFailedCount("failed_request_count",
                                        failedRequestCount);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while parsing http error code: " + error.errorMessage);
                }
                Log.e(TAG, "Error in fetching adSettings, errorCode: " + error.errorCode + ", " + "errorMessage: "
                        + error.errorMessage);
            }
            // Runs after every error, whether or not its status was parsed.
            if (requestAlreadyInProcess != null) {
                requestAlreadyInProcess.compareAndSet(true, false);
            }
        }
    };

    /**
     * Method to parse settings response and set required settings values
     *
     * @param responseData Settings Response as a String
     * @return BaseSettingsManagerModel object extracted from JSON Response
     */
    private synchronized BaseSettingsManagerModel parseAdSettingsJSON(String responseData) {
        // A fresh model per call, so keys absent from the JSON keep the model's defaults rather
        // than values from an earlier parse.
        tempBaseSettingsManagerModel = new BaseSettingsManagerModel();
        try {
            JSONObject root = new JSONObject(responseData);
            // optInt gives 0 when the key is missing or not a number, and a zero or negative value
            // leaves ttlInMillis at its default.
            int ttlInSec = root.optInt("ttlInSec");
            if (ttlInSec > 0) {
                // Turns the relative lifetime into an absolute expiry; e.g. 3600 seconds parsed at
                // time T gives T + 3600000 ms. The 1000L keeps the multiplication in long
                // arithmetic.
                tempBaseSettingsManagerModel.ttlInMillis = (ttlInSec * 1000L) + System.currentTimeMillis();
            }
            if (root.has("logLevel")) {
                tempBaseSettingsManagerModel.logLevel = root.optString("logLevel");
            }

            // All ad-related values live under adSdk; if it is missing, not an object or empty,
            // every one of them keeps its default.
            if (root.has("adSdk")) {
                tempBaseSettingsManagerModel.adSdk = root.optJSONObject("adSdk");
                if (tempBaseSettingsManagerModel.adSdk != null && tempBaseSettingsManagerModel.adSdk.length() > 0) {
                    if (tempBaseSettingsManagerModel.adSdk.has("connectionTimeoutInMs")) {
                        tempBaseSettingsManagerModel.connectionTimeoutInMs = tempBaseSettingsManagerModel.adSdk.optInt(
                                "connectionTimeoutInMs");
                    }
                    if (tempBaseSettingsManagerModel.adSdk.has("readTimeoutInMs")) {
                        tempBaseSettingsManagerModel.readTimeoutInMs = tempBaseSettingsManagerModel.adSdk.optInt(
                                "readTimeoutInMs");
                    }
                    if (tempBaseSettingsManagerModel.adSdk.has("gzipForUpload")) {
                        tempBaseSettingsManagerModel.gzipForUpload = tempBaseSettingsManagerModel.adSdk.optBoolean(
                                "gzipForUpload");
                    }
                    // Each header entry needs a non-empty key; entries that are not objects, are
                    // empty or lack a key are skipped, and a missing value is stored as an empty
                    // string.
                    if (tempBaseSettingsManagerModel.adSdk.has("extraHeaders")) {
                        JSONArray extraHeadersArray = tempBaseSettingsManagerModel.adSdk.optJSONArray("extraHeaders");
                        if (extraHeadersArray != null && extraHeadersArray.length() > 0) {
                            for (int i = 0; i < extraHeadersArray.length(); i++) {
                                JSONObject subElement = extraHeadersArray.optJSONObject(i);
                                if (subElement != null && subElement.length() > 0) {
                                    String key = subElement.optString("key");
                                    String value = subElement.optString("value");
                                    if (!TextUtils.isEmpty(key)) {
                                        tempBaseSettingsManagerModel.extraHeaderMap.put(key, value);
                                    }
                                }
                            }
                        }
                    }
                    if (tempBaseSettingsManagerModel.adSdk.has("detectLocation")) {
                        tempBaseSettingsManagerModel.detectLocation = tempBaseSettingsManagerModel.adSdk.optBoolean(
                                "detectLocation");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("requestStatus")) {
                        // -1 is stored when requestStatus is present but not a number.
                        tempBaseSettingsManagerModel.requestStatus = tempBaseSettingsManagerModel.adSdk.optInt(
                                "requestStatus", -1);
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("adServerUrl")) {
                        tempBaseSettingsManagerModel.adServerUrl = tempBaseSettingsManagerModel.adSdk.optString(
                                "adServerUrl");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("videoAdCacheItemCount")) {
                        tempBaseSettingsManagerModel.videoAdCacheItemCount = tempBaseSettingsManagerModel.adSdk.optInt(
                                "videoAdCacheItemCount");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("cachingTimeoutInMs")) {
                        tempBaseSettingsManagerModel.cachingTimeoutInMs = tempBaseSettingsManagerModel.adSdk.optInt(
                                "cachingTimeoutInMs");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("isPreCachingEnabled")) {
                        tempBaseSettingsManagerModel.isPreCachingEnabled = tempBaseSettingsManagerModel.adSdk.optBoolean(
                                "isPreCachingEnabled");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("displayClose")) {
                        tempBaseSettingsManagerModel.displayClose = tempBaseSettingsManagerModel.adSdk.optBoolean(
                                "displayClose");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("enableSkippableAds")) {
                        tempBaseSettingsManagerModel.enableSkippableAds = tempBaseSettingsManagerModel.adSdk.optBoolean(
                                "enableSkippableAds");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("autoRefreshTimeInSec")) {
                        tempBaseSettingsManagerModel.autoRefreshTimeInSec = tempBaseSettingsManagerModel.adSdk.optInt(
                                "autoRefreshTimeInSec");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("closeButtonDelayInSec")) {
                        tempBaseSettingsManagerModel.closeButtonDelayInSec = tempBaseSettingsManagerModel.adSdk.optInt(
                                "closeButtonDelayInSec");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("nextAdRequestTimeInSec")) {
                        tempBaseSettingsManagerModel.nextAdRequestTimeInSec = tempBaseSettingsManagerModel.adSdk.optInt(
                                "nextAdRequestTimeInSec");
                    }

                    if (tempBaseSettingsManagerModel.adSdk.has("blockAdRequestTimeInSecForNwError")) {
                        tempBaseSettingsManagerModel.blockAdRequestTimeInSecForNwError = tempBaseSettingsManagerModel.adSdk.optInt(
                                "blockAdRequestTimeInSecForNwError");
                    }

                    // Each ad unit is parsed into its own AdUnitsModel; its fields are read only
                    // from the unit's object, so no adSdk-level value is copied in here.
                    if (tempBaseSettingsManagerModel.adSdk.has("adunits")) {
                        tempBaseSettingsManagerModel.adunits = tempBaseSettingsManagerModel.adSdk.optJSONArray("adunits");
                        if (tempBaseSettingsManagerModel.adunits != null && tempBaseSettingsManagerModel.adunits.length() > 0) {
                            for (int i = 0; i < tempBaseSettingsManagerModel.adunits.length(); i++) {
                                JSONObject adUnitObj = tempBaseSettingsManagerModel.adunits.optJSONObject(i);
                                // Non-object or empty entries are skipped, so adUnitsModelList can
                                // be shorter than the raw adunits array.
                                if (adUnitObj != null && adUnitObj.length() > 0) {
                                    AdUnitsModel adUnitsModel = new AdUnitsModel();
                                    // An absent id is stored as an empty string.
                                    adUnitsModel.id = adUnitObj.optString("id");
                                    if (adUnitObj.has("requestStatus")) {
                                        adUnitsModel.requestStatus = adUnitObj.optInt(
                                                "requestStatus", -1);
                                    }
                                    if (adUnitObj.has("connectionTimeoutInMs")) {
                                        adUnitsModel.connectionTimeoutInMs = adUnitObj.optInt(
                                                "connectionTimeoutInMs");
                                    }
                                    if (adUnitObj.has("cachingTimeoutInMs")) {
                                        adUnitsModel.cachingTimeoutInMs = adUnitObj.optInt(
                                                "cachingTimeoutInMs");
                                    }

                                    if (adUnitObj.has("isPreCachingEnabled")) {
                                        adUnitsModel.isPreCachingEnabled = adUnitObj.optBoolean(
                                                "isPreCachingEnabled");
                                    }

                                    if (adUnitObj.has("displayClose")) {
                                        adUnitsModel.displayClose = adUnitObj.optBoolean(
                                                "displayClose");
                                    }

                                    if (adUnitObj.has("enableSkippableAds")) {
                                        adUnitsModel.enableSkippableAds = adUnitObj.optBoolean(
                                                "enableSkippableAds");
                                    }

                                    if (adUnitObj.has("autoRefreshTimeInSec")) {
                                        adUnitsModel.autoRefreshTimeInSec = adUnitObj.optInt(
                                                "autoRefreshTimeInSec");
                                    }

                                    if (adUnitObj.has("readTimeoutInMs")) {
                                        adUnitsModel.readTimeoutInMs = adUnitObj.optInt(
                                                "readTimeoutInMs");
                                    }

                                    if (adUnitObj.has("adServerUrl")) {
                                        adUnitsModel.adServerUrl = adUnitObj.optString("adServerUrl");
                                    }

                                    if (adUnitObj.has("closeButtonDelayInSec")) {
                                        adUnitsModel.closeButtonDelayInSec = adUnitObj.optInt(
                                                "closeButtonDelayInSec");
                                    }

                                    if (adUnitObj.has("videoAdCacheItemCount")) {
                                        adUnitsModel.videoAdCacheItemCount = adUnitObj.optInt(
                                                "videoAdCacheItemCount");
                                    }

                                    if (adUnitObj.has("gzipForUpload")) {
                                        adUnitsModel.gZipForUpload = adUnitObj.optBoolean("gzipForUpload");
                                    }

                                    // Same rules as the adSdk-level headers: entries with an empty
                                    // key are skipped.
                                    if (adUnitObj.has("extraHeaders")) {
                                        JSONArray extraHeaderArray = adUnitObj.optJSONArray("extraHeaders");
                                        if (extraHeaderArray != null && extraHeaderArray.length() > 0) {
                                            for (int j = 0; j < extraHeaderArray.length(); j++) {
                                                JSONObject subElement = extraHeaderArray.optJSONObject(j);
                                                if (subElement != null && subElement.length() > 0) {
                                                    String key = subElement.optString("key");
                                                    String value = subElement.optString("value");
                                                    if (!TextUtils.isEmpty(key)) {
                                                        adUnitsModel.extraHeaders.put(key, value);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (adUnitObj.has("nextAdRequestTimeInSec")) {
                                        adUnitsModel.nextAdRequestTimeInSec = adUnitObj.optInt(
                                                "nextAdRequestTimeInSec");
                                    }

                                    if (adUnitObj.has("blockAdRequestTimeInSecForNwError")) {
                                        adUnitsModel.blockAdRequestTimeInSecForNwError = adUnitObj.optInt(
                                                "blockAdRequestTimeInSecForNwError");
                                    }

                                    // Units are added in array order, each after all its fields
                                    // are read.
                                    tempBaseSettingsManagerModel.adUnitsModelList.add(adUnitsModel);
                                }
                            }
                        }
                    }
                }
            }

            // Read at top level, not under adSdk; makeAdSettingsRequest uses it for later requests
            // only when it is an http or https URL.
            if (root.has("settingsUrl")) {
                tempBaseSettingsManagerModel.settingsUrl = root.optString("settingsUrl");
            }

            // optJSONObject returns null when debugEvents is missing or not an object, so the
            // block below is skipped and the debug fields keep their defaults.
            tempBaseSettingsManagerModel.debugEvents = root.optJSONObject("debugEvents");
            if (tempBaseSettingsManagerModel.debugEvents != null
                    && tempBaseSettingsManagerModel.debugEvents.length() > 0) {
                if (tempBaseSettingsManagerModel.debugEvents.has("status")) {
                    tempBaseSettingsManagerModel.debugEventsStatus = tempBaseSettingsManagerModel.debugEvents.optBoolean(
                            "status");
                }
                if (tempBaseSettingsManagerModel.debugEvents.has("url")) {
                    tempBaseSettingsManagerModel.debugEventsUrl = tempBaseSettingsManagerModel.debugEvents.optString(
                            "url");
                }
                if (tempBaseSettingsManagerModel.debugEvents.has("batchSize")) {
                    tempBaseSettingsManagerModel.debugEventsBatchSize = tempBaseSettingsManagerModel.debugEvents.optInt(
                            "batchSize");
                }
                if (tempBaseSettingsManagerModel.debugEvents.has("maxDebugRecords")) {
                    tempBaseSettingsManagerModel.maxDebugRecords = tempBaseSettingsManagerModel.debugEvents.optInt(
                            "maxDebugRecords");
                }
                if (tempBaseSettingsManagerModel.debugEvents.has("gzipForUpload")) {
                    tempBaseSettingsManagerModel.debugEventsGzipForUpload = tempBaseSettingsManagerModel
                            .debugEvents.optBoolean("gzipForUpload");
                }
            }

            // Handled the same way as debugEvents, for the crash-report settings.
            tempBaseSettingsManagerModel.crashEvents = root.optJSONObject("crashEvents");
            if (tempBaseSettingsManagerModel.crashEvents != null
                    && tempBaseSettingsManagerModel.crashEvents.length() > 0) {
                if (tempBaseSettingsManagerModel.crashEvents.has("status")) {
                    tempBaseSettingsManagerModel.crashEventsStatus = tempBaseSettingsManagerModel.crashEvents.optBoolean(
                            "status");
                }
                if (tempBaseSettingsManagerModel.crashEvents.has("url")) {
                    tempBaseSettingsManagerModel.crashEventsUrl = tempBaseSettingsManagerModel.crashEvents.optString(
                            "url");
                }
                if (tempBaseSettingsManagerModel.crashEvents.has("batchSize")) {
                    tempBaseSettingsManagerModel.crashEventsBatchSize = tempBaseSettingsManagerModel.crashEvents.optInt(
                            "batchSize");
                }
                if (tempBaseSettingsManagerModel.crashEvents.has("maxCrashRecords")) {
                    tempBaseSettingsManagerModel.maxCrashRecords = tempBaseSettingsManagerModel.crashEvents.optInt(
                            "maxCrashRecords");
                }
                if (tempBaseSettingsManagerModel.crashEvents.has("gzipForUpload")) {
                    tempBaseSettingsManagerModel.crashEventsGzipForUpload = tempBaseSettingsManagerModel
                            .crashEvents.optBoolean("gzipForUpload");
                }
            }

        } catch (JSONException e) {
            // Invalid JSON discards the whole model, so the constructor falls back to defaults and
            // the listener keeps the current settings.
            tempBaseSettingsManagerModel = null;
            Log.printStackTrace(e);
        } catch (Exception | Error e) {
            // Any other failure returns the partly filled model: fields read before the failure
            // are set, the rest stay at their defaults.
            Log.printStackTrace(e);
        }
        return tempBaseSettingsManagerModel;
    }
}
