/*
 * General helpers shared by the agent: argument checks and hash codes.
 */
package oracle.sysman.gcagent.common;

public class GeneralUtils
{
    public static void checkNullArg(Object arg, String msg)
    {
        if (arg == null)
            throw new IllegalArgumentException(msg);
    }

    /**
     * Combines hash codes: start with the seed, multiply by the factor before adding each one.
     */
    public static int hashCode(int seed, int factor, int[] hashCodes)
    {
        int result = seed;
        for (int h : hashCodes)
            result = result * factor + h;
        return result;
    }
}
