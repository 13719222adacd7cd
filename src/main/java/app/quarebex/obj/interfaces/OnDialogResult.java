/*
 * Callback through which a dialog hands back its text result.
 */
package app.quarebex.obj.interfaces;

public interface OnDialogResult {
    void onTextResult(String result);
}
