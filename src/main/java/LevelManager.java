/**
 * The story levels of state 5: a story is a title and pages of text from the string table,
 * shown one after another; fire or a soft key turns the page. After the last page the canvas
 * loads the linked game level, or shows the high scores when the story is not linked.
 */
public final class LevelManager
{
    /**
     * {game level, story} pairs: the story plays before the level.
     */
    public static final byte[][] levelLinks = new byte[][] { { 0, 0 } };
    /**
     * The story to play: 0 before the first level, 1 after the last.
     */
    public static int currentLevelNo;
    /**
     * True when a game level follows the story.
     */
    public static boolean linked;
    /**
     * String ids of each story: its title, then its pages.
     */
    private static final int[][] stories = new int[][] { { 111, 112, 113, 114 }, { 115, 116, 117 } };
    private static final MenuScreen page = new MenuScreen();
    private static int pageNo;

    /**
     * Shows the story's first page.
     */
    public static void startLevel()
    {
        pageNo = 1;
        showPage();
    }

    private static void showPage()
    {
        int[] story = stories[currentLevelNo];
        page.clearItems();
        page.setOption(9, 42);
        page.setLayout(12, 42);
        page.setLayout(7, 15);
        page.setLayout(5, 8);
        page.setLayout(14, 8);
        page.setLayout(15, 8);
        page.addTitle(Display.getString(story[0]), -1, 1);
        page.addOption(0, Display.getString(100), 0, -1, true);
        page.removeOption(1);
        page.addItem(new MenuItem(Display.getString(story[pageNo]), -1, page, -1));
        page.refreshItems();
    }

    /**
     * 0 while pages remain; after the last one, once, 51 when linked (play the level) or 52.
     */
    public static int getStatus()
    {
        if (pageNo == stories[currentLevelNo].length)
        {
            ++pageNo;
            return linked ? 51 : 52;
        }

        return 0;
    }

    /**
     * Paints the page.
     */
    public static int poll()
    {
        if (pageNo < stories[currentLevelNo].length)
        {
            page.update();
        }

        return 0;
    }

    /**
     * Fire or a soft key turns the page.
     */
    public static void handleKey(int key)
    {
        if ((key == 7 || key == 15 || key == 5 || key == 6) && pageNo < stories[currentLevelNo].length)
        {
            if (++pageNo < stories[currentLevelNo].length)
            {
                showPage();
            }
        }
    }
}
