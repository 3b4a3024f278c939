/*
 * The persisters of the message types of an enum, and the encoding of a type itself (its name in
 * UTF-8).
 */
package oracle.sysman.gcagent.common.msgserializer.persister;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageReceiver.MalformedByteInputException;

public class MessagePersisterManager<T extends Enum<?>>
{
  private final Class<T> typeClass;
  private final Map<T, MessagePersister<T>> persisters = new ConcurrentHashMap<T, MessagePersister<T>>();

  public MessagePersisterManager(Class<T> typeClass)
  {
    this.typeClass = typeClass;
  }

  public void registerPersister(T type, MessagePersister<T> persister)
  {
    persisters.put(type, persister);
  }

  /** The persister of the type, or null. */
  public MessagePersister<T> getPersister(T type)
  {
    return persisters.get(type);
  }

  public byte[] encodType(T type)
  {
    return type.name().getBytes(StandardCharsets.UTF_8);
  }

  /** The type whose name the bytes hold; an unknown name is a MalformedByteInputException. */
  public T decodeType(byte[] bytes)
      throws MalformedByteInputException
  {
    String name = (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
    for (T type : typeClass.getEnumConstants())
    {
      if (type.name().equals(name))
        return type;
    }
    throw new MalformedByteInputException("Unknown message type: " + name);
  }
}
