/*
 * Converts bytes to Base64 text and back, three bytes to four characters. Decoding accepts any
 * stray characters between groups.
 */
package unnamed;

/** Base64 with the standard alphabet and '=' padding. decode() passes over whitespace. */
public final class Encoder {

    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        // The capacity is the exact output length: 4 bytes give (4+2)/3*4 = 8 characters.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(ALPHABET.charAt(n >> 18 & 63));
            sb.append(ALPHABET.charAt(n >> 12 & 63));
            // Missing bytes in the last group become '=': one leftover byte gives two characters
            // and "==", two leftover bytes give three characters and "=".
            sb.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /** Characters outside the alphabet (whitespace, padding) are passed over. */
    public static byte[] decode(String text) {
        // Every 4 counted characters give 3 bytes, and skipped characters only shrink the output,
        // so this bound is never passed. The result is trimmed to len at the end.
        byte[] out = new byte[text.length() * 3 / 4];
        int len = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            if (v < 0) continue;
            bits = bits << 6 | v;
            if (++count == 4) {
                out[len++] = (byte) (bits >> 16);
                out[len++] = (byte) (bits >> 8);
                out[len++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        // Three leftover characters hold 18 bits and give two bytes, with the low 2 bits dropped.
        // Two characters give one byte, and a single leftover character gives nothing.
        if (count == 3) {
            out[len++] = (byte) (bits >> 10);
            out[len++] = (byte) (bits >> 2);
        } else if (count == 2) {
            out[len++] = (byte) (bits >> 4);
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
