package com.zalteza.zapr.basesdk;

/**
 * Values shared by the ad parts.
 */
public interface Constants {

    /**
     * Ad formats; the name is what ad requests send as ext.adf.
     */
    enum AD_FORMAT {banner, interstitial, video, rewardedvideo}
}
