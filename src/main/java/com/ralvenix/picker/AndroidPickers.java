/*
 * Bridges native code to four Android picker dialogs (date, gender, height, weight) through static
 * methods. Each show method builds a dialog fragment, attaches a listener that passes the picked
 * value back through a native method inside BackendForNativeCode.execNativeMethod, and shows the
 * dialog under a fixed tag. The matching set methods find the fragment by that tag and update it
 * on the UI thread, so they only have an effect while a dialog from an earlier show call is still
 * attached. Enums cross the boundary as ordinals, so the native side and these enums must keep the
 * same order.
 */
package com.ralvenix.picker;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvenix.utils.BackendForNativeCode;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

@Keep
@SuppressWarnings({"unused","WeakerAccess"})
public final class AndroidPickers {

    // Fragment tags: each show call writes one and the matching set method looks it up, so the two
    // must use the same constant.
    private final static String DATE_PICKER = "date_picker";
    private final static String GENDER_PICKER = "gender_picker";
    private final static String HEIGHT_PICKER = "height_picker";
    private final static String WEIGHT_PICKER = "weight_picker";

    public static void showDatePicker(double start, double tillValue) {
        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(start, tillValue);
        // DatePicker months are zero-based, like Calendar.MONTH, so they can be set directly; the
        // time of day from getInstance() is kept, so the result is the picked date at the current
        // clock time.
        dialog.setListener((datePicker, year, month, day) -> {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Seconds with a fraction, because of the floating-point division: 1,700,000,000,500
            // ms becomes 1,700,000,000.5.
            BackendForNativeCode.execNativeMethod(() -> setDateNative(calendar.getTimeInMillis() / 1000.));
        });
        dialog.show(activity().getSupportFragmentManager(), DATE_PICKER);
    }

    public static void setDatePickerValue(double time) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(DATE_PICKER);
        // Does nothing when no date picker with this tag is attached; runOnUiThread runs the
        // update at once on the UI thread, or posts it there from any other thread.
        if (fragment != null && fragment instanceof DatePickerDialogFragment) {
            final DatePickerDialogFragment dialog = (DatePickerDialogFragment) fragment;
            activity().runOnUiThread(() -> dialog.setValue(time));
        }
    }

    public static void setDatePickerTillValue(double time) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(DATE_PICKER);
        if (fragment != null && fragment instanceof DatePickerDialogFragment) {
            final DatePickerDialogFragment dialog = (DatePickerDialogFragment) fragment;
            activity().runOnUiThread(() -> dialog.setTillValue(time));
        }
    }

    public static void showGenderPicker(int gender) {
        // The int indexes Gender.values(), so 0 is UNDEFINED, 1 MALE, 2 FEMALE, 3 OTHER; any other
        // value throws ArrayIndexOutOfBoundsException.
        GenderPickerFragment dialog = GenderPickerFragment.newInstance(GenderPickerFragment.Gender.values()[gender]);
        dialog.setListener(pickedGender -> BackendForNativeCode.execNativeMethod(() -> setGenderNative(pickedGender.ordinal())));
        dialog.show(activity().getSupportFragmentManager(), GENDER_PICKER);
    }

    public static void setGenderPickerValue(int gender) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(GENDER_PICKER);
        if (fragment != null && fragment instanceof GenderPickerFragment) {
            final GenderPickerFragment dialog = (GenderPickerFragment) fragment;
            activity().runOnUiThread(() -> dialog.setValue(GenderPickerFragment.Gender.values()[gender]));
        }
    }

    @SuppressWarnings("unused")
    public enum PickerMode {METRIC, IMPERIAL}

    public static void showHeightPicker(int mode, float mValue, float mFrom, float mTo) {
        // The mode is decoded as an ordinal on the way in, and the picked mode is sent back as an
        // ordinal, so the user's unit switch reaches native code with the value.
        HeightPickerFragment dialog = HeightPickerFragment.newInstance(PickerMode.values()[mode], mValue, mFrom, mTo);
        dialog.setListener((height, pickedMode) -> BackendForNativeCode.execNativeMethod(() -> setHeightNative(height, pickedMode.ordinal())));
        dialog.show(activity().getSupportFragmentManager(), HEIGHT_PICKER);
    }

    public static void setHeightPickerValue(float height) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(HEIGHT_PICKER);
        if (fragment != null && fragment instanceof HeightPickerFragment) {
            final HeightPickerFragment dialog = (HeightPickerFragment) fragment;
            activity().runOnUiThread(() -> dialog.setValue(height));
        }
    }

    public static void showWeightPicker(int mode, float kgValue, float kgFrom, float kgTo) {
        WeightPickerFragment dialog = WeightPickerFragment.newInstance(PickerMode.values()[mode], kgValue, kgFrom, kgTo);
        dialog.setListener((weight, pickedMode) -> BackendForNativeCode.execNativeMethod(() -> setWeightNative(weight, pickedMode.ordinal())));
        dialog.show(activity().getSupportFragmentManager(), WEIGHT_PICKER);
    }

    public static void setWeightPickerValue(float weight) {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag(WEIGHT_PICKER);
        if (fragment != null && fragment instanceof WeightPickerFragment) {
            final WeightPickerFragment dialog = (WeightPickerFragment) fragment;
            activity().runOnUiThread(() -> dialog.setValue(weight));
        }
    }

    // Throws ClassCastException if the Cocos2dx context is not a FragmentActivity, which every
    // show and set method here relies on.
    private static FragmentActivity activity() {
        return (FragmentActivity) Cocos2dxActivity.getContext();
    }

    // ======================================================= Java to C++
    private static native void setDateNative(double time);

    private static native void setGenderNative(int gender);

    private static native void setHeightNative(float height, int mode);

    private static native void setWeightNative(float weight, int mode);

    // Package-private so that the fragments and BasePickerDialog in this package can report a
    // cancel or the negative button to native code.
    static native void onCancel();

    private AndroidPickers() {
    }
}
