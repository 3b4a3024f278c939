/*
 * Asks the agent to prepare a resumable copy of a peer agent's file to the agent's file of the
 * given name, put by the owner that the auth scheme names: the agent asks the peer for the
 * checksum of its file (the forwarded ChecksumFileRequest) and answers where the copy goes on.
 */
package oracle.sysman.gcagent.cxl;

import oracle.sysman.gcagent.cxl.streams.TMForwardingRequest;

public class PrepareResumableCopyFileFromPeerRequest extends TMRequest implements TMForwardingRequest
{
  private static final long serialVersionUID = 1L;

  public PrepareResumableCopyFileFromPeerRequest(String peerAgentId, String peerFileName, String fileName, String authScheme)
  {
    m_peerAgentId = peerAgentId;
    m_forwardedRequest = new ChecksumFileRequest(peerFileName);
    m_fileName = fileName;
    m_authScheme = authScheme;
  }

  public String getPeerAgentId()
  {
    return m_peerAgentId;
  }

  public TMRequest getForwardedRequest()
  {
    return m_forwardedRequest;
  }

  public int getPeerReadTimeout()
  {
    return m_peerReadTimeout;
  }

  public void setPeerReadTimeout(int peerReadTimeout)
  {
    m_peerReadTimeout = peerReadTimeout;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  public String getAuthScheme()
  {
    return m_authScheme;
  }

  private final String m_peerAgentId;
  private final ChecksumFileRequest m_forwardedRequest;
  private final String m_fileName;
  private final String m_authScheme;
  private int m_peerReadTimeout;
}
