/*
 * Runs the requests of a request envelope for a client: each request is dispatched in turn, through
 * its action (dispatch.cxl.<name>Action for cxl.<name>Request, or its parent request class's),
 * run as a task on the Dispatch task executor while the client's thread waits for it, when it has
 * one, else through its own execute, and its response goes back through the terminus as a
 * response packet, after the protocol's reply headers; the reply is committed once all are written.
 */
package oracle.sysman.gcagent.dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import oracle.sysman.emSDK.agent.client.TMExchangeException;
import oracle.sysman.emSDK.agent.comm.TMCommException;
import oracle.sysman.emSDK.agent.comm.exception.CommIOException;
import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.comm.TMMessage;
import oracle.sysman.gcagent.comm.agent.AgentTerminus;
import oracle.sysman.gcagent.comm.agent.ProtocolServer;
import oracle.sysman.gcagent.comm.agent.http.HTTPAgentTerminus;
import oracle.sysman.gcagent.common.Limitation;
import oracle.sysman.gcagent.common.streams.Packet;
import oracle.sysman.gcagent.common.streams.PacketWriter;
import oracle.sysman.gcagent.common.streams.TrackingInputStream;
import oracle.sysman.gcagent.cxl.PerformStreamedOperationRequest;
import oracle.sysman.gcagent.cxl.TMRequest;
import oracle.sysman.gcagent.cxl.TMRequestEnvelope;
import oracle.sysman.gcagent.cxl.TMResponse;
import oracle.sysman.gcagent.cxl.streams.TMResponsePacket;
import oracle.sysman.gcagent.jobs.AsynchronousJobTaskAttachment;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.task.TaskFuture;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class RequestDispatcher
{
  public static RequestDispatcher getInstance()
  {
    return s_instance;
  }

  public void dispatchRequests(TMRequestEnvelope requests, AgentTerminus terminus, ProtocolServer protocolServer)
    throws TMCommException, InterruptedException
  {
    terminus.setReplyHeaders(protocolServer);
    Coordinator coordinator = new Coordinator(terminus);
    try {
      for (TMRequest request : requests)
      {
        if (Thread.interrupted())
          throw new InterruptedException();
        coordinator.dispatch(request);
      }
      terminus.commitReply();
    }
    catch (IOException x) {
      throw new CommIOException("unable to send the response", x);
    }
  }

  /**
   * The coordinator of one envelope: it sends each response as a packet through the terminus. The
   * request's attachment is what the client sent after the envelope; the attachment of a
   * synchronous response writes the output as byte[] packets (id 1) and the exit packet (id 2)
   * after the response, that of an asynchronous job step sends them to the job receiver.
   */
  static class Coordinator implements DispatchCoordinator, DispatchCoordinator.Callback
  {
    Coordinator(AgentTerminus terminus)
    {
      m_terminus = terminus;
    }

    void dispatch(TMRequest request) throws TMCommException, IOException, InterruptedException
    {
      m_request = request;
      m_attachment = new ConnectionAttachment();
      m_responseAttachment = null;
      Class<?> actionClass = null;
      for (Class<?> type = request.getClass(); actionClass == null && type != TMRequest.class; type = type.getSuperclass())
      {
        String name = type.getSimpleName();
        try {
          actionClass = Class.forName(ACTION_PACKAGE + name.substring(0, name.length() - "Request".length()) + "Action");
        }
        catch (ClassNotFoundException cnfx) {
          // the request class has no action of its own: its parent's, if any
        }
      }
      if (actionClass == null) {
        m_terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(request.execute()));
        return;
      }
      TaskFuture<Boolean> future = TaskExecutors.getExecutor(TaskExecutors.DISPATCH).submit(
        new SingleActionTask<Boolean>(request.getClass().getSimpleName(), new RequestTask(actionClass, request)), null, false);
      try {
        future.get();
      }
      catch (InterruptedException ix) {
        future.cancel(true);
        throw ix;
      }
      catch (ExecutionException ex) {
        if (ex.getCause() instanceof IOException)
          throw (IOException)ex.getCause();
        if (ex.getCause() instanceof Error)
          throw (Error)ex.getCause();
        throw (RuntimeException)ex.getCause();
      }
    }

    /** The request run through its action, as the task the request is; the action is made on the task's thread. */
    private class RequestTask implements Action<Boolean>
    {
      RequestTask(Class<?> actionClass, TMRequest request)
      {
        m_actionClass = actionClass;
        m_taskRequest = request;
      }

      @SuppressWarnings("unchecked")
      public Boolean call() throws IOException
      {
        try {
          return ((ProcessAbortableRequestAction<TMRequest>)m_actionClass.getDeclaredConstructor().newInstance()).call(m_taskRequest, Coordinator.this);
        }
        catch (ReflectiveOperationException rox) {
          throw new IllegalStateException("unable to create the action of " + m_taskRequest.getClass().getName(), rox);
        }
      }

      public boolean isInterruptible()
      {
        return true;
      }

      public boolean cancel()
      {
        return false;
      }

      private final Class<?> m_actionClass;
      private final TMRequest m_taskRequest;
    }

    public void reportResponse(TMRequest request, TMResponse response) throws IOException
    {
      m_terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(response));
    }

    public void reportException(TMRequest request, TMExchangeException tmxx)
    {
      try {
        m_terminus.getPacketSource().putPacket((byte)0, new TMResponsePacket(tmxx));
      }
      catch (IOException iox) {
        s_log.warn("unable to report the failure of the request: " + tmxx, iox);
      }
    }

    public TMAttachment<? extends Packet> getAttachment(TMMessage message)
    {
      if (message instanceof TMResponse && m_request instanceof PerformStreamedOperationRequest
          && !((PerformStreamedOperationRequest)m_request).isSynchronous())
      {
        if (m_responseAttachment == null)
          m_responseAttachment = new AsynchronousJobTaskAttachment(((PerformStreamedOperationRequest)m_request).getNotificationId());
        return m_responseAttachment;
      }
      return m_attachment;
    }

    public InputStream getInputStream(TMRequest request) throws IOException
    {
      return m_attachment.getInputStream();
    }

    public OutputStream getOutputStream(TMRequest request) throws IOException
    {
      return m_attachment.getOutputStream();
    }

    public InputStream getTrackingInputStream(InputStream in, final int timeout)
    {
      return new TrackingInputStream(in, new HTTPAgentTerminus.InputStreamTracker(timeout))
      {
        public int read(byte[] b, int off, int len) throws IOException
        {
          try {
            return super.read(b, off, len);
          }
          catch (SocketTimeoutException stx) {
            throw new IOException("the peer agent sent nothing within " + timeout + " ms", stx);
          }
        }
      };
    }

    public void disconnect() throws IOException
    {
      m_terminus.getOutputStream().close();
    }

    /**
     * The client's connection as the attachment of one request: its output limit counts that
     * request's output only.
     */
    private class ConnectionAttachment extends OutputStream
      implements TMAttachment<JobTaskExitPacket>, PacketWriter<JobTaskExitPacket>, Limitation<Long>
    {
      public InputStream getInputStream() throws IOException
      {
        return m_terminus.getInputStream();
      }

      public OutputStream getOutputStream()
      {
        return this;
      }

      public void write(int b) throws IOException
      {
        write(new byte[] { (byte)b }, 0, 1);
      }

      /** Output beyond the limit is dropped. */
      public synchronized void write(byte[] b, int off, int len) throws IOException
      {
        int count = (int)Math.max(0L, Math.min(len, m_limit - m_written));
        if (count > 0)
          m_terminus.getPacketSource().putPacket((byte)1, Arrays.copyOfRange(b, off, off + count));
        m_written += count;
      }

      /** The connection stays open until the dispatcher commits the reply. */
      public void close()
      {
      }

      public void writePacket(JobTaskExitPacket packet) throws IOException
      {
        m_terminus.getPacketSource().putPacket((byte)2, packet);
      }

      public void setLimit(Long limit)
      {
        m_limit = limit.longValue();
      }

      private long m_limit = Long.MAX_VALUE;
      private long m_written;
    }

    private final AgentTerminus m_terminus;
    private ConnectionAttachment m_attachment;
    private TMRequest m_request;
    private AsynchronousJobTaskAttachment m_responseAttachment;
  }

  private static final Logger s_log = LoggingManager.getLogger(RequestDispatcher.class);

  private static final String ACTION_PACKAGE = "oracle.sysman.gcagent.dispatch.cxl.";

  private static final RequestDispatcher s_instance = new RequestDispatcher();
}
