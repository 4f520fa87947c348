package com.zalteza.zapr.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.stubs.StandInServer;
import com.zalteza.zapr.videosdk.vastplayer.activity.ZaprVASTActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the example app under Robolectric, the Android host here, against the stand-in server, then
 * prints what the stand-in received. Robolectric has no web engine, media player or service
 * scheduler, so this launcher plays those parts of the platform: it finishes WebView page loads,
 * plays started videos to their end and closes the player, runs started services and fires due
 * alarms, while the loopers and timers run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    /**
     * Keyed by WebView identity, this holds the last page load already finished in each view, so a
     * later step never finishes the same load twice.
     */
    private final Map<WebView, ShadowWebView.LoadDataWithBaseURL> finishedPages = new IdentityHashMap<>();

    /**
     * Runs this class through JUnitCore outside any test runner, printing each failure's trace and
     * exiting with 1 if anything failed, 0 otherwise.
     */
    public static void main(String[] args) {
        boolean ran = true;
        for (Failure failure : new JUnitCore().run(ExampleRun.class).getFailures()) {
            System.out.println(failure.getTrace());
            ran = false;
        }
        System.exit(ran ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer standIn = new StandInServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        // Point the SDK at the stand-in: settings as if downloaded from it before, its sync URL
        // in the config store, and an advertising id cached as the SDK caches it.
        GenericHttpRequest settingsRequest = new GenericHttpRequest();
        settingsRequest.requestBaseUrl = standIn.baseUrl() + "/settings";
        app.getSharedPreferences("SettingsManager", Context.MODE_PRIVATE).edit()
                .putString("settings_data", new NetworkRequestWorker().executeHttpRequest(settingsRequest).responseData)
                .putLong("ttl", 0).commit();
        ContentValues syncUrl = new ContentValues();
        syncUrl.put("key", "url_sync");
        syncUrl.put("value", standIn.baseUrl() + "/sync");
        syncUrl.put("data_type", "STRING");
        app.getContentResolver().insert(ConfigContentProvider.getContentUri(app), syncUrl);
        Util.setAdvertisingIdInfo(app, "38400000-8cf0-11bd-b23e-10b96e40000d", false);

        // setup() takes the activity through creation to resumed, so all three ad loads are
        // already under way when the loop begins.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_AD_SERVER_URL,
                        standIn.baseUrl() + "/ads")).setup().get();
        // At most 120 steps, each about 50 ms of real time and 500 ms of main-looper time, bound
        // the run if a callback never arrives.
        for (int step = 0; step < 120 && !finished(activity, app); step++) {
            platformStep(activity, app);
        }
        // Let the last event uploads and trackers reach the stand-in.
        for (int step = 0; step < 10; step++) {
            platformStep(activity, app);
        }

        // Reads back the data SDK's alive and registered flags for the report.
        Bundle config = ConfigContentProvider.getRecordsFromConfigContentProvider(app, app.getContentResolver(),
                new String[]{"is_sdk_alive", "registered"});
        System.out.println("data SDK: " + config);
        System.out.println("The stand-in received (requests per path):");
        // A TreeMap prints the paths sorted, and each key joins method and path, so GET and POST
        // to one path are counted apart.
        Map<String, Integer> perPath = new TreeMap<>();
        for (StandInServer.Request request : standIn.requests("/")) {
            String path = request.method + " " + request.path;
            perPath.put(path, perPath.containsKey(path) ? perPath.get(path) + 1 : 1);
        }
        for (Map.Entry<String, Integer> path : perPath.entrySet()) {
            System.out.println("  " + path.getValue() + " x " + path.getKey());
        }
        standIn.stop();
    }

    /**
     * True only once all three ad flows have reached their final awaited callback and the data SDK
     * has stored registered as true.
     */
    private static boolean finished(ExampleActivity activity, Context context) {
        Bundle config = ConfigContentProvider.getRecordsFromConfigContentProvider(context, context.getContentResolver(),
                new String[]{"registered"});
        return activity.callbacks.contains("banner onBannerAdLoaded")
                && activity.callbacks.contains("interstitial onInterstitialAdShown")
                && activity.callbacks.contains("video onVideoPlayerClosed")
                && config.getBoolean("registered");
    }

    private void platformStep(ExampleActivity activity, Application app) throws Exception {
        // The real sleep gives background work time to deliver before the main looper's virtual
        // clock moves on by 500 ms.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Dialog windows are searched as well as the activity's, since WebViews may sit in either.
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        for (View window : windows) {
            finishPageLoads(window);
        }
        // Drains every started activity; only ZaprVASTActivity intents are acted on, and the null
        // check covers intents without a component.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && ZaprVASTActivity.class.getName().equals(started.getComponent().getClassName())) {
                playToTheEndAndClose(started);
            }
        }
        // Each started service class is loaded by name, created and sent one start command with
        // start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                    started).create().startCommand(0, 1);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only one-shot alarms whose trigger time has passed are fired; repeating alarms are
            // left alone.
            if (alarm.interval == 0 && alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Finishes each new page load of the WebViews in the view tree, as a web engine would.
     */
    private void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
            // Compared by reference, so a load is finished only if it is not the one already
            // recorded. Views without a WebViewClient are skipped, since nothing would receive the
            // callbacks.
            if (page != null && finishedPages.get(webView) != page && shadowOf(webView).getWebViewClient() != null) {
                finishedPages.put(webView, page);
                // Started and then finished with the load's base URL, in the order a web engine
                // reports them.
                shadowOf(webView).getWebViewClient().onPageStarted(webView, page.baseUrl, null);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void playToTheEndAndClose(Intent playerIntent) {
        // Positions 2000, 4000 and 6000, then -1, carry playback to the end before the first
        // Button, the close control, is clicked.
        ZaprVASTActivity player = TestSupport.playVideo(ZaprVASTActivity.class, playerIntent, 2000, 4000, 6000, -1)
                .get();
        TestSupport.findView(player.getWindow().getDecorView(), Button.class).performClick();
    }
}
