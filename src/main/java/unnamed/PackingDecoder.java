/*
 * Walks the string once, copying plain chars and turning each "%XX" into one char, so "a%20b"
 * reads "a b"; a null value gives null.
 */
package unnamed;

/**
 * Reads back values escaped like NetworkLoader.urlEncode: each "%XX" (two hex digits) becomes the
 * char with that code, every other char is kept. urlEncode's output is exact for chars up to 0x7F;
 * it writes later chars as the bytes of their UTF-8 form, which come back here one char a byte.
 */
public final class PackingDecoder {

    public static String decodeValue(String value) {
        if (value == null) return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%') {
                // The two chars after '%' are parsed in base 16, and the index then skips past
                // them, so "%41" yields 'A'.
                sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
