/*
 * Sign-in screen offering email/password or Facebook login, plus links to registration and
 * password reset. Both login paths feed the activity-scoped LoginViewModel, whose single status
 * LiveData is observed here. COMPLETED navigates onward, and any other non-null status shows an
 * error. Facebook results come back through onActivityResult, which must forward them to the
 * CallbackManager for the registered FacebookCallback to fire.
 */
package app.quarebex.ui.authentication.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.enums.RegisterStatus;
import app.quarebex.views.WaitDialog;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginFragment extends Fragment {
    private ImageView seePassword;
    private EditText password;
    private EditText email;

    private CallbackManager manager;
    private WaitDialog waitDialog;

    LoginViewModel loginViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        email = view.findViewById(R.id.emailLogin);
        password = view.findViewById(R.id.passwordLogin);
        Button loginButton = view.findViewById(R.id.loginButton);
        Button facebookLoginButton = view.findViewById(R.id.facebookLoginButton);
        TextView signUp = view.findViewById(R.id.registerText);
        ImageView bg = view.findViewById(R.id.backgroundReg);
        TextView forgotPassword = view.findViewById(R.id.forgotPasswordImage);

        seePassword = view.findViewById(R.id.seePasswordLogin);
        seePassword.setOnClickListener(v -> {
            // A null transformation means the text is shown in clear, so the toggle flips between
            // null and a fresh PasswordTransformationMethod.
            if (password.getTransformationMethod() != null) {
                password.setTransformationMethod(null);
            } else {
                password.setTransformationMethod(new PasswordTransformationMethod());
            }
        });
        // Receives the Facebook login results that onActivityResult forwards; the same instance is
        // unregistered before going to registration.
        manager = CallbackManager.Factory.create();

        facebookLoginButton.setOnClickListener(v -> {
            LoginManager l = LoginManager.getInstance();
            l.registerCallback(manager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The Facebook access token is exchanged for a Firebase credential, so the
                    // user ends up signed in to Firebase, not just Facebook.
                    AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                    loginViewModel.login(credential);
                }

                @Override
                public void onCancel() {
                    Toast.makeText(requireContext(), R.string.fb_register_canceled, Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onError(FacebookException error) {
                    DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.fb_register_error).show();
                }
            });
            // Requests the email and public profile permissions and starts the Facebook flow with
            // this fragment as host, so its result lands in this fragment's onActivityResult.
            l.logIn(LoginFragment.this, Arrays.asList("email", "public_profile"));
        });

        Glide.with(this).load(R.drawable.login_background).into(bg);
        // Clips the background to a round rect shifted up and right, so only its lower-left corner is rounded
        bg.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Worked example for a 400x800 view: h = 200, and the rect spans x 0..600 and y
                // -200..800 with radius 200. Only the corner at (0, 800) falls inside the view.
                int h = view.getHeight() / 4;
                outline.setRoundRect(0, -h, view.getWidth() + h, view.getHeight(), h);
            }
        });
        bg.setClipToOutline(true);

        SpannableString spanString = new SpannableString(getString(R.string.register));
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        signUp.setText(spanString);


        loginButton.setOnClickListener(v -> {
            // Hides the keyboard first, so any dialog or the wait spinner is not covered by it.
            InputMethodManager im = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
            if (password.getText().toString().isEmpty() || email.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.some_fields_empty).show();
            } else if (!isEmailValid(email.getText().toString())) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.email_invalid_format).show();
            } else {
                // The wait dialog is only created on the email path; Facebook logins have none,
                // hence the null checks in the observer.
                waitDialog = new WaitDialog(requireContext(), R.string.please_wait);
                waitDialog.show();
                loginViewModel.login(email.getText().toString(), password.getText().toString());
            }
        });
        signUp.setOnClickListener(v -> {
            LoginManager.getInstance().unregisterCallback(manager);
            Navigation.findNavController(view).navigate(R.id.action_loginFragment_to_registerFragment);
        });

        forgotPassword.setOnClickListener(v -> {
            Navigation.findNavController(view).navigate(R.id.action_loginFragment_to_forgotPassword);
        });
        // Both login paths report here; any non-null status other than COMPLETED is treated as a
        // failure.
        loginViewModel.getLoginStatus().observe(getViewLifecycleOwner(), loginStatus -> {
            if (loginStatus != null) {
                if (loginStatus == RegisterStatus.COMPLETED) {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    Navigation.findNavController(view).navigate(R.id.action_loginFragment_to_logoFragment);
                } else {
                    if (waitDialog != null) {
                        waitDialog.dismiss();
                    }
                    // The same Facebook error text is shown for email-login failures too.
                    DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.fb_register_error).show();

                }
                // Resets the status so a reattached observer does not navigate or show the error
                // again.
                loginViewModel.getLoginStatus().setValue(null);
            }

        });
    }

    private boolean isEmailValid(String email) {
        Pattern p = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Forwarding is required; without it the FacebookCallback registered on the button never
        // receives the login result.
        manager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

    }
}
