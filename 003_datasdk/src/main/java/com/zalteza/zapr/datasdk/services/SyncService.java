/*
 * Runs one device registration per start on RequestPoolExecutor, then stops that start. sync()
 * reads the sync URL and custom-parameter settings. It builds a JSON body of device, app, network,
 * locale, permission and cached-location facts from deviceJson(), appends the custom parameters
 * when they changed, and POSTs it with auth and country headers. Success stores the registered
 * flag, clears the changed flag, cancels the retry alarm and schedules Ariel. Failure or a JSON
 * error schedules a retry with the next attempt number. logEvent is shared with Ariel.
 */
package com.zalteza.zapr.datasdk.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants;
import com.zalteza.zapr.basesdk.model.LocationValue;
import com.zalteza.zapr.basesdk.net.DataHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;
import com.zalteza.zapr.datasdk.constants.Const;
import com.zalteza.zapr.datasdk.constants.Const.SyncServerParam;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.util.Utility;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device with the sync server, sending the custom parameters the app added since the
 * last sync. Success marks the device registered and starts Ariel after its delay; failure sets
 * the retry alarm.
 */
public class SyncService extends Service {

    private static final String TAG = SyncService.class.getSimpleName();
    private static final String ACTION_SYNC = "z.service.action.SYNC";
    private static final String EXTRA_ATTEMPT = "attempt";
    /**
     * Sent as SDK_VERSION_STRING and SDK_VERSION_INT; the two constants move together, 5.2.5 and
     * 525.
     */
    private static final String SDK_VERSION_NAME = "5.2.5";
    private static final int SDK_VERSION_CODE = 525;

    /**
     * @param attempt 0 for the first registration, then the retry count
     */
    public static void startSyncAction(Context context, int attempt) {
        // Each call queues a separate start; onStartCommand reads EXTRA_ATTEMPT back, defaulting
        // to 0.
        context.startService(new Intent(context, SyncService.class).setAction(ACTION_SYNC)
                .putExtra(EXTRA_ATTEMPT, attempt));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent counts as attempt 0.
        final int attempt = intent != null ? intent.getIntExtra(EXTRA_ATTEMPT, 0) : 0;
        final Context context = getApplicationContext();
        // Network calls are not allowed on the main thread, so the whole sync moves to the shared
        // request pool.
        RequestPoolExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sync(context, attempt);
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // overlapping syncs do not cut each other off.
                stopSelf(startId);
            }
        });
        // Not sticky, so a sync lost with the process is not replayed by Android.
        return START_NOT_STICKY;
    }

    private static void sync(Context context, int attempt) {
        Log log = new Log(context, Const.LogFileName.SYNC_LOG);
        Bundle config = ConfigContentProvider.getRecordsFromConfigContentProvider(context, context.getContentResolver(),
                new String[]{Const.ConfigDbKeys.SETTING_URL_SYNC, SyncServerParam.X_CUSTOM_PARAMETERS_MAP,
                        SyncServerParam.X_CUSTOM_PARAMETERS_MAP_UPDATED});
        // Custom parameters are sent only when the changed flag is set and the stored map is
        // non-empty; a null config means neither.
        boolean sendsCustomParams = config != null && config.getBoolean(SyncServerParam.X_CUSTOM_PARAMETERS_MAP_UPDATED)
                && !TextUtils.isEmpty(config.getString(SyncServerParam.X_CUSTOM_PARAMETERS_MAP));
        boolean registered = false;
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The cached advertising id and limit-ad-tracking flag are the fallback; a live
            // AdvertisingIdClient answer overrides both.
            String advertisingId = Util.getAdvtIdFromCache(context);
            boolean limitAdTracking = Util.getDoNotTrackStatus(context);
            AdvertisingIdClient.Info adInfo = Utility.getAdvertisingID(context);
            if (adInfo != null) {
                advertisingId = adInfo.getId();
                limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            }
            JSONObject body = deviceJson(context, deviceId, advertisingId, limitAdTracking);
            if (sendsCustomParams) {
                JSONArray customParams = new JSONArray();
                // Each map entry becomes one name/value object in the array; for example, a stored
                // tier=gold+plus is sent as name tier, value gold plus.
                for (Map.Entry<String, String> param
                        : Utility.deserialiseMap(config.getString(SyncServerParam.X_CUSTOM_PARAMETERS_MAP)).entrySet()) {
                    customParams.put(new JSONObject().put(SyncServerParam.CUSTOM_PARAM_NAME, param.getKey())
                            .put(SyncServerParam.CUSTOM_PARAM_VALUE, param.getValue()));
                }
                body.put(SyncServerParam.CUSTOM_PARAMS_JSON_ARRAY, customParams);
            }

            DataHttpRequest request = new DataHttpRequest();
            String url = config != null ? config.getString(Const.ConfigDbKeys.SETTING_URL_SYNC) : null;
            // A missing or empty configured URL falls back to Const.Urls.URL_SYNC_SERVER.
            request.requestBaseUrl = TextUtils.isEmpty(url) ? Const.Urls.URL_SYNC_SERVER : url;
            request.httpMethod = "POST";
            request.addRequestHeader("Content-Type", "application/json");
            // The auth headers take the current time, so each attempt carries a new timestamp.
            request.setAuthHeaders(context.getPackageName(), advertisingId, System.currentTimeMillis(), deviceId);
            request.setCountryCodeHeader(Util.getDeviceCountry(context));
            request.postData = body.toString();
            GenericHttpResponse response = new NetworkRequestWorker().executeHttpRequest(request);
            // Only isRequestSuccessful counts, and the failure log line reads response.error for
            // its details.
            registered = response.isRequestSuccessful;
            log.writeLogToFile(TAG, "Registration attempt " + attempt + (registered ? " succeeded"
                    : " failed: " + response.error.getErrorDetails()));
        } catch (JSONException e) {
            Log.e(TAG, Const.Errors.SYNC_SERV_JSON_ERROR);
            Log.printStackTrace(e);
        }

        // Success and failure are handled outside the try, so a JSONException leaves registered
        // false and takes the retry branch.
        if (registered) {
            putConfig(context, Const.ConfigDbKeys.IS_DEVICE_REGISTERED, "true");
            // The changed flag is cleared only when this sync sent the parameters; a sync without
            // them leaves the flag set for Ariel's next start.
            if (sendsCustomParams) {
                putConfig(context, SyncServerParam.X_CUSTOM_PARAMETERS_MAP_UPDATED, "false");
            }
            logEvent(context, EventConstants.Action.DATA_USER_REGISTRATION_SUCCESSFUL);
            AlarmsHandler.cancelSyncRetryAlarm(context, log);
            // The retry alarm is cancelled before Ariel is scheduled, so a pending retry cannot
            // register the device a second time.
            AlarmsHandler.delayedStartAriel(context);
        } else {
            logEvent(context, EventConstants.Action.DATA_USER_REGISTRATION_UNSUCCESSFUL);
            // The next attempt number goes into the alarm, so the first failure schedules attempt
            // 1.
            AlarmsHandler.setSyncRetryAlarm(context, attempt + 1);
        }
    }

    /**
     * @return the SyncServerParam fields this device can give
     */
    private static JSONObject deviceJson(Context context, String deviceId, String advertisingId,
                                         boolean limitAdTracking) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so a missing device id or advertising
        // id is left out of the body rather than sent as null.
        json.put(SyncServerParam.DEVICE_ID, deviceId);
        json.put(SyncServerParam.ADVT_ID, advertisingId);
        json.put(SyncServerParam.LMT, limitAdTracking);
        json.put(SyncServerParam.DEVICE_MAKE, Build.MANUFACTURER);
        json.put(SyncServerParam.DEVICE_MODEL, Build.MODEL);
        json.put(SyncServerParam.DEVICE_MAKE_AND_MODEL, Build.MANUFACTURER + " " + Build.MODEL);
        json.put(SyncServerParam.ANDROID_API_LEVEL_INT, Build.VERSION.SDK_INT);
        json.put(SyncServerParam.PACKAGE_NAME, context.getPackageName());
        // A failed package lookup is logged and drops only the two app-version fields.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put(SyncServerParam.APP_VERSION_NUMBER_INT, packageInfo.versionCode);
            json.put(SyncServerParam.APP_VERSION_NAME, packageInfo.versionName);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        json.put(SyncServerParam.SDK_VERSION_INT, SDK_VERSION_CODE);
        json.put(SyncServerParam.SDK_VERSION_STRING, SDK_VERSION_NAME);
        json.put(SyncServerParam.DEVICE_LANG, Locale.getDefault().getLanguage());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the operator and roaming fields are left out.
        if (telephony != null) {
            json.put(SyncServerParam.SIM_OPERATOR, telephony.getSimOperatorName());
            json.put(SyncServerParam.NETWORK_OPERATOR, telephony.getNetworkOperatorName());
            json.put(SyncServerParam.IS_NETWORK_ROAMING, telephony.isNetworkRoaming());
        }
        json.put(SyncServerParam.NETWORK_TYPE, Util.getDeviceInfo(context, Util.DEVICE_INFO_TYPE.CONNECTION_TYPE));
        json.put(SyncServerParam.COUNTRY_CODE, Util.getDeviceCountry(context));
        TimeZone timeZone = TimeZone.getDefault();
        // The raw offset is in minutes and ignores daylight saving: +05:30 is 19800000 ms / 60000
        // = 330.
        json.put(SyncServerParam.TIMEZONE, timeZone.getRawOffset() / 60000);
        json.put(SyncServerParam.TIMEZONE_ID, timeZone.getID());
        json.put(SyncServerParam.DEVICE_TIMESTAMP, System.currentTimeMillis());
        json.put(SyncServerParam.AUDIO_PERMISSION,
                Utility.isPermissionAvailable(context, Manifest.permission.RECORD_AUDIO));
        json.put(SyncServerParam.LOCATION_PERMISSION,
                Utility.isPermissionAvailable(context, Manifest.permission.ACCESS_COARSE_LOCATION));
        json.put(SyncServerParam.SUPPORTED_ABI, Utility.getSupportedAbiCsvString());
        // Location fields appear only when a cached location exists.
        LocationValue location = Util.getLocationFromCache(context);
        if (location != null) {
            json.put(SyncServerParam.LOCATION_LATITUDE, location.latitude);
            json.put(SyncServerParam.LOCATION_LONGITUDE, location.longitude);
            json.put(SyncServerParam.LOCATION_ACCURACY, location.accuracy);
            json.put(SyncServerParam.LOCATION_TIMESTAMP, location.timestamp);
        }
        return json;
    }

    private static void putConfig(Context context, String key, String booleanValue) {
        ContentValues value = new ContentValues();
        // Rows are written as strings with data_type BOOLEAN, and the provider returns them as
        // booleans, as ConfigContentProviderTest shows.
        value.put("key", key);
        value.put("value", booleanValue);
        value.put("data_type", "BOOLEAN");
        context.getContentResolver().insert(ConfigContentProvider.getContentUri(context), value);
    }

    /**
     * Package-private so that Ariel can log through it; it does nothing when
     * EventsManager.getInstance gives null.
     */
    static void logEvent(Context context, String action) {
        EventsManager eventsManager = EventsManager.getInstance(context);
        if (eventsManager != null) {
            eventsManager.logEvent(new Event.EventBuilder().setEvent(EventConstants.event.DATA).setAction(action)
                    .buildEventForDebug());
        }
    }
}
