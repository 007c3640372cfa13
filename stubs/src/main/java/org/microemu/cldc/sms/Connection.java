/*
 * Stand-in for the phone host's "sms" scheme handler (MicroEmulator looks up
 * org.microemu.cldc.<scheme>.Connection and has none for sms): there is no phone network here, so
 * each text message is handed to the games' server stand-in, at the MIDlet's SERVER_HOST and
 * SERVER_PORT app properties, as an HTTP POST to /sms.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String name;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.name = name;
        return connection;
    }

    public Message newMessage(String type) {
        Text message = new Text();
        message.address = name;
        return message;
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        String host = MIDletBridge.getAppProperty("SERVER_HOST");
        if (host == null) {
            throw new IOException("no SERVER_HOST app property: no network to send to");
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + host + ":"
            + MIDletBridge.getAppProperty("SERVER_PORT") + "/sms").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(("to=" + URLEncoder.encode(text.address, "UTF-8") + "&text="
            + URLEncoder.encode(text.payload, "UTF-8").replace("+", "%20")).getBytes("UTF-8"));
        out.close();
        int code = http.getResponseCode();
        http.disconnect();
        if (code != 200) {
            throw new IOException("message refused: " + code);
        }
    }

    public void close() {
    }

    /** The text message that newMessage gives. */
    static final class Text implements TextMessage {
        String address;
        String payload = "";

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
