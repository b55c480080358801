/*
 * Bundles everything known about one page entry: where its page comes from (link, innerLink, host,
 * path, query), what came back (data, status, texts), and how the entry is drawn and cached.
 * Nothing here is checked or computed; other classes set and read the fields. RetryTask, for
 * example, reads data and innerLink to tell a page that was already shown from one that never
 * arrived.
 */
package unnamed;

import java.util.Vector;

/**
 * An entry of a page (item, next, previous, topsearch): plain public fields with no behavior.
 * method defaults to GET; host, path, query, fragment and the text fields start empty rather than
 * null; useCache starts true.
 */
public final class PageEntry {
    /**
     * When this or data is non-null, RetryTask fetches the page again as a partial page (type 4)
     * instead of whole.
     */
    public String innerLink;
    public short type;
    public String name;
    public short priority;
    public byte[] data;
    /**
     * RetryTask sets this to true just before it queues a new request for the entry's page.
     */
    public boolean finished;
    public String link;
    public int status;
    public long timestamp;
    public String cacheKey;
    public String fileName;
    public int retryCount;
    public int timeout;
    public boolean cached;
    public String errorMessage;
    public boolean cancelled;
    public int requestId;
    public String method = "GET";
    public String postData;
    public boolean hasPostData;
    /**
     * These Vectors start empty rather than null, so headers, attachments, texts and contacts can
     * be walked without a null check.
     */
    public Vector headers = new Vector();
    public String host = "";
    public String path = "";
    public String query = "";
    public String fragment = "";
    public String redirectUrl;
    public boolean redirected;
    public int redirectCount = 0;
    public String label = "";
    public String caption = "";
    public String description = "";
    public boolean visible;
    public FormPopup popup;
    public FormPopup advancedPopup;
    public boolean background;
    public Vector attachments = new Vector(1, 1);
    public boolean useCache = true;
    public String title = "";
    public String summary = "";
    public String category = "";
    public boolean selected;

    // Set by AdConfigParser from an entry (item, next, previous, topsearch); the <link> child goes
    // to innerLink, inline <data> to data.
    public short layout;
    public String uid;
    /** Response type of the linked page (MainPage.parseResponseType). */
    public int responseType;
    public int refreshTime;
    public boolean showAds;
    public String value;
    public boolean share;
    public boolean isReg;
    public String imgLink;
    public int width;
    public int height;
    public String iconLink;
    public boolean hasData;
    /** <text> elements as UTF-8 bytes and <table> elements as Strings, in document order. */
    public Vector texts = new Vector(1, 1);
    /** Second page URL, loaded into the cache a moment after the entry opens. */
    public String moreLink;
    public boolean isDummy;
    public String waitText;
    public String moreText;
    public Vector contacts = new Vector(1, 1);
    public boolean cacheable;
    public int index;
    public String exText;
    public String buttonText;
    public String searchValue;
    public String searchMethod;
    public String defaultValue;
    public boolean unicodeEditor;
    public int editType;
    public String advancedText;
    public boolean autoPopup;
    public String defaultLink;
    public String defaultListValue;
    /** Cleared so a finished entry is loaded again. */
    public boolean keepAlive;
}
