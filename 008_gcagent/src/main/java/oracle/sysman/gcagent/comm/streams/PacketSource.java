/*
 * Writes the packets of the agent's answer (or of a client's request) to a stream: each packet is
 * its id byte, the length of its body as four bytes, and the body, the packet object in Java
 * serialized form. PacketSink reads them back. Each write is reported to the installed
 * PacketIOTracker.
 */
package oracle.sysman.gcagent.comm.streams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class PacketSource extends DataOutputStream
{
  public PacketSource(OutputStream out)
  {
    super(out);
  }

  public void putPacket(byte id, Serializable packet) throws IOException
  {
    long start = System.currentTimeMillis();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(body);
      oos.writeObject(packet);
      oos.close();
      writeByte(id);
      writeInt(body.size());
      body.writeTo(this);
      flush();
    }
    catch (IOException x) {
      PacketIOTracker.write(id, body.size(), start, true);
      throw x;
    }
    PacketIOTracker.write(id, body.size(), start, false);
  }
}
