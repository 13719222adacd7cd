/*
 * Shows a full-screen dialog for editing a bio and returns the edited text through an
 * OnDialogResult. The constructor builds the window, fills the field and calls show() itself, so
 * creating the object displays it. Only the save button reports a result; close and the back key
 * dismiss without a callback.
 */
package app.quarebex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.quarebex.R;
import app.quarebex.obj.interfaces.OnDialogResult;

public class BioChangeDialog extends Dialog {

	public BioChangeDialog(Context context, String bio, OnDialogResult dialogResult) {
		super(context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bio_dialog);
		setCanceledOnTouchOutside(false);
		setCancelable(true);

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Drawable backgroundOfDialog = context.getDrawable(R.color.colorPrimary);
		// Alpha runs from 0 to 255, so 200 leaves the primary-colour background partly
		// see-through.
		backgroundOfDialog.setAlpha(200);
		this.getWindow().setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
		this.getWindow().setBackgroundDrawable(backgroundOfDialog);
		this.getWindow().setWindowAnimations(R.style.DialogAnimation);

		final EditText bioTextView = findViewById(R.id.textInput);
		Button saveButton = findViewById(R.id.save);
		Button closeDialog = findViewById(R.id.close);

		// With a null bio the field keeps whatever text the layout gives it.
		if(bio!=null){
			bioTextView.setText(bio);
		}

		saveButton.setOnClickListener(v -> {
			dialogResult.onTextResult(bioTextView.getText().toString());
			dismiss();
		});

		closeDialog.setOnClickListener(v -> {
			dismiss();
		});
		show();
	}
}
