/*
 * Shared helpers for Robolectric tests: reflection to null SDK singletons, a polling wait that
 * drives the main looper, and fakes for stored settings, an installed browser, rendered WebView
 * creatives, started activities and video playback. Most waiting goes through waitFor, which idles
 * the looper between checks so queued work can run. Recorder turns listener interfaces into
 * dynamic proxies that log every call as text, for assertions on call order and arguments.
 */
package com.zalteza.zapr.basesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.event.EventsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helpers shared by every part: Robolectric keeps static fields between tests, so the SDK's
 * singletons are dropped before each test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Nulls the static instances so the next getInstance builds fresh ones on the current test's
     * application, and silences logging; call it before each test.
     */
    public static void resetSingletons() throws Exception {
        setStatic(BaseSettingsManager.class, "mBaseSettingsManager", null);
        setStatic(EventsManager.class, "mEventsManager", null);
        Log.setLogLevel(Log.LOG_LEVEL.none);
    }

    /**
     * Reaches private fields by making them accessible; the null target means only static fields
     * can be set.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked first, then the looper idles and the thread sleeps 20 ms
        // between checks for up to 10 000 ms; one last idle after success runs work queued by
        // whatever satisfied it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves settings the way BaseSettingsManager stores downloaded ones, with an expired TTL.
     */
    public static void saveSettings(String json) {
        // commit writes synchronously, so the values are present before the SDK next reads the
        // file.
        app().getSharedPreferences("SettingsManager", 0).edit()
                .putString("settings_data", json).putLong("ttl", 0).commit();
    }

    /**
     * Installs a browser app that handles ACTION_VIEW of the URL.
     */
    public static void installBrowserFor(String url) {
        // The resolve info matches ACTION_VIEW of exactly this URL, so other URLs still find no
        // browser.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)), browser);
    }

    public static void cacheAdvertisingId(String id) {
        Util.setAdvertisingIdInfo(app(), id, false);
    }

    /**
     * @return the first view of the type in the tree, depth first, with the text when one is
     * given, or null
     */
    public static <T extends View> T findView(View root, Class<T> type, String... text) {
        // With text the match is cast to TextView, so text suits only TextView types; strings
        // after the first are ignored.
        if (type.isInstance(root) && (text.length == 0 || text[0].contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        // Children are searched in order and the first hit returns, so the earliest match depth
        // first wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the creative in a WebView of the container and finishes its page load as the
     * WebView engine would.
     */
    public static WebView renderCreative(final View container) throws Exception {
        // A WebView that has received loadDataWithBaseURL counts as holding the creative.
        waitFor("creative in a WebView", new Callable<Boolean>() {
            public Boolean call() {
                WebView webView = findView(container, WebView.class);
                return webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        WebView webView = findView(container, WebView.class);
        // That load's base URL is passed to onPageStarted and onPageFinished, because
        // Robolectric's WebView never calls its client by itself.
        String url = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Runs work the client queued on page finish before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    /**
     * Waits for the activity to start one of the type, passing over other started intents such as
     * permission requests.
     */
    public static Intent awaitStartedActivity(final Activity activity, final Class<? extends Activity> type)
            throws Exception {
        // A one-element array lets the anonymous Callable hand back its result.
        final Intent[] started = new Intent[1];
        waitFor("the " + type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // Started intents are drained in order and non-matching ones are dropped for good;
                // the loop stops at the first whose component class is the type.
                for (Intent next; started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                        started[0] = next;
                    }
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * Starts the player activity and plays its 8 s video the way the platform's video view would,
     * by its listeners, up to each position in turn, as far as complete when -1.
     */
    public static <T extends Activity> ActivityController<T> playVideo(Class<T> type, Intent intent, int... positions) {
        // setup drives the activity to resumed, and the duration is set before onPrepared so the
        // player sees 8000 ms.
        ActivityController<T> player = Robolectric.buildActivity(type, intent).setup();
        VideoView video = findView(player.get().getWindow().getDecorView(), VideoView.class);
        shadowOf(video).setDuration(8000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Each position either completes playback when negative or seeks there, then 300 ms of
        // looper time passes so timed work in the player runs; 2000, 4000, -1 seeks to 2 s and 4
        // s, then completes.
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

    /**
     * Listeners that record each call as a line of the method's name and arguments (enums by
     * name), keeping the arguments of the latest call of each method.
     */
    public static final class Recorder implements InvocationHandler {

        /**
         * Concurrent collections, so calls from worker threads and reads from the test thread can
         * overlap.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        private final Map<String, Object[]> latestArgs = new ConcurrentHashMap<>();

        /**
         * @return one listener of the type and the more types
         */
        @SuppressWarnings("unchecked")
        public <T> T listener(Class<T> type, Class<?>... more) {
            // The main type goes last in the interface array after the extras, and all share its
            // class loader.
            Class<?>[] types = Arrays.copyOf(more, more.length + 1);
            types[more.length] = type;
            return (T) Proxy.newProxyInstance(type.getClassLoader(), types, this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // equals, hashCode and toString run on the Recorder itself, so they are not recorded
            // and every proxy prints as its Recorder.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            StringBuilder call = new StringBuilder(method.getName());
            // Null args, from a method with no parameters, become an empty array; enums print by
            // name and other values by String.valueOf, so close(null) records close null.
            for (Object arg : args != null ? args : new Object[0]) {
                call.append(' ').append(arg instanceof Enum ? ((Enum<?>) arg).name() : arg);
            }
            latestArgs.put(method.getName(), args != null ? args : new Object[0]);
            calls.add(call.toString());
            // Every method returns null, so only void or object-returning methods can be recorded;
            // a primitive return type would fail on unboxing.
            return null;
        }

        /**
         * @return whether a call's line starts with the text
         */
        public boolean heard(String start) {
            for (String call : calls) {
                if (call.startsWith(start)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Blocks, driving the looper, until some recorded call starts with the text.
         */
        public void await(final String start) throws Exception {
            waitFor(start, new Callable<Boolean>() {
                public Boolean call() {
                    return heard(start);
                }
            });
        }

        /**
         * @return the arguments of the latest call of the method
         */
        public Object[] args(String method) {
            // Null when the method was never called.
            return latestArgs.get(method);
        }
    }
}
