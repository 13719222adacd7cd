/*
 * Collects a new user's name, birth date, gender, optional phone number and optional profile
 * picture, and hands them to the activity-scoped ProfileInformationViewModel to create the
 * account. The picture can come from the camera, from a gallery pick or from the signed-in
 * Facebook profile, and it always ends in selectedImage. The birth date comes back through
 * onDateSet, which sets both the visible text and the age field. Pressing create checks the
 * fields, then calls updateInfo. The observer set in onViewCreated turns each RegisterStatus into
 * wait-dialog text, an error dialog or, on COMPLETED, a jump to MainActivity.
 */
package app.quarebex.ui.authentication.register.information;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.ImageModifier;
import app.quarebex.obj.ImageSaver;
import app.quarebex.obj.ImageViewFactory;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.RegisterStatus;
import app.quarebex.ui.MainActivity;
import app.quarebex.views.WaitDialog;

import com.bumptech.glide.Glide;
import com.facebook.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class ProfileInformationFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    private ProfileInformationViewModel profileInformationViewModel;
    private ToggleButton maleToggle, femaleToggle;
    private ImageView profileImage;
    private WaitDialog waitDialog;
    /**
     * Stays NOT_SET until a gender toggle is tapped, and the create button refuses to go on while
     * it is NOT_SET.
     */
    private Gender selectedGender = Gender.NOT_SET;
    private EditText name, date, phoneNumber;
    /**
     * Bitmap that will be saved and uploaded; a null value means no picture bytes reach the view
     * model.
     */
    private Bitmap selectedImage;
    //Camera, gallery and permission request codes
    private final int REQUEST_IMAGE_CAPTURE = 24817;
    private final int PICK_IMAGE = 24818;
    private final int REQUEST_STORAGE_PERMISSION = 24819;
    /**
     * Created in onViewCreated, so the click handlers and result callbacks that use it can only
     * run after that point.
     */
    private ImageModifier modifier;
    /**
     * Written only by onDateSet, and only for ages from 18 to 100 inclusive; it keeps its last
     * accepted value if a later pick is rejected.
     */
    private long age;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the view model and its pending status outlive a recreated
        // view of this fragment.
        profileInformationViewModel =
                new ViewModelProvider(requireActivity()).get(ProfileInformationViewModel.class);
        return inflater.inflate(R.layout.fragment_account_information, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result carries no data intent, so the modifier is called with true to read the
        // captured file; if it throws, selectedImage keeps its previous value.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                selectedImage = modifier.getResizedBitmap(modifier.handleSamplingAndRotationBitmap(true));
                profileImage.setImageBitmap(selectedImage);
                clearPadding();
            } catch (Exception ex) {
                ex.printStackTrace();
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.something_went_wrong).show();
            }
        }
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {

                // A gallery result carries the picked content URI, which must reach the modifier
                // before it decodes, so the call passes false.
                modifier.setSelectedImage(data.getData());
                selectedImage = modifier.getResizedBitmap(modifier.handleSamplingAndRotationBitmap(false));

                profileImage.setImageBitmap(selectedImage);
                clearPadding();
            } catch (Exception ex) {
                ex.printStackTrace();
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.something_went_wrong).show();
            }
        }
    }

    /**
     * Encodes at JPEG quality 100; a null bitmap returns null, and the view model then skips the
     * picture upload.
     */
    private byte[] getImageBytes(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    private void createImageCapture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle image capture, the method returns without any message.
        if (cameraIntent.resolveActivity(requireContext().getPackageManager()) != null) {
            File createdFile = null;
            try {
                createdFile = modifier.createImageFile();
            } catch (IOException ex) {
                Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (createdFile != null) {
                // getUriForFile throws unless a FileProvider with exactly this authority is
                // declared, and the camera app writes the photo to the returned URI.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireContext(), "app.quarebex.fileprovider", createdFile));
                startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first result is checked; it is the write permission, which comes first in
            // the request array. An empty result array (a cancelled request) does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createImageCapture();
            } else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Refused with no rationale due: the permission is denied for good, so only the
                // app's settings can grant it now.
                new AlertDialog.Builder(requireContext()).setTitle(R.string.storage_permission)
                        .setMessage(R.string.storage_permission_text)
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.goto_settings, (dialog, which) ->
                                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", requireActivity().getPackageName(), null))))
                        .create().show();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        modifier = new ImageModifier(requireContext());
        TextView termsText = view.findViewById(R.id.termsAndConditionsText);
        name = view.findViewById(R.id.accountName);
        date = view.findViewById(R.id.dateOfBirth);
        phoneNumber = view.findViewById(R.id.phoneNumber);
        profileImage = view.findViewById(R.id.profilePictureAccount);
        femaleToggle = view.findViewById(R.id.femaleToggle);
        maleToggle = view.findViewById(R.id.maleToggle);
        Button create = view.findViewById(R.id.createButton);
        ImageView back = view.findViewById(R.id.backButton);
        ImageView image = view.findViewById(R.id.image);
        // Decorative header image, loaded through Glide like the other images.
        Glide.with(requireView()).load(requireActivity().getDrawable(R.drawable.ic_profile_information)).into(image);
        back.setOnClickListener(v ->
                requireActivity().onBackPressed());
        // With a Facebook login, the name and picture are prefilled; without one, both start
        // empty.
        Profile facebookProfile = Profile.getCurrentProfile();
        if (facebookProfile != null) {
            name.setText(facebookProfile.getFirstName() + " " + facebookProfile.getLastName());
            Uri profileUri = facebookProfile.getProfilePictureUri(200, 200);
            // Glide shows a 200 by 200 preview right away, while the thread below fetches a larger
            // copy for upload.
            Glide.with(requireContext()).load(profileUri).into(profileImage);
            Thread thread = new Thread(() -> {
                try {
                    URL url = new URL("https://graph.facebook.com/" + facebookProfile.getId() + "/picture?type=large&width=2000&height=2000");
                    // clearPadding changes views, so it is posted to the UI thread instead of
                    // being run on this worker thread.
                    profileImage.post(this::clearPadding);
                    // If the download fails, selectedImage keeps its earlier value, which can
                    // still be null, while the Glide preview stays on screen.
                    selectedImage = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            // A daemon thread does not keep the process alive if the download is still running.
            thread.setDaemon(true);
            thread.start();
        }
        femaleToggle.setOnClickListener(v -> {
            // The toggle has already flipped itself when this runs. If both are now on, male is
            // turned off; otherwise female was just turned off and is switched back on, so a
            // gender can't be cleared by tapping it again.
            if (maleToggle.isChecked() && femaleToggle.isChecked()) maleToggle.setChecked(false);
            else femaleToggle.setChecked(true);
            selectedGender = Gender.FEMALE;
        });
        maleToggle.setOnClickListener(v -> {
            if (femaleToggle.isChecked() && maleToggle.isChecked()) femaleToggle.setChecked(false);
            else maleToggle.setChecked(true);
            selectedGender = Gender.MALE;
        });
        profileImage.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.dialog_photo_option).setItems(R.array.photo_options, (dialog, which) -> {
                // List index 1 starts the camera path, which needs both storage permissions; any
                // other index opens the gallery picker.
                if (which == 1) {
                    if (requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED && requireContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        createImageCapture();
                    } else {
                        // With a rationale due, the reused builder's dialog only offers the app's
                        // settings page and does not request the permissions.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            builder.setTitle(R.string.storage_permission).setMessage(R.string.storage_permission_text)
                                    .setNegativeButton(R.string.close, (storageDialog, button) -> storageDialog.dismiss()).
                                    setPositiveButton(R.string.goto_settings, (storageDialog, button) -> {
                                        final Intent i = new Intent();
                                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                                        startActivity(i);
                                    });
                            builder.create().show();
                        } else {
                            // On a first request, or after a denial with "don't ask again", the
                            // dialog's continue button requests both permissions;
                            // onRequestPermissionsResult picks up the answer.
                            builder.setTitle(R.string.storage_permission).setMessage(R.string.storage_permission_text)
                                    .setPositiveButton(R.string.continue_text, (storageDialog, button) ->
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION));
                            builder.create().show();
                        }

                    }
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(intent, PICK_IMAGE);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        });
        create.setOnClickListener(v ->
        {
            // Name and date are required and phone number is optional; gender is checked only
            // after both fields pass.
            if (name.getText().toString().isEmpty() || date.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.some_fields_empty).show();
            } else if (selectedGender == Gender.NOT_SET) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.choose_gender).show();
            } else {
                // The dialog cannot be cancelled, so the user waits until the observer dismisses
                // it or replaces its text.
                waitDialog = new WaitDialog(requireContext(), getString(R.string.creating_account));
                waitDialog.setCancelable(false);
                waitDialog.show();
                // The picture is saved on the device before the upload starts, whether or not the
                // upload succeeds.
                new ImageSaver(requireContext()).saveImageBitmap(selectedImage);
                profileInformationViewModel.
                        updateInfo(formatText(name.getText().toString()), selectedGender, phoneNumber.getText().toString(),
                                date.getText().toString(), age, getImageBytes(selectedImage));
            }
        });
        date.setOnClickListener(v ->
        {
            // Hides any open keyboard so it does not cover the date picker.
            if (requireActivity().getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(Objects.requireNonNull(requireActivity().getCurrentFocus()).getWindowToken(),
                        0);
            }

            // The picker opens on today's date, and onDateSet receives the picked date.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
                    ProfileInformationFragment.this, year, month, day);
            datePickerDialog.show();
        });
        SpannableString spannableString = new SpannableString(getString(R.string.terms_and_con_text));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://terms.example/config/terms_and_conditions.html"));
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Position of the link inside the localized terms text
        int start = 46;
        int end = 66;
        // The offsets differ per country, and each pair must lie within the length of its
        // localized string or setSpan throws.
        String countryCode = Locale.getDefault().getCountry();
        if (countryCode.equals("SK")) {
            start = 27;
            end = 60;
        } else if (countryCode.equals("CZ")) {
            start = 28;
            end = 58;
        }
        spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(spannableString);
        profileInformationViewModel.getRegisterStatus().observe(getViewLifecycleOwner(), status -> {
            // The reset below posts null, so the null check keeps that reset from being handled
            // again.
            if (status != null) {
                if (status == RegisterStatus.COMPLETED) {
                    // A view made again while registering has no wait dialog of its own.
                    if (waitDialog != null) waitDialog.dismiss();
                    // The name is stored exactly as typed, not as formatted by formatText.
                    new PreferencesEditor(requireContext()).setProfileInfo(name.getText().toString(), 0);
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TOP together with finishing this activity drops the registration
                    // screens from the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("ShouldInit", true);
                    startActivity(intent);
                    requireActivity().finish();
                } else {
                    updateStatus(status);
                }
                // LiveData gives its last value to every new observer, so without this reset a
                // recreated view would handle the same status again, for example opening
                // MainActivity twice.
                profileInformationViewModel.getRegisterStatus().setValue(null);
            }
        });
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, and getAge uses the same base because it passes them
        // straight to Calendar.
        long age = getAge(year, month, dayOfMonth);
        if (age < 18) {
            DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.too_young).show();
        } else if (age > 100) {
            DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.too_old).show();
        } else {
            this.age = age;
            // Adds one for display: picking 5 March 2000 gives month 2 and the text "5.3.2000".
            String dateString = dayOfMonth + "." + (month + 1) + "." + year;
            date.setText(dateString);
        }
    }

    /**
     * Year difference, minus one if today's month and day come before the birth month and day.
     * Example: a year gap of 24, born on 19 July and today 30 May gives 23.
     */
    private long getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.set(year, month, day);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Since && binds tighter than ||, this reads "earlier month, or same month and earlier
        // day": born 19 July, today 19 July is not decremented, today 18 July is.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    private String formatText(String name) {
        // Only the first character of the whole string is upper-cased and everything else is
        // lowered, so "mARIA aNNA" becomes "Maria anna"; the empty-name check in the create
        // handler keeps charAt(0) from failing.
        name = name.toUpperCase().charAt(0) + name.toLowerCase().substring(1);
        return name;
    }


    private void updateStatus(RegisterStatus status) {
        // The three failure statuses end the wait and show that status's message. Any other status
        // only updates the wait dialog text, and only if the dialog exists.
        if (status == RegisterStatus.CANNOT_CREATE || status == RegisterStatus.CANNOT_UPLOAD_DATA ||
                status == RegisterStatus.CANNOT_UPLOAD_PICTURE) {
            if (waitDialog != null) waitDialog.dismiss();
            DialogFactory.getDialogByResource(requireContext(), R.string.error, status.getResId()).show();
        } else if (waitDialog != null) {
            waitDialog.setText(status.getResId());
        }
    }

    /**
     * Run once a real picture replaces the placeholder: it makes the view round, fills it with
     * CENTER_CROP and removes the padding that framed the placeholder.
     */
    private void clearPadding() {
        ImageViewFactory.makeRound(profileImage, getResources().getDimension(R.dimen.profile_picture_image_radius));
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileImage.setPadding(0, 0, 0, 0);
    }
}
