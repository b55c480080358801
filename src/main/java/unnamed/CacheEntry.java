/*
 * Stores one cached object under its key, together with a string of extra information about it.
 */
package unnamed;

/**
 * One cached object under its key: image bytes, a page (MainPage) or an entry (PageEntry). info is
 * the page URL it was stored for, or the response's expiry.
 */
public final class CacheEntry {

    public String key;
    public Object value;
    public String info;

    public CacheEntry(String key, Object value, String info) {
        this.key = key;
        this.value = value;
        this.info = info;
    }
}
