package unnamed;

import java.util.Vector;

/**
 * A paper: title is its key, guid the name shown, attachments its categories. Strings start empty
 * because RecordStorage writes them with writeUTF. Papers are equal when their titles are.
 */
public final class NewsItem {

    public String title = "";
    public String guid = "";
    public String link = "";
    /** Language. */
    public String category = "";
    /** Language as shown. */
    public String description = "";
    /** Group the paper is listed under. */
    public String source = "";
    /** Version of the category list. */
    public String pubDate = "";
    /** Logo URL. */
    public String author = "";
    /** Logo bytes. */
    public byte[] body;
    public Vector attachments = new Vector(1, 1);
    /** List order. */
    public int index;
    public boolean inFamily;
    /** Drawn with the phone font. */
    public boolean active;
    /** Menu entry drawn with the phone font. */
    public boolean highlighted;
    public boolean published;
    /** Not seen in the family list yet. */
    public boolean isNew;

    public boolean equals(Object o) {
        return o instanceof NewsItem && title != null && title.equals(((NewsItem) o).title);
    }

    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }
}
