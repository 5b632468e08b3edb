/*
 * Gender picker dialog that shows four translated labels on a number wheel and reports the chosen
 * Gender to a listener when OK is pressed. The wheel runs from 1 to 4 and stands for Gender
 * ordinals 0 to 3, so the label array, the wheel and the enum must keep the same order. Each wheel
 * change reads the current gender back and shows its label as the subtitle.
 */
package com.ralvenix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlatformUtils;
import com.shawnlin.numberpicker.NumberPicker;

class GenderPickerDialog extends BasePickerDialog {

    private GenderPickerFragment.Gender gender = GenderPickerFragment.Gender.UNDEFINED;
    private OnGenderSetListener listener;
    private NumberPicker numberPicker;
    private final String[] values;

    public interface OnGenderSetListener {
        void onGenderSet(GenderPickerFragment.Gender gender);
    }

    protected GenderPickerDialog(Context context) {
        this(context, 0);
    }

    protected GenderPickerDialog(Context context, int themeResId) {
        super(context, themeResId);

        final Context thatContext = getContext();
        final LayoutInflater inflater = LayoutInflater.from(thatContext);
        final View view = inflater.inflate(R.layout.gender_picker_dialog, null);
        // setView must come before setTitle and updateTitle, because it finds the header views
        // they write to.
        setView(view);

        setButton(BUTTON_POSITIVE, thatContext.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, thatContext.getString(android.R.string.cancel), this);

        numberPicker = view.findViewById(R.id.number_picker);

        // Indexed by Gender ordinal: the label at index i belongs to Gender.values()[i].
        values = new String[]{PlatformUtils.tr("NOT_SET"), PlatformUtils.tr("MALE"), PlatformUtils.tr("FEMALE"),
                PlatformUtils.tr("OTHER")};

        // The wheel starts at 1, so the value is always the ordinal plus one: MALE (ordinal 1) is
        // wheel value 2.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(values.length);
        numberPicker.setDisplayedValues(values);
        numberPicker.setValue(gender.ordinal() + 1);
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> updateTitle());

        setTitle(PlatformUtils.tr("TUTORIAL_GENDER"));
        updateTitle();
    }

    private void updateTitle() {
        // The gender is read back from the wheel rather than kept separately, so the field always
        // matches what is shown.
        gender = currentGender();
        setSubtitle(values[gender.ordinal()]);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener gets the wheel's value at the moment OK is pressed; the super call then
        // reports the negative button as a cancel.
        if (which == BUTTON_POSITIVE && listener != null) {
            listener.onGenderSet(currentGender());
        }
        super.onClick(dialog, which);
    }

    /**
     * A null gender throws NullPointerException at ordinal(); the field is overwritten at once by
     * updateTitle, which reads the wheel again.
     */
    public void setGender(GenderPickerFragment.Gender gender) {
        if (numberPicker != null) {
            numberPicker.setValue(gender.ordinal() + 1);
        }
        this.gender = gender;
        updateTitle();
    }

    public void setListener(OnGenderSetListener listener) {
        this.listener = listener;
    }

    private GenderPickerFragment.Gender currentGender() {
        return GenderPickerFragment.Gender.values()[numberPicker.getValue() - 1];
    }
}
