/*
 * Account creation screen: validates the password length and email format, then hands both to the
 * activity-scoped RegisterViewModel. Its status LiveData drives a non-cancelable wait dialog.
 * Intermediate statuses relabel the dialog, COMPLETED shows a verification notice and returns to
 * the previous screen, and error statuses show their own message. Each handled status is cleared
 * afterwards.
 */
package app.quarebex.ui.authentication.register;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.enums.RegisterStatus;
import app.quarebex.views.WaitDialog;

import com.bumptech.glide.Glide;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFragment extends Fragment {
    private RegisterViewModel registerViewModel;
    private EditText password;
    private EditText email;
    private ImageView seePassword;

    private WaitDialog waitDialog;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Shares the instance with the activity, so an in-flight registration keeps reporting
        // after view recreation.
        registerViewModel = new ViewModelProvider(requireActivity()).get(RegisterViewModel.class);
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        email = view.findViewById(R.id.emailRegister);
        password = view.findViewById(R.id.passwordRegister);
        TextView login = view.findViewById(R.id.loginText);
        Button registerComplete = view.findViewById(R.id.registerConfirm);
        ImageView backButton = view.findViewById(R.id.backButton);
        ImageView image = view.findViewById(R.id.image);

        Glide.with(requireView()).load(requireActivity().getDrawable(R.drawable.ic_register))
                .into(image);

        backButton.setOnClickListener(v -> {
            requireActivity().onBackPressed();
        });
        login.setOnClickListener(v -> {
            requireActivity().onBackPressed();
        });

        SpannableString spanString = new SpannableString(getString(R.string.login));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        login.setText(spanString);

        seePassword = view.findViewById(R.id.seePasswordRegister);
        seePassword.setOnClickListener(v -> {
            if (password.getTransformationMethod() != null) {
                password.setTransformationMethod(null);
            } else {
                password.setTransformationMethod(new PasswordTransformationMethod());
            }
        });

        registerComplete.setOnClickListener(v -> {
            // Checks run in a fixed order and only the first failure is shown. A 5-character
            // password with an empty email reports the short password, not the missing email.
            if (password.getText().toString().length() < 6) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.password_too_short).show();
            } else if (email.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.email_empty).show();
            } else if (!isEmailValid(email.getText().toString())) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.email_invalid_format).show();
            } else {
                waitDialog = new WaitDialog(requireContext(), getString(R.string.creating_account));
                // Cannot be dismissed by the user, so it stays up until the observer reaches a
                // final status.
                waitDialog.setCancelable(false);
                waitDialog.show();
                registerViewModel.checkEmailAndCreate(email.getText().toString(), password.getText().toString());
            }
        });

        registerViewModel.getRegisterStatus().observe(getViewLifecycleOwner(), registerStatus -> {
            if (registerStatus != null) {
                if (waitDialog != null) {
                    // Every status, including CREATING_ACCOUNT and PLEASE_WAIT, relabels the wait
                    // dialog with its own string before the final-status checks below.
                    waitDialog.setText(registerStatus.getResId());
                }
                if (registerStatus == RegisterStatus.COMPLETED) {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.dialog_head_info).setMessage(R.string.email_verification_sent)
                            .setNeutralButton(R.string.close, ((dialog, which) -> dialog.dismiss()))
                            .create().show();

                    // Leaves the register screen once the verification notice is shown.
                    requireActivity().onBackPressed();
                } else {
                    // Only these four are treated as errors; other statuses only change the
                    // wait-dialog label and leave it open.
                    if (registerStatus == RegisterStatus.FAILED
                            || registerStatus == RegisterStatus.EMAIL_USED
                            || registerStatus == RegisterStatus.CANNOT_CREATE
                            || registerStatus == RegisterStatus.CANNOT_SEND_VERIFICATION) {

                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        DialogFactory.getDialogByResource(requireContext(), R.string.error, registerStatus.getResId()).show();
                    }

                }
                // Consumes the status so it is not replayed when the view is recreated.
                registerViewModel.getRegisterStatus().setValue(null);

            }
        });


    }

    /**
     * Same pattern as the login screen: at least two letters after the final dot,
     * case-insensitive.
     */
    private static boolean isEmailValid(String email) {
        Pattern p = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }
}
