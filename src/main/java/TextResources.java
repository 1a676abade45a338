/*
 * Keeps one table of texts, indexed by the KEY_ and TEXT_ ids and filled group by group from
 * resource files named after the current language and the group, such as "/de_game.txt". A caller
 * picks the language with loadLanguage and then loads the groups it needs. loadLanguage also
 * reloads every group already loaded, so switching language replaces those texts in place.
 * getString reads the table directly, so a text whose group has never been loaded reads as null.
 * format fills numbered placeholders, and readResource and lookup read general "key=value"
 * resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Texts of the shipped languages, read from plain resource files ("/en_base.txt" and so on) that
 * hold one "id=text" line a text. Each language has three groups: base (menu and settings words),
 * game (race and result words) and extra (about and prompts).
 */
public final class TextResources
{
    // -----------------------------------------------------------------
    // Base group: menu and settings words
    // -----------------------------------------------------------------

    public static final int KEY_SELECT        = 0;  // Left soft-key label.
    public static final int KEY_BACK          = 1;  // Right soft-key label.
    public static final int KEY_PLAY          = 2;
    public static final int KEY_INVENTORY     = 3;
    public static final int KEY_OPTIONS       = 4;
    public static final int KEY_MORE_GAMES    = 5;
    public static final int KEY_ABOUT         = 6;
    public static final int KEY_EXIT          = 7;
    public static final int KEY_SOUND         = 8;
    public static final int KEY_MUSIC         = 9;
    public static final int KEY_VIBRATION     = 10;
    public static final int KEY_LANGUAGE      = 11;
    public static final int KEY_LANGUAGE_NAME = 12; // The language's own name.
    public static final int KEY_MUSIC_MODE    = 13;
    public static final int KEY_BONUS         = 14;
    public static final int KEY_FIRST_RUN     = 15;
    public static final int TEXT_ON           = 16; // "{0}: On"
    public static final int TEXT_OFF          = 17;
    public static final int TEXT_MODE_1       = 18;
    public static final int TEXT_MODE_2       = 19;
    public static final int TEXT_YES          = 20;
    public static final int TEXT_NO           = 21;
    /**
     * Its id, 44, comes after the extra group's ids; TEXT_COUNT is 45 so that 44 is the last slot.
     */
    public static final int KEY_RETURN        = 44; // "Back" as a list item.

    // -----------------------------------------------------------------
    // Game group: race and result words
    // -----------------------------------------------------------------

    public static final int KEY_RACE          = 22;
    public static final int KEY_LOCKED        = 23;
    public static final int KEY_CLEARED       = 24;
    public static final int KEY_LAP           = 25;
    public static final int KEY_TIME          = 26;
    public static final int KEY_SPEED         = 27;
    public static final int KEY_EXTRA_TIME    = 28;
    public static final int KEY_CONTINUE      = 29;
    public static final int KEY_SETTINGS      = 30;
    public static final int KEY_QUIT          = 31;
    public static final int KEY_WON           = 32;
    public static final int KEY_LOST          = 33;
    public static final int KEY_SCORE         = 34;
    public static final int KEY_STARS         = 35;
    public static final int KEY_COINS         = 36;
    public static final int KEY_REWARD        = 37;
    public static final int KEY_NEW_RESULT    = 38;

    // -----------------------------------------------------------------
    // Extra group: about and prompts
    // -----------------------------------------------------------------

    public static final int KEY_VERSION       = 39;
    public static final int KEY_SOUND_PROMPT  = 40;
    public static final int KEY_RACE_AGAIN    = 41;
    public static final int KEY_YES           = 42;
    public static final int KEY_NO            = 43;

    /**
     * Size of texts; every id read from a resource file must be below it, or the store in
     * loadGroup throws.
     */
    private static final int TEXT_COUNT = 45;

    /** Shipped languages; the first is the fallback. */
    public static final String[] LANGUAGES = { "en", "de" };

    /**
     * A group's index is its position here: 0 base, 1 game, 2 extra. This matches loadBaseText,
     * loadGameText and loadExtraText and the soft-key swap check in loadGroup.
     */
    private static final String[] GROUPS = { "base", "game", "extra" };

    /** Current language. */
    public static String language = LANGUAGES[0];

    /** Shared argument array for format(). */
    public static final Object[] args = new Object[4];

    /**
     * One slot per id, shared by all groups; a later load overwrites only the ids its file holds.
     */
    private static final String[] texts = new String[TEXT_COUNT];
    /**
     * Marks which groups have been loaded at least once, so loadLanguage reloads just those.
     */
    private static final boolean[] groupLoaded = new boolean[GROUPS.length];
    /**
     * Tells loadGroup to swap the two soft-key labels after it reads the base group; loadLanguage
     * sets it.
     */
    private static boolean softkeySwap;

    private TextResources()
    {
    }

    // -----------------------------------------------------------------
    // Language choice
    // -----------------------------------------------------------------

    /** Language from the device's locale. */
    public static void loadLanguage(boolean softkeySwap)
    {
        // The MIDP system property holds the device locale, for example "de-DE"; a null value
        // leaves English.
        loadLanguage(System.getProperty("microedition.locale"), softkeySwap);
    }

    /**
     * Chooses the language ("de", "de-DE" ...), English where none of its texts ship, and reloads
     * the groups already loaded.
     */
    public static void loadLanguage(String lang, boolean softkeySwap)
    {
        TextResources.softkeySwap = softkeySwap;
        // Starting from the fallback means an unknown or too short code, such as "fr-FR" or "d",
        // leaves English.
        language = LANGUAGES[0];
        if (lang != null && lang.length() >= 2)
        {
            // Only the first two letters count, lowercased: "DE-at" gives "de", which matches
            // LANGUAGES[1].
            String code = lang.substring(0, 2).toLowerCase();
            for (int i = 0; i < LANGUAGES.length; i++)
            {
                if (LANGUAGES[i].equals(code))
                {
                    language = code;
                }
            }
        }
        // Reloading after the language is set switches the texts already loaded at once, without
        // the caller loading them again.
        for (int group = 0; group < GROUPS.length; group++)
        {
            if (groupLoaded[group])
            {
                loadGroup(group);
            }
        }
    }

    public static void loadBaseText()
    {
        loadGroup(0);
    }

    public static void loadGameText()
    {
        loadGroup(1);
    }

    public static void loadExtraText()
    {
        loadGroup(2);
    }

    private static void loadGroup(int group)
    {
        // For language "de" and group 1 the path is "/de_game.txt".
        String[] lines = readResource("/" + language + "_" + GROUPS[group] + ".txt");
        // A missing or unreadable file gives null lines, so the group is still marked loaded and
        // keeps its earlier texts.
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            int split = lines[i].indexOf('=');
            // split > 0 skips lines without "=" and lines that start with it; the part before "="
            // must be a decimal id, or parseInt throws.
            if (split > 0)
            {
                // For "12=Deutsch", texts[12] becomes "Deutsch"; everything after the first "=" is
                // kept, so a text may itself contain "=".
                texts[Integer.parseInt(lines[i].substring(0, split))] = lines[i].substring(split + 1);
            }
        }
        // The soft keys change places on such devices, so their labels do too.
        if (group == 0 && softkeySwap)
        {
            // The swap runs after the fresh base texts are read, so a reload swaps them once again
            // from the file order rather than swapping them back.
            String left = texts[KEY_SELECT];
            texts[KEY_SELECT] = texts[KEY_BACK];
            texts[KEY_BACK] = left;
        }
        groupLoaded[group] = true;
    }

    // -----------------------------------------------------------------
    // Texts
    // -----------------------------------------------------------------

    public static String getString(int id)
    {
        // No bounds or null check: an id outside 0 to 44 throws, and an id whose group is not
        // loaded returns null.
        return texts[id];
    }

    /** Fills "{0}", "{1}" ... of the pattern with the arguments. */
    public static String format(String pattern, Object[] arguments)
    {
        StringBuffer result = new StringBuffer();
        int i = 0;
        // Walks the pattern one character or one placeholder at a time: for "{0}: On" with
        // arguments[0] = "Sound" the result is "Sound: On".
        while (i < pattern.length())
        {
            int end = pattern.indexOf('}', i);
            // A "{" counts as a placeholder only when a "}" follows with at least one character
            // between; "{}" and a "{" with no later "}" are copied as they are.
            if (pattern.charAt(i) == '{' && end > i + 1)
            {
                // The text between the braces is parsed as a decimal index into arguments;
                // appending an Object uses its string form, and a null element appends "null".
                result.append(arguments[Integer.parseInt(pattern.substring(i + 1, end))]);
                i = end + 1;
            }
            else
            {
                result.append(pattern.charAt(i));
                i++;
            }
        }
        return result.toString();
    }

    // -----------------------------------------------------------------
    // Resources
    // -----------------------------------------------------------------

    /** A resource's lines (UTF-8), or null where it is missing. */
    public static String[] readResource(String path)
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = TextResources.class.getResourceAsStream(path);
            if (in == null)
            {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // The whole file is collected first so it is decoded as UTF-8 in one piece and no
            // multi-byte character is cut.
            while ((b = in.read()) != -1)
            {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length())
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Dropping a trailing "\r" makes files with Windows line ends read the same. A
                // final newline adds no empty line, because the loop stops once start reaches the
                // length.
                lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                start = end + 1;
            }
        }
        catch (Exception e)
        {
            // Any read or decoding failure is reported the same way as a missing resource.
            return null;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The value of a "key=value" line, or null where there is none or no lines. */
    public static String lookup(String[] lines, String key)
    {
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            // Matching the key plus "=" keeps "Frame" from matching "Frame_Rate_Limit=10"; the
            // first matching line wins.
            if (lines[i].startsWith(key + "="))
            {
                return lines[i].substring(key.length() + 1);
            }
        }
        return null;
    }
}
