package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message on its own thread and reports the outcome to the listener:
 * onConfirm(true) once the message is sent, onConfirm(false) on any failure.
 */
public final class SmsSender implements Runnable {

    private final String address;
    private final String text;
    private final boolean report;
    private final RequestListener listener;
    private final String port;

    /** report asks for the onConfirm call; port, when not null, gives "sms://address:port". */
    public SmsSender(String address, String text, boolean report, RequestListener listener, String port) {
        this.address = address;
        this.text = text;
        this.report = report;
        this.listener = listener;
        this.port = port;
    }

    public final void run() {
        boolean sent = false;
        MessageConnection conn = null;
        try {
            String url = "sms://" + address + (port != null ? ":" + port : "");
            conn = (MessageConnection) Connector.open(url);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(url);
            msg.setPayloadText(text);
            conn.send(msg);
            // Set only after send returns, so any exception before that point leaves sent false.
            sent = true;
        } catch (Exception e) {
            // any failure is reported as not sent
        } finally {
            try {
                // Closing runs whether or not sending failed; a failure to close is ignored and
                // does not change sent.
                if (conn != null) conn.close();
            } catch (Exception e) {}
        }
        // The listener is called after the connection is closed, on the thread that runs this
        // task.
        if (report) {
            listener.onConfirm(sent);
        }
    }
}
