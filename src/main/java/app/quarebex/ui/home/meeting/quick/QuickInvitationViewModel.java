/*
 * Sends a meeting invitation by calling the sendNotification cloud function with the sender's id
 * and name, the recipient's id, the reason's request name, and the chosen time, date and message
 * text. The outcome is posted as true or false to invitationStatus, which the screen observes; a
 * signed-in user is required, otherwise requireNonNull throws before anything is sent.
 */
package app.quarebex.ui.home.meeting.quick;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.enums.InvitationReason;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class QuickInvitationViewModel extends ViewModel {
    private MutableLiveData<Boolean> invitationStatus;
    private LoggedUser user;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;

    public QuickInvitationViewModel() {
        invitationStatus = new MutableLiveData<>();
        user = LoggedUser.getInstance();
        auth = FirebaseAuth.getInstance();
        functions = FirebaseFunctions.getInstance();
    }

    void sendInvitation(String toUid, String meetTime, String meetDate, String meetBody, InvitationReason reason) {
        Map<String, Object> data = new HashMap<>();

        data.put("fromUid", Objects.requireNonNull(auth.getCurrentUser()).getUid());
        data.put("toUid", toUid);
        data.put("nameAndSurname", user.getName());
        data.put("meetReason", reason.getRequestName());
        data.put("meetTime", meetTime);
        data.put("meetDate", meetDate);
        data.put("meetBody", meetBody);

        // Every completion, success or failure, posts a value, so the waiting screen always gets
        // an answer.
        functions.getHttpsCallable("sendNotification").call(data).addOnCompleteListener(task -> {
            if (task.isSuccessful())
                invitationStatus.setValue(true);
            else
                invitationStatus.setValue(false);
        });
    }

    MutableLiveData<Boolean> getInvitationStatus() {
        return invitationStatus;
    }

}
