/*
 * A request that the agent serves by forwarding a request to a peer agent: the peer agent's id is
 * its URL; the forwarded request is what the peer runs. The read timeout (milliseconds) bounds the
 * wait for the peer's answer; 0 means not set, and the action then gives its default.
 */
package oracle.sysman.gcagent.cxl.streams;

import oracle.sysman.gcagent.cxl.TMRequest;

public interface TMForwardingRequest
{
  String getPeerAgentId();

  TMRequest getForwardedRequest();

  int getPeerReadTimeout();

  void setPeerReadTimeout(int peerReadTimeout);
}
