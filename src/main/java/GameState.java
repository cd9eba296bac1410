import javax.microedition.lcdui.Graphics;

/**
 * Play, and the progress that GameCanvas saves. A level is a short timed round on one screen:
 * suspects (red) and hostages (blue) show up one after another, sway on sine paths and leave
 * again; the player moves a crosshair (green) and fires. Hitting a suspect stops him, hitting a
 * hostage costs points. Once in a round a suspect gives up, and the player decides whether to
 * arrest him. The level number and the difficulty set how many figures come and how fast, and
 * each upgrade eases one part of play.
 */
public final class GameState
{
    /**
     * Image shown beside every message.
     */
    private static final int PORTRAIT = 336;
    // Figure kinds and states.
    private static final int SUSPECT = 0;
    private static final int HOSTAGE = 1;
    private static final int WAITING = 0;
    private static final int SHOWN = 1;
    private static final int GONE = 2;
    private static final int MAX_FIGURES = 16;
    // Saved progress.
    /**
     * Difficulty, 0 to 2.
     */
    public static byte difficulty;
    // The upgrades, 0 to 6 each: scoreA and scoreB speed the crosshair up, thresholdA[0] and
    // thresholdB[0] slow the figures, [1] widen the aim, [2] keep the figures longer in sight.
    public static byte scoreA;
    public static byte scoreB;
    public static byte[] thresholdA = new byte[3];
    public static byte[] thresholdB = new byte[3];
    public static byte[] levelStars = new byte[GameCanvas.levelCount];
    /**
     * True while hint i has not yet been shown.
     */
    public static boolean[] hintPending = new boolean[] { true, true, true, true, true };
    public static byte creditCount;
    /**
     * Best score of levels 1 to 15, entry i for level i + 1.
     */
    public static short[] highScores = new short[GameCanvas.levelCount - 1];
    // The round.
    /**
     * 1 while playing, 2 once the round has ended.
     */
    public static int mode;
    /**
     * The round's decision: 0 not yet come, 2 asked, 3 answered, 1 done.
     */
    public static int phase;
    /**
     * Number of figures shown so far.
     */
    public static int stage;
    /**
     * 0 during play; 1 once the round has ended, for the summary.
     */
    public static byte menuKind;
    public static int nextAction = -1;
    /**
     * True when the round ended failed.
     */
    public static boolean levelFailed;
    /**
     * A boss level brings one suspect more.
     */
    public static boolean bossLevel;
    public static boolean restartFlag;
    /**
     * The answer to the open decision: yes until it is answered no or runs out of time.
     */
    public static boolean answerYes;
    /**
     * Milliseconds the open decision has waited.
     */
    public static int elapsedTime;
    /**
     * Round counts: 0 suspects hit, 1 accuracy in percent, 2 seconds left, 3 hostages safe, 4
     * hostages hit, 5 level bonus, 10 shots missed, 12 suspects arrested.
     */
    public static int[] itemCounts = new int[13];
    private static int level;
    private static int suspects;
    private static int hostages;
    private static int figureCount;
    private static final int[] kind = new int[MAX_FIGURES];
    private static final int[] state = new int[MAX_FIGURES];
    private static final int[] angle = new int[MAX_FIGURES];
    private static final int[] age = new int[MAX_FIGURES];
    private static int decisionFigure;
    private static int lastSuspect;
    private static int frame;
    private static int shots;
    private static int escaped;
    private static int crossX;
    private static int crossY;

    public static void selectLevel(int number)
    {
        level = number;
    }

    /**
     * Sets how many suspects and hostages the level brings.
     */
    public static void prepareLevel(int number)
    {
        suspects = 2 + number / 3 + difficulty;
        hostages = 1 + number / 5;
    }

    /**
     * First start of the level: the round, and the controls hint the first time.
     */
    public static void startGame()
    {
        restartGame();
        showHint(0);
    }

    /**
     * Starts the round again with every count at zero.
     */
    public static void restartGame()
    {
        for (int i = 0; i < itemCounts.length; ++i)
        {
            itemCounts[i] = 0;
        }

        figureCount = Math.min(MAX_FIGURES, suspects + hostages + (bossLevel ? 1 : 0));
        int hostagesLeft = hostages;

        for (int i = 0; i < figureCount; ++i)
        {
            // Every third figure is a hostage until all have come.
            kind[i] = i % 3 == 2 && hostagesLeft > 0 || figureCount - i <= hostagesLeft ? HOSTAGE : SUSPECT;
            hostagesLeft -= kind[i];
            lastSuspect = kind[i] == SUSPECT ? i : lastSuspect;
            state[i] = WAITING;
            angle[i] = i * 40;
            age[i] = 0;
        }

        frame = 0;
        shots = 0;
        escaped = 0;
        stage = 0;
        phase = 0;
        decisionFigure = -1;
        crossX = Display.width / 2;
        crossY = Display.height / 2;
        mode = 1;
        menuKind = 0;
        nextAction = -1;
        restartFlag = false;
    }

    /**
     * Drops the round.
     */
    public static void clearRound()
    {
        figureCount = 0;
        mode = 0;
    }

    public static void setMenu(byte kindOfMenu, int action)
    {
        menuKind = kindOfMenu;
        nextAction = action;
    }

    /**
     * Frames between two figures.
     */
    private static int gap()
    {
        return Math.max(8, 40 - 2 * level - 8 * difficulty);
    }

    /**
     * Frames a figure stays in sight.
     */
    private static int life()
    {
        return Math.max(20, 60 - 2 * level - 10 * difficulty + 5 * (thresholdA[2] + thresholdB[2]));
    }

    /**
     * Frames the round lasts at most: the last figure comes, then stays its time.
     */
    private static int roundFrames()
    {
        return (figureCount + 1) * gap() + life();
    }

    private static int secondsLeft()
    {
        return Math.max(0, roundFrames() - frame) * Display.frameTime / 1000;
    }

    private static int figureX(int i)
    {
        return Display.width * (1 + i * 3 % 5) / 6 + 12 * GameCanvas.getSine(angle[i]) / 360;
    }

    private static int figureY(int i)
    {
        return 30 + (Display.height - 70) * (1 + i * 2 % 3) / 4 + 4 * GameCanvas.getCosine(angle[i] % 360) / 360;
    }

    /**
     * Queues hint i the first time its moment comes, unless a decision waits.
     */
    private static void showHint(int i)
    {
        if (hintPending[i] && phase != 2 && GameCanvas.pendingCount < 3)
        {
            hintPending[i] = false;
            GameCanvas.addMessage(Display.getString(104 + i), PORTRAIT);
        }
    }

    /**
     * One tick of the round; 59 when a restart was asked for, 7 once the round has ended.
     */
    public static int tick()
    {
        if (restartFlag)
        {
            return 59;
        }

        if (mode != 1)
        {
            return 0;
        }

        if (phase == 3)
        {
            // Yes arrests the suspect who gave up; no or no answer lets him run.
            state[decisionFigure] = GONE;

            if (answerYes)
            {
                ++itemCounts[12];
            }
            else
            {
                ++escaped;
            }

            phase = 1;
        }

        ++frame;
        int speed = Math.max(1, 3 + level / 3 + 2 * difficulty - (thresholdA[0] + thresholdB[0]) / 2);
        boolean over = true;

        for (int i = 0; i < figureCount; ++i)
        {
            if (state[i] == WAITING && frame >= (i + 1) * gap())
            {
                // The last suspect gives up, once no other message waits.
                if (i == lastSuspect && phase == 0)
                {
                    if (GameCanvas.pendingCount > 0)
                    {
                        over = false;
                        continue;
                    }

                    phase = 2;
                    decisionFigure = i;
                    GameCanvas.addMessage(Display.getString(109), PORTRAIT);
                }

                state[i] = SHOWN;
                stage = i + 1;

                if (kind[i] == HOSTAGE)
                {
                    showHint(1);
                }
            }
            else if (state[i] == SHOWN && i != decisionFigure)
            {
                angle[i] = (angle[i] + speed) % 360;

                if (++age[i] > life())
                {
                    state[i] = GONE;

                    if (kind[i] == SUSPECT)
                    {
                        ++escaped;
                        showHint(2);
                    }
                    else
                    {
                        ++itemCounts[3];
                    }
                }
            }

            over &= state[i] == GONE;
        }

        if (over || frame >= roundFrames())
        {
            endRound();
            return 7;
        }

        return 0;
    }

    /**
     * Fills the summary counts and the score, and keeps the best of a won level.
     */
    private static void endRound()
    {
        itemCounts[1] = shots > 0 ? 100 * (shots - itemCounts[10]) / shots : 0;
        itemCounts[2] = secondsLeft();
        itemCounts[5] = level;
        int stopped = itemCounts[0] + itemCounts[12];
        boolean won = itemCounts[4] == 0 && 2 * stopped >= figureCount - hostages;
        // The saved record holds a high score in one byte, so the score stays within 0 to 255.
        GameCanvas.bonusPoints = (short)Math.min(255, Math.max(0, 50 * itemCounts[0] + itemCounts[2] + 5 * itemCounts[3] + 5 * itemCounts[12] + itemCounts[1] + itemCounts[5] - 10 * itemCounts[4] - 5 * itemCounts[10]));
        int stars = won ? 1 + (escaped == 0 ? 1 : 0) + (itemCounts[10] == 0 ? 1 : 0) : 0;
        GameCanvas.coinCount = (byte)stars;
        // Credits are saved in one byte too, so they stop at 127.
        creditCount = (byte)Math.min(Byte.MAX_VALUE, creditCount + stars);
        levelStars[level] = (byte)Math.max(levelStars[level], stars);

        // Only a won level is saved, so only a won round sets the level's best.
        if (won && level > 0 && GameCanvas.bonusPoints > highScores[level - 1])
        {
            highScores[level - 1] = GameCanvas.bonusPoints;
        }

        levelFailed = !won;
        mode = 2;
        setMenu((byte)1, -1);
    }

    /**
     * Moves the crosshair (1, 12 up; 2, 18 down; 3, 14 left; 4, 16 right), fires (7, 15) or asks
     * for a restart (6).
     */
    public static void handleKey(int key)
    {
        int step = 8 + scoreA + scoreB;

        switch (key)
        {
            case 1:
            case 12:
                crossY = Math.max(0, crossY - step);
                return;
            case 2:
            case 18:
                crossY = Math.min(Display.height - 1, crossY + step);
                return;
            case 3:
            case 14:
                crossX = Math.max(0, crossX - step);
                return;
            case 4:
            case 16:
                crossX = Math.min(Display.width - 1, crossX + step);
                return;
            case 7:
            case 15:
                fire();
                return;
            case 6:
                restartFlag = true;
                return;
            default:
                return;
        }
    }

    private static void fire()
    {
        if (mode != 1)
        {
            return;
        }

        ++shots;
        int reach = 10 + (thresholdA[1] + thresholdB[1]) / 2;

        for (int i = 0; i < figureCount; ++i)
        {
            int dx = figureX(i) - crossX;
            int dy = figureY(i) - crossY;

            if (state[i] == SHOWN && i != decisionFigure && dx * dx + dy * dy <= reach * reach)
            {
                state[i] = GONE;

                if (kind[i] == SUSPECT)
                {
                    ++itemCounts[0];
                }
                else
                {
                    ++itemCounts[4];
                    showHint(3);
                }

                return;
            }
        }

        ++itemCounts[10];
        showHint(4);
    }

    /**
     * Paints the round: the figures in sight, the crosshair and the time and suspects left.
     */
    public static int paint()
    {
        Graphics g = Display.getGraphics();
        g.setColor(0x202830);
        g.fillRect(0, 0, Display.width, Display.height);
        int suspectsLeft = 0;

        for (int i = 0; i < figureCount; ++i)
        {
            suspectsLeft += kind[i] == SUSPECT && state[i] != GONE ? 1 : 0;

            if (state[i] == SHOWN)
            {
                int x = figureX(i);
                int y = figureY(i);
                g.setColor(kind[i] == SUSPECT ? 0xD03030 : 0x3060E0);
                g.fillRect(x - 6, y - 8, 12, 18);
                g.fillArc(x - 5, y - 18, 10, 10, 0, 360);
            }
        }

        g.setColor(0x00FF00);
        g.drawArc(crossX - 8, crossY - 8, 16, 16, 0, 360);
        g.drawLine(crossX - 12, crossY, crossX + 12, crossY);
        g.drawLine(crossX, crossY - 12, crossX, crossY + 12);
        Display.setFont(42, 1);
        String status = Display.getFormattedString(110, new String[] { Integer.toString(secondsLeft()), Integer.toString(suspectsLeft) });
        Display.drawText(status, 0, status.length(), 2, 2, Graphics.TOP | Graphics.LEFT);
        return 0;
    }

    /**
     * The panel behind the pause menu and the messages (style 0, the only one).
     */
    public static void drawPanelBg(int x, int y, int width, int height, byte style)
    {
        Graphics g = Display.getGraphics();
        g.setColor(0x101828);
        g.fillRect(x, y, width, height);
        g.setColor(0x6070A0);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * A bar centred on x, filled value / max of its width.
     */
    public static void drawGauge(int x, int y, int width, int height, int max, int value)
    {
        Graphics g = Display.getGraphics();
        int left = x - width / 2;
        g.setColor(0);
        g.fillRect(left, y, width, height);
        g.setColor(0xE0C040);
        g.fillRect(left + 2, y + 2, (width - 4) * Math.max(0, value) / max, height - 4);
        g.setColor(0xFFFFFF);
        g.drawRect(left, y, width - 1, height - 1);
    }
}
