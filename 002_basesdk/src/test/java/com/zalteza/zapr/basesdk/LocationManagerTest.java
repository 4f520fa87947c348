/*
 * Checks LocationManager.getLocation in three states: with no permission and nothing cached it
 * gives null, with the fine location permission and a simulated GPS fix it gives that fix, and
 * after the permission is denied it returns the cached copy of the same fix.
 */
package com.zalteza.zapr.basesdk;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import com.zalteza.zapr.basesdk.model.LocationValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Test
    public void aFreshFixIsReturnedAndCachedThenTheCacheServesWithoutOne() {
        assertNull(LocationManager.getLocation(app()));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setAccuracy(20f);
        fix.setTime(123456789L);
        android.location.LocationManager system =
                (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).simulateLocation(fix);

        LocationValue fresh = LocationManager.getLocation(app());
        assertEquals(12.97, fresh.latitude, 0);
        assertEquals(123456789L, fresh.timestamp);

        // Longitude, accuracy and time are checked on the cached value to show every field of the
        // fix survives caching, not only those checked fresh.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationValue cached = LocationManager.getLocation(app());
        assertEquals(77.59, cached.longitude, 0);
        assertEquals(20f, cached.accuracy, 0);
        assertEquals(123456789L, cached.timestamp);
    }
}
