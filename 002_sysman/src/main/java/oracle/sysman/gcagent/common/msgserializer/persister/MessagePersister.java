/*
 * Turns the messages of one type into byte arrays and back, for PersisterMessageSender and
 * PersisterMessageReceiver.
 */
package oracle.sysman.gcagent.common.msgserializer.persister;

import java.io.IOException;
import java.util.ArrayList;

import oracle.sysman.gcagent.common.msgserializer.Message;

public interface MessagePersister<T extends Enum<?>>
{
  ArrayList<byte[]> encode(Message<T> message) throws IOException;

  Message<T> decode(ArrayList<byte[]> arrays) throws IOException;
}
