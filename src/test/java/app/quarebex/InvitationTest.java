/*
 * Robolectric tests of the invitation features in MainActivity, using Firestore documents,
 * callable functions and push messages that each test seeds first. The features covered are the
 * reason-based search with paging and distances, quick invites from the random-people list, the
 * recent-invitations list, the Invitations tab filters and badge, answering, reviewing a past
 * meeting, reloads after pushes, and report, block and unblock. Each test grants fine location,
 * signs in as a 30-year-old woman, and either starts MainActivity directly or through home(),
 * which also places the user at 48.0, 17.0. Assertions compare rendered rows, joined with "|", and
 * the stored documents.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.InvitationReason;
import app.quarebex.services.MessagingService;
import app.quarebex.ui.MainActivity;
import app.quarebex.views.WaitDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inviting, the invitation lists, answers, reviews, other users' profiles,
 * report and block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class InvitationTest extends Screens {
    /**
     * One day in milliseconds, 86,400,000; used to space invitation send times 30 days apart.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Uid of the signed-in user, set by signIn and used as fromUID or toUID in seeded invitations.
     */
    private String me;

    private void signIn() {
        // Granted before MainActivity starts, so the location-dependent screens can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        me = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
    }

    private MainActivity home() {
        signIn();
        MainActivity main = startMain();
        // Other users are placed north of this point along the same longitude; 0.01 degrees of
        // latitude is about 1.11 km, which explains the distances asserted below.
        locate(48.0, 17.0);
        return main;
    }

    private static String date(Calendar day) {
        // Day and month have no leading zeros; Locale.US keeps the output fixed even after a test
        // changes the default locale.
        return new SimpleDateFormat("d.M.yyyy", Locale.US).format(day.getTime());
    }

    private static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    /**
     * Stores an invitation under a fixed id so tests can update or read it back by id. The meeting
     * is inDays from today at 10:00, neither side has rated it, and sent becomes the "time" field
     * that orders the lists newest first.
     */
    private static void invitation(String id, String from, String to, String reason, int inDays, boolean accept, long sent) {
        Map<String, Object> invitation = new HashMap<>();
        invitation.put("fromUID", from);
        invitation.put("toUID", to);
        invitation.put("reason", reason);
        invitation.put("meetDate", date(daysFromNow(inDays)));
        invitation.put("meetTime", "10:00");
        invitation.put("time", sent);
        invitation.put("accept", accept);
        invitation.put("fromRated", false);
        invitation.put("toRated", false);
        FirebaseFirestore.getInstance().collection("invitations").document(id).set(invitation);
    }

    private static Map<String, Object> document(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }

    private static List<DocumentSnapshot> invitationsFrom(String uid) {
        return FirebaseFirestore.getInstance().collection("invitations").whereEqualTo("fromUID", uid).get().getResult().getDocuments();
    }

    private static void review(String from, String to, int rating, String text) {
        Map<String, Object> review = new HashMap<>();
        review.put("fromUid", from);
        review.put("toUid", to);
        review.put("rating", rating);
        review.put("ratingText", text);
        // document() with no id picks a generated id, so many reviews can be added without
        // collisions.
        FirebaseFirestore.getInstance().collection("reviews").document().set(review);
    }

    @Test
    public void inviteByReasonThroughTheThreeSteps() {
        // i = 1 gives latitude 48.06 and i = 6 gives 48.01, so the sixth user is the nearest at
        // about 1.1 km and the first is the farthest at about 6.7 km.
        for (int i = 1; i <= 6; i++) otherUser("m" + i, "Man" + i, "MALE", 30, 48.0 + 0.01 * (7 - i), 17.0);
        // Two users nearer than all the men, to be filtered out by the male and 20–40 preferences.
        otherUser("w1", "Woman", "FEMALE", 30, 48.001, 17.0);
        otherUser("old", "Old", "MALE", 60, 48.001, 17.0);
        review("w1", "m6", 5, "Great walk");
        // A review from a uid with no user document; only the other review is expected on the
        // profile.
        review("gone", "m6", 1, "Whose account was deleted");
        MainActivity main = home();
        assertTrue(onScreen(main.findViewById(R.id.sportReason)));
        click(main, R.id.coffeeReason);
        // Choosing a reason before preferences are set shows a dialog whose positive button leads
        // to the filter screen.
        assertTrue(dialogText().contains(string(R.string.profile_prefs_not_set)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.id.filter, destination(main, R.id.mainNavHost));
        main.onBackPressed();
        idle();
        // Preferences are written directly so the search has a gender and an age range of 20 to
        // 40.
        PreferencesEditor editor = new PreferencesEditor(main);
        editor.setGenderPreference(Gender.MALE);
        editor.setAgePreference("20", "40");

        click(main, R.id.coffeeReason);
        assertEquals(R.id.createInvitationFragment, destination(main, R.id.mainNavHost));
        assertEquals(InvitationReason.COFFEE.ordinal(), ((Spinner) main.findViewById(R.id.reasonSpinner)).getSelectedItemPosition());
        click(main, R.id.continueButton);
        // The checks come in this order: time missing, then date missing, then today at 00:00,
        // which is already past and so invalid.
        assertTrue(dialogText().contains(string(R.string.time_not_set_message)));
        pickTime(main, R.id.findTime, 0, 0);
        click(main, R.id.continueButton);
        assertTrue(dialogText().contains(string(R.string.date_not_set_text)));
        pickDate(main, R.id.findDate, daysFromNow(0));
        click(main, R.id.continueButton);
        assertTrue(dialogText().contains(string(R.string.time_invalid_message)));
        pickDate(main, R.id.findDate, daysFromNow(1));
        pickTime(main, R.id.findTime, 10, 30);
        // Recreating here checks that the picked date and time survive a configuration change.
        mainController.recreate();
        idle();
        main = mainController.get();
        click(main, R.id.continueButton);

        assertEquals(R.id.list, destination(main, R.id.mainNavHost));
        // 0.01 to 0.05 degrees give 1.11, 2.22, 3.34, 4.45 and 5.56 km, shown with one decimal;
        // the first page holds five rows, nearest first.
        assertEquals("[Man6|Male|30 years|1.1 km, Man5|Male|30 years|2.2 km, Man4|Male|30 years|3.3 km, "
                + "Man3|Male|30 years|4.4 km, Man2|Male|30 years|5.6 km]", rows(main, R.id.meetersParent).toString());
        // Load more adds the sixth row (0.06 degrees, about 6.67 km) and then an end row, and the
        // button is hidden.
        click(main, R.id.loadMoreButton);
        List<String> rows = rows(main, R.id.meetersParent);
        assertEquals("Man1|Male|30 years|6.7 km", rows.get(5));
        assertEquals(string(R.string.nothing_to_show), rows.get(6));
        assertEquals(View.GONE, main.findViewById(R.id.loadMoreButton).getVisibility());

        clickRow(main, R.id.meetersParent, 0);
        assertEquals(R.id.invitationProfile, destination(main, R.id.mainNavHost));
        assertEquals("Man6", ((TextView) main.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(string(R.string.kilometers_away, 1.1), ((TextView) main.findViewById(R.id.distanceTextView)).getText().toString());
        click(main, R.id.showReviews);
        // The review from the uid without a user document is left out.
        assertEquals("[Woman|Great walk]", rows(main, R.id.quickInviteRecycler).toString());
        main.onBackPressed();
        idle();
        click(main, R.id.sendButton);
        assertEquals(R.id.invitationSuccessFragment, destination(main, R.id.mainNavHost));
        Map<String, Object> sent = invitationsFrom(me).get(0).getData();
        assertEquals("m6", sent.get("toUID"));
        assertEquals("Coffee", sent.get("reason"));
        assertEquals("10:30", sent.get("meetTime"));
        assertEquals(date(daysFromNow(1)), sent.get("meetDate"));
        assertEquals(false, sent.get("accept"));
    }

    @Test
    public void searchWithoutMatchSaysSo() {
        // A 60-year-old falls outside the 20–40 range, so even with both genders allowed the list
        // shows only the no-match row.
        otherUser("m1", "Man1", "MALE", 60, 48.01, 17.0);
        MainActivity main = home();
        PreferencesEditor editor = new PreferencesEditor(main);
        editor.setGenderPreference(Gender.BOTH);
        editor.setAgePreference("20", "40");
        click(main, R.id.sportReason);
        pickDate(main, R.id.findDate, daysFromNow(2));
        pickTime(main, R.id.findTime, 9, 5);
        click(main, R.id.continueButton);
        assertEquals("[" + string(R.string.no_match) + "]", rows(main, R.id.meetersParent).toString());
    }

    @Test
    public void pageWithUnreadProfilesFailsAndTheNextStillLoads() {
        for (int i = 1; i <= 6; i++) otherUser("m" + i, "Man" + i, "MALE", 30, 48.0 + 0.01 * (7 - i), 17.0);
        MainActivity main = home();
        new PreferencesEditor(main).setGenderPreference(Gender.MALE);
        new PreferencesEditor(main).setAgePreference("20", "40");
        click(main, R.id.sportReason);
        pickDate(main, R.id.findDate, daysFromNow(2));
        pickTime(main, R.id.findTime, 9, 5);
        // performClick without idle lets the loop below stop as soon as the list view exists.
        main.findViewById(R.id.continueButton).performClick();
        // The search is sent as the list opens; its five profiles are then read offline.
        while (main.findViewById(R.id.meetersParent) == null) shadowOf(Looper.getMainLooper()).runOneTask();
        // Going offline now makes the profile reads for the first page fail; back online, load
        // more still fetches the next page.
        FirebaseFirestore.setOffline(true);
        idle();
        FirebaseFirestore.setOffline(false);
        click(main, R.id.loadMoreButton);
        // The failed first page adds no rows, so only the sixth user and the end row are listed.
        assertEquals("[Man1|Male|30 years|6.7 km, " + string(R.string.nothing_to_show) + "]", rows(main, R.id.meetersParent).toString());
    }

    @Test
    public void quickInviteFromARandomProfile() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("cid", "Cid", "MALE", 33, 48.02, 17.0);
        FirebaseFirestore.getInstance().collection("users").document("bob").update("Bio", "I like sport");
        MainActivity main = home();
        // Triggers a reload of the random-people list; the rows are compared as a set because
        // their order is not fixed.
        click(main, R.id.refreshLayout);
        assertEquals(new HashSet<>(Arrays.asList("Bob", "Cid")), new HashSet<>(rows(main, R.id.quickInviteRecycler)));
        int bob = rows(main, R.id.quickInviteRecycler).indexOf("Bob");
        clickRow(main, R.id.quickInviteRecycler, bob);

        assertEquals(R.id.remoteProfileFragment, destination(main, R.id.mainNavHost));
        assertEquals("Bob, 31", ((TextView) main.findViewById(R.id.nameHeader)).getText().toString());
        // 0.01 degrees north of the user is about 1.1 km.
        assertEquals(string(R.string.kilometers_away, 1.1), ((TextView) main.findViewById(R.id.distance)).getText().toString());
        click(main, R.id.bioParent);
        assertEquals("I like sport", ((TextView) main.findViewById(R.id.bioText)).getText().toString());
        click(main, R.id.createInvite);
        assertEquals(R.id.quickInviteFragment, destination(main, R.id.mainNavHost));
        ((Spinner) main.findViewById(R.id.reasonSpinner)).setSelection(InvitationReason.DRINK.ordinal());
        pickDate(main, R.id.findDate, daysFromNow(0));
        // Today at 00:00 is rejected; moving only the date three days ahead is then enough to
        // send.
        pickTime(main, R.id.findTime, 0, 0);
        click(main, R.id.sendButton);
        assertTrue(dialogText().contains(string(R.string.time_invalid_message)));
        pickDate(main, R.id.findDate, daysFromNow(3));
        click(main, R.id.sendButton);
        assertEquals(R.id.invitationSuccessFragment, destination(main, R.id.mainNavHost));
        Map<String, Object> sent = invitationsFrom(me).get(0).getData();
        assertEquals("bob", sent.get("toUID"));
        assertEquals("Drink", sent.get("reason"));
    }

    @Test
    public void secondQuickInviteShowsItsFormAndIsSent() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("cid", "Cid", "MALE", 33, 48.02, 17.0);
        MainActivity main = home();
        click(main, R.id.refreshLayout);
        for (String name : new String[]{"Bob", "Cid"}) {
            // The row is looked up by name each time, because the random list's order is not
            // fixed.
            clickRow(main, R.id.quickInviteRecycler, rows(main, R.id.quickInviteRecycler).indexOf(name));
            click(main, R.id.createInvite);
            assertEquals(R.id.quickInviteFragment, destination(main, R.id.mainNavHost));
            pickDate(main, R.id.findDate, daysFromNow(3));
            pickTime(main, R.id.findTime, 10, 0);
            click(main, R.id.sendButton);
            assertEquals(R.id.invitationSuccessFragment, destination(main, R.id.mainNavHost));
            // Goes back from the success screen so the second quick invite starts from the list
            // again.
            click(main, R.id.backButton);
        }
        // Both sends stored their own invitation.
        assertEquals(2, invitationsFrom(me).size());
    }

    @Test
    public void nobodyOnlineSaysSo() {
        MainActivity main = home();
        // With no other users, the list shows a single no-people-online row.
        assertEquals("[" + string(R.string.no_people_online) + "]", rows(main, R.id.quickInviteRecycler).toString());
    }

    @Test
    public void recentInvitationsShowTheFiveNewestAndRefresh() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        long now = System.currentTimeMillis();
        String[] reasons = {"Coffee", "Drink", "Meal", "Shop", "Sport", "Anything"};
        signIn();
        // Even i are sent to the signed-in user and odd i are sent by them; i = 0 is newest and
        // each next one is 30 days older, meeting i + 1 days ahead. Six invitations exist and five
        // rows are expected, so the oldest (reason "Anything") is not shown.
        for (int i = 0; i < 6; i++)
            invitation("i" + i, i % 2 == 0 ? "bob" : me, i % 2 == 0 ? me : "bob", reasons[i], i + 1, false, now - i * 30 * DAY);
        // Turkish upper-cases "i" to a dotted capital.
        Locale.setDefault(new Locale("tr", "TR"));
        // Started under the Turkish default locale; rows must still show their reason labels, with
        // "Shop" displayed as "Shopping".
        MainActivity main = startMain();
        assertEquals("[" + date(daysFromNow(1)) + "|Coffee, " + date(daysFromNow(2)) + "|Drink, " + date(daysFromNow(3)) + "|Meal, "
                + date(daysFromNow(4)) + "|Shopping, " + date(daysFromNow(5)) + "|Sport]", rows(main, R.id.recentInvitesRecycler).toString());
        clickRow(main, R.id.recentInvitesRecycler, 1);
        // Row 1 is the second newest invitation, whose reason is Drink.
        assertEquals(string(R.string.invitation_reason_format, "Drink"), ((TextView) main.findViewById(R.id.reason)).getText().toString());
        main.onBackPressed();
        idle();

        // Sent one second after all the others, so after refresh it becomes the first row.
        invitation("new", "bob", me, "Meal", 9, false, now + 1000);
        click(main, R.id.refreshLayout);
        assertEquals(date(daysFromNow(9)) + "|Meal", rows(main, R.id.recentInvitesRecycler).get(0));
    }

    @Test
    public void invitationsTabFiltersAndClearsTheBadge() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("cid", "Cid", "MALE", 33, 48.02, 17.0);
        MainActivity main = home();
        // Raises the stored invitation count; opening the tab must hide the badge.
        new PreferencesEditor(main).addInvitation();
        click(main, R.id.invitations);
        BottomNavigationView navigation = main.findViewById(R.id.bottomNavigationView);
        assertFalse(navigation.getOrCreateBadge(R.id.invitations).isVisible());
        // With no invitations, the tab shows an empty-state row with a Refresh action.
        assertEquals("[" + string(R.string.no_new_invitations) + "|Refresh]", rows(main, R.id.quickInviteRecycler).toString());

        long now = System.currentTimeMillis();
        invitation("a", "bob", me, "Coffee", 1, true, now);
        invitation("b", me, "cid", "Meal", 2, false, now - 1000);
        main.findViewById(R.id.refreshButton).performClick();
        idle();
        List<String> all = rows(main, R.id.quickInviteRecycler);
        assertEquals(2, all.size());
        // A received row shows the sender, the meeting date and time, and the sender's gender,
        // distance and age.
        assertTrue(all.get(0).startsWith("Bob|" + date(daysFromNow(1)) + " at 10:00|Man, 1.1 km, 31 years"));
        TabLayout tabs = main.findViewById(R.id.sortTab);
        // Tab 1 keeps only accepted invitations and tab 2 only the ones the signed-in user sent.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(Collections.singletonList(all.get(0)), rows(main, R.id.quickInviteRecycler));
        tabs.getTabAt(2).select();
        idle();
        assertEquals(1, rows(main, R.id.quickInviteRecycler).size());
        assertTrue(rows(main, R.id.quickInviteRecycler).get(0).startsWith("Cid|"));
    }

    /**
     * First "|"-separated field of each row, which is the other person's name.
     */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (String row : rows(main, R.id.quickInviteRecycler)) names.add(row.split("\\|")[0]);
        return names;
    }

    @Test
    public void acceptedAndSentTabsShowAndOpenEachTheirOwnInvitation() {
        for (String name : new String[]{"Bob", "Cid", "Dan", "Eve"}) otherUser(name.toLowerCase(), name, "MALE", 30, 48.01, 17.0);
        long now = System.currentTimeMillis();
        signIn();
        invitation("fromBob", "bob", me, "Coffee", 1, false, now);
        invitation("fromCid", "cid", me, "Sport", 2, true, now - 1000);
        invitation("toEve", me, "eve", "Meal", 3, true, now - 2000);
        invitation("toDan", me, "dan", "Drink", 4, false, now - 3000);
        MainActivity main = startMain();
        click(main, R.id.invitations);
        TabLayout tabs = main.findViewById(R.id.sortTab);
        tabs.getTabAt(1).select();
        idle();
        // The accepted tab lists accepted invitations in both directions, newest first.
        assertEquals(Arrays.asList("Cid", "Eve"), names(main));
        tabs.getTabAt(2).select();
        idle();
        // The sent tab lists the user's own invitations, accepted or not, newest first.
        assertEquals(Arrays.asList("Eve", "Dan"), names(main));
        clickRow(main, R.id.quickInviteRecycler, 1);
        // Opening the second sent row shows the profile of that invitation's own recipient.
        assertTrue(((TextView) main.findViewById(R.id.nameHeader)).getText().toString().startsWith("Dan"));
    }

    @Test
    public void acceptedRecentRowLosesTheUnacceptedTint() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        signIn();
        invitation("fromBob", "bob", me, "Coffee", 1, false, System.currentTimeMillis());
        MainActivity main = startMain();
        RecyclerView recent = main.findViewById(R.id.recentInvitesRecycler);
        // An unanswered invitation's row has a color background tint; after it is accepted and the
        // list is refreshed, the background is gone.
        assertTrue(recent.findViewHolderForAdapterPosition(0).itemView.getBackground() instanceof ColorDrawable);
        FirebaseFirestore.getInstance().collection("invitations").document("fromBob").update("accept", true);
        click(main, R.id.refreshLayout);
        assertNull(recent.findViewHolderForAdapterPosition(0).itemView.getBackground());
    }

    @Test
    public void laterInvitationsLoadAfterARejectionPush() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("cid", "Cid", "MALE", 33, 48.02, 17.0);
        signIn();
        invitation("toBob", me, "bob", "Meal", 2, false, System.currentTimeMillis());
        MainActivity main = startMain();
        // Creates the messaging service so that the pushes produced by the calls below are
        // handled.
        Robolectric.buildService(MessagingService.class).create();
        // Sends the result push telling the user that their invitation to the first user was
        // rejected.
        call("sendResultNotification", "nameAndSurname", "Bob", "offerId", "toBob", "toUid", me, "fromUid", "bob",
                "resultString", "rejected", "chatString", "chat");
        idle();
        invites("cid", "Cid", "Sport", 1);
        // After the rejection, only the new invitation shows, on Home and in the tab.
        shows(main, Collections.singletonList(date(daysFromNow(1)) + "|Sport"), Collections.singletonList("Cid"));
    }

    /** Another person's phone invites the signed-in user; the invitation comes by push. */
    private void invites(String uid, String name, String reason, int inDays) {
        // Calls the push function as the inviter's phone would, naming the signed-in user as the
        // recipient.
        call("sendNotification", "fromUid", uid, "toUid", me, "nameAndSurname", name, "meetReason", reason,
                "meetTime", "10:00", "meetDate", date(daysFromNow(inDays)), "meetBody", "invites you");
        idle();
    }

    /** Home's recent list and then the Invitations tab show these rows and names. */
    private void shows(MainActivity main, List<String> recentRows, List<String> names) {
        assertEquals(recentRows, rows(main, R.id.recentInvitesRecycler));
        // Pausing and resuming before switching tabs checks that the Invitations tab still shows
        // the pushed invitations afterwards.
        mainController.pause().resume();
        idle();
        click(main, R.id.invitations);
        assertEquals(names, names(main));
    }

    @Test
    public void someoneWhoseInvitationLeftInvitesAgain() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("dan", "Dan", "MALE", 32, 48.02, 17.0);
        signIn();
        invitation("fromBob", "bob", me, "Coffee", 1, false, System.currentTimeMillis());
        invitation("toDan", me, "dan", "Meal", 2, false, System.currentTimeMillis() - 1000);
        MainActivity main = startMain();
        Robolectric.buildService(MessagingService.class).create();
        clickRow(main, R.id.recentInvitesRecycler, 0);
        // The signed-in user rejects the first user's invitation, and that user then invites again
        // by push.
        click(main, R.id.reject);
        invites("bob", "Bob", "Drink", 3);
        call("sendResultNotification", "nameAndSurname", "Dan", "offerId", "toDan", "toUid", me, "fromUid", "dan",
                "resultString", "rejected", "chatString", "chat");
        idle();
        invites("dan", "Dan", "Sport", 4);
        // Both new invitations are listed newest first and neither of the earlier, rejected ones
        // appears.
        shows(main, Arrays.asList(date(daysFromNow(4)) + "|Sport", date(daysFromNow(3)) + "|Drink"), Arrays.asList("Dan", "Bob"));
    }

    @Test
    public void receiverAcceptsOrRejectsAndSenderCannotAnswer() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("cid", "Cid", "MALE", 33, 48.02, 17.0);
        // The inviter's phone number is made visible, so it is expected on the invitation screen.
        FirebaseFirestore.getInstance().collection("users").document("bob").update("Phone", "+421900111222");
        FirebaseFirestore.getInstance().collection("users").document("bob").update("PhoneVisibility", true);
        long now = System.currentTimeMillis();
        signIn();
        invitation("fromBob", "bob", me, "Coffee", 1, false, now);
        invitation("fromCid", "cid", me, "Sport", 2, false, now - 1000);
        invitation("toCid", me, "cid", "Meal", 3, false, now - 2000);
        MainActivity main = startMain();

        clickRow(main, R.id.recentInvitesRecycler, 0);
        assertEquals(R.id.invitationFragment, destination(main, R.id.mainNavHost));
        assertEquals("+421900111222", ((TextView) main.findViewById(R.id.phone)).getText().toString());
        // A meeting still in the future has no end button but can be answered.
        assertEquals(View.GONE, main.findViewById(R.id.endButton).getVisibility());
        assertTrue(onScreen(main.findViewById(R.id.reject)));
        // Accepting sets accept to true, creates a chat with the inviter as meeterOne and the user
        // as meeterTwo, shows the new-chat dialog, and returns to Home.
        click(main, R.id.acceptButton);
        assertEquals(true, document("invitations", "fromBob").get("accept"));
        DocumentSnapshot chat = FirebaseFirestore.getInstance().collection("chats").get().getResult().getDocuments().get(0);
        assertEquals("bob", chat.getData().get("meeterOne"));
        assertEquals(me, chat.getData().get("meeterTwo"));
        assertNotNull(dialogSaying(R.string.new_chat_message));
        assertEquals(R.id.home, destination(main, R.id.mainNavHost));

        clickRow(main, R.id.recentInvitesRecycler, 1);
        // The second inviter's phone is not visible, so the phone layout is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.phoneNumberLayout).getVisibility());
        click(main, R.id.reject);
        // Rejecting deletes the invitation document, leaving two rows.
        assertNull(document("invitations", "fromCid"));
        assertEquals(2, rows(main, R.id.recentInvitesRecycler).size());

        clickRow(main, R.id.recentInvitesRecycler, 1);
        // Row 1 is now the user's own invitation, so no answer buttons are shown.
        assertEquals(View.GONE, main.findViewById(R.id.buttonsParent).getVisibility());
    }

    @Test
    public void answerSentBeforeATurnEndsOnTheNewScreen() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        signIn();
        invitation("fromBob", "bob", me, "Coffee", 1, false, System.currentTimeMillis());
        MainActivity main = startMain();
        clickRow(main, R.id.recentInvitesRecycler, 0);
        // Recreated before the looper runs, so the accept write must still complete and the new
        // activity must end on Home.
        main.findViewById(R.id.acceptButton).performClick();
        mainController.recreate();
        idle();
        assertEquals(true, document("invitations", "fromBob").get("accept"));
        assertEquals(R.id.home, destination(mainController.get(), R.id.mainNavHost));
    }

    @Test
    public void pastAcceptedMeetingIsReviewed() {
        otherUser("eve", "Eve", "FEMALE", 28, 48.01, 17.0);
        otherUser("bob", "Bob", "MALE", 31, 48.02, 17.0);
        review("bob", "eve", 2, "Late");
        signIn();
        // Accepted and dated yesterday, so the meeting is past: no answer buttons, but the end
        // button is shown.
        invitation("met", "eve", me, "Meal", -1, true, System.currentTimeMillis());
        MainActivity main = startMain();
        clickRow(main, R.id.recentInvitesRecycler, 0);
        assertEquals(View.GONE, main.findViewById(R.id.buttonsParent).getVisibility());
        main.findViewById(R.id.showReviews).performClick();
        // Reading reviews offline fails, which the list shows as a single failure row.
        FirebaseFirestore.setOffline(true);
        idle();
        FirebaseFirestore.setOffline(false);
        assertEquals("[" + string(R.string.failed_to_load_reviews) + "]", rows(main, R.id.quickInviteRecycler).toString());
        main.onBackPressed();
        idle();
        // Back online, reopening the reviews lists the earlier review.
        click(main, R.id.showReviews);
        assertEquals(R.id.remote_reviews, destination(main, R.id.mainNavHost));
        assertEquals("[Bob|Late]", rows(main, R.id.quickInviteRecycler).toString());
        main.onBackPressed();
        idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.endButton).getVisibility());
        click(main, R.id.endButton);
        assertEquals(R.id.createReviewFragment, destination(main, R.id.mainNavHost));
        ((RatingBar) main.findViewById(R.id.rating)).setRating(4);
        type(main, R.id.ratingText, "Lovely dinner");
        // Sending offline must show the server-failure dialog and leave no WaitDialog showing; the
        // next attempt online succeeds.
        FirebaseFirestore.setOffline(true);
        click(main, R.id.sendButton);
        FirebaseFirestore.setOffline(false);
        assertTrue(dialogText().contains(string(R.string.failed_to_contact_server)));
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof WaitDialog && shown.isShowing());
        click(main, R.id.sendButton);
        assertEquals(R.id.reviewSuccessFragment, destination(main, R.id.mainNavHost));
        assertEquals(true, document("invitations", "met").get("toRated"));
        // Matches the mean of the earlier rating 2 and the new 4, (2 + 4) / 2 = 3.0, over a
        // MeetCount of 2.
        assertEquals(3.0, document("users", "eve").get("Rating"));
        assertEquals(2L, document("users", "eve").get("MeetCount"));
        main.onBackPressed();
        idle();
        // The ended and reviewed invitation leaves the recent list.
        assertEquals("[" + string(R.string.no_recent_invitations) + "]", rows(main, R.id.recentInvitesRecycler).toString());

        // Invitations after the ended one load, the other party's too.
        otherUser("cid", "Cid", "MALE", 33, 48.03, 17.0);
        Robolectric.buildService(MessagingService.class).create();
        invites("cid", "Cid", "Sport", 1);
        invites("eve", "Eve", "Coffee", 2);
        // Expected newest push first, so the invitation pushed last (Coffee, in 2 days) is the
        // first row.
        shows(main, Arrays.asList(date(daysFromNow(2)) + "|Coffee", date(daysFromNow(1)) + "|Sport"), Arrays.asList("Eve", "Cid"));
    }

    @Test
    public void reportBlockAndUnblock() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        MainActivity main = home();
        Map<String, Object> chat = new HashMap<>();
        chat.put("meeterOne", "bob");
        chat.put("meeterTwo", me);
        FirebaseFirestore.getInstance().collection("chats").document("c1").set(chat);
        // Row 0 is the only other user in the random list.
        clickRow(main, R.id.quickInviteRecycler, 0);

        click(main, R.id.reportButton);
        // REPORT_ACTION is the index of the report item in the action dialog.
        shadowOf((AlertDialog) dialog()).clickOnItem(MainActivity.REPORT_ACTION);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().contains(string(R.string.report_success)));
        Map<String, Object> report = FirebaseFirestore.getInstance().collection("reports").get().getResult().getDocuments().get(0).getData();
        assertEquals("bob", report.get("toUid"));

        click(main, R.id.reportButton);
        shadowOf((AlertDialog) dialog()).clickOnItem(MainActivity.BLOCK_ACTION);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().contains(string(R.string.block_success)));
        // Blocking stores the uid in BlockList and deletes the chat both users share.
        assertEquals(Collections.singletonList("bob"), document("users", me).get("BlockList"));
        assertNull(document("chats", "c1"));
        Map<String, Object> search = new HashMap<>();
        search.put("sourceUid", "bob");
        // Searching for random users from the blocked user's side returns "EMPTY", so the block
        // also hides the signed-in user from them.
        assertEquals("EMPTY", FirebaseFunctions.getInstance().getHttpsCallable("getRandomUsers").call(search).getResult().getData());

        click(main, R.id.reportButton);
        assertTrue(dialogText().contains(string(R.string.unblock)));
        // For a user who is already blocked, the same item unblocks at once with no confirmation,
        // leaving BlockList empty.
        shadowOf((AlertDialog) dialog()).clickOnItem(MainActivity.BLOCK_ACTION);
        idle();
        assertTrue(dialogText().contains(string(R.string.unblock_success)));
        assertEquals(Collections.emptyList(), document("users", me).get("BlockList"));
    }
}
