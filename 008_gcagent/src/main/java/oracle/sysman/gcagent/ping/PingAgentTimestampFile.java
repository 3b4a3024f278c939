/*
 * The agent's timestamp file, <stateDir>/sysman/emd/agntstmp.txt: a properties file with the time
 * the agent last heard from its management server (Timestamp), its URL (EMD_URL), its time zone
 * (agentTzRegion), how often it was restarted (bounceCtr) and, when the agent ended, how and when
 * ("REASON;timestamp" under agentExit).
 */
package oracle.sysman.gcagent.ping;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class PingAgentTimestampFile
{
  public static final String FILE_NAME = "agntstmp.txt";
  public static final String TZ_REGION = "agentTzRegion";
  public static final String BOUNCE_COUNTER = "bounceCtr";
  public static final String AGENT_EXIT = "agentExit";
  public static final String TIMESTAMP = "Timestamp";
  public static final String NEXT_TIME = "nextTime";

  private static final Logger logger = LoggingManager.getLogger(PingAgentTimestampFile.class);

  private final File file;

  public PingAgentTimestampFile(File file)
  {
    this.file = file;
  }

  /** The file's properties; none when there is no file yet, none either when it is unreadable. */
  private Properties read()
  {
    try
    {
      return load();
    }
    catch (IOException e)
    {
      return new Properties();
    }
  }

  /** The file's properties; none when there is no file yet. */
  private Properties load() throws IOException
  {
    Properties props = new Properties();
    if (file.isFile())
    {
      try (InputStream in = new FileInputStream(file))
      {
        props.load(in);
      }
    }
    return props;
  }

  /**
   * True when neither this file nor the configuration (agentTZRegion) gives the agent a time zone,
   * so the JVM's default is in use.
   */
  public boolean isDefaultTZInUse()
  {
    return StringUtils.isEmpty(read().getProperty(TZ_REGION))
        && StringUtils.isEmpty(ConfigManager.getInstance().getProperty(SystemProperties.TZ_REGION));
  }

  /** The "REASON;timestamp" of the agent's last exit, or null. */
  public String getAgentExitEntry()
  {
    return read().getProperty(AGENT_EXIT);
  }

  /** How often the agent was started on this state directory; 0 when not recorded. */
  public int getBounceCtr()
  {
    try
    {
      return Integer.parseInt(read().getProperty(BOUNCE_COUNTER, "0").trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /** The last heartbeat recorded (Timestamp, ms since the epoch), or 0 when none is. */
  public long getLastHeartBeat()
  {
    try
    {
      return Long.parseLong(read().getProperty(TIMESTAMP, "0").trim());
    }
    catch (NumberFormatException e)
    {
      return 0L;
    }
  }

  /**
   * Records the heartbeat (ms since the epoch) as Timestamp, keeping the file's other entries; a
   * file that cannot be read or written is logged, and the heartbeat itself stands.
   */
  public synchronized void recordHeartBeat(long ts)
  {
    Properties props;
    try
    {
      props = load();
    }
    catch (IOException e)
    {
      logger.warn("Unable to read " + file + "; the heartbeat is not recorded this time", e);
      return;
    }
    props.setProperty(TIMESTAMP, Long.toString(ts));
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      props.store(out, null);
    }
    catch (IOException e)
    {
      logger.warn("Unable to record the heartbeat in " + file, e);
    }
  }

  /** When the next heartbeat is due (milliseconds under nextTime), or null when not recorded. */
  public Date getNextTime()
  {
    try
    {
      String value = read().getProperty(NEXT_TIME);
      return StringUtils.isEmpty(value) ? null : new Date(Long.parseLong(value.trim()));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}
