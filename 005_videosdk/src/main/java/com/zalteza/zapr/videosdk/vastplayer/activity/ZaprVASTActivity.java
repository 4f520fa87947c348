/*
 * Plays one VAST ad full screen: onCreate reads the model and options from the Intent extras,
 * builds the layout in code and points the VideoView at the cached file or the media URL. When the
 * video is prepared, playback starts and fires impression and start trackers. A main-thread poll
 * fires quartile trackers in order, and completion fires the rest and shows the close button. The
 * started, completed, dismissed and quartilesReached fields make each tracker set fire once
 * however often the callbacks run, and every way out ends in reportDismiss. Tracker URLs are
 * handed to RequestPoolExecutor, and each step is also reported to the ResultReceiver.
 */
package com.zalteza.zapr.videosdk.vastplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalteza.zapr.basesdk.InAppBrowser;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;
import com.zalteza.zapr.basesdk.net.TrackerRequest;
import com.zalteza.zapr.videosdk.vastplayer.model.ZAPR_TRACKING_EVENTS_TYPE;
import com.zalteza.zapr.videosdk.vastplayer.model.ZaprVASTDataModel;
import com.zalteza.zapr.videosdk.vastplayer.util.ZaprCircularProgressBar;

import java.util.List;

/**
 * Full screen player of a VAST ad, started by ZaprVASTPlayer.play() with the model and options as
 * extras. It plays the cached file or the media URL, fires the VAST trackers and reports each step
 * to the player's ResultReceiver (code 145, extra actionType).
 */
public class ZaprVASTActivity extends Activity {

    private static final String TAG = ZaprVASTActivity.class.getSimpleName();
    public static final int RESULT_CODE = 145;
    private static final long PROGRESS_CHECK_INTERVAL_MS = 250;
    /**
     * QUARTILE_ACTIONS and QUARTILE_EVENTS are parallel arrays indexed by quartilesReached, so
     * both must keep the same length and order.
     */
    private static final String[] QUARTILE_ACTIONS = {"firstQuartile", "midPoint", "thirdQuartile"};
    private static final ZAPR_TRACKING_EVENTS_TYPE[] QUARTILE_EVENTS = {ZAPR_TRACKING_EVENTS_TYPE.firstQuartile,
            ZAPR_TRACKING_EVENTS_TYPE.midpoint, ZAPR_TRACKING_EVENTS_TYPE.thirdQuartile};

    /**
     * The progress poll and the countdown ticks are posted here on the main thread, and onDestroy
     * removes them together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ZaprVASTDataModel model;
    private ResultReceiver resultReceiver;
    private boolean useInAppBrowser;
    private boolean videoSkipEnabled;
    private int closeButtonDelayInSec;
    private boolean isRewardedVideoAd;
    private boolean isBackKeyEnabledForRewardedVideo;
    private String backKeyPressMessage;

    private VideoView videoView;
    private ZaprCircularProgressBar countdown;
    private Button closeButton;
    private boolean started;
    private boolean completed;
    private boolean dismissed;
    private boolean backKeyMessageShown;
    /**
     * How many quartile events have fired, from 0 to 3; it only grows.
     */
    private int quartilesReached;
    /**
     * Seconds counted so far by the close countdown.
     */
    private int countdownElapsedSec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        model = (ZaprVASTDataModel) intent.getSerializableExtra("ZaprVASTDataModel");
        resultReceiver = intent.getParcelableExtra("vastPlayerListener");
        // Missing extras give these defaults: in-app browser on, skip off, no close delay, not
        // rewarded, back key disabled.
        useInAppBrowser = intent.getBooleanExtra("useInAppBrowser", true);
        videoSkipEnabled = intent.getBooleanExtra("videoSkipEnabled", false);
        closeButtonDelayInSec = intent.getIntExtra("closeButtonDelayInSec", 0);
        isRewardedVideoAd = intent.getBooleanExtra("isRewardedVideoAd", false);
        isBackKeyEnabledForRewardedVideo = intent.getBooleanExtra("isBackKeyEnabledForRewardedVideo", false);
        backKeyPressMessage = intent.getStringExtra("backKeyPressMessageForRewardedVideo");
        buildLayout();

        // Playback begins only once the media is prepared; onPlaybackStarted ignores any later
        // prepare.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                onPlaybackStarted();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onPlaybackCompleted();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(TAG, "Video playback error " + what + "/" + extra);
                fire(model.getErrorUrls());
                dismiss();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and fire complete trackers.
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the lifting of a touch counts as a click; returning true consumes every
                // event, so the VideoView's own touch handling does not run.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onVideoClicked();
                }
                return true;
            }
        });

        // The cached copy is preferred; a source starting with "/" is played as a file path,
        // anything else is parsed as a URI.
        String source = !TextUtils.isEmpty(model.getCachedMediaFileUrl())
                ? model.getCachedMediaFileUrl() : model.getPickedMediaFileURL();
        if (source.startsWith("/")) {
            videoView.setVideoPath(source);
        } else {
            videoView.setVideoURI(Uri.parse(source));
        }
    }

    /**
     * The countdown and the close button share cornerParams and so sit in the same top right
     * corner; the code shows at most one of them at a time.
     */
    private void buildLayout() {
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoView = new VideoView(this);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(videoView, videoParams);

        RelativeLayout.LayoutParams cornerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cornerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cornerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        countdown = new ZaprCircularProgressBar(this, null, 0);
        countdown.setVisibility(View.GONE);
        root.addView(countdown, cornerParams);

        closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(Color.DKGRAY);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        root.addView(closeButton, cornerParams);
        setContentView(root);
    }

    private void onPlaybackStarted() {
        if (started) {
            return;
        }
        started = true;
        fire(model.getImpressions());
        fire(model.getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE.creativeView));
        fire(model.getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE.start));
        report("vastStarted");
        // The poll starts with playback and reschedules itself every 250 ms until completion.
        handler.post(progressCheck);
        // Without skip enabled, the close button appears only when playback completes.
        if (videoSkipEnabled) {
            startCloseCountdown();
        }
    }

    /**
     * Reports each quartile once, in order, as playback passes it.
     */
    private final Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            int duration = videoView.getDuration();
            if (!completed && duration > 0) {
                // Position times four over duration gives the quartiles passed: at 31 s of a 60 s
                // video, 124000 / 60000 = 2, so first quartile and midpoint fire; multiplying
                // before dividing keeps the integer result exact.
                reachQuartiles(videoView.getCurrentPosition() * 4 / duration);
                handler.postDelayed(this, PROGRESS_CHECK_INTERVAL_MS);
            }
        }
    };

    private void reachQuartiles(int quartiles) {
        // The cap of 3 keeps a value of 4 at the very end from indexing past the arrays; a jump
        // from 0 to 2 fires both skipped quartiles in order.
        while (quartilesReached < Math.min(quartiles, QUARTILE_EVENTS.length)) {
            fire(model.getTrackingUrls(QUARTILE_EVENTS[quartilesReached]));
            report(QUARTILE_ACTIONS[quartilesReached]);
            quartilesReached++;
        }
    }

    private void onPlaybackCompleted() {
        if (completed) {
            return;
        }
        // Fires any quartile the poll missed, so trackers arrive in order before complete even for
        // short videos.
        reachQuartiles(QUARTILE_EVENTS.length);
        // Setting completed also stops the poll at its next run.
        completed = true;
        fire(model.getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE.complete));
        report("vastComplete");
        countdown.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Counts down closeButtonDelayInSec on the progress bar, then shows the close control.
     */
    private void startCloseCountdown() {
        // With no delay the close button shows at once and no countdown runs.
        if (closeButtonDelayInSec <= 0) {
            closeButton.setVisibility(View.VISIBLE);
            return;
        }
        // The progress bar counts whole seconds, one tick per second.
        countdown.setMaxProgress(closeButtonDelayInSec);
        countdown.setProgress(0);
        countdown.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownElapsedSec++;
                countdown.setProgress(countdownElapsedSec);
                // With a delay of 5, the fifth tick reaches 5, hides the countdown and shows the
                // close button; earlier ticks post the next one.
                if (countdownElapsedSec >= closeButtonDelayInSec) {
                    countdown.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void onVideoClicked() {
        // Click trackers fire and the click is reported even when there is no click-through URL.
        fire(model.getClickTrackingUrls());
        report("vastClick");
        String clickThrough = model.getClickThroughUrl();
        if (TextUtils.isEmpty(clickThrough)) {
            return;
        }
        if (useInAppBrowser) {
            // The video pauses while the browser is open and resumes on close only if it has
            // neither completed nor been dismissed.
            videoView.pause();
            new InAppBrowser(this, new InAppBrowser.InAppBrowserEventDelegate() {
                @Override
                public void inAppBrowserClosed(InAppBrowser inAppBrowser) {
                    if (!completed && !dismissed) {
                        videoView.start();
                    }
                }

                @Override
                public void inAppBrowserOpenUrlInNativeBrowser(InAppBrowser inAppBrowser, String url) {
                }
            }).loadLandingPageUrl(clickThrough);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough));
            // The landing page is opened only if Util.isIntentValid accepts the intent; otherwise
            // the click goes nowhere.
            if (Util.isIntentValid(intent, this)) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Before a rewarded video completes, a disabled back key is ignored; an enabled one
        // first shows the message and dismisses on a further press.
        if (isRewardedVideoAd && !completed && (!isBackKeyEnabledForRewardedVideo || !backKeyMessageShown)) {
            if (isBackKeyEnabledForRewardedVideo) {
                backKeyMessageShown = true;
                if (!TextUtils.isEmpty(backKeyPressMessage)) {
                    Toast.makeText(this, backKeyPressMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a started, unfinished video is resumed; before prepare the prepared listener starts
        // it.
        if (started && !completed) {
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending poll and countdown runnables so none run against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // Covers an end without dismiss, such as the system destroying the activity; after a
        // dismiss the dismissed flag makes this call a no-op.
        reportDismiss();
        super.onDestroy();
    }

    private void dismiss() {
        // Reporting before finish lets the receiver hear vastDismiss before onDestroy runs.
        reportDismiss();
        finish();
    }

    /**
     * Reports the player's end once, whether the user closed it or the system destroyed it.
     */
    private void reportDismiss() {
        if (!dismissed) {
            dismissed = true;
            // Leaving after start but before completion counts as a skip; skip trackers fire
            // before close trackers.
            if (started && !completed) {
                fire(model.getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE.skip));
            }
            fire(model.getTrackingUrls(ZAPR_TRACKING_EVENTS_TYPE.close));
            report("vastDismiss");
        }
    }

    private void report(String actionType) {
        // With no receiver in the Intent, events go only to the tracker URLs.
        if (resultReceiver != null) {
            Bundle data = new Bundle();
            data.putString("actionType", actionType);
            resultReceiver.send(RESULT_CODE, data);
        }
    }

    /**
     * An empty list fires nothing; each URL becomes its own TrackerRequest on the shared pool,
     * with no listener for the response.
     */
    private static void fire(List<String> urls) {
        for (String url : urls) {
            RequestPoolExecutor.getExecutor().execute(new NetworkRequestWorker(new TrackerRequest(url), null));
        }
    }
}
