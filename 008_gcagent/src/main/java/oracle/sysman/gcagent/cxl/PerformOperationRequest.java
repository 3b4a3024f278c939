/*
 * Runs a command as a job of a target (null: the agent's) and plug-in, without streaming the
 * client's input to it: the job's output and exit packet follow the response. Unsafe: the job may
 * run where the plug-in is not deployed.
 */
package oracle.sysman.gcagent.cxl;

import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;

public class PerformOperationRequest extends LaunchCommandRequest
{
  private static final long serialVersionUID = 1L;

  public PerformOperationRequest(String jobId, TargetID targetId, String pluginId, boolean allowingUnsafe, String command,
                                 List<String> arguments, Map<String, String> environment, TMAuthScheme authScheme)
  {
    super(command, arguments, environment, authScheme);
    m_jobId = jobId;
    m_targetId = targetId;
    m_pluginId = pluginId;
    m_allowingUnsafe = allowingUnsafe;
  }

  public String getJobId()
  {
    return m_jobId;
  }

  public TargetID getTargetId()
  {
    return m_targetId;
  }

  public String getPluginId()
  {
    return m_pluginId;
  }

  public boolean isAllowingUnsafe()
  {
    return m_allowingUnsafe;
  }

  private final String m_jobId;
  private final TargetID m_targetId;
  private final String m_pluginId;
  private final boolean m_allowingUnsafe;
}
