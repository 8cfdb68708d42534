/*
 * Location helper whose single method checks for either location permission and registers one
 * listener with each enabled provider, GPS and network. It returns a cached fix straight away,
 * while later fixes reach the caller through the LocationObserve callback. No method here removes
 * that listener, so fixes keep reaching the observer for as long as LocationManager holds the
 * registration.
 */
package eu.obmerex.wesgas.client.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Finds the device's location through Android's LocationManager.
 */
public class GPSHelper {

    /**
     * Receives each fix reported by either provider after registration.
     */
    public interface LocationObserve {
        void newLocation(Location location);
    }

    /**
     * Returns the last known fix of the GPS or network provider, or null, and hands every new fix
     * of the enabled providers to the observer. Without a location permission it returns null.
     */
    @SuppressLint("MissingPermission")
    public Location getCurrentLocation(Context context, LocationObserve observer) {
        // Either fine or coarse permission is enough. Only when both are missing does it return
        // null without registering anything.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                observer.newLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for updates about every 1000 ms with no minimum distance. Both providers
                // share one listener, so the observer can get interleaved fixes from each. Without
                // a Looper argument, the calling thread must have a Looper.
                locationManager.requestLocationUpdates(provider, 1000, 0, listener);
                // GPS is checked first, so its cached fix wins. The network fix is used only when
                // GPS is disabled or has no cached fix.
                if (lastKnown == null) {
                    lastKnown = locationManager.getLastKnownLocation(provider);
                }
            }
        }
        // Also null when neither provider is enabled or neither has a cached fix.
        return lastKnown;
    }
}
