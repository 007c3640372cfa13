/*
 * Stand-in for JSR 120 (Wireless Messaging API), which the phone host lacks: only the members the
 * garletix client calls.
 */
package javax.wireless.messaging;

/** A message with a text payload. */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
