/*
 * Registers an email/password account in three chained Firebase steps. It checks that the address
 * has no sign-in methods, creates the user, then sends a verification email to the newly signed-in
 * user. Progress and outcome are published as RegisterStatus values in one LiveData, in order
 * CREATING_ACCOUNT, PLEASE_WAIT, COMPLETED, or an error status from whichever step failed.
 */
package app.quarebex.ui.authentication.register;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.enums.RegisterStatus;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Objects;

public class RegisterViewModel extends ViewModel {
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private MutableLiveData<RegisterStatus> registerStatus = new MutableLiveData<>();

    void checkEmailAndCreate(String email, String password) {
        auth.fetchSignInMethodsForEmail(email).addOnCompleteListener(emailCheckTask -> {
            if (emailCheckTask.isSuccessful()) {
                // An empty sign-in method list means no account exists for the address; one or
                // more methods means it is taken, giving EMAIL_USED.
                if (Objects.requireNonNull(Objects.requireNonNull(emailCheckTask.getResult()).getSignInMethods()).size() == 0) {
                    registerStatus.setValue(RegisterStatus.CREATING_ACCOUNT);
                    auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(creationTask -> {
                        if (creationTask.isSuccessful()) {
                            registerStatus.setValue(RegisterStatus.PLEASE_WAIT);
                            // Successful creation signs the new user in, so the current user here
                            // is the account just created.
                            Objects.requireNonNull(auth.getCurrentUser()).sendEmailVerification().addOnCompleteListener(verificationTask -> {
                                if (verificationTask.isSuccessful()) {
                                    registerStatus.setValue(RegisterStatus.COMPLETED);
                                } else {
                                    registerStatus.setValue(RegisterStatus.CANNOT_SEND_VERIFICATION);
                                }
                            });
                        } else {
                            // Only creation failures are logged, and the exception message itself
                            // is required to be non-null.
                            Log.e("ERROR", Objects.requireNonNull(Objects.requireNonNull(creationTask.getException()).getMessage()));
                            registerStatus.setValue(RegisterStatus.CANNOT_CREATE);
                        }
                    });
                } else {
                    registerStatus.setValue(RegisterStatus.EMAIL_USED);
                }
            } else {
                registerStatus.setValue(RegisterStatus.FAILED);
            }

        });
    }

    MutableLiveData<RegisterStatus> getRegisterStatus() {
        return registerStatus;
    }
}
