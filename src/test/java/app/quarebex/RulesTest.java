/*
 * Checks rules that screens would not reveal at once: private email validation reached by
 * reflection, PreferencesEditor counters and what clearInfo keeps, how LoggedUser reads a users
 * document, Meeter distance and ordering, Chat time labels, NotificationData's line cap,
 * NotificationReceiver dispatch, and the item counts of the two invitation adapters. Robolectric
 * supplies a Context and Android classes. The class does not extend Screens, so no reset runs
 * before each test; the tests that use LoggedUser clear it themselves.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.quarebex.obj.Chat;
import app.quarebex.obj.Invitation;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.NotificationData;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.adapters.InvitationsAdapter;
import app.quarebex.obj.adapters.RecentInvitationAdapter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.interfaces.OnCloudMessageReceived;
import app.quarebex.obj.receivers.NotificationReceiver;
import app.quarebex.ui.authentication.register.RegisterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules the app rests on, where a fault would not show on a screen at once.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Milliseconds in a day, 86,400,000. The long literal keeps 400 * DAY, 34,560,000,000, from
     * overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void emailPattern() throws Exception {
        // isEmailValid is private and is called with a null receiver, so it must be static for
        // invoke to work.
        Method valid = RegisterFragment.class.getDeclaredMethod("isEmailValid", String.class);
        valid.setAccessible(true);
        // Accepted: dots, hyphens and underscores in the local part, a two-part domain, upper case
        // and a long top-level domain.
        for (String email : new String[]{"ann@mail.com", "a.b-c_d@mail.co.uk", "ANN@MAIL.SK", "ann@mail.online"})
            assertTrue(email, (Boolean) valid.invoke(null, email));
        // Rejected: no top-level domain, a space, an empty local part, a one-letter top-level
        // domain, and two @ signs.
        for (String email : new String[]{"ann@mail", "ann mail@x.com", "@mail.com", "ann@mail.c", "ann@@mail.com"})
            assertFalse(email, (Boolean) valid.invoke(null, email));
    }

    @Test
    public void preferencesCountChatsAndInvitations() {
        PreferencesEditor editor = new PreferencesEditor(RuntimeEnvironment.getApplication());
        assertEquals(Gender.NOT_SET, editor.getGenderPreference());
        editor.addChatMessage("a");
        editor.addChatMessage("a");
        editor.addChatMessage("b");
        // The count is of distinct chat ids: a twice and b once give 2.
        assertEquals(2, editor.getChatCount());
        // Clearing an unknown id leaves the count alone; clearing a leaves only b.
        editor.clearChatByID("unknown");
        editor.clearChatByID("a");
        assertEquals(1, editor.getChatCount());
        editor.addInvitation();
        editor.addInvitation();
        assertEquals(2, editor.getInvitationCount());
        editor.clearInvitations();
        assertEquals(0, editor.getInvitationCount());

        editor.setWalkthroughDone(true);
        editor.setProfileInfo("Ann", 4.75);
        editor.setGenderPreference(Gender.BOTH);
        editor.setAgePreference("20", "30");
        // clearInfo resets the name, rating, gender and age preferences, yet keeps the walkthrough
        // flag and the chat count.
        editor.clearInfo();
        assertEquals("", editor.getProfileName());
        assertEquals(0, editor.getProfileRating(), 0);
        assertEquals(Gender.NOT_SET, editor.getGenderPreference());
        assertEquals("", editor.getAgeToPreference());
        assertTrue(editor.isWalkthroughDone());
        assertEquals(1, editor.getChatCount());
    }

    @Test
    public void loggedUserReadsTheProfileDocument() {
        LoggedUser user = LoggedUser.getInstance();
        user.clearData();
        // The instance is fetched again after clearData, and the test works on whatever
        // getInstance returns then.
        user = LoggedUser.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("Gender", "FEMALE");
        // The values have mixed types: Age and Rating are Long and are read as 30 and 4.0, and
        // PhoneVisibility is the string "true" but is read as true.
        data.put("Age", 30L);
        data.put("Rating", 4L);
        data.put("Visible", true);
        data.put("PhoneVisibility", "true");
        // A mutable ArrayList, not the fixed-size list Arrays.asList returns, holds the blocked
        // ids.
        data.put("BlockList", new ArrayList<>(Arrays.asList("bob", "cid")));
        // A key LoggedUser does not know must be ignored without an error.
        data.put("Unknown", 1);
        user.setData(data);
        assertEquals(Gender.FEMALE, user.getGender());
        assertEquals(30, user.getAge());
        assertEquals(4.0, user.getRating(), 0);
        assertTrue(user.isVisible());
        assertTrue(user.isPhoneVisible());
        assertTrue(user.isUserBlocked("cid"));
        user.removeFromBlockList("cid");
        assertFalse(user.isUserBlocked("cid"));
        data.put("Gender", "MALE");
        // A second setData replaces the gender, so reading is not one-time.
        user.setData(data);
        assertEquals(Gender.MALE, user.getGender());
    }

    /**
     * Builds a Meeter from a document holding only Lat and Lon, seen from the viewer's position
     * fromLat, fromLon.
     */
    private static Meeter meeter(double lat, double lon, double fromLat, double fromLon) {
        Map<String, Object> data = new HashMap<>();
        data.put("Lat", lat);
        data.put("Lon", lon);
        return new Meeter(data, fromLat, fromLon);
    }

    @Test
    public void meeterDistanceIsInKilometresAndSortsNearestFirst() {
        // 0.01 degrees of latitude is about 1.11 km, reported as 1.1, so distances are rounded to
        // one decimal.
        assertEquals(1.1, meeter(48.01, 17.0, 48.0, 17.0).getDistance(), 0);
        // A viewer latitude of 0, or the position -1, -1, gives -1 instead of a distance.
        assertEquals(-1, meeter(48.01, 17.0, 0, 17.0).getDistance(), 0);
        assertEquals(-1, meeter(48.01, 17.0, -1, -1).getDistance(), 0);
        // 0.017 degrees north is about 1.89 km, shown as 1.9, and 0.009 is about 1.0; sorting must
        // put the nearer one first.
        List<Meeter> meeters = new ArrayList<>(Arrays.asList(meeter(48.017, 17.0, 48.0, 17.0), meeter(48.009, 17.0, 48.0, 17.0)));
        Collections.sort(meeters);
        assertEquals(1.0, meeters.get(0).getDistance(), 0);
        assertEquals(1.9, meeters.get(1).getDistance(), 0);
    }

    @Test
    public void chatParsesMessagesWithTimeLabels() {
        long now = System.currentTimeMillis();
        Chat chat = new Chat();
        chat.setMeeterOne("ann");
        chat.setMeeterTwo("bob");
        chat.setUserMeeterOne(true);
        Map<String, Object> data = new HashMap<>();
        data.put("Name", "Bob");
        chat.setOtherMeeter(new Meeter(data, 0, 0));
        // Ann is meeter one, so the old message with isMeeterOne true is hers and the day-old one
        // is Bob's.
        chat.setMessages(new ArrayList<>(Arrays.asList(Screens.message("Old", now - 400 * DAY, true), Screens.message("Hi", now - DAY, false))));
        chat.parseMessages();
        // Index 2 of a parsed message is its time label: a full dd.MM.yyyy date when 400 days old,
        // YESTERDAY when one day old.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(now - 400 * DAY), chat.getParsedMessages().get(0)[2]);
        assertEquals("YESTERDAY", chat.getParsedMessages().get(1)[2]);
        assertEquals("YESTERDAY", chat.getLastMessageTime());
        // The user's own lines start with You, and the other side's with the Name from its
        // document; index -1 gives null.
        assertEquals("You: Old", chat.getFormattedMessageAtIndex(0));
        assertEquals("Bob: Hi", chat.getFormattedMessageAtIndex(1));
        assertNull(chat.getFormattedMessageAtIndex(-1));
        // addMessage takes sender uid, text and time as a string; a message from now makes the
        // last time an HH:mm label.
        chat.addMessage(new String[]{"bob", "Now", Long.toString(now)});
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), chat.getLastMessageTime());

        Chat empty = new Chat();
        empty.parseMessages();
        // A chat with no messages reports an empty last time instead of failing.
        assertEquals("", empty.getLastMessageTime());
    }

    @Test
    public void notificationKeepsTheLastFiveLines() {
        NotificationData data = new NotificationData(1, "Bob", "1");
        for (int i = 2; i <= 7; i++) data.addMessage(Integer.toString(i));
        assertEquals(Arrays.asList("3", "4", "5", "6", "7"), data.getLines());
    }

    @Test
    public void notificationReceiverRoutesEachKind() {
        List<String> calls = new ArrayList<>();
        NotificationReceiver receiver = new NotificationReceiver(new OnCloudMessageReceived() {
            public void onInviteAccepted(String resultId, String chatId) { calls.add("accepted " + resultId + " " + chatId); }
            public void onInviteDenied(String resultId) { calls.add("denied " + resultId); }
            public void onMessage(String[] data) { calls.add("message " + String.join(",", data)); }
            public void onNotification(String inviteId) { calls.add("invite " + inviteId); }
        });
        // Context is null here, so these paths through onReceive must not use it.
        receiver.onReceive(null, new Intent().putExtra("Message", "Hi").putExtra("FromUid", "bob").putExtra("Time", "5").putExtra("ChatId", "c"));
        // The intent's extras choose the callback: Message, InviteId, or ResultId with Acceptance.
        receiver.onReceive(null, new Intent().putExtra("InviteId", "i1"));
        receiver.onReceive(null, new Intent().putExtra("ResultId", "i2").putExtra("Acceptance", "true").putExtra("ChatId", "c2"));
        // Acceptance counts only as the exact string true; TRUE leads to onInviteDenied.
        receiver.onReceive(null, new Intent().putExtra("ResultId", "i3").putExtra("Acceptance", "TRUE"));
        // An intent with none of the keys calls nothing, so calls holds four entries.
        receiver.onReceive(null, new Intent());
        assertEquals(Arrays.asList("message bob,Hi,5,c", "invite i1", "accepted i2 c2", "denied i3"), calls);
    }

    private static Invitation invitation(String from, boolean accept) {
        Invitation invitation = new Invitation();
        invitation.setFromUID(from);
        invitation.setAccept(accept);
        return invitation;
    }

    @Test
    public void invitationAdaptersCountTheirRows() {
        LoggedUser.getInstance().clearData();
        // With uid ann, an invitation from ann counts as sent by the user.
        LoggedUser.getInstance().setUid("ann");
        List<Invitation> list = new ArrayList<>(Arrays.asList(invitation("bob", true), invitation("ann", false), invitation("cid", true), null));
        InvitationsAdapter all = new InvitationsAdapter(list, RuntimeEnvironment.getApplication(), null, null);
        // Until loading completes, the adapter shows one row; afterwards 3, because the null entry
        // is not counted.
        assertEquals(1, all.getItemCount());
        all.setLoadingStatus(LoadingStatus.COMPLETED);
        assertEquals(3, all.getItemCount());
        all.setSortOrder(InvitationsAdapter.SORT_ACCEPTED);
        // SORT_ACCEPTED keeps the two accepted ones, from bob and cid; SORT_SENT keeps the one
        // from ann.
        assertEquals(2, all.getItemCount());
        all.setSortOrder(InvitationsAdapter.SORT_SENT);
        assertEquals(1, all.getItemCount());

        List<Invitation> recent = new ArrayList<>();
        for (int i = 0; i < 9; i++) recent.add(invitation("bob", false));
        recent.add(null);
        RecentInvitationAdapter adapter = new RecentInvitationAdapter(recent, RuntimeEnvironment.getApplication(), null);
        // Nine invitations and a null give one row while loading, and at most 5 once completed.
        assertEquals(1, adapter.getItemCount());
        adapter.setLoadingStatus(LoadingStatus.COMPLETED);
        assertEquals(5, adapter.getItemCount());
        // The adapter reads the list it was given, so removing seven leaves two invitations and
        // the null, counted as 2; removing two more leaves only the null, counted as 1.
        recent.subList(0, 7).clear();
        assertEquals(2, adapter.getItemCount());
        recent.subList(0, 2).clear();
        assertEquals(1, adapter.getItemCount());
    }
}
