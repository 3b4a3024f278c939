/*
 * Helpers shared by the upgrade tools. printDebug writes a line to standard output when the tool
 * runs with -debug.
 */
package oracle.sysman.gcagent.util.cli.emdpropMerge;

public class UpgradeUtils
{
    private static volatile boolean s_debug = false;

    public static void setDebug(boolean debug)
    {
        s_debug = debug;
    }

    public static void printDebug(String message)
    {
        if (s_debug)
            System.out.println("DEBUG: " + message);
    }
}
