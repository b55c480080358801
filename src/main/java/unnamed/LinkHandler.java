/*
 * Forwards a link to the platform through the MIDlet and reports any failure through
 * App.handleError instead of throwing.
 */
package unnamed;

/**
 * Hands a form action that the app does not handle itself (a tel:, sms: or web link) to the
 * platform.
 */
public final class LinkHandler {

    public static void dispatchAction(String action) {
        try {
            // platformRequest can throw, for example when the platform cannot handle the link.
            App.midlet.platformRequest(action);
        } catch (Exception e) {
            App.handleError(e, null);
        }
    }
}
