package com.zalteza.zapr.videosdk;

import android.content.Context;

/**
 * Video Ad Instance for displaying video ad , child of {@link ZaprBaseVideoAd}
 */
public class ZaprVideoAd extends ZaprBaseVideoAd {


    /**
     * Instantiate the VideoAd instance and set all required parameters
     *
     * @param applicationContext context used by the ad instance
     */
    public ZaprVideoAd(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * These overrides only delegate to the base class and change no behaviour.
     */
    @Override
    public boolean isBlockingSkippableAds() {
        return super.isBlockingSkippableAds();
    }

    @Override
    public void enableVideoAdCloseButton(boolean enableVideoAdCloseButton) {
        super.enableVideoAdCloseButton(enableVideoAdCloseButton);
    }

    @Override
    public void setBlockSkippableAds(boolean blockSkippableAds) {
        // Unlike the rewarded ad, this constructor blocks nothing, so the caller decides whether
        // skippable ads are blocked.
        super.setBlockSkippableAds(blockSkippableAds);
    }

    @Override
    public void disableZaprVastAdPlayer(boolean disableZaprVastAdPlayer) {
        super.disableZaprVastAdPlayer(disableZaprVastAdPlayer);
    }

    /**
     * Replaces any listener set earlier, because the base class keeps only one.
     */
    public void setZaprVideoAdEventListener(ZaprVideoAdEventListener zaprVideoAdEventListener){
        super.setZaprVideoAdEventListener(zaprVideoAdEventListener);
    }
}
