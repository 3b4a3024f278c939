/*
 * Copies a file of a peer agent to this agent: a piped operation whose source half reads the
 * peer's file and whose sink half writes it here; with status updates the agent logs the copy's
 * progress.
 */
package oracle.sysman.gcagent.cxl;

import java.util.List;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;

public class CopyFileFromPeerRequest extends PipeSinkOperationRequest
{
  private static final long serialVersionUID = 1L;

  public CopyFileFromPeerRequest(long notificationId, String jobId, String command, List<String> arguments, TMAuthScheme authScheme,
                                 String peerAgentId, PerformStreamedOperationRequest sourceRequest, boolean sendStatusUpdates)
  {
    super(notificationId, jobId, command, arguments, authScheme, peerAgentId, sourceRequest);
    m_sendStatusUpdates = sendStatusUpdates;
  }

  public boolean sendStatusUpdates()
  {
    return m_sendStatusUpdates;
  }

  private final boolean m_sendStatusUpdates;
}
