/*
 * Converts loosely typed stored values such as Numbers, Booleans and strings into the exact type a
 * field needs, without throwing. Every numeric parse except a whole-number long ends up in
 * parseDouble, which trims strings and falls back to 0, and parseBool reuses it for numeric text.
 */
package com.ralvenix.utils;

/**
 * Reads stored values of any type as the type a field needs. A missing or unreadable value gives
 * 0, false or "".
 */
public class Type {

    public static int parseInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Strings and Booleans go through parseDouble and are truncated toward zero: "12.7" gives
        // 12, "-3.9" gives -3, and true gives 1.
        return (int) parseDouble(value);
    }

    public static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            // Trying Long.parseLong first keeps whole numbers beyond a double's 53-bit precision
            // exact, such as "9007199254740993"; text with a fraction such as "4.5" fails here and
            // becomes 4 through parseDouble.
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return (long) parseDouble(value);
            }
        }
        return 0L;
    }

    public static float parseFloat(Object value) {
        return (float) parseDouble(value);
    }

    public static double parseDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static boolean parseBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // "TRUE" and " true " give true, numeric text counts when non-zero ("2" is true, "0.0" is
        // false), and other words such as "yes" parse to 0 and give false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || parseDouble(value) != 0);
    }

    public static String toString(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * Returns the value when it is of the default value's class, otherwise the default value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObjectOfType(Object value, T defaultValue) {
        // A null default returns null, and the class match is exact rather than numeric, so an
        // Integer value with a Long default returns the default.
        if (value != null && defaultValue != null && defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        return defaultValue;
    }
}
