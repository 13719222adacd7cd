/*
 * Creates the user's profile in Firestore, then uploads the optional picture to Firebase Storage,
 * reporting each step through one RegisterStatus LiveData. The order is UPLOADING_DATA, then
 * UPLOADING_PROFILE_PIC when an image is given, ending in COMPLETED or a CANNOT_ status. Only on
 * COMPLETED are the same values handed to LoggedUser.
 */
package app.quarebex.ui.authentication.register.information;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.enums.FirestoreKey;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.RegisterStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ProfileInformationViewModel extends ViewModel {
    private MutableLiveData<RegisterStatus> registerStatus;
    private FirebaseAuth auth;
    private FirebaseStorage storage;
    private FirebaseFirestore firestore;
    private LoggedUser loggedUser;

    public ProfileInformationViewModel() {
        super();
        registerStatus = new MutableLiveData<>();
        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        firestore = FirebaseFirestore.getInstance();
        loggedUser = LoggedUser.getInstance();
    }

    /**
     * Task listeners attached without an executor run on the main thread, so the setValue calls
     * inside them are allowed; updateInfo itself must also be called on the main thread.
     */
    void updateInfo(String name, Gender gender, String phoneNumber, String birthDate, long age, byte[] image) {
        registerStatus.setValue(RegisterStatus.UPLOADING_DATA);
        Map<String, Object> data = new HashMap<>();
        data.put(FirestoreKey.VISIBLE.toString(), false);
        data.put(FirestoreKey.AGE.toString(), age);
        data.put(FirestoreKey.GENDER.toString(), gender.toString());
        data.put(FirestoreKey.NAME.toString(), name);
        data.put(FirestoreKey.DATE_OF_BIRTH.toString(), birthDate);
        data.put(FirestoreKey.MEET_COUNT.toString(), 0);
        data.put(FirestoreKey.RATING.toString(), 0);
        data.put(FirestoreKey.PHONE_VISIBILITY.toString(), false);
        // An empty phone number leaves the key out of the document instead of storing an empty
        // string.
        if (!phoneNumber.isEmpty()) {
            data.put(FirestoreKey.PHONE_NUMBER.toString(), phoneNumber);
        }
        // Throws NullPointerException if no user is signed in. set replaces any existing
        // users/{uid} document as a whole.
        firestore.collection("users").document(Objects.requireNonNull(auth.getCurrentUser()).getUid()).set(data).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Uid and Picture are added to the local map only after the document is written,
                // so they reach LoggedUser but not Firestore.
                data.put("Uid", auth.getCurrentUser().getUid());
                if (image != null) {
                    registerStatus.setValue(RegisterStatus.UPLOADING_PROFILE_PIC);
                    // The picture is stored at the storage root as "<uid>.jpeg".
                    StorageReference storageReference = storage.getReference(auth.getCurrentUser().getUid() + ".jpeg");
                    storageReference.putBytes(image).addOnCompleteListener(uploadTask -> {
                        if (uploadTask.isSuccessful()) {
                            data.put("Picture", image);
                            loggedUser.setData(data);
                            registerStatus.setValue(RegisterStatus.COMPLETED);
                        } else {
                            // On a failed picture upload the Firestore document already exists,
                            // but LoggedUser is not filled.
                            registerStatus.setValue(RegisterStatus.CANNOT_UPLOAD_PICTURE);
                        }
                    });
                } else {
                    loggedUser.setData(data);
                    registerStatus.setValue(RegisterStatus.COMPLETED);
                }
            } else {
                registerStatus.setValue(RegisterStatus.CANNOT_UPLOAD_DATA);
            }
        });
    }

    public MutableLiveData<RegisterStatus> getRegisterStatus() {
        return registerStatus;
    }
}
