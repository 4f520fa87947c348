package com.zalteza.zapr.videosdk;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.webkit.WebView;

import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprVASTDataModel;
import com.zalteza.zapr.videosdk.vastplayer.util.ZaprCircularProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZaprVideoAdTest extends VideoTestBase {

    @Test
    public void loadCachesThenThePlayerReportsEveryStepAndCloses() throws Exception {
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-v");
        ad.loadAd();
        recorder.await("onResponseReceived");
        recorder.await("onAdReady");
        // The first request to /ads carries the bid; ext.adf names the format, here plain video.
        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals("video", bid.getJSONObject("ext").getString("adf"));
        // A cached file over 1000 bytes shows that the media was downloaded before onAdReady.
        assertTrue(new File(readyFile()).length() > 1000);
        assertTrue(ad.isVideoAdLoaded());

        ad.showVideoAd();
        Intent intent = awaitPlayerIntent();
        recorder.await("onVideoAdStarted");
        assertEquals(readyFile(),
                ((ZaprVASTDataModel) intent.getSerializableExtra("ZaprVASTDataModel")).getCachedMediaFileUrl());
        // The positions step playback past each quartile tracker awaited below, and the trailing
        // -1 plays on to completion.
        ActivityController<ZaprVASTActivity> player = play(intent, 2100, 4100, 6100, -1);
        // The player plays the file cached at load time, as passed through the serialized data
        // model.
        assertEquals(readyFile(), shadowOf(videoView(player)).getVideoPath());
        for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            awaitRequests("/vast/" + event + "/unit-v", 1);
        }
        recorder.await("onVideoAdFinished");

        // The first Button in the player's window is its close control.
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        recorder.await("onVideoPlayerClosed");
        assertTrue(player.get().isFinishing());
        // Closing consumes the ad: it no longer reports loaded, so showing it again needs a new
        // load.
        assertFalse(ad.isVideoAdLoaded());

        // Without an advertising id the request goes out without one.
        TestSupport.cacheAdvertisingId(null);
        // A new ad object and unit id, so this becomes the second /ads request, which is read at
        // index 1.
        ad(new ZaprVideoAd(activity), "unit-v2").loadAd();
        awaitRequests("/ads", 2);
        assertFalse(new JSONObject(standIn.requests("/ads").get(1).body).getJSONObject("device").has("ifa"));
    }

    @Test
    public void withSkipFromTheSettingsTheCloseControlFollowsTheCountdown() throws Exception {
        // These settings are saved before the load: a close control after 3 seconds, with
        // skippable ads enabled.
        TestSupport.saveSettings("{\"adSdk\":{\"displayClose\":true,\"closeButtonDelayInSec\":3,\"enableSkippableAds\":true}}");
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-s");
        ad.loadAd();
        recorder.await("onAdReady");
        // A skippable plain video request has no battr in its video impression, unlike the
        // rewarded request further down.
        assertFalse(new JSONObject(standIn.requests("/ads").get(0).body).getJSONArray("imp").getJSONObject(0)
                .getJSONObject("video").has("battr"));
        ad.showVideoAd();
        // Played only to 500, so the countdown rather than completion decides when the close
        // control appears.
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 500);
        View root = player.get().getWindow().getDecorView();
        ZaprCircularProgressBar countdown = findView(root, ZaprCircularProgressBar.class);
        // Made from code with a context alone, or inflated from XML, it lays out the same.
        new ZaprCircularProgressBar(activity).measure(0, 0);
        LayoutInflater.from(activity).createView(activity, ZaprCircularProgressBar.class.getName(), null,
                Robolectric.buildAttributeSet().build()).measure(0, 0);
        Button close = findView(root, Button.class);
        // While the 3 second delay runs, the countdown is visible and the close control stays
        // GONE.
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(View.GONE, close.getVisibility());

        // Two virtual seconds on the main looper bring the countdown to 2 of 3; one more second
        // reveals the close control.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(2f, countdown.mCurrentProgress, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        recorder.await("onVideoPlayerClosed");
        // Skipping before the end closes the player without onVideoAdFinished.
        assertFalse(recorder.calls.contains("onVideoAdFinished"));
    }

    @Test
    public void rewardedAdsSendTheIdRefuseBackAndRewardTheFurthestProgress() throws Exception {
        ZaprRewardedVideoAd ad = ad(new ZaprRewardedVideoAd(activity), "unit-r");
        // The S2S user id travels in the bid as ext.sdkS2SExternalId.
        ad.setUIdForS2SCallback("user-42");
        ad.loadAd();
        recorder.await("onAdReady");
        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals("rewardedvideo", bid.getJSONObject("ext").getString("adf"));
        assertEquals("user-42", bid.getJSONObject("ext").getString("sdkS2SExternalId"));
        // Rewarded requests carry 16 as the first battr entry.
        assertEquals(16, bid.getJSONArray("imp").getJSONObject(0).getJSONObject("video").getJSONArray("battr").getInt(0));

        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 4100);
        // Without isBackEnabled in the response, back does nothing: no toast appears and the
        // player keeps running.
        player.get().onBackPressed();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(player.get().isFinishing());

        // Replaying the same intent to -1 completes the video. Completion earns 10 coins, while a
        // stop past the third quartile earns 5 in a later test, so the reward follows the furthest
        // point played.
        play(player.getIntent(), -1);
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        recorder.await("onVideoPlayerClosed");
        assertTrue(recorder.calls.contains("onVideoAdRewardGratified coins 10.0"));
    }

    /**
     * Loads a rewarded ad of the unit, shows it and plays it up to the positions.
     */
    private ActivityController<ZaprVASTActivity> showRewarded(String adUnitId, int... positions) throws Exception {
        ZaprRewardedVideoAd ad = ad(new ZaprRewardedVideoAd(activity), adUnitId);
        ad.loadAd();
        recorder.await("onAdReady");
        ad.showVideoAd();
        return play(awaitPlayerIntent(), positions);
    }

    @Test
    public void anEnabledBackKeyFirstShowsTheMessageThenDismisses() throws Exception {
        standIn.setRewardedFields("unit-back", "\"isBackEnabled\":true");
        ActivityController<ZaprVASTActivity> player = showRewarded("unit-back", 1000);
        // The first back press only warns with a toast; the second finishes the player and reports
        // it closed.
        player.get().onBackPressed();
        assertEquals("Press back key to dismiss the ad", ShadowToast.getTextOfLatestToast());
        assertFalse(player.get().isFinishing());
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        recorder.await("onVideoPlayerClosed");
    }

    @Test
    public void aRewardWithoutAnEventIsPaidOnCompletion() throws Exception {
        // A reward entry without an event is paid once the video completes, here 7 gems.
        standIn.setRewardedFields("unit-plain", "\"rewardedVideo\":[{\"rewardType\":\"gems\",\"rewardAmount\":7}]");
        ActivityController<ZaprVASTActivity> player = showRewarded("unit-plain", -1);
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        recorder.await("onVideoPlayerClosed");
        assertTrue(recorder.calls.toString(), recorder.calls.contains("onVideoAdRewardGratified gems 7.0"));
    }

    @Test
    public void aPlayerClosedAtTheThirdQuartileGivesTheMidpointReward() throws Exception {
        // Tearing the activity down at 6100 without the close button still reports the player
        // closed and pays the 5-coin midpoint reward.
        showRewarded("unit-r", 6100).pause().stop().destroy();
        recorder.await("onVideoPlayerClosed");
        assertTrue(recorder.calls.toString(), recorder.calls.contains("onVideoAdRewardGratified coins 5.0"));
    }

    @Test
    public void aClickInThePlayerOpensTheLandingPageInTheBrowserOfChoice() throws Exception {
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-c");
        ad.loadAd();
        recorder.await("onAdReady");
        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 1000);
        // A tap on the video view counts as a click: the listener hears it and the click tracker
        // fires.
        tap(videoView(player));
        recorder.await("onVideoAdClicked");
        awaitRequests("/vast/click/unit-c", 1);
        // By default the landing page opens in an in-app browser, a Dialog whose WebView loads the
        // click-through URL.
        Dialog browser = ShadowDialog.getLatestDialog();
        assertEquals(standIn.baseUrl() + "/landing?unit=unit-c",
                shadowOf(findView(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        // With the in-app browser off, the landing page goes to an external activity, so one that
        // handles the URL is registered before the tap.
        ad.setUseInAppBrowser(false);
        ad.showVideoAd();
        player = play(awaitPlayerIntent(), 1000);
        String landing = standIn.baseUrl() + "/landing?unit=unit-c";
        TestSupport.installBrowserFor(landing);
        tap(videoView(player));
        assertEquals(landing, shadowOf(player.get()).getNextStartedActivity().getDataString());
    }

    private static void tap(View view) {
        // A single ACTION_UP at (1,1) drives the view's touch handling, and idling the main looper
        // runs whatever it posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFailureReachesTheListenerWithItsCode() throws Exception {
        // Without an ad unit id, error 1004 arrives synchronously, so the first recorded call is
        // checked without waiting.
        ZaprVideoAd noUnit = new ZaprVideoAd(activity);
        noUnit.setZaprVideoAdEventListener((ZaprVideoAdEventListener) listener);
        noUnit.loadAd();
        assertTrue(recorder.calls.get(0).startsWith("onVideoAdError 1004 "));

        // No fill gives error 1001 along with adRequestBlocked 10.
        standIn.setNoFill("unit-empty");
        ad(new ZaprVideoAd(activity), "unit-empty").loadAd();
        recorder.await("onVideoAdError 1001");
        assertTrue(recorder.calls.contains("adRequestBlocked 10"));

        ZaprVideoAd notJson = ad(new ZaprVideoAd(activity), "unit-1");
        // The landing path answers with a body that is not an ad response, giving 1005.
        notJson.setAdServerUrl(standIn.baseUrl() + "/landing");
        notJson.loadAd();
        recorder.await("onVideoAdError 1005");

        ZaprVideoAd offline = ad(new ZaprVideoAd(activity), "unit-1");
        // Nothing listens on port 1, so the connection fails with 1002 and adRequestBlocked 3.
        offline.setAdServerUrl("http://127.0.0.1:1/ads");
        offline.loadAd();
        recorder.await("onVideoAdError 1002");
        assertTrue(recorder.calls.contains("adRequestBlocked 3"));

        // A response without media gives 1014; media of an unplayable type gives 1006.
        standIn.setMissingMedia("unit-nomedia");
        ad(new ZaprVideoAd(activity), "unit-nomedia").loadAd();
        recorder.await("onVideoAdError 1014");

        standIn.setUnplayableMedia("unit-flv");
        ad(new ZaprVideoAd(activity), "unit-flv").loadAd();
        recorder.await("onVideoAdError 1006");

        // A creative with a bare percent sign cannot be decoded.
        recorder.calls.clear();
        standIn.setRewardedFields("unit-percent", "\"adm\":\"100%\"");
        ad(new ZaprRewardedVideoAd(activity), "unit-percent").loadAd();
        recorder.await("onVideoAdError 1006");
    }

    @Test
    public void showingWithoutANetworkReportsANetworkError() throws Exception {
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-v");
        ad.loadAd();
        recorder.await("onAdReady");
        // The network is removed only after loading, so the failure comes from showing.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.showVideoAd();
        recorder.await("onVideoAdError 1002");
    }

    @Test
    public void theSameMediaIsACacheHitAndDestroyTrimsTheCache() throws Exception {
        // The video cache keeps at most one item.
        TestSupport.saveSettings("{\"adSdk\":{\"videoAdCacheItemCount\":1}}");
        ad(new ZaprVideoAd(activity), "unit-a").loadAd();
        recorder.await("onAdReady");
        String first = readyFile();
        recorder.calls.clear();
        // Loading the same unit again reuses the cached file: the path is the same and the media
        // is requested only once.
        ad(new ZaprVideoAd(activity), "unit-a").loadAd();
        recorder.await("onAdReady");
        assertEquals(first, readyFile());
        assertEquals(1, standIn.requests("/media/").size());

        recorder.calls.clear();
        ZaprVideoAd second = ad(new ZaprVideoAd(activity), "unit-b");
        second.loadAd();
        recorder.await("onAdReady");
        // Destroying the second ad trims the cache to one item, which deletes the first ad's file
        // and keeps the second's.
        second.destroy();
        assertFalse(new File(first).exists());
        assertTrue(new File(readyFile()).exists());
    }
}
