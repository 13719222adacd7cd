/*
 * Stand-in for the app's Cloud Functions backend, which cannot be had here. Each function works on
 * the Firestore, Storage and Messaging stand-ins; a push goes to the topic named by the recipient's
 * uid, with the data keys MessagingService reads.
 */
package com.google.firebase.functions;

import android.location.Location;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Backend {
    private static final int PAGE = 5;
    private static final int RANDOM = 10;

    static Object run(String name, Map<String, Object> data) throws Exception {
        switch (name) {
            case "getUsers": return getUsers(data);
            case "getRandomUsers": return getRandomUsers(data);
            case "sendNotification": return sendNotification(data);
            case "sendResultNotification": return sendResultNotification(data);
            case "endMeeting": return endMeeting(data);
            case "blockUser": return blockUser(data);
            case "sendMessage": return sendMessage(data);
        }
        // An unknown name fails with a plain Exception whose message starts with NOT_FOUND; the
        // real client reports a FirebaseFunctionsException whose getCode() gives NOT_FOUND.
        throw new Exception("NOT_FOUND: no function " + name);
    }

    /** uids, space-separated, five a page, of matching people nearest first; EMPTY when none are left. */
    private static String getUsers(Map<String, Object> data) {
        String gender = (String) data.get("gender");
        long from = number(data, "ageFrom").longValue();
        long to = number(data, "ageTo").longValue();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> user : visibleUsers((String) data.get("sourceUid"))) {
            Object age = user.get("Age");
            if ((gender.equals("BOTH") || gender.equals(user.get("Gender"))) && age instanceof Number
                    && from <= ((Number) age).longValue() && ((Number) age).longValue() <= to)
                found.add(user);
        }
        double lat = number(data, "Lat").doubleValue();
        double lon = number(data, "Lon").doubleValue();
        found.sort(Comparator.comparingDouble(user -> distance(user, lat, lon)));
        int page = number(data, "Scroller").intValue();
        return uids(found.subList(Math.min(found.size(), page * PAGE), Math.min(found.size(), (page + 1) * PAGE)));
    }

    private static String getRandomUsers(Map<String, Object> data) {
        List<Map<String, Object>> users = visibleUsers((String) data.get("sourceUid"));
        Collections.shuffle(users);
        return uids(users.subList(0, Math.min(RANDOM, users.size())));
    }

    private static String sendNotification(Map<String, Object> data) {
        DocumentReference invitation = db().collection("invitations").document();
        Map<String, Object> document = new HashMap<>();
        document.put("fromUID", data.get("fromUid"));
        document.put("toUID", data.get("toUid"));
        document.put("reason", data.get("meetReason"));
        document.put("meetTime", data.get("meetTime"));
        document.put("meetDate", data.get("meetDate"));
        document.put("time", System.currentTimeMillis());
        document.put("accept", false);
        document.put("fromRated", false);
        document.put("toRated", false);
        invitation.set(document);
        push((String) data.get("toUid"), "invitationId", invitation.getId(),
                "title", (String) data.get("nameAndSurname"), "body", (String) data.get("meetBody"));
        return invitation.getId();
    }

    /** Accepted: a new chat's id when the two had none, else true. Rejected: the invitation goes. */
    private static Object sendResultNotification(Map<String, Object> data) {
        String toUid = (String) data.get("toUid");
        String fromUid = (String) data.get("fromUid");
        String inviteId = (String) data.get("offerId");
        String title = (String) data.get("nameAndSurname");
        DocumentReference invitation = db().collection("invitations").document(inviteId);
        if (!Boolean.TRUE.equals(data.get("offerResponse"))) {
            invitation.delete();
            push(toUid, "inviteId", inviteId, "isAccepted", "false", "title", title, "body", (String) data.get("resultString"));
            return true;
        }
        invitation.update("accept", true).getResult();
        if (chatBetween(toUid, fromUid) != null) {
            push(toUid, "inviteId", inviteId, "isAccepted", "true", "title", title, "body", (String) data.get("resultString"));
            return true;
        }
        DocumentReference chat = db().collection("chats").document();
        Map<String, Object> document = new HashMap<>();
        document.put("meeterOne", toUid);
        document.put("meeterTwo", fromUid);
        document.put("messages", new ArrayList<>());
        document.put("unreadOne", 0);
        document.put("unreadTwo", 0);
        chat.set(document);
        push(toUid, "inviteId", inviteId, "isAccepted", "true", "chatId", chat.getId(), "title", title,
                "body", (String) data.get("chatString"));
        return chat.getId();
    }

    /** Stores the review, marks the rater's side rated and gives toUid the mean of their reviews. */
    private static boolean endMeeting(Map<String, Object> data) {
        String toUid = (String) data.get("toUid");
        String fromUid = (String) data.get("fromUid");
        Map<String, Object> review = new HashMap<>();
        review.put("fromUid", fromUid);
        review.put("toUid", toUid);
        review.put("rating", data.get("rating"));
        review.put("ratingText", data.get("ratingText"));
        db().collection("reviews").document().set(review);
        DocumentReference invitation = db().collection("invitations").document((String) data.get("inviteId"));
        Map<String, Object> invited = invitation.get().getResult().getData();
        if (invited != null)
            invitation.update(fromUid.equals(invited.get("fromUID")) ? "fromRated" : "toRated", true);
        List<DocumentSnapshot> reviews = db().collection("reviews").whereEqualTo("toUid", toUid).get().getResult().getDocuments();
        double sum = 0;
        for (DocumentSnapshot snapshot : reviews) sum += number(snapshot.getData(), "rating").doubleValue();
        Map<String, Object> user = new HashMap<>();
        user.put("Rating", sum / reviews.size());
        user.put("MeetCount", reviews.size());
        db().collection("users").document(toUid).set(user, SetOptions.merge());
        push(toUid, "title", (String) data.get("nameSurname"), "body", (String) data.get("notificationBody"));
        return true;
    }

    /** Adds blockedUid to myUid's BlockList and deletes their chat: its id, or NO CHAT. */
    private static String blockUser(Map<String, Object> data) {
        String myUid = (String) data.get("myUid");
        String blockedUid = (String) data.get("blockedUid");
        db().collection("users").document(myUid)
                .set(Collections.singletonMap("BlockList", FieldValue.arrayUnion(blockedUid)), SetOptions.merge());
        String chatId = chatBetween(myUid, blockedUid);
        if (chatId == null) return "NO CHAT";
        db().collection("chats").document(chatId).delete();
        return chatId;
    }

    @SuppressWarnings("unchecked")
    private static boolean sendMessage(Map<String, Object> data) throws Exception {
        String chatId = (String) data.get("chatId");
        String fromUid = (String) data.get("fromUid");
        String text = (String) data.get("newMessage");
        DocumentReference chat = db().collection("chats").document(chatId);
        Map<String, Object> document = chat.get().getResult().getData();
        if (document == null) throw new Exception("NOT_FOUND: no chat " + chatId);
        boolean fromMeeterOne = fromUid.equals(document.get("meeterOne"));
        long time = System.currentTimeMillis();
        Map<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("time", time);
        message.put("isMeeterOne", fromMeeterOne);
        List<Object> messages = (List<Object>) document.get("messages");
        messages.add(message);
        String unread = fromMeeterOne ? "unreadTwo" : "unreadOne";
        Map<String, Object> update = new HashMap<>();
        update.put("messages", messages);
        update.put(unread, number(document, unread).longValue() + 1);
        chat.update(update);
        push((String) data.get("toUid"), "incomingMessage", text, "fromUid", fromUid, "chatId", chatId,
                "time", Long.toString(time), "title", (String) data.get("nameAndSurname"), "body", text);
        return true;
    }

    /** Visible users other than the source, where neither has blocked the other, each with its Uid. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> visibleUsers(String sourceUid) {
        CollectionReference users = db().collection("users");
        // After setOffline(true) this read fails and getResult() throws RuntimeExecutionException,
        // which call() turns into a failed Task, though a real function's reads would not depend
        // on the device's connection.
        Map<String, Object> source = users.document(sourceUid).get().getResult().getData();
        List<Object> blocked = source == null || source.get("BlockList") == null
                ? Collections.emptyList() : (List<Object>) source.get("BlockList");
        List<Map<String, Object>> found = new ArrayList<>();
        for (DocumentSnapshot snapshot : users.whereEqualTo("Visible", true).get().getResult().getDocuments()) {
            Map<String, Object> user = snapshot.getData();
            Object theirs = user.get("BlockList");
            if (snapshot.getId().equals(sourceUid) || blocked.contains(snapshot.getId())
                    || theirs instanceof List && ((List<Object>) theirs).contains(sourceUid)) continue;
            user.put("Uid", snapshot.getId());
            found.add(user);
        }
        return found;
    }

    private static String chatBetween(String one, String two) {
        for (DocumentSnapshot chat : db().collection("chats").get().getResult().getDocuments()) {
            Map<String, Object> data = chat.getData();
            if (one.equals(data.get("meeterOne")) && two.equals(data.get("meeterTwo"))
                    || two.equals(data.get("meeterOne")) && one.equals(data.get("meeterTwo")))
                return chat.getId();
        }
        return null;
    }

    /** Metres from the given point; people without a location come last. */
    private static double distance(Map<String, Object> user, double lat, double lon) {
        if (!(user.get("Lat") instanceof Number) || !(user.get("Lon") instanceof Number)) return Double.MAX_VALUE;
        float[] result = new float[1];
        Location.distanceBetween(lat, lon, number(user, "Lat").doubleValue(), number(user, "Lon").doubleValue(), result);
        return result[0];
    }

    private static String uids(List<Map<String, Object>> users) {
        if (users.isEmpty()) return "EMPTY";
        StringBuilder uids = new StringBuilder();
        for (Map<String, Object> user : users) uids.append(uids.length() == 0 ? "" : " ").append(user.get("Uid"));
        return uids.toString();
    }

    private static void push(String uid, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        FirebaseMessaging.getInstance().send(uid, data);
    }

    private static Number number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? (Number) value : 0;
    }

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }
}
