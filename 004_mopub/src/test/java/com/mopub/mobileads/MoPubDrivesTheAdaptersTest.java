package com.mopub.mobileads;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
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
import android.widget.VideoView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the adapters the way MoPub loads them: its adapters and managers get the custom event class
 * name and the server extras its ad server would send.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubDrivesTheAdaptersTest extends StandInTest {

    private final List<String> heard = new CopyOnWriteArrayList<>();

    private Map<String, String> serverExtras(String adUnitId) {
        Map<String, String> extras = new HashMap<>();
        extras.put("adUnitId", adUnitId);
        extras.put("adServerUrl", standIn.baseUrl() + "/ads");
        extras.put("logLevel", "debug");
        return extras;
    }

    private void await(final String event) throws Exception {
        waitFor(event, new Callable<Boolean>() {
            public Boolean call() {
                for (String call : heard) {
                    if (call.startsWith(event)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Finishes the creative's page load as the WebView engine would.
     */
    private static WebView render(final View container) throws Exception {
        waitFor("creative", new Callable<Boolean>() {
            public Boolean call() {
                WebView webView = findView(container, WebView.class);
                return webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        WebView webView = findView(container, WebView.class);
        String url = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void bannerLoadsIntoTheMoPubViewReportsClicksAndIsDestroyedOnInvalidate() throws Exception {
        MoPubView moPubView = new MoPubView(activity);
        moPubView.setBannerAdListener(recorder(MoPubView.BannerAdListener.class));
        CustomEventBannerAdapter adapter = new CustomEventBannerAdapter(moPubView, BannerAdapter.class.getName(),
                serverExtras("unit-m"), 1L, null);
        adapter.loadAd();
        BannerAdapter zaprAdapter = (BannerAdapter) field(adapter, "mCustomEventBanner");
        ZaprBannerAd banner = (ZaprBannerAd) field(zaprAdapter, "mZaprBannerAd");
        render(banner);
        await("onBannerLoaded");
        assertSame(banner, moPubView.getChildAt(0));

        banner.performClick();
        await("onBannerClicked");

        adapter.invalidate();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissedThroughMoPub() throws Exception {
        CustomEventInterstitialAdapter adapter = new CustomEventInterstitialAdapter(
                new MoPubInterstitial(activity, "mopub-unit"), InterstitialAdAdapter.class.getName(),
                serverExtras("unit-i"), 1L, null);
        adapter.setAdapterListener(recorder(CustomEventInterstitialAdapter.CustomEventInterstitialAdapterListener.class));
        adapter.loadInterstitial();
        await("onCustomEventInterstitialLoaded");
        adapter.showInterstitial();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = render(dialog.getWindow().getDecorView());
        await("onCustomEventInterstitialShown");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, standIn.baseUrl() + "/landing");
        await("onCustomEventInterstitialClicked");
        findView(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("onCustomEventInterstitialDismissed");
    }

    @Test
    public void rewardedVideoLoadsPlaysAndRewardsThroughMoPub() throws Exception {
        CustomEventRewardedVideo adapter = loadThroughMoPub("mopub-video", serverExtras("unit-v"));
        await("onRewardedVideoLoadSuccess mopub-video");
        assertTrue(adapter.isReady());

        adapter.show();
        await("onRewardedVideoStarted mopub-video");
        android.content.Intent intent = null;
        for (android.content.Intent next; intent == null
                && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ZaprVASTActivity.class.getName())) {
                intent = next;
            }
        }
        ActivityController<ZaprVASTActivity> player = Robolectric.buildActivity(ZaprVASTActivity.class, intent).setup();
        VideoView video = findView(player.get().getWindow().getDecorView(), VideoView.class);
        shadowOf(video).setDuration(8000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await("onRewardedVideoCompleted [mopub-video]");
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        await("onRewardedVideoClosed mopub-video");
    }

    @Test
    public void withPreCachingOffInTheSettingsTheVideoStillLoads() throws Exception {
        TestSupport.saveSettings("{\"adSdk\":{\"isPreCachingEnabled\":false}}");
        CustomEventRewardedVideo adapter = loadThroughMoPub("mopub-nocache", serverExtras("unit-n"));
        await("onRewardedVideoLoadSuccess mopub-nocache");
        assertTrue(adapter.isReady());
    }

    /**
     * Hands MoPub's rewarded video manager an ad response naming the adapter, as its ad server
     * would; the manager then loads the adapter and keys it by its network id.
     *
     * @return the adapter the manager made
     */
    private CustomEventRewardedVideo loadThroughMoPub(String moPubId, Map<String, String> extras) throws Exception {
        MoPubRewardedVideoManager.init(activity);
        MoPubRewardedVideoManager.updateActivity(activity);
        MoPubRewardedVideoManager.setVideoListener(recorder(MoPubRewardedVideoListener.class));
        java.lang.reflect.Field manager = MoPubRewardedVideoManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        ((MoPubRewardedVideoManager) manager.get(null)).onAdSuccess(new AdResponse.Builder().setAdUnitId(moPubId)
                .setCustomEventClassName(VideoAdAdapter.class.getName()).setServerExtras(extras).build());
        return (CustomEventRewardedVideo) MoPubRewardedVideoManager.getRewardedAdData().getCustomEvent(moPubId);
    }

    /**
     * @return a listener of the type that records each call as its name and arguments
     */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                        StringBuilder call = new StringBuilder(method.getName());
                        for (Object arg : args != null ? args : new Object[0]) {
                            call.append(' ').append(arg instanceof Enum ? ((Enum<?>) arg).name() : arg);
                        }
                        heard.add(call.toString());
                        return null;
                    }
                });
    }

    /**
     * Ad units and server URLs that fail with 1001 (no fill), 1002 (network), 1005 (not JSON).
     */
    private Map<String, String>[] failingExtras() {
        standIn.setNoFill("unit-empty");
        Map<String, String> offline = serverExtras("unit-1");
        offline.put("adServerUrl", "http://127.0.0.1:1/ads");
        Map<String, String> notJson = serverExtras("unit-2");
        notJson.put("adServerUrl", standIn.baseUrl() + "/landing");
        return new Map[]{serverExtras("unit-empty"), offline, notJson};
    }

    @Test
    public void bannerAndInterstitialErrorsMapToMoPubCodes() throws Exception {
        String[] expected = {"NETWORK_NO_FILL", "NETWORK_TIMEOUT", "INTERNAL_ERROR"};
        Map<String, String>[] extras = failingExtras();
        for (int i = 0; i < extras.length; i++) {
            ((CustomEventBanner) new BannerAdapter()).loadBanner(activity,
                    recorder(CustomEventBanner.CustomEventBannerListener.class), new HashMap<String, Object>(), extras[i]);
            await("onBannerFailed " + expected[i]);
            ((CustomEventInterstitial) new InterstitialAdAdapter()).loadInterstitial(activity,
                    recorder(CustomEventInterstitial.CustomEventInterstitialListener.class), new HashMap<String, Object>(),
                    extras[i]);
            await("onInterstitialFailed " + expected[i]);
        }
        ((CustomEventBanner) new BannerAdapter()).loadBanner(activity,
                recorder(CustomEventBanner.CustomEventBannerListener.class), new HashMap<String, Object>(),
                new HashMap<String, String>());
        ((CustomEventInterstitial) new InterstitialAdAdapter()).loadInterstitial(activity,
                recorder(CustomEventInterstitial.CustomEventInterstitialListener.class), new HashMap<String, Object>(), null);
        assertTrue(heard.contains("onBannerFailed ADAPTER_CONFIGURATION_ERROR"));
        assertTrue(heard.contains("onInterstitialFailed ADAPTER_CONFIGURATION_ERROR"));
    }

    @Test
    public void videoErrorsMapToMoPubLoadFailures() throws Exception {
        standIn.setMissingMedia("unit-nomedia");
        Map<String, String>[] extras = failingExtras();
        String[] expected = {"NO_FILL", "NETWORK_TIMEOUT", "INTERNAL_ERROR"};
        for (int i = 0; i < extras.length; i++) {
            loadThroughMoPub("mopub-" + i, extras[i]);
            await("onRewardedVideoLoadFailure mopub-" + i + " " + expected[i]);
        }
        loadThroughMoPub("mopub-nomedia", serverExtras("unit-nomedia"));
        await("onRewardedVideoLoadFailure mopub-nomedia UNSPECIFIED");
        loadThroughMoPub("mopub-config", new HashMap<String, String>());
        await("onRewardedVideoLoadFailure mopub-config ADAPTER_CONFIGURATION_ERROR");
    }
}
