/*
 * Facts about the operating system the agent runs on.
 */
package oracle.sysman.gcagent.common;

public class OSUtil
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
