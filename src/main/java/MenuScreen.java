import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu screen: a title (text or sprite), a list of items, two soft-key options and numbered
 * layout values. It lays itself out, paints each part through GameCanvas.paintMenuItem (which
 * draws the part itself and returns false, or returns true for the plain default drawn here) and
 * turns keys into actions for GameCanvas.handleMenuAction.
 *
 * Layout values (setLayout, getPadding): 2 scroll offset of the list, 3 space a panel adds around
 * its content, 4 space kept free beside a panel, 5 gap between title and list, 6 indent of the
 * items, 7 top of the title, 10 largest width of a panel (0: the screen is full-screen), 11
 * largest height of a panel (0: no limit), 12 font of the items, 14 left margin, 15 right margin,
 * 16 space kept free above the list, 17 space kept free under the list.
 *
 * Options (setOption, and per item MenuItem.setNavigation): 9 font of the title, 11 gap above an
 * item, 12 gap below an item.
 */
public final class MenuScreen
{
    // Part types handed to paintMenuItem.
    private static final int BACKGROUND = 1;
    private static final int FRAME = 2;
    private static final int TITLE = 3;
    private static final int SCROLL_UP = 6;
    private static final int SCROLL_DOWN = 7;
    private static final int ITEM_TEXT = 8;
    private static final int ITEM_BOX = 9;
    private static final int FOCUS = 10;
    /**
     * Height kept free under a full-screen list for the soft-key labels.
     */
    private static final int SOFT_KEY_BAR = 22;

    public MenuItem focusItem;
    /**
     * The menu this one was opened from, if any.
     */
    public MenuScreen parent;
    public int screenId;
    /**
     * When true the list scrolls to the focus a few pixels a tick instead of at once.
     */
    public boolean animated;
    public int focusIndex = -1;
    private final Vector items = new Vector();
    private final int[] layout = new int[18];
    private final int[] options = new int[13];
    private String title;
    private int titleSprite;
    private int titleStyle;
    private final String[] optionText = new String[2];
    private final int[] optionKind = new int[2];
    private final int[] optionAction = new int[2];
    private final boolean[] optionDefault = new boolean[2];
    // Set by layout(): the frame, the title's top and height, the list and its content height.
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int titleY;
    private int titleHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int contentHeight;

    public MenuScreen()
    {
        clearItems();
    }

    /**
     * Drops the items and the focus, and sets the numbered values back to their defaults, since
     * each screen sets its own.
     */
    public void clearItems()
    {
        items.removeAllElements();
        focusIndex = -1;
        focusItem = null;

        for (int i = 0; i < layout.length; ++i)
        {
            layout[i] = 0;
        }

        for (int i = 0; i < options.length; ++i)
        {
            options[i] = 0;
        }

        options[11] = 1;
        options[12] = 1;
    }

    /**
     * Sets the title: text, or when text is null, sprite (-1 for none), drawn in font style
     * style.
     */
    public void addTitle(String text, int sprite, int style)
    {
        title = text;
        titleSprite = sprite;
        titleStyle = style;
    }

    /**
     * Option i (0 left, 1 right soft key): its label, the label kind for drawLabel, its action
     * (-2: the focused item's) and whether fire runs it when the focused item has no action.
     */
    public void addOption(int i, String text, int kind, int action, boolean onFire)
    {
        optionText[i] = text;
        optionKind[i] = kind;
        optionAction[i] = action;
        optionDefault[i] = onFire;
    }

    /**
     * Clears option i.
     */
    public void removeOption(int i)
    {
        optionText[i] = null;
    }

    public void addItem(MenuItem item)
    {
        items.addElement(item);
    }

    public MenuItem itemAt(int i)
    {
        return (MenuItem)items.elementAt(i);
    }

    public int itemCount()
    {
        return items.size();
    }

    public void setLayout(int i, int value)
    {
        layout[i] = value;
    }

    public int getPadding(int i)
    {
        return layout[i];
    }

    public void setOption(int i, int value)
    {
        options[i] = value;
    }

    /**
     * Option i for item: the item's own value when set, else the menu's.
     */
    private int getOption(MenuItem item, int i)
    {
        int value = item.getNavigation(i);
        return value >= 0 ? value : options[i];
    }

    public void setSelectedIndex(int i)
    {
        focusIndex = i;
        focusItem = itemAt(i);
    }

    public MenuItem getCurrentItem()
    {
        return focusItem;
    }

    /**
     * The focused item, first putting the focus on item 0 when no item has it and item 0 runs an
     * action. A list of items that only show text has no focus: it scrolls instead.
     */
    public MenuItem getFocusedItem()
    {
        if (focusIndex < 0 && itemCount() > 0 && itemAt(0).action != -1)
        {
            setSelectedIndex(0);
        }

        return focusItem;
    }

    /**
     * Height of the title and the list's content.
     */
    public int getContentHeight()
    {
        layout();
        return titleHeight + layout[5] + contentHeight;
    }

    /**
     * Screen position of item i's top.
     */
    public int getItemY(int i)
    {
        return listY + itemAt(i).y - layout[2];
    }

    /**
     * Lays the screen out again and hands the options' labels to the soft keys. A focused item's
     * value replaces the label of option 0.
     */
    public void refreshItems()
    {
        layout();
        MenuItem item = getFocusedItem();

        for (int i = 0; i < 2; ++i)
        {
            String label = i == 0 && item != null && item.value != null && optionText[0] != null ? item.value : optionText[i];
            Display.setSoftKey(i, label, optionKind[i]);
        }
    }

    private void layout()
    {
        boolean panel = layout[10] > 0;
        frameWidth = panel ? Math.min(layout[10], Display.width - layout[4]) : Display.width;
        listWidth = frameWidth - layout[14] - layout[15] - layout[6];
        Display.setFont(options[9], titleStyle);
        Image logo = titleSprite >= 0 ? Display.image(titleSprite) : null;
        titleHeight = title != null ? Display.getFont().getHeight() : logo != null ? logo.getHeight() : 0;
        Display.setFont(layout[12], Font.STYLE_PLAIN);
        Font font = Display.getFont();
        contentHeight = 0;

        for (int i = 0; i < itemCount(); ++i)
        {
            MenuItem item = itemAt(i);
            Image sprite = item.sprite >= 0 ? Display.image(item.sprite) : null;
            int spriteWidth = sprite != null ? sprite.getWidth() + 4 : 0;
            item.lines = wrap(item.getText(), font, listWidth - 2 * spriteWidth);
            item.y = contentHeight + getOption(item, 11);
            item.height = Math.max(GameCanvas.getItemHeight(), item.lines.length * font.getHeight());
            contentHeight = item.y + item.height + getOption(item, 12);
        }

        if (panel)
        {
            frameHeight = titleHeight + layout[5] + contentHeight + layout[3];

            if (layout[11] > 0 && frameHeight > layout[11])
            {
                frameHeight = layout[11];
            }

            frameHeight = Math.min(frameHeight, Display.height);
            frameX = (Display.width - frameWidth) / 2;
            frameY = (Display.height - frameHeight) / 2;
        }
        else
        {
            frameX = 0;
            frameY = 0;
            frameHeight = Display.height;
        }

        titleY = frameY + layout[7] + layout[3] / 2;
        listX = frameX + layout[14] + layout[6];
        listY = titleY + titleHeight + layout[5] + layout[16];
        listHeight = frameY + frameHeight - layout[17] - (panel ? layout[3] / 2 : SOFT_KEY_BAR) - listY;

        // A list that scrolls keeps room above it for the up mark, clear of the title.
        if (contentHeight > listHeight)
        {
            listY += 8;
            listHeight -= 8;
        }
    }

    /**
     * Splits text at its line breaks and between words so that no line is wider than width.
     */
    static String[] wrap(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;

        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            int lineStart = start;

            while (font.substringWidth(text, lineStart, end - lineStart) > width)
            {
                // The longest part that fits, at least one character, cut back to its last space.
                int cut = lineStart + 1;

                while (cut < end && font.substringWidth(text, lineStart, cut + 1 - lineStart) <= width)
                {
                    ++cut;
                }

                int space = text.lastIndexOf(' ', cut);

                if (space > lineStart)
                {
                    cut = space;
                }

                lines.addElement(text.substring(lineStart, cut));
                lineStart = cut < end && text.charAt(cut) == ' ' ? cut + 1 : cut;
            }

            lines.addElement(text.substring(lineStart, end));
            start = end + 1;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Keeps the focused item in view: scrolls as little as needed, a few pixels a tick when
     * animated.
     */
    public void tick()
    {
        MenuItem item = getFocusedItem();
        int scroll = layout[2];

        if (item != null)
        {
            int top = item.y - getOption(item, 11);
            int bottom = item.y + item.height + getOption(item, 12) - listHeight;
            scroll = Math.max(Math.min(top, bottom), Math.min(scroll, Math.max(top, bottom)));
        }

        scroll = Math.max(0, Math.min(scroll, contentHeight - listHeight));

        if (animated && Math.abs(scroll - layout[2]) > 8)
        {
            scroll = layout[2] + (scroll > layout[2] ? 8 : -8);
        }

        layout[2] = scroll;
    }

    /**
     * Up and down move the focus one item, without wrapping, or scroll a line through a list
     * without focus or a focused item too tall for the list (tick keeps the scroll within the
     * list). Fire runs the focused item's action, or when there is none the first option marked
     * for fire; the soft keys run their options.
     */
    public void handleKey(int key)
    {
        MenuItem item = getFocusedItem();
        int line = Display.getFont().getHeight();

        switch (key)
        {
            case 1:
            case 12:
                if (item == null || getItemY(focusIndex) < listY)
                {
                    layout[2] = item == null ? layout[2] - line : Math.max(item.y, layout[2] - line);
                }
                else if (focusIndex > 0)
                {
                    setSelectedIndex(focusIndex - 1);
                }

                return;
            case 2:
            case 18:
                if (item == null || getItemY(focusIndex) + item.height > listY + listHeight)
                {
                    layout[2] = item == null ? layout[2] + line : Math.min(item.y + item.height - listHeight, layout[2] + line);
                }
                else if (focusIndex < itemCount() - 1)
                {
                    setSelectedIndex(focusIndex + 1);
                }

                return;
            case 7:
            case 15:
                if (item != null)
                {
                    item.activate();
                    return;
                }

                for (int i = 0; i < 2; ++i)
                {
                    if (optionText[i] != null && optionDefault[i])
                    {
                        runAction(optionAction[i]);
                        return;
                    }
                }

                return;
            case 5:
            case 6:
                if (optionText[key - 5] != null)
                {
                    runAction(optionAction[key - 5]);
                }

                return;
            default:
                return;
        }
    }

    private void runAction(int action)
    {
        if (action == -2)
        {
            if (focusItem != null)
            {
                focusItem.activate();
            }
        }
        else if (action >= 0)
        {
            Display.gameCanvas.handleMenuAction(action);
        }
    }

    /**
     * Paints the screen as refreshItems last laid it out: background, frame, title, the visible
     * items with the focused one's bar, then the scroll marks.
     */
    public void update()
    {
        Graphics g = Display.getGraphics();
        MenuItem focused = getFocusedItem();

        if (Display.gameCanvas.paintMenuItem(this, null, BACKGROUND, frameX, frameY, frameWidth, frameHeight))
        {
            g.setColor(0);
            g.fillRect(frameX, frameY, frameWidth, frameHeight);
        }

        g.setClip(0, 0, Display.width, Display.height);

        if (Display.gameCanvas.paintMenuItem(this, null, FRAME, frameX, frameY, frameWidth, frameHeight))
        {
            g.setColor(0x808080);
            g.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
        }

        g.setClip(0, 0, Display.width, Display.height);

        if (Display.gameCanvas.paintMenuItem(this, null, TITLE, frameX, titleY, frameWidth, titleHeight))
        {
            if (title != null)
            {
                Display.setFont(options[9], titleStyle);
                Display.drawText(title, 0, title.length(), frameX + frameWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
            }
            else if (titleSprite >= 0)
            {
                Display.drawIcon(frameX + frameWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER, titleSprite);
            }
        }

        for (int i = 0; i < itemCount(); ++i)
        {
            MenuItem item = itemAt(i);
            int y = getItemY(i);

            if (y + item.height > listY && y < listY + listHeight)
            {
                g.setClip(listX, listY, listWidth, listHeight);

                if (Display.gameCanvas.paintMenuItem(this, item, ITEM_BOX, listX, y, listWidth, item.height))
                {
                    g.setColor(item == focused ? 0x505070 : 0x303040);
                    g.fillRect(listX, y, listWidth, item.height);
                }

                g.setClip(listX, listY, listWidth, listHeight);

                if (Display.gameCanvas.paintMenuItem(this, item, ITEM_TEXT, listX, y, listWidth, item.height))
                {
                    item.paint(listX, y, listWidth);
                }

                g.setClip(listX, listY, listWidth, listHeight);

                if (item == focused && Display.gameCanvas.paintMenuItem(this, item, FOCUS, listX, y, listWidth, item.height))
                {
                    g.setColor(0xFFFFFF);
                    g.drawRect(listX, y, listWidth - 1, item.height - 1);
                }
            }
        }

        g.setClip(0, 0, Display.width, Display.height);

        if (layout[2] > 0 && Display.gameCanvas.paintMenuItem(this, null, SCROLL_UP, listX, listY - 8, listWidth, 8))
        {
            g.setColor(0xFFFFFF);
            g.fillTriangle(listX + listWidth / 2, listY - 8, listX + listWidth / 2 - 6, listY - 1, listX + listWidth / 2 + 6, listY - 1);
        }

        g.setClip(0, 0, Display.width, Display.height);

        if (contentHeight - layout[2] > listHeight && Display.gameCanvas.paintMenuItem(this, null, SCROLL_DOWN, listX, listY + listHeight, listWidth, 8))
        {
            g.setColor(0xFFFFFF);
            g.fillTriangle(listX + listWidth / 2, listY + listHeight + 8, listX + listWidth / 2 - 6, listY + listHeight + 1, listX + listWidth / 2 + 6, listY + listHeight + 1);
        }

        g.setClip(0, 0, Display.width, Display.height);
    }
}
