/*
 * Runs every menu view as one state machine on GameCanvas's tick, key and paint calls.
 * keyPressed() only stores a key; tick() takes it once, moves the selection with UP and DOWN where
 * the view has one, and turns select or the right soft key (back) into a choice index, -1 for back
 * or a view without selection. On a first start the first tick runs midlet.initGameSystems()
 * before any menu shows. Choices call GameMidlet to start races, open options or the catalog, or
 * quit, while showLevelResult() and showResume() bring the menu back after a race.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu: the loading view and sound prompt of the first start, the main menu, the level list,
 * inventory, about, and the result and race-again dialogs after a race.
 */
public class MenuScreen implements Screen
{
    // States.
    private static final int LOADING   = 0;
    private static final int PROMPT    = 1;
    private static final int MAIN      = 2;
    private static final int LEVELS    = 3;
    private static final int INVENTORY = 4;
    private static final int ABOUT     = 5;
    private static final int RESULT    = 6;
    private static final int RESUME    = 7;

    // Sounds of the menu set (see SoundManager.play()).
    private static final int SOUND_MOVE   = 3;
    private static final int SOUND_SELECT = 4;
    private static final int SOUND_BACK   = 5;

    private GameMidlet midlet;
    private GameCanvas canvas;
    /**
     * Set only by attachRenderer(); without it paint() fills the screen black.
     */
    private M3G3DManager renderer;

    private int state;
    /**
     * Index into the current state's lines(); enter() resets it to 0.
     */
    private int selected;

    /** Loading bar, in percent. */
    private int progress;

    /** Key kept for the next tick. */
    private int pendingKey;

    /** Text ids of the main menu's items. */
    private int[] mainItems;

    private String resultTitle;
    private String[] resultLines;

    public MenuScreen(GameMidlet midlet, GameCanvas canvas, boolean firstStart)
    {
        this.midlet = midlet;
        this.canvas = canvas;
        state = firstStart ? LOADING : MAIN;

        // More games only where the descriptor names a catalog.
        if (midlet.catalogUrl != null)
        {
            // The position here is the choice index in tick(), so selectMain() goes by text id and
            // the extra item shifts nothing.
            mainItems = new int[] { TextResources.KEY_PLAY, TextResources.KEY_INVENTORY,
                    TextResources.KEY_OPTIONS, TextResources.KEY_MORE_GAMES, TextResources.KEY_ABOUT,
                    TextResources.KEY_EXIT };
        }
        else
        {
            mainItems = new int[] { TextResources.KEY_PLAY, TextResources.KEY_INVENTORY,
                    TextResources.KEY_OPTIONS, TextResources.KEY_ABOUT, TextResources.KEY_EXIT };
        }
    }

    /** Events 80 and 90 of initGameSystems() move the loading bar. */
    public void onEvent(int event)
    {
        // The event number is used as the bar's percent as it is.
        progress = event;
    }

    public void attachRenderer(M3G3DManager renderer)
    {
        this.renderer = renderer;
    }

    public void show()
    {
        enter(MAIN);
    }

    /** Shows a race's outcome and records it in the game data. */
    public void showLevelResult(int level, int score, int stars, int coins, int exitCode, int reward,
            boolean resultChanged)
    {
        // Recording first also refreshes GameData's totals that the inventory shows.
        midlet.gameData.recordResult(level, exitCode, stars, coins);
        resultTitle = TextResources.getString(
                (exitCode == LevelScreen.EXIT_WON) ? TextResources.KEY_WON : TextResources.KEY_LOST);
        // Five lines; the last is blank unless the result changed.
        resultLines = new String[] {
                line(TextResources.KEY_SCORE, score),
                line(TextResources.KEY_STARS, stars),
                line(TextResources.KEY_COINS, coins),
                line(TextResources.KEY_REWARD, reward),
                resultChanged ? TextResources.getString(TextResources.KEY_NEW_RESULT) : "" };
        enter(RESULT);
    }

    /** Offers to race the same level again. */
    public void showResume()
    {
        enter(RESUME);
    }

    private void enter(int newState)
    {
        state    = newState;
        // Each view opens on its first line, so Yes is preselected in the prompt and race-again
        // dialogs.
        selected = 0;
    }

    private static String line(int key, int value)
    {
        return TextResources.getString(key) + ": " + value;
    }

    // -----------------------------------------------------------------
    // Tick and keys
    // -----------------------------------------------------------------

    public void keyPressed(int key)
    {
        pendingKey = key;
    }

    public void keyReleased(int key)
    {
    }

    public void tick(int delta)
    {
        if (state == LOADING)
        {
            // The whole setup runs inside this tick; progress is set to 100 once it returns.
            midlet.initGameSystems();
            progress = 100;
            // The sound prompt shows only when this is the first run and midlet.soundNotPresent is
            // set.
            enter((midlet.firstRun && midlet.soundNotPresent) ? PROMPT : MAIN);
            return;
        }

        int key = pendingKey;
        pendingKey = 0;
        boolean selectable = isSelectable();
        // UP and DOWN do nothing in views without a selection, such as inventory or the result.
        if ((key == Canvas.UP || key == Canvas.DOWN) && selectable)
        {
            selected = GameCanvas.moveSelection(selected, key, lines().length);
            midlet.playSound(SOUND_MOVE);
            return;
        }
        boolean back = (key == GameCanvas.SOFT_RIGHT);
        if (!back && !GameCanvas.isSelect(key))
        {
            return;
        }
        // The sound plays for any select or back, even in views without a selection.
        midlet.playSound(back ? SOUND_BACK : SOUND_SELECT);
        int choice = (back || !selectable) ? -1 : selected;

        switch (state)
        {
            case PROMPT:
                // The answer ends the first run; setSoundAndMusic() saves it.
                midlet.firstRun = false;
                // Only Yes (choice 0) turns sound and music on; No and back both turn them off.
                midlet.setSoundAndMusic(choice == 0);
                enter(MAIN);
                break;
            case MAIN:
                // Back does nothing on the main menu.
                if (choice >= 0)
                {
                    selectMain(mainItems[choice]);
                }
                break;
            case LEVELS:
                // Line index equals level index. The bonus line needs gameData.hasBonus and other
                // lines need the level unlocked; a locked choice keeps the list open.
                if (choice == GameData.BONUS_LEVEL && midlet.gameData.hasBonus)
                {
                    midlet.startLevel(choice, true);
                }
                else if (choice >= 0 && choice < GameData.BONUS_LEVEL && midlet.gameData.isUnlocked(choice))
                {
                    midlet.startLevel(choice, false);
                }
                else if (back)
                {
                    enter(MAIN);
                }
                break;
            case INVENTORY:
                // Any select or back leaves the inventory, and GameMidlet is told it is closed.
                midlet.setInventoryOpen(false);
                enter(MAIN);
                break;
            case RESUME:
                if (choice == 0)
                {
                    // Races currentLevelId again, as a bonus race when it is the last level.
                    midlet.startLevel(midlet.currentLevelId, midlet.currentLevelId == GameData.BONUS_LEVEL);
                    break;
                }
                enter(MAIN);
                break;
            default:
                // About and result: any select or back returns to the main menu.
                enter(MAIN);
        }
    }

    private void selectMain(int item)
    {
        switch (item)
        {
            case TextResources.KEY_PLAY:
                enter(LEVELS);
                break;
            case TextResources.KEY_INVENTORY:
                midlet.setInventoryOpen(true);
                enter(INVENTORY);
                break;
            case TextResources.KEY_OPTIONS:
                midlet.openOptionsScreen(true);
                break;
            case TextResources.KEY_MORE_GAMES:
                midlet.openGameCatalog();
                break;
            case TextResources.KEY_ABOUT:
                enter(ABOUT);
                break;
            default:
                // KEY_EXIT and any other id quit.
                midlet.quitGame();
        }
    }

    private boolean isSelectable()
    {
        return state == PROMPT || state == MAIN || state == LEVELS || state == RESUME;
    }

    // -----------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------

    /** The lines the current state shows. */
    private String[] lines()
    {
        switch (state)
        {
            case PROMPT:
            case RESUME:
                return new String[] { TextResources.getString(TextResources.KEY_YES),
                        TextResources.getString(TextResources.KEY_NO) };
            case LEVELS:
                // LEVEL_COUNT lines so that each line's index is its level, as tick() expects; the
                // loop fills all but the bonus line.
                String[] levels = new String[GameData.LEVEL_COUNT];
                for (int i = 0; i < GameData.BONUS_LEVEL; i++)
                {
                    levels[i] = TextResources.getString(TextResources.KEY_RACE) + " " + (i + 1);
                    if (midlet.gameData.getStatus(i) == GameData.STATUS_CLEARED)
                    {
                        // Cleared is shown before locked; an open race not yet cleared gets no
                        // suffix.
                        levels[i] += " - " + TextResources.getString(TextResources.KEY_CLEARED);
                    }
                    else if (!midlet.gameData.isUnlocked(i))
                    {
                        levels[i] += " - " + TextResources.getString(TextResources.KEY_LOCKED);
                    }
                }
                levels[GameData.BONUS_LEVEL] = midlet.getSettingLabel(TextResources.getString(TextResources.KEY_BONUS));
                return levels;
            case INVENTORY:
                return new String[] { line(TextResources.KEY_COINS, midlet.gameData.totalCoins),
                        line(TextResources.KEY_STARS, midlet.gameData.totalStars),
                        line(TextResources.KEY_CLEARED, midlet.gameData.clearedCount) };
            case ABOUT:
                return new String[] { midlet.getVersionText() };
            case RESULT:
                return resultLines;
            default:
                String[] items = new String[mainItems.length];
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = TextResources.getString(mainItems[i]);
                }
                return items;
        }
    }

    private int titleKey()
    {
        switch (state)
        {
            case PROMPT:    return TextResources.KEY_SOUND_PROMPT;
            case LEVELS:    return TextResources.KEY_PLAY;
            case INVENTORY: return TextResources.KEY_INVENTORY;
            case ABOUT:     return TextResources.KEY_ABOUT;
            case RESUME:    return TextResources.KEY_RACE_AGAIN;
        }
        // Main menu and result get -1; paint() then passes no title, or resultTitle for the
        // result.
        return -1;
    }

    public void paint(Graphics g)
    {
        if (renderer != null)
        {
            renderer.render(g);
        }
        else
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        }

        if (state == LOADING)
        {
            // On a 240-pixel screen the bar is 220 pixels wide, and at 80 percent 176 of them are
            // filled.
            int width = canvas.screenWidth - 20;
            g.setColor(0xFFFFFF);
            g.drawRect(10, canvas.screenHeight / 2, width, 8);
            g.fillRect(10, canvas.screenHeight / 2, width * progress / 100, 8);
            return;
        }

        int title = titleKey();
        // Views without a selection pass -1, so no line is marked.
        canvas.drawList(g,
                (state == RESULT) ? resultTitle : (title < 0) ? null : TextResources.getString(title),
                lines(), isSelectable() ? selected : -1);
    }

    public void dispose()
    {
        // After this paint() falls back to the black fill.
        renderer    = null;
        resultLines = null;
    }
}
