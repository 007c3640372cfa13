/*
 * Runs a quiz-driven board game as a tick-based state machine: update() moves the integer state
 * field on by one step per call, and paint() draws whatever that state shows. Game data arrives as
 * delimited text through PrizeClient's queue. It is parsed into category sizes and bonuses, wheel
 * tiles, a cyclic stop sequence and two question pools. Each stop either asks a question, grants a
 * free move, or opens a special round with a moving target and up to three attempts. Distance
 * gained moves a WarpStarfield towards the current category's limit, wrong answers and some
 * special-round outcomes cost lives, and eleven collected blocks trigger a multi-stop warp. Many
 * values are static and shared with the static helpers drawTimer and drawScoreBox, so
 * setDifficulty must run before enter, and enter before loadImages, which in turn must run before
 * the first update after reset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garletix.BitmapFont;
import garletix.Config;
import garletix.FixedTrig;
import garletix.GameScreen;
import garletix.GameUtil;
import garletix.PrizeClient;
import garletix.PrizeView;
import garletix.Resources;
import garletix.ScrollPanel;
import garletix.SoundPlayer;
import garletix.ViewItem;

/**
 * One instance is in play at a time: enter hands GameScreen.listener, cast to this class, to
 * PrizeView, so that listener must be a QuizScreen.
 */
public final class QuizScreen implements RegistrationForm {
    /**
     * Identity tags for the score-box row and the HUD row that buildResultScreen adds to the menu
     * panel.
     */
    public static final Object scoreBoxTag = new Object();
    public static final Object hudTag = new Object();
    static int textHeight;
    /**
     * Horizontal room kept for a soft-key icon before each option label, used by drawPanel and
     * drawTable.
     */
    static int labelPad = GameScreen.cellWidth + 2;
    static int boardInset;
    static int boardX;
    static int wrapChars;
    static int startX;
    static int startY;
    /**
     * Fill colours of the three answer rows in drawTable, indexed by row.
     */
    static final int[] rowColors = {14911203, 8882170, 5855683};
    static int sideWidth;
    static int centerX;
    static int centerY;
    /**
     * Value returned by getResult: 0 after running out of lives, 1 after quitting through the exit
     * prompt or finishing the last category, 3 when questions could not be fetched.
     */
    static int resultCode;
    /**
     * Sounds created by loadImages and released by unloadResources; playSound may drop them while
     * another sound plays.
     */
    static SoundPlayer sndCorrect;
    static SoundPlayer sndWrong;
    static SoundPlayer sndTick;
    static SoundPlayer sndBuzz;
    static SoundPlayer sndStart;
    static SoundPlayer sndSpin;
    static SoundPlayer sndBonus;
    static SoundPlayer sndEnd;
    static int cursorSize;
    /**
     * Static, so the start screen (state 45) appears only in the first game played while the class
     * stays loaded.
     */
    static boolean firstRun = true;
    /**
     * Pipe-terminated event tokens for the current game, such as "l0|w30|"; flushLog prefixes the
     * level and clears it.
     */
    static String log;
    /**
     * dirty requests a full panel repaint through drawBoard, while needsRedraw only repaints the
     * text area through drawPanel; paint clears both after drawing.
     */
    boolean dirty;
    boolean needsRedraw;
    /**
     * Lit block lamps, 0 to 11; at 11, state 9 runs a warp of several summed stops, and state 3
     * then resets the count to 0.
     */
    int blocks;
    /**
     * Lives are shown as lives + 1 lit lamps out of five; rewards raise the count only while it is
     * below 4, and a value below 0 ends the game.
     */
    int lives;
    /**
     * -1 outside a special round; inside one it counts the attempts left, starting at 3, and -2
     * marks a completed chain of two right answers.
     */
    int timer;
    int repeats;
    int hitsLeft;
    boolean finalRound;
    /**
     * Value of the current stop: a distance in whole units for modes 0 and 1 (shifted left by 6
     * before it reaches the wheel and board), or -1 during a special event.
     */
    static int pendingValue;
    /**
     * Last slot or special marker taken from wheelStops; the roulette in state 33 also spins
     * towards it.
     */
    static int stopIndex;
    /**
     * Two-digit number drawn by drawTimer: -1 draws no digits, and -2 draws two colons.
     */
    static int shownValue;
    String[] lines;
    /**
     * Selects what drawPanel shows: 0 a fixed message, 1 and 2 the two rotating status messages, 4
     * the roulette, 5 the special-round menu.
     */
    int phase;
    /**
     * Visits per slot since the last clear; a third visit sets repeatOverflow, so the next spin
     * shifts the tile window.
     */
    int[] counts = new int[10];
    /**
     * 0 means the stop asks a normal question, 1 grants a move without a question, and 2 starts a
     * special event with a moving target.
     */
    int mode;
    int state;
    /**
     * State to resume when the exit prompt (state 16) is dismissed; state 17 also reads it.
     */
    int nextState;
    /**
     * A random number of five digits or fewer and a single digit, both shown in the score box;
     * they are renewed at each level start and again in state 10 while level is 0.
     */
    static int code;
    static int codeSuffix;
    /**
     * Index of the current level into categorySizes, categoryBonus, choices and choiceCodes.
     */
    static int categoryIndex;
    /**
     * Category (0 to 8) and variant (0 to 2) of the current level; (category * 3 + variant) << 1
     * indexes its name in CreditsText.messageTexts, and the entry after it holds its description.
     */
    static int pickCategory;
    static int pickVariant;
    /**
     * First visible row, and the number of rows that fit, in the level list drawn in state 31.
     */
    static int scrollTop;
    static int visibleRows;
    /**
     * level is the bonus total shown and returned by getLevel; on losing all lives it is replaced
     * by bestLevel, which only the 'c' reward raises; levelBonus is added to every later category
     * bonus.
     */
    static int level;
    static int bestLevel;
    static int levelBonus;
    /**
     * Special-round menu choice 0 to 2, or 3 while the second question of choice 0 is pending, or
     * -1 when none is active.
     */
    static int choiceIndex;
    static ViewItem statusItem;
    boolean resultShown;
    int effectKind;
    int effectAmount;
    int homeX;
    int homeY;
    int spriteX;
    int spriteY;
    int endX;
    int endY;
    int jitter;
    int jitterDir;
    int tries;
    int targetKind;
    int lastAnswer;
    int travelX;
    int travelY;
    int posX;
    int posY;
    int frameIndex;
    int moveChoice;
    int questionId;
    /**
     * Milliseconds on the answer timer; drawHud reads it to decide how many of its ten ticks stay
     * lit.
     */
    static int elapsed;
    String[] hintLines;
    /**
     * Question pools: index 0 serves normal stops and index 1 serves special events. Each element
     * is an Object[6] holding an Integer id, the question, three option strings and the Integer
     * zero-based correct index, and state 15 consumes them from the front.
     */
    Vector[] answers = {new Vector(), new Vector()};
    /**
     * The chosen category and variant for each level, filled in state 0 with one entry per
     * category size.
     */
    int[] choices;
    int[] choiceCodes;
    /**
     * Screen positions of the eleven block lamps, laid out once by loadImages.
     */
    int[] buttonX = new int[11];
    int[] buttonY = new int[11];
    static String category;
    /**
     * scoreGained is the bonus credited when the level finishes; pointsPerQuestion is the current
     * category size, which bounds the wheel and is added to totalScore on finishing.
     */
    static int scoreGained;
    static int pointsPerQuestion;
    static int totalScore;
    /**
     * Images loaded by loadImages and dropped by unloadResources; backgroundImage being null tells
     * both methods that nothing is loaded.
     */
    public static Image timerImage;
    public static Image headerImage;
    public static Image backgroundImage;
    public static Image panelImage;
    public static Image boardImage;
    public static Image lockedTimerImage;
    public static Image clockImage;
    private static Image livesImage;
    private static Image blockImage;
    private static Image tickImage;
    private static Image gaugeImage;
    private static BitmapFont digitFont;
    private static BitmapFont textFont;
    private static Image cursorImage;
    private static Image pulseImage;
    /**
     * Three projectile frames chosen by frameIndex in states 22 and 24; each is a strip of square
     * cells as wide as the image is high.
     */
    private static Image[] arrowImages = new Image[3];
    /**
     * Layout values computed by loadImages: charsPerRow sizes the panel text, the idle and active
     * pairs bound the text area, and statusY and timerY place the timer display and the HUD.
     */
    private int charsPerRow;
    private int panelTop;
    private int idleTop;
    private int idleHeight;
    private int statusY;
    private int timerY;
    private int activeTop;
    private int activeHeight;
    /**
     * Read from resource 1: rewardBase is the 'c' reward, repeatCount the number of stops summed
     * in a warp, and rollRange the upper bound of the 'h' block roll.
     */
    int rewardBase;
    int repeatCount;
    int rollRange;
    /**
     * Per category, the distance to cover and the bonus for finishing it; totalSize is the sum of
     * the distances.
     */
    int[] categorySizes;
    int[] categoryBonus;
    int totalSize;
    /**
     * Tile values, where stored values below zero mark non-"q" tiles; peekTile reads them through
     * a window that starts at wheelPos.
     */
    int[] wheelValues;
    int wheelPos;
    /**
     * Cyclic stop sequence: 0 to 9 index the tile window, while -1, -2 and -3 come from the 't',
     * 'h' and 'c' marks and become pendingEvent.
     */
    int[] wheelStops;
    int stopPos;
    /**
     * Set once a slot reaches three visits, or after a warp; the next spinWheel then clears that
     * slot's count and moves the window.
     */
    boolean repeatOverflow;
    /**
     * Roulette pointer: currentSlot is 0 to 9 (or -1 while blinking), and currentAngle is in
     * degrees. spinPacked holds the travel in slots as 16.16 fixed point, and spinSpeed and
     * spinAccel hold its motion per 128 ms tick.
     */
    int currentSlot;
    int currentAngle;
    int startSlot;
    int targetSlot;
    int spinPacked;
    int pointerSlot;
    int spinSpeed;
    int spinAccel;
    /**
     * Baselines of the roulette's top, middle and bottom tile rows, set by loadImages.
     */
    static int topRowY;
    static int midRowY;
    static int bottomRowY;
    /**
     * Slot i covers the angles wheelAngles[i] to wheelAngles[i + 1], so the eleven entries
     * describe ten slots and the last one closes the circle at 360.
     */
    static final int[] wheelAngles = {0, 30, 60, 90, 135, 180, 210, 240, 270, 315, 360};
    WarpStarfield wheel;
    TripScreen board;
    String messageText;
    String bannerText;
    int pendingEvent;
    /**
     * Five pulse-effect slots; a slot is busy while its start lies within the last 512 ms.
     * effectFlag picks whether the pulse is drawn clipped to the wheel area or over the whole
     * screen.
     */
    long[] effectStart = new long[5];
    int[] effectX = new int[5];
    int[] effectY = new int[5];
    boolean[] effectFlag = new boolean[5];
    long lastEffect;
    /**
     * Size profile 0, 1 or 2 chosen by setDifficulty; fontHeight and panelHeight follow from it.
     */
    static int difficulty;
    static int fontHeight;
    static int panelHeight;

    /**
     * Picks one of three layout profiles: 0 takes the smallest sizes, 1 the middle ones, and any
     * other value the largest.
     */
    public static void setDifficulty(int level) {
        difficulty = level;
        if (difficulty == 0) {
            sideWidth = 33;
            fontHeight = 13;
            panelHeight = 72;
            textHeight = 15;
        } else if (difficulty == 1) {
            sideWidth = 53;
            fontHeight = 18;
            panelHeight = 99;
            textHeight = 20;
        } else {
            sideWidth = 73;
            fontHeight = 23;
            panelHeight = 133;
            textHeight = 27;
        }
    }

    /**
     * Sets the wrapped text in lines, using charsPerRow from loadImages. A null msg chooses an
     * automatic message; any other message sets phase 0, which stops paint from rotating it.
     */
    private void showMessage(String msg) {
        needsRedraw = true;
        if (msg == null) {
            boolean hasTimer = timer >= 0;
            // While a special round is active, a fixed tip stays up for 32 s on limit C; otherwise
            // phase steps 0 or 2 to 1 and 1 to 2 on each call, and paint calls again whenever the
            // 2 s limit C runs out.
            if (hasTimer) {
                msg = CreditsText.tipOne;
                GameUtil.setLimitC(32000);
            } else {
                // cycles between the level message and the distance message
                if (++phase >= 3) {
                    phase = 1;
                }
                switch (phase) {
                    case 1:
                        msg = CreditsText.tipTwo + '\u00b8' + level;
                        break;
                    case 2: {
                        // Positions are in 64ths of a unit: with positionLimit 34560 and position
                        // 1280, (34560 - 1280) >> 6 gives 520 units remaining.
                        int distance = wheel.positionLimit - wheel.position >> 6;
                        msg = String.valueOf(distance) + CreditsText.tipThree;
                        break;
                    }
                    default:
                        break;
                }
                GameUtil.setLimitC(2000);
            }
        } else {
            phase = 0;
        }
        lines = Config.wrapText(msg, charsPerRow);
    }

    /**
     * Builds the wheel and board for a session. The panel takes the bottom panelHeight pixels (one
     * more outside profile 0), and the wheel fills the rest. The middle of the wheel area becomes
     * centerX and centerY, which loadImages and the drawing code reuse.
     */
    public final void enter() {
        wheel = new WarpStarfield();
        int height = panelHeight;
        if (difficulty != 0) {
            height++;
        }
        panelTop = GameScreen.screenHeight - height;
        wheel.setup(GameScreen.screenWidth, panelTop);
        centerX = GameScreen.screenWidth >> 1;
        centerY = panelTop >> 1;
        BitmapFont warpfont = GameScreen.menuFont;
        // Characters per line across the full screen width, leaving 12 pixels of margin.
        wrapChars = (GameScreen.screenWidth - 12) / warpfont.getCharWidth();
        board = new TripScreen();
        TripScreen.initScreen();
        // The spacing argument passed to PrizeView is 7, 9 or 12 for profiles 0, 1 and 2.
        PrizeView.setupLayout((QuizScreen) GameScreen.listener, warpfont, difficulty == 2 ? 12 : (difficulty == 0 ? 7 : 9), 0, textHeight + 4, 5, 5 + labelPad);
        GameScreen.soundVolume = 45;
    }

    private void resetPosition() {
        wheel.update(-1);
    }

    /**
     * Places the special-event target. homeX and homeY land in a random band along one side (n 0
     * top, 1 bottom, 2 left, 3 right) of a box about twice the wheel size, measured from the wheel
     * centre. endX and endY land on a random edge of a box about the wheel size centred on home,
     * and state 40 slides the target between the two points. Example: width 176 and cursor 16 give
     * halfW 88, W 192 and X 368, so homeX starts in 0..367 and is shifted by 184.
     */
    private void layoutTargets() {
        int n = GameUtil.nextRandom(4);
        int halfW = wheel.width >> 1;
        int halfH = wheel.height >> 1;
        int W = halfW + halfW + cursorSize;
        int H = halfH + halfH + cursorSize;
        int X = halfW + W + halfW;
        int Y = halfH + H + halfH;
        if (n == 0 || n == 1) {
            homeX = GameUtil.nextRandom(X);
            homeY = n == 0 ? GameUtil.nextRandom(halfH) : Y - GameUtil.nextRandom(halfH);
        } else {
            homeY = GameUtil.nextRandom(Y);
            homeX = n == 2 ? GameUtil.nextRandom(halfW) : X - GameUtil.nextRandom(halfW);
        }
        homeX -= X >> 1;
        homeY -= Y >> 1;
        n = GameUtil.nextRandom(4);
        if (n == 0 || n == 1) {
            endX = GameUtil.nextRandom(W);
            endY = n == 0 ? 0 : H;
        } else {
            endY = GameUtil.nextRandom(H);
            endX = n == 2 ? 0 : W;
        }
        // The edge point is taken relative to the box centre and then moved onto home.
        endX = homeX + (endX - (W >> 1));
        endY = homeY + (endY - (H >> 1));
    }

    /**
     * Reads the tile index slots ahead of wheelPos, wrapping once: with 27 tiles, wheelPos 20 and
     * index 9, position 29 becomes 2.
     */
    private int peekTile(int index) {
        int pos = index + wheelPos;
        if (pos >= wheelValues.length) {
            pos -= wheelValues.length;
        }
        return wheelValues[pos];
    }

    /**
     * Moves the tile window on by ten tiles, wrapping past the end, and clears the overflow flag.
     */
    private void advanceWheel() {
        wheelPos += 10;
        if (wheelPos > wheelValues.length) {
            wheelPos -= wheelValues.length;
        }
        repeatOverflow = false;
    }

    /**
     * Takes the next entry of wheelStops (stopPos wraps to 0) and turns it into mode and
     * pendingValue. A pending overflow first resets the count of the slot that overflowed, which
     * stopIndex still names at this point, and then shifts the window.
     */
    private void spinWheel() {
        if (repeatOverflow) {
            counts[stopIndex] = 0;
            advanceWheel();
        }
        int previousStop = stopPos;
        if (++stopPos >= wheelStops.length) {
            stopPos = 0;
        }
        int stop = wheelStops[previousStop];
        stopIndex = stop;
        if (stop < 0) {
            // negative stops are special events
            mode = 2;
            pendingEvent = stop;
            pendingValue = -1;
            do {
                // A draw of 0 gives target kind 1, draws of 1 to 4 give kind 0, and higher draws
                // give kind 2. Kind 1 is redrawn while tries is 0, so the first event of a game
                // never has kind 1.
                targetKind = GameUtil.nextRandom(8);
                if (targetKind <= 0) {
                    targetKind = 1;
                } else if (targetKind <= 4) {
                    targetKind = 0;
                } else {
                    targetKind = 2;
                }
            } while (tries == 0 && targetKind == 1);
            tries++;
            // The target starts at its home point.
            layoutTargets();
            spriteX = homeX;
            spriteY = homeY;
            return;
        }
        int value = peekTile(stop);
        // A third visit to the slot flags an overflow for the next spin.
        if (++counts[stop] >= 3) {
            repeatOverflow = true;
        }
        // Non-"q" tiles were stored as -tile - 1, so -56 decodes to 55 here. Such tiles grant a
        // move of that length behind a typed banner instead of a question.
        if (value < 0) {
            messageText = "";
            bannerText = CreditsText.tipFour;
            mode = 1;
            pendingValue = -(value + 1);
            return;
        }
        mode = 0;
        pendingValue = value;
    }

    /**
     * Sums the values of the next steps non-special stops into one mode-1 move; for example, stops
     * worth 30, 25, 40 and 30 give 125. Counts are cleared around each spin, so no slot reaches an
     * overflow during the sum.
     */
    private void spinSteps(int steps) {
        int total = 0;
        for (int step = 0; step < steps; ++step) {
            if (wheelStops[stopPos] < 0) {
                // special stops are skipped and not counted
                step--;
                if (++stopPos >= wheelStops.length) {
                    stopPos = 0;
                }
                continue;
            }
            clearCounts();
            spinWheel();
            total += pendingValue;
        }
        clearCounts();
        mode = 1;
        pendingValue = total;
    }

    /**
     * Returns the level followed by the logged tokens and starts a new log; a level of 3 and the
     * log "l0|w30|" give "3|l0|w30|".
     */
    public final String flushLog() {
        String record = "" + level + "|" + log;
        log = "";
        return record;
    }

    private static void appendLog(String token) {
        log = log + token + "|";
    }

    /**
     * Appends question records to pool track until the fields run out or an empty field appears.
     * Each record reads an id, four text fields (the question and three options) and a 1-based
     * answer number that is stored zero-based; an answer number of 0 is treated like 1.
     * Integer.parseInt throws NumberFormatException on a non-numeric id.
     */
    private void loadQuestions(String body, int track) {
        FieldSplitter reader = new FieldSplitter(body);
        reader.swapMarkers();
        String field;
        while ((field = reader.popField(1)) != null) {
            if (field.length() == 0) {
                return;
            }
            Object[] record = new Object[6];
            record[0] = new Integer(Integer.parseInt(field));
            for (int i = 1; i <= 4; ++i) {
                record[i] = reader.popField(1);
            }
            int answerIndex = reader.popInt(1) - 1;
            if (answerIndex == -1) {
                answerIndex = 0;
            }
            record[5] = new Integer(answerIndex);
            answers[track].addElement(record);
        }
    }

    /**
     * Parses one queued body for resourceId and returns false when nothing is waiting, leaving all
     * state untouched. Id 1 carries the game configuration, and ids 2 and 4 carry extra normal and
     * special questions; a body under any other id is taken from the queue and dropped. update and
     * isLoaded call this for ids 1 to 4 on every call.
     */
    private boolean loadResource(int resourceId) {
        String body = PrizeClient.takeQueued(resourceId);
        if (body == null) {
            return false;
        }
        Object value = null;
        switch (resourceId) {
            case 1: {
                // The configuration fields come in this order: reward, lives, category size and
                // bonus pairs, the normal and special question lists, the warp stop count and roll
                // range, the tiles, and the stop marks.
                FieldSplitter reader = new FieldSplitter(body);
                rewardBase = reader.popInt(1);
                lives = reader.popInt(1);
                Vector temp = new Vector();
                reader.shiftField(1);
                while (reader.shiftField(2)) {
                    temp.addElement(new int[]{reader.popInt(3), reader.popInt(3)});
                }
                categorySizes = new int[temp.size()];
                categoryBonus = new int[temp.size()];
                totalSize = 0;
                for (int i = 0; i < categorySizes.length; ++i) {
                    int[] pair = (int[]) temp.elementAt(i);
                    categorySizes[i] = pair[0];
                    categoryBonus[i] = pair[1];
                    totalSize += categorySizes[i];
                }
                loadQuestions(reader.popField(1), 0);
                loadQuestions(reader.popField(1), 1);
                reader.shiftField(1);
                reader.shiftField(2);
                repeatCount = reader.popInt(3);
                rollRange = reader.popInt(3);
                reader.shiftField(1);
                temp.removeAllElements();
                while (reader.shiftField(2)) {
                    String type = reader.popField(3);
                    int tile = reader.popInt(3);
                    // tiles other than "q" are stored as negative values
                    if (type.compareTo("q") != 0) {
                        // This makes even a zero tile become -1, so it stays apart from "q" tiles.
                        tile = -tile - 1;
                    }
                    temp.addElement(new Integer(tile));
                }
                wheelValues = new int[temp.size()];
                for (int i = 0; i < wheelValues.length; ++i) {
                    wheelValues[i] = ((Integer) temp.elementAt(i)).intValue();
                }
                reader.shiftField(1);
                temp.removeAllElements();
                String field;
                while ((field = reader.popField(2)) != null) {
                    // Only the first character counts: a digit becomes slot 0 to 9, and 't', 'h'
                    // and 'c' become -1, -2 and -3, the values state 38 handles as pendingEvent.
                    char mark = field.charAt(0);
                    int stop = mark - '0';
                    if (mark == 't') {
                        stop = -1;
                    } else if (mark == 'h') {
                        stop = -2;
                    } else if (mark == 'c') {
                        stop = -3;
                    }
                    temp.addElement(new Integer(stop));
                }
                wheelStops = new int[temp.size()];
                for (int i = 0; i < wheelStops.length; ++i) {
                    wheelStops[i] = ((Integer) temp.elementAt(i)).intValue();
                }
                break;
            }
            case 2:
                loadQuestions(body, 0);
                break;
            case 4:
                loadQuestions(body, 1);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * In offline mode, queues a fixed question set under the requested id so that the next
     * loadResource fills the empty pool; otherwise it reports the id and the flushed log through
     * GameScreen.showError.
     */
    private static void loadBuiltInQuiz(int resourceId) {
        if (PrizeClient.offlineMode) {
            switch (resourceId) {
                case 2:
                    PrizeClient.enqueue(2, "12345^Which city in Africa is also known as Kaapstad?^Durban^Kimberley^Cape Town^3^12345^What was Little Nell's surname in 'The Old Curiosity Shop'?^Murray^Trent^Orwell^2^12345^Which of these names did the novelist Ursala Bloom NOT use?^Mary Essex^Susan Emerson^Sheila Barnes^2^12345^Which of these is NOT the correct title of a book by Leon Garfield?^The Apprentices^Davies^Black Jack^2^");
                    return;
                case 4:
                    PrizeClient.enqueue(4, "12345^Which city in Africa is also known as Kaapstad?^Durban^Kimberley^Cape Town^3^12345^What was Little Nell's surname in 'The Old Curiosity Shop'?^Murray^Trent^Orwell^2^12345^Which of these names did the novelist Ursala Bloom NOT use?^Mary Essex^Susan Emerson^Sheila Barnes^2^12345^Which of these is NOT the correct title of a book by Leon Garfield?^The Apprentices^Davies^Black Jack^2^");
                    break;
                default:
                    break;
            }
            return;
        }
        GameScreen.showError(resourceId, GameScreen.listener.flushLog());
    }

    /**
     * Wraps the exit prompt shown by state 16, naming the current level when it is above 0.
     */
    private void showCategory() {
        hintLines = Config.wrapText(level > 0 ? CreditsText.exitPromptPrefix + level + "?" : CreditsText.exitPrompt, wrapChars);
    }

    /**
     * Starts a pulse in the first idle slot and returns false when all five are busy; a slot is
     * idle when its start is at least 512 ms old or lies after the current time. lastEffect lets
     * states 23 and 26 keep new pulses more than 256 ms apart.
     */
    private boolean addEffect(int x, int y, boolean flag) {
        long time = GameUtil.timerValues[3];
        int i = 0;
        while (i < 5) {
            if (effectStart[i] <= time && time - effectStart[i] < 512L) {
                i++;
                continue;
            }
            effectStart[i] = time;
            lastEffect = time;
            effectX[i] = x;
            effectY[i] = y;
            effectFlag[i] = flag;
            return true;
        }
        return false;
    }

    /**
     * Draws the running pulses of one group and reports whether any ran, so paint keeps the wheel
     * dirty until they end. The frame is the age >> 7, giving four 128 ms frames; at an age of 300
     * ms, frame 2 is cut from x = 2 * size of the strip.
     */
    private boolean drawEffects(Graphics g, boolean flag) {
        long time = GameUtil.timerValues[3];
        int size = pulseImage.getHeight();
        int half = size >> 1;
        boolean drawn = false;
        for (int i = 0; i < 5; i++) {
            if (effectFlag[i] == flag && (effectStart[i] <= time && time - effectStart[i] < 512L)) {
                int frame = (int) (time - effectStart[i]) >> 7;
                GameUtil.drawClipped(g, pulseImage, effectX[i] - half, effectY[i] - half, frame * size, 0, size, size);
                drawn = true;
            }
        }
        return drawn;
    }

    /**
     * Updates the number shown by drawTimer, ignoring -1 and unchanged values; a change forces a
     * full repaint.
     */
    private void setHighlight(int value) {
        if (value != -1 && value != shownValue) {
            shownValue = value;
            dirty = true;
        }
    }

    /**
     * Types bannerText into messageText over the first 512 ms (length * time >> 9 characters, so 5
     * of 10 at 256 ms) with a trailing cursor. After that it shows the whole text with the cursor
     * blinking every 256 ms, and the padding keeps the width at length + 1. Returns false from
     * 1536 ms on, which state 1 treats as a timeout.
     */
    private boolean typeText(int time) {
        int length = bannerText.length();
        boolean cursor;
        if (time < 512) {
            messageText = bannerText.substring(0, length * time >> 9);
            cursor = true;
        } else {
            messageText = bannerText;
            cursor = (time & 0x100) == 0;
        }
        if (cursor) {
            messageText = messageText + "_";
        } else {
            messageText = messageText + " ";
        }
        int padded = bannerText.length() + 1;
        while (messageText.length() < padded) {
            messageText = messageText + " ";
        }
        return time < 1536;
    }

    private void clearCounts() {
        for (int i = 0; i < 10; ++i) {
            counts[i] = 0;
        }
    }

    /**
     * The values drawn here are shown by drawScoreBox.
     */
    private static void randomizeCode() {
        code = 10000 + GameUtil.nextRandom(90000);
        codeSuffix = GameUtil.nextRandom(10);
    }

    /**
     * While SoundPlayer.delaySound is set, a sound is dropped rather than played when another one
     * is already playing.
     */
    private static void playSound(SoundPlayer sound) {
        boolean shouldPlay = true;
        if (SoundPlayer.delaySound && SoundPlayer.isAnyPlaying()) {
            shouldPlay = false;
        }
        if (shouldPlay) {
            GameScreen.playSound(sound);
        }
    }

    /**
     * Advances the game by one tick and returns false only when called in state 4, after the game
     * has ended. Every call first drains queued resources, so data that arrives mid-game is parsed
     * at once. The state blocks below are tested in order, so a block that sets a state tested
     * later lets that state run in the same call; states 47, 49, 17 and 7 return early.
     */
    public final boolean update() {
        if (state == 4) {
            GameScreen.setSoftLabels("", "");
            return false;
        }
        for (int resourceId = 1; resourceId <= 4; ++resourceId) {
            loadResource(resourceId);
        }
        resetPosition();
        // New game: resets the counters, draws the first stop and picks the level order. Resource
        // 1 (categorySizes) and loadImages (headerImage) must already have completed.
        if (state == 0) {
            log = "";
            resultShown = false;
            categoryIndex = 0;
            bestLevel = 0;
            level = 0;
            levelBonus = 0;
            blocks = 0;
            wheelPos = 0;
            repeatOverflow = false;
            stopPos = 0;
            effectKind = 0;
            showMessage(null);
            timer = -1;
            tries = 0;
            totalScore = 0;
            // The roulette pointer starts on a random slot, at that slot's angle.
            currentSlot = GameUtil.nextRandom(10);
            currentAngle = wheelAngles[currentSlot];
            spinWheel();
            pickCategory = -1;
            clearCounts();
            wheel.prepare();
            for (int i = 0; i < 5; ++i) {
                effectStart[i] = 4L;
            }
            // One level per category size.
            choices = new int[categorySizes.length];
            choiceCodes = new int[categorySizes.length];
            for (int i = 0; i < choices.length; i++) {
                // a category may not repeat within 8 levels, nor the same category and variant at all
                boolean unique = false;
                while (!unique) {
                    unique = true;
                    // With nine categories and an eight-level window, any nine consecutive levels
                    // use nine different categories.
                    pickCategory = GameUtil.nextRandom(9);
                    pickVariant = GameUtil.nextRandom(3);
                    for (int j = 1; j < 9 && i - j >= 0; j++) {
                        if (pickCategory == choices[i - j]) {
                            unique = false;
                            break;
                        }
                    }
                    for (int j = 0; j < i; j++) {
                        if (pickCategory == choices[j] && pickVariant == choiceCodes[j]) {
                            unique = false;
                            break;
                        }
                    }
                }
                if (unique) {
                    choices[i] = pickCategory;
                    choiceCodes[i] = pickVariant;
                }
            }
            int rowHeight = GameScreen.menuFont.getLineHeight();
            int headerHeight = headerImage.getHeight() + 1;
            int clearance = headerHeight + 2 + rowHeight + rowHeight + rowHeight + 1 + 2;
            // Each row of the level list is 2 + 5 * rowH + 1 pixels high, below a header and three
            // text rows. With a 320-pixel screen, a 20-pixel header and rowH 12, the clearance is
            // 62, and (320 - 62) / 63 gives 4 visible rows.
            visibleRows = (GameScreen.screenHeight - clearance) / (2 + 5 * rowHeight + 1);
            int[] ranges = new int[categorySizes.length];
            for (int i = 0; i < ranges.length; ++i) {
                // Sizes are shifted by 6 into the 64ths used for wheel positions.
                ranges[i] = categorySizes[i] << 6;
            }
            board.setPath(ranges, choices);
            state = 11;
        }
        if (state == 11) {
            // Level start: loads the category picture, name and bonus, and bounds the wheel by the
            // category size before state 10 shows the intro.
            pickCategory = choices[categoryIndex];
            pickVariant = choiceCodes[categoryIndex];
            shownValue = 0;
            WarpStarfield.loadFrame(pickCategory);
            randomizeCode();
            category = CreditsText.messageTexts[pickCategory * 3 + pickVariant << 1];
            scoreGained = categoryBonus[categoryIndex] + levelBonus;
            pointsPerQuestion = categorySizes[categoryIndex];
            wheel.setBounds(0, pointsPerQuestion);
            GameScreen.clearKeys();
            state = 10;
        }
        if (state == 1) {
            boolean timedOut = false;
            boolean playerMode = mode == 2;
            // Mode 1 types its banner and moves on by itself once typeText passes 1536 ms.
            if (mode == 1) {
                wheel.dirty = true;
                if (!typeText(GameUtil.getTimerA())) {
                    timedOut = true;
                }
            } else if (!playerMode) {
                wheel.resetTarget();
            }
            // Only mode 0 may open the exit prompt here, with key bit 16; key bit 32 or a banner
            // timeout continues.
            boolean canStop = !playerMode && mode != 1;
            GameScreen.setSoftLabels(canStop ? (level > 0 ? CreditsText.tipSeven : CreditsText.softKeyRight) : "", playerMode ? CreditsText.hintEight : CreditsText.tipNine);
            if (!timedOut && !GameScreen.isKeyPressed(32)) {
                if (canStop && GameScreen.isKeyPressed(16)) {
                    GameScreen.clearKeys();
                    dirty = true;
                    showCategory();
                    nextState = 1;
                    state = 16;
                }
            } else {
                GameScreen.clearKeys();
                setHighlight(pendingValue);
                if (mode == 1) {
                    // A free move goes straight to the board animation; other modes ask a question
                    // first.
                    board.beginLeg(categoryIndex, wheel.position, pendingValue << 6);
                    state = 8;
                } else {
                    state = 5;
                }
            }
        }
        if (state == 37) {
            GameScreen.setSoftLabels("", "");
            // Key indexes 1 to 3 pick the menu choices 0 to 2.
            int key = GameScreen.keyBitIndex();
            if (key >= 1 && key <= 3) {
                GameScreen.clearKeys();
                choiceIndex = key - 1;
                // Choice 0 fails at once against a kind-1 target and costs an attempt. Otherwise
                // choices 0 and 1 lead to a question, while choice 2 zeroes the attempts and lets
                // the target move once, which ends the round.
                if (targetKind == 1 && choiceIndex == 0) {
                    GameUtil.setLimitA(1500);
                    showMessage(CreditsText.tipTen);
                    timer--;
                    state = 39;
                    dirty = true;
                } else if (choiceIndex != 2) {
                    state = 5;
                } else {
                    timer = 0;
                    repeats = 1;
                    showMessage("");
                    state = 44;
                }
            }
        }
        if (state == 21) {
            // Waits for the wheel to settle while the target stays pinned to its home point in
            // wheel coordinates. Then it opens the menu with three attempts; kind-1 targets need
            // two hits, all others one.
            if (wheel.isReady()) {
                timer = 3;
                phase = 5;
                needsRedraw = true;
                spriteY = 0;
                spriteX = 0;
                dirty = true;
                choiceIndex = -1;
                hitsLeft = targetKind == 1 ? 2 : 1;
                jitterDir = GameUtil.nextRandom(2) == 0 ? -1 : 1;
                jitter = 0;
                state = 37;
            } else {
                wheel.update(200);
                spriteX = homeX - wheel.lastOriginX;
                spriteY = homeY - wheel.lastOriginY;
            }
        }
        if (state == 5) {
            GameScreen.setSoftLabels("", "");
            // An empty pool asks for built-in questions (id 4 for special events, 2 otherwise) and
            // waits in state 14.
            if (answers[mode == 2 ? 1 : 0].size() == 0) {
                loadBuiltInQuiz(mode == 2 ? 4 : 2);
                state = 14;
            } else {
                state = 15;
            }
        }
        // Waits until no message is on screen; a fetch failure (status above 0) ends the game with
        // result 3 and level 0.
        if (state == 14 && GameScreen.messageState == -1) {
            if (PrizeClient.status == 0 && answers[mode == 2 ? 1 : 0].size() > 0) {
                state = 15;
            } else if (PrizeClient.status > 0) {
                GameScreen.clearKeys();
                level = 0;
                GameUtil.setLimitA(1);
                resultCode = 3;
                state = 4;
            }
        }
        if (state == 15) {
            // Takes the question at the front of the pool; PrizeView.maxChoices is 1 for normal
            // questions and 2 for special ones.
            int module = mode == 2 ? 1 : 0;
            Object[] row = (Object[]) answers[module].elementAt(0);
            answers[module].removeElementAt(0);
            questionId = ((Integer) row[0]).intValue();
            int correctIndex = ((Integer) row[5]).intValue();
            PrizeView.setupItems((String) row[1] + "?", new String[]{
                (String) row[2], (String) row[3], (String) row[4]
            }, correctIndex);
            PrizeView.maxChoices = 1 + module;
            PrizeView.openMenu();
            GameUtil.setLimitA(100);
            state = 30;
        }
        // Normal questions wait 100 ms before the 15 s answer timer starts, while special
        // questions start at once.
        if (state == 30 && (mode == 2 || GameUtil.isLimitAExpired())) {
            PrizeView.markDirty(false, true, false, true, true);
            GameUtil.setLimitA(15000);
            state = 6;
        }
        if (state == 6) {
            PrizeView.markDirty(false, false, false, false, true);
            int pressedKey = -1;
            elapsed = GameUtil.getTimerA();
            // A timeout counts as a wrong answer. In normal play it costs one life per visible
            // option beyond the first, so three visible options cost two lives.
            if (GameUtil.isLimitAExpired()) {
                lastAnswer = 1;
                int visible = PrizeView.countOptions();
                if (mode != 2) {
                    lives -= visible - 1;
                }
                playSound(sndWrong);
            } else if ((pressedKey = GameScreen.keyBitIndex()) != -1) {
                // A result of 1 is handled as wrong and 2 as right. Any non-zero result is logged
                // as the prefix plus the key index added to questionId, so key 2 on question 12345
                // logs "q12347".
                lastAnswer = PrizeView.select(pressedKey - 1);
                if (lastAnswer == 1) {
                    playSound(sndWrong);
                    if (mode != 2) {
                        lives--;
                    }
                } else if (lastAnswer == 2) {
                    playSound(sndCorrect);
                }
                if (lastAnswer != 0) {
                    String prefix = mode == 2 ? "s" : "q";
                    appendLog(prefix + (pressedKey + questionId));
                }
            }
            // The question closes when PrizeView reports it answered, when lives run out, or after
            // any key in special mode, and the result stays visible for 1.5 s or until key bit 32.
            if (PrizeView.isAnswered() || lives < 0 || pressedKey != -1 && mode == 2) {
                GameUtil.setLimitA(1500);
                state = 13;
            }
        }
        if (state == 13 && (GameUtil.isLimitAExpired() || GameScreen.isKeyPressed(32))) {
            PrizeView.closeMenu();
            GameScreen.clearKeys();
            // Special event outcomes: a right answer to choice 0 asks a second question
            // (choiceIndex 3), and a right second answer wins the round. Choice 1 fires a shot
            // aimed at the target centre when right, or just outside the cursor box when wrong,
            // and any other wrong answer costs an attempt.
            if (mode == 2) {
                GameUtil.setLimitA(0);
                boolean correctChoice = lastAnswer == 2;
                if (correctChoice) {
                    if (choiceIndex == 0) {
                        choiceIndex = 3;
                        state = 5;
                    } else if (choiceIndex == 3) {
                        choiceIndex = -1;
                        GameUtil.setLimitA(1500);
                        showMessage(CreditsText.tipEleven);
                        timer = -2;
                        state = 39;
                        dirty = true;
                    } else {
                        travelY = 0;
                        travelX = 0;
                    }
                } else if (choiceIndex == 1) {
                    // The miss point sits half a cursor plus one pixel from the centre on one axis
                    // and anywhere across the cursor on the other.
                    int halfTravel = cursorSize >> 1;
                    if (GameUtil.nextRandom(2) == 0) {
                        travelX = GameUtil.nextRandom(2) == 0 ? -halfTravel - 1 : halfTravel + 1;
                        travelY = GameUtil.nextRandom(cursorSize) - halfTravel;
                    } else {
                        travelY = GameUtil.nextRandom(2) == 0 ? -halfTravel - 1 : halfTravel + 1;
                        travelX = GameUtil.nextRandom(cursorSize) - halfTravel;
                    }
                } else {
                    choiceIndex = -1;
                    timer--;
                    GameUtil.setLimitA(1500);
                    showMessage(CreditsText.tipTwelve);
                    state = 39;
                    dirty = true;
                }
                if (choiceIndex == 1) {
                    showMessage("");
                    GameUtil.setLimitA(1000);
                    state = 47;
                }
            } else if (lives >= 0) {
                board.beginLeg(categoryIndex, wheel.position, pendingValue << 6);
                state = 8;
            } else {
                dirty = true;
                state = 7;
            }
        }
        // With delaySound set, waits until nothing is playing (or 1 s has passed) before loading
        // the two shot sounds. Returning ends the tick, and paint draws nothing in states 47 to
        // 50.
        if (state == 47) {
            if (!SoundPlayer.delaySound) {
                state = 48;
                return true;
            }
            if (!SoundPlayer.isAnyPlaying() || GameUtil.isLimitAExpired()) {
                sndTick.load();
                sndBuzz.load();
                state = 48;
                return true;
            }
        }
        // Fires the shot from startX and startY and uses up an attempt; kind-2 targets move twice
        // after a miss instead of once.
        if (state == 48) {
            GameUtil.setLimitA(0);
            frameIndex = 0;
            posX = startX;
            posY = startY;
            timer--;
            dirty = true;
            playSound(sndTick);
            repeats = targetKind == 2 ? 2 : 1;
            state = 22;
        }
        // After the 1.5 s message, a completed chain (timer -2) moves on to the reward, and a
        // kind-1 or kind-2 target gets one move. A kind-0 target returns to the menu while
        // attempts remain; otherwise the round ends.
        if (state == 39 && GameUtil.isLimitAExpired()) {
            GameScreen.clearKeys();
            if (timer == -2) {
                state = 28;
            } else if (targetKind != 0) {
                repeats = 1;
                state = 44;
            } else if (timer > 0) {
                phase = 5;
                needsRedraw = true;
                state = 37;
            } else {
                showMessage(CreditsText.tipThirteen);
                state = 41;
            }
        }
        if (state == 22) {
            // Linear flight over 1024 ms, with frame 1 after 512 ms and frame 2 after 768 ms; with
            // startX 22, travelX 0 and 512 ms elapsed, posX = 22 + (-22 * 512 >> 10) = 11.
            int elapsed = GameUtil.getTimerA();
            wheel.dirty = true;
            if (elapsed < 1024) {
                if (elapsed > 768) {
                    frameIndex = 2;
                } else if (elapsed > 512) {
                    frameIndex = 1;
                }
                posX = startX + ((travelX - startX) * elapsed >> 10);
                posY = startY + ((travelY - startY) * elapsed >> 10);
            } else {
                GameUtil.setLimitA(1000);
                state = 49;
            }
        }
        // The same wait as state 47, except that only a right answer loads the hit sound.
        if (state == 49) {
            if (!SoundPlayer.delaySound) {
                state = 50;
                return true;
            }
            if (!SoundPlayer.isAnyPlaying() || GameUtil.isLimitAExpired()) {
                if (lastAnswer == 2) {
                    sndBuzz.load();
                }
                state = 50;
                return true;
            }
        }
        if (state == 50) {
            // A right answer counts a hit; when no hits are left, finalRound is set and state 23
            // leads on to the reward.
            if (lastAnswer == 2) {
                finalRound = --hitsLeft <= 0;
                GameUtil.setLimitA(0);
                playSound(sndBuzz);
                GameUtil.setLimitA(0);
                showMessage(finalRound ? CreditsText.tipFourteen : CreditsText.tipFifteen);
                state = 23;
            } else {
                state = 44;
            }
        }
        // The target acts once per remaining repeat: a draw of 0 picks moveChoice 0, otherwise a
        // second draw picks 2 or 1. Move 2 aims just past an edge of the wheel area. Moves 0 and 1
        // aim into the quarter up and left of the centre, since centerX equals halfW and centerY
        // equals halfH.
        if (state == 44) {
            repeats--;
            GameUtil.setLimitA(0);
            if (GameUtil.nextRandom(2) == 0) {
                moveChoice = 0;
            } else {
                moveChoice = GameUtil.nextRandom(2) == 0 ? 2 : 1;
            }
            if (moveChoice == 2) {
                int width = GameScreen.screenWidth;
                int height = panelTop;
                if (GameUtil.nextRandom(2) == 0) {
                    travelX = GameUtil.nextRandom(2) == 0 ? -(width >> 1) - 1 : (width >> 1) + 1;
                    travelY = GameUtil.nextRandom(height) - (height >> 1);
                } else {
                    travelY = GameUtil.nextRandom(2) == 0 ? -(height >> 1) - 1 : (height >> 1) + 1;
                    travelX = GameUtil.nextRandom(width) - (width >> 1);
                }
            } else {
                int halfW = GameScreen.screenWidth >> 1;
                int halfH = panelTop >> 1;
                travelX = GameUtil.nextRandom(halfW) - centerX;
                travelY = GameUtil.nextRandom(halfH) - centerY;
            }
            frameIndex = 2;
            posX = 0;
            posY = 0;
            playSound(sndTick);
            state = 24;
        }
        if (state == 24) {
            // The arrow flies from the centre to travelX and travelY in 1024 ms. At the end, move
            // 2 leaves no effect, move 0 starts the 2 s heavy shake of state 26, which costs a
            // life, and move 1 starts the 1 s light shake of state 27, which does not.
            int elapsed = GameUtil.getTimerA();
            wheel.dirty = true;
            if (elapsed < 1024) {
                if (elapsed > 512) {
                    frameIndex = 0;
                } else if (elapsed > 256) {
                    frameIndex = 1;
                }
                posX = 0 + (travelX * elapsed >> 10);
                posY = 0 + (travelY * elapsed >> 10);
            } else {
                GameScreen.clearKeys();
                if (moveChoice == 2) {
                    if (repeats > 0) {
                        state = 44;
                    } else if (timer > 0) {
                        phase = 5;
                        needsRedraw = true;
                        state = 37;
                    } else {
                        showMessage(CreditsText.tipThirteen);
                        state = 41;
                    }
                } else {
                    addEffect(centerX + posX, centerY + posY, false);
                    if (moveChoice == 0) {
                        wheel.shakeRange = difficulty == 2 ? 8 : (difficulty == 0 ? 3 : 5);
                        playSound(sndBuzz);
                        showMessage(CreditsText.tipSixteen);
                        state = 26;
                        GameUtil.setLimitB(0);
                        effectKind = 1;
                    } else {
                        wheel.shakeRange = difficulty == 2 ? 2 : 1;
                        playSound(sndSpin);
                        showMessage(CreditsText.tipSeventeen);
                        state = 27;
                    }
                    GameUtil.setLimitA(0);
                }
            }
        }
        if (state == 26) {
            dirty = true;
            long time = GameUtil.timerValues[3];
            int elapsed = GameUtil.getTimerA();
            // While more than 512 ms of the 2048 remain, a full-screen pulse may start, on a
            // one-in-two draw and at most once per 256 ms. The tint grows as elapsed * 192 >> 11,
            // so it is 96 at 1024 ms.
            if (2048 - elapsed > 512 && GameUtil.nextRandom(2) == 0
                    && (time < lastEffect || time - lastEffect > 256L)) {
                addEffect(GameUtil.nextRandom(GameScreen.screenWidth), GameUtil.nextRandom(GameScreen.screenHeight), true);
            }
            int intensity = elapsed * 192 >> 11;
            wheel.backColor = GameUtil.packColor(intensity, intensity, intensity >> 1);
            if (elapsed >= 2048) {
                wheel.shakeRange = 0;
                wheel.backColor = 0;
                if (repeats > 0) {
                    state = 44;
                } else if (timer > 0) {
                    phase = 5;
                    needsRedraw = true;
                    state = 37;
                } else {
                    showMessage(CreditsText.tipThirteen);
                    state = 41;
                }
                dirty = true;
                effectKind = 0;
                // The life is taken after the next state is chosen, and running out overrides that
                // choice with game over.
                lives--;
                if (lives < 0) {
                    state = 7;
                }
            }
        }
        if (state == 27) {
            wheel.dirty = true;
            int elapsed = GameUtil.getTimerA();
            // A 512 ms flash whose intensity climbs from 64 towards 192; at 256 ms it is (256 *
            // 128 >> 9) + 64 = 128.
            if (elapsed < 512) {
                int intensity = (elapsed * 128 >> 9) + 64;
                wheel.backColor = GameUtil.packColor(intensity >> 1, intensity >> 1, intensity);
            } else {
                wheel.backColor = 0;
            }
            if (elapsed >= 1024) {
                wheel.shakeRange = 0;
                wheel.backColor = 0;
                if (repeats > 0) {
                    state = 44;
                } else if (timer > 0) {
                    phase = 5;
                    needsRedraw = true;
                    state = 37;
                } else {
                    showMessage(CreditsText.tipThirteen);
                    state = 41;
                }
            }
        }
        if (state == 23) {
            wheel.dirty = true;
            long time = GameUtil.timerValues[3];
            int elapsed = GameUtil.getTimerA();
            // A final hit lingers for 1500 ms and other hits for 750 ms; pulses land within range
            // pixels of the centre while elapsed is under 988 ms.
            int threshold = finalRound ? 1500 : 750;
            if (1500 - elapsed > 512 && GameUtil.nextRandom(2) == 0
                    && (time < lastEffect || time - lastEffect > 256L)) {
                int range = difficulty == 0 ? 5 : 10;
                int x = centerX + GameUtil.nextRandom(range * 2 + 1) - range;
                int y = centerY + GameUtil.nextRandom(range * 2 + 1) - range;
                addEffect(x, y, false);
            }
            if (elapsed >= threshold) {
                if (finalRound) {
                    state = 38;
                } else if (timer > 0) {
                    phase = 5;
                    needsRedraw = true;
                    state = 37;
                } else {
                    showMessage(CreditsText.tipThirteen);
                    state = 41;
                }
            }
        }
        if (state == 38) {
            // Rewards by event: -1 restores a life while lives are below 4. -2 adds
            // nextRandom(rollRange) + 1 blocks capped at 11, so 9 blocks and a roll of 4 add 2. -3
            // adds rewardBase to the level bonus. Blocks and bonus are applied in state 25.
            if (pendingEvent == -1) {
                appendLog("re");
                bannerText = CreditsText.tipEighteen;
                if (lives < 4) {
                    lives++;
                    effectKind = 1;
                }
            } else if (pendingEvent == -2) {
                int value = GameUtil.nextRandom(rollRange) + 1;
                if (blocks + value > 11) {
                    value = 11 - blocks;
                }
                appendLog("rh" + value);
                effectKind = 2;
                effectAmount = value;
                GameUtil.setLimitB(2048);
                bannerText = "+" + value + CreditsText.tipNineteen;
            } else {
                int reward = rewardBase;
                effectKind = 3;
                effectAmount = reward;
                appendLog("rc" + reward);
                GameUtil.setLimitB(2048);
                bannerText = "\u00b8" + reward;
                showMessage(CreditsText.tipTwenty + reward);
            }
            messageText = "";
            GameUtil.setLimitA(0);
            state = 25;
        }
        // The banner types for 512 ms and the reward shows for another 2048 ms; only then is it
        // applied and the round closed.
        if (state == 25) {
            wheel.dirty = true;
            int elapsed = GameUtil.getTimerA();
            typeText(elapsed);
            elapsed -= 512;
            if (elapsed > 2048) {
                effectKind = 0;
                if (pendingEvent == -2) {
                    blocks += effectAmount;
                } else if (pendingEvent == -3) {
                    levelBonus += effectAmount;
                    level += effectAmount;
                    bestLevel += effectAmount;
                    scoreGained += effectAmount;
                }
                timer = -1;
                dirty = true;
                showMessage(null);
                wheel.retreat();
                state = 9;
            }
        }
        // After a warp the block count starts again from 0.
        if (state == 3 && wheel.isIdle()) {
            blocks = 0;
            effectKind = 0;
            wheel.setWarp(false);
            state = 9;
        }
        // Round over without a win: retreats the wheel, and once it is ready sets its target to 50
        // with 1024, then waits until it is idle; key bit 32 runs it to rest at once.
        if (state == 41) {
            wheel.retreat();
            state = 42;
        }
        if (state == 42) {
            if (wheel.isReady()) {
                wheel.retreating = true;
                wheel.setTarget(50, 1024);
                playSound(sndBonus);
                state = 43;
            } else {
                wheel.update(200);
                spriteX = homeX - wheel.lastOriginX;
                spriteY = homeY - wheel.lastOriginY;
            }
        }
        if (state == 43) {
            if (GameScreen.isKeyPressed(32)) {
                while (!wheel.isIdle()) {
                    wheel.update(200);
                }
                GameScreen.clearKeys();
            }
            if (wheel.isIdle()) {
                wheel.retreating = false;
                GameScreen.setSoftLabels("", "");
                state = 9;
            }
        }
        // Winning chain: the target slides from its home point to its end point over 1024 ms, and
        // the reward follows.
        if (state == 28) {
            GameUtil.setLimitA(1024);
            state = 40;
        }
        if (state == 40) {
            int elapsed = GameUtil.getTimerA();
            if (elapsed < 1024) {
                spriteX = homeX + ((endX - homeX) * elapsed >> 10) - wheel.lastOriginX;
                spriteY = homeY + ((endY - homeY) * elapsed >> 10) - wheel.lastOriginY;
                wheel.dirty = true;
            } else {
                if (timer == -2) {
                    state = 38;
                } else {
                    state = 41;
                }
                timer = -1;
            }
        }
        // Once the board leg animation ends, the wheel travels pendingValue units, with 1024
        // instead of 512 as the second argument for moves above 30; the move is logged as "w" plus
        // the value.
        if (state == 8 && !board.tick()) {
            dirty = true;
            wheel.setTarget(pendingValue, pendingValue > 30 ? 1024 : 512);
            GameScreen.clearKeys();
            GameScreen.setSoftLabels("", CreditsText.softKeyBlank);
            if (pendingValue > 30) {
                playSound(sndBonus);
            }
            appendLog("w" + pendingValue);
            state = 2;
        }
        if (state == 2) {
            // Shows the remaining distance each tick; key bit 32 runs the wheel to rest at once.
            int distance = wheel.positionLimit - wheel.position >> 6;
            showMessage(String.valueOf(distance) + CreditsText.tipThree);
            if (GameScreen.isKeyPressed(32)) {
                while (!wheel.isIdle()) {
                    wheel.update(200);
                }
                GameScreen.clearKeys();
            }
            if (wheel.isIdle()) {
                GameScreen.setSoftLabels("", "");
                state = 9;
            }
        }
        if (state == 9) {
            // Picks the next stop once the wheel is ready. With 11 blocks, the window moves and
            // repeatCount stops are summed into one move, and repeatOverflow makes the following
            // spin move the window again. Reaching positionLimit finishes the level: level becomes
            // the bonus, the category size joins totalScore, and a life is restored if lives are
            // below 4.
            if (wheel.isReady()) {
                timer = -1;
                if (blocks == 11) {
                    advanceWheel();
                    spinSteps(repeatCount);
                    repeatOverflow = true;
                } else {
                    spinWheel();
                }
                dirty = true;
                if (wheel.position == wheel.positionLimit) {
                    GameScreen.clearKeys();
                    level = scoreGained;
                    totalScore += pointsPerQuestion;
                    playSound(sndEnd);
                    if (lives < 4) {
                        lives++;
                        GameUtil.setLimitB(2048);
                        effectKind = 1;
                    }
                    state = 12;
                } else {
                    state = 20;
                }
            } else {
                wheel.update(200);
                spriteX = homeX - wheel.lastOriginX;
                spriteY = homeY - wheel.lastOriginY;
            }
        }
        // The result page is built only once; statusItem is redrawn every tick so the restored
        // life lamp can blink until limit B runs out.
        if (state == 12) {
            if (!resultShown) {
                buildResultScreen();
            }
            if (effectKind == 1 && GameUtil.isLimitBExpired()) {
                effectKind = 0;
            }
            statusItem.dirty = true;
            GameScreen.setSoftLabels(level > 0 ? CreditsText.tipSeven : "", CreditsText.softKeyBlank);
            if (GameScreen.isKeyPressed(32)) {
                GameScreen.closeMenu();
                resultShown = false;
                appendLog("c" + categoryIndex);
                GameScreen.clearKeys();
                effectKind = 0;
                state = 31;
            } else if (level > 0 && GameScreen.isKeyPressed(16)) {
                GameScreen.closeMenu();
                resultShown = false;
                GameScreen.clearKeys();
                dirty = true;
                showCategory();
                effectKind = 0;
                nextState = 12;
                state = 16;
            }
        }
        if (state == 31) {
            GameScreen.setSoftLabels("", CreditsText.softKeyBlank);
            // Key bits 4 and 8 scroll the list; key bit 32 moves to the next level or, after the
            // last one, to the final screen.
            if (GameScreen.isKeyPressed(4)) {
                if (scrollTop > 0) {
                    scrollTop--;
                }
                GameScreen.clearKeys();
            } else if (GameScreen.isKeyPressed(8)) {
                if (scrollTop + visibleRows < choices.length) {
                    scrollTop++;
                }
                GameScreen.clearKeys();
            } else if (GameScreen.isKeyPressed(32)) {
                SoundPlayer.stopCurrent();
                GameScreen.clearKeys();
                if (categoryIndex + 1 < categorySizes.length) {
                    categoryIndex++;
                    // The new level lands on the second-last visible row: index 5 with 4 visible
                    // rows gives scrollTop 3, showing rows 3 to 6.
                    scrollTop = categoryIndex - visibleRows + 2;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    } else if (scrollTop + visibleRows > choices.length) {
                        scrollTop = choices.length - visibleRows;
                    }
                    GameScreen.clearKeys();
                    state = 11;
                } else {
                    state = 19;
                }
            }
        }
        if (state == 19) {
            GameScreen.setSoftLabels("", CreditsText.softKeyBlank);
            if (GameScreen.isKeyPressed(32)) {
                GameScreen.clearKeys();
                dirty = true;
                state = 17;
            }
        }
        if (state == 10) {
            // Continues on key bit 32, or by itself once level is above 0, and logs "l" plus the
            // level index.
            if (GameScreen.isKeyPressed(32) || level > 0) {
                if (level == 0) {
                    randomizeCode();
                }
                appendLog("l" + categoryIndex);
                GameScreen.clearKeys();
                state = firstRun ? 45 : 20;
            } else {
                GameScreen.setSoftLabels("", CreditsText.softKeyBlank);
            }
        }
        if (state == 45) {
            if (GameScreen.isKeyPressed(32)) {
                firstRun = false;
                state = 20;
            } else {
                GameScreen.setSoftLabels("", CreditsText.softKeyBlank);
            }
        }
        if (state == 20) {
            GameScreen.clearKeys();
            dirty = true;
            GameUtil.setLimitA(0);
            // With 11 blocks, the move runs as a warp with colons in the timer display; special
            // events place the target and wait for the wheel; other stops spin the roulette first.
            if (blocks == 11) {
                GameScreen.clearKeys();
                setHighlight(-2);
                showMessage(CreditsText.tipTwentyOne);
                wheel.setWarp(true);
                wheel.setTarget(pendingValue, pendingValue > 30 ? 1024 : 512);
                effectKind = 4;
                appendLog("t" + pendingValue);
                if (pendingValue > 30) {
                    playSound(sndBonus);
                }
                state = 3;
            } else if (mode == 2) {
                playSound(sndStart);
                showMessage(CreditsText.tipTwentyTwo);
                wheel.startAt(homeX, homeY);
                state = 21;
            } else {
                state = 32;
            }
        }
        if (state == 32) {
            dirty = true;
            // phase 4 makes drawPanel show the roulette.
            phase = 4;
            pointerSlot = 0;
            GameUtil.setLimitA(0);
            GameScreen.clearKeys();
            wheel.resetTarget();
            state = 33;
        }
        if (state == 33) {
            GameScreen.setSoftLabels(level > 0 ? CreditsText.tipSeven : CreditsText.softKeyRight, CreditsText.tipNine);
            if (GameScreen.isKeyPressed(32)) {
                // The distance counts slots from the pointer to the target, from 0 to 9;
                // currentSlot 7 and stopIndex 2 give -5 + 10 = 5.
                int distance = stopIndex - currentSlot;
                if (distance < 0) {
                    distance += wheelAngles.length - 1;
                }
                // the lowest bit of the gauge decides the number of extra turns
                if (distance < (wheelAngles.length - 1) / 2) {
                    pointerSlot &= ~1;
                } else {
                    pointerSlot |= 1;
                }
                GameScreen.clearKeys();
                startSlot = currentSlot;
                // The travel is full turns of 10 slots plus the distance, held as 16.16 fixed
                // point and timed at 3000 ms plus 250 ms per turn. With T = duration >> 7 ticks,
                // spinAccel = -2D / T² and spinSpeed = 2D / T, so speed * T + accel * T² / 2 = D
                // and the pointer slows to rest on the target. Example: 2 turns and a distance of
                // 3 travel 23 slots in 3500 ms, so T = 27.
                int steps = pointerSlot / 2 + 1;
                targetSlot = stopIndex;
                int travel = steps * (wheelAngles.length - 1) + distance;
                spinPacked = travel << 16;
                int spinDuration = 3000 + steps * 250;
                GameUtil.setLimitA(spinDuration);
                int durationShift = spinDuration >> 7;
                spinAccel = -2 * spinPacked / (durationShift * durationShift);
                spinSpeed = -spinAccel * durationShift;
                needsRedraw = true;
                state = 34;
            } else if (GameScreen.isKeyPressed(16)) {
                GameScreen.clearKeys();
                dirty = true;
                showCategory();
                nextState = 33;
                state = 16;
            } else {
                // The gauge sweeps 0 to 9 and back, one step per 32 ms: at 400 ms, (400 >> 5) % 20
                // = 12, which folds to 7.
                int gaugeSlot = (GameUtil.getTimerA() >> 5) % 20;
                if (gaugeSlot > 9) {
                    gaugeSlot = 19 - gaugeSlot;
                }
                if (pointerSlot != gaugeSlot) {
                    pointerSlot = gaugeSlot;
                    needsRedraw = true;
                }
            }
        }
        if (state == 34) {
            GameScreen.setSoftLabels("", CreditsText.softKeyBlank);
            if (!GameUtil.isLimitAExpired() && !GameScreen.isKeyPressed(32)) {
                // t counts 128 ms ticks. The whole part of distance adds slots, and the fraction
                // interpolates between the slot's angles, so slot 3 (90 to 135) at its halfway
                // point gives 112.
                int t = GameUtil.getTimerA() >> 7;
                int distance = spinSpeed * t + (spinAccel * t * t >> 1);
                currentSlot = (startSlot + (distance >> 16)) % (wheelAngles.length - 1);
                int span = wheelAngles[currentSlot + 1] - wheelAngles[currentSlot];
                int frac = distance & 0xFFFF;
                int angle = wheelAngles[currentSlot] + (frac * span >> 16);
                int cappedAngle = angle % 360;
                if (cappedAngle != currentAngle) {
                    needsRedraw = true;
                    currentAngle = cappedAngle;
                }
            } else {
                // A timeout or key bit 32 snaps the pointer to the target slot.
                needsRedraw = true;
                currentSlot = targetSlot;
                currentAngle = wheelAngles[currentSlot];
                GameScreen.clearKeys();
                GameUtil.setLimitA(1500);
                state = 35;
            }
        }
        if (state == 35) {
            needsRedraw = true;
            if (GameUtil.isLimitAExpired()) {
                needsRedraw = true;
                currentSlot = targetSlot;
                state = 36;
            } else {
                // The target slot blinks off (currentSlot -1) for the first 256 ms of every 1024
                // ms while the 1.5 s hold lasts.
                int blinkBit = GameUtil.getTimerA() & 0x300;
                if (blinkBit == 0) {
                    currentSlot = -1;
                } else {
                    currentSlot = targetSlot;
                }
            }
        }
        if (state == 36) {
            GameScreen.clearKeys();
            // Mode 1 shows its banner in state 1; otherwise a question follows.
            if (mode == 1) {
                GameUtil.setLimitA(0);
                state = 1;
            } else {
                setHighlight(pendingValue);
                state = 5;
            }
        }
        if (state == 16) {
            // Exit prompt: key bit 32 quits, and key bit 16 returns to nextState.
            GameScreen.setSoftLabels(CreditsText.softKeyLeft, CreditsText.softKeyRight);
            if (GameScreen.isKeyPressed(32)) {
                GameScreen.clearKeys();
                dirty = true;
                state = 17;
            } else if (GameScreen.isKeyPressed(16)) {
                GameScreen.clearKeys();
                dirty = true;
                state = nextState;
            }
        }
        if (state == 17) {
            // from the leg screen (12) the finished leg is already counted
            totalScore += nextState == 12 ? 0 : wheel.position >> 6;
            resultCode = 1;
            state = 4;
            return true;
        }
        if (state == 7) {
            // Out of lives: the distance covered in this level is added to the total, and level
            // falls back to bestLevel.
            totalScore += wheel.position >> 6;
            level = bestLevel;
            resultCode = 0;
            state = 4;
            return true;
        }
        return true;
    }

    /**
     * Draws the HUD strip. With back set, the right end holds the clock and ten ticks, with 10 -
     * elapsed / 1500 of them lit (7600 ms leaves 5); the ticks are skipped in state 30. Five life
     * lamps follow, lives + 1 of them lit, each taken from the lit left half or the unlit right
     * half of the image.
     */
    public final void drawHud(Graphics g, int x, int y, int wid, int hei, boolean back) {
        GameUtil.drawClipped(g, backgroundImage, x, y, 0, 0, wid, backgroundImage.getHeight());
        if (back) {
            int w = clockImage.getWidth();
            int dx = x + wid - w;
            int dy = y;
            g.drawImage(clockImage, dx, dy, 0);
            int inc = 10 - elapsed / 1500;
            dx = dx + (difficulty == 0 ? 4 : 3);
            if (state != 30) {
                int t = inc;
                // the last ticks blink
                if (inc < 4 && (elapsed & 0x80) != 0) {
                    t = 0;
                }
                int gap = difficulty == 0 ? 1 : 2;
                int tickW = tickImage.getWidth() >> 1;
                for (int i = 0; i < 10; i++) {
                    GameUtil.drawClipped(g, tickImage, dx, dy, i < t ? 0 : tickW, 0, tickW, tickImage.getHeight());
                    dx += tickW + gap;
                }
            }
            wid -= w;
        }
        int w = livesImage.getWidth() >> 1;
        int dx = x + (wid - w * 5 - 20) - 2;
        int dy = y + hei - livesImage.getHeight() - 1 + 1;
        int t = lives + 1;
        // While effectKind is 1, the newest lamp blinks off in every other 256 ms period.
        if (effectKind == 1 && (GameUtil.getTimerB() & 0x100) == 0) {
            t--;
        }
        for (int i = 0; i < 5; ++i) {
            GameUtil.drawClipped(g, livesImage, dx, dy, i < t ? 0 : w, 0, w, livesImage.getHeight());
            dx += w + 5;
        }
    }

    /**
     * Draws the timer display right-aligned at x, cut to wid, and at the bottom of the screen when
     * y is -1. Unless locked is set or shownValue is -1, it adds two characters at
     * profile-specific offsets: 47 draws '4' then '7', and -2 draws two colons.
     */
    public static void drawTimer(Graphics g, int x, int y, int wid, boolean locked) {
        Image image = locked ? lockedTimerImage : timerImage;
        int w = image.getWidth();
        if (w > wid) {
            w = wid;
        }
        x -= w;
        if (y == -1) {
            y = GameScreen.screenHeight - image.getHeight() - 1;
        }
        GameUtil.drawClipped(g, image, x, y, 0, 0, w, image.getHeight());
        if (locked || shownValue == -1) {
            return;
        }
        char d1, d2;
        if (shownValue == -2) {
            d1 = d2 = ':';
        } else {
            int q = shownValue / 10;
            d1 = (char) ('0' + q);
            d2 = (char) ('0' + (shownValue - q * 10));
        }
        if (difficulty == 2) {
            digitFont.drawString(g, x + 108 + 2, y, String.valueOf(d1), 0);
            digitFont.drawString(g, x + 108 + 12, y, String.valueOf(d2), 0);
        } else {
            int dx = difficulty == 0 ? 53 : 75;
            digitFont.drawString(g, x + dx + (difficulty == 0 ? 3 : 2), y, String.valueOf(d1), 0);
            digitFont.drawString(g, x + dx + (difficulty == 0 ? 9 : 10), y, String.valueOf(d2), 0);
        }
    }

    /**
     * Draws the header right-aligned at x, writes code right-aligned to a profile column with one
     * digit per character width plus 1, and then writes codeSuffix in its own column.
     */
    public static void drawScoreBox(Graphics g, int x, int y, int wid) {
        Image image = headerImage;
        int w = image.getWidth();
        if (w > wid) {
            w = wid;
        }
        x -= w;
        GameUtil.drawClipped(g, image, x, y, 0, 0, w, image.getHeight());
        int right = difficulty == 0 ? 108 : 145;
        int t = digitFont.getCharWidth() + 1;
        String s = String.valueOf(code);
        int sx = x + right - t * s.length() + 1 + (difficulty == 2 ? 64 : 0);
        for (int i = 0; i < s.length(); ++i) {
            digitFont.drawString(g, sx, y, String.valueOf(s.charAt(i)), 0);
            sx += t;
        }
        int suffixX = difficulty == 2 ? 214 : (difficulty == 0 ? 111 : 149);
        digitFont.drawString(g, x + suffixX, y, String.valueOf(codeSuffix), 0);
    }

    /**
     * Full panel repaint: a 3-pixel gradient strip, the background, board image, timer, side
     * panel, HUD, panel text and the eleven block lamps.
     */
    private void drawBoard(Graphics g, boolean timerRunning) {
        int W = GameScreen.screenWidth;
        int H = GameScreen.screenHeight;
        int P = panelTop;
        startrek.fillGradient(g, P, 3);
        P += 3;
        g.setColor(1513239);
        g.fillRect(0, P, W, GameScreen.screenHeight - P + 1);
        g.drawImage(boardImage, boardX, H - panelHeight + 4, 0);
        drawTimer(g, boardX, statusY, boardX - 2, timerRunning);
        g.drawImage(panelImage, boardX + sideWidth - panelImage.getWidth(), H - panelImage.getHeight() - (difficulty == 0 ? 1 : 2), 0);
        drawHud(g, 2, timerY, boardX - 2, textHeight, false);
        drawPanel(g, false);
        int w = blockImage.getWidth() >> 1;
        int t = blocks;
        // While a block reward plays, the lit count grows from blocks towards blocks +
        // effectAmount over limit B, shown only while bit 0x100 of timer B is clear; 3 blocks plus
        // 4 at 1024 of 2048 ms show 5. During a warp all lamps blink off.
        if (effectKind == 2) {
            int ny = GameUtil.getTimerB();
            if ((ny & 0x100) == 0) {
                t = blocks + effectAmount * ny / GameUtil.limitB;
                if (t > blocks + effectAmount) {
                    t = blocks + effectAmount;
                }
            }
        } else if (effectKind == 4 && (GameUtil.getTimerB() & 0x100) == 0) {
            t = 0;
        }
        for (int i = 0; i < 11; ++i) {
            GameUtil.drawClipped(g, blockImage, buttonX[i], buttonY[i], i < t ? 0 : w, 0, w, blockImage.getHeight());
        }
    }

    /**
     * Draws a two-digit tile value with a dot between the digits; highlighted digits use glyphs 12
     * positions further on and a different dot colour. Negative values are stored non-"q" tiles,
     * decoded as in spinWheel and followed by one extra glyph.
     */
    private static void drawNumber(Graphics g, int x, int y, int value, boolean highlighted) {
        // negative values get an extra marker glyph
        boolean negative = value < 0;
        if (negative) {
            value = -(value + 1);
        }
        int t = highlighted ? 12 : 0;
        int q = value / 10;
        int w = digitFont.getCharWidth();
        char d1 = (char) ('0' + t + q);
        char d2 = (char) ('0' + t + (value - q * 10));
        digitFont.drawString(g, x, y, String.valueOf(d1), 0);
        x = x + (w + 1);
        g.setColor(highlighted ? 16371536 : 14911203);
        g.fillRect(x, y + digitFont.getLineHeight() - 2, 2, 2);
        x += 3;
        digitFont.drawString(g, x, y, String.valueOf(d2), 0);
        if (negative) {
            digitFont.drawString(g, x + (w + 1), y, String.valueOf((char) ('0' + (highlighted ? 23 : 11))), 0);
        }
    }

    /**
     * Draws the panel text area, clearing it first when partial is set.
     */
    private void drawPanel(Graphics g, boolean partial) {
        boolean isTimerActive = timer >= 0;
        int top = isTimerActive ? activeTop : idleTop;
        int height = isTimerActive ? activeHeight : idleHeight;
        if (partial) {
            g.setColor(1513239);
            g.fillRect(2, top, boardX - 2, height - 2);
        }
        int t, x, y;
        // Roulette: ten tiles on a ring, with slots 0 to 3 across the top row, 4 at the right of
        // the middle row, 5 to 8 from right to left along the bottom, and 9 at the left. A
        // ten-segment gauge at the right is lit from the bottom up to pointerSlot.
        if (phase == 4) {
            t = digitFont.getLineHeight();
            int slotWidth = digitFont.getCharWidth();
            int rowWidth = slotWidth * 3 + 4;
            int gw = gaugeImage.getWidth() >> 1;
            int gh = gaugeImage.getHeight();
            int lastItem = boardX - 5 - gw - 2;
            // The gap spreads the four tile columns evenly across the room left of the gauge.
            int slotGap = (lastItem - rowWidth * 4) / 3;
            int slot0 = 0;
            int slotn = 8;
            x = 5;
            for (int i = 0; i < 4; ++i) {
                drawNumber(g, x, topRowY, peekTile(slot0), slot0 == currentSlot);
                ++slot0;
                drawNumber(g, x, bottomRowY, peekTile(slotn), slotn == currentSlot);
                --slotn;
                if (i == 0) {
                    drawNumber(g, x, midRowY, peekTile(9), 9 == currentSlot);
                } else if (i == 3) {
                    drawNumber(g, x, midRowY, peekTile(4), 4 == currentSlot);
                }
                x += rowWidth + slotGap;
            }
            int gx = boardX - gw;
            int gaugeH = gh * 10;
            y = top + (height - gaugeH >> 1) + gaugeH - gh;
            for (int i = 0; i < 10; ++i) {
                GameUtil.drawClipped(g, gaugeImage, gx, y, i <= pointerSlot ? 0 : gw, 0, gw, gh);
                y -= gh;
            }
            int wx0 = 5 + rowWidth;
            int wx1 = 5 + rowWidth * 3 + slotGap * 2;
            int wy0 = topRowY + t;
            int wy1 = bottomRowY;
            int axisX = wx0 + wx1 >> 1;
            int axisY = wy0 + wy1 >> 1;
            // The pointer line runs from the centre of the tile ring towards the angle
            // currentAngle - 135. Its horizontal part is scaled by the ring's width-to-height
            // ratio and clipped to the space between the rows.
            int targetDeg = currentAngle - 135;
            if (targetDeg < 0) {
                targetDeg += 360;
            }
            y = axisY + FixedTrig.sin(targetDeg);
            int sideDeg = targetDeg + 90;
            if (sideDeg > 360) {
                sideDeg -= 360;
            }
            x = axisX + FixedTrig.sin(sideDeg) * (wx1 - wx0) / (wy1 - wy0);
            g.setClip(wx0, wy0, wx1 - wx0, wy1 - wy0);
            g.setColor(16371536);
            g.drawLine(axisX, axisY, x, y);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            return;
        }
        // Special-round menu: a stage label with k/3, where k = 4 - timer (timer 3 shows 1/3),
        // then three options with soft-key icons 128, 256 and 512.
        if (phase == 5) {
            int step = textFont.getLineHeight() + 1;
            y = top + (height - (step << 2) >> 1);
            textFont.drawString(g, 5, y, new StringBuffer().append(difficulty == 0 ? CreditsText.stageLabelShort : CreditsText.stageLabel).append(4 - timer).append("/3").toString(), 0);
            y += step;
            int p = 128;
            String[] labels = difficulty == 0 ? CreditsText.choiceLabels : CreditsText.optionLabels;
            for (int i = 0; i < 3; ++i) {
                GameScreen.drawSoftKeyIcon(g, 5, y + (step - GameScreen.fontSize >> 1), p);
                textFont.drawString(g, 5 + labelPad + 2, y, labels[i], 0);
                p <<= 1;
                y += step;
            }
        } else if (lines != null) {
            int length = lines.length;
            x = 2 + (boardX - 2 >> 1);
            t = textFont.getLineHeight() + 1;
            y = top + (height - length * t >> 1);
            for (int i = 0; i < length; ++i) {
                textFont.drawString(g, x, y, lines[i], 1);
                y += t;
            }
        }
    }

    /**
     * Fills GameScreen's menu panel with the result page: score box, heading, category picture,
     * name and bonus, a scroll panel with the description and totals, and the HUD row. The scroll
     * height is the leftover screen height rounded down to whole rows, for example (320 - 200) /
     * 12 * 12 = 120.
     */
    private void buildResultScreen() {
        BitmapFont font = GameScreen.menuFont;
        int elemDist = 5;
        int rowH = font.getLineHeight();
        int halfRow = rowH >> 1;
        int spriteH = WarpStarfield.spriteSizes[WarpStarfield.spriteSizes.length - 1];
        ViewItem ligne;
        ScrollPanel scroll;
        ScrollPanel menu = GameScreen.getMenuPanel();
        ligne = ViewItem.objectItem(scoreBoxTag, headerImage.getHeight() + 1);
        menu.addItem(ligne);
        ligne = ViewItem.separator();
        menu.addItem(ligne);
        ligne = ViewItem.alignedText(CreditsText.hintOne, 1);
        menu.addItem(ligne);
        ligne = ViewItem.emptySpace(halfRow);
        menu.addItem(ligne);
        ligne = WarpStarfield.drawSprite(null, 0, 0, pickCategory, WarpStarfield.spriteSizes.length - 1, 0, 0, 0, 0);
        menu.addItem(ligne);
        ligne = ViewItem.emptySpace(elemDist);
        menu.addItem(ligne);
        ligne = ViewItem.alignedText(category, 1);
        menu.addItem(ligne);
        ligne = ViewItem.alignedText("\u00b8" + scoreGained + CreditsText.hintTwo, 1);
        menu.addItem(ligne);
        ligne = ViewItem.emptySpace(rowH);
        menu.addItem(ligne);
        int used = headerImage.getHeight() + 1 + halfRow + rowH + halfRow + spriteH + elemDist + rowH + rowH + rowH + elemDist
                + textHeight + 1;
        scroll = new ScrollPanel((GameScreen.screenHeight - used) / rowH * rowH);
        menu.addItem(scroll);
        ligne = ViewItem.alignedText(CreditsText.messageTexts[(pickCategory * 3 + pickVariant << 1) + 1], 1);
        scroll.addItem(ligne);
        ligne = ViewItem.emptySpace(rowH);
        scroll.addItem(ligne);
        // The next-level details, giving its bonus and the total after it, are added only when
        // another level follows.
        int next = categoryIndex + 1 < categorySizes.length ? categoryIndex + 1 : -1;
        String informationText = "" + totalScore + CreditsText.hintThree;
        if (next != -1) {
            informationText += CreditsText.hintFour + '\u00b8'
                    + (categoryBonus[categoryIndex + 1] + levelBonus)
                    + CreditsText.hintFive + (totalScore + categorySizes[categoryIndex + 1]) + ".";
        }
        ligne = ViewItem.alignedText(informationText, 1);
        scroll.addItem(ligne);
        ligne = ViewItem.emptySpace(elemDist);
        menu.addItem(ligne);
        ligne = ViewItem.separator();
        menu.addItem(ligne);
        statusItem = ViewItem.objectItem(hudTag, textHeight + 1);
        menu.addItem(statusItem);
        resultShown = true;
    }

    /**
     * Draws the screen for the current state. Most full-screen states draw and return. The game
     * view draws the wheel, then the special-event sprites clipped to the wheel area, then a full
     * or partial panel depending on dirty and needsRedraw, which are cleared at the end.
     */
    public final void paint(Graphics g) {
        if (state == 47 || state == 48 || state == 49 || state == 50) {
            return;
        }
        // Rotates the automatic message when its 2 s limit runs out.
        if (phase != 0 && phase < 3 && GameUtil.isLimitCExpired()) {
            showMessage(null);
        }
        // A pending repaint or a running effect is passed on to the wheel and the board every
        // frame.
        if (dirty || effectKind != 0) {
            TripScreen board = this.board;
            wheel.dirty = true;
            board.needsRedraw = true;
            dirty = true;
        }
        if (state == 0 || state == 11 || state == 4) {
            return;
        }
        if (state == 6 || state == 30) {
            PrizeView.drawPanel(g);
            return;
        }
        if (state == 8) {
            board.render(g);
            return;
        }
        if (state == 12) {
            return;
        }
        if (state == 31) {
            GameUtil.fillColorRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            BitmapFont font = GameScreen.menuFont;
            int rowH = font.getLineHeight();
            int usedH = headerImage.getHeight() + 1;
            int rowSpan = 2 + 5 * rowH + 1;
            int listSpan = 2 + rowH + rowH + rowH + 1 + visibleRows * rowSpan;
            int spriteIndex = WarpStarfield.spriteCount;
            int imgDim = WarpStarfield.spriteSizes[spriteIndex];
            int imgH = imgDim >> 1;
            drawScoreBox(g, GameScreen.screenWidth, 1, GameScreen.screenWidth);
            int midX = GameScreen.screenWidth >> 1;
            int y = usedH + (GameScreen.screenHeight - usedH - listSpan >> 1);
            font.drawString(g, midX, y, "" + (categoryIndex + 1) + CreditsText.ofText + choices.length + CreditsText.levelsText, 1);
            y += rowH;
            font.drawString(g, midX, y, CreditsText.hintSeven, 1);
            y += rowH + rowH;
            g.setColor(5460929);
            int listW = GameScreen.screenWidth - 2 - 2;
            int listH = visibleRows * rowSpan + 1 + 1;
            int textX = 3 + imgDim + 1;
            g.drawRect(1, y, listW, listH);
            g.fillRect(textX, y, 1, listH);
            int sum = 0;
            // sum starts as the sizes of the rows above the visible list and then grows row by
            // row, so each row shows the running total up to its level.
            for (int t = 0; t < scrollTop; ++t) {
                sum += categorySizes[t];
            }
            for (int i = 0; i < visibleRows; i++) {
                int category = choices[scrollTop + i];
                int v = choiceCodes[scrollTop + i];
                String name = CreditsText.messageTexts[category * 3 + v << 1];
                int bonus = categoryBonus[scrollTop + i] + levelBonus;
                sum += categorySizes[scrollTop + i];
                // Levels beyond the current one show "?" and a locked label instead of the picture
                // and name.
                if (categoryIndex < scrollTop + i) {
                    font.drawString(g, 4 + (imgDim >> 1), y + (rowSpan - rowH >> 1) + 1, "?", 1);
                    font.drawString(g, textX + 3, y + 2, String.valueOf(scrollTop + i + 1) + CreditsText.lockedSuffix, 0);
                } else {
                    WarpStarfield.drawSprite(g, 4 + imgH, y + (rowSpan >> 1) + 1, category, spriteIndex, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    font.drawString(g, textX + 3, y + 2, String.valueOf(scrollTop + i + 1) + "-" + name, 0);
                }
                int rowY = y + (2 + rowH);
                font.drawString(g, textX + 3, rowY + (2 * rowH >> 1), "" + sum + CreditsText.pointsSuffix, 0);
                int bonusY = rowY + 3 * rowH;
                font.drawString(g, textX + 3 + 10, bonusY, "\u00b8" + bonus + CreditsText.hintTwo, 0);
                y = bonusY + (rowH + 1);
                g.setColor(5460929);
                g.fillRect(1, y, listW, 1);
                y++;
            }
            return;
        }
        if (state == 10) {
            GameUtil.fillColorRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            drawScoreBox(g, GameScreen.screenWidth, 1, GameScreen.screenWidth);
            int usedH = headerImage.getHeight() + 1;
            BitmapFont font = GameScreen.menuFont;
            int rowH = font.getLineHeight() + 1;
            String[] lines = Config.wrapText(CreditsText.introPrefix + totalSize + CreditsText.hintSix, wrapChars);
            int strH = lines.length * rowH;
            int y = usedH + (GameScreen.screenHeight - usedH - strH >> 1);
            int x = GameScreen.screenWidth >> 1;
            for (int i = 0; i < lines.length; ++i) {
                font.drawString(g, x, y, lines[i], 1);
                y += rowH;
            }
            return;
        }
        if (state == 45) {
            GameUtil.fillColorRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            BitmapFont font = GameScreen.menuFont;
            int rowH = font.getLineHeight() + 1;
            String[] lines = Config.wrapText(CreditsText.startLabel, wrapChars);
            int strH = lines.length * rowH;
            int y = GameScreen.screenHeight - strH >> 1;
            int x = GameScreen.screenWidth >> 1;
            for (int i = 0; i < lines.length; ++i) {
                font.drawString(g, x, y, lines[i], 1);
                y += rowH;
            }
            return;
        }
        if (state == 19) {
            GameUtil.fillColorRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            drawScoreBox(g, GameScreen.screenWidth, 1, GameScreen.screenWidth);
            int usedH = headerImage.getHeight() + 1;
            BitmapFont font = GameScreen.menuFont;
            int rowH = font.getLineHeight() + 1;
            int rowS = rowH >> 1;
            int strH = rowH + rowS + (rowH * 3) + rowS + rowH;
            int y = usedH + (GameScreen.screenHeight - usedH - strH >> 1);
            int x = GameScreen.screenWidth >> 1;
            font.drawString(g, x, y, CreditsText.exitLabel, 1);
            y += rowH + rowS;
            font.drawString(g, x, y, CreditsText.helpLabel, 1);
            y += rowH;
            font.drawString(g, x, y, CreditsText.scoreLabel, 1);
            y += rowH;
            font.drawString(g, x, y, CreditsText.levelLabel + '\u00b8' + level, 1);
            y += rowH;
            font.drawString(g, x, y, CreditsText.livesLabel, 1);
            y += rowH;
            font.drawString(g, x, y, CreditsText.pauseLabel, 1);
            y += rowH + rowS;
            font.drawString(g, x, y, CreditsText.resumeLabel, 1);
            return;
        }
        if (state == 16) {
            GameUtil.fillColorRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
            BitmapFont font = GameScreen.menuFont;
            int rowH = font.getLineHeight();
            int strH = hintLines.length * rowH;
            int y = GameScreen.screenHeight - strH >> 1;
            int x = GameScreen.screenWidth >> 1;
            for (int i = 0; i < hintLines.length; ++i) {
                font.drawString(g, x, y, hintLines[i], 1);
                y += rowH;
            }
            return;
        }
        wheel.paint(g, 0, 0);
        if (mode == 2) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.setClip(0, 0, GameScreen.screenWidth, panelTop);
            // The cursor is drawn in these states, offset by jitter >> 2 pixels, with its cell
            // picked by targetKind.
            if (state == 21 || state == 1 || state == 22 || state == 44
                    || state == 42 || state == 24 || state == 40 || state == 26
                    || state == 27 || state == 23 && GameUtil.getTimerA() < 1000
                    || state == 9 && timer != -1 || state == 37 || state == 39 || state == 47
                    || state == 48 || state == 49 || state == 50) {
                GameUtil.drawClipped(g, cursorImage, centerX + spriteX
                        - (cursorSize >> 1) + wheel.jitterX + (jitter >> 2),
                        centerY + spriteY - (cursorSize >> 1) + wheel.jitterY,
                        targetKind * cursorSize, 0, cursorSize, cursorSize);
                // jitter moves by one each frame and turns back past 12 on a one-in-three draw, or
                // always past 20; it stays still after a final hit.
                if (state != 23 || !finalRound) {
                    jitter += jitterDir;
                    boolean flip = false;
                    if (jitterDir == -1) {
                        if (jitter < -20) {
                            flip = true;
                        } else if (jitter < -12) {
                            flip = GameUtil.nextRandom(3) == 0;
                        }
                    } else if (jitter > 20) {
                        flip = true;
                    } else if (jitter > 12) {
                        flip = GameUtil.nextRandom(3) == 0;
                    }
                    if (flip) {
                        jitterDir = -jitterDir;
                    }
                    wheel.dirty = true;
                }
            }
            if (state == 22 || state == 24) {
                // Each frame picks a random cell of the three in the arrow strip.
                int frame = GameUtil.nextRandom(3);
                int w = arrowImages[frameIndex].getHeight();
                GameUtil.drawClipped(g, arrowImages[frameIndex], centerX + posX
                        - (w >> 1), centerY + posY - (w >> 1), frame * w, 0, w, w);
            }
            if (drawEffects(g, false)) {
                wheel.dirty = true;
            }
            if (state == 25) {
                BitmapFont font = GameScreen.menuFont;
                font.drawString(g, centerX, centerY - 5, messageText, 1);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        } else if (state == 1 && mode == 1) {
            BitmapFont font = GameScreen.menuFont;
            font.drawString(g, centerX, panelTop - font.getLineHeight(), messageText, 1);
        }
        if (dirty) {
            drawBoard(g, timer >= 0);
        } else if (needsRedraw) {
            drawPanel(g, true);
        }
        if (state == 26) {
            drawEffects(g, true);
        }
        needsRedraw = false;
        dirty = false;
    }

    /**
     * Always stops sound and empties both question pools. With image set and images loaded, it
     * also releases the sounds and drops images and fonts, so the next loadImages loads them
     * again.
     */
    public final void unloadResources(boolean image) {
        SoundPlayer.stopAll();
        answers[0].removeAllElements();
        answers[1].removeAllElements();
        if (!image) {
            return;
        }
        if (backgroundImage != null) {
            sndCorrect.release();
            sndCorrect = null;
            sndWrong.release();
            sndWrong = null;
            sndTick.release();
            sndTick = null;
            sndBuzz.release();
            sndBuzz = null;
            sndStart.release();
            sndStart = null;
            sndSpin.release();
            sndSpin = null;
            sndBonus.release();
            sndBonus = null;
            sndEnd.release();
            sndEnd = null;
            log = "";
            lines = null;
            hintLines = null;
            answers[0].removeAllElements();
            answers[1].removeAllElements();
            choiceCodes = null;
            choices = null;
            category = null;
            headerImage = null;
            timerImage = null;
            clockImage = null;
            lockedTimerImage = null;
            boardImage = null;
            panelImage = null;
            backgroundImage = null;
            gaugeImage = null;
            tickImage = null;
            blockImage = null;
            livesImage = null;
            textFont = null;
            digitFont = null;
            pulseImage = null;
            cursorImage = null;
            for (int i = 0; i < arrowImages.length; ++i) {
                arrowImages[i] = null;
            }
            board.releaseImages();
            WarpStarfield.clearImages();
            System.gc();
        }
    }

    /**
     * Returns to state 0, so the next update starts a new game.
     */
    public final void reset() {
        GameScreen.setSoftLabels("", "");
        dirty = true;
        state = 0;
    }

    /**
     * Parses anything queued and returns true only when both question pools hold questions.
     */
    public final boolean isLoaded() {
        for (int resourceId = 1; resourceId <= 4; ++resourceId) {
            loadResource(resourceId);
        }
        if (answers[0].size() == 0) {
            return false;
        }
        if (answers[1].size() == 0) {
            return false;
        }
        return true;
    }

    public final int getResult() {
        return resultCode;
    }

    public final int getLevel() {
        return level;
    }

    public final int getTotal() {
        return totalScore;
    }

    /**
     * In offline mode, queues a built-in configuration under id 1 in the format that loadResource
     * parses.
     */
    public final void loadQuizText() {
        if (PrizeClient.offlineMode) {
            PrizeClient.enqueue(1, "540|2|50:540^280:1080^300:1620^350:2160^360:2700^380:3240^400:3780^420:4320|12345^Where could you climb Australia's Macdonnell Ranges?^Northern Territory^Queensland^New South Wales^1^12345^Where could you climb Australia's Great Divide?^New South Wales^Queensland^Northern Territory^2^12345^What killed the Hungarian military leader Janos Hunyadi?^Battle wounds^The plague^Syphilis^2^12345^In what year was Saddam Hussein born?^1938^1937^1939^2^12345^Within which country could you visit the enclave of Cabinda?^South Africa^Angola^Ethiopia^2^|12345^Who was the 1st officer in the original series?^Dr Spock^Mr Spook^Mr Spock^3^12345^Who played Scotty in the original series?^John McBride^Jim Kirk^James Doohan^3^12345^What was that thing in Uhura's Earhole?^A hearing aid^A Sparkplug^A Communication Device^3^12345^What weapons are commonly used in Start Trek?^Tasers^Lasers^Phasers^3|4:4|q:30^:55^q:30^q:25^q:40^:30^q:45^q:30^:45^q:30^:45^q:30^q:25^q:40^:30^q:35^q:30^:45^q:30^:45^q:30^q:25^q:40^:30^q:35^q:30^:45|1^t^4^t^1^h^8^h^9^t^7^3^6^4^8^5^3^6^5^h^9^c^8^h^7^2^9^3^2^8^4");
        }
    }

    /**
     * Loads sounds, images and fonts on the first call after startup or after unloadResources, and
     * computes the panel layout; later calls only reload the two answer sounds. Always returns
     * false, and needs centerY from enter.
     */
    public final boolean loadImages() {
        SoundPlayer.stopAll();
        if (backgroundImage == null) {
            sndCorrect = ResourceIds.createPlayer(ResourceIds.correct2Amr, 4);
            sndWrong = ResourceIds.createPlayer(ResourceIds.incorrect2aAmr, 4);
            sndTick = ResourceIds.createPlayer(ResourceIds.torpedoSmAmr, 4);
            sndBuzz = ResourceIds.createPlayer(ResourceIds.explode1Amr, 4);
            sndStart = ResourceIds.createPlayer(ResourceIds.redAlertV6Amr, 4);
            sndSpin = ResourceIds.createPlayer(ResourceIds.shieldImpactAmr, 4);
            sndBonus = ResourceIds.createPlayer(ResourceIds.warpAmr, 4);
            sndEnd = Resources.createPlayer(ResourceIds.winMid, 1);
            // Profile 0 sets every sound to volume 50.
            if (difficulty == 0) {
                sndCorrect.setVolume(50);
                sndWrong.setVolume(50);
                sndTick.setVolume(50);
                sndBuzz.setVolume(50);
                sndStart.setVolume(50);
                sndSpin.setVolume(50);
                sndBonus.setVolume(50);
                sndEnd.setVolume(50);
            }
            backgroundImage = ResourceIds.loadImage(ResourceIds.dispEnginesPng);
            panelImage = ResourceIds.loadImage(ResourceIds.dispHyperwarpPng);
            boardImage = ResourceIds.loadImage(ResourceIds.dispMaskingElementPng);
            timerImage = ResourceIds.loadImage(ResourceIds.dispWarpFactorPng);
            headerImage = ResourceIds.loadImage(ResourceIds.dispCaptainsLogPng);
            livesImage = ResourceIds.loadImage(ResourceIds.lightsEnginesPng);
            blockImage = ResourceIds.loadImage(ResourceIds.lightsHyperwarpPng);
            lockedTimerImage = ResourceIds.loadImage(ResourceIds.dispTorpedoesPng);
            clockImage = ResourceIds.loadImage(ResourceIds.dispTimerPng);
            tickImage = ResourceIds.loadImage(ResourceIds.lightsTimerPng);
            gaugeImage = ResourceIds.loadImage(ResourceIds.lightsRoulettePowerPng);
            cursorImage = ResourceIds.loadImage(ResourceIds.tripCourseMarkerPng);
            pulseImage = ResourceIds.loadImage(ResourceIds.tripStarshipPng);
            cursorSize = cursorImage.getHeight();
            for (int i = 0; i < 3; ++i) {
                arrowImages[i] = ResourceIds.loadImage(ResourceIds.torpedo1Png + i);
            }
            Image fontImage = ResourceIds.loadImage(ResourceIds.fontWarpFactorPng);
            if (difficulty == 2) {
                digitFont = new BitmapFont(fontImage, 48, 24, 7, 11, 7, 11, false);
            } else if (difficulty == 0) {
                digitFont = new BitmapFont(fontImage, 48, 24, 3, 6, 3, 6, false);
            } else {
                digitFont = new BitmapFont(fontImage, 48, 24, 4, 8, 4, 8, false);
            }
            textFont = GameScreen.menuFont;
            int W = GameScreen.screenWidth;
            int H = GameScreen.screenHeight;
            int r = Config.LINE_HEIGHT;
            // The shot starts an eighth of the way across the screen and one arrow height below
            // the wheel centre.
            startX = W * 1 >> 3;
            startY = centerY + arrowImages[0].getHeight();
            statusY = H - panelHeight + 3 + fontHeight - timerImage.getHeight() - 2;
            timerY = H - textHeight - 13 + 2 + (difficulty == 2 ? -6 : 0);
            if (difficulty != 0) {
                timerY -= 6;
            }
            // The idle text area runs from below the timer display down to timerY; the roulette
            // rows sit inside it, with the bottom row one text line above its end.
            idleTop = statusY + timerImage.getHeight() + 1;
            idleHeight = timerY - idleTop;
            topRowY = idleTop + 1;
            bottomRowY = idleTop + idleHeight - r - 2;
            midRowY = topRowY + (bottomRowY - topRowY >> 1);
            activeTop = idleTop;
            activeHeight = idleHeight - (activeTop - idleTop);
            boardInset = boardImage.getWidth() - 3;
            boardX = W - boardInset;
            charsPerRow = (boardX - 4) / textFont.getCharWidth();
            int bx, by, buttonStepX, buttonStepY;
            // The block lamps form five rows: 3 at by, 2 at by + step, 1 at by + 2 steps, 2 at by
            // + 3 steps and 3 at by + 4 steps, with the shorter rows shifted by half a column
            // step. Profile 0 uses steps of 8 by 6, starting from (W - 31, H - 54).
            if (difficulty == 2) {
                bx = W - 39 - 12;
                by = H - 75 - 26;
                buttonStepX = 15;
                buttonStepY = 11;
            } else if (difficulty == 0) {
                bx = W - 31;
                by = H - 54;
                buttonStepX = 8;
                buttonStepY = 6;
            } else {
                bx = W - 39;
                by = H - 75;
                buttonStepX = 11;
                buttonStepY = 8;
            }
            for (int i = 0; i < 3; ++i) {
                buttonX[i] = buttonX[3 + i] = bx + i * buttonStepX;
                buttonY[i] = by;
                buttonY[3 + i] = by + (buttonStepY << 2);
            }
            int bx2 = bx + (buttonStepX >> 1);
            int by2 = by + buttonStepY;
            for (int i = 0; i < 2; ++i) {
                buttonX[6 + i] = buttonX[8 + i] = bx2 + i * buttonStepX;
                buttonY[6 + i] = by2;
                buttonY[8 + i] = by2 + (buttonStepY << 1);
            }
            bx2 = bx2 + (buttonStepX >> 1);
            by2 = by2 + buttonStepY;
            buttonX[10] = bx2;
            buttonY[10] = by2;
        }
        sndCorrect.load();
        sndWrong.load();
        return false;
    }

    /**
     * Height for three answer rows of at least two lines each, plus 3 pixels; rows of 1, 3 and 2
     * lines count 2 + 3 + 2 = 7 lines.
     */
    public final int measureRows(int[] numRows, Object font) {
        BitmapFont boldFont = (BitmapFont) font;
        int n = 0;
        for (int i = 0; i < 3; i++) {
            n += numRows[i] < 2 ? 2 : numRows[i];
        }
        return boldFont.getLineHeight() * n + 3;
    }

    /**
     * Height of n lines plus one pixel.
     */
    public final int measureWidth(int n, Object font) {
        BitmapFont boldFont = (BitmapFont) font;
        return boldFont.getLineHeight() * n + 1;
    }

    /**
     * Clears the box and right-aligns the items 5 pixels from its right edge, centred vertically;
     * the text is hidden during the 100 ms lead-in of state 30.
     */
    public final void drawList(Graphics g, int x, int y, int wid, int hei, String[] items, Object font) {
        BitmapFont boldFont = (BitmapFont) font;
        g.setColor(1513239);
        g.fillRect(x, y, wid, hei);
        int t = boldFont.getLineHeight();
        y = y + (hei - measureWidth(items.length, font) >> 1) + 1;
        x = x + wid - 5;
        if (state != 30) {
            for (int i = 0; i < items.length; ++i) {
                boldFont.drawString(g, x, y, items[i], 2);
                y += t;
            }
        }
    }

    /**
     * Draws the three answer rows. Each row is its line count (at least 2) times the line height,
     * plus one pixel, plus an equal share of the spare height; a spare of 20 gives 6 to each row.
     * The text is centred as a column at least 10 characters wide.
     */
    public final void drawTable(Graphics g, int x, int y, int wid, int hei,
            String[][] rows, int[] labelKeys, Object font) {
        int i, j;
        BitmapFont boldFont = (BitmapFont) font;
        int t = boldFont.getLineHeight();
        int len = 0;
        int[] h = new int[3];
        for (i = 0; i < 3; ++i) {
            h[i] = rows[i].length;
            for (j = 0; j < h[i]; ++j) {
                if (len < rows[i][j].length()) {
                    len = rows[i][j].length();
                }
            }
            if (h[i] < 2) {
                h[i] = 2;
            }
        }
        int spare = hei - measureRows(h, font);
        int e = spare / 3;
        for (i = 0; i < 3; ++i) {
            h[i] = h[i] * t + 1 + e;
        }
        // the rounding remainder goes to the last row
        h[2] += spare - e * 3;
        if (len < 10) {
            len = 10;
        }
        int textX = x + (wid - (len * boldFont.getCharWidth() + labelPad) >> 1) + labelPad;
        for (i = 0; i < 3; ++i) {
            g.setColor(rowColors[i]);
            g.fillRect(x, y, wid, h[i]);
            if (state != 30) {
                GameScreen.drawSoftKeyIcon(g, textX - labelPad, y + (h[i] - GameScreen.fontSize >> 1), labelKeys[i]);
            }
            String[] cell = rows[i];
            // A label key of -1 replaces the row text with a fixed line that depends on mode; once
            // PrizeView reports done, every other row shows another fixed line.
            if (labelKeys[i] == -1) {
                cell = new String[]{mode == 2 ? CreditsText.storyLine8 : CreditsText.storyLine9};
            } else if (PrizeView.isDone()) {
                cell = new String[]{CreditsText.storyLine10};
            }
            int ly = y + (h[i] - cell.length * t >> 1) + 1;
            if (state != 30) {
                for (j = 0; j < cell.length; ++j) {
                    boldFont.drawString(g, textX, ly, cell[j], 0);
                    ly += t;
                }
            }
            y += h[i];
        }
    }

    /**
     * Draws the timer box, using the locked image during a special round.
     */
    public final void drawBackgroundBar(Graphics g, int x, int y, int wid, int hei) {
        g.setColor(1513239);
        g.fillRect(x, y, wid, hei);
        drawTimer(g, x + wid, y + 1, wid, timer != -1);
    }

    public final void drawFooter(Graphics g, int x, int y, int wid, int hei) {
        g.setColor(1513239);
        g.fillRect(x, y, wid, hei);
        drawHud(g, 7, y + 2, wid - 5 - 2, textHeight, true);
    }

    /**
     * Builds the end-of-game text from the result, level and total, joining parts with '|'; the
     * total is added only when it is not negative, and the level always comes last.
     */
    public final String buildStatusText() {
        int l = getLevel();
        int t = getTotal();
        int r = getResult();
        String s;
        if (r == 0) {
            s = CreditsText.storyLine11;
        } else if (r == 2) {
            s = "Your 3 minutes demo game is complete.";
        } else if (l == 0) {
            s = CreditsText.storyLine11;
        } else {
            s = difficulty == 0 ? CreditsText.storyLineEasy : CreditsText.storyLine12;
        }
        if (t >= 0) {
            s += "|" + t + CreditsText.storyLine13;
        }
        return s += CreditsText.storyLine14 + '\u00b8' + l;
    }

    /**
     * One header line, then one line per level giving its number, total and bid in padded columns
     * of 4, 8 and 8 characters, or dashes when the total is negative.
     */
    public final String[] buildTable(int[] levelTotals, int[] biddingTotals) {
        String[] result = new String[levelTotals.length + 1];
        result[0] = CreditsText.storyLine15;
        for (int i = 0; i < levelTotals.length; ++i) {
            if (levelTotals[i] >= 0) {
                result[i + 1] = GameUtil.padLeft(String.valueOf(i + 1), 4)
                        + GameUtil.padLeft(String.valueOf(levelTotals[i]), 8)
                        + GameUtil.padLeft("\u00b8" + String.valueOf(biddingTotals[i]), 8);
            } else {
                result[i + 1] = GameUtil.padLeft(String.valueOf(i + 1), 4)
                        + GameUtil.padLeft("-", 8) + GameUtil.padLeft("-", 8);
            }
        }
        return result;
    }

    /**
     * Pausing stops the oldest sound; resuming forces a full repaint.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            SoundPlayer.stopOldest();
            return;
        }
        needsRedraw = true;
        dirty = true;
    }
}
