/*
 * Builds and immediately shows a full-screen, semi-transparent dialog with the current username
 * and a text field. Save hands the typed text to the OnDialogResult callback and closes it; Close
 * only dismisses. The back key cancels it, but outside taps do not.
 */
package app.quarebex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.quarebex.R;
import app.quarebex.obj.interfaces.OnDialogResult;

public class UsernameChangeDialog extends Dialog {
    public UsernameChangeDialog(Context context, String username, OnDialogResult result) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.username_dialog);
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        Drawable backgroundColor = context.getDrawable(R.color.colorPrimary);
        // Alpha 200 of 255 leaves the background roughly 78% opaque.
        backgroundColor.setAlpha(200);

        // Sized in raw pixels to the whole display.
        getWindow().setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
        getWindow().setBackgroundDrawable(backgroundColor);
        getWindow().setWindowAnimations(R.style.DialogAnimation);

        EditText textInput = findViewById(R.id.textInput);
        Button save = findViewById(R.id.save);
        Button close = findViewById(R.id.close);
        TextView textView = findViewById(R.id.name);

        textView.setText(username);

        save.setOnClickListener(view -> {
            // Text goes out unvalidated, so the callback may receive an empty string.
            result.onTextResult(textInput.getText().toString());
            dismiss();
        });

        close.setOnClickListener(view -> {
            dismiss();
        });

        // The constructor displays the dialog itself, so callers never call show().
        show();
    }
}
