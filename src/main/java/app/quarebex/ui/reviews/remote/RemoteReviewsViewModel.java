/*
 * Loads every review addressed to a given uid from the Firestore "reviews" collection and attaches
 * each review's author profile. Authors are fetched once per distinct uid, from their "users"
 * document and a sized profile image in Storage. Reviews written by the logged-in user are bound
 * from the local user instead. pendFinish compares a counter of bound reviews with the list size,
 * and once every review has an author it moves the null placeholder from the head to the tail and
 * posts NOTHING_TO_SHOW.
 */
package app.quarebex.ui.reviews.remote;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.Review;
import app.quarebex.obj.enums.LoadingStatus;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RemoteReviewsViewModel extends ViewModel {

    /**
     * Number of reviews that have their author bound; loading is complete when this equals the
     * number of non-placeholder entries.
     */
    private int loaded = 0;
    /**
     * Author uids whose profile fetch has already started, so several reviews by one author
     * trigger a single request.
     */
    private List<String> loadedMetersId = new ArrayList<>();
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private LoggedUser user = LoggedUser.getInstance();
    private List<Review> reviews = new ArrayList<>();
    private MutableLiveData<LoadingStatus> loadStatus = new MutableLiveData<>();

    void loadReviews(String uid, int imageSize, int maxDownloadSize) {
        loaded = 0;
        reviews.clear();
        // leading null is a loading placeholder, swapped to the end once all reviews are bound
        reviews.add(null);
        loadedMetersId.clear();

        firestore
                .collection("reviews")
                .whereEqualTo("toUid", uid)
                .get()
                .addOnCompleteListener(reviewFetchTask -> {
                   if(reviewFetchTask.isSuccessful()) {
                        for(DocumentSnapshot snapshot : Objects.requireNonNull(reviewFetchTask.getResult()).getDocuments()) {
                            Review review = snapshot.toObject(Review.class);
                            review.setId(snapshot.getId());
                            reviews.add(review);

                            boolean alreadyFetched = false;
                            for(String ID : loadedMetersId)
                                if(ID.equals(review.getFromUid())) {
                                    alreadyFetched = true;
                                    break;
                                }

                            // Reviews by the logged-in user are bound at once from local data,
                            // with no network call.
                            if(review.getFromUid().equals(user.getUid()))
                                bindMeeter();
                            else if(!alreadyFetched) {
                                getMeeter(review.getFromUid(), imageSize, maxDownloadSize);
                                loadedMetersId.add(review.getFromUid());
                            }
                        }
                        // Handles results that need no remote author. For example, zero documents
                        // leaves [null] with loaded 0, so the finish fires immediately.
                        pendFinish();
                   } else
                       loadStatus.setValue(LoadingStatus.FAILED);
                });
    }

    /**
     * Binds the fetched author to every review from that uid and counts each one, then checks
     * whether the whole list is done.
     */
    private void bindMeeter(Meeter meeter) {
        for(int i = 0; i < reviews.size(); i++)
            if (reviews.get(i) != null && reviews.get(i).getFromUid().equals(meeter.getUid())) {
                reviews.get(i).setMeeterToShow(meeter, true);
                loaded++;
            }
        pendFinish();
    }

    /**
     * Called once for each of the logged-in user's reviews, and each call scans all of them; the
     * null check skips reviews that are already bound so the counter is not raised twice. It does
     * not check for completion, which the query callback does after its loop.
     */
    private void bindMeeter() {
        for(int i = 0; i < reviews.size(); i++)
            if (reviews.get(i) != null && reviews.get(i).getFromUid().equals(user.getUid())) {
                if(reviews.get(i).getMeeterToShow() == null) {
                    reviews.get(i).setMeeterToShow(user.asMeeter(), true);
                    loaded++;
                }
            }
    }

    private void getMeeter(String uid, int imageSize, int maxDownloadSize) {
        firestore.collection("users").document(uid).get().addOnCompleteListener(meeterFetchTask -> {
            if (meeterFetchTask.isSuccessful()) {
                Map<String, Object> userData = Objects.requireNonNull(meeterFetchTask.getResult()).getData();
                // An author whose account no longer exists has their reviews left out.
                if (userData == null) {
                    // Iterates backwards so removals do not shift indices still to be visited. The
                    // removed reviews were never counted, so afterwards the size-versus-loaded
                    // check can succeed.
                    for (int i = reviews.size() - 1; i >= 0; i--)
                        if (reviews.get(i) != null && reviews.get(i).getFromUid().equals(uid)) reviews.remove(i);
                    pendFinish();
                    return;
                }
                userData.put("Uid", uid);

                // For imageSize 200 this gives "_200x200.jpeg", appended to the uid to form the
                // object path.
                String imageSizeFormatted = "_" + imageSize + 'x' + imageSize + ".jpeg";
                StorageReference imageReference = storage.getReference(uid + imageSizeFormatted);
                imageReference.getBytes(maxDownloadSize).addOnCompleteListener(getImageTask -> {
                    // A failed image download still binds the author, just without "Picture", so a
                    // missing image cannot stall completion.
                    if(getImageTask.isSuccessful())
                        userData.put("Picture", getImageTask.getResult());
                    bindMeeter(new Meeter(userData, user.getLatitude(), user.getLongitude()));
                });
            } else
                loadStatus.setValue(LoadingStatus.FAILED);
        });
    }

    private void pendFinish() {
        // Example: [null, r1, r2] with both bound gives loaded 2 and size 3, so the list becomes
        // [r1, r2, null].
        if(reviews.size() == loaded + 1) {
            reviews.remove(0);
            reviews.add(null);
            loadStatus.setValue(LoadingStatus.NOTHING_TO_SHOW);
        }
    }

    MutableLiveData<LoadingStatus> getLoadStatus() {
        return loadStatus;
    }

    List<Review> getReviews() {
        return reviews;
    }
}
