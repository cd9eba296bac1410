import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a MenuScreen: text, an optional sprite beside it and the action it runs.
 */
public class MenuItem
{
    public MenuScreen menu;
    /**
     * A disabled item is shown but runs nothing.
     */
    public boolean enabled = true;
    /**
     * When set, the label that option 0 shows while this item has the focus.
     */
    public String value;
    private String text;
    /**
     * Image id drawn beside the text, -1 for none.
     */
    final int sprite;
    /**
     * Action for GameCanvas.handleMenuAction, -1 when the item only shows text.
     */
    final int action;
    /**
     * The item's own values of the menu's options, -1 where the menu's apply.
     */
    private final int[] navigation = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    // Set by the menu's layout: the wrapped lines, the top within the list and the height.
    String[] lines;
    int y;
    int height;

    public MenuItem(String text, int sprite, MenuScreen menu, int action)
    {
        this.text = text;
        this.sprite = sprite;
        this.menu = menu;
        this.action = action;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Width of the text in the menu's item font, plus the sprite's.
     */
    public int getWidth()
    {
        Display.setFont(menu.getPadding(12), Font.STYLE_PLAIN);
        String shown = getText();
        int width = Display.stringWidth(Display.getFont(), shown, 0, shown.length());
        Image image = sprite >= 0 ? Display.image(sprite) : null;
        return image != null ? width + image.getWidth() + 4 : width;
    }

    /**
     * Replaces the text of the item, which stands at index in its menu and keeps the focus.
     */
    public void setLabel(String label, int index)
    {
        text = label;
        menu.setSelectedIndex(index);
    }

    /**
     * Sets the item's own value of menu option i.
     */
    public void setNavigation(int i, int v)
    {
        navigation[i] = v;
    }

    int getNavigation(int i)
    {
        return navigation[i];
    }

    /**
     * Runs the item's action, unless it is disabled or only shows text.
     */
    void activate()
    {
        if (enabled && action != -1)
        {
            Display.gameCanvas.handleMenuAction(action);
        }
    }

    /**
     * Default painting: the sprite at the left, the lines centred in the row, in bold when the
     * item has the focus.
     */
    void paint(int x, int top, int width)
    {
        if (sprite >= 0)
        {
            Display.drawIcon(x + 2, top + height / 2, Graphics.LEFT | Graphics.VCENTER, sprite);
        }

        Display.setFont(menu.getPadding(12), this == menu.focusItem ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
        int lineHeight = Display.getFont().getHeight();
        int lineY = top + (height - lines.length * lineHeight) / 2;

        for (int i = 0; i < lines.length; ++i)
        {
            Display.drawText(lines[i], 0, lines[i].length(), x + width / 2, lineY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
