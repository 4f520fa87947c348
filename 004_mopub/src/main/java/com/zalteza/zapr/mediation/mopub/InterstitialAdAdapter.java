/*
 * Adapts a Zapr interstitial to MoPub's custom interstitial contract. loadInterstitial checks the
 * server extras, sets the log level, then creates, configures and loads a ZaprInterstitialAd;
 * showInterstitial displays it and onInvalidate destroys it. Zapr events come back through
 * mZaprInterstitialAdEventListener, which turns loaded, shown, clicked, closed and failed into the
 * matching MoPub listener calls. The Zapr ad and the MoPub listener are fields shared by these
 * phases, so showInterstitial does nothing if no load was ever started.
 */
package com.zalteza.zapr.mediation.mopub;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAd;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.Log;

import java.util.Map;

public class InterstitialAdAdapter extends CustomEventInterstitial {

    private static final String TAG = BannerAdapter.class.getSimpleName();
    /**
     * Replaced on each valid load. It stays null when the extras fail the check, which
     * showInterstitial and onInvalidate both tolerate.
     */
    private ZaprInterstitialAd mZaprInterstitialAd;
    /**
     * Stored first in loadInterstitial, so the configuration failure below and every later Zapr
     * callback can report through it.
     */
    private CustomEventInterstitialListener mListener;
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
    private static final String JSON_KEY_LOG_LEVEL = "logLevel";
    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mListener = customEventInterstitialListener;
        // Only the ad unit id is required. A null map, an absent key or an empty string reports
        // ADAPTER_CONFIGURATION_ERROR and creates no Zapr ad.
        if(serverExtras != null && serverExtras.containsKey(JSON_KEY_AD_UNIT_ID) && !TextUtils.isEmpty(serverExtras.get(JSON_KEY_AD_UNIT_ID))) {
            String adUnitId = serverExtras.get(JSON_KEY_AD_UNIT_ID);
            String adServerUrl = serverExtras.get(JSON_KEY_AD_SERVER_URL);
            String logLevelStr = serverExtras.get(JSON_KEY_LOG_LEVEL);
            // Falls back to none when the extra is absent or empty, or names no constant; in that
            // last case valueOf throws IllegalArgumentException, which is caught below.
            Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;
            try {
                if(!TextUtils.isEmpty(logLevelStr)) {
                    logLevel = Log.LOG_LEVEL.valueOf(logLevelStr);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG,"Error in setting log level. Setting default log level as 'none'");
            }
            // Applied even when parsing failed, so a bad value resets the level to none rather
            // than leaving an earlier setting in place.
            Log.setLogLevel(logLevel);

                mZaprInterstitialAd = new ZaprInterstitialAd(context);
                mZaprInterstitialAd.setAdUnitId(adUnitId);
                // Registered before loadInterstitialAd so that the load outcome is routed through
                // the listener below.
                mZaprInterstitialAd.setInterstitialAdEventListener(mZaprInterstitialAdEventListener);
                if(!TextUtils.isEmpty(adServerUrl)) {
                    mZaprInterstitialAd.setAdServerUrl(adServerUrl);
                }
                mZaprInterstitialAd.loadInterstitialAd();

        } else {
            mListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        // Does nothing if loadInterstitial never created an ad, for example after a configuration
        // error.
        if(mZaprInterstitialAd != null) {
            mZaprInterstitialAd.showInterstitialAd();
        }
    }

    @Override
    protected void onInvalidate() {
        if(mZaprInterstitialAd != null) {
            mZaprInterstitialAd.destroy();
        }
    }

    private ZaprInterstitialAdEventListener mZaprInterstitialAdEventListener = new ZaprInterstitialAdEventListener() {
        @Override
        public void onInterstitialAdLoaded() {
            if(mListener != null) {
                mListener.onInterstitialLoaded();
            }
        }

        @Override
        public void onInterstitialAdShown() {
            if(mListener != null) {
                mListener.onInterstitialShown();
            }
        }

        @Override
        public void onInterstitialAdClicked() {
            if(mListener != null) {
                mListener.onInterstitialClicked();
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            if(mListener != null) {
                // MoPub has no close event, so Zapr's close is reported as a dismissal.
                mListener.onInterstitialDismissed();
            }
        }

        @Override
        public void onFailedToLoadInterstitialAd(int errorCode, String errorMessage) {
            if(mListener != null) {
                // Map Zapr error codes to MoPub error codes
                switch (errorCode) {
                    case ErrorCodes.NO_FILL:
                        mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                        break;
                    case ErrorCodes.NETWORK_ERROR:
                    case ErrorCodes.REQUEST_TIMEOUT:
                        mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_TIMEOUT);
                        break;
                    case ErrorCodes.MISSING_MANDATORY_REQUEST_PARAMETERS:
                    case ErrorCodes.INVALID_REQUEST:
                        mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
                        break;
                    case ErrorCodes.INVALID_RESPONSE_FORMAT:
                    case ErrorCodes.ERROR_IN_RESPONSE_PARSING:
                    case ErrorCodes.INTERNAL_SERVER_ERROR:
                    case ErrorCodes.INVALID_CREATIVE:
                        mListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                        break;
                    default:
                        mListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
                        break;
                }
            }

        }
    };
}
