/*
 * Shows reviews written about another user, who is passed in as a serialized Meeter under the
 * "Meeter" argument. The list belongs to the activity-scoped RemoteReviewsViewModel and is handed
 * directly to the adapter, so the view model's fetches change what the adapter shows. Each
 * non-null loading status the view model posts refreshes the adapter and is then reset to null.
 */
package app.quarebex.ui.reviews.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.adapters.ReviewsAdapter;
import app.quarebex.obj.enums.LoadingStatus;

public class RemoteReviewsFragment extends Fragment {

    private RemoteReviewsViewModel viewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        viewModel = new ViewModelProvider(requireActivity()).get(RemoteReviewsViewModel.class);
        return inflater.inflate(R.layout.fragment_remote_reviews, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backButton)
                .setOnClickListener(v -> requireActivity().onBackPressed());
        RecyclerView recyclerView = view.findViewById(R.id.quickInviteRecycler);
        TextView header = view.findViewById(R.id.header);

        // The adapter shares the view model's list instance; one null entry is added when the list
        // is empty so the adapter has a row for its loading state before any data arrives.
        ReviewsAdapter reviewsAdapter = new ReviewsAdapter(viewModel.getReviews(), requireActivity());
        if(viewModel.getReviews().size() == 0)
            viewModel.getReviews().add(null);
        recyclerView.setAdapter(reviewsAdapter);

        viewModel.getLoadStatus().observe(getViewLifecycleOwner(), loadingStatus -> {
            if(loadingStatus != null) {
                reviewsAdapter.setLoadingStatus(loadingStatus);
                reviewsAdapter.notifyDataSetChanged();
                // Reset so that re-observing after the view is recreated does not apply the same
                // status again.
                viewModel.getLoadStatus().setValue(null);
            }
        });

        Bundle args = getArguments();
        // Without arguments no load starts and the list keeps whatever the view model already
        // holds.
        if(args != null) {
            Meeter meeter = (Meeter) args.getSerializable("Meeter");
            int imageSize = getResources().getInteger(R.integer.firebase_image_size);
            int maxDownloadSize = getResources().getInteger(R.integer.firebase_max_download_size);

            header.setText(getString(R.string.reviews_header_format, meeter.getName()));
            // loadReviews clears the shared list and starts over for this user.
            viewModel.loadReviews(meeter.getUid(), imageSize, maxDownloadSize);
        }
    }
}
