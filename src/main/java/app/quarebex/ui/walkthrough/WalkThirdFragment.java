/*
 * Shows the third walkthrough illustration, loaded into walkImage through Glide.
 */
package app.quarebex.ui.walkthrough;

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

public class WalkThirdFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walk_third, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView walkImage = view.findViewById(R.id.walkImage);

        // The drawable is resolved via the activity and given to Glide directly; the request is
        // tied to this fragment's context.
        Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_walk_third)).into(walkImage);
    }
}
