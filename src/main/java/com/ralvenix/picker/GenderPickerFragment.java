/*
 * Dialog fragment that holds the selected Gender in its arguments and creates a GenderPickerDialog
 * from it. onCreateDialog hands the stored gender and the current listener to the new dialog, and
 * setValue updates both a live dialog and the arguments. Cancelling is reported to native code.
 */
package com.ralvenix.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class GenderPickerFragment extends DialogFragment {

    private static final String GENDER = "gender";

    private GenderPickerDialog.OnGenderSetListener listener;

    @SuppressWarnings("unused")
    public enum Gender {UNDEFINED, MALE, FEMALE, OTHER}

    public static GenderPickerFragment newInstance(Gender gender) {
        Bundle args = new Bundle();
        args.putSerializable(GENDER, gender);
        final GenderPickerFragment fragment = new GenderPickerFragment();
        fragment.setArguments(args);
        fragment.setCancelable(true);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final GenderPickerDialog dialog = new GenderPickerDialog(getContext());
        dialog.setGender((Gender) getArguments().getSerializable(GENDER));
        // The listener is copied into the dialog only here, so a setListener call after the dialog
        // exists does not reach it.
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        AndroidPickers.onCancel();
    }

    public void setListener(GenderPickerDialog.OnGenderSetListener listener) {
        this.listener = listener;
    }

    public void setValue(Gender gender) {
        if (getDialog() != null)
            ((GenderPickerDialog) getDialog()).setGender(gender);
        // Written even without a live dialog, so a dialog created later starts on this gender.
        getArguments().putSerializable(GENDER, gender);
    }
}
