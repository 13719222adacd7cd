/*
 * Shows the invitation selected in the activity-scoped HomeViewModel and lets the user answer it.
 * onCreateView takes the shared view model. onViewCreated then fills the views from the selected
 * Invitation and its Meeter, hides the answer buttons or shows the end-meeting button depending on
 * acceptance, sender and meeting time, and wires navigation to reviews, review creation and
 * reporting. Accept and reject ask the view model to send the result and show a wait dialog. The
 * view model's send-result status then closes that dialog and either shows an error or goes back,
 * and it is reset to null after each result.
 */
package app.quarebex.ui.invitation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.Invitation;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.Meeter;
import app.quarebex.obj.enums.Gender;
import app.quarebex.obj.enums.InvitationReason;
import app.quarebex.ui.MainActivity;
import app.quarebex.ui.home.HomeViewModel;
import app.quarebex.views.WaitDialog;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InvitationFragment extends Fragment {
    private HomeViewModel viewModel;
    /**
     * Wait dialog of the latest accept or reject press; it stays null until one is pressed, and
     * each press replaces it.
     */
    private WaitDialog dialog;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to the activity rather than the fragment, so this screen and the list screen
        // share one instance and its selection.
        viewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        return inflater.inflate(R.layout.fragment_invitation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView profileImage = view.findViewById(R.id.profileImage);
        final ImageView backButton = view.findViewById(R.id.backButton);
        final ImageView reportButton = view.findViewById(R.id.reportButton);
        final RatingBar ratingBar = view.findViewById(R.id.rating);
        final LinearLayout showReviews = view.findViewById(R.id.showReviews);
        final LinearLayout buttonsParent = view.findViewById(R.id.buttonsParent);
        final LinearLayout phoneLayout = view.findViewById(R.id.phoneNumberLayout);
        final LinearLayout bioParent = view.findViewById(R.id.bioParent);
        final TextView time = view.findViewById(R.id.time);
        final TextView nameHeader = view.findViewById(R.id.nameHeader);
        final TextView phone = view.findViewById(R.id.phone);
        final TextView distance = view.findViewById(R.id.distance);
        final TextView reason = view.findViewById(R.id.reason);
        final TextView reject = view.findViewById(R.id.reject);
        final TextView bio = view.findViewById(R.id.bioText);
        final Button accept = view.findViewById(R.id.acceptButton);
        final Button endMeeting = view.findViewById(R.id.endButton);
        ((MainActivity) requireActivity()).setTopBarVisibility(true);
        backButton.setOnClickListener(v -> requireActivity().onBackPressed());
        // Accept and reject differ only in the flag passed; the answer arrives later through
        // getSendResultStatus, observed below.
        accept.setOnClickListener(v -> {
            viewModel.sendResultNotification(true);
            dialog = new WaitDialog(requireContext(), R.string.please_wait);
            dialog.show();
        });
        reject.setOnClickListener(v -> {
            viewModel.sendResultNotification(false);
            dialog = new WaitDialog(requireContext(), R.string.please_wait);
            dialog.show();
        });
        // Relies on the view model already holding a selected invitation with a meeter, set before
        // navigating here.
        final Invitation invitation = viewModel.getSelectedInvitation();
        final Meeter meeter = invitation.getMeeter();
        // Without image bytes a bundled avatar is chosen by gender; any gender other than MALE
        // gets the woman avatar.
        if (meeter.getProfileImageBytes() == null) {
            if (meeter.getGender() == Gender.MALE) {
                Glide.with(requireContext())
                        .load(requireActivity().getDrawable(R.drawable.ic_avatar_man))
                        .into(profileImage);
            } else {
                Glide.with(requireContext())
                        .load(requireActivity().getDrawable(R.drawable.ic_avatar_woman))
                        .into(profileImage);
            }
        } else {
            Glide.with(requireContext())
                    .load(meeter.getProfileImageBytes())
                    .into(profileImage);
        }
        ratingBar.setRating((float) meeter.getRating());
        time.setText(getString(R.string.invitation_time_format, invitation.getMeetDate(), invitation.getMeetTime()));
        nameHeader.setText(getString(R.string.invitation_detail_header_format, meeter.getName(), meeter.getAge()));
        // A hidden phone removes the whole row; a visible phone with no number shows placeholder
        // text instead.
        if (meeter.isPhoneVisible()) {
            if (meeter.getPhoneNumber() != null) {
                phone.setText(meeter.getPhoneNumber());
            } else {
                phone.setText(R.string.no_phone_number);
            }
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
        // -1 marks an unknown distance; any other value is formatted into the kilometers string.
        if (meeter.getDistance() == -1) {
            distance.setText(R.string.unknown_distance);
        } else {
            distance.setText(getString(R.string.kilometers_away, meeter.getDistance()));
        }
        // The stored reason is upper-cased with the root locale and matched by name, so a reason
        // "abc" looks up constant ABC; valueOf throws IllegalArgumentException when no constant
        // matches.
        reason.setText(getString(R.string.invitation_reason_format, getString(InvitationReason.valueOf(invitation.getReason().toUpperCase(Locale.ROOT)).getStringResourceId())));
        showReviews.setOnClickListener(v -> {
            final Bundle bundle = new Bundle();
            // The Meeter goes into the navigation arguments as a Serializable under the key
            // "Meeter".
            bundle.putSerializable("Meeter", meeter);
            NavController navController = Navigation.findNavController(view);
            navController.navigate(R.id.action_invitationFragment_to_remote_reviews, bundle);
        });
        // Hidden by default; shown only for an accepted invitation whose meeting moment is already
        // past.
        endMeeting.setVisibility(View.GONE);
        if (invitation.isAccept()) {
            buttonsParent.setVisibility(View.GONE);
            // Date and time are joined with a space to fit this pattern, where kk is the 1 to 24
            // hour field; a string that fails to parse is printed and leaves the end button
            // hidden.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy kk:mm", Locale.getDefault());
            try {
                Date date = format.parse(invitation.getMeetDate() + " " + invitation.getMeetTime());
                if (date.before(Calendar.getInstance().getTime())) {
                    endMeeting.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // When the logged-in user sent this invitation, the accept and reject buttons are hidden,
        // since only the receiver answers.
        if (invitation.getFromUID().equals(LoggedUser.getInstance().getUid())) {
            buttonsParent.setVisibility(View.GONE);
        }
        // A null bio and an empty bio both hide the bio section.
        if (meeter.getBio() == null) {
            bioParent.setVisibility(View.GONE);
        } else if (meeter.getBio().isEmpty()) {
            bioParent.setVisibility(View.GONE);
        }
        // The bio text is filled in only when its section is tapped.
        bioParent.setOnClickListener(v -> bio.setText(meeter.getBio()));
        // Tied to the view lifecycle, so delivery stops when this view is destroyed.
        viewModel.getSendResultStatus().observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                // A view made again while the request ran has no wait dialog of its own.
                if (dialog != null) dialog.dismiss();
                // True means the request failed: an error dialog shows and the screen stays. False
                // means success: a toast says rejected or accepted, from the view model's
                // rejecting flag, and the screen goes back.
                if (result) {
                    Dialog dialog = DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.invitation_request_error);
                    dialog.show();
                } else {
                    Toast.makeText(requireContext(), viewModel.isRejecting() ? R.string.rejected : R.string.accepted, Toast.LENGTH_SHORT).show();
                    requireActivity().onBackPressed();
                }
                // Reset to null so the same result is not handled again by an observer attached
                // later.
                viewModel.getSendResultStatus().setValue(null);
            }
        });
        endMeeting.setOnClickListener(v -> {
            NavController navController = Navigation.findNavController(view);
            // Review creation is opened with no arguments, and the top bar is hidden for it.
            navController.navigate(R.id.action_invitationFragment_to_createReviewFragment);
            ((MainActivity) requireActivity()).setTopBarVisibility(false);
        });
        // Reporting is left to the activity, given the meeter's uid.
        reportButton.setOnClickListener(v -> ((MainActivity) requireActivity()).reportAction(meeter.getUid()));
    }
}
