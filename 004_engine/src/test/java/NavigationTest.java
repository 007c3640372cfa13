/*
 * Walks the English help menu: into Game and Rules and back, then into Controls, where an inline
 * image and one link appear; the link opens Scoring and leaves two entries on the title stack.
 * Three BACK presses return to Help, and one more BACK at the top destroys the MIDlet.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

public class NavigationTest extends HelpHost {
    @Test
    public void submenuContentLinkImageAndBackToExit() {
        startIn(Locale.ENGLISH); // the locale picks English
        assertEquals(1, get(menu, "state"));
        assertEquals("Help", get(menu, "title"));
        choose("Game");
        assertEquals("Game", get(menu, "title"));
        choose("Rules");
        assertEquals(2, get(menu, "state"));
        press(BACK);
        assertEquals("Game", get(menu, "title"));
        press(BACK);
        assertEquals("Help", get(menu, "title"));

        choose("Controls");
        assertEquals(1, ((Vector<?>) get(menu, "linkList")).size());
        // Link positions are counted only once the page has been drawn, so the test waits for
        // linkCount before reading the link type.
        waitUntil("the inline image drawn", 2000, () -> (Integer) get(menu, "linkCount") > 0);
        assertEquals(0, ((int[]) get(menu, "linkType"))[0]);
        press(SELECT); // follow the link
        assertEquals(2, get(menu, "state"));
        assertEquals("Scoring", get(menu, "title"));
        // Following the link pushes a second entry onto the title stack, so two BACK presses are
        // needed to reach Help.
        assertEquals(2, ((Vector<?>) get(menu, "titleStack")).size());
        press(BACK);
        press(BACK);
        assertEquals("Help", get(menu, "title"));
        press(BACK);
        waitDestroyed();
    }
}
