/*
 * The attachment of an asynchronous job step's response: the job's output, its exit status and
 * errors go to the management server's job receiver as messages of the step (JobReceiverProtocol:
 * output, status, error), numbered in order. Each message is sent once; its success or failure is
 * recorded in the step's statistics (AsynchronousJobTaskStatistics). The exit status message is
 * the job system's statistics notification: it carries the process's lifespan and output volume.
 */
package oracle.sysman.gcagent.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.sysman.emSDK.agent.comm.protocol.JobReceiverProtocol;
import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.comm.agent.http.JobReceiverProtocolClient;
import oracle.sysman.gcagent.common.comm.ProtocolHeader;
import oracle.sysman.gcagent.common.streams.PacketWriter;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.task.Task;

public class AsynchronousJobTaskAttachment extends AsynchronousJobTaskStatistics
  implements TMAttachment<JobTaskExitPacket>, PacketWriter<JobTaskExitPacket>
{
  public AsynchronousJobTaskAttachment(long stepId)
  {
    m_stepId = stepId;
  }

  @Override
  protected long getStepId()
  {
    return m_stepId;
  }

  /** A response's attachment has no input. */
  public InputStream getInputStream()
  {
    return null;
  }

  /** Each write is one output message. */
  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      public void write(int b) throws IOException
      {
        write(new byte[] { (byte)b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        onProcessOutputGenerated(len);
        send(JobReceiverProtocol.MessageType.output, Arrays.copyOfRange(b, off, off + len), null, null);
      }
    };
  }

  public void setProcessSpawnTime(long processSpawnTime)
  {
    setProcesSpawnTime(processSpawnTime);
  }

  /** The job's exit: the statistics notification with the exit status. */
  public void writePacket(JobTaskExitPacket packet) throws IOException
  {
    setProcessExitTime(System.currentTimeMillis());
    m_exitPacket = packet;
    try
    {
      newTask().call();
    }
    catch (IOException iox)
    {
      throw iox;
    }
    catch (Exception x)
    {
      throw new IOException(x);
    }
  }

  public void writeErrorPacket(String message)
  {
    try
    {
      send(JobReceiverProtocol.MessageType.error, null, JobReceiverProtocol.ERRORMESSAGE_HEADER, message);
    }
    catch (IOException iox)
    {
      // recorded in the step's message statistics
    }
  }

  /** Sends the exit status with the process's lifespan and output volume. */
  public Task<Void> newTask()
  {
    return new SingleActionTask<Void>(getName(), new Action<Void>()
    {
      public Void call() throws IOException
      {
        JobReceiverProtocolClient.Request request = request(JobReceiverProtocol.MessageType.status, null);
        request.setRequestHeaderValue(JobReceiverProtocol.EXITSTATUS_HEADER, Integer.toString(m_exitPacket.getExitCode()));
        request.setRequestHeaderValue(JobReceiverProtocol.PROCESSLIFESPAN_HEADER, Long.toString(getProcessLifespan()));
        request.setRequestHeaderValue(JobReceiverProtocol.PROCESSOUTPUTVOLUME_HEADER, Long.toString(getProcessOutputVolume()));
        if (m_exitPacket.getErrorMsg() != null)
          request.setRequestHeaderValue(JobReceiverProtocol.ERRORMESSAGE_HEADER, m_exitPacket.getErrorMsg());
        send(request);
        return null;
      }

      public boolean isInterruptible()
      {
        return false;
      }

      public boolean cancel()
      {
        return false;
      }
    });
  }

  private synchronized JobReceiverProtocolClient.Request request(JobReceiverProtocol.MessageType type, byte[] content)
  {
    return new JobReceiverProtocolClient.Request(m_stepId, ++m_sequenceNumber, type, content);
  }

  private void send(JobReceiverProtocol.MessageType type, byte[] content, ProtocolHeader header, String value)
    throws IOException
  {
    JobReceiverProtocolClient.Request request = request(type, content);
    if (header != null)
      request.setRequestHeaderValue(header, value);
    send(request);
  }

  /** Sends one message of the step, recording it in the statistics. */
  private synchronized void send(JobReceiverProtocolClient.Request request) throws IOException
  {
    long start = System.currentTimeMillis();
    setCurrentMessage(request);
    try
    {
      JobReceiverProtocolClient.send(request);
      setCurrentMessageSuccess(System.currentTimeMillis() - start);
    }
    catch (IOException iox)
    {
      setCurrentMessageFailure(iox.getMessage(), System.currentTimeMillis() - start);
      throw iox;
    }
  }

  private final long m_stepId;
  private int m_sequenceNumber;
  private JobTaskExitPacket m_exitPacket;
}
