/*
 * Started service that, when either location permission is granted, registers itself for GPS
 * updates and relays each fix to the app. Each fix goes out as a local broadcast whose action is
 * the R.string.location_broadcast text, with the Location under the "LOCATION" extra. Updates are
 * removed in onDestroy, and the service cannot be bound.
 */
package app.quarebex.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.quarebex.R;

/**
 * While running and allowed to, asks LocationManager for updates and sends each fix as a local
 * broadcast, which LocationReceiver reads back from the LOCATION extra.
 */
public class LocationService extends Service implements LocationListener {
    /**
     * A fix is delivered at most about once per 60 seconds.
     */
    private static final long MIN_TIME_MS = 60000;
    /**
     * Updates also wait for 50 metres of movement, in addition to the time limit.
     */
    private static final float MIN_DISTANCE_M = 50;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without either location permission no updates are asked for.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Passing the main Looper makes onLocationChanged run on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS,
                    MIN_DISTANCE_M, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(getString(R.string.location_broadcast));
        intent.putExtra("LOCATION", location);
        // The broadcast stays within this app's process and goes only to receivers registered with
        // the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService cannot connect, so the service runs only through
        // startService.
        return null;
    }
}
