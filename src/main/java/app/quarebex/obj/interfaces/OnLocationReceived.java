/*
 * Callback that LocationReceiver calls with each broadcast Location.
 */
package app.quarebex.obj.interfaces;

import android.location.Location;

public interface OnLocationReceived {
    void locationUpdate(Location location);
}
