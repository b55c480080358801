/*
 * STAND-IN for the SMS radio: MicroEmulator's Connector loads org.microemu.cldc.<protocol>.Connection
 * for "sms://" URLs. Each sent text message is appended to the file named by the system property
 * "sms.log" (default target/sms-sent.log) as two lines: "address: <address>" and "text: <text>".
 * Not part of the MIDlet.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String address;

    /** Called by the emulator's Connector with the full URL, e.g. "sms://+15550100". */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here; WMA's "binary" type, which gives a BinaryMessage there,
        // throws IllegalArgumentException in this stub.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        // A null msg gives IllegalArgumentException here, where WMA's send throws
        // NullPointerException.
        if (!(msg instanceof TextMessage) || msg.getAddress() == null) {
            throw new IllegalArgumentException("a text message with an address is needed");
        }
        String line = "address: " + msg.getAddress() + "\ntext: " + ((TextMessage) msg).getPayloadText() + "\n";
        OutputStream out = new FileOutputStream(System.getProperty("sms.log", "target/sms-sent.log"), true);
        try {
            out.write(line.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
        address = null;
    }

    /** The text message this connection makes. */
    static class Text implements TextMessage {

        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
