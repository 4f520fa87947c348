package com.zalteza.zapr.basesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.zalteza.zapr.basesdk.adsettings.AdUnitsModel;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerModel;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void adRequestsTakeTheGlobalSettingsThenThoseOfTheirAdUnit() {
        BaseSettingsManagerModel settings = new BaseSettingsManagerModel();
        settings.adServerUrl = "http://global.example/ads";
        settings.connectionTimeoutInMs = 7000;
        settings.gzipForUpload = true;
        settings.extraHeaderMap.put("X-Global", "g");
        AdUnitsModel unit = new AdUnitsModel();
        unit.id = "unit-1";
        unit.adServerUrl = "ftp://not-a-network-url";
        unit.readTimeoutInMs = 9000;
        unit.gZipForUpload = false;
        unit.extraHeaders.put("X-Unit", "u");
        settings.adUnitsModelList.add(unit);

        GenericHttpRequest forUnit = Util.setCustomAdRequest(new GenericHttpRequest(), settings, "unit-1");
        assertEquals("http://global.example/ads", forUnit.requestBaseUrl);
        assertEquals(5000, forUnit.connectionTimeout);
        assertEquals(9000, forUnit.readTimeout);
        assertFalse(forUnit.isGzipUsedForPostUpload());
        assertEquals("u", forUnit.getRequestHeaders().get("X-Unit"));
        assertEquals("g", forUnit.getRequestHeaders().get("X-Global"));

        GenericHttpRequest other = Util.setCustomAdRequest(new GenericHttpRequest(), settings, "unit-2");
        assertEquals(7000, other.connectionTimeout);
        assertEquals(5000, other.readTimeout);
        assertTrue(other.isGzipUsedForPostUpload());
        assertNull(other.getRequestHeaders().get("X-Unit"));
    }

    @Test
    public void onlyAnActivityIsAskedAndOnlyForMissingPermissions() {
        ArrayList<String> wanted = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION));
        Util.requestPermissions(TestSupport.app(), wanted);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Util.requestPermissions(activity, wanted);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
