/*
 * Robolectric tests that start MainActivity for a signed-in user held in Firestore and check what
 * the main screen loads, writes and shows. Each test seeds the user document, preferences,
 * location state or offline mode before startMain. It then asserts on views, dialogs, started
 * services and the re-read user document. The filter test is one ordered walk through validation,
 * so each step depends on the state the previous one left.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.ToggleButton;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.Gender;
import app.quarebex.services.LocationService;
import app.quarebex.services.MessagingService;
import app.quarebex.ui.MainActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen, visibility, location and the filter.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Screens {

    /**
     * Calls getResult at once, so the get must have completed by then; integer fields come back as
     * Long, hence 30L below.
     */
    private static Map<String, Object> user(String uid) {
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getData();
    }

    @Test
    public void mainScreenLoadsProfileBadgesAndServices() {
        // Rating and one stored invitation are set before launch, so startup must pick up both:
        // rating 4.5 on LoggedUser and an invitations badge of 1.
        String uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        FirebaseFirestore.getInstance().collection("users").document(uid).update("Rating", 4.5);
        new PreferencesEditor(RuntimeEnvironment.getApplication()).addInvitation();
        MainActivity main = startMain();
        Switch visibility = main.findViewById(R.id.visibilitySwitch);
        assertTrue(visibility.isEnabled());
        assertFalse(visibility.isChecked());
        assertEquals(4.5, LoggedUser.getInstance().getRating(), 0);
        assertEquals("Ann", new PreferencesEditor(main).getProfileName());
        BottomNavigationView navigation = main.findViewById(R.id.bottomNavigationView);
        assertTrue(navigation.getOrCreateBadge(R.id.invitations).isVisible());
        assertEquals(1, navigation.getOrCreateBadge(R.id.invitations).getNumber());
        assertFalse(navigation.getOrCreateBadge(R.id.messages).isVisible());
        // getNextStartedService consumes one service per call, so these two lines also fix the
        // start order: location first, then messaging.
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals(MessagingService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Visiting every tab must land each on its own destination, and afterwards the invitations
        // badge is expected to be hidden.
        for (int tab : new int[]{R.id.messages, R.id.account, R.id.invitations, R.id.home}) {
            click(main, tab);
            assertEquals(tab, destination(main, R.id.mainNavHost));
        }
        assertFalse(navigation.getOrCreateBadge(R.id.invitations).isVisible());
    }

    @Test
    public void ageIsUpdatedFromTheBirthDate() {
        String uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        // Birth is 30 years and 3 days back in d.M.yyyy form while Age says 29, so startup must
        // recompute 30 from the date. The 3-day margin keeps the birthday safely past whatever the
        // current time is.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        birth.add(Calendar.DAY_OF_YEAR, -3);
        FirebaseFirestore.getInstance().collection("users").document(uid)
                .update("Birth", new SimpleDateFormat("d.M.yyyy", Locale.US).format(birth.getTime()));
        FirebaseFirestore.getInstance().collection("users").document(uid).update("Age", 29);
        startMain();
        assertEquals(30L, user(uid).get("Age"));
    }

    @Test
    public void serverOutageAndLocationOffAreReported() {
        signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        // Both failures are set up together, so startup must report the server error, keep the
        // switch disabled and still offer the enable-GPS dialog, whose positive button opens the
        // location settings.
        new PreferencesEditor(RuntimeEnvironment.getApplication()).setProfileInfo("Ann", 0);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        FirebaseFirestore.setOffline(true);
        MainActivity main = startMain();
        assertTrue(dialogText().contains(string(R.string.cannot_contact_server)));
        assertFalse(main.findViewById(R.id.visibilitySwitch).isEnabled());
        clickDialogButton(dialogSaying(R.string.enable_gps), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void visibilitySwitchWritesVisibleAndRevertsOnFailure() {
        String uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        MainActivity main = startMain();
        Switch visibility = main.findViewById(R.id.visibilitySwitch);
        // The switch is inverted relative to the stored field: checking it writes Visible false,
        // and unchecking it writes Visible true.
        visibility.performClick();
        idle();
        assertEquals(false, user(uid).get("Visible"));
        assertTrue(visibility.isEnabled());

        // Offline the write fails, so the switch must snap back to checked and the visibility
        // error must be shown.
        FirebaseFirestore.setOffline(true);
        visibility.performClick();
        idle();
        assertTrue(visibility.isChecked());
        assertTrue(dialogText().contains(string(R.string.visibility_error)));
        FirebaseFirestore.setOffline(false);
        visibility.performClick();
        idle();
        assertEquals(true, user(uid).get("Visible"));
    }

    @Test
    public void locationFixesAreStored() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        startMain();
        // With fine location granted above, the service created here receives the simulated GPS
        // fix, which must reach both LoggedUser and the stored Lon field.
        Robolectric.buildService(LocationService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1486);
        fix.setLongitude(17.1077);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(48.1486, LoggedUser.getInstance().getLatitude(), 0);
        assertEquals(17.1077, user(uid).get("Lon"));
    }

    @Test
    public void filterSavesGenderAndAgeRange() {
        signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        MainActivity main = startMain();
        click(main, R.id.filterButton);
        assertEquals(R.id.filter, destination(main, R.id.mainNavHost));
        // The button shows ic_filter now; emptying ageTo and saving later must leave it on
        // ic_filter_off.
        assertEquals(R.drawable.ic_filter, shadowOf(((ImageView) main.findViewById(R.id.filterButton)).getDrawable()).getCreatedFromResId());

        // Clicking female clears male, so the toggles are exclusive, and clicking the already
        // checked female again must leave it checked.
        click(main, R.id.malePreference);
        click(main, R.id.femalePreference);
        assertFalse(((ToggleButton) main.findViewById(R.id.malePreference)).isChecked());
        click(main, R.id.femalePreference);
        assertTrue(((ToggleButton) main.findViewById(R.id.femalePreference)).isChecked());

        // From 30 above To 25 is refused with the age-order dialog and the From field is reset to
        // 25; no age reaches preferences, though the gender already reads FEMALE.
        type(main, R.id.ageFrom, "30");
        type(main, R.id.ageTo, "25");
        click(main, R.id.saveButton);
        assertTrue(dialogText().contains(string(R.string.age_preference_violation)));
        assertEquals("25", ((android.widget.EditText) main.findViewById(R.id.ageFrom)).getText().toString());
        // This editor is read again after later saves, so its getters must reflect the current
        // preferences.
        PreferencesEditor editor = new PreferencesEditor(main);
        assertEquals(Gender.FEMALE, editor.getGenderPreference());
        assertEquals("", editor.getAgeFromPreference());
        // 16 is under the minimum age and gets its own dialog; 20 to 25 then saves and shows the
        // saved toast.
        type(main, R.id.ageFrom, "16");
        click(main, R.id.saveButton);
        assertTrue(dialogText().contains(string(R.string.filter_minimum_age_violation)));
        type(main, R.id.ageFrom, "20");
        click(main, R.id.saveButton);
        assertEquals("20", editor.getAgeFromPreference());
        assertEquals("25", editor.getAgeToPreference());
        assertEquals(string(R.string.saved), ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        idle();
        click(main, R.id.filterButton);
        // Clears the earlier saved toast so the count below only sees this save, which with an
        // empty ageTo must show no toast.
        ShadowToast.reset();
        type(main, R.id.ageTo, "");
        click(main, R.id.saveButton);
        assertEquals(0, ShadowToast.shownToastCount());
        main.onBackPressed();
        idle();
        assertEquals(R.drawable.ic_filter_off, shadowOf(((ImageView) main.findViewById(R.id.filterButton)).getDrawable()).getCreatedFromResId());
    }
}
