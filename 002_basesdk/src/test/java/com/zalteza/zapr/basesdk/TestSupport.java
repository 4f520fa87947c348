package com.zalteza.zapr.basesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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

    public static void cacheAdvertisingId(String id) {
        Util.setAdvertisingIdInfo(app(), id, false);
    }
}
