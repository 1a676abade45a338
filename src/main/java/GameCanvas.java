import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it paints the splash until a screen is set, then ticks and paints the
 * current screen and hands it the keys.
 */
public class GameCanvas extends Canvas
{
    /** Soft-key codes of the device. */
    public static final int SOFT_LEFT  = -6;
    public static final int SOFT_RIGHT = -7;

    private GameMidlet midlet;

    private Screen screen;

    /** Text drawn over the screen, from showMessage(). */
    private String message;

    public int screenWidth;
    public int screenHeight;

    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** A size of -1 keeps the canvas's own. */
    public void setForcedSize(int width, int height)
    {
        screenWidth  = (width == -1) ? getWidth() : width;
        screenHeight = (height == -1) ? getHeight() : height;
    }

    public void setCurrentScreen(Screen screen)
    {
        this.screen = screen;
    }

    /** Ticks the current screen and repaints. A tick runs on one thread at a time. */
    public synchronized void tick(int delta)
    {
        // The field is copied once, so the null check and the call see the same screen even if
        // setCurrentScreen() runs meanwhile.
        Screen current = screen;
        if (current != null)
        {
            current.tick(delta);
        }
        // This only asks for a repaint; paint() runs later on the UI thread.
        repaint();
    }

    public void showMessage(String message)
    {
        this.message = message;
    }

    protected void paint(Graphics g)
    {
        Screen current = screen;
        if (current == null)
        {
            // Splash: a blank placeholder.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        else
        {
            current.paint(g);
        }
        // The message is drawn over both the splash and a screen.
        if (message != null)
        {
            g.setColor(0xFF0000);
            g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // -----------------------------------------------------------------
    // Drawing shared by the screens
    // -----------------------------------------------------------------

    /** Draws a title, lines of text with the selected one (or none, -1) marked, and the soft keys. */
    public void drawList(Graphics g, String title, String[] lines, int selected)
    {
        Font font = g.getFont();
        // Each line gets 2 pixels of spacing. The first row is kept for the title, and the lines
        // start one row below it even when the title is null.
        int lineHeight = font.getHeight() + 2;
        int y = lineHeight;
        g.setColor(0xFFFFFF);
        if (title != null)
        {
            g.drawString(title, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < lines.length; i++)
        {
            y += lineHeight;
            if (i == selected)
            {
                g.setColor(0xFFCC00);
                // The highlight starts a pixel above the text and leaves 4 pixels free on each
                // side.
                g.fillRect(4, y - 1, screenWidth - 8, lineHeight);
                g.setColor(0x000000);
            }
            else
            {
                g.setColor(0xFFFFFF);
            }
            g.drawString(lines[i], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(g);
    }

    public void drawSoftKeys(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.drawString(TextResources.getString(TextResources.KEY_SELECT), 2, screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(TextResources.getString(TextResources.KEY_BACK), screenWidth - 2, screenHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    // -----------------------------------------------------------------
    // Keys
    // -----------------------------------------------------------------

    /** The selection after an UP or DOWN key in a list of count lines, wrapping round. */
    public static int moveSelection(int selected, int key, int count)
    {
        // Adding count - 1 steps back one without going negative: UP from 0 of 5 gives 4, and DOWN
        // from 4 gives 0. count must be above 0.
        return (selected + ((key == UP) ? count - 1 : 1)) % count;
    }

    /** FIRE and the left soft key choose. */
    public static boolean isSelect(int key)
    {
        return key == FIRE || key == SOFT_LEFT;
    }

    protected void keyPressed(int keyCode)
    {
        Screen current = screen;
        if (current != null)
        {
            current.keyPressed(toKey(keyCode));
        }
    }

    protected void keyReleased(int keyCode)
    {
        Screen current = screen;
        if (current != null)
        {
            current.keyReleased(toKey(keyCode));
        }
    }

    /** The soft keys change places where midlet.softkeySwap; other keys give their game action. */
    private int toKey(int keyCode)
    {
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
        {
            // When softkeySwap is false each soft key keeps its code; when true, left gives
            // SOFT_RIGHT and right gives SOFT_LEFT.
            return (midlet.softkeySwap == (keyCode == SOFT_LEFT)) ? SOFT_RIGHT : SOFT_LEFT;
        }
        try
        {
            // getGameAction throws for a code that is not a valid key; such keys map to 0, which
            // is no game action.
            return getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    protected void showNotify()
    {
        midlet.resumeSound();
    }

    protected void hideNotify()
    {
        // Sound pauses whenever the canvas is hidden, and it resumes in showNotify().
        midlet.pauseSound();
    }

    public void release()
    {
        screen  = null;
        message = null;
    }
}
