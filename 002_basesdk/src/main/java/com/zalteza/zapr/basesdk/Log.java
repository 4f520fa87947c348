/*
 * Wraps android.util.Log with one static level filter and puts a fixed prefix and the tag in front
 * of every message; it can also append timestamped lines to a file for each instance. The level
 * starts at none, which prints nothing. It is set either directly or by a background task that
 * reads log_level and log_to_file from a properties file in the app's external files directory. An
 * instance holds a context and a file name, appends to that file while the static file flag is on,
 * and then also logs the same line at info level. Choosing any level from verbose to warn also
 * turns on WebView remote debugging on KitKat and later.
 */
package com.zalteza.zapr.basesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Log {
    /**
     * Both instance fields are used only by writeLogToFile; the static logging methods never read
     * them.
     */
    private Context mAppContext;
    private String mLogFileName;

    private static final String TAG = "Zapr";
    private static final String LOG_PREFIX = "#ZAPR#: ";

    public Log(Context appContext, String mLogFileName) {
        this.mAppContext = appContext;
        this.mLogFileName = mLogFileName;
    }

    public enum LOG_LEVEL {verbose, debug, info, warn, error, none}

    /**
     * This one value is shared by every caller and thread, and the background task may replace it
     * after startup.
     */
    private static LOG_LEVEL logLevel = LOG_LEVEL.none;
    /**
     * Only writeLogToFile reads this flag; the properties task can set it to true, and nothing in
     * this class sets it back to false.
     */
    public static boolean shouldWriteToLogFile = false;

    public static void checkAndSetOnDeviceLogLevel(Context appContext) {
        try {
            if (appContext != null) {
                LocalLogLevelSetterTask task = new LocalLogLevelSetterTask();
                // The level is applied asynchronously, so messages logged before doInBackground
                // finishes are still filtered by the previous level.
                task.execute(appContext);
            }
        } catch (Exception | Error error) {
            printStackTrace(error);
        }
    }

    private static class LocalLogLevelSetterTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... params) {
            try {
                // Only the first context passed to execute is used; any others are ignored.
                if (params != null && params[0] != null) {
                    Context appContext = params[0];

                    try {
                        Map<String, String> customPropertyMap = getOnDeviceCustomProperties(appContext);
                        if (customPropertyMap != null) {
                            if (customPropertyMap.containsKey("log_level")) {
                                LOG_LEVEL resolvedLogLevel = getLogLevelValueForString(
                                        customPropertyMap.get("log_level"));
                                // A result of none comes from a missing, empty, invalid or literal
                                // "none" value. Such a result leaves the current level unchanged,
                                // so the file can raise logging but never switch it off.
                                if (resolvedLogLevel != LOG_LEVEL.none) {
                                    setLogLevel(resolvedLogLevel);
                                    // This message is logged after the new level is set, so it
                                    // appears only when the level read from the file is verbose.
                                    Log.v(TAG, "Log: Using properties. LogLevel: " + resolvedLogLevel.name());
                                }
                            }
                            // The value is compared case-insensitively, so "TRUE" also works; any
                            // other value leaves the flag as it was.
                            if (customPropertyMap.containsKey("log_to_file") &&
                                    "true".equalsIgnoreCase(
                                            customPropertyMap.get("log_to_file"))) {
                                shouldWriteToLogFile = true;
                                Log.v(TAG, "Log: Using properties: Write log to file: true");
                            }
                        }
                    } catch (Exception e) {
                        // This goes straight to android.util.Log, so the warning prints whatever
                        // the current level is.
                        android.util.Log.w(TAG, "Error while loading custom properties file log level");
                    }
                }

            } catch (Exception | Error error) {
                printStackTrace(error);
            }

            return null;
        }
    }

    /**
     * Method to set the log level
     *
     * @param level to log
     */
    public static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
        // Enabling debugging here is one-way: lowering the level later to error or none does not
        // turn WebView debugging back off.
        if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info ||
                logLevel == LOG_LEVEL.warn) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Enable Remote WebView debugging
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            } catch (Exception e) {
                //sometimes in non-UI thread this raises exception.
                Log.v(TAG, "Non UI thread. Remote WebView debug not enabled");
            }
        }
    }

    public static LOG_LEVEL getLogLevel() {
        return logLevel;
    }

    /**
     * Block to log verbose messages
     *
     * @param tag     to log
     * @param message to convey
     */
    public static void v(String tag, String message) {
        logMessage(LOG_LEVEL.verbose, tag, message);
    }

    /**
     * Block to log debug messages
     *
     * @param tag     to log
     * @param message to convey
     */
    public static void d(String tag, String message) {
        logMessage(LOG_LEVEL.debug, tag, message);
    }

    /**
     * Block to log info messages
     *
     * @param tag     to log
     * @param message to convey
     */
    public static void i(String tag, String message) {
        logMessage(LOG_LEVEL.info, tag, message);
    }

    /**
     * Block to log warning messages
     *
     * @param tag     to log
     * @param message to convey
     */
    public static void w(String tag, String message) {
        logMessage(LOG_LEVEL.warn, tag, message);
    }

    /**
     * Block to log error messages
     *
     * @param tag     to log
     * @param message to convey
     */
    public static void e(String tag, String message) {
        logMessage(LOG_LEVEL.error, tag, message);
    }

    /**
     * Block to handle according to the levels
     *
     * @param level   of log
     * @param tag     to log
     * @param message to convey
     */
    private static void logMessage(LOG_LEVEL level, String tag, String message) {
        // A message prints when the current level is at or below the message's level in the order
        // verbose, debug, info, warn, error. For example, at level info, v and d are dropped while
        // i, w and e print; at none, nothing prints.
        switch (level) {
            case verbose:
                if (logLevel == LOG_LEVEL.verbose) {
                    android.util.Log.v(tag, LOG_PREFIX + tag + " : " + message);
                }
                break;
            case debug:
                if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug) {
                    android.util.Log.d(tag, LOG_PREFIX + tag + " : " + message);
                }
                break;
            case info:
                if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info) {
                    android.util.Log.i(tag, LOG_PREFIX + tag + " : " + message);
                }
                break;
            case warn:
                if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info ||
                        logLevel == LOG_LEVEL.warn) {
                    android.util.Log.w(tag, LOG_PREFIX + tag + " : " + message);
                }
                break;
            case error:
                if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info ||
                        logLevel == LOG_LEVEL.warn || logLevel == LOG_LEVEL.error) {
                    android.util.Log.e(tag, LOG_PREFIX + tag + " : " + message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Block to print stack trace
     *
     * @param throwable to log
     */
    public static void printStackTrace(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        // Stack traces go to standard error, and only at levels verbose through warn; setting the
        // level to error hides them even though error messages still print.
        if (logLevel == LOG_LEVEL.none || logLevel == LOG_LEVEL.error) {
            return;
        }

        throwable.printStackTrace();
    }

    /**
     * Convert a string to its log level value
     *
     * @param logLevelString string representation
     *
     * @return {@link LOG_LEVEL} value, or none if the string is empty or invalid
     */
    public static LOG_LEVEL getLogLevelValueForString(String logLevelString) {
        LOG_LEVEL logLevel = LOG_LEVEL.none;

        if (!TextUtils.isEmpty(logLevelString)) {
            try {
                // Case is folded with a fixed locale so that "INFO" becomes "info" on any device
                // locale and matches the enum constant name.
                logLevel = Enum.valueOf(LOG_LEVEL.class, logLevelString.toLowerCase(Locale.US));
            } catch (IllegalArgumentException ex) {
                // An unknown name falls through and returns none, the same result as an empty
                // string.
                android.util.Log.e(TAG, "Invalid log_level string");
            }
        }

        return logLevel;
    }

    /**
     * Read the custom properties file stored on device
     *
     * @return map of property names to values, or null if the file is not available
     */
    @SuppressLint("HardwareIds")
    public static Map<String, String> getOnDeviceCustomProperties(Context appContext) {
        Map<String, String> customProperties = null;

        try {

            String fileName = "zapr.properties";
            // getExternalFilesDir can return null when external storage is unavailable, and in
            // that case the method returns null.
            File dir = appContext.getExternalFilesDir(null);
            if (dir != null) {
                File customPropertyFile = new File(dir.getAbsolutePath() + "/" + fileName);
                if (customPropertyFile.exists() && customPropertyFile.isFile()) {

                    InputStream inputStream = null;
                    Properties properties = new Properties();

                    try {
                        inputStream = new FileInputStream(customPropertyFile);
                        properties.load(inputStream);
                        // The map is created only after load succeeds, so an IOException also
                        // returns null; null therefore means missing, unreadable or unavailable,
                        // and an empty map means a readable file with no entries.
                        customProperties = new HashMap<>();
                        // stringPropertyNames returns only entries whose keys and values are both
                        // strings.
                        Set<String> keys = properties.stringPropertyNames();
                        for (String key : keys) {
                            customProperties.put(key, properties.getProperty(key));
                        }
                    } catch (IOException ioe) {
                        android.util.Log.w(TAG, "Error while loading custom properties file");
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Error while loading custom properties file!");
        }
        return customProperties;
    }

    /**
     * Get the log level its set on device
     *
     * @return {@link LOG_LEVEL} value
     */
    public static LOG_LEVEL getLogLevelSetOnDevice(Context appContext) {
        // Unlike the background task, this method only reports the value from the file and does
        // not apply it. It returns none for a null context, a missing file or key, or an
        // unrecognised value.
        LOG_LEVEL logLevel = LOG_LEVEL.none;
        if (appContext == null) {
            return logLevel;
        }
        try {
            Map<String, String> customPropertyMap = getOnDeviceCustomProperties(appContext);
            if (customPropertyMap != null &&
                    customPropertyMap.containsKey("log_level")) {
                logLevel = getLogLevelValueForString(customPropertyMap.get("log_level"));
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Error while loading custom properties file log level");
        }
        return logLevel;
    }

    /**
     * Write the message to log file
     *
     * @param logMessage {@link String}
     */
    public void writeLogToFile(String tag, String logMessage) {
        // The file is written only while the static flag is on, but the message still reaches
        // logcat through the i call at the end either way.
        if (shouldWriteToLogFile) {
            try {
                if (mAppContext != null &&
                        !TextUtils.isEmpty(mLogFileName) &&
                        Util.isStorageAvailable()) {
                    File file = mAppContext.getExternalFilesDir(null);
                    if (file != null) {
                        // The resulting file is <external files
                        // dir>/Ariel/Logs/<mLogFileName>.log, and the directories are created on
                        // first use.
                        String filePath = file.getAbsolutePath() + "/Ariel";
                        try {
                            File dir = new File(filePath + "/Logs/");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            String logFilePath = filePath + "/Logs/" + mLogFileName + ".log";
                            File logFile = new File(logFilePath);
                            if (!logFile.exists()) {
                                logFile.createNewFile();
                            }

                            // The file is opened in append mode on every call and closed after one
                            // line. Closing flushes the buffered writer, so each message is on
                            // disk before the method returns.
                            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
                            // The pattern writes day/month/four-digit-year, then two spaces, then
                            // 24-hour hours:minutes:seconds, with every field zero-padded.
                            String datePattern = "%1$te/%1$tm/%1$tY  %1$tH:%1$tM:%1$tS";
                            String time = String.format(Locale.US, datePattern, new Date());
                            out.println(time + " : " + logMessage);
                            out.close();
                        } catch (IOException e) {
                            printStackTrace(e);
                        }
                    }
                }
            } catch (Exception | Error error) {
                printStackTrace(error);
            }
        }

        // The line is logged at info level, so it appears in logcat only when the level is
        // verbose, debug or info, even if it was already written to the file.
        i(tag, logMessage);
    }
}
