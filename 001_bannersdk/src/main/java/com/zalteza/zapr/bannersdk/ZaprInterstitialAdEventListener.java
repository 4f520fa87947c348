package com.zalteza.zapr.bannersdk;

/**
 * The listener interface-- listen to the below mentioned
 * events while the SDK processes the Zapr ad request.
 */
public interface ZaprInterstitialAdEventListener {


    /**
     * Called when an Interstitial Ad creative is successfully loaded. The application can
     * choose to react at this point to initiating any expensive
     * refresh operation to refresh the Ad UI.
     */
    void onInterstitialAdLoaded();

    /**
     * Called when the Interstitial Ad is about to be displayed
     */
    void onInterstitialAdShown();

    /**
     * Called when the user clicks on the Interstitial Ad.
     */
    void onInterstitialAdClicked();

    /**
     * Called when the Interstitial Ad gets closed.
     */
    void onInterstitialAdClosed();

    /**
     * Called when the SDK fails to load ad request.
     *
     * @param errorCode   error code
     * @param errorDesc   error description
     */
    void onFailedToLoadInterstitialAd(int errorCode, String errorDesc);
}
