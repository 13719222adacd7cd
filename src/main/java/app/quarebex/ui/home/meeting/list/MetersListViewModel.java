/*
 * Loads pages of nearby people matching an age range and gender and keeps them in one list shared
 * with the list screen. A page starts with a call to the getUsers cloud function; its
 * space-separated reply is split into ids, and each id is looked up in the Firestore users
 * collection and, when possible, given a profile picture from Storage. The toLoad and loadedCount
 * counters track how many profiles across all requested pages are still outstanding; once they
 * match, the list is sorted, the null placeholder is moved to its end, and LiveData tells the
 * screen. Searches that start before the user's location is known are held and sent on the first
 * location update.
 */
package app.quarebex.ui.home.meeting.list;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.LoadingStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MetersListViewModel extends ViewModel implements LoggedUser.OnLocationChanged {
    private List<Meeter> loadedMeters;

    /**
     * updateAfter marks a search waiting for location; finished is set once the server replies
     * EMPTY or returns a short page.
     */
    private boolean updateAfter, finished;
    /**
     * scroller is the page index sent with each request, raised by getMore and reset by clear;
     * loadedCount and toLoad keep adding up across pages until clear.
     */
    private int savedAgeFrom, savedAgeTo, loadedCount, toLoad, scroller, imageDimen, maxDownload;
    private Gender savedGender;
    private MutableLiveData<Boolean> functionError;
    private MutableLiveData<LoadingStatus> requestStatus;
    private MutableLiveData<Boolean> metersFinished;

    private LoggedUser user;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    private FirebaseFirestore firestore;
    private FirebaseStorage storage;

    public MetersListViewModel() {
        loadedMeters = new ArrayList<>();

        updateAfter = false;
        finished = false;

        loadedCount = 0;
        toLoad = 0;
        scroller = 0;

        functionError = new MutableLiveData<>();
        requestStatus = new MutableLiveData<>();
        metersFinished = new MutableLiveData<>();

        user = LoggedUser.getInstance();
        auth = FirebaseAuth.getInstance();
        functions = FirebaseFunctions.getInstance();
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();

        // Registered for the life of the ViewModel so that a search held back for lack of location
        // can be sent later.
        user.addOnLocationListener(this);
    }

    @Override
    protected void onCleared() {
        // Unregisters from the shared LoggedUser instance so it stops calling back into a
        // discarded ViewModel.
        user.removeOnLocationListener(this);
    }

    /**
     * Resets the list and counters but not finished; findMeters resets that at the start of each
     * new search.
     */
    void clear() {
        loadedMeters.clear();
        loadedCount = 0;
        toLoad = 0;
        scroller = 0;
    }

    void setImageDimens(int imageDimen, int maxDownload) {
        this.imageDimen = imageDimen;
        this.maxDownload = maxDownload;
    }

    List<Meeter> getLoadedMeters() {
        return loadedMeters;
    }

    void findMeters(String ageFrom, String ageTo, Gender gender) {
        finished = false;
        if (!user.isLocationInitialized()) {
            // Request is sent once the location becomes available
            updateAfter = true;
            // The ages are parsed now, so a non-numeric preference throws NumberFormatException
            // here rather than when the location arrives.
            savedAgeFrom = Integer.parseInt(ageFrom);
            savedAgeTo = Integer.parseInt(ageTo);
            savedGender = gender;
            requestStatus.setValue(LoadingStatus.WAITING_FOR_LOCATION);
        } else {
            sendMetersRequest(Integer.parseInt(ageFrom), Integer.parseInt(ageTo), gender);
        }
    }

    private void processMessage(String uid) {
        requestStatus.setValue(LoadingStatus.ALMOST_READY);

        // Only the part before the first '%' is used, both as the user document id and in the
        // picture name.
        String[] splitMessage = uid.split("%");
        firestore.collection("users")
                .document(splitMessage[0])
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Map<String, Object> userMap = Objects.requireNonNull(task.getResult()).getData();
                        userMap.put("Uid", splitMessage[0]);

                        // With imageDimen 200 and id abc this asks for abc_200x200.jpeg, and
                        // getBytes fails if that file is larger than maxDownload bytes.
                        String pictureName = splitMessage[0] + "_" + imageDimen + "x" + imageDimen + ".jpeg";
                        storage.getReference(pictureName)
                                .getBytes(maxDownload).addOnCompleteListener(pictureTask -> {
                            // A missing or failed picture does not drop the profile; it is built
                            // without a Picture entry.
                            if (pictureTask.isSuccessful()) {
                                userMap.put("Picture", pictureTask.getResult());
                            }

                            Meeter meeter = new Meeter(userMap, user.getLatitude(), user.getLongitude());
                            loadedMeters.add(meeter);
                            // Counted only after the picture attempt finishes, so pendFinish waits
                            // for both lookups of every profile.
                            loadedCount++;

                            pendFinish();
                        });
                    } else {
                        // An unread profile no longer counts, so this page and later ones still
                        // complete.
                        toLoad--;
                        pendFinish();
                        requestStatus.setValue(LoadingStatus.FAILED);
                    }
                });
    }

    private void pendFinish() {
        // Example: a page of 5 ids raises toLoad to 5; one failed lookup lowers it to 4, and the
        // fourth loaded profile makes the counts equal.
        if (toLoad == loadedCount) {
            sort();
            metersFinished.setValue(true);
            // A finished flag set by a short page turns this into the final state, which also
            // hides the load-more button on the screen.
            if (finished) {
                requestStatus.setValue(LoadingStatus.NOTHING_TO_SHOW);
            } else {
                requestStatus.setValue(LoadingStatus.COMPLETED);
            }
        }
    }

    boolean isFinished() {
        return finished;
    }

    void getMore(String ageFrom, String ageTo, Gender gender) {
        // Incremented before sending, so the first extra request after a new search asks for page
        // 1.
        scroller++;
        sendMetersRequest(Integer.parseInt(ageFrom), Integer.parseInt(ageTo), gender);
    }

    private void sendMetersRequest(int ageFrom, int ageTo, Gender gender) {
        requestStatus.setValue(LoadingStatus.SEARCHING);
        Map<String, Object> data = new HashMap<>();

        data.put("Lat", user.getLatitude());
        data.put("Lon", user.getLongitude());
        data.put("sourceUid", Objects.requireNonNull(auth.getCurrentUser()).getUid());
        data.put("Scroller", scroller);
        data.put("gender", gender.toString());
        data.put("ageFrom", ageFrom);
        data.put("ageTo", ageTo);

        functions.getHttpsCallable("getUsers").call(data).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The literal reply EMPTY means no further people; any other reply is read as a
                // space-separated list of ids.
                if (Objects.requireNonNull(Objects.requireNonNull(task.getResult()).getData()).toString().equals("EMPTY")) {
                    finished = true;
                    requestStatus.setValue(LoadingStatus.NOTHING_TO_SHOW);
                } else {
                    String[] uids = Objects.requireNonNull(task.getResult().getData()).toString().split(" ");
                    // Added rather than assigned so profiles still loading from an earlier page
                    // keep counting.
                    toLoad += uids.length;
                    // Fewer than five ids is treated as the last page: a reply of 3 ids sets
                    // finished, and the page then ends with NOTHING_TO_SHOW.
                    if (uids.length < 5) {
                        finished = true;
                    }
                    for (String uid : uids) {
                        processMessage(uid);
                    }
                }
            } else {
                // Any failure of the call goes through functionError, which makes the screen show
                // a dialog and go back.
                functionError.setValue(true);
            }
        });
    }

    private void sort() {
        // Remove the null loading placeholder, sort, then put it back at the end
        for (int i = 0; i < loadedMeters.size(); i++) {
            // The placeholder must go before sorting because Collections.sort calls compareTo on
            // the elements, which fails on null; only the first null is removed.
            if (loadedMeters.get(i) == null) {
                loadedMeters.remove(i);
                break;
            }
        }
        Collections.sort(loadedMeters);
        loadedMeters.add(null);
    }

    MutableLiveData<LoadingStatus> getRequestStatus() {
        return requestStatus;
    }

    MutableLiveData<Boolean> getMetersFinished() {
        return metersFinished;
    }

    MutableLiveData<Boolean> getFunctionError() {
        return functionError;
    }

    @Override
    public void onLocationChanged(double latitude, double longitude) {
        // updateAfter is cleared first, so later location updates do not repeat the search.
        if (updateAfter) {
            updateAfter = false;
            sendMetersRequest(savedAgeFrom, savedAgeTo, savedGender);
        }
    }
}
