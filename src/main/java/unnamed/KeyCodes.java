/*
 * Normalises handset keys into a small set of codes that form elements act on, and records the
 * handset family once when the class loads. The family test runs in the static initialiser, so
 * platform holds its value before any code reads it.
 */
package unnamed;

/**
 * The key codes FormScreen hands to Element.handleKey after mapping the raw ones: keyNext steps
 * down (next), keyPrevious up (previous), keyFire and keyNum5 select. platform is the handset
 * family read from microedition.platform: 2 Motorola, 3 Samsung, 0 any other.
 */
public final class KeyCodes {
    public static final int keyPrevious = 1;
    public static final int keyNext = 2;
    public static final int keyFire = 3;
    public static final int keyNum5 = 4;
    public static int platform;

    static {
        // String.valueOf turns a missing property into the text "null", so toUpperCase never fails
        // and such a handset counts as 0.
        String p = String.valueOf(System.getProperty("microedition.platform")).toUpperCase();
        platform = p.startsWith("MOT") ? 2
                : p.indexOf("SAMSUNG") != -1 || p.startsWith("SGH") || p.startsWith("GT-") ? 3 : 0;
    }

    /**
     * Raw lcdui codes to the codes above: down/right (and 8, 6) step on, up/left (2, 4) step
     * back, fire and 5 select; 0 for any other key.
     */
    public static int map(int raw) {
        // The negative codes handled here are -1 up, -2 down, -3 left, -4 right and -5 fire. The
        // digits arrive as their character codes.
        switch (raw) {
            case -2: case -4: case '8': case '6': return keyNext;
            case -1: case -3: case '2': case '4': return keyPrevious;
            case -5: return keyFire;
            case '5': return keyNum5;
        }
        // 0 equals none of the four constants.
        return 0;
    }
}
