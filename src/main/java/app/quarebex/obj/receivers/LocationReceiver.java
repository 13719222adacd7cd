/*
 * Broadcast receiver that takes the Location stored under the "LOCATION" extra and hands it to its
 * listener.
 */
package app.quarebex.obj.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.quarebex.obj.interfaces.OnLocationReceived;

import java.util.Objects;

public class LocationReceiver extends BroadcastReceiver {
    OnLocationReceived listener;

    /**
     * Leaves listener null, so onReceive throws NullPointerException unless the listener
     * constructor is used.
     */
    public LocationReceiver() {
    }

    public LocationReceiver(OnLocationReceived listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // requireNonNull throws if the intent has no extras. The cast fails if "LOCATION" holds
        // something other than a Location.
        listener.locationUpdate((Location) Objects.requireNonNull(intent.getExtras()).get("LOCATION"));
    }
}
