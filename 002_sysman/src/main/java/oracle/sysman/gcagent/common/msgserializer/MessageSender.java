/*
 * Writes messages to a stream.
 */
package oracle.sysman.gcagent.common.msgserializer;

import java.io.IOException;

public interface MessageSender<T extends Enum<?>>
{
  void send(Message<T> msg) throws IOException;

  /** How many bytes were written. */
  long getByteCount();

  void close() throws IOException;
}
