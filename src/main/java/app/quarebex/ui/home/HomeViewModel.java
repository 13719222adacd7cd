/*
 * Runs the home screen's data: it loads the signed-in user's unrated invitations from Firestore
 * and attaches to each one a Meeter built from the other party's user document and Storage
 * picture. It also sends invitation responses, ratings, block, unblock and report requests,
 * fetches random users for a quick invite, and keeps the stored age current. Both queries of a
 * load feed checkInvitation, which hands downloads to getMeeter; addMeeterToInvitations and
 * pendFinish then count progress against the shared invitations list, which holds one null marker,
 * and loadedCount. Results reach the UI through LiveData fields. setStrings and setImageDimens
 * must run first, because their values go into notifications and picture requests.
 */
package app.quarebex.ui.home;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.Invitation;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.obj.enums.QuickInviteStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Registers itself with the LoggedUser singleton as a location listener in the constructor, so
 * that distances can be recomputed when the location changes.
 */
public class HomeViewModel extends ViewModel implements LoggedUser.OnLocationChanged {

    /**
     * Stops loadInvitations from starting another pair of queries until a refresh resets it.
     */
    private boolean requestStarted = false;
    private boolean isNewChat = false;
    /**
     * Set by pendFinish once every invitation has its meeter. Until then, sorting and
     * setAcceptedInvitation do nothing.
     */
    private boolean fetched = false;
    private boolean isRejecting = false;
    /**
     * Remembers the chosen sort mode so that pendFinish and sendResultNotification can apply it
     * again after the list changes.
     */
    private boolean isTimeSort = false;
    /**
     * Makes getRandom ignore calls while a random fetch is running, unless the caller asks for it
     * again.
     */
    private boolean randomStarted = false;
    /**
     * Lets checkInvitation download a meeter again for an invitation added by id when its uid was
     * seen before but no invitation still holds the meeter.
     */
    private boolean addingById = false;

    /**
     * Notification texts passed to the cloud functions. The first three go to
     * sendResultNotification and endMeeting goes to sendRating.
     */
    private String accept, reject, acceptNewChat, endMeeting;

    /**
     * imageDimen builds the picture file name in getMeeter, and maxDownload caps the bytes read
     * from Storage.
     */
    private int imageDimen;
    private int maxDownload;

    /**
     * A value of -1 means no location is waiting for pendFinish to apply.
     */
    private double savedLat = -1, savedLon = -1;

    /**
     * loadedCount counts the invitations that have a meeter attached. loadedRandom is the next
     * free slot in loadingMeters.
     */
    private int loadedCount = 0, loadedRandom = 0;

    /**
     * The two invitation queries of a load that have not answered yet.
     */
    private int pendingQueries = 0;
    /**
     * Index into invitations. -1 means nothing is selected.
     */
    private int selectedPosition;

    private String newChatId;

    /**
     * loadingMeters fills up while random users download. randomMeters is replaced by it only once
     * every slot is set, so until then it holds one null.
     */
    private Meeter[] loadingMeters, randomMeters = {null};

    private LoggedUser user;
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseStorage storage;
    private FirebaseFunctions functions;

    private MutableLiveData<String> deleteChatId, acceptedNewChatId;
    private MutableLiveData<Boolean> sendResultStatus, refreshOnResume, unblockStatus, reviewFinish, blockStatus, reportStatus;
    private MutableLiveData<LoadingStatus> loadingInvitationsStatus;
    private MutableLiveData<QuickInviteStatus> quickInviteStatus;

    /**
     * Real invitations plus one null marker, which the adapter side can read as an extra row.
     */
    private List<Invitation> invitations;
    /**
     * Uids whose meeter download has already started, so each person is requested only once per
     * load.
     */
    private List<String> loadedMetersId;

    /**
     * Only the references and LiveData objects are created here. The null marker is added by a
     * refresh load or by addInvitationById.
     */
    public HomeViewModel() {

        user = LoggedUser.getInstance();
        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        functions = FirebaseFunctions.getInstance();

        user.addOnLocationListener(this);

        deleteChatId = new MutableLiveData<>();
        quickInviteStatus = new MutableLiveData<>();
        acceptedNewChatId = new MutableLiveData<>();
        sendResultStatus = new MutableLiveData<>();
        refreshOnResume = new MutableLiveData<>();
        unblockStatus = new MutableLiveData<>();
        loadingInvitationsStatus = new MutableLiveData<>();
        reviewFinish = new MutableLiveData<>();
        blockStatus = new MutableLiveData<>();
        reportStatus = new MutableLiveData<>();

        invitations = new ArrayList<>();
        loadedMetersId = new ArrayList<>();
    }

    @Override
    protected void onCleared() {
        // Without this, the LoggedUser singleton would keep a reference to this ViewModel and call
        // it after the screen is gone.
        user.removeOnLocationListener(this);
    }

    void setStrings(String accept, String reject, String acceptNewChat, String endMeeting) {
        this.accept = accept;
        this.reject = reject;
        this.acceptNewChat = acceptNewChat;
        this.endMeeting = endMeeting;
    }

    public boolean isRejecting() {
        return isRejecting;
    }

    void setImageDimens(int imageDimen, int maxDownload) {
        this.imageDimen = imageDimen;
        this.maxDownload = maxDownload;
    }

    public boolean isFetched() {
        return fetched;
    }

    boolean isNewChat() {
        return isNewChat;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public Invitation getSelectedInvitation() {

        // Any other value is used directly as a list index, so it must point at a real invitation
        // and not at the null marker.
        if (selectedPosition == -1) return null;

        return invitations.get(selectedPosition);
    }

    void clearNewChatInfo() {

        isNewChat = false;
        newChatId = null;
    }

    String getNewChatId() {
        return newChatId;
    }

    public MutableLiveData<Boolean> getSendResultStatus() {
        return sendResultStatus;
    }

    public MutableLiveData<LoadingStatus> getLoadingInvitationsStatus() {
        return loadingInvitationsStatus;
    }

    public MutableLiveData<Boolean> getReviewFinish() {
        return reviewFinish;
    }

    public MutableLiveData<Boolean> getRefreshOnResume() {
        return refreshOnResume;
    }

    public List<Invitation> getInvitations() {
        return invitations;
    }

    public MutableLiveData<String> getAcceptedNewChatId() {
        return acceptedNewChatId;
    }

    public MutableLiveData<QuickInviteStatus> getQuickInviteStatus() {
        return quickInviteStatus;
    }

    public MutableLiveData<Boolean> getBlockStatus() {
        return blockStatus;
    }

    public MutableLiveData<Boolean> getReportStatus() {
        return reportStatus;
    }

    public MutableLiveData<String> getDeleteChatId() {
        return deleteChatId;
    }

    public MutableLiveData<Boolean> getUnblockStatus() {
        return unblockStatus;
    }

    public void setAcceptedInvitation(String id) {

        // Runs only after a complete load. It marks the first invitation with this id, skipping
        // the null marker.
        if (!fetched) return;

        for (int i = 0; i < invitations.size(); i++) {

            if (invitations.get(i) != null) {
                if (invitations.get(i).getId().equals(id)) {

                    invitations.get(i).setAccept(true);
                    return;
                }
            }
        }
    }

    public void addInvitationById(String id) {

        // Marks the list as loading again, so pendFinish must see the new invitation's meeter
        // before it reports completion.
        fetched = false;
        addingById = true;

        for (int i = 0; i < invitations.size(); i++) {
            if (invitations.get(i) == null) invitations.remove(i);
        }

        // The marker goes to the front here. sortByTime and sort later remove it and add it back
        // at the end.
        invitations.add(0, null);

        loadingInvitationsStatus.setValue(LoadingStatus.LOADING);

        firestore.collection("invitations").document(id).get().addOnCompleteListener(task -> {

           if (task.isSuccessful()) {

               // checkInvitation appends the invitation and either reuses a known meeter or
               // downloads it.
               checkInvitation(Objects.requireNonNull(task.getResult()));

           } else {
               // On failure the marker stays in place and fetched stays false.
               loadingInvitationsStatus.setValue(LoadingStatus.FAILED);
           }

        });
    }

    public boolean isAddingById() {
        return addingById;
    }

    /**
     * The list always carries exactly one null marker besides the real invitations. Loading is
     * complete when every real invitation has its meeter, i.e. size == loadedCount + 1. A size of
     * 1 means there are no invitations at all. Nothing is complete while a query of the load has
     * not answered.
     */
    private void pendFinish() {

        // One query may find nothing and call this while the other is still running. Without this
        // guard, the load would be reported complete too early.
        if (pendingQueries > 0) return;

        // Only the marker is left, so there is nothing to attach and the load is complete.
        if (invitations.size() == 1) {

            fetched = true;
            loadingInvitationsStatus.setValue(LoadingStatus.COMPLETED);
            return;
        }

        // Example: three invitations plus the marker give a size of 4, which is complete only when
        // loadedCount reaches 3.
        if (invitations.size() != loadedCount + 1) return;

        fetched = true;

        // Applies the stored sort mode now that every meeter, and with it every distance, is
        // present.
        isTimeSort(isTimeSort);

        if (savedLat !=  -1) {

            // Calculate the distance.

            onLocationChanged(savedLat, savedLon);

            // Clean the variables.

            savedLat = savedLon = -1;
        }

        loadingInvitationsStatus.setValue(LoadingStatus.COMPLETED);
    }

    public void loadInvitations(boolean refreshRequest) {

        // A refresh clears the list, puts back the single marker, and resets the counters and the
        // started flag, so the queries below run again.
        if (refreshRequest) {

            // Clean the variables that are related to the invitation list.

            invitations.clear();
            invitations.add(null);

            loadedMetersId.clear();

            requestStarted = false;

            loadedCount = 0;

            fetched = false;

            loadingInvitationsStatus.setValue(LoadingStatus.LOADING);
        }

        // A load started without a refresh is not repeated.
        if (requestStarted) return;

        requestStarted = true;
        // Set before either query starts. Each callback decrements it first, so pendFinish waits
        // for both answers.
        pendingQueries = 2;

        // Load in parallel the invitation as "toUID" and as "fromUID".

        firestore.collection("invitations")
                .whereEqualTo("toUID", Objects.requireNonNull(auth.getCurrentUser()).getUid())
                .whereEqualTo("toRated", false)
                .get()
                .addOnCompleteListener(task -> {

                    pendingQueries--;

                    if (task.isSuccessful()) {

                        // If the user haven't any invitation to show.

                        if (Objects.requireNonNull(task.getResult()).getDocuments().size() == 0) {
                            // An empty result still has to reach pendFinish, because no
                            // checkInvitation call will do it for this query.
                            pendFinish();
                        }

                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            checkInvitation(document);
                        }
                    } else {

                        Log.e("ERR", "Error getting invitation:", task.getException());
                        // A failure posts FAILED but still counts as an answer, because
                        // pendingQueries was decremented above.
                        loadingInvitationsStatus.setValue(LoadingStatus.FAILED);
                    }
                });

        firestore.collection("invitations")
                .whereEqualTo("fromUID", auth.getCurrentUser().getUid())
                .whereEqualTo("fromRated", false)
                .get()
                .addOnCompleteListener(task -> {

                    pendingQueries--;

                    if (task.isSuccessful()) {

                        // If the user haven't any invitation to show.

                        if (Objects.requireNonNull(task.getResult()).getDocuments().size() == 0) {
                            // Same as the first query: an empty result reaches pendFinish
                            // directly.
                            pendFinish();
                        }

                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            checkInvitation(document);
                        }
                    } else {

                        Log.e("ERR", "Error getting invitation:", task.getException());
                        // Logs the error and posts FAILED, as the first query does.
                        loadingInvitationsStatus.setValue(LoadingStatus.FAILED);
                    }
                });
    }

    /**
     * Adds the invitation first and then resolves the other party's uid. loadedMetersId makes sure
     * each uid is downloaded only once, unless no invitation holds its meeter any more. Later
     * invitations for the same uid take the meeter from an invitation that holds it, or get it in
     * addMeeterToInvitations while its download is on its way.
     */
    private void checkInvitation(DocumentSnapshot document) {

        // Maps the document's fields onto Invitation. The id is not a field, so it is set
        // separately.
        Invitation invitation = document.toObject(Invitation.class);
        invitation.setId(document.getId());
        invitations.add(invitation);

        String loadId;

        // Check if I must get my "toUID" or my "fromUID" data

        if (Objects.requireNonNull(auth.getCurrentUser()).getUid().equals(invitation.getFromUID())) {
            // The current user sent this invitation, so the meeter to show is the recipient.
            loadId = invitation.getToUID();
        } else {
            // Otherwise the current user is the recipient, and the sender is shown.
            loadId = invitation.getFromUID();
        }

        // Check if the meeter was loaded

        boolean meeterLoaded = false;

        // Linear search over the uids already requested in this load.
        for (String uid : loadedMetersId) {
            if (uid.equals(loadId)) {
                meeterLoaded = true;
                break;
            }
        }

        if (!meeterLoaded) {

            // Download the meeter.

            loadingInvitationsStatus.setValue(LoadingStatus.ALMOST_READY);

            // Recorded before the asynchronous call, so later invitations in the same result see
            // this uid as already requested.
            loadedMetersId.add(loadId);
            getMeeter(loadId, true);
        }

        // An invitation whose meeter is already loaded reuses that meeter instead of
        // downloading it again.

        if (meeterLoaded) {

            // Try to get the meeter from the other invitations.

            for (Invitation inv : invitations) {
                // Skips the marker and invitations whose meeter has not arrived yet.
                if (inv == null || inv.getMeeter() == null) continue;

                if (inv.getMeeter().getUid().equals(loadId)) {

                    // The meeter was loaded in other invitation, so we copy the reference to this.

                    invitation.setMeeter(inv.getMeeter());
                }
            }

            // The meeter was requested but no invitation holds it yet.
            if (invitation.getMeeter() == null) {

                // In a load the meeter's download is still on its way and addMeeterToInvitations
                // gives it to this invitation. One added by id whose meeter no invitation holds any
                // more downloads it as for a new person.

                if (!addingById) return;
                loadingInvitationsStatus.setValue(LoadingStatus.ALMOST_READY);
                getMeeter(loadId, true);
                return;
            }

            // The meeter was copied right away, so this invitation counts as loaded and completion
            // is checked now.
            addingById = false;
            loadedCount++;
            pendFinish();
        }
    }

    private void getMeeter(String uid, boolean isInvitation) {

        // Reads the user document first and then the picture. The Meeter is built only after both
        // answers arrive.
        firestore.collection("users").document(uid).get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                // getData returns the document's fields as a map, and the extra entries below are
                // added to it.
                Map<String, Object> map = Objects.requireNonNull(task.getResult()).getData();

                // Add also the uid

                map.put("Uid", uid);

                // Picture stuff.

                String fileName = uid + "_" + imageDimen + "x" + imageDimen + ".jpeg";

                storage.getReference(fileName).getBytes(maxDownload).addOnCompleteListener(pictureTask -> {
                    // A failed picture download is not an error: the Meeter is built without a
                    // "Picture" entry.
                    if (pictureTask.isSuccessful()) {
                        map.put("Picture", pictureTask.getResult());
                    }

                    // The distance is measured from the user's location at this moment and is
                    // recomputed later by onLocationChanged.
                    Meeter newMeeter = new Meeter(map, user.getLatitude(), user.getLongitude());

                    if (isInvitation) {
                        addMeeterToInvitations(newMeeter);
                    } else {
                        addMeeterToRandom(newMeeter);
                    }
                });
            } else {
                Log.e("ERR", "ERROR getting meeter data:", task.getException());
                // The failure is reported to whichever flow asked for this meeter.
                if (isInvitation) loadingInvitationsStatus.setValue(LoadingStatus.FAILED);
                else quickInviteStatus.setValue(QuickInviteStatus.FAILED);
            }
        });
    }

    private void addMeeterToInvitations(Meeter newMeeter) {

        // Gives the meeter to every invitation with this other party that still lacks one,
        // counting each one once. Example: two waiting invitations with the same person raise
        // loadedCount by 2.
        for (int x = 0; x < invitations.size(); x++) {

            if (invitations.get(x) == null) continue;

            boolean meIsFromUID = user.getUid().equals(invitations.get(x).getFromUID());

            if (meIsFromUID && invitations.get(x).getToUID().equals(newMeeter.getUid()) && invitations.get(x).getMeeter() == null
            || !meIsFromUID && invitations.get(x).getFromUID().equals(newMeeter.getUid()) && invitations.get(x).getMeeter() == null) {

                invitations.get(x).setMeeter(newMeeter);
                loadedCount++;
            }
        }

        // Checks for completion after every arrival. It returns early until the counts match.
        pendFinish();
    }

    private void addMeeterToRandom(Meeter newMeeter) {

        // Slots are filled in the order the downloads finish, which need not be the order of the
        // uid list.
        loadingMeters[loadedRandom] = newMeeter;

        // Example: with 3 uids, the third arrival writes slot 2, which equals length - 1, so the
        // array is published. If a download fails, this point is never reached.
        if (loadedRandom == loadingMeters.length - 1) {

            randomMeters = loadingMeters;
            quickInviteStatus.setValue(QuickInviteStatus.COMPLETED);
        }

        loadedRandom++;
    }


    public void sendResultNotification(boolean offerResponse) {

        // Set before the call as well as after it.
        refreshOnResume.setValue(true);

        // selectedPosition must point at a real invitation, because an index of -1 throws here.
        Invitation invitation = invitations.get(selectedPosition);

        Map<String, Object> data = new HashMap<>();

        // Recorded before the call, so the UI can tell whether the pending response is a
        // rejection.
        isRejecting = !offerResponse;

        data.put("offerResponse", offerResponse);
        data.put("nameAndSurname", user.getName());
        data.put("offerId", invitation.getId());
        // The invitation's sender is notified, since the responder is its recipient.
        data.put("toUid", invitation.getFromUID());
        data.put("fromUid", Objects.requireNonNull(auth.getCurrentUser()).getUid());

        // If we make confirm response, we need more information.

        if (offerResponse) {
            data.put("resultString", accept);
            data.put("chatString", acceptNewChat);
        } else {
            data.put("resultString", reject);
        }

        functions.getHttpsCallable("sendResultNotification").call(data).addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                if (!offerResponse) {

                    // If we make a negative response, remove the invitation.

                    invitations.remove(invitation);
                    // The rejected invitation leaves the list, so the count drops too and size ==
                    // loadedCount + 1 still holds.
                    loadedCount--;
                } else {

                    // The function answers "true" or some other string. Any other string is taken
                    // as the id of a new chat and posted.
                    if (!Objects.requireNonNull(Objects.requireNonNull(task.getResult()).getData()).toString().equals("true")) {

                        // If a new chat id was returned, store the id.

                        acceptedNewChatId.setValue(Objects.requireNonNull(task.getResult().getData()).toString());
                    }

                    // If we make an affirmative response, mark this invitation as accepted.

                    invitation.setAccept(true);
                    invitation.setLoading(false);
                }

                // Acceptance moves the invitation into the accepted group of the distance sort, so
                // the list is sorted again.
                isTimeSort(isTimeSort);

                refreshOnResume.setValue(true);
                // false is posted on success. The failure branch below posts true.
                sendResultStatus.setValue(false);

            } else {

               Log.e("ERROR", Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()));

               invitation.setLoading(false);
               sendResultStatus.setValue(true);
            }
        });
    }

    public void removeInvitationById(String id) {

        for (int i = 0; i < invitations.size(); i++) {

            if (invitations.get(i) == null) continue;

            if (invitations.get(i).getId().equals(id)) {
                // loadedCount counts only invitations with a meeter, so it drops only when the
                // removed one had one.
                if (invitations.remove(i).getMeeter() != null) loadedCount--;
                break;
            }
        }

        // Posted even when no invitation with that id was found.
        refreshOnResume.setValue(true);
    }

    public void sendRating(int rating, String notes) {

        Map<String, Object> data = new HashMap<>();

        Invitation invitation = getSelectedInvitation();

        // The rating goes to whichever party is not the current user.
        data.put("toUid", invitation.getToUID().equals(Objects.requireNonNull(auth.getCurrentUser()).getUid()) ? invitation.getFromUID() : invitation.getToUID());
        data.put("fromUid", auth.getCurrentUser().getUid());
        data.put("ratingText", notes);
        data.put("rating", rating);
        data.put("nameSurname", user.getName());
        data.put("inviteId", invitation.getId());

        data.put("notificationBody", endMeeting);

        functions.getHttpsCallable("endMeeting").call(data).addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                // Removes the invitation, lowers the count and clears the selection, so
                // getSelectedInvitation returns null afterwards.
                invitations.remove(invitation);
                loadedCount--;
                setSelectedPosition(-1);
                reviewFinish.setValue(true);

            } else {

                // The invitation stays in the list, and false tells the UI that the rating did not
                // go through.
                invitation.setLoading(false);
                reviewFinish.setValue(false);
            }
        });
    }

    @Override
    public void onLocationChanged(double lat, double lon) {

        // Distances are computed only when every invitation has its meeter and at least one real
        // invitation exists.
        if (invitations.size() == loadedCount + 1 && invitations.size() > 1) {

            for (Invitation inv : invitations) {
                // Skips the marker, and any entry without an id or meeter.
                if (inv != null && inv.getId() != null && inv.getMeeter() != null) inv.getMeeter().calculateDistance(lat, lon);
            }

            // Asks the UI to redraw with the new distances.
            refreshOnResume.setValue(true);

        } else {

            // Keep the location until all invitations are loaded.

            savedLat = lat;
            // pendFinish applies these values once loading completes and then resets them to -1.
            savedLon = lon;
        }
    }

    private void sortByTime() {

        // Removes the first null marker so the comparator never receives null.
        for (int i = 0; i < invitations.size(); i++) {

            if (invitations.get(i) == null) {
                invitations.remove(i);
                break;
            }
        }

        // The comparator arguments are swapped, so newer times come first.
        Collections.sort(invitations, (invitation, other) -> Long.compare(other.getTime(), invitation.getTime()));

        // The marker is added back at the end.
        invitations.add(null);
    }

    private void sort() {

        // Accepted invitations come first, and each group is ordered by ascending distance.
        List<Invitation> acceptedInvitation = new ArrayList<>();
        List<Invitation> otherInvitation = new ArrayList<>();

        for (Invitation invitation : invitations) {

            if (invitation == null) continue;

            if (invitation.isAccept()) {
                acceptedInvitation.add(invitation);
            } else {
                otherInvitation.add(invitation);
            }
        }

        // Each comparison reads the meeter's distance, so every non-null entry must have a meeter
        // by this point.
        Collections.sort(acceptedInvitation, (invitation, other) -> Double.compare(invitation.getMeeter().getDistance(), other.getMeeter().getDistance()));
        Collections.sort(otherInvitation, (invitation, other) -> Double.compare(invitation.getMeeter().getDistance(), other.getMeeter().getDistance()));

        invitations.clear();
        invitations.addAll(acceptedInvitation);
        invitations.addAll(otherInvitation);

        // The list is rebuilt without nulls, so the single marker is added back at the end.
        invitations.add(null);
    }

    public void isTimeSort(boolean state) {

        // The mode is stored even when sorting is skipped, so pendFinish can apply it later.
        isTimeSort = state;

        if (!fetched) return;

        // A size above 1 means at least one invitation besides the marker.
        if (state && invitations.size() > 1) {

            sortByTime();

        } else if (invitations.size() > 1) {

            sort();
        }
    }

    void getRandom(boolean again) {

        // again resets the arrays and the counter so that a fresh fetch starts below.
        if (again) {

            randomStarted = false;
            loadingMeters = null;
            loadedRandom = 0;
            randomMeters = new Meeter[1];
            randomMeters[0] = null;
        }

        if (randomStarted) return;

        randomStarted = true;

        quickInviteStatus.setValue(QuickInviteStatus.LOADING);

        Map<String, Object> data = new HashMap<>();
        data.put("sourceUid", user.getUid());

        functions.getHttpsCallable("getRandomUsers").call(data).addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                // The function answers with uids separated by single spaces.
                String response = task.getResult().getData().toString();

                String[] uidList = response.split(" ");

                // The token "EMPTY" means no user is available, and nothing is downloaded.
                if (uidList[0].equals("EMPTY")) {
                    quickInviteStatus.setValue(QuickInviteStatus.NO_ONLINE);
                } else {

                    // Example: "u1 u2 u3" splits into three uids, so three slots are made and
                    // three downloads start.
                    loadingMeters = new Meeter[uidList.length];

                    for (String uid : uidList) {
                        getMeeter(uid, false);
                    }
                }

            } else {

                quickInviteStatus.setValue(QuickInviteStatus.FAILED);
            }
        });

    }

    Meeter[] getRandomMeters() {

        // Holds one null until every random meter has arrived.
        return randomMeters;
    }

    public void checkAgeUpdate() {

        try {

            // The date of birth is stored as day.month.year. If a part is missing or not a number,
            // the exception is caught below.
            String[] date = user.getDateOfBirth().split("\\.");

            // birthday
            Calendar birth = Calendar.getInstance();
            birth.set(Calendar.YEAR, Integer.parseInt(date[2]));
            // Calendar months are zero-based, so month 3 becomes 2.
            birth.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
            birth.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[0]));

            long age = getAge(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));

            if (age != user.getAge()) {

                user.setAge(age);

                Map<String, Object> data = new HashMap<>();
                data.put("Age", age);

                // The merge write changes only Age in the user document.
                firestore.collection("users").document(user.getUid()).set(data, SetOptions.merge());
            }

        } catch (Exception e) {

            // Any failure to parse or compare is only logged, and the stored age stays as it was.
            Log.e("AGE COMPARISON", "ERROR:", e);
        }
    }

    private long getAge(int year, int month, int dayOfMonth) {

        Calendar birth = Calendar.getInstance();
        Calendar current = Calendar.getInstance();

        birth.set(year, month, dayOfMonth);

        // Starts from the difference in years and subtracts one if this year's birthday has not
        // come yet.
        long difference = current.get(Calendar.YEAR) - birth.get(Calendar.YEAR);

        // Example: a birthday on day 200 of the year, checked on day 100, gives the year
        // difference minus one.
        if (current.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
        {
            difference--;
        }

        return difference;

    }

    public void reportUser(String reportedUID) {

        Map<String, Object> data = new HashMap<>();

        data.put("fromUid", user.getUid());
        data.put("toUid", reportedUID);

        // document() with no id creates a new report under an automatic id. The status carries
        // only success or failure.
        firestore.collection("reports").document().set(data).addOnCompleteListener(task -> reportStatus.setValue(task.isSuccessful()));
    }

    public void blockUser(String reportedUID) {

        Map<String, Object> data = new HashMap<>();

        data.put("myUid", user.getUid());
        data.put("blockedUid", reportedUID);

        functions.getHttpsCallable("blockUser").call(data).addOnCompleteListener(task -> {
            // The status is posted before the response is handled.
            blockStatus.setValue(task.isSuccessful());
            if (task.isSuccessful()) {

                String response = task.getResult().getData().toString();
                Log.d("DELETE CHAT", response);
                // The local block list is updated only after the function succeeds.
                user.addBlockedUser(reportedUID);

                // "NO CHAT" means there was no chat with this user. Any other answer is the id of
                // a chat to delete.
                if (!response.equals("NO CHAT")) deleteChatId.setValue(response);
            }
        });
    }

    public void unblockUser(String uid) {

        // arrayRemove takes the uid out of BlockList in the user document. The local list changes
        // only after this succeeds.
        firestore.collection("users").document(user.getUid()).update("BlockList", FieldValue.arrayRemove(uid)).addOnCompleteListener(task -> {
            unblockStatus.setValue(task.isSuccessful());
            if (task.isSuccessful()) {
                user.removeFromBlockList(uid);
            }
        });
    }
}
