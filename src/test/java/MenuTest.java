/*
 * Drives the game through its menus as a player would, with Game's key presses and screen waits,
 * and checks item texts, saved state and the program's end. Each test hands Game.play one or more
 * step names, and each step runs in a new start of the program. The helpers at the top assume that
 * start: toMainMenu only works on a start with no saved data, and soundOffToMainMenu works on a
 * later one that opens at the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's entries, the high scores, the cheat and an interruption in a menu.
 */
public class MenuTest
{
    /**
     * From a first start to the main menu, in English with sound off.
     */
    static void toMainMenu()
    {
        Game.screen(19);
        Game.press(Game.FIRE);
        soundOffToMainMenu();
    }

    /**
     * From the sound prompt to the main menu, sound off.
     */
    static void soundOffToMainMenu()
    {
        Game.screen(6);
        // Soft right answers the sound prompt with off, and screen(0) then blocks until the main
        // menu is open.
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
    }

    /**
     * From play, through the pause menu, to the main menu.
     */
    static void quitToMainMenu()
    {
        ((Display)Game.canvas()).hideNotify();
        // Pausing through hideNotify opens the pause menu, screen 5; its sixth entry and then soft
        // left lead back to screen 0.
        Game.screen(5);
        choose(5);
        Game.press(Game.SOFT_LEFT);
        Game.screen(0);
    }

    /**
     * Moves the focus down by count items and fires.
     */
    static void choose(int count)
    {
        // Each open menu starts with the focus on item 0, and moves never wrap, so count is the
        // index of the entry fired.
        for (int i = 0; i < count; ++i)
        {
            Game.press(Game.DOWN);
        }

        Game.press(Game.FIRE);
    }

    @Test
    public void mainMenuEntries() throws Throwable
    {
        // link runs in a second start, which finds the first start's saved data and opens at the
        // sound prompt rather than screen 19.
        Game.play(MenuTest.class, "aboutHelpAndExit", "link");
    }

    public static void aboutHelpAndExit()
    {
        toMainMenu();
        assertEquals("New game\nVisit website\nHigh scores\nOptions\nHelp\nAbout\nExit\n", Game.texts());
        choose(5);
        Game.screen(29);
        assertTrue(Game.texts().startsWith("Version 1.0.0\n"));
        Game.press(Game.SOFT_RIGHT);
        // Going back rebuilds the main menu with the focus on item 0, so 4 reaches Help and 6
        // reaches Exit.
        choose(4);
        Game.screen(30);
        assertTrue(Game.texts().contains("The left soft key pauses the game."));
        Game.press(Game.FIRE);
        choose(6);
        Game.screen(31);
        // Fire answers no; yes ends the program.
        Game.press(Game.FIRE);
        Game.screen(0);
        choose(6);
        Game.screen(31);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(Game::ended, 5000);
    }

    public static void link()
    {
        soundOffToMainMenu();
        choose(1);
        Game.waitFor(Game::ended, 5000);
    }

    @Test
    public void highScoresListLevelsOneToFifteen() throws Throwable
    {
        Game.play(MenuTest.class, "highScores");
    }

    public static void highScores()
    {
        toMainMenu();
        choose(2);
        Game.screen(14);
        assertEquals(15, Game.menu().itemCount());
        assertEquals("Level 1 best: 0", Game.menu().itemAt(0).getText());
        assertEquals("Level 15 best: 0", Game.menu().itemAt(14).getText());
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
    }

    @Test
    public void cheatUnlocksEveryLevelAndFillsTheUpgrades() throws Throwable
    {
        Game.play(MenuTest.class, "cheat");
    }

    public static void cheat()
    {
        toMainMenu();
        // A wrong key starts the sequence over.
        for (int key : new int[] { Game.DOWN, Game.LEFT, Game.UP, Game.DOWN, Game.LEFT, Game.DOWN, '3', '7', '9', Game.UP, Game.DOWN })
        {
            Game.press(key);
        }

        assertEquals(6, GameState.thresholdB[2]);
        // The cheat's four downs and two ups left the focus on item 2, so two ups bring it back to
        // New game.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.screen(42);
        Game.press(Game.FIRE);
        MenuScreen levels = Game.screen(1);

        for (int level = 0; level < 16; ++level)
        {
            assertTrue(levels.itemAt(level).enabled);
        }
    }

    @Test
    public void interruptionInAMenuAsksToResumeThenReturns() throws Throwable
    {
        Game.play(MenuTest.class, "interruption");
    }

    public static void interruption()
    {
        toMainMenu();
        choose(3);
        MenuScreen options = Game.screen(27);
        ((Display)Game.canvas()).hideNotify();
        Game.screen(24);
        assertEquals(0, Game.menu().itemCount());
        // Screen 24 has no items, so fire runs the option marked for fire.
        Game.press(Game.FIRE);
        Game.screen(27);
        assertEquals("Sound: off\nLanguage\n", Game.texts());
        assertFalse(Display.isSoundOn());
        assertNotSame(null, options);
    }
}
