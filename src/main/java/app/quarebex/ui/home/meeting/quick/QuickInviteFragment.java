/*
 * Lets the user pick a reason, date and time for a quick invitation to the person whose id arrives
 * in the "Uid" argument, then sends it through the activity-scoped QuickInvitationViewModel. The
 * time and date pickers write formatted text into two fields and also keep the raw values, which
 * checkTime uses to reject moments that are not in the future. Sending shows a wait dialog; the
 * invitation-status observer dismisses it and either moves to the success screen or shows an error
 * dialog.
 */
package app.quarebex.ui.home.meeting.quick;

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
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import app.quarebex.R;
import app.quarebex.obj.DialogFactory;
import app.quarebex.obj.enums.InvitationReason;
import app.quarebex.ui.MainActivity;
import app.quarebex.views.WaitDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class QuickInviteFragment extends Fragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private EditText timePick, datePick;
    /**
     * Raw picker values behind the field texts; pickedMonth is zero-based, as the DatePicker
     * reports it.
     */
    private int pickedHour, pickedMinute, pickedDay, pickedMonth, pickedYear;
    private QuickInvitationViewModel viewModel;
    /**
     * Set by the spinner listener; the spinner also reports its initial selection, so this
     * normally holds the first reason before any user choice.
     */
    private InvitationReason selected;
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(QuickInvitationViewModel.class);

        return inflater.inflate(R.layout.fragment_quck_invite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) requireActivity()).setTopBarVisibility(false);

        TextView back = view.findViewById(R.id.backButton);
        Button send = view.findViewById(R.id.sendButton);
        Spinner spinner = view.findViewById(R.id.reasonSpinner);
        datePick = view.findViewById(R.id.findDate);
        timePick = view.findViewById(R.id.findTime);

        back.setOnClickListener(v -> requireActivity().onBackPressed());
        send.setOnClickListener(v -> {
            // Checks run in order: time filled, date filled, then the combined moment later than
            // now; only the first failing check shows its dialog.
            if (timePick.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.time_not_set_title, R.string.time_not_set_message).show();
            } else if (datePick.getText().toString().isEmpty()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.date_not_set_title, R.string.date_not_set_text).show();
            } else if (!checkTime()) {
                DialogFactory.getDialogByResource(requireContext(), R.string.time_invalid_title, R.string.time_invalid_message).show();
            } else {
                // Kept in a field so the status observer can dismiss it when the reply comes back.
                waitDialog = new WaitDialog(requireContext(), R.string.sending_invitation);
                waitDialog.show();
                String uid = getArguments().getString("Uid");
                // Time and date are sent as the displayed text, for example 9:05 and
                // day.month.year, not as the raw picker values.
                viewModel.sendInvitation(
                        uid,
                        timePick.getText().toString(),
                        datePick.getText().toString(),
                        getString(selected.getBodyResource()),
                        selected
                );
            }
        });

        // Labels are built in enum order so that spinner position i maps straight back to
        // InvitationReason.values()[i].
        String[] reasons = new String[InvitationReason.values().length];
        for (int i = 0; i < InvitationReason.values().length; i++)
            reasons[i] = getString(InvitationReason.values()[i].getStringResourceId()).toUpperCase();

        ArrayAdapter<String> reasonsAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_selected_item, reasons);
        reasonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(reasonsAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected = InvitationReason.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        timePick.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            // Opens at the current time in 24-hour mode; the chosen value comes back through
            // onTimeSet.
            TimePickerDialog dlg = new TimePickerDialog(
                    getContext(),
                    this,
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    true
            );

            dlg.show();
        });

        datePick.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            DatePickerDialog dlg = new DatePickerDialog(
                    requireContext(),
                    this,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            );
            // The minimum is one second before now, which keeps today selectable while earlier
            // days are not.
            dlg.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            dlg.show();
        });

        // The result is reset once handled, because the activity-scoped ViewModel would otherwise
        // deliver it again to the next quick invite.
        viewModel.getInvitationStatus().observe(getViewLifecycleOwner(), b -> {
            if (b != null) {
                if (waitDialog != null)
                    waitDialog.dismiss();
                viewModel.getInvitationStatus().setValue(null);

                if (b)
                    Navigation.findNavController(view).navigate(R.id.action_quckInviteFragment_to_invitationSuccessFragment);
                else
                    DialogFactory.getDialogByResource(requireContext(), R.string.error, R.string.invitation_request_error).show();
            }
        });
    }

    @Override
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        // Only the minute is padded: hour 9 and minute 5 give 9:05, hour 14 and minute 30 give
        // 14:30.
        timePick.setText(hour + ":" + (minute < 10 ? ("0" + minute) : (minute)));
        pickedHour = hour;
        pickedMinute = minute;
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        // DatePicker months start at 0, so month index 0 is shown as 1.
        datePick.setText(day + "." + (month + 1) + "." + year);
        pickedDay = day;
        pickedMonth = month;
        pickedYear = year;
    }

    /**
     * Compares the picked date and time, at minute precision, with the current moment.
     */
    private boolean checkTime() {
        Date curDate = new Date();
        curDate.setTime(System.currentTimeMillis());
        Date chosenDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH mm", Locale.getDefault());

        // Each field is zero-padded to fit the pattern, so month index 2, day 7 and 8:05 become
        // "03 07 08 05" after the year.
        String chosenTime = pickedYear + " " + (pickedMonth + 1 < 10 ? ("0" + (pickedMonth + 1)) : (pickedMonth + 1)) +
                " " + (pickedDay < 10 ? ("0" + pickedDay) : (pickedDay)) + " " +
                (pickedHour < 10 ? ("0" + pickedHour) : (pickedHour)) + " " +
                (pickedMinute < 10 ? ("0" + pickedMinute) : (pickedMinute));
        try {
            chosenDate = sdf.parse(chosenTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // after is strict and seconds are dropped, so a time within the current minute already
        // counts as not in the future.
        return chosenDate.after(curDate);
    }
}
