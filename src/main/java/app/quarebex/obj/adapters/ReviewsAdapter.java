/*
 * Shows a list of reviews in a RecyclerView, where each null entry in the list is drawn as a
 * loading row whose look follows the adapter's loadingStatus. getItemViewType picks a view type
 * for each entry, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * review rows and forwards delete and row clicks to the optional listener. setLoadingStatus only
 * stores the new status, so callers must refresh the adapter themselves before the loading row or
 * row count changes on screen.
 */
package app.quarebex.obj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.Review;
import app.quarebex.obj.enums.LoadingStatus;
import app.quarebex.views.LoadingViewHolder;
import app.quarebex.views.ReviewViewHolder;

import java.util.List;

public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int ITEM_TYPE = 0;
    private List<Review> reviewList;
    private Context context;
    /**
     * Starts as LOADING, so a loading row bound before any status is set shows the loading state.
     */
    private LoadingStatus loadingStatus = LoadingStatus.LOADING;
    /**
     * Stays null when the two-argument constructor is used; the delete and click callbacks then do
     * nothing because each checks for null.
     */
    private ReviewItemInterface listener;

    /**
     * Rows built with this constructor still display, but their delete and click actions are
     * ignored.
     */
    public ReviewsAdapter(List<Review> reviewList, Context context){
        this.reviewList = reviewList;
        this.context = context;
    }


    public ReviewsAdapter(List<Review> reviewList, Context context, ReviewItemInterface listener){
        this.reviewList = reviewList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading item
        if (reviewList.get(position) == null){
            // Type 1 is the loading row and ITEM_TYPE a review; onCreateViewHolder must use the
            // same numbers.
            return 1;
        } else {
            return ITEM_TYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only ITEM_TYPE builds a review row; any other type builds a loading row.
        if (viewType == ITEM_TYPE) {
            return new ReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.review_view, parent, false));
        } else {
            return new LoadingViewHolder(LayoutInflater.from(context).inflate(R.layout.loading_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReviewViewHolder) {
            ReviewViewHolder viewHolder = (ReviewViewHolder) holder;
            // A review with no meeter to show hides its row until it has one.
            if (reviewList.get(position).getMeeterToShow() == null) {
                viewHolder.itemView.setVisibility(View.GONE);
                return;
            }
            // Holders are recycled, so a row hidden by an earlier bind must be made visible again
            // here.
            viewHolder.itemView.setVisibility(View.VISIBLE);

            // The view holder supplies the review id to this callback, and the adapter passes it
            // on to the listener unchanged.
            viewHolder.setReview(reviewList.get(position),
                    reviewId -> {
                        if (listener != null) listener.onDeleteReview(reviewId);
                    });

            // The click reads the list again at the position captured during this bind, so it
            // sends the Meeter stored there when the click happens.
            viewHolder.itemView.setOnClickListener(view -> {
                if (listener != null){
                    listener.onMeeterChosen(reviewList.get(position).getMeeterToShow());
                }
            });

        } else {
            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
            viewHolder.setLoadingStatus(this.loadingStatus, false);
        }
    }

    @Override
    public int getItemCount() {
        // NOTHING_TO_SHOW drops the last entry unless it is the only one. For example, four
        // entries give three rows and one entry gives one row. Any other status shows every entry.
        return this.loadingStatus == LoadingStatus.NOTHING_TO_SHOW ? reviewList.size() == 1 ? 1 : reviewList.size() - 1 : reviewList.size();
    }

    public void setLoadingStatus(LoadingStatus status){
        this.loadingStatus = status;
    }

    public interface ReviewItemInterface {
        void onDeleteReview(String reviewId);
        void onMeeterChosen(Meeter meeterId);
    }
}
