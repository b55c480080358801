package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A category's page through PageLoader with its entries and slots, the more link's type 4
 * page merged in, the cache, one retry on a 503, a malformed page and a failed one, and Back;
 * pictures and icons, inline data, contacts, a page slot's beacon and a page's refresh.
 * The stand-in serves a copy of the content: ads off (no rebuild moves the focus), the next
 * link's page marked for one 503, Sports malformed, Headlines missing, story s3 loaded again
 * every second.
 */
public class ReadingTest {

    @Test
    public void pagesLoadMergeComeFromTheCacheAndFailAsTheyShould() throws Exception {
        // The copy is written to a fresh temporary directory so that the edits below never touch
        // stubs/content.
        Path content = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/content"))) {
            // Files.walk lists each directory before its contents, so a subdirectory is created,
            // by copying it as an empty directory, before its files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = content.resolve(Paths.get("stubs/content").relativize(f).toString());
                // The test checks the target path, not the source, so only the walk's root is
                // skipped; it resolves to content itself, which already exists.
                if (!Files.isDirectory(to)) Files.copy(f, to);
            }
        }
        Path check = content.resolve("upgradeCheck.xml");
        // Every enabled="1" in the upgrade check answer becomes enabled="0", not just the first
        // one.
        Files.write(check, new String(Files.readAllBytes(check)).replace("enabled=\"1\"", "enabled=\"0\"").getBytes());
        // The empty file is only a marker next to page-older.xml; its content is never read here.
        Files.write(content.resolve("page-older.xml.503"), new byte[0]);
        // The body stops inside an attribute value, so the response is not well-formed XML, yet it
        // is still served with status 200 (see the log check further down).
        Files.write(content.resolve("page-p1c2.xml"), "<response><status status=\"Success\"/><page><item title=\"Half".getBytes());
        Files.delete(content.resolve("page-p2c1.xml"));
        Path story = content.resolve("page-s3.xml");
        // refreshTime="1" goes on the story's page element; the second replace renames links
        // ending id=s3 in the story to s4, so that the id=s3& counts below are not raised by those
        // links.
        Files.write(story, new String(Files.readAllBytes(story)).replace("<page ", "<page refreshTime=\"1\" ")
                .replace("id=s3\"", "id=s4\"").getBytes());
        StandIn standIn = new StandIn(content.toString());
        try {
            standIn.startMidlet();
            // The first screen is the upgrade check's Alert2; the first key(-5) dismisses it and
            // the second selects the focused paper in the list, which leaves the reading screen
            // showing.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
            key(-5);
            key(-5);
            open(r -> r instanceof Category && ((Category) r).id.equals("p1c1"));
            assertTrue(StandIn.waitFor(() -> page() != null, 10000));
            MainPage top = page();
            String shown = "slot,slot,Monsoon reaches the coast early,more,Council approves new bus routes,"
                    + "Home side wins the cup final,Older stories";
            // The wait's result is ignored on purpose, so that a timeout is reported by the
            // assertEquals with both strings shown.
            StandIn.waitFor(() -> shown.equals(summary()), 5000); // the rows are built after the page is set
            assertEquals(shown, summary());

            // The more link: its scratch page at once, the type 4 page merged into it 3 s later.
            open(r -> r instanceof PageEntry && ((PageEntry) r).isDummy);
            // The indicator is checked straight after selecting, while only the scratch page of
            // one item is shown.
            assertTrue(App.loadingIndicator.active);
            assertEquals(1, page().items.size());
            assertTrue(StandIn.waitFor(() -> page().items.size() == 2, 10000));
            // Two texts in the second item show that the merged type 4 page's entry kept its
            // texts.
            assertEquals(2, ((PageEntry) page().items.elementAt(1)).texts.size());
            assertFalse(App.loadingIndicator.active);

            // Back to the page, to the categories; the page again from the cache.
            key(-7);
            // assertSame rather than equals: Back must restore the same MainPage instance, not one
            // built again.
            assertSame(top, page());
            key(-7);
            assertNull(page());
            open(r -> r instanceof Category && ((Category) r).id.equals("p1c1"));
            assertSame(top, page());
            // The log holds one id=p1c1& request in total, so the second open was served from the
            // cache.
            assertEquals(1, count(standIn.log(), "id=p1c1&"));

            // Next: a 503 is told and retried once; previous is the cached page.
            open(r -> r instanceof PageEntry && "Older stories".equals(((PageEntry) r).title));
            assertTrue(StandIn.waitFor(() -> page() != top, 10000));
            assertTrue(standIn.log().contains("answer 503 page-older.xml"));
            // Two id=older& requests are counted: the one answered with 503 and the single retry.
            assertEquals(2, count(standIn.log(), "id=older&"));
            // The message shown is App.strings[39]; key(-5) then dismisses it and returns to the
            // reading screen.
            assertEquals(App.strings[39], message());
            key(-5);
            assertSame(AppRunner.home, AppRunner.currentScreen);
            open(r -> r instanceof PageEntry && "Back to Top Stories".equals(((PageEntry) r).title));
            assertSame(top, page());
            // Still one request for p1c1: the previous link is served from the cache, not from the
            // server.
            assertEquals(1, count(standIn.log(), "id=p1c1&"));
            // Three Back presses pass the older page and the top page and reach the category list,
            // where no page is set.
            for (int i = 0; i < 3; i++) key(-7);
            assertNull(page());

            // A malformed page is not shown and ends the loading.
            open(r -> r instanceof Category && ((Category) r).id.equals("p1c2"));
            // This waits for the answer to be logged, because with a malformed body there is no
            // page to wait for.
            assertTrue(standIn.logShows("answer 200 page-p1c2.xml", 10000));
            assertTrue(StandIn.waitFor(() -> !App.loadingIndicator.active, 5000));
            assertNull(page());

            // Back to the paper list; another paper's missing page goes through App.handleError.
            key(-7);
            assertTrue(AppRunner.currentScreen instanceof FamilyListScreen);
            FormScreen list = (FormScreen) AppRunner.currentScreen;
            // The loop does not break, so it scrolls to the last row whose key is "1"; the list is
            // expected to hold one.
            for (int i = 0; i < list.items.size(); i++) {
                if (list.itemAt(i) instanceof MenuItem && "1".equals(((MenuItem) list.itemAt(i)).key)) list.scrollTo(i);
            }
            key(-5);
            open(r -> r instanceof Category && ((Category) r).id.equals("p2c1"));
            // The missing p2c1 page ends in an Alert2 and not in an empty page; the key(-5) below
            // dismisses it.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 10000));
            assertFalse(App.loadingIndicator.active);
            key(-5);

            // np3's page of pictures and contacts: the page's picture, the entries' icons at their
            // size and picture, the slot's beacon.
            key(-7);
            list = (FormScreen) AppRunner.currentScreen;
            for (int i = 0; i < list.items.size(); i++) {
                // The same scan as before, for the row keyed "2", which the comment above calls
                // np3.
                if (list.itemAt(i) instanceof MenuItem && "2".equals(((MenuItem) list.itemAt(i)).key)) list.scrollTo(i);
            }
            key(-5);
            open(r -> r instanceof Category && ((Category) r).id.equals("p3c1"));
            // More than three rows means the p3c1 page has been built past its first rows, so its
            // entries can be looked for.
            assertTrue(StandIn.waitFor(() -> rows().size() > 3, 10000));
            open(r -> r instanceof PageEntry && "Pictures and contacts".equals(((PageEntry) r).title));
            // The first ImageItem is 30 pixels high and the second 200; they come from the page's
            // imageLink and an entry's picture, so the wait ends only when both have arrived.
            assertTrue(StandIn.waitFor(() -> page() != null && page().imageLink != null
                    && ((ImageItem) nth(AppRunner.home, ImageItem.class, 0)).image.getHeight() == 30
                    && ((ImageItem) nth(AppRunner.home, ImageItem.class, 1)).image.getHeight() == 200, 10000));
            // The icon is a private field of the second MenuItem, read with the reflective get.
            Image icon = (Image) get(MenuItem.class, "icon", nth(AppRunner.home, MenuItem.class, 1));
            // 20x10 is the size the entry asks for, so the icon has been scaled to it.
            assertEquals("20x10", icon.getWidth() + "x" + icon.getHeight());
            assertTrue(standIn.logShows("GET /img/logo1.png ", 10000));
            assertTrue(standIn.logShows("GET /app?act=beacon&id=extras ", 10000));

            // The entry with inline data shows it when it opens.
            open(r -> r instanceof PageEntry && "Tide table".equals(((PageEntry) r).title));
            // The page has a single item, and the inline text is the second TextBlock on the
            // screen.
            assertTrue(StandIn.waitFor(() -> page().items.size() == 1
                    && "High water 06:40 and 19:05, low water 00:55 and 13:10.".equals(
                            ((TextBlock) nth(AppRunner.home, TextBlock.class, 1)).getText()), 10000));
            key(-7);

            // A contact's popup, with its command as a label too.
            open(r -> r instanceof ContactItem && "Letters desk".equals(((ContactItem) r).text));
            // Selecting the contact opens a FormPage popup, and the test keeps that instance to
            // compare with later.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage, 10000));
            FormPage letters = (FormPage) AppRunner.currentScreen;
            // The first LabelItem is the command shown as a label, and selecting it sends the
            // form.
            select(letters, nth(letters, LabelItem.class, 0));
            // letter= is empty because nothing was typed into the form.
            assertTrue(standIn.logShows("form=letters&letter= ", 10000));
            // The Success answer opens the form again.
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                    && AppRunner.currentScreen != letters, 10000));

            // A page with a refresh time (the story's, a second in this copy) is loaded again in
            // its place while it is shown, also after Back from its entry and from the cache.
            AppRunner.getInstance().show(AppRunner.home);
            open(r -> r instanceof PageEntry && "Market day in pictures".equals(((PageEntry) r).title));
            // A non-null status marks the story page as loaded, not just the scratch page.
            assertTrue(StandIn.waitFor(() -> page().items.size() == 1 && page().status != null, 10000));
            MainPage first = page();
            // back records the history depth, so the test can show that refreshing never pushes an
            // entry.
            int back = Navigator.history.size();
            // Three id=s3& requests are the first load plus at least two refreshes at one per
            // second.
            assertTrue(StandIn.waitFor(() -> count(standIn.log(), "id=s3&") >= 3, 10000));
            // The refresh replaced the MainPage instance without adding to the history.
            assertTrue(page() != first && Navigator.history.size() == back);
            open(r -> r instanceof PageEntry && "Home side wins the cup final".equals(((PageEntry) r).title));
            // Opening an entry from the story pushes exactly one history entry.
            assertTrue(StandIn.waitFor(() -> Navigator.history.size() == back + 1, 10000));
            key(-7);
            int seen = count(standIn.log(), "id=s3&");
            // After Back to the story the refresh resumes: at least two more requests counted from
            // seen.
            assertTrue(StandIn.waitFor(() -> count(standIn.log(), "id=s3&") >= seen + 2, 10000));
            key(-7);
            // Back left the story, so this reopening comes from the cache, and the refresh must
            // start again there too.
            open(r -> r instanceof PageEntry && "Market day in pictures".equals(((PageEntry) r).title));
            int cached = count(standIn.log(), "id=s3&");
            assertTrue(StandIn.waitFor(() -> count(standIn.log(), "id=s3&") >= cached + 2, 10000));
        } finally {
            standIn.stop();
        }
    }

    /** Chooses the first row of the reading screen whose target fits. */
    private static void open(Predicate<Object> target) {
        // Waits while the screen builds its rows again (e.g. for a picture that came).
        assertTrue("no such row", StandIn.waitFor(() -> {
            // The rows are read again on every poll because the screen may replace them between
            // polls.
            Vector rows = rows();
            for (int i = 0; i < rows.size(); i++) {
                if (target.test(rows.elementAt(i))) {
                    // The index i is both the row's and the screen item's index: rows holds one
                    // entry per item, which is why summary skips nulls without shifting positions.
                    AppRunner.home.scrollTo(i);
                    key(-5);
                    // Returning true ends the wait, so the row is selected once only.
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    /** The rows' targets in order: slots, entries by title, "more" for a more link. */
    private static String summary() {
        StringBuffer sb = new StringBuffer();
        Vector rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            // A null row is an item without a target and adds nothing to the summary.
            if (row == null) continue;
            if (sb.length() > 0) sb.append(',');
            // Any non-null row other than a LayoutSlot is cast to PageEntry, so an unexpected row
            // type throws here.
            if (row instanceof LayoutSlot) sb.append("slot");
            else sb.append(((PageEntry) row).isDummy ? "more" : ((PageEntry) row).title);
        }
        return sb.toString();
    }

    private static Vector rows() {
        // rows is a private field of DisplayScreen, read from the shared AppRunner.home instance.
        return (Vector) get(DisplayScreen.class, "rows", AppRunner.home);
    }

    private static MainPage page() {
        return (MainPage) get(DisplayScreen.class, "page", AppRunner.home);
    }
}
