/**
 * One of the four upgrades on the shop screen. Fire buys one step of it for one credit while
 * credits remain and it is not full. Upgrade 0 raises GameState.scoreA and then scoreB, upgrade k
 * (1 to 3) raises thresholdA[k - 1] and then thresholdB[k - 1], each from 0 to 6.
 */
public final class SpecialItem extends MenuItem
{
    private static final int MAX_STEP = 6;
    /**
     * Number of the next upgrade created.
     */
    public static int index;
    private final int upgrade;

    /**
     * Action 18, which the canvas takes as nothing: the item buys by itself.
     */
    public SpecialItem(String text, int sprite, MenuScreen menu)
    {
        super(text, sprite, menu, 18);
        upgrade = index++;
    }

    /**
     * Forgets the upgrades created, so that the shop numbers them from 0 again.
     */
    public static void reset()
    {
        index = 0;
    }

    /**
     * The upgrade's two values.
     */
    private byte[] values()
    {
        return upgrade == 0 ? new byte[] { GameState.scoreA, GameState.scoreB } : new byte[] { GameState.thresholdA[upgrade - 1], GameState.thresholdB[upgrade - 1] };
    }

    /**
     * The name and the upgrade's level, out of 12.
     */
    public String getText()
    {
        byte[] values = values();
        return super.getText() + " " + (values[0] + values[1]) + "/" + 2 * MAX_STEP;
    }

    void activate()
    {
        byte[] values = values();

        if (GameState.creditCount <= 0 || values[1] >= MAX_STEP)
        {
            return;
        }

        --GameState.creditCount;
        boolean first = values[0] < MAX_STEP;

        if (upgrade == 0)
        {
            if (first)
            {
                ++GameState.scoreA;
            }
            else
            {
                ++GameState.scoreB;
            }
        }
        else if (first)
        {
            ++GameState.thresholdA[upgrade - 1];
        }
        else
        {
            ++GameState.thresholdB[upgrade - 1];
        }
    }
}
