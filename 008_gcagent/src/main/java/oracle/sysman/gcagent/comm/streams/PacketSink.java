/*
 * Reads the packets that a PacketSource wrote: getNextPacket returns the next packet as the type
 * asked for, or null at the end of the stream. A packet of another id or type is an IOException.
 */
package oracle.sysman.gcagent.comm.streams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class PacketSink
{
  public PacketSink(InputStream is)
  {
    m_in = new DataInputStream(is);
  }

  public <T> T getNextPacket(byte id, Class<T> type) throws IOException
  {
    long start = System.currentTimeMillis();
    int readId = m_in.read();
    if (readId < 0)
      return null;
    int length = 0;
    try {
      if ((byte)readId != id)
        throw new IOException("expected packet " + id + ", got " + readId);
      length = m_in.readInt();
      byte[] body = new byte[length];
      m_in.readFully(body);
      Object packet = new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
      if (!type.isInstance(packet))
        throw new IOException("expected " + type.getName() + ", got " + packet.getClass().getName());
      PacketIOTracker.read(id, length, start, false);
      return type.cast(packet);
    }
    catch (IOException | ClassNotFoundException x) {
      PacketIOTracker.read(id, length, start, true);
      throw (x instanceof IOException) ? (IOException)x : new IOException(x);
    }
  }

  private final DataInputStream m_in;
}
