/*
 * Third step of an invitation: shows the profile of a Meeter passed in the arguments (name,
 * gender, distance, photo or avatar, bio) and sends the invitation on request. The send button
 * shows a non-cancelable wait dialog and hands the reason, date, time and message body to an
 * activity-scoped view model. The view model's LiveData result drives the outcome: success
 * navigates to a success screen, failure shows an alert. An ignore flag in the view model, cleared
 * just before each real result and set again after handling, keeps a replayed old result from
 * being acted on when the view is observed again.
 */
package app.quarebex.ui.home.meeting.inviteprofile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.InvitationReason;
import app.quarebex.ui.MainActivity;
import app.quarebex.views.WaitDialog;

import com.bumptech.glide.Glide;

public class InvitationProfile extends Fragment {

    /**
     * Scoped to the activity, so it outlives this fragment's view and its LiveData keeps the last
     * result.
     */
    private InvitationProfileViewModel viewModel;
    /**
     * Kept so the result observer can dismiss it; it stays null until the first send.
     */
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(InvitationProfileViewModel.class);
        return inflater.inflate(R.layout.fragment_invitation_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imageView = view.findViewById(R.id.profileImage);
        ImageView reportButton = view.findViewById(R.id.reportButton);
        LinearLayout showReviews = view.findViewById(R.id.showReviews);
        LinearLayout bioParent = view.findViewById(R.id.bioParent);
        TextView name = view.findViewById(R.id.nameTextView);
        TextView gender = view.findViewById(R.id.gender);
        TextView distanceTextView = view.findViewById(R.id.distanceTextView);
        TextView backButton = view.findViewById(R.id.backButton);
        TextView header = view.findViewById(R.id.header);
        TextView bioText = view.findViewById(R.id.bioText);
        Button sendButton = view.findViewById(R.id.sendButton);
        header.setText(getString(R.string.create_invitations_step, 3));
        Bundle bundle = getArguments();
        // The "Meeter" argument is required; name, gender and the rest are read from it right
        // away.
        Meeter meeter = (Meeter) bundle.getSerializable("Meeter");
        name.setText(meeter.getName());
        // Any gender other than FEMALE is shown with the man label.
        if (meeter.getGender() == Gender.FEMALE)
            gender.setText("(" + getString(R.string.woman) + ")");
        else gender.setText("(" + getString(R.string.man) + ")");
        // A distance of -1 marks it as unknown.
        if (meeter.getDistance() == -1) {
            distanceTextView.setText(R.string.unknown_distance);
        } else {
            distanceTextView.setText(getString(R.string.kilometers_away, meeter.getDistance()));
        }
        // Without image bytes a gender-matched avatar drawable is loaded instead.
        if (meeter.getProfileImageBytes() == null) {
            if (meeter.getGender() == Gender.FEMALE) {
                Glide.with(requireContext())
                        .load(requireActivity().getDrawable(R.drawable.ic_avatar_woman))
                        .into(imageView);
            } else {
                Glide.with(requireContext())
                        .load(requireActivity().getDrawable(R.drawable.ic_avatar_man))
                        .into(imageView);
            }
        } else {
            Glide.with(requireContext())
                    .load(meeter.getProfileImageBytes())
                    .into(imageView);
        }
        // The bio row is hidden when the bio is null or empty; otherwise it stays visible and its
        // text is filled only on tap.
        if (meeter.getBio() == null) {
            bioParent.setVisibility(View.GONE);
        } else if (meeter.getBio().isEmpty()) {
            bioParent.setVisibility(View.GONE);
        }
        bioParent.setOnClickListener(v -> bioText.setText(meeter.getBio()));
        showReviews.setOnClickListener(v -> {
            Bundle reviewsArgs = new Bundle();
            reviewsArgs.putSerializable("Meeter", meeter);
            Navigation.findNavController(view).navigate(R.id.action_invitationProfile_to_remote_reviews, reviewsArgs);
        });
        backButton.setOnClickListener(v -> requireActivity().onBackPressed());
        sendButton.setOnClickListener(v -> {
            waitDialog = new WaitDialog(requireContext(), getString(R.string.sending_invitation));
            waitDialog.setCancelable(false);
            waitDialog.show();
            // Reason, date and time come from this fragment's arguments; the body is the reason's
            // own string resource.
            viewModel.sendNotification(meeter.getUid(), InvitationReason.valueOf(bundle.getString("Offer")), bundle.getString("Date"), bundle.getString("Time"), getString(InvitationReason.valueOf(bundle.getString("Offer")).getBodyResource()));
        });
        viewModel.getNotificationRequest().observe(getViewLifecycleOwner(), b -> {
            // LiveData hands its last value to each new observer, so a result already handled
            // returns here without closing dialogs or navigating.
            if (viewModel.shouldIgnoreNotification())
                return;
            if (waitDialog != null) {
                waitDialog.dismiss();
            }
            if (b) {
                Navigation.findNavController(view).navigate(R.id.action_meeter_profile_to_invitationSuccessFragment);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.failed_to_send_notification);
                builder.setTitle(R.string.dialog_head_info);
                builder.setNeutralButton(R.string.close, (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
            // Re-arms the ignore flag so this same value is skipped if it is delivered again.
            viewModel.clearIgnore();
        });
        // Casts the host to MainActivity, which must be the activity hosting this fragment.
        reportButton.setOnClickListener(v -> ((MainActivity)requireActivity()).reportAction(meeter.getUid()));
    }
}
