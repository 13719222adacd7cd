/*
 * Shows the signed-in user's profile from the LoggedUser singleton and starts edits through the
 * activity-scoped ProfileViewModel. Package-private methods start each request (logout, name, bio,
 * password reset, phone visibility, picture), some behind a non-cancelable WaitDialog. The results
 * come back to LiveData observers registered in onViewCreated, and each observer acts on a
 * non-null or true value and then resets it so it is not handled again. A picture comes from the
 * camera or the gallery through ChangePhotoDialog and onActivityResult, is resized into
 * selectedImage, and is sent as JPEG bytes when the dialog reports it saved. Taking a photo first
 * checks the storage permissions and asks for them or points to the app's settings.
 */
package app.quarebex.ui.profile.mine;

import static android.app.Activity.RESULT_OK;
import static android.content.Intent.ACTION_PICK;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.ImageModifier;
import app.quarebex.obj.ImageSaver;
import app.quarebex.obj.ImageViewFactory;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.ui.LoginActivity;
import app.quarebex.ui.MainActivity;
import app.quarebex.views.BioChangeDialog;
import app.quarebex.views.ChangePhotoDialog;
import app.quarebex.views.UsernameChangeDialog;
import app.quarebex.views.WaitDialog;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ProfileFragment extends Fragment {
    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell the camera,
     * gallery and permission replies apart.
     */
    private final int REQUEST_IMAGE_CAPTURE = 24817;
    private final int PICK_IMAGE = 24818;
    private final int REQUEST_STORAGE_PERMISSION = 24819;
    /**
     * These select which dialog showOverlayDialog opens.
     */
    private final int USERNAME_CHANGE = 0, BIO_CHANGE = 1;
    /**
     * Shared by changePhoneVisibility and logout; only the latest dialog is held, and the matching
     * observer dismisses it.
     */
    private WaitDialog waitDialog;
    private ProfileViewModel viewModel;
    private PreferencesEditor editor;
    /**
     * Set by changePicture; onActivityResult puts the chosen image into it, so a result is shown
     * only after changePicture has run in this instance.
     */
    private ChangePhotoDialog changePhotoDialog;
    private ImageModifier modifier;
    /**
     * Holds the last resized camera or gallery image between onActivityResult and the dialog's
     * onImageSaved.
     */
    private Bitmap selectedImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        editor = new PreferencesEditor(requireContext());
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The gallery result passes its URI into this instance through setSelectedImage, while the
        // camera result is read with no URI from the returned intent.
        modifier = new ImageModifier(requireContext());

        ((MainActivity)requireActivity()).badgeChange(R.id.account);

        ImageView avatar = view.findViewById(R.id.profilePreferenceImage);
        ImageViewFactory.makeRound(avatar);
        LinearLayout reviews = view.findViewById(R.id.showReviews);
        SettingsFragment settingsFragment = (SettingsFragment) getChildFragmentManager().findFragmentById(R.id.settings);
        LoggedUser user = LoggedUser.getInstance();

        // Without stored image bytes the avatar falls back to a drawable: the man icon for MALE
        // and the woman icon for any other gender.
        if (user.getProfileImageBytes() == null) {
            if (user.getGender() == Gender.MALE) {
                Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_avatar_man)).into(avatar);
            } else {
                Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_avatar_woman)).into(avatar);
            }
        } else {
            Glide.with(requireContext()).load(user.getProfileImageBytes()).into(avatar);
        }

        TextView name = view.findViewById(R.id.name);
        name.setText(user.getName());
        RatingBar ratingBar = view.findViewById(R.id.rating);
        ratingBar.setRating((float) user.getRating());

        // On success the stored preferences and saved image are cleared, and LoginActivity starts
        // with CLEAR_TOP and NEW_TASK before this activity finishes; on failure an error dialog is
        // shown instead.
        viewModel.getLogoutRequestFinished().observe(getViewLifecycleOwner(), finished -> {
            if (finished != null) {
                if (waitDialog != null)
                    waitDialog.dismiss();
                if (finished) {
                    editor.clearInfo();
                    new ImageSaver(requireContext()).clearImage();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    requireActivity().finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.logout_error);
                    builder.setNeutralButton(R.string.close, (dialogInterface, i) -> dialogInterface.dismiss());
                    AlertDialog errorDialog = builder.create();
                    errorDialog.show();
                }
                // LiveData hands its latest value to each new observer, so resetting to null keeps
                // a recreated view from logging out or showing the error again.
                viewModel.getLogoutRequestFinished().setValue(null);
            }
        });

        viewModel.getNameRequestFinished().observe(getViewLifecycleOwner(), newName -> {
            if (newName != null) {
                // Only the stored preference is written from the returned name.
                editor.setNamePreference(newName);
                viewModel.getNameRequestFinished().setValue(null);
            }
        });

        viewModel.getPasswordResetFinished().observe(getViewLifecycleOwner(), passSent -> {
            if (passSent != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setNeutralButton(R.string.close, (dialogInterface, i) -> dialogInterface.dismiss());
                // On success the dialog has only a title; on failure it gets an error title and
                // message.
                if (passSent) {
                    builder.setTitle(R.string.password_reset_email);
                } else {
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.password_reset_error);
                }
                AlertDialog passDialog = builder.create();
                passDialog.show();
                viewModel.getPasswordResetFinished().setValue(null);
            }
        });

        viewModel.getRequestError().observe(getViewLifecycleOwner(), hasError -> {
            if (hasError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.value_update_error);
                builder.setNeutralButton(R.string.close, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                AlertDialog avatarDialog = builder.create();
                avatarDialog.show();
                viewModel.getRequestError().setValue(false);
            }
        });

        viewModel.getProfileImageLoadingStatus().observe(getViewLifecycleOwner(), loadingStatus -> {
            if (loadingStatus != null) {
                // On COMPLETED the new bytes are shown and also decoded into a bitmap that
                // ImageSaver stores; FAILED shows a dialog, and any other status is only reset.
                if (loadingStatus == LoadingStatus.COMPLETED) {
                    Glide.with(requireContext()).load(user.getProfileImageBytes()).into(avatar);
                    new ImageSaver(requireContext()).saveImageBitmap(BitmapFactory.decodeByteArray(user.
                            getProfileImageBytes(), 0, user.getProfileImageBytes().length));
                } else if (loadingStatus == LoadingStatus.FAILED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setNeutralButton(R.string.close, (dialogInterface, i) -> dialogInterface.dismiss());
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.image_load_error));
                    AlertDialog loadingFailedDialog = builder.create();
                    loadingFailedDialog.show();
                }
                viewModel.getProfileImageLoadingStatus().setValue(null);
            }
        });

        viewModel.getChangePhoneVisibilityRequest().observe(getViewLifecycleOwner(), finished -> {
            if (finished != null) {
                if (waitDialog != null)
                    waitDialog.dismiss();
                // On failure resetSwitch is called on the settings child fragment along with an
                // error dialog.
                if (!finished) {
                    settingsFragment.resetSwitch();
                    DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.something_went_wrong).show();
                }
                viewModel.getChangePhoneVisibilityRequest().setValue(null);
            }
        });

        // Both limits come from integer resources, and the load is started again each time the
        // view is created.
        int profileImageSize = getResources().getInteger(R.integer.firebase_image_size);
        int profileImageMaxDownload = getResources().getInteger(R.integer.firebase_max_download_size);
        viewModel.loadProfileImage(profileImageSize, profileImageMaxDownload);

        reviews.setOnClickListener(v -> {
            Bundle arg = new Bundle();
            // The destination receives a "Clear" flag set to true.
            arg.putBoolean("Clear", true);
            Navigation.findNavController(view).navigate(R.id.action_account_to_reviews, arg);
        });
    }

    /*
        Change phone visibility
     */
    void changePhoneVisibility(boolean checked) {
        waitDialog = new WaitDialog(requireContext(), R.string.please_wait);
        // The dialog cannot be cancelled, so it stays up until the phone visibility observer
        // dismisses it.
        waitDialog.setCancelable(false);
        waitDialog.show();
        viewModel.changePhone(checked);
    }

    /*
        Logout
     */
    void logout() {
        waitDialog = new WaitDialog(requireContext(), getString(R.string.please_wait));
        waitDialog.setCancelable(false);
        waitDialog.show();
        // The logout observer dismisses the wait dialog when the request finishes.
        viewModel.sendLogoutRequest();
    }

    void changeName() {
        showOverlayDialog(USERNAME_CHANGE);
    }

    void changeBio() {
        showOverlayDialog(BIO_CHANGE);
    }

    /*
        Sends a reset password email to user
     */
    void passReset() {
        // When reset is not enabled the call does nothing and shows nothing.
        if (viewModel.isEnabledPasswordReset())
            viewModel.sendPasswordResetEmail();
    }

    void changePicture() {
        changePhotoDialog = new ChangePhotoDialog(requireContext(), new ChangePhotoDialog.DialogEvent() {
            @Override
            public void onImageSaved() {
                // Saving without a chosen image sends no request.
                if (selectedImage != null)
                    viewModel.changePictureRequest(getImageBytes(selectedImage));
            }

            @Override
            public void onPickFromGallery() {
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(ACTION_PICK);
                startActivityForResult(pickIntent, PICK_IMAGE);
            }

            @Override
            public void onTakePicture() {
                // Both storage permissions must be granted to go straight to the camera. If a
                // rationale is due for either, the dialog only offers the app's settings page.
                // Otherwise the user is asked to continue, which requests both permissions.
                if (requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    createImageCapture();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.storage_permission);
                    builder.setMessage(R.string.storage_permission_text);
                    builder.setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.dismiss());
                    builder.setPositiveButton(R.string.goto_settings_storage, (dialogInterface, i) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.storage_permission);
                    builder.setMessage(R.string.storage_permission_text);
                    builder.setPositiveButton(R.string.continue_text, (dialogInterface, i) ->
                            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first result, the write permission, is checked. An empty result array, as
            // when the request is interrupted, leads to no action.
            if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                createImageCapture();
            } else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Refused with no rationale due: the permission is denied for good, so only the
                // app's settings can grant it now.
                new AlertDialog.Builder(requireContext()).setTitle(R.string.storage_permission)
                        .setMessage(R.string.storage_permission_text)
                        .setNegativeButton(R.string.close, (dialogInterface, i) -> dialogInterface.dismiss())
                        .setPositiveButton(R.string.goto_settings_storage, (dialogInterface, i) ->
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", requireActivity().getPackageName(), null))))
                        .create().show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture or pick gives a result other than RESULT_OK and is ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                // The camera image is sampled and rotated, then resized before it is kept and
                // shown in the dialog.
                selectedImage = modifier.getResizedBitmap(modifier.handleSamplingAndRotationBitmap(true));
                changePhotoDialog.setImage(selectedImage);
            } catch (Exception e) {
                e.printStackTrace();
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.something_went_wrong).show();
            }
        }
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                // Any failure here, including a null data intent, is caught and shown as a generic
                // error dialog.
                modifier.setSelectedImage(data.getData());
                selectedImage = modifier.getResizedBitmap(modifier.handleSamplingAndRotationBitmap(false));
                changePhotoDialog.setImage(selectedImage);
            } catch (Exception e) {
                e.printStackTrace();
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.something_went_wrong).show();
            }
        }
    }

    private void createImageCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take pictures, the method returns without starting anything or telling the
        // user.
        if (cameraIntent.resolveActivity(requireContext().getPackageManager()) != null) {
            File imageFile = null;
            try {
                // If the file cannot be created a toast is shown and imageFile stays null, so no
                // camera is started.
                imageFile = modifier.createImageFile();
            } catch (IOException ex) {
                Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }
            if (imageFile != null) {
                // FileProvider needs this authority to match a provider declared by the app; the
                // camera writes the full photo to the returned URI.
                Uri photoURI = FileProvider.getUriForFile(requireContext(), "app.quarebex.fileprovider", imageFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private byte[] getImageBytes(Bitmap selectedImage) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 turns the bitmap into the bytes sent with the picture change
        // request.
        selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /*
        Method to show dialog to change name and bio.
     */
    void showOverlayDialog(int request) {
        // Each dialog starts with the current name or bio and passes the edited value to the view
        // model. Any other request value opens nothing.
        LoggedUser user = LoggedUser.getInstance();
        if (request == USERNAME_CHANGE) {
            new UsernameChangeDialog(requireContext(), user.getName(), name -> viewModel.changeNameRequest(name));
        } else if (request == BIO_CHANGE) {
            new BioChangeDialog(requireContext(), user.getBio(), bio -> viewModel.changeBioRequest(bio));
        }
    }
}
