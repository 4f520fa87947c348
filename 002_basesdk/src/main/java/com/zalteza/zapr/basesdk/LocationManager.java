package com.zalteza.zapr.basesdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.app.ActivityCompat;

import com.zalteza.zapr.basesdk.model.LocationValue;

/**
 * Class to fetch the sdk.location being updated
 */
public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();

    /**
     * Block to fetch location. Falls back to the cached location if none is currently available.
     *
     * @param context application context
     *
     * @return sdk.location value
     */
    public static LocationValue getLocation(Context context) {
        // This stays null if anything below throws, so callers get null instead of an exception.
        LocationValue locationValue = null;

        try {
            Location location = getLegacyLocation(context);

            //If the value returned is not null, prepare the sdk.location value and save it in sdk.location cache
            if (location != null) {
                locationValue = new LocationValue(location.getLatitude(), location.getLongitude(), location.getTime(),
                        location.getAccuracy());
                // Only a freshly fetched fix is written to the cache, so a cached value is never
                // overwritten by an empty result.
                Util.saveLocation(context, locationValue);

            } else {
                // This can still be null when nothing has been cached yet.
                locationValue = Util.getLocationFromCache(context);

            }
        } catch (Exception e) {
            Log.e(TAG, "Error while getting location");
            Log.printStackTrace(e);
        }

        return locationValue;
    }

    /**
     * Method to fetch the location using the legacy mechanism of fetching location
     *
     * @param context application context
     *
     * @return location instance, or null if its not able to fetch the current location given the sdk permissions
     */
    private static Location getLegacyLocation(Context context) {
        Location location = null;
        try {
            android.location.LocationManager locationManager = (android.location.LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                //Use the gps provider. If the developer integration has not given permissions, using a network
                // provider. If both not available, then give up without logging.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Once fine permission is granted, the coarse branch is skipped, so the
                    // network provider is never consulted in that case.
                    location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);

                    //GPS Accuracy value checked.
                    if (location != null && location.hasAccuracy() && location.getAccuracy() < 500) {
                        // A GPS fix reporting accuracy under 500 is returned here without logging.
                        // A fix with no accuracy, or with 500 or more, falls through and is still
                        // returned below.
                        return location;
                    }

                } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // This is reached only when fine permission is denied and coarse permission is
                    // granted.
                    location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                }

                //If the location returned is not null, log it and return it
                if (location != null) {
                    Log.v(TAG, "Using location : Lat,Long: " + location.getLatitude() + ", " + location.getLongitude()
                            + " ,Accuracy:" + location.getAccuracy());

                    return location;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while fetching location using legacy location api");
            Log.printStackTrace(e);
        }
        // This is null when no location permission is granted, the service is missing, or no
        // last-known fix exists.
        return location;
    }
}
