/*
 * Stand-in for the games' server (a game's server is not rebuilt): a plain HTTP server on this
 * machine that answers the protocol the garletix client speaks (parts 003, 005, 006), so that the
 * games run. It keeps the registrations, profiles, scores and messages it is sent, in memory, and
 * serves level scripts, questions, offers and catalogue entries from data.txt beside it.
 * Billing stays in force: token purchases, catalogue transactions and item charges answer unpaid.
 * Only test code may set `paid` (or `blocked`, which makes every answer result 203).
 */
package server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

    /** Test-only: billing answers paid. Nothing outside the tests sets it. */
    public static volatile boolean paid;
    /** Test-only: every answer carries result 203, which blocks the app. */
    public static volatile boolean blocked;

    /** Result code of a billing request that was not paid. */
    static final int UNPAID = 620;
    /** Result code of a login with an unknown number or a wrong password. */
    static final int BAD_LOGIN = 603;
    /** Result code of a game start without tokens (the client then offers to buy). */
    static final int NO_TOKENS = 601;
    /** Result code of an empty catalogue list. */
    static final int EMPTY = 610;

    /** Users by mobile number: password, un, zip, optin, addr, email, token, bling. */
    public final Map<String, Map<String, String>> users = new HashMap<>();
    /** Mobile numbers given to devices that sent the registration SMS, by device id. */
    public final Map<String, String> devices = new HashMap<>();
    /** Scores sent: "store number score bling". */
    public final List<String> scores = new ArrayList<>();
    /** The game logs sent with the scores, in the same order. */
    public final List<String> gameStates = new ArrayList<>();
    /** Text messages received, and tell-a-friend messages sent. */
    public final List<String> messages = new ArrayList<>();

    private final List<String[]> data = new ArrayList<>();
    private final Map<Long, String> pages = new HashMap<>();
    private final HttpServer http;
    private final Random random = new Random();
    private int counter = 1000;

    private GameServer(int port) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
            GameServer.class.getResourceAsStream("data.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                data.add(new String[] {line.substring(0, eq), line.substring(eq + 1)});
            }
        }
        in.close();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Writes a copy of a JAD whose SERVER_HOST and SERVER_PORT point at this server; returns its path. */
    public String jad(String jad, String copy) throws IOException {
        PrintWriter out = new PrintWriter(copy, "UTF-8");
        for (String line : Files.readAllLines(Paths.get(jad))) {
            if (!line.startsWith("SERVER_")) {
                out.println(line);
            }
        }
        out.println("SERVER_HOST: 127.0.0.1\nSERVER_PORT: " + port());
        out.close();
        return copy;
    }

    /** `GameServer <jad> <copy>`: serves on a free loopback port and writes the JAD copy for it. */
    public static void main(String[] args) throws IOException {
        GameServer server = start(0);
        server.jad(args[0], args[1]);
        System.out.println("game server stand-in on 127.0.0.1:" + server.port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex);
        String body;
        int code = 200;
        Matcher image = Pattern.compile("\\.(\\d+)x(\\d+)\\.png$").matcher(path);
        if (image.find()) {
            // Missing art: a blank image of the size asked for.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)),
                BufferedImage.TYPE_INT_RGB), "png", png);
            reply(ex, 200, png.toByteArray());
            return;
        } else if (path.equals("/sms")) {
            body = sms(q.get("text"));
            code = body == null ? 400 : 200;
        } else if ("hello".equals(q.get("method"))) {
            body = "port=" + get("sms.port") + "\nprefix=" + get("sms.prefix") + "\ncarrier=" + carrier(q) + "\n";
        } else if ("login".equals(q.get("method"))) {
            body = login(q, ex);
            code = body == null ? 404 : 200;
        } else if ("do_publish".equals(q.get("method"))) {
            body = publish(q, ex);
        } else {
            body = "unknown request";
            code = 400;
        }
        reply(ex, code, (body == null ? "" : body).getBytes("UTF-8"));
    }

    /** The carrier in appver, "<app tag>-3006-<carrier>[-<promo code>]". */
    private static String carrier(Map<String, String> q) {
        return q.getOrDefault("appver", "").replaceFirst(".*-3006-", "").replaceFirst("-.*", "");
    }

    private static void reply(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The form fields of the body (or the query); values are %-decoded. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.size() > 0 ? bytes.toString("UTF-8") : ex.getRequestURI().getRawQuery();
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1).replaceAll("%(?![0-9a-fA-F]{2})", "%25").replace("+", "%2B");
                fields.put(pair.substring(0, eq), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    /** A text message: "<prefix> regac <deviceId> <appKey> <tag>" registers the device. */
    private String sms(String text) {
        String[] words = text == null ? new String[0] : text.split(" ");
        if (words.length < 3) {
            return null;
        }
        messages.add("sms " + text);
        if (words[1].equals("regac")) {
            devices.put(words[2], "44770090" + (counter++));
        }
        // "buyms" purchases are kept, and stay unpaid: the transaction that follows is refused.
        return "ok";
    }

    private String login(Map<String, String> q, HttpExchange ex) {
        String kind = q.get("topicname");
        String number = q.get("mobilenumber");
        Map<String, String> user;
        StringBuilder lines = new StringBuilder("success\n");
        if (kind.equals("registered")) {
            user = users.get(number);
            lines.append("journalno=").append(counter++).append('\n');
            if (user == null || !user.get("password").equals(q.get("password"))) {
                return lines + block("0", error(BAD_LOGIN, get("badlogin")));
            }
        } else {
            if (kind.equals("sms_register")) {
                number = devices.get(q.get("uid"));
                if (number == null) {
                    return null; // no registration message from this device (yet)
                }
            }
            user = users.computeIfAbsent(number, k -> newUser());
            user.put("password", "" + (1000 + random.nextInt(9000)));
            lines.append("mobilenumber=").append(number).append("\npassword=").append(user.get("password"))
                .append("\njournalno=").append(counter++).append("\nuid=").append(q.get("uid"))
                .append("\ncarrier=").append(carrier(q)).append('\n');
        }
        // Pushed blocks first: the client handles the blocks last to first.
        return lines + block("38", "msgcat: TAF\nreward: " + get("reward") + "\n")
            + block("38", "msgcat: P\nmsgtitle: " + get("promo.title") + "\nmsgtxt: " + get("promo.text")
                + "\nurl: http://" + ex.getRequestHeaders().getFirst("Host") + "/img/promo\ntxnid: " + (counter++)
                + "\noffers: " + get("promo.offers") + "\n")
            + block("0", "result: 0\n" + balance(user));
    }

    private String publish(Map<String, String> q, HttpExchange ex) {
        String syset = q.getOrDefault("syset", "");
        Map<String, String> user = users.computeIfAbsent(q.getOrDefault("mobilenumber", ""), k -> newUser());
        String topic = q.getOrDefault("topicname", "");
        String store = topic.startsWith("/cgs/") ? topic.substring(5) : "";
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/img/";
        String out;
        switch (syset) {
            case "2": // profile update
                for (String key : new String[] {"un", "zip", "optin", "addr", "email"}) {
                    if (q.containsKey(key)) {
                        user.put(key, q.get(key));
                    }
                }
                out = "";
                break;
            case "5": // profile load
                out = "un: " + user.get("un") + "\nzip: " + user.get("zip") + "\noptin: " + user.get("optin")
                    + "\naddr: " + user.get("addr") + "\nemail: " + user.get("email") + "\n";
                break;
            case "8": // token offers
                out = "offer: " + get("offers") + "\ntxnid: " + (counter++) + "\n";
                break;
            case "6": // token purchase
            case "9": // promo offer transaction
                if (!paid) {
                    return block(syset, error(UNPAID, get("unpaid")));
                }
                String offer = q.getOrDefault("offer", q.get("offerid"));
                add(user, "token", Integer.parseInt(get("tokens." + offer)));
                out = "rmsg: " + get("paidtext") + "\n" + balance(user);
                break;
            case "10": // score
                scores.add(store + " " + q.get("mobilenumber") + " " + q.get("score") + " " + q.get("bling"));
                gameStates.add(q.get("gs"));
                add(user, "bling", Integer.parseInt(q.getOrDefault("bling", "0")));
                out = balance(user);
                break;
            case "31": // game start: a token buys the level script
            case "32": // more questions
                if (syset.equals("31") && Integer.parseInt(user.get("token")) < 1) {
                    return block(syset, error(NO_TOKENS, null));
                }
                String game = get(store + "." + (syset.equals("31") ? "31" : q.get("gd")));
                if (game == null) {
                    return block(syset, error(EMPTY, null));
                }
                if (syset.equals("31")) {
                    add(user, "token", -1);
                }
                out = "et: " + game.substring(0, game.indexOf(' ')) + "\ngd: " + game.substring(game.indexOf(' ') + 1)
                    + "\n";
                break;
            case "37": // tell a friend
                messages.add("to " + q.get("recp") + ": " + q.get("msgtxt"));
                out = "rmsg: " + get("sent") + q.get("recp") + "\n";
                break;
            case "21": // categories: id|name||parent^
                out = "cdata: " + get("categories") + "\n";
                break;
            case "22": // items of a category
            case "24": // search in a category
                StringBuilder found = new StringBuilder();
                for (String[] entry : data) {
                    String[] f = entry[1].split("\\|");
                    if (entry[0].equals("item") && f[1].equals(q.get("catid"))
                        && (!syset.equals("24") || f[2].toLowerCase().contains(q.get("sstr").toLowerCase()))
                        && (!"true".equals(q.get("limit")) || price(f[3]) <= Integer.parseInt(user.get("bling")))) {
                        found.append(f[0]).append('|').append(f[2]).append('|').append(f[3]).append('|').append(f[4])
                            .append('|').append(f[5]).append('|').append(host).append(f[6]).append('^');
                    }
                }
                if (found.length() == 0) {
                    return block(syset, error(EMPTY, null));
                }
                out = page(found.toString(), Integer.parseInt(q.getOrDefault("mitem", "5")));
                break;
            case "25": // a further page of a list
                out = "cdata: " + pages.getOrDefault(Long.parseLong(q.get("chid")), "") + "\n";
                break;
            case "23": // redeem an item: a charge
                if (!paid) {
                    return block(syset, error(UNPAID, get("unpaid")));
                }
                String[] item = item(q.get("itemid"));
                if (item == null || price(item[3]) > Integer.parseInt(user.get("bling"))) {
                    return block(syset, error(NO_TOKENS, null));
                }
                add(user, "bling", -price(item[3]));
                out = "cdata: " + get("redeemed") + item[2] + "\n" + balance(user);
                break;
            default:
                out = "";
        }
        return block(syset, "result: 0\n" + out);
    }

    /** The first page of a list as cdata, and the ids of the further pages as chid. */
    private String page(String records, int size) {
        String[] rows = records.split("\\^");
        StringBuilder first = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.length; i += size) {
            StringBuilder page = new StringBuilder();
            for (int j = i; j < Math.min(rows.length, i + size); j++) {
                page.append(rows[j]).append('^');
            }
            if (i == 0) {
                first = page;
            } else {
                long id = counter++;
                pages.put(id, page.toString());
                ids.append(id).append('|');
            }
        }
        return "cdata: " + first + "\nchid: " + ids + "\n";
    }

    private String[] item(String id) {
        for (String[] entry : data) {
            if (entry[0].equals("item") && entry[1].startsWith(id + "|")) {
                return entry[1].split("\\|");
            }
        }
        return null;
    }

    private static int price(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private String get(String key) {
        for (String[] entry : data) {
            if (entry[0].equals(key)) {
                return entry[1];
            }
        }
        return null;
    }

    private static Map<String, String> newUser() {
        Map<String, String> user = new HashMap<>();
        for (String key : new String[] {"un", "zip", "addr", "email"}) {
            user.put(key, "");
        }
        user.put("optin", "n");
        user.put("token", "0");
        user.put("bling", "0");
        user.put("password", "");
        return user;
    }

    private static void add(Map<String, String> user, String key, int amount) {
        user.put(key, "" + (Integer.parseInt(user.get(key)) + amount));
    }

    private static String balance(Map<String, String> user) {
        return "token: " + user.get("token") + "\nbling: " + user.get("bling") + "\n";
    }

    private static String error(int code, String text) {
        return "result: " + code + "\n" + (text == null ? "" : "syserr: " + text + "\n");
    }

    /** A block: its length, CR LF, then "key: value" lines with syset and result. */
    private static String block(String syset, String lines) {
        if (blocked) {
            lines = "result: 203\n";
        }
        String text = "syset: " + syset + "\n" + lines;
        try {
            return text.getBytes("UTF-8").length + "\r\n" + text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
