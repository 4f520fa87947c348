/*
 * Lets a host app control a data-collection SDK: settings and state flags are stored as key, value
 * and data_type rows through ConfigContentProvider's content URI, and the Ariel service gets kill
 * and opt-out actions by intent. Most writes are queued by startAsync on one single-thread
 * executor, so they run one at a time in the order they were queued; for example,
 * enableSdkInForeground called before start has its rows stored before start's task runs. start
 * queues startSdkInternal, which marks the SDK alive, runs a one-time update step and then starts
 * registration or schedules Ariel. isSdkAlive and isOptedIn query the provider on the caller's
 * thread and so can miss writes that are still queued. Failures are caught and logged instead of
 * thrown, apart from the constructor's null check.
 */
package com.zalteza.zapr.datasdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.EventsUncaughtExceptionHandler;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.db.ConfigDbHelper;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;
import com.zalteza.zapr.datasdk.util.Utility;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseZapr {

    private static final String TAG = "BASE_ZAPR";
    /**
     * Holds the application context obtained from whatever context was passed, so a passed
     * Activity is not kept by this object; it is set once and is non-null after a successful
     * constructor.
     */
    private Context mAppContext;

    /**
     * Single-thread executor shared by every queued task, so tasks never overlap and run first-in
     * first-out; startAsync recreates it if a subclass leaves it null.
     */
    protected ExecutorService executorService;

    /**
     * A null context is logged and rejected with IllegalStateException, so no instance exists
     * without a context; any other context is reduced to its application context.
     */
    public BaseZapr(Context applicationContext) {
        if (applicationContext != null) {
            this.mAppContext = applicationContext.getApplicationContext();
            this.executorService = Executors.newSingleThreadExecutor();
        } else {
            Log.e(TAG, "Invalid Context passed while initializing. Use ApplicationContext to initialize.");
            throw new IllegalStateException("Invalid Context passed while initializing. Use ApplicationContext to initialize.");
        }
    }

    /**
     * Stores the map serialised by Utility.serialiseMap under custom_parameters_map and, when that
     * string differs from the stored one, also sets custom_parameters_map_updated to true. Calling
     * twice with a map that serialises to the same string writes only on the first call.
     */
    public void addCustomParameters(final Map<String, String> customParamsMap) {
        try {
            // A null map clears stored parameters after any queued add. An empty map is queued
            // and only logged, leaving stored values as they are.
            if(customParamsMap == null){
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        clearCustomParameters();
                    }
                });
                return;
            }
            // With no provider URI nothing is queued and nothing is logged, so the call is
            // silently dropped.
            if (ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (null != customParamsMap && customParamsMap.size() > 0) {
                                ConfigDbHelper configDbHelper = ConfigDbHelper.getInstance(mAppContext);
                                // The stored string defaults to null, and equals(null) is false,
                                // so the first non-empty serialisation is always written.
                                String previousCustomParamsString = configDbHelper.optString("custom_parameters_map", null);
                                String newCustomParamsString = Utility.serialiseMap(customParamsMap);

                                if (!TextUtils.isEmpty(newCustomParamsString)) {
                                    if (!newCustomParamsString.equals(previousCustomParamsString)) {
                                        android.content.ContentValues value = new android.content.ContentValues();
                                        value.put("key", "custom_parameters_map");
                                        value.put("value", newCustomParamsString);
                                        value.put("data_type", "STRING");

                                        // The map row is inserted before the updated flag, so by
                                        // the time the flag reads true the new map is already
                                        // stored.
                                        Uri insertUriCustomParams = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
                                        Log.v(TAG, "Insert: Key: custom_parameters_map URI:+ " + insertUriCustomParams);

                                        android.content.ContentValues valueChannelId = new android.content.ContentValues();
                                        valueChannelId.put("key", "custom_parameters_map_updated");
                                        valueChannelId.put("value", "true");
                                        valueChannelId.put("data_type", "BOOLEAN");
                                        Uri insertUriCustomParamsUpdated = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueChannelId);
                                        Log.v(TAG, "Insert: Key: custom_parameters_map_updated URI:+ " + insertUriCustomParamsUpdated);
                                    } else {
                                        Log.v(TAG, "No update in the custom parameters than the old values. Not updating");
                                    }
                                } else {
                                    Log.v(TAG, "Serialisation returned empty string");
                                }
                            } else {
                                Log.v(TAG, "Null or empty map object");
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "Error adding custom parameters into DB");
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            android.util.Log.e("BASE_ZAPR", ex.getMessage());
        }
    }

    /**
     * Deletes the updated flag and then the map on the calling thread; only the path through
     * addCustomParameters(null) runs it on the executor. Unlike the writes, it does not check the
     * provider URI first.
     */
    public void clearCustomParameters() {
        try {
            ConfigDbHelper configDbHelper = ConfigDbHelper.getInstance(mAppContext);
            if(configDbHelper != null) {
                configDbHelper.deleteRecordFromDb("custom_parameters_map_updated");
                configDbHelper.deleteRecordFromDb("custom_parameters_map");
            }
        } catch (Throwable ex) {
            android.util.Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Applies the on-device log level, installs EventsUncaughtExceptionHandler as the process-wide
     * default for threads without their own handler, then queues the internal start. Each call
     * reinstalls the handler and queues another start.
     */
    public void start(){
        try{
            if(mAppContext != null) {
                Log.checkAndSetOnDeviceLogLevel(mAppContext);
                Thread.setDefaultUncaughtExceptionHandler(EventsUncaughtExceptionHandler.getInstance(mAppContext));
                this.startSdkInternal();
            }
        }catch (Throwable throwable){
            android.util.Log.e(TAG, "App context is null");
            android.util.Log.e(TAG, throwable.getMessage());
        }
    }

    /**
     * The alive state is read synchronously before the false flag is queued, so the kill intent
     * goes to Ariel only when the SDK was alive; a second killSdk after the first write has run
     * finds false and sends no intent.
     */
    public void killSdk() {
        try {
            final boolean currentSdkAliveState = isSdkAlive();

            if (ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setIsSdkAlive(false);
                        } catch (Throwable throwable) {
                            android.util.Log.e(TAG, "Error changing sdk state to dead");
                            android.util.Log.e(TAG, throwable.getMessage());
                        }
                    }
                });

                // isSdkAlive returns false when the key is missing, so an SDK that was never
                // started gets no kill intent.
                if(currentSdkAliveState){
                    Log.d(TAG, "Killing Ariel");

                    // The intent is started on the caller's thread, while the write setting
                    // is_sdk_alive to false is still waiting on the executor.
                    Intent arielKillIntent = new Intent(mAppContext, Ariel.class);
                    arielKillIntent.setAction("z.service.action.KILL_SDK");
                    mAppContext.startService(arielKillIntent);
                }

            }else{
                Log.e(TAG,"Provider URI is null");
            }
        }
        catch (Throwable throwable){
            android.util.Log.e(TAG, "Error changing sdk state to dead");
            android.util.Log.e(TAG, throwable.getMessage());
        }
    }

    /**
     * Queues is_user_opted_in = false and sends the OPT_OUT action to Ariel whatever the alive
     * state is, unlike killSdk; is_sdk_alive itself is not changed.
     */
    public void optOut() {
        try {
            if (ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.content.ContentValues value = new android.content.ContentValues();
                            value.put("key", "is_user_opted_in");
                            value.put("value", "false");
                            value.put("data_type", "BOOLEAN");
                            Uri insertUri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
                            Log.v(TAG, "Insert: Key: is_user_opted_in URI:+ " + insertUri);
                        } catch (Throwable e) {
                            Log.e(TAG, "Error changing sdk state to opted out");
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });

                Log.d(TAG, "Opting Out from Ariel");

                Intent arielOptOutIntent = new Intent(mAppContext, Ariel.class);
                arielOptOutIntent.setAction("z.service.action.OPT_OUT");
                mAppContext.startService(arielOptOutIntent);
            } else {
                Log.e(TAG, "Provider URI is null");
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error changing sdk state to opted out");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Queues is_user_opted_in = true and then restarts only if is_sdk_alive is already true; after
     * killSdk that flag is false, so start must be called to run again.
     */
    public void optIn(){
        try{if (ConfigContentProvider.getContentUri(mAppContext) != null) {
            startAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.content.ContentValues value = new android.content.ContentValues();
                        value.put("key", "is_user_opted_in");
                        value.put("value", "true");
                        value.put("data_type", "BOOLEAN");
                        Uri insertUri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
                        Log.v(TAG, "Insert: Key: is_user_opted_in URI:+ " + insertUri);

                        Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_sdk_alive"});
                        if (bundle != null && bundle.containsKey("is_sdk_alive") && bundle.getBoolean("is_sdk_alive")) {
                            Log.v(TAG, "SDK is already alive and OPT_IN is called So STARTING SDK");
                            // Called from inside an executor task, this only queues another task,
                            // which runs after the current one returns because the executor has
                            // one thread.
                            startSdkInternal();
                        } else {
                            Log.v(TAG, "SDK is not alive and OPT_IN is called So NOT STARTING SDK");
                        }
                    } catch (Exception | Error e) {
                        Log.e(TAG, "Error changing sdk state to opted in");
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } else {
            Log.e(TAG, "Provider URI is null");
        }
        }catch (Exception | Error e){
            Log.e(TAG, "Error changing sdk state to opted in");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Queries the provider on the caller's thread without waiting for queued writes; right after
     * start() it can still return false until setIsSdkAlive(true) has run. A missing key or an
     * error gives false.
     */
    public boolean isSdkAlive() {
        boolean isAlive = false;
        try {
            if (mAppContext != null) {
                Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[] {"is_sdk_alive"});
                if (null != bundle && bundle.containsKey("is_sdk_alive")) {
                    isAlive = bundle.getBoolean("is_sdk_alive");
                }
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error checking sdk alive state");
            Log.e(TAG, e.getMessage());
        }
        return isAlive;
    }

    /**
     * A missing key or an error gives true, so a device that never called optOut counts as opted
     * in.
     */
    public boolean isOptedIn(){
        boolean isOptedIn = true;
        try{
            if(mAppContext != null){
                Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_user_opted_in"});
                if (null != bundle && bundle.containsKey("is_user_opted_in")) {
                    isOptedIn = bundle.getBoolean("is_user_opted_in");
                }
            }
        }catch (Exception | Error e) {
            Log.e(TAG, "Error checking sdk alive state");
            Log.e(TAG, e.getMessage());
        }

        return isOptedIn;
    }

    /**
     * Queues the start sequence: alive flag, then registration or Ariel scheduling, then a debug
     * event. A failure inside the task or while queuing it is logged and sent to
     * EventsManager.logCrash with event data and action error_starting_sdk.
     */
    private void startSdkInternal(){
        try{
            startAsync(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The URI is checked when the task runs, not when it was queued, and a
                        // null URI skips all three steps with only a log.
                        if (ConfigContentProvider.getContentUri(mAppContext) != null) {
                            setIsSdkAlive(true);
                            checkForRegistrationAndStartAriel();
                            logEventInEventManagerForDebug("data", "data_sdk_start");
                        }
                        else{
                            Log.e(TAG, "Provider URI is null");
                        }
                    }catch (Exception | Error e){
                        Log.e(TAG, "Error while start SDK internal");
                        Log.printStackTrace(e);
                        if(mAppContext != null) {
                            EventsManager eventsManager = EventsManager.getInstance(mAppContext.getApplicationContext());
                            Event.EventBuilder eventBuilder = new Event.EventBuilder();
                            eventBuilder.setEvent("data").setAction("error_starting_sdk");

                            if (eventsManager != null) {
                                eventsManager.logCrash(e, eventBuilder);
                            }
                        }
                    }
                }
            });
        }catch (Exception | Error e){
            // This catch covers failures in submitting the task, such as execute rejecting it;
            // failures inside the task are handled by the inner catch.
            Log.e(TAG, "Error while start SDK internal");
            Log.printStackTrace(e);
            if(mAppContext != null) {
                EventsManager eventsManager = EventsManager.getInstance(mAppContext.getApplicationContext());
                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                eventBuilder.setEvent("data").setAction("error_starting_sdk");

                if (eventsManager != null) {
                    eventsManager.logCrash(e, eventBuilder);
                }
            }
        }
    }

    /**
     * Builds an event with the given name and action through buildEventForDebug and logs it; it
     * does nothing when EventsManager.getInstance returns null.
     */
    private void logEventInEventManagerForDebug(String eventName, String actionName){
        if(mAppContext != null) {
            EventsManager eventsManager = EventsManager.getInstance(mAppContext);

            Event.EventBuilder eventBuilder = new Event.EventBuilder();
            eventBuilder.setEvent(eventName).setAction(actionName);

            if (eventsManager != null) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }
        }
    }

    /**
     * Runs on the executor after the alive flag is set. Unless old_sdk_update_complete is true, it
     * first runs Utility.handleSdkUpdate and then restores the alive flag; a missing key counts as
     * not handled. Then a missing or false registered flag starts SyncService, while true cancels
     * the sync retry alarm and schedules Ariel through AlarmsHandler.delayedStartAriel.
     */
    private void checkForRegistrationAndStartAriel(){
        Log log = new Log(mAppContext, "init");
        try{
            boolean isOldSdkUpdateHandled = false;
            Bundle upBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"old_sdk_update_complete"});

            if (null != upBundle && upBundle.containsKey("old_sdk_update_complete")) {
                isOldSdkUpdateHandled = upBundle.getBoolean("old_sdk_update_complete");
            }
            if (!isOldSdkUpdateHandled) {
                Utility.handleSdkUpdate(mAppContext, log, TAG);
                // The update clears ZaprPreferences, where the alive flag set just before lives.
                Util.setIsSDKAlive(mAppContext, true);
                logEventInEventManagerForDebug("data", "old_sdk_update_done");
            }
        }catch (Exception e){
            // Only Exception is caught here, so the registration step below still runs after an
            // update failure; an Error leaves this method and reaches startSdkInternal's handler.
            Log.printStackTrace(e);
            Log.e(TAG, "Error updating sdk flags");
            if(mAppContext != null) {
                EventsManager eventsManager = EventsManager.getInstance(mAppContext.getApplicationContext());
                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                eventBuilder.setEvent("data").setAction("error_old_sdk_update_copy_flag");

                if (eventsManager != null) {
                    eventsManager.logCrash(e, eventBuilder);
                }
            }
        }

        // The registration check is outside the try, so its failures go to the catch in
        // startSdkInternal and are reported as error_starting_sdk.
        boolean isDeviceRegistered = false;
        Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[] {"registered"});
        if (null != bundle && bundle.containsKey("registered"))
            isDeviceRegistered = bundle.getBoolean("registered");

        if (!isDeviceRegistered) {
            log.writeLogToFile(TAG,"Initializing SDK Registration");
            logEventInEventManagerForDebug("data", "user_registration_starting");
            SyncService.startSyncAction(mAppContext, 0);
        } else {
            logEventInEventManagerForDebug("data", "user_already_registered");
            log.writeLogToFile(TAG, "Device already registered. Cancelling Registration Retry Alarm and Starting Ariel.");
            AlarmsHandler.cancelSyncRetryAlarm(mAppContext, log);
            AlarmsHandler.delayedStartAriel(mAppContext);
        }
    }

    /**
     * Writes the flag to the provider as the string true or false, then mirrors it through
     * Util.setIsSDKAlive; if the insert throws, the mirror call is skipped and the two stores can
     * disagree.
     */
    private void setIsSdkAlive(boolean val){
        try{
            android.content.ContentValues value = new android.content.ContentValues();
            value.put("key", "is_sdk_alive");
            value.put("value", String.valueOf(val));
            value.put("data_type", "BOOLEAN");
            Uri insertUri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
            Log.v(TAG, "Insert: Key: is_sdk_alive -- value: " + val + " URI:+ " + insertUri);
            Util.setIsSDKAlive(mAppContext, val);
        }catch (Exception | Error e){
            Log.e(TAG, "Error while switching SDK state");
            Log.e(TAG, e.getMessage());
        }
    }
        
    /**
     * Queues an insert that sets only SHOULD_RUN_IN_FOREGROUND to false; channel and notification
     * rows stored earlier stay. It queues without checking the provider URI first.
     */
    public void disableSdkInForeground() {
        try {
            startAsync(new Runnable(){
                @Override
                public void run(){
                    try {
                        android.content.ContentValues valueShouldRunInForeground = new android.content.ContentValues();
                        valueShouldRunInForeground.put("key", "SHOULD_RUN_IN_FOREGROUND");
                        valueShouldRunInForeground.put("value", false);
                        valueShouldRunInForeground.put("data_type", "BOOLEAN");
                        mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueShouldRunInForeground);
                    } catch (Exception | Error e) {
                        Log.e(TAG, "Error disabling sdk in foreground");
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (Exception | Error e){
            Log.e(TAG, "Error disabling sdk in foreground");
            Log.e(TAG, e.getMessage());
        }
    }

    /*
    * Stores the foreground notification details and sets the flag to run the SDK in foreground.
    * Should be called before calling start().
    * */
    public void enableSdkInForeground(final NotificationDetails notificationDetails) {
        try {
            // A null provider URI returns without queuing anything, not even the disable write.
            if (ConfigContentProvider.getContentUri(mAppContext) == null){
                return;
            }

            if (null == notificationDetails) {
                Log.d(TAG, "Bundle having foreground notification details found to be null. \n SDK will run in background on calling start. \n Please pass valid arguments.");
                disableSdkInForeground();
                return;
            }

            boolean shouldSetFieldsInDb = false;
            // Below Android O (API 26) the method returns without any write, so a
            // SHOULD_RUN_IN_FOREGROUND true stored earlier remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Requires non-empty channel id and name and non-zero notification id and icon id;
                // text and action activity are not checked and are passed to the provider even
                // when null, and the title is never stored. For example, a notification id of 0
                // with everything else set queues disableSdkInForeground.
                shouldSetFieldsInDb = (!TextUtils.isEmpty(notificationDetails.getNotificationChannelId()) &&
                        !TextUtils.isEmpty(notificationDetails.getNotificationChannelName()) &&
                        notificationDetails.getNotificationId() != 0 &&
                        notificationDetails.getNotificationIconResourceId() != 0);
            } else {
                Log.d(TAG, "Not setting Foreground Notification & Service in Android Version Below Android Oreo");
                return;
            }

            if (shouldSetFieldsInDb) {
                // Values are read from notificationDetails when the task runs, not now, so setter
                // calls made after this method returns but before the task runs change what is
                // stored.
                startAsync(new Runnable(){

                    @Override
                    public void run(){
                        try {
                            android.content.ContentValues valueChannelId = new android.content.ContentValues();
                            valueChannelId.put("key", "CHANNEL_ID");
                            valueChannelId.put("value", notificationDetails.getNotificationChannelId());
                            valueChannelId.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueChannelId);

                            android.content.ContentValues valueChannelName = new android.content.ContentValues();
                            valueChannelName.put("key", "CHANNEL_NAME");
                            valueChannelName.put("value", notificationDetails.getNotificationChannelName());
                            valueChannelName.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueChannelName);

                            android.content.ContentValues valueIconResourceId = new android.content.ContentValues();
                            valueIconResourceId.put("key", "NOTIFICATION_ICON");
                            valueIconResourceId.put("value", notificationDetails.getNotificationIconResourceId());
                            valueIconResourceId.put("data_type", "INT");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueIconResourceId);

                            android.content.ContentValues valueNotificationActionActivity = new android.content.ContentValues();
                            valueNotificationActionActivity.put("key", "NOTIFICATION_ACTION_ACTIVITY");
                            valueNotificationActionActivity.put("value", notificationDetails.getNotificationActionActivity());
                            valueNotificationActionActivity.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueNotificationActionActivity);

                            android.content.ContentValues valueNotificationText = new android.content.ContentValues();
                            valueNotificationText.put("key", "NOTIFICATION_TEXT");
                            valueNotificationText.put("value", notificationDetails.getNotificationText());
                            valueNotificationText.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueNotificationText);

                            android.content.ContentValues valueNotificationIdForeground = new android.content.ContentValues();
                            valueNotificationIdForeground.put("key", "NOTIFICATION_ID_FOREGROUND");
                            valueNotificationIdForeground.put("value", notificationDetails.getNotificationId());
                            valueNotificationIdForeground.put("data_type", "INT");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueNotificationIdForeground);

                            // The flag row is inserted last, so it is written only after all six
                            // detail rows; an exception in any earlier insert skips it.
                            android.content.ContentValues valueShouldRunInForeground = new android.content.ContentValues();
                            valueShouldRunInForeground.put("key", "SHOULD_RUN_IN_FOREGROUND");
                            valueShouldRunInForeground.put("value", true);
                            valueShouldRunInForeground.put("data_type", "BOOLEAN");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueShouldRunInForeground);
                        } catch (Exception | Error e) {
                            Log.e(TAG, "Error disabling sdk in foreground");
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            } else {
                Log.d(TAG, "Improper values set in NotificationDetails object.\n SDK will not run in foreground on calling start.\n Please set correct values to the fields.");
                disableSdkInForeground();
                return;
            }
        } catch (Exception | Error e) {
            // A failure before or while queuing the task also queues the disable write; failures
            // inside the queued task are only logged.
            disableSdkInForeground();
            Log.e(TAG, "Error disabling sdk in foreground");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Creates the executor under the instance lock if it is missing, then submits outside the
     * lock; with one thread, tasks queued from any caller run one at a time in submission order.
     * This class never shuts the executor down.
     */
    protected void startAsync(Runnable runnable){
        synchronized (this) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
        }

        executorService.execute(runnable);
    }
}
