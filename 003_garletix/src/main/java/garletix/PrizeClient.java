/*
 * Keeps the client-side state for a promotion server and dispatches its requests. Each static
 * request method calls PromoManager with a new PrizeClient whose requestType picks how the reply
 * is handled, and finishRequest turns the call's return value into status. status stays -1 until
 * onResult or onParams sets it. onParams copies reply fields into the shared static fields that
 * callers then read, while the default listener created by init handles pushed messages and
 * offers. With offlineMode set, most request methods fill those fields with fixed local values
 * instead, and run fetches images and raw data on worker threads.
 */
package garletix;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PrizeClient implements ResponseListener, Runnable {
	static String session = "";
	static String userName = Strings.emptyText;
	static String zipCode = Strings.emptyText;
	static String optIn = "n";
	static String address = "";
	static String email = "";
	public static int bling = 0;
	public static int tokens = 0;
	public static boolean profileSaved;
	/**
	 * -1 while a request is pending, 0 on success; positive values are error codes that errorText
	 * turns into messages.
	 */
	public static int status = -1;
	static Hashtable menuData;
	static String title;
	static String categoryName;
	static String itemName;
	static String categoryId;
	static String itemId;
	static String detail;
	static String info;
	static String banner;
	public static String resultMessage;
	static String errorMessage;
	static String imageSrc;
	static boolean busy;
	public static String msgTitle;
	public static String url;
	public static String msgText;
	public static String[][] offers;
	public static String txnId;
	public static int offerCount;
	public static String dialogText = null;
	static Image image;
	static String imageKey = "";
	public static String dataKey = "";
	public static byte[] bytes;
	public static boolean profileLoaded = false;
	public static boolean offlineMode = false;
	static int offlineBling = 0;
	/**
	 * Number of queues in offerLists; init replaces it.
	 */
	static int pageCount = 4;
	/**
	 * Amount that requestPage adds to bling once its type 0 reply arrives.
	 */
	static int pendingOffset;
	/**
	 * One queue per page, addressed 1-based by takeQueued and enqueue; init creates the array and
	 * fetchOffers fills in fresh vectors.
	 */
	static Vector[] offerLists;
	/**
	 * Set by fetchOffers so that only the first successful type 2 reply charges a token.
	 */
	static boolean pendingLoad = false;
	/**
	 * Chooses the branch taken in onParams and run.
	 */
	int requestType = -1;
	String payload;
	String optInOverride;
	String zipOverride;
	String addressOverride;
	String emailOverride;
	static boolean useCache = true;
	static String serviceCode = "MTEU";
	static String serverIp = "203.0.113.4";
	static int serverPort = 80;
	public static int iconSize = 48;
	static boolean blocked = false;
	static String sysError;
	/**
	 * Default listener registered by init; onParams recognises it by identity.
	 */
	static PrizeClient instance;
	static final char[] symbolTable = new char[] { '£', '·', '¸', '©', '®' };
	public static String statusText = "";
	public static boolean hasStatus = false;
	/**
	 * imageBusy and pendingImage are read and written under the PrizeClient class monitor, shared
	 * by loadImage and run.
	 */
	static boolean imageBusy;
	static String pendingImage;

	PrizeClient() {
	}

	private PrizeClient(int kind) {
		requestType = kind;
	}

	private PrizeClient(int kind, int extra) {
		requestType = kind;
	}

	private PrizeClient(int kind, int extra, String data) {
		requestType = kind;
		payload = data;
	}

	private PrizeClient(int kind, String payloadArg, String optInArg,
			String zipArg, String addressArg, String emailArg) {
		requestType = kind;
		payload = payloadArg;
		optInOverride = optInArg;
		zipOverride = zipArg;
		addressOverride = addressArg;
		emailOverride = emailArg;
	}

	public static String getSession() {
		return PromoManager.buildRequestTag();
	}

	/**
	 * Code 203 only sets blocked and leaves status untouched; any other code becomes status, and a
	 * "syserr" text is kept because errorText prefers it.
	 */
	public final void onResult(int code, ParamMap params) {
		if (code == 203) {
			blocked = true;
			return;
		}
		if (params != null)
			sysError = params.get("syserr");
		status = code;
	}

	public final void onError(int code, String text) {
		statusText = Strings.statusPrefix + text + Strings.statusSuffix;
		hasStatus = true;
	}

	public final void onParams(ParamMap params) {
		dialogText = Strings.rewardNone;
		// The default listener handles unsolicited messages and never sets status.
		if (this == instance) {
			String msgCat;
			if ((msgCat = params.get("msgcat")).equals("TAF")) {
				String reward;
				if ((reward = params.get("reward")) != null) {
					char firstChar;
					// The first reward character picks the text: '0' shows rewardNone, '1' adds
					// the decoded remainder between prefix and suffix, and '2' shows only the
					// decoded remainder; any other character leaves rewardNone.
					if ((firstChar = reward.charAt(0)) == '0') {
						dialogText = Strings.rewardNone;
						return;
					}
					if (firstChar == '1') {
						dialogText = Strings.rewardNone + " "
								+ Strings.rewardPrefix
								+ decodeEscapes(reward.substring(1))
								+ Strings.rewardSuffix;
						return;
					}
					if (firstChar == '2') {
						dialogText = decodeEscapes(reward.substring(1));
						return;
					}
				}
			} else if (msgCat.equals("P")) {
				msgTitle = params.get("msgtitle");
				msgText = params.get("msgtxt");
				url = params.get("url");
				txnId = params.get("txnid");
				if (url != null)
					url += "." + iconSize + "x" + iconSize + ".png";
				params.get("msgexpirydate");
				params.get("date");
				String offerData;
				// Rows are separated by '^' and hold 9 columns, the first 8 each ended by '|'.
				// Example "A|B|C|D|E|F|G|H|I^J|...": row 0 gets A to H, column 8 gets "I" up to
				// '^', and row 1 starts at J. On the last row column 8 runs to the end of the
				// text, with a trailing '|' trimmed.
				if ((offerData = params.get("offers")) != null) {
					offers = new String[5][9];
					int pos = 0;
					offerCount = 0;
					while (offerCount < 5) {
						if (offerData.charAt(pos) == '|')
							pos++;
						for (int col = 0; col < 8; col++) {
							int sep = offerData.indexOf('|', pos);
							offers[offerCount][col] = offerData
									.substring(pos, sep);
							pos = sep + 1;
						}
						int rowEnd;
						if ((rowEnd = offerData.indexOf('^', pos)) == -1)
							rowEnd = offerData.length();
						String lastCol;
						lastCol = offers[offerCount][8] = offerData.substring(
								pos, rowEnd);
						if (rowEnd != offerData.length()) {
							pos = rowEnd + 1;
							offerCount++;
							continue;
						}
						if (lastCol.charAt(lastCol.length() - 1) == '|')
							offers[offerCount][8] = lastCol.substring(0,
									lastCol.length() - 1);
						break;
					}
					// Counts the last row, which the loop exits without counting, unless five rows
					// were already counted through '^'.
					if (offerCount < 5)
						offerCount++;
					for (int row = 0; row < offerCount; row++)
						for (int col = 0; col < offers[row].length; col++)
							offers[row][col] = decodeEscapes(offers[row][col]);
					return;
				}
			}
			return;
		}
		switch (requestType) {
		case 0:
			// requestPage stored the amount in pendingOffset, so bling grows only on a successful
			// reply.
			setBling(bling + pendingOffset);
			break;
		case 1:
			menuData = params.map;
			break;
		case 2:
			int parsed;
			try {
				// "et" is a 1-based page number; a missing or non-numeric value becomes -1, so
				// nothing is queued.
				parsed = Integer.parseInt(params.get("et"));
			} catch (Exception ex) {
				parsed = -1;
			}
			String gd = params.get("gd");
			int result = -1;
			// result is parsed only while no error is recorded; a positive result becomes the
			// error status, and a bad one sets 500.
			if (status <= 0) {
				String resultText = params.get("result");
				try {
					result = Integer.parseInt(resultText);
				} catch (Exception ex) {
					status = 500;
				}
				if (result > 0)
					status = result;
			}
			// "gd" is queued only for a page within 1..pageCount and a reply whose result parsed
			// as 0.
			if (parsed > 0 && parsed <= pageCount && gd != null && result == 0) {
				offerLists[parsed - 1].addElement(decodeEscapes(gd));
				// The first success after fetchOffers charges one token; once status is 0, later
				// replies do not.
				if (status < 0) {
					if (pendingLoad)
						setTokens(tokens - 1);
					status = 0;
				}
			}
			// Cleared after every type 2 reply, success or not, which limits the charge to one.
			pendingLoad = false;
			return;
		case 4:
			applyBling(params, true);
			break;
		case 5:
			String un = params.get("un");
			if (un != null)
				userName = new String(un);
			String zip;
			if ((zip = params.get("zip")) != null)
				zipCode = zip;
			String optInValue;
			if ((optInValue = params.get("optin")) != null)
				optIn = optInValue;
			String addr;
			if ((addr = params.get("addr")) != null)
				address = addr;
			String mail;
			if ((mail = params.get("email")) != null)
				email = mail;
			profileSaved = true;
			break;
		case 6:
			title = decodeEscapes(params.get("cdata"));
			break;
		case 7:
			categoryName = decodeEscapes(params.get("cdata"));
			categoryId = decodeEscapes(params.get("chid"));
			break;
		case 8:
			itemName = decodeEscapes(params.get("cdata"));
			itemId = decodeEscapes(params.get("chid"));
			break;
		case 9:
			applyBling(params, true);
			break;
		case 10:
			applyBling(params, true);
			session = PromoManager.getMobileNumber();
			break;
		case 11:
			detail = decodeEscapes(params.get("cdata"));
			break;
		case 12:
			info = decodeEscapes(params.get("cdata"));
			break;
		case 13:
			banner = decodeEscapes(params.get("cdata"));
			applyBling(params, false);
			Config.updateTitle();
			imageSrc = params.get("src");
			break;
		case 17:
			// Applies locally the values that submitProfile sent, carried in this request object.
			if (payload != null)
				userName = payload;
			if (optInOverride != null)
				optIn = optInOverride;
			if (zipOverride != null)
				zipCode = zipOverride;
			if (addressOverride != null)
				address = addressOverride;
			if (emailOverride != null)
				email = emailOverride;
			break;
		case 18:
			applyBling(params, false);
			resultMessage = params.get("rmsg");
			break;
		case 19:
			errorMessage = params.get("rmsg");
			break;
		default:
			break;
		}
		// Every handled reply except type 2, which returned above, ends as success.
		status = 0;
	}

	private static byte[] fetchBytes(String location) {
		return NetworkClient.download(location);
	}

	/**
	 * Any failure, whether downloading or decoding the image, yields null.
	 */
	private static Image createImage(String location) {
		try {
			byte[] data;
			return Image.createImage(data = fetchBytes(location), 0,
					data.length);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A stored "syserr" text wins over every code; 408 while busy is reported as a timeout, 651
	 * and 652 share one message, and other codes from 500 to 599 get a generic one.
	 */
	public static String errorText(int code) {
		if (sysError != null)
			return sysError;
		if (busy && code == 408)
			return Strings.errorTimeout;
		switch (code) {
		case 501:
			return Strings.error501;
		case 601:
			return Strings.error601;
		case 602:
			return Strings.error602;
		case 603:
			return Strings.error603;
		case 604:
			return Strings.error604;
		case 620:
			return Strings.error620;
		case 621:
			return Strings.error621;
		case 622:
			return Strings.error622;
		case 651:
		case 652:
			return Strings.error651;
		case 701:
			return Strings.error701;
		case 702:
			return Strings.error702;
		default:
			if (code >= 500 && code <= 599)
				return Strings.error5xx;
			return Strings.errorUnknown;
		}
	}

	public final void run() {
		switch (requestType) {
		case 14:
			Image loaded;
			image = loaded = createImage(payload);
			imageKey = payload;
			// Takes the same monitor as loadImage, which is a static synchronized method, so a
			// location queued while this worker ran is started now and imageBusy stays true for
			// it.
			synchronized (PrizeClient.class) {
				imageBusy = false;
				if (pendingImage != null) {
					String next = pendingImage;
					pendingImage = null;
					loadImage(next);
					return;
				}
			}
			break;
		case 15:
			byte[] data;
			bytes = data = fetchBytes(payload);
			dataKey = payload;
			break;
		default:
			break;
		}
	}

	private static void startWorker(PrizeClient worker) {
		Thread thread;
		(thread = new Thread(worker)).start();
	}

	/**
	 * Must run before fetchOffers, enqueue or takeQueued, because it creates offerLists; each
	 * entry stays null until fetchOffers fills it.
	 */
	static void init(int pages, String appKey, String storeName,
			String serviceOverride, String carrierName) {
		PromoManager.offersEnabled = useCache;
		pageCount = pages;
		offerLists = new Vector[pageCount];
		if (serviceOverride != null)
			serviceCode = serviceOverride;
		PromoManager.configure(serviceCode, appKey, serverIp, serverPort,
				storeName, carrierName, "", GameScreen.useImei);
		instance = new PrizeClient();
		PromoManager.setDefaultListener(instance);
	}

	/**
	 * Decodes backslash escapes in server text. A backslash followed by two hex digits becomes one
	 * char, for example "\41" gives 4*16+1 = 65, which is 'A'. Letter escapes map to symbolTable
	 * entries, and "\\" becomes one backslash, which is not read again as an escape start.
	 */
	static String decodeEscapes(String text) {
		StringBuffer buffer = new StringBuffer(text);
		for (int pos = 0; pos < buffer.length() - 1; pos++)
			if (buffer.charAt(pos) == '\\') {
				char replacement = '\0';
				char next;
				// Only a digit or a lowercase a to f counts as the first hex digit, and a third
				// character must exist.
				if (((next = buffer.charAt(pos + 1)) >= '0' && next <= '9'
						|| next >= 'a' && next <= 'f')
						&& pos + 2 < buffer.length()) {
					char next2 = buffer.charAt(pos + 2);
					int value;
					char decoded = (char) ((value = (next >= 'a' ? 10
							+ (next - 'a') : next - 48))
							* 16 + (next2 >= 'a' ? 10 + (next2 - 'a')
							: next2 - 48));
					// Removes the backslash and the first digit, then overwrites the second digit
					// with the decoded char.
					buffer.delete(pos, pos + 2);
					buffer.setCharAt(pos, decoded);
				} else {
					switch (next) {
					case 'B':
						replacement = symbolTable[2];
						break;
					case 'C':
						replacement = symbolTable[3];
						break;
					case 'P':
					case 'p':
						replacement = symbolTable[0];
						break;
					case 'R':
						replacement = symbolTable[4];
						break;
					case 'T':
						replacement = symbolTable[1];
						break;
					case '\\':
						replacement = '\\';
						break;
					}
					// Unknown escapes, and a backslash that ends the text, are kept unchanged.
					if (replacement > '\0') {
						buffer.delete(pos, pos + 1);
						buffer.setCharAt(pos, replacement);
					}
				}
			}
		return buffer.toString();
	}

	/**
	 * With reset true, a missing "bling" or "token" zeroes the value; a non-numeric value leaves
	 * the current value as it was.
	 */
	private void applyBling(ParamMap params, boolean reset) {
		String blingText;
		if ((blingText = params.get("bling")) == null) {
			if (reset)
				bling = 0;
		} else
			try {
				setBling(Integer.parseInt(blingText));
			} catch (Exception ex) {
			}
		String tokenText;
		if ((tokenText = params.get("token")) != null) {
			try {
				setTokens(Integer.parseInt(tokenText));
			} catch (Exception ex) {
			}
		} else if (reset)
			tokens = 0;
	}

	public static void refresh() {
		PromoManager.resendLastRequest();
	}

	private static void setBling(int value) {
		bling = value;
	}

	private static void setTokens(int value) {
		tokens = value;
	}

	static void requestLogin() {
		// Makes errorText report a 408 as a timeout; requestStart and requestLoad clear it.
		busy = true;
		finishRequest(PromoManager.checkConnection(new PrizeClient(16)));
	}

	/**
	 * Offline, the amount is added at once and reported as success.
	 */
	public static void requestPage(int gameId, int amount, String text) {
		if (offlineMode) {
			status = 0;
			bling = bling + amount;
			return;
		}
		pendingOffset = amount;
		finishRequest(PromoManager.submitScore(gameId, amount, text,
				new PrizeClient(0)));
	}

	/**
	 * index is 1-based; the oldest entry is returned and removed, and null means the queue is
	 * empty or was never created.
	 */
	public static String takeQueued(int index) {
		index--;
		if (offerLists == null || offerLists[index] == null)
			return null;
		if (offerLists[index].size() > 0) {
			String first = (String) offerLists[index].firstElement();
			offerLists[index].removeElementAt(0);
			return first;
		}
		return null;
	}

	public static void enqueue(int index, String value) {
		offerLists[index - 1].addElement(value);
	}

	public static void requestSubmit(int gameType, String gameName) {
		if (offlineMode)
			return;
		finishRequest(PromoManager.startGame(gameType, gameName));
		pendingLoad = false;
	}

	static void fetchOffers() {
		// Offline, each call uses one token and empties the queues, and status becomes 404 when no
		// tokens are left. Online, a positive number returned by openGameSession is stored as the
		// error status.
		status = -1;
		if (offlineMode) {
			if (tokens > 0) {
				tokens--;
				for (int page = 0; page < pageCount; page++)
					offerLists[page] = new Vector<>();
				status = 0;
				return;
			}
			status = 404;
			return;
		}
		pendingLoad = true;
		for (int page = 0; page < pageCount; page++)
			offerLists[page] = new Vector<>();
		String openText = PromoManager.openGameSession(new PrizeClient(2), 1);
		int parsed = 0;
		try {
			parsed = Integer.parseInt(openText);
		} catch (Exception ex) {
		}
		if (parsed > 0)
			status = parsed;
	}

	static int getBlingCount() {
		if (offlineMode)
			return offlineBling;
		return PromoManager.checkCredentials();
	}

	public static void requestStart() {
		busy = false;
		if (offlineMode) {
			tokens = 50;
			status = 0;
			return;
		}
		resetConfig();
		session = PromoManager.getMobileNumber();
		finishRequest(PromoManager.requestPromo(new PrizeClient(9)));
	}

	public static void resetConfig() {
		PromoManager.setLanguage(Strings.menuTable[Strings.languageIndex][0]);
	}

	public static void purchaseOffer(int index) {
		status = -1;
		if (offlineMode) {
			resultMessage = "You succesfully purchased the item.";
			status = 0;
			return;
		}
		ParamMap request;
		(request = new ParamMap()).put("offerid", offers[index][0]);
		request.put("billmode", offers[index][3]);
		request.put("price", offers[index][4]);
		request.put("billspec1", offers[index][5]);
		request.put("billspec2", offers[index][6]);
		request.put("txnid", txnId);
		request.put("smscount", offers[index][7]);
		finishRequest(PromoManager.startTransaction(request, new PrizeClient(18,
				index)));
	}

	public static void spendTokens(int option) {
		status = -1;
		if (offlineMode) {
			// Offline options 1, 2 and 3 add the same amounts as the menu built by requestMenu;
			// any other option adds nothing but still succeeds.
			switch (option) {
			case 1:
				tokens += 50;
				break;
			case 2:
				tokens += 120;
				break;
			case 3:
				tokens += 195;
				break;
			}
			status = 0;
			return;
		}
		finishRequest(PromoManager.requestUpdate(option, new PrizeClient(4)));
	}

	public static void requestMenu() {
		if (offlineMode) {
			Hashtable hashtable;
			(hashtable = new Hashtable<>()).put("numoff", "3");
			hashtable.put("1", "Buy: 50 Tokens. Cost: $5 Carrier Billing.");
			hashtable.put("2", "Buy: 120 Tokens. Cost: $10 Carrier Billing.");
			hashtable.put("3", "Buy: 195 Tokens. Cost: $15 Carrier Billing.");
			status = 0;
			menuData = hashtable;
			return;
		}
		finishRequest(PromoManager.requestOffers(new PrizeClient(1)));
	}

	public static void requestLoad(String mobile) {
		busy = false;
		if (offlineMode) {
			tokens = 50;
			status = 0;
			return;
		}
		resetConfig();
		// A null mobile asks for the balance; otherwise the number is registered first.
		if (mobile == null) {
			finishRequest(PromoManager
					.requestBalance(new PrizeClient(10)));
			return;
		}
		finishRequest(PromoManager.registerMobile(mobile,
				new PrizeClient(10)));
	}

	static void submitProfile(String newUserName, String newZip,
			String newOptIn, String newAddress, String newEmail) {
		if (offlineMode) {
			if (newUserName != null)
				userName = newUserName;
			if (newOptIn != null)
				optIn = newOptIn;
			if (newZip != null)
				zipCode = newZip;
			if (newAddress != null)
				address = newAddress;
			if (newEmail != null)
				email = newEmail;
			status = 0;
			profileSaved = true;
			return;
		}
		status = -1;
		// Online, only the non-null fields are sent, and the same values ride in the request so
		// that onParams applies them after success.
		Hashtable hashtable = new Hashtable<>();
		if (newUserName != null)
			hashtable.put("un", newUserName);
		if (newZip != null)
			hashtable.put("zip", newZip);
		if (newOptIn != null)
			hashtable.put("optin", newOptIn);
		if (newAddress != null)
			hashtable.put("addr", newAddress);
		if (newEmail != null)
			hashtable.put("email", newEmail);
		finishRequest(PromoManager.registerUser(
				hashtable,
				new PrizeClient(17, newUserName, newOptIn, newZip, newAddress,
						newEmail)));
	}

	static void loadProfile() {
		if (offlineMode) {
			userName = "USER01";
			optIn = "y";
			zipCode = "90066";
			session = "5555550100";
			address = "address1|address2|town|state|country";
			email = "";
			status = 0;
			return;
		}
		finishRequest(PromoManager.registerInstall(new PrizeClient(5)));
	}

	public static void requestHistory() {
		if (offlineMode) {
			status = 404;
			return;
		}
		finishRequest(PromoManager.requestCatalog(new PrizeClient(6)));
	}

	/**
	 * A positive return is an immediate error code; anything else leaves status at -1 until a
	 * reply sets it. It also clears the queued image, the last error text and hasStatus.
	 */
	private static void finishRequest(int result) {
		pendingImage = null;
		hasStatus = false;
		sysError = null;
		if (result > 0) {
			status = result;
			return;
		}
		status = -1;
	}

	public static void requestSearch(String mobile, String message) {
		finishRequest(PromoManager.sendMessage(mobile, message, "S", 0,
				new PrizeClient(19)));
	}

	public static void requestCategory(String catId, int sortMode,
			boolean descending) {
		System.out.println("get catid = " + catId);
		// descending also sends 20 as the last short argument, otherwise 0.
		finishRequest(PromoManager.requestCatalogFiltered(catId,
				(short) sortMode, descending, (short) (descending ? 20 : 0),
				new PrizeClient(7)));
	}

	public static void requestOffer(long offerId) {
		finishRequest(PromoManager.requestCatalogPage(offerId,
				new PrizeClient(11)));
	}

	public static void requestRedeem(long offerId) {
		finishRequest(PromoManager.requestCatalogPage(offerId,
				new PrizeClient(12)));
	}

	public static void requestImageSrc(String src) {
		imageSrc = null;
		finishRequest(PromoManager.requestCatalogItem(src, new PrizeClient(13)));
	}

	public static void requestItem(String catId, String itemKey,
			int sortMode, boolean descending) {
		finishRequest(PromoManager.requestCatalogSearch(catId, itemKey,
				(short) sortMode, descending,
				(short) (descending ? 20 : 0), new PrizeClient(8)));
	}

	/**
	 * At most one image worker runs at a time; a call made while one runs replaces any earlier
	 * queued location, so only the latest is loaded next.
	 */
	public static synchronized void loadImage(String location) {
		if (imageBusy) {
			pendingImage = location;
			return;
		}
		imageBusy = true;
		startWorker(new PrizeClient(14, -1, location));
	}

	/**
	 * Has no busy guard, so parallel loads each overwrite bytes and dataKey when they finish.
	 */
	public static void loadData(String location) {
		startWorker(new PrizeClient(15, -1, location));
	}
}
