/*
 * Stand-in for M3G's (JSR-184) Graphics3D. MicroEmulator has no M3G, and M3G is a renderer, so this
 * holds only the members M3G3DManager calls. It renders no 3D: clear() fills the bound target's
 * viewport with the background colour.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    private static Graphics3D instance;

    private Graphics target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Binding again without releaseTarget replaces the target here, whereas M3G throws
     * IllegalStateException.
     */
    public void bindTarget(Object target)
    {
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewportX      = x;
        viewportY      = y;
        viewportWidth  = width;
        viewportHeight = height;
    }

    public void clear(Background background)
    {
        target.setColor(background.color);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void releaseTarget()
    {
        target = null;
    }
}
