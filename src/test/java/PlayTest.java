import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Difficulty, level select, play, messages, the end of a level and the story levels.
 */
public class PlayTest
{
    /**
     * From the main menu of a first start: new game, difficulty, level select, the level's
     * briefing and its start; the story comes first on level 0.
     */
    static void startLevel(int difficulty, int level)
    {
        MenuTest.toMainMenu();
        Game.press(Game.FIRE);
        Game.screen(42);
        MenuTest.choose(difficulty);
        Game.screen(1);
        MenuTest.choose(level);
        Game.screen(2);
        Game.press(Game.SOFT_LEFT);
    }

    @Test
    public void difficultyThenLevelSelectThenPlay() throws Throwable
    {
        Game.play(PlayTest.class, "difficultyAndLevelSelect");
    }

    public static void difficultyAndLevelSelect()
    {
        MenuTest.toMainMenu();
        Game.press(Game.FIRE);
        Game.screen(42);
        MenuTest.choose(2);
        MenuScreen levels = Game.screen(1);
        assertEquals(2, GameState.difficulty);
        // The focus does not wrap.
        Game.press(Game.UP);
        assertEquals(0, levels.focusIndex);
        assertTrue(levels.itemAt(1).enabled);
        assertFalse(levels.itemAt(2).enabled);
        // A locked level is refused.
        MenuTest.choose(2);
        Game.frames(5);
        assertEquals(1, Game.menu().screenId);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.screen(2);
        assertEquals(Display.getString(57) + "\n", Game.texts());
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 4 && GameState.mode == 1, 5000);
    }

    @Test
    public void pauseMenuAndRestart() throws Throwable
    {
        Game.play(PlayTest.class, "pause");
    }

    public static void pause()
    {
        // An interruption while the level loads pauses it once it has loaded.
        startLevel(0, 1);
        ((Display)Game.canvas()).hideNotify();
        Game.screen(5);
        Game.press(Game.FIRE);
        Game.screen(4);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.state() == 4 && GameState.stage > 0, 5000);
        // The right soft key starts the round again.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> !GameState.restartFlag && Game.state() == 4, 5000);
        assertEquals(0, GameState.stage);
        Game.press(Game.SOFT_LEFT);
        Game.screen(5);
        assertEquals("Continue\nBriefing\nOptions\nHelp\nRestart\nMain menu\nExit\n", Game.texts());
        // Help shows its whole text wrapped in the panel: under the title, more than one line of
        // white text.
        MenuTest.choose(3);
        Game.waitFor(() -> Game.texts().startsWith("Aim with"), 5000);
        int[] pixels = Game.shot();
        int corner = Game.find(pixels, 0x6070A0);
        int lines = 0;
        boolean above = false;

        for (int row = corner / Display.width; row < Display.height; ++row)
        {
            boolean white = false;

            for (int x = corner % Display.width; x < Display.width - corner % Display.width; ++x)
            {
                white |= pixels[row * Display.width + x] == 0xFFFFFF;
            }

            lines += white && !above ? 1 : 0;
            above = white;
        }

        assertTrue(lines > 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.texts().startsWith("Continue"), 5000);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.state() == 4 && Game.menu() == null, 5000);
        // An interruption pauses too; then to the main menu.
        MenuTest.quitToMainMenu();
    }

    @Test
    public void hintsAndTimedDecisions() throws Throwable
    {
        Game.play(PlayTest.class, "messages");
    }

    public static void messages()
    {
        startLevel(0, 1);
        // The controls hint comes first, once.
        Game.screen(4);
        assertEquals(Display.getString(104) + "\n", Game.texts());
        Game.press(Game.FIRE);
        Game.waitFor(() -> GameState.phase == 2, 20000);
        Game.screen(4);
        assertEquals(Display.getString(109) + "\n", Game.texts());
        // No answer within 4000 ms answers no.
        Game.waitFor(() -> Game.menu() == null && GameState.phase == 1, 6000);
        assertFalse(GameState.answerYes);
        assertFalse(GameState.hintPending[0]);
    }

    @Test
    public void winningALevelLeadsToTheShopAndUnlocksTheNext() throws Throwable
    {
        Game.play(PlayTest.class, "winLevel", "progressIsLoaded");
    }

    public static void winLevel()
    {
        startLevel(0, 1);
        Game.playRound(Game.SUSPECT);
        assertFalse(GameState.levelFailed);
        assertEquals(53, Game.menu().screenId);
        int credits = GameState.creditCount;
        assertTrue(credits > 0);
        assertTrue(GameState.highScores[0] > 0);
        Game.press(Game.SOFT_RIGHT);
        Game.screen(54);
        assertTrue(Game.texts().startsWith("Suspects hit\n"));
        Game.press(Game.FIRE);
        Game.screen(3);
        Game.press(Game.FIRE);
        assertEquals(credits - 1, GameState.creditCount);
        assertEquals(1, GameState.scoreA);
        assertEquals("Quick aim 1/12", Game.menu().itemAt(0).getText());
        // With credits left, going on asks first.
        if (GameState.creditCount > 0)
        {
            Game.press(Game.SOFT_LEFT);
            Game.screen(41);
        }

        Game.press(Game.SOFT_LEFT);
        MenuScreen levels = Game.screen(1);
        assertTrue(levels.itemAt(2).enabled);
    }

    public static void progressIsLoaded()
    {
        MenuTest.soundOffToMainMenu();
        assertTrue(Game.texts().startsWith("Continue\nNew game\n"));
        assertEquals(1, GameState.scoreA);
        assertTrue(GameState.highScores[0] > 0);
        MenuTest.choose(3);
        Game.screen(14);
        assertEquals("Level 1 best: " + GameState.highScores[0], Game.menu().itemAt(0).getText());
        Game.press(Game.SOFT_RIGHT);
        // The difficulty chosen from the options is saved at once.
        MenuTest.choose(4);
        Game.screen(27);
        Game.press(Game.FIRE);
        Game.screen(42);
        MenuTest.choose(1);
        Game.screen(27);
        assertEquals(1, Display.loadData("swat")[1]);
        Game.press(Game.SOFT_RIGHT);
        Game.screen(0);
        Game.press(Game.FIRE);
        MenuScreen levels = Game.screen(1);
        assertEquals(2, levels.focusIndex);
        assertFalse(levels.itemAt(3).enabled);
    }

    @Test
    public void newGameWithProgressAsksThenResets() throws Throwable
    {
        Game.play(PlayTest.class, "winLevel", "resetProgress");
    }

    public static void resetProgress()
    {
        MenuTest.soundOffToMainMenu();
        MenuTest.choose(1);
        Game.screen(28);
        // Fire answers no.
        Game.press(Game.FIRE);
        Game.screen(0);
        MenuTest.choose(1);
        Game.screen(28);
        Game.press(Game.SOFT_LEFT);
        Game.screen(42);
        assertEquals(0, GameState.creditCount);
        assertEquals(0, GameState.scoreA);
        assertEquals(2, Display.loadData("swat")[0]);
        Game.press(Game.FIRE);
        assertFalse(Game.screen(1).itemAt(2).enabled);
    }

    @Test
    public void hittingAHostageFailsTheLevel() throws Throwable
    {
        Game.play(PlayTest.class, "hitHostage");
    }

    public static void hitHostage()
    {
        startLevel(0, 1);
        Game.playRound(Game.HOSTAGE);
        assertTrue(GameState.itemCounts[4] > 0);
        assertTrue(GameState.levelFailed);
    }

    @Test
    public void failingALevelReturnsToLevelSelect() throws Throwable
    {
        Game.play(PlayTest.class, "failLevel");
    }

    public static void failLevel()
    {
        startLevel(0, 1);
        Game.playRound(0);
        assertTrue(GameState.levelFailed);
        assertEquals(0, GameCanvas.coinCount);
        // A failed level is not saved, so its score is no best either.
        assertEquals(0, GameState.highScores[0]);
        Game.press(Game.FIRE);
        Game.screen(1);
    }

    @Test
    public void storiesBeforeTheFirstAndAfterTheLastLevel() throws Throwable
    {
        Game.play(PlayTest.class, "stories");
    }

    public static void stories()
    {
        startLevel(0, 0);
        Game.waitFor(() -> Game.state() == 5, 5000);

        for (int page = 0; page < 3; ++page)
        {
            Game.press(Game.FIRE);
        }

        Game.waitFor(() -> Game.state() == 4, 5000);
        // The last level, unlocked by the cheat, is followed by the closing story.
        MenuTest.quitToMainMenu();

        for (int key : new int[] { Game.DOWN, Game.LEFT, Game.DOWN, '3', '7', '9', Game.UP, Game.DOWN, Game.UP, Game.UP })
        {
            Game.press(key);
        }

        Game.press(Game.FIRE);
        Game.screen(42);
        Game.press(Game.FIRE);
        Game.screen(1);
        MenuTest.choose(15);
        Game.screen(2);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(() -> Game.state() == 4, 5000);
        // Credits are saved in one byte: a full purse stays full and does not turn negative.
        GameState.creditCount = 127;
        Game.playRound(Game.SUSPECT);
        assertFalse(GameState.levelFailed);
        assertEquals(127, GameState.creditCount);
        // The summary's score is the level's best, as the one-byte record keeps it.
        assertTrue(Game.texts().startsWith(Display.getString(97) + "\n" + GameState.highScores[14] + "\n"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.state() == 5, 5000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.screen(15);
        Game.press(Game.SOFT_LEFT);
        Game.screen(0);
    }
}
