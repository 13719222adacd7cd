/*
 * Robolectric tests of the messages tab, an open chat and the messaging service's handling of
 * pushes, working on Firestore chat documents and callable functions. withChats seeds four other
 * users, signs Ann in, and writes five chats of different ages, authors and unread counts. It then
 * starts the activity, creates the service and keeps Ann's uid and the seeding time in fields the
 * assertions reuse, so each test calls it first. Tests click through the UI, send pushes with
 * call, and check rows, badges, view models, stored chats and notifications.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.obj.Chat;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.services.MessagingService;
import app.quarebex.ui.MainActivity;
import app.quarebex.ui.home.HomeViewModel;
import app.quarebex.ui.messages.MessagesViewModel;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The messages tab, a chat, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MessagesTest extends Screens {
    /**
     * One day in milliseconds, used to date seeded messages yesterday and ten days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private String me;
    /**
     * Seeding time; expected clock and date strings are formatted from it, not from a fresh clock
     * reading.
     */
    private long now;

    /**
     * Writes a chat with unreadOne as passed and unreadTwo zero. Which uid is meeterOne decides
     * which counter is Ann's: in c1 she is meeterOne, so unreadOne 1 is hers; in the other chats
     * she is meeterTwo and starts at zero.
     */
    private static void chat(String id, String one, String two, long unreadOne, Map<String, Object>... messages) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("meeterOne", one);
        chat.put("meeterTwo", two);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> message : messages) list.add(message);
        chat.put("messages", list);
        chat.put("unreadOne", unreadOne);
        chat.put("unreadTwo", 0);
        FirebaseFirestore.getInstance().collection("chats").document(id).set(chat);
    }

    /**
     * Reads synchronously via getResult; integer fields come back as Long, hence 0L and 1L in the
     * assertions.
     */
    private static Map<String, Object> document(String collection, String id) {
        return FirebaseFirestore.getInstance().collection(collection).document(id).get().getResult().getData();
    }

    private MainActivity withChats() {
        otherUser("bob", "Bob", "MALE", 31, 48.01, 17.0);
        otherUser("cid", "Cid", "MALE", 33, 48.02, 17.0);
        otherUser("dan", "Dan", "MALE", 35, 48.03, 17.0);
        otherUser("eve", "Eve", "FEMALE", 28, 48.04, 17.0);
        me = signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        now = System.currentTimeMillis();
        // c1 is Bob yesterday with one unread, c2 Cid a second ago, c3 Dan with no messages, c4
        // Eve ten days back, and c5 a uid that has no user document.
        chat("c1", me, "bob", 1, message("Hi Ann", now - DAY, false));
        chat("c2", "cid", me, 0, message("Hello", now - 1000, false));
        chat("c3", "dan", me, 0);
        chat("c4", "eve", me, 0, message("Long ago", now - 10 * DAY, true));
        chat("c5", "gone", me, 0, message("Whose account was deleted", now, false));
        MainActivity main = startMain();
        Robolectric.buildService(MessagingService.class).create();
        return main;
    }

    @Test
    public void messagesTabListsChatsNewestFirstWithUnreadCounts() {
        MainActivity main = withChats();
        BottomNavigationView navigation = main.findViewById(R.id.bottomNavigationView);
        // The badge of 1 is c1's unreadOne, the only nonzero counter belonging to Ann.
        assertTrue(navigation.getOrCreateBadge(R.id.messages).isVisible());
        assertEquals(1, navigation.getOrCreateBadge(R.id.messages).getNumber());
        click(main, R.id.messages);
        // Expected order: the empty c3 first, then c2 shown as HH:mm, c1 as yesterday with count
        // 1, and c4 as a full date; c5 is left out. Each preview is prefixed with You or the other
        // person's name according to its author.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now - 1000);
        String old = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(now - 10 * DAY);
        assertEquals("[Dan|" + string(R.string.no_messages) + ", Cid|You: Hello|" + time + ", Bob|Bob: Hi Ann|"
                + string(R.string.yesterday) + "|1, Eve|Eve: Long ago|" + old + "]", rows(main, R.id.chatsParent).toString());
    }

    @Test
    public void chatIsMarkedReadSendsAndReceives() {
        MainActivity main = withChats();
        click(main, R.id.messages);
        // Row 2 is Bob's c1 in the order above; recreating the activity checks that the open chat
        // survives, so later assertions read the new instance.
        clickRow(main, R.id.chatsParent, 2);
        mainController.recreate();
        idle();
        main = mainController.get();
        assertEquals(R.id.chatFragment, destination(main, R.id.mainNavHost));
        assertEquals("Bob", ((TextView) main.findViewById(R.id.chatMeeterName)).getText().toString());
        // Opening the chat must zero Ann's counter and hide the messages badge.
        assertEquals(0L, document("chats", "c1").get("unreadOne"));
        assertFalse(((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getOrCreateBadge(R.id.messages).isVisible());

        assertFalse(main.findViewById(R.id.sendButton).isEnabled());
        type(main, R.id.newMessageText, "See you");
        click(main, R.id.sendButton);
        // Sending adds a bubble and a stored message and raises Bob's counter, unreadTwo, to 1.
        assertEquals(2, rows(main, R.id.messagesParent).size());
        assertTrue(rows(main, R.id.messagesParent).get(1).startsWith("See you|"));
        List<?> stored = (List<?>) document("chats", "c1").get("messages");
        assertEquals(2, stored.size());
        assertEquals(1L, document("chats", "c1").get("unreadTwo"));

        // Bob's push for the open chat must be appended as the third bubble without raising Ann's
        // counter or showing the badge.
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "On my way", "toUid", me, "fromUid", "bob");
        idle();
        assertTrue(rows(main, R.id.messagesParent).get(2).startsWith("On my way|"));
        assertEquals(0L, document("chats", "c1").get("unreadOne"));
        assertFalse(((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getOrCreateBadge(R.id.messages).isVisible());
    }

    @Test
    public void replyGoesToTheOpenChatAfterItMoves() {
        MainActivity main = withChats();
        click(main, R.id.messages);
        // Row 1 is Cid's c2. Cid's push reorders the list, and the reply must still land in c2,
        // giving Hello, Still there? and Yes, while Dan's c3 stays empty.
        clickRow(main, R.id.chatsParent, 1);
        call("sendMessage", "nameAndSurname", "Cid", "chatId", "c2", "newMessage", "Still there?", "toUid", me, "fromUid", "cid");
        idle();
        type(main, R.id.newMessageText, "Yes");
        click(main, R.id.sendButton);
        assertEquals(3, ((List<?>) document("chats", "c2").get("messages")).size());
        assertEquals(0, ((List<?>) document("chats", "c3").get("messages")).size());
    }

    @Test
    public void liveRepliesEachGetTheirBubble() {
        MainActivity main = withChats();
        click(main, R.id.messages);
        clickRow(main, R.id.chatsParent, 2);
        // Two pushes in a row must each add a bubble: the seeded message plus One and Two makes 3,
        // with Two last.
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "One", "toUid", me, "fromUid", "bob");
        idle();
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "Two", "toUid", me, "fromUid", "bob");
        idle();
        List<String> rows = rows(main, R.id.messagesParent);
        assertEquals(3, rows.size());
        assertTrue(rows.get(2).startsWith("Two|"));
    }

    @Test
    public void chatRowsShowCountAndHighlightOnlyWhenUnread() {
        MainActivity main = withChats();
        click(main, R.id.messages);
        // Pushes into c4 and c3 give those chats unread messages; each row except the last must
        // show the newMessages count and a background exactly when Ann's counter is above zero.
        call("sendMessage", "nameAndSurname", "Eve", "chatId", "c4", "newMessage", "Hi", "toUid", me, "fromUid", "eve");
        idle();
        call("sendMessage", "nameAndSurname", "Dan", "chatId", "c3", "newMessage", "Yo", "toUid", me, "fromUid", "dan");
        idle();
        RecyclerView list = main.findViewById(R.id.chatsParent);
        List<Chat> chats = new ViewModelProvider(main).get(MessagesViewModel.class).getChats();
        for (int i = 0; i < chats.size() - 1; i++) {
            // Ann's counter is unreadOne when she is meeterOne and unreadTwo otherwise.
            boolean unread = (chats.get(i).isUserMeeterOne() ? chats.get(i).getUnreadOne() : chats.get(i).getUnreadTwo()) > 0;
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The chat id is the assertion message so a failure names the chat.
            assertEquals(chats.get(i).getId(), unread ? View.VISIBLE : View.GONE, row.findViewById(R.id.newMessages).getVisibility());
            assertEquals(chats.get(i).getId(), unread, row.getBackground() != null);
        }
    }

    @Test
    public void pushesUpdateTheListsAndBadges() {
        // Fay is created before withChats signs Ann in, giving Ann's own invitation a recipient.
        otherUser("fay", "Fay", "FEMALE", 27, 48.05, 17.0);
        MainActivity main = withChats();
        HomeViewModel home = new ViewModelProvider(main).get(HomeViewModel.class);
        // Bob's invitation must become the first home invitation, matched by the id the function
        // returns, and set the invitations badge to 1.
        String invitation = (String) call("sendNotification", "fromUid", "bob", "toUid", me, "nameAndSurname", "Bob",
                "meetReason", "Coffee", "meetTime", "10:00", "meetDate", "1.1.2030", "meetBody", "invites you");
        idle();
        assertEquals(invitation, home.getInvitations().get(0).getId());
        BottomNavigationView navigation = main.findViewById(R.id.bottomNavigationView);
        assertEquals(1, navigation.getOrCreateBadge(R.id.invitations).getNumber());

        String mine = (String) call("sendNotification", "fromUid", me, "toUid", "fay", "nameAndSurname", "Ann",
                "meetReason", "Meal", "meetTime", "10:00", "meetDate", "1.1.2030", "meetBody", "invites you");
        click(main, R.id.refreshLayout);
        // Fay's acceptance of Ann's invitation, built by hand, must mark it accepted in home, show
        // the new-chat dialog and add a chat with Ann as meeterOne and Fay as meeterTwo.
        Map<String, Object> accept = new HashMap<>();
        accept.put("offerResponse", true);
        accept.put("nameAndSurname", "Fay");
        accept.put("offerId", mine);
        accept.put("toUid", me);
        accept.put("fromUid", "fay");
        accept.put("resultString", "accepted");
        accept.put("chatString", "accepted, chat");
        FirebaseFunctions.getInstance().getHttpsCallable("sendResultNotification").call(accept);
        idle();
        assertTrue(home.getInvitations().stream().anyMatch(i -> i != null && i.getId().equals(mine) && i.isAccept()));
        assertNotNull(dialogSaying(R.string.new_chat_message));
        assertTrue(new ViewModelProvider(main).get(MessagesViewModel.class).getChats().stream()
                .anyMatch(chat -> chat != null && chat.getMeeterOne().equals(me) && chat.getMeeterTwo().equals("fay")));

        // The map is reused as a refusal of Bob's invitation, which must then drop out of the home
        // list.
        accept.put("offerResponse", false);
        accept.put("offerId", invitation);
        accept.put("toUid", me);
        FirebaseFunctions.getInstance().getHttpsCallable("sendResultNotification").call(accept);
        idle();
        assertFalse(home.getInvitations().stream().anyMatch(i -> i != null && i.getId().equals(invitation)));

        call("sendMessage", "nameAndSurname", "Cid", "chatId", "c2", "newMessage", "Ping", "toUid", me, "fromUid", "cid");
        idle();
        // After Cid's push the messages badge must read 3 and c2 must top the list with Cid's
        // text.
        assertEquals(3, navigation.getOrCreateBadge(R.id.messages).getNumber());
        click(main, R.id.messages);
        assertTrue(rows(main, R.id.chatsParent).get(0).startsWith("Cid|Cid: Ping|"));
    }

    @Test
    public void backgroundPushesPostMergedNotificationsUnlessSwitchedOff() {
        MainActivity main = withChats();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // While paused, two pushes for one chat must merge into a single notification titled Bob
        // with two text lines and a tap intent.
        mainController.pause();
        idle();
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "One", "toUid", me, "fromUid", "bob");
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "Two", "toUid", me, "fromUid", "bob");
        idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification merged = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob", merged.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, merged.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertNotNull(merged.contentIntent);

        // After resuming, the list of posted notifications must be empty even after another push.
        mainController.resume();
        idle();
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "Three", "toUid", me, "fromUid", "bob");
        idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // With notifications switched off in preferences, a push while paused must post nothing.
        new PreferencesEditor(main).setNotificationPreference(false);
        mainController.pause();
        idle();
        call("sendMessage", "nameAndSurname", "Bob", "chatId", "c1", "newMessage", "Four", "toUid", me, "fromUid", "bob");
        idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
