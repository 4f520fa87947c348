/*
 * Drives BaseSettingsManager against a StandInServer whose /settings address is saved as the
 * settings URL before each test. The tests check that settings are downloaded only while the SDK
 * is marked alive and the stored TTL has run out, and that the request carries the app and
 * advertising-id details. They also check that a fresh manager parses the stored answer again, and
 * how failed requests are counted. Private fields of the manager are reached by reflection, to
 * wait for its listener and to read its in-progress flag.
 */
package com.zalteza.zapr.basesdk.adsettings;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static com.zalteza.zapr.basesdk.TestSupport.saveSettings;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BaseSettingsManagerTest {

    private StandInServer standIn;
    /**
     * Reads and writes the TTL and the failed-request count; the assertions hold only while this
     * is the store BaseSettingsManager keeps them in.
     */
    private final BaseSettingsManagerPrefs prefs = BaseSettingsManagerPrefs.getInstance(app(), "SettingsManager");

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared first, so each test builds its manager from the settings saved
        // below and not from one a previous test left in memory.
        TestSupport.resetSingletons();
        standIn = new StandInServer(0).start();
        TestSupport.cacheAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d");
        saveSettings("{\"settingsUrl\":\"" + standIn.baseUrl() + "/settings\"}");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void aliveSdkDownloadsStoresAndReparsesSettings() throws Exception {
        Util.setIsSDKAlive(app(), true);

        BaseSettingsManager.getInstance(app()).getAdsSettings();
        // The download is asynchronous; a stored TTL later than now shows the answer was saved.
        waitFor("settings stored", new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getTTL("ttl") > System.currentTimeMillis();
            }
        });

        StandInServer.Request request = standIn.requests("/settings").get(0);
        assertTrue(request.query, request.query.contains("bundle=com.zalteza.zapr.basesdk"));
        assertTrue(request.query, request.query.contains("sdkVer=5.2.5"));
        assertTrue(request.query, request.query.contains("ifa=38400000-8cf0-11bd-b23e-10b96e40000d"));
        assertEquals(Util.getDeviceCountry(app()), request.header("country-code"));

        // With the singletons cleared, the next manager has no model in memory, so the values
        // below come from parsing the stored answer; they are what the StandInServer's /settings
        // answer holds.
        TestSupport.resetSingletons();
        BaseSettingsManagerModel reparsed = BaseSettingsManager.getInstance(app()).getAdsSettings();
        assertEquals(standIn.baseUrl() + "/ads", reparsed.adServerUrl);
        assertEquals(Boolean.TRUE, reparsed.debugEventsStatus);
        assertEquals(2, reparsed.debugEventsBatchSize);
    }

    @Test
    public void noDownloadWhileNotAliveOrBeforeTheTtl() throws Exception {
        BaseSettingsManager manager = BaseSettingsManager.getInstance(app());
        manager.getAdsSettings();
        // The SDK is not marked alive here, so no request may have been started.
        assertFalse(inProcess(manager).get());

        TestSupport.resetSingletons();
        Util.setIsSDKAlive(app(), true);
        // A TTL a minute ahead keeps the stored settings current, so even an alive SDK must not
        // download.
        prefs.saveTTL("ttl", System.currentTimeMillis() + 60000);
        manager = BaseSettingsManager.getInstance(app());
        BaseSettingsManagerModel model = manager.getAdsSettings();
        assertFalse(inProcess(manager).get());
        // Saved settings are parsed; absent values keep the defaults.
        assertEquals(standIn.baseUrl() + "/settings", model.settingsUrl);
        assertNull(model.adServerUrl);
        assertEquals(-1, model.requestStatus);
        assertEquals(5000, model.connectionTimeoutInMs);
    }

    @Test
    public void serverErrorsAreCountedAndTheUrlAlternatesEveryTenFailures() throws Exception {
        Util.setIsSDKAlive(app(), true);
        standIn.setSettingsStatus(503);
        // Starting at 9 puts the first failure on the boundary. The tests expect the URL to follow
        // count / 10: an even result picks the saved URL and an odd one the default, so /settings
        // is asked only at 9 and at 20.
        prefs.setRequestFailedCount("failed_request_count", 9);
        final BaseSettingsManager manager = BaseSettingsManager.getInstance(app());

        // 9 failures: the saved URL is asked and the 503 makes it 10.
        downloadAndWait(manager);
        assertEquals(10, prefs.getRequestFailedCount("failed_request_count"));
        assertEquals(1, standIn.requests("/settings").size());

        // 10 to 19 failures: the default URL is asked instead.
        downloadAndWait(manager);
        assertEquals(1, standIn.requests("/settings").size());

        // 20 failures: back to the saved URL.
        prefs.setRequestFailedCount("failed_request_count", 20);
        downloadAndWait(manager);
        assertEquals(2, standIn.requests("/settings").size());
        assertEquals(21, prefs.getRequestFailedCount("failed_request_count"));
    }

    /**
     * Asks for settings and waits for the request's answer to reach the manager's listener. The
     * answer can come before getAdsSettings returns, so the in-progress flag alone can't show that
     * a request was made.
     */
    private static void downloadAndWait(final BaseSettingsManager manager) throws Exception {
        Field field = BaseSettingsManager.class.getDeclaredField("mNetworkListener");
        field.setAccessible(true);
        // The real listener is kept so the proxy can forward to it and the finally block can put
        // it back.
        final NetworkRequestListener listener = (NetworkRequestListener) field.get(manager);
        final AtomicBoolean answered = new AtomicBoolean();
        // The proxy forwards every listener call unchanged and only then sets answered, so waiting
        // on the flag waits until the manager has handled the answer, success or error.
        field.set(manager, Proxy.newProxyInstance(NetworkRequestListener.class.getClassLoader(),
                new Class<?>[]{NetworkRequestListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        Object result = method.invoke(listener, args);
                        answered.set(true);
                        return result;
                    }
                }));
        try {
            manager.getAdsSettings();
            waitFor("settings request answered", new Callable<Boolean>() {
                public Boolean call() {
                    return answered.get();
                }
            });
        } finally {
            // Restoring the listener keeps later calls and tests from running through this proxy.
            field.set(manager, listener);
        }
        // Once answered, the manager must have cleared its in-progress flag again.
        assertFalse(inProcess(manager).get());
    }

    private static AtomicBoolean inProcess(BaseSettingsManager manager) throws Exception {
        // The returned AtomicBoolean is the manager's live object, so get() shows its current
        // value.
        Field field = BaseSettingsManager.class.getDeclaredField("requestAlreadyInProcess");
        field.setAccessible(true);
        return (AtomicBoolean) field.get(manager);
    }
}
