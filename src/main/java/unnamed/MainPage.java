/*
 * Holds a parsed page or ad answer. The parser fills its public fields, and Loader.merge appends
 * the items of a partial page to the page shown. Fields are grouped by the element they come from
 * (search, advanced search, default list).
 */
package unnamed;

import java.util.Vector;

/**
 * A parsed page or ad answer: its entries (PageEntry) and slots (LayoutSlot) in display order,
 * with the page-level search, advanced search and default list.
 */
public final class MainPage {

    private static final String[] RESPONSE_TYPES = { "list", "story", "image", "append", "text", "gallery" };

    public String status;
    /**
     * Starts with room for one element and grows by one at a time. Entries and slots are kept
     * together here in display order.
     */
    public Vector items = new Vector(1, 1);
    /** From parseResponseType; 4 is a partial page merged into the current one, 6 uses pg* links. */
    public int listLayout;
    public String imageLink;
    public String subscriptionId;
    /** Where the page was loaded from, and how often it is loaded again there (ms; 0 never). */
    public String url;
    public int refreshTime;

    // <search>
    public String exText;
    public String buttonText;
    public String name;
    public String value;
    public String searchLink;
    public String method;
    public String defaultValue;
    public boolean unicodeEditor;
    public int editType;

    // <advancedSearch>
    public String advancedText;
    public FormPopup advancedPopup;

    // <defaultList>
    public String defaultLink;
    public String defaultListValue;

    /** "list" 1, "story" 2, "image" 3, "append" 4, "text" 5, "gallery" 6; anything else 0. */
    public static int parseResponseType(String s) {
        for (int i = 0; i < RESPONSE_TYPES.length; i++) {
            if (RESPONSE_TYPES[i].equals(s)) return i + 1;
        }
        return 0;
    }
}
