import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: the menu, a race or the options. GameCanvas ticks and paints the current
 * one and hands it the keys.
 */
public interface Screen
{
    /**
     * OptionsScreen resets its selection here, so each showing starts at the first row.
     */
    void show();

    /** One frame; delta is the frame time in seconds, in FixedMath. */
    void tick(int delta);

    void paint(Graphics g);

    /** key is a Canvas game action, or GameCanvas.SOFT_LEFT / SOFT_RIGHT. */
    void keyPressed(int key);

    void keyReleased(int key);

    void dispose();
}
