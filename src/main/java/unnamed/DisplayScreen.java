package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The reading screen. It lists the categories of the current paper, then a category's page (its
 * entries by title and its slots) as the page loader hands it over, or one entry with its texts.
 * Back walks the pages opened before (Navigator.history), then the categories, then the paper
 * list. It takes the ready ad slots from the ad loader and shows a page's popups.
 */
public final class DisplayScreen extends BaseForm implements Controller, ResultListener, ActionListener {

    private final PageLoader loader = new PageLoader(this);
    private NewsItem paper;
    /** The page shown; null while the categories are listed. */
    private MainPage page;
    /** The ad slots ready for the current category. */
    private MainPage ads = new MainPage();
    /** What each row stands for (Category, HttpRequest2 or LayoutSlot), by element index. */
    private final Vector rows = new Vector(8, 8);

    public DisplayScreen() {
        super("");
        listener = this;
    }

    /** Lists the paper's categories; reload also starts afresh the way back and the ad slots. */
    public final void openPaper(NewsItem paper, boolean reload) {
        if (paper == null) return;
        this.paper = paper;
        App.currentPaper = paper;
        App.npKey = paper.title;
        if (reload) {
            Navigator.reset();
            AdLoader.getInstance(false).setListener(this, new int[] {1, 1});
        }
        page = null;
        build();
    }

    /** Called by the loader with a page to show. */
    public final void showPage(MainPage newPage, boolean keepFocus, String url) {
        if (page != null && page != newPage) Navigator.history.addElement(page);
        page = newPage;
        // Collecting the ready slots also restarts ad polling after an error or an empty answer.
        ads = AdLoader.getInstance(false).collectReady();
        build();
    }

    /** New slots rebuild the page; the focus and the scrolling stay where the reader left them. */
    public final void onResult(MainPage ready) {
        ads = ready;
        if (page == null) return;
        int focus = focusIndex, offset = scrollOffset;
        build();
        if (focus < items.size()) {
            focusIndex = focus;
            scrollOffset = offset;
        }
    }

    /** After each page answer: the page's subscription popup (once) and the polled popups. */
    public final void onResponse(MainPage shown, HttpRequest response) {
        // The answer for the page opened last ends its loading, also when it is not shown (malformed).
        if (response.completed && response.url.equals(PageLoader.currentUrl)) App.loadingIndicator.hide();
        if (shown != null && shown.subscriptionId != null && HandlerRegistry.find(shown.subscriptionId) != null) {
            HandlerRegistry.dispatch(shown.subscriptionId, false);
        }
        showPolledPopups();
    }

    public final void onShow() {
        showPolledPopups();
    }

    /** Only while this screen is shown: a popup taken is shown at once, or would be lost. */
    private void showPolledPopups() {
        if (AppRunner.currentScreen != this) return;
        FormPopup popup = null;
        if (App.popupAd != null) {
            popup = App.popupAd;
            App.popupAd = null;
        } else if (App.overlayAd != null && App.overlayAd.ready) {
            popup = App.overlayAd;
            App.overlayAd = null;
        }
        if (popup != null) new FormPage(popup).build();
    }

    public final void onCommand(Command2 cmd) {
        if (cmd == App.backCommand) {
            if (!Navigator.history.isEmpty()) {
                page = (MainPage) Navigator.history.lastElement();
                Navigator.history.removeElement(page);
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
        if (cmd != BaseCanvas.selectCommand || index < 0 || index >= rows.size()) return;
        Object row = rows.elementAt(index);
        if (row instanceof Category) {
            openCategory((Category) row);
        } else if (row instanceof HttpRequest2) {
            openEntry((HttpRequest2) row);
        } else if (row instanceof LayoutSlot) {
            LayoutSlot slot = (LayoutSlot) row;
            if (slot.popup != null) new FormPage(slot.popup).build();
            else if (slot.landingUrl != null) LinkHandler.dispatchAction(slot.landingUrl);
        } else if (row instanceof String) {
            // The page's subscription row asks for its popup even when it was shown before.
            HandlerRegistry.dispatch((String) row, true);
        }
    }

    private void openCategory(Category category) {
        App.categoryId = category.id;
        App.usageReport.append("<ct>").append(category.id).append("</ct>");
        AdLoader.getInstance(false).clearSlots();
        HttpRequest2 request = new HttpRequest2();
        request.title = category.name;
        request.contentType = category.value;
        request.finished = true;
        request.keepAlive = true;
        load(request);
    }

    private void openEntry(HttpRequest2 entry) {
        if (entry.uid != null) {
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

    private void load(HttpRequest2 request) {
        App.loadingIndicator.setText(request.waitText != null ? request.waitText : "");
        App.loadingIndicator.show(Theme.loadingStyle.backgroundColor);
        loader.open(request);
        // A more link's page is fetched a moment after its scratch page shows: the bar stays on.
        if (!request.finished) App.loadingIndicator.show(Theme.loadingStyle.backgroundColor);
    }

    /**
     * Rebuilds the rows for what is shown; focus goes back to the first row. Pages and slots come
     * on the network and ad threads, so a whole build takes its turn with painting.
     */
    private synchronized void build() {
        reset();
        addCommand(App.backCommand);
        rows.removeAllElements();
        if (page == null) {
            addText(paper.guid, Theme.pageStyle, null);
            for (int i = 0; i < paper.attachments.size(); i++) {
                Category category = (Category) paper.attachments.elementAt(i);
                addRow(category.name, null, category);
            }
        } else {
            for (int i = 0; i < page.items.size(); i++) {
                Object item = page.items.elementAt(i);
                if (item instanceof HttpRequest2) {
                    addEntry((HttpRequest2) item);
                } else if (item instanceof LayoutSlot) {
                    addSlot((LayoutSlot) item, rows.size());
                }
            }
            if (page.subscriptionId != null && HandlerRegistry.find(page.subscriptionId) != null) {
                addRow(HandlerRegistry.getLabel(page.subscriptionId), null, page.subscriptionId);
            }
            // Slots p1 and p2 go in at the config's p1index and p2index.
            for (int i = 0; i < ads.items.size(); i++) {
                LayoutSlot slot = (LayoutSlot) ads.items.elementAt(i);
                addSlot(slot, slot.position == 0 ? AdLoader.loadCount : AdLoader.errorCount);
            }
        }
        refresh();
    }

    /** An entry with a link or a popup is a row; its texts follow, then its more link. */
    private void addEntry(HttpRequest2 entry) {
        if (entry.popup != null || entry.contentType != null) addRow(entry.title, null, entry);
        else addText(entry.title, Theme.pageStyle, null);
        for (int i = 0; i < entry.texts.size(); i++) {
            Object text = entry.texts.elementAt(i);
            addText(text instanceof byte[] ? utf8((byte[]) text) : tableText((String) text), Theme.normalItemStyle, null);
        }
        if (entry.moreText != null && entry.scheme != null) {
            HttpRequest2 more = new HttpRequest2();
            more.title = entry.title;
            more.texts = entry.texts;
            more.contentType = more.url = more.scheme = entry.scheme;
            more.waitText = entry.waitText;
            more.isDummy = true;
            addRow(entry.moreText, null, more);
        }
    }

    private void addSlot(LayoutSlot slot, int at) {
        Image image = slot.image;
        if (image == null && slot.data != null) image = FamilyListScreen.createImage(slot.data);
        String text = slot.text != null ? slot.text : (slot.altText != null ? slot.altText : "");
        MenuItem row = new MenuItem(text, null, image, 4, image == null ? 0 : image.getWidth(),
                image == null ? 0 : image.getHeight(), true, false, false);
        at = Math.min(Math.max(at, 0), rows.size());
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

    private static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    /** A table as text: a row per line, its cells apart by " | ". */
    private static String tableText(String table) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < table.length()) {
            int open = table.indexOf('<', i);
            if (open < 0) open = table.length();
            sb.append(table.substring(i, open).trim());
            int close = table.indexOf('>', open);
            if (close < 0) break;
            String tag = table.substring(open + 1, close);
            if (tag.startsWith("/tr")) sb.append('\n');
            else if ((tag.startsWith("td") || tag.startsWith("th")) && sb.length() > 0
                    && sb.charAt(sb.length() - 1) != '\n') sb.append(" | ");
            i = close + 1;
        }
        return sb.toString().trim();
    }
}
