/*
 * Keeps the game's online state (profile, coin and token balances, question queues, offers and
 * downloaded images) in static fields that the rest of the game polls. Each request builds a
 * NetworkTask with a numeric request type and hands it to PromoManager as the listener. The
 * server's replies come back through onParams, onResult or onError, which fill the shared fields
 * by that type. statusCode is the common handshake: finishRequest sets it to -1 while a request is
 * pending or to a positive error code, and the callbacks set it to 0 on success. startSession must
 * run first, because it allocates the queue array and registers the default listener.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import garletix.NetworkClient;
import garletix.ParamMap;
import garletix.PromoManager;
import garletix.ResponseListener;

final class NetworkTask implements ResponseListener, Runnable {
    /**
     * Refreshed from PromoManager.getMobileNumber() in refreshBalance and on a successful type 11
     * reply.
     */
    static String sessionToken = "";
    static String userName = "n/a";
    static String zipCode = "n/a";
    static String optIn = "n";
    static String address = "";
    static String email = "";
    static int coins = 0;
    static int tokens = 0;
    /**
     * -1 means a request is pending, 0 means success, and a positive value is an error code from
     * the server or the client library.
     */
    static int statusCode = -1;
    static String systemError;
    static Hashtable responseMap;
    static String itemName;
    static String chargeData;
    static String priceData;
    static String chargeId;
    static String priceId;
    static String questionText;
    static String answerText;
    static String sourceText;
    static String sourceUrl;
    static String resultMessage;
    static Image image;
    static String imageName = "";
    /**
     * Reference equality with this object in onParams marks server pushes that belong to no
     * particular request, such as offers and reward text.
     */
    static boolean enabled = true;
    static boolean offline = false;
    static boolean demoMode = false;
    /**
     * Number of question queues; startSession overwrites the default with its queueCount argument.
     */
    static int queueSize = 4;
    /**
     * Amount passed to requestPending, credited to coins when the type 0 reply succeeds.
     */
    static int pendingCount;
    /**
     * Indexed 0 to queueSize-1 but addressed 1-based by pollQueue and addToQueue; the entries stay
     * null until loadQuestions fills them.
     */
    static Vector[] queues;
    /**
     * Set by setCoins and setTokens only; the direct zero resets in applyCommon and the offline
     * shortcuts do not set it.
     */
    static boolean dirty = false;
    int requestType = -1;
    String text;
    /**
     * Per-request copies of the values sent by submitProfile, applied to the static profile fields
     * only when the server confirms (case 17).
     */
    String optInValue;
    String zipValue;
    String addressValue;
    String emailValue;
    static String message = "";
    static boolean hasMessage = false;
    public static boolean profileSaved;
    static boolean rateLimited = false;
    static NetworkTask instance;
    static boolean hasOffers = false;
    static String offerTitle;
    static String offerText;
    static String offerUrl;
    static String txnId;
    /**
     * The nine parallel arrays hold up to five offers parsed from a "P" message; one index
     * describes one offer across all of them.
     */
    static String[] offerDescriptions = new String[5];
    static String[] offerIds = new String[5];
    static boolean[] offerRecurring = new boolean[5];
    static String[] billMode = new String[5];
    static String[] offerPrice = new String[5];
    static String[] billSpec1 = new String[5];
    static String[] billSpec2 = new String[5];
    static String[] offerToken = new String[5];
    static String[] smsCount = new String[5];
    static String purchaseResult = "";
    static String rewardText;
    /**
     * True while an image download thread runs; queueImage uses it so that only one download is
     * active at a time.
     */
    static boolean busy;
    /**
     * Latest image requested while another was downloading; each new request overwrites it, so
     * only the newest waiting name is kept.
     */
    static String pendingImage;

    NetworkTask() {
    }

    private NetworkTask(int type) {
        this.requestType = type;
    }

    private NetworkTask(int type, String value) {
        this.requestType = type;
        this.text = value;
    }

    private NetworkTask(int type, String newName, String newOptIn, String newZip, String newAddress, String newEmail) {
        this.requestType = type;
        this.text = newName;
        this.optInValue = newOptIn;
        this.zipValue = newZip;
        this.addressValue = newAddress;
        this.emailValue = newEmail;
    }

    @Override
    public final void onResult(int statusCode, ParamMap dataMap) {
        if (dataMap != null) {
            systemError = dataMap.getString("syserr");
        }
        if (statusCode == 203) {
            rateLimited = true;
        } else {
            if (this.requestType != 6) {
                NetworkTask.statusCode = statusCode;
                return;
            }
            if (statusCode == 607) {
                NetworkTask.statusCode = 0;
                coins = 0;
                tokens = 0;
            } else {
                NetworkTask.statusCode = statusCode;
            }
        }
    }

    @Override
    public final void onError(int statusCode, String message) {
        // Wraps the library's error text in the prefix and suffix lines from the game text table
        // so that the UI can show it while hasMessage is set.
        NetworkTask.message = new StringBuffer().append(GameMain.getTextLine(GameMain.messagePrefixLine)).append(message).append(GameMain.getTextLine(GameMain.messageSuffixLine)).toString();
        hasMessage = true;
    }

    // Reads up to the next '|' or '^' separator.
    private static String readToken(String dataStr, int offset) {
        // If offset already points at a separator or at the end, the result is an empty string.
        // Callers add its length plus one to step past the separator.
        int o = offset;
        while (o < dataStr.length()) {
            if (dataStr.charAt(o) == '|' || dataStr.charAt(o) == '^') {
                break;
            }
            o++;
        }
        return dataStr.substring(offset, o);
    }

    @Override
    public final void onParams(ParamMap dataMap) {
        int intValue;
        String string;
        String rewardStr;
        // Replies arriving on the default listener are handled here and return early, so they
        // never touch statusCode.
        if (this == instance) {
            String msgCat;
            if ((msgCat = dataMap.getString("msgcat")).equals("TAF")) {
                if ((rewardStr = dataMap.getString("reward")) != null) {
                    // The first character selects the reward text: 48, 49 and 50 are the codes of
                    // '0', '1' and '2'. The remainder after that character is unescaped and either
                    // embedded in a fixed sentence or used alone.
                    if ((intValue = rewardStr.charAt(0)) == 48) {
                        rewardText = "You can send this game to a friend!";
                        return;
                    }
                    if (intValue == 49) {
                        rewardText = new StringBuffer().append("You can send this game to a friend! You will be rewarded ").append(unescape(rewardStr.substring(1))).append(" as soon as your friend starts playing!").toString();
                        return;
                    }
                    if (intValue == 50) {
                        rewardText = unescape(rewardStr.substring(1));
                        return;
                    }
                    return;
                }
                return;
            }
            if (msgCat.equals("P")) {
                hasOffers = true;
                offerTitle = dataMap.getString("msgtitle");
                offerText = dataMap.getString("msgtxt");
                offerUrl = dataMap.getString("url");
                txnId = dataMap.getString("txnid");
                String offerStr = dataMap.getString("offers");
                int j = 0;
                int offset = 0;
                if (offerStr != null) {
                    // Each offer is a run of nine separated fields.
                    while (offset < offerStr.length() && j < offerIds.length) {
                        offerIds[j] = readToken(offerStr, offset);
                        int offset2 = offset + offerIds[j].length() + 1;
                        offerDescriptions[j] = readToken(offerStr, offset2);
                        int offset3 = offset2 + offerDescriptions[j].length() + 1;
                        // The offset is computed from the escaped length first, because unescaping
                        // can shorten the text.
                        offerDescriptions[j] = unescape(offerDescriptions[j]);
                        String recurring = readToken(offerStr, offset3);
                        int offset4 = offset3 + recurring.length() + 1;
                        if (recurring.equals("1")) {
                            offerRecurring[j] = true;
                        } else {
                            offerRecurring[j] = false;
                        }
                        billMode[j] = readToken(offerStr, offset4);
                        int offset5 = offset4 + billMode[j].length() + 1;
                        offerPrice[j] = readToken(offerStr, offset5);
                        int offset6 = offset5 + offerPrice[j].length() + 1;
                        billSpec1[j] = readToken(offerStr, offset6);
                        int offset7 = offset6 + billSpec1[j].length() + 1;
                        billSpec2[j] = readToken(offerStr, offset7);
                        int offset9 = offset7 + billSpec2[j].length() + 1;
                        smsCount[j] = readToken(offerStr, offset9);
                        int offset10 = offset9 + smsCount[j].length() + 1;
                        offerToken[j] = readToken(offerStr, offset10);
                        offset = offset10 + offerToken[j].length() + 1;
                        j++;
                    }
                    return;
                }
                return;
            }
            return;
        }
        switch (this.requestType) {
            case 0:
                // Credits the amount stored by requestPending.
                setCoins(coins + pendingCount);
                break;
            case 1:
                responseMap = dataMap.map;
                break;
            case 2:
                try {
                    // "et" names the 1-based queue that the data in "gd" belongs to; a missing or
                    // non-numeric value becomes -1, which fails the range check below.
                    intValue = Integer.parseInt(dataMap.getString("et"));
                } catch (Exception e) {
                    intValue = -1;
                }
                string = dataMap.getString("gd");
                int iVal = -1;
                // These reads and writes use the static statusCode. When no error has been
                // recorded, the "result" field decides the outcome: an unparsable value gives 500,
                // a positive value becomes the error code, and only 0 lets the data be queued.
                if (statusCode <= 0) {
                    String resultStr = dataMap.getString("result");
                    try {
                        iVal = Integer.parseInt(resultStr);
                    } catch (Exception e2) {
                        statusCode = 500;
                    }
                    if (iVal > 0) {
                        statusCode = iVal;
                    }
                }
                // For example, et=2 with queueSize 4 and result 0 appends the unescaped data to
                // queues[1]. A token is spent only if statusCode is still -1 at that point. This
                // case returns directly, so the statusCode = 0 at the end of the method is
                // skipped.
                if (intValue > 0 && intValue <= queueSize && string != null && iVal == 0) {
                    queues[intValue - 1].addElement(unescape(string));
                    if (statusCode < 0) {
                        setTokens(tokens - 1);
                        statusCode = 0;
                        return;
                    }
                    return;
                }
                return;
            case 4:
            case 6:
            case 10:
                applyCommon(dataMap, true);
                break;
            case 5:
                String uname = dataMap.getString("un");
                // Profile fields other than the name change only when present in the reply; a
                // missing one keeps its previous value.
                userName = new String(uname);
                if ((rewardStr = dataMap.getString("zip")) != null) {
                    zipCode = rewardStr;
                }
                if ((rewardStr = dataMap.getString("optin")) != null) {
                    optIn = rewardStr;
                }
                if ((rewardStr = dataMap.getString("addr")) != null) {
                    address = rewardStr;
                }
                if ((rewardStr = dataMap.getString("email")) != null) {
                    email = rewardStr;
                }
                profileSaved = true;
                break;
            case 7:
                itemName = unescape(dataMap.getString("cdata"));
                break;
            case 8:
                chargeData = unescape(dataMap.getString("cdata"));
                chargeId = unescape(dataMap.getString("chid"));
                break;
            case 9:
                priceData = unescape(dataMap.getString("cdata"));
                priceId = unescape(dataMap.getString("chid"));
                break;
            case 11:
                applyCommon(dataMap, true);
                // Case 11 answers submitName; after the balances are applied, the session token is
                // refreshed from the library.
                sessionToken = PromoManager.getMobileNumber();
                break;
            case 12:
                questionText = unescape(dataMap.getString("cdata"));
                break;
            case 13:
                answerText = unescape(dataMap.getString("cdata"));
                break;
            case 14:
                sourceText = unescape(dataMap.getString("cdata"));
                applyCommon(dataMap, false);
                // The balances are applied before Engine.updateStatus() so that it sees the new
                // values.
                Engine.updateStatus();
                sourceUrl = dataMap.getString("src");
                break;
            case 17:
                // Applies the values recorded in this task by submitProfile, skipping those that
                // were not sent.
                if (text != null) {
                    userName = text;
                }
                if (optInValue != null) {
                    optIn = optInValue;
                }
                if (zipValue != null) {
                    zipCode = zipValue;
                }
                if (addressValue != null) {
                    address = addressValue;
                }
                if (emailValue != null) {
                    email = emailValue;
                }
                break;
            case 19:
                resultMessage = dataMap.getString("rmsg");
                break;
            case 20:
                applyCommon(dataMap, true);
                purchaseResult = dataMap.getString("rmsg");
                break;
        }
        // Reached by every case that breaks, including request types with no case, so any reply
        // without an early return counts as success.
        statusCode = 0;
    }

    static String getText(int i) {
        return GameCanvas.buildMessage(i);
    }

    static void startSession(int queueCount, String user, String productCode, String appId, String buildCode, String deviceInfo, String localeInfo) {
        // Builds the client version string; product code "X" with build "7" gives "1-X-7".
        String clientVersion = new StringBuffer().append("1-").append(productCode).append("-").append(buildCode).toString();
        PromoManager.offersEnabled = true;
        NetworkClient.state = 0;
        queueSize = queueCount;
        queues = new Vector[queueSize];
        // The type 18 instance is the default listener for unsolicited server messages, handled by
        // the first branch of onParams.
        instance = new NetworkTask(18);
        PromoManager.setDefaultListener(instance);
        PromoManager.configure(appId, user, Main.getServerHost(), Main.getServerPort(), clientVersion, deviceInfo, localeInfo, true);
    }

    // Replaces backslash escapes (letter codes or two hex digits) with characters.
    static String unescape(String str) {
        char c;
        StringBuffer buffer = new StringBuffer(str);
        // The loop stops one short of the end, so a trailing backslash is kept. Each replacement
        // shrinks the buffer, and scanning resumes after the produced character, so a produced
        // backslash is not read as a new escape.
        for (int i = 0; i < buffer.length() - 1; i++) {
            if (buffer.charAt(i) == '\\') {
                char c2 = 0;
                switch (buffer.charAt(i + 1)) {
                    case 'B':
                        c2 = 184;
                        break;
                    case 'C':
                        c2 = 169;
                        break;
                    case 'P':
                        c2 = 163;
                        break;
                    case 'R':
                        c2 = 174;
                        break;
                    case 'T':
                        c2 = 183;
                        break;
                    case '\\':
                        c2 = '\\';
                        break;
                }
                // A letter code removes the backslash and overwrites the code letter, turning two
                // characters into one.
                if (c2 > 0) {
                    buffer.delete(i, i + 1);
                    buffer.setCharAt(i, c2);
                } else if (i < buffer.length() - 2) {
                    try {
                        c = (char) Integer.parseInt(new StringBuffer().append(buffer.charAt(i + 1)).append("").append(buffer.charAt(i + 2)).toString(), 16);
                    } catch (Exception e) {
                        c = 0;
                    }
                    if (c > 0) {
                        buffer.delete(i, i + 2);
                        buffer.setCharAt(i, c);
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Handles the "bling" (coins) and "token" balance fields the same way: a valid number is
     * stored through the setters, a malformed one keeps the old balance, and a missing one is
     * zeroed only when resetMissing is true.
     */
    private void applyCommon(ParamMap dataMap, boolean resetMissing) {
        String coinsStr = dataMap.getString("bling");
        if (coinsStr == null) {
            if (resetMissing) {
                coins = 0;
            }
        } else {
            try {
                setCoins(Integer.parseInt(coinsStr));
            } catch (Exception e) {
            }
        }
        String tokenStr = dataMap.getString("token");
        if (tokenStr != null) {
            try {
                setTokens(Integer.parseInt(tokenStr));
            } catch (Exception e2) {
            }
        } else if (resetMissing) {
            tokens = 0;
        }
    }

    private static void setCoins(int value) {
        coins = value;
        dirty = true;
    }

    private static void setTokens(int value) {
        tokens = value;
        dirty = true;
    }

    /**
     * Called right after each PromoManager request call: a positive result means the request
     * failed at once and becomes the status; otherwise the status is set to -1 to wait for the
     * callback. It also clears the error text and drops any image name still waiting for download.
     */
    private static void finishRequest(int result) {
        pendingImage = null;
        hasMessage = false;
        systemError = null;
        if (result > 0) {
            statusCode = result;
        } else {
            statusCode = -1;
        }
    }

    static void loadOffers() {
        // The connection check runs on its own thread through run() case 16.
        NetworkTask task = new NetworkTask(16);
        startThread(task);
    }

    static void resetState() {
        statusCode = -1;
        PromoManager.resendLastRequest();
    }

    public static void requestSimple(String key, String value) {
        int result = PromoManager.sendMessage(key, value, "S", 0, new NetworkTask(19));
        finishRequest(result);
    }

    public static void requestPending(int requestId, int amount, String data) {
        // Offline or in demo mode the amount is credited at once and no request is sent.
        if (offline || demoMode) {
            setCoins(coins + amount);
            statusCode = 0;
            return;
        }
        pendingCount = amount;
        int result = PromoManager.submitScore(requestId, amount, data, new NetworkTask(0));
        finishRequest(result);
    }

    static String pollQueue(int idx) {
        // Callers pass a 1-based index. Null is returned when the queues are not set up or the
        // queue is empty; otherwise the oldest entry is removed and returned, in FIFO order.
        idx--;
        if (queues == null || queues[idx] == null) {
            return null;
        }
        if (queues[idx].size() <= 0) {
            return null;
        }
        String result = (String) queues[idx].firstElement();
        queues[idx].removeElementAt(0);
        return result;
    }

    static void addToQueue(int queueIdx, String item) {
        // Also 1-based, and needs the vectors created by loadQuestions.
        queues[queueIdx - 1].addElement(item);
    }

    static void loadMoreQuestions(int category, String data) {
        if (offline || demoMode) {
            // Offline or in demo mode the built-in question data is appended to queue 2 instead of
            // contacting the server.
            addToQueue(2, "18845^Which of these was not a famous general^Wellington^Roobarb^Custer^2^3390^Which of these is NOT the correct title of a James Bond film^Dr. No^For Your Ears Only^Goldfinger^2^2200^On what might you see an 'LCD'^A shoe^A plant^A calculator^3^21359^Which county in England is most noted for surfing^Cornwall^Warwickshire^South Yorkshire^1^8269^Booths of London are long-standing producers of which bottled drink^Gin^Rum^Vodka^1");
            return;
        }
        int result = PromoManager.startGame(category, data);
        // A result of 0 or less leaves statusCode as the caller left it; the data arrives later
        // through the type 2 listener.
        if (result > 0) {
            statusCode = result;
        }
    }

    public static void requestTrophy(long id) {
        int result = PromoManager.requestCatalogPage(id, new NetworkTask(13));
        finishRequest(result);
    }

    static void loadQuestions() {
        // Replaces every queue with a new empty vector, discarding anything not yet polled.
        for (int i = 0; i < queueSize; i++) {
            queues[i] = new Vector();
        }
        if (offline || demoMode) {
            // The built-in data goes into queue 1 and the request counts as complete at once.
            addToQueue(1, "600|2|30|100:600^200:1200^300:1800^400:2400^500:3000^600:3600^700:4200^800:4800^900:5400^1000:6000^2000:12000|18878^Which of these people was British Prime Minister during the 1970's^Edward Blair^Harold Wilson^Margaret Callaghan^2^7672^What are the ingredients of a 'Bloody Mary'^Rum and Coke^Vodka and tomato juice^Gin and Tonic^2^2297^'Volvic' is a brand of what^Water^Chewing gum^Car^1^15378^Which of these places has a famous opera house^Brisbane^Sydney^Melbourne^2^18900^Which British Prime Minister fought a duel while in office^John Major^Duke of Wellington^Neville Chamberlain^2|11|q:65^q:75^q:75^q:15^q:35^q:65^q:45^q:5^q:70^q:35^q:15^q:5^q:15^q:30^q:45^q:35^q:0^q:45^q:55^q:10^q:75^q:20^:40^:35^q:15^:20^:5^:10^:55^:35|5^6^5^9^1^4^6^1^3^6^3^3^7^n^4^9^1^3^7^c^7^9^6^n^8^3^7^2^t^7^n^7^8^4^5^8^4^7^3^t^9^t^9^n^6^3^n^8^5^1^0^6^5^2^5^4^3^8^7^4");
            statusCode = 0;
            return;
        }
        statusCode = -1;
        hasMessage = false;
        NetworkTask task = new NetworkTask(2);
        int basis = 1;
        String result = PromoManager.openGameSession(task, basis);
        int statusCode2 = 0;
        // The session call returns its status as a string; an unparsable value is treated as 0, so
        // no error is recorded.
        try {
            statusCode2 = Integer.parseInt(result);
        } catch (Exception e) {
        }
        if (statusCode2 > 0) {
            statusCode = statusCode2;
        }
    }

    static int getStatus() {
        // Offline always reports 0 without calling the library.
        if (offline) {
            return 0;
        }
        return PromoManager.checkCredentials();
    }

    public static void refreshBalance() {
        if (offline) {
            // The offline path sets a fixed balance of 300 tokens and reports success.
            tokens = 300;
            statusCode = 0;
            return;
        }
        PromoManager.setLanguage(GameMain.getTextLine(15 + GameCanvas.language));
        sessionToken = PromoManager.getMobileNumber();
        int result = PromoManager.requestPromo(new NetworkTask(10));
        finishRequest(result);
    }

    public static void startPurchase(int idx) {
        // Sends the fields of offer idx, which must be below 5, together with the transaction id
        // from the last "P" message; the type 20 reply updates the balances and stores the
        // purchase message.
        ParamMap dataMap = new ParamMap();
        dataMap.put("offerid", offerIds[idx]);
        dataMap.put("billmode", billMode[idx]);
        dataMap.put("price", offerPrice[idx]);
        dataMap.put("billspec1", billSpec1[idx]);
        dataMap.put("billspec2", billSpec2[idx]);
        dataMap.put("txnid", txnId);
        dataMap.put("smscount", smsCount[idx]);
        int result = PromoManager.startTransaction(dataMap, new NetworkTask(20));
        finishRequest(result);
    }

    public static void sendTransaction(int cost) {
        int result = PromoManager.requestUpdate(cost, new NetworkTask(4));
        finishRequest(result);
    }

    public static void fetchProfile() {
        if (offline) {
            // Offline, the profile request fails immediately with 404.
            statusCode = 404;
            return;
        }
        int result = PromoManager.requestOffers(new NetworkTask(1));
        finishRequest(result);
    }

    public static void submitName(String name) {
        if (offline) {
            statusCode = 0;
            tokens = 300;
            return;
        }
        // userName is overwritten before the request, even with null. A null name asks only for
        // the balance, while a non-null name registers it; both replies go to case 11.
        userName = name;
        PromoManager.setLanguage(GameMain.getTextLine(15 + GameCanvas.language));
        int result;
        if (name == null) {
            result = PromoManager.requestBalance(new NetworkTask(11));
        } else {
            result = PromoManager.registerMobile(name, new NetworkTask(11));
        }
        finishRequest(result);
    }

    static void submitProfile(String name, String zip, String optIn, String address, String email) {
        // Only non-null fields are sent; the same values are kept in the type 17 task and applied
        // when the reply arrives.
        Hashtable hashtable = new Hashtable();
        if (name != null) {
            hashtable.put("un", name);
        }
        if (zip != null) {
            hashtable.put("zip", zip);
        }
        if (optIn != null) {
            hashtable.put("optin", optIn);
        }
        if (address != null) {
            hashtable.put("addr", address);
        }
        if (email != null) {
            hashtable.put("email", email);
        }
        int result = PromoManager.registerUser(hashtable, new NetworkTask(17, name, optIn, zip, address, email));
        finishRequest(result);
    }

    static void requestUserInfo() {
        int result = PromoManager.registerInstall(new NetworkTask(5));
        finishRequest(result);
    }

    public static void fetchRank() {
        int result = PromoManager.requestCatalog(new NetworkTask(7));
        finishRequest(result);
    }

    public static void submitScore(String name, int score, boolean isTimeTrial) {
        // The score is cast to short, so values above 32767 wrap. Time-trial requests pass 20 as
        // the extra argument, others pass 0.
        int result = PromoManager.requestCatalogFiltered(name, (short) score, isTimeTrial, isTimeTrial ? (short) 20 : (short) 0, new NetworkTask(8));
        finishRequest(result);
    }

    public static void requestRank(long id) {
        int result = PromoManager.requestCatalogPage(id, new NetworkTask(12));
        finishRequest(result);
    }

    public static void requestLink(String url) {
        // Cleared first, so a caller can tell a fresh reply (case 14 sets it again) from an old
        // one.
        sourceUrl = null;
        int result = PromoManager.requestCatalogItem(url, new NetworkTask(14));
        finishRequest(result);
    }

    public static void sendAnswer(String answer, String txnId, int variant, boolean isTimeTrial) {
        // Uses the same short cast and time-trial argument as submitScore; the reply fills
        // priceData and priceId through case 9.
        int result = PromoManager.requestCatalogSearch(answer, txnId, (short) variant, isTimeTrial, isTimeTrial ? (short) 20 : (short) 0, new NetworkTask(9));
        finishRequest(result);
    }

    private static byte[] loadBytes(String url) {
        return NetworkClient.download(url);
    }

    private static Image loadImage(String name) {
        try {
            byte[] data = loadBytes(name);
            // Any exception during download or decoding, including a null byte array, ends up in
            // the catch and gives status 404.
            Image img = Image.createImage(data, 0, data.length);
            statusCode = 0;
            return img;
        } catch (Exception ex) {
            statusCode = 404;
            return null;
        }
    }

    @Override
    public final void run() {
        switch (this.requestType) {
            case 15:
                // Runs on the download thread; once busy is cleared, a name that arrived meanwhile
                // is started through queueImage.
                image = loadImage(text);
                imageName = text;
                busy = false;
                if (pendingImage != null) {
                    queueImage(pendingImage);
                    pendingImage = null;
                    return;
                }
                return;
            case 16:
                // A positive immediate result is an error code; otherwise the reply comes through
                // the new type 16 listener.
                int result = PromoManager.checkConnection(new NetworkTask(16));
                if (result > 0) {
                    statusCode = result;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void startThread(NetworkTask networkTask) {
        Thread t = new Thread(networkTask);
        t.start();
    }

    public static void queueImage(String name) {
        // Clears the old image and marks the status pending; while a download is running, the name
        // is only stored and is started once that download finishes.
        statusCode = -1;
        image = null;
        if (busy) {
            pendingImage = name;
            return;
        }
        busy = true;
        NetworkTask task = new NetworkTask(15, name);
        startThread(task);
    }
}
