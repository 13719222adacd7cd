/*
 * Builds AlertDialogs from string resource IDs, each with one neutral Close button that dismisses
 * it. Both methods return the dialog without showing it, so the caller must call show().
 */
package app.quarebex.obj;

import android.app.AlertDialog;
import android.content.Context;

import app.quarebex.R;

public class DialogFactory {

    public static AlertDialog getDialogByResource(Context c, int title, int content) {
        return new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(content)
                .setNeutralButton(R.string.close,
                        (dialogInterface, i) -> dialogInterface.dismiss())
                .create();
    }

    /**
     * Same as getDialogByResource, except that the title is always the error string resource.
     */
    public static AlertDialog getErrorDialogByResource(Context c, int content) {
        return new AlertDialog.Builder(c)
                .setTitle(R.string.error)
                .setMessage(content)
                .setNeutralButton(R.string.close,
                        (dialogInterface, i) -> dialogInterface.dismiss())
                .create();
    }

}
