package com.zalteza.zapr.bannersdk;

import android.content.Context;
import android.util.Log;

/**
 * ZaprInterstitialAd class
 * Ad object used to display interstitial ads
 * <p/>
 * User of the SDK needs to create an object of this class and
 * ensure that the <code>loadInterstitialAd()</code> method is called.
 */
public class ZaprInterstitialAd extends ZaprBannerAd {

    private static final String TAG = ZaprBannerAd.class.getSimpleName();

    /**
     * Creates a new interstitial ad.
     *
     * @param context the context used to construct this interstitial ad
     */
    public ZaprInterstitialAd(Context context) {
        super(context);
        // Must follow super(context). It switches the shared banner logic into interstitial mode.
        setIsInterstitial(true);
    }

    /**
     * Load the ad response in background and cache the result.
     * <p/>
     * Once the required ad asset is loaded, the listener's
     * onInterstitialAdLoaded (ZaprInterstitialAdEventListener) will be called.
     * <p/>
     * To display the ad, the user has to call the API
     * showInterstitialAd.
     */
    public void loadInterstitialAd() {
        // true only loads and caches the ad, and showing waits for showInterstitialAd.
        // loadAndShowInterstitialAd passes false so the ad shows as soon as it loads.
        super.loadInterstitialAd(true);
    }

    /**
     * This is a convenience method. The ad
     * is immediately displayed once it is loaded.
     */
    public void loadAndShowInterstitialAd() {
        super.loadInterstitialAd(false);
    }

    /**
     * Displays the Interstitial Ad, once one has been loaded
     * using <code>loadInterstitialAd()</code>
     */
    @Override
    public void showInterstitialAd() {
        super.showInterstitialAd();
    }

    /**
     * Set the Listener for this interstitial Ad. An object implementing the ZaprInterstitialAdEventListener
     * implements callbacks such as onInterstitialAdLoaded(), onInterstitialAdClosed() etc.
     *
     * @param listener the listener for this interstitial Ad
     */
    @Override
    public void setInterstitialAdEventListener(ZaprInterstitialAdEventListener listener) {
        super.setInterstitialAdEventListener(listener);
    }

    /**
     * Gets the background color which is used by the
     * Interstitial Ad when displayed.
     *
     * @return the background color the interstitial ad
     */
    public int getInterstitialAdBackgroundColor() {
        return mInterstitialAdBackgroundColor;
    }

    /**
     * Sets the background color that will be used in interstitial Ad.
     * This value can be passed any color integer similar to
     * getResources().getColor(int id)
     *
     * @param backgroundColor the background color the interstitial ad
     */
    public void setInterstitialAdBackgroundColor(int backgroundColor) {
        mInterstitialAdBackgroundColor = backgroundColor;
    }

    /**
     * Auto-retry is not available for interstitials. This call only logs an error and changes no
     * state.
     */
    @Override
    public void enableAutoRetryOnError(boolean enable) {
        Log.e(TAG, "enableAutoRetryOnError() not supported for Interstitial Ad");
    }

    /**
     * Reports false while isAdLoaded is still null, so callers never see a null.
     */
    public boolean isInterstitialAdLoaded(){
        if(isAdLoaded!=null){
            return isAdLoaded.get();
        }
        return false;
    }

}
