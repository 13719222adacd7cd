/*
 * Shows a static success screen: it inflates a fixed layout, loads a bundled drawable into its
 * image through Glide, and makes the back text act as the activity's back press.
 */
package app.quarebex.ui.home.meeting.success;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quarebex.R;

import com.bumptech.glide.Glide;

public class InvitationSuccessFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invitation_success,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView image = view.findViewById(R.id.image);
        // Glide is given the Drawable object fetched from the activity, not a resource id, so the
        // image is already resolved when loading starts.
        Glide.with(requireContext())
                .load(requireActivity().getDrawable(R.drawable.ic_invitation_success))
                .into(image);
        final TextView back = view.findViewById(R.id.backButton);
        // Back is passed to the activity, so the screen shown next depends on the back stack, not
        // on this fragment.
        back.setOnClickListener(v -> requireActivity().onBackPressed());
    }
}
