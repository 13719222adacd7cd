/*
 * Drives the signed-in user's own profile screen under Robolectric and checks each setting against
 * the users document in FirebaseFirestore, the PreferencesEditor values and the intents the
 * activity starts. account signs a user in with the Screens helpers, seeds a rating, starts
 * MainActivity and taps the account tab. uid keeps that user's id so user() can reread the
 * document. Settings are reached through settings, which walks from the main navigation host to
 * the current destination's preference fragment. clickSetting idles the main looper after each
 * tap, so dialogs and writes have run before a test asserts.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.obj.PreferencesEditor;
import app.quarebex.services.MessagingService;
import app.quarebex.ui.LoginActivity;
import app.quarebex.ui.MainActivity;

import com.facebook.Profile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The own profile with its settings, and the user's reviews.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Screens {
    /**
     * Set by account, or directly by a test, before user() reads the document; it is null until
     * then.
     */
    private String uid;

    private MainActivity account() {
        uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        // Written after signedInUser has created the document and before MainActivity starts, so
        // the profile screen shows 3.5 when it first loads.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("Rating", 3.5);
        MainActivity main = startMain();
        // Tapping the account tab makes the profile the current destination, which settings needs.
        click(main, R.id.account);
        return main;
    }

    /**
     * Walks two fragment managers: the host's child manager gives the current destination, and
     * that fragment's child manager holds the preference fragment. If the profile is not the
     * current destination, the cast or the next call fails.
     */
    private static PreferenceFragmentCompat settings(MainActivity main) {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainNavHost);
        Fragment profile = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return (PreferenceFragmentCompat) profile.getChildFragmentManager().findFragmentById(R.id.settings);
    }

    private static void clickSetting(MainActivity main, int key) {
        // key is the string resource whose text is the preference key; idling afterwards lets the
        // dialog or write the click started run first.
        settings(main).findPreference(main.getString(key)).performClick();
        idle();
    }

    private Map<String, Object> user() {
        // Rereads the whole users document for uid, so each assertion sees what the settings
        // screen last wrote.
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getData();
    }

    private static void enter(String text) {
        // Assumes the latest shown dialog is the text editor that the preceding clickSetting
        // opened.
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.textInput)).setText(text);
        dialog.findViewById(R.id.save).performClick();
        idle();
    }

    @Test
    public void profileShowsNameRatingAndChangesNameAndBio() {
        MainActivity main = account();
        assertEquals("Ann", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(3.5, ((RatingBar) main.findViewById(R.id.rating)).getRating(), 0);
        clickSetting(main, R.string.preferences_name);
        // Two spaces must be refused with the update error text; the next lines reopen the editor
        // for a real name.
        enter("  ");
        assertTrue(dialogText().contains(string(R.string.value_update_error)));
        clickSetting(main, R.string.preferences_name);
        enter("Anna");
        // A saved name goes to both the users document and the local preferences.
        assertEquals("Anna", user().get("Name"));
        assertEquals("Anna", new PreferencesEditor(main).getProfileName());
        clickSetting(main, R.string.preferences_bio);
        enter("Coffee lover");
        assertEquals("Coffee lover", user().get("Bio"));
    }

    @Test
    public void pictureFromTheGalleryIsUploaded() throws Exception {
        MainActivity main = account();
        clickSetting(main, R.string.preferences_pic);
        Dialog photo = dialog();
        // Picking from the gallery starts an activity for a result; the recorded intent is kept so
        // the result can be delivered to that same request.
        photo.findViewById(R.id.pickFromGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // A real 300 by 300 JPEG is written to a temp file so the app gets decodable image data
        // behind a file URI.
        File file = File.createTempFile("picked", ".jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult matches the recorded intent to its request code and hands back the file
        // URI as the picked data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // The upload runs only when save is pressed, after the picked picture has been handled.
        photo.findViewById(R.id.save).performClick();
        idle();
        // Both the full picture and the 200x200 copy must exist under names built from uid; 1 <<
        // 20 caps each read at 1,048,576 bytes.
        assertNotNull(FirebaseStorage.getInstance().getReference(uid + ".jpeg").getBytes(1 << 20).getResult());
        assertNotNull(FirebaseStorage.getInstance().getReference(uid + "_200x200.jpeg").getBytes(1 << 20).getResult());
    }

    @Test
    public void phoneVisibilityAndNotificationsSwitches() {
        // Set up by hand instead of through account, so PhoneVisibility is already true when
        // MainActivity starts and the switch begins checked.
        uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        FirebaseFirestore.getInstance().collection("users").document(uid).update("PhoneVisibility", true);
        MainActivity main = startMain();
        click(main, R.id.account);
        SwitchPreferenceCompat phone = settings(main).findPreference(main.getString(R.string.preferences_phone_visibility));
        assertTrue(phone.isChecked());
        // The first tap turns the switch off and writes false to the document.
        clickSetting(main, R.string.preferences_phone_visibility);
        assertEquals(false, user().get("PhoneVisibility"));
        assertFalse(phone.isChecked());
        // While offline, the tap must fail: the switch stays unchecked and the generic error text
        // shows.
        FirebaseFirestore.setOffline(true);
        clickSetting(main, R.string.preferences_phone_visibility);
        assertFalse(phone.isChecked());
        assertTrue(dialogText().contains(string(R.string.something_went_wrong)));
        // Back online, the next tap succeeds and writes true again.
        FirebaseFirestore.setOffline(false);
        clickSetting(main, R.string.preferences_phone_visibility);
        assertEquals(true, user().get("PhoneVisibility"));

        // For a fresh user the notification preference reads true; the switch flips only the local
        // preference.
        assertTrue(new PreferencesEditor(main).getNotificationPreference());
        clickSetting(main, R.string.preferences_notifications_on_and_off);
        assertFalse(new PreferencesEditor(main).getNotificationPreference());
    }

    @Test
    public void cameraDeniedForGoodOffersTheSettings() {
        MainActivity main = account();
        clickSetting(main, R.string.preferences_pic);
        // The first dialog's positive button leads to the permission request recorded by the
        // shadow activity.
        dialog().findViewById(R.id.takeNewPicture).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both entries of the answer are denied; a further dialog then appears, whose positive
        // button must open this app's details screen in system settings.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void passwordResetAboutAndLinks() {
        MainActivity main = account();
        clickSetting(main, R.string.preferences_password);
        // Confirming sends one reset mail; the outbox shows it as the account's address and the
        // subject.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[ann@mail.com: Reset your password]", FirebaseAuth.outbox().toString());
        assertTrue(dialogText().contains(string(R.string.password_reset_email)));
        clickSetting(main, R.string.preferences_about);
        assertTrue(dialogText().contains(string(R.string.about_text)));
        clickSetting(main, R.string.preferences_email);
        // The email preference starts a chooser; the mailto intent it wraps is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:contact@app.example"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // Each of the three link preferences must start a view intent, checked one tap at a time.
        for (int link : new int[]{R.string.preferences_terms_and_conditions, R.string.preferences_privacy_policy, R.string.preferences_info}) {
            clickSetting(main, link);
            assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        }

        // With a current Facebook Profile, switching to home and back rebuilds the settings, after
        // which the password preference must be disabled.
        Profile.setCurrentProfile(new Profile("10001", "Ann", "Smith"));
        click(main, R.id.home);
        click(main, R.id.account);
        assertFalse(settings(main).findPreference(main.getString(R.string.preferences_password)).isEnabled());
    }

    @Test
    public void logoutSignsOutAndReturnsToLogin() {
        MainActivity main = account();
        // The MessagingService is created before logout so that a message sent after sign-out
        // reaches it.
        Robolectric.buildService(MessagingService.class).create();
        clickSetting(main, R.string.preferences_logout);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A message carrying an invitationId, addressed to the old uid after logout, must leave
        // the invitation count at 0.
        FirebaseMessaging.getInstance().send(uid, Collections.singletonMap("invitationId", "i1"));
        idle();
        assertEquals(0, new PreferencesEditor(main).getInvitationCount());
        // Logout also clears the stored profile name, starts LoginActivity and finishes
        // MainActivity.
        assertEquals("", new PreferencesEditor(main).getProfileName());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void myReviewsListOpenAndDelete() {
        MainActivity main = account();
        // Bob has a users document, so his reviews can show his name.
        otherUser("bob", "Bob", "MALE", 31, 48.1, 17.1);
        Map<String, Object> review = new HashMap<>();
        review.put("fromUid", "bob");
        review.put("toUid", uid);
        review.put("rating", 4);
        review.put("ratingText", "Nice coffee");
        FirebaseFirestore.getInstance().collection("reviews").document("r1").set(review);
        review.put("ratingText", "Again");
        FirebaseFirestore.getInstance().collection("reviews").document("r2").set(review);
        // r3 comes from gone, for whom no users document exists; the expected list holds only
        // Bob's two rows.
        review.put("fromUid", "gone");
        FirebaseFirestore.getInstance().collection("reviews").document("r3").set(review);
        click(main, R.id.showReviews);
        assertEquals(R.id.reviews, destination(main, R.id.mainNavHost));
        // Each row is its texts joined by bars, as Screens.rows builds them, such as Bob|Nice
        // coffee.
        assertEquals("[Bob|Nice coffee, Bob|Again]", rows(main, R.id.quickInviteRecycler).toString());

        RecyclerView list = main.findViewById(R.id.quickInviteRecycler);
        // Deleting the first row asks for confirmation, then removes r1 from the collection and
        // from the list.
        list.getChildAt(0).findViewById(R.id.deleteReview).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().contains(string(R.string.delete_review_success)));
        assertFalse(FirebaseFirestore.getInstance().collection("reviews").document("r1").get().getResult().exists());
        assertEquals("[Bob|Again]", rows(main, R.id.quickInviteRecycler).toString());

        // Tapping the remaining row opens the reviewer's remote profile.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(R.id.remoteProfileFragment, destination(main, R.id.mainNavHost));
    }
}
