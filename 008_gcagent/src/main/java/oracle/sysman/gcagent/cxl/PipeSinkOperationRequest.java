/*
 * The consuming half of a piped operation: the forwarded request (the source half, a synchronous
 * streamed operation) runs on the peer agent, and its output is the input of this request's
 * command, which runs here as an asynchronous job step.
 */
package oracle.sysman.gcagent.cxl;

import java.util.List;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.gcagent.cxl.streams.TMForwardingRequest;

public class PipeSinkOperationRequest extends PerformStreamedOperationRequest implements TMForwardingRequest
{
  private static final long serialVersionUID = 1L;

  public PipeSinkOperationRequest(long notificationId, String jobId, String command, List<String> arguments, TMAuthScheme authScheme,
                                  String peerAgentId, PerformStreamedOperationRequest sourceRequest)
  {
    super(notificationId, jobId, null, null, command, arguments, null, authScheme);
    m_peerAgentId = peerAgentId;
    m_sourceRequest = sourceRequest;
  }

  public String getPeerAgentId()
  {
    return m_peerAgentId;
  }

  public TMRequest getForwardedRequest()
  {
    return m_sourceRequest;
  }

  public int getPeerReadTimeout()
  {
    return m_peerReadTimeout;
  }

  public void setPeerReadTimeout(int peerReadTimeout)
  {
    m_peerReadTimeout = peerReadTimeout;
  }

  private final String m_peerAgentId;
  private final PerformStreamedOperationRequest m_sourceRequest;
  private int m_peerReadTimeout;
}
