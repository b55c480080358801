/*
 * Holds one paper's details as public fields. Its identity rests on key alone, so equals and
 * hashCode agree, and a Vector or Hashtable finds a paper through any item that carries the same
 * key.
 */
package unnamed;

import java.util.Vector;

/**
 * A paper: key tells papers apart, unicodeName is the name shown. Strings start empty
 * because RecordStorage writes them with writeUTF. Papers are equal when their keys are.
 */
public final class NewsItem {

    public String key = "";
    public String unicodeName = "";
    public String englishName = "";
    /** Language. */
    public String language = "";
    /** Language as shown. */
    public String displayLanguage = "";
    /** Group the paper is listed under. */
    public String group = "";
    /** Version of the category list. */
    public String categoryListVersion = "";
    /** Logo URL. */
    public String logoUrl = "";
    /** Logo bytes. */
    public byte[] logo;
    public Vector categories = new Vector(1, 1);
    /** List order. */
    public int index;
    public boolean inFamily;
    /** Drawn with the phone font. */
    public boolean phoneFont;
    /** Menu entry drawn with the phone font. */
    public boolean naviPhoneFont;
    public boolean published;
    /** Not seen in the family list yet. */
    public boolean isNew;

    /**
     * An item whose key is null equals no item, itself included; otherwise two items with key
     * "np1" are equal whatever their other fields hold.
     */
    public boolean equals(Object o) {
        return o instanceof NewsItem && key != null && key.equals(((NewsItem) o).key);
    }

    /**
     * A null key hashes to 0, and equal keys give equal hash codes, which keeps this in line with
     * equals.
     */
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
