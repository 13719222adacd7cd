/*
 * Callback reporting the position of an item chosen from a list.
 */
package app.quarebex.obj.interfaces;

public interface OnItemSelected {
    void onItemSelected(int position);
}
