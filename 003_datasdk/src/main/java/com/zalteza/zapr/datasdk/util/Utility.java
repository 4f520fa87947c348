/*
 * Static helpers for the data SDK: permission and battery checks, lookups of the device ABI and
 * advertising ID, Wi-Fi connection and scan snapshots turned into WifiDetails, parsing of
 * audio-match JSON into result objects, reflective class lookup, broadcast dispatch and
 * URL-encoded map serialisation. No method keeps state between calls; the only field is the log
 * tag. Many helpers catch their own exceptions, log them and return null or a partly filled
 * object, so callers must check results rather than expect exceptions. createResponseJson writes
 * the result, mode and errorCode keys that getAudioMatchFailureResult reads back. serialiseMap and
 * deserialiseMap undo each other for non-empty maps of non-null strings.
 */
package com.zalteza.zapr.datasdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.model.AudioMatchFailureResult;
import com.zalteza.zapr.datasdk.model.AudioMatchSuccessResult;
import com.zalteza.zapr.datasdk.model.WifiDetails;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods, so callers use it without creating an instance.
 */
public class Utility {

    
    private static final String TAG = "Utility";

    public static boolean isPermissionAvailable(Context context, String permission) {
        // True only when the permission is granted to this process; permission is a
        // Manifest.permission string.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Fetches Google advertising ID
     *
     * @param context the context
     * @return the advertising id or null
     */
    public static AdvertisingIdClient.Info getAdvertisingID(Context context) {
        // Stays null if the Play services lookup throws. For example, getAdvertisingIdInfo refuses
        // to run on the main thread, and it fails when Play services is unavailable.
        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        return adInfo;
    }

    /**
     * Get supported ABIs on the device
     */
    public static String getSupportedAbiCsvString() {
        // Returns null when no ABI is known. Otherwise it returns the list's toString with the
        // brackets stripped, so [arm64-v8a, armeabi-v7a] becomes arm64-v8a, armeabi-v7a, with a
        // comma and space between entries.
        String abiString = null;
        try {
            List<String> supportedAbiList = getSupportedABIs();
            if (supportedAbiList != null && supportedAbiList.size() > 0) {
                abiString = supportedAbiList.toString();
                if (!TextUtils.isEmpty(abiString)) {
                    abiString = abiString.replace("[", "");
                    abiString = abiString.replace("]", "");
                }
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        return abiString;
    }


    private static List<String> getSupportedABIs() {
        try {
            List<String> supportedAbis = null;
            // Lollipop added Build.SUPPORTED_ABIS, ordered by preference. Older releases expose
            // only the single primary Build.CPU_ABI, so the list then holds at most one entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                    supportedAbis = Arrays.asList(Build.SUPPORTED_ABIS);
                }
            } else {
                if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                    supportedAbis = new ArrayList<>();
                    supportedAbis.add(Build.CPU_ABI);
                }
            }
            // Null when neither source gave a value, which the caller turns into a null CSV
            // string.
            return supportedAbis;
        } catch (Exception e) {
            Log.printStackTrace(e);
        }

        return null;
    }

    /**
     * Get fingerprint byte array from hashes int array
     */
    public static byte[] getFingerPrintByteArray(int[] sampleArray) throws IOException {
        // Each int is written as four big-endian bytes in array order, so {1, 256} yields 00 00 00
        // 01 00 00 01 00, and the output is always four times the input length. A null array
        // throws NullPointerException.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(baos);
        for (int lm : sampleArray) {
            writer.writeInt(lm);
        }
        writer.flush();
        writer.close();
        return baos.toByteArray();
    }


    // Checks that both the weak reference and its referent are not null
    public static boolean isWeakReferenceNotNull(WeakReference weakReference) {
        return weakReference != null && weakReference.get() != null;
    }

    public static String getDate(long milliSeconds, String dateFormat)
    {
        // Creating the formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across threads. Locale.US fixes digits and month names, while the time zone
        // is the device default.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }


    public static boolean isDeviceOnLowBatteryAndNotConnectedToPower(Context appContext) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast registers
        // nothing and only returns the last battery intent.
        Intent batteryChangedIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 when running on battery and a nonzero plug type when charging. If the
        // extra is missing, its -1 default makes the result false.
        int isOnBattery = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int batteryLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Check battery level and if charging or not
        if (batteryLevel <= 15 && isOnBattery == 0){
            return true;
        }

        return false;

    }

    public static String getDynamicFrequencyKey(int hour){
        // Builds one key per hour with no padding, so hour 7 gives dynamic_freq_7 and hour 17
        // gives dynamic_freq_17.
        return "dynamic_freq_"+hour;
    }

    /**
     * Migrates state left by an older SDK. It copies that SDK's opt-out into the config provider,
     * wipes its two preference files and fingerprint folder, then records
     * old_sdk_update_complete=true. The lint suppression covers the synchronous commit calls, and
     * a null context makes the method do nothing.
     */
    @SuppressLint("ApplySharedPref")
    public static void handleSdkUpdate(Context appContext, Log log, String tag)
    {
        if(appContext != null)
        {
            try {
                SharedPreferences oldSpAriel = appContext.getSharedPreferences("ZaprAriel", Context.MODE_PRIVATE);
                SharedPreferences oldSpProcess = appContext.getSharedPreferences("ZaprPreferences", Context.MODE_PRIVATE);
                // The opt-out is copied only for a previous install marked registered=true; a
                // missing key or false skips straight to the cleanup.
                if (oldSpProcess != null && oldSpProcess.contains("registered")) {
                    boolean startAfterBoot = oldSpProcess.getBoolean("registered", false);

                    if (startAfterBoot) {
                        // A missing opt-in key is read as opted in, so only an explicit false is
                        // carried over.
                        boolean isUserOptedIn = oldSpAriel.getBoolean("userHasOptedIn", true);
                        //handle copy of old sdk's optout flag in sdk race condition
                        if(!isUserOptedIn)
                        {
                            // This step has its own catch, so a provider failure is reported as a
                            // crash event while the old preferences are still cleared below.
                            try
                            {
                                Uri configUri = ConfigContentProvider
                                        .getContentUri(appContext);

                                if (configUri != null) {
                                    ContentValues value = new ContentValues();
                                    value.put("key", "is_user_opted_in");
                                    value.put("value", "false");
                                    value.put("data_type", "BOOLEAN");

                                    // The flag is stored as a string value plus a data_type tag,
                                    // the same row shape used for old_sdk_update_complete further
                                    // down.
                                    Uri insertUri = appContext.getContentResolver().insert(configUri, value);
                                    Log.v(
                                            tag,
                                            "SDK Update: Insert: Key: is_user_opted_in"
                                                    + " URI:+ " + insertUri);
                                } else {
                                    Log.e(tag, "Provider URI is null");
                                }
                            } catch (Exception | Error e) {
                               Log.e(tag, "Error copying optout flag from old sdk"+"");
                               Log.printStackTrace(e);
                               // Reports the failure as a crash event with action
                               // error_old_sdk_update_copy_flag; if getInstance returns null, only
                               // the log lines remain.
                               EventsManager eventsManager = EventsManager.getInstance(appContext.getApplicationContext());
                                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                                eventBuilder.setEvent("data").setAction("error_old_sdk_update_copy_flag");

                                if (eventsManager != null){
                                    eventsManager.logCrash(e, eventBuilder);
                                }
                            }
                        }
                    }
                }
                //clear old shared prefs
                if(oldSpAriel != null) {
                    // Clearing must come after the opt-out read above, because that read depends
                    // on these files. commit writes synchronously, so the wipe is on disk before
                    // the completion flag is inserted.
                    SharedPreferences.Editor editor = oldSpAriel.edit();
                    editor.clear();
                    editor.commit();
                }
                if(oldSpProcess != null) {
                    SharedPreferences.Editor editorProcess = oldSpProcess.edit();
                    editorProcess.clear();
                    editorProcess.commit();
                }

                //handle deleting old fingerprints
                try
                {
                    // getExternalFilesDir returns null when shared storage is unavailable, and
                    // then no folder is touched. This block has its own catch, so a delete failure
                    // still lets the completion flag be written.
                    File externalFilesDir = appContext.getExternalFilesDir(null);
                    if(externalFilesDir != null)
                    {
                        String path = externalFilesDir.getAbsolutePath() + "/Ariel/fingerprints";
                        File fPrintFolder = new File(path);
                        if (fPrintFolder.isDirectory()) {
                            // Files are removed before the folder because File.delete fails on a
                            // non-empty directory. A child that cannot be removed leaves the
                            // folder in place, which is logged as not deleted.
                            String[] children = fPrintFolder.list();
                            for (String child : children) {
                                File file = new File(fPrintFolder, child);
                                file.delete();
                                Log.v(tag,"Deleted old fingerprint file");
                            }
                            if(fPrintFolder.delete()){
                                if(log != null) {
                                    log.writeLogToFile(tag, "Deleted Old fingerprint files and directory");
                                }
                            }
                            else{
                                if(log != null) {
                                    log.writeLogToFile(tag, "Could not delete Old fingerprint directory");
                                }
                            }
                        }
                    }

                }
                catch (Exception e){
                    Log.e(tag,"Error deleting old fingerprint folder");
                    Log.printStackTrace(e);
                }

                //Write old sdk update complete to config content provider even if it fails
                ContentValues value = new ContentValues();
                // Only an exception from clearing the preferences or from this insert reaches the
                // outer handler; failures in the opt-out copy and the file deletion are caught
                // earlier.
                value.put("key", "old_sdk_update_complete");
                value.put("value", "true");
                value.put("data_type", "BOOLEAN");

                Uri insertUri = appContext.getContentResolver().insert(ConfigContentProvider
                        .getContentUri(appContext), value);
                Log.v(
                        tag,
                        "SDK Update: Insert: Key: old_sdk_update_complete"
                                + " URI:+ " + insertUri);

                if(log != null) {
                    log.writeLogToFile(tag, "Old SDK Update completed");
                }
            }
            catch (Exception e)
            {
                Log.e(tag, "Error copying optout flag from old sdk" + "");
                Log.printStackTrace(e);
                // The outer handler reports error_old_sdk_update, distinct from the copy-flag
                // action used by the inner step, so the two failures can be told apart.
                EventsManager eventsManager = EventsManager.getInstance(appContext.getApplicationContext());
                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                eventBuilder.setEvent("data").setAction("error_old_sdk_update");

                if (eventsManager != null){
                    eventsManager.logCrash(e, eventBuilder);
                }
            }
        }
    }

    public static WifiDetails getConnectedWiFiDetails(Context context) {
        WifiDetails connectedWiFiDetails = null;

        try {
            // The application context's WifiManager is used, so the service never holds a
            // reference to an Activity context passed in.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Returns null unless ACCESS_WIFI_STATE is held by this process or its caller.
            if (wifiManager != null && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // A null or empty BSSID is treated as not connected, and the result stays null.
                if(connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getBSSID())) {
                    connectedWiFiDetails = new WifiDetails();
                    // The platform wraps UTF-8 SSIDs in double quotes, so a reported "MyWifi" is
                    // stored as MyWifi.
                    connectedWiFiDetails.ssid = connectionInfo.getSSID().replaceAll("\"", ""); // remove quotes from SSID string
                    connectedWiFiDetails.bssid = connectionInfo.getBSSID();
                    connectedWiFiDetails.signal = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 101);   // Assume the highest level is 100 and recalculate the signal so as to give it a range of 0-100
                    // The timestamp is the time of this read, not when the connection was made.
                    connectedWiFiDetails.timestamp = System.currentTimeMillis();

                    Log.i(TAG, "Connected WiFi Info: " + connectedWiFiDetails.toString());
                }
                else
                    Log.d(TAG, "WiFi Not connected");
            } else
                Log.w(TAG, "Could not get connected WiFi Info due to missing permissions or WiFi Manager instance is null");
        } catch (Exception e) {
            Log.e(TAG, "Error while getting connected WiFi Info");
            Log.printStackTrace(e);
        }

        return connectedWiFiDetails;
    }

    public static List<WifiDetails> getWiFiScanResults(Context context) {
        List<WifiDetails> wifiScanResults = null;

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)) {
                // getScanResults returns the last completed scan; this method does not start a new
                // one, so entries can be stale.
                List<ScanResult> scanResults = wifiManager.getScanResults();

                WifiDetails wifiResult = null;

                if (scanResults != null && scanResults.size() > 0) {
                    // The list is created only when the platform returned results, so callers get
                    // null for none, but may get an empty list if every entry lacked a BSSID.
                    wifiScanResults = new ArrayList<WifiDetails>();

                    for (ScanResult result : scanResults) {
                        if (result != null && result.BSSID != null) { // Don't care about a wifi result which doesn't have a MAC address
                            wifiResult = new WifiDetails();

                            wifiResult.bssid = result.BSSID;
                            wifiResult.ssid = result.SSID.replaceAll("\"", ""); // remove quotes from SSID string
                            wifiResult.signal = WifiManager.calculateSignalLevel(result.level, 101);   // Assume the highest level is 100 and recalculate the signal so as to give it a range of 0-100
                            // Convert the scan time (microseconds since boot) to wall-clock milliseconds
                            if (Build.VERSION.SDK_INT >= 17) {
                                // For example, with elapsedRealtime at 100000 ms and a scan
                                // timestamp of 95000000 µs, the scan is 100000 - 95000 = 5000 ms
                                // old, so the result is now minus 5000 ms. Below API 17 the
                                // timestamp is left unset here.
                                wifiResult.timestamp = System.currentTimeMillis()
                                        - ((SystemClock.elapsedRealtime() - (result.timestamp / 1000)));
                            }

                            wifiScanResults.add(wifiResult);

                            Log.v(TAG, "WiFi Scan Result :: " + wifiResult.toString());
                        }
                    }
                } else
                    Log.d(TAG, "WiFi scan results are empty");
            } else
                Log.w(TAG, "Could not get WiFi scan results due to missing permissions or WiFi Manager instance is null");

        } catch (Exception e) {
            Log.e(TAG, "Error while getting WiFi scan results");
            Log.printStackTrace(e);
        }

        // Null on missing permission, an empty scan or an exception; otherwise one entry per scan
        // result that has a BSSID.
        return wifiScanResults;
    }



    /**
     * Returns Parsed object for AudioMatchSuccessResult
     */
    public static AudioMatchSuccessResult getAudioMatchSuccessResult(String audioMatchSuccessResultJson, Context context){

        // The object exists before parsing, so a parse failure returns it partly filled, with only
        // the fields set before the exception.
        AudioMatchSuccessResult audioMatchSuccessResult = new AudioMatchSuccessResult();
        try {
            JSONObject responseJsonObject = new JSONObject(audioMatchSuccessResultJson);
            //Get mode from responseJSONObject
            String mode = responseJsonObject.optString("mode", "passive");
            // The comparison is exact and case-sensitive: anything other than active, including a
            // missing key, becomes PASSIVE.
            if(mode.equals("active")) {
                audioMatchSuccessResult.mode = AudioMatchSuccessResult.Mode.ACTIVE;
            }else{
                audioMatchSuccessResult.mode = AudioMatchSuccessResult.Mode.PASSIVE;
            }

            audioMatchSuccessResult.hasMatched = true;
            // optString turns either a JSON string or a nested object into JSON text, so both
            // forms parse here. A missing key gives an empty string, whose parse throws and leaves
            // only mode and hasMatched set.
            String matchedSongDetailsJsonString = responseJsonObject.optString("result", "");
            JSONObject matchedSongDetailsJson = new JSONObject(matchedSongDetailsJsonString);
            if (matchedSongDetailsJson != null){
                audioMatchSuccessResult.songName = matchedSongDetailsJson.optString("song_title", "");
                audioMatchSuccessResult.album = matchedSongDetailsJson.optString("album", "");

                audioMatchSuccessResult.percentMatch = matchedSongDetailsJson.optDouble("pct_of_hashes_matched", 0);
                JSONArray artistArray = matchedSongDetailsJson
                        .optJSONArray("artists");
                String artists = "";
                if (artistArray != null) {
                    // Artists are joined with a comma and space and no trailing separator, so
                    // ["A", "B", "C"] gives A, B, C; a missing array gives an empty string.
                    for (int i = 0; i < artistArray.length(); i++) {
                        if (i != artistArray.length() - 1) {
                            artists = artists + artistArray.getString(i) + ", ";
                        } else {
                            artists = artists + artistArray.getString(i);
                        }
                    }
                }
                audioMatchSuccessResult.artist = artists;
                audioMatchSuccessResult.albumArtUrl = matchedSongDetailsJson.optString("album_art_url","");
                audioMatchSuccessResult.releaseYear = matchedSongDetailsJson.optString("release_year","");
                // A missing timestamp falls back to the parse time. time_taken_to_match and
                // audio_id default to 0 and an empty string, and cluster and chunk ids default to
                // -1.
                long timestamp = matchedSongDetailsJson.optLong("timestamp", System.currentTimeMillis());
                audioMatchSuccessResult.timestamp = timestamp;
                audioMatchSuccessResult.timeTakenToMatch = matchedSongDetailsJson.optLong("time_taken_to_match");
                audioMatchSuccessResult.audioId = matchedSongDetailsJson.optString("audio_id");
                audioMatchSuccessResult.clusterId = matchedSongDetailsJson.optInt("cluster_id",-1);
                audioMatchSuccessResult.chunkId = matchedSongDetailsJson.optLong("chunk_id",-1);
                audioMatchSuccessResult.clusterType = matchedSongDetailsJson.optString("cluster_type", "Unknown");
            }
            else{
                audioMatchSuccessResult.songName = "";
                audioMatchSuccessResult.album = "";
                audioMatchSuccessResult.albumArtUrl = "";
                audioMatchSuccessResult.artist = "";
                audioMatchSuccessResult.releaseYear = "";
                audioMatchSuccessResult.timestamp = System.currentTimeMillis();

                audioMatchSuccessResult.percentMatch = 0.0;
                audioMatchSuccessResult.audioId = matchedSongDetailsJson.optString("audio_id");
                audioMatchSuccessResult.clusterId = matchedSongDetailsJson.optInt("cluster_id",-1);
                audioMatchSuccessResult.chunkId = matchedSongDetailsJson.optLong("chunk_id",-1);
                audioMatchSuccessResult.clusterType = matchedSongDetailsJson.optString("cluster_type", "Unknown");

            }
        } catch (Exception ex) {
            Log.e(TAG, "Error while parsing json response for failure in audio match");
            Log.printStackTrace(ex);
        }

        return audioMatchSuccessResult;
    }

    /**
     * Returns Parsed object for AudioMatchFailureResult
     */
    public static AudioMatchFailureResult getAudioMatchFailureResult(String audioMatchFailureResultJson, Context context){

        // Stays null when parsing throws, for example on null or malformed input, so unlike the
        // success parser this can return null.
        AudioMatchFailureResult audioMatchFailureResult = null;
        try
        {
            JSONObject responseJsonObject = new JSONObject(audioMatchFailureResultJson);
            if (responseJsonObject != null){

                audioMatchFailureResult = new AudioMatchFailureResult();
                audioMatchFailureResult.hasMatched = false;
                // For a failure, result carries the message text. The defaults are No match found,
                // error code 1001 and a match percentage of 0.
                audioMatchFailureResult.errorMessage = responseJsonObject.optString("result","No match found");
                audioMatchFailureResult.errorCode = responseJsonObject.optInt("errorCode", 1001);
                audioMatchFailureResult.percentMatch = responseJsonObject.optDouble("pct_of_hashes_matched", 0);
                audioMatchFailureResult.audioId = responseJsonObject.optString("audio_id");
                audioMatchFailureResult.timeTakenToMatch = responseJsonObject.optLong("time_taken_to_match");
                // Same mode rule as the success parser: only the exact string active gives ACTIVE.
                String mode = responseJsonObject.optString("mode", "passive");
                if (mode.equals("active")) {
                    audioMatchFailureResult.mode = AudioMatchFailureResult.Mode.ACTIVE;
                } else {
                    audioMatchFailureResult.mode = AudioMatchFailureResult.Mode.PASSIVE;
                }
            }
            else
            {
                audioMatchFailureResult.errorMessage = "No match found";
                audioMatchFailureResult.errorCode = 1001;
                audioMatchFailureResult.percentMatch = 0.0;
                audioMatchFailureResult.audioId = "Unknown";
                audioMatchFailureResult.timeTakenToMatch = 0L;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error while parsing json response for failure in audio match");
            Log.printStackTrace(ex);
        }

        return audioMatchFailureResult;
    }


    public static Class getBroadcastReceiverClass(String className) {
        Class PotentialBroadcastReceiver;

        try {
            // Loading by name runs the class's static initialiser. newInstance needs an accessible
            // no-argument constructor; otherwise IllegalAccessException or InstantiationException
            // leads to a null return.
            PotentialBroadcastReceiver = Class.forName(className);
            Object customBroadcastReceiver = PotentialBroadcastReceiver.newInstance();

            try {
                // The cast is the type test: a class that is not a BroadcastReceiver throws
                // ClassCastException, which is caught here to return null. The created instance is
                // discarded, and only the Class is returned.
                BroadcastReceiver BR = (BroadcastReceiver) customBroadcastReceiver;
                if (BR == null)
                    return null;
            } catch (Exception ex) {
                Log.printStackTrace(ex);
                return null;
            }

            return PotentialBroadcastReceiver;

        } catch (ClassNotFoundException e) {
            Log.printStackTrace(e);
            return null;
        } catch (IllegalAccessException e) {
            Log.printStackTrace(e);
            return null;
        } catch (InstantiationException e) {
            Log.printStackTrace(e);
            return null;
        } catch (Exception | Error ex) {
            Log.printStackTrace(ex);
            return null;
        }

    }

    public static Class getActivityClass(String className) {
        Class PotentialActivity;

        try {
            // Same check as getBroadcastReceiverClass but for Activity subclasses; an unknown
            // class name here returns null without printing a stack trace.
            PotentialActivity = Class.forName(className);
            Object customActivity = PotentialActivity.newInstance();

            try {
                Activity activity = (Activity) customActivity;
                if (activity == null)
                    return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return PotentialActivity;

        } catch (ClassNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return null;
        }

    }

    public static void sendImplicitBroadcast(Context context, Intent i) {
        if(context != null && i != null) {
            try {
                // Below API 26 the intent is sent unchanged, once. From API 26 on, implicit
                // broadcasts no longer reach most manifest-declared receivers, so each matching
                // receiver gets its own copy.
                if (Build.VERSION.SDK_INT < 26) { //Explicit broadcasts for Android O onwards
                    Log.i(TAG, "Sending implicit broadcast. " + i.getAction());
                    context.sendBroadcast(i);
                    return;
                }
                PackageManager pm = context.getPackageManager();
                // queryBroadcastReceivers lists manifest-declared receivers that match the intent.
                // Receivers registered only at runtime are not listed and get nothing on API 26
                // and above, and when nothing matches, nothing is sent.
                List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);
                for (ResolveInfo resolveInfo : matches) {
                    // The copy keeps action, data and extras while setComponent targets one
                    // package and class, so two matching apps receive two separate broadcasts.
                    Intent explicit = new Intent(i);
                    ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name);
                    if (cn != null) {
                        explicit.setComponent(cn);
                        Log.i(TAG, "Sending broadcast for component: " + cn.flattenToShortString());
                        context.sendBroadcast(explicit);
                    }
                }
            } catch (Exception | Error ex) {
                Log.e(TAG, "Error while sending implicit broadcast");
                Log.printStackTrace(ex);
            }
        }
    }
    
    public static String createResponseJson(boolean isMatch, String mode ,String message, int errorCode, Context appContext, Log mLog) {

        String encryptedString = null;

        try {
            // For example, (false, active, No match found, 1001) gives isMatch false, result No
            // match found, mode active and errorCode 1001; fed to getAudioMatchFailureResult,
            // these become the message, mode and code.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isMatch", isMatch);
            jsonObject.put("result", message);
            jsonObject.put("mode", mode);
            jsonObject.put("errorCode", errorCode);

            return  jsonObject.toString();

        } catch (Exception ex)
        {
            // On a JSON error, the failure is written to the file log when one is given, and null
            // is returned.
            if (mLog !=null)
                mLog.writeLogToFile(TAG, "Error in creating Response json" + ex.getMessage());
            return null;
        }
    }

    public static String serialiseMap(Map<String, String> map)
    {
        // Pairs are joined with & in the map's key iteration order, and URL encoding keeps a
        // literal & or = from breaking the format. Key a with value b c gives a=b+c, and a null
        // key or value is written as empty, so key k with a null value gives k=.
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet())
        {
            if (stringBuilder.length() > 0)
            {
                stringBuilder.append("&");
            }
            String value = map.get(key);
            try
            {
                stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
                stringBuilder.append("=");
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            }
            catch (UnsupportedEncodingException e)
            {
                // Java requires UTF-8 support, so this only turns the checked exception into an
                // unchecked one.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return stringBuilder.toString();
    }

    public static Map<String, String> deserialiseMap(String input)
    {
        Map<String, String> map = new HashMap<>();

        // Splitting on & and then = works because serialiseMap encodes both characters. A pair
        // without = maps its key to an empty string, a repeated key keeps its last value, and
        // empty input yields one entry with an empty key and value; null input throws
        // NullPointerException.
        String[] nameValuePairs = input.split("&");
        for (String nameValuePair : nameValuePairs)
        {
            String[] nameValue = nameValuePair.split("=");
            try
            {
                // URLDecoder turns + back into a space, so a=b+c decodes to key a with value b c,
                // reversing serialiseMap.
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
                        nameValue[1], "UTF-8") : "");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return map;
    }
}
