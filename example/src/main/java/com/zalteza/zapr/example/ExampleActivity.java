/*
 * onCreate builds a vertical layout with the banner above a log view. It creates the three ads
 * with fixed unit ids and this activity as their listener, optionally points them at another ad
 * server, and starts all three loads. The load callbacks of the interstitial and the video then
 * show them, and every callback passes through print.
 */
package com.zalteza.zapr.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalteza.zapr.bannersdk.ZaprBannerAd;
import com.zalteza.zapr.bannersdk.ZaprBannerAdEventListener;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAd;
import com.zalteza.zapr.bannersdk.ZaprInterstitialAdEventListener;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.datasdk.BaseZapr;
import com.zalteza.zapr.videosdk.ZaprVideoAd;
import com.zalteza.zapr.videosdk.ZaprVideoAdEventListener;
import com.zalteza.zapr.videosdk.net.VideoAdResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app: it starts the data SDK, shows a banner in its layout, and shows an interstitial
 * and a video ad as soon as they load. It prints every listener callback it receives.
 */
public class ExampleActivity extends Activity implements ZaprBannerAdEventListener, ZaprInterstitialAdEventListener,
        ZaprVideoAdEventListener {

    /**
     * The ad server to use; the SDK's own when absent.
     */
    public static final String EXTRA_AD_SERVER_URL = "adServerUrl";

    /**
     * Public so a launcher can poll which callbacks arrived; a copy-on-write list tolerates reads
     * while print appends.
     */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    private TextView log;
    private ZaprInterstitialAd interstitial;
    private ZaprVideoAd video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data SDK is started with the application context before any ad is created.
        new BaseZapr(getApplicationContext()).start();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ZaprBannerAd banner = new ZaprBannerAd(this);
        // The banner fills the width at 50 dp, converted to pixels.
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel(50)));
        log = new TextView(this);
        layout.addView(log);
        setContentView(layout);

        // Read once and applied to all three ads alike, so they always share one server.
        String adServerUrl = getIntent().getStringExtra(EXTRA_AD_SERVER_URL);
        banner.setAdUnitId("example-banner");
        banner.setBannerAdEventListener(this);
        interstitial = new ZaprInterstitialAd(this);
        interstitial.setAdUnitId("example-interstitial");
        interstitial.setInterstitialAdEventListener(this);
        video = new ZaprVideoAd(this);
        video.setAdUnitId("example-video");
        video.setZaprVideoAdEventListener(this);
        if (adServerUrl != null) {
            banner.setAdServerUrl(adServerUrl);
            interstitial.setAdServerUrl(adServerUrl);
            video.setAdServerUrl(adServerUrl);
        }
        // Loads start only after every listener and server is set, so no callback or request
        // misses them.
        banner.loadAd();
        interstitial.loadInterstitialAd();
        video.loadAd();
    }

    /**
     * Sends each callback to stdout, to the callbacks list and to the on-screen log; log is
     * already assigned in onCreate before any load begins.
     */
    private void print(String callback) {
        System.out.println("callback: " + callback);
        callbacks.add(callback);
        log.append(callback + "\n");
    }

    public void onBannerAdLoaded() {
        print("banner onBannerAdLoaded");
    }

    public void onBannerAdClicked() {
        print("banner onBannerAdClicked");
    }

    public void onFailedToLoadBannerAd(int errorCode, String errorDesc) {
        print("banner onFailedToLoadBannerAd " + errorCode + " " + errorDesc);
    }

    public void onInterstitialAdLoaded() {
        print("interstitial onInterstitialAdLoaded");
        // The interstitial is shown as soon as it loads, without any user action.
        interstitial.showInterstitialAd();
    }

    public void onInterstitialAdShown() {
        print("interstitial onInterstitialAdShown");
    }

    public void onInterstitialAdClicked() {
        print("interstitial onInterstitialAdClicked");
    }

    public void onInterstitialAdClosed() {
        print("interstitial onInterstitialAdClosed");
    }

    public void onFailedToLoadInterstitialAd(int errorCode, String errorDesc) {
        print("interstitial onFailedToLoadInterstitialAd " + errorCode + " " + errorDesc);
    }

    public void onResponseReceived(VideoAdResponse videoAdResponse) {
        print("video onResponseReceived");
    }

    public void onAdReady(VideoAdResponse videoAdResponse, String cachedVideoFileUrl) {
        print("video onAdReady " + cachedVideoFileUrl);
        // Showing straight from onAdReady, once the media is cached, starts the player activity.
        video.showVideoAd();
    }

    public void onVideoAdStarted() {
        print("video onVideoAdStarted");
    }

    public void onVideoAdFinished() {
        print("video onVideoAdFinished");
    }

    public void onVideoPlayerClosed() {
        print("video onVideoPlayerClosed");
    }

    public void onVideoAdClicked() {
        print("video onVideoAdClicked");
    }

    /**
     * Errors are only printed; nothing retries the load.
     */
    public void onVideoAdError(int errorCode, String errorDetails) {
        print("video onVideoAdError " + errorCode + " " + errorDetails);
    }
}
