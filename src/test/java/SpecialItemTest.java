import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The shop's rules: a step costs one credit, an upgrade fills its first value and then its
 * second, and a full upgrade or an empty purse buys nothing.
 */
public class SpecialItemTest
{
    private SpecialItem aim;
    private SpecialItem sight;

    @Before
    public void shop()
    {
        GameState.scoreA = 0;
        GameState.scoreB = 0;
        GameState.thresholdA[1] = 0;
        GameState.thresholdB[1] = 0;
        SpecialItem.reset();
        aim = new SpecialItem("Aim", -1, null);
        new SpecialItem("Steady", -1, null);
        sight = new SpecialItem("Sight", -1, null);
    }

    @Test
    public void stepsFillTheFirstValueThenTheSecondUntilFull()
    {
        GameState.creditCount = 14;

        for (int i = 0; i < 14; ++i)
        {
            sight.activate();
        }

        assertEquals(6, GameState.thresholdA[1]);
        assertEquals(6, GameState.thresholdB[1]);
        assertEquals(2, GameState.creditCount);
        assertEquals("Sight 12/12", sight.getText());
        assertEquals(0, GameState.scoreA);
    }

    @Test
    public void noCreditsBuyNothing()
    {
        GameState.creditCount = 0;
        aim.activate();
        assertEquals(0, GameState.scoreA);
        assertEquals("Aim 0/12", aim.getText());
    }
}
