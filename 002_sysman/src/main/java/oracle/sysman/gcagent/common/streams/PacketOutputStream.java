/*
 * An output stream that is written in packets: each packet is written through as one block and
 * flushed, so the reader sees the data as soon as the writer has it.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PacketOutputStream extends OutputStream
{
  /**
   * Writes length bytes of packet from offset as one packet.
   */
  public abstract void writePacket(byte[] packet, int offset, int length) throws IOException;

  public void write(int b) throws IOException
  {
    writePacket(new byte[] { (byte)b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    writePacket(b, off, len);
  }
}
