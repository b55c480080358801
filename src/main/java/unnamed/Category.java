/*
 * Holds one category of a paper, with identity based on its id.
 */
package unnamed;

/**
 * A category of a paper; link is the URL of its page. Categories are equal when their ids are.
 */
public final class Category {

    public String id = "";
    public String name = "";
    public String unicodeName = "";
    public String link = "";
    /** link as it was loaded from the store. */
    public String savedLink;
    public boolean checked;
    public byte[] body;
    /** Display order. */
    public int index;

    public boolean equals(Object o) {
        // A null id never equals anything, and hashCode gives 0 for it, which keeps the two
        // consistent.
        return o instanceof Category && id != null && id.equals(((Category) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
