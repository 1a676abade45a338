/**
 * Opens the game catalog through the device.
 */
public final class CatalogLauncher
{
    private GameMidlet midlet;

    public CatalogLauncher(GameMidlet midlet)
    {
        this.midlet = midlet;
    }

    /** Asks the device to open the URL. */
    public void launch(String url)
    {
        // A failed request is swallowed, so a device that refuses the URL leaves the game running.
        try
        {
            midlet.platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }

    public void release()
    {
        midlet = null;
    }
}
