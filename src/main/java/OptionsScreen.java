/*
 * Runs the options list: a key from keyPressed is stored and acted on only in the next tick. There
 * UP and DOWN move the highlight, the right soft key or selecting the last row returns to the
 * menu, and selecting any other row toggles a setting or steps the language. paint draws the
 * renderer's scene first and then the list, whose rows settingLines builds again on each paint, so
 * the labels follow the current settings and language. toggleSetting and settingLines are static
 * and take the midlet as an argument, so they need no OptionsScreen instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The options: sound, music, vibration, language and back to the menu.
 */
public class OptionsScreen implements Screen
{
    /**
     * Row indices in the list that paint draws; their order must match the order settingLines
     * returns, and BACK + 1 is the row count.
     */
    private static final int SOUND     = 0;
    private static final int MUSIC     = 1;
    private static final int VIBRATION = 2;
    private static final int LANGUAGE  = 3;
    private static final int BACK      = 4;

    private GameMidlet midlet;
    private GameCanvas canvas;
    private M3G3DManager renderer;

    /**
     * Highlighted row, 0 to BACK; show resets it to the first row.
     */
    private int selected;

    /** Key kept for the next tick. */
    private int pendingKey;

    public OptionsScreen(GameMidlet midlet, GameCanvas canvas, M3G3DManager renderer)
    {
        this.midlet   = midlet;
        this.canvas   = canvas;
        this.renderer = renderer;
    }

    public void show()
    {
        selected = 0;
    }

    public void keyPressed(int key)
    {
        pendingKey = key;
    }

    public void keyReleased(int key)
    {
    }

    public void tick(int delta)
    {
        // Taking the key and clearing it means each press acts on one tick only; 0 stands for no
        // key.
        int key = pendingKey;
        pendingKey = 0;
        if (key == Canvas.UP || key == Canvas.DOWN)
        {
            // moveSelection gets the row count, BACK + 1, that is 5.
            selected = GameCanvas.moveSelection(selected, key, BACK + 1);
            midlet.playSound(3);
        }
        else if (key == GameCanvas.SOFT_RIGHT || (GameCanvas.isSelect(key) && selected == BACK))
        {
            // This branch is checked before the plain select below, so FIRE on the Back row leaves
            // instead of toggling; the right soft key leaves from any row.
            midlet.returnToMenu();
        }
        else if (GameCanvas.isSelect(key))
        {
            midlet.playSound(4);
            select();
        }
    }

    private void select()
    {
        switch (selected)
        {
            case LANGUAGE:
                // The next shipped language; the choice is saved with the settings.
                int next = 0;
                // Finds the current language's index, then the modulo wraps around: with { "en",
                // "de" }, from "de" (index 1) the next is (1 + 1) % 2 = 0, that is "en".
                while (!TextResources.LANGUAGES[next].equals(TextResources.language))
                {
                    next++;
                }
                midlet.setForcedLanguage(TextResources.LANGUAGES[(next + 1) % TextResources.LANGUAGES.length]);
                midlet.saveSettings();
                break;
            default:
                // SOUND, MUSIC and VIBRATION reach this case; toggleSetting treats any value other
                // than 0 and 1 as vibration.
                toggleSetting(midlet, selected);
        }
    }

    /** Toggles sound (0), music (1) or vibration (2); the setters save. */
    static void toggleSetting(GameMidlet midlet, int setting)
    {
        switch (setting)
        {
            case SOUND:
                midlet.setSoundEnabled(!midlet.soundEnabled);
                break;
            case MUSIC:
                midlet.setMusicEnabled(!midlet.musicEnabled);
                break;
            default:
                midlet.setVibrationEnabled(!midlet.vibrationEnabled);
        }
    }

    public void paint(Graphics g)
    {
        renderer.render(g);
        // The extra line is "Language: " plus the language's own name, so this list has five rows
        // and Back sits at index 4, matching BACK.
        canvas.drawList(g, TextResources.getString(TextResources.KEY_OPTIONS), settingLines(midlet,
                TextResources.getString(TextResources.KEY_LANGUAGE) + ": "
                        + TextResources.getString(TextResources.KEY_LANGUAGE_NAME)), selected);
    }

    /** The sound, music and vibration labels, the given line where there is one, then Back. */
    static String[] settingLines(GameMidlet midlet, String extraLine)
    {
        String sound     = midlet.getSettingLabel(TextResources.getString(TextResources.KEY_SOUND));
        String music     = midlet.getSettingLabel(TextResources.getString(TextResources.KEY_MUSIC));
        String vibration = midlet.getSettingLabel(TextResources.getString(TextResources.KEY_VIBRATION));
        String back      = TextResources.getString(TextResources.KEY_RETURN);
        // Without an extra line the list has four rows and Back sits at index 3, not at BACK.
        if (extraLine == null)
        {
            return new String[] { sound, music, vibration, back };
        }
        return new String[] { sound, music, vibration, extraLine, back };
    }

    public void dispose()
    {
    }
}
