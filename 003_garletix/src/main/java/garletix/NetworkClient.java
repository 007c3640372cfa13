/*
 * Sends form-encoded POST requests to a server and turns the replies into ParamMap results for a
 * ResponseListener. It uses one of four connection modes, which index schemes: modes 0 and 1 go
 * through HttpConnection, and modes 2 and 3 write a hand-built HTTP/1.1 request over a raw stream.
 * Every request increments the shared static sequence and keeps its own copy. Later checks compare
 * the two, so a request overtaken by a newer one aborts with "NAT" or has its results dropped.
 * Timeouts are registered with RequestScheduler under that saved sequence and cancelled in finally
 * blocks. Low-level failures travel as IOExceptions whose message is a numeric string, and
 * toErrorCode turns them into result codes.
 */
package garletix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class NetworkClient {
    public static byte protocol = 2;
    /**
     * Byte counter that each request increments, so it wraps from 127 to -128. Its value is
     * compared with each request's saved copy to tell whether a newer request has started since.
     */
    public static byte sequence;
    public static boolean initialized;
    /**
     * Position i holds the URL scheme for connection mode i, so only modes 0 to 3 are valid.
     */
    private static String schemes[];
    /**
     * Receives every response block whose "syset" field is "38". While it is null,
     * processResponseBlocks drops those blocks.
     */
    public static ResponseListener fallbackCallback;
    /**
     * Timeout handed to RequestScheduler for publish and for the "registered" login. The scheduler
     * defines the unit.
     */
    public static int shortTimeout;
    /**
     * Timeout used by requestSession.
     */
    public static int mediumTimeout;
    /**
     * Timeout used by the "register" and "sms_register" logins.
     */
    public static int longTimeout;
    /**
     * The parameter map of the latest sendWithRetry call, with its "evtnum" already set.
     */
    public static ParamMap currentParams;
    /**
     * Widens the sendWithRetry attempt window by 4 for each step. sendAsync resets it to 0 outside
     * test mode and increments it in test mode.
     */
    public static int retryCount;
    public static int state;
    public static ResponseListener currentCallback;
    /**
     * Collects publish progress markers. sendWithRetry clears it at the start, and publish clears
     * it when it sends errorLog.
     */
    public static String traceLog;
    /**
     * Failure summary from sendWithRetry or download. The next publish sends it once as the "err"
     * field and then clears it.
     */
    public static String errorLog;
    /**
     * Set by sendHello from the first line of a successful reply.
     */
    private static String sessionKey;
    /**
     * Set by sendHello from the second line of a successful reply.
     */
    private static String sessionSecret;

    static {
        // Creates a RequestScheduler before any request can schedule on it. The instance itself is
        // not kept.
        new RequestScheduler();
        sequence = 0;
        initialized = false;
        schemes = new String[]{"http://", "https://", "socket://", "ssl://"};
        fallbackCallback = null;
        shortTimeout = 25000;
        mediumTimeout = 45000;
        longTimeout = 50000;
        currentParams = new ParamMap();
        retryCount = 0;
        currentCallback = null;
        // Both logs start as empty strings so that += and equals("") work on them without null
        // checks.
        traceLog = new String();
        errorLog = new String();
        sessionKey = null;
        sessionSecret = null;
    }

    /**
     * Every member is static, so instances carry no state.
     */
    public NetworkClient() {
    }

    /**
     * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException. Inside openConnection that
     * lands in the generic catch and becomes "413".
     */
    private static String getScheme(int i) {
        return schemes[i];
    }

    private static String getLocale() {
        // Can be null, and string concatenation then writes the text "null" into the request.
        return System.getProperty("microedition.locale");
    }

    private static String getSmsc() {
        return System.getProperty("wireless.messaging.sms.smsc");
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static String getSessionSecret() {
        return sessionSecret;
    }

    /**
     * Opens the connection for a mode and, for HTTP modes, prepares the POST headers. The request
     * body is written later by writeRequest. Every failure is rethrown as an IOException carrying
     * a numeric code string.
     */
    private static StreamConnection openConnection(byte connection_MODE) throws IOException {
        StreamConnection connection = null;
        String ip = null;
        String port = null;
        try {
            ip = PromoManager.appKey;
            port = "" + PromoManager.buildId;
            if (connection_MODE == 0 || connection_MODE == 1) {
                // Access mode 3 is READ_WRITE, and true asks for timeout exceptions.
                connection = (HttpConnection) Connector.open(getScheme(connection_MODE) + ip + ":" + port + "/sa", 3, true);
                ((HttpConnection) connection).setRequestMethod("POST");
                ((HttpConnection) connection).setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                ((HttpConnection) connection).setRequestProperty("x-wsb-msisdn-content-filter", "CONTENT_FILTER_KEY");
                ((HttpConnection) connection).setRequestProperty("Host", PromoManager.appKey + ":" + PromoManager.buildId);
                // The version header differs only in the HTTP or HTTPS transport token.
                // writeRequest builds the same header for socket modes.
                if (connection_MODE == 0) {
                    ((HttpConnection) connection).setRequestProperty("x-mlcs-version",
                            "J2ME/3006/HTTP/MIDP2/" + PromoManager.appInfo);
                } else if (connection_MODE == 1) {
                    ((HttpConnection) connection).setRequestProperty("x-mlcs-version",
                            "J2ME/3006/HTTPS/MIDP2/" + PromoManager.appInfo);
                }

                ((HttpConnection) connection).setRequestProperty("Connection", "close");
            } else {
                // Socket modes use serverHost and serverPort only when both are set. Otherwise
                // they fall back to appKey and buildId.
                if (PromoManager.serverHost != null &&
                        PromoManager.serverPort != null) {
                    ip = PromoManager.serverHost;
                    port = PromoManager.serverPort;
                }
                // No "/sa" path is added here, because writeRequest puts the target URL in the
                // request line it writes itself.
                connection = (StreamConnection) Connector.open(getScheme(connection_MODE) + ip + ":" + port, 3, true);
            }
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
            throw new IOException("410");
        } catch (IllegalArgumentException illegalargumentexception) {
            throw new IOException("411");
        } catch (IOException ioexception) {
            // This also covers IOExceptions raised by setRequestMethod or setRequestProperty.
            throw new IOException("425");
        } catch (SecurityException securityexception) {
            throw new IOException("412");
        } catch (Exception exception) {
            throw new IOException("413");
        }
        return connection;
    }

    /**
     * Must run before readContentLength, because for socket modes both read the same stream in
     * order: status line first, then headers. For HTTP modes, getResponseCode is also where
     * HttpConnection sends the request.
     */
    private static int readResponseCode(int connection_MODE, StreamConnection connection, InputStream input) throws Exception {
        int responseCode = 0;
        switch (connection_MODE) {
            case 0:
            case 1:
                responseCode = ((HttpConnection) connection).getResponseCode();
                break;

            default:
                // Reads the status line off the raw stream, leaving it positioned at the first
                // header line.
                responseCode = readStatusCode(input);
                break;
        }
        return responseCode;
    }

    /**
     * Returns -1 when no Content-Length is found, and callers treat -1 as a failed reply. For
     * socket modes this consumes every header line up to the blank one, so the stream is left at
     * the body.
     */
    private static int readContentLength(int connection_MODE, StreamConnection connection, InputStream input) throws Exception {
        int contentLength = -1;
        String currentLine = null;
        String lowerCase = null;
        switch (connection_MODE) {
            case 0:
            case 1:
                String contentLengthString = ((HttpConnection) connection).getHeaderField("Content-Length");
                if (contentLengthString != null) {
                    // A header value that is not numeric throws NumberFormatException, which
                    // callers map to 422.
                    contentLength = Integer.parseInt(contentLengthString);
                }
                break;

            default:
                // Scan the raw response headers up to the blank line
                currentLine = readLine(input);
                currentLine = currentLine.trim();
                lowerCase = currentLine;
                int keyValueSeperatorIdx = 0;
                int lengthIdx = 0;
                // The loop stops at the first empty trimmed line, the blank line that separates
                // headers from body. If the header repeats, the last occurrence wins.
                for (; !currentLine.equals(""); keyValueSeperatorIdx = 0) {
                    lowerCase = lowerCase.toUpperCase();
                    // Matching on the upper-cased line makes the header name case-insensitive. For
                    // example, "Content-length: 42" becomes "CONTENT-LENGTH: 42", the text after
                    // ':' is " 42", and the result is 42.
                    if (lowerCase.startsWith("CONTENT-LENGTH")) {
                        keyValueSeperatorIdx = lowerCase.indexOf(':');
                        currentLine = lowerCase.substring(keyValueSeperatorIdx + 1);
                        lengthIdx = Integer.parseInt(currentLine.trim());
                        contentLength = lengthIdx;
                    }
                    currentLine = readLine(input);
                    currentLine = currentLine.trim();
                    lowerCase = currentLine;
                }
                break;
        }

        return contentLength;
    }

    /**
     * Sends the hello request and stores the session key, secret and carrier from a non-empty 200
     * reply. It does not use RequestScheduler or the sequence check. It reports through onParams
     * with an empty map on success and onResult with the code otherwise, and always returns 0.
     */
    public static int sendHello(ResponseListener callback, byte connection_MODE, int repeats) {
        int responseCode = 404;
        boolean success = false;
        ParamMap params = new ParamMap();
        StreamConnection connection = null;
        String entry = null;
        // The plain socket mode needs serverHost and serverPort, so without them 404 is reported
        // at once and no connection is made.
        if (connection_MODE == 2) {
            if (PromoManager.serverHost == null ||
                    PromoManager.serverPort == null) {
                callback.onResult(404, params);
                return 0;
            }
            entry = "method=hello&topicname=helloP";
        } else {
            entry = "method=hello&topicname=helloD";
        }
        entry += "&appver=" + PromoManager.buildRequestTag() +
                "&uid=" + PromoManager.deviceId +
                "&" + "evtnum" + "=" + PromoManager.requestCount +
                "&rep=" + repeats;
        // Locale and SMSC are sent only when a language is known.
        if (PromoManager.language != null) {
            entry += "&loc=" + getLocale() +
                    "&smsc=" + getSmsc();
        }
        if (PromoManager.mobileNumber != null) {
            entry += "&mn=" + PromoManager.mobileNumber;
        }
        // Only passed to closeQuietly, and with force set to true the connection is closed
        // whatever the counter holds.
        sequence++;
        byte saveSequence = sequence;
        byte request[] = entry.getBytes();
        ByteArrayOutputStream reqStream = new ByteArrayOutputStream();
        OutputStream output2 = null;
        InputStream input2 = null;
        int length = 0;
        try {
            connection = openConnection(connection_MODE);
            reqStream.write(request);
            output2 = openOutput(connection);
            writeRequest(reqStream.toByteArray(), output2, connection_MODE);
            input2 = openInput(connection);
            responseCode = readResponseCode(connection_MODE, connection, input2);
            length = readContentLength(connection_MODE, connection, input2);
            // A 200 reply with Content-Length 0 still counts as success, and the stored key,
            // secret and carrier keep their earlier values.
            if (responseCode == 200 && length != -1) {
                if (length != 0) {
                    String responseLine = null;
                    responseLine = readLine(input2);
                    sessionKey = responseLine;
                    // readLine already returns only the text after '=', so indexOf finds no
                    // further '=' and substring(0) keeps the value. For example, the line
                    // "key=abc" gives "abc".
                    responseLine = responseLine.substring(responseLine.indexOf('=') + 1);
                    sessionKey = responseLine.trim();
                    responseLine = readLine(input2);
                    sessionSecret = responseLine;
                    responseLine = responseLine.substring(responseLine.indexOf('=') + 1);
                    sessionSecret = responseLine.trim();
                    responseLine = readLine(input2);
                    responseLine = responseLine.substring(responseLine.indexOf('=') + 1).trim();
                    if (responseLine != null) {
                        PromoManager.carrier = responseLine;
                    }
                }
                success = true;
            }
            // Enables tmsEnabled when the carrier matches "TMUK" in any letter case. sendLogin
            // needs this to add a tmsid to an "sms_register" login.
            if (PromoManager.carrier.toUpperCase().equals("TMUK")) {
                PromoManager.tmsEnabled = true;
            }
        } catch (Exception ex) {
            // Failures reach the callback only as codes through onResult. The session fields keep
            // whatever was read before the failure.
            responseCode = toErrorCode(ex, responseCode);
        } finally {
            closeQuietly(connection, true, saveSequence, output2, input2);
        }
        if (success) {
            callback.onParams(params);
        } else {
            callback.onResult(responseCode, params);
        }
        return 0;
    }

    /**
     * Maps each open failure to its own code. ConnectionNotFoundException is caught before
     * IOException for the same reason as in openConnection.
     */
    private static InputStream openInput(StreamConnection connection) throws IOException {
        InputStream input = null;
        try {
            input = connection.openInputStream();
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
            throw new IOException("414");
        } catch (IllegalArgumentException illegalargumentexception) {
            throw new IOException("415");
        } catch (IOException ioexception) {
            throw new IOException("424");
        } catch (SecurityException securityexception) {
            throw new IOException("416");
        }
        return input;
    }

    /**
     * Same mapping as openInput, with codes for the output direction.
     */
    private static OutputStream openOutput(StreamConnection connection) throws IOException {
        OutputStream output = null;
        try {
            output = connection.openOutputStream();
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
            throw new IOException("417");
        } catch (IllegalArgumentException illegalargumentexception) {
            throw new IOException("418");
        } catch (IOException ioexception) {
            throw new IOException("426");
        } catch (SecurityException securityexception) {
            throw new IOException("419");
        }
        return output;
    }

    /**
     * Takes the three characters after the first space as the code. For "HTTP/1.1 200 OK", the
     * space is at index 8, substring(8, 12) is " 200", and the result is 200. A line with no space
     * or too short a line becomes "429". readLine errors are outside the try and pass through
     * unchanged.
     */
    private static int readStatusCode(InputStream input) throws IOException {
        String line = null;
        int responseCode = 0;
        line = readLine(input);
        line = line.trim();
        try {
            int start = line.indexOf(32);
            String value = line.substring(start, start + 4);
            responseCode = Integer.parseInt(value.trim());
        } catch (Exception exception) {
            throw new IOException("429");
        }
        return responseCode;
    }

    /**
     * For socket modes, builds the complete request: a request line with an absolute URI to
     * appKey:buildId/sa, the same headers openConnection sets, Content-Length, a blank line and
     * the body. For HTTP modes only the body is written, and HttpConnection sends it together with
     * its own headers when the response is first read.
     */
    private static void writeRequest(byte bytes[], OutputStream writer, byte connection_MODE) throws IOException {
        if (connection_MODE == 2 || connection_MODE == 3) {
            // Raw socket connections need the HTTP request built by hand
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            StringBuffer requestLine = new StringBuffer();
            requestLine.append("POST http://" + PromoManager.appKey + ":" + PromoManager.buildId + "/sa" + " HTTP/1.1\r\n");
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer("Content-Type: application/x-www-form-urlencoded\r\n");
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer("x-wsb-msisdn-content-filter: CONTENT_FILTER_KEY\r\n");
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer("x-mlcs-version: J2ME/3006/");
            request.write(requestLine.toString().getBytes());
            if (connection_MODE == 2) {
                requestLine = new StringBuffer("SOCKET");
                request.write(requestLine.toString().getBytes());
            } else if (connection_MODE == 3) {
                requestLine = new StringBuffer("SSL");
                request.write(requestLine.toString().getBytes());
            }
            requestLine = new StringBuffer("/MIDP2/" + PromoManager.appInfo + "\r\n");
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer("Host: " + PromoManager.appKey + ":" + PromoManager.buildId + "\r\n");
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer("Connection: close\r\n");
            request.write(requestLine.toString().getBytes());
            // The length is the byte count of the already-encoded body, as Content-Length
            // requires. A 30-byte body gives "Content-Length: 30" followed by the blank line.
            String body = bytes.length + "";
            requestLine = new StringBuffer("Content-Length: ");
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer(body);
            request.write(requestLine.toString().getBytes());
            requestLine = new StringBuffer("\r\n\r\n");
            request.write(requestLine.toString().getBytes());
            request.write(bytes);
            byte tmp[] = request.toByteArray();
            writer.write(tmp);
            // The flush is needed because the reply is read from the same socket straight after.
            writer.flush();
        } else if (connection_MODE == 0 || connection_MODE == 1) {
            writer.write(bytes);
        }
    }

    /**
     * Reads bytes up to '\n' and drops every '\r'. A line without '=' is returned whole. A line
     * with '=' returns only the text after the first '='. For example, "journalno=77\r\n" gives
     * "77" and "success\r\n" gives "success". Each byte is cast to a char, so multi-byte UTF-8 is
     * not decoded.
     */
    private static String readLine(InputStream input) throws IOException {
        int data = -1;
        boolean status = true;
        StringBuffer line = new StringBuffer();
        StringBuffer statusBuilder = new StringBuffer();
        try {
            while ((data = input.read()) != 10) {
                // End of stream before a newline is reported as "423".
                if (data == -1) {
                    throw new IOException("423");
                }
                // Everything up to and including '=' is the key; the rest is the value
                if (status) {
                    if (data != 13) {
                        line.append((char) data);
                    }
                    if ((char) data == '=') {
                        status = false;
                    }
                } else if (data != 13) {
                    statusBuilder.append((char) data);
                }
            }
        } catch (IOException exception) {
            // Keeps the end-of-stream code distinct, while every other read error becomes "427".
            if ("423".equals(exception.getMessage())) {
                throw exception;
            }
            throw new IOException("427");
        }
        String result = null;
        if (status) {
            result = line.toString();
        } else {
            result = statusBuilder.toString();
        }
        return result;
    }

    /**
     * Sends a login of kind appName and reads the reply: a "success" line, the stored fields for
     * that kind, then length-prefixed blocks passed on to processResponseBlocks. Results go to a
     * ServiceTask wrapping the callback, and the same task is registered with RequestScheduler for
     * the timeout. Always returns 0, and outcomes arrive only through the callback.
     */
    public static int sendLogin(String mobile, String key, String appName, ResponseListener callback, int repeat) {
        int responseCode = 404;
        ParamMap params = new ParamMap();
        // The session is loaded only while initialized is false. A non-zero load result is
        // reported and nothing is sent.
        if (!initialized &&
                (responseCode = PromoManager.loadSession()) != 0) {
            callback.onResult(responseCode, params);
            return 0;
        }
        ServiceTask task = new ServiceTask(callback, 0, (byte) 0, 0, null);
        StreamConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        sequence++;
        byte saveSequence = sequence;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte connection_MODE = protocol;
        int timeout = shortTimeout;
        String uid = null;
        int position = 0;
        int length = 0;
        try {
            // "register" and "sms_register" use the long timeout and send a uid: the IMEI when it
            // is known and useImei is set, otherwise deviceId. Any other appName than the three
            // handled writes only the common fields that follow.
            if (appName.equals("register") ||
                    appName.equals("sms_register")) {
                timeout = longTimeout;
                data.write("method=login&topicname=".getBytes());
                data.write(appName.getBytes());
                if (PromoManager.imei != null && PromoManager.useImei) {
                    uid = "&uid=" + PromoManager.imei;
                } else {
                    uid = "&uid=" + PromoManager.deviceId;
                }
                data.write(uid.getBytes());
                if (appName.equals("register")) {
                    data.write(("&mobilenumber=" + mobile).getBytes());
                } else if (PromoManager.carrier.toUpperCase().equals("TMUK") && PromoManager.tmsEnabled) {
                    data.write(("&tmsid=" + PromoManager.tmsId).getBytes());
                }
            } else if (appName.equals("registered")) {
                timeout = shortTimeout;
                data.write("method=login&topicname=".getBytes());
                data.write(appName.getBytes());
                data.write(("&mobilenumber=" + mobile).getBytes());
                data.write(("&password=" + key).getBytes());
            }
            if (PromoManager.language != null) {
                data.write(("&lang=" + PromoManager.language).getBytes());
            }
            data.write(("&appver=" + PromoManager.buildRequestTag() +
                    "&" + "evtnum" + "=" + PromoManager.requestCount +
                    "&rep=" + repeat).getBytes());
            // The timeout is registered before connecting, so it also covers a slow connect.
            RequestScheduler.schedule(timeout, saveSequence, task);
            connection = openConnection(connection_MODE);
            // If another request incremented sequence in the meantime, this one aborts with "NAT",
            // which toErrorCode maps to 499.
            if (saveSequence != sequence) {
                throw new Exception("NAT");
            }
            output = openOutput(connection);
            writeRequest(data.toByteArray(), output, connection_MODE);
            // Devices whose model is "SAE720" pause 2 seconds between writing the request and
            // opening the input.
            if (PromoManager.deviceModel.toUpperCase().equals("SAE720")) {
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                }
            }
            input = openInput(connection);
            responseCode = readResponseCode(connection_MODE, connection, input);
            length = readContentLength(connection_MODE, connection, input);
            if (responseCode == 200 && length != -1) {
                PromoManager.languageSent = true;
                String responseLine = null;
                responseLine = readLine(input);
                // Count the bytes consumed so the remaining block data can be measured
                position += responseLine.length();
                // The "success" line adds its length plus 7, that is 14.
                position += 7;
                if (responseLine.equals("success")) {
                    // Checked again before any shared PromoManager fields are overwritten with
                    // this reply.
                    if (sequence != saveSequence) {
                        throw new Exception("NAT");
                    }
                    if (appName.equals("register") ||
                            appName.equals("sms_register")) {
                        responseLine = null;
                        responseLine = readLine(input);
                        PromoManager.mobileNumber = responseLine;
                        // readLine strips the key and '=', so the key length is added back by hand
                        // along with the value length and one more byte.
                        position += "mobilenumber=".length();
                        position += PromoManager.mobileNumber.length();
                        position++;
                        responseLine = null;
                        responseLine = readLine(input);
                        PromoManager.userKey = responseLine;
                        position += "password=".length();
                        position += PromoManager.userKey.length();
                        position++;
                    }
                    responseLine = null;
                    responseLine = readLine(input);
                    PromoManager.session = responseLine;
                    // A "journalno=77" line adds 10 plus 2. After "success" that makes position 26
                    // for a "registered" login.
                    position += "journalno=".length();
                    position += PromoManager.session.length();
                    // Only a "registered" login turns the 200 into 0 here. The register kinds take
                    // their code from saveRecord instead.
                    if (appName.equals("registered") &&
                            responseCode == 200) {
                        responseCode = 0;
                    }
                    if (appName.equals("register")
                            || appName.equals("sms_register")) {
                        responseLine = null;
                        responseLine = readLine(input);
                        position += "uid=".length();
                        position += responseLine.length();
                        position++;
                        responseLine = null;
                        responseLine = readLine(input);
                        PromoManager.carrier = responseLine;
                        position += "carrier=".length();
                        position += PromoManager.carrier.length();
                        position++;
                        // The credentials are persisted before the blocks are processed. A
                        // non-zero store code ends the login with that code.
                        responseCode = saveRecord(PromoManager.mobileNumber, PromoManager.userKey, PromoManager.carrier);
                    }
                    if (responseCode == 0) {
                        // The block budget is the part of Content-Length not yet accounted for by
                        // position.
                        processResponseBlocks(input, saveSequence, task, responseCode, false, length - position);
                    } else {
                        task.onResult(responseCode, params);
                    }
                } else {
                    task.onResult(responseCode, params);
                }
            } else {
                task.onResult(responseCode, params);
            }
        } catch (Exception ex) {
            responseCode = toErrorCode(ex, responseCode);
            // Delivered only if no newer request has started, so a superseded login stays silent.
            notifyResult(responseCode, params, false, task, saveSequence);
        } finally {
            closeQuietly(connection, true, saveSequence, output, input);
            // Cancelled in finally so a finished login never also gets a timeout result.
            RequestScheduler.cancel(saveSequence);
        }
        return 0;
    }

    /**
     * Converts an exception message into a result code. A message starting with "4" is parsed, so
     * "425" gives 425, and one that is not a number gives 428. A message containing "NAT" gives
     * 499. Anything else gives 422, including a null message or "PEOF".
     */
    private static int toErrorCode(Exception ex, int defaultValue) {
        int value = defaultValue;
        String message = ex.getMessage();
        if (message != null && message.startsWith("4")) {
            try {
                value = Integer.parseInt(message);
            } catch (Exception e) {
                value = 428;
            }
        } else if (message != null && message.indexOf("NAT") != -1) {
            value = 499;
        } else {
            value = 422;
        }
        return value;
    }

    /**
     * Does nothing when sequence has moved past saveSequence, which drops results of superseded
     * requests. Otherwise onParams is called only when value is 0 and success is set, and onResult
     * in every other case.
     */
    private static void notifyResult(int value, ParamMap params, boolean success, ResponseListener callback, int saveSequence) {
        if (sequence != saveSequence) {
            return;
        }
        if (value == 0 && success) {
            callback.onParams(params);
        } else {
            callback.onResult(value, params);
        }
    }

    /**
     * Closes both streams, ignoring errors, while holding the connection's monitor. The connection
     * itself is closed only when force is set or no newer request has started. Every caller shown
     * passes force as true.
     */
    private static void closeQuietly(StreamConnection connection, boolean force, int saveSequence, OutputStream output,
                              InputStream input) {
        if (connection != null) {
            synchronized (connection) {
                try {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception exception) {
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception exception) {
                        }
                    }
                    if (force || saveSequence == sequence) {
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception exception) {
                            }
                        }
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Runs a ServiceTask with mode 4 and command 99 on a new thread and returns 0 at once. Test
     * mode increments retryCount instead of resetting it, which shifts the next sendWithRetry
     * window.
     */
    public static int sendAsync(ParamMap params, ResponseListener cmdObj, boolean testMode) {
        if (!testMode) {
            retryCount = 0;
        } else {
            retryCount++;
        }
        ServiceTask task = new ServiceTask(cmdObj, 4, (byte) 99, 0, params);
        new Thread(task).start();
        return 0;
    }

    /**
     * Sends a command synchronously, one ServiceTask thread per attempt, and retries while the
     * result code is in the 4xx range. Each attempt tags the request with a new "evtnum" taken
     * from requestCount. Only a final failure is reported through onResult, and each retry is
     * announced with onError(1, repeats).
     */
    public static int sendWithRetry(ParamMap params, ResponseListener callback, byte command) {
        PromoManager.requestCount++;
        long sessionId = PromoManager.requestCount;
        if (params == null) {
            params = new ParamMap();
        }
        params.put("evtnum", sessionId + "");
        currentParams = params;
        // The window runs from 1 + 4·retryCount up to one past 3 + 4·retryCount. With retryCount
        // 0, attempts use repeats 1, 2, 3 and 4, and a fourth failure is final. With retryCount 1
        // they use 5 to 8.
        int repeats = 1 + (retryCount * 4);
        traceLog = "";
        currentCallback = callback;
        while (true) {
            ServiceTask task = new ServiceTask(callback, 2, command, repeats, params);
            // Starting the thread while holding the task's lock means a notify issued under that
            // lock cannot happen before wait begins.
            synchronized (task) {
                (new Thread(task)).start();
                try {
                    task.wait();
                } catch (Exception ignored) {
                }
            }
            // A finished attempt with code 0 ends the loop without calling the callback here.
            if (task.done && task.resultCode == 0) {
                break;
            }
            // Also stops when a newer sendWithRetry has incremented requestCount past this call's
            // number.
            if (repeats > (3 + (retryCount * 4)) ||
                    PromoManager.requestCount > sessionId) {
                // An attempt that ends without a code is reported as 411.
                if (task.resultCode == 0) {
                    task.resultCode = 411;
                }
                // The final summary starts with "1": for example, "1-E12-R4-C425-" followed by
                // traceLog.
                errorLog = "1-E" + sessionId + "-R" + repeats + "-C" + task.resultCode + "-" + traceLog;
                callback.onResult(task.resultCode, (ParamMap) null);
                break;
            } else if (task.resultCode > 400 &&
                    task.resultCode < 500) {
                errorLog = "0-E" + sessionId + "-R" + repeats + "-C" + task.resultCode + "-" + traceLog;
                callback.onError(1, String.valueOf(repeats));
                repeats++;
            } else {
                // Any other code ends the loop and passes the task's params to onResult.
                callback.onResult(task.resultCode, task.params);
                break;
            }
        }
        // Command 8 clears deviceId once the loop has finished.
        if (command == 8) {
            PromoManager.deviceId = null;
        }
        return 0;
    }

    /**
     * Publishes cmdParams as a "do_publish" request and passes the reply blocks to
     * processResponseBlocks. Its progress markers are added to traceLog. Always returns 0, and
     * results arrive through the callback.
     */
    public static int publish(ParamMap cmdParams, ResponseListener callback, int repeats) {
        String trace = new String();
        int responseCode = 404;
        StreamConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        int length = 0;
        byte request[] = "method=do_publish&topicname=".getBytes();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ParamMap params = new ParamMap();
        sequence++;
        byte saveSequence = sequence;
        ServiceTask task = new ServiceTask(callback, 0, (byte) 0, 0, null);
        try {
            data.write(request);
            data.write(cmdParams.getTopicName().getBytes());
            for (Enumeration keyEnum = cmdParams.map.keys(); keyEnum.hasMoreElements(); ) {
                Object key;
                // topicname is skipped because getTopicName was already written right after the
                // method prefix.
                if ((key = keyEnum.nextElement()).equals("topicname")) {
                    continue;
                }
                String entry = "&" + (String) key + "=" + cmdParams.get(key);
                data.write(entry.getBytes());
            }
            data.write(("&rep=" + repeats).getBytes());
            // lang is sent until a login or publish has received a 200 reply with a length.
            if (!PromoManager.languageSent) {
                data.write(("&lang=" + PromoManager.language).getBytes());
            }
            // A pending errorLog goes out once, and both logs are cleared so the same failure is
            // not sent twice.
            if (!errorLog.equals("")) {
                data.write(("&err=" + errorLog).getBytes());
                errorLog = "";
                traceLog = "";
            }
            byte connection_MODE = protocol;
            RequestScheduler.schedule(shortTimeout, saveSequence, task);
            connection = openConnection(connection_MODE);
            // trace is assigned, not appended, until "5". A successful publish with one 40-byte
            // block adds "TH5-CT5-P5-B416" to traceLog.
            trace = "1";
            if (saveSequence != sequence) {
                throw new Exception("NAT");
            }
            output = openOutput(connection);
            writeRequest(data.toByteArray(), output, connection_MODE);
            trace = "2";
            input = openInput(connection);
            trace = "3";
            responseCode = readResponseCode(connection_MODE, connection, input);
            trace = "3";
            length = readContentLength(connection_MODE, connection, input);
            // A non-200 code or a missing Content-Length goes to the task as the result.
            if (responseCode != 200 || length == -1) {
                task.onResult(responseCode, params);
            } else {
                PromoManager.languageSent = true;
                responseCode = 0;
                trace = "5";
                if (saveSequence != sequence) {
                    throw new Exception("NAT");
                }
                // The block budget passed is Content-Length minus 9.
                trace += processResponseBlocks(input, saveSequence, task, 0, false, length - 9);
                trace += "6";
            }
        } catch (Exception ex) {
            trace += "-X";
            trace += ex.toString();
            responseCode = toErrorCode(ex, responseCode);
            // The exception text stays in trace. The callback gets only the code, and only if no
            // newer request has started.
            notifyResult(responseCode, params, false, task, saveSequence);
        } finally {
            closeQuietly(connection, true, saveSequence, output, input);
            traceLog += "TH" + saveSequence + "-CT" + sequence + "-P" + trace;
            RequestScheduler.cancel(saveSequence);
        }
        return 0;
    }

    /**
     * Requests a fixed session URL and, on a 302 reply, pulls a tmsid out of the body into
     * parameters. HTTP modes use a GET through HttpConnection. Socket modes send a hand-built POST
     * to serverHost and serverPort. The callback is notified after cleanup, and not at all if a
     * newer request has started.
     */
    public static void requestSession(ParamMap parameters, ResponseListener callback) {
        StreamConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        byte data[] = null;
        int responseCode = 0;
        sequence++;
        byte saveSequence = sequence;
        boolean success = false;
        ServiceTask task = new ServiceTask(callback, 0, (byte) 0, 0, null);
        try {
            RequestScheduler.schedule(mediumTimeout, saveSequence, task);
            if (protocol == 0 || protocol == 1) {
                connection = (HttpConnection) Connector.open(
                        "http://pfw.t-zones.co.uk:80/service/session?tmaid=TMAID&tmurl=http%3a%2f%2fmlcs.example:8017",
                        3, true);
                if (saveSequence != sequence) {
                    throw new Exception("NAT");
                }
                ((HttpConnection) connection).setRequestMethod("GET");
                ((HttpConnection) connection).setRequestProperty("User-Agent", "GarleTix NK6600");
                // getResponseCode sends the GET. Only a 302 leads on to tmsid parsing, and any
                // other code is passed on as the result.
                responseCode = ((HttpConnection) connection).getResponseCode();
                if (responseCode == 302) {
                    responseCode = 0;
                    input = ((HttpConnection) connection).openInputStream();
                    String tmsid = null;
                    tmsid = parseTmsid(input, protocol);
                    if (tmsid != null) {
                        parameters.putNonNull("tmsid", tmsid);
                        success = true;
                    }
                }
            } else {
                // This opening passes no timeout flag, unlike openConnection.
                connection = (StreamConnection) Connector.open(
                        getScheme(protocol) + PromoManager.serverHost + ":" + PromoManager.serverPort, 3);
                if (saveSequence != sequence) {
                    throw new Exception("NAT");
                }
                if (connection != null) {
                    output = connection.openOutputStream();
                }
                ByteArrayOutputStream writer = new ByteArrayOutputStream();
                StringBuffer requestLine = new StringBuffer();
                requestLine.append("POST ");
                requestLine.append("http://pfw.t-zones.co.uk:80/service/session?tmaid=TMAID" + "&tmurl=http%3a%2f%2fmlcs.example:8017");
                requestLine.append(" HTTP/1.1\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("User-Agent: GarleTix NK6600 \r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("Host: pfw.t-zones.co.uk:80\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("Connection: Close\r\n");
                writer.write(requestLine.toString().getBytes());
                String body = "tmaid=TMAID" + "&tmurl=http%3a%2f%2fmlcs.example:8017";
                // The body literal is ASCII, so its char count equals its byte count.
                int contentLength = body.length();
                requestLine = new StringBuffer("Content-Length: ");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer(contentLength + "");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("\r\n\r\n");
                writer.write(requestLine.toString().getBytes());
                writer.write(body.getBytes());
                data = writer.toByteArray();
                output.write(data);
                output.flush();
                input = connection.openInputStream();
                // Reads only the status line. parseTmsid then skips the remaining headers.
                responseCode = readStatusCode(input);
                if (responseCode == 302) {
                    responseCode = 0;
                    String tmsid = null;
                    tmsid = parseTmsid(input, protocol);
                    if (tmsid != null) {
                        parameters.putNonNull("tmsid", tmsid);
                        success = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure becomes 430, including "NAT" and a body without a tmsid.
            responseCode = 430;
        } finally {
            closeQuietly(connection, true, saveSequence, output,
                    input);
            RequestScheduler.cancel(saveSequence);
        }
        notifyResult(responseCode, parameters, success, callback, saveSequence);
    }

    /**
     * For socket modes, skips header lines up to the blank one. It then reads the stream to its
     * end in chunks sized by available(), at least 1 byte, decoding each chunk as UTF-8. The value
     * is the text between the '=' after "tmsid" and the character before the next '>'. For
     * example, "tmsid=ABC\">" gives "ABC". A body without "tmsid" throws
     * StringIndexOutOfBoundsException.
     */
    private static String parseTmsid(InputStream input, int connection_MODE) throws IOException {
        int contentLength = 0;
        String responseLine = null;
        int index = 0;
        String tmsid = null;
        if (connection_MODE == 2 || connection_MODE == 3) {
            // Skip the raw response headers
            responseLine = readLine(input);
            for (responseLine = responseLine.trim(); !responseLine.equals(""); responseLine = responseLine.trim()) {
                responseLine = readLine(input);
            }
        }
        StringBuffer contents = new StringBuffer();
        byte block[] = new byte[contentLength = Math.max(input.available(), 1)];
        int len;
        while ((len = input.read(block, 0, contentLength)) != -1) {
            contents.append((new String(block, 0, len, "UTF-8")));
        }
        String htmlOutput = contents.toString();
        tmsid = htmlOutput.substring(htmlOutput.indexOf("tmsid"));
        index = tmsid.indexOf('=');
        int endIndex = tmsid.indexOf('>');
        tmsid = tmsid.substring(index + 1, endIndex - 1);
        return tmsid;
    }

    /**
     * Reads the length-prefixed response blocks and hands each parsed block to its listener.
     *
     * @param input         InputStream
     * @param saveSequence  int
     * @param callback      ResponseListener
     * @param responseCode  int
     * @param success       boolean
     * @param bytesToReceiveAfterBNum int
     * @return String
     * @throws Exception
     */
    private static String processResponseBlocks(InputStream input, int saveSequence, ResponseListener callback,
                                         int responseCode, boolean success, int bytesToReceiveAfterBNum) throws Exception {
        // Repeats until the accounted length reaches the budget: read a decimal length line, read
        // that many bytes, parse them into a ParamMap. The line counts its length plus 2, and the
        // block counts its bytes plus 1. For a "40" line followed by 40 bytes, length grows by 4 +
        // 41 = 45 and trace gets "-B41". Blocks are then delivered last to first through
        // notifyResult.
        int nextByte = 0;
        int rcvdBytes = 0;
        int length = 0;
        Vector headers = new Vector(10);
        ParamMap header = new ParamMap();
        StringBuffer block = null;
        String responseLine = null;
        String trace = "";
        while (length < bytesToReceiveAfterBNum) {
            responseLine = readLine(input);
            header = null;
            int response = responseLine.length();
            // A length line that is not numeric throws NumberFormatException, which callers map to
            // 422.
            nextByte = Integer.parseInt(responseLine.trim());
            length += response + 2;
            block = new StringBuffer();
            while (rcvdBytes < nextByte) {
                rcvdBytes += readBlock(input, block, nextByte) + 1;
            }
            trace += "-B" + rcvdBytes;
            length += rcvdBytes;
            rcvdBytes = 0;
            header = parseBlock(nextByte, block);
            block.delete(0, 0);
            success = true;
            headers.addElement(header);
        }
        for (int i = headers.size(); i > 0; i--) {
            header = (ParamMap) headers.elementAt(i - 1);
            // "syset" "38" blocks go to fallbackCallback when one is set, and every other block
            // goes to the request's own listener.
            if (header.get("syset").equals("38")) {
                if (fallbackCallback != null) {
                    notifyResult(responseCode, header, success, fallbackCallback, saveSequence);
                }
            } else {
                notifyResult(responseCode, header, success, callback, saveSequence);
            }
        }
        return trace;
    }

    /**
     * Reads until nextByte bytes have arrived, each read asking for the bytes still missing. Every
     * chunk is decoded as UTF-8 and appended to block as it comes in, so reusing the buffer from
     * offset 0 loses nothing. With nextByte 0, the loop never runs and 0 is returned.
     */
    private static int readBlock(InputStream reader, StringBuffer block, int nextByte) throws Exception {
        int recvd = 0;
        byte[] buffer = new byte[nextByte];
        for (int read = recvd = 0; recvd <= (buffer.length - 1); recvd += read) {
            read = (reader.read(buffer, 0, nextByte - recvd));
            block.append((new String(buffer, 0, read, "UTF-8")));
        }
        if (recvd < nextByte) {
            throw new Exception("PEOF");
        }
        return recvd;
    }

    /**
     * parseBlock
     *
     * @param length int
     * @param block  StringBuffer
     * @return ParamMap
     */
    private static ParamMap parseBlock(int length, StringBuffer block) {
        ParamMap params = new ParamMap();
        String blocked = block.toString();
        // The whole block text is parsed as "name: value" lines before the buffer is cleared.
        parseHeaders(blocked, params);
        block.delete(0, length);
        return params;
    }

    /**
     * Parses "name: value" lines separated by newlines into the given map.
     * @param headers String
     * @param params ParamMap
     */
    private static void parseHeaders(String headers, ParamMap params) {
        // Splits "name: value" pairs on newlines, taking the value from two characters after the
        // colon. For "syset: 38\ncode: 0", the first pair is substring(0, 5) "syset" with
        // substring(7, 9) "38". The last line has no newline, so it ends at the string length and
        // gives "code" with "0". Text lacking any newline or colon adds nothing.
        int stx = 0;
        int fin = headers.indexOf("\n");
        int mid = headers.indexOf(":");
        if ((fin == -1) || (mid == -1)) {
            return;
        }
        while (fin != -1 && mid != -1) {
            if (fin > headers.length()) {
                return;
            }
            String fname = headers.substring(stx, mid);
            String fvalue = headers.substring(mid + 2, fin);
            // The next pair starts right after the newline, and the colon search begins there so
            // the previous pair's colon is not found again.
            stx = fin + 1;
            mid = headers.indexOf(":", stx);
            if (headers.indexOf("\n", stx) != -1) {
                fin = headers.indexOf("\n", stx);
            } else {
                fin = headers.length();
            }
            params.put(fname, fvalue);
        }
    }

    /**
     * Saves the mobile number, password and carrier to the RMS.
     * @param mobile String
     * @param pass String
     * @param carrier String
     * @return int
     */
    private static int saveRecord(String mobile, String pass, String carrier) {
        RecordStore store = null;
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(dataBuffer);
        byte[] data = null;
        try {

            try {
                // Deleting first leaves the store with exactly the one record added below. A
                // missing store makes this throw, and that is ignored.
                RecordStore.deleteRecordStore(PromoManager.storeName);
            } catch (Exception ex) {
                //No existing Record Store
            }
            store = RecordStore.openRecordStore(PromoManager.storeName, true);
            // The three values are written with writeUTF, one after another, in a fixed order.
            writer.writeUTF(mobile);
            writer.writeUTF(pass);
            writer.writeUTF(carrier);

            writer.flush();
            data = dataBuffer.toByteArray();
            store.addRecord(data, 0, data.length);

            // Closed only on success. Every failure path that reaches a catch with the store open
            // closes only the store.
            PromoManager.closeStreams(null, dataBuffer, null, writer, store);

            return 0;

        } catch (RecordStoreNotFoundException notFoundEx) {
            // Returns 0 on success, 652 for a missing or full store, 651 for other store errors
            // and 653 for write errors.
            return 652;
        } catch (RecordStoreFullException fullEx) {
            PromoManager.closeStreams(null, null, null, null, store);
            return 652;
        } catch (RecordStoreException ex) {
            PromoManager.closeStreams(null, null, null, null, store);
            return 651;
        } catch (IOException ex) {
            PromoManager.closeStreams(null, null, null, null, store);
            return 653;
        }
    }


    /**
     * Fetches a URL's bytes and returns them, or returns null on any failure. On null, errorLog
     * holds a prefix for the mode ("2-HTTP::" or "3-SOCKET::") followed by the reason, and on
     * success errorLog is cleared. HTTP modes open the URL directly, while socket modes send a
     * POST for it through serverHost and serverPort.
     */
    public static byte[] download(String url) {
        StreamConnection connection = null;
        OutputStream output = null;
        DataInputStream input = null;
        byte returnBuffer[] = null;
        int responseCode = 0;

        try {
            if (protocol == 0 ||
                    protocol == 1) {
                errorLog = "2-HTTP::";
                connection = (StreamConnection) Connector.open(url, 3, true);
                responseCode = ((HttpConnection) connection).getResponseCode();
                // getLength returns -1 when the length is unknown, and this method then returns
                // null.
                int length = (int) ((HttpConnection) connection).getLength();
                if (length <= 0 || responseCode != 200) {
                    errorLog += "-Resp-" + responseCode + " length-" + length;
                    return null;
                }
                input = connection.openDataInputStream();
                returnBuffer = new byte[length];
                // readFully blocks until the buffer is full, and an early end of stream throws
                // EOFException, which ends in the catch.
                input.readFully(returnBuffer);
                errorLog = "";
                return returnBuffer;
            }
            else {
                errorLog = "3-SOCKET::";
                connection = (StreamConnection) Connector.open(
                        getScheme(protocol) + PromoManager.serverHost +
                        ":" + PromoManager.serverPort, 3, true);
                output = openOutput(connection);
                int start = 0;
                int colon = 0;
                int end = 0;
                String smallIp = null;
                start = url.indexOf("http://") + 7;
                colon = url.indexOf(":", start);
                end = url.indexOf("/", start);
                String port = "80";
                if (colon != -1 && end > colon) {
                    port = url.substring(colon + 1, end);
                } else {
                    colon = end;
                }
                smallIp = url.substring(start, colon);

                errorLog += "ip:" + smallIp + ":" + port;

                ByteArrayOutputStream writer = new ByteArrayOutputStream();
                StringBuffer requestLine = new StringBuffer();
                requestLine.append("POST " + url + " HTTP/1.1\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("Content-Type: application/x-www-form-urlencoded\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("x-wsb-msisdn-content-filter: CONTENT_FILTER_KEY\r\n");
                writer.write(requestLine.toString().getBytes());

                String host = smallIp;
                requestLine = new StringBuffer("Host: " + host + ":" + port + "\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("Connection: close\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("Content-Length: ");
                writer.write(requestLine.toString().getBytes());
                // The socket request carries a one-byte body, "1", to match Content-Length 1.
                requestLine = new StringBuffer("1");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("\r\n\r\n");
                writer.write(requestLine.toString().getBytes());
                requestLine = new StringBuffer("1");
                writer.write(requestLine.toString().getBytes());
                byte[] data = writer.toByteArray();
                output.write(data);
                output.flush();
                input = connection.openDataInputStream();
                int length = 0;
                // The DataInputStream is read as a plain stream, so the status line and headers
                // are consumed before the body is read.
                responseCode = readResponseCode(protocol, connection, input);
                length = readContentLength(protocol, connection, input);
                if (length > 0 && responseCode == 200) {
                    returnBuffer = new byte[length];
                    input.readFully(returnBuffer);
                    errorLog = "";
                    return returnBuffer;
                } else {
                    errorLog += "-Resp-" + responseCode +
                            " length-" + length;
                }
            }
        } catch (Exception ex) {
            errorLog += "-E:" + ex.toString();
        } finally {
            // force is true, so the fixed saveSequence of 0 does not affect closing.
            closeQuietly(connection, true, 0,
                    output, input);
        }
        return null;
    }
}
