/*
 * Where the agent process is in its life. TMMain and the lifecycle set the current status; the
 * main thread writes it to <stateDir>/sysman/emd/ag_current_status.msg, where tools read it.
 */
package oracle.sysman.gcagent.tmmain;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;

public enum AgentStatus
{
  NOT_STARTED("Agent is not started"),
  INITIALIZING("Agent is starting up"),
  RUNNING("Agent is Running and Ready"),
  SHUTTING_DOWN("Agent is shutting down"),
  ABORTING("Agent is aborting"),
  ABORT_AGENT("Agent is aborting and will be restarted"),
  EXITING("Agent is exiting");

  private static volatile AgentStatus s_current = NOT_STARTED;

  private final String message;

  private AgentStatus(String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }

  public static AgentStatus getCurrentStatus()
  {
    return s_current;
  }

  public static void setCurrentStatus(AgentStatus status)
  {
    s_current = status;
  }

  /**
   * Writes the status file: the status name, its message and the time written, one a line, e.g.
   * "RUNNING", "Agent is Running and Ready", "2026-12-18 03:40:57,123 UTC".
   */
  public void writeStatusMessage(File file)
      throws IOException
  {
    FileUtils.setContents(file, name() + StringUtils.NL + message + StringUtils.NL
        + DateAdapter.dateToString(new Date()) + StringUtils.NL, false);
  }
}
