/*
 * Shows a full-screen dialog for choosing a new profile photo, with a round preview, and reports
 * each user choice to a DialogEvent. The gallery and camera rows only notify the caller and leave
 * the dialog open; the caller can then pass a bitmap back through setImage to update the preview.
 * Save calls onImageSaved with no image argument and then dismisses, so the caller keeps track of
 * the chosen picture itself. The constructor calls show(), so building the object displays it.
 */
package app.quarebex.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.quarebex.R;
import app.quarebex.obj.ImageViewFactory;

public class ChangePhotoDialog extends Dialog {
	/**
	 * Kept as a field, unlike the other views, so setImage can replace the preview after
	 * construction.
	 */
	private ImageView photoViewer;

	public ChangePhotoDialog(Context context, DialogEvent dialogEvent) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_picture_dialog);
		setCanceledOnTouchOutside(false);
		setCancelable(true);

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Drawable backgroundOfDialog = context.getDrawable(R.color.colorPrimary);
		backgroundOfDialog.setAlpha(200);
		this.getWindow().setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
		this.getWindow().setBackgroundDrawable(backgroundOfDialog);
		this.getWindow().setWindowAnimations(R.style.DialogAnimation);

		Button saveButton = findViewById(R.id.save);
		Button closeDialog = findViewById(R.id.close);
		photoViewer = findViewById(R.id.photo);
		final LinearLayout pickFromGallery = findViewById(R.id.pickFromGallery);
		final LinearLayout takeNewPicture = findViewById(R.id.takeNewPicture);

		closeDialog.setOnClickListener(v -> dismiss());
		ImageViewFactory.makeRound(photoViewer);

		pickFromGallery.setOnClickListener(v -> dialogEvent.onPickFromGallery());

		takeNewPicture.setOnClickListener(v -> dialogEvent.onTakePicture());

		saveButton.setOnClickListener(v -> {
			dialogEvent.onImageSaved();
			dismiss();
		});

		show();
	}

	public void setImage(Bitmap bitmap) {
		photoViewer.setImageBitmap(bitmap);
	}

	public interface DialogEvent {
		void onPickFromGallery();
		void onTakePicture();
		void onImageSaved();
	}
}
