/*
 * Time picker dialog that keeps the chosen time inside a minimum and maximum, all given as minutes
 * since midnight. Each time change records the new time and schedules a check 100 ms later on the
 * main looper, which moves the picker back to the nearer bound if the time is outside it. The 12-
 * or 24-hour display follows the device setting.
 */
package com.ralvenix.picker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TimePicker;

class GRTimePickerDialog extends TimePickerDialog {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Minutes since midnight of the latest change; 0 until the user changes the time.
     */
    private int mSelectedTime;
    private final int mMinTime;
    private final int mMaxTime;

    public GRTimePickerDialog(Context context, OnTimeSetListener listener, int curTime, int minTime, int maxTime) {
        super(context, listener, getHour(curTime), getMinute(curTime), DateFormat.is24HourFormat(context));
        mMinTime = minTime;
        mMaxTime = maxTime;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        mSelectedTime = hourOfDay * 60 + minute;
        // Every change posts another check, and each check reads the latest mSelectedTime. When a
        // check calls updateTime, that fires this method again and posts one more check, which
        // finds the time in range.
        handler.postDelayed(this.forceTimeInterval, 100);
    }

    // Clamps the selected time back into [mMinTime, mMaxTime]
    private Runnable forceTimeInterval = new Runnable() {
        @Override
        public void run() {
            if (mSelectedTime > mMaxTime)
                updateTime(getHour(mMaxTime), getMinute(mMaxTime));
            else if (mSelectedTime < mMinTime)
                updateTime(getHour(mMinTime), getMinute(mMinTime));
        }
    };

    /**
     * Splits minutes since midnight: 615 gives hour 10, and getMinute(615) gives 15.
     */
    static int getHour(int mins) {
        return (mins / 60);
    }

    static int getMinute(int mins) {
        return mins - (60 * getHour(mins));
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
