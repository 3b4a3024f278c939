/*
 * Coordinates the requests of one request envelope for a client (RequestDispatcher makes one an
 * envelope). Each request runs through its action, which reports its response or failure back
 * through the coordinator's callbacks; they go to the client as the request's response packet.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMResponse;

public interface DispatchCoordinator
{
  /** What a request's action hands back to the coordinator. */
  public interface Callback
  {
    void reportResponse(TMRequest request, TMResponse response) throws IOException;

    void reportException(TMRequest request, TMExchangeException tmxx) throws IOException;
  }
}
