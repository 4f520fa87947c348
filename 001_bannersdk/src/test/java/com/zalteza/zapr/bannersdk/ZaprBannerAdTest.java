/*
 * Robolectric tests that drive ZaprBannerAd and ZaprInterstitialAd against the standIn server
 * inherited from StandInTest, and check the bid JSON, tracker requests and listener calls that
 * result. Each test builds its ads through banner() or interstitial(), which point the ad server
 * at standIn's /ads path and attach one Recorder proxy. The recorded calls are strings made of the
 * method name and its arguments, such as "adRequestBlocked 10". Timers for refresh and request
 * blocking run on the main looper and are advanced with idleFor. Network results are waited for
 * with recorder.await and awaitRequests.
 */
package com.zalteza.zapr.bannersdk;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static com.zalteza.zapr.basesdk.TestSupport.renderCreative;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalteza.zapr.basesdk.AdStatusListener;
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

    private final TestSupport.Recorder recorder = new TestSupport.Recorder();
    /**
     * A single proxy object implements all four listener interfaces, so every callback from every
     * ad in a test lands in the same ordered recorder.calls list. This is why tests can assert on
     * calls.get(0) and can count events across several ads.
     */
    private final Object listener = recorder.listener(ZaprBannerAdEventListener.class,
            ZaprInterstitialAdEventListener.class, AdStatusListener.class, InAppBrowserEventListener.class);

    /**
     * Setting the banner as the activity's content view attaches it to the window. A later call
     * replaces the previous banner, so each test only ever shows one banner at a time.
     */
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
        interstitial.setInterstitialAdEventListener((ZaprInterstitialAdEventListener) listener);
        return interstitial;
    }

    private void listen(ZaprBannerAd banner) {
        banner.setBannerAdEventListener((ZaprBannerAdEventListener) listener);
        banner.setAdStatusListener((AdStatusListener) listener);
        banner.setInAppBrowserListener((InAppBrowserEventListener) listener);
    }

    /**
     * Moves only the paused main looper's clock forward, which fires posted refresh and unblock
     * timers without waiting in real time; HTTP work on other threads still has to be awaited
     * separately.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loadAdRendersTheCreativeFiresTheImpressionOnceAndReportsLoaded() throws Exception {
        ZaprBannerAd banner = banner("unit-1");
        banner.loadAd();
        WebView webView = renderCreative(banner);

        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals("unit-1", bid.getJSONObject("ext").getString("adunitid"));
        assertEquals("banner", bid.getJSONObject("ext").getString("adf"));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", bid.getJSONObject("device").getString("ifa"));
        assertEquals("com.zalteza.zapr.bannersdk", bid.getJSONObject("app").getString("bundle"));
        // The rendered HTML is read from the WebView's last loadDataWithBaseURL call, so this
        // checks the creative that the server returned for unit-1 without running any JavaScript.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ad for unit-1 (banner"));
        recorder.await("onBannerAdLoaded");
        awaitRequests("/imp", 1);

        // A second render of the same ad must not send another impression. The short sleep gives a
        // stray /imp request time to arrive before the count is checked.
        renderCreative(banner);
        Thread.sleep(200);
        assertEquals(1, standIn.requests("/imp").size());

        // Without an advertising id the request goes out without one.
        TestSupport.cacheAdvertisingId(null);
        banner("unit-2").loadAd();
        awaitRequests("/ads", 2);
        // The second bid body is at index 1 because standIn keeps the requests of the whole test
        // in order.
        assertFalse(new JSONObject(standIn.requests("/ads").get(1).body).getJSONObject("device").has("ifa"));
    }

    @Test
    public void serverAndNetworkFailuresReachTheListenerWithTheirCodes() throws Exception {
        // A banner with neither an ad unit id nor a server URL set must fail before loadAd
        // returns, since calls.get(0) is read without waiting; the trailing space in the prefix
        // allows a message after the code.
        new ZaprBannerAd(activity) {{
            listen(this);
        }}.loadAd();
        assertTrue(recorder.calls.get(0).startsWith("onFailedToLoadBannerAd 1004 "));

        ZaprBannerAd notJson = banner("unit-1");
        notJson.setAdServerUrl(standIn.baseUrl() + "/landing");
        notJson.loadAd();
        recorder.await("onFailedToLoadBannerAd 1005");

        ZaprBannerAd badJson = banner("unit-1");
        badJson.setAdServerUrl(standIn.baseUrl() + "/settings");
        badJson.loadAd();
        recorder.await("onFailedToLoadBannerAd 1006");

        ZaprBannerAd offline = banner("unit-1");
        // Port 1 on the loopback address refuses the connection, which gives the network-failure
        // code 1002 and also a 3-second block on further requests.
        offline.setAdServerUrl("http://127.0.0.1:1/ads");
        offline.loadAd();
        recorder.await("onFailedToLoadBannerAd 1002");
        assertTrue(recorder.calls.contains("adRequestBlocked 3"));
    }

    @Test
    public void aNoBidBlocksRequestsAndALoadedAdRefusesAnother() throws Exception {
        standIn.setNoFill("unit-empty");
        ZaprBannerAd empty = banner("unit-empty");
        empty.loadAd();
        recorder.await("onFailedToLoadBannerAd 1001");
        // The block is reported before the failure, so it is the first recorded call; 10 is the
        // block length when no settings override it.
        assertEquals("adRequestBlocked 10", recorder.calls.get(0));

        recorder.calls.clear();
        // While blocked, loadAd reports the block instead of sending a request. Idling 11 seconds,
        // one more than the block, lets the next loadAd reach /ads again.
        empty.loadAd();
        assertTrue(recorder.calls.get(0).startsWith("adRequestBlocked "));
        idleFor(11);
        empty.loadAd();
        awaitRequests("/ads", 2);

        ZaprBannerAd loaded = banner("unit-1");
        loaded.loadAd();
        renderCreative(loaded);
        recorder.await("onBannerAdLoaded");
        // A banner whose ad has already loaded answers a second loadAd with adAlreadyLoaded
        // instead of requesting a new ad.
        loaded.loadAd();
        assertTrue(recorder.calls.contains("adAlreadyLoaded"));
    }

    @Test
    public void clicksFireTrackersOnceAndTheBrowserPausesTheRefresh() throws Exception {
        ZaprBannerAd banner = banner("unit-1");
        // A 30-second refresh with 5 seconds already run before the click. After the browser
        // closes, 26 more seconds bring the total to 31, which is enough for the second /ads
        // request to go out.
        banner.setAdRefreshTime(30);
        banner.loadAd();
        WebView webView = renderCreative(banner);
        idleFor(5);

        banner.performClick();
        awaitRequests("/click", 1);
        String landing = standIn.baseUrl() + "/landing?unit=unit-1";
        // Returning true means the banner took over the navigation itself, opening the in-app
        // browser dialog rather than letting the creative's WebView load the landing page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing));

        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        assertEquals(landing, shadowOf(findView(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // Both the view click and the link navigation report onBannerAdClicked, giving 2 listener
        // calls, while the /click tracker is sent only once, as checked at the end.
        assertEquals(2, count("onBannerAdClicked"));
        // With the browser open, 60 seconds is well past the refresh time, yet no second ad
        // request goes out, so the refresh stays paused while the landing page is shown.
        idleFor(60);
        assertEquals(1, standIn.requests("/ads").size());

        // The first Button in the dialog is "Close", because InAppBrowser adds it to its bar
        // before "Open in browser". Dismissing the dialog is what reports inAppBrowserClosed.
        findView(browser.getWindow().getDecorView(), android.widget.Button.class).performClick();
        recorder.await("inAppBrowserClosed");
        idleFor(26);
        awaitRequests("/ads", 2);
        assertEquals(1, standIn.requests("/click").size());
    }

    @Test
    public void withoutTheInAppBrowserALinkOpensThePhonesBrowser() throws Exception {
        ZaprBannerAd banner = banner("unit-1");
        banner.setUseInAppBrowser(false);
        banner.loadAd();
        WebView webView = renderCreative(banner);
        String landing = standIn.baseUrl() + "/landing?unit=unit-1";
        // Registers an activity for the landing URL so Util.isIntentValid finds a handler; without
        // one the link could not be handed to the phone's browser.
        TestSupport.installBrowserFor(landing);

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);
        assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(recorder.calls.contains("onBannerAdClicked"));
        awaitRequests("/click", 1);
    }

    @Test
    public void xmlAttributesLoadOnAttachAndRefreshWhileShown() throws Exception {
        int layout = activity.getResources().getIdentifier("xml_banner", "layout", activity.getPackageName());
        // Inflated from XML with no parent, so the attributes alone set the refresh time, server
        // URL and ad unit id that the assertions and later bid body check.
        ZaprBannerAd banner = (ZaprBannerAd) LayoutInflater.from(activity).inflate(layout, null);
        listen(banner);
        assertEquals(10, banner.getAdRefreshTime());
        assertEquals("http://ads.example/from-xml", banner.getAdServerUrl());
        banner.setAdServerUrl(standIn.baseUrl() + "/ads");

        // No loadAd call follows: attaching the inflated banner to the window starts the first
        // load by itself.
        activity.setContentView(banner);
        renderCreative(banner);
        recorder.await("onBannerAdLoaded");
        // 11 seconds passes the 10-second refresh read from the XML, so a second request for
        // unit-xml is sent while the banner is still shown.
        idleFor(11);
        awaitRequests("/ads", 2);
        assertTrue(standIn.requests("/ads").get(1).body.contains("unit-xml"));
    }

    @Test
    public void interstitialLoadsShowsInADialogAndCloses() throws Exception {
        ZaprInterstitialAd interstitial = interstitial();
        interstitial.loadInterstitialAd();
        recorder.await("onInterstitialAdLoaded");
        assertTrue(interstitial.isInterstitialAdLoaded());
        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        // An interstitial request marks its impression with instl 1, the only field here that sets
        // it apart from a banner bid.
        assertEquals(1, bid.getJSONArray("imp").getJSONObject(0).getInt("instl"));

        interstitial.showInterstitialAd();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The creative WebView's parent is the dialog content that also holds the close ImageView,
        // so both renderCreative and findView search that container.
        ViewGroup content = (ViewGroup) findView(dialog.getWindow().getDecorView(), WebView.class).getParent();
        renderCreative(content);
        recorder.await("onInterstitialAdShown");
        ImageView close = findView(content, ImageView.class);
        // A positive intrinsic width shows that the close image really decoded into a drawable,
        // instead of being left empty.
        assertTrue(close.getDrawable().getIntrinsicWidth() > 0);
        close.performClick();
        recorder.await("onInterstitialAdClosed");
        // Closing the interstitial uses up the loaded ad, so a new load is needed before it can be
        // shown again.
        assertFalse(interstitial.isInterstitialAdLoaded());
    }

    @Test
    public void loadAndShowShowsTheInterstitialOnLoad() throws Exception {
        ZaprInterstitialAd interstitial = interstitial();
        interstitial.loadAndShowInterstitialAd();
        recorder.await("onInterstitialAdLoaded");
        // No showInterstitialAd call: loadAndShowInterstitialAd opens the dialog by itself once
        // the ad has loaded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsFromTheStandInShapeTheRequests() throws Exception {
        // Global settings set the server URL, test mode, location off, gzip upload, a 20-second
        // block after no bid and an extra header. Unit-own overrides only the URL, and unit-off
        // sets requestStatus to 0.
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
        // A requestStatus of 2 in the settings becomes test 1 in the bid, and detectLocation false
        // leaves lat out of device.geo.
        assertEquals(1, bid.getInt("test"));
        assertFalse(bid.getJSONObject("device").getJSONObject("geo").has("lat"));

        banner("unit-own").loadAd();
        awaitRequests("/ads", 2);
        // The unit's own adServerUrl wins over the global one, as Util.setCustomAdRequest applies
        // unit values after the global ones.
        assertEquals("from=unit", standIn.requests("/ads").get(1).query);

        banner("unit-off").loadAd();
        // A unit with requestStatus 0 sends nothing. After 300 ms the /ads count is still the two
        // earlier requests.
        Thread.sleep(300);
        assertEquals(2, standIn.requests("/ads").size());

        standIn.setNoFill("unit-empty");
        banner("unit-empty").loadAd();
        recorder.await("onFailedToLoadBannerAd 1001");
        // The block after a no-bid now uses the settings' nextAdRequestTimeInSec of 20 rather than
        // the default 10.
        assertTrue(recorder.calls.contains("adRequestBlocked 20"));
    }

    /**
     * Completion is detected by polling: the test waits until the SettingsManager preferences hold
     * a "ttl" later than now, which means the download was fetched and stored.
     */
    private void downloadSettings() throws Exception {
        TestSupport.saveSettings("{\"settingsUrl\":\"" + standIn.baseUrl() + "/settings\"}");
        // Settings are fetched only while the alive flag is set in the preferences that
        // Util.setIsSDKAlive writes.
        com.zalteza.zapr.basesdk.Util.setIsSDKAlive(activity, true);
        com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager.getInstance(activity).getAdsSettings();
        waitFor("settings", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSharedPreferences("SettingsManager", 0).getLong("ttl", 0) > System.currentTimeMillis();
            }
        });
    }

    /**
     * Counts only exact matches, so a recorded call that carries arguments after the name is not
     * counted.
     */
    private int count(String event) {
        int count = 0;
        for (String e : recorder.calls) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }

}
