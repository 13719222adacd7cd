/*
 * Shows a wait message in a dialog, taken from a String or a string resource id. Either setText
 * overload can replace the message later.
 */
package app.quarebex.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.quarebex.R;

public class WaitDialog extends Dialog {

    /**
     * Both constructors set this after setContentView; both setText overloads depend on it.
     */
    private TextView waitText;

    public WaitDialog(Context context, String str){
        super(context);

        setContentView (R.layout.wait_dialog);
        waitText = findViewById(R.id.waitText);
        waitText.setText(str);
    }

    public WaitDialog(Context context, int res) {
        super(context);

        setContentView (R.layout.wait_dialog);
        waitText = findViewById(R.id.waitText);
        waitText.setText(res);
    }

    public void setText(String text) {
        waitText.setText(text);
    }

    public void setText(int res) {
        waitText.setText(res);
    }
}
