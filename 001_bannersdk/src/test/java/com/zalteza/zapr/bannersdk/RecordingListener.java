package com.zalteza.zapr.bannersdk;

import com.zalteza.zapr.basesdk.AdStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records every callback of the banner, interstitial, status and browser listeners as a line.
 */
class RecordingListener implements ZaprBannerAdEventListener, ZaprInterstitialAdEventListener, AdStatusListener,
        InAppBrowserEventListener {

    final List<String> events = new CopyOnWriteArrayList<>();

    public void onBannerAdLoaded() {
        events.add("loaded");
    }

    public void onBannerAdClicked() {
        events.add("clicked");
    }

    public void onFailedToLoadBannerAd(int errorCode, String errorDesc) {
        events.add("failed " + errorCode);
    }

    public void onInterstitialAdLoaded() {
        events.add("interstitial loaded");
    }

    public void onInterstitialAdShown() {
        events.add("interstitial shown");
    }

    public void onInterstitialAdClicked() {
        events.add("interstitial clicked");
    }

    public void onInterstitialAdClosed() {
        events.add("interstitial closed");
    }

    public void onFailedToLoadInterstitialAd(int errorCode, String errorDesc) {
        events.add("interstitial failed " + errorCode);
    }

    public void adAlreadyLoaded() {
        events.add("already loaded");
    }

    public void adRequestBlocked(int seconds) {
        events.add("blocked " + seconds);
    }

    public void inAppBrowserClosed() {
        events.add("browser closed");
    }

    public void openingUrlInnativeBrowser(String url) {
        events.add("native browser " + url);
    }
}
