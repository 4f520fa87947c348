/*
 * Tests Log's level filtering, the parsing of level names and the on-device properties file that
 * sets the level and turns on file logging.
 */
package com.zalteza.zapr.basesdk;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static com.zalteza.zapr.basesdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Singletons are dropped and captured log lines cleared so the counts per tag start at zero.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // shouldWriteToLogFile is a static flag the second test turns on, so it is reset to keep
        // later tests from writing files.
        Log.shouldWriteToLogFile = false;
    }

    private static int logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    @Test
    public void messagesPrintAtTheirLevelOrAMoreVerboseOne() {
        // At warn, info is filtered while warn and error print, giving 2 lines, each prefixed with
        // #ZAPR# and the tag.
        Log.setLogLevel(Log.LOG_LEVEL.warn);
        Log.i("T", "info");
        Log.w("T", "warn");
        Log.e("T", "error");
        assertEquals(2, logged("T"));
        assertEquals("#ZAPR#: T : warn", ShadowLog.getLogsForTag("T").get(0).msg);

        Log.setLogLevel(Log.LOG_LEVEL.error);
        Log.w("E", "warn");
        Log.e("E", "error");
        assertEquals(1, logged("E"));

        Log.setLogLevel(Log.LOG_LEVEL.none);
        Log.e("N", "error");
        assertEquals(0, logged("N"));
        // An unknown name maps to none, and names match regardless of case.
        assertEquals(Log.LOG_LEVEL.none, Log.getLogLevelValueForString("loud"));
        assertEquals(Log.LOG_LEVEL.debug, Log.getLogLevelValueForString("DEBUG"));
    }

    @Test
    public void theOnDevicePropertiesFileSetsTheLevelAndTheFileLog() throws Exception {
        // The file lives in the app's external files directory; besides log settings it may carry
        // other keys, such as a server URL, that getOnDeviceCustomProperties exposes.
        File properties = new File(app().getExternalFilesDir(null), "zapr.properties");
        try (FileWriter writer = new FileWriter(properties)) {
            writer.write("log_level=debug\nlog_to_file=true\nbanner_ad_server_url=http://127.0.0.1:1/ads\n");
        }
        assertEquals("http://127.0.0.1:1/ads", Log.getOnDeviceCustomProperties(app()).get("banner_ad_server_url"));
        assertEquals(Log.LOG_LEVEL.debug, Log.getLogLevelSetOnDevice(app()));

        // The test waits for the level and the file flag, driving the main looper, rather than
        // asserting right after the call.
        Log.checkAndSetOnDeviceLogLevel(app());
        waitFor("the level from the file", new Callable<Boolean>() {
            public Boolean call() {
                return Log.getLogLevel() == Log.LOG_LEVEL.debug && Log.shouldWriteToLogFile;
            }
        });

        // File writing needs mounted external storage; the file lands under Ariel/Logs, named
        // after the Log's second constructor argument.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Log(app(), "init").writeLogToFile("T", "hello file");
        File logFile = new File(app().getExternalFilesDir(null), "Ariel/Logs/init.log");
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), "UTF-8").contains(" : hello file"));
    }
}
