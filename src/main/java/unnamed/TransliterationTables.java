/*
 * Builds per-script lookup tables from one bundled resource and answers lookups by a small script
 * number. The constructor reads the whole resource into a byte array. loadTable then runs once per
 * script: it finds that script's key section and value section by two-byte markers and pairs the
 * n-th key with the n-th value. The filled tables go into the static tablesByScript array, which
 * transliterate reads, so an instance must be constructed before any lookup. getAnusvara and
 * getViramaFor are fixed switches over the same script numbers and use no table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class TransliterationTables {

    private final Hashtable devanagariTable;
    private final Hashtable gurmukhiTable;
    private final Hashtable gujaratiTable;
    private final Hashtable bengaliTable;
    private final Hashtable teluguTable;
    private final Hashtable kannadaTable;
    private final Hashtable tamilTable;
    private final Hashtable malayalamTable;
    /**
     * Indexed by script number: 1 and 2 share devanagariTable, 3 to 9 each have their own table,
     * and entries 0 and 10 stay null. Each construction replaces the entries.
     */
    private static final Hashtable tablesByScript[] = new Hashtable[11];

    public TransliterationTables() {
        byte table[] = null;
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/com/eterno/indiui/Table/All.dat");
            // available() and one read may each give less than the whole resource, so it is read
            // to its end.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
            table = out.toByteArray();
        } catch (Exception exception) {
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (Exception exception) {
            }
        }

        // Each field is assigned before its loadTable call, because loadTable picks the table to
        // fill by reading that field.
        devanagariTable = new Hashtable(100);
        loadTable(1, table);
        tablesByScript[1] = devanagariTable;
        tablesByScript[2] = devanagariTable;

        // The scripts can load in any order, since every marker search in loadTable starts at
        // position 0 of the whole resource.
        gurmukhiTable = new Hashtable(100);
        loadTable(4, table);
        tablesByScript[4] = gurmukhiTable;

        gujaratiTable = new Hashtable(100);
        loadTable(3, table);
        tablesByScript[3] = gujaratiTable;

        bengaliTable = new Hashtable(100);
        loadTable(5, table);
        tablesByScript[5] = bengaliTable;

        kannadaTable = new Hashtable(100);
        loadTable(6, table);
        tablesByScript[6] = kannadaTable;

        tamilTable = new Hashtable(100);
        loadTable(8, table);
        tablesByScript[8] = tamilTable;

        teluguTable = new Hashtable(100);
        loadTable(7, table);
        tablesByScript[7] = teluguTable;

        malayalamTable = new Hashtable(100);
        loadTable(9, table);
        tablesByScript[9] = malayalamTable;
    }

    /**
     * Returns the anusvara sign for a script number, or '\0' when the number is unknown. previous is used
     * only for script 4.
     */
    public static final char getAnusvara(byte script, char previous) {
        switch (script) {
            case 1:
            case 2:
                return '\u0902';
            case 3:
                return '\u0A82';
            case 4:
                // Returns U+0A02 when previous is one of the eight listed characters, and U+0A70
                // after anything else; for example, previous U+0A3F gives U+0A70.
                return (previous != '\u0A3E' && previous != '\u0A40'
                        && previous != '\u0A47'
                        && previous != '\u0A48'
                        && previous != '\u0A4B'
                        && previous != '\u0A4C'
                        && previous != '\u0A09'
                        && previous != '\u0A0A') ? '\u0A70' : '\u0A02';
            case 5:
                return '\u0982';
            case 6:
                return '\u0C82';
            case 7:
                return '\u0C02';
            case 8:
                return '\u0B82';
            case 9:
                return '\u0D02';
            default:
                return '\0';
        }
    }

    /**
     * Uses the same numbering as getAnusvara: 1 and 2 share a result, and any number outside 1 to
     * 9 gives '\0'.
     */
    public static final char getViramaFor(int script) {
        switch (script) {
            case 1:
            case 2:
                return '\u094D';
            case 3:
                return '\u0ACD';
            case 4:
                return '\u0A4D';
            case 5:
                return '\u09CD';
            case 6:
                return '\u0CCD';
            case 7:
                return '\u0C4D';
            case 8:
                return '\u0BCD';
            case 9:
                return '\u0D4D';
            default:
                return '\0';
        }
    }

    /**
     * A plain byte search for the bytes of s, starting at fromIndex; it returns the first position
     * where all of them match, or -1. found is set only when the inner loop reaches the last
     * pattern byte, so a partial match does not count. Example: searching "ab" in the bytes x, a,
     * a, b from 0 fails at 1 and returns 2.
     */
    private static int indexOf(byte data[], String s, int fromIndex) {
        int index = -1;
        byte pattern[] = s.getBytes();
        boolean found = false;
        for (int k = fromIndex; k < data.length; k++) {
            if (data[k] == pattern[0]) {
                for (int m = 0;
                        m < pattern.length && k + m < data.length
                        && pattern[m] == data[k + m];
                        m++) {
                    if (m == pattern.length - 1) {
                        found = true;
                    }
                }
            }
            if (found) {
                index = k;
                break;
            }
        }
        return index;
    }

    private void loadTable(int script, byte[] table) {
        String startSection = null;
        String valueSection = null;
        String endSection = null;
        int offset = 0;
        Hashtable hashTable = null;

        // Each case sets the key-section marker, the value-section marker, the marker that ends
        // the keys, and the offset merged into each value byte. Each script's end marker is the
        // next script's start marker, and "$$" ends the last one.
        switch (script) {
            case 1:
                offset = 2304;
                hashTable = devanagariTable;
                startSection = "$h";
                valueSection = "|h";
                endSection = "$p";
                break;
            case 3:
                offset = 2560;
                hashTable = gujaratiTable;
                startSection = "$g";
                valueSection = "|g";
                endSection = "$b";
                break;
            case 4:
                offset = 2560;
                hashTable = gurmukhiTable;
                startSection = "$p";
                valueSection = "|p";
                endSection = "$g";
                break;
            case 5:
                offset = 2304;
                hashTable = bengaliTable;
                startSection = "$b";
                valueSection = "|b";
                endSection = "$k";
                break;
            case 6:
                offset = 3072;
                hashTable = kannadaTable;
                startSection = "$k";
                valueSection = "|k";
                endSection = "$t";
                break;
            case 7:
                offset = 3072;
                hashTable = teluguTable;
                startSection = "$e";
                valueSection = "|e";
                endSection = "$m";
                break;
            case 8:
                offset = 2816;
                hashTable = tamilTable;
                startSection = "$t";
                valueSection = "|t";
                endSection = "$e";
                break;
            case 9:
                offset = 3328;
                hashTable = malayalamTable;
                startSection = "$m";
                valueSection = "|m";
                endSection = "$$";
                break;
        }

        int startSectionIndex = indexOf(table, startSection, 0);
        int valueSectionIndex = indexOf(table, valueSection, 0);
        int endSectionIndex = indexOf(table, endSection, 0);

        // Adding 3 skips the two marker bytes and the byte after them, so a marker at 10 puts the
        // first key at 13. The first value likewise starts 3 bytes after its marker.
        int keyStart = startSectionIndex + 3;
        int valueStart = 0;
        int lastValueEnd = valueSectionIndex;
        // the first value follows its section marker, later ones only the ':' separator
        int separatorLength = 3;

        // Each pass reads one key up to the next ':' and one value up to the next ':' after
        // valueStart, so keys and values pair by their order. The loop stops once the next key
        // would start at or past the end marker.
        while (keyStart < endSectionIndex) {

            valueStart = lastValueEnd + separatorLength;
            int keyEnd = indexOf(table, ":", keyStart);

            String keyStr = new String(table, keyStart, keyEnd - keyStart);

            int translateStartIndex = valueStart;
            int translateEndIndex = indexOf(table, ":", valueStart);
            char translateStr[] = new char[translateEndIndex - translateStartIndex];

            for (int j = 0; j < translateStr.length; j++) {
                // Byte 0 becomes '\0', 4 becomes U+200C, 41 becomes U+200D and 68 becomes U+0964.
                // Any other byte is masked to 0..255 and ORed into offset, so with offset 2304
                // (0x900) byte 0x15 gives U+0915. The mask keeps negative bytes positive: byte
                // 0x90 gives U+0990, not a negative value.
                translateStr[j] = (table[translateStartIndex + j] != 0)
                        ? (table[translateStartIndex + j] != 4)
                        ? (table[translateStartIndex + j] != 41)
                        ? (table[translateStartIndex + j] != 68)
                        ? (char) (offset | table[translateStartIndex + j] & 255)
                        : '\u0964'
                        : '\u200D'
                        : '\u200C'
                        : '\0';
            }
            hashTable.put(keyStr, new String(translateStr));
            // The next key starts after this key's ':', and the next value starts one byte after
            // this value's ':'.
            keyStart = keyEnd + 1;
            lastValueEnd = translateEndIndex;
            separatorLength = 1;
        }
    }

    /**
     * Looks up key in the table for script number script. Script 0 returns the key unchanged.
     */
    public static final String transliterate(String key, int index,
            byte script) {
        String translation = null;
        if (script != 0) {

            // Only script numbers whose table the constructor set, 1 to 9, have a table here.
            Hashtable translationHashtable = tablesByScript[script];
            // For index 0, the key prefixed with U+00FF is tried first. If index is not 0, or that
            // entry is absent, the plain key is looked up, and the result is null when neither
            // entry exists.
            if (index == 0) {
                translation = (String) translationHashtable.get((new StringBuffer("\u00FF")).append(key).toString());
                if (translation != null) {
                    return translation;
                }
            }
            translation = (String) translationHashtable.get(key);

        } else {
            translation = key;
        }
        return translation;
    }
}
