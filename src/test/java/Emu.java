import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts GameMidlet in MicroEmulator's headless emulator, in this process, with the built
 * descriptor (target/game.jad) and extra descriptor keys, and drives it as the host and a user do.
 */
final class Emu
{
    private static Common common;

    private Emu()
    {
    }

    /** Starts the MIDlet; keepRms keeps the memory RMS of the run before. */
    static GameMidlet start(boolean keepRms, String... keyValues) throws Exception
    {
        return (GameMidlet) startFrom(keepRms, null, keyValues);
    }

    /**
     * Starts the MIDlet; with a class path, through the host's own MIDlet class loader on that
     * path, so the MIDlet reads its resources from there.
     */
    static MIDlet startFrom(boolean keepRms, String appClassPath, String[] keyValues) throws Exception
    {
        // keyValues alternates keys and values, so it must have an even length.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
                new File("target/game.jad").toPath()), "UTF-8"));
        for (int i = 0; i < keyValues.length; i += 2)
        {
            // The appended lines join the built descriptor's last line unless that file ends with
            // a newline.
            text.append(keyValues[i]).append(": ").append(keyValues[i + 1]).append('\n');
        }
        FileOutputStream out = new FileOutputStream(jad);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();

        stop();
        if (common == null)
        {
            // Headless keeps its emulator in a private field. It is taken once and reused by every
            // start in this process.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
        }
        // With the system loader the MIDlet class is the test's own, so start() can cast to
        // GameMidlet. From another class path it is a different class, so callers read it through
        // field().
        List<String> args = new ArrayList<String>(appClassPath == null
                ? Arrays.asList("--appclassloader", "system")
                : Arrays.asList("--appclasspath", appClassPath));
        args.addAll(Arrays.asList("--propertiesjad", jad.getPath(), "GameMidlet"));
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // keepRms lets a second start read what the first one saved. Otherwise every start gets an
        // empty memory store.
        if (!keepRms || common.getRecordStoreManager() == null)
        {
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas must be current before canvas() is called on it.
        flush(midlet);
        return midlet;
    }

    /** Starts the MIDlet and ticks its first menu once, which finishes the loading. */
    static GameMidlet startToMenu(boolean keepRms, String... keyValues) throws Exception
    {
        GameMidlet midlet = start(keepRms, keyValues);
        tick(midlet, 0.02);
        return midlet;
    }

    /** Destroys the running MIDlet, as the host does. */
    static void stop()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null)
        {
            try
            {
                access.destroyApp(true);
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        }
    }

    static boolean running(GameMidlet midlet)
    {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Waits until the display's queued events (setCurrent, show and hide) are done. */
    static void flush(MIDlet midlet) throws InterruptedException
    {
        onEventThread(midlet, new Runnable()
        {
            public void run()
            {
            }
        });
        // A second pass also waits for events queued while the first pass ran.
        onEventThread(midlet, null);
    }

    /** Runs the task on the display's event thread, where paints run, and waits for it. */
    static void onEventThread(MIDlet midlet, final Runnable task) throws InterruptedException
    {
        // done is checked under the lock before waiting, so a notify that comes first is not
        // missed.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable()
        {
            public void run()
            {
                if (task != null)
                {
                    task.run();
                }
                synchronized (done)
                {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done)
        {
            if (!done[0])
            {
                // Gives up after 5 seconds without an error.
                done.wait(5000);
            }
        }
    }

    static GameCanvas canvas(GameMidlet midlet)
    {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Ticks the game as its loop does, for the given seconds. */
    static void tick(GameMidlet midlet, double seconds)
    {
        // Seconds become FixedMath, truncated.
        canvas(midlet).tick((int) (seconds * FixedMath.ONE));
    }

    /** A key press and release: a game action, or GameCanvas.SOFT_LEFT / SOFT_RIGHT. */
    static void press(GameMidlet midlet, int key)
    {
        GameCanvas canvas = canvas(midlet);
        // Keys below zero, the soft keys as passed here, are used as key codes directly. Game
        // actions are mapped to the canvas's codes.
        int code = (key < 0) ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // One tick so that the screen acts on the key it kept.
        tick(midlet, 0.02);
    }

    /** Presses DOWN so many times, then FIRE. */
    static void choose(GameMidlet midlet, int downs)
    {
        for (int i = 0; i < downs; i++)
        {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
    }

    /** The texts the canvas draws in one frame. */
    static String shown(final GameMidlet midlet) throws InterruptedException
    {
        final StringBuilder texts = new StringBuilder();
        onEventThread(midlet, new Runnable()
        {
            public void run()
            {
                // Only drawString is recorded, each text followed by '|', giving for example
                // "Play|Inventory|". The other drawing does nothing.
                canvas(midlet).paint(new Graphics()
                {
                    public Font getFont()
                    {
                        return Font.getDefaultFont();
                    }

                    public void setColor(int rgb)
                    {
                    }

                    public void fillRect(int x, int y, int width, int height)
                    {
                    }

                    public void drawRect(int x, int y, int width, int height)
                    {
                    }

                    public void drawString(String text, int x, int y, int anchor)
                    {
                        texts.append(text).append('|');
                    }
                });
            }
        });
        return texts.toString();
    }

    static Object field(Object owner, String name) throws Exception
    {
        // Only fields declared on the runtime class itself are found, not those of its
        // superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
