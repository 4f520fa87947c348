/*
 * Base class for server-backed tests: before each test it resets the SDK singletons, starts a
 * StandInServer built with 0, caches an advertising id and builds a resumed Activity; after each
 * test it stops the server.
 */
package com.zalteza.zapr.basesdk;

import android.app.Activity;

import com.zalteza.zapr.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * An app's Activity and the stand-in server, with the SDK's singletons dropped and an advertising
 * id cached as the SDK caches it.
 */
public abstract class StandInTest {

    protected StandInServer standIn;
    protected Activity activity;

    @Before
    public void startStandIn() throws Exception {
        TestSupport.resetSingletons();
        standIn = new StandInServer(0).start();
        TestSupport.cacheAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /**
     * Waits until the stand-in has received at least the count of requests to paths starting with
     * the prefix.
     */
    protected void awaitRequests(final String path, final int count) throws Exception {
        // Polls through TestSupport.waitFor, which idles the main looper between checks so
        // requests sent from queued work can arrive, failing after its timeout.
        TestSupport.waitFor(count + " requests to " + path, new Callable<Boolean>() {
            public Boolean call() {
                return standIn.requests(path).size() >= count;
            }
        });
    }
}
