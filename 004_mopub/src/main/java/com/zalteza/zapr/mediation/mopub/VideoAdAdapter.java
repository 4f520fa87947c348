/*
 * Adapts a Zapr video ad to MoPub's rewarded-video custom event. checkAndInitializeSdk has to run
 * first: it builds the ZaprVideoAd and an inner ZaprVideoAdListener from the server extras and
 * stores the ad unit id. While mZaprVideoAd is null, loadWithSdkInitialized, hasVideoAvailable,
 * showVideo and onInvalidate do nothing or report false. Unlike the banner and interstitial
 * adapters, results do not go to a per-request listener. The inner class calls
 * MoPubRewardedVideoManager's static methods, keyed by this adapter class and mZaprAdUnitId.
 */
package com.zalteza.zapr.mediation.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.videosdk.ZaprVideoAd;
import com.zalteza.zapr.videosdk.ZaprVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

import java.util.Map;

public class VideoAdAdapter extends CustomEventRewardedVideo {

    private ZaprVideoAd mZaprVideoAd;
    private ZaprVideoAdListener mZaprListener;
    /**
     * Starts empty and is reset to empty on a configuration failure. On success it holds the
     * non-empty extra, so the manager calls and getAdNetworkId never receive null from it.
     */
    private String mZaprAdUnitId = "";
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
    private static final String JSON_KEY_LOG_LEVEL = "logLevel";
    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull Map<String, Object> localExtras,
                                            @NonNull Map<String, String> serverExtras) throws Exception {
        // An absent or empty id goes to the else branch, which reports the failure right away.
        if (serverExtras.containsKey(JSON_KEY_AD_UNIT_ID) && !TextUtils.isEmpty(serverExtras.get(JSON_KEY_AD_UNIT_ID))) {
            mZaprListener = new ZaprVideoAdListener();
            mZaprVideoAd = new ZaprVideoAd(launcherActivity);
            mZaprAdUnitId = serverExtras.get(JSON_KEY_AD_UNIT_ID);
            mZaprVideoAd.setAdUnitId(mZaprAdUnitId);
            // Set before any load is requested, so the restriction applies from this ad's first
            // load.
            mZaprVideoAd.setBlockSkippableAds(true);
            mZaprVideoAd.setZaprVideoAdEventListener(mZaprListener);
            String adServerUrl = serverExtras.get(JSON_KEY_AD_SERVER_URL);
            if(!TextUtils.isEmpty(adServerUrl)) {
                mZaprVideoAd.setAdServerUrl(adServerUrl);
            }
            // Unlike the other adapters, no default is applied here: an absent, empty or unknown
            // value leaves the current log level untouched.
            String logLevelStr = serverExtras.get(JSON_KEY_LOG_LEVEL);
            try {
                if(!TextUtils.isEmpty(logLevelStr)) {
                    Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.valueOf(logLevelStr);
                    Log.setLogLevel(logLevel);
                }
            } catch (IllegalArgumentException e) {
                MoPubLog.w("Zapr Error in setting log level. Invalid log level received from server");
            }
        } else {
            // mZaprVideoAd is not assigned on this path, so the load step below has nothing new to
            // load.
            mZaprAdUnitId = "";
            // Keyed by the adapter's network id, as MoPub keys this adapter.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VideoAdAdapter.class, mZaprAdUnitId,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.e("Zapr AdUnitId not received. Unable to initialize ZaprVideoAd");
        }
        // Returns true on both branches, including the configuration failure already reported
        // above.
        return true;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        // Skips the request when a video is already loaded, so a repeat load keeps that ad instead
        // of fetching another.
        if(mZaprVideoAd != null && !mZaprVideoAd.isVideoAdLoaded()) {
            mZaprVideoAd.loadAd();
        }
    }

    @Nullable
    @Override
    protected CustomEventRewardedVideoListener getVideoListenerForSdk() {
        // Null if initialisation took the failure branch, because mZaprListener is only created on
        // success.
        return mZaprListener;
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // Returns the same string the inner listener passes to the manager.
        return mZaprAdUnitId == null ? "" : mZaprAdUnitId;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // False before initialisation, and after it until the Zapr ad reports itself loaded.
        return mZaprVideoAd != null && mZaprVideoAd.isVideoAdLoaded();
    }

    @Override
    protected void showVideo() {
        if(mZaprVideoAd != null && mZaprVideoAd.isVideoAdLoaded()) {
            mZaprVideoAd.showVideoAd();
        }

    }

    @Override
    protected void onInvalidate() {
        if(mZaprVideoAd != null) {
            mZaprVideoAd.destroy();
        }
    }

    /**
     * One object serves both roles: it is registered with the Zapr SDK for events and returned to
     * MoPub from getVideoListenerForSdk.
     */
    private class ZaprVideoAdListener implements ZaprVideoAdEventListener, CustomEventRewardedVideoListener {

        @Override
        public void onVideoAdError(int errorCode, String errorMessage) {

            MoPubLog.e("Zapr Video ad error! ErrorCode: " + errorCode + " ErrorMessage: " + errorMessage);
            // Map Zapr error codes to MoPub error codes
            switch (errorCode) {
                case ErrorCodes.NO_FILL:
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VideoAdAdapter.class, mZaprAdUnitId, MoPubErrorCode.NO_FILL);
                    break;
                case ErrorCodes.NETWORK_ERROR:
                case ErrorCodes.REQUEST_TIMEOUT:
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VideoAdAdapter.class, mZaprAdUnitId, MoPubErrorCode.NETWORK_TIMEOUT);
                    break;
                case ErrorCodes.INVALID_RESPONSE_FORMAT:
                case ErrorCodes.ERROR_IN_RESPONSE_PARSING:
                case ErrorCodes.INTERNAL_SERVER_ERROR:
                case ErrorCodes.INVALID_CREATIVE:
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VideoAdAdapter.class, mZaprAdUnitId,
                            MoPubErrorCode.INTERNAL_ERROR);
                    break;
                default:
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(VideoAdAdapter.class, mZaprAdUnitId, MoPubErrorCode.UNSPECIFIED);
                    break;
            }
        }

        @Override
        public void onResponseReceived(VideoAdResponse videoAdResponse) {
            MoPubLog.d("Zapr Video Ad response received");
            // Caches the ad when the settings turn pre-caching off; otherwise it does nothing.
            mZaprVideoAd.cacheVideoAd();
        }

        @Override
        public void onAdReady(VideoAdResponse videoAdResponse, String locationHint) {
            MoPubLog.d("Zapr Video Ad Ready");
            // Success is signalled here rather than in onResponseReceived, so MoPub is told only
            // once the SDK reports the ad ready.
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(VideoAdAdapter.class, mZaprAdUnitId);
        }

        @Override
        public void onVideoAdStarted() {
            MoPubLog.v("Zapr Video Ad started");
            MoPubRewardedVideoManager.onRewardedVideoStarted(VideoAdAdapter.class, mZaprAdUnitId);
        }

        @Override
        public void onVideoAdClicked() {
            MoPubLog.d("Zapr Video Ad clicked");
            MoPubRewardedVideoManager.onRewardedVideoClicked(VideoAdAdapter.class, mZaprAdUnitId);
        }

        @Override
        public void onVideoAdFinished() {
            MoPubLog.i("Zapr Video Ad completed");
            // Completion grants a success reward with an empty label and an amount of 0, whatever
            // the ad was.
            MoPubRewardedVideoManager.onRewardedVideoCompleted(VideoAdAdapter.class, mZaprAdUnitId, MoPubReward.success("", 0));
        }

        @Override
        public void onVideoPlayerClosed() {
            MoPubLog.v("Zapr Video Ad closed");
            MoPubRewardedVideoManager.onRewardedVideoClosed(VideoAdAdapter.class, mZaprAdUnitId);
        }
    }
}
