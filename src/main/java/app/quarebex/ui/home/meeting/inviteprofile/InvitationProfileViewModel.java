/*
 * Sends an invitation through the Firebase callable function "sendNotification" and publishes
 * whether the call succeeded as a Boolean on LiveData. The ignoreNotification flag marks whether
 * the current LiveData value is new: each completion clears it before posting, and the fragment
 * sets it again after handling.
 */
package app.quarebex.ui.home.meeting.inviteprofile;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.enums.InvitationReason;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class InvitationProfileViewModel extends ViewModel {

    private MutableLiveData<Boolean> notificationRequest = new MutableLiveData<>();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private LoggedUser user = LoggedUser.getInstance();
    /**
     * Starts true because no result exists yet; true means there is nothing new to act on.
     */
    private boolean ignoreNotification = true;

    void sendNotification(String toUid, InvitationReason reason, String date, String time, String body) {
        Map<String, Object> data = new HashMap<>();
        // Throws right here, before any call, if no user is signed in.
        data.put("fromUid", Objects.requireNonNull(auth.getCurrentUser()).getUid());
        data.put("toUid", toUid);
        data.put("nameAndSurname", user.getName());
        data.put("meetReason", reason.getRequestName());
        data.put("meetTime", time);
        data.put("meetDate", date);
        data.put("meetBody", body);
        // With no executor given, the completion listener runs on the main thread, which setValue
        // requires.
        functions.getHttpsCallable("sendNotification")
                .call(data)
                .addOnCompleteListener(task -> {
                    // Cleared before setValue so the observer, called synchronously, sees this
                    // value as new.
                    ignoreNotification = false;
                    notificationRequest.setValue(task.isSuccessful());
                });
    }

    boolean shouldIgnoreNotification() {
        return ignoreNotification;
    }

    void clearIgnore() {
        this.ignoreNotification = true;
    }

    MutableLiveData<Boolean> getNotificationRequest() {
        return notificationRequest;
    }
}
