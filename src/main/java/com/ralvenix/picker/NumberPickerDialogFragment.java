/*
 * Base DialogFragment for picking a number as two integer parts on two wheels, such as feet and
 * inches, with the split and the suffixes supplied by a subclass's Adapter. createArgs packs the
 * value, range and title into arguments, and onCreateDialog builds a NumberPickerDialog from them
 * plus the current listener. The dialog converts the value, minimum and maximum into parts once,
 * then after every wheel change resets both wheel ranges so the pair cannot leave the range. On OK
 * it rebuilds the number with the Adapter and reports whether it sits exactly at either end.
 */
package com.ralvenix.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlatformUtils;

public abstract class NumberPickerDialogFragment extends DialogFragment {

    /**
     * The value listener is not saved in the arguments, so it is lost when the fragment is
     * recreated.
     */
    public void setListener(NumberPickerDialog.Listener listener) {
        this.listener = listener;
    }

    /**
     * Called on each onCreateDialog, so a fresh adapter may be returned every time.
     */
    protected abstract NumberPickerDialogFragment.Adapter getAdapter();

    /**
     * Subclasses pass the result to setArguments, and onCreateDialog reads all four keys from it.
     */
    protected static Bundle createArgs(final float value,
            final float minValue, final float maxValue,
            final String title) {
        Bundle args = new Bundle();
        args.putFloat(ARG_VALUE, value);
        args.putFloat(ARG_MIN_VALUE, minValue);
        args.putFloat(ARG_MAX_VALUE, maxValue);
        args.putString(TITLE, title);

        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The listener field is handed over now, so a later setListener call does not reach a
        // dialog that is already built.
        return new NumberPickerDialog(getActivity(),
                listener,
                args.getFloat(ARG_VALUE),
                args.getFloat(ARG_MIN_VALUE),
                args.getFloat(ARG_MAX_VALUE),
                args.getString(TITLE),
                getAdapter());
    }

    public static class NumberPickerDialog extends AlertDialog
            implements DialogInterface.OnClickListener {

        public NumberPickerDialog(final Context context,
                Listener listener,
                final float value, final float minValue, final float maxValue,
                final String title,
                final Adapter adapter) {
            super(context, R.style.AppTheme_PickerTheme);

            this.listener = listener;
            this.adapter = adapter;

            View dialogView = LayoutInflater.from(getContext())
                    .inflate(R.layout.picker_number, null);
            setView(dialogView);
            setButton(BUTTON_POSITIVE, PlatformUtils.tr("Ok"), this);
            setButton(BUTTON_NEGATIVE, PlatformUtils.tr("Cancel"), this);

            TextView titleView = (TextView) dialogView.findViewById(R.id.title);
            titleView.setText(title);

            firstSpinner = (NumberPicker) dialogView.findViewById(R.id.firstPart);
            firstSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The field is updated before updateSpinners because that method reads
                    // firstPart to choose the second wheel's range.
                    firstPart = newVal;
                    updateSpinners();
                }
            });

            secondSpinner = (NumberPicker) dialogView.findViewById(R.id.secondPart);
            secondSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    secondPart = newVal;
                    updateSpinners();
                }
            });

            TextView firstSuffix = (TextView) dialogView.findViewById(R.id.firstSuffix);
            firstSuffix.setText(adapter.firstSuffix());

            TextView secondSuffix = (TextView) dialogView.findViewById(R.id.secondSuffix);
            secondSuffix.setText(adapter.secondSuffix());

            if (adapter.showSecondPart()) {
                secondSpinner.setVisibility(View.VISIBLE);
                secondSuffix.setVisibility(View.VISIBLE);

            } else {
                secondSpinner.setVisibility(View.GONE);
                secondSuffix.setVisibility(View.GONE);
            }

            // The defaults must be read before updateSpinners, which uses them for the second
            // wheel's range.
            defaultMaxSecondPart = adapter.defaultMaxSecondPart();
            defaultMinSecondPart = adapter.defaultMinSecondPart();
            // setValues fills the part fields, and updateSpinners then pushes them into the
            // wheels.
            setValues(value, minValue, maxValue);
            updateSpinners();
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    if (listener != null) {
                        // The flags compare both parts with the converted range ends; with a
                        // 90-inch maximum, 7′6″ reports isMax but 7′5″ does not.
                        float value = adapter.calculateValue(firstPart, secondPart);
                        listener.onValueSelected(value,
                                firstPart == maxFirstPart && secondPart == maxSecondPart,
                                firstPart == minFirstPart && secondPart == minSecondPart);
                    }
                    break;
                case BUTTON_NEGATIVE:
                    // The negative button cancels, which also runs the dialog's cancel handling;
                    // other button values are ignored.
                    cancel();
                    break;
            }
        }

        /**
         * Converts the three numbers once through the Adapter; after this the wheels work only on
         * these parts.
         */
        private void setValues(final float value, final float minValue, final float maxValue) {
            // Min value
            Pair<Integer, Integer> minValueParts = adapter.convert(minValue);
            minFirstPart = minValueParts.first;
            minSecondPart = minValueParts.second;

            // Max value
            Pair<Integer, Integer> maxValueParts = adapter.convert(maxValue);
            maxFirstPart = maxValueParts.first;
            maxSecondPart = maxValueParts.second;

            // Value
            Pair<Integer, Integer> valueParts = adapter.convert(value);
            firstPart = valueParts.first;
            secondPart = valueParts.second;
        }

        /**
         * Reapplies both wheel ranges from the part fields; for 40 to 90 inches, the feet wheel
         * runs 3 to 7, and the inch wheel runs 4 to 11 at 3 feet, 0 to 6 at 7 feet and 0 to 11 in
         * between.
         */
        private void updateSpinners() {
            NumberPicker picker;

            // First part
            picker = firstSpinner;
            picker.setMinValue(minFirstPart);
            picker.setMaxValue(maxFirstPart);
            // Wrapping is off, so scrolling stops at the ends instead of jumping from max to min.
            picker.setWrapSelectorWheel(false);
            picker.setValue(firstPart);

            // Second part
            picker = secondSpinner;
            if (firstPart == minFirstPart) {
                picker.setMinValue(minSecondPart);
                picker.setMaxValue(defaultMaxSecondPart);

                // Clamps the remembered part so the field matches what the wheel shows; with a
                // minimum of 3′4″, moving from 5′2″ to 3 feet leaves 3′4″.
                if (secondPart < minSecondPart) {
                    secondPart = minSecondPart;
                }

            } else if (firstPart == maxFirstPart) {
                picker.setMinValue(defaultMinSecondPart);
                picker.setMaxValue(maxSecondPart);

                if (secondPart > maxSecondPart) {
                    secondPart = maxSecondPart;
                }

            } else {
                picker.setMinValue(defaultMinSecondPart);
                picker.setMaxValue(defaultMaxSecondPart);
            }

            picker.setWrapSelectorWheel(false);
            // The wheel clamps values to its current range, so the range is set before the value.
            picker.setValue(secondPart);
        }

        /**
         * May be null, in which case OK reports nothing.
         */
        private Listener listener;

        private final Adapter adapter;

        private int firstPart;
        private int minFirstPart;
        private int maxFirstPart;
        private final NumberPicker firstSpinner;
        private final NumberPicker secondSpinner;

        private int secondPart;
        private int minSecondPart;
        private int maxSecondPart;
        /**
         * Full range of the second part, used wherever the first part does not pin it, for example
         * 0 and 11 for inches.
         */
        private int defaultMinSecondPart;
        private int defaultMaxSecondPart;

        public interface Listener {

            /**
             * value is in the Adapter's unit from calculateValue, and isMax and isMin are true
             * only when both parts equal the converted range end.
             */
            void onValueSelected(final float value,
                                 boolean isMax,
                                 boolean isMin);
        }
    }

    public interface Adapter {

        boolean showSecondPart();

        /**
         * Splits a number into first and second parts; setValues applies it to the value, the
         * minimum and the maximum.
         */
        Pair<Integer, Integer> convert(final float value);

        /**
         * Must invert convert for the parts it produces, or the confirmed value drifts from the
         * one shown.
         */
        float calculateValue(final int firstPart, final int secondPart);

        String firstSuffix();

        String secondSuffix();

        int defaultMinSecondPart();

        int defaultMaxSecondPart();
    }

    /**
     * The keys are prefixed with the class's toString text so they do not clash with other
     * argument keys.
     */
    private static final String ARG_VALUE = NumberPickerDialogFragment.class + ".value";
    private static final String ARG_MIN_VALUE = NumberPickerDialogFragment.class + ".min_value";
    private static final String ARG_MAX_VALUE = NumberPickerDialogFragment.class + ".max_value";
    private static final String TITLE = NumberPickerDialogFragment.class + ".title";

    private NumberPickerDialog.Listener listener;
}
