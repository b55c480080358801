/*
 * Static text helpers: splitting on a separator, testing for chars from U+0900 up, and reading an
 * int without throwing.
 */
package unnamed;

import java.util.Vector;

public final class StringUtil {

    /** Splits s at every occurrence of sep; a string without sep gives one part. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // Parts between separators are kept even when empty: splitting "a,,b" on "," gives "a",
        // "", "b", and "a," gives "a", "".
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * True when no char is at or above U+0900, where the Indic scripts begin, so the text needs no
     * complex-script renderer.
     */
    public static boolean isPlainText(String s) {
        // An empty string has no char to fail the test, so it counts as plain.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 0x0900) return false;
        }
        return true;
    }

    /** Integer value of s, or 0 when s is null or not a number. */
    public static int parseInt(String s) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; a null s throws inside the
            // try and also ends as 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
