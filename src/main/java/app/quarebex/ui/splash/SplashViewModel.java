/*
 * Wraps Firebase Auth, Firestore and Storage for the splash screen and reports asynchronous
 * outcomes through three MutableLiveData fields instead of return values. Every method except
 * isLoggedIn dereferences getCurrentUser() directly, so callers check isLoggedIn first.
 * checkForDataAndContinue fetches users/{uid}, keeps its fields in data, and hands off to
 * downloadImage, which adds the uid and profile picture, fills the LoggedUser singleton and posts
 * COMPLETED.
 */
package app.quarebex.ui.splash;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.enums.LoadingStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import java.util.List;
import java.util.Map;

public class SplashViewModel extends ViewModel {

    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseStorage storage;
    private LoggedUser user;

    private MutableLiveData<LoadingStatus> loadingStatus;
    private MutableLiveData<Boolean> addInformation;
    private MutableLiveData<Boolean> verification;

    private Map<String, Object> data;

    public SplashViewModel() {
        loadingStatus = new MutableLiveData<>();
        addInformation = new MutableLiveData<>();
        verification = new MutableLiveData<>();
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        user = LoggedUser.getInstance();
        storage = FirebaseStorage.getInstance();
    }

    /**
     * True as soon as any linked provider's id is "facebook.com"; an account with no providers
     * gives false.
     */
    boolean isFbUser() {
        List<? extends UserInfo> info = auth.getCurrentUser().getProviderData();

        for (UserInfo temp: info) {
            if (temp.getProviderId().equals("facebook.com")) {
                return true;
            }
        }

        return false;
    }

    void sendVerificationEmail() {
        auth.getCurrentUser().sendEmailVerification();
    }

    /**
     * The listener runs on the main thread, which setValue requires. A missing document posts
     * addInformation instead of a status, and a failed query posts FAILED; FAILED_DATA is never
     * posted here.
     */
    void checkForDataAndContinue(int size, int maxDownload) {
        loadingStatus.setValue(LoadingStatus.DOWNLOADING_INFO);
        firestore.collection("users").document(auth.getCurrentUser().getUid()).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                if (task.getResult().exists()) {
                    // Kept in a field because downloadImage reads it next; this call is its only
                    // caller here.
                    data = task.getResult().getData();

                    downloadImage(size, maxDownload);
                } else {
                    addInformation.setValue(true);
                }
            } else {
                loadingStatus.setValue(LoadingStatus.FAILED);
            }
        });

    }

    String getCurrentUid() {
        return auth.getCurrentUser().getUid();
    }

    void reload() {
        auth.getCurrentUser().reload().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                verification.setValue(true);
            } else {
                verification.setValue(false);
            }
        });
    }

    boolean isVerified() {
        return auth.getCurrentUser().isEmailVerified();
    }

    /**
     * Builds the Storage path from uid plus size, for example uid "u1" and size 200 give
     * "u1_200x200.jpeg". getBytes fails when the file exceeds maxDownload. A failed image download
     * only leaves "Picture" out, and data is still stored and COMPLETED posted. facebookData is
     * the same map as data, so "Uid" and "Picture" are added to the field as well.
     */
    void downloadImage(int size, int maxDownload) {
        String sizeString = "_"+size+"x"+size+".jpeg";
        Map<String, Object> facebookData = data;
        facebookData.put("Uid", auth.getCurrentUser().getUid());
        storage.getReference(auth.getCurrentUser().getUid() + sizeString).getBytes(maxDownload).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                facebookData.put("Picture", task.getResult());
            }

            user.setData(facebookData);

            loadingStatus.setValue(LoadingStatus.COMPLETED);
        });
    }

    boolean isLoggedIn() {
        return auth.getCurrentUser() != null;
    }

    public MutableLiveData<Boolean> getVerification() {
        return verification;
    }

    public MutableLiveData<Boolean> getAddInformation() {
        return addInformation;
    }

    MutableLiveData<LoadingStatus> getLoadingStatus() {
        return loadingStatus;
    }
}
