/*
 * Something that takes whole packets of one kind, e.g. the exit packet that ends a job's output.
 */
package oracle.sysman.gcagent.common.streams;

import java.io.IOException;

public interface PacketWriter<T>
{
  void writePacket(T packet) throws IOException;
}
