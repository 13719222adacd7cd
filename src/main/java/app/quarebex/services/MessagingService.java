/*
 * Receives Firebase data messages, forwards their fields to the rest of the app as a local
 * broadcast, updates counters through PreferencesEditor, and can post a system notification.
 * onCreate registers a receiver that tracks screen on/off and an app-state broadcast, then creates
 * a high-importance channel on Android O and later. onMessageReceived chooses the broadcast extras
 * by which data key is present, then calls showNotification when the screen is off or the app has
 * not reported itself alive. On O and later, showNotification folds messages with the same title
 * into one inbox-style notification by matching active notifications against notificationDataList.
 */
package app.quarebex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.quarebex.R;
import app.quarebex.obj.NotificationData;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.ui.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class MessagingService extends FirebaseMessagingService {

    private BroadcastReceiver screenStateReceiver;
    /**
     * True while the screen is on, as reported by the last screen broadcast.
     */
    private boolean screenState;
    /**
     * Set only from the app-state broadcast; a value other than the alive string counts as not
     * running.
     */
    private boolean appRunning;


    private NotificationManager notificationManager;
    /**
     * Static, so notification ids keep increasing across service instances in the same process;
     * each post-increment hands out 1, 2, 3 and so on.
     */
    private static int ID = 1;
    /**
     * Holds the notification id, title and lines of each posted notification, so later messages
     * can be appended to it.
     */
    private List<NotificationData> notificationDataList;



    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(screenStateReceiver);
        appRunning = false;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(getString(R.string.app_state_broadcast));
        screenStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String ACTION = intent.getAction();

                if (ACTION.equals(Intent.ACTION_SCREEN_ON) || ACTION.equals(Intent.ACTION_SCREEN_OFF)) {
                    screenState = ACTION.equals(Intent.ACTION_SCREEN_ON);
                }else if (ACTION.equals(getString(R.string.app_state_broadcast))){
                    // Objects.equals tolerates a missing extra, which makes appRunning false.
                    appRunning = Objects.equals(intent.getStringExtra(getString(R.string.app_state_key)), getString(R.string.app_state_alive));
                }

            }
        };
        registerReceiver(screenStateReceiver, screenStateFilter);

        // Defaults until a broadcast arrives: screen assumed on and app assumed not running, so
        // early messages still trigger notifications.
        appRunning = false;
        screenState = true;

        notificationDataList = new ArrayList<>();
        CharSequence name = getString(R.string.notification_channel);
        String description = getString(R.string.notification_channel_description);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id is the same string as its display name; both notification builders
            // pass this id, so they must stay in step.
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel), name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Intent intent = new Intent();

        PreferencesEditor prefs = new PreferencesEditor(getApplicationContext());

        // Only messages with a data payload produce a broadcast; without one, the code goes
        // straight to the notification check.
        if (remoteMessage.getData().size() > 0) {
            intent.setAction(getString(R.string.notification_broadcast));

            // There are three payload shapes: a chat message keyed by incomingMessage, a new
            // invitation keyed by invitationId, and otherwise an invitation result.
            if(remoteMessage.getData().get("incomingMessage") != null){
                intent.putExtra("Message", remoteMessage.getData().get("incomingMessage"));
                intent.putExtra("FromUid", remoteMessage.getData().get("fromUid"));
                intent.putExtra("ChatId", remoteMessage.getData().get("chatId"));
                intent.putExtra("Time", remoteMessage.getData().get("time"));
                if(remoteMessage.getData().get("chatId") != null) {
                    prefs.addChatMessage(remoteMessage.getData().get("chatId"));
                }
            }else {
                if(remoteMessage.getData().get("invitationId") != null) {
                    intent.putExtra("InviteId", remoteMessage.getData().get("invitationId"));
                    prefs.addInvitation();
                }else {
                    // This result branch reads the key inviteId, not invitationId; values missing
                    // from the payload become null extras.
                    intent.putExtra("ResultId", remoteMessage.getData().get("inviteId"));
                    intent.putExtra("Acceptance", remoteMessage.getData().get("isAccepted"));
                    // parseBoolean gives false for null or any text other than "true" in any case,
                    // so only accepted results increase the invitation count.
                    if (Boolean.parseBoolean(remoteMessage.getData().get("isAccepted"))) {
                        prefs.addInvitation();
                    }
                    if(remoteMessage.getData().get("chatId") != null) {
                        prefs.addChatMessage(remoteMessage.getData().get("chatId"));
                        intent.putExtra("ChatId", remoteMessage.getData().get("chatId"));
                    }
                }
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // A notification needs the screen off or the app not alive, a title in the data, and the
        // notification preference enabled. For example, with the screen on and the app alive,
        // nothing is shown and only the broadcast informs the app.
        if((!screenState || !appRunning) && remoteMessage.getData().get("title") != null && prefs.getNotificationPreference()){
                String title = remoteMessage.getData().get("title");
                String content = remoteMessage.getData().get("body");
                showNotification(title, content);
        }
    }

    private void showNotification(String title, String content) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class); //on Touch
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Every notification opens MainActivity in a cleared new task through the same request
        // code 0.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_channel));

            // Drop entries whose notification is no longer shown
            Iterator<NotificationData> iterator = notificationDataList.iterator();
            // After this pruning, a title whose notification was dismissed or auto-cancelled
            // starts a fresh notification instead of merging into a stale entry.
            while (iterator.hasNext()) {
                NotificationData entry = iterator.next();
                boolean contains = false;
                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                    if(Objects.requireNonNull(notification.getNotification().extras.getString(Notification.EXTRA_TITLE)).equals(entry.getTitle())) {
                        contains = true;
                    }
                }
                if(!contains){
                    iterator.remove();
                }
            }

            boolean merged = false;
            // The search stops at the first active notification whose title equals the new title,
            // then looks for the tracked entry with that title.
            for (StatusBarNotification notification: notificationManager.getActiveNotifications()) {

                if(Objects.requireNonNull(notification.getNotification().extras.getString(Notification.EXTRA_TITLE)).equals(title)) {
                    for (NotificationData entry: notificationDataList) {

                        if(Objects.requireNonNull(notification.getNotification().extras.getString(Notification.EXTRA_TITLE)).equals(entry.getTitle())){

                            entry.addMessage(content);

                            // The shown notification is cancelled and then reposted under the
                            // entry's id with every accumulated line.
                            notificationManager.cancel(notification.getId());

                            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                            inboxStyle.setBigContentTitle(title);

                            ArrayList<String> text = new ArrayList<>(entry.getLines());
                            // Lines go into the inbox in the reverse of the order getLines returns
                            // them.
                            Collections.reverse(text);
                            for (String line: text) {
                                inboxStyle.addLine(line);
                            }

                            builder.setSmallIcon(R.drawable.ic_app_logo)
                                    .setContentTitle(title)
                                    .setStyle(inboxStyle)
                                    .setContentText(content)
                                    .setColor(getColor(R.color.colorPrimary))
                                    .setAutoCancel(true)
                                    .setContentIntent(pIntent);

                            notificationManager.notify(entry.getID(), builder.build());

                            merged = true;
                            break;
                        }

                    }
                    // This exits after the first title match whether or not an entry was found;
                    // with no matching entry, merged stays false and a separate notification is
                    // posted.
                    break;
                }
            }
            if (!merged){
                // A new title gets the next counter value; for example, the first two distinct
                // titles get ids 1 and 2, and both are tracked for later merging.
                NotificationData notificationData = new NotificationData(ID++, title, content);
                notificationDataList.add(notificationData);

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(title);
                inboxStyle.addLine(content);

                builder.setSmallIcon(R.drawable.ic_app_logo)
                        .setContentTitle(title)
                        .setStyle(inboxStyle)
                        .setContentText(content)
                        .setColor(getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .setContentIntent(pIntent);

                notificationManager.notify(notificationData.getID(), builder.build());
            }
        }else {
            // Before O there is no channel and no merging: each message becomes its own
            // notification, with the title and the content as the two inbox lines.
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_app_logo)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine(title)
                            .addLine(content)
                            .setBigContentTitle(title))
                    .setContentText(content)
                    .setColor(getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            // Uses the same static counter as the O path, so ids never collide within a process.
            notificationManager.notify(ID++, builder.build());
        }
    }

}
