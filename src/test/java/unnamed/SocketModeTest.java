package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.*;

import org.junit.Test;

/**
 * In the emulator, with Use-Socket and Proxy-Address in the JAD, the upgrade check and the
 * reading of a page go to the stand-in as HTTP/1.0 proxy requests over a socket.
 */
public class SocketModeTest {

    @Test
    public void upgradeCheckAndReadingRunOverTheProxySocket() throws Exception {
        StandIn standIn = new StandIn();
        try {
            // jadLines must be set before startMidlet, which writes the JAD the midlet reads.
            standIn.jadLines = "Use-Socket: true\nProxy-Address: socket://localhost:" + standIn.port + "\n";
            standIn.startMidlet();
            // The logged request line carries the full standIn.url, as a proxy request does.
            assertTrue(standIn.logShows("POST " + standIn.url("/app?act=upgradeCheck&"), 15000));
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof Alert2, 15000));
            key(-5);
            assertTrue(AppRunner.currentScreen instanceof FamilyListScreen);
            key(-5);
            // Selecting the family list's row leads to the reading screen, and the third key(-5)
            // opens its first row, category p1c1.
            assertTrue(AppRunner.currentScreen == AppRunner.home);
            key(-5);
            assertTrue(standIn.logShows("GET " + standIn.url("/app?act=page&id=p1c1&"), 10000));
            // The page is cached under PageLoader.currentUrl, which shows that the socket answer
            // was read completely.
            assertTrue(StandIn.waitFor(() -> Loader.loadCached(2, PageLoader.currentUrl, false) != null, 10000));
        } finally {
            standIn.stop();
        }
    }
}
