/*
 * Shows another user's profile from a Meeter passed serialized in the fragment arguments under
 * "Meeter". It displays a photo or a gender avatar, the rating, the distance, the name with age,
 * and a bio that is revealed on tap. Buttons navigate to that user's reviews, passing the whole
 * Meeter, or to a quick invite, passing only the uid; a report is handed to MainActivity with the
 * uid.
 */
package app.quarebex.ui.profile.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.ui.MainActivity;

import com.bumptech.glide.Glide;

public class RemoteProfileFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remote_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity)requireActivity()).setTopBarVisibility(true);

        // The arguments must be present and hold "Meeter"; a null bundle or a missing key ends in
        // a NullPointerException when they are used below.
        Bundle bundle = getArguments();

        LinearLayout reviews = view.findViewById(R.id.showReviews);
        LinearLayout bioLayout = view.findViewById(R.id.bioParent);
        ImageView profilePic = view.findViewById(R.id.profileImage);
        ImageView back = view.findViewById(R.id.backButton);
        ImageView report = view.findViewById(R.id.reportButton);
        RatingBar rating = view.findViewById(R.id.rating);
        TextView distance = view.findViewById(R.id.distance);
        TextView nameAndAge = view.findViewById(R.id.nameHeader);
        TextView bioText = view.findViewById(R.id.bioText);
        Button createInvite = view.findViewById(R.id.createInvite);

        Meeter meeter = (Meeter)bundle.getSerializable("Meeter");

        if(meeter.getProfileImageBytes()==null){
            // Any gender other than MALE, including values beyond the two avatars, gets the woman
            // avatar.
            if(meeter.getGender() == Gender.MALE)
                Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_avatar_man)).into(profilePic);
            else
                Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_avatar_woman)).into(profilePic);
        }
        else
            Glide.with(requireContext()).load(meeter.getProfileImageBytes()).into(profilePic);

        back.setOnClickListener(v -> requireActivity().onBackPressed());

        rating.setRating((float) meeter.getRating());
        // A value of -1 marks an unknown distance; any other value is formatted into the
        // kilometers_away string.
        if(meeter.getDistance() == -1)
            distance.setText(R.string.unknown_distance);
        else
            distance.setText(getString(R.string.kilometers_away, meeter.getDistance()));
        nameAndAge.setText(getString(R.string.invitation_detail_header_format, meeter.getName(), meeter.getAge()));

        // A null or an empty bio hides the whole bio section, so its click handler cannot be
        // reached.
        if(meeter.getBio() == null)
            bioLayout.setVisibility(View.GONE);
        else if(meeter.getBio().isEmpty())
            bioLayout.setVisibility(View.GONE);

        // The bio text is filled only on tap, so until the section is clicked it keeps whatever
        // the layout sets.
        bioLayout.setOnClickListener(v -> bioText.setText(meeter.getBio()));

        reviews.setOnClickListener(v -> {

            // The same Meeter is passed on under the "Meeter" key it arrived with.
            Bundle reviewsArgs = new Bundle();
            reviewsArgs.putSerializable("Meeter", meeter);
            Navigation.findNavController(view).navigate(R.id.action_remoteProfileFragment_to_remote_reviews, reviewsArgs);
        });

        createInvite.setOnClickListener(v -> {
            Bundle inviteArgs = new Bundle();
            inviteArgs.putString("Uid", meeter.getUid());
            Navigation.findNavController(view).navigate(R.id.action_remoteProfileFragment_to_quickInviteFragment, inviteArgs);
        });

        report.setOnClickListener(v -> ((MainActivity)requireActivity()).reportAction(meeter.getUid()));

    }
}
