/*
 * Prepares a resumable copy of a file from a peer agent: the request is forwarded to the peer,
 * which must answer with a ChecksumFileResponse giving the file's full checksum. That checksum,
 * the file name and the auth scheme are registered with the shared ResumablePutFileReceiver, whose
 * returned entry supplies the incremental checksum, block size and blocks already received. These
 * go back in a PrepareResumablePutFileResponse so the sender can continue where the earlier
 * transfer stopped.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.PeerAgentCommException;
import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.cxl.ChecksumFileResponse;
import oracle.sysman.gcagent.cxl.PrepareResumableCopyFileFromPeerRequest;
import oracle.sysman.gcagent.cxl.PrepareResumablePutFileResponse;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.cxl.streams.TMForwardingRequest;
import oracle.sysman.gcagent.dispatch.ProcessAbortableRequestAction;
import oracle.sysman.gcagent.dispatch.TMForwardingAction;
import oracle.sysman.gcagent.dispatch.receiver.ResumablePutFileEntry;
import oracle.sysman.gcagent.dispatch.receiver.ResumablePutFileReceiver;

public class PrepareResumableCopyFileFromPeerAction
    extends ProcessAbortableRequestAction<PrepareResumableCopyFileFromPeerRequest>
    implements TMForwardingAction
{
  /**
   * 300 seconds converts to 300000 milliseconds, half the default used for piped sink operations.
   */
  @Override
  public int getDefaultPeerReadTimeout(TMForwardingRequest request)
  {
    // operation may take awhile...
    return (int) TimeUnit.SECONDS.toMillis(300);
  }

  @Override
  protected TMResponse satisfyRequest() throws TMExchangeException
  {
    PrepareResumableCopyFileFromPeerRequest request = this.getRequest();
    TMResponse checksumFileResponse = null;
    try
    {
      ForwardToPeerAction.adjustPeerTimeouts(request, this);
      checksumFileResponse = ForwardToPeerAction.forwardRequest(request, getDispatchCoordinatorCallbacks());
    }
    catch (TMCommException tmcx)
    {
      // Only communication failures are wrapped here, with the peer agent id attached; other
      // exchange exceptions from forwarding propagate unchanged.
      PeerAgentCommException pacx = new PeerAgentCommException(new HardcodedMessage("unable to contact the peer agent at {0}", request.getPeerAgentId()), tmcx);
      pacx.setPeerAgentId(request.getPeerAgentId());
      throw pacx;
    }

    // Any other response type, including a null response, is treated as an agent-tier internal
    // error.
    if (!(checksumFileResponse instanceof ChecksumFileResponse))
      throw new TMInternalError(TMInternalError.Tier.AGENT, "expected checksum file response");

    ResumablePutFileReceiver receiver = ResumablePutFileReceiver.getInstance();

    ResumablePutFileEntry entry = receiver.prepare(request.getFileName(),
                                                   ((ChecksumFileResponse) checksumFileResponse).getFullChecksum(),
                                                   request.getAuthScheme());

    PrepareResumablePutFileResponse response = new PrepareResumablePutFileResponse();
    response.setIncrementalChecksum(entry.getIncrementalChecksum());
    response.setBlockSize(entry.getBlockSize());
    // The count of blocks already received is sent as the next block number, so the sender resumes
    // after the blocks already held.
    response.setNextBlock(entry.getBlocksReceived());

    return response;
  }
}
