/*
 * Records debug and crash events in a local table and posts them in JSON batches to per-type URLs
 * from the ad settings. getInstance builds one instance on the application context; its
 * constructor resets rows left mid-upload and schedules a repeating inexact alarm. logEvent and
 * logCrash check the type's switch, then storeEvent serializes the event, inserts it, trims the
 * type to its cap and tries an upload that goes out only when a full batch waits.
 * manageEventDataUpload marks the batch uploading before the request, then the network callback
 * marks it uploaded and deletes it, or marks it failed.
 */
package com.zalteza.zapr.basesdk.event;

import static com.zalteza.zapr.basesdk.event.eventutils.EventConstants.EXCEPTIONS;
import static com.zalteza.zapr.basesdk.event.eventutils.EventConstants.IS_FATAL;
import static com.zalteza.zapr.basesdk.event.eventutils.EventConstants.SHARED_PREFERENCES_NAME;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManager;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerModel;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.datamodels.EventDataDBModel;
import com.zalteza.zapr.basesdk.event.eventutils.DatabaseManager;
import com.zalteza.zapr.basesdk.event.eventutils.EventAlarmReceiver;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants.ConstantKeys;
import com.zalteza.zapr.basesdk.model.LocationValue;
import com.zalteza.zapr.basesdk.net.DataHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores debug and crash events as the settings allow and uploads them in batches to the URLs the
 * settings give. A repeating alarm fires {@link EventAlarmReceiver}, which starts the uploads.
 */
public class EventsManager {

    private static final String TAG = EventsManager.class.getSimpleName();
    /**
     * Used both as the delay before the first alarm and as the repeat period; being inexact, the
     * system may shift each firing.
     */
    private static final long UPLOAD_ALARM_INTERVAL_IN_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * A single process-wide instance, created lazily under the class lock in getInstance;
     * TestSupport nulls it by reflection between tests.
     */
    private static EventsManager mEventsManager;
    private final Context mContext;
    private final DatabaseManager mDatabaseManager;

    private EventsManager(Context context) {
        mContext = context;
        mDatabaseManager = new DatabaseManager(context);
        // Rows a dead process left in UPLOADING are sent again.
        mDatabaseManager.markUnUploadedRecordsAsNew();
        // Each new instance schedules again, and the equal intent with request code 0 yields the
        // same PendingIntent, so the earlier alarm is replaced rather than doubled.
        scheduleUploadAlarm();
    }

    /**
     * Returns null when no instance exists and the context is null; otherwise only the first
     * context's application context is kept and later contexts are ignored.
     */
    public static synchronized EventsManager getInstance(Context context) {
        if (mEventsManager == null && context != null) {
            mEventsManager = new EventsManager(context.getApplicationContext());
        }
        return mEventsManager;
    }

    private void scheduleUploadAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, EventAlarmReceiver.class);
        intent.putExtra(EventAlarmReceiver.ACTION_ALARM, EventAlarmReceiver.ACTION_ALARM);
        // FLAG_IMMUTABLE meets the mutability flag newer Android releases require, and
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake the device, so a due alarm waits until it is awake; the
        // first firing is one interval from now.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + UPLOAD_ALARM_INTERVAL_IN_MS, UPLOAD_ALARM_INTERVAL_IN_MS,
                pendingIntent);
    }

    /**
     * Fetched on every call rather than kept, so each log or upload sees the settings current at
     * that moment.
     */
    private BaseSettingsManagerModel getSettings() {
        return BaseSettingsManager.getInstance(mContext).getAdsSettings();
    }

    /**
     * Stores a debug event when the settings enable debug events.
     */
    public void logEvent(Event event) {
        BaseSettingsManagerModel settings = getSettings();
        // Boolean.TRUE.equals makes a null switch, for settings that omit it, behave as false.
        if (Boolean.TRUE.equals(settings.debugEventsStatus)) {
            storeEvent(event, settings);
        }
    }

    /**
     * Stores a crash event, with the throwable's stack trace as its data, when the settings enable
     * crash events. A builder without severity makes a non-fatal crash.
     */
    public void logCrash(Throwable throwable, Event.EventBuilder eventBuilder) {
        BaseSettingsManagerModel settings = getSettings();
        if (!Boolean.TRUE.equals(settings.crashEventsStatus)) {
            return;
        }
        // With a null throwable, as from checkForUnhandledCrashes, the message and data already on
        // the builder are kept.
        if (throwable != null) {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            eventBuilder.setEventMsg(throwable.toString()).setEventData(stackTrace.toString());
        }
        // The event is built once to read its severity and rebuilt with NONFATAL when none was
        // set, so every stored crash carries a severity.
        Event event = eventBuilder.buildEventForCrash();
        if (TextUtils.isEmpty(event.getSeverity())) {
            event = eventBuilder.setSeverity(EventConstants.Severity.NONFATAL).buildEventForCrash();
        }
        storeEvent(event, settings);
    }

    private void storeEvent(Event event, BaseSettingsManagerModel settings) {
        // An event without a positive timestamp takes the current time before both the row and its
        // JSON are made, so the two agree.
        if (event.getTimestamp() <= 0) {
            event.setTimestamp(System.currentTimeMillis());
        }
        try {
            EventDataDBModel row = new EventDataDBModel();
            // The event id becomes the row id, which the upload callback later uses to mark rows
            // uploaded.
            row.setId(event.getEventId());
            row.setTimestamp(event.getTimestamp());
            row.setEventType(event.getEventType());
            row.setSeverity(event.getSeverity());
            row.setUploadStatus(DatabaseManager.UPLOAD_STATUS_NEW);
            // The whole event is stored as a JSON string so an upload can send it without
            // rebuilding the Event.
            row.setEventJSONData(toJson(event).toString());
            // The fatal record is cleared only when the insert reports success, so a failed insert
            // leaves it for checkForUnhandledCrashes.
            if (mDatabaseManager.insertRecord(row) && EventConstants.Severity.FATAL.equals(event.getSeverity())) {
                // The fatal crash is stored, so checkForUnhandledCrashes must not log it again.
                clearFatalCrashRecord();
            }

            // Crash rows are capped by maxCrashRecords and every other type by maxDebugRecords; a
            // cap of 0 or below skips trimming, so that type's rows are never deleted here.
            int maxRecords = EventConstants.EventType.CRASH.equals(event.getEventType())
                    ? settings.maxCrashRecords : settings.maxDebugRecords;
            if (maxRecords > 0) {
                mDatabaseManager.deleteOldEntries(maxRecords, event.getEventType());
            }
            // true sends only a full batch, so single events do not each start a request; smaller
            // backlogs wait for a call with onlyFullBatch false.
            manageEventDataUpload(event.getEventType(), true);
        } catch (Exception e) {
            // A failure while serializing, inserting or trimming is logged here instead of
            // reaching the caller.
            Log.printStackTrace(e);
        }
    }

    /**
     * Android's JSONObject.put with a null value removes the key, so unset event fields are left
     * out of the JSON; severity is written under a literal key.
     */
    private static JSONObject toJson(Event event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ConstantKeys.EVENT_ID_KEY, event.getEventId());
        json.put(ConstantKeys.REQUEST_ID_KEY, event.getRequestId());
        json.put(ConstantKeys.EVENT_TYPE_KEY, event.getEventType());
        json.put(ConstantKeys.EVENT_KEY, event.getEvent());
        json.put(ConstantKeys.ACTION_KEY, event.getAction());
        json.put(ConstantKeys.PARAM1_KEY, event.getParam1());
        json.put(ConstantKeys.PARAM2_KEY, event.getParam2());
        json.put(ConstantKeys.EVENT_DATA_KEY, event.getEventData());
        json.put(ConstantKeys.EVENT_MSG_KEY, event.getEventMsg());
        json.put(ConstantKeys.TIMESTAMP_KEY, event.getTimestamp());
        json.put(ConstantKeys.REQUEST_URL_KEY, event.getRequestUrl());
        json.put(ConstantKeys.AD_UNIT_ID_KEY, event.getAdUnitId());
        json.put(ConstantKeys.AD_FORMAT_KEY, event.getAdFormat());
        json.put("severity", event.getSeverity());
        return json;
    }

    /**
     * The device keys sent once per upload next to the events.
     */
    private JSONObject getCommonJson() throws JSONException {
        JSONObject common = new JSONObject();
        common.put(ConstantKeys.BUNDLE_KEY, mContext.getPackageName());
        common.put(ConstantKeys.ANDROID_ID_KEY,
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        common.put(ConstantKeys.ADV_ID_KEY, Util.getAdvtIdFromCache(mContext));
        common.put(ConstantKeys.AD_TRACK_LIMIT_KEY, Util.getDoNotTrackStatus(mContext));
        common.put(ConstantKeys.APP_VERSION_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_VERSION));
        common.put(ConstantKeys.APPLICATION_NAME_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.APP_NAME));
        common.put(ConstantKeys.OS_NAME, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.OS));
        common.put(ConstantKeys.OS_VERSION_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.OS_VERSION));
        common.put(ConstantKeys.API_LEVEL_KEY, Build.VERSION.SDK_INT);
        common.put(ConstantKeys.DEVICE_MODEL_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.MODEL));
        common.put(ConstantKeys.DEVICE_MAKE_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.MAKE));
        common.put(ConstantKeys.DEVICE_HARDWARE_KEY,
                Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.HARDWARE_VERSION));
        common.put(ConstantKeys.DEVICE_DENSITY_PPI_KEY,
                Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.PPI_SCREEN_DENSITY));
        // Any orientation value other than landscape, including an undefined one, is reported as
        // portrait.
        common.put(ConstantKeys.DEVICE_ORIENTATION_KEY,
                (int) Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.ORIENTATION) == Configuration.ORIENTATION_LANDSCAPE
                        ? EventConstants.Orientation.landscape : EventConstants.Orientation.portrait);
        common.put(ConstantKeys.CARRIER_NAME_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.CARRIER));
        // Connection presence is derived from the type: any non-zero type counts as connected, 0
        // as not.
        int connectionType = (int) Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.CONNECTION_TYPE);
        common.put(ConstantKeys.NET_CONNECTION_KEY, connectionType != 0);
        common.put(ConstantKeys.NET_CONN_TYPE_KEY, EventConstants.NetworkConnectionTypeMap.get(connectionType));
        common.put(ConstantKeys.DEV_LOCALE_KEY, Util.getDeviceInfo(mContext, Util.DEVICE_INFO_TYPE.LANGUAGE));
        common.put(ConstantKeys.DEV_COUNTRY_KEY, Util.getDeviceCountry(mContext));
        LocationValue location = Util.getLocationFromCache(mContext);
        // Location keys appear only when a cached fix exists.
        if (location != null) {
            common.put(ConstantKeys.LATITUDE_KEY, location.latitude);
            common.put(ConstantKeys.LONGITUDE_KEY, location.longitude);
            // Age in whole seconds by long division; a fix 90 500 ms old gives 90.
            common.put(ConstantKeys.LOCATION_AGE_KEY, (System.currentTimeMillis() - location.timestamp) / 1000);
            common.put(ConstantKeys.LOCATION_ACCURACY_KEY, location.accuracy);
        }
        return common;
    }

    /**
     * Logs the fatal crash that the uncaught exception handler recorded in a process that died
     * before the crash event was stored, then clears the record.
     */
    public void checkForUnhandledCrashes() {
        // Mode 0 is MODE_PRIVATE; clearFatalCrashRecord clears the same file and keys.
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (prefs.getBoolean(IS_FATAL, false)) {
            // The fatal crash is logged only when the database's count of unhandled crash records
            // is 0, and the record is cleared in every case.
            if (mDatabaseManager.getCountOfUnhandelledCrashRecords() == 0) {
                Event.EventBuilder eventBuilder = new Event.EventBuilder()
                        .setSeverity(EventConstants.Severity.FATAL)
                        .setEventMsg(prefs.getString(EXCEPTIONS, null));
                // logCrash still checks the crash switch, so with crash events off nothing is
                // stored, yet the record is cleared below.
                logCrash(null, eventBuilder);
            }
            clearFatalCrashRecord();
        }
    }

    /**
     * Drops the uncaught exception handler's record of a fatal crash.
     */
    private void clearFatalCrashRecord() {
        // commit writes synchronously, so the keys are gone from disk before this returns.
        mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0).edit().remove(IS_FATAL).remove(EXCEPTIONS).commit();
    }

    /**
     * Sends the next batch of stored events of the type to its URL from the settings, marking the
     * rows uploading, then uploaded (and deleting them) or failed.
     *
     * @param eventType     "debug" or "crash"
     * @param onlyFullBatch true to send only when a whole batch is waiting
     */
    public void manageEventDataUpload(String eventType, boolean onlyFullBatch) {
        BaseSettingsManagerModel settings = getSettings();
        boolean isCrash = EventConstants.EventType.CRASH.equals(eventType);
        // Every setting is chosen by type; any type other than crash uses the debug settings.
        Boolean status = isCrash ? settings.crashEventsStatus : settings.debugEventsStatus;
        String url = isCrash ? settings.crashEventsUrl : settings.debugEventsUrl;
        int batchSize = isCrash ? settings.crashEventsBatchSize : settings.debugEventsBatchSize;
        Boolean gzip = isCrash ? settings.crashEventsGzipForUpload : settings.debugEventsGzipForUpload;
        // Nothing is sent when the type's switch is off or unset, or when the URL is not http or
        // https.
        if (!Boolean.TRUE.equals(status) || !URLUtil.isNetworkUrl(url)) {
            return;
        }
        // Math.max keeps the threshold at least 1, so a batch size of 0 still needs one row; with
        // batch size 20 and 19 stored rows this returns without sending.
        if (onlyFullBatch && mDatabaseManager.getCountOfRecords(eventType) < Math.max(batchSize, 1)) {
            return;
        }
        // Final because both callbacks below mark these same rows.
        final List<EventDataDBModel> records = mDatabaseManager.getNonUploadedRecords(batchSize, eventType);
        if (records.isEmpty()) {
            return;
        }
        try {
            JSONArray events = new JSONArray();
            for (EventDataDBModel record : records) {
                // Each stored string is parsed back so events nest as objects; a corrupt row
                // throws before the rows are marked, so the whole batch stays untouched.
                events.put(new JSONObject(record.getEventJSONData()));
            }
            JSONObject body = new JSONObject();
            body.put(EventConstants.COMMON, getCommonJson());
            body.put(EventConstants.EVENT, events);

            DataHttpRequest request = new DataHttpRequest();
            request.requestBaseUrl = url;
            request.httpMethod = "POST";
            request.addRequestHeader("Content-Type", "application/json");
            request.setCountryCodeHeader(Util.getDeviceCountry(mContext));
            // Gzip is used only when the setting is explicitly true.
            request.setUseGzipForPostUpload(Boolean.TRUE.equals(gzip));
            request.postData = body.toString();

            // Marked only after the body is built, so a failure above leaves the rows as they
            // were; a process death after this point is undone by the constructor's reset.
            mDatabaseManager.markUploadingRecords(records);
            // The request runs on the shared executor, so this method returns before the outcome
            // is known.
            RequestPoolExecutor.getExecutor().execute(new NetworkRequestWorker(request, new NetworkRequestListener() {
                @Override
                public void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest request) {
                    // Rows are marked uploaded by the ids captured when the batch was selected,
                    // then rows in the uploaded state are deleted.
                    List<String> ids = new ArrayList<>();
                    for (EventDataDBModel record : records) {
                        ids.add(record.getId());
                    }
                    mDatabaseManager.markUploadSuccessfulRecords(ids);
                    mDatabaseManager.deleteUploadedrecords();
                }

                @Override
                public void onNetworkErrorOccurred(NetworkError error, GenericHttpRequest request) {
                    Log.w(TAG, EventConstants.UPLOAD_FAILED_MESSAGE + ": " + error.getErrorDetails());
                    // On failure the rows are kept and marked failed rather than deleted.
                    mDatabaseManager.markUploadFailedRecords(records);
                }
            }));
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
    }
}
