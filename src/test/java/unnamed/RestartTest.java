/*
 * Checks that state kept in record stores and the usage reports survive a restart, then checks
 * each record step directly. The first run selects papers, reads an entry and a category, and
 * exits; the second run loads Headless again through a class loader with no parent, so App and the
 * other classes start with fresh statics. The log then shows that the kept paper, server and
 * reports were used. recordRules then calls RecordStorage through the test's own classes, against
 * the same stores: save steps and load steps, spoiled records, and moving a paper between lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * What the record steps keep survives a restart, the usage read since the last paper
 * switch too. The first start runs here; the second
 * start runs the same classes loaded afresh (so nothing kept in statics carries over) against the
 * same file-backed record stores.
 */
public class RestartTest {

    @Test
    public void secondStartOpensOnTheKeptPapersAndPostsTheReport() throws Exception {
        // A fresh, empty user.home for this run means no record stores from an earlier run can
        // leak in.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        StandIn standIn = new StandIn();
        try {
            Headless.main(standIn.midletArgs("file", standIn.url("/app?")));
            // First launch: the check stores the family, then the list shows under its message.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
            key(-5);
            choose((FormScreen) AppRunner.currentScreen, "0");
            String first = App.npKey;
            // Row 1 of the reading screen is taken as a category; its id is kept to compare with
            // the report.
            AppRunner.home.scrollTo(1);
            key(-5);
            String category = App.categoryId;
            // The rows Vector is fetched once and polled through the lambda below.
            Vector rows = (Vector) get(DisplayScreen.class, "rows", AppRunner.home);
            assertTrue(StandIn.waitFor(() -> uidRow(rows) >= 0, 10000));
            AppRunner.home.scrollTo(uidRow(rows));
            key(-5);
            // A history entry shows that the entry with a uid was opened, which is what creates
            // the usage record for u1.
            assertTrue(StandIn.waitFor(() -> !Navigator.history.isEmpty(), 10000));
            for (int i = 0; i < 3; i++) key(-7);
            // Switching papers stores the usage reports of the one left.
            choose((FormScreen) AppRunner.currentScreen, "1");
            String second = App.npKey;
            // What is read after the last switch is kept at exit.
            AppRunner.home.scrollTo(1);
            key(-5);
            String read = App.categoryId;
            // destroyApp(true) ends the first run, and the exit is when the category read last is
            // kept.
            App.midlet.destroyApp(true);

            // A wrong server URL in the JAD: the kept one must win.
            ClassLoader fresh = new URLClassLoader(urls(), null);
            fresh.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                    .invoke(null, (Object) standIn.midletArgs("file", "http://localhost:1/app?"));
            // npKey is the second paper, the one chosen last; fKey=f1 and both list versions 1
            // come from the stored family.
            assertTrue(standIn.logShows("POST /app?act=upgradeCheck&fKey=f1&npKey=" + second
                    + "&npListVer=1&ctListVer=1&", 20000));
            // Both papers appear with their categories: the first with the one stored at the
            // switch, the second with the one stored at exit.
            assertTrue(standIn.log().contains("<np><npKey>" + first + "</npKey><ct>" + category + "</ct></np>"));
            assertTrue(standIn.log().contains("<np><npKey>" + second + "</npKey><ct>" + read + "</ct></np>"));
            assertTrue(standIn.logShows("POST /app?act=clReport", 10000));
            // The clReport body names the first paper with uid u1, the entry read before the
            // switch.
            assertTrue(standIn.log().contains("<usage><np><npKey>" + first + "</npKey><uid>u1</uid></np></usage>"));
            Class<?> app = fresh.loadClass("unnamed.App");
            // firstLaunch is read from the fresh class, so false must have come from the record
            // store.
            assertEquals(Boolean.FALSE, app.getField("firstLaunch").get(null));
            // The posted reports are cleared.
            Method stored = app.getMethod("buildUsageReport", boolean.class);
            // This polls, because the posted reports are cleared only once the clReport answer is
            // handled.
            assertTrue(StandIn.waitFor(() -> "".equals(stored.invoke(null, true)), 5000));
            // recordRules uses the test's original classes, whose midlet was destroyed, and works
            // directly on the same stores.
            recordRules();
        } finally {
            standIn.stop();
        }
    }

    /** Each save step and its load step carry the same fields; a bad record and a failed load. */
    private static void recordRules() throws Exception {
        // With s "x", the string fields become x1 to x15, booleans take true or false by position,
        // and the ints 5 and 6.
        setAll("x", true, 5);
        App.selectedUids.put("u9", "Nine");
        RecordStorage.recordStep(6);
        RecordStorage.recordStep(8);
        // Steps 6, 8 and 1 save, and steps 7 and 2 are used below to load the same fields.
        RecordStorage.recordStep(1);
        String kept = state();
        // Every field is reset to different values ("1" to "15", the opposite booleans, 0 and 1),
        // so a field the loads miss breaks the equality.
        setAll("", false, 0);
        App.selectedUids.clear();
        RecordStorage.recordStep(7);
        RecordStorage.recordStep(2);
        assertEquals(kept, state());

        // A failed settings load clears the server URL and still loads the credentials.
        RecordStorage.deleteStore("AppSetting");
        App.userId = "";
        RecordStorage.recordStep(7);
        assertEquals("", App.serverUrl);
        // "x11" is "x" plus 11, the userId stored by step 6 or 8 above.
        assertEquals("x11", App.userId);

        // A family record whose checksum fails is dropped when read, and the family is reset.
        spoil("FAMILY");
        RecordStorage.recordStep(2);
        // The three family fields concatenate to "" only when all are empty.
        assertEquals("", App.fKey + App.familyName + App.npListVer);
        RecordStore store = RecordStore.openRecordStore("FAMILY", false);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();

        // So is a paper's record when the ids load; the papers after it are still found.
        ((Hashtable) get(RecordStorage.class, "inFamilyIds", null)).clear();
        spoil("IN_FAMILY_LIST");
        RecordStorage.recordStep(2);
        // The spoiled paper is gone, yet the list is not empty, so reading went on past the bad
        // record.
        Vector papers = RecordStorage.loadMembers("IN_FAMILY_LIST");
        assertTrue(papers.size() > 0);
        for (int i = 0; i < papers.size(); i++) {
            // Each paper in the list must equal the one loaded by its key.
            assertEquals(papers.elementAt(i), RecordStorage.loadMember(((NewsItem) papers.elementAt(i)).key));
        }

        // A paper saved again after its family flag changed moves to the other list.
        NewsItem paper = new NewsItem();
        paper.key = "np9";
        RecordStorage.saveMember(paper, false, false);
        paper.inFamily = true;
        // The same key is saved a second time with inFamily set; the assertions below show it is
        // in the family list only.
        RecordStorage.saveMember(paper, false, false);
        Vector family = RecordStorage.loadMembers("IN_FAMILY_LIST");
        assertEquals(papers.size() + 1, family.size());
        assertTrue(family.containsAll(papers) && family.contains(paper));
        assertFalse(RecordStorage.loadMembers("NON_FAMILY_LIST").contains(paper));
    }

    /** Spoils the checksum of the store's first record. */
    private static void spoil(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // The first id is the enumeration's first; with no filter or comparator the order is the
        // store's own.
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        byte[] data = store.getRecord(id);
        // The increment always changes the byte, and wraps 127 to -128.
        data[0]++;
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Every field the steps 1 to 13 keep; booleans alternate so a swap between two shows. */
    private static void setAll(String s, boolean b, int n) {
        // Each string field gets s plus its own number so that two swapped fields never compare
        // equal; booleans alternate between b and !b for the same reason.
        App.firstLaunch = b;
        App.language = s + 1;
        App.serverUrl = s + 2;
        App.deviceId = s + 3;
        App.soundEnabled = !b;
        UpgradeCheckScreen.nonFamilyListUrl = s + 4;
        App.vibrationEnabled = b;
        App.autoUpdate = !b;
        App.showHints = b;
        AdLoader.baseUrl = s + 5;
        AdLoader.appId = s + 6;
        AdLoader.p1Index = n;
        AdLoader.p2Index = n + 1;
        App.fKey = s + 7;
        App.familyName = s + 8;
        App.npListVer = s + 9;
        App.groupByLanguage = b;
        App.downloadLogos = !b;
        App.npKey = s + 10;
        App.categoryId = s + 15;
        App.userId = s + 11;
        App.authToken = s + 12;
        NetworkLoader.urlSuffix = s + 13;
        UpgradeCheckScreen.friendSms = s + 14;
    }

    private static String state() {
        // The leading "" makes the whole expression string concatenation, so the booleans and ints
        // print as text; selectedUids is compared through its toString.
        return "" + App.firstLaunch + App.language + App.serverUrl + App.deviceId + App.soundEnabled
                + UpgradeCheckScreen.nonFamilyListUrl + App.vibrationEnabled + App.autoUpdate + App.showHints
                + AdLoader.baseUrl + AdLoader.appId + AdLoader.p1Index + AdLoader.p2Index + App.fKey
                + App.familyName + App.npListVer + App.groupByLanguage + App.downloadLogos + App.npKey
                + App.categoryId + App.userId + App.authToken + NetworkLoader.urlSuffix
                + UpgradeCheckScreen.friendSms + App.selectedUids;
    }

    /** Chooses the list row with that key. */
    private static void choose(FormScreen list, String key) {
        for (int i = 0; i < list.items.size(); i++) {
            // It returns on the first match; the AssertionError below names the missing key.
            if (list.itemAt(i) instanceof MenuItem && key.equals(((MenuItem) list.itemAt(i)).key)) {
                list.scrollTo(i);
                key(-5);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static int uidRow(Vector rows) {
        for (int i = 0; i < rows.size(); i++) {
            // The first PageEntry with a non-null uid is the entry that gets a usage record when
            // it is read.
            if (rows.elementAt(i) instanceof PageEntry && ((PageEntry) rows.elementAt(i)).uid != null) return i;
        }
        return -1;
    }

    private static URL[] urls() throws Exception {
        // Each class path entry becomes a file URL for the fresh loader.
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) urls[i] = new File(paths[i]).toURI().toURL();
        return urls;
    }
}
