package com.zalteza.zapr.basesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.event.EventsManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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

    public static void resetSingletons() throws Exception {
        setStatic(BaseSettingsManager.class, "mBaseSettingsManager", null);
        setStatic(EventsManager.class, "mEventsManager", null);
        Log.setLogLevel(Log.LOG_LEVEL.none);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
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
        app().getSharedPreferences("SettingsManager", 0).edit()
                .putString("settings_data", json).putLong("ttl", 0).commit();
    }

    /**
     * Installs a browser app that handles ACTION_VIEW of the URL.
     */
    public static void installBrowserFor(String url) {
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
     * @return the first view of the type in the tree, depth first, or null
     */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
