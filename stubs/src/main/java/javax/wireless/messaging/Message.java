/*
 * Stand-in for JSR 120 (Wireless Messaging API), which the phone host lacks: only the members the
 * garletix client calls.
 */
package javax.wireless.messaging;

/** A message sent through a MessageConnection. */
public interface Message {

    /** Sets the destination, e.g. "sms://40980". */
    void setAddress(String address);
}
