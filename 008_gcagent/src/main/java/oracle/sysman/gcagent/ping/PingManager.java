/*
 * The agent's side of its heartbeat with the management server; it owns the agent's timestamp
 * file below the state directory.
 */
package oracle.sysman.gcagent.ping;

import java.io.File;
import java.util.Date;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class PingManager
{
  private static final PingManager s_instance = new PingManager();

  private volatile PingAgentTimestampFile timestampFile;

  /** How the last ping of the management server went. */
  public static enum AttemptState
  {
    SUCCESS, FAILED
  }

  private volatile AttemptState latestAttemptStatus;

  private volatile String lastErrorMessage;

  private volatile Date lastPingTime;

  public static PingManager getInstance()
  {
    return s_instance;
  }

  /** The timestamp file of the agent's state directory, or null while none is known. */
  public PingAgentTimestampFile getTimestampFile()
  {
    if (timestampFile == null)
    {
      String stateDir = SystemProperties.getStateDir();
      if (stateDir == null)
        return null;
      timestampFile = new PingAgentTimestampFile(
          new File(FileUtils.connect(stateDir, "sysman", "emd", PingAgentTimestampFile.FILE_NAME)));
    }
    return timestampFile;
  }

  public int getBounceCtr()
  {
    PingAgentTimestampFile file = getTimestampFile();
    return (file == null) ? 0 : file.getBounceCtr();
  }

  /** The outcome of the last ping, or null before the first one. */
  public AttemptState getLatestAttemptStatus()
  {
    return latestAttemptStatus;
  }

  /** The error of the last failed ping, or null. */
  public String getLastErrorMessage()
  {
    return lastErrorMessage;
  }

  /** When the last ping was made, or null before the first one. */
  public Date getLastPingTime()
  {
    return lastPingTime;
  }
}
