/*
 * STAND-IN for the WMA (JSR-120) API, which MicroEmulator 2.0.4 does not ship: only the members
 * a plain text SMS send needs. The radio behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

/** A message with a destination address such as "sms://+15550100". */
public interface Message {

    /**
     * WMA's Message also has getTimestamp.
     */
    String getAddress();

    void setAddress(String address);
}
