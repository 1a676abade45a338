/*
 * Plays races in the emulator through Emu and checks the results, saved progress and menus. The
 * race helper starts a level from the main menu, holds UP as the throttle when asked, and ticks in
 * quarter seconds until the level ends or 400 ticks pass. Winning clears the level and unlocks the
 * next one; losing leaves its status at 0. Each test starts with a fresh RMS, and saved progress
 * is checked by a second start that keeps it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * Races from the level list, their end and the progress it leaves, the in-race menu, the
 * inventory and the options.
 */
public class RaceTest
{
    @After
    public void tearDown()
    {
        // Destroys the MIDlet so the next test starts with a new one.
        Emu.stop();
    }

    /** From the main menu: Play, the level with so many DOWNs; with the throttle held or not. */
    private static void race(GameMidlet midlet, int level, boolean throttle)
    {
        // Play is entry 0; level is then the number of DOWNs in the level list.
        Emu.choose(midlet, 0);
        Emu.choose(midlet, level);
        GameCanvas canvas = Emu.canvas(midlet);
        if (throttle)
        {
            // The key stays held across ticks, because no release is sent until the loop below
            // ends.
            canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        }
        // 400 ticks of 0.25 s cap each race at 100 seconds of game time.
        for (int i = 0; i < 400 && midlet.isLevelActive(); i++)
        {
            Emu.tick(midlet, 0.25);
        }
        // Released in both cases, so no held throttle carries over into the following screens.
        canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
    }

    @Test
    public void raceWonClearsTheLevelAndOpensTheNext() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        Emu.choose(midlet, 0);
        Emu.choose(midlet, 1);
        // The locked race 2 starts nothing; SOFT_RIGHT then returns to the main menu, which is
        // where race() begins.
        assertFalse("race 2 is locked", midlet.isLevelActive());
        Emu.press(midlet, GameCanvas.SOFT_RIGHT);

        race(midlet, 0, true);
        assertTrue(Emu.shown(midlet).startsWith("You won!|Score: "));
        assertTrue("a checkpoint gave extra time", midlet.gameData.extraTime >= 5000);
        assertEquals(GameData.STATUS_CLEARED, midlet.gameData.getStatus(0));
        // FIRE leaves the result; the level list then shows race 1 cleared, race 2 open and race 3
        // still locked.
        Emu.press(midlet, Canvas.FIRE);
        Emu.choose(midlet, 0);
        assertTrue(Emu.shown(midlet).startsWith("Play|Race 1 - Cleared|Race 2|Race 3 - Locked|"));
        Emu.choose(midlet, 1);
        assertTrue(midlet.isLevelActive());
    }

    @Test
    public void progressIsReadBackAndShownInTheInventory() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        race(midlet, 0, true);
        // Refreshing the inventory updates totalCoins before it is compared with the next start.
        midlet.gameData.refreshInventory();
        int coins = midlet.gameData.totalCoins;
        assertTrue(coins > 100);

        // The second start keeps the RMS; choose(1) opens the inventory, which must show the same
        // coins and one cleared race.
        GameMidlet again = Emu.startToMenu(true, "SOUNDNOTPRESENT", "Y");
        assertEquals(GameData.STATUS_CLEARED, again.gameData.getStatus(0));
        Emu.choose(again, 1);
        assertTrue(again.inventoryOpen);
        assertTrue(Emu.shown(again).startsWith("Inventory|Coins: " + coins + "|Stars: "));
        assertTrue(Emu.shown(again).indexOf("|Cleared: 1|") > 0);
        Emu.press(again, GameCanvas.SOFT_RIGHT);
        assertFalse(again.inventoryOpen);
    }

    @Test
    public void timeRunningOutLosesAndARaceAgainIsOfferedOnceCleared() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        // Without the throttle the time runs out: score 0 and the level status stays 0.
        race(midlet, 0, false);
        assertTrue(Emu.shown(midlet).startsWith("Time is up|Score: 0|"));
        assertEquals(0, midlet.gameData.getStatus(0));

        // A loss and then two wins: once the level is cleared, finishing it again offers Race
        // again, and FIRE on Yes starts it anew.
        Emu.press(midlet, Canvas.FIRE);
        race(midlet, 0, true);
        Emu.press(midlet, Canvas.FIRE);
        race(midlet, 0, true);
        assertTrue(Emu.shown(midlet).startsWith("Race again?|Yes|No|"));
        Emu.press(midlet, Canvas.FIRE);
        assertTrue(midlet.isLevelActive());
    }

    @Test
    public void pauseOpensTheRaceMenuAndQuitShowsNoDialog() throws Exception
    {
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y");
        Emu.choose(midlet, 0);
        Emu.choose(midlet, 0);
        // Level 0 is running; pauseApp is called the way the host would call it.
        midlet.pauseApp();
        // The game loop applies it on its next pass.
        Thread.sleep(200);
        assertTrue(midlet.pauseMenuShown);
        assertTrue(Emu.shown(midlet).indexOf("Continue|Settings|Quit|") > 0);

        // Settings is entry 1 of the race menu and vibration entry 2 of its list, so this turns
        // vibration on.
        Emu.choose(midlet, 1);
        assertTrue(midlet.settingsShown);
        Emu.choose(midlet, 2);
        assertTrue(midlet.vibrationEnabled);
        assertTrue(Emu.shown(midlet).indexOf("|Vibration: On|") > 0);
        // SOFT_RIGHT leaves the settings; one DOWN and FIRE in the race menu then quit, and the
        // main menu follows with no dialog in between.
        Emu.press(midlet, GameCanvas.SOFT_RIGHT);
        Emu.choose(midlet, 1);
        assertFalse(midlet.isLevelActive());
        assertTrue(Emu.shown(midlet).startsWith("Play|Inventory|"));
    }

    @Test
    public void lobbyBuildShowsNoResult() throws Exception
    {
        // With the deployment and lobby keys set, a finished race goes straight back to the main
        // menu without a result screen.
        GameMidlet midlet = Emu.startToMenu(false, "SOUNDNOTPRESENT", "Y", "UNITYDEPLOYED", "Y",
                "PCS-Game-Lobby-URI", "http://localhost/lobby");
        race(midlet, 0, true);
        assertFalse(midlet.isLevelActive());
        assertTrue(Emu.shown(midlet).startsWith("Play|Inventory|"));
    }

    @Test
    public void optionsAreSavedAndTheLanguageStepChangesTheTexts() throws Exception
    {
        // On the fresh RMS, choose(0) answers Yes to the sound prompt, choose(2) opens Options and
        // choose(0) turns sound off again.
        GameMidlet midlet = Emu.startToMenu(false);
        Emu.choose(midlet, 0);
        Emu.choose(midlet, 2);
        Emu.choose(midlet, 0);
        assertTrue(Emu.shown(midlet).startsWith("Options|Sound: Off|Music: On|"));
        // Three DOWNs move from Sound to Language; stepping from English gives German, and every
        // row is relabelled at once.
        Emu.choose(midlet, 3);
        assertTrue(Emu.shown(midlet).startsWith("Optionen|Sound: Aus|Musik: An|Vibration: Aus|Sprache: Deutsch|"));
        // One DOWN from Language reaches Back, which returns to the menu, now in German.
        Emu.choose(midlet, 1);
        assertTrue(Emu.shown(midlet).startsWith("Spielen|"));

        // The kept RMS brings back both the sound setting and German.
        GameMidlet again = Emu.startToMenu(true);
        assertFalse(again.soundEnabled);
        assertTrue(Emu.shown(again).startsWith("Spielen|"));
    }
}
