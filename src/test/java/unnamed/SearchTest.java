package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The searches on the stand-in's page-search.xml: the page's search box (GET), its advanced
 * search form (a GET command), the topsearch entry's box (POST) and its advanced search form (a
 * POST command, opening by itself the first time), each form sent through the reading screen as
 * its Submitter; every answer (search.xml) shows as a page, and Back returns to the search page.
 */
public class SearchTest {

    @Test
    public void searchesReachTheServerAndTheirAnswersShowAsPages() throws Exception {
        StandIn standIn = new StandIn();
        try {
            standIn.startMidlet();
            openPaper("2");
            open("Business");
            open("Search the news");
            // Opening the search page brings up the "Search by year" form unasked; Back closes it
            // and returns to the reading screen.
            form("Search by year");
            key(-7);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == AppRunner.home, 5000));
            // The search page is kept so the test can check that Back returns the same instance.
            MainPage searchPage = page();

            // The page's box: its default text, then the typed text in the URL.
            TextField box = (TextField) nth(AppRunner.home, TextField.class, 0);
            assertEquals("rain", box.getValue());
            // commandAction with OK and a TextBox holding "bus fare" stands for text typed into
            // the box.
            box.commandAction(new Command("OK", Command.OK, 1), new TextBox("", "bus fare", 100, 0));
            open("Search");
            // The space in "bus fare" is sent as %20 in the GET URL.
            answered(standIn, "GET /app?act=search&q=bus%20fare&client=j2me");
            key(-7);
            assertTrue(page() == searchPage);

            // The advanced search's GET command: the filled template in the URL.
            open("Search by section");
            form("Search by section");
            // key(-6) runs the form's command, which sends the filled template.
            key(-6);
            answered(standIn, "GET /app?act=search&section=city&client=j2me");
            key(-7);

            // The topsearch entry's box posts its value with the text.
            TextField archive = (TextField) nth(AppRunner.home, TextField.class, 1);
            archive.commandAction(new Command("OK", Command.OK, 1), new TextBox("", "tram", 100, 0));
            open("Find in the archive");
            // 12 is the length of "archive=tram", so the body is exactly that one field.
            answered(standIn, "body 12:\narchive=tram\n");
            key(-7);

            // Its advanced search's POST command posts the filled template; the form that opened
            // by itself at first only opens when asked now.
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            open("Search by year");
            form("Search by year");
            key(-6);
            // 9 is the length of "year=2024", the filled template posted.
            answered(standIn, "body 9:\nyear=2024\n");
        } finally {
            standIn.stop();
        }
    }

    /** The request reached the stand-in and its answer shows as the reading screen's page. */
    private static void answered(StandIn standIn, String logged) {
        assertTrue(logged, standIn.logShows(logged, 10000));
        // The answer page has two items and no searchLink, which tells it apart from the search
        // page.
        assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen == AppRunner.home && page() != null
                && page().items.size() == 2 && page().searchLink == null, 10000));
    }

    private static void form(String title) {
        // The title must match too, so that a form other than the one expected does not count.
        assertTrue(title, StandIn.waitFor(() -> AppRunner.currentScreen instanceof FormPage
                && title.equals(AppRunner.currentScreen.title), 10000));
    }

    private static MainPage page() {
        return (MainPage) get(DisplayScreen.class, "page", AppRunner.home);
    }
}
