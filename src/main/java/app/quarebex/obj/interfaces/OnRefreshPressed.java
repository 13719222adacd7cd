/*
 * Single callback with no arguments, run when refresh is pressed.
 */
package app.quarebex.obj.interfaces;

public interface OnRefreshPressed {
    void onRefreshPressed();
}
