/*
 * Wraps WeightPickerDialog in a DialogFragment built from stored arguments. newInstance is the
 * only place the arguments are created, and onCreateDialog and setValue depend on them being
 * present. A confirmed pick goes to the listener through the dialog; a cancel goes to
 * AndroidPickers.
 */
package com.ralvenix.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Keeps mode, value and range (kg) in the fragment arguments, so the dialog is rebuilt with the
 * same state whenever onCreateDialog runs again.
 */
public class WeightPickerFragment extends DialogFragment {

    private static final String PICKER_MODE = "picker_mode";
    private static final String KG_VALUE = "kg_value";
    private static final String KG_FROM = "kg_from";
    private static final String KG_TO = "kg_to";

    public static WeightPickerFragment newInstance(AndroidPickers.PickerMode mode,
            float value, float from, float to) {
        Bundle bundle = new Bundle();
        WeightPickerFragment fragment = new WeightPickerFragment();
        // The mode is stored as a Serializable enum and cast back to PickerMode in onCreateDialog.
        bundle.putSerializable(PICKER_MODE, mode);
        bundle.putFloat(KG_VALUE, value);
        bundle.putFloat(KG_FROM, from);
        bundle.putFloat(KG_TO, to);
        fragment.setArguments(bundle);
        fragment.setCancelable(true);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        WeightPickerDialog dialog = new WeightPickerDialog(getContext(),
                (AndroidPickers.PickerMode) args.getSerializable(PICKER_MODE),
                args.getFloat(KG_FROM), args.getFloat(KG_TO));
        // setValue runs after the constructor, so the wheels are refilled for the stored value in
        // the stored mode.
        dialog.setValue(args.getFloat(KG_VALUE));
        // The listener is an instance field, not an argument: a fragment recreated by the system
        // has none until setListener is called again.
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(WeightPickerDialog.OnWeightSetListener listener) {
        this.listener = listener;
    }

    public void setValue(final float valueKg) {
        if (getDialog() != null) {
            ((WeightPickerDialog) getDialog()).setValue(valueKg);
        }
        // Also stored in the arguments, so a recreated dialog shows the latest value.
        getArguments().putFloat(KG_VALUE, valueKg);
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs after the base handling and only on cancel, not when OK is pressed.
        AndroidPickers.onCancel();
    }

    private WeightPickerDialog.OnWeightSetListener listener;
}
