package garletix;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers of the engine and its games: bit flags, the game clock and its timers, random
 * numbers, clipped image drawing, colours and text padding.
 *
 * <p>timerValues[slot] is a clock in milliseconds; GameScreen advances slot 3 (its TIMER_DEFAULT)
 * once a frame while the game shows, so it stops during a pause. The timers A, B and C and the
 * plain timer count on that clock from the moment they are set.
 */
public final class GameUtil {

    public static long[] timerValues = new long[4];
    public static int limitA;
    public static int limitB;
    public static int limitC;
    private static int limitTimer;
    private static long startA, startB, startC, startTimer;
    /** The game clock as it stood when the current frame began. */
    private static long now;
    private static Random random = new Random();

    public static int addFlag(int flags, int flag) {
        return flags | flag;
    }

    public static int clearFlag(int flags, int flag) {
        return flags & ~flag;
    }

    public static int toggleFlag(int flags, int flag) {
        return flags ^ flag;
    }

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    public static void startTimer(int slot, long value) {
        timerValues[slot] = value;
        now = value;
    }

    /** Advances the clock of the slot by the real time passed since {@code lastFrame}. */
    public static void tickTimer(int slot, long lastFrame) {
        timerValues[slot] += System.currentTimeMillis() - lastFrame;
    }

    /** Starts a new frame: the timers read the game clock as it stands now. */
    public static void resetTimers() {
        now = timerValues[GameScreen.TIMER_DEFAULT];
    }

    public static void startTimer(int millis) {
        limitTimer = millis;
        startTimer = now;
    }

    public static boolean isTimerExpired() {
        return now - startTimer >= limitTimer;
    }

    public static void setLimitA(int millis) {
        limitA = millis;
        startA = now;
    }

    public static int getTimerA() {
        return (int) (now - startA);
    }

    public static boolean isLimitAExpired() {
        return now - startA >= limitA;
    }

    public static void setLimitB(int millis) {
        limitB = millis;
        startB = now;
    }

    public static int getTimerB() {
        return (int) (now - startB);
    }

    public static boolean isLimitBExpired() {
        return now - startB >= limitB;
    }

    public static void setLimitC(int millis) {
        limitC = millis;
        startC = now;
    }

    public static boolean isLimitCExpired() {
        return now - startC >= limitC;
    }

    public static void seedRandom() {
        random = new Random(System.currentTimeMillis());
    }

    /** A random number from 0 to n - 1. */
    public static int nextRandom(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /** Draws the region (sx, sy, w, h) of the image at (x, y). */
    public static void drawClipped(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h) {
        drawClippedRegion(g, image, x, y, sx, sy, w, h, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Draws the region (sx, sy, w, h) of the image at (x, y), inside the clip rectangle given. */
    public static void drawClippedRegion(Graphics g, Image image, int x, int y, int sx, int sy, int w, int h,
            int clipX, int clipY, int clipW, int clipH) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }

    public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static int packColor(int r, int g, int b) {
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /** The text with spaces in front, to at least {@code width} characters. */
    public static String padLeft(String text, int width) {
        StringBuffer sb = new StringBuffer();
        for (int i = text.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(text).toString();
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Whether (x, y) lies in the rectangle (rx, ry, rw, rh). */
    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }
}
