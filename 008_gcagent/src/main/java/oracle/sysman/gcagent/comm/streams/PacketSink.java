/*
 * Reads the packets of a client's request from the request stream. A packet is its id byte, the
 * length of its body as four bytes, and the body, the packet object in Java serialized form (as
 * PacketSource writes it). getNextPacket returns the next packet as the type asked for, or null at
 * the end of the stream; a packet of another id or type, or one that holds a class that no message
 * carries, is an IOException. Each read is reported to the installed PacketIOTracker.
 */
package oracle.sysman.gcagent.comm.streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class PacketSink extends DataInputStream
{
  /**
   * The classes that packets carry: the agent's messages, the JDK's types, and the exceptions (of
   * the JDK, the agent and the SSH library) that a failure response holds as causes. Any other
   * class is refused before an object of it is made.
   */
  private static final ObjectInputFilter PACKET_CLASSES =
    ObjectInputFilter.Config.createFilter("java.**;javax.**;oracle.sysman.**;com.jcraft.jsch.*;!*");

  public PacketSink(InputStream in)
  {
    super(in);
  }

  public <T> T getNextPacket(byte id, Class<T> type) throws IOException
  {
    long start = System.currentTimeMillis();
    int readId = read();
    if (readId < 0)
      return null;
    int length = 0;
    try {
      if ((byte)readId != id)
        throw new IOException("expected packet " + id + ", got " + readId);
      length = readInt();
      if (length < 0)
        throw new IOException("bad packet length " + length);
      byte[] chunk = new byte[Math.min(length, 8192)];
      ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
      for (int left = length; left > 0; ) {
        int n = Math.min(left, chunk.length);
        readFully(chunk, 0, n);
        buf.write(chunk, 0, n);
        left -= n;
      }
      byte[] body = buf.toByteArray();
      ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(body));
      objects.setObjectInputFilter(PACKET_CLASSES);
      Object packet = objects.readObject();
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
}
