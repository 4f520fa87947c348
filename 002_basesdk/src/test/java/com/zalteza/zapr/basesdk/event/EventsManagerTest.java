/*
 * Exercises EventsManager end to end against the StandInServer inherited from StandInTest. Events
 * and crashes are logged, kept in the zapr_ad_debug table, uploaded as JSON batches to the URLs in
 * the saved settings and removed once sent. Each test saves its own debugEvents and crashEvents
 * settings and logs through the singleton. It then waits for the server to record uploads and for
 * the rows of a type to disappear. Fatal crashes, failed uploads, the periodic alarm and trimming
 * to a maximum row count are covered too.
 */
package com.zalteza.zapr.basesdk.event;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static com.zalteza.zapr.basesdk.TestSupport.saveSettings;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalteza.zapr.basesdk.StandInTest;
import com.zalteza.zapr.basesdk.TestSupport;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.DatabaseManager;
import com.zalteza.zapr.basesdk.event.eventutils.EventsUncaughtExceptionHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest extends StandInTest {

    /**
     * Reads the rows EventsManager stores; the counts below rely on it opening the same database.
     */
    private final DatabaseManager db = new DatabaseManager(app());

    @Before
    public void useTheStandInsEventUrls() {
        // Default for every test: debug events on, in gzipped batches of 2; crash events on, in
        // batches of 5; both pointed at the StandInServer.
        useEventSettings("\"status\":true,\"url\":\"{base}/events/debug\",\"batchSize\":2,\"gzipForUpload\":true",
                "\"status\":true,\"url\":\"{base}/events/crash\",\"batchSize\":5");
    }

    private void useEventSettings(String debugEvents, String crashEvents) {
        // {base} in the URLs becomes the StandInServer's base URL; for example
        // "{base}/events/crash" turns into baseUrl() + "/events/crash".
        saveSettings(("{\"debugEvents\":{" + debugEvents + "},\"crashEvents\":{" + crashEvents + "}}")
                .replace("{base}", standIn.baseUrl()));
    }

    private static Event debugEvent(String action, long timestamp) {
        return new Event.EventBuilder().setEvent("ads").setAction(action).setTimestamp(timestamp).buildEventForDebug();
    }

    private JSONObject awaitUpload(String path, int count) throws Exception {
        // Waits until the path has count requests, then parses the body of the count-th, the last
        // of them.
        awaitRequests(path, count);
        return new JSONObject(standIn.requests(path).get(count - 1).body);
    }

    private void awaitNoRowsOfType(final String type) throws Exception {
        waitFor("no " + type + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // Counts rows of the given event_type directly, so the wait ends only after the
                // uploaded rows were deleted.
                return android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "zapr_ad_debug",
                        "event_type = ?", new String[]{type}) == 0;
            }
        });
    }

    @Test
    public void debugEventsAreUploadedInGzipBatchesAndTheRowsRemoved() throws Exception {
        EventsManager eventsManager = EventsManager.getInstance(app());
        eventsManager.logEvent(debugEvent("ad_requested", 1000));
        // With a batch size of 2, one stored event is not yet uploaded.
        assertEquals(1, db.getCountOfRecords("debug"));
        assertTrue(standIn.requests("/events/").isEmpty());

        // The second event fills the batch and starts an upload.
        eventsManager.logEvent(debugEvent("ad_shown", 2000));
        JSONObject body = awaitUpload("/events/debug", 1);

        assertEquals("gzip", standIn.requests("/events/debug").get(0).header("Content-Encoding"));
        assertEquals("com.zalteza.zapr.basesdk", body.getJSONObject("common").getString("bundle"));
        assertEquals(2, body.getJSONArray("events").length());
        // The newest event, timestamp 2000, comes first in the batch.
        assertEquals("ad_shown", body.getJSONArray("events").getJSONObject(0).getString("action"));
        awaitNoRowsOfType("debug");
    }

    @Test
    public void eventsAreStoredOnlyWhenTheSettingsEnableThem() throws Exception {
        // Debug events have status false and crash events have no status at all; neither kind is
        // stored, so a missing status counts as off.
        useEventSettings("\"status\":false,\"url\":\"{base}/events/debug\"", "\"url\":\"{base}/events/crash\"");
        EventsManager eventsManager = EventsManager.getInstance(app());
        eventsManager.logEvent(debugEvent("ad_requested", 1000));
        eventsManager.logCrash(new IllegalStateException(), new Event.EventBuilder());
        assertEquals(0, db.getCountOfRecords("debug"));
        assertEquals(0, db.getCountOfRecords("crash"));
    }

    @Test
    public void theAlarmFiresTheReceiverWhichUploadsWhatIsPending() throws Exception {
        // Crash batches are 5 long here, so one crash is only stored; the alarm below is what
        // sends it.
        EventsManager.getInstance(app()).logCrash(new IllegalStateException("bad state"),
                new Event.EventBuilder().setEvent("ads").setAction("ad_caching"));
        assertTrue(standIn.requests("/events/").isEmpty());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The logged crash must have scheduled a repeating alarm every fifteen minutes; firing it
        // runs the receiver without waiting.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm().interval);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        JSONObject event = awaitUpload("/events/crash", 1).getJSONArray("events").getJSONObject(0);
        // logCrash records a nonfatal severity, the exception's toString as msg and a stack trace
        // in data, which names this test class because the exception was made here.
        assertEquals("nonfatal", event.getString("severity"));
        assertEquals("java.lang.IllegalStateException: bad state", event.getString("msg"));
        assertTrue(event.getString("data").contains("EventsManagerTest"));
        awaitNoRowsOfType("crash");
    }

    @Test
    public void anUncaughtExceptionIsRecordedAsFatalHandedOnAndUploadedOnce() throws Exception {
        useEventSettings("\"status\":false", "\"status\":true,\"url\":\"{base}/events/crash\",\"batchSize\":1");
        final Throwable[] handedOn = new Throwable[1];
        // Captures whatever the SDK's handler passes on, so the assertSame below can check it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn[0] = ex;
            }
        });
        // Clearing the static singleton makes getInstance build a new handler now, after the
        // capturing default handler above is in place.
        TestSupport.setStatic(EventsUncaughtExceptionHandler.class, "eventsUncaughtExceptionHandler", null);
        RuntimeException crash = new RuntimeException("boom");

        EventsUncaughtExceptionHandler.getInstance(app()).uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        JSONObject event = awaitUpload("/events/crash", 1).getJSONArray("events").getJSONObject(0);
        assertEquals("fatal", event.getString("severity"));
        awaitNoRowsOfType("crash");

        // The next start finds the crash stored and sent, so it logs it no more.
        EventsManager.getInstance(app()).checkForUnhandledCrashes();
        // A short pause leaves time for any second upload; the count must stay at 1.
        Thread.sleep(300);
        assertEquals(1, standIn.requests("/events/crash").size());
    }

    @Test
    public void aCrashLeftByADeadProcessIsLoggedOnce() throws Exception {
        useEventSettings("\"status\":false", "\"status\":true,\"url\":\"{base}/events/crash\",\"batchSize\":1");
        SharedPreferences prefs = app().getSharedPreferences("ZAPR_DEBUG_SHARED_PREF", 0);
        // These two preferences mark a fatal crash recorded by a process that ended before
        // reporting it.
        prefs.edit().putBoolean("isFatal", true).putString("exceptions", "java.lang.OutOfMemoryError").commit();

        EventsManager.getInstance(app()).checkForUnhandledCrashes();
        // Called twice; the crash must still be uploaded only once.
        EventsManager.getInstance(app()).checkForUnhandledCrashes();

        JSONObject event = awaitUpload("/events/crash", 1).getJSONArray("events").getJSONObject(0);
        assertEquals("fatal", event.getString("severity"));
        assertEquals("java.lang.OutOfMemoryError", event.getString("msg"));
        assertFalse(prefs.contains("isFatal"));
        Thread.sleep(300);
        assertEquals(1, standIn.requests("/events/crash").size());
    }

    @Test
    public void aFailedUploadMarksTheRowsFailedAndTheNextSendsThemAgain() throws Exception {
        // /missing is not served by the StandInServer, so the upload fails and both rows end up
        // marked failed.
        useEventSettings("\"status\":true,\"url\":\"{base}/missing\",\"batchSize\":2", "\"status\":false");
        EventsManager eventsManager = EventsManager.getInstance(app());
        eventsManager.logEvent(debugEvent("a", 1000));
        eventsManager.logEvent(debugEvent("b", 2000));
        waitFor("rows marked failed", new Callable<Boolean>() {
            public Boolean call() {
                // getUploadedFailedRecords(0) must return both rows once the failed upload has
                // marked them.
                return db.getUploadedFailedRecords(0).size() == 2;
            }
        });

        // A new manager with a working URL must send the failed rows again when asked to upload
        // debug events.
        TestSupport.resetSingletons();
        useEventSettings("\"status\":true,\"url\":\"{base}/events/debug\",\"batchSize\":2", "\"status\":false");
        EventsManager.getInstance(app()).manageEventDataUpload("debug", false);
        assertEquals(2, awaitUpload("/events/debug", 1).getJSONArray("events").length());
        awaitNoRowsOfType("debug");
    }

    @Test
    public void storedEventsAreTrimmedToTheMaximumNewestFirst() throws Exception {
        // maxDebugRecords is 3 and the batch size 10, so five events are logged, none is uploaded,
        // and storage is trimmed to three.
        useEventSettings("\"status\":true,\"url\":\"{base}/events/debug\",\"batchSize\":10,\"maxDebugRecords\":3",
                "\"status\":false");
        EventsManager eventsManager = EventsManager.getInstance(app());
        // Cleared so that only leaks from the logging below are reported.
        ShadowCloseGuard.reset();
        for (int i = 1; i <= 5; i++) {
            eventsManager.logEvent(debugEvent("e" + i, i * 1000L));
        }
        assertEquals(3, db.getCountOfRecords("debug"));
        // Rows come newest first, so five events with timestamps 1000 to 5000 trimmed to three
        // leave 5000, 4000 and 3000; the oldest two were dropped.
        assertEquals(3000, db.getNonUploadedRecords(0, "debug").get(2).getTimestamp());
        // Trimming, with fewer rows than the maximum as well, leaves no cursor open.
        System.gc();
        // Collecting and finalizing is what makes a cursor that was never closed show up as a
        // ShadowCloseGuard error.
        System.runFinalization();
        for (Throwable leak : ShadowCloseGuard.getErrors()) {
            assertFalse(leak.getMessage(), leak.getMessage().contains("Cursor"));
        }
    }
}
