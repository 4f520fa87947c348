package com.zalteza.zapr.basesdk.event.eventutils;

import static com.zalteza.zapr.basesdk.event.eventutils.EventConstants.EXCEPTIONS;
import static com.zalteza.zapr.basesdk.event.eventutils.EventConstants.IS_FATAL;
import static com.zalteza.zapr.basesdk.event.eventutils.EventConstants.SHARED_PREFERENCES_NAME;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;

/**
 * This Class saves the uncaughtException thrown by the SDK to shared preferences
 * and logs it as a fatal crash event.
 * This class is conceptually a singleton, else it will apply this exception handler to multiple
 * instance of sdk
 *
 */

public class EventsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

    private static final String TAG = EventsUncaughtExceptionHandler.class.getSimpleName();

    private transient Context appContext;
    private static final Object mutex = new Object();
    private Thread.UncaughtExceptionHandler androidDefaultUEH;
    private static EventsUncaughtExceptionHandler eventsUncaughtExceptionHandler;

    // make the constructor private so that this class cannot be instantiated
    private EventsUncaughtExceptionHandler(Context context) {
        // Captured at construction, so the instance must be built before it is installed as the
        // default handler. Otherwise it would forward crashes to itself.
        this.androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.appContext = context;


    }

    /**
     * A null context returns null and creates nothing. Otherwise one shared instance is built from
     * the first context given, and later contexts are ignored.
     */
    public static EventsUncaughtExceptionHandler getInstance(Context context) {
        if (context == null)
            return null;
        if (eventsUncaughtExceptionHandler == null) {// To make thread safe
            synchronized (mutex) { // check again as multiple threads
                // can reach above step
                if (eventsUncaughtExceptionHandler == null) {
                    if (context != null) {
                        // Only the application context is kept, because the instance lives in a
                        // static field longer than any single Activity.
                        eventsUncaughtExceptionHandler = new EventsUncaughtExceptionHandler(context.getApplicationContext());
                    }
                }
            }
        }
        return eventsUncaughtExceptionHandler;
    }


    @Override
     public void uncaughtException(Thread thread, Throwable ex) {
            // Exceptions and Errors alike are swallowed so the handler never throws. The default
            // handler is called whether or not the steps before it succeed.
            try {
                SharedPreferences sharedPref = appContext.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(IS_FATAL, true);
                editor.putString(EXCEPTIONS, ex.toString());
                // commit writes synchronously, so the flag is on disk before the process ends.
                editor.commit();
                EventsManager eventsManager = EventsManager.getInstance(appContext);
                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                eventBuilder.setSeverity("fatal");
                eventsManager.logCrash(new Exception(ex), eventBuilder);
            } catch (Exception | Error exception){
            } finally {
                // pass on the handling to Android's default UEH
                if (androidDefaultUEH != null) androidDefaultUEH.uncaughtException(thread, ex);
            }
    }
}
