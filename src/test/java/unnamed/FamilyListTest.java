/*
 * Builds its own content directory in a temp folder, copies five logos into it, and writes the two
 * XML replies that StandIn is started with. write swaps files atomically, so the replies can
 * change while the test runs. The test drives the MIDlet with key presses and App calls, reading
 * the visible list through rows and the stored papers through RecordStorage. choose rewrites the
 * check reply whenever the server list is showing, so each added paper's check returns that paper
 * alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.Test;

/**
 * The paper list against the stand-in, with this test's own content: a family of four
 * papers with logos in two language groups, and a server list of four non-family papers. Each
 * added paper's check is answered with that paper alone.
 */
public class FamilyListTest {

    private Path content;
    private StandIn standIn;

    @Test
    public void storedListGroupsFetchedListAddsAndPapersOpen() throws Exception {
        content = Files.createTempDirectory("content");
        Files.createDirectory(content.resolve("img"));
        // logo1 to logo5 come from stubs/content/img, and np() refers to them by number.
        for (int i = 1; i <= 5; i++) {
            Files.copy(Paths.get("stubs/content/img/logo" + i + ".png"), content.resolve("img/logo" + i + ".png"));
        }
        // Family papers np1 and np2 (English) and np3 and np8 (Hindi), with logos 1 to 4, grouped
        // by language.
        write("upgradeCheck.xml", config("<family key=\"f1\" nameEng=\"F\" npListVer=\"1\" groupByLang=\"Y\" downloadLogo=\"Y\">"
                + np("np1", "Morning Post", "English", "Y", 1) + np("np2", "City Times", "English", "Y", 2)
                + np("np3", "Evening Star", "Hindi", "Y", 3) + np("np8", "Dawn", "Hindi", "Y", 4) + "</family>"));
        // Server-list papers np4 to np7, none of them in the family; three share logo 5.
        write("npList.xml", npList(np("np4", "Weekly Review", "English", "N", 4) + np("np5", "Hill Bulletin", "English", "N", 5)
                + np("np6", "Valley Voice", "English", "N", 5) + np("np7", "Harbour News", "English", "N", 5)));
        standIn = new StandIn(content.toString());
        try {
            standIn.startMidlet();
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
            key(-5);
            // App.strings[87] labels the row that opens the server list; fetch chooses it.
            String more = App.strings[87];
            // Four family logos: the first one not current is dropped, and the drop is kept.
            String grouped = "@City Times *|@Evening Star *|@Dawn *|English *|Hindi *|" + more;
            assertEquals(grouped, rows());
            assertNull(RecordStorage.loadMember("np1").logo);
            choose("English *");
            // Choosing a group row opens it in place, with its papers under it and Back offered;
            // key(-7) folds it again and Home is offered.
            assertEquals("English *|Morning Post *|City Times *|Hindi *|" + more, rows());
            assertTrue(list().commands.contains(App.backCommand));
            key(-7);
            assertEquals(grouped, rows());
            assertTrue(list().commands.contains(App.homeCommand));

            // Without family mode, logos first; a non-family paper kept without categories goes.
            NewsItem stray = new NewsItem();
            stray.key = "np9";
            RecordStorage.saveMember(stray, true, false);
            // Turning grouping off and showing screen 5 again rebuilds the list flat.
            App.groupByLanguage = false;
            App.showScreen(5);
            String flat = "@City Times *|@Evening Star *|@Dawn *|Morning Post *|" + more;
            assertEquals(flat, rows());
            assertNull(RecordStorage.loadMember("np9"));

            fetch("Weekly Review|Hill Bulletin|Valley Voice|Harbour News");
            assertTrue(list().commands.contains(App.backCommand));
            key(-7);
            assertEquals(flat, rows());
            // A fetch answered after Back is dropped, and the next one still runs.
            synchronized (NetworkLoader.queueLock) {
                choose(more);
                key(-7);
            }
            // The screen's private loading flag must fall back to false before the list is fetched
            // again.
            assertTrue(StandIn.waitFor(() -> !(Boolean) get(FamilyListScreen.class, "loading", list()), 10000));
            fetch("Weekly Review|Hill Bulletin|Valley Voice|Harbour News");
            // Choosing one stores it as non-family and opens it after its own check.
            choose("Weekly Review");
            opened("np4");
            // Choosing the paper sent an upgrade check naming family f1 and paper np4.
            assertTrue(standIn.log().contains("act=upgradeCheck&fKey=f1&npKey=np4&"));
            NewsItem added = RecordStorage.loadMember("np4");
            assertFalse(added.inFamily);
            // The one category comes from the single ct element that np() writes.
            assertEquals(1, added.categories.size());
            // Back to the list; Home there goes back to the paper.
            key(-7);
            key(-7);
            assertTrue(AppRunner.currentScreen == AppRunner.home);

            // With three non-family papers kept, one must be picked for removal first.
            for (int i = 5; i <= 6; i++) {
                NewsItem paper = new NewsItem();
                paper.key = "np" + i;
                paper.categories.addElement(new Category());
                RecordStorage.saveMember(paper, true, true);
            }
            key(-7);
            // Only np7 is left in the server list, since the other three are stored already.
            fetch("Harbour News");
            choose("Harbour News");
            BaseForm picker = (BaseForm) AppRunner.currentScreen;
            // The picker's title is App.strings[89]; key(-6) there raises an Alert2, and key(-5)
            // on it returns to the same picker.
            assertEquals(App.strings[89], picker.title);
            key(-6);
            assertTrue(AppRunner.currentScreen instanceof Alert2);
            key(-5);
            assertTrue(AppRunner.currentScreen == picker);
            key(-7);
            assertEquals("Harbour News", rows());
            choose("Harbour News");
            // This key sequence on the picker ends with np5 removed, np6 kept, and np7 added and
            // opened.
            key(-2);
            key(-5);
            key(-6);
            opened("np7");
            assertNull(RecordStorage.loadMember("np5"));
            assertNotNull(RecordStorage.loadMember("np6"));

            // A stored paper opens, by a restart or, when it is current already, at once.
            key(-7);
            choose("Morning Post *");
            opened("np1");
            // Scrolling past the last item leaves no row with focus, which the second choice of
            // Morning Post must restore.
            AppRunner.home.scrollTo(AppRunner.home.items.size());
            key(-7);
            choose("Morning Post *");
            // its categories are listed anew, so a row has the focus again
            assertTrue(AppRunner.currentScreen == AppRunner.home && AppRunner.home.getSelectedIndex() >= 0);

            // An empty server list asks for OK; a failed fetch tells so; both end on the stored list.
            key(-7);
            write("npList.xml", npList(""));
            choose(more);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 10000));
            // The alert for an empty list offers OK, while the alert for a failed fetch has no
            // commands at all.
            assertTrue(AppRunner.currentScreen.commands.contains(App.okCommand));
            key(-6);
            assertTrue(rows().endsWith(more));
            Files.delete(content.resolve("npList.xml"));
            choose(more);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 10000));
            assertTrue(AppRunner.currentScreen.commands.isEmpty());
            key(-5);
            assertTrue(rows().endsWith(more));

            // A single kept paper with none selected opens at once.
            for (String list : new String[] {"IN_FAMILY_LIST", "NON_FAMILY_LIST"}) {
                Vector papers = RecordStorage.loadMembers(list);
                for (int i = 0; i < papers.size(); i++) {
                    NewsItem paper = (NewsItem) papers.elementAt(i);
                    // Every stored paper but np2 is deleted from both the family and the
                    // non-family store.
                    if (!"np2".equals(paper.key)) RecordStorage.deleteMember(paper);
                }
            }
            App.npKey = "";
            App.showScreen(5);
            opened("np2");
            // So it does in family mode, listed under its group with no logo and no group name.
            NewsItem np2 = RecordStorage.loadMember("np2");
            np2.logo = null;
            np2.group = "";
            RecordStorage.saveMember(np2, false, true);
            App.groupByLanguage = true;
            App.npKey = "";
            App.showScreen(5);
            opened("np2");
            // Opening it also sets App.npKey to that paper's key.
            assertEquals("np2", App.npKey);
        } finally {
            standIn.stop();
        }
    }

    /** Opens the server list and waits for its rows. */
    private void fetch(String expected) throws Exception {
        // Waits up to 10 s for mode 1 and for the rows to read exactly expected, in order.
        choose(App.strings[87]);
        assertTrue(StandIn.waitFor(() -> FamilyListScreen.mode == 1 && expected.equals(rows()), 10000));
    }

    /** Waits for the added paper's check (answered with that paper alone) to open it. */
    private void opened(String key) {
        // Reads the home screen's private paper field through get; 15 s leaves room for the check
        // and the restart.
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == AppRunner.home
                && key.equals(((NewsItem) get(DisplayScreen.class, "paper", AppRunner.home)).key), 15000));
    }

    private void write(String name, String text) throws Exception {
        // Writing a .tmp file and moving it with ATOMIC_MOVE means a request never reads a
        // half-written reply.
        Files.write(content.resolve(name + ".tmp"), text.getBytes(StandardCharsets.UTF_8));
        Files.move(content.resolve(name + ".tmp"), content.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    private static String config(String family) {
        // Wraps a family element in a Success reply with clientId C1 and two URLs that keep $HOST
        // in their text.
        return "<response><status status=\"Success\"><reason>ok</reason></status><upgrade><config>"
                + "<clientId>C1</clientId><baseUrl>$HOST/app?</baseUrl><nfNpListUrl>$HOST/app?act=npList</nfNpListUrl>"
                + family + "</config></upgrade></response>";
    }

    private static String npList(String papers) {
        // Server-list reply: a Success status and the papers inside family f1.
        return "<response><status status=\"Success\"/><npList><family key=\"f1\" nameEng=\"F\" npListVer=\"1\">"
                + papers + "</family></npList></response>";
    }

    private static String np(String key, String name, String group, String inFamily, int logo) {
        // Each paper gets one ct category "Top" keyed key + "c"; the link's & is written as &amp;
        // so the XML stays well formed.
        return "<np key=\"" + key + "\" nameEng=\"" + name + "\" nameUni=\"" + name + "\" inFamily=\"" + inFamily
                + "\" ctListVer=\"1\" groupDisp=\"" + group + "\"><imgLink>$HOST/img/logo" + logo + ".png</imgLink>"
                + "<ct key=\"" + key + "c\" nameEng=\"Top\" nameUni=\"Top\" link=\"act=page&amp;id=p1c1\"/></np>";
    }

    private static FormScreen list() {
        return (FormScreen) AppRunner.currentScreen;
    }

    /** The list's rows: "@" before a row with a logo, then its text. */
    private static String rows() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list().items.size(); i++) {
            MenuItem row = (MenuItem) list().itemAt(i);
            // A row with an icon and the text "Dawn *" gives "@Dawn *", and rows are joined with
            // "|".
            sb.append(i > 0 ? "|" : "").append(get(MenuItem.class, "icon", row) != null ? "@" : "")
                    .append(get(MenuItem.class, "text", row));
        }
        return sb.toString();
    }

    /** Chooses the row with that text (without its "@"). */
    private void choose(String text) throws Exception {
        String[] rows = rows().replace("@", "").split("\\|");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].equals(text)) {
                // The next check of an added paper gets that paper alone.
                if (FamilyListScreen.mode == 1) write("upgradeCheck.xml", config(np(paperKey(text), text, "English", "N", 4)));
                list().scrollTo(i);
                key(-5);
                return;
            }
        }
        // A missing row fails the test and lists the rows that were there.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private static String paperKey(String name) {
        // Weekly Review gives np4, Hill Bulletin np5, Valley Voice np6 and Harbour News np7.
        return "np" + (4 + java.util.Arrays.asList("Weekly Review", "Hill Bulletin", "Valley Voice", "Harbour News").indexOf(name));
    }
}
