/*
 * Polls a server once a second for two placement slots, keyed "p1" and "p2". It decodes the
 * returned images and hands the slots whose flag is set to a ResultListener. One shared instance
 * from getInstance owns the slot table, the flag array and a stopped flag. setEnabled starts a
 * polling thread that runs refreshSlots, which posts a request through NetworkLoader with this
 * object as the response listener. onResponse stores the parsed slots and passes collectReady's
 * page to the listener; nothing is requested until setListener supplies a listener, and setEnabled
 * needs getInstance to have run.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class AdLoader implements Runnable, ResponseListener {

    /**
     * Maps the key from LayoutSlot.keyFor(position) to the last slot received for that position; a
     * newer reply replaces the entry.
     */
    private Hashtable slots;
    public StringBuffer pendingParams;
    public ResultListener listener;
    public boolean stopped;
    // The polling thread started last; an older one ends after its sleep.
    private Thread poller;
    /**
     * Indexed by slot position; 1 means the position is shown and polled, with index 0 for "p1"
     * and 1 for "p2" in refreshSlots.
     */
    private int[] slotFlags;
    public static boolean enabled;
    public static String baseUrl;
    public static String appId;
    private static AdLoader instance;
    public static long sessionStart;
    public static int p1Index;
    public static int p2Index;

    static {
        // The class-load time in milliseconds doubles as the sessionid sent with every request.
        sessionStart = System.currentTimeMillis();
        enabled = true;
    }

    private AdLoader() {
        this.slots = new Hashtable();
        this.pendingParams = new StringBuffer();
        this.stopped = true;
    }

    public final void setListener(ResultListener listener, int[] flags) {
        this.listener = listener;
        this.slotFlags = flags;
    }

    /**
     * Returns a new MainPage holding only slots whose position flag is 1; when loading is disabled
     * the table is emptied first, so the page is empty. Each returned slot's beacon is queued, at
     * most once per slot.
     */
    public final MainPage collectReady() {
        MainPage response = new MainPage();
        if (!enabled) slots.clear();
        Enumeration elements = slots.elements();
        while (elements.hasMoreElements()) {
            LayoutSlot slot = (LayoutSlot) elements.nextElement();
            if (slotFlags[slot.position] == 1) {
                response.items.addElement(slot);
                fetchBeacon(slot);
            }
        }
        // Starts a new polling thread on the current instance when loading is enabled but polling
        // had stopped, for example after a failed request.
        setEnabled(enabled);
        return response;
    }

    /**
     * Each parameter is followed by a comma, so "a" then "b" gives "a,b,".
     */
    public final void appendParam(String param) {
        pendingParams.append(param);
        pendingParams.append(",");
    }

    /**
     * With force, the old instance is stopped and loses its listener, so its later replies notify
     * no one, and a fresh instance replaces it that requests nothing until setListener is called.
     */
    public static AdLoader getInstance(boolean force) {
        if (instance == null || force) {
            if (instance != null) {
                int[] emptyFlags = {0, 0};
                instance.stopped = true;
                instance.setListener(null, emptyFlags);
            }
            instance = new AdLoader();
        }
        return instance;
    }

    /**
     * instance must exist. The stopped flag ensures only one thread is started, and poller that
     * only the last one polls; disabling only sets stopped, and the thread ends after its current
     * sleep.
     */
    public static void setEnabled(boolean value) {
        if (value) {
            enabled = value;
        } else {
            enabled = value;
            instance.stopped = true;
        }

        if (enabled && instance.stopped) {
            instance.stopped = false;
            (instance.poller = new Thread(instance)).start();
        }
    }

    public final void clearSlots() {
        this.slots.clear();
    }

    /**
     * Loops while not stopped and still the newest poller, refreshing and then sleeping one
     * second.
     */
    public final void run() {
        while (!stopped && poller == Thread.currentThread()) {
            refreshSlots();
            try { Thread.sleep(1000); }
            catch (Exception e) {}
        }
        // Only the thread that is still the poller marks polling stopped, so an older thread
        // ending never stops a newer one.
        if (poller == Thread.currentThread()) stopped = true;
    }

    /**
     * Does nothing without a listener or when the last user activity is more than 120000 ms old.
     * Each pass counts down the ttl of shown slots, so a slot with ttl 3 is empty after three
     * passes, and then requests every shown slot that is missing or expired.
     */
    private void refreshSlots() {
        if (listener != null && System.currentTimeMillis() - AppRunner.lastActivityTime <= 0x1d4c0) {
            try {
                String missingSlots = "";

                if (slots.size() > 0) {
                    Enumeration elements = slots.elements();
                    while (elements.hasMoreElements()) {
                        LayoutSlot slot = (LayoutSlot) elements.nextElement();
                        if (slotFlags[slot.position] == 1) {
                            slot.ttl--;
                        }
                    }
                }

                // A missing key gives null, which isSlotEmpty treats as empty.
                if (slotFlags[0] == 1 && isSlotEmpty((LayoutSlot) slots.get("p1"))) {
                    missingSlots = missingSlots + "p1:";
                }

                if (slotFlags[1] == 1 && isSlotEmpty((LayoutSlot) slots.get("p2"))) {
                    missingSlots = missingSlots + "p2:";
                }

                // Each name ends with a colon, so "p1:p2:" is trimmed to "p1:p2", which follows
                // "&zone=" in the body.
                if (missingSlots.length() > 0) {
                    if (missingSlots.charAt(missingSlots.length() - 1) == ':') {
                        missingSlots = missingSlots.substring(0, missingSlots.length() - 1);
                    }

                    Category lookup = new Category();
                    lookup.id = App.categoryId;
                    // indexOf matches through Category's equals; if nothing matches, elementAt(-1)
                    // throws and the catch drops this pass without a request.
                    int idx = App.currentPaper.categories.indexOf(lookup);
                    Category cat = (Category) App.currentPaper.categories.elementAt(idx);

                    StringBuffer context = new StringBuffer();
                    context.append("context=cat=").append(App.npKey).append(":").append(cat.name);
                    context.append(";npKey=").append(App.npKey);
                    context.append(";clientId=").append(App.clientId);
                    context.append(";appver=").append(App.appVer);
                    context.append(";client=j2me;");

                    StringBuffer params = new StringBuffer();
                    params.append("app-id=").append(appId);
                    params.append("&context=").append(context.toString());
                    params.append("&sessionid=").append(sessionStart);
                    params.append("&resolution=").append(BaseCanvas.width).append("x").append(BaseCanvas.height);
                    params.append("&zone=");

                    String body = params.toString() + missingSlots;
                    body += "&imgFmt=" + App.imgFmt;

                    HttpRequest req = new HttpRequest(2, baseUrl, "POST", body, 1, this, false);
                    // The message lets onResponse drop replies made under an earlier npKey.
                    req.message = App.npKey;
                    req.showProgress = false;
                    req.silent = true;
                    NetworkLoader.getInstance().enqueue(req);
                }
            } catch (Exception e) {}
        }
    }

    private static boolean isSlotEmpty(LayoutSlot slot) {
        return slot == null || slot.ttl <= 0;
    }

    /**
     * state 1 marks the beacon as sent and is set before queueing, so a slot's beacon is queued at
     * most once, even if enqueue throws.
     */
    static void fetchBeacon(LayoutSlot slot) {
        if (slot.state != 1) {
            slot.state = 1;
            HttpRequest req = new HttpRequest(3, slot.beaconUrl, "GET", null, 1, null, false);
            req.showProgress = false;
            req.silent = true;
            try {
                NetworkLoader.getInstance().enqueue(req);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * A failed request of type 2 stops polling until setEnabled or collectReady restarts it; other
     * types are ignored.
     */
    public final void onError(Exception e, HttpRequest req) {
        switch (req.type) {
            case 2: stopped = true; break;
            default: break;
        }
    }

    public final void onResponse(HttpRequest req) {
        MainPage response = AdConfigParser.parseMainPage(req.response);
        if (!req.message.equals(App.npKey)) return;

        // A null or empty page stops polling and the listener is not called.
        if (response == null || response.items.size() <= 0) {
            stopped = true;
            return;
        }

        for (int i = 0; i < response.items.size(); i++) {
            if (!(response.items.elementAt(i) instanceof LayoutSlot)) continue;
            LayoutSlot slot = (LayoutSlot) response.items.elementAt(i);
            // Slots with no text and no data are skipped unless their type is 4, so the older
            // entry for that position stays.
            if ((slot.text == null || slot.text.trim().equals("")) &&
                (slot.data == null || slot.data.length <= 0) &&
                slot.type != 4) continue;

            // Type 2 carries image bytes: a container parsed with status 0 gives one image, or the
            // parser itself as an animation when it has several frames; otherwise the bytes are
            // decoded directly, and a decode failure leaves image unset.
            if (slot.type == 2) {
                ContainerParser parser = new ContainerParser(slot.data);
                if (parser.status == 0) {
                    if (parser.container.frameCount == 1) {
                        slot.image = parser.container.getFrame(0);
                    } else {
                        slot.animation = parser;
                    }
                } else {
                    try {
                        slot.image = Image.createImage(slot.data, 0, slot.data.length);
                    } catch (Exception e) {}
                }
            }

            // The raw bytes are dropped once decoded, and the slot replaces the previous one at
            // its position.
            slot.data = null;
            slots.put(LayoutSlot.keyFor(slot.position), slot);
        }

        if (listener != null) {
            // The lock is the interned literal "Infotech", so any code synchronizing on that same
            // literal runs apart from this callback.
            synchronized ("Infotech") {
                listener.onResult(collectReady());
            }
        }
    }
}
