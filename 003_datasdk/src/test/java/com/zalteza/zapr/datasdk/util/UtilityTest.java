/*
 * Robolectric tests of three static Utility helpers: parsing audio match JSON into success and
 * failure results, reading the connected Wi-Fi only when ACCESS_WIFI_STATE is granted, and turning
 * an implicit broadcast into explicit copies for each resolved receiver. Each test first sets
 * shadow state on app(), so the helpers read the framework through Robolectric shadows.
 */
package com.zalteza.zapr.datasdk.util;

import static com.zalteza.zapr.basesdk.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalteza.zapr.datasdk.model.AudioMatchFailureResult;
import com.zalteza.zapr.datasdk.model.AudioMatchSuccessResult;
import com.zalteza.zapr.datasdk.model.WifiDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void audioMatchResultsAreParsed() {
        // The result field is itself a JSON string inside the outer JSON, hence the double
        // escaping; the test expects Utility to parse both levels.
        AudioMatchSuccessResult success = Utility.getAudioMatchSuccessResult("{\"mode\":\"active\",\"result\":"
                + "\"{\\\"song_title\\\":\\\"Song\\\",\\\"artists\\\":[\\\"A\\\",\\\"B\\\"],\\\"cluster_id\\\":3}\"}", app());
        assertEquals(AudioMatchSuccessResult.Mode.ACTIVE, success.mode);
        assertTrue(success.hasMatched);
        assertEquals("Song", success.songName);
        // The artists array ["A","B"] is expected to come back joined with ", " into a single
        // string.
        assertEquals("A, B", success.artist);
        assertEquals(3, success.clusterId);
        // The input has no cluster type, so "Unknown" is the value Utility is expected to fill in.
        assertEquals("Unknown", success.clusterType);

        // The failure JSON has no mode and no code, so PASSIVE and 1001 are expected as values
        // Utility supplies; the result text becomes the error message.
        AudioMatchFailureResult failure = Utility.getAudioMatchFailureResult("{\"result\":\"Too noisy\"}", app());
        assertEquals(AudioMatchFailureResult.Mode.PASSIVE, failure.mode);
        assertFalse(failure.hasMatched);
        assertEquals(1001, failure.errorCode);
        assertEquals("Too noisy", failure.errorMessage);
        // Input that is not JSON must give null rather than throw.
        assertNull(Utility.getAudioMatchFailureResult("not json", app()));
    }

    @Test
    public void theConnectedWifiIsReadOnlyWithPermission() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID carries surrounding quotes, as Android reports it; the assertion below expects
        // them stripped to Home.
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        // With the permission denied the helper must return null even though connection info is
        // set.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertNull(Utility.getConnectedWiFiDetails(app()));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiDetails details = Utility.getConnectedWiFiDetails(app());
        assertEquals("Home", details.ssid);
        assertEquals("aa:bb:cc:dd:ee:ff", details.bssid);
        // An RSSI of -50 is expected to be scaled into the range 1 to 100; the exact value depends
        // on Utility's conversion.
        assertTrue(details.signal > 0 && details.signal <= 100);
    }

    @Test
    public void anImplicitBroadcastGoesToEachReceiverAsAnExplicitCopy() {
        android.content.Intent matched = new android.content.Intent("z.test.AUDIO_MATCH");
        android.content.pm.ResolveInfo receiver = new android.content.pm.ResolveInfo();
        receiver.activityInfo = new android.content.pm.ActivityInfo();
        receiver.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        receiver.activityInfo.applicationInfo.packageName = "com.listener.app";
        receiver.activityInfo.packageName = "com.listener.app";
        receiver.activityInfo.name = "com.listener.app.MatchReceiver";
        // Registers one receiver for the action, so the package manager resolves the implicit
        // intent to it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(matched, receiver);

        Utility.sendImplicitBroadcast(app(), matched);
        java.util.List<android.content.Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        // The one broadcast sent targets the resolved receiver's component, printed in the short
        // package-relative form.
        assertEquals("com.listener.app/.MatchReceiver", sent.get(0).getComponent().flattenToShortString());
        // The caller's intent keeps no component, so Utility must send copies rather than change
        // the original.
        assertNull(matched.getComponent());
    }
}
