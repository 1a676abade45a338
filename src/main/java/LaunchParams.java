/**
 * Parameters a launcher may set before the MIDlet is created.
 */
public final class LaunchParams
{
    /** Language to force, or null. It overrides the descriptor's language. */
    public static String language;
}
