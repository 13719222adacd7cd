/*
 * Hosts the main screen: a bottom navigation bar wired to the nav host, a top bar with a filter
 * button and a visibility switch, and unread-count badges on the messages and invitations tabs.
 * onCreate starts LocationService and MessagingService and registers local broadcast receivers
 * that are given this activity. It also observes HomeViewModel LiveData for accepted chats,
 * deleted chats and the results of report, block and unblock actions. Profile data, visibility and
 * location go to the Firestore "users" document named by the signed-in uid, so a Firebase user
 * must be signed in before this activity is created or the requireNonNull calls throw. Badge
 * numbers are read from PreferencesEditor, and badgeChange redraws them after each event.
 */
package app.quarebex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import app.quarebex.R;
import app.quarebex.obj.Chat;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.FirestoreKey;
import app.quarebex.obj.interfaces.OnCloudMessageReceived;
import app.quarebex.obj.interfaces.OnLocationReceived;
import app.quarebex.obj.receivers.LocationReceiver;
import app.quarebex.obj.receivers.NotificationReceiver;
import app.quarebex.services.LocationService;
import app.quarebex.services.MessagingService;
import app.quarebex.ui.home.HomeViewModel;
import app.quarebex.ui.messages.MessagesViewModel;
import app.quarebex.views.WaitDialog;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements OnLocationReceived, OnCloudMessageReceived {
    /**
     * Positions in the report options list as the switch in reportAction reads them: position 0
     * reports the user, and position 1 blocks, or unblocks when the user is already blocked.
     */
    public static final int REPORT_ACTION = 0;
    public static final int BLOCK_ACTION = 1;
    public static final int UNBLOCK_ACTION = 2;

    private MessagesViewModel messagesViewModel;
    private BottomNavigationView bottomNavigationView;
    private HomeViewModel homeViewModel;

    private ConstraintLayout topBar;
    private ImageView filter;
    private Switch visibility;
    /**
     * Set true just before the switch is reverted after a failed write, so the listener skips
     * sending another update; the listener clears it on every call, so only that one change is
     * skipped.
     */
    private boolean ignoreVisibility = false;
    /**
     * Last value passed to setTopBarVisibility; it starts true because both bars begin on screen,
     * and animations run only when a request differs from it.
     */
    private boolean lastVisibility = true;

    private PreferencesEditor editor;
    private LoggedUser user;
    private BadgeDrawable messagesDrawable;
    private BadgeDrawable invitesDrawable;
    /**
     * Navigation item id last passed to badgeChange; the callbacks pass it back in so that
     * refreshing the counts keeps the selected tab's badge colour.
     */
    private int currentBadgeItem;

    private LocationReceiver locationReceiver;
    private Intent locationService;
    private BroadcastReceiver newChatReceiver;
    private Intent messagingService;
    private NotificationReceiver notificationReceiver;

    /**
     * Wait dialog shown while a report, block or unblock request runs; the status observers
     * dismiss it when a result arrives, and only the most recent one is kept.
     */
    private WaitDialog reportActionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editor = new PreferencesEditor(this);

        visibility = findViewById(R.id.visibilitySwitch);
        filter = findViewById(R.id.filterButton);
        topBar = findViewById(R.id.topBar);

        // Stays disabled until checkForInfoUpdate has loaded the stored visibility, and again
        // while each visibility write is pending.
        visibility.setEnabled(false);
        // A checked switch means hidden, so the listener sends !b as the visible flag: turning the
        // switch on (b true) calls updateVisibility(false). The track and text are updated even
        // when the change is skipped, so a reverted switch still looks right.
        visibility.setOnCheckedChangeListener((compoundButton, b) -> {
            if (!ignoreVisibility) {
                updateVisibility(!b);
                visibility.setEnabled(false);
            }
            ignoreVisibility = false;
            if (!b) {
                visibility.setTrackDrawable(getDrawable(R.drawable.switch_track_selected));
                visibility.setText(R.string.visibility_off);
            } else{
                visibility.setTrackDrawable(getDrawable(R.drawable.switch_track_unselected));
                visibility.setText(R.string.visibility_on);
            }
        });

        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        messagesViewModel = new ViewModelProvider(this).get(MessagesViewModel.class);
        user = LoggedUser.getInstance();

        // Cached name and rating from preferences are applied first, so the screen has values
        // before the server reply replaces them.
        checkForInfoUpdate(editor.getProfileName(), editor.getProfileRating());

        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setSelectedItemId(R.id.home);
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mainNavHost);
        NavController navController = host.getNavController();
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        filter.setOnClickListener(v -> Navigation.findNavController(this, R.id.mainNavHost).navigate(
                R.id.action_global_filter
        ));

        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists only from API 28, so on older devices no check
        // is made and the alert never shows.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (!locationManager.isLocationEnabled())) {
            showGPSDisabledAlertToUser();
        }
        // Each receiver is registered before its service is started, so broadcasts the service
        // sends right away find a receiver; the receivers are given this activity, which
        // implements both callback interfaces.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        locationReceiver = new LocationReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.location_broadcast));
        broadcastManager.registerReceiver(locationReceiver, intentFilter);
        locationService = new Intent(this, LocationService.class);
        startService(locationService);

        notificationReceiver = new NotificationReceiver(this);
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction(getString(R.string.notification_broadcast));
        broadcastManager.registerReceiver(notificationReceiver, notificationFilter);
        messagingService = new Intent(this, MessagingService.class);
        startService(messagingService);

        // Announces that the app is alive through LocalBroadcastManager, so only receivers
        // registered with that manager get it; onPause and onResume use the system-wide
        // sendBroadcast instead.
        Intent backgroundIntent = new Intent();
        backgroundIntent.setAction(getString(R.string.app_state_broadcast));
        backgroundIntent.putExtra(getString(R.string.app_state_key), getString(R.string.app_state_alive));
        broadcastManager.sendBroadcast(backgroundIntent);

        newChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the "CHATID" extra; requireNonNull throws if the intent carries no extras
                // at all.
                String newChatId = Objects.requireNonNull(intent.getExtras()).getString("CHATID");
                messagesViewModel.addChat(newChatId);
            }
        };

        IntentFilter chatIntentFilter = new IntentFilter();
        chatIntentFilter.addAction(getString(R.string.new_chat_broadcast));
        broadcastManager.registerReceiver(newChatReceiver, chatIntentFilter);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Subscribes to a messaging topic named after the user's uid, so messages sent to that
        // topic reach this device; it throws if no user is signed in.
        FirebaseMessaging.getInstance().subscribeToTopic(Objects.requireNonNull(mAuth.getCurrentUser()).getUid());

        // The LiveData is used as a one-shot event: after handling, the value is set back to null
        // and null is ignored, so observing again later does not reopen the dialog or add the chat
        // twice.
        homeViewModel.getAcceptedNewChatId().observe(this, chatId -> {
            if (chatId != null) {
                showNewChatDialog();
                messagesViewModel.addChat(chatId);
                homeViewModel.getAcceptedNewChatId().setValue(null);
            }
        });

        // Both badges start with the unselected colour and white text; badgeChange(R.id.home) then
        // sets their numbers and hides any badge whose count is zero.
        messagesDrawable = bottomNavigationView.getOrCreateBadge(R.id.messages);
        invitesDrawable = bottomNavigationView.getOrCreateBadge(R.id.invitations);
        messagesDrawable.setBackgroundColor(getResources().getColor(R.color.colorUnselectedBadge, null));
        invitesDrawable.setBackgroundColor(getResources().getColor(R.color.colorUnselectedBadge, null));
        messagesDrawable.setBadgeTextColor(getResources().getColor(R.color.colorWhite, null));
        invitesDrawable.setBadgeTextColor(getResources().getColor(R.color.colorWhite, null));
        badgeChange(R.id.home);

        // On first run, count chats that already have unread messages for this user
        if (!editor.isMessagesInitialized()) {
            // The observer is registered only while the flag is unset. When loading finishes, each
            // chat whose unread counter for this user's side is above zero is recorded. For
            // example, if the user is meeterOne and unreadOne is 2, the chat id is added; if the
            // user is the other member, unreadTwo is checked instead.
            messagesViewModel.getFirstMessagesInit().observe(this, init -> {
                if (init) {
                    for (Chat c : messagesViewModel.getChats()) {
                        if (c != null) {
                            if (c.getMeeterOne().equals(user.getUid())) {
                                if (c.getUnreadOne() > 0) {
                                    editor.addChatMessage(c.getId());
                                }
                            } else {
                                if (c.getUnreadTwo() > 0) {
                                    editor.addChatMessage(c.getId());
                                }
                            }
                        }
                    }
                    // Badges are redrawn with the new counts, and then the flag is stored so this
                    // pass does not run again.
                    badgeChange(currentBadgeItem);
                    editor.setMessagesInitialized(true);
                }
            });
            // Starts the chat load that the observer above waits for.
            messagesViewModel.fetchChats();
        }

        // Same one-shot pattern as the accepted-chat observer: the chat is removed once, and then
        // the value is reset to null.
        homeViewModel.getDeleteChatId().observe(this, chatId -> {
            if (chatId != null) {
                messagesViewModel.removeChatById(chatId);
                homeViewModel.getDeleteChatId().setValue(null);
            }
        });

        // Each of the three status observers does the same thing: it closes the wait dialog if one
        // exists, shows a success or error dialog, and resets the value to null so one result is
        // reported only once.
        homeViewModel.getReportStatus().observe(this, completed -> {
            if (completed != null) {
                if (reportActionDialog != null) {
                    reportActionDialog.dismiss();
                }
                if (completed) {
                    DialogFactory.getDialogByResource(this, R.string.dialog_head_info,
                            R.string.report_success).show();
                } else {
                    DialogFactory.getDialogByResource(this, R.string.error,
                            R.string.could_not_complete).show();
                }
                homeViewModel.getReportStatus().setValue(null);
            }
        });

        homeViewModel.getBlockStatus().observe(this, completed -> {
            if (completed != null) {
                if (reportActionDialog != null) {
                    reportActionDialog.dismiss();
                }
                if (completed) {
                    DialogFactory.getDialogByResource(this, R.string.dialog_head_info,
                            R.string.block_success).show();
                } else {
                    DialogFactory.getDialogByResource(this, R.string.error,
                            R.string.could_not_complete).show();
                }
                homeViewModel.getBlockStatus().setValue(null);
            }
        });

        homeViewModel.getUnblockStatus().observe(this, completed -> {
            if (completed != null) {
                if (reportActionDialog != null) {
                    reportActionDialog.dismiss();
                }
                if (completed) {
                    DialogFactory.getDialogByResource(this, R.string.dialog_head_info,
                            R.string.unblock_success).show();
                } else {
                    DialogFactory.getDialogByResource(this, R.string.error,
                            R.string.could_not_complete).show();
                }
                homeViewModel.getUnblockStatus().setValue(null);
            }
        });

    }

    /**
     * Reads both counts from preferences on every call. A count above zero is shown as a number,
     * and zero hides the badge. The badge of the selected tab gets the selected colour. Example:
     * with badgeItem R.id.messages, 3 chats and 0 invitations, the messages badge shows 3 in the
     * selected colour and the invitations badge is hidden. Any id other than messages or
     * invitations leaves both badges unselected.
     */
    public void badgeChange(int badgeItem) {
        currentBadgeItem = badgeItem;
        int invitationCount = editor.getInvitationCount();
        int chatCount = editor.getChatCount();
        if (invitationCount > 0) {
            invitesDrawable.setNumber(invitationCount);
            invitesDrawable.setVisible(true);
        } else {
            invitesDrawable.setVisible(false);
        }

        if (chatCount > 0) {
            messagesDrawable.setNumber(chatCount);
            messagesDrawable.setVisible(true);
        } else {
            messagesDrawable.setVisible(false);
        }

        if (badgeItem == R.id.messages) {
            messagesDrawable.setBackgroundColor(getResources().getColor(R.color.colorSelectedBadge, null));
            invitesDrawable.setBackgroundColor(getResources().getColor(R.color.colorUnselectedBadge, null));
        } else if (badgeItem == R.id.invitations) {
            messagesDrawable.setBackgroundColor(getResources().getColor(R.color.colorUnselectedBadge, null));
            invitesDrawable.setBackgroundColor(getResources().getColor(R.color.colorSelectedBadge, null));
        } else {
            messagesDrawable.setBackgroundColor(getResources().getColor(R.color.colorUnselectedBadge, null));
            invitesDrawable.setBackgroundColor(getResources().getColor(R.color.colorUnselectedBadge, null));
        }
    }

    /**
     * Applies the cached values, then fetches the user document. On success the fetched data
     * replaces the cached data, the switch is set to the inverse of isVisible and enabled, name
     * and rating are written back to preferences, and the age check is started. On failure the
     * switch stays disabled and an error dialog is shown. getData returns null for a missing
     * document, so requireNonNull throws in that case.
     */
    void checkForInfoUpdate(String cachedName, float cachedRating) {
        user.setSavedData(cachedName, cachedRating);
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        firestore.collection("users")
                .document(Objects.requireNonNull(auth.getCurrentUser()).getUid())
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        user.setData(Objects.requireNonNull(Objects.requireNonNull(task.getResult()).getData()));
                        visibility.setChecked(!user.isVisible());
                        visibility.setEnabled(true);
                        editor.setProfileInfo(user.getName(), user.getRating());
                        homeViewModel.checkAgeUpdate();
                    } else {
                        DialogFactory.getDialogByResource(this, R.string.error,
                                R.string.cannot_contact_server).show();
                    }
                });
    }

    /**
     * Uses a merge write so only the visible field changes and the rest of the user document is
     * kept. On failure the switch is flipped back with ignoreVisibility set, so the listener
     * redraws it without writing again. The switch is re-enabled whether the write succeeds or
     * fails.
     */
    private void updateVisibility(boolean visible) {
        Map<String, Object> visibilityData = new HashMap<>();
        visibilityData.put(FirestoreKey.VISIBLE.toString(), visible);
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        firestore.collection("users").document(
                Objects.requireNonNull(auth.getCurrentUser()).getUid()
        ).set(visibilityData, SetOptions.merge()).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                // Revert the switch without triggering another update
                ignoreVisibility = true;
                visibility.setChecked(!visibility.isChecked());
                DialogFactory.getDialogByResource(this, R.string.error,
                        R.string.visibility_error).show();
            }
            visibility.setEnabled(true);
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; the positive button opens the
     * system location settings, and the negative button only closes the dialog.
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.enable_gps)
                .setCancelable(false)
                .setPositiveButton(R.string.goto_settings,
                        (dialog, id) -> {
                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);
                        });
        alertDialogBuilder.setNegativeButton(R.string.cancel,
                (dialog, id) -> dialog.cancel());
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Hiding slides the bottom bar down by its own height and the top bar up by its own height,
     * then sets both to GONE when the animation ends. Showing makes both visible first so the
     * slide back to translation 0 can be seen. Example: a call with false while lastVisibility is
     * true hides the bars, and a second call with false does nothing because the state is
     * unchanged.
     */
    public void setTopBarVisibility(boolean show) {
        if (show && !lastVisibility) {
            topBar.setVisibility(View.VISIBLE);
            bottomNavigationView.setVisibility(View.VISIBLE);
            topBar.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    topBar.setVisibility(View.VISIBLE);
                }
            });
            bottomNavigationView.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bottomNavigationView.setVisibility(View.VISIBLE);
                }
            });
        } else if (!show && lastVisibility) {
            // The bars are set visible before sliding out, so they are drawn during the animation
            // and only become GONE in the end listeners.
            topBar.setVisibility(View.VISIBLE);
            bottomNavigationView.setVisibility(View.VISIBLE);
            bottomNavigationView.animate()
                    .translationY(bottomNavigationView.getHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            bottomNavigationView.setVisibility(View.GONE);
                        }
                    });
            topBar.animate().translationY(-topBar.getHeight()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    topBar.setVisibility(View.GONE);
                }
            });
        }
        lastVisibility = show;

    }

    /**
     * Shows the ic_filter icon when a filter is active and the ic_filter_off icon otherwise.
     */
    public void setFilterIcon(boolean active) {
        if (active) {
            filter.setImageDrawable(getDrawable(R.drawable.ic_filter));
        } else {
            filter.setImageDrawable(getDrawable(R.drawable.ic_filter_off));
        }
    }

    /**
     * Information dialog with only a close button, shown when a chat is added through an accepted
     * invitation.
     */
    private void showNewChatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_chat);
        builder.setMessage(R.string.new_chat_message);
        builder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Stores the location on LoggedUser and merges only the latitude and longitude into the user
     * document. No completion listener is attached, so the result of the write is not reported
     * here.
     */
    @Override
    public void locationUpdate(Location location) {
        user.setLocation(location);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Map<String, Object> locData = new HashMap<>();
        locData.put(FirestoreKey.LATITUDE.toString(), location.getLatitude());
        locData.put(FirestoreKey.LONGITUDE.toString(), location.getLongitude());
        firestore.collection("users").document(
                Objects.requireNonNull(auth.getCurrentUser()).getUid()
        ).set(locData, SetOptions.merge());
    }

    /**
     * Stops both services and unregisters the three receivers that onCreate registered, before the
     * base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        stopService(locationService);
        stopService(messagingService);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newChatReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Announces through the system-wide sendBroadcast that the app is no longer in the foreground,
     * before the base class pause runs.
     */
    @Override
    protected void onPause() {
        Intent pauseIntent = new Intent();
        pauseIntent.setAction(getString(R.string.app_state_broadcast));
        pauseIntent.putExtra(getString(R.string.app_state_key), getString(R.string.app_state_dead));
        sendBroadcast(pauseIntent);
        super.onPause();
    }

    /**
     * Clears every notification this app has posted, because the user is now looking at the app.
     * It then announces that the app is alive, through the same system-wide broadcast that onPause
     * uses.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Intent resumeIntent = new Intent();
        resumeIntent.setAction(getString(R.string.app_state_broadcast));
        resumeIntent.putExtra(getString(R.string.app_state_key), getString(R.string.app_state_alive));
        sendBroadcast(resumeIntent);
    }

    /**
     * Adds the invitation to the home model, then redraws the badges from the stored counts while
     * keeping the current tab's colour.
     */
    @Override
    public void onNotification(String inviteID) {
        homeViewModel.addInvitationById(inviteID);
        badgeChange(currentBadgeItem);
    }

    @Override
    public void onInviteAccepted(String inviteID, String chatID) {
        homeViewModel.setAcceptedInvitation(inviteID);
        if (chatID != null) {
            messagesViewModel.addChat(chatID);
            showNewChatDialog();
        }
        badgeChange(currentBadgeItem);
    }

    @Override
    public void onInviteDenied(String inviteID) {
        homeViewModel.removeInvitationById(inviteID);
    }

    /**
     * Passes the message fields to the messages model as they are, then redraws the badges.
     */
    @Override
    public void onMessage(String[] info) {
        messagesViewModel.addMessage(info);
        badgeChange(currentBadgeItem);
    }

    /**
     * The blocked state is read once, when the dialog is built, and the click handler uses that
     * captured value. When the user is already blocked, the second option is relabelled as
     * unblock. Reporting and blocking each ask for confirmation first; unblocking starts at once.
     * In every path the request is started and a wait dialog is shown, and the matching status
     * observer in onCreate later dismisses it.
     */
    public void reportAction(String reportedID) {
        String[] options = getResources().getStringArray(R.array.report_options);
        boolean blocked = LoggedUser.getInstance().isUserBlocked(reportedID);
        if (blocked) {
            options[1] = getString(R.string.unblock);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.report_header)
                .setItems(options, (dialog, i) -> {
                    dialog.dismiss();
                    switch (i) {
                        case REPORT_ACTION:
                            AlertDialog.Builder reportConfirmation = new AlertDialog.Builder(this)
                                    .setTitle(R.string.sure).setMessage(R.string.report_text)
                                    .setNegativeButton(R.string.no, (confirmDialog, which) -> confirmDialog.dismiss())
                                    .setPositiveButton(R.string.yes, (confirmDialog, which) -> {
                                        homeViewModel.reportUser(reportedID);
                                        confirmDialog.dismiss();
                                        reportActionDialog = new WaitDialog(
                                                this, R.string.please_wait);
                                        reportActionDialog.show();
                                    });
                            reportConfirmation.create().show();
                            break;
                        case BLOCK_ACTION:
                            if (blocked) {
                                dialog.dismiss();
                                homeViewModel.unblockUser(reportedID);
                                reportActionDialog = new WaitDialog(this, R.string.please_wait);
                                reportActionDialog.show();
                            } else {
                                AlertDialog.Builder blockConfirmation = new AlertDialog.Builder(this)
                                        .setTitle(R.string.sure).setMessage(R.string.block_text)
                                        .setNegativeButton(R.string.no, (confirmDialog, which) -> confirmDialog.dismiss())
                                        .setPositiveButton(R.string.yes, (confirmDialog, which) -> {
                                            confirmDialog.dismiss();
                                            homeViewModel.blockUser(reportedID);
                                            reportActionDialog =
                                                    new WaitDialog(this, R.string.please_wait);
                                            reportActionDialog.show();
                                        });
                                blockConfirmation.create().show();
                            }
                            break;
                    }
                });
        builder.create().show();

    }

}
