/*
 * Holds three static Hashtables of CacheEntry keyed by string. Callers store through store and
 * read through loadCached; release clears every key that holds a given object, in all buckets.
 * Subclasses act as response listeners that use merge and showPage to put a parsed page on the
 * home screen, and restart reloads the saved paper from record storage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the page loader: the shared in-memory cache (bucket 0 images, bucket 2 pages), the
 * merge of a partial page and the hand-over of a page to the reading screen.
 */
public abstract class Loader implements ResponseListener {

    /** True once the current paper has been loaded onto the reading screen. */
    public static boolean ready;

    /**
     * The bucket argument indexes this array directly, so it must be 0, 1 or 2.
     */
    private static final Hashtable[] buckets = {new Hashtable(), new Hashtable(), new Hashtable()};

    /** The cached value, or null on a miss; take removes it from the cache. */
    public static Object loadCached(int bucket, String key, boolean take) {
        // A null key is a miss, because Hashtable does not accept null keys.
        if (key == null) return null;
        CacheEntry entry = (CacheEntry) (take ? buckets[bucket].remove(key) : buckets[bucket].get(key));
        return entry == null ? null : entry.value;
    }

    /** Image bytes are decoded once here, so bucket 0 hands back Images. */
    public static void store(int bucket, CacheEntry entry) {
        // Example: raw bytes stored under an image URL in bucket 0 are replaced by the decoded
        // Image. If decoding gives null, nothing is cached.
        if (bucket == 0 && entry.value instanceof byte[]) {
            entry.value = FamilyListScreen.createImage((byte[]) entry.value);
            if (entry.value == null) return;
        }
        // Entries with a null key or value are skipped, since Hashtable rejects nulls.
        if (entry.key != null && entry.value != null) buckets[bucket].put(entry.key, entry);
    }

    public static void remove(int bucket, String key) {
        if (key != null) buckets[bucket].remove(key);
    }

    /** Drops every cache entry that holds the resource. */
    public static void release(Object resource) {
        for (int i = 0; i < buckets.length; i++) {
            Enumeration keys = buckets[i].keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Compares by identity, so only entries holding that exact object are dropped.
                if (((CacheEntry) buckets[i].get(key)).value == resource) buckets[i].remove(key);
            }
        }
    }

    /** Loads the paper App.npKey names onto the reading screen. */
    public static void restart() {
        // A missing record leaves currentPaper null and ready false, and the home screen is not
        // touched.
        App.currentPaper = RecordStorage.loadMember(App.npKey);
        ready = App.currentPaper != null;
        if (ready) AppRunner.home.openPaper(App.currentPaper, true);
    }

    /** Appends the entries of a partial page to the page shown. */
    public final void merge(MainPage from, MainPage into) {
        // Entries are appended in order and shared by reference. from is left unchanged.
        for (int i = 0; i < from.items.size(); i++) {
            into.items.addElement(from.items.elementAt(i));
        }
    }

    /**
     * Hands the page to the reading screen; show makes that screen current, unless a form or a
     * dialog the page opened while it was parsed (its popup) is in front.
     */
    public final void showPage(MainPage page, boolean keepFocus, boolean show, String url) {
        if (page == null) return;
        // The busy bar is hidden before the home screen takes the page, so it is not drawn over
        // the finished page.
        App.loadingIndicator.hide();
        AppRunner.home.showPage(page, keepFocus, url);
        BaseCanvas front = AppRunner.currentScreen;
        // A FormPage or Alert2 that is already current stays in front. The page is still loaded
        // behind it.
        if (show && !(front instanceof FormPage || front instanceof Alert2)) AppRunner.getInstance().show(AppRunner.home);
    }
}
