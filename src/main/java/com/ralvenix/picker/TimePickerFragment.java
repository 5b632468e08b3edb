package com.ralvenix.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.ralvenix.utils.BackendForNativeCode;

/**
 * Shows a time picker kept between start and end and reports the picked time to native code.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static final String CUR_TIME = "cur-time";
    public static final String START_MINUTES = "start-minutes";
    public static final String END_MINUTES = "end-minutes";
    public static final String HEADER = "header";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int curTime = getArguments().getInt(CUR_TIME);
        int start = getArguments().getInt(START_MINUTES);
        int end = getArguments().getInt(END_MINUTES);
        String header = getArguments().getString(HEADER);
        // 12- or 24-hour display follows the device setting; the time is kept between start and
        // end.
        TimePickerDialog dialog = new GRTimePickerDialog(getActivity(), this, curTime, start, end);
        dialog.setTitle(header);
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, final int hour, final int minute) {
        // The native callback is handed to BackendForNativeCode rather than called directly from
        // the dialog callback.
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                // Sent as minutes since midnight. For example, 7:30 gives 7 * 60 + 30 = 450.
                didPickTime(hour * 60 + minute);
            }
        });
    }

    private static native void didPickTime(int minutes);
}
