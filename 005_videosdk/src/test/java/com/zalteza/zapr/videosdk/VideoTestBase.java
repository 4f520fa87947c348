package com.zalteza.zapr.videosdk;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.stubs.StandInServer;
import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * An app Activity, the stand-in and a recording listener; plays the player activity the way the
 * platform's video view would, by its listeners.
 */
public abstract class VideoTestBase {

    protected StandInServer standIn;
    protected Activity activity;
    protected final RecordingVideoListener listener = new RecordingVideoListener();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        standIn = new StandInServer(0).start();
        TestSupport.cacheAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    protected <T extends ZaprBaseVideoAd> T ad(T ad, String adUnitId) {
        ad.setAdUnitId(adUnitId);
        ad.setAdServerUrl(standIn.baseUrl() + "/ads");
        ad.setZaprVideoAdEventListener(listener);
        ad.setAdStatusListener(listener);
        return ad;
    }

    protected void await(final String event) throws Exception {
        waitFor(event, new Callable<Boolean>() {
            public Boolean call() {
                return listener.events.contains(event);
            }
        });
    }

    protected void awaitRequest(final String path) throws Exception {
        waitFor("a request to " + path, new Callable<Boolean>() {
            public Boolean call() {
                return !standIn.requests(path).isEmpty();
            }
        });
    }

    /**
     * Waits for the player activity to be started, passing over other started intents such as
     * permission requests.
     */
    protected Intent awaitPlayerIntent() throws Exception {
        final Intent[] player = new Intent[1];
        waitFor("the player activity", new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; player[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null
                            && ZaprVASTActivity.class.getName().equals(next.getComponent().getClassName())) {
                        player[0] = next;
                    }
                }
                return player[0] != null;
            }
        });
        return player[0];
    }

    /**
     * Starts the player and plays the 8 s video up to the position, as far as complete when -1.
     */
    protected ActivityController<ZaprVASTActivity> play(Intent intent, int... positions) {
        ActivityController<ZaprVASTActivity> player = Robolectric.buildActivity(ZaprVASTActivity.class, intent).setup();
        VideoView video = videoView(player);
        shadowOf(video).setDuration(8000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        for (int position : positions) {
            if (position < 0) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            } else {
                video.seekTo(position);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return player;
    }

    protected static VideoView videoView(ActivityController<ZaprVASTActivity> player) {
        return findView(player.get().getWindow().getDecorView(), VideoView.class);
    }
}
