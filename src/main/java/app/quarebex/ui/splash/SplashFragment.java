/*
 * Runs the splash screen and decides where a launch goes: straight to MainActivity with a cached
 * profile, through a Firestore download of the account data, or to the login or walkthrough
 * screens. startLogin is the entry point and also the retry action of the error dialog. The
 * activity-scoped SplashViewModel reports asynchronous results through three LiveData values, and
 * each observer here resets its value to null once handled. continueToMain keeps the LoggedUser
 * singleton, the saved preferences and the saved profile image in step, then replaces this
 * activity with MainActivity.
 */
package app.quarebex.ui.splash;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.ImageSaver;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.ui.MainActivity;

import java.io.ByteArrayOutputStream;

public class SplashFragment extends Fragment {

    private SplashViewModel splashViewModel;

    private TextView progressText;
    private LinearLayout progressParent;

    private PreferencesEditor editor;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Scoped to the activity rather than the fragment, so values posted while the view is
        // being recreated are still waiting when the new observers attach.
        splashViewModel = new ViewModelProvider(requireActivity()).get(SplashViewModel.class);

        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressText = view.findViewById(R.id.logoFragmentText);
        progressParent = view.findViewById(R.id.logoFragmentProgressParent);

        editor = new PreferencesEditor(requireContext());

        // Statuses come from checkForDataAndContinue and downloadImage; COMPLETED passes init true
        // because the account data was just downloaded, and statuses not listed are ignored.
        splashViewModel.getLoadingStatus().observe(getViewLifecycleOwner(), status -> {
            if (status != null) {
                switch (status) {
                    case DOWNLOADING_INFO:
                        progressText.setText(R.string.downloading_data);
                        break;
                    case FAILED:
                        showErrorDialog(R.string.unable_to_log_in);
                        break;
                    case FAILED_DATA:
                        showErrorDialog(R.string.unable_to_download_data);
                        break;
                    case COMPLETED:
                        continueToMain(true);
                        break;
                }
                // Without this reset, LiveData would hand the last status to a new observer after
                // the view is recreated and repeat the dialog or navigation; the null this posts
                // reaches the observer again and is skipped by the null check.
                splashViewModel.getLoadingStatus().setValue(null);
            }
        });

        // Set only when the user's Firestore document does not exist, so the account still needs
        // its profile filled in.
        splashViewModel.getAddInformation().observe(getViewLifecycleOwner(), value -> {
            if (value != null) {
                Navigation.findNavController(view).navigate(R.id.action_logoFragment_to_accountInformationFragment);
                splashViewModel.getAddInformation().setValue(null);
            }
        });

        // Posted by reload(): true once the account reload succeeded, so isVerified reads fresh
        // state, false when the reload failed.
        splashViewModel.getVerification().observe(getViewLifecycleOwner(), value -> {
            if (value != null) {
                if (value) {
                    if (splashViewModel.isVerified()) {

                        // This check uses equals(""), while startLogin trims first, so a
                        // whitespace-only saved name counts as present here but not there.
                        if (!editor.getProfileName().equals("")) {
                            continueToMain(false);
                        } else {
                            int maxDownloadSize = getResources().getInteger(R.integer.firebase_max_download_size);
                            int imageSize = getResources().getInteger(R.integer.firebase_image_size);

                            splashViewModel.checkForDataAndContinue(imageSize, maxDownloadSize);
                        }

                    } else {
                        // Both buttons end on the login screen; resend first asks Firebase to send
                        // the verification email again.
                        new AlertDialog.Builder(requireContext())
                                .setTitle(R.string.dialog_head_info)
                                .setMessage(R.string.email_not_verified)
                                .setNeutralButton(R.string.close, (d, i) -> {
                                    d.dismiss();
                                    Navigation.findNavController(requireView()).navigate(R.id.action_logoFragment_to_loginFragment);
                                })
                                .setPositiveButton(R.string.resend, (d, i) -> {
                                    d.dismiss();
                                    splashViewModel.sendVerificationEmail();
                                    Navigation.findNavController(requireView()).navigate(R.id.action_logoFragment_to_loginFragment);
                                })
                                .create()
                                .show();
                    }
                } else {
                    showErrorDialog(R.string.failed_to_download_data);
                }
                splashViewModel.getVerification().setValue(null);
            }
        });

        startLogin();
    }

    /**
     * The progress text always becomes unable_to_log_in whatever resId says; retry reruns the
     * whole startLogin decision, including the login check.
     */
    private void showErrorDialog(int resId) {
        progressText.setText(R.string.unable_to_log_in);
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.error)
            .setMessage(resId)
            .setNegativeButton(R.string.close, (d, i) -> {
                d.dismiss();
                Navigation.findNavController(requireView()).navigate(R.id.action_logoFragment_to_loginFragment);
            })
            .setPositiveButton(R.string.retry, (d, i) -> startLogin())
            .create()
            .show();
    }

    /**
     * Quality 100 JPEG re-encoding of the saved bitmap, so the in-memory bytes match the format
     * the download path stores.
     */
    private byte[] getImageBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }

    /***
     * Initiates the login process.
     *
     * Checks to see if we are already logged in.
     * If this is the case we continue with the saved profile or load the account data.
     * If we are not logged in we navigate to the login screen, or to the Walkthrough
     * when it has not been completed yet.
     *
     */
    private void startLogin() {

        // Made visible on every call, so a retry from the error dialog shows progress again.
        progressParent.setVisibility(View.VISIBLE);

        if (splashViewModel.isLoggedIn()) {

            // Facebook accounts skip the email-verification step and go straight to the Firestore
            // lookup; other accounts reload first, and the result arrives through the verification
            // observer.
            if (splashViewModel.isFbUser()) {

                if (!editor.getProfileName().trim().isEmpty()) {
                    continueToMain(false);
                    return;
                }

                // size becomes part of the Storage file name, for example 200 gives
                // "_200x200.jpeg"; maxDownload is the byte cap passed to getBytes.
                int size = getResources().getInteger(R.integer.firebase_image_size);
                int maxDownload = getResources().getInteger(R.integer.firebase_max_download_size);

                splashViewModel.checkForDataAndContinue(size, maxDownload);
            } else {

                if (!editor.getProfileName().trim().isEmpty()) {
                    continueToMain(false);
                    return;
                }

                splashViewModel.reload();
            }
        } else {
            // Not logged in: the walkthrough is shown only until its done flag is saved.
            if (editor.isWalkthroughDone()) {
                Navigation.findNavController(requireView()).navigate(R.id.action_logoFragment_to_loginFragment);
            } else {
                Navigation.findNavController(requireView()).navigate(R.id.action_logoFragment_to_walktroughFragment);
            }
        }
    }


    /**
     * init reaches MainActivity as the "ShouldInit" extra; it is true only after a fresh download
     * (COMPLETED) and false when the saved profile is reused.
     */
    private void continueToMain(boolean init) {

        progressText.setText(R.string.completed);

        LoggedUser tempUser = LoggedUser.getInstance();

        // A name in LoggedUser means downloadImage just filled it, so it is written to
        // preferences; otherwise the singleton is rebuilt from preferences and the current auth
        // uid.
        if (tempUser.getName() != null) {
            editor.setProfileInfo(tempUser.getName(), tempUser.getRating());
        } else {
            tempUser.setName(editor.getProfileName());
            tempUser.setRating(editor.getProfileRating());
            tempUser.setUid(splashViewModel.getCurrentUid());
        }

        // Whichever side holds the image is copied to the other: saved bitmap into memory as
        // bytes, or memory bytes decoded and saved to disk.
        if (tempUser.getProfileImageBytes() == null) {
            ImageSaver saver = new ImageSaver(requireContext());
            if (saver.loadSavedImage() != null) {
                tempUser.setProfileImageBytes(getImageBytes(saver.loadSavedImage()));
            }
        } else {
            ImageSaver saver = new ImageSaver(requireContext());
            saver.saveImageBitmap(BitmapFactory.decodeByteArray(tempUser.getProfileImageBytes(), 0, tempUser.getProfileImageBytes().length));
        }

        // Starts the main activity and finishes the splash activity.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP with NEW_TASK plus finish() removes the splash activity, so Back from
        // MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ShouldInit", init);
        startActivity(intent);
        requireActivity().finish();
    }
}
