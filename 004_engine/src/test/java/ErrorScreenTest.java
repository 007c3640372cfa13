/*
 * Starts HelpMIDlet in English, calls showError with an exception, checks the message that
 * results, then presses soft key -21 and waits until the MIDlet has been destroyed.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class ErrorScreenTest extends HelpHost {
    @Test
    public void anErrorShowsAndASoftKeyExits() {
        startIn(Locale.ENGLISH);
        call(canvas, "showError", new Exception("broken"));
        assertEquals("An error occured: broken", get(canvas, "error"));
        press(-21);
        waitDestroyed();
    }
}
