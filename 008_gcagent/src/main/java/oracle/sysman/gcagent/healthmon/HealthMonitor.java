/*
 * Watches the agent's own health. It knows the time of the last heartbeat the agent had before it
 * last went down: the Timestamp of the agent's timestamp file, in milliseconds, or 0 when unknown.
 */
package oracle.sysman.gcagent.healthmon;

import oracle.sysman.gcagent.ping.PingAgentTimestampFile;
import oracle.sysman.gcagent.ping.PingManager;

public class HealthMonitor
{
  private static final HealthMonitor s_instance = new HealthMonitor();

  public static HealthMonitor getInstance()
  {
    return s_instance;
  }

  /** The last heartbeat before the agent went down (ms since the epoch), or 0 when unknown. */
  public long getLastHeartBeatState()
  {
    PingAgentTimestampFile file = PingManager.getInstance().getTimestampFile();
    return (file == null) ? 0L : file.getLastHeartBeat();
  }
}
