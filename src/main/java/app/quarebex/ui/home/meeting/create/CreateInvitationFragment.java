/*
 * First step of building an invitation: the user picks a reason from a spinner, preselected from
 * the "Offer" argument, then a date and a time through picker dialogs, and the stored gender and
 * age preferences are shown beside them. The dialog callbacks write the chosen parts into int
 * fields and show them as text in two fields. The continue button checks that both fields are
 * filled and that the combined moment is in the future, then navigates on with the reason, time
 * and date. The picked values survive a rotation by being saved as one int array and read back in
 * onViewCreated.
 */
package app.quarebex.ui.home.meeting.create;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.PreferencesEditor;
import app.quarebex.obj.enums.InvitationReason;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateInvitationFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Created in onCreateView, which runs before onViewCreated reads the gender and age
     * preferences from it.
     */
    private PreferencesEditor editor;
    private InvitationReason selected;
    private EditText timePick, datePick;
    /**
     * Month is zero-based, as DatePicker reports it, and hour runs 0 to 23; all five stay 0 until
     * a picker callback or a restore sets them.
     */
    private int pickedHour, pickedMinute, pickedDay, pickedMonth, pickedYear;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editor = new PreferencesEditor(requireContext());
        return inflater.inflate(R.layout.fragment_create_invitation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView genderPreference = view.findViewById(R.id.genderPreference);
        TextView agePreference = view.findViewById(R.id.agePreference);
        TextView header = view.findViewById(R.id.header);
        TextView backButton = view.findViewById(R.id.backButton);
        header.setText(getString(R.string.create_invitations_step, 1));
        Button continueButton = view.findViewById(R.id.continueButton);
        Spinner spinner = view.findViewById(R.id.reasonSpinner);

        //Time and date picker objects
        datePick = view.findViewById(R.id.findDate);
        timePick = view.findViewById(R.id.findTime);
        // The fields restore their own text after a turn; the picked values behind it come back
        // from onSaveInstanceState.
        if (savedInstanceState != null) {
            // The indices must match the order written in onSaveInstanceState: hour, minute, day,
            // month, year.
            int[] picked = savedInstanceState.getIntArray("Picked");
            pickedHour = picked[0];
            pickedMinute = picked[1];
            pickedDay = picked[2];
            pickedMonth = picked[3];
            pickedYear = picked[4];
        }

        backButton.setOnClickListener(v -> requireActivity().onBackPressed());
        String[] names = new String[InvitationReason.values().length];
        int defaultIndex = 0;
        // The "Offer" argument must hold the exact name of an enum constant, or valueOf throws.
        selected = InvitationReason.valueOf(getArguments().getString("Offer"));
        for (int i = 0; i < InvitationReason.values().length; i++) {
            // Labels are built in values() order, so spinner position i always maps back to
            // values()[i]; defaultIndex ends at the passed reason's slot.
            names[i] = getString(InvitationReason.values()[i].getStringResourceId()).toUpperCase();
            if (InvitationReason.values()[i].equals(selected))
                defaultIndex = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_selected_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(defaultIndex, true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes values() directly because the adapter array was filled in that
                // same order.
                selected = InvitationReason.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        timePick.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // Opens in 24-hour mode at the current time; the result arrives in onTimeSet through
            // this fragment.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timePickerDialog.show();
        });
        datePick.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // The minimum is one second before now, so today stays selectable while earlier days
            // are blocked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            datePickerDialog.show();
        });
        continueButton.setOnClickListener(v -> {
            // Checks run in order (time set, date set, moment in the future), and only the first
            // failing one shows a dialog.
            if (timePick.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.time_not_set_title, R.string.time_not_set_message).show();
            } else if (datePick.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.date_not_set_title, R.string.date_not_set_text).show();
            } else if (!checkTime()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.time_invalid_title, R.string.time_invalid_message).show();
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("Clear", true);
                bundle.putString("Offer", selected.toString());
                // Time and date travel on as their display text, not as the picked ints.
                bundle.putString("Time", timePick.getText().toString());
                bundle.putString("Date", datePick.getText().toString());
                Navigation.findNavController(view).navigate(R.id.action_createInvitationFragment_to_list, bundle);
            }
        });
        // No default branch: any other preference value leaves the label text unchanged.
        switch (editor.getGenderPreference()) {
            case BOTH:
                genderPreference.setText(R.string.man_woman);
                break;
            case FEMALE:
                genderPreference.setText(R.string.woman);
                break;
            case MALE:
                genderPreference.setText(R.string.man);
                break;
        }
        agePreference.setText(getResources().getString(R.string.age_from_to_format, editor.getAgeFromPreference(), editor.getAgeToPreference()));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("Picked", new int[]{pickedHour, pickedMinute, pickedDay, pickedMonth, pickedYear});
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The month is shifted to one-based for display and nothing is zero-padded, so day 5 of
        // month index 2 reads "5.3." plus the year.
        datePick.setText(dayOfMonth + "." + (month + 1) + "." + year);
        pickedDay = dayOfMonth;
        pickedMonth = month;
        pickedYear = year;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the minute is padded: hour 9 and minute 5 give "9:05", hour 14 and minute 30 give
        // "14:30".
        timePick.setText(hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
        pickedHour = hourOfDay;
        pickedMinute = minute;
    }

    /**
     * Rebuilds the picked moment as a "yyyy MM dd HH mm" string, parses it in the default locale
     * and reports whether it is later than now.
     */
    private boolean checkTime() {
        Date current = new Date();
        current.setTime(System.currentTimeMillis());
        Date chosen = new Date();
        String dateString;
        DateFormat df = new SimpleDateFormat("yyyy MM dd HH mm", Locale.getDefault());
        // When the date field reads "Today", the picked date parts are refreshed from the current
        // calendar before the string is built.
        if (datePick.getText().toString().equals("Today")) {
            Calendar calendar = Calendar.getInstance();
            pickedYear = calendar.get(Calendar.YEAR);
            pickedMonth = calendar.get(Calendar.MONTH);
            pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // Each part below 10 gets a leading zero to match the pattern, so month index 2, day 7,
        // hour 9, minute 5 become "03 07 09 05" after the year.
        dateString = pickedYear + " " + (pickedMonth + 1 < 10 ? "0" + (pickedMonth + 1) : (pickedMonth + 1)) + " " + (pickedDay < 10 ? "0" + pickedDay : pickedDay) + " " + (pickedHour < 10 ? "0" + pickedHour : pickedHour) + " " + (pickedMinute < 10 ? "0" + pickedMinute : pickedMinute);
        try {
            chosen = df.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return chosen.after(current);
    }
}
