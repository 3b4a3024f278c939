/*
 * Copies a file of a peer agent to this agent so that a broken copy can go on (see
 * PrepareResumableCopyFileFromPeerRequest): a piped operation like CopyFileFromPeerRequest, whose
 * sink writes the agent's file of the given name from the block that prepare answered; with
 * status updates the agent logs the copy's progress.
 */
package oracle.sysman.gcagent.cxl;

import java.util.List;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;

public class ResumableCopyFileFromPeerRequest extends CopyFileFromPeerRequest
{
  private static final long serialVersionUID = 1L;

  public ResumableCopyFileFromPeerRequest(long notificationId, String jobId, String command, List<String> arguments, TMAuthScheme authScheme,
                                 String peerAgentId, PerformStreamedOperationRequest sourceRequest, boolean sendStatusUpdates, String fileName)
  {
    super(notificationId, jobId, command, arguments, authScheme, peerAgentId, sourceRequest, sendStatusUpdates);
    m_fileName = fileName;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  private final String m_fileName;
}
