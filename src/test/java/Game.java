import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode on a 240x320 screen and plays it as a
 * player does: keys in, screens out. Each start runs in a class loader of its own, so that it
 * begins with fresh statics as a new start of the program does, and keeps its record stores on
 * disk, so that a later start finds what an earlier one saved.
 */
final class Game
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int SUSPECT = 0xD03030;
    static final int HOSTAGE = 0x3060E0;

    private Game()
    {
    }

    /**
     * Runs each step, a public static method of test, in a new start of the game, the first one
     * with no saved data.
     */
    static void play(Class<?> test, String... steps) throws Throwable
    {
        Path home = Files.createTempDirectory("game");
        System.setProperty("user.home", home.toString());
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];

        for (int i = 0; i < path.length; ++i)
        {
            urls[i] = new File(path[i]).toURI().toURL();
        }

        for (String step : steps)
        {
            ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());

            try
            {
                Method run = loader.loadClass(Game.class.getName()).getDeclaredMethod("run", String.class, String.class);
                run.setAccessible(true);
                run.invoke(null, test.getName(), step);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }

        Files.walk(home).sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }

    /**
     * Starts the game, runs the step and ends the game.
     */
    static void run(String test, String step) throws Throwable
    {
        Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet", "--propertiesjad", System.getProperty("suite.properties") });
        waitFor(() -> Display.gameCanvas != null, 20000);

        try
        {
            Class.forName(test).getMethod(step).invoke(null);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
        finally
        {
            Display.stop();
        }
    }

    static Canvas canvas()
    {
        return (Canvas)javax.microedition.lcdui.Display.getDisplay(Display.midlet).getCurrent();
    }

    /**
     * True once the program has ended: the canvas is gone, or the MIDlet with it.
     */
    static boolean ended()
    {
        try
        {
            return !(canvas() instanceof Display);
        }
        catch (RuntimeException e)
        {
            return true;
        }
    }

    /**
     * Presses a key and waits until the game has taken it, and two frames more.
     */
    static void press(int keyCode)
    {
        ((Display)canvas()).keyPressed(keyCode);
        waitFor(() -> ((java.util.Vector<?>)get(Display.class, "keys", null)).isEmpty(), 5000);
        frames(2);
    }

    static void frames(int count)
    {
        try
        {
            Thread.sleep(count * Display.frameTime + 20);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }

            frames(1);
        }
    }

    static Object field(String name)
    {
        return get(GameCanvas.class, name, Display.gameCanvas);
    }

    private static Object get(Class<?> owner, String name, Object instance)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The open menu, null during play and story pages.
     */
    static MenuScreen menu()
    {
        return Display.gameCanvas == null ? null : (MenuScreen)field("currentMenu");
    }

    static int state()
    {
        return ((Integer)field("state")).intValue();
    }

    /**
     * Waits for the menu with that screen id, or any menu for -1.
     */
    static MenuScreen screen(int id)
    {
        waitFor(() -> menu() != null && (menu().screenId == id || id < 0), 20000);
        frames(2);
        return menu();
    }

    static String texts()
    {
        StringBuilder all = new StringBuilder();

        for (int i = 0; i < menu().itemCount(); ++i)
        {
            all.append(menu().itemAt(i).getText()).append('\n');
        }

        return all.toString();
    }

    /**
     * What the player sees now, as RGB pixels row by row.
     */
    static int[] shot()
    {
        Image image = Image.createImage(Display.width, Display.height);
        ((Display)canvas()).paint(image.getGraphics());
        int[] pixels = new int[Display.width * Display.height];
        image.getRGB(pixels, 0, Display.width, 0, 0, Display.width, Display.height);

        for (int i = 0; i < pixels.length; ++i)
        {
            pixels[i] &= 0xFFFFFF;
        }

        return pixels;
    }

    /**
     * Index of the first pixel of that colour, row by row; -1 for none.
     */
    static int find(int[] pixels, int color)
    {
        for (int i = 0; i < pixels.length; ++i)
        {
            if (pixels[i] == color)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Plays the round to its end as a player. With a target colour, each message is answered
     * with fire (yes) and the green crosshair is moved onto a figure of that colour and fired;
     * with 0, decisions are answered no.
     */
    static void playRound(int target)
    {
        waitFor(() -> state() == 4, 10000);
        long end = System.currentTimeMillis() + 60000;

        while (state() == 4 && System.currentTimeMillis() < end)
        {
            if (menu() != null)
            {
                press(target != 0 || GameState.phase != 2 ? FIRE : SOFT_RIGHT);
                continue;
            }

            int[] pixels = target != 0 ? shot() : new int[0];
            int figure = find(pixels, target);
            int cross = find(pixels, 0x00FF00);

            if (figure < 0 || cross < 0)
            {
                frames(1);
                continue;
            }

            // The first pixel of a figure is the top of its head, 18 above the body's centre; the first
            // green one the top of the crosshair, 12 above its centre.
            int step = 8 + GameState.scoreA + GameState.scoreB;
            int dx = figure % Display.width - cross % Display.width;
            int dy = figure / Display.width + 18 - (cross / Display.width + 12);
            Display display = (Display)canvas();

            for (int i = 0; i < Math.abs(dx) * 2 / step; i += 2)
            {
                display.keyPressed(dx > 0 ? RIGHT : LEFT);
            }

            for (int i = 0; i < Math.abs(dy) * 2 / step; i += 2)
            {
                display.keyPressed(dy > 0 ? DOWN : UP);
            }

            display.keyPressed(FIRE);
            frames(2);
        }

        screen(-1);
    }
}
