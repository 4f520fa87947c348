/*
 * Handles an alarm broadcast that carries ACTION_ALARM's own value under the ACTION_ALARM extra
 * key. For such a broadcast it asks the EventsManager instance to check for unhandled crashes,
 * then to manage crash uploads, then debug uploads.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.EventsManager;

public class EventAlarmReceiver extends BroadcastReceiver {

    public static String ACTION_ALARM = "com.debugalarmmanager.alarm";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("Debug Alarm Receiver", "Entered");

        String action = null;

        Bundle bundle = intent.getExtras();
        // The marker is read from the extras, not from intent.getAction(). An intent without
        // extras, or without this key, leaves a null that makes the equals call below throw.
        action = bundle.getString(ACTION_ALARM);

        //Now check if this alarm was a relevant alarm
        if (action.equals(ACTION_ALARM)) {
            Log.i("Alarm Receiver", "Relevant debug alarm found");

            EventsManager eventsManager = EventsManager.getInstance(context.getApplicationContext());
            if (eventsManager != null) {
                eventsManager.checkForUnhandledCrashes();
                eventsManager.manageEventDataUpload("crash", false);
                eventsManager.manageEventDataUpload("debug", false);
            }

        } else {
            Log.i("Alarm Receiver", "Else loop");
        }
    }
}
