/*
 * Checks that Util.requestPermissions asks only through an Activity, and only for permissions not
 * yet granted. With fine location granted beforehand, the activity's last request must hold coarse
 * location alone.
 */
package com.zalteza.zapr.basesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void onlyAnActivityIsAskedAndOnlyForMissingPermissions() {
        ArrayList<String> wanted = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION));
        // An application context is not an Activity, so this call must return without asking; the
        // test only needs it not to throw.
        Util.requestPermissions(TestSupport.app(), wanted);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Util.requestPermissions(activity, wanted);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
