/*
 * Two static fields: shareServerUrl starts null, and allowedActions holds five action names.
 */
package unnamed;

import java.util.Vector;

/** Server-given share address and the option actions this client can carry out. */
public final class ServerUrls {

    public static String shareServerUrl;
    public static Vector allowedActions = new Vector(5);

    static {
        // Filled when the class first loads, before any code can read the list.
        allowedActions.addElement("sendSMS");
        allowedActions.addElement("http");
        allowedActions.addElement("call");
        allowedActions.addElement("browse");
        allowedActions.addElement("sms");
    }
}
