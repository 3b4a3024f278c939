/*
 * The agent's places and facts that most code needs: the state directory (agentStateDir of the
 * configuration, the directory the configuration was read from, or the EMSTATE system property or
 * environment variable), the agent home (emdRoot of the configuration, else EMDROOT), its sbin and
 * scripts directories, the time zone and the agent's GUID. init re-reads them once the
 * configuration is loaded.
 */
package oracle.sysman.gcagent.util.config;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.TimeZone;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;

public class SystemProperties
{
  public static final String EMSTATE = "EMSTATE";
  public static final String EMDROOT = "EMDROOT";
  /** The configuration property of the agent's time zone. */
  public static final String TZ_REGION = "agentTZRegion";

  private static volatile String s_stateDir;
  private static volatile String s_emdRoot;

  /** As init(true). */
  public static void init()
  {
    init(true);
  }

  /**
   * Takes the directories from the loaded configuration and checks that its time zone, when set,
   * is a known one. With createDirs the state storage directory (<stateDir>/sysman/emd/state) is
   * made when missing; read-only callers pass false.
   */
  public static synchronized void init(boolean createDirs)
  {
    s_stateDir = lookupStateDir();
    s_emdRoot = lookup("emdRoot", EMDROOT);
    String tz = ConfigManager.getInstance().getProperty(TZ_REGION);
    if (!StringUtils.isEmpty(tz) && !ZoneId.getAvailableZoneIds().contains(tz))
      throw new IllegalArgumentException("The agent time zone " + TZ_REGION + "=" + tz
          + " of the configuration is not a known time zone");
    if (createDirs && s_stateDir != null)
      new File(getStateStorageLocation(null)).mkdirs();
  }

  /** The configuration's value, else the system property, else the environment variable. */
  private static String lookup(String configName, String name)
  {
    String value = ConfigManager.getInstance().getProperty(configName);
    if (StringUtils.isEmpty(value))
      value = System.getProperty(name);
    if (StringUtils.isEmpty(value))
      value = System.getenv(name);
    return StringUtils.isEmpty(value) ? null : value;
  }

  /**
   * agentStateDir of the configuration, else the directory the configuration was initialized
   * with, else EMSTATE.
   */
  private static String lookupStateDir()
  {
    String dir = ConfigManager.getInstance().getProperty("agentStateDir");
    if (StringUtils.isEmpty(dir))
      dir = ConfigManager.getInstance().getStateDir();
    return StringUtils.isEmpty(dir) ? lookup("agentStateDir", EMSTATE) : dir;
  }

  /** The agent state directory, or null when none is given. */
  public static String getStateDir()
  {
    String dir = s_stateDir;
    return (dir != null) ? dir : lookupStateDir();
  }

  /** The agent home, or null when none is given. */
  public static String getEmdRoot()
  {
    String dir = s_emdRoot;
    return (dir != null) ? dir : lookup("emdRoot", EMDROOT);
  }

  public static String getSbinDir()
  {
    return FileUtils.connect(getEmdRoot(), "sbin");
  }

  /** The scriptsDir of the configuration, else <emdRoot>/sysman/admin/scripts. */
  public static String getScriptsDir()
  {
    String dir = ConfigManager.getInstance().getProperty("scriptsDir");
    if (StringUtils.isEmpty(dir))
      dir = FileUtils.connect(getEmdRoot(), "sysman", "admin", "scripts");
    return dir;
  }

  /** <stateDir>/sysman/emd/state, or the named directory below it. */
  public static String getStateStorageLocation(String name)
  {
    return FileUtils.connect(getStateDir(), "sysman", "emd", "state", name);
  }

  /** The agentTZRegion of the configuration, else the JVM's time zone. */
  public static String getTimezone()
  {
    String tz = ConfigManager.getInstance().getProperty(TZ_REGION);
    return StringUtils.isEmpty(tz) ? TimeZone.getDefault().getID() : tz;
  }

  /**
   * The agent's GUID: the target GUID of the agent's state directory (its canonical path), so it
   * stays the same across restarts of the same agent.
   */
  public static String getGUID()
  {
    String dir = getStateDir();
    try
    {
      dir = new File(dir).getCanonicalPath();
    }
    catch (IOException e)
    {
      // the path as given still names the agent
    }
    return StringUtils.calcTargetGUID(dir, "oracle_emd");
  }
}
