/*
 * Runs once from a Timer and queues at most one HttpRequest. It does nothing when
 * PageLoader.currentUrl no longer equals url, or, for a refresh, when AppRunner.home is not the
 * current screen.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Fetches a page again for its loader, unless another page has been opened since. A page that is
 * already cached (it was shown) is fetched as a partial page (type 4) and merged into it; one that
 * never arrived is fetched whole. A refresh fetches the page whole, quietly, and only while the
 * reading screen is in front.
 */
public final class RetryTask extends TimerTask {

    private final String url;
    private final PageEntry entry;
    private final Loader loader;
    private final boolean refresh;

    public RetryTask(String url, PageEntry entry, Loader loader) {
        this(url, entry, loader, false);
    }

    public RetryTask(String url, PageEntry entry, Loader loader, boolean refresh) {
        this.url = url;
        this.entry = entry;
        this.loader = loader;
        this.refresh = refresh;
    }

    public final void run() {
        if (!url.equals(PageLoader.currentUrl) || refresh && AppRunner.currentScreen != AppRunner.home) return;
        // A hit in the type-2 cache, the entry's data or its innerLink each count as proof that
        // the page was shown.
        boolean shown = Loader.loadCached(2, url, false) != null || entry.data != null || entry.innerLink != null;
        // A refresh of a cached page still asks for type 2, because refresh overrides shown.
        int type = shown && !refresh ? 4 : 2;
        entry.finished = true;
        HttpRequest again = new HttpRequest(type, url, "GET", null, 1, loader, true);
        again.silent = refresh;
        NetworkLoader.getInstance().enqueue(again);
    }
}
