/*
 * Runs the program's front end: the splash images, the language and sound prompts, every menu
 * screen, loading between menus and levels, and the switch into play or into LevelManager. The
 * host calls processEvent to paint, updateTick once per tick, onKeyPressed for keys and
 * dispatchCommand with a step number. Each dispatchCommand call returns the next step to run, or 0
 * when the command is finished. The state field picks which of these paths is live, and
 * currentMenu, when it is not null, takes keys and ticks in place of play. Progress is shared
 * through static fields that are saved to the "swat" and "hisc" records, along with a queue of up
 * to three messages and a sine table.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance owns the single MenuScreen that showScreen clears and rebuilds for each screen, so
 * only one menu exists at a time.
 */
public final class GameCanvas
{
    public static final boolean isDemo = false;
    /**
     * Level music cycles through these three sound ids, indexed by currentLevel modulo the array
     * length.
     */
    public static final int[] levelMusicIds = new int[] { 38, 39, 40 };
    /**
     * Not null while a menu is on screen. Then onKeyPressed and updateTick serve this menu instead
     * of play or LevelManager. showPlay and command 49 set it back to null.
     */
    private MenuScreen currentMenu = null;
    private MenuScreen mainMenu = new MenuScreen();
    /**
     * 1 until command 1 runs, 2 while splash images show, 3 for full-screen menus, 4 during play
     * and 5 while LevelManager runs. paintMenuItem draws nothing of its own in states 1 and 5.
     */
    private int state = 1;
    /**
     * Set by loadSettings when the "/gmg" resource starts with 't' and also carries non-empty
     * text. Only then does the main menu get the extra item with action 55.
     */
    private static boolean textEnabled = false;
    /**
     * The remainder of "/gmg" after its first character, trimmed. Command 55 hands it to
     * MIDlet.platformRequest.
     */
    private static String configText = null;
    /**
     * Index into cheatCode of the next key expected on the main menu. It goes back to 0 on any key
     * that does not match, and after the full sequence.
     */
    private byte cheatProgress;
    // key sequence on the main menu that unlocks every level
    private static final byte[] cheatCode = new byte[] { 2, 3, 2, 13, 17, 19, 1, 2 };
    /**
     * Refreshed from Display at the start of every processEvent call. The drawing helpers read
     * this field rather than receiving a Graphics argument.
     */
    private static Graphics graphics;
    /**
     * The screen that command 60 reopens after the pause screen 24. handleCommand maps group ids
     * back to real screen numbers before storing them here.
     */
    private static int pendingScreen;
    /**
     * Becomes true when a loaded record has more than two levels unlocked, and after every
     * saveProgress. Command 16 clears it. It changes the items on the main, level-select, options
     * and difficulty screens.
     */
    private static boolean hasSavedProgress = false;
    /**
     * Runs from 0 to 10 and then wraps, so the loading bar fills in eleven frames.
     */
    private int progressFrame = 0;
    /**
     * A loading bar 60 percent of the screen wide and 5 percent plus one pixel high. On a 240 by
     * 320 screen that is 144 by 17.
     */
    private static final int barWidth = Display.width * 60 / 100;
    private static final int barHeight = Display.height * 5 / 100 + 1;
    /**
     * Splash images after the first are read from prefix + imageIndex + ".png", so index 2 reads
     * "/d2.png".
     */
    private static String imagePathPrefix = "/d";
    /**
     * Milliseconds each splash image stays up before processEvent loads the next one.
     */
    private static int splashDuration = 3000;
    /**
     * Fill color behind every splash image except the first. The first uses its own palette color.
     */
    private static int backgroundColor = 16777215;
    /**
     * Splash counter. Command 1 sets it to -2, and each loadPageImage call adds one. At -1 the
     * page is "/vive.png", and from 0 on it is the numbered "/d" images.
     */
    private int imageIndex;
    /**
     * When the current splash image was loaded. processEvent compares it with splashDuration.
     */
    private long splashStartTime;
    private Image pageImage;
    /**
     * Levels 0 to unlockedLevels - 1 can be picked on screen 25. It starts at 2, command 47 raises
     * it by one, loadProgress caps it at levelCount, and the main-menu cheat sets it straight to
     * levelCount.
     */
    public static byte unlockedLevels = 2;
    /**
     * False until command 8 or 51 first starts play, which calls GameState.startGame. Later runs
     * call restartGame instead. Going back to level select or the main menu clears it.
     */
    public boolean gameStarted = false;
    public static boolean pauseRequested = false;
    /**
     * Index into the sixteen per-level tables below. Action 45 sets it from the focused
     * level-select item.
     */
    public static byte currentLevel = 0;
    public static short bonusPoints = 0;
    /**
     * Shown on the summary screen. When it is nonzero on any level but the last, the summary leads
     * to the specials screen 40.
     */
    public static byte coinCount;
    public static final byte levelCount = 16;
    /**
     * Step 103 of level loading loads both levelResourceIds[level] and that id + 1, and step 104
     * releases them again.
     */
    public static final short[] levelResourceIds = new short[] { 75, 44, 49, 51, 53, 55, 47, 57, 59, 61, 63, 65, 67, 69, 71, 73 };
    /**
     * String ids of the level names. The high-score screens label score i with labelTextIds[i +
     * 1], so level 0 has no score row.
     */
    private static final short[] labelTextIds = new short[] { 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };
    /**
     * String ids of the level briefings. Screens 26 and 33 show the one for currentLevel.
     */
    private static final short[] briefingTextIds = new short[] { 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71 };
    /**
     * Copied into GameState.bossLevel for currentLevel in step 104 of level loading.
     */
    private static final boolean[] bossLevelFlags = new boolean[] { false, false, false, false, true, true, false, true, false, true, true, false, true, false, true, true };
    /**
     * Sprite drawn in the centre of the grid panel on level select (for the focused item) and on
     * the briefing (for currentLevel).
     */
    private static final short[] levelSpriteIds = new short[] { 350, 347, 344, 349, 351, 348, 342, 345, 342, 346, 344, 343, 351, 349, 345, 342 };
    /**
     * Queue of at most three messages waiting for screen 39. Entries past pendingCount hold null and
     * -1.
     */
    public static String[] pendingMessages = new String[3];
    /**
     * Sprite per queued message, in step with pendingMessages. The value is -1 when a message has
     * no sprite.
     */
    public static int[] pendingSprites = new int[3];
    /**
     * Number of queued messages, and also the slot addMessage writes next.
     */
    public static int pendingCount;
    /**
     * Set by addMessage. While it is true, pollGameState opens screen 39 instead of ticking the
     * game. removeMessage clears it when the queue empties.
     */
    public static boolean messagesPending = false;
    /**
     * One entry per degree, filled by buildSinTable inside startNewGame.
     */
    public static short[] sinTable = new short[360];

    /**
     * A missing resource leaves textEnabled false and configText null. Any exception during
     * reading is swallowed, which leaves whatever had been set up to that point.
     */
    private static void loadSettings()
    {
        try
        {
            InputStream input;

            if ((input = Display.midlet.getClass().getResourceAsStream("/gmg")) == null)
            {
                return;
            }

            DataInputStream stream = new DataInputStream(input);
            // Only the first byte decides the flag, and only a lowercase 't' enables it.
            textEnabled = String.valueOf((char)stream.read()).equals("t");
            StringBuffer buffer = new StringBuffer(200);
            int read;

            // Every later byte is taken as one character, with no character decoding.
            while ((read = stream.read()) != -1)
            {
                buffer.append((char)read);
            }

            stream.close();
            configText = buffer.toString().trim();

            // An enabled flag with empty text, or with the literal text "null" in any case, is
            // turned off so the menu never offers an item with nothing behind it.
            if (textEnabled && (configText == null || configText.trim().equals("") || configText.toLowerCase().equals("null")))
            {
                configText = "";
                textEnabled = false;
            }
        }
        catch (Exception e) {}
    }

    // reads the first palette entry of the splash PNG
    private int readColorFromImage()
    {
        // Stays 0 when the image cannot be read or has no palette, and processEvent then fills
        // with color 0.
        int color = 0;

        try
        {
            // Each PNG chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. Holding
            // length + 4 lets the next pass skip the data and the CRC of a chunk whose type did
            // not match.
            int chunkSkip = 0;
            String path = imagePathPrefix + String.valueOf(imageIndex) + ".png";
            DataInputStream stream = new DataInputStream(Display.midlet.getClass().getResourceAsStream(path));
            // Skips the 8-byte PNG signature, so the next readInt is the first chunk's length.
            stream.skip(8L);

            // walk the chunks until the "PLTE" chunk type is found
            for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt())
            {
                // On the first pass this skips nothing. After that it skips the previous chunk's
                // data and CRC, leaving the stream at the next chunk's length.
                stream.skip(chunkSkip);
                chunkSkip = stream.readInt() + 4;
            }

            // The stream now sits at the first palette entry, and three bytes give red, green and
            // blue. Bytes 0x12, 0x34, 0x56 build 0x12, then 0x1234, then 0x123456.
            for (int i = 0; i < 3; ++i)
            {
                color = (color << 8) + stream.readUnsignedByte();
            }

            stream.close();
        }
        catch (Exception e) {}

        return color;
    }

    /**
     * Rebuilds mainMenu from scratch for the given screen number. Several screens then overwrite
     * screenId with a group id that painting and key handling test: 0 main, 1 level select, 2
     * briefing, 3 specials, 4 messages, 5 pause group, 6 the sound prompt. Other screens keep
     * their own number. The common layout at the end depends on that id and on state, and the
     * method ends by making mainMenu the current menu and asking Display for a redraw.
     */
    private void showScreen(int screen)
    {
        // Clears everything the previous screen set, including both options, focus and parent, so
        // nothing leaks from one screen to the next.
        mainMenu.clearItems();
        mainMenu.removeOption(0);
        mainMenu.removeOption(1);
        mainMenu.focusItem = null;
        mainMenu.parent = null;
        mainMenu.screenId = screen;
        mainMenu.animated = false;
        mainMenu.setOption(9, 42);
        mainMenu.setLayout(12, 42);

        switch (screen)
        {
            case 14:
            case 15:
                mainMenu.addTitle(Display.getString(20), -1, 1);

                if (screen == 14)
                {
                    mainMenu.addOption(1, Display.getString(73), 0, 23, true);
                }
                else
                {
                    mainMenu.addOption(0, Display.getString(100), 0, 23, true);
                }

                // Screens 14 and 15 differ only in option 0 or option 1. Fifteen rows pair level i
                // + 1's name with highScores[i].
                for (int level = 0; level < levelCount - 1; ++level)
                {
                    mainMenu.addItem(new MenuItem(Display.getString(labelTextIds[level + 1]) + Display.getString(188) + ": " + Integer.toString(GameState.highScores[level]), -1, mainMenu, -1));
                }

                break;
            case 19:
            case 20:
            {
                // Screen 20 starts from the active locale. Screen 19 is the first-run chooser and
                // tries to match the device locale first.
                int localeIndex = Display.getLocaleIndex();
                String[][] locales = Display.getLocales();

                if (screen == 19)
                {
                    String locale;

                    if ((locale = System.getProperty("microedition.locale")) != null)
                    {
                        // Only the language part of the device locale is matched, so "en-US"
                        // becomes "en" and matches any row whose code starts with "en".
                        if (locale.length() > 2)
                        {
                            locale = locale.substring(0, 2);
                        }

                        // The loop does not stop at a match, so if several rows share the prefix
                        // the last one wins. With no match the active index is kept.
                        for (int i = 0; i < locales.length; ++i)
                        {
                            if (locales[i][1].startsWith(locale))
                            {
                                localeIndex = i;
                            }
                        }
                    }
                    else
                    {
                        localeIndex = 0;
                    }

                    mainMenu.addTitle(" ", -1, 1);
                }
                else
                {
                    mainMenu.addTitle(locales[localeIndex][3], -1, 1);
                }

                // Column 2 of a locale row is the option label and column 3 the title on screen
                // 20. Column 0 labels each item and column 1 is the code matched above.
                mainMenu.addOption(0, locales[localeIndex][2], 0, -2, true);

                if (screen == 20)
                {
                    mainMenu.addOption(1, Display.getString(73), 0, 27, true);
                }

                for (int i = 0; i < locales.length; ++i)
                {
                    MenuItem item = new MenuItem(locales[i][0], -1, mainMenu, 2);

                    if (screen == 19)
                    {
                        // Only the first-run chooser stores each row's option label on its item.
                        item.value = locales[i][2];
                    }

                    mainMenu.addItem(item);
                }

                // Navigation values 11 and 12 set to 10 mark the highlighted item on full-screen
                // menus. handleMenuKey moves this mark as focus moves.
                mainMenu.itemAt(localeIndex).setNavigation(11, 10);
                mainMenu.itemAt(localeIndex).setNavigation(12, 10);
                mainMenu.setSelectedIndex(localeIndex);
                break;
            }
            case 21:
                // The sound prompt: both options run commands 3 and 4 via handleMenuAction, which
                // turn sound on or off and then open the main menu.
                mainMenu.screenId = 6;
                mainMenu.addTitle(Display.getString(15), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 3, false);
                mainMenu.addOption(1, Display.getString(102), 0, 4, false);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(17), -1, mainMenu, -1));
                break;
            case 23:
                mainMenu.screenId = 0;
                // The main menu. With saved progress the first item opens level select (25) and
                // the second opens confirm screen 28, whose yes runs command 16 to wipe progress.
                // Without saved progress, one item goes straight to difficulty screen 42.
                mainMenu.addTitle(null, 622, 1);
                mainMenu.addOption(0, Display.getString(72), 0, -2, true);
                mainMenu.setLayout(14, 10);
                mainMenu.setLayout(15, 10);

                if (hasSavedProgress)
                {
                    mainMenu.addItem(new MenuItem(Display.getString(83), -1, mainMenu, 25));
                    mainMenu.addItem(new MenuItem(Display.getString(21), -1, mainMenu, 28));
                }
                else
                {
                    mainMenu.addItem(new MenuItem(Display.getString(21), -1, mainMenu, 42));
                }

                // This item is added only when loadSettings enabled it. Its action 55 calls
                // platformRequest and then exits.
                if (textEnabled)
                {
                    mainMenu.addItem(new MenuItem(Display.getString(9), -1, mainMenu, 55));
                }

                mainMenu.addItem(new MenuItem(Display.getString(20), -1, mainMenu, 14));
                mainMenu.addItem(new MenuItem(Display.getString(75), -1, mainMenu, 27));
                mainMenu.addItem(new MenuItem(Display.getString(76), -1, mainMenu, 30));
                mainMenu.addItem(new MenuItem(Display.getString(23), -1, mainMenu, 29));
                mainMenu.addItem(new MenuItem(Display.getString(74), -1, mainMenu, 31));
                mainMenu.itemAt(0).setNavigation(11, 10);
                mainMenu.itemAt(0).setNavigation(12, 10);
                break;
            case 24:
                mainMenu.addTitle(Display.getString(83), -1, 1);
                mainMenu.addOption(0, Display.getString(100), 0, 12, true);
                break;
            case 25:
                mainMenu.screenId = 1;
                mainMenu.addTitle(Display.getString(10), -1, 1);
                mainMenu.addOption(0, Display.getString(72), 0, -2, true);
                // Back goes to the main menu when progress exists, or else to the difficulty
                // screen, which is where a new player came from.
                mainMenu.addOption(1, Display.getString(73), 0, hasSavedProgress ? 23 : 42, true);
                mainMenu.setLayout(17, 87);

                // Unlocked levels are plain items. Locked levels carry sprite 332 and are
                // disabled, though they still run action 45 if chosen. With unlockedLevels 2,
                // items 0 and 1 are enabled and 2 to 15 are locked.
                for (int level = 0; level < unlockedLevels; ++level)
                {
                    MenuItem item = new MenuItem(Display.getString(labelTextIds[level]), -1, mainMenu, 45);
                    mainMenu.addItem(item);
                }

                for (int level = unlockedLevels; level < levelCount; ++level)
                {
                    MenuItem item = new MenuItem(Display.getString(labelTextIds[level]), 332, mainMenu, 45);
                    mainMenu.addItem(item);
                    mainMenu.itemAt(level).enabled = false;
                }

                // The mark goes on the highest unlocked level. Focus moves there only with saved
                // progress, so a new player starts on item 0.
                mainMenu.itemAt(unlockedLevels - 1).setNavigation(11, 10);
                mainMenu.itemAt(unlockedLevels - 1).setNavigation(12, 10);

                if (hasSavedProgress)
                {
                    mainMenu.setSelectedIndex(unlockedLevels - 1);
                }

                break;
            case 26:
                mainMenu.screenId = 2;
                mainMenu.addTitle(Display.getString(11), -1, 1);
                mainMenu.addOption(0, Display.getString(4), 0, 11, true);
                mainMenu.addOption(1, Display.getString(73), 0, 25, true);
                mainMenu.setLayout(16, 122);
                mainMenu.setLayout(17, 14);
                // The briefing. Option 0 runs action 11, which starts currentLevel directly or
                // through its linked story.
                mainMenu.addItem(new MenuItem(Display.getString(briefingTextIds[currentLevel]), -1, mainMenu, -1));
                break;
            case 27:
                mainMenu.addTitle(Display.getString(75), -1, 1);
                mainMenu.addOption(0, Display.getString(72), 0, -2, true);
                mainMenu.addOption(1, Display.getString(73), 0, 23, true);

                if (hasSavedProgress)
                {
                    mainMenu.addItem(new MenuItem(Display.getString(25), -1, mainMenu, 42));
                }

                // The sound item's label shows the current sound state, and action 17 flips it and
                // relabels the item in place.
                mainMenu.addItem(new MenuItem(Display.getString(Display.isSoundOn() ? 79 : 80), -1, mainMenu, 17));
                mainMenu.addItem(new MenuItem(Display.getString(7), -1, mainMenu, 20));
                mainMenu.itemAt(0).setNavigation(11, 10);
                mainMenu.itemAt(0).setNavigation(12, 10);
                break;
            case 28:
                mainMenu.addTitle(Display.getString(24), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 16, false);
                mainMenu.addOption(1, Display.getString(102), 0, 23, true);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(22), -1, mainMenu, -1));
                break;
            case 29:
                mainMenu.addTitle(Display.getString(23), -1, 1);
                mainMenu.addOption(1, Display.getString(73), 0, 23, true);
                // Fills the version into string 45 from the MIDlet-Version attribute of the
                // application descriptor.
                mainMenu.addItem(new MenuItem(Display.getFormattedString(45, new String[] { Display.midlet.getAppProperty("MIDlet-Version") }), -1, mainMenu, -1));
                break;
            case 30:
                mainMenu.addTitle(Display.getString(76), -1, 1);
                mainMenu.addOption(1, Display.getString(73), 0, 23, true);
                // Picks string 187 when soft key 1 is anchored to the right edge and 186
                // otherwise, so the text matches where that key's label is drawn.
                mainMenu.addItem(new MenuItem(Display.getFormattedString(86, new String[] { Display.getString((Display.getSoftKeyAnchor(1) & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == Graphics.RIGHT ? 187 : 186) }), -1, mainMenu, -1));
                break;
            case 31:
                mainMenu.addTitle(Display.getString(74), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 13, false);
                mainMenu.addOption(1, Display.getString(102), 0, 23, true);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(85), -1, mainMenu, -1));
                break;
            case 32:
                // The pause group, screens 32 to 38, all share group id 5 so they are drawn as a
                // panel over the game. The sub-screens go back to 32.
                mainMenu.screenId = 5;
                mainMenu.addTitle(null, -1, 1);
                mainMenu.addOption(0, Display.getString(72), 0, -2, true);
                mainMenu.setLayout(10, 340);
                mainMenu.addItem(new MenuItem(Display.getString(83), -1, mainMenu, 12));
                mainMenu.addItem(new MenuItem(Display.getString(84), -1, mainMenu, 33));
                mainMenu.addItem(new MenuItem(Display.getString(75), -1, mainMenu, 34));
                mainMenu.addItem(new MenuItem(Display.getString(76), -1, mainMenu, 35));
                mainMenu.addItem(new MenuItem(Display.getString(77), -1, mainMenu, 38));
                mainMenu.addItem(new MenuItem(Display.getString(78), -1, mainMenu, 36));
                mainMenu.addItem(new MenuItem(Display.getString(74), -1, mainMenu, 37));
                break;
            case 33:
                mainMenu.screenId = 5;
                mainMenu.addTitle(Display.getString(84), -1, 1);
                mainMenu.addOption(1, Display.getString(73), 0, 32, true);
                mainMenu.setLayout(10, 340);
                mainMenu.addItem(new MenuItem(Display.getString(briefingTextIds[currentLevel]), -1, mainMenu, -1));
                break;
            case 34:
                mainMenu.screenId = 5;
                mainMenu.addTitle(Display.getString(75), -1, 1);
                mainMenu.addOption(0, Display.getString(72), 0, -2, true);
                mainMenu.addOption(1, Display.getString(73), 0, 32, true);
                mainMenu.setLayout(10, 340);
                mainMenu.addItem(new MenuItem(Display.getString(Display.isSoundOn() ? 79 : 80), -1, mainMenu, 17));
                break;
            case 35:
                mainMenu.screenId = 5;
                mainMenu.addTitle(Display.getString(76), -1, 1);
                mainMenu.addOption(1, Display.getString(73), 0, 32, true);
                mainMenu.setLayout(10, 340);
                mainMenu.addItem(new MenuItem(Display.getFormattedString(86, new String[] { Display.getString((Display.getSoftKeyAnchor(1) & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == Graphics.RIGHT ? 187 : 186) }), -1, mainMenu, -1));
                break;
            case 36:
                mainMenu.screenId = 5;
                mainMenu.addTitle(Display.getString(78), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 7, false);
                mainMenu.addOption(1, Display.getString(102), 0, 32, true);
                mainMenu.setLayout(10, 340);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(85), -1, mainMenu, -1));
                break;
            case 37:
                mainMenu.screenId = 5;
                mainMenu.addTitle(Display.getString(74), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 13, false);
                mainMenu.addOption(1, Display.getString(102), 0, 32, true);
                mainMenu.setLayout(10, 340);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(85), -1, mainMenu, -1));
                break;
            case 38:
                mainMenu.screenId = 5;
                mainMenu.addTitle(Display.getString(77), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 11, false);
                mainMenu.addOption(1, Display.getString(102), 0, 32, true);
                mainMenu.setLayout(10, 340);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(85), -1, mainMenu, -1));
                break;
            // The message screen shows only the front of the queue. Choosing an option runs action
            // 43 or 44, and removeMessage then brings the next message up.
            case 39:
                mainMenu.screenId = 4;
                mainMenu.setLayout(10, 281);
                mainMenu.setLayout(4, 64);
                mainMenu.addTitle("", -1, 1);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);

                // Play in phase 2, outside stage 164, gets a two-way choice. Any other case gets a
                // single option that continues.
                if (GameState.phase == 2 && GameState.stage != 164)
                {
                    mainMenu.addOption(0, Display.getString(101), 0, 43, true);
                    mainMenu.addOption(1, Display.getString(102), 0, 44, true);
                }
                else
                {
                    mainMenu.addOption(0, Display.getString(100), 0, 43, true);
                }

                // Each message starts with answerYes true and a fresh 4000 ms countdown, which
                // updateTick advances.
                GameState.answerYes = true;
                GameState.elapsedTime = 0;
                mainMenu.setLayout(2, 0);
                mainMenu.addItem(new MenuItem(pendingMessages[0], pendingSprites[0], mainMenu, -1));

                // Messages taller than 291 pixels are capped at that height. Shorter ones get the
                // other layout value instead.
                if (mainMenu.getContentHeight() > 291)
                {
                    mainMenu.setLayout(11, 291);
                    break;
                }

                mainMenu.setLayout(3, 32);
                break;
            case 40:
                // SpecialItem.index goes back to 0 before the four special items are made.
                SpecialItem.index = 0;
                mainMenu.screenId = 3;
                mainMenu.addTitle(Display.getString(14), -1, 1);
                // Reserves room for the credits text that paintMenuItem draws on this screen,
                // measured on string 46 plus 16 pixels.
                mainMenu.setLayout(6, (new MenuItem(Display.getString(46), -1, mainMenu, -1)).getWidth() + 16);
                mainMenu.addOption(0, Display.getString(4), 0, 47, true);
                mainMenu.setLayout(14, 0);
                mainMenu.setLayout(15, 0);
                mainMenu.setLayout(17, 0);
                mainMenu.setOption(11, 16);
                mainMenu.addItem(new SpecialItem(Display.getString(47), 323, mainMenu));
                mainMenu.addItem(new SpecialItem(Display.getString(48), 321, mainMenu));
                mainMenu.addItem(new SpecialItem(Display.getString(49), 324, mainMenu));
                mainMenu.addItem(new SpecialItem(Display.getString(50), 322, mainMenu));
                break;
            case 41:
                mainMenu.addTitle(Display.getString(14), -1, 1);
                mainMenu.addOption(0, Display.getString(101), 0, 47, false);
                mainMenu.addOption(1, Display.getString(102), 0, 40, true);
                mainMenu.setOption(11, 4);
                mainMenu.setOption(12, 4);
                mainMenu.addItem(new MenuItem(Display.getString(85), -1, mainMenu, -1));
                // Confirm screen 41 repeats the credits count under the question. Yes runs action
                // 47 and no returns to the specials.
                mainMenu.addItem(new MenuItem(Display.getFormattedString(46, new String[] { Integer.toString(GameState.creditCount) }), -1, mainMenu, -1));
                break;
            case 42:
                mainMenu.addTitle(Display.getString(25), -1, 1);
                // Both the options and all three items lead to command 58, which stores the
                // difficulty and saves, when progress exists. Otherwise they lead to action 46,
                // which sets the difficulty and opens level select.
                mainMenu.addOption(0, Display.getString(72), 0, hasSavedProgress ? 58 : 46, true);
                mainMenu.addOption(1, Display.getString(73), 0, hasSavedProgress ? 27 : 23, true);
                mainMenu.addItem(new MenuItem(Display.getString(26), -1, mainMenu, hasSavedProgress ? 58 : 46));
                mainMenu.addItem(new MenuItem(Display.getString(27), -1, mainMenu, hasSavedProgress ? 58 : 46));
                mainMenu.addItem(new MenuItem(Display.getString(28), -1, mainMenu, hasSavedProgress ? 58 : 46));
                // difficulty is used as an item index here, so it must be 0, 1 or 2.
                mainMenu.itemAt(hasSavedProgress ? GameState.difficulty : 0).setNavigation(11, 10);
                mainMenu.itemAt(hasSavedProgress ? GameState.difficulty : 0).setNavigation(12, 10);

                if (hasSavedProgress)
                {
                    mainMenu.setSelectedIndex(GameState.difficulty);
                }

                break;
            case 53:
            case 54:
            {
                // Screens 53 and 54 share the bonus and coin lines. 54 adds a per-item breakdown,
                // and 53 gets option 1 to open 54.
                mainMenu.addTitle(Display.getString(GameState.levelFailed ? 13 : 12), -1, 1);
                // When the level failed the next screen is level select. Otherwise it is the
                // specials screen (40) if this is not the last level and coins or credits remain, or
                // the level-complete command (47).
                mainMenu.addOption(0, Display.getString(4), 0, GameState.levelFailed ? 25 : (currentLevel != levelCount - 1 && (coinCount != 0 || GameState.creditCount != 0) ? 40 : 47), true);
                String summary = "";

                if (screen == 54)
                {
                    // Screens taller than 320 pixels get a blank line between rows. Smaller
                    // screens get the compact form.
                    if (Display.height > 320)
                    {
                        summary = "" + Display.getString(88) + "\n \n" + GameState.itemCounts[0] + " x 50\n \n" + Display.getString(89) + "\n \n" + GameState.itemCounts[2] + " x 1\n \n" + Display.getString(90) + "\n \n" + GameState.itemCounts[3] + " x 5\n \n" + Display.getString(91) + "\n \n" + GameState.itemCounts[12] + " x 5\n \n" + Display.getString(92) + "\n \n" + GameState.itemCounts[1] + " x 1\n \n" + Display.getString(93) + "\n \n" + GameState.itemCounts[5] + " x 1\n \n" + Display.getString(95) + "\n \n" + GameState.itemCounts[4] + " x -10\n \n" + Display.getString(96) + "\n \n" + GameState.itemCounts[10] + " x -5\n \n" + "\n";
                    }
                    else
                    {
                        summary = "" + Display.getString(88) + "\n" + GameState.itemCounts[0] + " x 50\n" + Display.getString(89) + "\n" + GameState.itemCounts[2] + " x 1\n" + Display.getString(90) + "\n" + GameState.itemCounts[3] + " x 5\n" + Display.getString(91) + "\n" + GameState.itemCounts[12] + " x 5\n" + Display.getString(92) + "\n" + GameState.itemCounts[1] + " x 1\n" + Display.getString(93) + "\n" + GameState.itemCounts[5] + " x 1\n" + Display.getString(95) + "\n" + GameState.itemCounts[4] + " x -10\n" + Display.getString(96) + "\n" + GameState.itemCounts[10] + " x -5\n" + "\n";
                    }
                }
                else
                {
                    mainMenu.addOption(1, Display.getString(5), 0, 54, true);
                }

                String text;

                if (Display.height > 320)
                {
                    text = summary + Display.getString(97) + "\n \n" + bonusPoints + "\n \n \n" + Display.getString(98) + "\n \n" + coinCount;
                }
                else
                {
                    text = summary + Display.getString(97) + "\n" + bonusPoints + "\n \n" + Display.getString(98) + "\n" + coinCount;
                }

                mainMenu.addItem(new MenuItem(text, -1, mainMenu, -1));
                break;
            }
            default:
                break;
        }

        // Layout common to full-screen menus. The pause group (5) and the messages (4) are drawn
        // as panels over the game and take the other branch.
        if (state == 3 && mainMenu.screenId != 5 && mainMenu.screenId != 4)
        {
            // The main menu (group 0) is the only full-screen menu that skips this layout value.
            if (mainMenu.screenId != 0)
            {
                mainMenu.setLayout(7, 15);
            }

            mainMenu.setLayout(5, 4);
            mainMenu.setLayout(2, 0);
        }
        else if (mainMenu.screenId == 5)
        {
            // The pause group keeps its height within 291 like the message screen.
            mainMenu.setOption(12, 4);

            if (mainMenu.getContentHeight() > 291)
            {
                mainMenu.setLayout(11, 291);
            }
            else
            {
                mainMenu.setLayout(3, 32);
            }

            mainMenu.setLayout(4, 64);
        }

        // Outside play this call updates the focused item. During play the menu is a panel and the
        // call is skipped.
        if (state != 4)
        {
            mainMenu.getFocusedItem();
        }

        currentMenu = mainMenu;
        mainMenu.refreshItems();
        Display.setMode(2);
        Display.update();
    }

    /**
     * Leaves menu mode for play: with currentMenu null, keys reach handleGameKey and ticks reach
     * pollGameState. Soft key 1 gets string 103 with command 2 in most modes, but string 73 with
     * command 0 in mode 6.
     */
    private void showPlay()
    {
        currentMenu = null;
        Display.clearSoftKeys();
        Display.setSoftKey(0, Display.getString(99), 1);

        if (GameState.mode != 6)
        {
            Display.setSoftKey(1, Display.getString(103), 2);
        }
        else
        {
            Display.setSoftKey(1, Display.getString(73), 0);
        }

        Display.setMode(2);
        Display.update();
    }

    /**
     * Always returns false, so onKeyPressed also passes every key on to the menu's own handleKey.
     * The work here is the main-menu cheat, moving the highlight mark on full-screen menus, and
     * adding the confirm option on the specials screen.
     */
    private boolean handleMenuKey(int key, MenuScreen menu)
    {
        if (menu.screenId != 5 && menu.screenId != 3)
        {
            if (menu.screenId == 0)
            {
                // A matching key advances the sequence. Any other key resets it, including a key
                // that would start the sequence again.
                if (cheatCode[cheatProgress] == key)
                {
                    ++cheatProgress;

                    if (cheatProgress == cheatCode.length)
                    {
                        cheatProgress = 0;
                        // Completing the sequence unlocks all sixteen levels and raises both
                        // scores and all six thresholds to 6, which is exactly what isGameWon
                        // requires.
                        unlockedLevels = levelCount;
                        GameState.scoreA = 6;
                        GameState.scoreB = 6;

                        for (byte i = 0; i < 3; ++i)
                        {
                            GameState.thresholdA[i] = 6;
                            GameState.thresholdB[i] = 6;
                        }
                    }
                }
                else
                {
                    cheatProgress = 0;
                }
            }

            // Only full-screen menus track the mark. Keys 2 and 18 move it to the item after the
            // focused one, and keys 1 and 12 to the item before, ahead of handleKey moving the
            // focus. The others are reset to 1.
            if (state == 3)
            {
                int index;

                if (key != 1 && key != 12)
                {
                    if (key == 2 || key == 18)
                    {
                        for (index = 0; index < menu.itemCount() - 1; ++index)
                        {
                            menu.itemAt(index).setNavigation(11, 1);
                            menu.itemAt(index).setNavigation(12, 1);
                        }

                        for (index = 0; index < menu.itemCount() - 1; ++index)
                        {
                            if (index < menu.itemCount() - 1 && index == menu.focusIndex)
                            {
                                menu.itemAt(index + 1).setNavigation(11, 10);
                                menu.itemAt(index + 1).setNavigation(12, 10);
                            }
                            else if (index == menu.itemCount() - 1 && index == menu.focusIndex)
                            {
                                menu.itemAt(index).setNavigation(11, 10);
                                menu.itemAt(index).setNavigation(12, 10);
                            }
                        }
                    }
                }
                else
                {
                    for (index = menu.itemCount() - 1; index > 0; --index)
                    {
                        menu.itemAt(index).setNavigation(11, 1);
                        menu.itemAt(index).setNavigation(12, 1);
                    }

                    for (index = menu.itemCount() - 1; index > 0; --index)
                    {
                        if (index > 0 && index == menu.focusIndex)
                        {
                            menu.itemAt(index - 1).setNavigation(11, 10);
                            menu.itemAt(index - 1).setNavigation(12, 10);
                        }
                        else if (index == 0 && index == menu.focusIndex)
                        {
                            menu.itemAt(index).setNavigation(11, 10);
                            menu.itemAt(index).setNavigation(12, 10);
                        }
                    }
                }
            }

            return false;
        }
        else
        {
            // On the specials screen, keys 15, 7 and 5 add option 0 leading to confirm screen 41,
            // but only while credits remain and the game is not yet won.
            if (menu.screenId == 3 && (key == 15 || key == 7 || key == 5))
            {
                if (GameState.creditCount > 0 && !isGameWon())
                {
                    menu.addOption(0, Display.getString(4), 0, 41, true);
                }
            }

            return false;
        }
    }

    /**
     * True only when scoreA, scoreB and all three entries of both threshold arrays are at least 6.
     * A single value below 6 gives false.
     */
    private static boolean isGameWon()
    {
        if (GameState.scoreA >= 6 && GameState.scoreB >= 6)
        {
            for (byte i = 0; i < 3; ++i)
            {
                if (GameState.thresholdA[i] < 6)
                {
                    return false;
                }

                if (GameState.thresholdB[i] < 6)
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Custom painting hook for menu parts, chosen by type: 1 background, 10 the highlighted row on
     * full-screen menus, 8 the focused pause item, and 6 and 7 the arrows on screens 0 and 1. It
     * returns false for parts it has handled and true for the rest, including every part in states
     * 1 and 5.
     */
    public final boolean paintMenuItem(MenuScreen menu, MenuItem item, int type, int x, int y, int width, int height)
    {
        if (state == 1)
        {
            return true;
        }

        if (state == 5)
        {
            return true;
        }

        if (type == 2)
        {
            return false;
        }

        if (type == 9 && menu.screenId != 5)
        {
            return false;
        }

        // Type 1 is the background. Full-screen menus clear the whole display, while the pause
        // group and messages clear only their own rectangle.
        if (type == 1)
        {
            graphics.setColor(0);

            if (menu.screenId != 4 && menu.screenId != 5)
            {
                // Full-screen menus cover the whole display, while the panel groups clear only
                // their own rectangle over the game.
                graphics.fillRect(0, 0, Display.width, Display.height);
            }
            else
            {
                graphics.fillRect(x, y, width, height);
            }

            if (menu.screenId != 4 && menu.screenId != 5)
            {
                if (state == 3)
                {
                    Display.drawSprite(x + width >> 1, 21 + (y + height >> 1), 613);
                    Display.drawSprite(0, 0, 319);

                    // The top border repeats sprite 318 every 84 pixels from x 15, between corner
                    // sprites 319 and 320.
                    for (int tileX = 15; tileX < width; tileX += 84)
                    {
                        Display.drawSprite(tileX, y, 318);
                    }

                    Display.drawSprite(Display.width - 1, y, 320);

                    if (menu.screenId == 3)
                    {
                        // The credits line sits just above the third item, moved up by padding 6.
                        Display.drawText(Display.getFormattedString(46, new String[] { Integer.toString(GameState.creditCount) }), 0, Display.getFormattedString(46, new String[] { Integer.toString(GameState.creditCount) }).length(), x + 2, menu.getItemY(2) - menu.getPadding(6), Graphics.TOP | Graphics.LEFT);
                    }
                    else if (menu.screenId == 1)
                    {
                        // An 80 percent wide panel with the focused level's sprite. The shift
                        // applies to x + width - panel width as a whole, so with x 0 and width 240
                        // the panel is 192 wide at x 24.
                        drawPanel(x + (width - width * 80 / 100) >> 1, y + height - menu.getPadding(17) + 14, width * 80 / 100, levelSpriteIds[menu.focusIndex]);
                    }
                    else if (menu.screenId == 2)
                    {
                        // The briefing header: a filled tab as wide as the level name plus 2,
                        // ended by sprite 331, above a framed black box holding the level's sprite
                        // panel.
                        String title = Display.getString(labelTextIds[currentLevel]);
                        int titleWidth = Display.stringWidth(Display.getFont(), title, 0, title.length());
                        graphics.setColor(5461635);
                        graphics.fillRect(x + menu.getPadding(14), 37, x + menu.getPadding(14) + titleWidth + 2, 15);
                        Display.drawSprite(x + (menu.getPadding(14) << 1) + titleWidth + 2, 37, 331);
                        Display.drawText(title, 0, title.length(), x + menu.getPadding(14) + 2, 37, Graphics.TOP | Graphics.LEFT);
                        graphics.drawRect(x + menu.getPadding(14), 52, x + width - (menu.getPadding(14) << 1) - 1, height - 52 - menu.getPadding(17));
                        graphics.setColor(0);
                        graphics.fillRect(x + menu.getPadding(14) + 1, 53, x + width - (menu.getPadding(14) << 1) - 2, height - 52 - menu.getPadding(17) - 1);
                        drawPanel(x + (menu.getPadding(14) << 1), 67, x + width - (menu.getPadding(14) << 2) - 1, levelSpriteIds[currentLevel]);
                    }
                    else if (menu.screenId == 6 || menu.screenId == 7)
                    {
                        if (menu.screenId == 6)
                        {
                            Display.drawSprite(Display.width >> 1, Display.height >> 1, 395);
                        }
                        else if (menu.screenId == 7)
                        {
                            Display.drawSprite(Display.width >> 1, Display.height >> 1, 612);
                        }
                    }
                }
            }
            else
            {
                // The pause and message panels are drawn by GameState. The clip is widened only
                // for the gauge and then restored to the item rectangle.
                GameState.drawPanelBg(x, y, width, height, (byte)0);

                // The gauge shows what is left of the 4000 ms message countdown. The clip is
                // opened to the full screen because the gauge is drawn near the top, outside the
                // panel.
                if (menu.screenId == 4 && GameState.phase == 2 && currentLevel > 0 && GameState.stage != 164)
                {
                    graphics.setClip(0, 0, Display.width, Display.height);
                    GameState.drawGauge(Display.width >> 1, Display.height > 128 ? 28 : 7, Display.width - 30, 33, 4000, 4000 - GameState.elapsedTime);
                    graphics.setClip(x, y, width, height);
                }
            }

            if (menu.screenId != 4 && menu.screenId != 5)
            {
                graphics.setClip(0, 0, Display.width, Display.height);

                // The bottom edge repeats sprite 315 every 62 pixels across the full width.
                for (int tileX = 0; tileX < Display.width; tileX += 62)
                {
                    Display.drawSprite(tileX, Display.height - 1, 315);
                }
            }

            return false;
        }

        if (type == 10)
        {
            if (menu.screenId != 5 && menu.screenId != 3)
            {
                // Rows shorter than 31 pixels are drawn in a 31-pixel band centred on the row. For
                // y 100 and height 21, top is 1 + 100 - 5 = 96.
                int top = 1 + (height < 31 ? y - (31 - height >> 1) : y);
                int rowHeight = height < 31 ? 31 : height;
                graphics.setClip(x, top, width, rowHeight);
                String text = null;

                if (item == menu.getCurrentItem())
                {
                    Display.setFont(42, 3);
                    text = item.getText();
                }

                // The bar is the text width plus 7. A disabled level on level select adds 13
                // pixels on the left for the lock sprite.
                int barWidthPx = Display.stringWidth(Display.getFont(), text, 0, text.length()) + 7;
                int barX = x + (width - barWidthPx >> 1);

                if (menu.screenId == 1 && !item.enabled)
                {
                    barWidthPx += 13;
                    barX -= 13;
                }

                Display.drawSprite(barX - 10, top + (rowHeight >> 1), 333);
                graphics.setClip(barX, top, barWidthPx, rowHeight);

                // Sprite 334 is tiled every 28 pixels under a clip set to the bar, so the last
                // tile is cut off cleanly. End caps 333 and 335 are drawn outside that clip.
                for (int tileX = barX; tileX < barX + barWidthPx; tileX += 28)
                {
                    Display.drawSprite(tileX, top + (rowHeight >> 1), 334);
                }

                graphics.setClip(x, top, width, rowHeight);
                Display.drawSprite(barX + barWidthPx, top + (rowHeight >> 1), 335);

                if (menu.screenId == 1 && !item.enabled)
                {
                    Display.drawSprite(barX + 2 + 5, top + (rowHeight - 15 >> 1) - 1, 332);
                }

                // The text is nudged one pixel down on screens taller than 320 and one pixel up on
                // smaller ones.
                Display.drawText(text, 0, text.length(), x + (width >> 1), top + (rowHeight >> 1) - (Display.height > 320 ? -1 : 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            return false;
        }

        if (type == 8)
        {
            if (menu.screenId == 5 && item == menu.getFocusedItem())
            {
                Display.setFont(42, 3);
                String text = item.getText();
                Display.drawText(text, 0, text.length(), x + (width >> 1), y + (height >> 1) + (Display.height > 320 ? 2 : 0), Graphics.HCENTER | Graphics.VCENTER);
                return false;
            }
        }

        if (type == 6 && (menu.screenId == 0 || menu.screenId == 1))
        {
            // The arrow sprites for the main menu and level select are drawn in clips shifted 2
            // pixels up and 4 pixels down.
            graphics.setClip(x, y - 2, width, height);
            Display.drawSprite(x + (width >> 1), y + 6 - 2, 314);
            return false;
        }

        if (type == 7 && (menu.screenId == 0 || menu.screenId == 1))
        {
            graphics.setClip(x, y + 4, width, height);
            Display.drawSprite(x + (width >> 1), y + 4 + height - 6, 313);
            return false;
        }

        return true;
    }

    /**
     * Draws a black 59-pixel-high panel with a 19-pixel grid and a border, with the sprite
     * centred. The width shrinks to a multiple of 19 and the result is centred in the given span:
     * width 192 becomes 190 at x + 1.
     */
    private static void drawPanel(int x, int y, int width, int spriteId)
    {
        int borderColor = 4408675;
        int gridColor = 2829379;
        int gridWidth;

        // shrink to a whole number of 19 pixel cells
        for (gridWidth = width; gridWidth % 19 != 0; --gridWidth)
        {
            ;
        }

        int left = x + (width - gridWidth >> 1);
        graphics.setColor(0);
        graphics.fillRect(left, y, gridWidth, 59);
        graphics.setColor(gridColor);
        // Horizontal grid lines at 19 and 39 pixels split the 59-pixel height into three bands.
        graphics.drawLine(left, y + 19, left + gridWidth, y + 19);
        graphics.drawLine(left, y + 59 - 1 - 19, left + gridWidth, y + 59 - 1 - 19);

        for (int lineX = left + 19; lineX < gridWidth + 19; lineX += 19)
        {
            graphics.drawLine(lineX, y, lineX, y + 59);
        }

        graphics.setColor(borderColor);
        graphics.drawRect(left, y - 1, gridWidth, 60);
        Display.drawSprite(left + (gridWidth >> 1), y + 29, spriteId);
    }

    /**
     * Keys reach the current menu first. Without a menu they are ignored in the splash state, go
     * to play in state 4 and go to LevelManager in state 5.
     */
    public final void onKeyPressed(int key)
    {
        if (currentMenu != null)
        {
            if (handleMenuKey(key, currentMenu))
            {
                return;
            }

            currentMenu.handleKey(key);
            return;
        }

        if (state == 2)
        {
            return;
        }

        if (state == 4)
        {
            handleGameKey(key);
            return;
        }

        if (state == 5)
        {
            LevelManager.handleKey(key);
        }
    }

    /**
     * While paused, the message screen is not ticked, so its countdown stops. In that case
     * control drops to the state checks below.
     */
    public final int updateTick(int ticks)
    {
        if (currentMenu != null && (!pauseRequested || currentMenu.screenId != 4))
        {
            currentMenu.refreshItems();
            currentMenu.tick();

            // The countdown runs only in the same case where screen 39 offered its two options.
            // Past 4000 ms it acts as if the second option, action 44, had been chosen.
            if (currentMenu.screenId == 4 && GameState.phase == 2 && GameState.stage != 164 && currentLevel > 0)
            {
                GameState.elapsedTime += Display.frameTime;

                if (GameState.elapsedTime > 4000)
                {
                    GameState.elapsedTime = 0;
                    Display.gameCanvas.handleMenuAction(44);
                }
            }
        }
        else
        {
            if (state == 2)
            {
                return 0;
            }

            if (state == 4)
            {
                return pollGameState(ticks);
            }

            if (state == 5)
            {
                return LevelManager.getStatus();
            }
        }

        return 0;
    }

    /**
     * Phase 1 paints and phase 2 shows the loading bar. In the splash state, each call, whatever
     * the phase, draws the current image and moves on once splashDuration has passed.
     */
    public final int processEvent(int code, int phase)
    {
        graphics = Display.getGraphics();

        if (state == 2)
        {
            // The first call after command 1 has imageIndex -2 and only loads the first page,
            // without drawing.
            if (imageIndex < -1)
            {
                loadPageImage(false);
            }
            else
            {
                // Only image 0 gets its background from its own palette, read from the file again
                // on each call.
                graphics.setColor(imageIndex == 0 ? readColorFromImage() : backgroundColor);
                graphics.fillRect(0, 0, Display.width, Display.height);
                drawPageImage();

                if (System.currentTimeMillis() - splashStartTime > splashDuration)
                {
                    loadPageImage(false);
                }
            }

            return 0;
        }

        if (phase == 1)
        {
            if (state == 4)
            {
                int result;

                // A nonzero result from painting the game is passed straight back to the host, and
                // menu painting is skipped for that call.
                if ((result = GameState.paint()) != 0)
                {
                    return result;
                }
            }
            else
            {
                int result;

                // Only in state 5 does LevelManager.poll run, and its nonzero result is returned
                // in the same way.
                if (state != 3 && state == 5 && (result = LevelManager.poll()) != 0)
                {
                    return result;
                }
            }

            if (currentMenu != null && state != 5)
            {
                currentMenu.update();
            }
        }
        else if (phase == 2 && state != 1 && state != 2)
        {
            // Phase 2 shows the loading bar except before command 1 runs and during the splash,
            // which paints itself.
            drawProgressBar();
        }

        return 0;
    }

    /**
     * Draws a soft-key label. Kind 1 and kind 2 draw only an icon, with kind 2 limited to game
     * modes 1 and 2. Plain text on full-screen menus gets a bar behind it.
     */
    public final void drawLabel(int softKey, String text, int kind, int x, int y, int anchor)
    {
        if (kind == 1)
        {
            // Only anchor 0 and Graphics.TOP itself pass this test and get sprite 314.
            // Every other anchor gets 313.
            Display.drawIcon(x, y, anchor, (anchor | Graphics.TOP) == Graphics.TOP ? 314 : 313);
            return;
        }

        if (kind == 2)
        {
            if (GameState.mode != 1 && GameState.mode != 2)
            {
                return;
            }

            Display.drawIcon(x, y, anchor, 239);
            return;
        }

        Display.setFont(42, 3);
        int textWidth = Display.stringWidth(Display.getFont(), text, 0, text.length());

        if (state == 3 && mainMenu.screenId != 5 && mainMenu.screenId != 4)
        {
            // A left-anchored label's bar runs from the left edge to the end of the text. Any
            // other anchor runs the bar from the start of the text to the right edge, with sprites
            // 316 or 317 as the end piece.
            if ((Display.getSoftKeyAnchor(softKey) & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == Graphics.LEFT)
            {
                graphics.setColor(3882075);
                graphics.fillRect(0, Display.height - 1 - 20, x + textWidth, 20);
                graphics.setColor(7172250);
                graphics.drawLine(0, Display.height - 1 - 20, x + textWidth - 1, Display.height - 1 - 20);
                Display.drawSprite(x + textWidth, Display.height - 1, 316);
            }
            else
            {
                graphics.setColor(3882075);
                graphics.fillRect(x - textWidth, Display.height - 1 - 20, Display.width - x + textWidth, 20);
                graphics.setColor(7172250);
                graphics.drawLine(x - textWidth + 1, Display.height - 1 - 20, Display.width, Display.height - 1 - 20);
                Display.drawSprite(x - textWidth, Display.height - 1, 317);
            }
        }

        Display.drawText(text, 0, text.length(), x, y, anchor);
    }

    /**
     * A fixed row height of 20 pixels, whatever the font or the screen size.
     */
    public static int getItemHeight()
    {
        return 20;
    }

    /**
     * Command 1 sets game mode 0, loads the shared game resources, builds the sine table and
     * starts command 1's steps. Command 3 asks for a pause during play. On most full-screen menus
     * it stops the sound and opens pause screen 24, remembering where to return.
     */
    public final void handleCommand(int command)
    {
        if (command == 1)
        {
            GameState.mode = 0;
            startNewGame();
            Display.requestCommand(1);
        }

        if (command == 3)
        {
            if (state == 4)
            {
                pauseRequested = true;
                return;
            }

            // The language chooser, the sound prompt, screen 24 itself and group 7 do not pause.
            if (state == 3 && mainMenu.screenId != 19 && mainMenu.screenId != 6 && mainMenu.screenId != 7 && mainMenu.screenId != 24)
            {
                pendingScreen = mainMenu.screenId;

                // Group ids are mapped back to the screens that set them, because showScreen
                // replaced the real number. Leaving the specials screen also resets its items.
                switch (pendingScreen)
                {
                    case 0:
                        pendingScreen = 23;
                        break;
                    case 1:
                        pendingScreen = 25;
                        break;
                    case 2:
                        pendingScreen = 26;
                        break;
                    case 3:
                        SpecialItem.reset();
                        pendingScreen = 40;
                        break;
                    default:
                        break;
                }

                Display.stopSound();
                showScreen(24);
            }
        }
    }

    /**
     * A step machine for commands requested through Display. Each call runs one step and returns
     * the next step number, or 0 when the command is done. Commands that break out of the switch
     * (7, and 60 past its known steps) fall into the shared return-to-menu tail at the end.
     */
    public final int dispatchCommand(int command, int step)
    {
        switch (command)
        {
            case 0:
                if (step == 0)
                {
                    byte[] data;

                    // A saved locale byte is used only when it is a valid index. Then the chooser
                    // is skipped and command 2 applies the language.
                    if ((data = Display.loadData("swlang")) != null && data[0] >= 0 && data[0] < Display.getLocaleCount())
                    {
                        Display.setLocale(data[0]);
                        Display.requestCommand(2);
                        return 0;
                    }

                    // Resource 32 is loaded before the chooser. Only command 20 releases and loads it
                    // again.
                    Display.clearKeys();
                    Display.loadResource(32);
                    return 1;
                }

                if (step == 1)
                {
                    showScreen(19);
                    return 0;
                }

                return 0;
            case 1:
                if (step == 0)
                {
                    // Startup: step 0 reads "/gmg", step 1 starts the splash (state 2, imageIndex
                    // -2), and step 2 loads the menu resources and the saved progress.
                    loadSettings();
                    return 1;
                }

                if (step == 1)
                {
                    imageIndex = -2;
                    state = 2;
                    return 2;
                }

                if (step == 2)
                {
                    loadMenuResources();
                    loadProgress();
                    return 0;
                }

                return 0;
            case 2:
                if (step == 0)
                {
                    // The three language-dependent resources are released before the locale
                    // changes and loaded again afterwards, so they follow the new language.
                    Display.releaseResource(35);
                    Display.releaseResource(33);
                    Display.releaseResource(34);
                    return 1;
                }

                if (step == 1)
                {
                    if (currentMenu != null)
                    {
                        // The focused item's index is the locale index, because both locale
                        // screens list the locales in table order. It is saved as a single byte.
                        int localeIndex = currentMenu.focusIndex;
                        Display.saveData("swlang", new byte[] { (byte)localeIndex });
                        Display.setLocale(localeIndex);
                    }

                    Display.loadResource(35);
                    Display.loadResource(33);
                    Display.loadResource(34);
                    return 2;
                }

                if (step == 2)
                {
                    // After the first-run chooser, or when no menu exists because the locale came
                    // from the record, the sound prompt comes next. A change made from options
                    // returns to options.
                    if (currentMenu != null && currentMenu.screenId != 19)
                    {
                        showScreen(27);
                    }
                    else
                    {
                        currentMenu = null;
                        showScreen(21);
                    }

                    return 0;
                }

                return 0;
            case 3:
            case 4:
                if (step == 0)
                {
                    // Command 3 turns sound on and command 4 turns it off. Either way step 1 opens
                    // the main menu and starts sound 37.
                    Display.setSoundOn(command == 3);

                    if (Display.isSoundOn())
                    {
                        Display.setSoundLevel(0);
                    }

                    return 1;
                }

                if (step == 1)
                {
                    state = 3;
                    showScreen(23);
                    Display.playSound(37, -1);
                    return 0;
                }

                Display.playSound(37, -1);
                return 0;
            case 5:
            case 6:
                Display.playSound(37, -1);
                return 0;
            case 7:
                break;
            case 8:
            // Starts a level. Command 51 first releases the story resources. stepLevelLoad then
            // runs steps 100 to 199, and its final 199 is mapped to step 1 so play begins.
            case 51:
                if (step == 0)
                {
                    Display.stopSound();

                    if (command == 51)
                    {
                        loadStoryResources(false);
                    }

                    return 100;
                }

                if (step >= 100 && step < 200)
                {
                    int next;

                    if ((next = stepLevelLoad(step)) == 199)
                    {
                        next = 1;
                    }

                    return next;
                }

                if (step == 1)
                {
                    // The first start in a session calls startGame and later starts call
                    // restartGame. State 4 and showPlay then hand control to the game loop.
                    if (!gameStarted)
                    {
                        gameStarted = true;
                        pauseRequested = false;
                        GameState.startGame();
                    }
                    else
                    {
                        GameState.restartGame();
                    }

                    state = 4;
                    showPlay();

                    if (!pauseRequested)
                    {
                        // The level picks one of three tunes: level 4 gives 4 % 3 = 1, sound 39.
                        Display.playSound(levelMusicIds[currentLevel % levelMusicIds.length], -1);
                    }

                    return 0;
                }

                return 0;
            case 16:
                // Wipes progress and saves the empty record, which sets hasSavedProgress. The flag
                // is then cleared by hand so the menus treat the player as new.
                resetProgress();
                saveProgress();
                hasSavedProgress = false;
                gameStarted = false;
                showScreen(42);
                return 0;
            case 58:
                if (step == 0)
                {
                    // The focused item of screen 42 becomes difficulty, so it stays within 0 to
                    // 2.
                    GameState.difficulty = (byte)currentMenu.focusIndex;
                    saveProgress();
                    return 1;
                }

                if (step == 1)
                {
                    showScreen(27);
                    return 0;
                }
            case 17:
            {
                // The focused item is looked up before the toggle. Step 1 restarts menu music only
                // when the game is not paused.
                currentMenu.getFocusedItem();

                if (step == 0)
                {
                    // Turning sound on returns 1 so step 1 restarts the menu music. Turning it off
                    // ends the command at once.
                    Display.setSoundOn(!Display.isSoundOn());
                    MenuItem item;
                    (item = currentMenu.getFocusedItem()).setLabel(Display.getString(Display.isSoundOn() ? 79 : 80), item.menu.focusIndex);

                    if (Display.isSoundOn())
                    {
                        Display.setSoundLevel(0);
                        return 1;
                    }

                    return 0;
                }

                if (step == 1)
                {
                    if (!pauseRequested)
                    {
                        Display.playSound(37, -1);
                    }

                    return 0;
                }

                return 0;
            }
            case 20:
                // Resource 32 is released and loaded again only when no locale list exists yet.
                // Otherwise the screen opens at once.
                if (Display.getLocales() == null && step == 0)
                {
                    Display.releaseResource(32);
                    return 1;
                }

                if (step == 1)
                {
                    Display.clearKeys();
                    Display.loadResource(32);
                    return 2;
                }

                showScreen(20);
                return 0;
            case 29:
            case 30:
                showScreen(command);
                return 0;
            case 55:
                if (step == 0)
                {
                    try
                    {
                        Display.setBusy(true);
                        // Errors from platformRequest are ignored. The program ends either way.
                        Display.midlet.platformRequest(configText);
                        Display.exit();
                    }
                    catch (Exception e) {}

                    Display.exit();
                    return 0;
                }
            case 47:
                if (step == 0)
                {
                    // Finishing the highest unlocked level unlocks the next one, except on the
                    // last level. From level 1 with 2 unlocked, unlockedLevels becomes 3, and the
                    // change is saved.
                    if (currentLevel < levelCount - 1 && currentLevel + 1 == unlockedLevels)
                    {
                        ++unlockedLevels;
                    }

                    saveProgress();
                    return 1;
                }

                if (step == 1)
                {
                    gameStarted = false;

                    // After the last level, play passes to LevelManager story 1 through command
                    // 49. Any other level returns to level select.
                    if (currentLevel == levelCount - 1)
                    {
                        LevelManager.currentLevelNo = 1;
                        Display.requestCommand(49);
                    }
                    else
                    {
                        showScreen(25);
                    }

                    return 0;
                }

                return 0;
            case 49:
                // Step 0 releases the game resources and loads the story resources for
                // LevelManager.currentLevelNo. Step 1 hands control to LevelManager in state 5.
                if (step == 0)
                {
                    Display.stopSound();
                    loadStoryResources(true);
                    return 1;
                }

                if (step == 1)
                {
                    state = 5;
                    currentMenu = null;
                    LevelManager.startLevel();
                    Display.playSound(37, -1);
                    return 0;
                }

                return 0;
            case 50:
            case 59:
                // A restart path through stepLevelLoad. Step 103 jumps to 105, so the level's own
                // resources and selectLevel are skipped and only the shared game resources are
                // loaded again. Any step not listed returns -1.
                switch (step)
                {
                    case 0:
                        loadStoryResources(false);
                        return 100;
                    case 100:
                    case 101:
                    case 102:
                    case 105:
                    case 106:
                        return stepLevelLoad(step);
                    case 103:
                        return 105;
                    case 199:
                        Display.update();
                        state = 4;
                        GameState.restartFlag = false;
                        // Every mode but 8 is forced to 1 on restart, and the play soft keys are
                        // set here rather than through showPlay.
                        GameState.restartGame();

                        if (GameState.mode != 8)
                        {
                            GameState.mode = 1;
                        }

                        Display.setSoftKey(0, Display.getString(99), 1);
                        Display.setSoftKey(1, Display.getString(103), 2);

                        if (Display.isSoundOn())
                        {
                            Display.playSound(levelMusicIds[currentLevel % levelMusicIds.length], -1);
                        }

                        return 0;
                    default:
                        return -1;
                }
            case 52:
                // Back from a story to the menus: release the story resources, load the menu set,
                // then open the high-score screen 15.
                if (step == 0)
                {
                    loadStoryResources(false);
                    return 1;
                }

                if (step == 1)
                {
                    Display.stopSound();
                    loadMenuResources();
                    return 2;
                }

                if (step == 2)
                {
                    state = 3;
                    showScreen(15);
                    Display.playSound(37, -1);
                    return 0;
                }

                return 0;
            case 56:
                // Pausing play: the pause group opens on screen 32 over the game and the game
                // sound stops.
                if (step == 0)
                {
                    return 1;
                }

                if (step == 1)
                {
                    showScreen(32);
                    Display.stopSound();
                    return 0;
                }

                return 0;
            case 57:
                // Resuming play waits two steps before showPlay, then restarts the level music
                // unless another pause was asked for in the meantime.
                if (step == 0)
                {
                    return 1;
                }

                if (step == 1)
                {
                    return 2;
                }

                if (step == 2)
                {
                    showPlay();
                    return 3;
                }

                if (step == 3)
                {
                    if (!pauseRequested)
                    {
                        Display.playSound(levelMusicIds[currentLevel % levelMusicIds.length], -1);
                    }

                    return 0;
                }

                return 0;
            // Step 0 resumes the remembered screen. Step 1 plays sound 37 again.
            case 60:
                if (step == 0)
                {
                    pauseRequested = false;
                    showScreen(pendingScreen);
                    return 1;
                }

                if (step == 1)
                {
                    Display.playSound(37, -1);
                    return 0;
                }

                break;
            default:
                return 0;
        }

        // Shared return to the menus after play: step 0 swaps the game resources for the menu
        // resources and step 1 picks the screen from GameState.menuKind.
        if (step == 0)
        {
            Display.stopSound();
            loadMenuResources();
            return 1;
        }

        if (step == 1)
        {
            state = 3;
            pauseRequested = false;

            // menuKind 1 shows the level summary. menuKind 2 shows specials, or level select when
            // the level failed. Any other value returns to the main menu.
            if (GameState.menuKind == 1)
            {
                showScreen(53);
            }
            else if (GameState.menuKind == 2)
            {
                if (!GameState.levelFailed)
                {
                    showScreen(40);
                }
                else
                {
                    gameStarted = false;
                    showScreen(25);
                }
            }
            else
            {
                gameStarted = false;
                showScreen(23);
            }

            Display.playSound(37, -1);
            return 0;
        }

        return 0;
    }

    /**
     * Runs a menu item's action. Some go through Display.requestCommand into dispatchCommand, some
     * rebuild a screen directly, and some act at once.
     */
    public final void handleMenuAction(int action)
    {
        switch (action)
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 16:
            case 17:
            case 20:
            case 30:
            case 47:
            case 49:
            case 58:
            case 59:
                Display.requestCommand(action);
                return;
            // Starts currentLevel. A level listed in the first column of LevelManager.levelLinks
            // first runs its linked story via command 49. Any other level plays directly through
            // command 8.
            case 11:
            {
                gameStarted = false;
                Display.update();
                byte link;

                for (link = 0; link < LevelManager.levelLinks.length; ++link)
                {
                    if (currentLevel == LevelManager.levelLinks[link][0])
                    {
                        LevelManager.currentLevelNo = LevelManager.levelLinks[link][1];
                        LevelManager.linked = true;
                        Display.requestCommand(49);
                        break;
                    }
                }

                if (link >= LevelManager.levelLinks.length)
                {
                    LevelManager.linked = false;
                    Display.requestCommand(8);
                    return;
                }

                break;
            }
            case 12:
                // Resume is command 57 from play and command 60 from a menu that was paused with
                // screen 24.
                pauseRequested = false;

                if (state == 4)
                {
                    Display.requestCommand(57);
                }
                else if (state == 3)
                {
                    Display.requestCommand(60);
                }

                Display.update();
                return;
            case 13:
                Display.exit();
                return;
            case 23:
                // The main menu also drops the splash image before being rebuilt.
                pageImage = null;
            case 14:
            case 15:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 53:
            case 54:
                showScreen(action);
                return;
            case 18:
                return;
            case 43:
            // Both options end the message and let removeMessage show the next one or resume play.
            // Only 44 records a no answer.
            case 44:
                // Finishing a message screen moves phase 2 on to 3. The second option also
                // clears answerYes.
                if (GameState.phase == 2)
                {
                    GameState.phase = 3;
                }

                if (action == 44)
                {
                    GameState.answerYes = false;
                }

                removeMessage();
                return;
            case 45:
                // The focused level-select item, locked or not, becomes currentLevel before the
                // briefing opens.
                currentLevel = (byte)mainMenu.focusIndex;
                showScreen(26);
                return;
            case 46:
                // On a new game the difficulty is the focused index of screen 42, from 0 to 2.
                GameState.difficulty = (byte)mainMenu.focusIndex;
                showScreen(25);
                break;
            case 55:
                Display.requestCommand(55);
                return;
            default:
                break;
        }
    }

    /**
     * Reads the 32-byte "swat" record: unlocked levels, difficulty, two scores, six thresholds,
     * sixteen star bytes, five hint flags and the credit count. Without a record everything is
     * reset. A record too short to hold all fields throws and leaves the fields loaded so far in
     * place.
     */
    private static void loadProgress()
    {
        byte[] data;

        if ((data = Display.loadData("swat")) != null)
        {
            try
            {
                unlockedLevels = data[0];

                // Only progress beyond the starting two levels counts as saved progress for the
                // menus.
                if (unlockedLevels > 2)
                {
                    hasSavedProgress = true;
                }

                if (unlockedLevels > levelCount)
                {
                    unlockedLevels = levelCount;
                }

                GameState.difficulty = data[1];
                GameState.scoreA = data[2];
                GameState.scoreB = data[3];
                GameState.thresholdA[0] = data[4];
                GameState.thresholdA[1] = data[5];
                GameState.thresholdA[2] = data[6];
                GameState.thresholdB[0] = data[7];
                GameState.thresholdB[1] = data[8];
                GameState.thresholdB[2] = data[9];
                byte offset = 10;

                for (byte level = 0; level < levelCount; ++level)
                {
                    GameState.levelStars[level] = data[offset++];
                }

                byte[] scores;

                // High scores come from a separate record and are read back as 0 to 255, so a
                // stored byte -1 becomes 255.
                if ((scores = Display.loadData("hisc")) != null)
                {
                    for (byte level = 0; level < levelCount - 1; ++level)
                    {
                        GameState.highScores[level] = (short)(scores[level] & 255);
                    }
                }

                for (byte i = 0; i < 5; ++i)
                {
                    GameState.hintPending[i] = data[offset++] == 1;
                }

                GameState.creditCount = data[offset];
                return;
            }
            catch (Exception e)
            {
                return;
            }
        }

        resetProgress();
    }

    /**
     * Writes the same layout loadProgress reads: 10 + 16 + 6 = 32 bytes. Each high score is cut to
     * its low byte, so a score of 300 is stored as 44.
     */
    private static void saveProgress()
    {
        byte[] data = new byte[10 + levelCount + 6];
        data[0] = unlockedLevels;
        data[1] = GameState.difficulty;
        data[2] = GameState.scoreA;
        data[3] = GameState.scoreB;
        data[4] = GameState.thresholdA[0];
        data[5] = GameState.thresholdA[1];
        data[6] = GameState.thresholdA[2];
        data[7] = GameState.thresholdB[0];
        data[8] = GameState.thresholdB[1];
        data[9] = GameState.thresholdB[2];
        byte offset = 10;

        for (byte level = 0; level < levelCount; ++level)
        {
            data[offset++] = GameState.levelStars[level];
        }

        for (byte i = 0; i < 5; ++i)
        {
            data[offset++] = (byte)(GameState.hintPending[i] ? 1 : 0);
        }

        data[offset] = GameState.creditCount;
        Display.saveData("swat", data);
        hasSavedProgress = true;
        byte[] scores = new byte[levelCount - 1];

        for (byte level = 0; level < levelCount - 1; ++level)
        {
            scores[level] = (byte)GameState.highScores[level];
        }

        Display.saveData("hisc", scores);
    }

    /**
     * Restores the new-player defaults: two levels open, difficulty 0, zero scores, thresholds,
     * stars, credits and high scores, and all five hint flags set.
     */
    private static final void resetProgress()
    {
        unlockedLevels = 2;
        GameState.difficulty = 0;
        GameState.scoreA = 0;
        GameState.scoreB = 0;
        GameState.thresholdA[0] = 0;
        GameState.thresholdA[1] = 0;
        GameState.thresholdA[2] = 0;
        GameState.thresholdB[0] = 0;
        GameState.thresholdB[1] = 0;
        GameState.thresholdB[2] = 0;

        byte i;
        for (i = 0; i < levelCount; ++i)
        {
            GameState.levelStars[i] = 0;
        }

        for (i = 0; i < 5; ++i)
        {
            GameState.hintPending[i] = true;
        }

        GameState.creditCount = 0;

        for (i = 0; i < levelCount - 1; ++i)
        {
            GameState.highScores[i] = 0;
        }
    }

    /**
     * Clears the screen to black and draws a framed bar whose fill grows with progressFrame. With
     * barWidth 144 and frame 5, the fill is 144 * 5 / 10 - 2 = 70 pixels.
     */
    private void drawProgressBar()
    {
        graphics.setClip(0, 0, Display.width, Display.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.width, Display.height);
        graphics.setClip((Display.width - barWidth) / 2, (Display.height - barHeight) / 2, barWidth, barHeight);
        graphics.setColor(7106714);
        graphics.fillRect((Display.width - barWidth) / 2, (Display.height - barHeight) / 2, barWidth, barHeight);
        graphics.setColor(0);
        graphics.fillRect((Display.width - barWidth) / 2 + 1, (Display.height - barHeight) / 2 + 1, barWidth - 2, barHeight - 2);
        graphics.setColor(3816539);
        graphics.fillRect((Display.width - barWidth) / 2 + 1, (Display.height - barHeight) / 2 + 1, barWidth * progressFrame / 10 - 2, barHeight - 2);
        graphics.setClip(0, 0, Display.width, Display.height);
        ++progressFrame;

        if (progressFrame > 10)
        {
            progressFrame = 0;
        }
    }

    /**
     * Loads the next splash page, or "/d0.png" when firstPage is true, which also leaves
     * imageIndex and the timer alone. Image.createImage throws when the resource is missing, so
     * running out of numbered images ends the splash here.
     */
    private void loadPageImage(boolean firstPage)
    {
        try
        {
            String path;

            if (firstPage)
            {
                path = "/d0.png";
            }
            else
            {
                ++imageIndex;

                if (imageIndex == -1)
                {
                    path = "/vive.png";
                }
                else
                {
                    path = imagePathPrefix + String.valueOf(imageIndex) + ".png";
                }

                splashStartTime = System.currentTimeMillis();
            }

            pageImage = Image.createImage(path);

            if (pageImage != null)
            {
                return;
            }
        }
        catch (Exception e) {}

        // Leaving the splash switches to menu state and requests command 0, the language step.
        state = 3;
        Display.requestCommand(0);
        pageImage = null;
    }

    private void drawPageImage()
    {
        graphics.drawImage(pageImage, Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Level loading spread over several calls: release shared resources, wait two calls, load the
     * current level's resources, then load the game resources. Step 199 means finished, and any
     * other step returns -1.
     */
    private int stepLevelLoad(int step)
    {
        switch (step)
        {
            // Clears the round and frees both the game resources and the menu resources that the
            // level load replaces.
            case 100:
                GameState.clearRound();
                releaseGameResources();
                Display.releaseResource(27);
                Display.releaseResource(25);
                Display.releaseResource(26);
                Display.releaseResource(29);
                Display.releaseResource(30);
                Display.releaseResource(33);
                return 101;
            case 101:
                // Steps 101 and 102 do nothing, so the host gets two extra calls between releasing
                // resources and loading new ones.
                return 102;
            case 102:
                return 103;
            case 103:
            {
                short resourceId;
                // The level's two resource ids and resource 46 are loaded here and released again in
                // step 104, after the level is selected.
                Display.loadResource(resourceId = levelResourceIds[currentLevel]);
                Display.loadResource(resourceId + 1);
                Display.loadResource(46);
                return 104;
            }
            case 104:
            {
                clearMessages();
                // Any queued messages are cleared before the new level is set up.
                GameState.selectLevel(currentLevel);
                GameState.prepareLevel(currentLevel);
                short resourceId = levelResourceIds[currentLevel];
                GameState.bossLevel = false;

                if (bossLevelFlags[currentLevel])
                {
                    GameState.bossLevel = true;
                }

                Display.releaseResource(resourceId);
                Display.releaseResource(resourceId + 1);
                Display.releaseResource(46);
                return 105;
            }
            // Steps 105 and 106 load exactly the eight resources releaseGameResources releases.
            case 105:
                Display.loadResource(22);
                Display.loadResource(20);
                Display.loadResource(0);
                Display.loadResource(21);
                return 106;
            case 106:
                Display.loadResource(18);
                Display.loadResource(19);
                Display.loadResource(31);
                Display.loadResource(28);
                return 199;
            default:
                return -1;
        }
    }

    /**
     * Releases the eight game resources that level loading loads again in steps 105 and 106.
     */
    private static void releaseGameResources()
    {
        Display.releaseResource(22);
        Display.releaseResource(21);
        Display.releaseResource(0);
        Display.releaseResource(20);
        Display.releaseResource(18);
        Display.releaseResource(19);
        Display.releaseResource(31);
        Display.releaseResource(28);
    }

    /**
     * Game resources released, menu resources 33, 27, 25, 26 and 29 loaded.
     */
    private void loadMenuResources()
    {
        GameState.clearRound();
        releaseGameResources();
        Display.loadResource(33);
        Display.loadResource(27);
        Display.loadResource(25);
        Display.loadResource(26);
        Display.loadResource(29);
    }

    /**
     * Resource 36 and LevelManager's resource (1 + currentLevelNo) are released when load is false
     * and loaded when it is true.
     */
    private void loadStoryResources(boolean load)
    {
        // Loading also frees the game resources and loads resource 26. Releasing leaves both
        // untouched.
        if (load)
        {
            GameState.clearRound();
            releaseGameResources();
            Display.loadResource(26);
        }

        // Each story uses resource 1 + currentLevelNo, so story 9 uses resource 10.
        int resourceId = 1 + LevelManager.currentLevelNo;

        if (load)
        {
            Display.loadResource(36);
            Display.loadResource(resourceId);
            return;
        }

        Display.releaseResource(36);
        Display.releaseResource(resourceId);
    }

    /**
     * Loads resources 30, 24, 41, 42 and 43 and builds the sine table, so getSine and getCosine are
     * valid only after this.
     */
    private static void startNewGame()
    {
        Display.loadResource(30);
        Display.loadResource(24);
        Display.loadResource(41);
        Display.loadResource(42);
        Display.loadResource(43);
        buildSinTable();
    }

    /**
     * While neither pause nor a message is pending, play reports its menu choice. Pause takes
     * precedence over messages.
     */
    private int pollGameState(int ticks)
    {
        if (!pauseRequested && !messagesPending)
        {
            return GameState.tick();
        }

        if (pauseRequested)
        {
            // A pause request opens the pause group through command 56 instead of ticking the
            // game.
            Display.requestCommand(56);
            Display.update();
        }
        else if (messagesPending)
        {
            showScreen(39);
        }

        return 0;
    }

    private static void handleGameKey(int key)
    {
        switch (key)
        {
            // Key 5 during play only raises the pause request. pollGameState acts on it at the
            // next tick, and every other key goes to the game.
            case 5:
                pauseRequested = true;
                return;
            default:
                GameState.handleKey(key);
                return;
        }
    }

    /**
     * Empties the queue so no messages from an earlier level reach screen 39.
     */
    private static void clearMessages()
    {
        pendingCount = 2;

        for (byte i = 0; i < 3; ++i)
        {
            pendingMessages[i] = null;
            pendingSprites[i] = -1;
        }

        pendingCount = 0;
        messagesPending = false;
    }

    /**
     * Drops the front message and shifts the rest up. With messages left, screen 39 shows the next.
     * With none left, play resumes and a pending GameState action may redirect it.
     */
    private void removeMessage()
    {
        // With an empty queue nothing happens, so an extra call does not resume play.
        if (pendingCount > 0)
        {
            int index;

            // With two messages [A, B], A is dropped, B moves to slot 0, slot 1 and above are
            // cleared, and the count goes from 2 to 1.
            for (index = 0; index < pendingCount - 1; ++index)
            {
                pendingMessages[index] = pendingMessages[index + 1];
                pendingSprites[index] = pendingSprites[index + 1];
            }

            while (index < 3)
            {
                pendingMessages[index] = null;
                pendingSprites[index] = -1;
                ++index;
            }

            --pendingCount;

            if (pendingCount > 0)
            {
                messagesPending = true;
                showScreen(39);
                return;
            }

            messagesPending = false;
            showPlay();
            // The pending GameState action is read once and cleared, so it runs only after the
            // last message of a batch.
            int action = GameState.nextAction;
            GameState.nextAction = -1;

            if (GameState.menuKind == 3)
            {
                // Under menu kind 3, action 148 starts story 9 through command 49. Any other
                // action sets GameState's menu to kind 1.
                if (action == 148)
                {
                    LevelManager.currentLevelNo = 9;
                    Display.requestCommand(49);
                    return;
                }

                GameState.setMenu((byte)1, -1);
            }
        }
    }

    /**
     * Queues a message for screen 39. At most three may be waiting, because a fourth overruns the
     * arrays.
     */
    public static final void addMessage(String text, int sprite)
    {
        int value = -1;

        // Negative sprites are stored as -1, no sprite.
        if (sprite >= 0)
        {
            value = sprite;
        }

        // The flag is raised before the store, and the count moves to the next slot after the
        // sprite is written.
        messagesPending = true;
        pendingMessages[pendingCount] = text;
        pendingSprites[pendingCount++] = value;
    }

    // fills the table by integer rotation, one entry per degree
    private static void buildSinTable()
    {
        // Each step subtracts value from cosValue and adds cosValue / 57 to sinValue, which turns
        // the pair by about one degree. The stored entry is sinValue / 57. The first entries come
        // out as 0, 6 and 12.
        int cosValue = 20520;
        int index = 0;
        int sinValue = 0;

        while (index < 360)
        {
            int value = sinValue / 57;
            cosValue -= value;
            sinValue += cosValue / 57;
            sinTable[index++] = (short)value;
        }
    }

    /**
     * Reads the sine table 90 degrees further on, wrapping once. Angle 300 reads entry 30. The
     * wrap covers angles from -90 to 629 only.
     */
    public static final short getCosine(int angle)
    {
        return sinTable[angle + 90 >= 360 ? angle + 90 - 360 : angle + 90];
    }

    /**
     * Adding 720 before the modulo keeps negative angles down to -720 in range. Angle -90 reads
     * entry 270.
     */
    public static final int getSine(int angle)
    {
        return sinTable[(angle + 720) % 360];
    }
}
