/*
 * A PerformOperationRequest whose job streams the request's attachment to the process's input and
 * its output back. The notification id -1 makes it synchronous: the output and the exit packet go
 * back on the client's connection. Any other id names the job step of an asynchronous job, whose
 * output goes to the job receiver; its spawn may be deferred until the input is read. Character
 * input/output are converted from/to UTF-8; an output limit of -1 means none; the timeout is in
 * seconds (0: none).
 */
package oracle.sysman.gcagent.cxl;

import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;

public class PerformStreamedOperationRequest extends PerformOperationRequest
{
  private static final long serialVersionUID = 1L;

  public PerformStreamedOperationRequest(long notificationId, String jobId, TargetID targetId, String pluginId, String command,
                                         List<String> arguments, Map<String, String> environment, TMAuthScheme authScheme)
  {
    super(jobId, targetId, pluginId, false, command, arguments, environment, authScheme);
    m_notificationId = notificationId;
  }

  public long getNotificationId()
  {
    return m_notificationId;
  }

  public boolean isSynchronous()
  {
    return m_notificationId == -1L;
  }

  public boolean isDeferringSpawn()
  {
    return m_deferringSpawn;
  }

  public void setDeferringSpawn(boolean deferringSpawn)
  {
    m_deferringSpawn = deferringSpawn;
  }

  public boolean isCharacterInput()
  {
    return m_characterInput;
  }

  public boolean isCharacterOutput()
  {
    return m_characterOutput;
  }

  public void setCharacterStreams(boolean characterInput, boolean characterOutput)
  {
    m_characterInput = characterInput;
    m_characterOutput = characterOutput;
  }

  public long getOutputLimit()
  {
    return m_outputLimit;
  }

  public void setOutputLimit(long outputLimit)
  {
    m_outputLimit = outputLimit;
  }

  public int getTimeout()
  {
    return m_timeout;
  }

  public void setTimeout(int timeout)
  {
    m_timeout = timeout;
  }

  private final long m_notificationId;
  private boolean m_deferringSpawn;
  private boolean m_characterInput;
  private boolean m_characterOutput;
  private long m_outputLimit = -1L;
  private int m_timeout;
}
