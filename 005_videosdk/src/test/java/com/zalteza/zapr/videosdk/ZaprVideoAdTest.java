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
        await("response");
        await("ready");
        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals("video", bid.getJSONObject("ext").getString("adf"));
        assertTrue(new File(listener.readyFile).length() > 1000);
        assertTrue(ad.isVideoAdLoaded());

        ad.showVideoAd();
        Intent intent = awaitPlayerIntent();
        await("started");
        assertEquals(listener.readyFile,
                ((ZaprVASTDataModel) intent.getSerializableExtra("ZaprVASTDataModel")).getCachedMediaFileUrl());
        ActivityController<ZaprVASTActivity> player = play(intent, 2100, 4100, 6100, -1);
        assertEquals(listener.readyFile, shadowOf(videoView(player)).getVideoPath());
        for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            awaitRequest("/vast/" + event + "/unit-v");
        }
        await("finished");

        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        await("closed");
        assertTrue(player.get().isFinishing());
        assertFalse(ad.isVideoAdLoaded());
    }

    @Test
    public void withSkipFromTheSettingsTheCloseControlFollowsTheCountdown() throws Exception {
        TestSupport.saveSettings("{\"adSdk\":{\"displayClose\":true,\"closeButtonDelayInSec\":3}}");
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-s");
        ad.loadAd();
        await("ready");
        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 500);
        View root = player.get().getWindow().getDecorView();
        ZaprCircularProgressBar countdown = findView(root, ZaprCircularProgressBar.class);
        Button close = findView(root, Button.class);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(View.GONE, close.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(2f, countdown.mCurrentProgress, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        await("closed");
        assertFalse(listener.events.contains("finished"));
    }

    @Test
    public void rewardedAdsSendTheIdRefuseBackAndRewardTheFurthestProgress() throws Exception {
        ZaprRewardedVideoAd ad = ad(new ZaprRewardedVideoAd(activity), "unit-r");
        ad.setUIdForS2SCallback("user-42");
        ad.loadAd();
        await("ready");
        JSONObject bid = new JSONObject(standIn.requests("/ads").get(0).body);
        assertEquals("rewardedvideo", bid.getJSONObject("ext").getString("adf"));
        assertEquals("user-42", bid.getJSONObject("ext").getString("sdkS2SExternalId"));
        assertEquals(16, bid.getJSONArray("imp").getJSONObject(0).getJSONObject("video").getJSONArray("battr").getInt(0));

        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 4100);
        player.get().onBackPressed();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(player.get().isFinishing());

        play(player.getIntent(), -1);
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        await("closed");
        assertTrue(listener.events.contains("reward coins 10.0"));
    }

    @Test
    public void anEnabledBackKeyFirstShowsTheMessageThenDismisses() throws Exception {
        standIn.setRewardedFields("unit-back", "\"isBackEnabled\":true");
        ZaprRewardedVideoAd ad = ad(new ZaprRewardedVideoAd(activity), "unit-back");
        ad.loadAd();
        await("ready");
        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 1000);
        player.get().onBackPressed();
        assertEquals("Press back key to dismiss the ad", ShadowToast.getTextOfLatestToast());
        assertFalse(player.get().isFinishing());
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        await("closed");
    }

    @Test
    public void aRewardWithoutAnEventIsPaidOnCompletion() throws Exception {
        standIn.setRewardedFields("unit-plain", "\"rewardedVideo\":[{\"rewardType\":\"gems\",\"rewardAmount\":7}]");
        ZaprRewardedVideoAd ad = ad(new ZaprRewardedVideoAd(activity), "unit-plain");
        ad.loadAd();
        await("ready");
        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), -1);
        findView(player.get().getWindow().getDecorView(), Button.class).performClick();
        await("closed");
        assertTrue(listener.events.toString(), listener.events.contains("reward gems 7.0"));
    }

    @Test
    public void aPlayerClosedAtTheThirdQuartileGivesTheMidpointReward() throws Exception {
        ZaprRewardedVideoAd ad = ad(new ZaprRewardedVideoAd(activity), "unit-r");
        ad.loadAd();
        await("ready");
        ad.showVideoAd();
        play(awaitPlayerIntent(), 6100).pause().stop().destroy();
        await("closed");
        assertTrue(listener.events.toString(), listener.events.contains("reward coins 5.0"));
    }

    @Test
    public void aClickInThePlayerOpensTheLandingPageInTheBrowserOfChoice() throws Exception {
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-c");
        ad.loadAd();
        await("ready");
        ad.showVideoAd();
        ActivityController<ZaprVASTActivity> player = play(awaitPlayerIntent(), 1000);
        tap(videoView(player));
        await("clicked");
        awaitRequest("/vast/click/unit-c");
        Dialog browser = ShadowDialog.getLatestDialog();
        assertEquals(standIn.baseUrl() + "/landing?unit=unit-c",
                shadowOf(findView(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        ad.setUseInAppBrowser(false);
        ad.showVideoAd();
        player = play(awaitPlayerIntent(), 1000);
        String landing = standIn.baseUrl() + "/landing?unit=unit-c";
        TestSupport.installBrowserFor(landing);
        tap(videoView(player));
        assertEquals(landing, shadowOf(player.get()).getNextStartedActivity().getDataString());
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFailureReachesTheListenerWithItsCode() throws Exception {
        ZaprVideoAd noUnit = new ZaprVideoAd(activity);
        noUnit.setZaprVideoAdEventListener(listener);
        noUnit.loadAd();
        assertEquals("error 1004", listener.events.get(0));

        standIn.setNoFill("unit-empty");
        ad(new ZaprVideoAd(activity), "unit-empty").loadAd();
        await("error 1001");
        assertTrue(listener.events.contains("blocked 10"));

        ZaprVideoAd notJson = ad(new ZaprVideoAd(activity), "unit-1");
        notJson.setAdServerUrl(standIn.baseUrl() + "/landing");
        notJson.loadAd();
        await("error 1005");

        ZaprVideoAd offline = ad(new ZaprVideoAd(activity), "unit-1");
        offline.setAdServerUrl("http://127.0.0.1:1/ads");
        offline.loadAd();
        await("error 1002");
        assertTrue(listener.events.contains("blocked 3"));

        standIn.setMissingMedia("unit-nomedia");
        ad(new ZaprVideoAd(activity), "unit-nomedia").loadAd();
        await("error 1014");

        standIn.setUnplayableMedia("unit-flv");
        ad(new ZaprVideoAd(activity), "unit-flv").loadAd();
        await("error 1006");
    }

    @Test
    public void showingWithoutANetworkReportsANetworkError() throws Exception {
        ZaprVideoAd ad = ad(new ZaprVideoAd(activity), "unit-v");
        ad.loadAd();
        await("ready");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad.showVideoAd();
        await("error 1002");
    }

    @Test
    public void theSameMediaIsACacheHitAndDestroyTrimsTheCache() throws Exception {
        TestSupport.saveSettings("{\"adSdk\":{\"videoAdCacheItemCount\":1}}");
        ad(new ZaprVideoAd(activity), "unit-a").loadAd();
        await("ready");
        String first = listener.readyFile;
        listener.events.clear();
        ad(new ZaprVideoAd(activity), "unit-a").loadAd();
        await("ready");
        assertEquals(first, listener.readyFile);
        assertEquals(1, standIn.requests("/media/").size());

        listener.events.clear();
        ZaprVideoAd second = ad(new ZaprVideoAd(activity), "unit-b");
        second.loadAd();
        await("ready");
        second.destroy();
        assertFalse(new File(first).exists());
        assertTrue(new File(listener.readyFile).exists());
    }
}
