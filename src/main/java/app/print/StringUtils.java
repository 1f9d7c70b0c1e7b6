package app.print;

import android.util.Patterns;

/**
 * Checks on the text read from the form fields. A null string counts as empty everywhere.
 */
public class StringUtils {

    /**
     * True when the text has at least one character; spaces count.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * True when the text has at least one character that is not white space.
     */
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * True when the text parses as a number, for example "2", "2.5" or " 10 ".
     */
    public static boolean isValidNumber(String text) {
        if (!isNotBlank(text)) {
            return false;
        }
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean containsSpaces(String text) {
        return text != null && text.contains(" ");
    }

    public static boolean isValidEmail(String text) {
        return isNotBlank(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
