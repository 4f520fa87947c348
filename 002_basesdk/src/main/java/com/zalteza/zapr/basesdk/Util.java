/*
 * Static helpers used by the SDK's ad parts. They read device and app properties for bid requests,
 * cache the advertising id and last location in the zapr_ads_pref preferences, hash strings, and
 * lay ad-server settings over an outgoing request. Only requestAdvertisingIdInfo does its work off
 * the calling thread; it writes the cache that getAdvtIdFromCache and getDoNotTrackStatus later
 * read. Every other method runs synchronously on the caller's thread.
 */
package com.zalteza.zapr.basesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalteza.zapr.basesdk.adsettings.AdUnitsModel;
import com.zalteza.zapr.basesdk.adsettings.BaseSettingsManagerModel;
import com.zalteza.zapr.basesdk.model.LocationValue;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Device, cache and request helpers shared by every part of the SDK.
 */
public class Util {

    private static final String TAG = Util.class.getSimpleName();

    /**
     * The ads cache: the same file and keys the ad views write after their own id lookup.
     */
    private static final String ADS_PREFS = "zapr_ads_pref";
    private static final String KEY_ADVT_ID = "zapr_advt_id";
    private static final String KEY_ADVT_DNT = "zapr_advt_dnt_flag";
    private static final String KEY_LOCATION = "zapr_location";

    /**
     * The request code given to ActivityCompat.requestPermissions, which is how an Activity can
     * tell this request's result apart from its own in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 7001;

    public enum DEVICE_INFO_TYPE {
        APP_BUNDLE, APP_NAME, APP_VERSION, MODEL, MAKE, OS, OS_VERSION, HARDWARE_VERSION, LANGUAGE,
        CARRIER, CONNECTION_TYPE, PPI_SCREEN_DENSITY, SCREEN_WIDTH, SCREEN_HEIGHT, ORIENTATION
    }

    public static String fetchUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Looks up the advertising id off the calling thread and caches it with its limit flag. A
     * failed lookup leaves the cache as it is.
     */
    public static void requestAdvertisingIdInfo(final Context context) {
        if (context == null) {
            return;
        }
        // Runs the lookup on the application context, so the queued task does not hold on to the
        // caller's Activity.
        final Context appContext = context.getApplicationContext();
        RequestPoolExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    // A missing or empty id is not written, so an id cached earlier is kept.
                    if (info != null && !TextUtils.isEmpty(info.getId())) {
                        setAdvertisingIdInfo(appContext, info.getId(), info.isLimitAdTrackingEnabled());
                    }
                } catch (Exception | Error e) {
                    Log.w(TAG, "Advertising id not available: " + e);
                }
            }
        });
    }

    public static void setAdvertisingIdInfo(Context context, String advertisingId, boolean doNotTrack) {
        // Id and limit flag are written in one commit, so a reader never sees one without the
        // other.
        context.getSharedPreferences(ADS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADVT_ID, advertisingId)
                .putBoolean(KEY_ADVT_DNT, doNotTrack)
                .commit();
    }

    /**
     * Returns null until an id has been cached.
     */
    public static String getAdvtIdFromCache(Context context) {
        return context.getSharedPreferences(ADS_PREFS, Context.MODE_PRIVATE).getString(KEY_ADVT_ID, null);
    }

    /**
     * False until a lookup has stored a flag.
     */
    public static boolean getDoNotTrackStatus(Context context) {
        return context.getSharedPreferences(ADS_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ADVT_DNT, false);
    }

    /**
     * Stores the alive flag where BaseSettingsManager reads it.
     */
    public static void setIsSDKAlive(Context context, boolean isAlive) {
        context.getSharedPreferences("ZaprPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("isAlive", isAlive).commit();
    }

    /**
     * Asks for the permissions of the list that are not granted yet. Only an Activity can show
     * the request, so any other context asks for nothing.
     */
    public static void requestPermissions(Context context, ArrayList<String> permissions) {
        // Does nothing for a null list or a non-Activity context, and grants nothing itself; the
        // result arrives later in the Activity.
        if (!(context instanceof Activity) || permissions == null) {
            return;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * @return the upper-case ISO country of the SIM, else of the network, else of the locale
     */
    public static String getDeviceCountry(Context context) {
        String country = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            country = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = telephonyManager.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // For example, a SIM country "in" becomes "IN". The default Locale country may itself be
        // empty, and then the result is empty as well.
        return country.toUpperCase(Locale.US);
    }

    public static String getSha1HashedAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? null : convertStringToSha1Hash(androidId);
    }

    public static String generateMD5Hash(String text) {
        return hash("MD5", text);
    }

    public static String convertStringToSha1Hash(String text) {
        return hash("SHA-1", text);
    }

    /**
     * @return the lower-case hex digest of the UTF-8 text, or null if the text is null
     */
    private static String hash(String algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Screen sizes, density, orientation (1 portrait, 2 landscape) and connection type (the codes
     * of EventConstants.NetworkConnectionTypeMap) are Integers; the rest are Strings.
     */
    public static Object getDeviceInfo(Context context, DEVICE_INFO_TYPE type) {
        // Read before the switch even for types that do not need it, so every call queries the
        // display metrics.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (type) {
            case APP_BUNDLE:
                return context.getPackageName();
            case APP_NAME:
                return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            case APP_VERSION:
                try {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // An app missing from the package manager reports an empty version rather than
                    // null.
                    return "";
                }
            case MODEL:
                return Build.MODEL;
            case MAKE:
                return Build.MANUFACTURER;
            case OS:
                return "Android";
            case OS_VERSION:
                return Build.VERSION.RELEASE;
            case HARDWARE_VERSION:
                return Build.HARDWARE;
            case LANGUAGE:
                return Locale.getDefault().getLanguage();
            case CARRIER:
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
            case CONNECTION_TYPE:
                return getConnectionType(context);
            case PPI_SCREEN_DENSITY:
                return metrics.densityDpi;
            case SCREEN_WIDTH:
                return metrics.widthPixels;
            case SCREEN_HEIGHT:
                return metrics.heightPixels;
            case ORIENTATION:
                // Any orientation other than landscape, including square or undefined, reports 1.
                return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
            default:
                return null;
        }
    }

    /**
     * 0 means no connected network, 1 Ethernet, 2 Wi-Fi, 3 any other type, 4 the 2G mobile
     * subtypes listed, 5 any other mobile subtype and 6 LTE.
     */
    private static int getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 6;
                    default:
                        return 5;
                }
            default:
                return 3;
        }
    }

    /**
     * Applies the settings to an ad request: the global values first, then those of the ad unit
     * with this id. A server URL counts only when it is an http or https URL.
     */
    public static GenericHttpRequest setCustomAdRequest(GenericHttpRequest request, BaseSettingsManagerModel settings,
                                                        String adUnitId) {
        applyAdSettings(request, settings.adServerUrl, settings.connectionTimeoutInMs, settings.readTimeoutInMs,
                settings.gzipForUpload, settings.extraHeaderMap);
        // Every unit with a matching id is applied in list order, so a later duplicate overrides
        // an earlier one. A null adUnitId matches only a unit whose id is also null.
        for (AdUnitsModel adUnit : settings.adUnitsModelList) {
            if (TextUtils.equals(adUnit.id, adUnitId)) {
                // Applied after the global values, so a unit's URL, timeouts and gzip flag win.
                // Its zero timeouts and null values keep the global ones; for example, unit-own
                // with only a URL still gets the global timeouts.
                applyAdSettings(request, adUnit.adServerUrl, adUnit.connectionTimeoutInMs, adUnit.readTimeoutInMs,
                        adUnit.gZipForUpload, adUnit.extraHeaders);
            }
        }
        return request;
    }

    private static void applyAdSettings(GenericHttpRequest request, String adServerUrl, int connectionTimeoutInMs,
                                        int readTimeoutInMs, Boolean gzip, Map<String, String> extraHeaders) {
        if (URLUtil.isNetworkUrl(adServerUrl)) {
            request.requestBaseUrl = adServerUrl;
        }
        // Zero or negative timeouts mean not set and leave the request's value in place.
        if (connectionTimeoutInMs > 0) {
            request.connectionTimeout = connectionTimeoutInMs;
        }
        if (readTimeoutInMs > 0) {
            request.readTimeout = readTimeoutInMs;
        }
        if (gzip != null) {
            request.setUseGzipForPostUpload(gzip);
        }
        // Headers from each layer are added one after another, so unit headers follow the global
        // ones on the same request.
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                request.addRequestHeader(header.getKey(), header.getValue());
            }
        }
    }

    public static boolean isConnectedToInternet(Context context) {
        // True for any connected network, whatever its type.
        return getConnectionType(context) != 0;
    }

    /**
     * @return whether some activity can handle the intent
     */
    public static boolean isIntentValid(Intent intent, Context context) {
        // Checked with queryIntentActivities before starting an intent; an intent with no handler
        // would fail in startActivity.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void saveLocation(Context context, LocationValue location) {
        // Stored as one comma-separated string in the order latitude, longitude, timestamp,
        // accuracy; for example, "1.5,2.5,100,3.0". getLocationFromCache splits it back in that
        // same order.
        context.getSharedPreferences(ADS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOCATION, location.latitude + "," + location.longitude + "," + location.timestamp
                        + "," + location.accuracy)
                .commit();
    }

    /**
     * @return the last saved location, or null when none is saved
     */
    public static LocationValue getLocationFromCache(Context context) {
        String saved = context.getSharedPreferences(ADS_PREFS, Context.MODE_PRIVATE).getString(KEY_LOCATION, null);
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        // Relies on the four-part format saveLocation writes.
        String[] parts = saved.split(",");
        return new LocationValue(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Long.parseLong(parts[2]),
                Float.parseFloat(parts[3]));
    }

    /**
     * Uses the system display density and rounds to the nearest pixel; for example, 10 dip at
     * density 2.625 is 26.25, which rounds to 26.
     */
    public static int dipToPixel(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Decodes a base64 encoded image, such as a PNG, into a drawable.
     */
    public static Drawable getDrawableFromBase64(Resources resources, String base64Image) {
        byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return new BitmapDrawable(resources, bitmap);
    }
}
