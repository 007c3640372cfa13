/*
 * Stand-in for JSR 120 (Wireless Messaging API), which the phone host lacks: only the members the
 * garletix client calls. The host's "sms" scheme handler, org.microemu.cldc.sms.Connection,
 * implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that creates and sends messages. */
public interface MessageConnection extends Connection {

    /** The type name of a text message, for newMessage. */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
