/*
 * STAND-IN for the WMA (JSR-120) API, which MicroEmulator 2.0.4 does not ship: only the members
 * a plain text SMS send needs. Connector.open("sms://...") returns
 * org.microemu.cldc.sms.Connection, which implements this.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A client connection that makes and sends messages. */
public interface MessageConnection extends Connection {

    /** Type string for newMessage: a text message. */
    String TEXT_MESSAGE = "text";

    /** A new message of the given type, addressed to this connection's address. */
    Message newMessage(String type);

    /**
     * WMA also declares receive, numberOfSegments, setMessageListener and newMessage(type,
     * address).
     */
    void send(Message msg) throws IOException;
}
