/*
 * The agent could not talk to a peer agent that a request was forwarded to; it names the peer
 * agent (its URL) and carries the communication failure as its cause.
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class PeerAgentCommException extends TMExchangeException
{
  private static final long serialVersionUID = 1L;

  public PeerAgentCommException(Message message, Throwable cause)
  {
    super(message.getMessage(), cause);
  }

  public String getPeerAgentId()
  {
    return m_peerAgentId;
  }

  public void setPeerAgentId(String peerAgentId)
  {
    m_peerAgentId = peerAgentId;
  }

  private String m_peerAgentId;
}
