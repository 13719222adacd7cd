/*
 * Loads reviews addressed to the currently signed-in Firebase user and deletes reviews on request.
 * For each distinct author it fetches their "users" document and a sized Storage image and binds
 * the result to their reviews. The list begins with a null placeholder, and loaded counts reviews
 * that have an author. isFetched and pendFinish treat the list as complete when its size equals
 * loaded plus one, then move the placeholder to the tail and post NOTHING_TO_SHOW. startedLoading
 * keeps the query from being sent again while the list is reused across screens.
 */
package app.quarebex.ui.reviews.your;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.Review;
import app.quarebex.obj.enums.LoadingStatus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MyReviewsViewModel extends ViewModel {

    /**
     * Set when the query is sent and reset only by a clearing reload, so repeated calls without
     * clearing just re-post the status.
     */
    private boolean startedLoading = false;
    private int loaded = 0;
    private List<String> loadedMetersId = new ArrayList<>();
    private FirebaseStorage storage = FirebaseStorage.getInstance();
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private LoggedUser user = LoggedUser.getInstance();
    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private List<Review> reviews = new ArrayList<>();
    private MutableLiveData<LoadingStatus> loadingStatus = new MutableLiveData<>();
    private MutableLiveData<Boolean> reviewDeleteStatus = new MutableLiveData<>();

    void loadReviews(boolean clearOld, int imageSize, int maxDownloadSize) {
        // Reuse path: posts NOTHING_TO_SHOW if every review is bound and LOADING otherwise, so a
        // recreated screen shows the current state.
        if(!clearOld) {
            if(isFetched()) loadingStatus.setValue(LoadingStatus.NOTHING_TO_SHOW);
            else loadingStatus.setValue(LoadingStatus.LOADING);
        } else {
            // Restores the initial state, with a lone placeholder and zero loaded, so the query
            // below runs again.
            startedLoading = false;
            loaded = 0;
            reviews.clear();
            reviews.add(null);
            loadedMetersId.clear();
        }

        if(!startedLoading) {
            startedLoading = true;
            firestore
                    .collection("reviews")
                    .whereEqualTo("toUid", auth.getCurrentUser().getUid())
                    .get()
                    .addOnCompleteListener(reviewFetchTask -> {
                        if (reviewFetchTask.isSuccessful()) {
                            for (DocumentSnapshot snapshot : Objects.requireNonNull(reviewFetchTask.getResult()).getDocuments()) {
                                Review review = snapshot.toObject(Review.class);
                                review.setId(snapshot.getId());
                                reviews.add(review);

                                boolean alreadyFetched = false;
                                for (String ID : loadedMetersId)
                                    if (ID.equals(review.getFromUid())) {
                                        alreadyFetched = true;
                                        break;
                                    }

                                // Unlike the remote-reviews loader, every author is fetched from
                                // the server here, with no shortcut for the local user.
                                if (!alreadyFetched) {
                                    getMeeter(review.getFromUid(), imageSize, maxDownloadSize);
                                    loadedMetersId.add(review.getFromUid());
                                }
                            }
                            // Covers an empty result: [null] with loaded 0 completes at once and
                            // posts NOTHING_TO_SHOW.
                            pendFinish();
                        } else {
                            loadingStatus.setValue(LoadingStatus.FAILED);
                        }
                    });
        }
    }

    private void getMeeter(String uid, int imageSize, int maxDownloadSize) {
        firestore.collection("users").document(uid).get().addOnCompleteListener(meeterFetchTask -> {
            if (meeterFetchTask.isSuccessful()) {
                String imageSizeFormatted = "_" + imageSize + 'x' + imageSize + ".jpeg";
                Map<String, Object> userData = Objects.requireNonNull(meeterFetchTask.getResult()).getData();
                // An author whose account no longer exists has their reviews left out.
                if (userData == null) {
                    // Iterates backwards so removals do not shift indices still to be visited;
                    // these reviews were never counted, so the completion check stays balanced.
                    for (int i = reviews.size() - 1; i >= 0; i--)
                        if (reviews.get(i) != null && reviews.get(i).getFromUid().equals(uid)) reviews.remove(i);
                    pendFinish();
                    return;
                }
                userData.put("Uid", uid);

                StorageReference imageReference = storage.getReference(uid + imageSizeFormatted);
                imageReference.getBytes(maxDownloadSize).addOnCompleteListener(getImageTask -> {
                    // A failed image download still binds the author, without a picture, so
                    // completion is not blocked.
                    if(getImageTask.isSuccessful())
                        userData.put("Picture", getImageTask.getResult());
                    bindMeeter(new Meeter(userData, user.getLatitude(), user.getLongitude()));
                });
            } else
                loadingStatus.setValue(LoadingStatus.FAILED);
        });
    }

    /**
     * Binds the author to every review with a matching uid and counts each one, then checks for
     * completion.
     */
    private void bindMeeter(Meeter meeter) {
        for(int i = 0; i < reviews.size(); i++)
            if (reviews.get(i) != null && reviews.get(i).getFromUid().equals(meeter.getUid())) {
                reviews.get(i).setMeeterToShow(meeter, false);
                loaded++;
            }
        pendFinish();
    }

    private void pendFinish() {
        if(isFetched()) {
            // Example: [null, r1, r2] with loaded 2 becomes [r1, r2, null].
            reviews.remove(0);
            reviews.add(null);
            loadingStatus.setValue(LoadingStatus.NOTHING_TO_SHOW);
        }
    }

    /**
     * Deletes the Firestore document, and on success also removes the matching review from the
     * shared list; the outcome is posted in both cases.
     */
    void deleteReview(String reviewId) {
        firestore
                .collection("reviews")
                .document(reviewId)
                .delete()
                .addOnCompleteListener(deleteTask -> {
                   if(deleteTask.isSuccessful()) {
                       for(int i = 0; i < reviews.size(); i++)
                           if(reviews.get(i) != null && reviews.get(i).getId().equals(reviewId)) {
                               // The counter drops only for a review that had an author bound,
                               // keeping size equal to loaded plus one. For example, [r1, r2,
                               // null] with loaded 2 becomes [r2, null] with loaded 1.
                               if(reviews.get(i).getMeeterToShow() != null)
                                   loaded--;
                               reviews.remove(i);
                               break;
                           }
                   }

                   // A failed delete leaves the list untouched and posts false so the screen can
                   // show its error dialog.
                   reviewDeleteStatus.setValue(deleteTask.isSuccessful());
                });
    }

    MutableLiveData<Boolean> getReviewDeleteStatus() {
        return reviewDeleteStatus;
    }

    MutableLiveData<LoadingStatus> getLoadingStatus() {
        return loadingStatus;
    }

    // the list holds one null placeholder besides the bound reviews
    private boolean isFetched() {
        return reviews.size() == loaded + 1;
    }

    List<Review> getReviews() {
        return reviews;
    }
}
