/*
 * Single-value picker fragment for whole numbers, built on NumberPickerDialogFragment with an
 * adapter that uses only the first wheel. getInstance packs the value, range and title into
 * arguments and makes the fragment its own listener. The selected float is rounded and passed to
 * native code through didPickNumber inside BackendForNativeCode.execNativeMethod.
 */
package com.ralvenix.picker;

import androidx.core.util.Pair;

import com.ralvenix.utils.BackendForNativeCode;
import com.ralvenix.utils.NumberFormat;

public class CmPickerDialogFragment extends NumberPickerDialogFragment implements NumberPickerDialogFragment.NumberPickerDialog.Listener {

    public static CmPickerDialogFragment getInstance(float value, float minValue, float maxValue, String title) {
        final CmPickerDialogFragment cmPickerDialogFragment = new CmPickerDialogFragment();
        cmPickerDialogFragment.setArguments(NumberPickerDialogFragment.createArgs(value, minValue, maxValue, title));
        cmPickerDialogFragment.setListener(cmPickerDialogFragment);
        return cmPickerDialogFragment;
    }

    @Override
    protected NumberPickerDialogFragment.Adapter getAdapter() {
        return new CmPickerDialogFragment.Adapter();
    }

    @Override
    public void onValueSelected(final float value, boolean isMax, boolean isMin) {
        BackendForNativeCode.execNativeMethod(new Runnable() {
            public void run() {
                // Math.round rounds halves up, so 172.5 becomes 173 and 172.4 becomes 172; the
                // isMax and isMin flags are not used.
                didPickNumber(Math.round(value));
            }
        });
    }

    private static class Adapter implements NumberPickerDialogFragment.Adapter {

        @Override
        public Pair<Integer, Integer> convert(float value) {
            // Integer.valueOf throws NumberFormatException if the formatted text is not a plain
            // integer; the second part is always 0 because the second wheel is hidden.
            int intVal = Integer.valueOf(NumberFormat.formatAsInteger(value));
            return new Pair<>(intVal, 0);
        }

        @Override
        public float calculateValue(int firstValue, int secondValue) {
            // Only the first wheel counts; secondValue is ignored.
            return firstValue;
        }

        @Override
        public boolean showSecondPart() {
            return false;
        }

        @Override
        public String firstSuffix() {
            return null;
        }

        @Override
        public int defaultMaxSecondPart() {
            return 0;
        }

        @Override
        public int defaultMinSecondPart() {
            return 0;
        }

        @Override
        public String secondSuffix() {
            return null;
        }
    }

    private static native void didPickNumber(int number);
}
