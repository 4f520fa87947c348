/*
 * Loads, caches and plays one video ad at a time for an ad unit. loadAd runs a chain of guards
 * (request in flight, ad already loaded, countdown block, missing unit id, blocked status) and
 * then builds a JSON request for the shared request executor. When no advertising id is cached, it
 * first fetches one in the background. The network listener parses the reply. With pre-caching on,
 * it picks a media file from the VAST markup, downloads it into a private directory and rewrites
 * the markup to point at the local file before reporting readiness. showVideoAd hands the markup
 * to a new player whose callbacks track progress, choose a reward for rewarded ads, and destroy
 * the player and trim the cache on dismissal. Remote settings are reloaded on each loadAd and
 * override many caller flags per ad unit, and many state changes that follow a reply are posted to
 * the main thread through mHandler.
 */
package com.zalteza.zapr.videosdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.Constants;
import com.zalteza.zapr.basesdk.LocationManager;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.Util.DEVICE_INFO_TYPE;
import com.zalteza.zapr.basesdk.adsettings.AdUnitsModel;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerModel;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event.EventBuilder;
import com.zalteza.zapr.basesdk.event.eventutils.EventsUncaughtExceptionHandler;
import com.zalteza.zapr.basesdk.model.LocationValue;
import com.zalteza.zapr.basesdk.model.UserInfo;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;
import com.zalteza.zapr.videosdk.net.VideoAdError;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;
import com.zalteza.zapr.videosdk.net.VideoAdResponseParser;
import com.zalteza.zapr.videosdk.net.ZaprRewardedVideoAdDataModel;
import com.zalteza.zapr.videosdk.util.AdCacheHelper;
import com.zalteza.zapr.videosdk.vastplayer.ZaprVASTPlayer;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprVASTDataModel;
import com.zalteza.zapr.videosdk.vastplayer.processor.ZaprVASTMediaPicker;
import com.zalteza.zapr.videosdk.vastplayer.processor.ZaprVASTProcessor;
import com.zalteza.zapr.videosdk.vastplayer.util.ZaprMediaSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The expected order of calls on an instance is: set the ad unit id, call loadAd, wait for
 * onAdReady (or onResponseReceived when pre-caching is off), then call showVideoAd. Subclasses set
 * isRewardedVideoAd and use the protected setters.
 */
public class ZaprBaseVideoAd {

    private static final String TAG = ZaprVideoAd.class.getSimpleName();
    //PreCaching
    private static final int PRE_CACHE_READ_TIMEOUT = 300000;//5mins
    /**
     * Fallback connect timeout in milliseconds for the video download, chosen by the same rule as
     * the read timeout.
     */
    private static final int PRE_CACHE_CONNECT_TIMEOUT = 10000;//10secs
    /**
     * Default number of cache entries that clearCache keeps; setCustomVideoSettings puts this
     * value back unless settings give a positive count.
     */
    private static int VIDEO_AD_DEFAULT_CACHE_SIZE = 7;
    private int mVideoAdCacheSize = VIDEO_AD_DEFAULT_CACHE_SIZE;
    private Context mContext;
    private Context mAppContext;
    private String adUnitId;
    private String userAgent;
    private UserInfo userInfo;
    private static final String VIDEO_AD_SERVER_BASE_URL =
            "https://adserver.example/ads";
    /**
     * Starting URL for requests and the last fallback in getCustomAdServerUrl. setAdServerUrl and
     * the on-device video_ad_server_url property replace it.
     */
    private String adServerBaseUrl = VIDEO_AD_SERVER_BASE_URL;
    private Handler mHandler;
    private ViewGroup mAdContainer;
    private ZaprVASTPlayer mVastPlayer;
    /**
     * Stored as Object so that either listener kind fits. Each callback site checks instanceof
     * ZaprVideoAdEventListener, and the reward path checks ZaprRewardedVideoAdEventListener.
     */
    private Object mListener;
    /**
     * Parsed reply of the latest request. Its adm markup is rewritten in place once the video is
     * cached, and showVideoAd and the reward lookup read it.
     */
    private VideoAdResponse mVideoAdResponse;
    private boolean useInAppBrowser = true;
    private boolean locationDetectionEnabled = true;
    private boolean isRequestForPermissionsEnabled = true;
    private boolean deviceIdDetection = true;
    private boolean isTestModeEnabled = false;
    /**
     * -1 means unset for both limits: formAdRequestJson sends maxduration only when it is above
     * zero and minduration only when it is zero or more.
     */
    private int maxDuration = -1;
    private int minDuration = -1;
    //Block skippable ads flag (full skip option)
    private boolean blockSkippableAds = false;
    /**
     * Gate for showVideoAd. It is set true on a successful reply, set false again while caching
     * runs, set true once more when caching succeeds, and cleared on dismissal and on network
     * errors.
     */
    private boolean isAdLoaded = false;
    /**
     * Set with a successful reply; cacheVideoAdInternal does nothing until it is true, and destroy
     * clears it.
     */
    private boolean isResponseReceived = false;
    private boolean isVideoPlayerCloseButtonEnabled = false;
    /**
     * Decides whether a successful reply starts the download at once; setCustomVideoSettings may
     * override it on each request.
     */
    private boolean isPreCachingEnabled = true;
    /**
     * Name passed to Context.getDir, so downloaded videos sit in an app-private directory.
     */
    private static final String CACHE_DIR = "z_ads_cache";
    /**
     * Log level taken from the on-device properties. none means no override; any other level is
     * applied on each loadAd after the level from remote settings.
     */
    private Log.LOG_LEVEL mOnDeviceLogLevel = Log.LOG_LEVEL.none;
    /**
     * On-device properties read once at construction. loadAd later looks up the
     * video_ad_server_url and test_ads keys in it.
     */
    private Map<String, String> mOnDeviceCustomProperties = null;
    /**
     * True from an accepted loadAd until a reply, an error or a dismissal clears it; while it is
     * true, further loadAd calls return at once.
     */
    private AtomicBoolean isRequestInProcess;
    /**
     * True while a loaded ad waits to be shown, which makes loadAd report adAlreadyLoaded instead
     * of sending a request. It stays false when the built-in player is disabled.
     */
    private AtomicBoolean isVideoAlreadyLoaded;
    /**
     * Optional listener that is told about already-loaded ads and about request blocks, with the
     * block length in seconds.
     */
    private AdStatusListener mAdStatusListener;
    /**
     * When true, showVideoAd does nothing and a loaded ad is not marked as already loaded, so
     * loadAd may request again right away.
     */
    private boolean mIsZaprVastDisabled;
    /**
     * Seconds left before loadAd accepts a new request. The countdown timer lowers it, and a
     * successful reply clears it.
     */
    private AtomicInteger timeToBlockRequest;
    /**
     * Timer behind the request block. Each blockAdRequest replaces it, and
     * resetTimeToBlockAdRequest and destroy cancel it.
     */
    private CountDownTimer mCountDownTimerBlockAdRequest;
    /**
     * Block length after a no-fill, invalid-request or internal-server-error reply; settings
     * values of zero or more replace it per request.
     */
    private int mAdRequestBlockTimeInSec = 10;
    /**
     * Block length after a transport failure; settings replace it the same way as the success-case
     * length.
     */
    private int mAdRequestBlockTimeForNwErrorInSec = 3;
    private BaseSettingsManager mBaseSettingsManager;
    private BaseSettingsManagerModel mBaseSettingsManagerModel;
    /**
     * Close button delay passed to the player; only a settings value above zero replaces the
     * default of zero.
     */
    private int closeButtonDelayInSec = 0;
    /**
     * Limit-ad-tracking flag read together with the advertising id on the background thread and
     * saved with the id in onPostExecute.
     */
    private boolean doNotTrack;

    /**
     * Set by subclasses. It switches the request format, adds the S2S id field, sets the player's
     * back-key options and enables the reward callback.
     */
    protected boolean isRewardedVideoAd = false;

    /**
     * Event names compared with each reward entry's eventForRewardGratification;
     * getRewardedVideoDataModel and vastDismiss pass these constants.
     */
    private final String EVENT_STARTED = "started";
    private final String EVENT_FIRST_QUARTILE = "firstQuartile";
    private final String EVENT_MIDPOINT = "midpoint";
    private final String EVENT_THIRD_QUARTILE = "thirdQuartile";
    private final String EVENT_COMPLETE = "complete";

    /**
     * Sent as sdkS2SExternalId, but only in rewarded requests; its setter ignores null or empty
     * ids.
     */
    private String s2sUniqueId;

    /**
     * Besides initialization, installs the events manager's handler as the process-wide default
     * uncaught exception handler.
     */
    protected ZaprBaseVideoAd(Context context) {
        initialize(context);

        // Connect Event Manager's uncaught exception handler.
        if (context != null) {
            // Thread.setDefaultUncaughtExceptionHandler is process-wide, so each new instance
            // replaces the default handler for every thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(
                    EventsUncaughtExceptionHandler.getInstance(context.getApplicationContext()));
        }
    }

    /**
     * Sets up state that later calls share: the three atomics, the main-thread handler, the
     * settings manager, the user agent used in the header and the body, and any on-device log
     * level.
     */
    private void initialize(Context context) {

        mContext = context;
        mAppContext = mContext.getApplicationContext();
        isVideoAlreadyLoaded = new AtomicBoolean();
        isRequestInProcess = new AtomicBoolean();
        timeToBlockRequest = new AtomicInteger();
        if (mContext != null) {
            mBaseSettingsManager = BaseSettingsManager.getInstance(mContext.getApplicationContext());
        }
        // Handler on the main looper. Listener callbacks and most state changes that follow
        // background results are posted through it.
        mHandler = new Handler(Looper.getMainLooper());
        try {
            // A failure here, including an Error, is only logged, and userAgent then stays null.
            userAgent = Util.fetchUserAgent(mContext);
        } catch (Exception | Error e) {
            Log.printStackTrace(e);
        }

        // Asks Util for the advertising id early. makeVideoAdRequest fetches the id itself only if
        // the cache is still empty when a request is built.
        Util.requestAdvertisingIdInfo(mContext);

        mOnDeviceCustomProperties = Log.getOnDeviceCustomProperties(mContext);
        // A log_level value is turned into a level through Log; the other keys are read later by
        // loadAd.
        if (mOnDeviceCustomProperties != null && mOnDeviceCustomProperties.containsKey("log_level")) {
            mOnDeviceLogLevel = Log.getLogLevelValueForString(mOnDeviceCustomProperties.get("log_level"));
        }

        Log.i(TAG, "SDK VERSION : 5.0.0");
    }

    /**
     * Null or empty ids are ignored and the previous value is kept. Other ids are stored trimmed,
     * so " abc " becomes "abc" and then matches settings entries by exact id.
     */
    public void setAdUnitId(String adUnitId) {
        if (!TextUtils.isEmpty(adUnitId)) {
            this.adUnitId = adUnitId.trim();
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isPreCachingEnabled() {
        return isPreCachingEnabled;
    }

    public void setPreCachingEnabled(boolean isPreCachingEnabled) {
        this.isPreCachingEnabled = isPreCachingEnabled;
    }

    /**
     * The request status from settings wins over the caller's flag and is written back into it.
     * Status 2 (TEST_AD) gives true, status 1 (LIVE_AD) gives false and clears the stored flag,
     * and any other value, including -1 for no status, keeps the flag as it was set.
     */
    public boolean isTestModeEnabled() {
        int requestStatus = getRequestStatus();
        isTestModeEnabled = requestStatus == AdState.TEST_AD.getValue() || (requestStatus != AdState.LIVE_AD.getValue
                () && isTestModeEnabled);

        return isTestModeEnabled;
    }

    /**
     * Enable/disable test ad mode.
     *
     * @param isTestModeEnabled true to enable, false to disable test ad mode
     */
    public void setTestModeEnabled(boolean isTestModeEnabled) {
        this.isTestModeEnabled = isTestModeEnabled;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public int getMinDuration() {
        return minDuration;
    }

    public void setMinDuration(int minDuration) {
        this.minDuration = minDuration;
    }

    /**
     * Show or hide close(X) button on video player while playing a video ad.
     * <br>
     * By default the close button is hidden. Set true to show the close button.
     *
     * @param shouldEnable true to show the Close button. False (default) to hide the close button.
     */
    protected void enableVideoAdCloseButton(boolean shouldEnable) {
        // setCustomVideoSettings may override this choice on each request when the settings carry
        // displayClose.
        isVideoPlayerCloseButtonEnabled = shouldEnable;
    }

    //Block skippable ads flag (full skip option)
    protected boolean isBlockingSkippableAds() {
        return blockSkippableAds;
    }

    //Block skippable ads flag (full skip option)
    protected void setBlockSkippableAds(boolean blockSkippableAds) {
        // When true, formAdRequestJson adds a battr entry to the video object; settings may
        // override this flag on each request.
        this.blockSkippableAds = blockSkippableAds;
    }

    /**
     * Null or empty ids leave the previous id in place.
     */
    protected void setUIdForS2SCallback(String id){
        if(!TextUtils.isEmpty(id))
            s2sUniqueId = id;
    }

    /**
     * Sets the ZaprVideoAdEventListener to received video ad events.
     */
    protected void setZaprVideoAdEventListener(Object listener) {
        // Each call site checks the listener type, so an object of another type is stored but
        // receives no callbacks.
        mListener = listener;
    }

    public void setAdStatusListener(AdStatusListener adStatusListener) {
        mAdStatusListener = adStatusListener;
    }

    /**
     * This will explicitly set time to block request for ad for success and nw erroe cases
     */
    public void setAdRequestBlockTimes(int adRequestBlockTimeInSecForSucess, int adRequestBlockTimeInSecForNwError) {
        // These values hold only until the next request that has settings, because
        // setCustomVideoSettings replaces either one with any settings value of zero or more.
        mAdRequestBlockTimeInSec = adRequestBlockTimeInSecForSucess;
        mAdRequestBlockTimeForNwErrorInSec = adRequestBlockTimeInSecForNwError;
    }


    /**
     * Request video ad. This will only load and show the ad when ad is loaded.
     */
    public void loadAd() {

        // Log Ad Request.
        EventsManager eventsManager = EventsManager.getInstance(mAppContext);
        // The request attempt is logged before any guard runs, so refused calls are logged too.
        EventBuilder eventBuilder = new EventBuilder();
        eventBuilder.setAdUnitId(getAdUnitId())
                .setEvent("ads")
                .setAction("ad_requested")
                .setRequestUrl(getAdServerUrl())
                .setAdFormat("video");

        if (eventsManager != null) {
            eventsManager.logEvent(eventBuilder.buildEventForDebug());
        }

        // Settings are reloaded on every call, and the guards, the URL choice and the test flag
        // below all read this fresh copy.
        if (mBaseSettingsManager != null) {
            mBaseSettingsManagerModel = mBaseSettingsManager.getAdsSettings();
        }
        if (mBaseSettingsManagerModel != null && !TextUtils.isEmpty(mBaseSettingsManagerModel.logLevel)) {
            // Log.LOG_LEVEL.valueOf needs the exact constant name and throws
            // IllegalArgumentException for any other text.
            Log.setLogLevel(Log.LOG_LEVEL.valueOf(mBaseSettingsManagerModel.logLevel));
        }

        // The guards run in this order: request in flight, ad already loaded, then countdown
        // block. Each one returns without sending an error callback to mListener.
        if (isRequestInProcess.get()) {
            android.util.Log.w(TAG, "Request is already in process");
            return;
        }

        // The status listener hears about the refusal; the event listener does not.
        if (isVideoAlreadyLoaded.get()) {
            if (mAdStatusListener != null) {
                mAdStatusListener.adAlreadyLoaded();
            }
            android.util.Log.w(TAG, "Video ad already loaded, use showVideoAd() api before requesting new ad!");
            return;
        }

        // For example, about four seconds into a 10 second block the counter reads near 6, so the
        // call is dropped with a warning.
        if (timeToBlockRequest.get() > 0) {
            android.util.Log.w(TAG, "Try requesting for video ad after " + timeToBlockRequest.get() + " sec");
            return;
        }

        // Marks the request as in flight. Each later exit from this method and every reply path
        // clears the flag again.
        isRequestInProcess.compareAndSet(false, true);

        //On device log level overwrite
        if (mOnDeviceLogLevel != Log.LOG_LEVEL.none) {
            Log.setLogLevel(mOnDeviceLogLevel);
        }

        //On device testing local ad URL and test mode enable
        if (mOnDeviceCustomProperties != null) {
            // A device property can point requests at another server. It replaces the base URL,
            // which getCustomAdServerUrl still ranks below any valid settings URL.
            if (mOnDeviceCustomProperties.containsKey("video_ad_server_url")) {
                setAdServerUrl(mOnDeviceCustomProperties.get("video_ad_server_url"));
            }
            // Only "true", in any case, turns test mode on; any other value leaves the flag as it
            // was. The settings request status can still override it in isTestModeEnabled.
            if (mOnDeviceCustomProperties.containsKey("test_ads")) {
                String testMode = mOnDeviceCustomProperties.get("test_ads");
                if (!TextUtils.isEmpty(testMode)) {
                    if (testMode.equalsIgnoreCase("true")) {
                        setTestModeEnabled(true);
                    }
                }
            }
        }

        // A missing unit id clears both flags so the instance stays usable, and
        // MISSING_MANDATORY_REQUEST_PARAMETERS is reported.
        if (!validateParams()) {
            isVideoAlreadyLoaded.compareAndSet(true, false);
            isRequestInProcess.compareAndSet(true, false);
            if (mListener != null) {
                if (mListener instanceof ZaprVideoAdEventListener) {
                    ((ZaprVideoAdEventListener) mListener).onVideoAdError(ErrorCodes.MISSING_MANDATORY_REQUEST_PARAMETERS, "Mandatory " +
                            "parameters" +
                            " are missing!");
                }
                Log.e(TAG, "Mandatory parameters are missing!");
            }
            return;
        }

        // Coarse location permission is asked for only when location use is on after the settings
        // override; otherwise Util receives an empty list.
        if (isRequestForPermissionsEnabled) {
            ArrayList<String> requiredPermissions = new ArrayList<>();
            if (isLocationDetectionEnabled()) {
                //Detect Location
                requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            }

            // Ask required permissions
            Util.requestPermissions(mContext, requiredPermissions);
        }

        // The advertising id lookup is requested again before each ad request.
        Util.requestAdvertisingIdInfo(mContext);

        // Clears readiness from any earlier ad before the new request goes out.
        isAdLoaded = false;
        isResponseReceived = false;

        // Status 0 (BLOCKED) from settings stops the request quietly: only the in-flight flag is
        // cleared, and mListener gets no error.
        if (getRequestStatus() == AdState.BLOCKED.getValue()) {
            android.util.Log.w(TAG, "Ad request is blocked for Ad unit id : " + adUnitId + " \n Contact Zapr for " +
                    "assistance!");
            isRequestInProcess.compareAndSet(true, false);
            return;
        }

        makeVideoAdRequest();
    }

    /**
     * Precedence is the matching ad unit's URL, then the global settings URL, then
     * adServerBaseUrl. Only http or https URLs count, so a global http URL together with a unit
     * entry whose URL is not http(s) yields the global one. If several entries share the unit id,
     * the last valid URL among them wins.
     */
    private String getCustomAdServerUrl() {
        String adserverUrl = null;
        if (mBaseSettingsManagerModel != null) {
            if (URLUtil.isNetworkUrl(mBaseSettingsManagerModel.adServerUrl)) {
                adserverUrl = mBaseSettingsManagerModel.adServerUrl;
            }
            if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
                for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
                    if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
                        if (URLUtil.isNetworkUrl(adUnitsModel.adServerUrl)) {
                            adserverUrl = adUnitsModel.adServerUrl;
                        }
                    }
                }
            }
        }
        return adserverUrl != null ? adserverUrl : adServerBaseUrl;
    }

    /**
     * Builds a JSON POST with user agent and content headers, lets Util adjust it from settings
     * and applies the per-unit video settings. It then either sends the request or first fetches
     * the advertising id so the body can carry it.
     */
    private void makeVideoAdRequest() {
        GenericHttpRequest request = new GenericHttpRequest();
        request.requestBaseUrl = adServerBaseUrl;
        request.httpMethod = "POST";
        request.addRequestHeader("User-Agent", userAgent);
        request.addRequestHeader("Content-Type", "application/json");
        request.addRequestHeader("Accept", "application/json");

        if (mBaseSettingsManagerModel != null) {
            // Util may return a different request object, so the returned one is used from here
            // on.
            request = Util.setCustomAdRequest(request, mBaseSettingsManagerModel, adUnitId);
        }

        if (mBaseSettingsManagerModel != null) {
            // This must run before the body is built and before the reply arrives, because it sets
            // the pre-cache flag, the block lengths, the cache size and the skippable flag that
            // later steps read.
            setCustomVideoSettings(mBaseSettingsManagerModel);
        }

        // With an id already cached, the request is sent on this thread's turn without waiting for
        // a lookup.
        if (TextUtils.isEmpty(Util.getAdvtIdFromCache(mContext))) {
            getAdvertisingId(request);
        } else {
            requestForAd(request);
        }
    }

    /**
     * The body is built at send time, so the advertising id, location and device details reflect
     * this moment. The worker reports to mNetworkListener.
     */
    private void requestForAd(GenericHttpRequest request) {
        JSONObject jsonObject = formAdRequestJson();
        if (jsonObject != null && jsonObject.toString() != null) {
            request.postData = jsonObject.toString();
        }
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) RequestPoolExecutor.getExecutor();
        NetworkRequestWorker adRequestTask = new NetworkRequestWorker(request, mNetworkListener);
        // When the shared executor is shut down, nothing is sent and no request-sent event is
        // logged.
        if (!executor.isShutdown()) {
            Log.i(TAG, "Making Ad Request: Method: " + request.httpMethod + " URL: " + request
                    .getCompleteRequestUrl());
            if (TextUtils.equals(request.httpMethod, "POST")) {
                Log.d(TAG, "Request POST data: " + request.postData);
            }
            executor.submit(adRequestTask);


            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
            EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.setAdUnitId(getAdUnitId())
                    .setEvent("ads")
                    .setAction("ad_request sent")
                    .setRequestUrl(getAdServerUrl())
                    .setAdFormat("video");

            if (eventsManager != null) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }
        }
    }

    /**
     * Looks up the advertising id off the main thread through Play services' AdvertisingIdClient.
     * Every lookup exception is swallowed. A null idInfo makes getId throw a NullPointerException,
     * which is also caught, so the result is simply null.
     */
    private void getAdvertisingId(final GenericHttpRequest request) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                } catch (GooglePlayServicesRepairableException e) {
                } catch (IOException e) {
                } catch (Exception e) {
                }
                String advertId = null;
                try {
                    // doNotTrack is written only when an id was obtained; otherwise it keeps its
                    // earlier value.
                    advertId = idInfo.getId();
                    doNotTrack = idInfo.isLimitAdTrackingEnabled();
                } catch (NullPointerException e) {
                }
                return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {
                // A found id and flag are committed before requestForAd. Without an id the
                // request is sent without one.
                if (mContext != null) {
                    if (!TextUtils.isEmpty(advertId)) {
                        Util.setAdvertisingIdInfo(mContext, advertId, doNotTrack);
                    }
                    requestForAd(request);
                }

            }
        };
        task.execute();
    }

    /**
     * Check if a video ad is available .<br>
     * If video ad is available, it is advised to showVideoAd() without much time delay.
     * Showing video ad some time after checking video ad availability is not guaranteed.
     *
     * @return true if a video ad is currently available, false otherwise
     */
    public boolean isVideoAdLoaded() {
        // Returns false while caching runs, even after a reply has arrived, so it turns true only
        // when showVideoAd would actually play.
        return isAdLoaded;
    }

    /**
     * Furthest playback point reached during a showing. STARTED and DEFAULT both carry 0, so
     * vastDismiss tells them apart by constant, not by value.
     */
    private enum CurrentVideoProgress {
        STARTED(0), FIRST_QUARTILE(25), MIDPOINT(50), THIRD_QUARTILE(75), COMPLETE(100), DEFAULT(0);

        private int numVal;

        CurrentVideoProgress(int numVal) {
            this.numVal = numVal;
        }

        public int getVal() {
            return this.numVal;
        }
    }

    /**
     * Reset to DEFAULT by each showVideoAd and after dismissal; the player's progress callbacks
     * move it forward.
     */
    private CurrentVideoProgress currentVideoProgress = CurrentVideoProgress.DEFAULT;

    /**
     * Finds the reward for the furthest event reached, falling back to earlier events. For
     * example, with rewards only for started and midpoint, thirdQuartile yields the midpoint
     * reward and firstQuartile yields the started reward. If several entries name the same event,
     * the last one in the list wins.
     */
    private ZaprRewardedVideoAdDataModel getRewardedVideoDataModel(String eventName) {

        ZaprRewardedVideoAdDataModel rewardedVideoAdDataModel = null;

        ZaprRewardedVideoAdDataModel videoStartedRewardModel = null;
        ZaprRewardedVideoAdDataModel firstQuartileRewardModel = null;
        ZaprRewardedVideoAdDataModel midpointRewardDataModel = null;
        ZaprRewardedVideoAdDataModel thirdQuartileRewardDataModel = null;
        ZaprRewardedVideoAdDataModel completeRewardDataModel = null;

        // Each reward entry needs a non-null eventForRewardGratification, because equals is called
        // on it.
        for (ZaprRewardedVideoAdDataModel zaprRewardedVideoAdDataModel :
                mVideoAdResponse.zaprRewardedVideoAdDataModels) {
            if (zaprRewardedVideoAdDataModel.eventForRewardGratification.equals(EVENT_STARTED)) {
                videoStartedRewardModel = zaprRewardedVideoAdDataModel;
            }
            if (zaprRewardedVideoAdDataModel.eventForRewardGratification.equals(EVENT_FIRST_QUARTILE)) {
                firstQuartileRewardModel = zaprRewardedVideoAdDataModel;
            }
            if (zaprRewardedVideoAdDataModel.eventForRewardGratification.equals(EVENT_MIDPOINT)) {
                midpointRewardDataModel = zaprRewardedVideoAdDataModel;
            }
            if (zaprRewardedVideoAdDataModel.eventForRewardGratification.equals(EVENT_THIRD_QUARTILE)) {
                thirdQuartileRewardDataModel = zaprRewardedVideoAdDataModel;
            }
            if (zaprRewardedVideoAdDataModel.eventForRewardGratification.equals(EVENT_COMPLETE)) {
                completeRewardDataModel = zaprRewardedVideoAdDataModel;
            }
        }

        // Fall back to the reward of the latest reached earlier event
        switch (eventName) {
            case EVENT_STARTED:
                if (videoStartedRewardModel != null)
                    rewardedVideoAdDataModel = videoStartedRewardModel;
                break;
            case EVENT_FIRST_QUARTILE:
                if (firstQuartileRewardModel != null)
                    rewardedVideoAdDataModel = firstQuartileRewardModel;
                else if (videoStartedRewardModel != null)
                    rewardedVideoAdDataModel = videoStartedRewardModel;
                break;
            case EVENT_MIDPOINT:
                if (midpointRewardDataModel != null)
                    rewardedVideoAdDataModel = midpointRewardDataModel;
                else if (firstQuartileRewardModel != null)
                    rewardedVideoAdDataModel = firstQuartileRewardModel;
                else if (videoStartedRewardModel != null)
                    rewardedVideoAdDataModel = videoStartedRewardModel;
                break;
            case EVENT_THIRD_QUARTILE:
                if (thirdQuartileRewardDataModel != null)
                    rewardedVideoAdDataModel = thirdQuartileRewardDataModel;
                else if (midpointRewardDataModel != null)
                    rewardedVideoAdDataModel = midpointRewardDataModel;
                else if (firstQuartileRewardModel != null)
                    rewardedVideoAdDataModel = firstQuartileRewardModel;
                else if (videoStartedRewardModel != null)
                    rewardedVideoAdDataModel = videoStartedRewardModel;
                break;
            case EVENT_COMPLETE:
                if (completeRewardDataModel != null)
                    rewardedVideoAdDataModel = completeRewardDataModel;
                else if (thirdQuartileRewardDataModel != null)
                    rewardedVideoAdDataModel = thirdQuartileRewardDataModel;
                else if (midpointRewardDataModel != null)
                    rewardedVideoAdDataModel = midpointRewardDataModel;
                else if (firstQuartileRewardModel != null)
                    rewardedVideoAdDataModel = firstQuartileRewardModel;
                else if (videoStartedRewardModel != null)
                    rewardedVideoAdDataModel = videoStartedRewardModel;
                break;
            default:
                break;
        }

        // Completion always yields a model: with no matching entry, an empty
        // ZaprRewardedVideoAdDataModel is returned. Other events may return null, which makes
        // vastDismiss skip the reward callback.
        if (rewardedVideoAdDataModel == null && eventName.equals(EVENT_COMPLETE))
            rewardedVideoAdDataModel = new ZaprRewardedVideoAdDataModel();

        return rewardedVideoAdDataModel;
    }

    /**
     * Show or Play video ad.<br>
     * You should not call this method when an ad is not loaded, it may cause unknown effects.
     */
    public void showVideoAd() {
        // Progress is reset first so that a previous showing cannot leave a reward level behind.
        currentVideoProgress = CurrentVideoProgress.DEFAULT;

        // A disabled built-in player makes this a no-op with a warning; no error callback is sent.
        if (mIsZaprVastDisabled) {
            android.util.Log.w(TAG, "Zapr vast ad player is disabled, set disableZaprVastAdPlayer(false) to enable.");
            return;
        }

        if (isAdLoaded) {
            // A new player is created for each showing with this class's listener, and the flags
            // are copied into it before loadVideoWithData.
            mVastPlayer = new ZaprVASTPlayer(mContext, getVASTPlayerListener());
            mVastPlayer.setUseInAppBrowser(useInAppBrowser);

            if (isRewardedVideoAd) {
                mVastPlayer.setIsRewardedVideoAd(isRewardedVideoAd);
                // Back-key behaviour and its message for rewarded ads come from the server
                // response.
                mVastPlayer.setEnableBackKeyForRewardedVideo(mVideoAdResponse.isBackKeyEnabledForRewardedVideo);
                mVastPlayer.setBackKeyPressMessageForRewardedAd(mVideoAdResponse.backKeyPressMessageForRewardedVideo);
            }

            mVastPlayer.enableVideoAdCloseButton(isVideoPlayerCloseButtonEnabled);
            // After caching, the markup already points at the local file, and the cached path is
            // passed alongside it.
            mVastPlayer.loadVideoWithData(mVideoAdResponse.adm, mVideoAdResponse.cachedVideoFileUrl);
            mVastPlayer.setCloseButtonDelayInSec(closeButtonDelayInSec);

        } else {
            Log.e(TAG, "Ad is not yet loaded. You can call showVideoAd() " +
                    "only after receiving onAdReady() callback");
        }
    }

    /**
     * Bridges player callbacks to mListener and to the event log. The progress callbacks only
     * update currentVideoProgress on the calling thread, while ready, error, click, complete and
     * dismiss post their listener work to the main thread.
     */
    private ZaprVASTPlayer.VASTPlayerListener getVASTPlayerListener() {
        return new ZaprVASTPlayer.VASTPlayerListener() {

            @Override
            public void vastReady() {
                // play is posted to the main thread and runs even without a listener; the start
                // callback and the event log need one.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mVastPlayer.play();
                        if (mListener != null) {
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoAdStarted();
                            }

                            //VAST Playing.
                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder();
                            eventBuilder.setAdUnitId(getAdUnitId())
                                    .setAdFormat("video")
                                    .setRequestUrl(getAdServerUrl())
                                    .setEvent("ads")
                                    .setAction("vast_ad_playing");
                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }
                        }
                    }
                });
            }

            @Override
            public void vastError(final int errorCode) {
                // The flags are cleared at once, before the posted callback, so a new loadAd is
                // allowed even when no listener is set.
                isVideoAlreadyLoaded.compareAndSet(true, false);
                isRequestInProcess.compareAndSet(true, false);
                if (mListener != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // mapVastPlayerError turns the player code into an SDK error code, and
                            // that code also chooses the logged action.
                            VideoAdError error = mapVastPlayerError(errorCode);
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoAdError(error.errorCode, error
                                        .errorMessage);
                            }
                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder();
                            eventBuilder.setAdUnitId(getAdUnitId())
                                    .setAdFormat("video")
                                    .setRequestUrl(getAdServerUrl());

                            if (error != null) {
                                if (error.errorCode == ErrorCodes.NETWORK_ERROR) {
                                    eventBuilder.setAction("network_failed");
                                } else if (error.errorCode == ErrorCodes.ERROR_IN_VIDEO_PLAYBACK) {
                                    eventBuilder.setAction("video_playback_failed");
                                } else if (error.errorCode == ErrorCodes.ERROR_IN_RESPONSE_PARSING) {
                                    eventBuilder.setAction("vast_parse_error");
                                } else if (error.errorCode == ErrorCodes.UNDEFINED_ERROR) {
                                    eventBuilder.setAction("undefined_error");
                                } else if (error.errorCode == ErrorCodes.VAST_WRAPPER_LIMIT_EXCEEDED) {
                                    eventBuilder.setAction("vast_wrapper_limit_error");
                                }
                            } else {
                                eventBuilder.setAction("vast_error");
                            }

                            eventBuilder.setEvent("ads").setEventMsg(error.errorMessage);

                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }

                        }
                    });
                }
            }

            @Override
            public void vastClick() {
                if (mListener != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoAdClicked();
                            }

                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder();
                            eventBuilder.setAdUnitId(getAdUnitId())
                                    .setAdFormat("video")
                                    .setRequestUrl(getAdServerUrl())
                                    .setEvent("ads").setAction("ad_clicked");

                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }
                        }
                    });
                }
            }

            @Override
            public void vastComplete() {
                // Completion is recorded before dismissal so that the reward lookup in vastDismiss
                // uses EVENT_COMPLETE.
                currentVideoProgress = CurrentVideoProgress.COMPLETE;

                if (mListener != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoAdFinished();
                            }

                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder();
                            eventBuilder.setAdUnitId(getAdUnitId())
                                    .setAdFormat("video");
                            eventBuilder.setRequestUrl(getAdServerUrl())
                                    .setEvent("ads").setAction("vast_ad_finished");

                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }
                        }
                    });
                }
            }

            @Override
            public void vastDismiss() {
                // Dismissal clears all three readiness flags, so the instance accepts a new
                // loadAd.
                isRequestInProcess.compareAndSet(true, false);
                isVideoAlreadyLoaded.compareAndSet(true, false);
                isAdLoaded = false;

                if (mListener != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoPlayerClosed();
                            }

                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder();
                            eventBuilder.setAdUnitId(getAdUnitId())
                                    .setAdFormat("video")
                                    .setRequestUrl(getAdServerUrl())
                                    .setEvent("ads").setAction("ad_closed");

                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }
                        }

                    });
                }

                // The reward is computed on the calling thread from the furthest progress reached.
                // For DEFAULT, when no progress callback came, the switch keeps the fresh empty
                // model and the callback still fires with its default fields. For the other
                // states, a null lookup suppresses the callback.
                if (isRewardedVideoAd && mListener != null && mListener instanceof
                        ZaprRewardedVideoAdEventListener) {

                    ZaprRewardedVideoAdDataModel rewardedVideoAdDataModel = new ZaprRewardedVideoAdDataModel();
                    switch (currentVideoProgress) {
                        case COMPLETE:
                            rewardedVideoAdDataModel = getRewardedVideoDataModel(EVENT_COMPLETE);
                            break;
                        case FIRST_QUARTILE:
                            rewardedVideoAdDataModel = getRewardedVideoDataModel(EVENT_FIRST_QUARTILE);
                            break;
                        case MIDPOINT:
                            rewardedVideoAdDataModel = getRewardedVideoDataModel(EVENT_MIDPOINT);
                            break;
                        case STARTED:
                            rewardedVideoAdDataModel = getRewardedVideoDataModel(EVENT_STARTED);
                            break;
                        case THIRD_QUARTILE:
                            rewardedVideoAdDataModel = getRewardedVideoDataModel(EVENT_THIRD_QUARTILE);
                            break;
                    }

                    if (rewardedVideoAdDataModel != null) {
                        ((ZaprRewardedVideoAdEventListener) mListener).onVideoAdRewardGratified(rewardedVideoAdDataModel
                                .rewardType, rewardedVideoAdDataModel.rewardAmount);
                    }
                }

                // destroy runs after the reward lookup, so the response is still intact when read;
                // it also trims the on-disk cache and releases the player. Progress is reset
                // afterwards.
                destroy();
                currentVideoProgress = CurrentVideoProgress.DEFAULT;
            }

            @Override
            public void vastStarted() {
                // Once COMPLETE, a late start or quartile callback cannot lower the progress, and
                // with it the reward.
                if (currentVideoProgress != CurrentVideoProgress.COMPLETE)
                    currentVideoProgress = CurrentVideoProgress.STARTED;
            }

            @Override
            public void firstQuartile() {
                if (currentVideoProgress != CurrentVideoProgress.COMPLETE)
                    currentVideoProgress = CurrentVideoProgress.FIRST_QUARTILE;
            }

            @Override
            public void midPoint() {
                if (currentVideoProgress != CurrentVideoProgress.COMPLETE)
                    currentVideoProgress = CurrentVideoProgress.MIDPOINT;
            }

            @Override
            public void thirdQuartile() {
                if (currentVideoProgress != CurrentVideoProgress.COMPLETE)
                    currentVideoProgress = CurrentVideoProgress.THIRD_QUARTILE;
            }
        };
    }

    /**
     * Stores the container only when an ad is loaded; otherwise it logs the same error as the
     * public showVideoAd.
     */
    private void showVideoAd(ViewGroup adContainer) {
        if (isAdLoaded) {
            mAdContainer = adContainer;
        } else {
            Log.e(TAG, "Ad is not yet loaded. You can call showVideoAd() " +
                    "only after receiving onAdReady() callback");
        }
    }

    /**
     * Four XML and validation codes collapse to ERROR_IN_RESPONSE_PARSING, and unknown codes
     * become UNDEFINED_ERROR. A new VideoAdError with both fields set is returned for every input.
     */
    private VideoAdError mapVastPlayerError(int playerError) {
        VideoAdError error = new VideoAdError();
        switch (playerError) {
            case ZaprVASTPlayer.ERROR_EXCEEDED_WRAPPER_LIMIT:
                error.errorCode = ErrorCodes.VAST_WRAPPER_LIMIT_EXCEEDED;
                error.errorMessage = "VAST wrapper limit exceeded";
                break;
            case ZaprVASTPlayer.ERROR_XML_OPEN_OR_READ:
            case ZaprVASTPlayer.ERROR_XML_PARSE:
            case ZaprVASTPlayer.ERROR_SCHEMA_VALIDATION:
            case ZaprVASTPlayer.ERROR_POST_VALIDATION:
                error.errorCode = ErrorCodes.ERROR_IN_RESPONSE_PARSING;
                error.errorMessage = "Error while parsing video ad VAST XML";
                break;
            case ZaprVASTPlayer.ERROR_VIDEO_PLAYBACK:
                error.errorCode = ErrorCodes.ERROR_IN_VIDEO_PLAYBACK;
                error.errorMessage = "Error in video playback while showing video ad";
                break;
            case ZaprVASTPlayer.ERROR_NO_NETWORK:
                error.errorCode = ErrorCodes.NETWORK_ERROR;
                error.errorMessage = "Network problem while fetching VAST video ad";
                break;
            default:
                error.errorCode = ErrorCodes.UNDEFINED_ERROR;
                error.errorMessage = "Error while playing video ad";
                break;
        }
        return error;
    }

    /**
     * Enable or disable use of built-in/in-app browser to open Ad click (clickThrough URL).
     *
     * @param useInAppBrowser true to open Ad click using in app browser
     *                        false to open Ad click using devices default browser
     */
    public void setUseInAppBrowser(boolean useInAppBrowser) {
        this.useInAppBrowser = useInAppBrowser;
    }

    /**
     * Check if the in-app browser is used to open Ad clicks.
     *
     * @return true if Ad clicks open in the in-app browser, false otherwise
     */
    public boolean isUseInAppBrowser() {
        return useInAppBrowser;
    }

    /**
     * Enable or disable access to device's location.
     *
     * @param locationDetectionEnabled true to enable access to device's location
     *                                 false to disabled access to device's location
     */
    public void setLocationDetectionEnabled(boolean locationDetectionEnabled) {
        this.locationDetectionEnabled = locationDetectionEnabled;
    }

    /**
     * Check if access to device's location is enabled.
     *
     * @return true if Zapr can use location, false otherwise
     */
    public boolean isLocationDetectionEnabled() {
        // detectLocation from settings, when present, overrides the caller's choice and is written
        // into the field, so a later setter call lasts only until the next settings read.
        if (mBaseSettingsManagerModel != null && mBaseSettingsManagerModel.detectLocation != null) {
            locationDetectionEnabled = mBaseSettingsManagerModel.detectLocation;
        }
        return locationDetectionEnabled;
    }

    /**
     * Set If the sdk would check for required permissions or not. By default this is true.
     *
     * @param enable true if sdk should check and ask for permissions,
     *               false if sdk should not check for permissions
     */
    public void setRequestForPermissionsEnabled(boolean enable) {
        this.isRequestForPermissionsEnabled = enable;
    }

    /**
     * Enable or disable detection of device id's.
     *
     * @param deviceIdDetection true to enable detection, false to disable device id detection
     */
    public void setDeviceIdDetectionEnabled(boolean deviceIdDetection) {
        this.deviceIdDetection = deviceIdDetection;
    }

    /**
     * Check if device id detection is enabled or disabled.
     *
     * @return true if device id detection is enabled, false otherwise
     */
    public boolean isDeviceIdDetectionEnabled() {
        return deviceIdDetection;
    }

    /**
     * Get current ad request URL.
     *
     * @return ad server URL
     */
    public String getAdServerUrl() {
        // Uses the same precedence as getCustomAdServerUrl; every logged event carries this value
        // as its request URL.
        return getCustomAdServerUrl();
    }

    /**
     * Set ad server URL.
     *
     * @param adServerUrl URL to be used to fetch ad from
     */
    public void setAdServerUrl(String adServerUrl) {
        // Not validated. A null or non-network value is used only when settings give no valid URL,
        // because getCustomAdServerUrl falls back to it last.
        adServerBaseUrl = adServerUrl;
    }

    /**
     * Receives the worker's result. A reply counts only when it has data and a content type
     * containing application/json; anything else is reported as INVALID_RESPONSE_FORMAT.
     */
    private NetworkRequestListener mNetworkListener = new NetworkRequestListener() {

        @Override
        public void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest originalHttpRequest) {

            //Log Ad Parsing;
            final EventsManager eventsManager = EventsManager.getInstance(mAppContext);
            final EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.setAdUnitId(getAdUnitId());
            eventBuilder.setAdFormat("video");
            eventBuilder.setRequestUrl(getAdServerUrl());

            // A text/json reply or a missing content type falls through to the invalid-format
            // branch even when it has data.
            if (response != null && response.responseData != null &&
                    !TextUtils.isEmpty(response.contentType) &&
                    response.contentType.contains("application/json")) {

                EventBuilder eventBuilder1 = new EventBuilder();
                eventBuilder1.setAdUnitId(getAdUnitId());
                eventBuilder1.setAdFormat("video");
                eventBuilder1.setRequestUrl(getAdServerUrl());

                eventBuilder1.setEvent("ads").setAction("vast_ad_parsing");
                eventsManager.logEvent(eventBuilder1.buildEventForDebug());
                // Parsed before the outcome is chosen. null means unparseable, an errorCode of
                // zero or more means the server returned an error, and a negative code means an ad
                // was served.
                mVideoAdResponse = VideoAdResponseParser.parseVideoAdResponse(response);
                Log.v(TAG, response.responseData);
                if (mVideoAdResponse == null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            isVideoAlreadyLoaded.compareAndSet(true, false);
                            isRequestInProcess.compareAndSet(true, false);
                            if (mListener != null) {
                                eventBuilder.setEvent("ads").setAction("ad_failed");
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                                if (mListener instanceof ZaprVideoAdEventListener) {
                                    ((ZaprVideoAdEventListener) mListener).onVideoAdError(ErrorCodes.ERROR_IN_RESPONSE_PARSING, "Error in response parsing");
                                }
                            }
                        }
                    });
                } else if (mVideoAdResponse.errorCode >= 0) {
                    //Error
                    final String errorMsg = TextUtils.isEmpty(mVideoAdResponse.errorDesc) ? "Unable to serve ad" :
                            mVideoAdResponse.errorDesc;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            isVideoAlreadyLoaded.compareAndSet(true, false);
                            isRequestInProcess.compareAndSet(true, false);

                            // Based on error code - adding ad request block.
                            if (mVideoAdResponse.errorCode == ErrorCodes.NO_FILL || mVideoAdResponse.errorCode ==
                                    ErrorCodes.INVALID_REQUEST || mVideoAdResponse.errorCode ==
                                    ErrorCodes.INTERNAL_SERVER_ERROR) {

                                // Only NO_FILL, INVALID_REQUEST and INTERNAL_SERVER_ERROR start a
                                // block, lasting mAdRequestBlockTimeInSec seconds (10 by default);
                                // other server errors allow an immediate retry.
                                timeToBlockRequest.set(mAdRequestBlockTimeInSec);
                                blockAdRequest(timeToBlockRequest.get());

                                if (mAdStatusListener != null) {
                                    mAdStatusListener.adRequestBlocked(mAdRequestBlockTimeInSec);
                                }
                            }

                            if (mListener != null) {
                                eventBuilder.setEvent("ads").setAction("ad_failed");
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                                if (mListener instanceof ZaprVideoAdEventListener) {
                                    ((ZaprVideoAdEventListener) mListener).onVideoAdError(mVideoAdResponse.errorCode,
                                            errorMsg);
                                }
                            }
                        }
                    });
                } else {

                    // Both flags are set before the posted work and before cacheVideoAdInternal
                    // runs. That method checks isResponseReceived and sets isAdLoaded back to
                    // false until the download ends.
                    isAdLoaded = true;
                    isResponseReceived = true;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            isRequestInProcess.compareAndSet(true, false);
                            if (mIsZaprVastDisabled) {
                                isVideoAlreadyLoaded.compareAndSet(true, false);
                            } else {
                                // With the built-in player disabled, the ad is not held as loaded,
                                // so loadAd will send a new request instead of reporting
                                // adAlreadyLoaded.
                                isVideoAlreadyLoaded.compareAndSet(false, true);
                            }

                            // Ad is received. So removing ad request block.
                            resetTimeToBlockAdRequest();

                            if (mListener != null && mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onResponseReceived(mVideoAdResponse);
                            }
                        }
                    });
                    // With pre-caching on, the media pick and the download start from this
                    // callback's thread. Otherwise onResponseReceived is the only signal, and with
                    // no listener the ad is shown at once.
                    if (isPreCachingEnabled) {
                        cacheVideoAdInternal();
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener == null) {
                                    eventBuilder.setEvent("ads").setAction("ad_response_received");
                                    if (eventsManager != null) {
                                        eventsManager.logEvent(eventBuilder.buildEventForDebug());
                                    }
                                    if (isAdLoaded) {
                                        showVideoAd();
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                // Covers a null response, null data, or a content type that is missing or not
                // JSON.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        eventBuilder.setEvent("ads").setAction("ad_failed");
                        eventsManager.logEvent(eventBuilder.buildEventForDebug());
                        Log.e(TAG, "Invalid Video Ad Response received");
                        isVideoAlreadyLoaded.compareAndSet(true, false);
                        isRequestInProcess.compareAndSet(true, false);
                        if (mListener != null && mListener instanceof ZaprVideoAdEventListener) {
                            ((ZaprVideoAdEventListener) mListener).onVideoAdError(ErrorCodes.INVALID_RESPONSE_FORMAT, "Invalid response received");
                        }
                    }
                });
            }
        }

        @Override
        public void onNetworkErrorOccurred(final NetworkError error, GenericHttpRequest originalHttpRequest) {
            // Any transport failure clears readiness and starts the shorter network block (3
            // seconds by default) before the worker's own error code and message are reported.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    isAdLoaded = false;
                    isVideoAlreadyLoaded.compareAndSet(true, false);
                    isRequestInProcess.compareAndSet(true, false);

                    // Nw error. So adding ad request block.
                    timeToBlockRequest.set(mAdRequestBlockTimeForNwErrorInSec);
                    blockAdRequest(timeToBlockRequest.get());

                    if (mAdStatusListener != null) {
                        mAdStatusListener.adRequestBlocked(mAdRequestBlockTimeForNwErrorInSec);
                    }

                    if (mListener != null && mListener instanceof ZaprVideoAdEventListener) {
                        ((ZaprVideoAdEventListener) mListener).onVideoAdError(error.errorCode, error.errorMessage);
                    }

                    EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                    EventBuilder eventBuilder = new EventBuilder();
                    eventBuilder.setAdUnitId(getAdUnitId());
                    eventBuilder.setAdFormat("video");
                    eventBuilder.setRequestUrl(getAdServerUrl());
                    eventBuilder.setEvent("ads").setAction("network_failed");

                    if (eventsManager != null) {
                        eventsManager.logEvent(eventBuilder.buildEventForDebug());
                    }
                }
            });
        }


    };

    /**
     * Only the ad unit id is mandatory; it must be non-null and non-empty.
     */
    private boolean validateParams() {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(TAG, "Mandatory parameter AdUnitId is not set. Use zaprVideoAd.setAdUnitId() to " +
                    "set adUnitId before calling loadAd()");
            return false;
        }
        return true;
    }

    /**
     * Cancels the block countdown, clears the response flag, evicts cache files beyond the size
     * limit and releases the player if one exists. vastDismiss clears the atomic flags before
     * calling this.
     */
    public void destroy() {
        try {
            if (mCountDownTimerBlockAdRequest != null) {
                mCountDownTimerBlockAdRequest.cancel();
                mCountDownTimerBlockAdRequest = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while stopping CountDownTimerBlockAdRequest");
        }
        isResponseReceived = false;
        //Destroy cached if exists
        clearCache();
        if (mVastPlayer != null) {
            mVastPlayer.destroy();
        }
    }

    /**
     * Builds the request body: a random id, an optional test flag, an ext object with the unit id,
     * timestamp and format, an optional user object, a device object with ids, geo and hardware
     * details, an app object and one video impression. Any JSONException or NullPointerException
     * is logged as a crash, and the partly built object is still returned and sent.
     */
    private JSONObject formAdRequestJson() {
        JSONObject bidReqJsonObj = null;
        try {

            bidReqJsonObj = new JSONObject();
            // A fresh random UUID identifies each request.
            bidReqJsonObj.put("id", UUID.randomUUID().toString());

            // Calls the status-aware check, which may also update the stored test flag.
            if (isTestModeEnabled()) {
                bidReqJsonObj.put("test", 1);
            }

            JSONObject extJsonObj = new JSONObject();
            extJsonObj.put("adunitid", adUnitId);
            extJsonObj.put("ts", Util.getCurrentTimestamp());
            if (isRewardedVideoAd) {
                extJsonObj.put("adf", Constants.AD_FORMAT.rewardedvideo.name());
                if (!TextUtils.isEmpty(s2sUniqueId))
                    extJsonObj.put("sdkS2SExternalId", s2sUniqueId);
            } else
                extJsonObj.put("adf", Constants.AD_FORMAT.video.name());
            bidReqJsonObj.putOpt("ext", extJsonObj);

            if (userInfo != null) {
                JSONObject userJsonObject = new JSONObject();
                if (!TextUtils.isEmpty(userInfo.getGender())) {
                    userJsonObject.put("gender", userInfo.getGender());
                }
                // A year of birth of 1920 or lower, including an unset 0, is left out; gender is
                // sent only when it is non-empty.
                if (userInfo.getYob() > 1920) {
                    userJsonObject.put("yob", userInfo.getYob());
                }
                // The user object is added whenever userInfo is set, even if both of its fields
                // were left out.
                bidReqJsonObj.put("user", userJsonObject);
            }

            JSONObject deviceJsonObject = new JSONObject();

            String advertisingId = Util.getAdvtIdFromCache(mContext);
            // This local hides the field of the same name. The flag saved through Util, read here,
            // decides whether lmt is sent.
            boolean doNotTrack = Util.getDoNotTrackStatus(mContext);
            if (!TextUtils.isEmpty(advertisingId)) {
                deviceJsonObject.put("ifa", advertisingId);
            }
            if (doNotTrack) {
                deviceJsonObject.put("lmt", 1);
            }
            // The SHA-1 hashed Android id is sent only while device id detection is enabled.
            if (isDeviceIdDetectionEnabled()) {
                String androidId = Util.getSha1HashedAndroidId(mContext);
                if (!TextUtils.isEmpty(androidId)) {
                    deviceJsonObject.put("dpidsha1", androidId);
                }
            }

            JSONObject deviceGeoObj = new JSONObject();
            deviceGeoObj.put("country", Util.getDeviceCountry(mContext));
            // Location needs both the settings-aware flag and a non-null location from
            // LocationManager; without them the geo object carries only the country.
            if (isLocationDetectionEnabled()) {
                LocationValue location = LocationManager.getLocation(mContext.getApplicationContext());
                if (location != null) {
                    deviceGeoObj.put("lat", location.latitude);
                    deviceGeoObj.put("lon", location.longitude);
                    deviceGeoObj.put("type", 1);//Latitude/Longitude is GPS/Location services

                    JSONObject geoExtObj = new JSONObject();
                    // The age is in whole seconds: a fix taken 90500 ms ago gives 90.
                    long locationAgeInSec = (System.currentTimeMillis() - location.timestamp) / 1000;
                    geoExtObj.put("loc_age", locationAgeInSec);

                    deviceGeoObj.put("ext", geoExtObj);
                }
            }
            deviceJsonObject.put("geo", deviceGeoObj);
            deviceJsonObject.put("connectiontype", Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.CONNECTION_TYPE));


            if (!TextUtils.isEmpty(String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.CARRIER)))) {
                deviceJsonObject.put("carrier", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.CARRIER)));
            }
            deviceJsonObject.put("osv", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.OS_VERSION)));
            deviceJsonObject.put("ppi", Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.PPI_SCREEN_DENSITY));
            deviceJsonObject.put("w", (int) Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.SCREEN_WIDTH));
            deviceJsonObject.put("h", (int) Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.SCREEN_HEIGHT));
            deviceJsonObject.put("hwv", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.HARDWARE_VERSION)));
            deviceJsonObject.put("make", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.MAKE)));
            deviceJsonObject.put("model", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.MODEL)));
            deviceJsonObject.put("osv", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.OS_VERSION)));
            deviceJsonObject.put("language", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.LANGUAGE)));
            deviceJsonObject.put("ua", userAgent);

            JSONObject deviceExtObj = new JSONObject();
            deviceExtObj.put("osName", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.OS)));
            deviceJsonObject.put("ext", deviceExtObj);

            bidReqJsonObj.put("device", deviceJsonObject);

            JSONObject appJsonObj = new JSONObject();
            appJsonObj.put("name", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.APP_NAME)));
            appJsonObj.put("ver", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.APP_VERSION)));
            appJsonObj.put("bundle", String.valueOf(Util.getDeviceInfo(mContext, DEVICE_INFO_TYPE.APP_BUNDLE)));
            bidReqJsonObj.put("app", appJsonObj);

            JSONArray impJsonArray = new JSONArray();
            JSONObject impressionJsonObj = new JSONObject();
            impressionJsonObj.put("displaymanagerver", "5.0.0");

            JSONObject videoJsonObj = new JSONObject();
            // maxduration needs a value above zero, while minduration is also sent for zero, so
            // the -1 defaults leave both out.
            if (getMaxDuration() > 0) {
                videoJsonObj.put("maxduration", getMaxDuration());
            }
            if (getMinDuration() >= 0) {
                videoJsonObj.put("minduration", getMinDuration());
            }

            //Block skippable ads flag (full skip option)
            if (isBlockingSkippableAds()) {
                // When skippable ads are blocked, battr carries the single value 16.
                JSONArray battrArray = new JSONArray();
                battrArray.put(16);
                videoJsonObj.put("battr", battrArray);
            }

            // Every request lists these five video MIME types as acceptable.
            JSONArray videoMimes = new JSONArray(Arrays.asList(
                    "video/mp4",
                    "video/webm",
                    "video/3gpp",
                    "video/matroska",
                    "video/mp2t"
            ));
            videoJsonObj.put("mimes", videoMimes);
            impressionJsonObj.put("video", videoJsonObj);

            impJsonArray.put(impressionJsonObj);
            bidReqJsonObj.put("imp", impJsonArray);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "Error while creating ad request JSON");
            Log.printStackTrace(e);

            //Crash logging.
            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
            EventBuilder eventBuilder = new EventBuilder()
                    .setAdUnitId(getAdUnitId())
                    .setAdFormat("video")
                    .setRequestUrl(getAdServerUrl())
                    .setEvent("ads").setAction("ad_requested");
            if (eventsManager != null) {
                eventsManager.logCrash(e, eventBuilder);
            }
        }
        return bidReqJsonObj;
    }

    /**
     * Begin background thread to start pre caching of the video associated with this ad object. Use this API only
     * when caching / when precaching is disabled.
     */
    public void cacheVideoAd() {
        // Acts only with pre-caching off, because otherwise the reply has already started caching.
        // It needs a received response: without one, cacheVideoAdInternal returns doing nothing
        // and no callback follows.
        if (!isPreCachingEnabled) {
            AsyncTask<Void, Void, Void> cacheAndCallback = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    cacheVideoAdInternal();
                    return null;
                }
            };
            cacheAndCallback.execute();
        }
    }

    /**
     * Runs VAST processing on the current markup with a ZaprMediaSelector built from the context.
     * A result of 0 means success, and the picked media URL goes to VideoCacheTask; any other
     * result clears the flags and reports ERROR_IN_RESPONSE_PARSING on the main thread.
     */
    private void cacheVideoAdInternal() {
        if (isResponseReceived) {
            // Hides readiness while caching runs, so isVideoAdLoaded reads false until
            // onPostExecute succeeds.
            isAdLoaded = false;
            ZaprVASTMediaPicker mediaPicker = new ZaprMediaSelector(mContext);
            ZaprVASTProcessor processor = new ZaprVASTProcessor(mediaPicker);
            int result = processor.process(mVideoAdResponse.adm);
            if (result == 0) {
                ZaprVASTDataModel vastModel = processor.getModel();
                String mediaUrl = vastModel.getPickedMediaFileURL();
                new VideoCacheTask().execute(mediaUrl);
            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        isVideoAlreadyLoaded.compareAndSet(true, false);
                        isRequestInProcess.compareAndSet(true, false);
                        if (mListener != null) {
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoAdError(ErrorCodes.ERROR_IN_RESPONSE_PARSING,
                                        "Error while parsing VAST XML");
                            }
                            Log.e(TAG, "Error while parsing VAST XML");

                            //Error while parsing VAST
                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder();
                            eventBuilder.setAdUnitId(getAdUnitId());
                            eventBuilder.setAdFormat("video");
                            eventBuilder.setRequestUrl(getAdServerUrl());

                            eventBuilder.setEvent("ads").setAction("vast_parse_error");

                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads one video into the cache directory and returns the local path, or null on failure.
     * originalVideoUrl is kept for onPostExecute, which swaps it for the local path in the markup.
     */
    private class VideoCacheTask extends AsyncTask<String, Integer, String> {
        String originalVideoUrl = null;

        protected String doInBackground(String... videoUrlArr) {

            //Caching.
            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
            EventBuilder eventBuilder = new EventBuilder().setAdUnitId(getAdUnitId())
                    .setAdFormat("video")
                    .setRequestUrl(getAdServerUrl())
                    .setEvent("ads")
                    .setAction("ad_caching");
            if (eventsManager != null) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }

            String cachedLocalUrl = null;
            // The helper records each cached file's absolute path with a last-use time in
            // milliseconds, and clearCache later reads these entries to choose evictions.
            AdCacheHelper adCacheHelper = new AdCacheHelper(mContext.getApplicationContext());
            if (mContext != null && videoUrlArr != null && videoUrlArr.length > 0 && !TextUtils.isEmpty(videoUrlArr[0])) {
                //Pre cache
                originalVideoUrl = videoUrlArr[0];
                File dir = mContext.getDir(CACHE_DIR, Context.MODE_PRIVATE);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The file name is the SHA-1 of the URL, so a URL always maps to the same file and
                // a later ad with that URL can reuse it.
                String filename = Util.convertStringToSha1Hash(originalVideoUrl);
                File cacheFile = new File(dir, filename);
                cachedLocalUrl = cacheFile.getAbsolutePath();

                // A file of 1000 bytes or less counts as missing and is downloaded again; a hit
                // only refreshes the entry's time.
                if (cacheFile.exists() && cacheFile.length() > 1000L) {
                    adCacheHelper.updateCacheEntry(cachedLocalUrl, System.currentTimeMillis());
                    Log.v(TAG, "Pre caching : Cache hit : Using cached file : "
                            + cachedLocalUrl + " for url : " + originalVideoUrl);
                } else {
                    // The old entry is removed first, and a new one is written only after a
                    // download finishes.
                    adCacheHelper.deleteCacheEntry(cachedLocalUrl);
                    Log.v(TAG, "Pre caching of video ad started : " + originalVideoUrl);
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        URL url = new URL(originalVideoUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Timeouts come from settings, falling back to 5 minutes for reads and 10
                        // seconds for connecting.
                        urlConnection.setReadTimeout(getCacheTimeout());
                        urlConnection.setConnectTimeout(getConnectionTimeout());

                        int responseCode = urlConnection.getResponseCode();
                        // Only HTTP 200 is accepted. Any other status gives a null path, and
                        // finally deletes whatever file sits at that path.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            inputStream = urlConnection.getInputStream();
                            fileOutputStream = new FileOutputStream(cacheFile);
                            int bytesRead = -1;
                            // Copies in 4096-byte chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[4096];
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                            }

                            inputStream.close();
                            fileOutputStream.close();
                            urlConnection.disconnect();
                            // The entry is recorded only after both streams are closed, so a
                            // recorded path points at a file whose copy loop ran to the end of the
                            // stream.
                            adCacheHelper.updateCacheEntry(cachedLocalUrl, System.currentTimeMillis());
                            Log.d(TAG, "Pre caching of video ad complete : " + cachedLocalUrl);
                        } else {
                            cachedLocalUrl = null;
                            urlConnection.disconnect();
                            Log.e(TAG, "Pre caching of video ad failed!");
                        }
                    } catch (IOException e) {
                        // An IOException at any step nulls the path, so the finally block closes
                        // any opened streams and deletes the partial file.
                        cachedLocalUrl = null;
                        Log.printStackTrace(e);

                        //Log crash on caching
                        EventBuilder eventBuilder1 = new EventBuilder()
                                .setAdUnitId(getAdUnitId())
                                .setAdFormat("video")
                                .setRequestUrl(getAdServerUrl())
                                .setEvent("ads")
                                .setAction("ad_caching");

                        if (eventsManager != null) {
                            eventsManager.logCrash(e, eventBuilder1);
                        }

                    } finally {
                        // The streams are closed here only on failure paths where the input was
                        // opened. On success they were already closed above.
                        if (cachedLocalUrl == null && inputStream != null) {
                            try {
                                inputStream.close();
                                if (fileOutputStream != null) fileOutputStream.close();
                            } catch (IOException e) {
                                Log.printStackTrace(e);
                            }
                            try {
                                boolean isDeleted = cacheFile.delete();
                                if (isDeleted) {
                                    Log.i(TAG, "Pre Cache : Removed corrupt cache file");
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "Error while removing corrupt cache file.");
                            }
                        }
                        // Every failure, whether or not the input was opened, ends with the file
                        // at this path removed, so a later cache check cannot pick up partial
                        // data.
                        if (cachedLocalUrl == null) {
                            try {
                                cacheFile.delete();
                            } catch (Exception e) {
                                Log.w(TAG, "Error while deleting empty cache file");
                            }
                        }
                    }
                }
            }
            if (adCacheHelper != null) {
                adCacheHelper.close();
            }
            return cachedLocalUrl;
        }

        @Override
        protected void onPostExecute(String cachedVideoUrl) {
            super.onPostExecute(cachedVideoUrl);
            // Runs on the main thread. An empty path reports NETWORK_ERROR_WHILE_CACHING_AD, and
            // isAdLoaded stays false as cacheVideoAdInternal left it.
            if (TextUtils.isEmpty(cachedVideoUrl)) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        isVideoAlreadyLoaded.compareAndSet(true, false);
                        isRequestInProcess.compareAndSet(true, false);
                        if (mListener != null) {
                            if (mListener instanceof ZaprVideoAdEventListener) {
                                ((ZaprVideoAdEventListener) mListener).onVideoAdError(ErrorCodes.NETWORK_ERROR_WHILE_CACHING_AD,
                                        "Error while caching video ad");
                            }
                            //Log Network Error while caching
                            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                            EventBuilder eventBuilder = new EventBuilder()
                                    .setAdUnitId(getAdUnitId())
                                    .setAdFormat("video")
                                    .setRequestUrl(getAdServerUrl())
                                    .setEvent("ads")
                                    .setAction("network_failed_while_caching");


                            if (eventsManager != null) {
                                eventsManager.logEvent(eventBuilder.buildEventForDebug());
                            }
                        }
                    }
                });
            } else {
                try {
                    // Every occurrence of the remote URL in the markup becomes the local path, so
                    // the player reads the video from disk.
                    mVideoAdResponse.adm = mVideoAdResponse.adm.replace(originalVideoUrl, cachedVideoUrl);
                    mVideoAdResponse.cachedVideoFileUrl = cachedVideoUrl;
                    Log.v(TAG, "Pre caching : Replacing video URL with cached URL in VAST : " + cachedVideoUrl);
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Readiness is restored only here. With a listener, onAdReady receives
                            // the response and the local path; with none, the ad is shown at once.
                            isAdLoaded = true;
                            isRequestInProcess.compareAndSet(true, false);

                            if (mIsZaprVastDisabled) {
                                isVideoAlreadyLoaded.compareAndSet(true, false);
                            } else {
                                isVideoAlreadyLoaded.compareAndSet(false, true);
                            }

                            if (mListener != null) {
                                if (mListener instanceof ZaprVideoAdEventListener) {
                                    ((ZaprVideoAdEventListener) mListener).onAdReady(mVideoAdResponse, mVideoAdResponse
                                            .cachedVideoFileUrl);
                                }
                                EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                                EventBuilder eventBuilder = new EventBuilder()
                                        .setAdUnitId(getAdUnitId())
                                        .setAdFormat("video")
                                        .setRequestUrl(getAdServerUrl())

                                        .setEvent("ads")
                                        .setAction("ad_cached");

                                if (eventsManager != null) {
                                    eventsManager.logEvent(eventBuilder.buildEventForDebug());
                                }
                            } else {
                                showVideoAd();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the markup rewrite throws, for example when adm is null. The
                    // flags are cleared and UNDEFINED_ERROR is reported directly, since this
                    // already runs on the main thread.
                    isVideoAlreadyLoaded.compareAndSet(true, false);
                    isRequestInProcess.compareAndSet(true, false);
                    if (mListener != null) {
                        if (mListener instanceof ZaprVideoAdEventListener) {
                            ((ZaprVideoAdEventListener) mListener).onVideoAdError(ErrorCodes.UNDEFINED_ERROR,
                                    "Error while caching video ad");
                        }

                        //Error whilel caching
                        EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                        EventBuilder eventBuilder = new EventBuilder()
                                .setAdUnitId(getAdUnitId())
                                .setAdFormat("video")
                                .setRequestUrl(getAdServerUrl())
                                .setEvent("ads")
                                .setAction("ad_caching");
                        if (eventsManager != null) {
                            eventsManager.logCrash(e, eventBuilder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Values of 1000 ms or less are ignored at both levels, and a matching ad unit overrides the
     * global value. For example, global 20000 and unit 500 give 20000, and no usable value gives
     * 300000.
     */
    private int getCacheTimeout() {
        int cacheTimeOut = 0;
        if (mBaseSettingsManagerModel != null) {
            if (mBaseSettingsManagerModel.cachingTimeoutInMs > 1000) {
                cacheTimeOut = mBaseSettingsManagerModel.cachingTimeoutInMs;
            }

            if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
                for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
                    if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
                        if (adUnitsModel.cachingTimeoutInMs > 1000) {
                            cacheTimeOut = adUnitsModel.cachingTimeoutInMs;
                        }
                    }
                }
            }
        }
        return cacheTimeOut != 0 ? cacheTimeOut : PRE_CACHE_READ_TIMEOUT;
    }

    /**
     * Uses the same rule for the connect timeout: global 5000 with unit 8000 gives 8000, and
     * nothing usable gives 10000.
     */
    private int getConnectionTimeout() {
        int connectionTimeout = 0;
        if (mBaseSettingsManagerModel != null) {
            if (mBaseSettingsManagerModel.connectionTimeoutInMs > 1000) {
                connectionTimeout = mBaseSettingsManagerModel.connectionTimeoutInMs;
            }

            if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
                for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
                    if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
                        if (adUnitsModel.connectionTimeoutInMs > 1000) {
                            connectionTimeout = adUnitsModel.connectionTimeoutInMs;
                        }
                    }
                }
            }
        }
        return connectionTimeout != 0 ? connectionTimeout : PRE_CACHE_CONNECT_TIMEOUT;
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursive(child);

        boolean isDeleted = file.delete();
        if (isDeleted) {
            Log.v(TAG, "Pre cache : Cleared cache file : " + file.getAbsolutePath());
        }
    }

    /**
     * Keeps the first mVideoAdCacheSize entries in the order getAllCacheEntries returns them,
     * deletes the files of the rest, and then removes their rows. With a size of 7 and 10 entries,
     * entries 8 to 10 are evicted; with 7 or fewer, nothing happens. The keys are the absolute
     * paths stored by VideoCacheTask.
     */
    private void clearCache() {
        Log.d(TAG, "Clearing video ad Pre cache stale files (if any)");
        AdCacheHelper adCacheHelper = new AdCacheHelper(mContext.getApplicationContext());
        LinkedHashMap<String, Long> allCacheEntries = adCacheHelper.getAllCacheEntries();
        // The helper is closed before files are deleted and is reopened only when there are rows
        // to remove.
        adCacheHelper.close();
        if (allCacheEntries != null && allCacheEntries.size() > mVideoAdCacheSize) {
            Set<Map.Entry<String, Long>> entrySet = allCacheEntries.entrySet();
            List<String> cacheKeysToBeEvicted = new ArrayList<String>();
            int i = 0;
            for (Map.Entry<String, Long> me : entrySet) {
                i++;
                // Counting starts at 1, so the entry in position mVideoAdCacheSize is still kept.
                if (i > mVideoAdCacheSize) {
                    String cacheKey = me.getKey();
                    cacheKeysToBeEvicted.add(cacheKey);
                    try {
                        File adsCacheDir = new File(cacheKey);
                        deleteRecursive(adsCacheDir);
                    } catch (Exception e) {
                        Log.w(TAG, "Error while clearing cached video ad files");

                        //Crash log Destroy
                        EventsManager eventsManager = EventsManager.getInstance(mAppContext);
                        EventBuilder eventBuilder = new EventBuilder()
                                .setAdUnitId(getAdUnitId())
                                .setAdFormat("video")
                                .setRequestUrl(getAdServerUrl())
                                .setEvent("ads")
                                .setAction("destroy");
                        if (eventsManager != null) {
                            eventsManager.logCrash(e, eventBuilder);
                        }
                    }
                }
            }

            if (cacheKeysToBeEvicted.size() > 0) {
                Log.d(TAG, "Deleting cache entries from Ad Cache DB");
                adCacheHelper = new AdCacheHelper(mContext.getApplicationContext());
                adCacheHelper.deleteCacheEntries(cacheKeysToBeEvicted);
                adCacheHelper.close();
            }
        }
    }

    /**
     * With the flag set, showVideoAd is a no-op, and successful loads leave isVideoAlreadyLoaded
     * false.
     */
    protected void disableZaprVastAdPlayer(boolean flag) {
        mIsZaprVastDisabled = flag;
    }

    /**
     * Restarts the countdown that loadAd checks. Any running timer is cancelled first, then a
     * timer of timeInSec seconds ticks once per second and lowers timeToBlockRequest by one on
     * each tick. onFinish sets the counter to 0, so a missed tick cannot leave it above zero.
     * Callers set the counter to timeInSec before calling.
     */
    private void blockAdRequest(int timeInSec) {
        try {
            if (mCountDownTimerBlockAdRequest != null) {
                mCountDownTimerBlockAdRequest.cancel();
                mCountDownTimerBlockAdRequest = null;
            }

            // CountDownTimer delivers its callbacks on the looper of the creating thread; both
            // callers run inside mHandler posts, which puts them on the main thread.
            mCountDownTimerBlockAdRequest = new CountDownTimer(timeInSec * 1000, 1000) {
                @Override
                public void onTick(long l) {
                    timeToBlockRequest.decrementAndGet();
                }

                @Override
                public void onFinish() {
                    timeToBlockRequest.set(0);
                }
            };
            mCountDownTimerBlockAdRequest.start();
        } catch (Exception e) {
            Log.e(TAG, "Error in processing blockAdRequest()");
            Log.printStackTrace(e);
        }
    }

    /**
     * Clears the block only when a timer exists, and cancels that timer so no later tick changes
     * the counter.
     */
    private void resetTimeToBlockAdRequest() {
        try {
            if (mCountDownTimerBlockAdRequest != null) {
                timeToBlockRequest.set(0);
                mCountDownTimerBlockAdRequest.cancel();
                mCountDownTimerBlockAdRequest = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in processing resetTimeToBlockAdRequest()");
            Log.printStackTrace(e);
        }
    }

    /**
     * Resolves each setting with the precedence matching ad unit, then global, then the current
     * value. Booleans use null for unset, closeButtonDelayInSec needs a value above zero, and the
     * block times accept zero or more, so a 0 turns that block off.
     */
    private void setCustomVideoSettings(BaseSettingsManagerModel mBaseSettingsManagerModel) {
        if (mBaseSettingsManagerModel != null) {
            Boolean preCacheEnabled = null;
            Boolean displayClose = null;
            Boolean enableSkippableAds = null;

            if (mBaseSettingsManagerModel.isPreCachingEnabled != null) {
                preCacheEnabled = mBaseSettingsManagerModel.isPreCachingEnabled;
            }

            if (mBaseSettingsManagerModel.displayClose != null) {
                displayClose = mBaseSettingsManagerModel.displayClose;
            }

            if (mBaseSettingsManagerModel.enableSkippableAds != null) {
                enableSkippableAds = mBaseSettingsManagerModel.enableSkippableAds;
            }

            if (mBaseSettingsManagerModel.closeButtonDelayInSec > 0) {
                closeButtonDelayInSec = mBaseSettingsManagerModel.closeButtonDelayInSec;
            }

            if (mBaseSettingsManagerModel.nextAdRequestTimeInSec >= 0) {
                mAdRequestBlockTimeInSec = mBaseSettingsManagerModel.nextAdRequestTimeInSec;
            }

            if (mBaseSettingsManagerModel.blockAdRequestTimeInSecForNwError >= 0) {
                mAdRequestBlockTimeForNwErrorInSec = mBaseSettingsManagerModel.blockAdRequestTimeInSecForNwError;
            }

            // The cache size is reset on every call: for example, a global 0 and a unit 4 give 4,
            // and neither set gives 7.
            mVideoAdCacheSize = mBaseSettingsManagerModel.videoAdCacheItemCount > 0 ? mBaseSettingsManagerModel
                    .videoAdCacheItemCount : VIDEO_AD_DEFAULT_CACHE_SIZE;

            if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
                for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
                    if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
                        if (adUnitsModel.isPreCachingEnabled != null) {
                            preCacheEnabled = adUnitsModel.isPreCachingEnabled;
                        }
                        if (adUnitsModel.displayClose != null) {
                            displayClose = adUnitsModel.displayClose;
                        }
                        if (adUnitsModel.enableSkippableAds != null) {
                            enableSkippableAds = adUnitsModel.enableSkippableAds;
                        }
                        if (adUnitsModel.closeButtonDelayInSec > 0) {
                            closeButtonDelayInSec = adUnitsModel.closeButtonDelayInSec;
                        }
                        if (adUnitsModel.nextAdRequestTimeInSec >= 0) {
                            mAdRequestBlockTimeInSec = adUnitsModel.nextAdRequestTimeInSec;
                        }

                        if (adUnitsModel.blockAdRequestTimeInSecForNwError >= 0) {
                            mAdRequestBlockTimeForNwErrorInSec = adUnitsModel.blockAdRequestTimeInSecForNwError;
                        }

                        mVideoAdCacheSize = adUnitsModel.videoAdCacheItemCount > 0 ? adUnitsModel.videoAdCacheItemCount :
                                mVideoAdCacheSize;
                    }
                }
            }

            // Skippable ads are blocked when the settings do not enable them. A null keeps the
            // current flag.
            setPreCachingEnabled(preCacheEnabled == null ? isPreCachingEnabled : preCacheEnabled.booleanValue());
            enableVideoAdCloseButton(displayClose == null ? isVideoPlayerCloseButtonEnabled : displayClose
                    .booleanValue());
            setBlockSkippableAds(enableSkippableAds == null ? blockSkippableAds : !enableSkippableAds.booleanValue());
        }
    }

    /**
     * -1 means no status, and a matching ad unit's status replaces the global one. Callers compare
     * the result with AdState values: 0 blocks requests, 2 forces test mode and 1 forces live
     * mode.
     */
    private int getRequestStatus() {
        int requestStatus = -1;
        if (mBaseSettingsManagerModel != null) {
            if (mBaseSettingsManagerModel.requestStatus != -1) {
                requestStatus = mBaseSettingsManagerModel.requestStatus;
            }

            if (mBaseSettingsManagerModel.adUnitsModelList != null && mBaseSettingsManagerModel.adUnitsModelList.size() > 0) {
                for (AdUnitsModel adUnitsModel : mBaseSettingsManagerModel.adUnitsModelList) {
                    if (TextUtils.equals(adUnitsModel.id, adUnitId)) {
                        if (adUnitsModel.requestStatus != -1) {
                            requestStatus = adUnitsModel.requestStatus;
                        }
                    }
                }
            }
        }
        return requestStatus;
    }

    /**
     * Numeric request statuses from settings. getRequestStatus returns -1 when no status is set,
     * which matches none of these constants.
     */
    private enum AdState {
        LIVE_AD(1), TEST_AD(2), BLOCKED(0);

        private int value;

        AdState(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

}
