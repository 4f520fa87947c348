/*
 * Exercises BaseZapr with Robolectric against a StandInServer that records /sync requests. Each
 * test resets singletons and the ConfigDbHelper instance, points the sync URL at the server, then
 * drives the flow by hand. BaseZapr work runs on its executor and is awaited with drain(). Started
 * services are pulled from the shadow application with nextStarted() and run with run(). Alarms
 * are found by action and fired through the shadow AlarmManager. Registration finishes on
 * SyncService's background pool, so its effects are polled with waitFor rather than asserted at
 * once.
 */
package com.zalteza.zapr.datasdk;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.db.ConfigDbHelper;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;
import com.zalteza.zapr.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BaseZaprTest {

    private StandInServer standIn;
    private BaseZapr zapr;
    /**
     * Shadow of the application's AlarmManager, used to find and fire scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() throws Exception {
        // Clearing singletons and the cached ConfigDbHelper ensures no helper from an earlier test
        // is reused.
        TestSupport.resetSingletons();
        TestSupport.setStatic(ConfigDbHelper.class, "INSTANCE", null);
        standIn = new StandInServer(0).start();
        // A fixed ANDROID_ID, which the tests expect as device_id in the body and as the device-id
        // header.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Routes registrations to the StandInServer's /sync path instead of the default sync
        // server.
        putConfig("url_sync", standIn.baseUrl() + "/sync", "STRING");
        zapr = new BaseZapr(app());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Writes a raw config row through ConfigContentProvider, the same way SyncService stores its
     * flags.
     */
    private static android.net.Uri putConfig(String key, String value, String type) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        row.put("data_type", type);
        return app().getContentResolver().insert(ConfigContentProvider.getContentUri(app()), row);
    }

    private static Bundle config(String... keys) {
        return ConfigContentProvider.getRecordsFromConfigContentProvider(app(), app().getContentResolver(), keys);
    }

    /**
     * Waits for the tasks BaseZapr queued so far.
     */
    private void drain() throws Exception {
        // Returns once the executor has reached a no-op task submitted after the earlier ones.
        zapr.executorService.submit(new Runnable() {
            public void run() {
            }
        }).get();
    }

    /**
     * @return the next started intent for the service class, skipping others
     */
    private static Intent nextStarted(Class<? extends Service> service) {
        // Each call consumes intents from the started-services queue, so intents for other
        // services are dropped and cannot be found by a later call; it gives null once the queue
        // is empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static <T extends Service> T run(Class<T> service, Intent intent) {
        // Creates the service and delivers one start with flags 0 and start id 1, returning the
        // instance for shadow checks.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the action of the intent saved in the alarm's PendingIntent; the first
            // match wins.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void awaitRegistered() throws Exception {
        waitFor("registered", new Callable<Boolean>() {
            public Boolean call() {
                // An absent row reads as false, so polling continues until SyncService stores the
                // flag.
                return config("registered").getBoolean("registered");
            }
        });
    }

    @Test
    public void startRegistersANewDeviceAndStartsArielAfterItsDelay() throws Exception {
        zapr.start();
        drain();
        assertTrue(zapr.isSdkAlive());
        assertTrue(app().getSharedPreferences("ZaprPreferences", 0).getBoolean("isAlive", false));
        assertTrue(config("old_sdk_update_complete").getBoolean("old_sdk_update_complete"));

        run(SyncService.class, nextStarted(SyncService.class));
        awaitRegistered();
        StandInServer.Request registration = standIn.requests("/sync").get(0);
        JSONObject body = new JSONObject(registration.body);
        assertEquals("device-1", body.getString("device_id"));
        assertEquals("com.zalteza.zapr.datasdk", body.getString("package_name"));
        assertEquals("device-1", registration.header("device-id"));
        assertEquals(32, registration.header("auth-id").length());

        ShadowAlarmManager.ScheduledAlarm startAriel = alarm("z.alarm.action.START_ARIEL");
        // The START_ARIEL alarm must fall about 7000 ms ahead of now, within 100 ms.
        assertEquals(7000, startAriel.triggerAtTime - android.os.SystemClock.elapsedRealtime(), 100);
        alarms.fireAlarm(startAriel);
        // Idling the main looper lets the fired alarm's work run, after which an Ariel start is
        // queued.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Ariel ariel = run(Ariel.class, nextStarted(Ariel.class));
        // Registered, alive and opted in, Ariel keeps running rather than stopping itself.
        assertFalse(shadowOf(ariel).isStoppedBySelf());

        // A registered device cancels the retry alarm and starts Ariel without registering.
        zapr.start();
        drain();
        assertNull(nextStarted(SyncService.class));
        assertNotNull(alarm("z.alarm.action.START_ARIEL"));
        assertEquals(1, standIn.requests("/sync").size());
    }

    @Test
    public void aRefusedRegistrationSetsTheRetryAlarmWhichRegistersAgain() throws Exception {
        // The StandInServer refuses this device id, so every registration fails.
        standIn.setRefusedDevice("device-1");
        zapr.start();
        drain();
        run(SyncService.class, nextStarted(SyncService.class));
        waitFor("retry alarm", new Callable<Boolean>() {
            public Boolean call() {
                return alarm("z.alarm.action.SYNC_RETRY") != null;
            }
        });
        // A failed sync never writes the registered row at all.
        assertFalse(config("registered").containsKey("registered"));

        alarms.fireAlarm(alarm("z.alarm.action.SYNC_RETRY"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent retry = nextStarted(SyncService.class);
        // The first attempt was 0, so the retry carries 0 + 1 = 1.
        assertEquals(1, retry.getIntExtra("attempt", 0));
        run(SyncService.class, retry);
        // Two /sync requests in total show that the retry actually reached the server.
        waitFor("second registration", new Callable<Boolean>() {
            public Boolean call() {
                return standIn.requests("/sync").size() == 2;
            }
        });
    }

    @Test
    public void killOptOutAndOptInFollowTheStoredState() throws Exception {
        // Defaults before any start: opted in and not alive.
        assertTrue(zapr.isOptedIn());
        assertFalse(zapr.isSdkAlive());
        zapr.start();
        drain();
        // Discards the sync start that start() queued, so it cannot satisfy later checks.
        nextStarted(SyncService.class);

        zapr.killSdk();
        drain();
        assertFalse(zapr.isSdkAlive());
        Intent kill = nextStarted(Ariel.class);
        assertEquals("z.service.action.KILL_SDK", kill.getAction());
        // A KILL_SDK start stops Ariel regardless of the stored state.
        assertTrue(shadowOf(run(Ariel.class, kill)).isStoppedBySelf());

        zapr.optOut();
        drain();
        assertFalse(zapr.isOptedIn());
        assertEquals("z.service.action.OPT_OUT", nextStarted(Ariel.class).getAction());
        zapr.optIn();
        drain();
        assertTrue(zapr.isOptedIn());
        assertNull("a dead SDK stays dead", nextStarted(SyncService.class));

        zapr.start();
        drain();
        zapr.optOut();
        drain();
        // A plain start after opting out stops Ariel, because the stored opt-in flag is now false.
        assertTrue(shadowOf(run(Ariel.class, new Intent(app(), Ariel.class))).isStoppedBySelf());
        // Drops the sync queued by the earlier start(), so only a restart caused by opting in can
        // satisfy the final check.
        nextStarted(SyncService.class);
        zapr.optIn();
        drain();
        drain();
        assertNotNull("opting in restarts a live SDK", nextStarted(SyncService.class));
    }

    @Test
    public void customParametersAreSentWithTheNextSyncThenMarkedSent() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("tier", "gold plus");
        zapr.addCustomParameters(params);
        drain();
        // The map is stored serialised as key=value with the space encoded as +, and it is flagged
        // as changed.
        assertEquals("tier=gold+plus", config("custom_parameters_map").getString("custom_parameters_map"));
        assertTrue(config("custom_parameters_map_updated").getBoolean("custom_parameters_map_updated"));

        zapr.start();
        drain();
        run(SyncService.class, nextStarted(SyncService.class));
        awaitRegistered();
        // The parameter arrives decoded, with the space restored.
        JSONObject param = new JSONObject(standIn.requests("/sync").get(0).body).getJSONArray("custom_params")
                .getJSONObject(0);
        assertEquals("tier", param.getString("name"));
        assertEquals("gold plus", param.getString("value"));
        assertFalse(config("custom_parameters_map_updated").getBoolean("custom_parameters_map_updated"));

        zapr.addCustomParameters(null);
        drain();
        // Adding null removes both the map and its flag rather than storing an empty map.
        assertTrue(config("custom_parameters_map", "custom_parameters_map_updated").isEmpty());
    }

    @Test
    public void arielRunsInTheForegroundOnlyWithValidNotificationDetails() throws Exception {
        NotificationDetails details = new NotificationDetails();
        details.setNotificationChannelId("zapr");
        details.setNotificationChannelName("Zapr");
        details.setNotificationIconResourceId(android.R.drawable.ic_dialog_info);
        details.setNotificationId(42);
        details.setNotificationText("Listening");
        details.setNotificationActionActivity("android.app.Activity");
        zapr.enableSdkInForeground(details);
        // The alive flag is written directly, so Ariel gets past its alive check without a
        // registration.
        putConfig("is_sdk_alive", "true", "BOOLEAN");
        drain();

        Ariel ariel = run(Ariel.class, new Intent(app(), Ariel.class));
        // Foreground id, channel, text and tap intent all come from the saved details; the tap
        // intent exists because android.app.Activity resolves.
        assertEquals(42, shadowOf(ariel).getLastForegroundNotificationId());
        android.app.Notification notification = shadowOf(ariel).getLastForegroundNotification();
        assertEquals("zapr", notification.getChannelId());
        assertEquals("Listening", shadowOf(notification).getContentText());
        assertNotNull(notification.contentIntent);

        // Notification id 0 is refused: the foreground flag stays false and Ariel never calls
        // startForeground, so the last id reads 0.
        details.setNotificationId(0);
        zapr.enableSdkInForeground(details);
        drain();
        assertFalse(config("SHOULD_RUN_IN_FOREGROUND").getBoolean("SHOULD_RUN_IN_FOREGROUND"));
        assertEquals(0, shadowOf(run(Ariel.class, new Intent(app(), Ariel.class))).getLastForegroundNotificationId());

        details.setNotificationId(42);
        zapr.enableSdkInForeground(details);
        // Disabling right after enabling, within one drain, still leaves the flag false.
        zapr.disableSdkInForeground();
        drain();
        assertFalse(config("SHOULD_RUN_IN_FOREGROUND").getBoolean("SHOULD_RUN_IN_FOREGROUND"));
    }
}
