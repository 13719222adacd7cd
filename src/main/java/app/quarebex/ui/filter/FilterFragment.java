/*
 * Lets the user pick a gender preference and an age range and stores them through
 * PreferencesEditor. onViewCreated copies the stored values into three toggles and two text fields
 * and then attaches listeners. The toggle listeners record the latest pick in
 * genderSessionPreference, and save() checks the ages and writes whatever passed. onCreateView and
 * onDestroy switch the host MainActivity's filter icon on and off, so the host must be a
 * MainActivity.
 */
package app.quarebex.ui.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.Gender;
import app.quarebex.ui.MainActivity;

public class FilterFragment extends Fragment {
    private PreferencesEditor editor;
    /**
     * Stays null until the user checks a toggle, so save() rewrites the gender only when it was
     * changed in this session.
     */
    private Gender genderSessionPreference;
    private EditText ageTo, ageFrom;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToggleButton maleButton = view.findViewById(R.id.malePreference);
        ToggleButton femaleButton = view.findViewById(R.id.femalePreference);
        ToggleButton bothPreference = view.findViewById(R.id.bothPreference);
        Button save = view.findViewById(R.id.saveButton);
        ImageView back = view.findViewById(R.id.backButton);
        ageFrom = view.findViewById(R.id.ageFrom);
        ageTo = view.findViewById(R.id.ageTo);
        editor = new PreferencesEditor(requireContext());
        back.setOnClickListener(v -> requireActivity().onBackPressed());
        // Runs before any listener is attached, so restoring the stored choice does not set
        // genderSessionPreference. NOT_SET leaves all three toggles unchecked.
        switch (editor.getGenderPreference()) {
            case MALE:
                maleButton.setChecked(true);
                break;
            case FEMALE:
                femaleButton.setChecked(true);
                break;
            case BOTH:
                bothPreference.setChecked(true);
                break;
            case NOT_SET:
                break;
        }
        ageFrom.setText(editor.getAgeFromPreference());
        ageTo.setText(editor.getAgeToPreference());
        // Toggles act as a radio group: one of them always stays checked
        maleButton.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                genderSessionPreference = Gender.MALE;
                femaleButton.setChecked(false);
                bothPreference.setChecked(false);
            } else if (!femaleButton.isChecked() && !bothPreference.isChecked()) {
                maleButton.setChecked(true);
            }
        });
        femaleButton.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                genderSessionPreference = Gender.FEMALE;
                maleButton.setChecked(false);
                bothPreference.setChecked(false);
            } else if (!maleButton.isChecked() && !bothPreference.isChecked()) {
                femaleButton.setChecked(true);
            }
        });
        bothPreference.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                genderSessionPreference = Gender.BOTH;
                femaleButton.setChecked(false);
                maleButton.setChecked(false);
            } else if (!femaleButton.isChecked() && !maleButton.isChecked()) {
                bothPreference.setChecked(true);
            }
        });
        save.setOnClickListener(v -> save());
    }

    private void save() {
        boolean save = false;
        // Ages are saved only when both fields are filled, and they are stored as the raw field
        // strings. For example, from 30 to 25 shows the range dialog and sets the from field to
        // 25, leaving the stored ages unchanged.
        if (!ageFrom.getText().toString().isEmpty() && !ageTo.getText().toString().isEmpty()) {
            int rangeTo = Integer.parseInt(ageTo.getText().toString());
            int rangeFrom = Integer.parseInt(ageFrom.getText().toString());
            if (rangeFrom > rangeTo) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.age_preference_violation).show();
                ageFrom.setText(ageTo.getText().toString());
            } else if (rangeFrom < 18) {
                DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.filter_minimum_age_violation).show();
            } else {
                editor.setAgePreference(ageFrom.getText().toString(), ageTo.getText().toString());
                save = true;
            }
        }
        // Gender is saved apart from the age checks, so a failed age check can still end with the
        // saved toast when a toggle was changed.
        if (genderSessionPreference != null) {
            editor.setGenderPreference(genderSessionPreference);
            save = true;
        }
        if (save)
            Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        ((MainActivity) requireActivity()).setFilterIcon(false);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).setFilterIcon(true);
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }
}
