/*
 * Callback that passes on the Meeter object a user picked.
 */
package app.quarebex.obj.interfaces;

import app.quarebex.obj.Meeter;

public interface OnMeeterChosen {
    void onMeeterChosen(Meeter meeter);
}
