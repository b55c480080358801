/*
 * Lists either the stored family and non-family entries or a fetched list, and turns a choice into
 * opening or adding that entry. The constructor and onCommand drive rebuildMenu, which refills
 * entries through loadEntries or queues a request whose result comes back through onResponse.
 * buildIndex derives groupKeys and groupFlags from entries, and rebuildMenu turns them into group
 * headers. Entry menu items carry their index in entries as their key, so entries, the static mode
 * and the group state are shared by the builder and the command handler. A fetched entry is added
 * through showNonFamilyPicker and selectEntry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shows either the stored family and non-family entries (mode 2) or the entries fetched from
 * UpgradeCheckScreen.nonFamilyListUrl (mode 1). mode is static so the response callback can tell which list
 * is showing.
 */
public final class FamilyListScreen extends FormScreen implements ActionListener, ResponseListener {
    /**
     * Set by every rebuildMenu call; onCommand reads it to send fetched selections to the picker
     * and to decide whether back reloads from storage.
     */
    public static int mode;
    /**
     * Entry menu keys are indexes into this vector; loadEntries refills it in place, while
     * onResponse replaces it with the parsed list before rebuilding.
     */
    private Vector entries = new Vector(1, 1);
    /**
     * Set when the fetch is queued and cleared in onResponse; while set, loadEntries queues no
     * second request and the empty text stays blank.
     */
    private boolean loading;
    private ChoiceItem choice = null;
    /**
     * Keys of the picker's choices in display order, so the confirm handler can turn the chosen
     * index back into a stored record.
     */
    public String[] nonFamilyIds = null;
    public NewsItem selectedEntry = null;
    /**
     * When true, rebuildMenu lists every group header and puts the entries of expandedGroup alone
     * under its header.
     */
    public boolean groupExpanded;
    public String expandedGroup;
    /**
     * Per group, a comma-separated string of "new," markers and each entry's naviPhoneFont flag.
     * Example: a new entry with false then an old one with true give "new,false,true,", so the
     * header is starred and highlighted.
     */
    public Hashtable groupFlags = new Hashtable();
    /**
     * Group names in first-seen order without duplicates, which fixes the header order.
     */
    public Vector groupKeys = new Vector(1, 1);

    /**
     * With withImage true, only entries that have a logo are added, each with its image; with
     * false, only entries without a logo are added. Each menu key is the entry's index in the
     * vector as a decimal string, which onCommand parses back, so the vector must not change
     * between building and selecting.
     */
    private void addEntries(Vector vector, boolean withImage, boolean scrollToCurrent) {
        for (int i = 0; i < vector.size(); i++) {
            NewsItem item = (NewsItem) vector.elementAt(i);
            if (withImage) {
                if (item.logo == null) continue;
                MenuItem menuItem = new MenuItem(item.unicodeName + (item.isNew ? " *" : ""), null, createImage(item.logo), 4, 0, 0, true, item.naviPhoneFont, false);
                menuItem.key = i + "";
                this.addItem(menuItem);
                // Scrolling to the item just added leaves the current entry focused once the list
                // is built.
                if (scrollToCurrent && App.currentPaper != null && App.currentPaper.key.equals(item.key)) {
                    this.scrollTo(this.items.size() - 1);
                }
                continue;
            }
            if (item.logo != null) continue;
            MenuItem menuItem = new MenuItem(item.unicodeName + (item.isNew ? " *" : ""), null, null, 4, 0, 0, true, item.naviPhoneFont, false);
            menuItem.key = i + "";
            this.addItem(menuItem);
            if (!scrollToCurrent || App.currentPaper == null || !App.currentPaper.key.equals(item.key)) continue;
            this.scrollTo(this.items.size() - 1);
        }
    }

    public FamilyListScreen() {
        super(App.strings[86], 0, Theme.listStyle);
        this.fullScreen = true;
        this.setColors(-16777216, -16777216, -16777216, -16777216);
        // This writes the shared Theme.listStyle object, so every screen that reads it sees this
        // background.
        Theme.listStyle.backgroundColor = -328966;
        // Builds and shows the stored list at once.
        this.rebuildMenu(true, 2, true);
    }

    /**
     * Rebuilds the whole menu. Level 2 lists the stored entries and level 1 the fetched ones.
     * reload false keeps the current entries, as when a group is expanded or a response has
     * just filled them. show only decides whether the screen is shown at the end.
     */
    private void rebuildMenu(boolean show, int level, boolean reload) {
        if (!Loader.ready) {
            GlyphRenderer.init();
        }
        App.reload(false, false);
        Theme.hintStyle.setColor(1, Theme.fontSizes[1]);
        Theme.disabledStyle.setColor(0, App.textColor);
        App.loadingIndicator.hide();
        // Assigned before any item is built, because the single-entry shortcut at the end calls
        // onCommand, which reads mode.
        mode = level;
        // Old items and content are dropped so the build starts from an empty list.
        this.reset();
        this.clearContent();
        if (reload) {
            this.loadEntries(level);
        }
        MenuItem mitem = null;
        if (App.groupByLanguage) {
            if (this.groupExpanded) {
                for (int i = 0; i < this.groupKeys.size(); ++i) {
                    String key = (String)this.groupKeys.elementAt(i);
                    String flags = (String)this.groupFlags.get(key);
                    boolean isNew = flags.indexOf("new") != -1;
                    boolean isHighlighted = flags.indexOf("true") != -1;
                    if (key.equals(this.expandedGroup)) {
                        // The open group's header is passed false in the seventh slot, unlike the
                        // other headers.
                        mitem = new MenuItem(key + (isNew ? " *" : ""), null, null, 1, 0, 0, false, isHighlighted, false);
                        mitem.key = key;
                        this.addItem(mitem);
                        // Entries are inserted under the header, then the focus goes to the first
                        // of them (the open header itself is disabled).
                        int firstEntryIndex = this.items.size();
                        for (int j = 0; j < this.entries.size(); ++j) {
                            NewsItem item = (NewsItem)this.entries.elementAt(j);
                            // An entry belongs to the group when its group is the group key.
                            if (!key.equals(item.group)) continue;
                            MenuItem entryItem = new MenuItem(item.unicodeName + (item.isNew ? " *" : ""), null, null, 5, 0, 0, true, item.naviPhoneFont, false);
                            // Each key is the index j in entries, the same scheme addEntries uses,
                            // so onCommand resolves both alike.
                            entryItem.key = j + "";
                            this.addItem(entryItem);
                        }
                        this.scrollTo(firstEntryIndex);
                        continue;
                    }
                    mitem = new MenuItem(key + (isNew ? " *" : ""), null, null, 1, 0, 0, true, isHighlighted, false);
                    mitem.key = key;
                    this.addItem(mitem);
                }
            } else {
                // Outside the expanded view, entries without an image are reachable only through
                // their group; the current entry is the exception and is put first. Its logo is
                // null here, so createImage returns null and it shows without an image.
                if (App.currentPaper != null && App.currentPaper.logo == null && level == 2 && this.entries.indexOf(App.currentPaper) != -1) {
                    int idx = this.entries.indexOf(App.currentPaper);
                    NewsItem item = (NewsItem)this.entries.elementAt(idx);
                    MenuItem entryItem = new MenuItem(item.unicodeName + (item.isNew ? " *" : ""), null, createImage(item.logo), 4, 0, 0, true, item.naviPhoneFont, false);
                    entryItem.key = idx + "";
                    this.addItem(entryItem);
                    this.scrollTo(this.items.size() - 1);
                }
                // Entries with a logo come next, each with its image, ahead of the group headers.
                this.addEntries(this.entries, true, true);
                if (this.entries.size() > 0) {
                    for (int i = 0; i < this.groupKeys.size(); ++i) {
                        String key = (String)this.groupKeys.elementAt(i);
                        String flags = (String)this.groupFlags.get(key);
                        boolean isNew = flags.indexOf("new") != -1;
                        boolean isHighlighted = flags.indexOf("true") != -1;
                        MenuItem item = new MenuItem(key + (isNew ? " *" : ""), null, null, 1, 0, 0, true, isHighlighted, false);
                        item.key = key;
                        this.addItem(item);
                    }
                }
            }
        } else {
            // Without grouping, entries with a logo come first and the rest follow, each set in
            // vector order.
            this.addEntries(this.entries, true, true);
            this.addEntries(this.entries, false, true);
        }
        // The fetch item appears only in the stored list and only when a non-empty URL is set; its
        // key is its label, which onCommand compares against.
        if (level == 2 && UpgradeCheckScreen.nonFamilyListUrl != null && !"".equals(UpgradeCheckScreen.nonFamilyListUrl)) {
            mitem = new MenuItem(App.strings[87], null, null, App.groupByLanguage ? 0 : 4, 0, 0, true, false, false);
            mitem.key = App.strings[87];
            this.addItem(mitem);
        }
        // The empty text shows only when nothing was loaded and no fetch is pending.
        this.emptyText = this.entries.size() <= 0 && !this.loading ? App.strings[88] : "";
        // Commands and the listener are set only on this path: home in the collapsed stored list,
        // back in the fetched list or an open group.
        if (level == 1 || !App.npKey.equals("") || this.entries.size() != 1) {
            this.addCommand(level == 2 && !this.groupExpanded ? App.homeCommand : App.backCommand);
            this.listener = this;
            if (show) {
                AppRunner.getInstance().show(this);
            }
            return;
        }
        // a single entry and nothing selected yet: open it directly
        this.onCommand(BaseCanvas.selectCommand);
    }

    private void loadEntries(int level) {
        this.entries.removeAllElements();
        if (level == 2) {
            // Family entries are listed first, then non-family ones.
            Vector family = RecordStorage.loadMembers("IN_FAMILY_LIST");
            Vector nonFamily = RecordStorage.loadMembers("NON_FAMILY_LIST");
            int withImage = 0;
            int firstOther = -1;
            for (int i = 0; i < family.size(); ++i) {
                NewsItem item = (NewsItem)family.elementAt(i);
                // With keepAllImages off, this counts the family entries that carry an image and
                // remembers the first one whose key differs from App.npKey.
                if (!App.keepAllImages && item.logo != null) {
                    if (firstOther == -1 && !item.key.equals(App.npKey)) {
                        firstOther = i;
                    }
                    withImage++;
                }
            }
            // more than three family entries carry an image: drop one that is not the current one
            if (withImage > 3 && firstOther >= 0) {
                NewsItem item = (NewsItem)family.elementAt(firstOther);
                // The logo is cleared in memory too, so this entry is listed without an image from
                // now on.
                item.logo = null;
                RecordStorage.saveMember(item, false, true);
            }
            for (int i = 0; i < family.size(); ++i) {
                this.entries.addElement(family.elementAt(i));
            }
            for (int i = 0; i < nonFamily.size(); ++i) {
                // Each non-family record is reloaded by key; one with no categories is deleted
                // from storage and left out of the list.
                NewsItem item = RecordStorage.loadMember(((NewsItem)nonFamily.elementAt(i)).key);
                if (item.categories.size() > 0) {
                    this.entries.addElement(nonFamily.elementAt(i));
                } else {
                    RecordStorage.deleteMember(item);
                }
            }
            // Headers and flags are rebuilt from the combined list, which also collapses any open
            // group.
            this.buildIndex(this.entries);
            return;
        }
        if (level == 1 && !this.loading) {
            // The GET goes to nonFamilyListUrl with this screen as listener, so the list is filled
            // later in onResponse, not here.
            NetworkLoader.getInstance().enqueue(new HttpRequest(2, UpgradeCheckScreen.nonFamilyListUrl, "GET", null, 1, this, false));
            App.loadingIndicator.show(Theme.loadingStyle.backgroundColor);
            this.loading = true;
        }
    }

    /**
     * Linear scan: a key already present is not added again, so the first-seen order stays.
     */
    private void addKey(String key) {
        boolean add = true;
        for (int i = 0; i < this.groupKeys.size(); ++i) {
            if (!((String)this.groupKeys.elementAt(i)).equals(key)) continue;
            add = false;
        }
        if (add) {
            this.groupKeys.addElement(key);
        }
    }

    private void buildIndex(Vector entries) {
        // Grouping off leaves the index untouched; rebuildMenu then ignores it.
        if (App.groupByLanguage) {
            this.groupFlags.clear();
            this.groupKeys.removeAllElements();
            this.groupExpanded = false;
            for (int i = 0; i < entries.size(); ++i) {
                NewsItem item = (NewsItem)entries.elementAt(i);
                String flags = (String)this.groupFlags.get(item.group);
                if (flags == null) {
                    flags = "";
                }
                if (item.isNew) {
                    flags = flags + "new,";
                }
                // Each entry adds its naviPhoneFont value after any "new," marker, so the string
                // grows with every member of the group.
                this.groupFlags.put(item.group, flags + item.naviPhoneFont + ",");
                this.addKey(item.group);
            }
        }
    }

    @Override
    public final void onCommand(Command2 cmd) {
        if (cmd == BaseCanvas.selectCommand) {
            // The key is the fetch item's label, a group name, or an entry index as text.
            String key = ((MenuItem)this.itemAt(this.getSelectedIndex())).key;
            // Tested before group names, so the fetch item is recognised first.
            if (key.equals(App.strings[87])) {
                this.groupExpanded = false;
                // Reloading at level 1 is what queues the request for the fetched list.
                this.rebuildMenu(true, 1, true);
                return;
            }
            if (App.groupByLanguage) {
                Enumeration groups = this.groupFlags.keys();
                while (groups.hasMoreElements()) {
                    String group = (String)groups.nextElement();
                    // A group header's key is its group name; it expands that group and rebuilds
                    // without reloading.
                    if (key.equals(group)) {
                        this.groupExpanded = true;
                        this.expandedGroup = group;
                        // Keeps the current mode, so an open group works in both the stored and
                        // the fetched list.
                        this.rebuildMenu(true, FamilyListScreen.mode, false);
                        return;
                    }
                }
            }
            for (int i = 0; i < this.entries.size(); ++i) {
                // The key parses to an index into entries, which is why entries must not change
                // between building and this selection.
                this.selectedEntry = (NewsItem)this.entries.elementAt(Integer.parseInt(key));
            }
            // A fetched entry is not opened; it goes through the picker to be added to storage.
            if (FamilyListScreen.mode == 1) {
                this.showNonFamilyPicker();
                return;
            }
            this.reset();
            this.entries.removeAllElements();
            // A new key, no current key, or a loader that is not ready sets the key and restarts
            // the loader; otherwise the already-loaded entry is shown directly.
            if (App.npKey.equals("") || !App.npKey.equals(this.selectedEntry.key) || !Loader.ready) {
                RecordStorage.recordStep(10);
                RecordStorage.recordStep(11);
                App.setKey(this.selectedEntry.key);
                App.navigate(1);
                Loader.restart();
                return;
            }
            App.showPaper(this.selectedEntry.naviPhoneFont, this.selectedEntry.index);
            App.navigate(2);
            return;
        }
        if (cmd == App.homeCommand) {
            // Leaves this screen through App.navigate(-1).
            App.navigate(-1);
            return;
        }
        if (cmd == App.backCommand) {
            this.groupExpanded = false;
            // Leaving the fetched list reloads stored entries; in the stored list, back only
            // collapses the group, keeping the loaded entries.
            if (FamilyListScreen.mode == 1) {
                this.rebuildMenu(true, 2, true);
                return;
            }
            this.rebuildMenu(true, 2, false);
            return;
        }
        // Sent from the empty-result dialog that onResponse opens with this as listener; it
        // returns to the stored list.
        if (cmd == App.okCommand) {
            this.rebuildMenu(true, 2, true);
            return;
        }
        if (cmd == App.confirmCommand) {
            int index = 0;
            boolean found = false;
            // Only the first three choices are checked, matching the size of nonFamilyIds, and the
            // first selected one wins.
            for (int i = 0; i < 3; ++i) {
                if (this.choice.isSelected(i)) {
                    found = true;
                    index = i;
                    break;
                }
            }
            if (found) {
                // The chosen stored entry is deleted before the new one is saved, keeping the
                // non-family list from growing.
                RecordStorage.deleteMember(RecordStorage.loadMember(this.nonFamilyIds[index]));
                this.selectEntry();
                return;
            }
            // With nothing chosen, an error dialog shows and the picker stays open.
            App.showDialog(null, App.strings[90], 2, null, null, null, null, false, false);
            return;
        }
        if (cmd == App.cancelCommand) {
            // Cancel leaves the picker and shows this list again.
            AppRunner.getInstance().show(this);
        }
    }

    private void showNonFamilyPicker() {
        Vector nonFamily;
        // With three or more stored non-family entries, the user must pick one to delete before
        // the new one is saved; with fewer it is saved at once.
        if ((nonFamily = RecordStorage.loadMembers("NON_FAMILY_LIST")).size() >= 3) {
            BaseForm baseForm = new BaseForm(App.strings[89]);
            this.choice = new ChoiceItem(App.strings[85], 1, baseForm);
            this.nonFamilyIds = new String[3];
            for (int i = 0; i < nonFamily.size(); ++i) {
                NewsItem entry = (NewsItem)nonFamily.elementAt(i);
                this.choice.add(entry.unicodeName, null);
                this.nonFamilyIds[i] = entry.key;
            }
            baseForm.addItem(this.choice);
            baseForm.addCommand(App.confirmCommand);
            baseForm.addCommand(App.cancelCommand);
            baseForm.listener = this;
            AppRunner.getInstance().show(baseForm);
            return;
        }
        this.selectEntry();
    }

    /**
     * Any failure, including null data whose length throws, gives null, so callers show the entry
     * without an image.
     */
    public static Image createImage(byte[] imageData) {
        try {
            return Image.createImage(imageData, 0, imageData.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onHide() {
        // The indicator is hidden only while the runner is still running.
        if (AppRunner.running) {
            App.loadingIndicator.hide();
        }
    }

    @Override
    public final void onResponse(HttpRequest request) {
        synchronized (App.homeCommand) {
            // Responses that arrive after the user has left this screen or the fetched list are
            // dropped, and the fetch ends all the same.
            if (!(AppRunner.currentScreen instanceof FamilyListScreen) || FamilyListScreen.mode != 1) {
                this.loading = false;
                return;
            }
            if (request.response != null) {
                // Parsed entries that are already stored as non-family are removed, so only new
                // ones are offered; removal relies on the elements' equality.
                this.entries = AdConfigParser.parseFamilyPapers(null, request.response);
                Vector nonFamily = RecordStorage.loadMembers("NON_FAMILY_LIST");
                for (int i = 0; i < nonFamily.size(); ++i) {
                    this.entries.removeElement(nonFamily.elementAt(i));
                }
                App.loadingIndicator.hide();
                if (this.entries.size() == 0) {
                    // An empty result shows a dialog whose ok returns to the stored list through
                    // onCommand.
                    App.showDialog(null, App.strings[91], 1, App.okCommand, null, this, null, false, false);
                } else {
                    this.buildIndex(this.entries);
                    // Rebuilt without reload, so the parsed entries are listed instead of a new
                    // fetch being queued.
                    this.rebuildMenu(true, 1, false);
                }
            } else {
                // A missing response falls back to the stored list and then reports the failure.
                this.rebuildMenu(true, 2, true);
                App.showDialog(null, App.strings[92], 2, null, null, null, null, false, false);
            }
            this.loading = false;
            return;
        }
    }

    private void selectEntry() {
        // Saves the chosen entry, records steps 10 and 11, and makes it the current entry and key
        // before the UpgradeCheckScreen is created.
        RecordStorage.saveMember(this.selectedEntry, true, true);
        RecordStorage.recordStep(10);
        RecordStorage.recordStep(11);
        App.currentPaper = this.selectedEntry;
        App.npKey = this.selectedEntry.key;
        new UpgradeCheckScreen((short) 2, true);
    }

    @Override
    public final void onError(Exception e, HttpRequest request) {
    }
}
