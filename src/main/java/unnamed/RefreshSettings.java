/*
 * Pairs a static interval shared by every instance with switches that belong to each instance.
 */
package unnamed;

/**
 * Page refresh period from the server (interval, ms) and the user settings held in App.settings:
 * while enabled, PageLoader shows describe() as its loading text.
 */
public final class RefreshSettings {

    public static int interval;

    public boolean enabled;
    /** Longest text an editor takes, as a number. */
    public String maxInput = "";

    /**
     * Integer division truncates, so an interval of 1500 reads "Refresh every 1 s".
     */
    public String describe() {
        return "Refresh every " + interval / 1000 + " s";
    }
}
