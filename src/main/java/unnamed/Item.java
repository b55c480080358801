/*
 * Holds one parsed item of a server form. The form builder fills its public fields, and parseType
 * maps the item's tag name to the numeric type.
 */
package unnamed;

import java.util.Vector;

/**
 * One item of a server form. type: 1 single choice, 2 multiple choice, 3 text input, 4 text in its
 * own dialog, 5 message, 6 selectable labels or images, 7 remote image, 8 heading, 9 image capture,
 * 10 preview of the chosen image.
 */
public final class Item {

    /**
     * The type number is the array index plus one, so the order here fixes the numbering listed
     * above.
     */
    private static final String[] TYPES = { "radio", "checkbox", "text", "textarea", "message", "list",
            "image", "label", "camera", "preview" };

    public int type;
    public String label;
    /** Image URL of a type 7 item. */
    public String url;
    /** Initial text of a text input. */
    public String hint;
    /** Token replaced by the value in template. */
    public String token;
    public String template;
    /** Edit type name, mapped by App.parseConstraints. */
    public String constraintName;
    /** Drop-down rather than a full choice list. */
    public boolean dropDown;
    /** The text field is a unicode editor (typed keys transliterated). */
    public boolean unicodeEditor;
    /**
     * Starts with room for one choice and grows by one each time it fills.
     */
    public Vector choices = new Vector(1, 1);
    /** The item's own submit label, for text inputs. */
    public ContentInfo content;
    /** Position in the form, set while the page is built. */
    public int index;

    /**
     * An unknown or null name gives 0, which matches no type.
     */
    public static int parseType(String s) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(s)) return i + 1;
        }
        return 0;
    }
}
