/*
 * An action that forwards its request to a peer agent; it gives the read timeout (milliseconds)
 * for the peer's answer when the request sets none.
 */
package oracle.sysman.gcagent.dispatch;

import oracle.sysman.gcagent.cxl.streams.TMForwardingRequest;

public interface TMForwardingAction
{
  int getDefaultPeerReadTimeout(TMForwardingRequest request);
}
