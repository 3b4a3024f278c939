/*
 * Reads the packets of a client's request from the request stream.
 */
package oracle.sysman.gcagent.comm.streams;

import java.io.DataInputStream;
import java.io.InputStream;

public class PacketSink extends DataInputStream
{
  public PacketSink(InputStream in)
  {
    super(in);
  }
}
