package com.zalteza.zapr.bannersdk;

/**
 * The listener interface-- listen to the below mentioned
 * events while the SDK processes the Zapr ad request
 */
public interface ZaprBannerAdEventListener {


    /**
     * Called when an Banner Ad creative is successfully loaded. The application can
     * choose to react at this point to initiating any expensive
     * refresh operation to refresh the Ad UI.
     */
    void onBannerAdLoaded();

    /**
     * Called when the user clicks on the Ad Banner
     */
    void onBannerAdClicked();

    /**
     * Called when the SDK fails to load ad request.
     *
     * @param errorCode   error code
     * @param errorDesc   error description
     */
    void onFailedToLoadBannerAd(int errorCode, String errorDesc);
}
