/*
 * French is not one of the languages the menu offers, so the menu opens in state 0 titled
 * "Language"; choosing Deutsch moves it to state 1 with German title and back label.
 */
import static host.Phone.*;
import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class LanguageChoiceTest extends HelpHost {
    @Test
    public void anUnlistedLocaleShowsTheLanguageMenuAndTheChoiceLoadsIt() {
        startIn(Locale.FRENCH);
        assertEquals(0, get(menu, "state"));
        assertEquals("Language", get(menu, "title"));
        // Paints the language menu once before the choice.
        screen(); // the language menu paints
        choose("Deutsch");
        assertEquals(1, get(menu, "state"));
        assertEquals("Hilfe", get(menu, "title"));
        assertEquals("Zur\u00fcck", get(menu, "backLabel"));
    }
}
