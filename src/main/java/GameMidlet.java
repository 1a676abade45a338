/*
 * Runs the game application. The constructor shows a canvas, reads the application attributes,
 * loads texts and any saved settings, builds the main menu and starts a thread whose loop ticks
 * the canvas at a capped frame rate. Screen changes go through screenState and setScreen. Each
 * switch between menu, options and level disposes the old screen and releases and recreates the 3D
 * renderer before the new screen is built. playSound filters playback by the sound, music and
 * vibration flags, which are saved with the game data as one record that loadSettings reads back
 * in the same field order. A platform pause is only flagged here, and the loop thread acts on it
 * on its next pass.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves as both the application entry point and the Runnable driven by gameThread, so run()
 * executes on a thread this object starts itself in startThread.
 */
public class GameMidlet extends MIDlet implements Runnable
{
    // Properties
    private String rendererClassName;
    /**
     * Read from an application attribute and handed unchanged to the catalog launcher in
     * openGameCatalog; it stays null when the attribute is absent.
     */
    public String catalogUrl;
    /**
     * hasLobbyConfig needs this and lobbyUri to be non-null together; neither is checked for
     * content.
     */
    private String deployedValue;
    /**
     * Only carried through the save record: loadSettings fills it when the stored presence flag is
     * set, and saveSettings writes it back, so a value survives a save and load round trip.
     */
    private String savedName;
    /**
     * The second half of the hasLobbyConfig check; a missing attribute leaves it null and makes
     * that check false.
     */
    private String lobbyUri;

    // -----------------------------------------------------------------
    // Core References
    // -----------------------------------------------------------------

    /** Main rendering / input canvas. */
    private GameCanvas canvas;

    /** Menu screen (main menu). */
    private MenuScreen menuScreen;

    /** Level screen (gameplay). */
    private LevelScreen levelScreen;

    /** Options screen. */
    private OptionsScreen optionsScreen;

    /** Core game data. */
    public GameData gameData;

    /** Sound / audio manager. */
    private SoundManager soundManager;

    /** Game catalog launcher. */
    private CatalogLauncher catalogLauncher;

    /** 3D renderer manager. */
    private M3G3DManager renderer3D;

    /** Main game loop thread. */
    private Thread gameThread;

    /** Asynchronous background task. */
    private BackgroundTask pendingTask;

    // -----------------------------------------------------------------
    // Timing
    // -----------------------------------------------------------------

    private long currentTime;
    /**
     * Time of the previous loop pass. startThread seeds it so the first elapsedMs is small and not
     * the whole epoch.
     */
    private long lastTickTime;
    private int  elapsedMs;        // Delta time in milliseconds.
    /**
     * Sum of elapsedMs over passes that ran while not suspended. It is turned into the FPS value
     * and reset every 100th tick.
     */
    private long frameAccumulator;
    /**
     * Counts every loop pass, suspended or not, so the FPS refresh on multiples of 100 follows
     * passes, not rendered frames.
     */
    private int  tickCount;

    /**
     * Added on top of every FPS value computed in run(), so fpsValue is never only the plain
     * quotient.
     */
    private static final int baseTickOffset = FixedMath.parse("0.2");

    // -----------------------------------------------------------------
    // Input / UI States
    // -----------------------------------------------------------------

    public String forcedLanguage;

    public int fpsValue; // Current FPS (fixed-point).
    /**
     * Set to 150 in initGameSystems; run() sleeps this long once when it finds the loop suspended.
     */
    public int pauseSleepMs; // Sleep time when suspended.

    /**
     * Copied from the cup difficulty in startLevel, so it holds the last started level's value
     * until the next start.
     */
    public int levelDifficulty; // Current level difficulty.

    /**
     * Set in startLevel only; endLevel takes its level index as a parameter and does not read this
     * field.
     */
    public int currentLevelId;
    public int selectedSlot;
    /**
     * Starts at 2 when there is no save. getSettingLabel shows mode 2 for exactly 2 and mode 1 for
     * any other value, so a stored 0 or 3 reads as mode 1.
     */
    public int musicMode;

    public boolean soundEnabled; // Sound effects enabled.
    public boolean musicEnabled;    // Music enabled.

    /**
     * When true, a language stored in the save record is read and discarded, so a language given
     * at launch always wins over the saved one.
     */
    public boolean hasForcedLanguage;

    /**
     * Set true when its attribute is absent or equals "N". initGameSystems clears both sound flags
     * only when this is false.
     */
    public boolean soundNotPresent;
    /**
     * Kept mutually exclusive with settingsShown: setPauseMenuShown and setSettingsShown each
     * clear the other flag when they set their own.
     */
    public boolean pauseMenuShown;

    public boolean inventoryOpen;

    public boolean gameRunning;

    public boolean settingsShown;     // Settings UI open.

    /** Frame time limit in ms, from properties.txt. */
    private int frameRateLimit;

    // -----------------------------------------------------------------
    // Application / Lifecycle State
    // -----------------------------------------------------------------

    /** Current screen state (-1 while switching screens). */
    private int screenState;

    /**
     * Loop condition for run(). Clearing it in stopThread lets the current pass finish; the loop
     * exits at the next check.
     */
    private boolean running;          // Main loop running flag.
    /**
     * While true, run() skips the tick and FPS bookkeeping, sleeps pauseSleepMs, then clears it
     * itself. One suspension therefore lasts exactly one pass.
     */
    private boolean suspended;
    public boolean vibrationEnabled;
    /**
     * Set by pauseApp on the platform thread and consumed by run() on the loop thread, so the
     * level menu is only toggled from inside the loop.
     */
    private boolean pausePending = false; // Deferred pause handling.

    /**
     * Read in endLevel: a true value stops the lobby branch from being taken even when a lobby
     * configuration and a positive lobby score exist.
     */
    private boolean resumeFlag = false;

    /**
     * Only an attribute value of exactly "Y" sets this; it is passed to every language load so
     * soft-key texts follow it.
     */
    public boolean softkeySwap; // Swap soft keys.

    /** Default states for sound options. */
    private boolean soundDefaultOff;

    /**
     * Mirrors the last argument to setExtraTime. The bonus it controls is added to
     * gameData.extraTime separately.
     */
    public boolean extraTimeActive;

    /**
     * True on a fresh install with no save record; otherwise restored from the record and written
     * back on every save.
     */
    public boolean firstRun;

    public GameMidlet()
    {
        // 1. Create canvas.
        canvas = new GameCanvas(this);
        // The canvas becomes current before anything slow runs, so the splash painted next is
        // visible while texts, settings and the menu load.
        Display.getDisplay(this).setCurrent(canvas);

        // 2. Force an initial splash paint.
        canvas.repaint();
        // serviceRepaints blocks until the pending paint is done, so the splash appears before the
        // work below starts.
        canvas.serviceRepaints();

        // 3. Read application properties.
        readAppProperties();

        // 4. Apply a launch-parameter language and load texts.
        if (LaunchParams.language != null)
        {
            // A language passed as a launch parameter replaces whatever readAppProperties took
            // from the attributes.
            forcedLanguage = LaunchParams.language;
            hasForcedLanguage = true;
        }

        if (hasForcedLanguage)
        {
            // Texts load only after readAppProperties, because both the language and softkeySwap
            // come from the attributes read there.
            TextResources.loadLanguage(forcedLanguage, softkeySwap);
        }
        else
        {
            TextResources.loadLanguage(softkeySwap);
        }

        // 5. Initialize base GameData.
        gameData = new GameData();

        // 6. Decide defaults / load settings.
        if (!hasSaveData())
        {
            // Defaults when no save exists.
            soundEnabled  = soundDefaultOff;
            // Both flags copy soundDefaultOff, which is true when its attribute is absent or "N".
            // So with no save and no attribute, sound and music start on.
            musicEnabled  = soundDefaultOff;
            // musicMode 2 is the default written into the first save; getSettingLabel maps it to
            // the mode 2 text.
            musicMode     = 2;
            firstRun      = true;
        }
        else
        {
            // gameData must already exist here, because loadSettings ends by reading the game data
            // block into it.
            loadSettings();
        }

        // 7. Create and show MenuScreen.
        menuScreen = new MenuScreen(this, canvas, true);
        // State 0 is the menu; setScreen also makes the menu the canvas's render and input target.
        setScreen(0, menuScreen);

        // Repaint to show newly loaded menu screen.
        canvas.repaint();
        // A second forced paint replaces the splash with the new menu before the slow renderer
        // creation below.
        canvas.serviceRepaints();

        // 8. Create the 3D renderer.
        try
        {
            // The renderer class is named by an application attribute. If the attribute is missing
            // or the class cannot be loaded, the exception is swallowed and renderer3D stays null.
            // Only construction happens here; init runs later in initGameSystems.
            renderer3D = (M3G3DManager) Class.forName(rendererClassName).newInstance();
        }
        catch (Exception e)
        {
        }

        // 9. Load properties.
        loadProperties();

        // 10. Start the main loop.
        startThread();
    }

    /**
     * Finishes start-up work not done in the constructor: full texts, 3D init, sound and catalog
     * objects. It needs renderer3D from the constructor, since it calls init on it without a null
     * check.
     */
    public final void initGameSystems()
    {
        // The menu receives event 80 before loading and 90 after it; onMenuEvent drops both if
        // there is no menu screen.
        onMenuEvent(80);

        // Load text / localization.
        TextResources.loadBaseText();
        // The three text groups load in a fixed order: base texts, then game texts, then extra
        // texts.
        TextResources.loadGameText();
        TextResources.loadExtraText();

        // When soundNotPresent is false, both flags are forced off, overriding both the defaults
        // and the loaded settings.
        if (!soundNotPresent)
        {
            // These assignments are not saved here; they reach the record store at the next
            // saveSettings call.
            soundEnabled  = false;
            musicEnabled  = false;
        }

        // 3D initialization.
        renderer3D.init(this, canvas.screenWidth, canvas.screenHeight);

        // Update the menu with the renderer.
        menuScreen.attachRenderer(renderer3D);

        // Flags / timers.
        suspended    = false;
        // Gives run() a 150 ms sleep for a pass that finds the loop suspended.
        pauseSleepMs = 150;

        // Create sound manager.
        soundManager = new SoundManager(this);

        // Create catalog launcher.
        catalogLauncher = new CatalogLauncher(this);

        // Event 90 marks the end of start-up; it is sent after the sound manager and catalog
        // launcher exist.
        onMenuEvent(90);
    }

    // -----------------------------------------------------------------
    // Main loop
    // -----------------------------------------------------------------

    public final synchronized void run()
    {
        // The whole loop runs inside the synchronized method, so this object's monitor stays held
        // across every pass, including the sleeps.
        while (running)
        {
            tickCount++;
            currentTime = System.currentTimeMillis();
            // The delta is cast to int. It measures the time between the starts of consecutive
            // passes, sleeps included.
            elapsedMs  = (int) (currentTime - lastTickTime);

            if (!suspended)
            {
                // Only unsuspended passes feed the FPS average, but tickCount still advances on
                // suspended passes.
                frameAccumulator += elapsedMs;

                // Refreshes the FPS value every 100 passes, at ticks 100, 200 and so on. The
                // accumulated milliseconds are divided by 100 to give an average frame time, which
                // is then used as the divisor of a constant.
                if (tickCount % 100 == 0)
                {
                    // Average FPS over the last 100 frames (fixed-point).
                    fpsValue = baseTickOffset
                            + FixedMath.divide(
                                    4096000,
                                    FixedMath.divide(
                                            FixedMath.fromInt((int) frameAccumulator),
                                            FixedMath.fromInt(100)));

                    // Reset after each refresh so the next value covers only the following window.
                    frameAccumulator = 0;
                }
            }

            // Updated even while suspended, so the first pass after a suspension measures from the
            // suspended pass, not from before it.
            lastTickTime = currentTime;

            // Convert frame delta in ms into a fixed-point timescale.
            int timeStep = FixedMath.fromInt(elapsedMs);   // ms -> fixed
            // The fixed-point delta is scaled by the same constant used for the FPS value, then by
            // tickScale, to get the step passed to canvas.tick.
            timeStep = FixedMath.divide(timeStep, 4096000);
            timeStep = FixedMath.multiply(timeStep, FixedMath.tickScale);

            if (!suspended)
            {
                try
                {
                    // The platform's pause is applied here on the loop thread. It toggles the
                    // level menu: a menu that is already open is closed, otherwise it is opened.
                    if (pausePending)
                    {
                        pausePending = false;

                        // Only acts while state 1 (level) is active. In the menu or options, or
                        // during a screen switch (state -1), the flag is cleared without effect.
                        if (screenState == 1 && levelScreen != null)
                        {
                            if (levelScreen.menuOpen)
                            {
                                levelScreen.closeMenu();
                            }
                            else
                            {
                                levelScreen.openMenu();
                            }
                        }
                    }

                    // A finished background task is dropped so it can be collected. An unfinished
                    // one is kept and checked again on the next pass.
                    if (pendingTask != null && pendingTask.isDone())
                    {
                        pendingTask = null;
                    }

                    // Advances the current screen by the fixed-point step computed above.
                    canvas.tick(timeStep);
                }
                catch (OutOfMemoryError e)
                {
                    // Out-of-memory errors are shown as a message on the canvas. Every other
                    // Throwable is swallowed so one failed tick does not end the loop.
                    canvas.showMessage(
                            new StringBuffer().append("GameMidlet.tick(): ").append(e.toString()).toString());
                }
                catch (Throwable e)
                {
                }
            }

            // Measures only this pass's own work, from the start of the pass to now, to decide how
            // long to sleep.
            long workTime = System.currentTimeMillis() - currentTime;

            try
            {
                // If the work took as long as or longer than the frame limit, no sleep or yield
                // happens and the next pass starts at once. For example, with a limit of 50 and
                // work of 60 ms there is no wait.
                if (workTime >= frameRateLimit || suspended)
                {
                    if (suspended)
                    {
                        Thread.sleep(pauseSleepMs);
                        // The suspension is cleared by the loop itself after one pauseSleepMs
                        // sleep.
                        suspended = false;
                        Thread.yield();
                    }
                }
                else
                {
                    // Pads the pass up to the limit. For example, with a limit of 50 ms and 12 ms
                    // of work, the thread sleeps 38 ms.
                    Thread.sleep(frameRateLimit - workTime);
                    Thread.yield();
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // -----------------------------------------------------------------
    // Sound suspend / resume
    // -----------------------------------------------------------------

    public final void resumeSound()
    {
        // Resumes only a manager that exists and reports itself suspended, so a repeated call does
        // nothing.
        if (soundManager != null && soundManager.suspended)
        {
            soundManager.resume();
        }
    }

    public final void pauseSound()
    {
        // The mirror of resumeSound: it suspends only a manager that exists and is not already
        // suspended.
        if (soundManager != null && !soundManager.suspended)
        {
            soundManager.suspend();
        }
    }

    //
    // 3D renderer release / recreate
    //

    public final void releaseRenderer()
    {
        // Nulls the field after release so the old renderer can be collected before createRenderer
        // builds a new one.
        renderer3D.release();
        renderer3D = null;
        System.gc();
    }

    /**
     * Builds and initialises a fresh renderer of the configured class. Any failure is swallowed
     * and leaves renderer3D null, so callers that attach it afterwards receive null.
     */
    public final void createRenderer()
    {
        try
        {
            renderer3D = (M3G3DManager) Class.forName(rendererClassName).newInstance();
            renderer3D.init(this, canvas.screenWidth, canvas.screenHeight);
        }
        catch (Exception e)
        {
        }
    }

    // -----------------------------------------------------------------
    // UI events
    // -----------------------------------------------------------------

    public final void showMessage(String message)
    {
        // Paints the message synchronously, so it is visible before the caller continues.
        canvas.showMessage(message);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Open the game catalog and quit. */
    public final void openGameCatalog()
    {
        // The launcher gets the catalog address before the application quits, so the launch
        // request must stay ahead of quitGame.
        catalogLauncher.launch(catalogUrl);
        quitGame();
    }

    // -----------------------------------------------------------------
    // Language switching
    // -----------------------------------------------------------------

    public final void setForcedLanguage(String language)
    {
        this.forcedLanguage = language;
        // Reloads the texts at once with the current soft-key swap. The choice is persisted only
        // by a later saveSettings.
        TextResources.loadLanguage(this.forcedLanguage, softkeySwap);
    }

    private void onMenuEvent(int event)
    {
        if (menuScreen != null)
        {
            // Events are silently dropped while no menu screen exists, such as during a level or
            // the options screen.
            menuScreen.onEvent(event);
        }
    }

    // -----------------------------------------------------------------
    // Version display
    // -----------------------------------------------------------------

    public final String getVersionText()
    {
        String version = null;
        try
        {
            // Joins the localised version label and the MIDlet-Version attribute with no
            // separator. If either lookup throws, null is returned.
            version = TextResources.format("{0}{1}", new Object[] {
                    TextResources.getString(TextResources.KEY_VERSION),
                    getAppProperty("MIDlet-Version") });
        }
        catch (Exception e)
        {
        }
        return version;
    }

    public final void playSound(int soundIndex)
    {
        // Nothing plays or vibrates while the canvas is not shown.
        if (!canvas.isShown())
        {
            return;
        }

        // Index -1 is a vibration request: it is gated by vibrationEnabled and never reaches the
        // player.
        if (soundIndex == -1)
        {
            // -1: vibration only
            if (vibrationEnabled)
            {
                soundManager.vibrate();
            }
            return;
        }

        // The sound manager decides whether an index counts as music, which is gated by
        // musicEnabled, or as an effect, which is gated by soundEnabled.
        if (soundManager.isStartSound(soundIndex))
        {
            // Music
            if (musicEnabled)
            {
                soundManager.play(soundIndex);
            }
        }
        else
        {
            // Sfx
            if (soundEnabled)
            {
                soundManager.play(soundIndex);
            }
        }
    }

    public final void stopSounds()
    {
        // Calls straight into the sound manager, so it needs the manager created in
        // initGameSystems and not yet released.
        soundManager.stopSounds();
    }

    public final void stopFirstSound()
    {
        soundManager.stopFirstSound();
    }

    // -----------------------------------------------------------------
    // Extra time flag
    // -----------------------------------------------------------------

    public final void setExtraTime(boolean enabled)
    {
        // Each enabling call adds 5000 to gameData.extraTime, so two calls add 10000. Disabling
        // only clears the flag and leaves the added time in place.
        if (enabled)
        {
            gameData.extraTime = gameData.extraTime + 5000;
        }
        extraTimeActive = enabled;
    }

    // -----------------------------------------------------------------
    // Settings overlay toggle
    // -----------------------------------------------------------------

    public final void setSettingsShown(boolean shown)
    {
        settingsShown = shown;
        // Showing settings hides the pause menu; hiding settings leaves the pause menu flag as it
        // is.
        if (settingsShown)
        {
            pauseMenuShown = false;
        }
    }

    public final void setInventoryOpen(boolean open)
    {
        if (open)
        {
            // The inventory data is refreshed before the flag is set, so a reader that sees
            // inventoryOpen true also sees fresh data.
            gameData.refreshInventory();
        }
        inventoryOpen = open;
    }

    // -----------------------------------------------------------------
    // Pause menu toggle
    // -----------------------------------------------------------------

    public final void setPauseMenuShown(boolean shown)
    {
        pauseMenuShown = shown;
        // Showing the pause menu hides settings; hiding it leaves settings as they are.
        if (pauseMenuShown)
        {
            settingsShown = false;
        }
    }

    public final void openOptionsScreen(boolean fromMainMenu)
    {
        // State -1 during the switch stops run() and the sound setters from treating the screen as
        // menu or level while screens are torn down.
        screenState = -1;

        // Dispose the existing menu screen.
        if (menuScreen != null)
        {
            // The menu is disposed before the renderer is recycled. The parameter is not used by
            // this method.
            menuScreen.dispose();
            menuScreen = null;
        }

        // Releasing and recreating the renderer gives the options screen a fresh 3D instance. The
        // extra gc call then collects what the old renderer and menu held.
        releaseRenderer();
        createRenderer();
        System.gc();

        optionsScreen = new OptionsScreen(this, canvas, renderer3D);
        setScreen(2, optionsScreen);

        // show() is called after setScreen, so the options screen is already the canvas target
        // when it starts.
        optionsScreen.show();
    }

    /** Return to main menu. */
    public final void returnToMenu()
    {
        // Records whether the options screen was the source, because only that path calls
        // menuScreen.show() below.
        boolean returningFromOptions = false;
        screenState = -1;

        // If leaving from options.
        if (optionsScreen != null)
        {
            returningFromOptions = true;
            optionsScreen.dispose();
            optionsScreen = null;
        }

        // If leaving from level.
        if (levelScreen != null)
        {
            try
            {
                // Exceptions from disposing a level screen are swallowed so the return to the menu
                // always continues.
                levelScreen.dispose();
            }
            catch (Exception e)
            {
            }
            levelScreen = null;
        }

        releaseRenderer();
        createRenderer();
        System.gc();

        // Reload menu sounds.
        soundManager.loadMenuSounds();

        // false is passed here, unlike the true in the constructor's first menu.
        menuScreen = new MenuScreen(this, canvas, false);
        menuScreen.attachRenderer(renderer3D);

        if (returningFromOptions)
        {
            menuScreen.show();
        }

        // The sound is requested before the menu becomes the current screen.
        playSound(1);
        setScreen(0, menuScreen);
    }

    // -----------------------------------------------------------------
    // Level launch / completion
    // -----------------------------------------------------------------

    /**
     * Start a level from the menu.
     *
     * @param levelIndex Level index.
     * @param isBonus    Passed on to the game data and level screen.
     */
    public final void startLevel(int levelIndex, boolean isBonus)
    {
        // Fetch current level properties.
        int[] trackData      = gameData.getTrackData(levelIndex);
        // Every level value is read before the menu is disposed and the renderer released, so none
        // of these lookups depend on the screens being torn down below.
        int lapCount         = gameData.getLapCount(levelIndex);
        int parTime          = gameData.getParTime(levelIndex);
        int unlockStatus     = gameData.getStatus(levelIndex);
        int reward           = gameData.getReward(levelIndex);
        // Lock state and difficulty are looked up through getCup(), not by the level index
        // directly.
        boolean cupLocked = gameData.getLockState(gameData.getCup(levelIndex));

        // Only the exact STATUS_CLEARED value counts as cleared; any other status is passed to the
        // level screen as not cleared.
        boolean cleared = unlockStatus == GameData.STATUS_CLEARED;

        int difficulty = gameData.getDifficulty(gameData.getCup(levelIndex));
        levelDifficulty  = difficulty;
        currentLevelId   = levelIndex;

        // Blocks level and menu logic elsewhere until setScreen(1, …) below sets state 1.
        screenState = -1;

        // --- Release current UI resources and create LevelScreen ---

        // Save settings (before level start).
        saveSettings();

        if (menuScreen != null)
        {
            menuScreen.dispose();
            menuScreen = null;
        }

        if (optionsScreen != null)
        {
            optionsScreen.dispose();
            optionsScreen = null;
        }

        // Destroy current 3D resources to free memory.
        releaseRenderer();

        // Recreate/reinitialize 3D manager for in-level use.
        createRenderer();

        // Load in-level sounds.
        soundManager.loadRaceSounds();

        // Notify data manager of new level.
        gameData.selectLevel(levelIndex, isBonus);

        levelScreen = new LevelScreen(
                this, canvas, renderer3D,
                trackData,
                levelIndex, difficulty, lapCount,
                parTime, reward,
                cupLocked, cleared,
                isBonus);

        // State 1 marks the level as active; run()'s pause handling and setSoundEnabled's sound
        // check act only in this state.
        setScreen(1, levelScreen);

        // Start the level.
        levelScreen.show();
    }

    /**
     * Level-complete handling.
     */
    public final void endLevel(int levelIndex, int exitCode, int lobbyScore, boolean replay)
    {
        int reward = 0;
        int score = 0;
        int stars = 0;
        int coins = 0;

        boolean resumeCheckpointExists = false;
        boolean readyResume            = false;
        boolean menuClosed             = false;
        boolean resultChanged;

        // Reward, score, stars and coins are filled only for unlocked levels; locked ones report
        // zeros. The level screen must still exist here, because it is disposed further down.
        if (gameData.isUnlocked(levelIndex))
        {
            reward = gameData.getAward(levelIndex);
            score    = levelScreen.getScore();
            stars   = levelScreen.getStars();
            coins    = levelScreen.getCoins();
        }

        // Captured before setReplay, because the -3 test below needs the result value from before
        // the replay flag changed it.
        if (gameData.isUnlocked(levelIndex) && gameData.lastResult != -3)
        {
            resumeCheckpointExists = true;
        }
        // setReplay may change gameData.lastResult, which the next test reads.
        gameData.setReplay(replay);

        // Set when the last result became -3 through setReplay().
        if (!replay
                && gameData.isUnlocked(levelIndex)
                && resumeCheckpointExists
                && gameData.lastResult == -3)
        {
            resultChanged = true;
        }
        else
        {
            resultChanged = false;
        }

        screenState = -1;

        if (levelScreen != null)
        {
            // Exit state 3 makes the menu offer a resume, unless exitCode 0 suppresses all menu
            // output.
            if (levelScreen.exitState == 3)
            {
                readyResume = true;
            }
            // exitCode 0 sets menuClosed, which blocks both the result display and the resume
            // prompt below.
            if (exitCode == 0)
            {
                menuClosed = true;
            }
            // The level screen is disposed only after its score, stars, coins and exit state have
            // all been read.
            levelScreen.dispose();
            levelScreen = null;
        }

        System.gc();

        // Progress is saved after setReplay, so the stored game data includes the replay result.
        saveSettings();

        soundManager.loadMenuSounds();

        menuScreen = new MenuScreen(this, canvas, false);
        menuScreen.attachRenderer(renderer3D);

        // Branches are checked in order. A lobby setup with a positive lobby score and resumeFlag
        // false shows nothing. Otherwise a first-status non-replay level with a nonzero exit code
        // shows its result, and failing that a resume may be offered.
        if (hasLobbyConfig() && !resumeFlag && lobbyScore > 0)
        {
            // Lobby builds show no result here.
            if (gameData.getStatus(levelIndex) != 0 && gameData.getStatus(levelIndex) != 1)
            {
            }
        }
        else if (!replay && gameData.getStatus(levelIndex) == 0 && !menuClosed)
        {
            // For example, exitCode 2 on a non-replay level whose status is 0 shows the result
            // with the values read above. The reward is 0 if the level was locked.
            menuScreen.showLevelResult(levelIndex, score, stars, coins, exitCode, reward, resultChanged);
        }
        else if (readyResume && !menuClosed)
        {
            menuScreen.showResume();
        }

        playSound(1);
        setScreen(0, menuScreen);
    }

    // -----------------------------------------------------------------
    // Quit / pause / destroy
    // -----------------------------------------------------------------

    /** Stop sound and destroy the app. */
    public final void quitGame()
    {
        stopSounds();
        stopFirstSound();
        destroyApp(true);
    }

    /** Check save record store for data. */
    public final boolean hasSaveData()
    {
        // Opening with create set to false throws when the store does not exist, and the catch
        // returns false. Any record at all counts as save data.
        RecordStore rs = null;
        boolean hasData = false;

        try
        {
            rs = RecordStore.openRecordStore("0", false);
            int count = rs.getNumRecords();
            if (count > 0)
            {
                hasData = true;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                // The store is closed whenever it was opened, even when counting fails.
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return hasData;
    }

    /** Check lobby config exists in app properties. */
    public final boolean hasLobbyConfig()
    {
        // Both attributes must be present; their values are not examined.
        if (deployedValue != null && lobbyUri != null)
        {
            return true;
        }
        return false;

    }

    /**
     * Playback here bypasses playSound and happens only in state 1 (level). In the menu, enabling
     * sound changes only the flag.
     */
    public final void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        if (screenState == 1 && soundEnabled)
        {
            // Index 8 is played directly through the sound manager, so the canvas-shown check in
            // playSound does not apply.
            soundManager.play(8);
        }
        saveSettings();
    }

    /**
     * Saves before playing, so the new flags are stored even if playback fails.
     */
    public final void setSoundAndMusic(boolean enabled)
    {
        soundEnabled = enabled;
        musicEnabled = enabled;
        saveSettings();
        if (enabled)
        {
            // playSound(1) goes through the music and effect checks, and both flags were just set
            // to true.
            playSound(1);
        }
    }

    public final void setMusicEnabled(boolean enabled)
    {
        musicEnabled = enabled;
        // Only in state 0 (menu) does this start or stop playback; elsewhere only the flag changes
        // and is saved.
        if (screenState == 0)
        {
            if (musicEnabled)
            {
                soundManager.play(8);
            }
            else
            {
                stopFirstSound();
            }
        }
        saveSettings();
    }

    public final void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
        // A single vibration confirms that vibration was turned on; turning it off gives no
        // feedback.
        if (vibrationEnabled)
        {
            soundManager.vibrate();
        }
        saveSettings();
    }

    public final String getSettingLabel(String key)
    {
        // Compares the label key against each localised option name. An unmatched key shows the
        // off text.
        int valueIndex;

        if (key.equals(TextResources.getString(TextResources.KEY_SOUND)))
        {
            valueIndex = soundEnabled ? TextResources.TEXT_ON : TextResources.TEXT_OFF;
        }
        else if (key.equals(TextResources.getString(TextResources.KEY_MUSIC)))
        {
            valueIndex = musicEnabled ? TextResources.TEXT_ON : TextResources.TEXT_OFF;
        }
        else if (key.equals(TextResources.getString(TextResources.KEY_VIBRATION)))
        {
            valueIndex = vibrationEnabled ? TextResources.TEXT_ON : TextResources.TEXT_OFF;
        }
        else if (key.equals(TextResources.getString(TextResources.KEY_BONUS)))
        {
            valueIndex = gameData.hasBonus ? TextResources.TEXT_ON : TextResources.TEXT_OFF;
        }
        else if (key.equals(TextResources.getString(TextResources.KEY_MUSIC_MODE)))
        {
            valueIndex = (musicMode == 2)
                    ? TextResources.TEXT_MODE_2
                    : TextResources.TEXT_MODE_1;
        }
        else if (key.equals(TextResources.getString(TextResources.KEY_FIRST_RUN)))
        {
            valueIndex = firstRun ? TextResources.TEXT_YES : TextResources.TEXT_NO;
        }
        else
        {
            valueIndex = TextResources.TEXT_OFF;
        }

        // The key goes into the shared args array, so the chosen value template can include the
        // label. A later user of args sees this key until it is overwritten.
        TextResources.args[0] = key;
        return TextResources.format(
                TextResources.getString(valueIndex),
                TextResources.args);
    }

    // -----------------------------------------------------------------
    // Level active check
    // -----------------------------------------------------------------

    public final boolean isLevelActive()
    {
        // True whenever a level screen object exists, which is from startLevel until endLevel,
        // returnToMenu or releaseResources clears it.
        if (levelScreen != null)
        {
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------
    // MIDlet lifecycle
    // -----------------------------------------------------------------

    public final void startApp()
    {
    }

    // Pause handling is deferred to the next frame of the main loop.
    public final void pauseApp()
    {
        // A failure while stopping sounds is swallowed so the pause flag is still set.
        try
        {
            // Stop sound (suspend).
            stopSounds();
            stopFirstSound();
        }
        catch (Exception e)
        {
        }

        pausePending = true;
    }

    /**
     * Settings are saved on every call. Resources are released only when unconditional is true,
     * and any Throwable from that step is swallowed so notifyDestroyed still runs.
     */
    public final void destroyApp(boolean unconditional)
    {
        saveSettings();

        if (unconditional)
        {
            try
            {
                releaseResources();
            }
            catch (Throwable e)
            {
            }
        }
        notifyDestroyed();
    }

    /** Release all main resources. */
    private void releaseResources()
    {
        // Stop main loop.
        stopThread();
        // The last paint happens before the canvas is released and nulled just below.
        canvas.repaint();
        canvas.serviceRepaints();

        if (canvas != null)
        {
            canvas.release();
            canvas = null;
        }

        // Screens are disposed after the canvas is released.
        if (levelScreen != null)
        {
            levelScreen.dispose();
            levelScreen = null;
        }

        if (menuScreen != null)
        {
            menuScreen.dispose();
            menuScreen = null;
        }

        if (optionsScreen != null)
        {
            optionsScreen.dispose();
            optionsScreen = null;
        }


        // Sound release.
        if (soundManager != null)
        {
            soundManager.release();
            soundManager = null;
        }

        // Thread reference release.
        gameThread = null;

        // 3D system release.
        if (renderer3D != null)
        {
            renderer3D.release();
            renderer3D = null;
        }

        if (gameData != null)
        {
            gameData.release();
            gameData = null;
        }

        if (catalogLauncher != null)
        {
            catalogLauncher.release();
            catalogLauncher = null;
        }

        // Clear localization / config buffers.
        forcedLanguage = null;
        rendererClassName   = null;
        catalogUrl     = null;
        deployedValue           = null;
        savedName             = null;
        lobbyUri                = null;

        // Call GC to clear references.
        System.gc();
    }

    /**
     * Stops any earlier loop by clearing running before a new thread is created and started.
     */
    private void startThread()
    {
        if (gameThread != null)
        {
            stopThread();
        }
        running    = true;
        // The first pass measures its frame from here, not from time 0.
        lastTickTime = System.currentTimeMillis();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears the flag and drops the reference without waiting; the old thread finishes its current
     * pass on its own.
     */
    private void stopThread()
    {
        running    = false;
        gameThread = null;
    }

    // States: 0 menu, 1 level, 2 options.
    private void setScreen(int state, Screen screen)
    {
        // The state is set before the canvas target changes, so code checking screenState sees the
        // new state once the screen is live.
        screenState = state;
        canvas.setCurrentScreen(screen);  // Set render/input target.
    }

    // -----------------------------------------------------------------
    // Save / Load settings
    // -----------------------------------------------------------------

    /** Save settings/progress to RecordStore. */
    public final boolean saveSettings()
    {
        // The field order written here must match loadSettings exactly: four booleans, an int,
        // optional name, optional language, then the game data block.
        RecordStore rs     = null;
        ByteArrayOutputStream baos    = null;
        DataOutputStream dos     = null;
        byte[] data    = null;
        boolean success       = false;

        try
        {
            baos = new ByteArrayOutputStream();
            dos     = new DataOutputStream(baos);

            // --- Settings block ---
            dos.writeBoolean(soundEnabled);          // Sound effects enabled.
            dos.writeBoolean(musicEnabled);             // Music enabled.
            dos.writeBoolean(vibrationEnabled);                 // Vibration enabled.
            dos.writeBoolean(firstRun);                 // First run flag.
            dos.writeInt(musicMode);                     // Music mode.
            // Each optional string is preceded by a presence flag, so a null value is written as
            // just false.
            dos.writeBoolean(savedName != null);           // Stored string presence.
            if (savedName != null)
            {
                dos.writeUTF(savedName);
            }
            dos.writeBoolean(forcedLanguage != null);    // Language override.
            if (forcedLanguage != null)
            {
                dos.writeUTF(forcedLanguage);
            }

            // --- Game data block ---
            gameData.write(dos);

            // The whole record is built in memory first, so an exception during serialisation
            // leaves the old record store untouched.
            data = baos.toByteArray();

            // Delete existing record store.
            try
            {
                // Deleting and recreating the store keeps exactly one record, and a new store
                // gives its first added record ID 1, which is what loadSettings reads.
                RecordStore.deleteRecordStore("0");
            }
            catch (RecordStoreNotFoundException e)
            {
            }

            // Create RecordStore and write data.
            rs  = RecordStore.openRecordStore("0", true);
            // If this step fails after the delete, the store may be left empty or missing. The
            // method then returns false.
            rs.addRecord(data, 0, data.length);

            success = true;
        }
        catch (Exception e)
        {
            success = false;
        }
        finally
        {
            // Close streams.
            try
            {
                // Streams and the store are closed in separate try blocks, so a failure closing
                // one does not skip the other.
                baos.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }

        return success;
    }

    /** Load settings/progress from RecordStore. This first record (record ID: 1). */
    private boolean loadSettings()
    {
        RecordStore rs  = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis  = null;
        byte[] data = null;
        boolean success   = false;

        try
        {
            rs = RecordStore.openRecordStore("0", false);

            // Record ID 1 is the only record saveSettings ever adds to a freshly created store.
            data     = rs.getRecord(1);
            bais        = new ByteArrayInputStream(data);
            dis              = new DataInputStream(bais);

            // --- Settings block ---
            soundEnabled    = dis.readBoolean();   // Sound effects.
            musicEnabled    = dis.readBoolean();         // Music.
            vibrationEnabled   = dis.readBoolean();         // Vibration.
            firstRun         = dis.readBoolean();        // First run flag.
            musicMode         = dis.readInt();               // Music mode.

            boolean hasString = dis.readBoolean();
            if (hasString)
            {
                savedName = dis.readUTF();
            }

            // The stored language is always read, even when it is ignored, so the stream reaches
            // the game data block at the right offset.
            hasString = dis.readBoolean();
            if (hasString)
            {
                if (hasForcedLanguage)
                {
                    dis.readUTF();
                }
                else
                {
                    // A saved language applies only when none was forced at launch, and it reloads
                    // the texts at once.
                    setForcedLanguage(dis.readUTF());
                }
            }

            // --- Game data block ---
            gameData.read(dis);

            success = true;
        }
        catch (Exception e)
        {
            success = false;
        }
        finally
        {
            try
            {
                // If opening the store failed, bais and rs are still null here. The calls then
                // throw and are swallowed by their own catch blocks.
                bais.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }

        return success;
    }

    // -----------------------------------------------------------------
    // Load Properties
    // -----------------------------------------------------------------

    private void loadProperties()
    {
        // properties.txt load.
        String[] lines = TextResources.readResource("/properties.txt");

        // Frame_Rate_Limit lookup.
        String frameRateValue = TextResources.lookup(lines, "Frame_Rate_Limit");

        if (frameRateValue == null)
        {
            // A missing key gives a 50 ms budget per pass.
            frameRateLimit = 50;
            return;
        }

        try
        {
            // ms per frame = 1000 / fps, in fixed point.
            frameRateLimit = FixedMath.toInt(FixedMath.multiply(FixedMath.divide(FixedMath.ONE, FixedMath.parse(frameRateValue)), 4096000));
        }
        catch (Exception e)
        {
            // An unparsable or zero rate also falls back to 50 ms.
            frameRateLimit = 50;
        }
    }

    /**
     * Reads every application attribute once, in the constructor, before texts, settings or the
     * menu exist. Each read has its own try, so one bad attribute leaves the rest intact.
     */
    private void readAppProperties()
    {
        // 1) Force language: FORCELANGUAGE.
        try
        {
            forcedLanguage = getAppProperty("FORCELANGUAGE");
            // The primary language attribute takes precedence. If it is present but empty, the
            // language is cleared and the fallback attribute is not tried.
            if (forcedLanguage != null)
            {
                if ((forcedLanguage != null) && !forcedLanguage.equals(""))
                {
                    hasForcedLanguage = true;
                }
                else
                {
                    forcedLanguage = null;
                }
            }
            else
            {
                // Fallback: UNITYFORCELANGUAGE.
                forcedLanguage = getAppProperty("UNITYFORCELANGUAGE");
                // An empty fallback value is treated the same as a missing one.
                if ((forcedLanguage != null) && !forcedLanguage.equals(""))
                {
                    hasForcedLanguage = true;
                }
                else
                {
                    forcedLanguage = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception clears both language fields, so no partial state remains.
            forcedLanguage = null;
            hasForcedLanguage   = false;
        }

        // 2) 3D manager class name: 3D_MANAGER_CLASSNAME.
        rendererClassName = null;
        try
        {
            // Stays null if the attribute is missing. The constructor's Class.forName call then
            // fails and its exception is swallowed.
            rendererClassName = getAppProperty("3D_MANAGER_CLASSNAME");
        }
        catch (Exception e)
        {
        }

        // 3) Soft key swap: SOFTKEYSWAP.
        String swapStr = null;
        try
        {
            swapStr = getAppProperty("SOFTKEYSWAP");
            if (swapStr != null)
            {
                // Only the exact value "Y" turns the swap on; for example, "y" or "YES" leaves it
                // off.
                softkeySwap = swapStr.equals("Y");
            }
            else
            {
                softkeySwap = false;
            }
        }
        catch (Exception e)
        {
            softkeySwap = false;
        }

        // 4) Sound default: SOUNDDEFAULTOFF.
        String soundDefaultOffStr = null;
        try
        {
            soundDefaultOffStr = getAppProperty("SOUNDDEFAULTOFF");
            if (soundDefaultOffStr != null)
            {
                // "N" and a missing attribute both give true; any other value gives false.
                soundDefaultOff = soundDefaultOffStr.equals("N");
            }
            else
            {
                soundDefaultOff = true;
            }
        }
        catch (Exception e)
        {
            soundDefaultOff = true;
        }

        // 5) Sound not present: SOUNDNOTPRESENT.
        String soundNotPresentStr = null;
        try
        {
            soundNotPresentStr = getAppProperty("SOUNDNOTPRESENT");
            if (soundNotPresentStr != null)
            {
                // Follows the same mapping: "N" or absent gives true, and anything else gives
                // false.
                soundNotPresent = soundNotPresentStr.equals("N");
            }
            else
            {
                soundNotPresent = true;
            }
        }
        catch (Exception e)
        {
            soundNotPresent = true;
        }

        // 6) Forced screen size: FORCEDSCREENWIDTH / FORCEDSCREENHEIGHT.
        String forcedScreenWidthStr = null;
        String forcedScreenHeightStr = null;

        // -1 is passed for each dimension that is missing or not a valid integer; each dimension
        // is parsed independently.
        int forcedWidth  = -1;
        int forcedHeight = -1;

        try
        {
            forcedScreenWidthStr = getAppProperty("FORCEDSCREENWIDTH");
            if (forcedScreenWidthStr != null)
            {
                forcedWidth = Integer.parseInt(forcedScreenWidthStr);
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            forcedScreenHeightStr = getAppProperty("FORCEDSCREENHEIGHT");
            if (forcedScreenHeightStr != null)
            {
                forcedHeight = Integer.parseInt(forcedScreenHeightStr);
            }
        }
        catch (Exception e)
        {
        }

        // This needs the canvas, which is why the constructor creates it before calling this
        // method.
        canvas.setForcedSize(forcedWidth, forcedHeight);

        // 7) Game catalog URL: UNITYGAMECATALOGURL.
        try
        {
            // A missing attribute leaves the field null, and that null is passed on to the catalog
            // launcher.
            catalogUrl = getAppProperty("UNITYGAMECATALOGURL");
        }
        catch (Exception e)
        {
            catalogUrl = null;
        }

        // 8) Deployment value: UNITYDEPLOYED.
        try
        {
            deployedValue = getAppProperty("UNITYDEPLOYED");
        }
        catch (Exception e)
        {
            deployedValue = null;
        }

        // 9) Lobby URI: PCS-Game-Lobby-URI.
        try
        {
            lobbyUri = getAppProperty("PCS-Game-Lobby-URI");
        }
        catch (Exception e)
        {
            lobbyUri = null;
        }

        // 10) PCS-Game-Main is read but not used.
        try
        {
            getAppProperty("PCS-Game-Main");
        }
        catch (Exception e)
        {
        }
    }
}
