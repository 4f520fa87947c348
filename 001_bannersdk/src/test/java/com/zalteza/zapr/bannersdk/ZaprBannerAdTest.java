package com.zalteza.zapr.bannersdk;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalteza.zapr.basesdk.StandInTest;
import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ZaprBannerAdTest extends StandInTest {

    private final RecordingListener listener = new RecordingListener();

    private ZaprBannerAd banner(String adUnitId) {
        ZaprBannerAd banner = new ZaprBannerAd(activity);
        banner.setAdUnitId(adUnitId);
        banner.setAdServerUrl(standIn.baseUrl() + "/ads");
        listen(banner);
        activity.setContentView(banner);
        return banner;
    }

    private ZaprInterstitialAd interstitial() {
        ZaprInterstitialAd interstitial = new ZaprInterstitialAd(activity);
        interstitial.setAdUnitId("unit-i");
        interstitial.setAdServerUrl(standIn.baseUrl() + "/ads");
        interstitial.setInterstitialAdEventListener(listener);
        return interstitial;
    }

    private void listen(ZaprBannerAd banner) {
        banner.setBannerAdEventListener(listener);
        banner.setAdStatusListener(listener);
        banner.setInAppBrowserListener(listener);
    }

    private void await(final String event) throws Exception {
        waitFor(event, new Callable<Boolean>() {
            public Boolean call() {
                return listener.events.contains(event);
            }
        });
    }

    private void awaitRequests(final String path, final int count) throws Exception {
        waitFor(count + " requests to " + path, new Callable<Boolean>() {
            public Boolean call() {
                return standIn.requests(path).size() >= count;
            }
        });
    }

    /**
     * Waits for the creative in a WebView of the container and finishes its page load as the
     * WebView engine would.
     */
    private WebView render(final ViewGroup container) throws Exception {
        waitFor("creative in a WebView", new Callable<Boolean>() {
            public Boolean call() {
                WebView webView = findWebView(container);
                return webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        WebView webView = findWebView(container);
        String url = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadAdRendersTheCreativeFiresTheImpressionOnceAndReportsLoaded() throws Exception {
        ZaprBannerAd banner = banner("unit-1");
        banner.loadAd();
        WebView webView = render(banner);

        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals("unit-1", bid.getJSONObject("ext").getString("adunitid"));
        assertEquals("banner", bid.getJSONObject("ext").getString("adf"));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", bid.getJSONObject("device").getString("ifa"));
        assertEquals("com.zalteza.zapr.bannersdk", bid.getJSONObject("app").getString("bundle"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ad for unit-1 (banner"));
        await("loaded");
        awaitRequests("/imp", 1);

        render(banner);
        Thread.sleep(200);
        assertEquals(1, standIn.requests("/imp").size());
    }

    @Test
    public void serverAndNetworkFailuresReachTheListenerWithTheirCodes() throws Exception {
        new ZaprBannerAd(activity) {{
            listen(this);
        }}.loadAd();
        assertEquals("failed 1004", listener.events.get(0));

        ZaprBannerAd notJson = banner("unit-1");
        notJson.setAdServerUrl(standIn.baseUrl() + "/landing");
        notJson.loadAd();
        await("failed 1005");

        ZaprBannerAd badJson = banner("unit-1");
        badJson.setAdServerUrl(standIn.baseUrl() + "/settings");
        badJson.loadAd();
        await("failed 1006");

        ZaprBannerAd offline = banner("unit-1");
        offline.setAdServerUrl("http://127.0.0.1:1/ads");
        offline.loadAd();
        await("failed 1002");
        assertTrue(listener.events.contains("blocked 3"));
    }

    @Test
    public void aNoBidBlocksRequestsAndALoadedAdRefusesAnother() throws Exception {
        standIn.setNoFill("unit-empty");
        ZaprBannerAd empty = banner("unit-empty");
        empty.loadAd();
        await("failed 1001");
        assertEquals("blocked 10", listener.events.get(0));

        listener.events.clear();
        empty.loadAd();
        assertTrue(listener.events.get(0).startsWith("blocked "));
        idleFor(11);
        empty.loadAd();
        awaitRequests("/ads", 2);

        ZaprBannerAd loaded = banner("unit-1");
        loaded.loadAd();
        render(loaded);
        await("loaded");
        loaded.loadAd();
        assertTrue(listener.events.contains("already loaded"));
    }

    @Test
    public void clicksFireTrackersOnceAndTheBrowserPausesTheRefresh() throws Exception {
        ZaprBannerAd banner = banner("unit-1");
        banner.setAdRefreshTime(30);
        banner.loadAd();
        WebView webView = render(banner);
        idleFor(5);

        banner.performClick();
        awaitRequests("/click", 1);
        String landing = standIn.baseUrl() + "/landing?unit=unit-1";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing));

        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        assertEquals(landing, shadowOf(findWebView(browser.getWindow().getDecorView())).getLastLoadedUrl());
        assertEquals(2, count("clicked"));
        idleFor(60);
        assertEquals(1, standIn.requests("/ads").size());

        findView(browser.getWindow().getDecorView(), android.widget.Button.class).performClick();
        await("browser closed");
        idleFor(26);
        awaitRequests("/ads", 2);
        assertEquals(1, standIn.requests("/click").size());
    }

    @Test
    public void withoutTheInAppBrowserALinkOpensThePhonesBrowser() throws Exception {
        ZaprBannerAd banner = banner("unit-1");
        banner.setUseInAppBrowser(false);
        banner.loadAd();
        WebView webView = render(banner);
        String landing = standIn.baseUrl() + "/landing?unit=unit-1";
        TestSupport.installBrowserFor(landing);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);
        assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(listener.events.contains("clicked"));
        awaitRequests("/click", 1);
    }

    @Test
    public void xmlAttributesLoadOnAttachAndRefreshWhileShown() throws Exception {
        int layout = activity.getResources().getIdentifier("xml_banner", "layout", activity.getPackageName());
        ZaprBannerAd banner = (ZaprBannerAd) LayoutInflater.from(activity).inflate(layout, null);
        listen(banner);
        assertEquals(10, banner.getAdRefreshTime());
        assertEquals("http://ads.example/from-xml", banner.getAdServerUrl());
        banner.setAdServerUrl(standIn.baseUrl() + "/ads");

        activity.setContentView(banner);
        render(banner);
        await("loaded");
        idleFor(11);
        awaitRequests("/ads", 2);
        assertTrue(standIn.requests("/ads").get(1).body.contains("unit-xml"));
    }

    @Test
    public void refreshTimeIsOffOrClampedToTenToThreeHundredSeconds() {
        ZaprBannerAd banner = new ZaprBannerAd(activity);
        int[][] cases = {{-5, 0}, {0, 0}, {5, 10}, {45, 45}, {600, 300}};
        for (int[] c : cases) {
            banner.setAdRefreshTime(c[0]);
            assertEquals(c[1], banner.getAdRefreshTime());
        }
    }

    @Test
    public void interstitialLoadsShowsInADialogAndCloses() throws Exception {
        ZaprInterstitialAd interstitial = interstitial();
        interstitial.loadInterstitialAd();
        await("interstitial loaded");
        assertTrue(interstitial.isInterstitialAdLoaded());
        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals(1, bid.getJSONArray("imp").getJSONObject(0).getInt("instl"));

        interstitial.showInterstitialAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = (ViewGroup) findWebView(dialog.getWindow().getDecorView()).getParent();
        render(content);
        await("interstitial shown");
        ImageView close = findView(content, ImageView.class);
        assertTrue(close.getDrawable().getIntrinsicWidth() > 0);
        close.performClick();
        await("interstitial closed");
        assertFalse(interstitial.isInterstitialAdLoaded());
    }

    @Test
    public void loadAndShowShowsTheInterstitialOnLoad() throws Exception {
        ZaprInterstitialAd interstitial = interstitial();
        interstitial.loadAndShowInterstitialAd();
        await("interstitial loaded");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsFromTheStandInShapeTheRequests() throws Exception {
        standIn.setSettings("{\"ttlInSec\":600,\"adSdk\":{\"adServerUrl\":\"{base}/ads?from=global\",\"requestStatus\":2,"
                + "\"detectLocation\":false,\"gzipForUpload\":true,\"nextAdRequestTimeInSec\":20,"
                + "\"extraHeaders\":[{\"key\":\"X-Zapr\",\"value\":\"on\"}],\"adunits\":["
                + "{\"id\":\"unit-own\",\"adServerUrl\":\"{base}/ads?from=unit\"},"
                + "{\"id\":\"unit-off\",\"requestStatus\":0}]}}");
        downloadSettings();

        ZaprBannerAd global = banner("unit-1");
        global.loadAd();
        awaitRequests("/ads", 1);
        StandInServer.Request request = standIn.requests("/ads").get(0);
        assertEquals("from=global", request.query);
        assertEquals("on", request.header("X-Zapr"));
        assertEquals("gzip", request.header("Content-Encoding"));
        JSONObject bid = new JSONObject(request.body);
        assertEquals(1, bid.getInt("test"));
        assertFalse(bid.getJSONObject("device").getJSONObject("geo").has("lat"));

        banner("unit-own").loadAd();
        awaitRequests("/ads", 2);
        assertEquals("from=unit", standIn.requests("/ads").get(1).query);

        banner("unit-off").loadAd();
        Thread.sleep(300);
        assertEquals(2, standIn.requests("/ads").size());

        standIn.setNoFill("unit-empty");
        banner("unit-empty").loadAd();
        await("failed 1001");
        assertTrue(listener.events.contains("blocked 20"));
    }

    private void downloadSettings() throws Exception {
        TestSupport.saveSettings("{\"settingsUrl\":\"" + standIn.baseUrl() + "/settings\"}");
        com.zalteza.zapr.basesdk.Util.setIsSDKAlive(activity, true);
        com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager.getInstance(activity).getAdsSettings();
        waitFor("settings", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSharedPreferences("SettingsManager", 0).getLong("ttl", 0) > System.currentTimeMillis();
            }
        });
    }

    private int count(String event) {
        int count = 0;
        for (String e : listener.events) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }

    private static WebView findWebView(View root) {
        return findView(root, WebView.class);
    }
}
