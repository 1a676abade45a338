/**
 * A task that runs beside the game loop; the loop drops it once it is done.
 */
public interface BackgroundTask
{
    /**
     * Returning true ends the task, and the loop then drops it.
     */
    boolean isDone();
}
