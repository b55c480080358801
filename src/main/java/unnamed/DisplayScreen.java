/*
 * Drives the reading screen. openPaper, showPage and onCommand decide what is shown (the
 * categories or a page), and build turns that into form elements. build also fills rows in step
 * with items, one entry per element, so a focused index maps back to what the row stands for.
 * Choices lead through openCategory, openEntry, the popups or search to load and the PageLoader,
 * and page answers return through showPage. Ad slots arrive in onResult and pictures in the
 * one-argument onResponse; both rebuild while keeping focus and scrolling. Navigator.history is
 * the back stack: showPage pushes onto it and the back command pops it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The reading screen. It lists the categories of the current paper, then a category's page (its
 * picture, search box, entries by title with their icons, pictures and texts, and its slots) as
 * the page loader hands it over, or one entry with its texts. Back walks the pages opened before
 * (Navigator.history), then the categories, then the paper list. It takes the ready ad slots from
 * the ad loader, fetches the pictures, shows a page's popups and is the Submitter of searches,
 * whose answers show as pages.
 */
public final class DisplayScreen extends BaseForm implements Controller, ResultListener, ActionListener,
        ResponseListener, Submitter {

    /**
     * The loader is built with this screen. Its timer is the page refresh that the back command
     * cancels.
     */
    private final PageLoader loader = new PageLoader(this);
    /** Starts the reader's own check for updates (mode 1). */
    private final Command2 checkCommand = new Command2(App.strings[95], null, null, 1, 1);
    /**
     * Set by openPaper before any build lists the categories, which build reads from it.
     */
    private NewsItem paper;
    /** The page shown; null while the categories are listed. */
    private MainPage page;
    /** The URL the page shown was loaded from; a page loaded again from it takes its place. */
    private String pageUrl;
    /** The ad slots ready for the current category. */
    private MainPage ads = new MainPage();
    /**
     * What each row stands for, by element index: a Category, an entry (PageEntry), a
     * LayoutSlot, a ContactItem, an advanced search form (FormPopup), a search button (its
     * TextField), whose field stands for the MainPage or entry that defines the search.
     */
    private final Vector rows = new Vector(8, 8);

    public DisplayScreen() {
        super("");
        // Choosing a row sends selectCommand to this listener, so every row choice arrives in
        // onCommand.
        listener = this;
    }

    /** Lists the paper's categories; reload also starts afresh the way back and the ad slots. */
    public final void openPaper(NewsItem paper, boolean reload) {
        // A null paper changes nothing, and the page or list already shown stays.
        if (paper == null) return;
        this.paper = paper;
        App.currentPaper = paper;
        App.npKey = paper.key;
        // Without reload, the back stack and the ad listener stay as they were.
        if (reload) {
            Navigator.reset();
            AdLoader.getInstance(false).setListener(this, new int[] {1, 1});
        }
        // A null page makes build list the categories.
        page = null;
        build();
    }

    /** Called by the loader with a page to show. */
    public final void showPage(MainPage newPage, boolean keepFocus, String url) {
        // The same page grown (a merge) or loaded again (its refresh) keeps the reader's place.
        boolean again = page != null && url != null && url.equals(pageUrl);
        // Only a different page is pushed. The same object, or a page loaded again from the same
        // URL, replaces the current one, so a refresh does not grow the back stack.
        if (page != null && page != newPage && !again) Navigator.history.addElement(page);
        page = newPage;
        pageUrl = url;
        // Collecting the ready slots also restarts ad polling after an error or an empty answer.
        ads = AdLoader.getInstance(false).collectReady();
        // A page loaded again keeps the reader's focus and scrolling; a new page starts with the
        // focus that build gives it.
        if (again) rebuild();
        else build();
    }

    /** New slots rebuild the page. */
    public final void onResult(MainPage ready) {
        // While the categories are listed, the slots are only kept, and the next page build places
        // them.
        ads = ready;
        if (page != null) rebuild();
    }

    /** Builds again; the focus and the scrolling stay where the reader left them. */
    private void rebuild() {
        // build calls reset, which zeroes focus and scrolling, so both are saved first.
        int focus = focusIndex, offset = scrollOffset;
        build();
        // They are restored only if the index still exists. When the rebuilt page has fewer
        // elements, the focus that build chose stays.
        if (focus < items.size()) {
            focusIndex = focus;
            scrollOffset = offset;
        }
    }

    /** After each page answer: the page's subscription popup (once); a polled popup may wait. */
    public final void onResponse(MainPage shown, HttpRequest response) {
        // The answer for the page opened last ends its loading, also when it is not shown (malformed).
        if (response.completed && response.url.equals(PageLoader.currentUrl)) App.loadingIndicator.hide();
        // find first checks that a handler exists for the id. The false flag, unlike the true sent
        // from the subscription row, keeps repeated answers from asking again.
        if (shown != null && shown.subscriptionId != null && HandlerRegistry.find(shown.subscriptionId) != null) {
            HandlerRegistry.dispatch(shown.subscriptionId, false);
        }
        refresh();
    }

    /** A picture for the page: kept in the image cache, where the page then finds it. */
    public final void onResponse(HttpRequest response) {
        // Only a completed answer is stored, under its own URL, which is the key image() looks up
        // on the next build.
        if (response.completed) Loader.store(0, new CacheEntry(response.url, response.response, response.url));
        // A rebuild follows only when the picture is now in the cache.
        if (page != null && Loader.loadCached(0, response.url, false) != null) rebuild();
    }

    /** A picture that does not come leaves the loading picture in its place. */
    public final void onError(Exception e, HttpRequest response) {
    }

    /**
     * Back here after a form: a registration sent with success says so in the next requests (the
     * registered flag of the URL suffix), and what a registration form asked to keep is saved.
     */
    public final void onShow() {
        // The flag is cleared first, so the suffix is changed once per successful registration.
        if (App.reloadNeeded) {
            App.reloadNeeded = false;
            App.isRegistered = true;
            if (NetworkLoader.urlSuffix != null) {
                // The suffix is carried by later requests, so swapping the flag here marks all of
                // them as registered.
                NetworkLoader.urlSuffix = FormPage.replaceToken(NetworkLoader.urlSuffix, "&isReg=N", "&isReg=Y");
            }
        }
        if (App.pendingSave) {
            // Cleared before the save, so the save runs once per request.
            App.pendingSave = false;
            App.save();
        }
    }

    /** A popup polled meanwhile shows once this screen is painted: only then the reader sees it. */
    public final void paint() {
        super.paint();
        showPolledPopups();
    }

    /**
     * Only while this screen is shown: a popup taken is shown at once, or would be lost. No other
     * screen switch comes between the look and the popup.
     */
    private void showPolledPopups() {
        synchronized (App.midlet) {
            if (AppRunner.currentScreen != this) return;
            FormPopup popup = null;
            // The registration popup goes before the share popup. Only one popup is taken per
            // paint, and the other waits for the next one.
            if (App.registrationPopup != null) {
                popup = App.registrationPopup;
                // Clearing the field inside the lock means a later paint can never show the same
                // popup twice.
                App.registrationPopup = null;
            } else if (App.sharePopup != null && App.sharePopup.ready) {
                popup = App.sharePopup;
                App.sharePopup = null;
            }
            if (popup != null) new FormPage(popup).build();
        }
    }

    public final void onCommand(Command2 cmd) {
        // Compared by identity, as with every Command2.
        if (cmd == checkCommand) {
            new UpgradeCheckScreen((short) 1, true);
            return;
        }
        if (cmd == App.backCommand) {
            // Leaving a page ends its refresh; a page with a refresh time shown again starts it again.
            if (loader.timer != null) loader.timer.cancel();
            // pageUrl is set again only when a page's refresh resumes, so a later answer for that
            // URL replaces the page in place instead of pushing it.
            pageUrl = null;
            if (!Navigator.history.isEmpty()) {
                // The last element is the page left most recently.
                page = (MainPage) Navigator.history.lastElement();
                Navigator.history.removeElement(page);
                if (page.refreshTime > 0) {
                    loader.resume(page);
                    pageUrl = page.url;
                }
                build();
            } else if (page != null) {
                page = null;
                build();
            } else {
                App.showScreen(5);
            }
            return;
        }
        int index = getSelectedIndex();
        // Only select reaches the rows. A focus of -1 or one past the last row does nothing.
        if (cmd != BaseCanvas.selectCommand || index < 0 || index >= rows.size()) return;
        Object row = rows.elementAt(index);
        if (row instanceof Category) {
            openCategory((Category) row);
        } else if (row instanceof PageEntry) {
            openEntry((PageEntry) row);
        } else if (row instanceof LayoutSlot) {
            LayoutSlot slot = (LayoutSlot) row;
            // A slot's popup takes precedence over its landing URL.
            if (slot.popup != null) new FormPage(slot.popup).build();
            else if (slot.landingUrl != null) LinkHandler.dispatchAction(slot.landingUrl);
        } else if (row instanceof String) {
            // The page's subscription row asks for its popup even when it was shown before.
            HandlerRegistry.dispatch((String) row, true);
        } else if (row instanceof ContactItem) {
            new FormPage(((ContactItem) row).popup).build();
        } else if (row instanceof FormPopup) {
            openSearch((FormPopup) row);
        } else if (row instanceof TextField) {
            search((TextField) row);
        }
    }

    /** An advanced search form, sent through this screen, so its answer shows as a page. */
    private void openSearch(FormPopup popup) {
        // The submitter is set before build, so sending the form goes to submit here and its
        // answer shows as a page.
        FormPage form = new FormPage(popup);
        form.submitter = this;
        form.build();
    }

    /**
     * Sends what is typed in a search box (the row of its field stands for the page or entry that
     * defines it) to its link by its method.
     */
    private void search(TextField field) {
        // addSearch appends the field and then its button. The field's own row, found through its
        // index in items, therefore holds the page or entry that defines the search.
        Object source = rows.elementAt(items.indexOf(field));
        // The typed text is URL-encoded before it goes into a query string or a body.
        String text = NetworkLoader.urlEncode(field.getValue()), link, method, data;
        if (source instanceof MainPage) {
            MainPage p = (MainPage) source;
            link = p.searchLink;
            method = p.method;
            // The text goes into the value in place of the name.
            data = FormPage.replaceToken(p.value, p.name, text);
        } else {
            PageEntry entry = (PageEntry) source;
            link = entry.link;
            method = entry.searchMethod;
            // An entry's search keeps no name: the text follows its value.
            data = entry.searchValue + text;
        }
        // POST sends the data as the body. Any other method appends it to the link, so for example
        // "find?q=" with "abc" loads "find?q=abc".
        if ("POST".equals(method)) submit(link, data);
        else submit(link + data, null);
    }

    /**
     * Loads the answer to a search as a page: a URL that carries the text (GET), or the body
     * posted to the target. A relative one is on the app's server.
     */
    public final void submit(String url, String body) {
        // Any URL that starts with "http", including "https", is kept as it is. Others, such as
        // "/s", become App.serverUrl + "/s".
        if (!url.startsWith("http")) url = App.serverUrl + url;
        PageEntry entry = new PageEntry();
        entry.link = url;
        if (body != null) {
            entry.method = "POST";
            entry.postData = body;
        }
        // A search page is finished and kept alive like a category page; only a body switches it
        // to POST.
        entry.finished = entry.keepAlive = true;
        // Every search is asked afresh.
        Loader.remove(2, url);
        // This screen is brought forward, because submit can be called from an advanced search
        // form screen.
        AppRunner.getInstance().show(this);
        load(entry);
    }

    private void openCategory(Category category) {
        // The chosen category is recorded and appended to the usage report as a ct element.
        App.categoryId = category.id;
        App.usageReport.append("<ct>").append(category.id).append("</ct>");
        // The old category's slots are cleared; the new ones arrive later through onResult.
        AdLoader.getInstance(false).clearSlots();
        PageEntry entry = new PageEntry();
        entry.title = category.name;
        entry.link = category.link;
        entry.finished = true;
        entry.keepAlive = true;
        load(entry);
    }

    private void openEntry(PageEntry entry) {
        if (entry.uid != null) {
            // An entry with a uid is appended to the classified report and remembered with its
            // title.
            App.classifiedUsageReport.append("<uid>").append(entry.uid).append("</uid>");
            App.selectedUids.put(entry.uid, entry.title);
        }
        if (entry.popup != null) {
            new FormPage(entry.popup).build();
        } else {
            // A more link (a dummy entry, not finished) loads its page later and merges it in.
            entry.keepAlive = entry.finished = !entry.isDummy;
            load(entry);
        }
    }

    private void load(PageEntry entry) {
        // An entry without a wait text shows an empty loading text.
        App.loadingIndicator.setText(entry.waitText != null ? entry.waitText : "");
        App.loadingIndicator.show(Theme.loadingStyle.backgroundColor);
        loader.open(entry);
        // A more link's page is fetched a moment after its scratch page shows: the bar stays on.
        if (!entry.finished) App.loadingIndicator.show(Theme.loadingStyle.backgroundColor);
    }

    /**
     * Rebuilds the rows for what is shown; focus goes back to the first row. Pages and slots come
     * on the network and ad threads, so a whole build takes its turn with painting.
     */
    private synchronized void build() {
        // reset clears the elements, the commands, the focus and the scrolling, so both commands
        // are added again. rows is cleared too, to stay aligned with items.
        reset();
        addCommand(App.backCommand);
        addCommand(checkCommand);
        rows.removeAllElements();
        if (page == null) {
            // The paper's name is a text element with a null row, so row indexes still match
            // element indexes.
            addText(paper.unicodeName, Theme.pageStyle, null);
            for (int i = 0; i < paper.categories.size(); i++) {
                Category category = (Category) paper.categories.elementAt(i);
                addRow(category.name, null, category);
            }
        } else {
            if (page.imageLink != null) addImage(page.imageLink);
            if (page.buttonText != null) {
                addSearch(page, page.exText, page.defaultValue, page.unicodeEditor, page.editType, page.buttonText);
            }
            if (page.advancedPopup != null) addRow(page.advancedText, null, page.advancedPopup);
            for (int i = 0; i < page.items.size(); i++) {
                Object item = page.items.elementAt(i);
                if (item instanceof PageEntry) {
                    addEntry((PageEntry) item);
                } else if (item instanceof LayoutSlot) {
                    // Slots listed in the page itself are inserted at the current end, which is
                    // the same as appending them.
                    addSlot((LayoutSlot) item, rows.size());
                }
            }
            if (page.subscriptionId != null && HandlerRegistry.find(page.subscriptionId) != null) {
                // The row's target is the id string, which onCommand hands to HandlerRegistry.
                addRow(HandlerRegistry.getLabel(page.subscriptionId), null, page.subscriptionId);
            }
            // Slots p1 and p2 go in at the config's p1index and p2index.
            for (int i = 0; i < ads.items.size(); i++) {
                LayoutSlot slot = (LayoutSlot) ads.items.elementAt(i);
                // The ready slots go in after the page, so their indexes refer to the built rows.
                // For example, p1Index 3 with 10 rows inserts at 3 and shifts the rest down, while
                // 50 appends at 10.
                addSlot(slot, slot.position == 0 ? AdLoader.p1Index : AdLoader.p2Index);
            }
        }
        // One repaint follows the whole build, not each element.
        refresh();
    }

    /**
     * An entry that opens (a link, a popup or inline data) is a row with its icon; on the page made
     * for it when it opened (no server answer, so no status) it shows whole. Its picture and texts
     * follow (and there its inline data), then a row per contact, its search box, its advanced
     * search and its more link.
     */
    private void addEntry(PageEntry entry) {
        // A page with no status was made here when the entry opened, and its first item is the
        // entry itself.
        boolean whole = page.status == null && page.items.elementAt(0) == entry;
        // An entry with its own search box is shown as a title; its button row is the way to act
        // on it.
        if (!whole && entry.buttonText == null
                && (entry.popup != null || entry.link != null || entry.data != null)) {
            addItem(new MenuItem(entry.title, null, image(entry.iconLink), 4, entry.width, entry.height,
                    true, false, false));
            // The row is added after its element, keeping both vectors at the same length.
            rows.addElement(entry);
        } else {
            addText(entry.title, Theme.pageStyle, null);
        }
        if (entry.imgLink != null) addImage(entry.imgLink);
        for (int i = 0; i < entry.texts.size(); i++) {
            Object text = entry.texts.elementAt(i);
            // Byte texts are decoded as UTF-8; string texts are read as table markup.
            addText(text instanceof byte[] ? utf8((byte[]) text) : tableText((String) text), Theme.normalItemStyle, null);
        }
        if (whole && entry.data != null) addText(utf8(entry.data), Theme.normalItemStyle, null);
        for (int i = 0; i < entry.contacts.size(); i++) {
            ContactItem contact = (ContactItem) entry.contacts.elementAt(i);
            addRow(contact.text, null, contact);
        }
        if (entry.buttonText != null) {
            addSearch(entry, entry.exText, entry.defaultValue, entry.unicodeEditor, entry.editType, entry.buttonText);
        }
        if (entry.advancedPopup != null) {
            addRow(entry.advancedText, null, entry.advancedPopup);
            // Its form opens by itself the first time the page shows.
            if (entry.autoPopup && !entry.advancedPopup.shown) openSearch(entry.advancedPopup);
        }
        if (entry.moreText != null && entry.moreLink != null) {
            // The more link is a dummy entry that shares the entry's texts. openEntry then marks
            // it unfinished, so its page is merged in later.
            PageEntry more = new PageEntry();
            more.title = entry.title;
            more.texts = entry.texts;
            more.link = more.innerLink = more.moreLink = entry.moreLink;
            more.waitText = entry.waitText;
            more.isDummy = true;
            addRow(entry.moreText, null, more);
        }
    }

    /** A slot shown: its beacon is fetched (once a slot). */
    private void addSlot(LayoutSlot slot, int at) {
        if (slot.beaconUrl != null) AdLoader.fetchBeacon(slot);
        Image image = slot.image;
        // A slot without a decoded image gets one made from its raw data, when it has any.
        if (image == null && slot.data != null) image = FamilyListScreen.createImage(slot.data);
        String text = slot.text != null ? slot.text : (slot.altText != null ? slot.altText : "");
        MenuItem row = new MenuItem(text, null, image, 4, slot.width, slot.height, true, false, false);
        // The index is clamped: -2 becomes 0, and 20 with 12 rows becomes 12, which is an append.
        at = Math.min(Math.max(at, 0), rows.size());
        // The element and its row are inserted at the same index, so the alignment of items and
        // rows holds.
        insertItem(row, at);
        rows.insertElementAt(slot, at);
    }

    private void addRow(String text, Image icon, Object target) {
        addItem(new MenuItem(text, null, icon, 4, 0, 0, true, false, false));
        rows.addElement(target);
    }

    private void addText(String text, Style style, Object target) {
        addItem(new TextBlock(text, style, false));
        rows.addElement(target);
    }

    private void addImage(String url) {
        addItem(new ImageItem(image(url), false, null, ImageItem.LAYOUT_CENTER, false, null));
        // A picture has a null row, which matches no row type in onCommand, so choosing it does
        // nothing.
        rows.addElement(null);
    }

    /** A search box: its field (the unicode editor where asked), then its button. */
    private void addSearch(Object source, String hint, String text, boolean unicode, int constraints,
            String button) {
        TextField field = new TextField(hint != null ? hint : "", text != null ? text : "", 1000,
                constraints, 3, 1, unicode ? 1 : 0, 0);
        addItem(field);
        // The field's row holds the source and the button's row holds the field; search relies on
        // this order.
        rows.addElement(source);
        addRow(button, null, field);
    }

    /** The picture at url from the image cache; until it has come, the loading picture. */
    private Image image(String url) {
        if (url == null) return null;
        // Cache 0 holds the pictures that onResponse stores.
        Image image = (Image) Loader.loadCached(0, url, false);
        if (image != null) return image;
        // On a cache miss, a silent GET is queued with this screen as listener; its answer comes
        // to onResponse, which stores it and rebuilds.
        HttpRequest request = new HttpRequest(0, url, "GET", null, 1, this, false);
        request.showProgress = false;
        request.silent = true;
        NetworkLoader.getInstance().enqueue(request);
        // Until the picture arrives, the shared loading image stands in its place.
        return (Image) AppRunner.images.get("loadimg");
    }

    private static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform's default encoding is used.
            return new String(bytes);
        }
    }

    /** A table as text: a row per line, its cells apart by " | ". */
    private static String tableText(String table) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < table.length()) {
            // Without a further '<', the rest of the string is taken as text.
            int open = table.indexOf('<', i);
            if (open < 0) open = table.length();
            sb.append(table.substring(i, open).trim());
            int close = table.indexOf('>', open);
            // An unclosed tag ends the parse, and what follows it is dropped.
            if (close < 0) break;
            String tag = table.substring(open + 1, close);
            // For example, "<tr><td>a</td><td>b</td></tr>" gives "a | b": the first cell opens an
            // empty buffer, the second adds " | ", and "</tr" ends the line, which trim then
            // removes.
            if (tag.startsWith("/tr")) sb.append('\n');
            else if ((tag.startsWith("td") || tag.startsWith("th")) && sb.length() > 0
                    && sb.charAt(sb.length() - 1) != '\n') sb.append(" | ");
            i = close + 1;
        }
        return sb.toString().trim();
    }
}
