/*
 * Reads messages from a stream and hands each to the handler of its type.
 */
package oracle.sysman.gcagent.common.msgserializer;

import java.io.IOException;

public interface MessageReceiver
{
  /** Reads the next message (waiting for it) and passes it to its handler. */
  void readNextMessage() throws IOException, ClassNotFoundException;

  /** How many bytes were read. */
  long getByteCount();

  void close() throws IOException;
}
