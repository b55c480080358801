/*
 * STAND-IN for the WMA (JSR-120) API, which MicroEmulator 2.0.4 does not ship: only the members
 * a plain text SMS send needs.
 */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
