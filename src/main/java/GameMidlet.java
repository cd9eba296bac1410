import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts Display, which runs the game.
 */
public final class GameMidlet extends MIDlet
{
    protected void startApp()
    {
        if (Display.midlet == null)
        {
            Display.start(this);
        }
    }

    protected void pauseApp()
    {
        Display.interrupt();
    }

    protected void destroyApp(boolean unconditional)
    {
        Display.stop();
    }
}
