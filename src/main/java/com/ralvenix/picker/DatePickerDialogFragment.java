/*
 * Date picker dialog fragment whose start date and upper limit are stored in its arguments as
 * seconds since the epoch. onCreateDialog builds a DatePickerDialog from those arguments, using
 * today when the start is not positive, and limits picking to between 110 years ago and the stored
 * limit. setValue and setTillValue update a live dialog and also write the arguments, so a dialog
 * built later from the arguments shows the latest values. Cancelling is reported to native code.
 */
package com.ralvenix.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {
    private static final String START = "start_date";
    private static final String TILL = "till_date";

    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerDialogFragment newInstance(double start, double tillValue) {
        final Bundle args = new Bundle();
        args.putDouble(START, start);
        args.putDouble(TILL, tillValue);
        final DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setCancelable(true);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        double start = getArguments().getDouble(START);

        final Calendar c = Calendar.getInstance();
        // A start of zero or less means "no date" and leaves the calendar on today.
        if (start > 0) {
            c.setTimeInMillis((long) (start * 1000));
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The listener is passed in here, so setListener has to be called before the dialog is
        // created.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        final long tillDate = System.currentTimeMillis() - years2ms(5);
        // Without a TILL argument, the latest date allowed is five years before now.
        long maxDate = getArguments().containsKey(TILL) ? (long) (getArguments().getDouble(TILL) * 1000) : tillDate;

        dialog.getDatePicker().setMaxDate(maxDate);
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - years2ms(110));
        dialog.setTitle("");
        return dialog;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        AndroidPickers.onCancel();
    }

    public void setValue(double time) {
        if (getDialog() != null) {
            final Calendar c = Calendar.getInstance();
            // The cast applies before the multiply, so fractional seconds are dropped: 1000.7
            // becomes 1000 and then 1,000,000 ms.
            c.setTimeInMillis((long) time * 1000);
            final DatePickerDialog dialog = (DatePickerDialog) getDialog();
            dialog.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialog.setTitle("");
        }
        // Arguments are written even when no dialog exists, so the next onCreateDialog starts on
        // this date.
        getArguments().putDouble(START, time);
    }

    public void setTillValue(double tillValue) {
        if (getDialog() != null) {
            final DatePickerDialog dialog = (DatePickerDialog) getDialog();
            dialog.getDatePicker().setMaxDate((long) tillValue * 1000);
            dialog.setTitle("");
        }
        getArguments().putDouble(TILL, tillValue);
    }

    /**
     * Uses 365.25-day years, so one year is 31,557,600,000 ms and five years 157,788,000,000 ms;
     * the double product avoids int overflow before the cast.
     */
    private long years2ms(int years) {
        return (long) (years * 365.25 * 24 * 60 * 60 * 1000);
    }
}
