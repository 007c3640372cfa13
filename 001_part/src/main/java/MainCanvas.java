/*
 * Runs the menus and the race on one game thread that ticks, draws into an offscreen image and
 * sleeps out an 83 ms frame, while key events arrive on the UI thread. Both sides change state and
 * race only while holding lock. The flow goes from the main menu to car choice, then to track and
 * race-type choice unless in career mode, then to loading, where the race is built outside the
 * lock, and on to the race. The post-race choice decides where the race leads back. Unlock flags,
 * settings and results live in fields that load fills once and save writes back as one record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// the game canvas: main menu, car choice, track and race type choice, loading, the race run
// every 83 ms with its post-race menu; options, unlocked cars, the career and the results are
// kept in the record store
final class MainCanvas extends Canvas implements Runnable {
    static final int ID_BASE = 77;
    static SpriteFont font;
    static SpriteFont bannerFont;
    static SpriteFont largeFont;
    static SpriteFont boxFont;
    static int letterboxHeight;
    static int loadProgressStart;
    static int loadProgressEnd;
    static int labelOffset;
    static int rankOffset;
    static int controlLayout;
    static int index;
    static int shiftX;
    static int shiftY;
    static long pauseTime;
    static boolean softKeyPause;
    static boolean needsReset;
    static boolean needsRedraw;
    static boolean drawingCar;
    /**
     * Written as the first saved byte; a value of 0 makes playSound return at once.
     */
    static byte soundOn = 1;
    boolean careerMode;

    private static final int MENU = 0, CARS = 1, SETUP = 2, LOADING = 3, RACE = 4;
    /**
     * Target frame length in milliseconds, about 12 frames a second.
     */
    private static final int FRAME_TIME = 83;
    /**
     * Slot i is loaded from /i.wav; a missing or failing file leaves it null, and both playSound
     * and stopSound skip null slots.
     */
    private static Player[] sounds = new Player[12];
    /**
     * Guards state, race and the menu fields that the game thread and key events share.
     */
    private final Object lock = new Object();
    /**
     * Every screen is drawn into this 240x300 image; paint only copies it.
     */
    private final Image buffer = Image.createImage(240, 300);
    private Thread thread;
    private boolean running;
    private int state = MENU;
    private int cursor;
    private int progress;
    private CarMenu carMenu;
    private RaceScreen race;
    private int car;
    /**
     * track runs 1..3 and raceType 24..27; the tables are indexed by track - 1 and raceType - 24.
     */
    private int track = 1;
    private int raceType = 24;
    /**
     * -1 means no post-race choice has been made yet; endRace treats it as loading the race again.
     */
    private int nextAction = -1;
    /**
     * Career position 0..11: track is careerStage % 3 + 1 and raceType is 24 + careerStage / 3, so
     * stage 7 runs track 2 as type 26.
     */
    private int careerStage;
    /**
     * Index of the car unlocked by the last win, or -1 if none was.
     */
    private int newCar = -1;
    private boolean lastWon;
    /**
     * One flag per car; the first two start unlocked, and saved data overwrites all five.
     */
    private boolean[] unlocked = {true, true, false, false, false};
    /**
     * Milliseconds per track and race type, with 0 meaning no time yet; wins counts victories with
     * the same indexes.
     */
    private int[][] bestTimes = new int[3][4];
    private int[][] wins = new int[3][4];

    MainCanvas() {
        setFullScreenMode(true);
        byte[] text = read("/lang.txt");
        StringTable.loadStrings(0, text, null);
        SpriteFont.charMap = read("/charmap.bin");
        font = loadFont("/font.bin");
        bannerFont = loadFont("/banner.bin");
        largeFont = loadFont("/large.bin");
        boxFont = loadFont("/box.bin");
        for (int i = 0; i < sounds.length; ++i) {
            try {
                InputStream in = getClass().getResourceAsStream("/" + i + ".wav");
                if (in != null) {
                    sounds[i] = Manager.createPlayer(in, "audio/x-wav");
                    sounds[i].realize();
                }
            } catch (Exception e) {
                sounds[i] = null;
            }
        }
        // Saved data is loaded before CarMenu is built, so the array handed to it already holds
        // the saved unlock flags.
        load();
        carMenu = new CarMenu(unlocked);
    }

    private byte[] read(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Reads 1 KB at a time until read returns -1; a missing resource throws inside the
            // try, and the method then returns null.
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private SpriteFont loadFont(String name) {
        SpriteFont spriteFont = new SpriteFont();
        spriteFont.loadData(read(name), 0);
        spriteFont.createImages(0, 0, -1, -1);
        spriteFont.createImages(1, 0, -1, -1);
        return spriteFont;
    }

    // the race runs at a fixed frame time, so a step given per frame stays as it is
    static int scaleByFrameTime(int value) {
        return value;
    }

    static void playSound(int id, int count) {
        if (soundOn == 0 || sounds[id] == null) {
            return;
        }
        try {
            // Stopping and rewinding first lets a sound that is still playing restart from the
            // beginning; any media error is ignored.
            sounds[id].stop();
            sounds[id].setMediaTime(0);
            sounds[id].setLoopCount(count);
            sounds[id].start();
        } catch (Exception e) {
        }
    }

    // 32767 stops every sound
    static void stopSound(int id) {
        for (int i = 0; i < sounds.length; ++i) {
            if ((id == 32767 || id == i) && sounds[i] != null) {
                try {
                    sounds[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    // a timing mark of the physics code; this build keeps no profile
    static void probe(int id) {
    }

    public void resume() {
        // Starts the game thread only when none exists, so repeated calls do not start a second
        // loop.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify() {
        synchronized (lock) {
            // Hiding the canvas during a running race sends -22, the code the menus treat as back,
            // straight to the race without going through mapKey.
            if (state == RACE && !race.paused) {
                race.onKeyPressed(-22);
            }
        }
    }

    void refresh() {
        needsRedraw = true;
    }

    // the loading is synchronous: each step is shown at once
    void setLoadProgress(int percent) {
        // The bar draws 2 pixels per percent, so 100 fills the 200-pixel frame; drawing and
        // painting happen here on the calling thread.
        progress = percent;
        draw(buffer.getGraphics());
        repaint();
        serviceRepaints();
    }

    // the post-race menu's choice: 0 main menu, 1 car choice, 2 car choice on the car just
    // unlocked, 3 next career race, 4 the same race again
    void changeState(int action) {
        nextAction = action;
    }

    void saveRaceResult(int track0, int type, int timeMs, boolean won) {
        newCar = -1;
        lastWon = won;
        if (won) {
            // track0 is zero-based while type keeps its 24..27 value; a first win, or a faster
            // one, stores the time.
            ++wins[track0][type - 24];
            if (bestTimes[track0][type - 24] == 0 || timeMs < bestTimes[track0][type - 24]) {
                bestTimes[track0][type - 24] = timeMs;
            }
            if (careerMode) {
                // the last track of each race type unlocks the next locked car
                if (careerStage % 3 == 2) {
                    // Unlocks only the lowest-index locked car; once every car is unlocked, newCar
                    // stays -1.
                    for (int i = 0; i < unlocked.length && newCar < 0; ++i) {
                        if (!unlocked[i]) {
                            unlocked[i] = true;
                            newCar = i;
                        }
                    }
                }
                // The stage advances only on a win, so a lost career race is run again; after
                // stage 11 it returns to 0.
                careerStage = (careerStage + 1) % 12;
            }
        }
        // Results are saved after every race, won or lost.
        save();
    }

    boolean hasCareerBonus() {
        // True only when the last saveRaceResult call unlocked a car.
        return newCar >= 0;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (state == LOADING) {
                // keys wait for the lock, and the loading screen waits for the keys' thread
                startRace();
            }
            synchronized (lock) {
                // tick runs the race step and draws its frame; draw then adds the result panel
                // during a race, or draws the menus otherwise.
                tick();
                draw(buffer.getGraphics());
            }
            repaint();
            serviceRepaints();
            // The sleep fills the rest of the frame, e.g. 33 ms after a 50 ms frame, and lasts at
            // least 1 ms when a frame overruns.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void startRace() {
        System.gc();
        if (careerMode) {
            track = careerStage % 3 + 1;
            raceType = 24 + careerStage / 3;
        }
        // The race is built outside the lock, so key events are still taken while it loads; only
        // the switch to RACE holds the lock.
        RaceScreen next = new RaceScreen(this, track, car, (short) raceType, 0);
        synchronized (lock) {
            race = next;
            state = RACE;
        }
    }

    private void tick() {
        if (state != RACE) {
            return;
        }
        race.updateRace();
        RaceScreen.renderMode = 0;
        needsReset = true;
        race.render(buffer.getGraphics(), null);
        if (race.raceOver) {
            // the pause menu: 1 restart, 3 main menu, 4 exit
            endRace(race.menuIndex == 1 ? 4 : race.menuIndex == 3 ? 0 : -2);
        } else if (race.finished) {
            endRace(nextAction);
        }
    }

    /**
     * -2 exits; 0 returns to the main menu and leaves career mode; 1 and 2 open car choice; any
     * other value, -1 included, loads a race again, and career progress decides which race that
     * is.
     */
    private void endRace(int action) {
        stopSound(32767);
        race = null;
        save();
        if (action == -2) {
            state = MENU;
            exit();
        } else if (action == 0) {
            careerMode = false;
            state = MENU;
        } else if (action == 1 || action == 2) {
            if (action == 2) {
                carMenu.selected = newCar;
            }
            state = CARS;
        } else {
            state = LOADING;
            progress = 0;
        }
        cursor = 0;
        nextAction = -1;
    }

    // every change is saved where it is made
    private void exit() {
        running = false;
        GloftAU3D.instance.notifyDestroyed();
    }

    protected void keyPressed(int key) {
        synchronized (lock) {
            if (state == RACE) {
                race.onKeyPressed(race.mapKey(key));
                // a paused race draws again only when asked: its menu follows the keys
                needsRedraw = true;
                return;
            }
            // Up, down, left and right each accept one navigation code or the digit keys 2, 8, 4
            // and 6 (50, 56, 52, 54); select accepts two codes or the digit 5.
            int move = key == -1 || key == 50 ? -1 : key == -6 || key == 56 ? 1 : 0;
            int side = key == -2 || key == 52 ? -1 : key == -5 || key == 54 ? 1 : 0;
            boolean select = key == -20 || key == -21 || key == 53;
            if (state == MENU) {
                // The cursor wraps over the four main-menu entries, e.g. moving up from 0 gives 3.
                cursor = (cursor + move + 4) % 4;
                if (select && cursor == 3) {
                    exit();
                } else if (select && cursor == 2) {
                    // Toggles the control layout between 0 and 1 and saves it at once.
                    controlLayout = 1 - controlLayout;
                    save();
                } else if (select) {
                    // Entry 1 starts career mode and entry 0 a single race.
                    careerMode = cursor == 1;
                    state = CARS;
                }
            } else if (state == CARS) {
                if (side != 0) {
                    carMenu.cycleSelection(side > 0);
                } else if (select && carMenu.isUnlocked(carMenu.selected)) {
                    car = carMenu.selected;
                    // Career races skip the track and race-type screen.
                    state = careerMode ? LOADING : SETUP;
                    progress = 0;
                    cursor = 0;
                } else if (key == -22) {
                    careerMode = false;
                    state = MENU;
                }
            } else if (state == SETUP) {
                cursor = (cursor + move + 2) % 2;
                if (cursor == 0) {
                    // Left and right change the row under the cursor, with wrap: track 1 moving
                    // left gives (0 - 1 + 3) % 3 + 1 = 3, and race type 24 moving left gives 27.
                    track = (track - 1 + side + 3) % 3 + 1;
                } else {
                    raceType = (raceType - 24 + side + 4) % 4 + 24;
                }
                if (select) {
                    state = LOADING;
                    progress = 0;
                } else if (key == -22) {
                    state = CARS;
                }
            }
        }
    }

    protected void keyReleased(int key) {
        synchronized (lock) {
            if (state == RACE) {
                race.onKeyReleased(race.mapKey(key));
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void draw(Graphics g) {
        if (state == RACE) {
            // During a race only the result panel is drawn here, once the finish countdown has run
            // out and the race is not paused; the race frame itself comes from tick.
            if (RaceScreen.finishCountdown >= RaceScreen.countdownFrames && race != null && !race.paused) {
                drawResult(g);
            }
            return;
        }
        g.setClip(0, 0, 240, 300);
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        font.setPalette(0);
        if (state == MENU) {
            for (int i = 0; i < 4; ++i) {
                font.setPalette(i == cursor ? 1 : 0);
                String label = StringTable.getString(0, i);
                // Entry 2 shows the layout as 1 or 2.
                font.drawText(g, i == 2 ? label + " : " + (controlLayout + 1) : label, 120, 100 + 30 * i, 17);
            }
        } else if (state == CARS) {
            carMenu.paint(g);
            bannerFont.drawStringId(g, 4, 120, 10, 17);
            font.drawText(g, carMenu.currentName(), 120, 230, 17);
            if (!carMenu.isUnlocked(carMenu.selected)) {
                font.setPalette(1);
                font.drawStringId(g, 5, 120, 255, 17);
            }
        } else if (state == SETUP) {
            font.setPalette(cursor == 0 ? 1 : 0);
            font.drawText(g, StringTable.getString(0, 6) + " " + track, 120, 100, 17);
            font.setPalette(cursor == 1 ? 1 : 0);
            font.drawStringId(g, 18 + raceType - 24, 120, 130, 17);
            font.setPalette(0);
            // A track with no best time yet shows 0.0.
            int best = bestTimes[track - 1][raceType - 24];
            font.drawText(g, StringTable.getString(0, 10) + " " + seconds(best) + "  " + StringTable.getString(0, 11) + " " + wins[track - 1][raceType - 24], 120, 180, 17);
        } else {
            font.drawStringId(g, 7, 120, 130, 17);
            g.setColor(0xFFFFFF);
            g.drawRect(20, 160, 200, 10);
            g.fillRect(20, 160, 2 * progress, 10);
        }
        font.setPalette(0);
        font.drawText(g, StringTable.getString(0, 57), 0, 300, 36);
    }

    private static String seconds(int ms) {
        // Truncates to tenths, e.g. 83456 ms gives 83.4.
        return ms / 1000 + "." + ms / 100 % 10;
    }

    // over the last race frame: won or lost, the time and the post-race menu
    private void drawResult(Graphics g) {
        g.setClip(0, 0, 240, 300);
        RaceScreen.drawPanel(g, 0, 10, 60, 220, 180);
        bannerFont.setPalette(0);
        bannerFont.drawStringId(g, lastWon ? 8 : 9, 120, 70, 17);
        font.setPalette(0);
        font.drawText(g, StringTable.getString(0, 75) + " " + seconds(RaceScreen.raceTime), 120, 105, 17);
        // These are the menu entries of the current group; the highlighted one is menuSubIndex.
        int[] targets = race.menuTargets[race.menuGroup];
        for (int i = 0; i < targets.length; ++i) {
            font.setPalette(i == race.menuSubIndex ? 1 : 0);
            font.drawStringId(g, 28 + targets[i], 120, 140 + 25 * i, 17);
        }
        font.setPalette(0);
        font.drawText(g, StringTable.getString(0, 57), 0, 300, 36);
    }

    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("GloftAU3D", true);
            // Record 1 holds three bytes for sound, layout and career stage, then five unlock
            // flags, then 12 pairs of best time and wins in track-major order. A read error keeps
            // the defaults for any fields not yet read.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readByte();
                controlLayout = in.readByte();
                careerStage = in.readByte();
                for (int i = 0; i < unlocked.length; ++i) {
                    unlocked[i] = in.readBoolean();
                }
                for (int t = 0; t < 3; ++t) {
                    for (int k = 0; k < 4; ++k) {
                        bestTimes[t][k] = in.readInt();
                        wins[t][k] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Writes the same order that load reads.
            out.writeByte(soundOn);
            out.writeByte(controlLayout);
            out.writeByte(careerStage);
            for (int i = 0; i < unlocked.length; ++i) {
                out.writeBoolean(unlocked[i]);
            }
            for (int t = 0; t < 3; ++t) {
                for (int k = 0; k < 4; ++k) {
                    out.writeInt(bestTimes[t][k]);
                    out.writeInt(wins[t][k]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GloftAU3D", true);
            if (store.getNumRecords() == 0) {
                // The first record added to a new store gets ID 1, the ID that load reads and that
                // later saves overwrite.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
