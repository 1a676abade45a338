import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The level table and the player's progress.
 */
public final class GameData
{
    // -----------------------------------------------------------------
    // Level table
    // -----------------------------------------------------------------

    /**
     * Track data: one triple a segment, {length in metres, curve (-2 left to 2 right), checkpoint
     * at its end (1) or not (0)}.
     */
    private static final int[][] TRACKS = {
        { 150, 0, 0, 100, 1, 1, 150, 0, 0, 100, 1, 0 },
        { 120, 0, 0, 80, -1, 1, 120, 1, 0, 80, -2, 0 },
        { 100, 2, 0, 150, 0, 1, 100, -2, 0, 150, 0, 0 },
        { 80, 1, 0, 80, -1, 1, 120, 2, 0, 80, -2, 1, 120, 0, 0 },
        { 100, -2, 1, 100, 2, 1, 100, -2, 1, 100, 2, 0 },
    };

    /**
     * These tables are indexed by level and need LEVEL_COUNT entries, one per row of TRACKS.
     */
    private static final int[] LAPS      = { 2, 2, 2, 3, 3 };
    private static final int[] PAR_TIMES = { 40000, 40000, 45000, 60000, 55000 };
    private static final int[] REWARDS   = { 100, 150, 200, 300, 500 };

    /** The cup each race belongs to: the row of lock state and difficulty. */
    private static final int[] CUPS = { 0, 0, 1, 1, 2 };

    /**
     * This is indexed by cup, so it needs an entry for every value in CUPS.
     */
    private static final int[] DIFFICULTIES = { 0, 1, 2 };

    public static final int LEVEL_COUNT = TRACKS.length;

    /** The bonus race is the last one; it opens once every race before it is cleared. */
    public static final int BONUS_LEVEL = LEVEL_COUNT - 1;

    public static final int STATUS_CLEARED = 2;

    // -----------------------------------------------------------------
    // Progress
    // -----------------------------------------------------------------

    /** Status per level: 0 not cleared, 2 cleared. */
    private int[] status = new int[LEVEL_COUNT];

    /** Best stars per level. */
    private int[] bestStars = new int[LEVEL_COUNT];

    /** Coins won. */
    private int coins;

    /** Extra ms won during the current race. */
    public int extraTime;

    /** Whether the bonus race is open. */
    public boolean hasBonus;

    /** Outcome of the last race: -3 while a new result waits for the result dialog. */
    public int lastResult;

    // Inventory totals, from refreshInventory().
    public int totalCoins;
    public int totalStars;
    public int clearedCount;

    public int[] getTrackData(int level)
    {
        return TRACKS[level];
    }

    public int getLapCount(int level)
    {
        return LAPS[level];
    }

    public int getParTime(int level)
    {
        return PAR_TIMES[level];
    }

    public int getReward(int level)
    {
        return REWARDS[level];
    }

    /** The reward still to be won: none for a cleared level. */
    public int getAward(int level)
    {
        return (status[level] == STATUS_CLEARED) ? 0 : REWARDS[level];
    }

    public int getStatus(int level)
    {
        return status[level];
    }

    public int getCup(int level)
    {
        return CUPS[level];
    }

    /** Whether the cup is locked: its first race is not open yet. */
    public boolean getLockState(int cup)
    {
        int first = 0;
        // cup must appear in CUPS, or the scan runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        while (CUPS[first] != cup)
        {
            first++;
        }
        return !isUnlocked(first);
    }

    public int getDifficulty(int cup)
    {
        return DIFFICULTIES[cup];
    }

    /** The first level is open; every other opens when the one before it is cleared. */
    public boolean isUnlocked(int level)
    {
        // The level 0 test comes first, so status[-1] is never read.
        return level == 0 || status[level - 1] == STATUS_CLEARED;
    }

    /** Starts a race's record afresh. */
    public void selectLevel(int level, boolean bonus)
    {
        // Resetting here keeps time won in one race from carrying into the next.
        extraTime  = 0;
        lastResult = 0;
    }

    /** A race that is no replay leaves a new result for the result dialog. */
    public void setReplay(boolean replay)
    {
        if (!replay)
        {
            lastResult = -3;
        }
    }

    /** Records a race's outcome, shown by the result dialog. Exit code 1 is a race won. */
    public void recordResult(int level, int exitCode, int stars, int wonCoins)
    {
        lastResult = exitCode;
        if (exitCode == 1)
        {
            // The award is read before the status becomes cleared. So the first win pays the
            // level's reward, and later wins pay only wonCoins.
            coins += wonCoins + getAward(level);
            status[level] = STATUS_CLEARED;
            // Only the best is kept, so a worse replay never lowers the stars.
            bestStars[level] = Math.max(bestStars[level], stars);
        }
        refreshInventory();
    }

    /** Recomputes the totals the inventory shows. */
    public void refreshInventory()
    {
        totalCoins   = coins;
        totalStars   = 0;
        clearedCount = 0;
        for (int i = 0; i < LEVEL_COUNT; i++)
        {
            totalStars += bestStars[i];
            if (status[i] == STATUS_CLEARED)
            {
                clearedCount++;
            }
        }
        // The bonus opens once the level just before it is cleared.
        hasBonus = isUnlocked(BONUS_LEVEL);
    }

    // -----------------------------------------------------------------
    // Save / load
    // -----------------------------------------------------------------

    public void write(DataOutputStream out) throws IOException
    {
        // Save layout: coins as a 4-byte int, then a status byte and a stars byte per level, in
        // level order. read() must match it. With 5 levels that is 4 + 10 = 14 bytes.
        out.writeInt(coins);
        for (int i = 0; i < LEVEL_COUNT; i++)
        {
            out.writeByte(status[i]);
            out.writeByte(bestStars[i]);
        }
    }

    public void read(DataInputStream in) throws IOException
    {
        coins = in.readInt();
        for (int i = 0; i < LEVEL_COUNT; i++)
        {
            // readByte is signed. The values written here (status 0 or 2, stars up to 3) read back
            // unchanged.
            status[i]    = in.readByte();
            bestStars[i] = in.readByte();
        }
        // The totals and hasBonus are rebuilt from the loaded state.
        refreshInventory();
    }

    public void release()
    {
        // After release() the object must not be used again; any level call would throw.
        status    = null;
        bestStars = null;
    }
}
