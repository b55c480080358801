package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The upgrade check against the stand-in, whose answer is swapped for the variants in
 * stubs/variants between checks. A later start's check (mode 3) is started the way the splash
 * starts it once the first launch is over, by App.showScreen(0); adding a paper runs mode 2; the
 * reading screen's command runs the reader's own check (mode 1).
 */
public class UpgradeCheckTest {

    private Path content;

    @Test
    public void checkActsOnEachKindOfAnswer() throws Exception {
        content = Files.createTempDirectory("content");
        // Files.walk gives each folder before its contents, and Files.copy of a folder makes an
        // empty one, so the files after it have a place to go; the root maps to content itself and
        // is skipped.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/content"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = content.resolve(Paths.get("stubs/content").relativize(p).toString());
                if (!Files.isDirectory(to)) Files.copy(p, to);
            }
        }
        StandIn standIn = new StandIn(content.toString());
        try {
            standIn.startMidlet();
            // First launch: the family is kept with categories and logos, the splash and the
            // credentials too, and the list shows under its message.
            assertEquals(App.strings[94], alert());
            // The empty keys and versions mark this as the first launch's check; the request was
            // logged before the dialog appeared, so no wait is needed.
            assertTrue(standIn.log().contains("POST /app?act=upgradeCheck&fKey=&npKey=&npListVer=&ctListVer=&splashId=&conType=false"));
            Vector family = RecordStorage.loadMembers("IN_FAMILY_LIST");
            assertEquals(3, family.size());
            for (int i = 0; i < 3; i++) {
                NewsItem paper = (NewsItem) family.elementAt(i);
                assertTrue(paper.isNew && App.isValidImage(paper.logo));
                assertEquals(2, RecordStorage.loadCategories(paper.key).size());
            }
            assertNotNull(RecordStorage.loadSplash());
            // urlSuffix is cleared so the assertion can pass only if recordStep rebuilt it from
            // the stored credentials.
            NetworkLoader.urlSuffix = null;
            RecordStorage.recordStep(9);
            assertTrue(NetworkLoader.urlSuffix.contains("&clientId=C1001&"));
            key(-5);
            assertTrue(AppRunner.currentScreen instanceof FamilyListScreen);

            // The reader's own check (mode 1) from the reading screen: its wait screen, then the
            // list for an answer that updates the papers.
            choose("Morning Post *");
            key(-6);
            assertTrue(AppRunner.currentScreen instanceof UpgradeCheckScreen);
            assertEquals(App.strings[94], alert());
            assertTrue(standIn.log().contains("POST /app?act=upgradeCheck&fKey=f1&npKey=np1&"));
            key(-5);
            assertTrue(AppRunner.currentScreen instanceof FamilyListScreen);

            // A later check: the optional upgrade, then the changed family is offered. np3 left
            // the family and goes; np4, kept as non-family, joined it and is new.
            NewsItem kept = new NewsItem();
            // np4 is stored as a non-family paper with one category, so the next answer, which
            // adds it to the family, must move it across.
            kept.key = "np4";
            kept.categories.addElement(new Category());
            RecordStorage.saveMember(kept, false, false);
            choose("Morning Post");
            use("optional");
            noPopup("sharePopup");
            App.showScreen(0);
            assertEquals(App.strings[33], alert());
            // The reader's check asked for meanwhile is skipped and leaves the running one's mode.
            BaseCanvas dialog = AppRunner.currentScreen;
            // The dialog is put back in front after the second check screen is built, so key -7
            // reaches the dialog.
            new UpgradeCheckScreen((short) 1, true);
            AppRunner.getInstance().show(dialog);
            key(-7);
            assertFalse(App.popupVisible);
            assertEquals(App.strings[35], alert());
            // The later check sends the list versions and splash id stored from the first answer.
            assertTrue(standIn.log().contains("act=upgradeCheck&fKey=f1&npKey=np1&npListVer=1&ctListVer=1&splashId=s2&"));
            key(-6);
            assertTrue(AppRunner.currentScreen instanceof FamilyListScreen);
            // np3 is deleted, the non-family list is emptied because np4 moved into the family,
            // and only the newcomer is marked new.
            assertNull(RecordStorage.loadMember("np3"));
            assertEquals(0, RecordStorage.loadMembers("NON_FAMILY_LIST").size());
            assertTrue(RecordStorage.loadMember("np4").isNew && !RecordStorage.loadMember("np1").isNew);
            // Both popup polls run after the optional check, and the share poll gets the no-popup
            // answer set up earlier.
            assertTrue(standIn.logShows("GET /app?act=regPopup&npKey=np1 ", 5000));
            assertTrue(standIn.logShows("GET /app?act=sharePopup ", 5000));

            // Adding a paper the server has withdrawn: it goes, and the list shows the reason.
            use("deleted");
            add("Hill Bulletin");
            assertEquals("This paper has closed down.", alert());
            assertNull(RecordStorage.loadMember("np5"));
            key(-5);
            // The share popup's poll, still asking, did not hold that check up; nor will the
            // registration popup's from here.
            noPopup("regPopup");
            // The reader's check after that withdrawal still runs; an answer that changes nothing
            // gives its message.
            use("empty");
            // The registration popup polled after the optional check would cover the reading
            // screen as soon as it paints; it is dropped so the key reaches the check command.
            App.registrationPopup = null;
            choose("Morning Post");
            key(-6);
            assertEquals(App.strings[38], alert());
            key(-5);
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            App.showScreen(5);

            // Adding a paper whose check fails: the list with its message.
            use("malformed");
            add("Hill Bulletin");
            assertEquals(App.strings[40], alert());
            // The wait screen's banner was fetched and is drawn at its foot.
            assertTrue(standIn.log().contains("&zone=wait") && StandIn.waitFor(() -> App.adImage != null, 5000));
            // The wait screen is painted into a fresh image through the shared
            // BaseCanvas.graphics; the pixel at (30, 300), near the foot of the 320-high screen,
            // must have the banner's colour.
            Image shot = Image.createImage(240, 320);
            BaseCanvas.graphics = shot.getGraphics();
            UpgradeCheckScreen.instance.paint();
            int[] pixel = new int[1];
            shot.getRGB(pixel, 0, 1, 30, 300, 1, 1);
            assertEquals(0xF0C040, pixel[0] & 0xFFFFFF);
            key(-5);

            // The server out of reach: the check is aborted with retry or exit; retry checks afresh.
            String base = NetworkLoader.baseUrl;
            // localhost port 1 stands for a server out of reach. The base URL is restored before
            // the retry, and the first-launch answer is copied back, so the retry gets that dialog
            // again.
            NetworkLoader.baseUrl = "http://localhost:1/app?";
            App.showScreen(0);
            assertEquals("\n" + App.strings[39] + "\n", alert());
            NetworkLoader.baseUrl = base;
            Files.copy(Paths.get("stubs/content/upgradeCheck.xml"), content.resolve("upgradeCheck.xml"),
                    StandardCopyOption.REPLACE_EXISTING);
            key(-6);
            assertEquals(App.strings[94], alert());
            key(-5);

            // A required upgrade: its only button opens the link and ends the app.
            use("mandatory");
            App.showScreen(0);
            assertEquals(App.strings[34], alert());
            // On this dialog, key -6 opens the link and the app stops running, so this step has to
            // come last.
            key(-6);
            assertFalse(AppRunner.running);
        } finally {
            standIn.stop();
        }
    }

    /** A page reads on past inline pictures, a slot typed by attribute and popups with no form items. */
    @Test
    public void pageReadsPastPicturesAndEmptyPopups() throws Exception {
        MainPage page = AdConfigParser.parseMainPage(("<response><status status=\"Success\"/><page><img>AA</img>"
                + "<ad type=\"text\"><content><text>Ad</text></content></ad><item title=\"a\"><img>AA</img>"
                + "<icon>AA</icon><contact text=\"c\"><formPopup><title>c</title></formPopup></contact>"
                + "<formPopup><command name=\"OK\"/></formPopup></item><registration><formPopup/></registration>"
                + "<item title=\"b\"/></page></response>").getBytes("UTF-8"));
        // Pictures, the icon, and the contact and registration popups add no items, so the three
        // items are the ad slot, item a and item b, in document order.
        assertEquals(3, page.items.size());
        // The slot's type comes from the ad's type attribute; text comes from its content's text
        // element.
        assertEquals(1, ((LayoutSlot) page.items.elementAt(0)).type);
        assertEquals("Ad", ((LayoutSlot) page.items.elementAt(0)).text);
        assertEquals("b", ((PageEntry) page.items.elementAt(2)).title);
    }

    private void use(String variant) throws Exception {
        Files.copy(Paths.get("stubs/variants/" + variant + ".xml"), content.resolve("upgradeCheck.xml"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Has the stand-in answer that poll with no popup. */
    private void noPopup(String act) throws Exception {
        // A success status with no page counts as no popup for that poll.
        Files.write(content.resolve(act + ".xml"), "<response><status status=\"Success\"/></response>".getBytes());
    }

    /** Waits for a dialog and gives its text. */
    private static String alert() {
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 15000));
        // Reads the dialog's private TextPaginator by reflection, as StandIn.message does, but
        // waits for the dialog first.
        return new String(((TextPaginator) get(Alert2.class, "text", AppRunner.currentScreen)).text);
    }

    /** Chooses that paper in the server's list of more papers. */
    private static void add(String name) {
        choose(App.strings[87]);
        // The list of more papers comes from the server; more than one row means it has loaded.
        assertTrue(StandIn.waitFor(() -> ((FormScreen) AppRunner.currentScreen).items.size() > 1, 10000));
        choose(name);
    }

    /** Chooses the list row with that text. */
    private static void choose(String text) {
        // The current screen must be a FormScreen. The first row with exactly that text is chosen,
        // and if there is none the test fails, naming the text.
        FormScreen list = (FormScreen) AppRunner.currentScreen;
        for (int i = 0; i < list.items.size(); i++) {
            if (text.equals(get(MenuItem.class, "text", list.itemAt(i)))) {
                list.scrollTo(i);
                key(-5);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
