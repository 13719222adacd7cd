/*
 * Lets the user rate the meeting in the invitation currently selected in the activity-scoped
 * HomeViewModel, then waits on that view model's review-finish LiveData. The send button shows a
 * wait dialog and passes the star count and text to sendRating. The observer dismisses the dialog
 * and either navigates to the success screen or shows an error dialog. It then resets the LiveData
 * to null so each outcome is handled once.
 */
package app.quarebex.ui.reviews.create;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.Invitation;
import app.quarebex.obj.enums.InvitationReason;
import app.quarebex.ui.home.HomeViewModel;
import app.quarebex.views.WaitDialog;

import java.util.Locale;

public class CreateReviewFragment extends Fragment {

    private HomeViewModel viewModel;
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to the activity, so the invitation selected on another screen that shares
        // HomeViewModel is visible here.
        viewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        return inflater.inflate(R.layout.fragment_create_review, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button sendButton = view.findViewById(R.id.sendButton);
        TextView closeButton = view.findViewById(R.id.close);
        TextView headerText = view.findViewById(R.id.createReviewText);
        EditText ratingText = view.findViewById(R.id.ratingText);
        RatingBar ratingBar = view.findViewById(R.id.rating);

        // Without a selected invitation no listeners are attached, so close and send do nothing
        // and the header keeps its layout text.
        if (viewModel.getSelectedInvitation() != null) {
            Invitation invitation = viewModel.getSelectedInvitation();
            closeButton.setOnClickListener(c -> requireActivity().onBackPressed());
            // The reason string is upper-cased with Locale.ROOT so it matches the enum constant
            // names on any device locale; a value with no matching constant makes valueOf throw.
            headerText.setText(getString(R.string.create_review_text_format, invitation.getMeeter().getName(),
                    getString(InvitationReason.valueOf(invitation.getReason().toUpperCase(Locale.ROOT)).getStringResourceId()),
                    invitation.getMeetDate()));

            sendButton.setOnClickListener(v -> {
                waitDialog = new WaitDialog(requireContext(), R.string.please_wait);
                waitDialog.show();
                // RatingBar reports a float and the cast truncates it, so 3.5 stars is sent as 3.
                viewModel.sendRating((int) ratingBar.getRating(), ratingText.getText().toString());
            });
        }

        viewModel.getReviewFinish().observe(getViewLifecycleOwner(), finished -> {
            if(finished != null) {
                if(finished) {
                    if(waitDialog != null) waitDialog.dismiss();
                    Navigation.findNavController(view).navigate(R.id.action_createReviewFragment_to_reviewSuccessFragment);
                } else {
                    if(waitDialog != null) waitDialog.dismiss();
                    new AlertDialog.Builder(requireContext()).setTitle(R.string.error)
                            .setMessage(R.string.failed_to_contact_server).setNeutralButton(R.string.close,
                            (a, b) -> a.dismiss())
                            .create().show();
                }
                // Resetting to null keeps a re-attached observer, for example after returning to
                // this screen, from acting on the same result again.
                viewModel.getReviewFinish().setValue(null);
            }
        });
    }
}
