/*
 * Lets the user request a password-reset email by typing an address and pressing send, and reports
 * the outcome in a dialog. A blank field is rejected locally. Otherwise the address goes to the
 * shared ForgotPasswordViewModel. Its LiveData result is observed here: any status shows a dialog,
 * leaves the screen, and is then cleared.
 */
package app.quarebex.ui.authentication.forgotpass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;

import com.bumptech.glide.Glide;

public class ForgotPasswordFragment extends Fragment {
    private ForgotPasswordViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to the activity, not the fragment, so the reset-sent flag and any pending result
        // outlive this fragment's view.
        viewModel = new ViewModelProvider(requireActivity()).get(ForgotPasswordViewModel.class);
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditText emailField = view.findViewById(R.id.emailForgotPass);
        Button send = view.findViewById(R.id.sendButton);
        ImageView img = view.findViewById(R.id.forgotPasswordImage);
        ImageView back = view.findViewById(R.id.backButton);

        Glide.with(requireContext()).load(requireActivity().getDrawable(R.drawable.ic_forgot_password))
                .into(img);

        back.setOnClickListener(v -> {
            requireActivity().onBackPressed();
        });

        send.setOnClickListener(v -> {
            // Only emptiness is checked here; malformed addresses are left for Firebase to reject,
            // which arrives as FAILED.
            if (emailField.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(),
                        R.string.password_reset,
                        R.string.password_reset_provide_email).show();
                return;
            }

            viewModel.passwordReset(emailField.getText().toString());
        });

        viewModel.getPasswordResetResult().observe(getViewLifecycleOwner(), passwordResetStatus -> {
            // Null is the "no event" value that the block below writes back, so it is skipped.
            if (passwordResetStatus != null) {
                DialogFactory.getDialogByResource(requireContext(),
                        R.string.password_reset,
                        passwordResetStatus.getStringRes()).show();
                requireActivity().onBackPressed();
                // Clears the consumed status; without this, reopening the screen would replay the
                // old dialog and immediately go back again.
                viewModel.getPasswordResetResult().setValue(null);
            }
        });
    }
}
