package com.zalteza.zapr.basesdk;

import android.app.Activity;

import com.zalteza.zapr.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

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
}
