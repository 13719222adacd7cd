/*
 * Confirmation screen shown after a review is sent; it shows a fixed drawable through Glide and
 * closes through the activity's back handling.
 */
package app.quarebex.ui.reviews.success;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quarebex.R;

import com.bumptech.glide.Glide;

public class ReviewSuccessFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_review_success, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Closing uses the back action, so the user returns to whichever destination precedes this
        // one on the back stack.
        view.findViewById(R.id.close)
                .setOnClickListener(v -> requireActivity().onBackPressed());
        ImageView image = view.findViewById(R.id.image);

        // The drawable is first resolved from resources on this context and then handed to Glide
        // as an object to set on the view.
        Glide.with(requireContext())
                .load(requireContext()
                        .getDrawable(R.drawable.ic_review_success))
                .into(image);
    }
}
