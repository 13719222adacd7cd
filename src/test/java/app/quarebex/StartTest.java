/*
 * Checks, under Robolectric, where LoginActivity sends each kind of user on start, and how the
 * walkthrough's pager, skip and get-started controls and location request behave. Each test first
 * sets up accounts, stored files and preferences, then starts the activity. It then checks the
 * authNavHost destination, the next started activity, LoggedUser, the dialog or the last
 * permission request. Permission answers are delivered by hand.
 */
package app.quarebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager2.widget.ViewPager2;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.ui.LoginActivity;
import app.quarebex.ui.MainActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

/**
 * The splash's routing and the walkthrough.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screens {

    /** A walkthrough page, as the walkthrough's pager holds it. */
    private static Fragment page(LoginActivity activity, int position) {
        // The pages sit two fragment managers down: the nav host's primary navigation fragment is
        // the current screen, and its child manager holds the pages, which FragmentStateAdapter
        // tags "f" plus the item id (the position unless getItemId is overridden).
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.authNavHost);
        return host.getChildFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * Sends one ACTION_DOWN at (1, 1) to the page's root view with no UP after it; the tests
     * expect the permission page to ask for location on this down alone.
     */
    private static void touch(Fragment page) {
        long now = SystemClock.uptimeMillis();
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void firstStartShowsTheWalkthroughAndLaterStartsLogin() {
        LoginActivity activity = startApp();
        assertEquals(R.id.walktroughFragment, destination(activity, R.id.authNavHost));

        walkthroughDone();
        assertEquals(R.id.loginFragment, destination(startApp(), R.id.authNavHost));
    }

    @Test
    public void cachedProfileGoesStraightToMain() {
        // walkthroughDone() is not called: a cached name and rating are expected to reach
        // MainActivity even with the walkthrough unfinished.
        signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        new PreferencesEditor(RuntimeEnvironment.getApplication()).setProfileInfo("Ann", 4.5);
        LoginActivity activity = startApp();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("Ann", LoggedUser.getInstance().getName());
        // A delta of 0 asks for exact equality, which holds because 4.5 is exact in binary
        // floating point.
        assertEquals(4.5, LoggedUser.getInstance().getRating(), 0);
    }

    @Test
    public void verifiedUserWithoutCacheDownloadsProfileAndPicture() throws Exception {
        String uid = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        // A blank 400 by 300 JPEG at quality 90, stored under the uid plus ".jpeg"; only the
        // arrival of some bytes is checked, not their content.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        FirebaseStorage.getInstance().getReference(uid + ".jpeg").putBytes(jpeg.toByteArray());
        walkthroughDone();
        LoginActivity activity = startApp();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", LoggedUser.getInstance().getName());
        assertEquals(uid, LoggedUser.getInstance().getUid());
        assertNotNull(LoggedUser.getInstance().getProfileImageBytes());
        // The downloaded name also lands in preferences, the cache that
        // cachedProfileGoesStraightToMain starts from.
        assertEquals("Ann", new PreferencesEditor(activity).getProfileName());
    }

    @Test
    public void verifiedUserWithoutPictureStillLoads() {
        // No picture is stored for this user, yet start-up must still reach MainActivity with null
        // image bytes.
        signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        walkthroughDone();
        LoginActivity activity = startApp();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", LoggedUser.getInstance().getName());
        assertNull(LoggedUser.getInstance().getProfileImageBytes());
    }

    @Test
    public void userWithoutProfileGoesToAccountSetup() {
        // createUserWithEmailAndPassword also makes this the current user; "secret1" has 7
        // characters, above the 6 it demands.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@mail.com", "secret1");
        FirebaseAuth.verify("bob@mail.com");
        walkthroughDone();
        assertEquals(R.id.accountInformationFragment, destination(startApp(), R.id.authNavHost));
    }

    @Test
    public void unverifiedEmailGetsTheDialog() {
        // Without verify() the account stays unverified, which is what brings up the dialog.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@mail.com", "secret1");
        walkthroughDone();
        LoginActivity activity = startApp();
        assertTrue(dialogText().contains(string(R.string.email_not_verified)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Every mail sent lands in the outbox, so one entry shows the positive button sent a
        // verification mail.
        assertEquals(1, FirebaseAuth.outbox().size());
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));

        activity = startApp();
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // The outbox is not cleared between the two starts, so a count still at 1 shows the
        // neutral button sent nothing.
        assertEquals(1, FirebaseAuth.outbox().size());
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));
    }

    @Test
    public void walkthroughSkipsToThePermissionPageAndDenialCloses() {
        LoginActivity activity = startApp();
        ViewPager2 pager = activity.findViewById(R.id.walkthroughPager);
        assertEquals(5, pager.getAdapter().getItemCount());
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        click(activity, R.id.skipText);
        // Skip jumps from page 0 to index 3, the permission page, not to the last page 4.
        assertEquals(3, pager.getCurrentItem());

        touch(page(activity, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Robolectric only records the request, so the test answers it itself, here with both
        // denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coarseLocationAloneIsEnough() {
        LoginActivity activity = startApp();
        click(activity, R.id.skipText);
        touch(page(activity, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void walkthroughWithLocationGoesToLoginAndIsRemembered() {
        // With fine location granted up front, skip is expected to pass the permission page and go
        // straight to login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity activity = startApp();
        click(activity, R.id.skipText);
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));

        // Clearing the flag brings the walkthrough back, this time left through the get-started
        // button on the last page.
        new PreferencesEditor(activity).setWalkthroughDone(false);
        activity = startApp();
        ((ViewPager2) activity.findViewById(R.id.walkthroughPager)).setCurrentItem(4, false);
        idle();
        click(activity, R.id.getStartedButton);
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));
        assertTrue(new PreferencesEditor(activity).isWalkthroughDone());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void walkthroughSurvivesATurn() {
        // Built through a controller rather than startApp() so recreate() can replay a
        // configuration change on it.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        ((ViewPager2) controller.get().findViewById(R.id.walkthroughPager)).setCurrentItem(2, false);
        idle();
        // recreate() replaces the activity with a new one built from saved state, so the activity
        // and its views are fetched again below.
        controller.recreate();
        idle();
        LoginActivity activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.walkthroughPager);
        assertEquals(2, pager.getCurrentItem());
        click(activity, R.id.skipText);
        assertEquals(3, pager.getCurrentItem());
        touch(page(activity, 3));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        pager.setCurrentItem(4, false);
        idle();
        click(activity, R.id.getStartedButton);
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));
    }
}
