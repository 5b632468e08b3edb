/*
 * Splits floats into two integer parts for the pickers: integral and fractional digits, or feet
 * and inches.
 */
package com.ralvenix.picker;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralvenix.utils.NumberFormat;

public final class NumberUtils {

    public static Pair<Integer, Integer> asIntegralAndFractional(float value) {
        // The separator given to the formatter is the one split on, so parts[1] holds the digits
        // after it; an empty string gives no parts and 0 for both.
        String str = NumberFormat.formatAsFractional(value, true, DECIMAL_SEPARATOR);
        String[] parts = TextUtils.split(str, DECIMAL_SEPARATOR);

        int fractional = (parts.length > 1) ? Integer.valueOf(parts[1]) : 0;
        int integral = (parts.length > 0) ? Integer.valueOf(parts[0]) : 0;

        return new Pair<>(integral, fractional);
    }

    public static Pair<Integer, Integer> asFeetAndInches(final float inches) {
        int feet = (int) (inches / 12);
        // Both steps truncate, so 69.9 inches gives 5 feet and 9 inches.
        int rest = (int) (inches - feet * 12);

        return new Pair<>(feet, rest);
    }

    private NumberUtils() {
    }

    private static final String DECIMAL_SEPARATOR = ",";
}
