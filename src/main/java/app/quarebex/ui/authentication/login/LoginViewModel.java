/*
 * Signs in to Firebase either with a provider credential or with email and password, and publishes
 * the outcome as COMPLETED or FAILED in one shared LiveData. Completion listeners run on the main
 * thread by default, so setValue is safe to call there.
 */
package app.quarebex.ui.authentication.login;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.enums.RegisterStatus;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;

public class LoginViewModel extends ViewModel {
    private MutableLiveData<RegisterStatus> loginStatus = new MutableLiveData<>();

    private FirebaseAuth auth = FirebaseAuth.getInstance();

    void login(AuthCredential credential) {
        auth.signInWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                loginStatus.setValue(RegisterStatus.COMPLETED);
            } else {
                // Only the credential path logs the underlying exception; the email path reports
                // FAILED silently.
                Log.e("FAILED", "Could not login:", task.getException());
                loginStatus.setValue(RegisterStatus.FAILED);
            }
        });
    }

    void login(String email, String password) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                loginStatus.setValue(RegisterStatus.COMPLETED);
            } else {
                loginStatus.setValue(RegisterStatus.FAILED);
            }
        });
    }

    MutableLiveData<RegisterStatus> getLoginStatus() {
        return loginStatus;
    }
}
