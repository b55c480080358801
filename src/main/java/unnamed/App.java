/*
 * Holds the app-wide state as statics and drives the start-up and screen flow. At start, texts and
 * images load, then the record steps restore state. showScreen(0) then chooses between the
 * first-launch upgrade check, the stored paper and the paper list. navigate and showPaper switch
 * to the home screen. showDialog, clearDialog and handleError wrap Alert2. buildUsageReport turns
 * the stored usage records into a request body.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static state of the running app: the texts, the shared commands, the configuration the server
 * sends, what the record steps keep, and the screen switches. Strings default to "" because the
 * record steps write them with writeUTF.
 */
public final class App {

    public static AppRunner midlet;
    public static String[] strings = new String[0];
    public static boolean ready;

    // Shared softkeys. exitCommand and homeCommand also serve as locks, so they are made at load.
    public static final Command2 exitCommand = new Command2("Exit", null, null, 7, 1);
    public static final Command2 homeCommand = new Command2("Home", null, null, 2, 1);
    public static final Command2 backCommand = new Command2("Back", null, null, 2, 1);
    public static final Command2 okCommand = new Command2("OK", null, null, 4, 1);
    /**
     * A separate object from okCommand with the same label and type. Listeners compare commands by
     * reference, so the two can be told apart.
     */
    public static final Command2 confirmCommand = new Command2("OK", null, null, 4, 1);
    public static final Command2 cancelCommand = new Command2("Cancel", null, null, 3, 1);

    // The current paper and category.
    public static String npKey = "";
    public static String categoryId = "";
    public static NewsItem currentPaper;

    // Sent with every request and ad query.
    public static String clientId = "";
    public static String appVer = "";
    public static String imgFmt = "png";
    public static String tableType = "All";
    public static String brand = "";
    public static boolean isRegistered;

    // The configuration from the upgrade check; the family fields are the FAMILY record.
    public static String serverUrl = "";
    public static String defaultServerUrl = "";
    public static String fKey = "";
    public static String familyName = "";
    public static String npListVer = "";
    public static boolean groupByLanguage;
    public static boolean downloadLogos;
    public static boolean keepAllImages;
    public static String splashId = "";
    public static String usageReportUrl;
    public static String registrationUrlSuffix;
    public static String sharePopupUrlSuffix;
    public static String popupText;
    public static String shareMsg;
    public static String shareReplaceText;
    public static FormPopup registrationPopup;
    public static FormPopup sharePopup;
    public static Image adImage;
    public static boolean adsDisabled;
    public static boolean popupVisible = true;
    public static boolean aborted;
    public static boolean reloadNeeded;
    public static boolean pendingSave;
    public static RefreshSettings settings = new RefreshSettings();
    public static LoadingIndicator loadingIndicator = new LoadingIndicator();
    public static int textColor = 0xFF808080;

    // The AppSetting and APP_CREDENTIALS records.
    public static boolean firstLaunch = true;
    public static String language = "";
    public static String deviceId = "";
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean autoUpdate;
    public static boolean showHints;
    public static String userId = "";
    public static String authToken = "";

    // Usage logs, flushed to their record stores by steps 10 to 12.
    public static StringBuffer usageReport = new StringBuffer();
    public static StringBuffer classifiedUsageReport = new StringBuffer();
    public static Hashtable selectedUids = new Hashtable();

    /** Loads the texts, one per line of the bundled /strings.txt; "\n" in a line is a line break. */
    static void loadStrings() {
        Vector lines = new Vector(100, 10);
        try {
            InputStream in = App.class.getResourceAsStream("/strings.txt");
            // The whole resource is read with one read into a buffer sized by available().
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            String all = new String(data, "UTF-8");
            int start = 0;
            // The loop uses <= so the last line is kept even without a trailing newline. A text
            // ending in '\n' adds one final "" entry, so "a\nb" gives {"a","b"} and "a\n" gives
            // {"a",""}.
            while (start <= all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) end = all.length();
                // Replaces the two characters backslash and n in the text with a real line break.
                lines.addElement(replace(all.substring(start, end), "\\n", "\n"));
                start = end + 1;
            }
        } catch (Exception e) {}
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    /** Loads the bundled images that the screens take from AppRunner.images. */
    static void loadImages() {
        String[] names = {"splash1", "etr", "hunt", "spltop", "splbt", "camera", "default", "loadimg"};
        for (int i = 0; i < names.length; i++) {
            try {
                // A missing or unreadable image is skipped, so no entry is stored under its name.
                AppRunner.images.put(names[i], Image.createImage("/" + names[i] + ".png"));
            } catch (Exception e) {}
        }
    }

    private static String replace(String s, String token, String with) {
        return FormPage.replaceToken(s, token, with);
    }

    /**
     * Reloads the texts and the bundled images when asked. The stored family and app state are
     * read once, at the start: reading them again would put back a key the user has since left.
     */
    public static void reload(boolean texts, boolean images) {
        if (texts) loadStrings();
        if (images) loadImages();
    }

    /** Keeps the family, settings and credentials records, and the usage reports not yet kept. */
    static void save() {
        RecordStorage.recordStep(1);
        RecordStorage.recordStep(6);
        RecordStorage.recordStep(8);
        RecordStorage.recordStep(10);
        RecordStorage.recordStep(11);
    }

    public static void resetFamily() {
        fKey = "";
        familyName = "";
        npListVer = "";
        groupByLanguage = false;
        downloadLogos = false;
    }

    public static void setKey(String key) {
        npKey = key;
    }

    /**
     * 0: the first screen after the splash; 5: the paper list; 10: the current paper. Reaching the
     * list or a paper ends the first launch.
     */
    public static void showScreen(int id) {
        // On a first launch only the upgrade check is built, and it returns before any list or
        // paper is shown. Otherwise a stored paper under npKey opens directly, else the list
        // opens, and then an UpgradeCheckScreen with (3, false) follows.
        if (id == 0) {
            if (firstLaunch) {
                new UpgradeCheckScreen((short) 0, true);
                return;
            }
            if (RecordStorage.loadMember(npKey) != null) {
                showScreen(10);
            } else {
                showScreen(5);
            }
            new UpgradeCheckScreen((short) 3, false);
            return;
        }
        // Cleared before save, so the kept settings no longer mark a first launch once the list or
        // a paper has been reached.
        if (firstLaunch) {
            firstLaunch = false;
            save();
        }
        if (id == 5) {
            new FamilyListScreen();
        } else if (id == 10) {
            // The Loader is restarted before the home screen is shown for the current paper.
            Loader.restart();
            navigate(2);
        }
    }

    /** 1: the newly keyed paper is loading; 2: the paper is shown; -1: home, back to the paper. */
    public static void navigate(int code) {
        // Code 1 shows the loading indicator in the loading style's background colour and then
        // shows home. Code 2, or any code while Loader.ready, only shows home. Anything else, for
        // example -1 before a paper has loaded, falls back to the paper list.
        if (code == 1) {
            loadingIndicator.show(Theme.loadingStyle.backgroundColor);
            AppRunner.getInstance().show(AppRunner.home);
        } else if (code == 2 || Loader.ready) {
            AppRunner.getInstance().show(AppRunner.home);
        } else {
            showScreen(5);
        }
    }

    /** Shows the categories of the paper that is already loaded. */
    public static void showPaper(boolean phoneFont, int index) {
        AppRunner.home.openPaper(currentPaper, false);
    }

    /** Reloads the stored categories of that paper when it is the current one. */
    public static void refreshCategory(String key) {
        // Only the paper now shown is reopened. If nothing is stored under the key, nothing
        // changes.
        if (currentPaper != null && currentPaper.key.equals(key)) {
            NewsItem paper = RecordStorage.loadMember(key);
            if (paper != null) AppRunner.home.openPaper(paper, false);
        }
    }

    public static void showDialog(String title, String text, int type, Command2 left, Command2 right,
            ActionListener listener, BaseCanvas next, boolean keep, boolean unused) {
        Alert2 alert = new Alert2(title, text, type);
        if (left != null) alert.addCommand(left);
        if (right != null) alert.addCommand(right);
        alert.listener = listener;
        alert.next = next;
        AppRunner.getInstance().show(alert);
    }

    /** Takes a dialog that is showing off the screen. */
    public static void clearDialog() {
        // Does nothing unless the current screen is an Alert2.
        if (AppRunner.currentScreen instanceof Alert2) {
            ((Alert2) AppRunner.currentScreen).dismiss();
        }
    }

    /** A failed request turns the loading indicator off and, unless it is silent, tells the user. */
    public static void handleError(Exception e, HttpRequest request) {
        // The indicator is hidden even for a silent request.
        loadingIndicator.hide();
        if (request == null || !request.silent) {
            // Type 2 is an information alert: any key closes it and returns to the screen that was
            // current.
            showDialog(null, strings[39], 2, null, null, null, null, false, false);
        }
    }

    /** Maps a server edit type to a TextField constraint. */
    public static int parseConstraints(String name) {
        // equals on a literal means a null or unknown name falls through to ANY.
        if ("numeric".equals(name)) return TextField.NUMERIC;
        if ("email".equals(name)) return TextField.EMAILADDR;
        if ("phone".equals(name)) return TextField.PHONENUMBER;
        if ("url".equals(name)) return TextField.URL;
        if ("password".equals(name)) return TextField.PASSWORD;
        return TextField.ANY;
    }

    public static boolean isValidImage(byte[] data) {
        // The bytes count as an image exactly when createImage gives a non-null result.
        return FamilyListScreen.createImage(data) != null;
    }

    /**
     * The stored usage reports as a request body: false reads USAGE_REPORTS (the upgrade check
     * body), true reads CLASSIFIED_USAGE_REPORTS and gives "" when there is none.
     */
    public static String buildUsageReport(boolean classified) {
        StringBuffer sb = new StringBuffer();
        RecordStore store = null;
        try {
            // false stops a missing store from being created. The exception is then caught, and
            // the body stays empty.
            store = RecordStore.openRecordStore(classified ? "CLASSIFIED_USAGE_REPORTS" : "USAGE_REPORTS", false);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] record = RecordStorage.readRecord(store, re.nextRecordId());
                // Record bytes are decoded with the platform default encoding and appended in the
                // order the enumeration gives.
                if (record != null) sb.append(new String(record));
            }
        } catch (Exception e) {
        } finally {
            // closeStore is reached with null when opening the store failed.
            RecordStorage.closeStore(store);
        }
        // For the unclassified report an empty body still returns "<usage></usage>".
        if (classified && sb.length() == 0) return "";
        return "<usage>" + sb.toString() + "</usage>";
    }
}
