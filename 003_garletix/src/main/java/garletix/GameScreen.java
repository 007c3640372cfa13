/*
 * Runs the game's canvas on a worker thread. start2 stores the setup values and starts run. run
 * loads the saved flags and the ten-entry score table, then steps a loading state machine until
 * READY; that machine covers optional first-run registration and resource copying. After that it
 * loops frames that tick the default timer, update SceneManager and repaint about every tickRate
 * ms. Nearly all state is static and shared between that thread and the platform's paint and key
 * callbacks, and inUpdate and inOverlay keep an update and a panel paint from overlapping. Keys
 * latch into keyState as one bit until clearKeys, and hideNotify and showNotify pause and resume
 * the loop.
 */
package garletix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.RegistrationForm;

public final  class GameScreen extends Canvas implements Runnable {
	/**
	 * Counts frames run while visible; reset to 0 when run starts.
	 */
	public static int			frameCount;
	public static Game					game;
	static MIDlet				midlet;
	/**
	 * Record name for saved flags and scores, built in start2 from the game name and the height
	 * passed in, before the bar is taken off.
	 */
	static String				storeName;
	static Image				barImage;
	public static boolean		barVisible		= true;
	public static int			barHeight;

	/**
	 * Persisted flag word: bits 0 to 3 hold the FLAG_ values below and bits 8 to 15 hold a
	 * language number.
	 */
	static int					saveFlags;
	public static BitmapFont	smallFont;
	public static BitmapFont	menuFont;
	public static BitmapFont	labelFont;
	public static int			fontSize		= 9;
	public static int			cellWidth		= 13;
	private final static int	FLAG_SOUND				= 0x01;
	private final static int	FLAG_MUSIC				= 0x02;
	static final int			LANGUAGE_SHIFT		= 8;
	private final static int	FLAG_FIRST_RUN			= 0x04;
	private final static int	FLAG_BOOTED_COMPLETE	= 0x08;
	/**
	 * Used as saveFlags when no record can be loaded; start2 adds FLAG_FIRST_RUN when the game
	 * reports a base path.
	 */
	public static int			flags						= FLAG_MUSIC
																	| FLAG_SOUND;

	// bits stored in keyState
	private final static int	KEY_LEFT		= 1;
	private final static int	KEY_RIGHT		= 2;
	private final static int	KEY_UP			= 4;
	private final static int	KEY_DOWN		= 8;
	private final static int	KEY_SOFT_RIGHT	= 16;
	private final static int	KEY_CENTER		= 32;
	/**
	 * Digit keys take ten consecutive bits, from KEY_0 (64) up to KEY_9 (64 << 9 = 32768).
	 */
	private final static int	KEY_0			= 64;
	private final static int	KEY_9			= 32768;
	private final static int	KEY_ASTERISK	= 65536;
	private final static int	KEY_HASH		= 131072;
	private final static int	KEY_CLEAR		= 262144;

	static final int			TIMER_DEFAULT	= 3;
	/**
	 * Loading state at which updateState stops and the frame loop begins; paint also uses it to
	 * choose panel drawing over drawLoading.
	 */
	private final static int	READY			= 8;

	/**
	 * Starts true, so nothing updates or paints until showNotify calls resumeGame.
	 */
	static boolean				hidden		= true;
	public static  RegistrationForm	listener       = null;
	public static boolean		initStore		= false;
	/**
	 * Set by pauseGame; paint turns it into hidden after drawing, so one more frame is drawn
	 * before the loop goes idle.
	 */
	static boolean				pauseRequested	= false;
	/**
	 * Loading state 0 to 7, stepped by updateState and drawn by drawLoading; READY follows.
	 */
	static int					state;

	public static int			smallFontColor = 0;
	public static int			headerColor =		0xFFFB97;
	public static int			labelFontColor = 0x0;
	static int					progress;
	static int					loadIndex;
	public static int			keyState;
	static boolean				exitRequested;

	public static int			screenWidth;
	public static int			screenHeight;
	/**
	 * True while SceneManager.update runs, so paint returns without drawing; inOverlay is true
	 * during a panel paint, so the frame loop skips its update.
	 */
	static boolean				inUpdate;
	static boolean				inOverlay;


	static Image				loadingImage;
	public static int			soundVolume			= -1;	// -1 leaves the player's volume unchanged
	public static String		gameName;
	public static String		gameTitle;
	public static String		deviceModel;
	public static String		carrier;
	public static String		affiliate;
	public static String		appVersion		= "1.0.0";
	public static boolean		useImei			= false;
	public static boolean		hideStatusDetail;
	public static boolean		headerEnabled;
	public static int			tickRate		= 80;

	static boolean				showBar			= true;
	static String				leftLabel		= "";
	static String				rightLabel		= "";

	static boolean menuOpen = false;
	public static int messageState = 0xFFFFFFFF;

	/**
	 * One colour per pixel column of the bar, so when set it needs at least screenWidth entries.
	 */
	private static int[]		gradientColors;
	public static int			barColor		= 0xFFFFFF;

	static GameScreen instance;
	static ScrollPanel			currentPanel;

	/**
	 * A width or height of -1 defers to the canvas size, measured in run once full-screen mode is
	 * on; any other height has the bar height taken off.
	 */
	public static void start2( MIDlet midlet, Game gs, RegistrationForm listener,
			String name, String title, int width, int height, int barPixels) {
		
		if (gs.getBasePath() != null)
			flags |= FLAG_FIRST_RUN;
		GameScreen.midlet = midlet;
		game = gs;
		GameScreen.listener = listener;
		gameName = name;
		gameTitle = title;
		storeName = "data" + name + height;
		GameScreen. barHeight = barPixels;
		screenWidth = width;
		screenHeight = height;
		if (screenHeight != -1)
			screenHeight -= barHeight;
		readAppProperties();
		if (screenWidth > 128)
			PrizeClient.iconSize = 64;
		// instance must be assigned here before pauseGame can repaint through it.
		Thread t = new Thread(instance = new GameScreen());
		t.start();
		return;
	}

	/**
	 * Reads the layout saveScores writes: the flag word, then ten entries of score, detail and UTF
	 * name. A missing record or any read error returns false, and entries read before the error
	 * stay overwritten.
	 */
	private final static boolean loadScores() {
		byte[] data = FileStorage.load(storeName);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(data));
			saveFlags = dis.readInt();
			for (int i = 0; i < 10; i++) {
				scoreValues[i] = dis.readInt();
				scoreDetails[i] = dis.readInt();
				scoreNames[i] = dis.readUTF();
			}
			dis.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * Null names are stored as empty strings so writeUTF never gets null; returns false if
	 * encoding or FileStorage.save fails.
	 */
	static boolean saveScores() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] data = null;
		try {
			dos.writeInt(saveFlags);
			for (int i = 0; i < 10; i++) {
				dos.writeInt(scoreValues[i]);
				dos.writeInt(scoreDetails[i]);
				dos.writeUTF(scoreNames[i] == null ? "" : scoreNames[i]);
			}
			dos.flush();
			baos.flush();
			data = baos.toByteArray();
			dos.close();
		} catch (Exception e) {
			return false;
		}

		return FileStorage.save(storeName, data);
	}


	/**
	 * A device.model containing "emulator" is dropped and any other is prefixed with "MO". Failing
	 * that the HSMODEL attribute is used, and failing both a fixed model is picked by screen
	 * height (a height of 200 gives MOV980). Boolean attributes count as true when they start with
	 * t in any case.
	 */
	private final static void readAppProperties() {

		String model = System.getProperty("device.model");
		if (model != null && model.indexOf("emulator") != -1) {
			model = null;
		}
		model = (model != null) ? "MO" + model : midlet.getAppProperty("HSMODEL");
		if (model != null) {
			deviceModel = model;
		}
		if (deviceModel == null) {
			if (screenHeight <= 160) {
				deviceModel = "MOL6";
			} else if (screenHeight <= 220) {
				deviceModel = "MOV980";
			} else {
				deviceModel = "MOV3X";
			}
		}

		String tmp = midlet.getAppProperty("CARRIER");
		if (tmp != null)
			carrier = tmp;
		tmp = midlet.getAppProperty("AFFILIATE");
		if (tmp != null)
			affiliate = tmp;
		tmp = midlet.getAppProperty("MIDlet-Version");
		if (tmp != null)
			appVersion = tmp;
		tmp = midlet.getAppProperty("USE_IMEI");
		if (tmp != null && tmp.toLowerCase().startsWith("t"))
			useImei = true;
		tmp = midlet.getAppProperty("DELAY_SOUND");
		if (tmp != null)
			SoundPlayer.delaySound = tmp.toLowerCase().startsWith("t");
		tmp = midlet.getAppProperty("SERVER_HOST");
		if (tmp != null)
			PrizeClient.serverIp = tmp;
		tmp = midlet.getAppProperty("SERVER_PORT");
		if (tmp != null)
			PrizeClient.serverPort = Integer.parseInt(tmp);
	}

	/**
	 * Builds the three fonts from their colour fields, so those must be set before state 7 runs.
	 * Then loads the bar and panel images and the game's resources, and notifies the listener; as
	 * written it only returns true.
	 */
	private final static boolean initResources() {
		smallFont = new BitmapFont(smallFontColor);
		menuFont = new BitmapFont(headerColor);
		labelFont = new BitmapFont(labelFontColor);
		barImage = Resources.loadImage(Resources.BUTTONS);
		ScrollPanel.configure(screenWidth, Resources.loadImage(Resources.SCROLL_ARROWS),
				Resources.loadImage(Resources.MI_BACKGROUND), menuFont, smallFont);
		game.loadResources();

		if (listener != null) {
			listener.enter();
		}
		return true;
	}

	protected final void hideNotify() {
		pauseGame();
	}

	protected final void showNotify() {
		resumeGame();
	}

	/**
	 * Maps an icon code to a column of the barImage strip, each column cellWidth wide.
	 * KEY_ASTERISK picks column 1, source x 13 at the default width. 128, 256, 512 and 1024 are
	 * the bits of digit keys 1 to 4, and an unlisted code draws nothing.
	 */
	public static void drawSoftKeyIcon(Graphics g, int x, int y, int icon) {
		int dx = 0;
		if (icon == KEY_HASH) {
			dx = 0;
		} else if (icon == KEY_ASTERISK) {
			dx = 1;
		} else if (icon == 128) {
			dx = 2;
		} else if (icon == 256) {
			dx = 3;
		} else if (icon == 512) {
			dx = 4;
		} else if (icon == -1) {
			dx = 5;
		} else if (icon == -2) {
			dx = 6;
		} else if (icon == 1024) {
			dx = 7;
		} else
			return;
		GameUtil.drawClipped(g, barImage, x,y, dx * cellWidth, 0, cellWidth, 
				barImage.getHeight());
	}

	/**
	 * Makes the next READY paint skip the panel once; paint clears the flag itself.
	 */
	static void suppressPaint() {
		skipPaint = true;
	}

	public static void resumePaint() {
		skipPaint = false;
	}

	public static void setShowBar(boolean show) {
		showBar = show;
	}

	/**
	 * Takes the right label first, then the left.
	 */
	public static void setSoftLabels(String right, String left) {
		leftLabel = left;
		rightLabel = right;
	}

	public static void setGradient(int[] values) {
		gradientColors = values;
	}

	/**
	 * A value of -1 marks an empty slot, so this counts the non-negative scores.
	 */
	public static int countScores() {
		int count = 0;
		for (int i = 0; i < scoreValues.length; i++) {
			if (scoreValues[i] >= 0) {
				count++;
			}
		}
		return count;
	}

	public static void clearScores() {
		for (int i = 0; i < scoreValues.length; i++)
			scoreValues[i] = -1;
	}

	/**
	 * Keeps the table sorted best first. The scan runs up from slot 9, passing empty slots and
	 * entries the new one beats (a lower score, or an equal score with lower details), and stops
	 * at the first entry that ranks at least as high. The new entry goes in the slot after it and
	 * later entries shift down, dropping slot 9. With 500, 300 and then empty slots, adding 400
	 * stops at slot 0 and inserts at 1. A full tie goes after the existing entry.
	 */
	public static boolean addScore(int score, int details, String name) {
		int i;
		for (i = 9; i >= 0; i--) {
			if (scoreValues[i] == -1 || scoreValues[i] <= score
					&& (scoreValues[i] != score || scoreDetails[i] < details)) {
				continue;
			}
			break;
		}
		i++;
		if (i >= scoreValues.length) // too low for scoreboard
			return false;
		for (int j = scoreValues.length - 1; j > i; j--) {
			scoreValues[j] = scoreValues[j - 1];
			scoreDetails[j] = scoreDetails[j - 1];
			scoreNames[j] = scoreNames[j - 1];
		}
		scoreValues[i] = score;
		scoreDetails[i] = details;
		scoreNames[i] = name;
		return true;
	}

	/**
	 * Parallel arrays indexed by rank; ten entries to match the saved layout.
	 */
	static int[] scoreValues = new int[10];
	static int[] scoreDetails = new int[10];
	static String[] scoreNames = new String[10];

	static boolean	soundHeld				= false;
	private static SoundPlayer	currentSound;

	/**
	 * Fills the strip below the play area, column by column from gradientColors or all in
	 * barColor, then draws the soft-key labels at its bottom. The clip is first widened to the
	 * whole screen because the bar lies outside the play area. Without a bitmap font it falls back
	 * to the system font with anchors TOP|LEFT (20) and TOP|RIGHT (24).
	 */
	private static void drawBar(Graphics g) {
		if (!barVisible) {
			return;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(0, 0, screenWidth, screenHeight+ barHeight);
		if (gradientColors != null && smallFont != null) {
			int y = screenHeight + barHeight - 1;
			for (int x = 0; x < screenWidth; x++) {
				g.setColor(gradientColors[x]);
				g.drawLine(x, screenHeight, x, y);
			}
		} else {
			g.setColor(barColor);
			g.fillRect(0, screenHeight, screenWidth, barHeight);
		}

		int y = screenHeight+ barHeight;
		if (smallFont != null) {
			int font = smallFont.getLineHeight();
			labelFont.drawString(g, 1, y-font-1, leftLabel, 0);
			labelFont.drawString(g, screenWidth, y-font-1, rightLabel, 2);
		} else {
			g.setColor(0);
			g.drawString(leftLabel, 1, y-12, 20);
			g.drawString(rightLabel, screenWidth, y-12, 24);
		}
	}

	/**
	 * A non-positive time yields instead of sleeping, so an overrunning frame still lets other
	 * threads run; an interrupted sleep returns early.
	 */
	private final static void sleepFor(long t) {
		if (t > 0) {
			try {
				Thread.sleep(t);
				return;
			} catch (Exception e) {
			}
		} else {
			Thread.yield();
		}
	}


	/**
	 * serviceRepaints blocks until paint has run, so the frame is on screen before the caller goes
	 * on.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}


	/**
	 * Advances loading one step per call and returns true until READY, so run keeps calling it. 3
	 * and 5 wait for the centre key, 4 copies resources and 7 loads them. State 6 has no step
	 * here, so that screen stays until the right soft key exits.
	 */
	private boolean updateState() {
		switch (state) {
		case 0:
			// With the first-run flag, the registration page is shown first; state 1 stays while
			// PrizeScreen.handleKeys returns true.
			if(GameUtil.hasFlag(saveFlags, FLAG_FIRST_RUN)){
				RegistrationScreen.setPage(100);
				state = 1;
				break;
			}
			state = 2;
			break;
		case 1:
			if(!PrizeScreen.handleKeys()){
				state = 2;
			}
			break;

		case 2:
			if(GameUtil.hasFlag(saveFlags, FLAG_FIRST_RUN)){
				state = 3;
			} else {
				state = 7;
			}
			repaintNow();
			clearKeys();
			break;

		case 3: // wait for confirmation before copying resources
			if (!isKeyPressed(KEY_CENTER)) {
				return true;
			}
			state = 4;
			loadIndex = Resources.FIRST_FILE_RESOURCE;
			progress = 0;
			repaintNow();
			clearKeys();
			break;

		case 4: // copy one resource per call
			if (loadIndex < Resources.resourceCount) {
				// 1 means one resource was copied; 0 leads to the retry screen (state 5), and any
				// other value to state 6.
				int res = Resources.saveResource(loadIndex);
				if (res == 1) {
					loadIndex++;
					// With FIRST_FILE_RESOURCE 2 and resourceCount 12, reaching loadIndex 7 gives
					// 5 * 100 / 10 = 50 percent.
					progress = ((loadIndex - Resources.FIRST_FILE_RESOURCE) * 100)
							/ (Resources.resourceCount - Resources.FIRST_FILE_RESOURCE);
				} else {
					state = (res == 0) ? 5 : 6;
				}
			} else {
				// The first-run flag is cleared only once every file is copied, and the new flags
				// are saved straight away.
				saveFlags = GameUtil.clearFlag(saveFlags, FLAG_FIRST_RUN);
				saveFlags = GameUtil.addFlag(saveFlags, FLAG_BOOTED_COMPLETE);
				if (!saveScores()) {
					state = 6;
				} else {
					state = 7;
				}
			}
			repaintNow();
			clearKeys();
			break;

		case 5: // retry after a failed copy
			if (!isKeyPressed(KEY_CENTER)) {
				return true;
			}
			state = 4;
			repaintNow();
			clearKeys();
			break;

		case 7:
			if (!GameScreen.initResources()) {
				GameScreen.requestExit();
				return false;
			}
			state = READY;
			loadingImage = null;
			break;
		}

		if (state != READY){
			return true;
		}
		return false;
	}

	/**
	 * Full-screen mode must be on before getWidth and getHeight so a deferred size covers the
	 * whole display. Flags must be loaded before the language text opens and before updateState
	 * reads them.
	 */
	public final void run() {
		setFullScreenMode(true);
		if (screenWidth == -1)
			screenWidth = getWidth();
		if (screenHeight == -1)
			screenHeight = getHeight() - barHeight;
		Display.getDisplay(midlet).setCurrent(this);
		GameUtil.seedRandom();
		exitRequested = false;
		frameCount = 0;
		game.initGame();

		if (!loadScores()) {
			saveFlags = GameScreen.flags;
			clearScores();
		}

		// Bits 8 to 15 of saveFlags hold the language number, passed on minus 1, so 0 there gives
		// -1.
		ConfigReader.openBuffer(Resources.TEXT,
				((saveFlags >> LANGUAGE_SHIFT) & 0xFF) - 1);

		game.drawBigLogo(screenWidth,
				screenHeight + barHeight);

		GameUtil.startTimer(TIMER_DEFAULT, System.currentTimeMillis());
		PrizeClient.init(25, gameName, gameTitle + "-" + deviceModel,
				GameScreen.carrier, GameScreen.affiliate);
		// The right soft key can quit at any loading step, including state 6.
		while (updateState()) {
			if (isKeyPressed(KEY_SOFT_RIGHT)) {
				requestExit();
				break;
			}
			sleepFor(0);
		}

		clearKeys();
		long lastFrame = System.currentTimeMillis();
		while (!exitRequested) {
			long frameStart = System.currentTimeMillis();
			// While hidden, neither the timer nor the scene advances and nothing is repainted; the
			// loop only sleeps.
			if (!hidden) {
				GameUtil.tickTimer(TIMER_DEFAULT, lastFrame);
				GameUtil.resetTimers();
				// While PrizeClient.blocked, paint shows only the help text and the centre key
				// exits.
				if (PrizeClient.blocked) {
					if (isKeyPressed(KEY_CENTER))
						requestExit();
				} else if (!inOverlay) {
					inUpdate = true;
					SceneManager.update();
					inUpdate = false;
				}
				frameCount++;
				repaintNow();
			}
			// keep roughly tickRate ms per frame
			lastFrame = frameStart;
			// With tickRate 80, a 30 ms frame sleeps 50 ms; a frame over 80 ms only yields.
			sleepFor(tickRate - (System.currentTimeMillis() - frameStart));
		}
		SoundPlayer.stopCurrent();
		midlet.notifyDestroyed();
	}


	/**
	 * Marks the new panel dirty so it is redrawn in full.
	 */
	public static void setCurrentPanel(ScrollPanel drawList) {
		currentPanel = drawList;
		currentPanel.dirty = true;
	}

	/**
	 * Acts only when hidden or a pause is pending, so a repeated call changes nothing but
	 * Config.markDirty.
	 */
	public static void resumeGame() {
		if (hidden || pauseRequested) {
			PromoManager.resumeQueue();
			pauseRequested = false;
			hidden = false;
			if (listener != null)
				listener.setPaused(false);
			if (currentPanel != null)
				currentPanel.dirty = true;
		}
		Config.markDirty();
	}

	/**
	 * Repaints once before setting pauseRequested, and paint then sets hidden after the next frame
	 * it draws; the current sound stops on every call.
	 */
	public static void pauseGame() {
		if (!hidden && !pauseRequested) {
			if (listener != null)
				listener.setPaused(true);
			PromoManager.flushQueue();
			instance.repaintNow();

			pauseRequested = true;
		}
		SoundPlayer.stopCurrent();
	}

	/**
	 * Clears the play area to white and centres the current state's lines in the system font,
	 * starting half the leftover height down. Four 15-pixel lines on a 160-pixel area start at y
	 * 50. Each state also sets its soft-key labels; state 1 hands over to the game's overlay, and
	 * states 0 and 2 draw no text.
	 */
	private final static void drawLoading(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String[] data = null;
		switch (state) {
		case 1:
			game.paintOverlay(g);
			return;
		case 3:
			data = new String[] { Strings.loadingItem1, Strings.loadingItem2,
					Strings.loadingItem3, Strings.loadingItem4,
					Strings.loadingItem5, Strings.loadingItem6,
					Strings.loadingItem7
			};
			setSoftLabels(Strings.softKeyOk, Strings.softKeyNext);
			break;
		case 4:
			data = new String[] { Strings.exitItem1, Strings.exitItem2,
					progress + "%" };
			setSoftLabels("Exit", "");
			break;
		case 5:
			data = new String[] { Strings.bootItem1, Strings.bootItem2,
					Strings.bootItem3, Strings.bootItem4, };
			setSoftLabels(Strings.softKeyOk, Strings.softKeyBack);
			break;
		case 6:
			data = new String[] { Strings.menuItem1, Strings.menuItem2,
					Strings.menuItem3, Strings.menuItem4, Strings.menuItem5,
					Strings.menuItem6, Strings.menuItem7
			};
			setSoftLabels(Strings.softKeyOk, "");
			break;
		case 7:
			data = new String[] { Strings.softKeyClose };
			setSoftLabels("", "");
			break;
		}
		if (data == null)
			return;
		int lh = g.getFont().getHeight();
		int yLoc = (screenHeight - data.length * lh) >> 1;
		int xLoc = (screenWidth) >> 1;
		g.setColor(0);
		for (int i = 0; i < data.length; i++, yLoc += lh) {
			g.drawString(data[i], xLoc, yLoc, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static boolean	skipPaint			= false;

	/**
	 * Returns at once while hidden or mid-update; drawing exceptions are swallowed so the pause
	 * step at the end still runs.
	 */
	public final void paint(Graphics g) {
		try {
			if (hidden || inUpdate) {
				return;
			}
			if (g == null) {
				return;
			}
			if (PrizeClient.blocked) {
				BitmapFont f = menuFont;
				// A screenWidth of 128 with 6-pixel characters gives 19 characters per line.
				int w = (screenWidth - 10) / f.getCharWidth();
				String[] lines = Config.wrapText(Strings.helpText, w);
				int lh = f.getLineHeight() + 1;
				int rh = lines.length * lh;
				int y = (screenHeight - rh) >> 1;
				int x = screenWidth >> 1;
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				for (int i = 0; i < lines.length; i++, y += lh) {
					f.drawString(g, x, y, lines[i], 1);
				}
				setSoftLabels("", Strings.softKeyOk);
				drawBar(g);
				return;
			}
			if (state == READY) {
				if (currentPanel != null && currentPanel.items.size() > 0) {
					// A pending suppressPaint costs exactly one panel paint.
					if (skipPaint)
						skipPaint = false;
					else if (!inUpdate) {
						inOverlay = true;
						currentPanel.paint(g, 0);
						inOverlay = false;
					}
				}
			} else
				drawLoading(g);
			if (showBar)
				drawBar(g);
		} catch (Exception e) {
		}
		// Turning a pending pause into hidden here lets the paint above finish first.
		if (pauseRequested) {
			hidden = true;
			pauseRequested = false;
		}
	}

	public static void requestExit() {
		exitRequested = true;
	}

	/**
	 * Works because keyState holds a single bit: KEY_NUM3 is stored as KEY_0 << 3 = 512 and gives
	 * 3, and any other key or no key gives -1.
	 */
	public static int keyBitIndex() {
		if (keyState < KEY_0 || keyState > KEY_9) {
			return -1;
		}
		int f = KEY_0;
		for (int i = 0; i <= 9; i++, f <<= 1) {
			if (keyState == f) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isKeyPressed(int k) {
		if ((keyState & k) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The centre key wins over the right soft key; a non-zero result also clears keyState, so one
	 * press acts once.
	 */
	public static int consumeKey() {
		int result = 0;
		if (isKeyPressed(KEY_CENTER)) {
			result = 1;
		} else if (isKeyPressed(KEY_SOFT_RIGHT)) {
			result = -1;
		}
		if (result != 0) {
			clearKeys();
		}
		return result;
	}

	public static void clearKeys() {
		keyState = 0;
	}

	/**
	 * A press replaces keyState with this one bit, so only the latest key is held; a release
	 * changes nothing, and only clearKeys resets it.
	 */
	private final static void setKeyState(int k, boolean pressed) {
		if (pressed)
			keyState = k;
	}

	/**
	 * Game actions are mapped first, then raw codes; each match replaces keyState, so a raw-code
	 * match overrides the game-action result.
	 */
	private void mapKey(int keyCode, boolean pressed) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			setKeyState(KEY_LEFT, pressed);
			break;
		case RIGHT:
			setKeyState(KEY_RIGHT, pressed);
			break;
		case FIRE:
			setKeyState(KEY_CENTER, pressed);
			break;
		case UP:
			setKeyState(KEY_UP, pressed);
			break;
		case DOWN:
			setKeyState(KEY_DOWN, pressed);
			break;
		}
		if (keyCode == -6) {
			setKeyState(KEY_DOWN, pressed);
		}
		switch (keyCode) {
		case -22:
		case 8:
			setKeyState(KEY_SOFT_RIGHT, pressed);
			return;
		case -21:
		case 255:
			setKeyState(KEY_CENTER, pressed);
			return;
		case -8:
			setKeyState(KEY_CLEAR, pressed);
			break;
		case KEY_POUND:
			setKeyState(KEY_HASH, pressed);
			return;
		case KEY_STAR:
			setKeyState(KEY_ASTERISK, pressed);
			return;
		default:
			// digit keys map to consecutive bits starting at KEY_0
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				setKeyState(KEY_0 << (keyCode - KEY_NUM0), pressed);
			}
			break;
		}
	}

	protected final void keyPressed(int keyCode) {
		mapKey(keyCode, true);
	}

	protected final void keyReleased(int keyCode) {
		mapKey(keyCode, false);
	}

	/**
	 * When the music flag is on, a press starts the MENU_MIDI player, created once and reused.
	 * soundHeld ignores repeated presses until a release stops it.
	 */
	static void handleSoundKey(boolean p) {
		if (p) {
			if (!GameUtil.hasFlag(saveFlags, FLAG_MUSIC)) {
				return;
			}
			if (soundHeld)
				return;
			soundHeld = true;
			SoundPlayer.stopAll();
			if (currentSound == null) {
				currentSound = Resources.createPlayer(Resources.MENU_MIDI, 1);
				if (soundVolume != -1) {
					currentSound.setVolume(soundVolume);
				}
			}
			currentSound.play();
		} else {
			if (currentSound == null) {
				return;
			}
			currentSound.stop();
			soundHeld = false;
		}
	}

	/**
	 * Nothing plays while hidden or while the sound flag is off in saveFlags.
	 */
	public static void playSound(SoundPlayer p) {
		if (p == null || hidden || !GameUtil.hasFlag(saveFlags, FLAG_SOUND)) {
			return;
		}
		p.play();
	}

	public static void showMessage(String text) {
		game.notifyDialog(true, text, false);
	}

	/**
	 * Resets messageState to 0, shows the notify text and passes the page and text to PrizeClient.
	 */
	public static void showError(int page, String text) {
		GameScreen.messageState = 0;
		showMessage(Strings.notifyText);
		PrizeClient.requestSubmit(page, text);
	}

	/**
	 * Saves the state of the top scene on SceneManager's stack before handing out its panel;
	 * closeMenu restores it, so the two calls must pair.
	 */
	public static ScrollPanel getMenuPanel() {
		SceneManager item = SceneManager.stack[SceneManager.stackDepth];
		item.saveState();
		menuOpen = true;
		return item.drawList;
	}

	public static void closeMenu() {
		SceneManager item = SceneManager.stack[SceneManager.stackDepth];
		item.restoreState();
		menuOpen = false;
	}

	public static void resetGame() {
		game.updateScreen();
	}

	/**
	 * Restores the top scene's saved state like closeMenu, but leaves menuOpen as it is.
	 */
	public static void endFrame() {
		SceneManager item = SceneManager.stack[SceneManager.stackDepth];
		item.restoreState();
	}
}
