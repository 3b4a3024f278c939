/*
 * The output of an operation that another agent runs, as its reply carries it after the response
 * (id): byte[] packets of output, then the exit packet. Its input stream gives the output bytes and
 * ends at the exit packet (or the end of the reply), where it closes the reply's stream.
 */
package oracle.sysman.gcagent.cxl.streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

import oracle.sysman.gcagent.comm.TMAttachment;
import oracle.sysman.gcagent.comm.streams.PacketSink;
import oracle.sysman.gcagent.jobs.JobTaskExitPacket;

public class OperationOutputAttachment implements TMAttachment<JobTaskExitPacket>
{
  public OperationOutputAttachment(String responseId, PacketSink sink)
  {
    m_responseId = responseId;
    m_sink = sink;
  }

  public InputStream getInputStream()
  {
    return new InputStream()
    {
      public int read() throws IOException
      {
        byte[] one = new byte[1];
        return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        while (m_packet == null || m_pos == m_packet.length)
        {
          if (m_ended)
            return -1;
          if (m_sink.read() != OUTPUT_PACKET_ID)
          {
            // the output ended: the connection to the other agent is done with
            m_ended = true;
            m_sink.close();
            return -1;
          }
          byte[] body = new byte[m_sink.readInt()];
          m_sink.readFully(body);
          try
          {
            m_packet = (byte[])new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
          }
          catch (ClassNotFoundException cnfx)
          {
            throw new IOException(cnfx);
          }
          m_pos = 0;
        }
        int count = Math.min(len, m_packet.length - m_pos);
        System.arraycopy(m_packet, m_pos, b, off, count);
        m_pos += count;
        return count;
      }

      public void close() throws IOException
      {
        m_sink.close();
      }

      private byte[] m_packet;
      private int m_pos;
      private boolean m_ended;
    };
  }

  /** The output of another agent's operation is only read here. */
  public OutputStream getOutputStream()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return "output of response " + m_responseId;
  }

  private static final int OUTPUT_PACKET_ID = 1;

  private final String m_responseId;
  private final PacketSink m_sink;
}
