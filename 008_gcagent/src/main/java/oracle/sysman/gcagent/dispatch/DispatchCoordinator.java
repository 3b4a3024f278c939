/*
 * Coordinates the requests of one request envelope for a client (RequestDispatcher makes one an
 * envelope). Each request runs through its action, which reports its response or failure back
 * through the coordinator's callbacks; they go to the client as the request's response packet.
 * A request's attachment is its input (what the client sent after the envelope); a response's
 * attachment takes the job's output and exit packet: on the client's connection for a
 * synchronous request, to the job receiver for an asynchronous one.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.comm.TMMessage;
import oracle.sysman.gcagent.common.streams.Packet;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMResponse;

public interface DispatchCoordinator
{
  /**
   * The stream read from a peer agent within the read timeout (milliseconds): a read that gets
   * nothing in that time fails saying so.
   */
  InputStream getTrackingInputStream(InputStream in, int timeout);

  /** What a request's action hands back to the coordinator. */
  public interface Callback
  {
    void reportResponse(TMRequest request, TMResponse response) throws IOException;

    /** Sends the failure as the request's response; a connection that fails meanwhile is logged. */
    void reportException(TMRequest request, TMExchangeException tmxx);

    /** The attachment of a request or of a response reported for it. */
    TMAttachment<? extends Packet> getAttachment(TMMessage message) throws IOException;

    InputStream getInputStream(TMRequest request) throws IOException;

    OutputStream getOutputStream(TMRequest request) throws IOException;

    /** Drops the client's connection. */
    void disconnect() throws IOException;
  }
}
