/*
 * Base AlertDialog for the number-picker dialogs: it fixes the window width at 300 dp, caches two
 * header text views and reports the negative button to native code as a cancel. setView must run
 * before setTitle or setSubtitle, because those write into views that setView finds. setPicker
 * sets a pair of pickers from two values and clamps both to one end when the first value is out of
 * range.
 */
package com.ralvenix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralvenix.running_common.R;
import com.shawnlin.numberpicker.NumberPicker;

abstract class BasePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private TextView titleView;
    private TextView subtitleView;
    private static float WIN_SIZE_DP = 300;

    protected BasePickerDialog(Context context) {
        this(context, 0);
    }

    protected BasePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        // The width is written only after super.show(), once the dialog's window is showing, by
        // copying the current window attributes and changing only the width.
        super.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = dp2px(WIN_SIZE_DP);
        getWindow().setAttributes(lp);
    }

    /**
     * Converts with the display density and truncates: 300 dp at density 2.0 gives 600 px, and at
     * 1.5 gives 450 px.
     */
    protected int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Only value1 is checked against picker1's range. If it is out of range, value2 is ignored and
     * both pickers go to the same end. Example: picker1 range 100–250 and value1 260 gives 250 and
     * picker2's maximum.
     */
    protected static void setPicker(NumberPicker picker1, NumberPicker picker2, int value1, int value2) {
        if (picker1.getMaxValue() < value1) {
            picker1.setValue(picker1.getMaxValue());
            picker2.setValue(picker2.getMaxValue());
        } else if (picker1.getMinValue() > value1) {
            picker1.setValue(picker1.getMinValue());
            picker2.setValue(picker2.getMinValue());
        } else {
            picker1.setValue(value1);
            picker2.setValue(value2);
        }
    }

    protected void setTitle(String title) {
        titleView.setText(title);
    }

    protected void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    @Override
    public void setView(View view) {
        // The layout must contain picker_header_1 and picker_header_2; otherwise these fields are
        // null and setTitle or setSubtitle will throw.
        super.setView(view);
        titleView = view.findViewById(R.id.picker_header_1);
        subtitleView = view.findViewById(R.id.picker_header_2);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button is left to subclasses, which call this after handling the positive
        // button.
        if (which == BUTTON_NEGATIVE)
            AndroidPickers.onCancel();
    }
}
