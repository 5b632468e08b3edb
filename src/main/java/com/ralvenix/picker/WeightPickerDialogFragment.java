/*
 * Shows a number picker for a value with one decimal, such as a weight, and reports the chosen
 * value to the native game. getInstance stores value, range and title as arguments and makes the
 * fragment its own listener. The base class builds the wheels from the Adapter, which splits a
 * value into a whole part and a tenth and joins them back.
 */
package com.ralvenix.picker;

import androidx.core.util.Pair;

import com.ralvenix.utils.BackendForNativeCode;

/**
 * Decimal value with one fractional digit: whole units on the first wheel, tenths on the second.
 * The fragment is its own listener and reports the pick to native code.
 */
public class WeightPickerDialogFragment extends NumberPickerDialogFragment
        implements NumberPickerDialogFragment.NumberPickerDialog.Listener {

    public static WeightPickerDialogFragment getInstance(final float value,
            final float minValue, final float maxValue,
            final String title) {
        WeightPickerDialogFragment fragment = new WeightPickerDialogFragment();
        fragment.setArguments(NumberPickerDialogFragment.createArgs(value, minValue, maxValue, title));
        // Registers the fragment itself as the value listener.
        fragment.setListener(fragment);
        return fragment;
    }

    @Override
    protected NumberPickerDialogFragment.Adapter getAdapter() {
        return new Adapter();
    }

    @Override
    public void onValueSelected(final float value, boolean isMax, boolean isMin) {
        // The native call runs on the game's thread when the game activity exists. isMax and isMin
        // are not passed on.
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                didPickDecimal(value);
            }
        });
    }

    /**
     * Implemented by the native game and called only from the runnable above.
     */
    private static native void didPickDecimal(final float value);

    private static class Adapter implements NumberPickerDialogFragment.Adapter {

        private static final String DECIMAL_POINT = ".";

        private static final int MIN_TENTH = 0;
        private static final int MAX_TENTH = 9;

        @Override
        public boolean showSecondPart() {
            return true;
        }

        @Override
        public Pair<Integer, Integer> convert(final float value) {
            // For example, 72.46 gives (72, 5).
            return NumberUtils.asIntegralAndFractional(value);
        }

        @Override
        public float calculateValue(final int firstPart, final int secondPart) {
            // For example, 72 and 5 give 72.5.
            return firstPart + secondPart / 10f;
        }

        @Override
        public String firstSuffix() {
            return DECIMAL_POINT;
        }

        @Override
        public String secondSuffix() {
            // No text follows the tenth wheel; the decimal point sits after the first wheel.
            return null;
        }

        /**
         * The second wheel runs from 0 to 9, one step per tenth.
         */
        @Override
        public int defaultMinSecondPart() {
            return MIN_TENTH;
        }

        @Override
        public int defaultMaxSecondPart() {
            return MAX_TENTH;
        }
    }
}
