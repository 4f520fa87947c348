package com.zalteza.zapr.videosdk;

import android.content.Context;

/**
 * Video Ad Instance for displaying Rewarded video ad , child of {@link ZaprBaseVideoAd}
 */
public class ZaprRewardedVideoAd extends ZaprBaseVideoAd {

    /**
     * Instantiate the VideoAd instance and set all required parameters
     *
     * @param applicationContext context used by the ad instance
     */
    public ZaprRewardedVideoAd(Context applicationContext) {
        super(applicationContext);
        /** Disabling the skippable ads for rewarded video*/
        super.setBlockSkippableAds(true);
        // This runs after the base constructor has finished, so nothing done inside that
        // constructor sees the rewarded flag set.
        isRewardedVideoAd = true;
    }

    @Override
    public void setUIdForS2SCallback(String uId) {
        super.setUIdForS2SCallback(uId);
    }

    /**
     * Takes the rewarded listener type and hands it to the base setter, which stores it as the
     * single listener for this ad.
     */
    public void setZaprRewardedVideoAdEventListener(ZaprRewardedVideoAdEventListener zaprVideoAdEventListener){
        super.setZaprVideoAdEventListener(zaprVideoAdEventListener);
    }
}
