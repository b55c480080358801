/*
 * Runs the MIDlet against StandIn and reaches a category page with key presses. It then reads the
 * home screen's rows through get and the request log through log, logShows and count. Slots are
 * found by the id at the end of their beacon URL. Setting ttl to 0 drives the refetch case, and
 * pointing AdLoader.baseUrl at /gone drives the error case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The ad server's slots p1 and p2 show in a category page with their images and beacons, a
 * slot whose time ran out is asked for again (and its beacon fetched again), and an error stops
 * polling until the next page collects the slots.
 */
public class AdsTest {

    @Test
    public void polledSlotsShowInThePageAndAnErrorStopsPolling() throws Exception {
        StandIn standIn = new StandIn();
        try {
            standIn.startMidlet();
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 20000));
            // key(-5) twice, then scrollTo(1) and key(-5) again, reach the category page whose
            // rows hold the slots.
            key(-5);
            key(-5);
            AppRunner.home.scrollTo(1);
            key(-5);
            Vector rows = (Vector) get(DisplayScreen.class, "rows", AppRunner.home);
            // Both slots must appear within 15 s; the log then shows that one request named both
            // zones.
            assertTrue(StandIn.waitFor(() -> slot(rows, "a1") != null && slot(rows, "a2") != null, 15000));
            assertTrue(standIn.log().contains("&zone=p1:p2&imgFmt="));
            // p1 carries a one-frame container, p2 a plain PNG.
            LayoutSlot p1 = slot(rows, "a1");
            LayoutSlot p2 = slot(rows, "a2");
            assertEquals(0, p1.position);
            assertEquals(1, p2.position);
            assertNotNull(p1.image);
            assertNotNull(p2.image);
            assertTrue(standIn.logShows("GET /app?act=beacon&id=a1 ", 5000));
            assertTrue(standIn.logShows("GET /app?act=beacon&id=a2 ", 5000));

            // Their time runs out: both are asked for again and shown again with their beacons.
            p1.ttl = 0;
            p2.ttl = 0;
            // Two beacons for a1 in the log mean the expired slot was fetched and shown a second
            // time.
            assertTrue(StandIn.waitFor(() -> count(standIn.log(), "GET /app?act=beacon&id=a1 ") == 2, 10000));

            // The ad server fails: polling stops although the slot is due again.
            AdLoader.baseUrl = standIn.url("/gone");
            slot(rows, "a1").ttl = 0;
            assertTrue(standIn.logShows("POST /gone ", 10000));
            Thread.sleep(3000);
            // Two counts taken 3 s apart must match, so no further POST reached /gone after the
            // first one failed.
            int asked = count(standIn.log(), "POST /gone ");
            Thread.sleep(3000);
            assertEquals(asked, count(standIn.log(), "POST /gone "));

            // The next page collects the slots, which starts polling again.
            key(-7);
            AppRunner.home.scrollTo(1);
            key(-5);
            // Polling has restarted once more POSTs reach /gone than were counted while it was
            // stopped.
            assertTrue(StandIn.waitFor(() -> count(standIn.log(), "POST /gone ") > asked, 10000));
        } finally {
            standIn.stop();
        }
    }

    /** The row's slot whose beacon ends in id=that. */
    private static LayoutSlot slot(Vector rows, String id) {
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            // String.valueOf turns a null beaconUrl into "null", so a slot without a beacon never
            // matches and the wait keeps going.
            if (row instanceof LayoutSlot && String.valueOf(((LayoutSlot) row).beaconUrl).endsWith("id=" + id)) return (LayoutSlot) row;
        }
        return null;
    }
}
