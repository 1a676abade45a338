import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * The 3D manager named by the descriptor's 3D_MANAGER_CLASSNAME. GameMidlet rebuilds it between
 * screens; each screen draws the 3D layer of its frame through it before its 2D parts.
 */
public class M3G3DManager
{
    private Graphics3D graphics3D;
    private Background background;
    private int width;
    private int height;

    public M3G3DManager()
    {
    }

    /** Sets up what a frame needs for a view of the given size. */
    public void init(GameMidlet midlet, int width, int height)
    {
        graphics3D  = Graphics3D.getInstance();
        background  = new Background();
        background.setColor(0x3060A0);
        this.width  = width;
        this.height = height;
    }

    /** Draws the 3D layer of a frame into the screen's Graphics; once released, nothing. */
    public void render(Graphics g)
    {
        // This does nothing before init() or after release().
        if (graphics3D == null)
        {
            return;
        }
        // Every bindTarget needs its releaseTarget, even when clearing throws, or the Graphics
        // stays bound; hence the finally.
        graphics3D.bindTarget(g);
        try
        {
            // The viewport uses the size given to init(), not the size of g.
            graphics3D.setViewport(0, 0, width, height);
            graphics3D.clear(background);
        }
        finally
        {
            graphics3D.releaseTarget();
        }
    }

    public void release()
    {
        graphics3D = null;
        background = null;
    }
}
