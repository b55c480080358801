/*
 * Describes one ad slot. Its public fields are filled from a page or ad answer and later by
 * AdLoader, and the parse methods map text attributes to the numeric codes above.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One ad slot of a page. position 0 is "p1" (top), 1 "p2" (near the top), 2 "bottom"; other values
 * are placed in document order. type 1 text, 2 image, 3 text and image, 4 empty.
 */
public final class LayoutSlot {

    /**
     * A slot's position is its index here, which is also the key keyFor returns.
     */
    private static final String[] POSITIONS = { "p1", "p2", "bottom" };
    private static final String[] TYPES = { "text", "image", "textimage", "empty" };

    public int position;
    public int type;
    public int width;
    public int height;
    public int span;
    /** Passes of AdLoader (about one a second) before the slot is asked for again. */
    public int ttl = 60;
    /** 1 once the beacon fetch is queued. */
    public int state;
    public String text;
    public String imgLink;
    /** Image bytes as received; AdLoader drops them once decoded into image or animation. */
    public byte[] data;
    public Image image;
    public ContainerParser animation;
    public String altText;
    /**
     * Keys and values are paired by index, with room for eight pairs.
     */
    public String[] actionKeys = new String[8];
    public String[] actionValues = new String[8];
    public FormPopup popup;
    /** Beacon fetched when the slot is shown. */
    public String beaconUrl;
    public String landingUrl;

    /**
     * Any other or null name gives 3 (POSITIONS.length), the code for slots placed in document
     * order.
     */
    public static int parsePosition(String s) {
        for (int i = 0; i < POSITIONS.length; i++) {
            if (POSITIONS[i].equals(s)) return i;
        }
        return POSITIONS.length;
    }

    /**
     * Type is the index plus one; an unknown or null name gives 0.
     */
    public static int parseType(String s) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(s)) return i + 1;
        }
        return 0;
    }

    /** Key under which AdLoader keeps a slot of that position. */
    public static String keyFor(int position) {
        // Only positions 0 to 2 have a key. Position 3 from parsePosition lies past the end of
        // POSITIONS.
        return POSITIONS[position];
    }
}
