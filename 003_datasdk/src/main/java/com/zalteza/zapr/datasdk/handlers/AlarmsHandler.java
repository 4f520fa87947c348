/*
 * Schedules one-shot wakeup alarms that broadcast back to this receiver, and acts on them when
 * they fire. A registration retry hands its attempt number to SyncService, and a delayed start
 * launches the Ariel service. Each alarm is matched by its action alone, so setting it again
 * replaces the pending one and cancelling needs no attempt number.
 */
package com.zalteza.zapr.datasdk.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.constants.Const;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;

/**
 * Sets and cancels the data SDK's alarms, and receives them: the registration retry and the
 * delayed start of Ariel.
 */
public class AlarmsHandler extends BroadcastReceiver {

    private static final String TAG = AlarmsHandler.class.getSimpleName();
    private static final String ACTION_SYNC_RETRY = "z.alarm.action.SYNC_RETRY";
    private static final String ACTION_START_ARIEL = "z.alarm.action.START_ARIEL";
    private static final String EXTRA_ATTEMPT = "attempt";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SYNC_RETRY.equals(intent.getAction())) {
            // A missing attempt extra counts as attempt 0.
            SyncService.startSyncAction(context, intent.getIntExtra(EXTRA_ATTEMPT, 0));
        } else if (ACTION_START_ARIEL.equals(intent.getAction())) {
            startAriel(context);
        }
    }

    /**
     * Starts Ariel, in the foreground when the app asked for that.
     */
    private static void startAriel(Context context) {
        Intent arielIntent = new Intent(context, Ariel.class);
        Bundle settings = ConfigContentProvider.getRecordsFromConfigContentProvider(context,
                context.getContentResolver(), new String[]{Const.ForegroundNotificationKeys.SHOULD_RUN_IN_FOREGROUND});
        // A null Bundle or a missing key reads as false, so Ariel then starts as an ordinary
        // service.
        if (settings != null && settings.getBoolean(Const.ForegroundNotificationKeys.SHOULD_RUN_IN_FOREGROUND)) {
            ContextCompat.startForegroundService(context, arielIntent);
        } else {
            context.startService(arielIntent);
        }
    }

    private static PendingIntent alarmIntent(Context context, String action, int attempt) {
        Intent intent = new Intent(context, AlarmsHandler.class).setAction(action).putExtra(EXTRA_ATTEMPT, attempt);
        // Request code 0 and the action decide which PendingIntent this is; extras are not part of
        // that match, so FLAG_UPDATE_CURRENT writes the new attempt into an existing one for the
        // same action.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, PendingIntent pendingIntent, long delayInMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device; set()
        // with the same PendingIntent replaces an alarm already pending for it.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMs, pendingIntent);
    }

    private static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // The PendingIntent itself is cancelled too, after its alarm, so a later alarmIntent call
        // makes a fresh one.
        pendingIntent.cancel();
    }

    /**
     * Registers again, as the given attempt, after ALARM_DURATION_REGISTER_APP.
     */
    public static void setSyncRetryAlarm(Context context, int attempt) {
        // Setting a retry while one is pending replaces it with this attempt.
        setAlarm(context, alarmIntent(context, ACTION_SYNC_RETRY, attempt),
                Const.DefaultValues.ALARM_DURATION_REGISTER_APP);
    }

    public static void cancelSyncRetryAlarm(Context context, Log log) {
        // Attempt 0 here still matches a retry alarm set with any attempt, since extras do not
        // change the match.
        cancelAlarm(context, alarmIntent(context, ACTION_SYNC_RETRY, 0));
        log.writeLogToFile(TAG, "Registration retry alarm cancelled");
    }

    /**
     * Starts Ariel after ARIEL_START_DELAY_IN_MILLISEC.
     */
    public static void delayedStartAriel(Context context) {
        setAlarm(context, alarmIntent(context, ACTION_START_ARIEL, 0), Const.DefaultValues.ARIEL_START_DELAY_IN_MILLISEC);
    }

    public static void cancelDelayedStartAriel(Context context) {
        cancelAlarm(context, alarmIntent(context, ACTION_START_ARIEL, 0));
    }
}
