/*
 * Rounds to one decimal in the default locale: 3.14159 gives "3.1", or "3,1" under a Portuguese
 * locale.
 */
package library.utils;

public final class NumberFormatter {
    public static String formatOneDecimal(double input) {
        return String.format("%.1f", input);
    }
}
