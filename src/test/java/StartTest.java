/*
 * Checks start-up through the Game harness: each test passes Game.play the names of static
 * scenario methods, which run in order. A later scenario starts the game again with what the
 * earlier one saved, so chooseGerman must run before startsInGerman, and soundOn before soundOff.
 * The locale property set before a play decides which language is focused first. Scenarios wait on
 * screen ids, texts or pixels rather than fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Start-up, the language and the sound prompt.
 */
public class StartTest
{
    @After
    public void clearLocale()
    {
        // Runs after every test, so the German locale from one test never reaches the next.
        System.clearProperty("microedition.locale");
    }

    @Test
    public void splashPagesThenLanguageScreen() throws Throwable
    {
        Game.play(StartTest.class, "splashPages");
    }

    public static void splashPages()
    {
        // The first page is filled white, page 0 with the first colour of its own palette.
        Game.waitFor(() -> Game.state() == 2 && Game.shot()[0] == 0xFFFFFF, 5000);
        Game.waitFor(() -> Game.shot()[0] == 0x1E2A40, 5000);
        MenuScreen menu = Game.screen(19);
        assertEquals("English\nDeutsch\n", Game.texts());
        assertEquals(0, menu.focusIndex);
    }

    @Test
    public void languageIsPreselectedSavedAndReused() throws Throwable
    {
        // Set before play, so the language screen opens with Deutsch (index 1) focused.
        System.setProperty("microedition.locale", "de-DE");
        Game.play(StartTest.class, "chooseGerman", "startsInGerman");
    }

    public static void chooseGerman()
    {
        assertEquals(1, Game.screen(19).focusIndex);
        Game.press(Game.FIRE);
        Game.screen(6);
        assertEquals("Ton einschalten?\n", Game.texts());
    }

    public static void startsInGerman()
    {
        // No language screen this time: the sound prompt comes at once, in German.
        Game.screen(6);
        assertEquals("Ton einschalten?\n", Game.texts());
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
        assertTrue(Game.texts().startsWith("Neues Spiel\n"));
        // Options > Language > English: every text follows.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.screen(27);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.screen(20);
        // The language list is English then Deutsch, so one step up selects English.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.screen(27);
        assertEquals("Sound: off\nLanguage\n", Game.texts());
        // Also checks a text fetched directly, not only the menu items.
        assertEquals("Back", Display.getString(73));
    }

    @Test
    public void soundPromptTurnsSoundOnOrOff() throws Throwable
    {
        Game.play(StartTest.class, "soundOn", "soundOff");
    }

    public static void soundOn()
    {
        Game.screen(19);
        Game.press(Game.FIRE);
        Game.screen(6);
        Game.press(Game.SOFT_LEFT);
        Game.screen(0);
        assertTrue(Display.isSoundOn());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Sound: on\nLanguage\n", Game.texts());
        // The options' sound item switches it off again.
        Game.press(Game.FIRE);
        // Polls until the sound reports off rather than checking at once.
        Game.waitFor(() -> !Display.isSoundOn(), 5000);
        assertEquals("Sound: off\nLanguage\n", Game.texts());
    }

    public static void soundOff()
    {
        // The language saved by soundOn skips screen 19, so this scenario starts at the prompt.
        Game.screen(6);
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
        assertFalse(Display.isSoundOn());
    }
}
