/*
 * Where the agent lives: its home (EMDROOT), its state directory (EMSTATE), the scripts
 * directory under the home, and its time zone. Read from the system properties of those names.
 */
package oracle.sysman.gcagent.util.config;

import java.util.TimeZone;

import oracle.sysman.gcagent.common.FileUtils;

public class SystemProperties
{
    public static String getEmdRoot()
    {
        return System.getProperty("EMDROOT");
    }

    public static String getStateDir()
    {
        return System.getProperty("EMSTATE", getEmdRoot());
    }

    public static String getScriptsDir()
    {
        return FileUtils.connect(getEmdRoot(), "sysman", "admin", "scripts");
    }

    public static String getTimezone()
    {
        return System.getProperty("agentTZRegion", TimeZone.getDefault().getID());
    }
}
