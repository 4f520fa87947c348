/*
 * Decides on each start whether the data SDK keeps running. A KILL_SDK or OPT_OUT action logs its
 * event and stops at once. Any other start reads the alive, opt-in, custom-parameter and
 * foreground-notification settings in one query from ConfigContentProvider. It goes into the
 * foreground first when configured, then stops unless the SDK is alive and the user opted in.
 * Otherwise it logs a start and asks SyncService for a sync if the custom parameters changed.
 * stop() is the one shutdown path, and it cancels the sync retry and delayed-start alarms so that
 * neither revives the service.
 */
package com.zalteza.zapr.datasdk.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.eventutils.EventConstants;
import com.zalteza.zapr.datasdk.constants.Const;
import com.zalteza.zapr.datasdk.constants.Const.ForegroundNotificationKeys;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.util.Utility;

/**
 * The data SDK's service. It runs only while the SDK is alive and the user is opted in, in the
 * foreground when the app enabled that, and syncs custom parameters the app added. The KILL_SDK and
 * OPT_OUT actions stop it and cancel its alarms.
 */
public class Ariel extends Service {

    private static final String TAG = Ariel.class.getSimpleName();
    private static final String ACTION_KILL_SDK = "z.service.action.KILL_SDK";
    private static final String ACTION_OPT_OUT = "z.service.action.OPT_OUT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed delivers a null intent, which falls
        // through to the normal config checks.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_KILL_SDK.equals(action) || ACTION_OPT_OUT.equals(action)) {
            // KILL_SDK logs DATA_SDK_STOP; OPT_OUT logs DATA_OPT_OUT.
            SyncService.logEvent(this, ACTION_KILL_SDK.equals(action)
                    ? EventConstants.Action.DATA_SDK_STOP : EventConstants.Action.DATA_OPT_OUT);
            stop();
            return START_NOT_STICKY;
        }

        Bundle config = ConfigContentProvider.getRecordsFromConfigContentProvider(this, getContentResolver(),
                new String[]{Const.ConfigDbKeys.IS_SDK_ALIVE, Const.ConfigDbKeys.IS_USER_OPTED_IN,
                        Const.SyncServerParam.X_CUSTOM_PARAMETERS_MAP_UPDATED,
                        ForegroundNotificationKeys.SHOULD_RUN_IN_FOREGROUND, ForegroundNotificationKeys.CHANNEL_ID,
                        ForegroundNotificationKeys.CHANNEL_NAME, ForegroundNotificationKeys.NOTIFICATION_ICON_RESOURCE_ID,
                        ForegroundNotificationKeys.NOTIFICATION_TEXT, ForegroundNotificationKeys.NOTIFICATION_ACTION_ACTIVITY,
                        ForegroundNotificationKeys.NOTIFICATION_ID_FOREGROUND});
        // With an empty Bundle every lookup takes its default: not alive, opted in and the
        // foreground default, so the service ends up stopping.
        if (config == null) {
            config = new Bundle();
        }
        if (config.getBoolean(ForegroundNotificationKeys.SHOULD_RUN_IN_FOREGROUND,
                ForegroundNotificationKeys.DEFAULT_SHOULD_RUN_IN_FOREGROUND)) {
            // Started as a foreground service, it must show its notification before anything else.
            startInForeground(config);
        }
        // A missing alive flag counts as dead, while a missing opt-in flag counts as opted in.
        if (!config.getBoolean(Const.ConfigDbKeys.IS_SDK_ALIVE, false)
                || !config.getBoolean(Const.ConfigDbKeys.IS_USER_OPTED_IN, true)) {
            Log.i(TAG, "SDK not alive or user opted out, stopping");
            SyncService.logEvent(this, EventConstants.Action.DATA_STOP_SERVICE_NO_PERMISSION);
            stop();
            return START_NOT_STICKY;
        }
        SyncService.logEvent(this, EventConstants.Action.DATA_ACTION_START);
        // A changed custom-parameter map triggers a sync as attempt 0, the first-registration
        // number.
        if (config.getBoolean(Const.SyncServerParam.X_CUSTOM_PARAMETERS_MAP_UPDATED, false)) {
            SyncService.startSyncAction(this, 0);
        }
        // START_STICKY asks Android to recreate the service after it is killed; both stopping
        // branches return START_NOT_STICKY instead.
        return START_STICKY;
    }

    private void startInForeground(Bundle config) {
        // Each missing setting falls back to its ForegroundNotificationKeys default, so a partly
        // saved configuration still builds a notification.
        String channelId = config.getString(ForegroundNotificationKeys.CHANNEL_ID,
                ForegroundNotificationKeys.DEFAULT_CHANNEL_ID);
        // Notification channels exist only from API 26; on earlier versions the builder's channel
        // id has no channel behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, config.getString(ForegroundNotificationKeys.CHANNEL_NAME,
                            ForegroundNotificationKeys.DEFAULT_CHANNEL_NAME), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(config.getInt(ForegroundNotificationKeys.NOTIFICATION_ICON_RESOURCE_ID,
                        ForegroundNotificationKeys.DEFAULT_NOTIFICATION_ICON_RESOURCE_ID))
                .setContentText(config.getString(ForegroundNotificationKeys.NOTIFICATION_TEXT,
                        Const.NOTIFICATION_MESSAGE_AUTO_DETECT_RUNNING))
                .setOngoing(true);
        String activityName = config.getString(ForegroundNotificationKeys.NOTIFICATION_ACTION_ACTIVITY);
        // An empty name skips the lookup, and when getActivityClass gives null the notification
        // has no tap action.
        Class activityClass = TextUtils.isEmpty(activityName) ? null : Utility.getActivityClass(activityName);
        if (activityClass != null) {
            // FLAG_IMMUTABLE stops receivers from altering the intent; FLAG_UPDATE_CURRENT
            // refreshes an earlier PendingIntent for the same activity.
            notification.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activityClass),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(config.getInt(ForegroundNotificationKeys.NOTIFICATION_ID_FOREGROUND,
                ForegroundNotificationKeys.DEFAULT_NOTIFICATION_ID_FOREGROUND), notification.build());
    }

    private void stop() {
        // Both alarms are cancelled before stopping, since either would otherwise lead back to
        // starting the SDK later.
        AlarmsHandler.cancelSyncRetryAlarm(this, new Log(this, Const.LogFileName.SYNC_LOG));
        AlarmsHandler.cancelDelayedStartAriel(this);
        // stopForeground(true) also removes the ongoing notification, and it is called even when
        // the service never went foreground.
        stopForeground(true);
        stopSelf();
    }
}
