/*
 * Picks a length given in total inches by showing it as feet and inches, then passes the chosen
 * value, rounded to a whole number, to native code. It plugs an Adapter into
 * NumberPickerDialogFragment and acts as its own value listener.
 */
package com.ralvenix.picker;

import android.os.Bundle;

import androidx.core.util.Pair;

import com.ralvenix.utils.BackendForNativeCode;

public class InchesPickerDialogFragment extends NumberPickerDialogFragment
        implements NumberPickerDialogFragment.NumberPickerDialog.Listener {

    public static InchesPickerDialogFragment getInstance(final float value,
            final float minValue, final float maxValue,
            final String title) {
        InchesPickerDialogFragment fragment = new InchesPickerDialogFragment();

        Bundle args = NumberPickerDialogFragment.createArgs(
                value, minValue, maxValue, title);

        fragment.setArguments(args);
        // The fragment listens to its own dialog so that onValueSelected can forward the result.
        fragment.setListener(fragment);

        return fragment;
    }

    @Override
    protected NumberPickerDialogFragment.Adapter getAdapter() {
        return new Adapter();
    }

    @Override
    public void onValueSelected(final float value, boolean isMax, boolean isMin) {
        // The native call is handed to BackendForNativeCode.execNativeMethod rather than made
        // directly; isMax and isMin are not used.
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                // Math.round turns the float into whole inches, so 69.4 becomes 69.
                didPickInches(Math.round(value));
            }
        });
    }

    private static native void didPickInches(final int value);

    private static class Adapter implements NumberPickerDialogFragment.Adapter {

        private static final String FOOT = "'";
        private static final String INCH = "''";

        private static final int MIN_INCH = 0;
        /**
         * Inch wheel limits used when the feet wheel is not pinned by either end of the range.
         */
        private static final int MAX_INCH = 11;

        @Override
        public boolean showSecondPart() {
            return true;
        }

        @Override
        public Pair<Integer, Integer> convert(final float value) {
            // Truncates into whole feet and leftover inches, so 69 gives 5 and 9.
            return NumberUtils.asFeetAndInches(value);
        }

        @Override
        public float calculateValue(final int firstPart, final int secondPart) {
            // Inverse of convert for whole inches: 5 and 9 give 5 * 12 + 9 = 69.
            return firstPart * 12 + secondPart;
        }

        @Override
        public String firstSuffix() {
            return FOOT;
        }

        @Override
        public String secondSuffix() {
            return INCH;
        }

        @Override
        public int defaultMinSecondPart() {
            return MIN_INCH;
        }

        @Override
        public int defaultMaxSecondPart() {
            return MAX_INCH;
        }
    }
}
