package com.zalteza.zapr.videosdk;

import static com.zalteza.zapr.basesdk.TestSupport.findView;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.zalteza.zapr.basesdk.StandInTest;

import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * A recording listener for the video tests; plays the player activity the way the
 * platform's video view would, by its listeners.
 */
public abstract class VideoTestBase extends StandInTest {

    protected final RecordingVideoListener listener = new RecordingVideoListener();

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
