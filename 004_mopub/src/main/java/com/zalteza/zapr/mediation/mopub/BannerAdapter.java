/*
 * Bridges a MoPub banner request to a Zapr banner. loadBanner reads the ad unit id, an optional
 * server URL and an optional log level from the server extras, sets the log level, then builds,
 * configures and loads a ZaprBannerAd. The SDK reports back through the anonymous listener in
 * mZaprBannerAdEventListener, which forwards load, click and failure events to the MoPub listener
 * saved in mListener. onInvalidate destroys the Zapr ad when MoPub is done with it.
 */
package com.zalteza.zapr.mediation.mopub;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.zalteza.zapr.bannersdk.ZaprBannerAd;
import com.zalteza.zapr.bannersdk.ZaprBannerAdEventListener;
import com.zalteza.zapr.basesdk.ErrorCodes;
import com.zalteza.zapr.basesdk.Log;

import java.util.Map;

public class BannerAdapter extends CustomEventBanner{

    private static final String TAG = BannerAdapter.class.getSimpleName();
    /**
     * Created anew on each valid loadBanner call and null until then, which onInvalidate checks
     * for.
     */
    private ZaprBannerAd mZaprBannerAd;
    /**
     * Saved before any check in loadBanner, so both the configuration failure and the later SDK
     * callbacks can report through it.
     */
    private CustomEventBannerListener mListener;
    private static final String JSON_KEY_AD_UNIT_ID = "adUnitId";
    private static final String JSON_KEY_LOG_LEVEL = "logLevel";
    private static final String JSON_KEY_AD_SERVER_URL = "adServerUrl";

    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras, Map<String, String> serverExtras) {

        mListener = customEventBannerListener;
        // A null map, an absent key or an empty value all fail at once with
        // ADAPTER_CONFIGURATION_ERROR; the other two keys are optional.
        if(serverExtras != null && serverExtras.containsKey(JSON_KEY_AD_UNIT_ID) && !TextUtils.isEmpty(serverExtras.get(JSON_KEY_AD_UNIT_ID))) {
            String adUnitId = serverExtras.get(JSON_KEY_AD_UNIT_ID);
            String adServerUrl = serverExtras.get(JSON_KEY_AD_SERVER_URL);
            String logLevelStr = serverExtras.get(JSON_KEY_LOG_LEVEL);
            // Defaults to none, so an absent or empty value, or a name that matches no constant
            // exactly (valueOf is case-sensitive), still leaves logging at none.
            Log.LOG_LEVEL logLevel = Log.LOG_LEVEL.none;
            try {
                if (!TextUtils.isEmpty(logLevelStr)) {
                    logLevel = Log.LOG_LEVEL.valueOf(logLevelStr);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG,"Error in setting log level. Setting default log level as 'none'");
            }
            // Called on the Log class itself rather than on this banner, so the level is not
            // scoped to this ad.
            Log.setLogLevel(logLevel);

            mZaprBannerAd = new ZaprBannerAd(context);
            mZaprBannerAd.setAdUnitId(adUnitId);
            // Attached before loadAd so that the results of this load reach the field-held
            // listener.
            mZaprBannerAd.setBannerAdEventListener(mZaprBannerAdEventListener);
            // The SDK's server is overridden only when a non-empty URL was supplied.
            if(!TextUtils.isEmpty(adServerUrl)) {
                mZaprBannerAd.setAdServerUrl(adServerUrl);
            }

            mZaprBannerAd.loadAd();
        } else {
            mListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        if(mZaprBannerAd != null) {
            mZaprBannerAd.destroy();
        }
    }

    /**
     * Each callback drops its event if mListener is null.
     */
    private ZaprBannerAdEventListener mZaprBannerAdEventListener = new ZaprBannerAdEventListener() {
        @Override
        public void onBannerAdLoaded() {
            if(mListener != null) {
                // Hands MoPub the Zapr ad itself as the banner view, so ZaprBannerAd has to be a
                // View.
                mListener.onBannerLoaded(mZaprBannerAd);
            }
        }

        @Override
        public void onBannerAdClicked() {
            if(mListener != null) {
                mListener.onBannerClicked();
            }

        }

        @Override
        public void onFailedToLoadBannerAd(int errorCode, String errorMessage) {
            if(mListener != null) {
                // Map Zapr error codes to MoPub error codes
                switch (errorCode) {
                    case ErrorCodes.NO_FILL:
                        mListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                        break;
                    case ErrorCodes.NETWORK_ERROR:
                    case ErrorCodes.REQUEST_TIMEOUT:
                        mListener.onBannerFailed(MoPubErrorCode.NETWORK_TIMEOUT);
                        break;
                    case ErrorCodes.MISSING_MANDATORY_REQUEST_PARAMETERS:
                    case ErrorCodes.INVALID_REQUEST:
                        mListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
                        break;
                    case ErrorCodes.INVALID_RESPONSE_FORMAT:
                    case ErrorCodes.ERROR_IN_RESPONSE_PARSING:
                    case ErrorCodes.INTERNAL_SERVER_ERROR:
                    case ErrorCodes.INVALID_CREATIVE:
                        mListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                        break;
                    default:
                        mListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                        break;
                }
            }
        }
    };
}
