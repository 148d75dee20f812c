/*
 * Checks colour strings against a regular expression before they are used.
 */
package dk.daltario.dialognet.utils;

/**
 * Checks of values read from the server before they are used.
 */
public final class ValidationUtils {

    private static final String COLOR_PATTERN = "#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})";

    private ValidationUtils() {
    }

    /**
     * True for "#rrggbb" or "#aarrggbb", the hex forms Color.parseColor reads; false for null.
     */
    public static boolean validateColor(String color) {
        return validateColor(color, COLOR_PATTERN);
    }

    /**
     * True when the whole value matches the regular expression; false for null.
     */
    public static boolean validateColor(String value, String regex) {
        // String.matches needs the whole string to match, so "#ffffff " with a trailing space
        // fails, and COLOR_PATTERN also rejects the short "#fff" form.
        return value != null && value.matches(regex);
    }
}
