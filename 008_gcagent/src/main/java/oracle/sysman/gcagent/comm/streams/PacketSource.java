/*
 * Writes the packets of the agent's answer to the response stream.
 */
package oracle.sysman.gcagent.comm.streams;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class PacketSource extends DataOutputStream
{
  public PacketSource(OutputStream out)
  {
    super(out);
  }
}
