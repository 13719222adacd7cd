/*
 * Shared base for the screen tests. Before each test it resets StandIns and LoggedUser; after each
 * test it destroys the MainActivity that startMain built, whose controller sits in a static field.
 * Helpers seed accounts and users documents, start LoginActivity and follow its started intent
 * into MainActivity, and drive views, dialogs, pickers and navigation. Most actions end with idle,
 * so the main looper runs queued work before a test asserts. The dialog helpers read from
 * ShadowDialog, so dialog() is the latest dialog shown.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.services.LocationService;
import app.quarebex.ui.LoginActivity;
import app.quarebex.ui.MainActivity;

import com.google.firebase.StandIns;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the screen tests: each test starts the app from LoginActivity on fresh stand-ins.
 */
public abstract class Screens {
    /**
     * Static because the helpers are static; only one MainActivity is tracked, so only the last
     * one startMain built is destroyed.
     */
    static ActivityController<MainActivity> mainController;

    @Before
    public void freshStandIns() {
        StandIns.reset();
        LoggedUser.getInstance().clearData();
    }

    /** Ends the test's MainActivity, so its receivers hear no later test's broadcasts. */
    @After
    public void closeMain() {
        if (mainController != null) mainController.destroy();
        mainController = null;
    }

    /** Runs what the main looper has due, and the next layout pass. */
    static void idle() {
        // Advances the paused main looper's clock by 20 ms and runs the tasks due by then; work
        // posted with a longer delay stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles while Glide and other worker threads finish. */
    static void settle() throws InterruptedException {
        // Ten rounds of idle plus a 30 ms real sleep, at least 300 ms of wall time, give other
        // threads time to post their results.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(30);
        }
    }

    static LoginActivity startApp() {
        // setup takes the activity through create, start and resume before the looper is idled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    static void walkthroughDone() {
        new PreferencesEditor(RuntimeEnvironment.getApplication()).setWalkthroughDone(true);
    }

    /** Registers, verifies and signs in an email account with a users document; returns its uid. */
    static String signedInUser(String email, String name, String gender, long age) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        // The test relies on the new account being the current user once created and verified.
        FirebaseAuth.verify(email);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseFirestore.getInstance().collection("users").document(uid).set(profile(name, gender, age));
        return uid;
    }

    static Map<String, Object> profile(String name, String gender, long age) {
        Map<String, Object> user = new HashMap<>();
        user.put("Name", name);
        user.put("Gender", gender);
        user.put("Age", age);
        // Birth is built from age, so the two fields agree.
        user.put("Birth", "1.1." + (2026 - age));
        user.put("Visible", true);
        // Rating and MeetCount are stored as Integer 0, while Age is a Long.
        user.put("Rating", 0);
        user.put("MeetCount", 0);
        return user;
    }

    /** A chat message as the backend stores it. */
    static Map<String, Object> message(String text, long time, boolean fromMeeterOne) {
        Map<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("time", time);
        message.put("isMeeterOne", fromMeeterOne);
        return message;
    }

    /** What another user's device asks the backend for. */
    static Object call(String function, String... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        // Arguments alternate key and value: a, 1, b, 2 gives {a=1, b=2}. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return FirebaseFunctions.getInstance().getHttpsCallable(function).call(data).getResult().getData();
    }

    /** Whether the view has a width and lies within the screen's width. */
    static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // For a root 1080 wide, a 1080-wide view at x 0 passes, and the same view at x -10 fails.
        return view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth();
    }

    /** Another person in the Firestore stand-in, visible at the given place. */
    static String otherUser(String uid, String name, String gender, long age, double lat, double lon) {
        Map<String, Object> user = profile(name, gender, age);
        user.put("Lat", lat);
        user.put("Lon", lon);
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        return uid;
    }

    /** Starts the app for the signed-in user and follows the splash into MainActivity. */
    static MainActivity startMain() {
        // The walkthrough is marked done before LoginActivity starts; the assertion then requires
        // its first started intent to target MainActivity.
        walkthroughDone();
        LoginActivity login = startApp();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so its extras reach MainActivity; the controller is kept
        // for closeMain.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return mainController.get();
    }

    /** A location fix, sent by the running LocationService as Android would. */
    static void locate(double lat, double lon) {
        // Creating the service first lets it register for updates before the fix is sent.
        Robolectric.buildService(LocationService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    static void pickDate(Activity activity, int field, Calendar date) {
        click(activity, field);
        ((DatePickerDialog) dialog()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    static void pickTime(Activity activity, int field, int hour, int minute) {
        click(activity, field);
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    static void clickRow(Activity activity, int list, int position) {
        ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static int destination(FragmentActivity activity, int host) {
        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(host);
        return navHost.getNavController().getCurrentDestination().getId();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text the latest dialog shows. */
    static String dialogText() {
        return texts(dialog());
    }

    static String texts(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** The last dialog shown that says the given string. */
    static Dialog dialogSaying(int text) {
        Dialog found = null;
        // Keeps the last shown dialog whose texts contain the string, and null if none does.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (texts(dialog).contains(string(text))) found = dialog;
        return found;
    }

    static void collectTexts(View view, StringBuilder texts) {
        // Covers EditText and Button too, as they extend TextView; texts are gathered depth-first,
        // one per line.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The texts of each row a list shows. */
    static List<String> rows(Activity activity, int list) {
        RecyclerView recycler = activity.findViewById(list);
        List<String> rows = new ArrayList<>();
        // Rows that are not laid out make this throw; rows not VISIBLE are skipped.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            if (row.getVisibility() != View.VISIBLE) continue;
            StringBuilder texts = new StringBuilder();
            collectTexts(row, texts);
            // Bob, newline, Nice coffee, newline becomes Bob|Nice coffee.
            rows.add(texts.toString().trim().replace('\n', '|'));
        }
        return rows;
    }

    static void clickDialogButton(int which) {
        clickDialogButton(dialog(), which);
    }

    static void clickDialogButton(Dialog dialog, int which) {
        // Handles both the framework and the AppCompat AlertDialog; any other Dialog type throws
        // ClassCastException.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
