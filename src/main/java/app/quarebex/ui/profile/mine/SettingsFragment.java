/*
 * Builds the user's settings screen from R.xml.settings and wires each preference to an action.
 * External pages and email open through intents, while profile edits, logout and password reset
 * are handed to the parent ProfileFragment. The phone-visibility switch is first synced to the
 * cached LoggedUser value, and the ignoreSwitch flag lets code change the switch without its
 * listener sending a visibility request. The notification choice is stored locally through
 * PreferencesEditor. The logout and password preferences are disabled once confirmed, so a second
 * tap cannot send the request again.
 */
package app.quarebex.ui.profile.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.quarebex.R;
import app.quarebex.obj.LoggedUser;
import app.quarebex.obj.PreferencesEditor;

import com.facebook.Profile;

public class SettingsFragment extends PreferenceFragmentCompat {

    // Set when the switch is toggled from code, so the change listener skips the next change
    private boolean ignoreSwitch = false;
    /**
     * Kept as a field because resetSwitch changes it after the view has been set up.
     */
    private SwitchPreferenceCompat phoneVisibilityChange;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


        // Every key looked up in onViewCreated must exist in this resource, since the
        // findPreference results are used without null checks.
        addPreferencesFromResource(R.xml.settings);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires this fragment to be nested inside a ProfileFragment; any other parent
        // throws ClassCastException.
        ProfileFragment profileFragment = ((ProfileFragment)getParentFragment());
        PreferencesEditor preferencesEditor = new PreferencesEditor(requireContext());

        Preference emailPreference = findPreference(getString(R.string.preferences_email));
        Preference privacyPolicyPref = findPreference(getString(R.string.preferences_privacy_policy));
        Preference termsAndConditions = findPreference(getString(R.string.preferences_terms_and_conditions));
        Preference infoPreference = findPreference(getString(R.string.preferences_info));
        Preference logoutPreference = findPreference(getString(R.string.preferences_logout));
        Preference password = findPreference(getString(R.string.preferences_password));
        Preference name = findPreference(getString(R.string.preferences_name));
        Preference pic = findPreference(getString(R.string.preferences_pic));
        Preference bio = findPreference(getString(R.string.preferences_bio));
        Preference about = findPreference(getString(R.string.preferences_about));
        phoneVisibilityChange = findPreference(getString(R.string.preferences_phone_visibility));
        SwitchPreferenceCompat switchPreference = findPreference(getString(R.string.preferences_notifications_on_and_off));

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        emailPreference.setOnPreferenceClickListener(preference -> {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@app.example"));
            startActivity(Intent.createChooser(sendIntent, "Send email"));
            return true;
        });

        termsAndConditions.setOnPreferenceClickListener(preference -> {
            openBrowser("https://app.example/config/terms_and_conditions.html");
            return true;
        });

        privacyPolicyPref.setOnPreferenceClickListener(preference -> {
            openBrowser("https://app.example/config/privacy_policy.html");
            return true;
        });

        infoPreference.setOnPreferenceClickListener(preference -> {
            openBrowser("http://www.app.example");
            return true;
        });

        logoutPreference.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(requireContext());
            dialogBuilder.setTitle(R.string.sure);
            dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) ->  {
                // Disabled before logout starts, so a second confirmation cannot send another
                // logout request.
                logoutPreference.setEnabled(false);
                profileFragment.logout();
            });
            dialogBuilder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            return true;
        });

        bio.setOnPreferenceClickListener(preference -> {
            profileFragment.changeBio();
            return true;
        });

        switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // The change listener runs before the switch stores newValue, so !isChecked() equals
            // the new state; returning true lets the switch flip.
            preferencesEditor.setNotificationPreference(!switchPreference.isChecked());
            return true;
        });

        phoneVisibilityChange.setOnPreferenceChangeListener((preference, newValue) -> {
            // A raised flag is used up here without any request and is lowered after skipping
            // exactly one change.
            if(ignoreSwitch)
                ignoreSwitch = false;
            else
                profileFragment.changePhoneVisibility(!phoneVisibilityChange.isChecked());
            return true;
        });

        // Brings the stored switch state in line with the cached value; for example, if the switch
        // is unchecked but LoggedUser says the phone is visible, the switch is set to checked.
        if(LoggedUser.getInstance().isPhoneVisible() != phoneVisibilityChange.isChecked()) {
            ignoreSwitch = true;
            phoneVisibilityChange.setChecked(LoggedUser.getInstance().isPhoneVisible());
            // setChecked from code does not call the change listener, so the flag is lowered here.
            ignoreSwitch = false;
        }

        name.setOnPreferenceClickListener(preference -> {
            profileFragment.changeName();
            // Returning false leaves the click unconsumed, so any default handling the preference
            // defines still runs.
            return false;
        });

        pic.setOnPreferenceClickListener(preference -> {
            profileFragment.changePicture();
            return true;
        });

        // A Facebook SDK profile means a Facebook sign-in, so the reset option is disabled from
        // the start.
        if(Profile.getCurrentProfile() != null)
            password.setEnabled(false);

        password.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(requireContext());
            dialogBuilder.setTitle(R.string.password_reset_text);
            dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
                // Disabled on confirmation, so only one reset email is requested while this screen
                // is shown.
                password.setEnabled(false);
                profileFragment.passReset();
            });
            dialogBuilder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            return true;
        });

        about.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder dialogBuilder;
            dialogBuilder = new AlertDialog.Builder(requireContext());
            dialogBuilder.setMessage(R.string.about_text);
            dialogBuilder.setNeutralButton(R.string.close, (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            return true;
        });

    }

    /**
     * Needs an installed app that handles ACTION_VIEW for the link; without one, startActivity
     * throws ActivityNotFoundException.
     */
    private void openBrowser(String url){
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    /**
     * Inverts only the displayed state, with ignoreSwitch raised while it changes. No visibility
     * request is sent from here.
     */
    void resetSwitch(){
        ignoreSwitch = true;
        // Negates whatever is shown, so two calls in a row restore the original state.
        phoneVisibilityChange.setChecked(!phoneVisibilityChange.isChecked());
        ignoreSwitch = false;
    }


}
