/*
 * Asks the agent for the status of one of its subsystems; for the agent itself the answer is the
 * agent's status line, its EMD URL, state directory and start time.
 */
package oracle.sysman.gcagent.cxl;

import java.io.Serializable;

import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.tmmain.AgentStatus;
import oracle.sysman.gcagent.tmmain.TMMain;
import oracle.sysman.gcagent.util.clients.emdctlj.EmdCtlStatusSubsystems;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class StatusAgentRequest extends TMRequest
{
  private static final long serialVersionUID = 1L;

  /** What the status request asks about. */
  public static class StatusReqPayload implements Serializable
  {
    private static final long serialVersionUID = 1L;

    StatusReqPayload(EmdCtlStatusSubsystems type)
    {
      m_type = type;
    }

    public EmdCtlStatusSubsystems getType()
    {
      return m_type;
    }

    private final EmdCtlStatusSubsystems m_type;
  }

  public StatusAgentRequest(EmdCtlStatusSubsystems type)
  {
    m_payload = new StatusReqPayload(type);
  }

  public StatusReqPayload getStatusReqPayload()
  {
    return m_payload;
  }

  @Override
  public Serializable execute()
  {
    TMMain main = TMMain.getInstance();
    return "Status agent: " + AgentStatus.getCurrentStatus().getMessage() + StringUtils.NL
      + "EMD_URL: " + ConfigManager.getInstance().getLocalEMDURL() + StringUtils.NL
      + "Agent state directory: " + SystemProperties.getStateDir() + StringUtils.NL
      + "Started at: " + main.getStartupTime() + StringUtils.NL;
  }

  private final StatusReqPayload m_payload;
}
