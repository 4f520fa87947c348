package com.zalteza.zapr.videosdk;

import static com.zalteza.zapr.basesdk.TestSupport.findView;

import android.content.Intent;
import android.widget.VideoView;

import com.zalteza.zapr.basesdk.AdStatusListener;
import com.zalteza.zapr.basesdk.StandInTest;
import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.videosdk.vastplayer.ZaprVASTPlayer;
import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;

import org.robolectric.android.controller.ActivityController;

/**
 * One recorded listener of every video, status and VAST player callback, and the player activity
 * played the way the platform's video view would.
 */
public abstract class VideoTestBase extends StandInTest {

    protected final TestSupport.Recorder recorder = new TestSupport.Recorder();
    /**
     * A single proxy implements all three interfaces, so it can be cast to whichever one a setter
     * needs.
     */
    protected final Object listener = recorder.listener(ZaprRewardedVideoAdEventListener.class,
            AdStatusListener.class, ZaprVASTPlayer.VASTPlayerListener.class);

    protected <T extends ZaprBaseVideoAd> T ad(T ad, String adUnitId) {
        ad.setAdUnitId(adUnitId);
        ad.setAdServerUrl(standIn.baseUrl() + "/ads");
        ad.setZaprVideoAdEventListener((ZaprVideoAdEventListener) listener);
        ad.setAdStatusListener((AdStatusListener) listener);
        return ad;
    }

    /**
     * @return the cached file path of the latest onAdReady
     */
    protected String readyFile() {
        // Takes the arguments of the most recently recorded onAdReady; index 1 is its second
        // parameter.
        return (String) recorder.args("onAdReady")[1];
    }

    protected Intent awaitPlayerIntent() throws Exception {
        // Blocks until the test activity starts a ZaprVASTActivity, then returns that intent.
        return TestSupport.awaitStartedActivity(activity, ZaprVASTActivity.class);
    }

    protected static ActivityController<ZaprVASTActivity> play(Intent intent, int... positions) {
        // Builds the player from the intent and moves playback through the positions in turn; a
        // trailing -1 plays on to completion.
        return TestSupport.playVideo(ZaprVASTActivity.class, intent, positions);
    }

    protected static VideoView videoView(ActivityController<ZaprVASTActivity> player) {
        return findView(player.get().getWindow().getDecorView(), VideoView.class);
    }
}
