import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import garletix.PromoManager;

public final class GameCanvas extends Canvas implements Runnable {

	/** The game was paused. */
	static boolean paused = false;

	/** Sound on/off state. */
	static boolean soundOn = true;

	/** Music on/off state. */
	static boolean musicOn = true;

	/** The chosen language. */
	static int language = -1;

	/** The time for last action. */
	long lastActionTime;

	/** Request for redrawing the footer texts. */
	static boolean redrawText = true;

	/** Request for redrawing the scene on the next repaint(). */
	static boolean needsRepaint = false;

	/** Request for drawing the dialog on the next repaint(). */
	static boolean dialogReady = false;

	/** Left footer text. */
	static String strMainSubs;

	/** Saved left footer text. */
	static String strSubsTmp;

	/** Right footer text. */
	static String strFilterSubs;

	/** Saved right footer text. */
	static String curSubs;

	/** The game state. */
	static int state = 0;

	/** Whether the terms of use were already displayed. */
	static boolean agreed = false;

	/** The main loop yields instead of sleeping. */
	static boolean cardActive = false;

	/** The time still to skip before the next frame. */
	long skipFrames = 0L;

	/** Reference to the midlet. */
	Main midlet;

	/** The pinball game. */
	static PinballGame panelHelp;

	/** The menu screen. */
	static GameMenu menuScreen;

	/** Is the dialog on the screen. */
	static boolean dialogShown;

	/** The color outside and inside a dialog frame. */
	static int dlgColor1;
	static int dlgColor2;

	/** The flag display progress bar in the dialog. */
	static boolean withProgress;

	/** Dialog message lines. */
	static String[] curName;

	/** Dialog lines below the progress bar. */
	static String[] strTextSubs;

	/** The progress bar of the dialog. */
	static Widget footerBar = Widget.createBox(122, 6, 0xAAAAFF, 0xFF, 1);

	/** The container for the phone number. */
	static Widget containerNumber;

	/** The label asks for the mobile number. */
	static Widget wndNumberAlert;

	/** The label displays instructions for number input. */
	static Widget inp_Label;

	/** Field for entering a number. */
	static Widget wndNumberLabl;

	/** The loading screen. */
	static Widget splashScreen;

	/** The loading label. */
	static Widget loadingLabel;

	/** The terms of use screen. */
	static Widget introScreen;

	/** The scrolling list of the terms of use. */
	static Widget introList;

	/** Games Container. */
	static Widget gameList;

	/** Progress bar of the loading and waiting screens. */
	static Widget progressBar;

	/** Status labels of the waiting screen. */
	static Widget[] listItemGame;

	/** Player lines of the waiting screen. */
	static Widget[] listPlayers;

	/** Ready. */
	static boolean flReadyTeam = false;

	/** The animation index. */
	static int animationIndex = 0;

	/** Animation frames. */
	static final int[] animationFrames = new int[] {
			11, 18, 17
	};

	/** The animation delay timer. */
	static long animationDelay;

	/** The container for the language selection. */
	static Widget languageScreen;

	/** The prompt in the selected language. */
	static Widget languagePrompt;

	/** The language labels. */
	static Widget[] languageLabels;

	/** Used to capture keyboard state. */
	static int keyMask = 0;

	/**
	 * Instantiates a new game canvas.
	 *
	 *@param owner the midlet
	 */
	GameCanvas(Main owner) {
		setFullScreenMode(true);
		midlet = owner;

		initScreen(240, 300);
	} // GameCanvas()

	// **** METHODS***************************************************************
	private static void initScreen(int width, int height) {
		// Set up the card engine with its image and palette data.
		Engine.setupLayout(2, width, height,
				new int[]{-2119143424, 117457282, 1209557004, 2, 1879072768, -1478409808, 806096264, 12802096,
				1879048192, -258969600, 227320247, -261081084, 193, 1879062528, 1102135440, 939788038, 12640368,
				469762048, 536899584, 126027745, -529516544, 132122616, 3072, -1920950272, 939527625, 133820528,
				234883040, -134217728, 164941187, 1483749376, 49347, 1879049984, 1205903360, 805312980, -1061009360,
				58769408, 1342205952, 931660160, 1075339264, -1073717056, 384, 0, 0, 0, 0, 0, 0, 0, 0, 1883111424,
				-419303176, 1048547215, 124, 1057161222, -1714653057, -1715411069, 820934456, 264437760, 2087153798,
				-406617664, 2000421312, -2134888210, 1879838657, -2115997593, 264759139, 820919836, 49344, 1885829144,
				120709360, 1041112526, 1623195886, 1009778688, -2139590553, 500043763, 16545550, 264290304, 1885805592,
				117669948, 1996955086, -2147471136, 790465, -1726189441, 500066051, 820412167, 196800, -63042554,
				-956173827, 1040650119, 12595324, 201523206, 0, 0, 0, 96, 0, 0, 0, 0, 0, -251905986, 533718001,
				-50436321, -803179719, 2086870833, -411879012, 1731428800, 1933107256, 1068619872, 966585949,
				-2118064528, -533174525, -589270600, -833277005, -428852836, 1728283072, 1895358520, 867688416,
				956091997, -1882724752, -533168325, -538938888, -30067777, -428852836, 1731428800, 1941495864,
				868080480, 966577665, -2118064528, -533174477, -614436040, -834456647, -411879012, 1731953088,
				1933108280, 1068619872, -251867586, 30401521, 2029938495, -664276168, 7985, 0, 0, 0, 0, 0, 0, 0, 0,
				2084503552, -403574532, 1734455756, 837942670, 397184, 970784359, -1311972925, -1047632031, 234909809,
				-832110577, -507496036, 2137895372, -529407602, 2067968, 2044513895, -1311972928, -237093267,
				-1912487824, -834732007, -507383556, 478130636, -2140114692, 3585, -1057165817, -1144200765, 2021146239,
				235110512, -301531136, -507280932, 2138283916, 7355504, 3591, -1717764601, -1894784573, 477131617,
				235798640, 2080833536, -1044254308, 1933608455, 32636016, 3980, 49152, 0, 0, 0, 65408, 0, 0, 0, 0,
				1835032, 234882816, 1792, 229432, 1572864, 117440540, 117447424, -2093481984, 3, 1866760, 58722048,
				-1066400000, 230201, -435683328, -941494020, 1061094279, -2093481984, 521129955, 966582272, -2016614605,
				-1066375367, -614235655, -67095655, -416269924, 1731822479, -2114338704, 865721187, 966583808,
				-2088704208, -1066375367, -614235335, -436194407, -416073316, 1731822476, -2093367184, 865721187,
				-251855872, 59230177, -1059035329, -614005959, 7961, 0, 3670016, 120832, 0, 0, 0, -268435425, 0, 0,
				8388608, 0, 25165824, 769, 0, 192, 0, 125895616, 0, 14680064, 0, 12582912, 1537, -251855809,
				-1714526223, -52009107, 100729025, -429457408, 1625438620, 1735236046, 12706022, 460289, -132323737,
				-1714528031, -253345939, -1912536864, -429457362, 1625550876, 2121109390, 12613862, 1836545,
				-2011371929, -1886492957, 1021735789, 100729024, -62980096, -1010700260, 1933510415, 12713212, 1537,
				57351, 0, 14680064, 125895616, -536412160, 0, 0, 25165948, 769, 124, 0, 0, 1040384, 917504, 0, 0,
				805306368, 3, 14, 0, 0, 209152, 4128768, 0, 0, 830472192, 3, 14, 0, 0, 995520, 4128768, 0, 0, 819986432,
				3, 3145742, 0, 0, 209088, 917504, 1610612784, 27, 830472192, 3, 1572988, 1794048, 0, 1040640, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 1610612736, 113467488, 0, 0, 0, 1616928768, 1731, 0, 0, 1073741824, 37896224, 0,
				2097152, 0, 1075855360, 578, 20840448, 254048, 0, 0, 3, -1329593884, 5, 0, -1912111104, 19136575,
				373184, 0, Integer.MIN_VALUE, 7, -1329594076, 7, 0, 196608, 19136512, 110688, 0, 0, 0, 1612709888, 7, 0,
				0, 0, 0, 0, 0, 0, 0, 0, -532647936, 102293504, 3685376, 0, 1879048207, -536776640, 2113930776, 32,
				2064384, 1893728256, 102621184, 3983104, -1073740736, 1879048248, -1073712848, -218102257, 106954788,
				3588096, -131043328, 491520, 8188672, -1073741008, 1879048248, -1073713104, -218103777, 62390272,
				3850240, 2033217536, 101122050, 50944, -1073741008, 1879048246, -1073481504, 2113930783, 106954752,
				2064384, -1740607488, 101122049, 15360, 1088, 15, 64, 1536, 0, 0, 0, 0, 0, 0, 786432, 0, 0, 0,
				201326592, 18, 0, 0, 0, 1182720, 0, 0, 8912896, 0, 12, 0, 0, 408, 3584, 0, 0, 53477376, 251658240, 0, 0,
				0, 1904, 1920, 0, 0, 53477376, 58720256, 0, 0, 0, 408, 17280, 0, 0, 8912896, 1056964608, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 7354396, 1056966192, 1617959967, 235111192, 473457420, 103809160, 942902656, 51941432,
				1662125831, 7340032, -1933573696, 3, 0, 941359104, 65011960, 2130939072, -1007026946, 1042222983,
				31226942, -1077934224, 470681347, 117669944, -294183922, 108003740, 520326336, -2131198914, 470681347,
				33345127, -1933572112, 470681395, 117669944, -25224178, 108003740, 119475392, -2143806450, 470681347,
				27053671, 1019217520, -50430196, 260555769, 15903, 0, 1638400, 0, 0, 0, 0, 14, 0, 469762048, 25280624,
				1610619072, 817946680, 503316486, -522143232, 415236672, 1886404096, 405792, 1879061248, 0, 2130706432,
				0, 855638016, -252129792, 260047841, -1664191711, 422713, -570410240, 108214684, 1796348352, 1933155534,
				1929379846, 966589952, 432014963, -1664194804, 422713, -33529088, 108214684, 2131499456, 1933155534,
				1795162118, 966585856, 432014963, -1664205294, 422713, -838829312, 65138936, 52498304, -504301444,
				855638019, 0, 0, 0, 0, 384, 0, 0, 0, 0, 6320142, 198240, 1617956352, 117556016, 941372940, -2040528656,
				469762052, -2093944776, 907936643, 9437184, 196608, -1879048192, 0, 2084438034, -1008729864, 1042222535,
				32569468, 0, 29417584, -1760688384, -1664194765, 117556025, -58844146, -941620744, 2130941839,
				-1007026946, 470681345, 30205555, -1630640336, 470681395, 117555256, -428663794, 1731199436, 1730086606,
				-1019634482, 470681345, 33094782, 495962080, -126075380, 235110896, 14364, 0, 1638400, 0, 0, 0, 0, 14,
				0, 469762048, 25280568, 6528, 1616961564, 6, -529483264, 427819968, 1882718208, 418032, 1879048192,
				37748736, -1072955392, 9437184, 0, -252182528, 260047841, -857310196, 471961, 2113929216, 108214684,
				-301983296, 865717478, 7, 966577664, 432014963, -857278913, 471961, -838860800, 108214684, -704636480,
				865717478, 7, 966577664, 432014963, -857285108, 471961, -838860800, 65138936, 2081165184, -470681348, 7,
				0, 0, 1536, 0, 0, 0, 0, 0, 0}, 9, 11, 144, 154,
				new int[]{1515193680, -1102729392, -1536181990, 96096702, 89130405, 0, 0},
				new int[]{0, -16766012, -12213505, -1}, 9, 11,
				new int[]{960495892, 1787012432, -1395283143, 60474277, 62915500, 0, 0},
				new int[]{0, -5440582, -16736433, -16755437}, 9, 11, false);
	}

@Override
public final void keyPressed(int code) {

	switch (code) {

	// Soft keys and clear key.
	case -22:
		keyMask |= 0x10000;
		break;
	case -21:
		keyMask |= 0x20000;
		break;
	case -8:
		keyMask |= 0x80000;
		break;
	case Canvas.KEY_POUND:
		keyMask |= 0x8000;
		break;
	case Canvas.KEY_STAR:
		keyMask |= 0x4000;
		break;

	case Canvas.KEY_NUM0:
		keyMask |= 0x1;
		break;
	case Canvas.KEY_NUM1:
		keyMask |= 0x2;
		break;
	case Canvas.KEY_NUM2:
		keyMask |= 0x4;
		break;
	case Canvas.KEY_NUM3:
		keyMask |= 0x8;
		break;
	case Canvas.KEY_NUM4:
		keyMask |= 0x10;
		break;
	case Canvas.KEY_NUM5:
		keyMask |= 0x20;
		break;
	case Canvas.KEY_NUM6:
		keyMask |= 0x40;
		break;
	case Canvas.KEY_NUM7:
		keyMask |= 0x80;
		break;
	case Canvas.KEY_NUM8:
		keyMask |= 0x100;
		break;
	case Canvas.KEY_NUM9:
		keyMask |= 0x200;
		break;
	default:
		break;
	}

	switch (getGameAction(code)) {
	case UP:
		keyMask |= 0x400;
		break;
	case LEFT:
		keyMask |= 0x2000;
		break;
	case RIGHT:
		keyMask |= 0x800;
		break;
	case DOWN:
		keyMask |= 0x1000;
		break;
	case FIRE:
		keyMask |= 0x40000;
		break;
	default:
		break;
	}
	tick();
	lastActionTime = System.currentTimeMillis();

}

public final void keyReleased(int code) {
	keyMask = 0;
}

static boolean isKeyHeld(int keyCode) {
	if ((keyCode & keyMask) > 0) {
		return true;
	}

	return false;
}

/**
 * Checks to see if the key has been hit then resets it to 0.
 * 
 * @param keyCode Check for this key
 * @return True if the key has been pressed otherwise false
 */
static boolean consumeKey(int keyCode) {
	if ((keyCode & keyMask) > 0) {
		keyMask = 0;
		return true;
	} else {
		return false;
	}
}

	/**
	 * Translates the held keys into the key code of the card engine.
	 *
	 * @return the engine key code, 0 if no key is held
	 */
	private static int engineKeyCode() {
		if (isKeyHeld(0x10000)) {
			return 5;
		}
		if (isKeyHeld(0x80000)) {
			return 7;
		}
		if (isKeyHeld(0x1)) {
			return 100;
		}
		if (isKeyHeld(0x2)) {
			return 101;
		}
		if (isKeyHeld(0x4)) {
			return 102;
		}
		if (isKeyHeld(0x8)) {
			return 103;
		}
		if (isKeyHeld(0x10)) {
			return 104;
		}
		if (isKeyHeld(0x20)) {
			return 105;
		}
		if (!isKeyHeld(0x20000) && !isKeyHeld(0x40000)) {
			if (isKeyHeld(0x40)) {
				return 106;
			}
			if (isKeyHeld(0x80)) {
				return 107;
			}
			if (isKeyHeld(0x100)) {
				return 108;
			}
			if (isKeyHeld(0x200)) {
				return 109;
			}
			if (isKeyHeld(0x2000)) {
				return 1;
			}
			if (isKeyHeld(0x800)) {
				return 2;
			}
			if (isKeyHeld(0x400)) {
				return 3;
			}
			if (isKeyHeld(0x1000)) {
				return 4;
			}
			if (isKeyHeld(0x8000)) {
				return 8;
			}
			return 0;
		}
		return 6;
	}

		/**
		 * Updates the progress bar of the dialog and the lines below it
		 * when a new message has arrived.
		 */
		private static void updateDialog() {
			if (!withProgress) {
				return;
			}

			if (NetworkTask.hasMessage) {
				strTextSubs = GameMain.splitText(NetworkTask.message, 20, "\n", 1);
				NetworkTask.hasMessage = false;
			}

			footerBar.handleKey();
			needsRepaint = true;
		}

			/**
			 * Draws a dialogue on the screen.
			 * @param g the graphics
		     */
			private static void drawDialog(Graphics g) {
				g.setClip(0, 0, 240, 282);

				int height = 6 + curName.length * (GameMain.activeFont.charHeight + 1) + 4;
				if (withProgress) {
					height += 10 + (strTextSubs == null ? 0
							: strTextSubs.length * (GameMain.activeFont.charHeight + 1));
				}
				int width = 20 * GameMain.activeFont.charWidth + 12 + 2;

				int yPos = (300 - height) / 2;
				int xPos = (240 - width) / 2;

				// Draw outer frame.
				g.setColor(dlgColor1);
				g.fillRect(xPos, yPos, width, height);

				// Draws the inside of a frame.
				xPos += 3;
				yPos += 3;
				width -= 6;
				height -= 6;

				g.setColor(dlgColor2);
				g.fillRect(xPos, yPos, width, height);

				// -- Draw the text ------------------------------------------------
				xPos++;
				yPos += 3;

				int x;

				for (int i = 0; i < curName.length; i++) {
					x = xPos + (width - GameMain.activeFont.measureWidth(curName[i])) / 2;
					GameMain.activeFont.drawText(g, x, yPos, curName[i]);
					yPos += GameMain.activeFont.charHeight + 1;
				}

				if (withProgress) {
					// Center progress bar horizontally.
					footerBar.dirty = true;
					footerBar.paintAt(g, xPos + (width - 4 - footerBar.width) / 2, yPos + 3);

					yPos += 10;

					if (strTextSubs != null) {
						for (int i = 0; i < strTextSubs.length; i++) {
							x = xPos + (width - GameMain.activeFont.measureWidth(strTextSubs[i])) / 2;
							GameMain.activeFont.drawText(g, x, yPos, strTextSubs[i]);
							yPos += GameMain.activeFont.charHeight + 1;
						} // for
					} // if (strTextSubs != null)

				} // if
			} // drawDialog

			/**
			 * Redraws the screen of the current state, the dialog and the footer.
			 *
			 *@param g the graphics.
			 */
			   public final void paint(Graphics g) {
			    	if (paused || (state == 0)) {
					return;
				}

				if (state == 16) {
					Engine.paint(g);

					return;
				}

				if (state == 0 || state == 1) {
					if (needsRepaint) {
						needsRepaint = false;

						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, 240, 300);

						switch (state) {
						case 1:
							g.drawImage(GameMain.getImage(animationFrames[animationIndex]),
									(240 - GameMain.getImage(animationFrames[animationIndex]).getWidth()) / 2,
									(300 - GameMain.getImage(animationFrames[animationIndex]).getHeight()) / 2,
									Graphics.TOP | Graphics.LEFT);
							break;
						default:
							break;
						}
					}
					return;
				}

				if ((state == 3 || state == 4 || state == 5) && needsRepaint) {
					if (state == 3) {
						state = 4;
					}

					splashScreen.paintAtOrigin(g);
					return;
				} // if

				if (!dialogShown || !dialogReady || !needsRepaint) {
					switch (state) {
					case 2:
						languageScreen.dirty |= true;
						languageScreen.paintAtOrigin(g);
						break;

					case 7:
						introScreen.paint(g);
						break;

					case 8:
						containerNumber.paintAtOrigin(g);
						break;

					case 10:
					case 11:
					case 18:
						needsRepaint = true;
						redrawText = true;
						gameList.paint(g);
						break;

					case 12:
						menuScreen.dirty |= needsRepaint;
						menuScreen.paint(g);
						break;

					case 13:
						if (PinballGame.needsRedraw) {
							dialogReady = true;
						}
						PinballGame.needsRedraw |= needsRepaint;
						panelHelp.paint(g);
						break;

					default:
						break;
					}
				}

				if (dialogShown && (needsRepaint || dialogReady)) {
					drawDialog(g);
					dialogReady = false;
				}

				g.setClip(0, 0, 240, 300);

				if (needsRepaint || redrawText) {
					redrawText = false;

					g.drawImage(GameMain.getImage(19), 0, 282, Graphics.TOP | Graphics.LEFT);
					if (strMainSubs != null) {
						GameMain.footerFont.drawText(g, 10, 286, strMainSubs);
					}

					int x = GameMain.footerFont.measureWidth(strFilterSubs);
					if (strFilterSubs != null) {
						GameMain.footerFont.drawText(g, 240 - x - 10, 286, strFilterSubs);
					} // if
				} // if
				
				needsRepaint = false;
				
			} // paint()


		// **** SUBTITLES **********************************************************

			/**
			 * Sets the text at the right of the footer.
			 * @param sub The text.
			 */
			static void setRightLabel(String sub) {
				strFilterSubs = sub;
				redrawText = true;
			}

			/**
			 * Sets the text at the left of the footer.
			 * @param sub The text.
			 */
			static void setLeftLabel(String sub) {
				strMainSubs = sub;
				redrawText = true;
			}

			/**
			 * Generates a data error messages.
			 * @param code a data error code
			 * @return generated message
			 */
			static String buildMessage(int code) {
				String msg;
				
				if (NetworkTask.systemError != null) {
					msg = (NetworkTask.enabled ? GameMain.getTextLine(GameMain.TXT_ERROR_CODE) + code
							+ "\n" : "");
					return msg + NetworkTask.systemError;
				}
				
				switch (code) {
				case 501:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_501);
					break;
				case 530:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_530);
					break;
				case 601:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_601);
					break;
				case 602:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_602);
					break;
				case 603:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_603);
					break;
				case 604:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_604);
					break;
				case 620:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_620);
					break;
				case 621:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_621);
					break;
				case 622:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_622);
					break;
				case 651:
				case 652:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_651);
					break;
				case 701:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_701);
					break;
				case 702:
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_702);
					break;

				default:
					if (code >= 500 && code <= 599) {
						msg = GameMain.getTextLine(GameMain.TXT_ERROR_5XX);
						break;
					}
					msg = GameMain.getTextLine(GameMain.TXT_ERROR_DEFAULT);
					break;
				}

				msg = (NetworkTask.enabled ? GameMain.getTextLine(GameMain.TXT_ERROR_CODE) + code
						+ "\n" : "") + msg;

				return msg;
				
			} // buildMessage()

			/**
			 * Closes the dialog and restores the footer texts.
			 */
			static void restoreTexts() {
				dialogShown = false;
				setLeftLabel(strSubsTmp);
				setRightLabel(curSubs);
		
				// The need to redraw the scene.
				redrawText = true;
				if (panelHelp != null) {
					PinballGame.needsRedraw = true;
				}

				if (menuScreen != null) {
					menuScreen.dirty = true;
				}
			} // restoreTexts()

			/**
			 * Displays the dialog box with (or without) progress bar.
			 *
			 *@param msg the message
			 *@param sub the text at the right of the footer
			 *@param top the text at the left of the footer
			 *@param stateProgress whether to display the progress bar
			 *@param bgColor the color inside the frame
			 *@param dlgColor the color of the frame
			 */
			static void showDialog(String msg, String sub, String top, boolean stateProgress,
					int bgColor, int dlgColor) {

				withProgress = stateProgress;

				dialogShown = true;
				curName = GameMain.splitText(msg, 20, "\n", 1);

				strTextSubs = null;

				strSubsTmp = strMainSubs;
				curSubs = strFilterSubs;

				setRightLabel(sub);
				setLeftLabel(top);

				dialogReady = true;
				dlgColor2 = bgColor;
				dlgColor1 = dlgColor;
			} // showDialog()

		/**
			 * Updates the waiting screen and shows a newly arrived message.
			 */
			private static void updateGameList() {
				gameList.handleKey();

				// Process the result.
				if (NetworkTask.hasMessage) {
					NetworkTask.hasMessage = false;

					String[] tackkk = GameMain.splitText(NetworkTask.message, 23, "\n", 1);

					for (int i = 0; i < listPlayers.length; i++) {
						if (i < tackkk.length) {
							listPlayers[i].setText(tackkk[i]);
						} else {
							listPlayers[i].setText("");
						}

					}

					gameList.refresh();
				}
			} // updateGameList()

			/**
			 * Continues after the login depending on the session status.
			 */
			private static void routeAfterLogin() {
				if (NetworkTask.getStatus() == 0) {
					setState(11);
					NetworkTask.refreshBalance();
					return;
				}
				NetworkTask.loadOffers();
				setState(18);
			} // routeAfterLogin()

			private synchronized void tick() {
				if (paused || (state == 0)) {
					return;
				}

				long nowTime = System.currentTimeMillis();

				if (state == 2) {
					// --Language Selection Screen.
					final int id2 = languageScreen.state[1] - 4;

					if (consumeKey(0x10000) || consumeKey(0x40000)) {
						// Sets the new language.
						language = id2;

						final byte[] opt = new byte[3];
						opt[0] = 1;
						opt[1] = 1;
						opt[2] = (byte) language;

						GameMain.saveRecord("snd", opt, 0, opt.length);

						// Initialize the start screen.
						splashScreen = Widget.createContainer(240, 282, 0);
						GameMain.activate(splashScreen);

						//-- Labels
						loadingLabel = Widget.createLabel(GameMain.getTextLine(20 + language),
								GameMain.font);
						progressBar = Widget.createBox(122, 6, 0xAAAAFF, 0xFF, 1);
						splashScreen.setAlignment(1);

						Widget loading = Widget.createImage(11, 0);

						splashScreen.addChild(loading);
						splashScreen.addChild(Widget.createLabel("", GameMain.font));
						splashScreen.addChild(Widget.createLabel("", GameMain.font));
						splashScreen.addChild(Widget.createLabel("", GameMain.font));
						splashScreen.addChild(loadingLabel);
						splashScreen.addChild(progressBar);

						needsRepaint = true;
						state = 3;
						setRightLabel("");
						setLeftLabel("");
					}

					languageScreen.handleKey();
					String name = GameMain.getTextLine(id2 + 5);

					// If the choice has changed, update.
					if (!name.equals((String) languagePrompt.children.elementAt(0))) {
						languagePrompt.setText(name);
						setRightLabel(GameMain.getTextLine(id2));

						languageScreen.layout();
					}
					return;
				}

				if (state == 3 || state == 5) {
					// --Wait until the game collects resources.
					return;
				}

				if (state == 4) {
					// --Start the game, create connection.
					state = 5;
					loadResources();
					NetworkTask.startSession(2, "goldenballs", "GB300", Main.getCarrier(), Main.getHsModel(),
							Main.getAffiliate(), GameMain.getTextLine(15 + language));
					if (!agreed) {
						setState(7);
					} else {
						// Continue with next menu (game or betting)
						routeAfterLogin();
					}
				}

				switch (state) {

				case 1:
					// The logo view screen.
					if (nowTime - animationDelay > 2500L || keyMask > 0) {
						animationIndex++;
						keyMask = 0;
						if (animationIndex >= animationFrames.length) {

							// Animation is complete.
							languageScreen = Widget.createContainer(240, 282, 0);
							GameMain.activate(languageScreen);
							//-- Labels
							languageScreen.setAlignment(1);

							Widget icon = Widget.createImage(11, 0);

							languagePrompt = Widget.createLabel(GameMain.getTextLine(5),
									GameMain.font);
							languageScreen.addChild(icon);
							languageScreen.addChild(Widget.createLabel("", GameMain.font));
							languageScreen.addChild(languagePrompt);
							languageScreen.addChild(Widget.createLabel("", GameMain.font));
							
							languageLabels = new Widget[5];

							for (int i = 0; i < 5; i++) {
								languageLabels[i] = Widget.createListOf(10,
										GameMain.getTextLine(10 + i), GameMain.font, 0);
								languageScreen.addChild(languageLabels[i]);
							}

							setRightLabel(GameMain.getTextLine(0));
							setLeftLabel("");

							if (language < 0) {
								setState(2);
								return;
							}

							// Immediately start the game.
							NetworkTask.startSession(2, "goldenballs", "GB300", Main.getCarrier(), Main.getHsModel(),
									Main.getAffiliate(), GameMain.getTextLine(15 + language));
							loadResources();

							if (!agreed) {
								setState(7);
								return;
							}

							// Continue with next menu (game or betting)
							routeAfterLogin();
							return;
							
						} // if (animationIndex >= animationFrames.length)

						// Allow the delay of the next frame.
						animationDelay = nowTime;

						// Request redraw.
						needsRepaint = true;
					} // if
					return;

				case 7:
					// --Terms of use.
					introScreen.handleKey();

					if (consumeKey(0x10000)) {
						setState(15);
						break;
					}
					if (!consumeKey(0x20000) && !consumeKey(0x40000)) {
						break;
					}
					// Continue with next menu (game or betting)
					routeAfterLogin();
					break;

				case 8:
					// --Ask for the phone number.
					containerNumber.handleKey();

					if (consumeKey(0x20000)) {
						final String phone = wndNumberLabl.getText();
						boolean bad = phone.length() < 10
								|| phone.length() > 12;

						if (bad) {
							setState(9);
							showDialog(GameMain.getTextLine(GameMain.TXT_BAD_NUMBER), "",
									GameMain.getTextLine(GameMain.TXT_OK), false, 0, 0xA04020);

							return;
						}

						NetworkTask.submitName(phone);
						setState(10);
					}
					
					if (consumeKey(0x10000)) {
						setState(15);
					}
					break;

				case 9:
					// --Error with phone.
					if (consumeKey(0x20000)) {
						containerNumber.dirty = true;
						restoreTexts();
						setState(8);
					}
					break;
					
				case 10:
					updateGameList();

					if (consumeKey(0x10000)) {
						setState(15);
					}

					// Completed, but there is no confirmation result
					if (NetworkTask.statusCode >= 0 && GameMain.gameRunning) {
						if (NetworkTask.statusCode == 0) {
							setState(12);
							break;
						}
						showDialog(buildMessage(NetworkTask.statusCode),
								GameMain.getTextLine(GameMain.TXT_EXIT),
								GameMain.getTextLine(GameMain.TXT_RETRY),
								false, 0, 0xA04020);
						setState(17);
					}
					break;
					
				case 11:
					updateGameList();

					if (consumeKey(0x10000)) {
						setState(15);
					}

					if (NetworkTask.statusCode == 0 && GameMain.gameRunning) {
						setState(12);
						break;
					}
					if (NetworkTask.statusCode > 0) {
						if (NetworkTask.statusCode >= 500
								&& NetworkTask.statusCode < 600 || flReadyTeam) {
							showDialog(buildMessage(NetworkTask.statusCode),
									GameMain.getTextLine(GameMain.TXT_EXIT),
									GameMain.getTextLine(GameMain.TXT_RETRY),
									false, 0, 0xA04020);
						} else if (!flReadyTeam) {
							// Other errors lead to the offers.
							setState(18);
							NetworkTask.loadOffers();
							return;
						}

						setState(17);
					}
					break;
					
				case 12:
					menuScreen.update();
					break;

				case 13:
					panelHelp.handleInput();
					break;

				case 16:
					if (!Engine.handleKey(engineKeyCode())) {
						setState(12);
					}
					keyMask = 0;
					break;
					
				case 17:
					// --Error screen.
					if (consumeKey(0x10000)) {
						setState(15);
					}

					if (consumeKey(0x20000)) {
						restoreTexts();
						routeAfterLogin();
					}
					break;
					
				case 18:
					updateGameList();
					
					if (consumeKey(0x10000)) {
						setState(15);
					}

					if (NetworkTask.statusCode >= 0) {
						if (NetworkTask.statusCode == 0) {
							flReadyTeam = true;
							for (int i = 0; i < GameMain.textTable06.length; i++) {
								listPlayers[i].setText(GameMain.textTable06[i]);
							}
							gameList.refresh();
							if (NetworkTask.getStatus() == 0) {
								NetworkTask.refreshBalance();
							    setState(11);
							    break;
							}
							if (PromoManager.offersEnabled && !PromoManager.smsDisabled) {
								NetworkTask.submitName(null);
								setState(10);
								break;
							}
							showDialog(GameMain.getTextLine(GameMain.TXT_NUMBER_REQUIRED), "",
									GameMain.getTextLine(GameMain.TXT_OK), false, 0, 0xA04020);
							setState(9);
							break;
						}
						showDialog(
								GameMain.getTextLine(GameMain.TXT_LOGIN_FAILED),
								GameMain.getTextLine(GameMain.TXT_EXIT),
								GameMain.getTextLine(GameMain.TXT_RETRY), false,
								0,
								0xA04020);
						setState(17);
					}
					break;
					
				case 19:
					// User has attempted too many login attempts.
					if (consumeKey(0x20000)) {
						setState(15);
					}
					break;

				default:
					break;
				} // switch (state)

				// Let's update the dialog (if active).
				if (dialogShown) {
					updateDialog();
				}
		} // tick()

		/**
		 * Switches to a new state and prepares its screen and footer.
		 *
		 * @param newState the new state
		 */
		static void setState(int newState) {
			keyMask = 0;
			int prevState = state;
			needsRepaint = true;

			if (prevState == 12) {
				AudioPlayer.stopCurrent();
			} else if (prevState == 13) {
				cardActive = false;
			}

			switch (newState) {
			case 7:
				setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT));
				setLeftLabel(GameMain.getTextLine(GameMain.TXT_ACCEPT));
				break;
			case 8:
				setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT));
				setLeftLabel(GameMain.getTextLine(GameMain.TXT_CONTINUE));
				break;
			case 10: {
				String[] lines = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_SENDING), 20, "\n", 1);
				for (int i = 0; i < listItemGame.length; i++) {
					listItemGame[i].setText("");
				}
				if (lines.length > 1) {
					listItemGame[listItemGame.length - 2].setText(lines[0]);
					listItemGame[listItemGame.length - 1].setText(lines[1]);
				} else {
					listItemGame[listItemGame.length - 1].setText(lines[0]);
				}
				gameList.refresh();
				setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT));
				setLeftLabel("");
				break;
			}
			case 11:
				for (int i = 0; i < listItemGame.length; i++) {
					listItemGame[i].setText("");
				}
				listItemGame[listItemGame.length - 1].setText(GameMain.getTextLine(GameMain.TXT_PLEASE_WAIT));
				gameList.refresh();
				setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT));
				setLeftLabel("");
				break;
			case 12:
				if (NetworkTask.hasOffers && (prevState == 11 || prevState == 10)) {
					menuScreen.setState(23);
					break;
				}
				if (prevState == 13) {
					GameMain.getSound(4).play();
					menuScreen.setState(5);
					break;
				}
				menuScreen.setState(0);
				break;
			case 13:
				cardActive = true;
				panelHelp.reset();
				PinballGame.needsRedraw = true;
				break;
			case 18:
				for (int i = 0; i < listItemGame.length; i++) {
					listItemGame[i].setText(GameMain.textTable08[i]);
				}
				gameList.refresh();
				setRightLabel(GameMain.getTextLine(GameMain.TXT_EXIT));
				setLeftLabel("");
				break;
			case 19:
				showDialog(GameMain.getTextLine(GameMain.TXT_RATE_LIMITED), "",
						GameMain.getTextLine(GameMain.TXT_EXIT), false, 0, 0xA04020);
				break;
			default:
				break;
			}
			state = newState;
		} // setState()

		/**
		 * Pause game.
		 * When Midlet leaves the foreground.
		 */
		static void pause ()
		{
		    if (paused) return;

		    paused = true;
		    if (state == 12) AudioPlayer.stopCurrent();
		}


		/**
		 * Resume the game.
		 * When the canvas is shown again.
		 */
		static void resume ()
		{
		    paused = false;
		    needsRepaint = true;
		    redrawText = true;

		    // Update the content of the objects on the screen.
		    Engine.needsRedraw = true;
		    PinballGame.needsRedraw = true;

		    keyMask = 0;
		}
		
		
		/** {@inheritDoc} */
		protected final void showNotify()
		{
			resume();
		}
		
		
		/** {@inheritDoc} */
		protected final void hideNotify()
		{
			pause();
		}


		/** Initialize the game. */
		private static void init() {
			GameMain.initFonts();
			GameMain.loadTextSection("strs.txt", 0, true);

			// Create a menu.
			menuScreen = new GameMenu(240, 282);

			panelHelp = new PinballGame(240, 282);

			GameMain.getSound(4);

			byte[] load;

			// Load options.
			byte[] opt = GameMain.loadRecord("snd");

	    	if ((opt != null) && (opt.length >= 3)) {

				// Sound effects
				GameCanvas.soundOn = opt[0] == 1;
				if (!GameCanvas.soundOn) {
					AudioPlayer.muteSound();
				}

				// Music
				GameCanvas.musicOn = opt[1] == 1;
				if (!GameCanvas.musicOn) {
					AudioPlayer.muteMusic();
				}

				language = opt[2];
			}

			// Load the status of the agreement.
			load = GameMain.loadRecord("tos");

			if (load == null) {
				load = new byte[1];
				load[0] = 1;

				// Save.
				GameMain.saveRecord("tos", load, 0, 1);
				agreed = false;
				return;
			}

			agreed = true;
		}// init()


			
			static void loadResources() {
				// Upload localization for the selected language.
				GameMain.loadTextSection("strs.txt", language + 1, false);
				GameMain.releaseTextBuffer();

				GameMain.textTable01 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_TERMS), 23, "\n", 1);
				GameMain.textTable02 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_RULES), 23, "\n", 1);
				GameMain.textTable03 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_ABOUT), 23, "\n", 0);
				GameMain.textTable03[0] += " " + Main.getVersion();
				GameMain.textTable04 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_HELP), 23, "\n", 1);
				GameMain.textTable05 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_INFO), 23, "\n", 0);
				GameMain.textTable05[GameMain.textTable05.length - 2] = " 1-GB300-" + Main.getHsModel();
				GameMain.textTable05[GameMain.textTable05.length - 1] = " 3006-" + Main.getCarrier();
				GameMain.textTable06 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_STATUS_LINES), 23, "\n", 1);
				GameMain.splitText(GameMain.getTextLine(GameMain.TXT_NOTES), 23, "\n", 1);
				GameMain.textTable08 = GameMain.splitText(GameMain.getTextLine(GameMain.TXT_LOGIN_LINES), 23, "\n", 1);

				// Add Affiliate ID if defined.
				final String hsid = Main.getAffiliate();

				if (hsid != null) {
					GameMain.textTable05[GameMain.textTable05.length - 1] += "-" + hsid;
				}

				GameMain helper = new GameMain();
				helper.run();

				StoreTexts.reset();

				// Terms of use screen.
				introScreen = Widget.createContainer(240, 282, 0);
				GameMain.activate(introScreen);

				Widget label = Widget.createLabel("", GameMain.font);

				introScreen.setAlignment(1);

				Widget levelIcon = Widget.createImage(11, 0);
				introScreen.addChild(levelIcon);

				introList = Widget.createContainer(236, 282 - levelIcon.height - label.height, 1);
				introList.setScrollable(GameMain.font.charHeight, 15);
				introList.setAlignment(4);

				for (int i = 0; i < GameMain.textTable01.length; i++) {
					Widget w = Widget.createLabelPadded(GameMain.textTable01[i], GameMain.font, 1);
					introList.addChild(w);
				}

				introScreen.addChild(label);
				introScreen.addChild(introList);

				progressBar = Widget.createBox(122, 6, 0xAAAAFF, 0xFF, 1);

				// Waiting screen.
				gameList = Widget.createContainer(240, 282, 0);
				GameMain.activate(gameList);

				gameList.setAlignment(0);
				listItemGame = new Widget[GameMain.textTable08.length];

				for (int i = 0; i < listItemGame.length - 1; i++) {
					listItemGame[i] = Widget.createLabel("", GameMain.font);
					gameList.addChild(listItemGame[i]);
				}

				listItemGame[listItemGame.length - 1] = Widget.createLabel(GameMain.getTextLine(GameMain.TXT_PLEASE_WAIT), GameMain.font);
				gameList.addChild(listItemGame[listItemGame.length - 1]);

				gameList.addChild(progressBar);

				listPlayers = new Widget[GameMain.textTable06.length];

				for (int i = 0; i < GameMain.textTable06.length; i++) {
					listPlayers[i] = Widget.createLabel(GameMain.textTable06[i], GameMain.font);
					gameList.addChild(listPlayers[i]);
				}

				//-- Phone Number field.

				wndNumberAlert = Widget.createLabel(GameMain.getTextLine(GameMain.TXT_NUMBER_PROMPT), GameMain.font);
				inp_Label = Widget.createLabel(GameMain.getTextLine(GameMain.TXT_NUMBER_HINT), GameMain.font);
				wndNumberLabl = Widget.createInputField(GameMain.font.charWidth * 12 + 4, GameMain.font.charHeight + 6, GameMain.font, 11, 0xFFFFFF, 0x000000, 1);

				containerNumber = Widget.createContainer(240, 282, 0);

				GameMain.activate(containerNumber);
				containerNumber.addChild(wndNumberAlert);
				containerNumber.addChild(label);
				containerNumber.addChild(inp_Label);
				containerNumber.addChild(wndNumberLabl);
			}
				

			/** {@inheritDoc} */
			public final void run() {
				init();

				final int INIT_TIME = 100;

				long skipTime = animationDelay = System.currentTimeMillis();

				setState(1);

				while (state != 15) {
					
					if (paused) {
						try {
						    Thread.sleep(INIT_TIME);
						} catch (Exception e) { }
						continue;
					}

					if (NetworkTask.rateLimited) {
						NetworkTask.rateLimited = false;
					    setState(19);
					}

					if (cardActive) {
						Thread.yield();
					} else {

					  try {
						    Thread.sleep(80);
					  } catch (Exception ex) { }
					
					} // if (cardActive)

					long nowTime = System.currentTimeMillis();

					if (nowTime - lastActionTime > 300 && state != 11 && state != 1) {
						lastActionTime = nowTime;
						tick();
					}

					if (nowTime - skipTime > 30) {
						// Frame skipping logic.
						if (skipFrames > 0) {
							skipFrames -= 30;
							continue;
						}

						if (state == 13) {
							panelHelp.update(skipTime);
						}

						if (state == 11 || state == 1) {
							tick();
						}

						repaint();
						serviceRepaints();
						skipTime = nowTime;
					}
				
				} // while (state != 15)
				
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
				
			} // run()
	
}
