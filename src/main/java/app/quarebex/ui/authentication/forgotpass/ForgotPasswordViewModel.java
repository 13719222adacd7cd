/*
 * Sends a Firebase password-reset email at most once while a request is pending or has succeeded,
 * and publishes the outcome as a PasswordResetStatus in LiveData. Task listeners run on the main
 * thread by default, which is what setValue requires.
 */
package app.quarebex.ui.authentication.forgotpass;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.enums.PasswordResetStatus;

import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordViewModel extends ViewModel {
    private MutableLiveData<PasswordResetStatus> passwordResetResult = new MutableLiveData<>();
    private boolean resetRequestSent = false;
    private FirebaseAuth auth = FirebaseAuth.getInstance();

    void passwordReset(String email) {
        // The flag is set before the async call, so a second tap while it is pending yields
        // ALREADY_SENT.
        if (!resetRequestSent) {
            resetRequestSent = true;

            auth.sendPasswordResetEmail(email).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    passwordResetResult.setValue(PasswordResetStatus.SUCCESSFUL);
                } else {
                    // Only a failure re-arms the flag, allowing a retry; after a success every
                    // later call reports ALREADY_SENT.
                    resetRequestSent = false;
                    passwordResetResult.setValue(PasswordResetStatus.FAILED);

                }
            });

        } else {
            passwordResetResult.setValue(PasswordResetStatus.ALREADY_SENT);
        }
    }

    MutableLiveData<PasswordResetStatus> getPasswordResetResult() {
        return passwordResetResult;
    }
}
