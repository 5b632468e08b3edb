package com.ralvenix.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlatformUtils;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Locale;

/**
 * Weight picker whose value is always kept in kilograms. A unit wheel switches between METRIC (kg)
 * and IMPERIAL (lb); both show whole units and tenths, and the value wheels are refilled on each
 * switch.
 */
class WeightPickerDialog extends BasePickerDialog {

    protected WeightPickerDialog(Context context, final AndroidPickers.PickerMode mode,
            final float from, final float to) {
        super(context, 0);

        mMode = mode;
        mKgFrom = from;
        mKgTo = to;

        context = getContext();

        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.weight_height_picker_dialog, null);
        setView(dialogView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        setTitle(PlatformUtils.tr("TUTORIAL_WEIGHT"));

        mHighPicker = (NumberPicker) dialogView.findViewById(R.id.high_value_picker);
        mLowPicker = (NumberPicker) dialogView.findViewById(R.id.low_value_picker);
        mUnitPicker = (NumberPicker) dialogView.findViewById(R.id.unit_picker);
        mSeparator = (TextView) dialogView.findViewById(R.id.separator);

        mUnitPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // save the value in kg before the wheels are refilled in the new unit
            mKgValue = currentValueKg();
            mMode = AndroidPickers.PickerMode.values()[newVal];
            fillPicker();
            updateTitle();
        });
        mHighPicker.setOnValueChangedListener((picker, oldVal, newVal) -> updateTitle());
        mLowPicker.setOnValueChangedListener((picker, oldVal, newVal) -> updateTitle());

        fillPicker();
        mUnitPicker.setValue(mMode.ordinal());
    }

    private void updateTitle() {
        // For example, 72.5 kg shows as "72.5 kg" and in IMPERIAL as "159.8 lb".
        setSubtitle(String.format(Locale.ENGLISH, "%d.%d %s",
                mHighPicker.getValue(), mLowPicker.getValue(), unitName()));
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The weight is in kg whatever the mode, and the mode is the unit last shown.
        if (which == DialogInterface.BUTTON_POSITIVE && listener != null) {
            listener.onWeightSet(currentValueKg(), mMode);
        }
        super.onClick(dialog, which);
    }

    public void setListener(OnWeightSetListener listener) {
        this.listener = listener;
    }

    private void fillPicker() {
        final String[] units = new String[]{
                PlatformUtils.tr("kg"),
                PlatformUtils.tr("lb")
        };
        mUnitPicker.setMinValue(0);
        mUnitPicker.setMaxValue(units.length - 1);
        mUnitPicker.setDisplayedValues(units);

        mSeparator.setText(".");

        // Whole units, truncated, on the high wheel and tenths on the low one.
        mHighPicker.setMinValue((int) fromKg(mKgFrom));
        mHighPicker.setMaxValue((int) fromKg(mKgTo));
        mLowPicker.setMinValue(0);
        mLowPicker.setMaxValue(9);

        // For example, 72.46 kg gives 72 and 5; 72.96 gives 73 and 0.
        int tenths = Math.round(fromKg(mKgValue) * 10);
        setPicker(mHighPicker, mLowPicker, tenths / 10, tenths % 10);
    }

    /**
     * Value in kg. It refills both value wheels and the subtitle for the current mode.
     */
    public void setValue(final float value) {
        mKgValue = value;
        fillPicker();
        updateTitle();
    }

    private float currentValueKg() {
        return toKg(mHighPicker.getValue() + mLowPicker.getValue() / 10f);
    }

    private String unitName() {
        return PlatformUtils.tr(mMode == AndroidPickers.PickerMode.IMPERIAL ? "lb" : "kg");
    }

    private float fromKg(final float kg) {
        return mMode == AndroidPickers.PickerMode.IMPERIAL ? kg / LB_IN_KG : kg;
    }

    private float toKg(final float value) {
        return mMode == AndroidPickers.PickerMode.IMPERIAL ? value * LB_IN_KG : value;
    }

    private OnWeightSetListener listener;

    private AndroidPickers.PickerMode mMode;

    private final NumberPicker mHighPicker;
    private final NumberPicker mLowPicker;
    private final NumberPicker mUnitPicker;
    private final TextView mSeparator;

    private float mKgValue;
    private final float mKgFrom;
    private final float mKgTo;

    /**
     * One pound in kilograms.
     */
    private static final float LB_IN_KG = 0.45359237f;

    public interface OnWeightSetListener {
        void onWeightSet(float weightKg, AndroidPickers.PickerMode mode);
    }
}
