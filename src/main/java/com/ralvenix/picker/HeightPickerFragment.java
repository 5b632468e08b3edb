/*
 * Wraps HeightPickerDialog in a DialogFragment and stores the mode, the current height and the
 * range in meters in its arguments, so that onCreateDialog can rebuild the dialog from them when
 * the fragment is recreated. The listener is held in a field instead, and both setters also reach
 * the live dialog if one exists.
 */
package com.ralvenix.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class HeightPickerFragment extends DialogFragment {

    private static final String PICKER_MODE = "picker_mode";
    private static final String METERS_VALUE = "meters_value";
    private static final String METERS_FROM = "meters_from";
    private static final String METERS_TO = "meters_to";

    /**
     * Use this factory, because onCreateDialog and setValue read the arguments it fills.
     */
    public static HeightPickerFragment newInstance(AndroidPickers.PickerMode mode,
            float value, float from, float to) {
        Bundle bundle = new Bundle();
        HeightPickerFragment fragment = new HeightPickerFragment();
        bundle.putSerializable(PICKER_MODE, mode);
        bundle.putFloat(METERS_VALUE, value);
        bundle.putFloat(METERS_FROM, from);
        bundle.putFloat(METERS_TO, to);
        fragment.setArguments(bundle);
        fragment.setCancelable(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        HeightPickerDialog dialog = new HeightPickerDialog(getContext(),
            (AndroidPickers.PickerMode) args.getSerializable(PICKER_MODE),
                args.getFloat(METERS_FROM), args.getFloat(METERS_TO));
        // The dialog constructor starts from zero, so the stored height is applied right after it.
        dialog.setValue(args.getFloat(METERS_VALUE));
        dialog.setListener(listener);
        return dialog;
    }

    public void setListener(HeightPickerDialog.OnHeightSetListener listener) {
        this.listener = listener;
        // The field keeps the listener for dialogs created later, and the live dialog, if any, is
        // updated at once.
        if (getDialog() != null) {
            ((HeightPickerDialog) getDialog()).setListener(listener);
        }
    }

    public void setValue(final float valueM) {
        if (getDialog() != null) {
            ((HeightPickerDialog) getDialog()).setValue(valueM);
        }
        // Also written to the arguments so that a recreated dialog opens at the latest value
        // rather than the one given to newInstance.
        getArguments().putFloat(METERS_VALUE, valueM);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        // Runs when the dialog is cancelled, after the base cancel handling.
        AndroidPickers.onCancel();
    }

    private HeightPickerDialog.OnHeightSetListener listener;
}
