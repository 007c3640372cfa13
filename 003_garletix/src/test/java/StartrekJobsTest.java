/*
 * Drives one running startrek MIDlet, started once and brought to its main menu, through its jobs:
 * SMS registration, the game loop, an unpaid token purchase, the rewards catalogue, help, profile,
 * the "more" pages, settings and exit. JUnit runs the methods in name order, and each test starts
 * where the one before it stopped, mostly on the main menu, so the a_ to h_ prefixes set the order
 * and h_exit must come last. Assertions read app fields by reflection and compare them with what
 * the shared server recorded: sent messages, registered devices and user maps.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of `startrek` from its start, unpaid, one after another on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartrekJobsTest extends StartrekHost {

    @BeforeClass
    public static void startUp() throws Exception {
        // Runs once for the whole class, so every test shares this one MIDlet and its state.
        startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_registersBySmsAndLogsIn() {
        // Takes the first device key the server registered; the test relies on the app having
        // registered before it runs.
        String device = server.devices.keySet().iterator().next();
        // The first recorded message must be the registration SMS naming that device, and the
        // message itself is the failure text.
        assertTrue(server.messages.get(0), server.messages.get(0).startsWith("sms snri regac " + device + " "));
        // The number the server holds for the device must equal the one the app stored.
        assertEquals(server.devices.get(device), get(type("garletix.PromoManager"), "mobileNumber"));
        assertEquals("Welcome back", get(type("garletix.PrizeClient"), "msgTitle"));
    }

    @Test
    public void a_theLoopKeepsItsTickAndTheClockRuns() {
        Class<?> screen = type("garletix.GameScreen");
        Class<?> util = type("garletix.GameUtil");
        int frames = (Integer) get(screen, "frameCount");
        long clock = ((long[]) get(util, "timerValues"))[3];
        sleep(2000);
        int ticked = (Integer) get(screen, "frameCount") - frames;
        long ran = ((long[]) get(util, "timerValues"))[3] - clock;
        // At 80 ms a frame, 2000 / 80 = 25 frames; the bound of 27 leaves two frames of slack for
        // an overlong sleep, and the lower bound only proves the loop is running.
        assertTrue(ticked + " frames in 2 s", ticked > 0 && ticked <= 27); // 80 ms a frame: about 25
        // The clock may lag the 2000 ms of wall time by up to 500 ms before the test fails.
        assertTrue(ran + " ms on the game clock in 2 s", ran >= 1500);
    }

    @Test
    public void b_playWithoutTokensOffersTokensThatStayUnpaid() {
        choose(0);
        waitFor("the buy prompt", 1, 32);
        choose(0);
        waitFor("the prize list", 4, 10);
        choose(0);
        waitFor("the buy question", 4, 11);
        choose(1);
        // The refusal is recognised by the top screen's mode and frame together, with up to 30 s
        // for the server round trip.
        waitUntil("the refusal", 30000, () -> (Integer) get(top(), "mode") == 620 && frame() == 9);
        // The second message must be the buy SMS, so the purchase was sent but never paid.
        assertTrue(server.messages.toString(), server.messages.get(1).startsWith("sms snri buyms T50 "));
        // The token balance the server keeps is still "0".
        assertEquals("0", ((Map<?, ?>) user()).get("token"));
        key(RSK);
        // Back on the main menu, which the next test needs as its start.
        waitFor("the main menu", 1, 2);
    }

    @Test
    public void c_rewardsCatalogueRefusesToRedeemUnpaid() {
        choose(1);
        waitForPage("Phone fun");
        key(FIRE);
        waitForPage("Torch");
        choose(0);
        waitForPage("A pocket torch");
        // The item page counts as ready only once its image key names the torch image, before the
        // two FIRE presses.
        waitUntil("the item image", 30000, () -> ((String) get(type("garletix.PrizeClient"), "imageKey")).contains("/torch."));
        key(FIRE);
        key(FIRE);
        waitForPage("Error 620");
        // Redeeming failed, so the user's balance is still "0".
        assertEquals("0", ((Map<?, ?>) user()).get("bling"));
        Class<?> config = type("garletix.Config");
        Object[] pages = (Object[]) get(config, "PAGE_STACK");
        int depth = (Integer) get(config, "PAGE_DEPTH");
        // Keeps the page object at the current depth, so a new object at that depth shows that the
        // retry's answer arrived.
        Object refused = pages[depth];
        synchronized (server) { // the server answers the retry only after the app has looked for an answer
            key(FIRE); // Retry
            sleep(500);
        }
        // The retry gives the same refusal, so the check needs both a different page object and
        // the same error text.
        waitUntil("the answer to the retry", 30000, () -> pages[depth] != refused && page().contains("Error 620"));
        leavePage(2);
    }

    @Test
    public void c_rewardsCatalogueSettingsAndSearch() {
        Class<?> config = type("garletix.Config");
        choose(1);
        waitForPage("Phone fun");
        key('#');
        // On the catalogue page the '#' menu is recognised by two soft keys and screen state 7; on
        // the item list below, the same menu shows five soft keys.
        waitUntil("the menu", 10000, () -> (Integer) get(config, "SOFTKEY_COUNT") == 2 && (Integer) get(config, "SCREEN_STATE") == 7);
        key(DOWN);
        key(FIRE);
        choose(0);
        choose(1);
        // The first settings byte becoming 1 is taken as page size 50.
        waitUntil("page size 50", 10000, () -> ((byte[]) get(config, "SETTINGS"))[0] == 1);
        key(RSK);
        waitForPage("Phone fun");
        key(FIRE);
        waitForPage("Torch");
        key('#');
        waitUntil("the menu", 10000, () -> (Integer) get(config, "SOFTKEY_COUNT") == 5 && (Integer) get(config, "SCREEN_STATE") == 7);
        for (int row = 0; row < 4; row++) {
            key(DOWN);
        }
        key(FIRE);
        key('8');
        for (int i = 0; i < 3; i++) {
            press('6');
            int frame = (Integer) get(type("garletix.GameScreen"), "frameCount");
            // Each '6' waits until the frame count has gone up by at least two, so the game loop
            // reads every press as its own key.
            waitUntil("the key read", 5000, () -> (Integer) get(type("garletix.GameScreen"), "frameCount") > frame + 1);
        }
        sleep(1500);
        key(FIRE);
        // The search has to keep Torch and drop Mug from the results.
        waitUntil("the search result", 30000, () -> page().contains("Torch") && !page().contains("Mug"));
        leavePage(2);
    }

    @Test
    public void d_help() {
        choose(3);
        waitFor("the help", 1, 34);
        // The help text has six '|'-separated parts, and one of them is the answer line checked
        // next.
        assertEquals(shown(), 6, shown().split("\\|").length);
        assertTrue(shown(), shown().contains("|Answer each question with keys 1 to 3 before the time runs out."));
        key(RSK);
        waitFor("the main menu", 1, 2);
    }

    @Test
    public void e_profileLoadsEditsAndSaves() {
        choose(4);
        // The profile page counts as loaded once it shows the mobile number the app stored.
        waitForPage((String) get(type("garletix.PromoManager"), "mobileNumber"));
        choose(1);
        choose(5);
        for (int digit = '1'; digit <= '5'; digit++) {
            key(digit);
        }
        key(FIRE);
        choose(9);
        // Keys '1' to '5' must save as "1adgj": key 1 gives its digit, and keys 2 to 5 each give
        // the first letter of their group.
        waitUntil("the saved zip code", 30000, () -> "1adgj".equals(((Map<?, ?>) user()).get("zip")));
        leavePage(2);
    }

    @Test
    public void f_more() {
        choose(6);
        waitFor("more", 1, 30);
        for (int row = 0; row < 3; row++) {
            // Rows 0 to 2 (info, about and credits) each open a page with the same frame as help,
            // and RSK returns to "more".
            choose(row);
            waitFor("info, about and credits", 1, 34);
            key(RSK);
            waitFor("more", 1, 30);
        }
        choose(3);
        waitFor("the high scores", 1, 37);
        key(RSK);
        waitFor("more", 1, 30);
        // Row 4 leaves "more" for the main menu.
        choose(4);
        waitFor("the main menu", 1, 2);
    }

    @Test
    public void g_settings() {
        Class<?> screen = type("garletix.GameScreen");
        choose(5);
        waitFor("the settings", 1, 28);
        // The flags are read before the sound question so the test can check that bit value 2
        // flips.
        int flags = (Integer) get(screen, "saveFlags");
        choose(0);
        waitFor("the sound question", 1, 21);
        choose(0);
        waitFor("the settings", 1, 28);
        assertEquals(flags ^ 2, get(screen, "saveFlags"));
        choose(2);
        waitFor("the language choice", 1, 25);
        // The second language stays chosen for the rest of the run, so text17 and the help are
        // checked in Spanish.
        choose(1);
        waitFor("the main menu", 1, 2);
        assertTrue((String) get(type("garletix.Strings"), "text17"), ((String) get(type("garletix.Strings"), "text17")).startsWith("Jugar|"));
        choose(3);
        waitFor("the help", 1, 34);
        assertTrue(shown(), shown().contains("|Responde cada pregunta con las teclas 1 a 3 antes de que se acabe el tiempo."));
        key(RSK);
        waitFor("the main menu", 1, 2);
    }

    @Test
    public void h_exit() {
        Class<?> screen = type("garletix.GameScreen");
        choose(7);
        waitFor("the exit question", 1, 12);
        choose(0);
        // Confirming the exit question only has to set exitRequested; the test does not wait for
        // the MIDlet to end.
        waitUntil("the exit", 10000, () -> (Boolean) get(screen, "exitRequested"));
    }
}
