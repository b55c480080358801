package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash shows for at least 3 s, then the first-launch check reaches the stand-in. */
public class StartTest {

    @Test
    public void splashGivesWayToTheFirstLaunchCheck() throws Exception {
        StandIn standIn = new StandIn();
        try {
            long start = System.currentTimeMillis();
            standIn.startMidlet();
            assertTrue(AppRunner.currentScreen instanceof SplashScreen);
            assertTrue(StandIn.waitFor(() -> AppRunner.currentScreen instanceof UpgradeCheckScreen, 15000));
            // start is taken before startMidlet, so the 3 s include the launch itself.
            assertTrue(System.currentTimeMillis() - start >= 3000);
            assertTrue(standIn.logShows("POST /app?act=upgradeCheck&fKey=&npKey=", 15000));
        } finally {
            standIn.stop();
        }
    }
}
