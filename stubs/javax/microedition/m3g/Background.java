/*
 * Stand-in for M3G's (JSR-184) Background: MicroEmulator has no M3G. It holds only the colour
 * that M3G3DManager sets and the Graphics3D stand-in clears with.
 */
package javax.microedition.m3g;

public class Background
{
    /** Background colour, 0xRRGGBB. */
    int color;

    public void setColor(int rgb)
    {
        color = rgb;
    }
}
