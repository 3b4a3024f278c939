/*
 * Drives the consuming half of a piped streaming operation: the request is forwarded to a peer
 * agent over an HTTP connection, the peer must answer with a PerformStreamedOperationResponse, and
 * the peer connection's packet sink becomes the source output that the local operation then reads.
 * For asynchronous requests, _asyncSatisfyRequestAndReportResponse is the driver: it obtains the
 * response attachment, registers a step proxy for the source half, calls satisfyRequest, reports
 * the response and closes the request's streams. The fields m_sourceOutput and m_sourceStepProxy
 * are filled along that path and read later by getInputStream and _asyncStreamResults, so those
 * depend on satisfyRequest having run first. Any failure after the connection attempt disconnects
 * from the peer before the error is rethrown.
 */
package oracle.sysman.gcagent.dispatch.cxl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.client.exception.PeerAgentCommException;
import oracle.sysman.emSDK.agent.client.exception.PerformOperationException;
import oracle.sysman.emSDK.agent.client.exception.TMInternalError;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.comm.oms.http.HTTPClientTerminus;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.streams.ObservedInputStream;
import oracle.sysman.gcagent.common.streams.Packet;
import oracle.sysman.gcagent.common.streams.ProgressObserver;
import oracle.sysman.gcagent.cxl.CopyFileFromPeerRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationResponse;
import oracle.sysman.gcagent.cxl.PipeSinkOperationRequest;
import oracle.sysman.gcagent.cxl.ResumableCopyFileFromPeerRequest;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.cxl.streams.OperationOutputAttachment;
import oracle.sysman.gcagent.cxl.streams.TMForwardingRequest;
import oracle.sysman.gcagent.dispatch.CancellationContext;
import oracle.sysman.gcagent.dispatch.DispatchCoordinator;
import oracle.sysman.gcagent.dispatch.RequestActionStepProxy;
import oracle.sysman.gcagent.dispatch.RequestActionStepProxyImpl;
import oracle.sysman.gcagent.dispatch.TMForwardingAction;
import oracle.sysman.gcagent.dispatch.receiver.ResumablePutFileReceiver;
import oracle.sysman.gcagent.jobs.AsynchronousJobTaskAttachment;
import oracle.sysman.gcagent.jobs.JobRequestDriver;
import oracle.sysman.gcagent.jobs.JobRequestException;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.streams.BytePacketInputStream;

/**
 *  drive consuming half of a piped streaming operation
 */
public class PipeSinkOperationAction
        extends PerformStreamedOperationAction implements TMForwardingAction
{
    public PipeSinkOperationAction()
    {
    }

    /**
     * 600 seconds converts to 600000 milliseconds, which fits easily in an int, so the cast loses
     * nothing.
     */
    public int getDefaultPeerReadTimeout(TMForwardingRequest request)
    {
        // operation may take awhile...
        return (int) TimeUnit.SECONDS.toMillis(600);
    }

    /**
     * Id reported by every PipeSourceOperationProxy, marking the step proxy that stands for the
     * source half of the pipe.
     */
    static final String PIPE_SOURCE_CANCELLABLE_ID = "Pipe Source Operation (reference)";

    /**
     *  step proxy for source half of piped operation
     *
     * @see  #PIPE_SOURCE_CANCELLABLE_ID
     */
    static class PipeSourceOperationProxy extends RequestActionStepProxyImpl
    {
        /**
         * Stream that error packets for the source half are written to; the constructor asserts it
         * is never null.
         */
        private final AsynchronousJobTaskAttachment m_attachment;

        PipeSourceOperationProxy(AsynchronousJobTaskAttachment attachment)
        {
            assert attachment != null;
            m_attachment = attachment;
        }

        public String getId()
        {
            return PipeSinkOperationAction.PIPE_SOURCE_CANCELLABLE_ID;
        }

        /**
         * The exception message is written as an error packet before the base handling runs, so
         * the asynchronous reader sees the failure in its packet stream.
         */
        public void onException(Exception x)
        {
            m_attachment.writeErrorPacket(x.getMessage());
            super.onException(x);
        }

        /**
         * Cancelling only writes a fixed error packet and reports success by returning true.
         */
        protected boolean doCancel(CancellationContext<?> context) throws Exception
        {
            m_attachment.writeErrorPacket("Remote operation stopped");
            return true;
        }
    }

    /**
     *  make sure we are only executing asynchronous piped transactions and
     *  nothing else
     *
     *@exception  TMInternalError  if the request is synchronous or not a PipeSinkOperationRequest
     */
    protected void _validateStreamedOperationRequest()
    {
        // A notification id of -1 marks a synchronous request, which is rejected as a client-tier
        // error, while a wrong request type is treated as an agent-tier error.
        if (getRequest().getNotificationId() == -1L)
            throw new TMInternalError(TMInternalError.Tier.CLIENT, "synchronous piped operations are not supported");
        if (!(getRequest() instanceof PipeSinkOperationRequest))
            throw new TMInternalError(TMInternalError.Tier.AGENT, "request !instanceof PipeSinkOperationRequest");
    }

    /**
     *  send off a PerformStreamedOperationRequest, intercept it's response,
     *  make sure it parses, then create an OperationOutputAttachment based
     *  upon the given response
     *
     *@return                                the final response to this job
     *@exception  TMExchangeException        if the exchange with the peer fails
     */
    protected TMResponse satisfyRequest() throws TMExchangeException
    {
        // The cast throws ClassCastException for any request that is not a
        // PipeSinkOperationRequest.
        PipeSinkOperationRequest request = (PipeSinkOperationRequest) getRequest();
        try
        {
            // Starts as null so the catch blocks can hand it to disconnectFromPeer, which ignores
            // null when connectToPeer failed before assigning it.
            HTTPClientTerminus peerTerminus = null;
            try
            {
                ForwardToPeerAction.adjustPeerTimeouts(request, this);
                peerTerminus = ForwardToPeerAction.connectToPeer(request);
                // if asynch, prevent terminus from being closed while we are reading the stream
                if (!request.isSynchronous())
                    peerTerminus.preventCloseWhileConsumingStream();
            }
            catch (MalformedURLException murlx)
            {
                throw new PerformOperationException(new HardcodedMessage("peer agent's URL is malformed: {0}", murlx.toString()));
            }
            catch (TMCommException tmcx)
            {
                // Only a logical communication error triggers a disconnect here; in every case the
                // error is rethrown as a PeerAgentCommException that carries the peer agent id.
                if (tmcx.isLogical()) // violation, abort and disconnect
                    disconnectFromPeer(peerTerminus);
                PeerAgentCommException pacx = new PeerAgentCommException(
                        new HardcodedMessage("unable to contact peer agent at {0}", request.getPeerAgentId()), tmcx
                );
                pacx.setPeerAgentId(request.getPeerAgentId());
                throw pacx;
            }
            catch (IOException iox)
            {
                disconnectFromPeer(peerTerminus);
                throw new PerformOperationException(iox);
            }
            try
            {
                // This form forwards over the terminus opened above, so the response stream stays
                // on that connection.
                TMResponse response = ForwardToPeerAction.forwardRequest(request, getDispatchCoordinatorCallbacks(), peerTerminus);
                if (!(response instanceof PerformStreamedOperationResponse))
                    throw new TMInternalError(TMInternalError.Tier.AGENT, "unexpected response message type: " + response.getClass().getName());
                examineSourceOperationResponse((PerformStreamedOperationResponse) response);
                // The source output reads packets from the peer connection's sink under the
                // response id, and getInputStream later hands this stream to the running
                // operation.
                m_sourceOutput = new OperationOutputAttachment(response.getId(), peerTerminus.getPacketSink());
                // A resumable copy's input is received on the entry that prepare made for its file,
                // before the sink starts: a partial file that does not hold its blocks fails the copy.
                if (request instanceof ResumableCopyFileFromPeerRequest)
                    m_received = ResumablePutFileReceiver.getInstance().receive(((ResumableCopyFileFromPeerRequest) request).getFileName(), m_sourceOutput.getInputStream());
                return executeOperation();
            }
            catch (IOException iox)
            {
                disconnectFromPeer(peerTerminus);
                throw new PerformOperationException(iox);
            }
            catch (TMCommException tmcx)
            {
                disconnectFromPeer(peerTerminus);
                throw new PeerAgentCommException(
                        new HardcodedMessage("communication with peer agent at {0} disrupted", request.getPeerAgentId()), tmcx
                );
            }
            catch (TMExchangeException tmxx)
            {
                // Exchange exceptions are rethrown unchanged after disconnecting, so the outer
                // handler can still route them to the source step proxy.
                disconnectFromPeer(peerTerminus);
                throw tmxx;
            }
            catch (Throwable t)
            {
                // Every other throwable also disconnects; a TMInternalError is rethrown as it is,
                // and anything else is wrapped as an agent-tier internal error.
                disconnectFromPeer(peerTerminus);
                if (t instanceof TMInternalError)
                    throw (TMInternalError) t;
                throw new TMInternalError(TMInternalError.Tier.AGENT, t);
            }
        }
        catch (PeerAgentCommException pacx)
        {
            // Peer communication failures are caught first and rethrown unchanged, so they never
            // reach the step proxy handling below.
            throw pacx;
        }
        catch (TMExchangeException tmxx)
        {
            // Without a registered source step proxy the exception propagates; with one, the
            // failure is written to the source as an error packet and an empty response is
            // returned so the caller can still report a response.
            if (m_sourceStepProxy == null)
                throw tmxx;
            m_sourceStepProxy.onException(tmxx);
            return new PerformStreamedOperationResponse();       // failure already reported through the source step proxy
        }
    }

    /**
     * Backing array for the empty stream returned when there is no source output.
     */
    private static final byte[] NO_BYTES = new byte[0];

    /**
     *  output of the source half of the piped operation
     */
    protected OperationOutputAttachment m_sourceOutput;

    /**
     * step proxy registered for the source half of the piped operation
     *
     * @see  #PIPE_SOURCE_CANCELLABLE_ID
     */
    protected RequestActionStepProxy m_sourceStepProxy;

    /**
     *  source output of a resumable copy, as its file's entry receives it; null otherwise
     */
    private ResumablePutFileReceiver.Input m_received;

    /**
     *  extract piped stream for use by sink
     *
     *@return                 the piped stream, or an empty stream if there is no source output
     *@exception  IOException  if the source stream cannot be obtained
     */
    protected InputStream getInputStream() throws IOException
    {
        InputStream is;
        // With no source output the sink sees end of stream on its first read instead of a null
        // stream.
        if (m_sourceOutput == null)
            is = new ByteArrayInputStream(NO_BYTES);
        else
        {
            InputStream rawIs = (m_received != null) ? m_received : m_sourceOutput.getInputStream();
            // The tracking stream is applied only when the request is a forwarding request and the
            // callbacks object is a DispatchCoordinator, using the request's peer read timeout.
            if ((getRequest() instanceof TMForwardingRequest) &&
                    (getDispatchCoordinatorCallbacks() instanceof DispatchCoordinator))
            {
                is = ((DispatchCoordinator) getDispatchCoordinatorCallbacks()).getTrackingInputStream(
                        rawIs, ((TMForwardingRequest) getRequest()).getPeerReadTimeout()
                );
            }
            else
            {
                is = rawIs;
            }
            // Progress observation wraps the outermost stream, above any tracking stream, and only
            // for copy-file requests that ask for status updates.
            if ((getRequest() instanceof CopyFileFromPeerRequest && ((CopyFileFromPeerRequest) getRequest()).sendStatusUpdates()) ||
                    (getRequest() instanceof ResumableCopyFileFromPeerRequest &&
                    ((ResumableCopyFileFromPeerRequest) getRequest()).sendStatusUpdates()))
            {
                if (s_log.isDebugEnabled())
                {
                    s_log.debug("Attaching observer on inputstream for - " + getRequest());
                }
                is = new ObservedInputStream(is, new ProgressObserver());
            }
        }
        return is;
    }

    /**
     * for subclasses
     * @param response response sent from peer 
     */
    protected void examineSourceOperationResponse(PerformStreamedOperationResponse response)
    {
    }

    protected TMAttachment<? extends Packet> _asyncSatisfyRequestAndReportResponse(PerformStreamedOperationRequest request)
            throws TMExchangeException, IOException
    {
        // Order matters here: the step proxy must be registered before satisfyRequest runs,
        // because satisfyRequest reports failures through it.
        DispatchCoordinator.Callback dispatcherCallback = getDispatchCoordinatorCallbacks();

        /*
            wait and retrieve attachment.  If this is failed or interrupted,
            _asyncSatisfyRequestAndReportResponse will be failed or interrupted too.
         */
        TMAttachment<? extends Packet> responseAttachment = dispatcherCallback.getAttachment(new PerformStreamedOperationResponse());
        AsynchronousJobTaskAttachment asyncAttachment = null;
        // Only an AsynchronousJobTaskAttachment can carry error packets, so any other attachment
        // is logged as an error and m_sourceStepProxy stays null, which makes satisfyRequest
        // rethrow its exchange exceptions.
        if (responseAttachment instanceof AsynchronousJobTaskAttachment)
        {
            asyncAttachment = (AsynchronousJobTaskAttachment) responseAttachment;
            m_sourceStepProxy = new PipeSourceOperationProxy(asyncAttachment);
            addStepProxy(m_sourceStepProxy);
        }
        else
            s_log.error("asynchronous operation does not use AsynchronousJobTaskAttachment");

        /*
            at this point, we should be all set up for this sink transaction to
            read it's forwarded input stream
         */
        PerformStreamedOperationResponse response = (PerformStreamedOperationResponse) satisfyRequest();

        /*
            report response to client
         */
        dispatcherCallback.reportResponse(request, response);

        // make sure the request's input stream is closed
        dispatcherCallback.getInputStream(request).close();

        /*
            if we did not continue a job, close output stream, 
            just in case the caller blocks on output close
         */
        if (m_runningOperation == null)
        {
            // When no operation is running, the output stream is closed so a caller blocked on its
            // close can continue, and an exit packet with status 1 is written if an asynchronous
            // attachment exists.
            dispatcherCallback.getOutputStream(request).close();
            if (asyncAttachment != null)
                asyncAttachment.writePacket(new JobTaskExitPacket(1, "sink operation skipped due to source operation failure", -1));
        }

        // The spawn time is copied only when the attachment is asynchronous and an operation is
        // actually running.
        if ((responseAttachment instanceof AsynchronousJobTaskAttachment) && (m_runningOperation != null))
            ((AsynchronousJobTaskAttachment) responseAttachment).setProcessSpawnTime(m_runningOperation.getSpawnTime());
        return responseAttachment;
    }

    /**
     *  async stream the result to the client
     *
     * @param  jrd     job request driver doing the streaming
     * @param  bpis    packet input stream
     * @param  os      output stream
     * @param  writer  exit packet writer, linked to the source step proxy
     * @exception  oracle.sysman.gcagent.jobs.JobRequestException  if streaming fails
     */
    protected void _asyncStreamResults(JobRequestDriver jrd, BytePacketInputStream bpis, OutputStream os,
                                       AsynchronousJobTaskExitPacketWriter writer)
            throws JobRequestException
    {
        // Relies on _asyncSatisfyRequestAndReportResponse having registered the source proxy;
        // linking the writer to it ties the exit packet to the source half.
        assert (m_sourceStepProxy != null);
        writer.setPeerStepProxy(m_sourceStepProxy);
        // a resumable copy's blocks count once its sink took them: when the sink ended with 0
        jrd.asyncStreamResults(bpis, os, (m_received == null) ? writer : packet -> {
            if (packet.isExitCodeAvailable() && packet.getExitCode() == 0)
                m_received.taken();
            writer.writePacket(packet);
        });
    }

    /**
     *  insure that we are indeed disconnected from the peer agent
     *
     * @param  peerTerminus  connection to the peer agent, may be null
     */
    private static void disconnectFromPeer(HTTPClientTerminus peerTerminus)
    {
        // Disconnects only a non-null, connected terminus; any failure is logged at debug level
        // and swallowed so the exception that led here is the one the caller sees.
        if (peerTerminus != null && peerTerminus.isConnected())
        {
            try
            {
                peerTerminus.disconnect();
            }
            catch (Throwable t)
            {
                s_log.debug("unable to disconnect from peer", t);
            }
        }
    }

    /**
     *  logger
     */
    private static final Logger s_log = LoggingManager.getLogger(PipeSinkOperationAction.class);
}
