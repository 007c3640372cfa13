/*
 * Base class for the HelpMIDlet tests. startIn sets the JVM's default locale, starts the MIDlet
 * from its JAD, checks that the splash comes first and keeps the menu screen that follows. choose
 * moves the selection down to an item and selects it, and waitDestroyed waits until the bridge has
 * a different current MIDlet.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Locale;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Starts HelpMIDlet as the host runs it, through its splash, with the phone's locale; one start a test class. */
abstract class HelpHost {
    /**
     * Key codes the subclasses press on the menu.
     */
    static final int UP = -1, DOWN = -6, SELECT = -20, BACK = -22;

    MIDlet midlet;
    Object canvas, menu;

    void startIn(Locale locale) {
        // Set before start so the MIDlet reads this locale when it starts.
        Locale.setDefault(locale);
        midlet = start("HelpMIDlet", "src/main/jad/HelpMIDlet.jad");
        waitUntil("the canvas", 5000, () -> current() != null);
        canvas = current();
        // The first screen the canvas shows must be the splash; the menu is expected to replace it
        // within 5 s.
        assertEquals("SplashScreen", get(canvas, "currentScreen").getClass().getName());
        waitUntil("the menu after the splash", 5000, () -> get(canvas, "currentScreen").getClass().getName().equals("MenuScreen"));
        menu = get(canvas, "currentScreen");
    }

    void choose(String item) {
        String[] items = (String[]) get(menu, "items");
        // Presses DOWN until the selected item matches, at most items.length times, so a missing
        // item stops the loop; SELECT is pressed either way.
        for (int guard = items.length; !items[(Integer) get(menu, "selectedIndex")].equals(item) && guard > 0; guard--) {
            press(DOWN);
        }
        press(SELECT);
    }

    void waitDestroyed() {
        // Destroyed means the bridge's current MIDlet is no longer this one.
        waitUntil("the MIDlet destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
