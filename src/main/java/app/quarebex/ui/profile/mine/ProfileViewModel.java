/*
 * Backs the user's own profile screen. It sends edits of name, bio, picture and phone visibility
 * to Firestore or Cloud Storage under the signed-in user's uid, and reports each outcome through
 * LiveData fields that the UI observes. Successful writes are mirrored into the shared LoggedUser
 * cache, which also holds the downloaded profile image. Every request method dereferences the
 * current Firebase user, so callers must invoke them only while someone is signed in. Results are
 * set from Task completion listeners, which run on the main thread by default, as setValue
 * requires.
 */
package app.quarebex.ui.profile.mine;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.enums.FirestoreKey;
import app.quarebex.obj.enums.LoadingStatus;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ProfileViewModel extends ViewModel {

    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseAuth auth =  FirebaseAuth.getInstance();
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private FirebaseMessaging messaging = FirebaseMessaging.getInstance();

    /**
     * Process-wide cache of the signed-in user's data; this class writes it after successful
     * requests and clears it on logout.
     */
    private LoggedUser user = LoggedUser.getInstance();

    private MutableLiveData<LoadingStatus> profileImageLoadingStatus = new MutableLiveData<>();
    private MutableLiveData<Boolean> logoutRequestFinished = new MutableLiveData<>();
    private MutableLiveData<Boolean> requestError = new MutableLiveData<>();
    private MutableLiveData<String> nameRequestFinished = new MutableLiveData<>();
    private MutableLiveData<Boolean> passwordResetFinished = new MutableLiveData<>();
    private MutableLiveData<Boolean> changePhoneVisibilityRequest = new MutableLiveData<>();

    /**
     * Starts true and turns false once a reset email has been sent, so the option is offered once
     * per ViewModel lifetime.
     */
    private boolean enabledPasswordReset = true;
    /**
     * Stays true while a download is in flight or after the image was found missing, so repeat
     * calls do not download again; only a failure other than not-found lowers it, which allows a
     * retry.
     */
    private boolean loadRequestSent = false;

    boolean isEnabledPasswordReset() {
        // A current Facebook SDK profile means a Facebook sign-in, and such a sign-in is never
        // offered a password reset.
        if(Profile.getCurrentProfile() != null)
            return false;
        return enabledPasswordReset;
    }

    void changeNameRequest(String name) {
        // Blank input such as "   " trims to length 0 and is reported as an error without any
        // write.
        if(name.trim().length() == 0){
            requestError.setValue(true);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put(FirestoreKey.NAME.toString(),name);
        // SetOptions.merge updates only the name key and keeps the other fields of the user's
        // document.
        firestore.collection("users").document(Objects.requireNonNull(auth.getCurrentUser()).getUid()).set(data, SetOptions.merge()).addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                // The cache is updated before the name is posted, so observers that read
                // LoggedUser see the new value.
                user.setName(name);
                nameRequestFinished.setValue(name);
            }
            else
                    requestError.setValue(true);
        });
    }

    void changePictureRequest(byte[] bytes){
        // Uploads go to "<uid>.jpeg", while loadProfileImage reads "<uid>_<h>x<h>.jpeg", a
        // different object name.
        StorageReference ref = storage.getReference(Objects.requireNonNull(auth.getCurrentUser()).getUid()+".jpeg");
        // Success only updates the cached bytes and no LiveData reports it; only a failure is
        // signalled, through requestError.
        ref.putBytes(bytes).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                user.setProfileImageBytes(bytes);
            }
            else {
                requestError.setValue(true);
            }
        });
    }

    void changeBioRequest(String bio){

        if(bio.trim().length() == 0) {
            requestError.setValue(true);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put(FirestoreKey.BIO.toString(), bio);
        firestore.collection("users").document(Objects.requireNonNull(auth.getCurrentUser()).getUid()).set(data, SetOptions.merge()).addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                // Unlike a name change, a successful bio write posts nothing; it only updates the
                // cache.
                user.setBio(bio);
            }
            else {
                requestError.setValue(true);
            }
        });
    }

    void sendPasswordResetEmail(){
        // The current user must have an email; if it is null, requireNonNull throws
        // NullPointerException before any request is made.
        auth.sendPasswordResetEmail(Objects.requireNonNull(Objects.requireNonNull(auth.getCurrentUser()).getEmail())).addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                passwordResetFinished.setValue(true);
                enabledPasswordReset = false;
            }
            else
                passwordResetFinished.setValue(false);
        });
    }

    void sendLogoutRequest(){
        // The FCM topic named after the uid is dropped first, and only if that succeeds is the
        // user signed out; a failure leaves the session and the cache intact and posts false.
        messaging.unsubscribeFromTopic(Objects.requireNonNull(auth.getCurrentUser()).getUid()).addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                // Provider data must be read before auth.signOut, because getCurrentUser returns
                // null afterwards.
                for(UserInfo userInfo : auth.getCurrentUser().getProviderData()) {
                    if (userInfo.getProviderId().equals("facebook.com")) {
                        LoginManager.getInstance().logOut();
                    }
                }
                auth.signOut();
                user.clearData();
                logoutRequestFinished.setValue(true);
            } else {
                logoutRequestFinished.setValue(false);
            }
        });
    }

    void loadProfileImage(int height, int maxDownloadBytes) {
        if(!loadRequestSent){
            // For a height of 200 the suffix is "_200x200.jpeg", which gives the path
            // "<uid>_200x200.jpeg".
            String downloadResolution = "_" + height + "x" + height + ".jpeg";
            loadRequestSent = true;
            StorageReference ref = storage.getReference(Objects.requireNonNull(auth.getCurrentUser()).getUid() + downloadResolution);
            // getBytes fails if the stored object is larger than maxDownloadBytes.
            ref.getBytes(maxDownloadBytes).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    user.setProfileImageBytes(task.getResult());
                    profileImageLoadingStatus.setValue(LoadingStatus.COMPLETED);
                } else {
                    // A missing image is not reported as a failure
                    StorageException ex = ((StorageException) task.getException());
                    // ERROR_OBJECT_NOT_FOUND leaves the status unset and loadRequestSent true, so
                    // later calls take the cached-bytes branch and do not download again.
                    if (ex.getErrorCode() != StorageException.ERROR_OBJECT_NOT_FOUND) {
                        loadRequestSent = false;
                        profileImageLoadingStatus.setValue(LoadingStatus.FAILED);
                    }
                }
            });
        }
            else{
                // Reached on repeat calls. It posts COMPLETED only when bytes are cached, so a
                // call made while the first download is still running posts nothing.
                if(user.getProfileImageBytes()!=null)
                    profileImageLoadingStatus.setValue(LoadingStatus.COMPLETED);
            }
      
    }

    void changePhone(boolean visibility){
        Map<String, Object> data = new HashMap<>();
        // Uses a plain string key, while name and bio use FirestoreKey; the value is merged into
        // the user document.
        data.put("PhoneVisibility", visibility);
        // Both outcomes are posted, true on success and false on failure, so observers learn of
        // every result.
        firestore.collection("users").document(auth.getCurrentUser().getUid()).set(data, SetOptions.merge()).addOnCompleteListener(task -> changePhoneVisibilityRequest.setValue(task.isSuccessful()));
    }

    /**
     * Each getter returns the MutableLiveData itself, so observers can also set values on it.
     */
    public MutableLiveData<LoadingStatus> getProfileImageLoadingStatus() {
        return profileImageLoadingStatus;
    }

    MutableLiveData<Boolean> getChangePhoneVisibilityRequest() {
        return changePhoneVisibilityRequest;
    }

    MutableLiveData<Boolean> getRequestError() {
        return requestError;
    }

    MutableLiveData<Boolean> getPasswordResetFinished() {
        return passwordResetFinished;
    }

    MutableLiveData<Boolean> getLogoutRequestFinished() {
        return logoutRequestFinished;
    }

    MutableLiveData<String> getNameRequestFinished() {
        return nameRequestFinished;
    }


}
