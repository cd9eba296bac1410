import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its loop thread, with the services the game calls as
 * `Display.member`: multi-step commands, keys, soft keys, images, texts, fonts, sound and saved
 * records. Every frame is drawn into an off-screen buffer, which paint only copies to the screen.
 */
public final class Display extends Canvas implements Runnable
{
    public static MIDlet midlet;
    public static GameCanvas gameCanvas;
    public static int width;
    public static int height;
    /**
     * Milliseconds per frame.
     */
    public static final int frameTime = 50;
    private static Display canvas;
    private static Image buffer;
    private static Graphics graphics;
    private static boolean running;
    private static boolean busy;
    private static boolean interrupted;
    /**
     * Soft-key labels are drawn only in mode 2.
     */
    private static int mode;
    /**
     * Requested commands waiting their turn; the running one and its next step.
     */
    private static final Vector commands = new Vector();
    private static int command = -1;
    private static int step;
    private static final Vector keys = new Vector();
    private static final String[] softKeyText = new String[2];
    private static final int[] softKeyKind = new int[2];
    /**
     * Loaded images by resource id.
     */
    private static final Hashtable images = new Hashtable();
    private static String[][] locales;
    private static int localeIndex;
    private static Hashtable strings;
    private static Font font = Font.getDefaultFont();
    private static Player player;
    private static boolean soundOn;
    private static int soundLevel;

    /**
     * Shows the canvas and starts the game: sizes first, because GameCanvas' static bar sizes
     * read them.
     */
    static void start(MIDlet owner)
    {
        midlet = owner;
        canvas = new Display();
        canvas.setFullScreenMode(true);
        javax.microedition.lcdui.Display.getDisplay(owner).setCurrent(canvas);
        width = canvas.getWidth();
        height = canvas.getHeight();
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
        gameCanvas = new GameCanvas();
        gameCanvas.handleCommand(1);
        running = true;
        new Thread(canvas).start();
    }

    /**
     * Ends the loop and the sound.
     */
    static void stop()
    {
        running = false;
        stopSound();
    }

    /**
     * An interruption (the MIDlet paused or the canvas hidden), handled by the loop thread at the
     * start of its next frame in which no command runs or waits.
     */
    static void interrupt()
    {
        interrupted = true;
    }

    public void run()
    {
        int tick = 0;

        while (running)
        {
            long start = System.currentTimeMillis();

            if (!busy)
            {
                frame(tick++);
                repaint();
                serviceRepaints();
            }

            long wait = frameTime - (System.currentTimeMillis() - start);

            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e) {}
        }
    }

    private static synchronized void frame(int tick)
    {
        graphics.setClip(0, 0, width, height);

        if (interrupted && command < 0 && commands.isEmpty())
        {
            interrupted = false;
            gameCanvas.handleCommand(3);
        }

        if (command < 0 && !commands.isEmpty())
        {
            command = ((Integer)commands.elementAt(0)).intValue();
            commands.removeElementAt(0);
            step = 0;
        }

        if (command >= 0)
        {
            step = gameCanvas.dispatchCommand(command, step);

            if (step <= 0)
            {
                command = -1;
            }

            gameCanvas.processEvent(0, 2);
            return;
        }

        // A key that requests a command leaves the keys behind it for after that command.
        while (!keys.isEmpty() && commands.isEmpty())
        {
            int key = ((Integer)keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            gameCanvas.onKeyPressed(key);
        }

        request(gameCanvas.updateTick(tick));
        graphics.setClip(0, 0, width, height);
        request(gameCanvas.processEvent(0, 1));
        graphics.setClip(0, 0, width, height);

        if (mode == 2)
        {
            for (int i = 0; i < 2; ++i)
            {
                if (softKeyText[i] != null)
                {
                    gameCanvas.drawLabel(i, softKeyText[i], softKeyKind[i], i == 0 ? 2 : width - 2, height - 2, getSoftKeyAnchor(i));
                }
            }
        }
    }

    private static void request(int result)
    {
        if (result != 0)
        {
            requestCommand(result);
        }
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode)
    {
        int key = 0;

        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            key = 10 + keyCode - KEY_NUM0;
        }
        else if (keyCode == -6 || keyCode == -7)
        {
            key = keyCode == -6 ? 5 : 6;
        }
        else
        {
            switch (getGameAction(keyCode))
            {
                case UP:
                    key = 1;
                    break;
                case DOWN:
                    key = 2;
                    break;
                case LEFT:
                    key = 3;
                    break;
                case RIGHT:
                    key = 4;
                    break;
                case FIRE:
                    key = 7;
                    break;
                default:
                    return;
            }
        }

        keys.addElement(new Integer(key));
    }

    protected void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    protected void hideNotify()
    {
        interrupt();
    }

    /**
     * Starts multi-step command n once the running one, if any, is done.
     */
    public static void requestCommand(int n)
    {
        commands.addElement(new Integer(n));
    }

    public static void clearKeys()
    {
        keys.removeAllElements();
    }

    public static void setMode(int m)
    {
        mode = m;
    }

    public static void setBusy(boolean b)
    {
        busy = b;
    }

    public static Graphics getGraphics()
    {
        return graphics;
    }

    public static void update()
    {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Ends the program.
     */
    public static void exit()
    {
        stop();
        midlet.notifyDestroyed();
    }

    public static void setSoftKey(int i, String text, int kind)
    {
        softKeyText[i] = text;
        softKeyKind[i] = kind;
    }

    public static void clearSoftKeys()
    {
        setSoftKey(0, null, 0);
        setSoftKey(1, null, 0);
    }

    /**
     * The anchor of soft key i's label: bottom left for 0, bottom right for 1.
     */
    public static int getSoftKeyAnchor(int i)
    {
        return Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT);
    }

    /**
     * Plays sound id (the resource "/id.wav") with that loop count, -1 for ever, while sound is
     * on, replacing what plays. A missing audio device leaves the game silent.
     */
    public static void playSound(int id, int loops)
    {
        stopSound();

        if (!soundOn)
        {
            return;
        }

        try
        {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            setSoundLevel(soundLevel);
            player.start();
        }
        catch (Throwable e)
        {
            stopSound();
        }
    }

    /**
     * Stops the sound.
     */
    public static void stopSound()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Throwable e) {}

            player = null;
        }
    }

    public static void setSoundOn(boolean on)
    {
        soundOn = on;

        if (!on)
        {
            stopSound();
        }
    }

    public static boolean isSoundOn()
    {
        return soundOn;
    }

    /**
     * Volume step: 0 is the loudest, each step 20 of 100 softer.
     */
    public static void setSoundLevel(int level)
    {
        soundLevel = level;

        try
        {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(100 - 20 * level);
        }
        catch (Throwable e) {}
    }

    /**
     * Loads image id, the resource "/id.png".
     */
    public static void loadResource(int id)
    {
        image(id);
    }

    /**
     * Releases image id.
     */
    public static void releaseResource(int id)
    {
        images.remove(new Integer(id));
    }

    /**
     * Image id, loaded when it is not; null when there is no such resource.
     */
    static Image image(int id)
    {
        Image image = (Image)images.get(new Integer(id));

        if (image == null)
        {
            try
            {
                image = Image.createImage("/" + id + ".png");
                images.put(new Integer(id), image);
            }
            catch (Exception e) {}
        }

        return image;
    }

    /**
     * Draws image id centred on x, y.
     */
    public static void drawSprite(int x, int y, int id)
    {
        drawIcon(x, y, Graphics.HCENTER | Graphics.VCENTER, id);
    }

    public static void drawIcon(int x, int y, int anchor, int id)
    {
        Image image = image(id);

        if (image != null)
        {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Rows of {language name, locale code, label of the select option, title of the language
     * screen}, read from "/locales.txt", one row a line, fields split by '|'.
     */
    public static String[][] getLocales()
    {
        if (locales == null)
        {
            String[] lines = split(readText("/locales.txt"), '\n');
            locales = new String[lines.length][];

            for (int i = 0; i < lines.length; ++i)
            {
                locales[i] = split(lines[i], '|');
            }
        }

        return locales;
    }

    public static int getLocaleIndex()
    {
        return localeIndex;
    }

    public static int getLocaleCount()
    {
        return getLocales().length;
    }

    /**
     * Loads locale i's strings from "/code.txt": a line "id=text" each, "\n" for a line break.
     */
    public static void setLocale(int i)
    {
        localeIndex = i;
        strings = new Hashtable();
        String[] lines = split(readText("/" + getLocales()[i][1] + ".txt"), '\n');

        for (int n = 0; n < lines.length; ++n)
        {
            int equals = lines[n].indexOf('=');
            StringBuffer text = new StringBuffer(lines[n].substring(equals + 1));

            for (int at = 0; at < text.length() - 1; ++at)
            {
                if (text.charAt(at) == '\\' && text.charAt(at + 1) == 'n')
                {
                    text.deleteCharAt(at);
                    text.setCharAt(at, '\n');
                }
            }

            strings.put(new Integer(Integer.parseInt(lines[n].substring(0, equals))), text.toString());
        }
    }

    public static String getString(int id)
    {
        if (strings == null)
        {
            setLocale(localeIndex);
        }

        String text = (String)strings.get(new Integer(id));
        return text != null ? text : "";
    }

    /**
     * String id with each "%s" replaced by the next of args.
     */
    public static String getFormattedString(int id, String[] args)
    {
        String text = getString(id);

        for (int i = 0; i < args.length; ++i)
        {
            int at = text.indexOf("%s");

            if (at >= 0)
            {
                text = text.substring(0, at) + args[i] + text.substring(at + 2);
            }
        }

        return text;
    }

    private static String readText(String path)
    {
        try
        {
            InputStream input = midlet.getClass().getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;

            while ((read = input.read(chunk)) > 0)
            {
                output.write(chunk, 0, read);
            }

            input.close();
            return new String(output.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * The non-empty parts of text between separators, without carriage returns.
     */
    private static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int from = 0;

        while (from <= text.length())
        {
            int to = text.indexOf(separator, from);
            to = to < 0 ? text.length() : to;
            String part = text.substring(from, to).replace('\r', ' ').trim();

            if (part.length() > 0 || separator != '\n')
            {
                parts.addElement(part);
            }

            from = to + 1;
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Font id: face bits 0x60 and size bits 0x18 of MIDP's Font constants; 42 is monospace
     * small.
     */
    public static void setFont(int id, int style)
    {
        font = Font.getFont(id & 0x60, style, id & 0x18);
    }

    public static Font getFont()
    {
        return font;
    }

    public static int stringWidth(Font f, String s, int offset, int length)
    {
        return f.substringWidth(s, offset, length);
    }

    /**
     * Draws in the current font, in white. MIDP draws text with no VCENTER anchor, so a centred
     * line is moved up by half its height instead.
     */
    public static void drawText(String s, int offset, int length, int x, int y, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }

        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        graphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    public static byte[] loadData(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);

            try
            {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Replaces record store name's data.
     */
    public static void saveData(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);

            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {}
    }
}
