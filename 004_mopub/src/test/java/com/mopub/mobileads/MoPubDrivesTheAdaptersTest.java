/*
 * Drives the Zapr MoPub adapters through MoPub's own CustomEventBannerAdapter,
 * CustomEventInterstitialAdapter and MoPubRewardedVideoManager, passing them the adapter class
 * name and server extras. Every listener is a proxy made by recorder, and each step waits with
 * recorder.await for the expected callback string, so the tests check the callback order as well
 * as the callbacks. The ad server URL in the extras points at standIn.baseUrl(), whose per-unit
 * answers (no fill, missing media) must be set before a load. Private adapter state is reached by
 * reflection on field names, so renaming those fields breaks these tests.
 */
package com.mopub.mobileads;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.mopub.network.AdResponse;
import com.zalteza.zapr.bannersdk.ZaprBannerAd;
import com.zalteza.zapr.basesdk.StandInTest;
import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.mediation.mopub.BannerAdapter;
import com.zalteza.zapr.mediation.mopub.InterstitialAdAdapter;
import com.zalteza.zapr.mediation.mopub.VideoAdAdapter;
import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the adapters the way MoPub loads them: its adapters and managers get the custom event class
 * name and the server extras its ad server would send.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubDrivesTheAdaptersTest extends StandInTest {

    /**
     * Shared by all listeners of a test; its calls list collects each callback name with its
     * arguments as one string, which await and contains match.
     */
    private final TestSupport.Recorder recorder = new TestSupport.Recorder();

    /**
     * Builds the keys the adapters read: the unit id, the ad server URL under standIn.baseUrl()
     * and a log level.
     */
    private Map<String, String> serverExtras(String adUnitId) {
        Map<String, String> extras = new HashMap<>();
        extras.put("adUnitId", adUnitId);
        extras.put("adServerUrl", standIn.baseUrl() + "/ads");
        extras.put("logLevel", "debug");
        return extras;
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, so the field
     * must be declared directly there.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void bannerLoadsIntoTheMoPubViewReportsClicksAndIsDestroyedOnInvalidate() throws Exception {
        MoPubView moPubView = new MoPubView(activity);
        moPubView.setBannerAdListener(recorder.listener(MoPubView.BannerAdListener.class));
        CustomEventBannerAdapter adapter = new CustomEventBannerAdapter(moPubView, BannerAdapter.class.getName(),
                serverExtras("unit-m"), 1L, null);
        // loadAd creates BannerAdapter from its class name, so the Zapr adapter and its banner are
        // reachable afterwards only through reflection.
        adapter.loadAd();
        BannerAdapter zaprAdapter = (BannerAdapter) field(adapter, "mCustomEventBanner");
        ZaprBannerAd banner = (ZaprBannerAd) field(zaprAdapter, "mZaprBannerAd");
        // The banner reports loaded only after its creative renders, so this must come before
        // awaiting onBannerLoaded.
        TestSupport.renderCreative(banner);
        recorder.await("onBannerLoaded");
        assertSame(banner, moPubView.getChildAt(0));

        banner.performClick();
        recorder.await("onBannerClicked");

        // invalidate is expected to destroy the Zapr banner, which shows as the banner view being
        // set to GONE.
        adapter.invalidate();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissedThroughMoPub() throws Exception {
        CustomEventInterstitialAdapter adapter = new CustomEventInterstitialAdapter(
                new MoPubInterstitial(activity, "mopub-unit"), InterstitialAdAdapter.class.getName(),
                serverExtras("unit-i"), 1L, null);
        adapter.setAdapterListener(recorder.listener(CustomEventInterstitialAdapter.CustomEventInterstitialAdapterListener.class));
        adapter.loadInterstitial();
        recorder.await("onCustomEventInterstitialLoaded");
        adapter.showInterstitial();
        // The interstitial is shown in a Dialog, so the latest dialog's decor view holds the
        // WebView to render.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = TestSupport.renderCreative(dialog.getWindow().getDecorView());
        recorder.await("onCustomEventInterstitialShown");
        // A navigation to the landing page on standIn.baseUrl() is what the adapter must count as
        // a click.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, standIn.baseUrl() + "/landing");
        recorder.await("onCustomEventInterstitialClicked");
        // The ImageView in the dialog is the close control; idling the main looper lets the posted
        // dismissal run before the callback is awaited.
        findView(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        recorder.await("onCustomEventInterstitialDismissed");
    }

    @Test
    public void rewardedVideoLoadsPlaysAndRewardsThroughMoPub() throws Exception {
        CustomEventRewardedVideo adapter = loadThroughMoPub("mopub-video", serverExtras("unit-v"));
        // Rewarded callbacks carry the MoPub ad unit id; completion carries a collection of ids,
        // hence the bracketed form below.
        recorder.await("onRewardedVideoLoadSuccess mopub-video");
        assertTrue(adapter.isReady());

        adapter.show();
        recorder.await("onRewardedVideoStarted mopub-video");
        // show starts ZaprVASTActivity; the test waits for that activity and drives its playback
        // with TestSupport.playVideo before awaiting completion.
        ActivityController<ZaprVASTActivity> player = TestSupport.playVideo(ZaprVASTActivity.class,
                TestSupport.awaitStartedActivity(activity, ZaprVASTActivity.class), -1);
        recorder.await("onRewardedVideoCompleted [mopub-video]");
        // The Button in the player is the close control shown after completion; pressing it must
        // make the adapter report closed.
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        recorder.await("onRewardedVideoClosed mopub-video");
    }

    @Test
    public void withPreCachingOffInTheSettingsTheVideoStillLoads() throws Exception {
        // Settings are saved before the load so the adapter sees them; with pre-caching off the
        // video must still become ready.
        TestSupport.saveSettings("{\"adSdk\":{\"isPreCachingEnabled\":false}}");
        CustomEventRewardedVideo adapter = loadThroughMoPub("mopub-nocache", serverExtras("unit-n"));
        recorder.await("onRewardedVideoLoadSuccess mopub-nocache");
        assertTrue(adapter.isReady());
    }

    /**
     * Hands MoPub's rewarded video manager an ad response naming the adapter, as its ad server
     * would; the manager then loads the adapter and keys it by its network id.
     *
     * @return the adapter the manager made
     */
    private CustomEventRewardedVideo loadThroughMoPub(String moPubId, Map<String, String> extras) throws Exception {
        // init and updateActivity must run before onAdSuccess, so the manager has an activity to
        // load the custom event with.
        MoPubRewardedVideoManager.init(activity);
        MoPubRewardedVideoManager.updateActivity(activity);
        MoPubRewardedVideoManager.setVideoListener(recorder.listener(MoPubRewardedVideoListener.class));
        // The manager's singleton is private, so onAdSuccess is called on it by reflection,
        // skipping the ad request MoPub would make.
        java.lang.reflect.Field manager = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        ((MoPubRewardedVideoManager) manager.get(null)).onAdSuccess(new AdResponse.Builder().setAdUnitId(moPubId)
                .setCustomEventClassName(VideoAdAdapter.class.getName()).setServerExtras(extras).build());
        // The manager keeps loaded custom events by ad unit id, so the same moPubId finds the
        // adapter just made.
        return (CustomEventRewardedVideo) MoPubRewardedVideoManager.getRewardedAdData().getCustomEvent(moPubId);
    }

    /**
     * Ad units and server URLs that fail with 1001 (no fill), 1002 (network), 1005 (not JSON).
     */
    private Map<String, String>[] failingExtras() {
        // Must run before the extras are used, so that unit-empty is answered with no fill.
        standIn.setNoFill("unit-empty");
        Map<String, String> offline = serverExtras("unit-1");
        // Port 1 on the loopback address is expected to refuse the connection, giving a network
        // failure.
        offline.put("adServerUrl", "http://127.0.0.1:1/ads");
        Map<String, String> notJson = serverExtras("unit-2");
        // The landing path answers with content that is not the JSON ad response the adapters
        // parse.
        notJson.put("adServerUrl", standIn.baseUrl() + "/landing");
        // The order of this array matches the expected code arrays in both error tests, index by
        // index.
        return new Map[]{serverExtras("unit-empty"), offline, notJson};
    }

    @Test
    public void bannerAndInterstitialErrorsMapToMoPubCodes() throws Exception {
        // expected[i] pairs with failingExtras()[i]: no fill, unreachable server, response that is
        // not JSON.
        String[] expected = {"NETWORK_NO_FILL", "NETWORK_TIMEOUT", "INTERNAL_ERROR"};
        Map<String, String>[] extras = failingExtras();
        for (int i = 0; i < extras.length; i++) {
            ((CustomEventBanner) new BannerAdapter()).loadBanner(activity,
                    recorder.listener(CustomEventBanner.CustomEventBannerListener.class), new HashMap<String, Object>(), extras[i]);
            // The banner failure is awaited before the interstitial loads with the same extras, so
            // each code is checked for both ad types.
            recorder.await("onBannerFailed " + expected[i]);
            ((CustomEventInterstitial) new InterstitialAdAdapter()).loadInterstitial(activity,
                    recorder.listener(CustomEventInterstitial.CustomEventInterstitialListener.class), new HashMap<String, Object>(),
                    extras[i]);
            recorder.await("onInterstitialFailed " + expected[i]);
        }
        ((CustomEventBanner) new BannerAdapter()).loadBanner(activity,
                recorder.listener(CustomEventBanner.CustomEventBannerListener.class), new HashMap<String, Object>(),
                new HashMap<String, String>());
        ((CustomEventInterstitial) new InterstitialAdAdapter()).loadInterstitial(activity,
                recorder.listener(CustomEventInterstitial.CustomEventInterstitialListener.class), new HashMap<String, Object>(), null);
        // Empty extras for the banner and null extras for the interstitial both lack an ad unit
        // id; contains with no await means these failures must be reported during the load call
        // itself.
        assertTrue(recorder.calls.contains("onBannerFailed ADAPTER_CONFIGURATION_ERROR"));
        assertTrue(recorder.calls.contains("onInterstitialFailed ADAPTER_CONFIGURATION_ERROR"));
    }

    @Test
    public void videoErrorsMapToMoPubLoadFailures() throws Exception {
        // Set before any load, so unit-nomedia answers with an ad that has no playable media file.
        standIn.setMissingMedia("unit-nomedia");
        Map<String, String>[] extras = failingExtras();
        String[] expected = {"NO_FILL", "NETWORK_TIMEOUT", "INTERNAL_ERROR"};
        for (int i = 0; i < extras.length; i++) {
            // Each attempt gets its own MoPub id, so its failure can be told apart in the
            // recorder.
            loadThroughMoPub("mopub-" + i, extras[i]);
            recorder.await("onRewardedVideoLoadFailure mopub-" + i + " " + expected[i]);
        }
        loadThroughMoPub("mopub-nomedia", serverExtras("unit-nomedia"));
        // Missing media is expected to map to UNSPECIFIED rather than to one of the network codes.
        recorder.await("onRewardedVideoLoadFailure mopub-nomedia UNSPECIFIED");
        loadThroughMoPub("mopub-config", new HashMap<String, String>());
        // Empty extras lack the ad unit id, so the adapter must fail as misconfigured.
        recorder.await("onRewardedVideoLoadFailure mopub-config ADAPTER_CONFIGURATION_ERROR");
    }
}
