package engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas able to manager multiple screens and run multiple threads
 * at once.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * The width of the display
     */
    public int width;

    /**
     * The height of the display
     */
    public int height;

    /**
     * Offscreen area
     */
    private Graphics g;

    /**
     * Most recent error message
     */
    private String error;

    /**
     * The current screen
     */
    private GameScreen currentScreen;

    /**
     * Object running this application
     */
    private final AppMIDlet midlet;

    /**
     * Set to true when the canvas is paused
     */
    private boolean paused;

    /**
     * True while shutting down the canvas
     */
    public boolean stopping;

    /**
     * True while the current screen is not ready
     */
    public boolean ready;

    /**
     * Image used as double buffer
     */
    private Image back;

    /**
     * True while a new screen is being set, until the next paint
     */
    public boolean busy;

    /**
     * Vector of tick threads
     */
    private Vector ticks;

    private boolean viewSet;

    /**
     * True if the platform already handles double buffering
     */
    private boolean platformDoubleBuffered;

    /**
     * Paints until the next memory check, key repeat counter
     */
    private int paintsUntilGc, repeat;

    /*
     * Key handling
     */
    private int heldKey;
    private boolean keyHeld;

    /**
     * Creates a new canvas
     */
    GameCanvas(final AppMIDlet midlet, final GameScreen screen) {

        // Assign elements
        this.midlet = midlet;
        this.currentScreen = screen;

        // Initialize variables
        try {
            this.setFullScreenMode(true);
        } catch (Exception e) {
        }
        paintsUntilGc = 0;
        error = null;
        paused = true;
        stopping = false;
        viewSet = false;
        ready = false;
        keyHeld = false;
        busy = false;

        // Tick vector
        ticks = new Vector();

        // Check double buffering
        platformDoubleBuffered = this.isDoubleBuffered();

        if (!platformDoubleBuffered) {
            // Double buffer required
            back = Image.createImage(this.getWidth(), this.getHeight());
            g = back.getGraphics();
        }

        // Initialize and display first scree
        try {
            screen.init(this);
            // Start ticks
            resumeTicks();
        } catch (final Exception ex) {
            showError(ex);
        }

        // Start thread
        new Thread(this).start();
    }

    /**
     * Schedules a new tick for the current screen.
     *
     * @param screen The screen, which will be updated
     * @param interval The value passed back on each tick
     * @param millis The millis to pause between each tick
     */
    public final void scheduleTick(final GameScreen screen, final int interval, final int millis) {
        addTick(screen, interval, millis, 0);
    }

    /**
     * Schedules a new tick for the current screen.
     *
     * @param screen The screen, which will be updated
     * @param interval The value passed back on each tick
     * @param millis The millis to pause between each tick
     * @param nanos The nanotime to pause between each tick
     */
    private void addTick(final GameScreen screen, final int interval, final int millis, final int nanos) {
        synchronized (ticks) {
            ticks.addElement(new TickThread(this, screen, interval, millis, nanos));
        }
    }

    /**
     * Handles commands for this screen -
     * any command shuts down the canvas while an error is shown.
     *
     * @param cmd The command received
     * @param dsp The originating displayable
     */
    public final void commandAction(final Command cmd, final Displayable dsp) {
        // Any message means we'll exit the app, so shutdown
        if (error != null)
            shutdown();
    }

    /**
     * Starts shutting down this canvas
     */
    public final void shutdown() {
        // Stop!
        stopping = true;
        synchronized (ticks) {
            for (int i = 0; i < ticks.size(); i++)
                ((TickThread) ticks.elementAt(i)).requestStop();
        }
        // Signal main thread to exit
        synchronized (this) {
            this.notify();
        }
    }

    /*****************************************************************************
     * STATIC METHODS
     *****************************************************************************/
    /**
     * Wraps a piece of text into a new list. One item contains a line ready to
     * be written on the canvas (using the current font). Text will line break
     * at new lines.
     *
     * @param text The text to break into lines
     * @param font The font to use
     * @param width The width that a line can have in pixels
     * @return A vector of strings, ready to write on the canvas
     */
    public static Vector wrapText(String text, final BitmapFont font, final int width) {
        int i, col, follow, pos = 0, last;
        String line, result, word;
        // Line break on space
        final Vector v = new Vector();

        // Break on new lines
        while (text != null && pos < text.length()) {
            i = text.indexOf("\n", pos);
            // Line can either go to the end of the String, or until a new line
            if (i >= 0) {
                line = text.substring(pos, i);
                pos = i + 1;
            } else {
                line = text.substring(pos);
                text = null;
            }

            // Start at the beginning
            col = last = 0;
            result = "";

            // Show all words on this line
            do {
                i = line.indexOf(" ", last);
                // Ignore multiple spaces
                if (i == last) {
                    last++;
                    continue;
                }

                // Check last word? (+ include the space for the width check)
                if (i > 0) {
                    word = line.substring(0, i + 1);
                    // Remove $word from line
                    line = line.substring(i + 1);
                } else {
                    word = line;
                }

                // Check if this word makes the line too long
                follow = font.stringWidth(word);

                if (col + follow > width + (i > 0 ? font.spaceWidth : 0)) {
                    // Add string to list
                    v.addElement(result);
                    // Reset string
                    result = "";
                    col = 0;
                }

                // Add to column position
                col += follow;
                result += word;
            } while (i >= 0);

            // Append whatever's still in result
            v.addElement(result);
        }
        // Return vector of lines
        return v;
    }

    /**
     * Displays an error message to the user on an otherwise empty screen.
     *
     * @param ex The exception that occured
     */
    public final void showError(final Exception ex) {
        pauseTicks();
        // Repaint to stay compatible
        this.repaint();
        if (ex != null) {
            error = "An error occured: " + ex.getMessage();
            ex.printStackTrace();
        } else {
            error = "An error occured";
        }
    }

    /**
     * Indicates that the handset doesn't show this app at the moment.
     */
    public final void hideNotify() {
        midlet.pauseApp();
    }

    /**
     * Sends the key pressed code to the canvas.
     *
     * @param key The key code
     */
    public final void keyPressed(int key) {
        // Actually, enter the repeat mode
        if (!keyHeld || heldKey != key) {
            keyHeld = true;
            repeat = 0;
            heldKey = key;
        }

        // A full-screen canvas gets its soft keys as key presses: while an error shows they exit
        if (error != null) {
            commandAction(null, this);
            return;
        }

        // Ignore keyPressed while this is in action
        if (ready || busy)
            return;

        // Must be synchronized with rendering
        synchronized (this) {
            // Ignore keyPressed while this is in action
            if (error != null || ready || busy)
                return;
            try {
                // Translate the key code
                key = translateKey(key);
                if (stopping)
                    return;
                // Catch!
                if (error != null || !currentScreen.onKey(key))
                    return;
                // Otherwise ...
                this.repaint();
            } catch (Exception ex) {
                showError(ex);
            }
        }
    }

    /**
     * Sends the key release code to the canvas.
     *
     * @param key The key code
     */
    public final void keyReleased(final int key) {
        // Stop repeating
        keyHeld = false;
    }

    /**
     * Translates a j2me key to a emulator-compatible one.
     *
     * @param key
     * @return The new key
     */
    private int translateKey(int key) {
        try {
            // Handle normal chars
            if ((key >= '0' && key <= '9') || key == '*' || key == '#')
                return key;
            // Special keys
            int act = super.getGameAction(key);
            switch (act) {
                case UP:
                    key = -84;
                    break;
                case LEFT:
                    key = -80;
                    break;
                case RIGHT:
                    key = -83;
                    break;
                case DOWN:
                    key = -81;
                    break;
                case FIRE:
                    key = -82;
                    break;
            }
        } catch (Exception ex) {
            // Ignore
        }
        return key;
    }

    /**
     * Can be called to update the screen - this method automatically handles
     * existing errors to display the error message.
     */
    public final synchronized void paint(final Graphics g2) {
        // Full view?
        if (!viewSet) {
            try {
                // Full View
                this.setFullScreenMode(true);
            } catch (Exception ex) {
                // Ignore exception
            }
            viewSet = true;
        }

        // We'll do our own double buffer?
        if (platformDoubleBuffered) {
            // Assign graphics pointer
            g = g2;
        } else {
            // Draw on our Graphics, sized to the current display
            if (back.getWidth() != this.getWidth() || back.getHeight() != this.getHeight()) {
                back = Image.createImage(this.getWidth(), this.getHeight());
                g = back.getGraphics();
            }
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }

        // Flush memory?
        if (paintsUntilGc-- == 0) {
            if (Runtime.getRuntime().freeMemory() < 10000)
                System.gc();
            // Flush every few ticks
            paintsUntilGc = 100;
        }

        // Reset clip
        g2.setClip(0, 0, this.getWidth(), this.getHeight());
        if (error != null) {
            // Otherwise, show the error
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xffffff);
            g.drawString(error, 4, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("Press a soft key to exit.", 4, 30, Graphics.TOP | Graphics.LEFT);
        } else {
            // Show the current screen for now
            try {
                currentScreen.paint(g);
            } catch (final Exception ex) {
                // Show error
                showError(ex);
                // Repaint with the error message
                paint(g2);
            }
        }
        // We'll have to handle the final canvas flip
        if (!platformDoubleBuffered) {
            g2.drawImage(back, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Not busy anymore
        busy = false;
    }

    /**
     * Called by the parent midlet when the canvas should be paused.
     * This method is synchronized with this object, but may be called multiple
     * times even if the canvas was not started before.
     */
    final void pauseGame() {
        paused = true;
        keyHeld = false;
        synchronized (this) {
            try {
                currentScreen.pause();
            } catch (final Exception ex) {
                showError(ex);
            }
        }
        pauseTicks();
        this.repaint();
    }

    /**
     * Pauses all tick threads.
     */
    private void pauseTicks() {
        TickThread tt = null;
        int i = 0;
        while (i < ticks.size()) {
            synchronized (ticks) {
                tt = i < ticks.size() ? (TickThread) ticks.elementAt(i++) : null;
            }
            if (tt != null && tt.screen == currentScreen) {
                tt.pause();
            }
        }
    }

    /**
     * Registers a new screen to be drawn.
     *
     * @param s The new screen to be drawn
     */
    public final void setScreen(final GameScreen s) {
        // Not ready when changing the new screen
        busy = true;
        this.ready = false;
        // Pause the ticks of the current screen
        pauseTicks();
        this.currentScreen = s;
        // Activate before this is displayed
        try {
            currentScreen.activate();
        } catch (final Exception ex) {
            showError(ex);
        }
        // Resume the ticks of the new screen
        resumeTicks();
        this.repaint();
    }

    /**
     * Indicates that the handset is currently showing this app.
     */
    public final void showNotify() {
        // Tell parent to resume
        midlet.startApp();
    }

    /**
     * Handles the receival of ticks.
     *
     * @param screen The screen that should be updated
     * @param ticks The value passed by the tick thread
     */
    final synchronized void onTick(final GameScreen screen, final int ticks) {
        // Act accordingly
        if (paused || screen != currentScreen)
            return;
        // Tick!
        try {
            if (error == null && currentScreen.update()) {
                this.repaint();
            }
        } catch (final Exception ex) {
            showError(ex);
        }
    }

    /**
     * Removes the given tick thread from the internal list.
     */
    final void removeTick(final TickThread tick) {
        synchronized (ticks) {
            ticks.removeElement(tick);
        }
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Can be used to resume the game when the user is in it.
     * The paused flag and all pending pauses (key handling) will be
     * cancelled.
     */
    final void resumeGame() {
        this.resumeTicks();
        synchronized (this) {
            try {
                paused = false;
                currentScreen.pause();
            } catch (final Exception ex) {
                showError(ex);
            }
            keyHeld = false;
            this.notify();
        }
        this.repaint();
    }

    /**
     * Resumes all tick threads for the current screen.
     */
    private void resumeTicks() {
        TickThread tt = null;
        int i = 0;
        while (i < ticks.size()) {
            synchronized (ticks) {
                tt = i < ticks.size() ? (TickThread) ticks.elementAt(i++) : null;
            }
            if (tt != null && tt.screen == currentScreen) {
                tt.resumeTick();
            }
        }
    }

    /**
     * Thread which tracks the keyPressed events
     */
    public final void run() {
        try {
            synchronized (this) {
                while (!stopping) {
                    this.wait(50);

                    // Running and repeating?
                    if (paused) {
                        this.wait();
                        continue;
                    }

                    if (keyHeld && repeat >= 6) {
                        this.keyPressed(heldKey);
                    } else if (keyHeld) {
                        repeat++;
                    }
                }
            }
        } catch (final InterruptedException ex) {
            // If this happens something really must have gone wrong ...
            showError(null);
        }
        shutdown();

        // Wait for all ticks to die
        try {
            synchronized (this) {
                while (!ticks.isEmpty())
                    this.wait();
            }
        } catch (InterruptedException ex) {
            // Ignore
        }
        // Signal the MIDlet thread to shutdown
        midlet.signalDestroy();
    }
}
