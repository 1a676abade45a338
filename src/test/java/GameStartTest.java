/*
 * Tests the whole MIDlet in the emulator through Emu. Each test starts it with descriptor keys,
 * moves through the menus with key presses and checks the texts one frame draws. Starting again
 * with keepRms true reads back what the run before saved, which is how saving is checked. tearDown
 * stops the MIDlet and clears the language and locale a test may set, because
 * LaunchParams.language and the system property outlive a single test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Start, loading, the texts' language, the frame budget and the loop, about, more games, exit
 * and sound.
 */
public class GameStartTest
{
    @After
    public void tearDown()
    {
        // Destroys the MIDlet as the host does, so the next test starts a new one.
        Emu.stop();
        LaunchParams.language = null;
        MIDletSystemProperties.clearProperty("microedition.locale");
    }

    @Test
    public void firstRunAsksForSoundThenShowsTheMenu() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false);
        // A fresh RMS means a first run, so the sound prompt shows before the menu; choose(1) then
        // picks No.
        assertTrue(Emu.shown(midlet).startsWith("Play with sound?|Yes|No|"));
        Emu.choose(midlet, 1);
        assertTrue(Emu.shown(midlet).startsWith("Play|Inventory|Options|About|Exit|"));
        // Answering No turns sound and music off and clears the first-run flag; the second start
        // with the kept RMS goes straight to the menu with sound still off.
        assertFalse(midlet.soundEnabled || midlet.musicEnabled || midlet.firstRun);

        GameMidlet again = Emu.startToMenu(true);
        assertTrue(Emu.shown(again).startsWith("Play|"));
        assertFalse(again.soundEnabled);
    }

    @Test
    public void languageComesFromLaunchDescriptorSaveOrDevice() throws Exception
    {
        // The device locale is German; with SOUNDNOTPRESENT set the first frame is already the
        // menu.
        MIDletSystemProperties.setProperty("microedition.locale", "de-DE");
        assertTrue(Emu.shown(Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y")).startsWith("Spielen|"));
        // The descriptor's FORCELANGUAGE outranks the device locale.
        assertTrue(Emu.shown(Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y", "FORCELANGUAGE", "en")).startsWith("Play|"));
        LaunchParams.language = "de";
        // LaunchParams.language in turn outranks FORCELANGUAGE.
        assertTrue(Emu.shown(Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y", "FORCELANGUAGE", "en")).startsWith("Spielen|"));
        LaunchParams.language = null;

        // French does not ship, so the menu falls back to English; the forced language saved next
        // wins over the locale at the following start.
        MIDletSystemProperties.setProperty("microedition.locale", "fr-FR");
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        assertTrue(Emu.shown(midlet).startsWith("Play|"));
        midlet.setForcedLanguage("de");
        midlet.saveSettings();
        assertTrue(Emu.shown(Emu.startToMenu(true, "SOUNDNOTPRESENT", "Y")).startsWith("Spielen|"));
    }

    @Test
    public void frameBudgetComesFromPropertiesTxt() throws Exception
    {
        // The shipped properties.txt gives 40. A limit of 10 gives 100, that is 1000 / 10; a
        // missing key or a value that is not a number gives 50.
        assertEquals(Integer.valueOf(40), Emu.field(Emu.start(false), "frameRateLimit"));
        assertEquals(Integer.valueOf(100), frameBudgetWith("Frame_Rate_Limit=10"));
        assertEquals(Integer.valueOf(50), frameBudgetWith("Other_Key=10"));
        assertEquals(Integer.valueOf(50), frameBudgetWith("Frame_Rate_Limit=fast"));
    }

    /** Starts the MIDlet with another properties.txt before its own. */
    private static Object frameBudgetWith(String line) throws Exception
    {
        // One folder per line, named by the line's hash, so each variant has its own
        // properties.txt.
        File folder = new File("target/properties-" + line.hashCode());
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "properties.txt"));
        out.write((line + "\n").getBytes("UTF-8"));
        out.close();
        // The folder comes before target/classes on the class path, so its properties.txt is found
        // first.
        return Emu.field(Emu.startFrom(false, folder.getPath() + File.pathSeparator + "target/classes",
                new String[0]), "frameRateLimit");
    }

    @Test
    public void loopMeasuresFramesPerSecond() throws Exception
    {
        // run()'s comment: 5000 ms over 100 frames gives 20.2.
        assertEquals(FixedMath.parse("20.2"), FixedMath.parse("0.2") + FixedMath.divide(4096000,
                FixedMath.divide(FixedMath.fromInt(5000), FixedMath.fromInt(100))));

        // Sleeping lets the real game loop run for about five seconds before fpsValue is read.
        GameMidlet midlet = Emu.start(false, "SOUNDNOTPRESENT", "Y");
        Thread.sleep(5000);
        // Frames of 40 ms or more: about 25 a second, plus 0.2.
        assertTrue("" + midlet.fpsValue, midlet.fpsValue > FixedMath.fromInt(20) && midlet.fpsValue < FixedMath.parse("25.5"));
    }

    @Test
    public void aboutShowsTheDescriptorsVersion() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        // With no catalog URL there is no More games entry, so entry 3 is About.
        Emu.choose(midlet, 3);
        assertTrue(Emu.shown(midlet).startsWith("About|Version 1.0.0|"));
    }

    @Test
    public void moreGamesOpensTheCatalogAndEnds() throws Exception
    {
        final StringBuffer messages = new StringBuffer();
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                messages.append(text);
            }
        });
        // The catalog URL adds More games as the fourth entry, so choose(3) now opens it instead
        // of About.
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y", "UNITYGAMECATALOGURL", "http://localhost/catalog");
        assertTrue(Emu.shown(midlet).startsWith("Play|Inventory|Options|More games|"));
        Emu.choose(midlet, 3);
        // The URL reaches the listener asynchronously, so this polls for up to five seconds.
        for (int i = 0; i < 50 && messages.indexOf("http://localhost/catalog") < 0; i++)
        {
            Thread.sleep(100);
        }
        assertTrue(messages.toString(), messages.indexOf("http://localhost/catalog") >= 0);
        // Opening the catalog also ends the MIDlet.
        assertFalse(Emu.running(midlet));
    }

    @Test
    public void exitSavesSettingsAndEnds() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        // Set directly before choose(4) picks Exit; the new start with the kept RMS must read 1
        // back.
        midlet.musicMode = 1;
        Emu.choose(midlet, 4);
        assertFalse(Emu.running(midlet));
        assertEquals(1, Emu.start(true).musicMode);
    }

    @Test
    public void menuSoundFollowsTheToggleAndHidingSuspendsPlayers() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false);
        // No to the sound prompt; sound is then turned on through the setter.
        Emu.choose(midlet, 1);
        midlet.setSoundEnabled(true);
        // Back from the options, the menu has the menu sound set.
        Emu.choose(midlet, 2);
        // Options is entry 2; the right soft key leaves it for the menu.
        Emu.press(midlet, GameCanvas.SOFT_RIGHT);
        SoundManager sound = (SoundManager) Emu.field(midlet, "soundManager");
        assertEquals(Boolean.FALSE, Emu.field(sound, "raceMode"));
        // moveSounds is true only when a DOWN in the menu starts a sound, so it follows the
        // toggle.
        assertTrue(moveSounds(midlet, sound));
        midlet.setSoundEnabled(false);
        assertFalse(moveSounds(midlet, sound));

        GameCanvas canvas = Emu.canvas(midlet);
        // Showing another Displayable hides the canvas, and flush waits for the hide to run. The
        // player in players[1][0] is then released, and it comes back when the canvas shows again.
        Display.getDisplay(midlet).setCurrent(new Form("other"));
        Emu.flush(midlet);
        assertTrue(sound.suspended);
        assertNull(((Player[][]) Emu.field(sound, "players"))[1][0]);
        Display.getDisplay(midlet).setCurrent(canvas);
        Emu.flush(midlet);
        assertFalse(sound.suspended);
        assertNotNull(((Player[][]) Emu.field(sound, "players"))[1][0]);
    }

    /** Waits for the sound playing to end, moves in the menu and tells whether a sound started. */
    private static boolean moveSounds(GameMidlet midlet, SoundManager sound) throws Exception
    {
        // Waits up to five seconds for any sound still playing, so a true result comes from this
        // DOWN alone.
        for (int i = 0; i < 50 && ((Boolean) Emu.field(sound, "playing")).booleanValue(); i++)
        {
            Thread.sleep(100);
        }
        Emu.press(midlet, Canvas.DOWN);
        return ((Boolean) Emu.field(sound, "playing")).booleanValue();
    }
}
