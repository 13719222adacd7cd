/*
 * Stand-in for Cloud Messaging (com.google.firebase.messaging), a server that cannot be had here:
 * the topics this device subscribed to. send(topic, data) is the server's side: a data message to a
 * subscribed topic reaches the running FirebaseMessagingService on the main thread. Hook: reset().
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    public void send(String topic, Map<String, String> data) {
        if (!topics.contains(topic)) return;
        RemoteMessage message = new RemoteMessage(new HashMap<>(data));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (FirebaseMessagingService.running != null) FirebaseMessagingService.running.onMessageReceived(message);
        });
    }

    public static void reset() {
        topics.clear();
        FirebaseMessagingService.running = null;
        instance = null;
    }
}
