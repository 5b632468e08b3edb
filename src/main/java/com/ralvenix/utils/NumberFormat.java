/*
 * Formats numbers with DecimalFormat patterns: floats with one fractional digit, shown either
 * always or only when nonzero, and doubles as integers, with an optional caller-given decimal
 * separator. The three formatters are shared statics. A custom separator is applied to a clone, so
 * the shared formatters keep the default locale's symbols.
 */
package com.ralvenix.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Utility class for formatting numbers.
 * <p>
 * Allows a custom decimal separator, e.g. a comma, to be used for fractional values.
 * </p>
 */
public final class NumberFormat {

    private static final DecimalFormat FORMATTER_FRACTIONAL = new DecimalFormat("#.0");
    private static final DecimalFormat FORMATTER_FRACTIONAL_OPTIONALLY = new DecimalFormat("#.#");
    private static final DecimalFormat FORMATTER_INTEGER = new DecimalFormat("#");

    private NumberFormat() {
    }

    /**
     * Always one fractional digit. The "#" integer part drops a leading zero, so 3f gives "3.0"
     * and 0.5f gives ".5", using the default locale's separator.
     */
    public static String formatAsFractional(float value) {
        return formatAsFractional(value, false, null);
    }

    /**
     * With true, the "#.#" pattern omits a zero fraction, so 3f gives "3" while 3.5f gives "3.5".
     */
    public static String formatAsFractional(float value, boolean leavePreciseValueOptionally) {
        return formatAsFractional(value, leavePreciseValueOptionally, null);
    }

    public static String formatAsFractional(float value,
                                            boolean leavePreciseValueOptionally,
                                            String decimalSeparator) {
        return leavePreciseValueOptionally
                ? decimalFormatter(FORMATTER_FRACTIONAL_OPTIONALLY, decimalSeparator).format(value)
                : decimalFormatter(FORMATTER_FRACTIONAL, decimalSeparator).format(value);
    }

    /**
     * A null or empty separator returns the shared base formatter. Otherwise only the first
     * character counts, so "," turns 3.5 into "3,5"; the other symbols come from a new
     * DecimalFormatSymbols for the default locale.
     */
    private static DecimalFormat decimalFormatter(DecimalFormat baseFormatter,
                                                  String decimalSeparator) {
        if (TextUtils.isEmpty(decimalSeparator)) {
            return baseFormatter;
        } else {
            // copy of the base formatter using the first character as decimal separator
            final DecimalFormat dec = (DecimalFormat) baseFormatter.clone();
            final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
            dec.setDecimalFormatSymbols(symbols);
            return dec;
        }
    }

    /**
     * Rounds with DecimalFormat's default HALF_EVEN mode, so 2.5 gives "2" and 3.5 gives "4".
     */
    public static String formatAsInteger(double value) {
        return FORMATTER_INTEGER.format(value);
    }
}
