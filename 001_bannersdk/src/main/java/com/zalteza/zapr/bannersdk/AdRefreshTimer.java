package com.zalteza.zapr.bannersdk;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.zalteza.zapr.basesdk.Log;

import java.lang.ref.WeakReference;

/**
 * Countdown to a banner's automatic reload. The banner is held weakly, so a pending timer does not
 * keep a discarded banner alive.
 */
class AdRefreshTimer extends CountDownTimer {

    private static final String TAG = AdRefreshTimer.class.getSimpleName();
    private WeakReference<ZaprBannerAd> zaprBannerAd;
    private boolean isFirstTick = true;
    /**
     * onFinish posts the visibility check and reload through this handler, so they always run on
     * the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context applicationContext;

    private boolean forceLoad = false;

    /**
     * @param instance            ZaprBannerAd instance whose auto ad refresh happens
     * @param millisInFuture      The number of millis in the future from the call
     *                            to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                            is called.
     * @param countDownInterval   The interval along the way to receive
     *                            {@link #onTick(long)} callbacks.
     * @param isForceLoadEnabled  True, if the ad has to be refreshed even when the ad view is not shown.
     */
    public AdRefreshTimer(ZaprBannerAd instance, long millisInFuture, long countDownInterval,
                          boolean isForceLoadEnabled) {

        super(millisInFuture, countDownInterval);

        if (instance != null) {
            zaprBannerAd = new WeakReference<ZaprBannerAd>(instance);
        }

        if (zaprBannerAd != null && zaprBannerAd.get() != null) {
            // Only the application context is kept. The screen-on check can then run without
            // holding the banner's own context.
            applicationContext = zaprBannerAd.get().getContext().getApplicationContext();
        }

        forceLoad = isForceLoadEnabled;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        if (zaprBannerAd != null && zaprBannerAd.get() != null) {

            zaprBannerAd.get().setAdRefreshRemainingTime(millisUntilFinished);

            // Logs once per instance, because the flag is never reset. The cast truncates, so
            // 29999 ms left logs as 29 seconds.
            if (isFirstTick) {
                isFirstTick = false;
                Log.v(TAG, "Ad auto refreshing in " + (int) (millisUntilFinished / 1000) + " seconds");
            }
        }
    }

    @Override
    public void onFinish() {

        if (zaprBannerAd != null && zaprBannerAd.get() != null) {
            // -1 marks that no refresh countdown is pending.
            zaprBannerAd.get().setAdRefreshRemainingTime(-1);
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Any failure during the reload is logged and swallowed here, so it cannot
                    // crash the main thread.
                    try {
                        // Checked again because the banner may have been collected between posting
                        // and running.
                        if (zaprBannerAd != null && zaprBannerAd.get() != null) {

                            // Determine if the ad has to be auto-refreshed or not
                            // If the refresh is forcibly enabled, then continue with auto refresh
                            // only if the screen is ON
                            // Else, verify whether the ad banner is displayed and
                            // the screen is ON before auto refresh
                            if ((forceLoad || zaprBannerAd.get().isShown())
                                    && ZaprBannerAd.isScreenOn(applicationContext)) {

                                Log.d(TAG, "Ad refresh timer complete. Auto refreshing ad");
                                zaprBannerAd.get().loadAdInternal();
                            } else {
                                Log.v(TAG, "Ad auto refresh cancelled as ad view is not visible.");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error while auto refreshing ad");
                        Log.printStackTrace(e);
                    }
                }
            });

        }
    }
}
