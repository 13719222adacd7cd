/*
 * Robolectric tests of the account-information screen that a verified user with the walkthrough
 * done reaches on launch. The first test walks through validation of name, birth date and gender,
 * picks a gallery picture, and recreates the activity while the profile is being created. It then
 * checks the stored user document, both uploaded images, the start of MainActivity and the
 * LoggedUser values. The second test checks that the camera option first asks for storage
 * permission, sends a user who denies it to app settings, and after a grant accepts a captured
 * picture.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;

import app.quarebex.obj.LoggedUser;
import app.quarebex.ui.LoginActivity;
import app.quarebex.ui.MainActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

/**
 * Account setup (ProfileInformationFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest extends Screens {
    /**
     * Kept as a field so a test can recreate the activity it built.
     */
    private ActivityController<LoginActivity> controller;

    /**
     * Creates and verifies an account and marks the walkthrough as done, so that launching
     * LoginActivity ends on the account-information destination, which the assertion checks before
     * any test step runs.
     */
    private LoginActivity accountSetup() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@mail.com", "secret1");
        FirebaseAuth.verify("bob@mail.com");
        walkthroughDone();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        LoginActivity activity = controller.get();
        assertEquals(R.id.accountInformationFragment, destination(activity, R.id.authNavHost));
        return activity;
    }

    /**
     * Goes back yearsAgo years and then two more days, so the person has just passed that birthday
     * and the age is exactly yearsAgo; for 18 that is an 18-year-old. It returns the field text,
     * which stays empty when the screen rejects the date.
     */
    private static String birthDate(LoginActivity activity, int yearsAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -yearsAgo);
        date.add(Calendar.DAY_OF_YEAR, -2);
        click(activity, R.id.dateOfBirth);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return ((EditText) activity.findViewById(R.id.dateOfBirth)).getText().toString();
    }

    /**
     * Writes an 800 by 600 JPEG, larger than the 512-pixel resize limit, in the given pixel format
     * to a temporary file that stands for a gallery pick or a camera capture.
     */
    private static File jpeg(Bitmap.Config config) throws Exception {
        File file = File.createTempFile("picked", ".jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, config).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void setupChecksTheFieldsAndAgeThenCreatesTheProfile() throws Exception {
        LoginActivity activity = accountSetup();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        click(activity, R.id.createButton);
        // With every field empty, the first complaint is the generic empty-fields message.
        assertTrue(dialogText().contains(string(R.string.some_fields_empty)));
        // The mixed-case input is expected back with only its first letter capitalized, as the
        // stored "Name" assertion below shows.
        type(activity, R.id.accountName, "bOB");
        // 17 and 101 are rejected, while 100 and 18 are accepted, so both age limits are
        // inclusive.
        assertEquals("", birthDate(activity, 17));
        assertTrue(dialogText().contains(string(R.string.too_young)));
        assertEquals("", birthDate(activity, 101));
        assertTrue(dialogText().contains(string(R.string.too_old)));
        assertFalse(birthDate(activity, 100).isEmpty());
        assertFalse(birthDate(activity, 18).isEmpty());
        String birth = birthDate(activity, 30);
        assertFalse(birth.isEmpty());
        click(activity, R.id.createButton);
        // With name and date valid, gender is the next missing field.
        assertTrue(dialogText().contains(string(R.string.choose_gender)));
        click(activity, R.id.maleToggle);

        click(activity, R.id.profilePictureAccount);
        // Item 0 of the picture dialog is the gallery, which starts an ACTION_PICK for a result.
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a file Uri as the picked data, which is read through the ContentResolver.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(Bitmap.Config.ARGB_8888))));
        idle();
        // Clipping the image view to its outline is used as the sign that the picked picture was
        // placed.
        assertTrue(((ImageView) activity.findViewById(R.id.profilePictureAccount)).getClipToOutline());

        // A turn while the profile is created.
        activity.findViewById(R.id.createButton).performClick();
        // Recreated before the looper runs, so profile creation must still finish and navigate
        // from the new activity instance.
        controller.recreate();
        idle();
        activity = controller.get();
        Map<String, Object> user = FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getData();
        assertEquals("Bob", user.get("Name"));
        assertEquals("MALE", user.get("Gender"));
        // Thirty years and two days before today gives an age of 30, stored as a Long.
        assertEquals(30L, user.get("Age"));
        assertEquals(birth, user.get("Birth"));
        assertEquals(false, user.get("Visible"));
        assertEquals(0L, user.get("MeetCount"));
        assertEquals(0L, user.get("Rating"));
        assertEquals(false, user.get("PhoneVisibility"));
        assertFalse(user.containsKey("Phone"));
        // Both the full picture and the 200x200 variant must exist under the user's uid; 1 << 24
        // allows downloads of up to 16 MiB.
        assertNotNull(FirebaseStorage.getInstance().getReference(uid + ".jpeg").getBytes(1 << 24).getResult());
        assertNotNull(FirebaseStorage.getInstance().getReference(uid + "_200x200.jpeg").getBytes(1 << 24).getResult());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bob", LoggedUser.getInstance().getName());
        assertNotNull(LoggedUser.getInstance().getProfileImageBytes());
    }

    @Test
    public void cameraPictureNeedsTheStoragePermissions() throws Exception {
        LoginActivity activity = accountSetup();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera option has an app that can
        // handle the capture intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(activity, R.id.profilePictureAccount);
        // Item 1 of the picture dialog is the camera, which first shows the storage-permission
        // rationale.
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        idle();
        assertTrue(dialogText().contains(string(R.string.storage_permission_text)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying both requested permissions leads to a second dialog whose positive button opens
        // this app's settings page.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After the grant, the same camera choice goes straight to the capture intent with no
        // rationale.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity, R.id.profilePictureAccount);
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Exactly one file exists in files/pictures, the one created for this capture before the
        // intent was sent.
        File[] files = new File(activity.getFilesDir(), "pictures").listFiles();
        assertEquals(1, files.length);
        // Moving a real JPEG into that file stands for the camera writing its output there; the
        // result carries null data because the picture is read from the file.
        assertTrue(jpeg(Bitmap.Config.RGB_565).renameTo(files[0]));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertTrue(((ImageView) activity.findViewById(R.id.profilePictureAccount)).getClipToOutline());
        assertFalse(dialogText().contains(string(R.string.something_went_wrong)));
    }
}
