/*
 * Writes packets to a stream: each packet is its id byte, the length of its body as four bytes,
 * and the body, the packet object in Java serialized form. PacketSink reads them back.
 */
package oracle.sysman.gcagent.comm.streams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class PacketSource
{
  public PacketSource(OutputStream os)
  {
    m_out = new DataOutputStream(os);
  }

  public void putPacket(byte id, Serializable packet) throws IOException
  {
    long start = System.currentTimeMillis();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(body);
      oos.writeObject(packet);
      oos.close();
      m_out.writeByte(id);
      m_out.writeInt(body.size());
      body.writeTo(m_out);
      m_out.flush();
    }
    catch (IOException x) {
      PacketIOTracker.write(id, body.size(), start, true);
      throw x;
    }
    PacketIOTracker.write(id, body.size(), start, false);
  }

  private final DataOutputStream m_out;
}
