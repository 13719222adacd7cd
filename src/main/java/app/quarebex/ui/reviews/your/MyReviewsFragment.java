/*
 * Lists reviews written about the signed-in user and lets them open an author's profile or delete
 * a review. It shares the activity-scoped MyReviewsViewModel's list with a ReviewsAdapter and
 * observes two LiveData values. A loading status refreshes the adapter. A delete outcome closes
 * the wait dialog and shows an info or error dialog. Both values are reset to null after handling,
 * and the adapter calls back through ReviewItemInterface.
 */
package app.quarebex.ui.reviews.your;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.adapters.ReviewsAdapter;
import app.quarebex.views.WaitDialog;

public class MyReviewsFragment extends Fragment implements ReviewsAdapter.ReviewItemInterface {

    private MyReviewsViewModel viewModel;
    /**
     * Kept so onMeeterChosen can remove "Clear" from the fragment's own argument bundle; when the
     * view is recreated on return, getBoolean then yields false and the list is not reloaded.
     */
    private Bundle args;
    private WaitDialog deleteReviewWait;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        viewModel = new ViewModelProvider(requireActivity()).get(MyReviewsViewModel.class);
        return inflater.inflate(R.layout.fragment_my_reviews, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backButton)
                .setOnClickListener(v -> requireActivity().onBackPressed());
        RecyclerView recyclerView = view.findViewById(R.id.quickInviteRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Passing this makes the fragment receive the adapter's profile and delete callbacks.
        ReviewsAdapter reviewsAdapter = new ReviewsAdapter(viewModel.getReviews(), requireActivity(), this);
        args = getArguments();
        // The adapter shares the view model's list instance, and the null entry gives it a row for
        // its loading state while the list is empty.
        if(viewModel.getReviews().size() == 0)
            viewModel.getReviews().add(null);
        recyclerView.setAdapter(reviewsAdapter);
        reviewsAdapter.notifyDataSetChanged();

        viewModel.getLoadingStatus().observe(getViewLifecycleOwner(), loadingStatus -> {
            if(loadingStatus != null) {
                reviewsAdapter.setLoadingStatus(loadingStatus);
                reviewsAdapter.notifyDataSetChanged();
                viewModel.getLoadingStatus().setValue(null);
            }
        });

        // On success the view model has already removed the review from the shared list, so
        // notifyDataSetChanged is enough to drop its row.
        viewModel.getReviewDeleteStatus().observe(getViewLifecycleOwner(), deleted -> {
            if(deleted != null) {
                if(deleteReviewWait != null)
                    deleteReviewWait.dismiss();
                if(deleted) {
                    reviewsAdapter.notifyDataSetChanged();
                    DialogFactory.getDialogByResource(requireContext(), R.string.dialog_head_info,
                            R.string.delete_review_success).show();
                } else
                    DialogFactory.getErrorDialogByResource(requireContext(), R.string.could_not_complete).show();
                viewModel.getReviewDeleteStatus().setValue(null);
            }
        });

        if(args != null) {
            int imageSize = getResources().getInteger(R.integer.firebase_image_size);
            int maximalDownloadSize = getResources().getInteger(R.integer.firebase_max_download_size);
            // "Clear" true forces a fresh query; when it is false or absent, a list whose load has
            // already started is reused and only its status is re-posted.
            viewModel.loadReviews(args.getBoolean("Clear"), imageSize, maximalDownloadSize);
        }
    }

    @Override
    public void onMeeterChosen(Meeter meeter) {
        Bundle profileDataBundle = new Bundle();
        profileDataBundle.putSerializable("Meeter", meeter);
        // Dropping the flag means coming back from the profile reuses the loaded list instead of
        // querying again.
        if (args != null) args.remove("Clear");
        Navigation.findNavController(requireView()).navigate(R.id.action_reviews_to_remoteProfileFragment,
                profileDataBundle);
    }

    /**
     * Deletion starts only after the user confirms; the wait dialog shown here is dismissed by the
     * delete-status observer.
     */
    @Override
    public void onDeleteReview(String reviewId) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sure)
                .setMessage(R.string.delete_review_text)
                .setPositiveButton(R.string.yes, (a, b) -> {
                    deleteReviewWait = new WaitDialog(requireContext(), R.string.please_wait);
                    deleteReviewWait.show();
                    viewModel.deleteReview(reviewId);
                    a.dismiss();
                })
                .setNegativeButton(R.string.no, (a, b) ->
                        a.dismiss())
                .create()
                .show();
    }
}
