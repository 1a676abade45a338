/**
 * Fixed-point maths with 12 fraction bits: 1.0 is 4096.
 */
public final class FixedMath
{
    public static final int ONE = 4096;

    /** Scale applied to the frame delta in seconds. */
    public static final int tickScale = ONE;

    private FixedMath()
    {
    }

    public static int fromInt(int value)
    {
        return value << 12;
    }

    public static int toInt(int value)
    {
        return value >> 12;
    }

    public static int multiply(int a, int b)
    {
        // The long product keeps two 12-bit values from overflowing before the shift. For example,
        // 2.0 * 3.0 is 8192 * 12288 >> 12 = 24576, which is 6.0.
        return (int) (((long) a * b) >> 12);
    }

    /** Divides with a 64-bit intermediate, rounded to the nearest step. */
    public static int divide(int a, int b)
    {
        long numerator = ((long) a) << 12;
        long half      = Math.abs((long) b) >> 1;
        // Half the divisor is added when the signs agree and taken off when they differ, so the
        // truncating division rounds to the nearest step.
        return (int) (((numerator < 0) == (b < 0) ? numerator + half : numerator - half) / b);
    }

    /**
     * Reads decimal text such as "20" or "0.2". Text that is no number throws a
     * NumberFormatException.
     */
    public static int parse(String text)
    {
        int dot = text.indexOf('.');
        String whole = (dot < 0) ? text : text.substring(0, dot);
        int value = fromInt(Integer.parseInt(whole));
        if (dot >= 0)
        {
            String digits = text.substring(dot + 1);
            // Text such as "1." or "1.-5" is refused here, since Integer.parseInt would accept the
            // sign.
            if (digits.length() == 0 || digits.charAt(0) == '-')
            {
                throw new NumberFormatException(text);
            }
            long scale = 1;
            for (int i = 0; i < digits.length(); i++)
            {
                scale *= 10;
            }
            // This scales the fraction digits to 12 bits, rounded: "0.2" gives (8192 + 5) / 10 =
            // 819.
            int fraction = (int) ((((long) Integer.parseInt(digits) << 12) + scale / 2) / scale);
            // The whole part's sign also applies to the fraction, so "-1.5" gives -6144 and "-0.5"
            // gives -2048.
            value += whole.startsWith("-") ? -fraction : fraction;
        }
        return value;
    }
}
