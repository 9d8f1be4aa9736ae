/*
 * Reports whether location is on: from Android P it asks the system-wide switch, and on older
 * versions counts it as on when either the GPS or the network provider is enabled.
 */
package it.ixdatec.viber.wifi;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * Tells whether the phone's location services are on, which Wi-Fi scans need.
 */
public class LocationHelper {

    public static boolean isLocationEnabled(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
