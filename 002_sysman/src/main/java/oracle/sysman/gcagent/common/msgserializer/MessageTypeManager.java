/*
 * Which handler takes the messages of each type of an enum of message types; handlers are looked
 * up by the type's name.
 */
package oracle.sysman.gcagent.common.msgserializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageTypeManager<E extends Enum<E>>
{
  private final Class<E> typeClass;
  private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();

  public MessageTypeManager(Class<E> typeClass)
  {
    this.typeClass = typeClass;
  }

  public Class<E> getTypeClass()
  {
    return typeClass;
  }

  public void registerMessageType(E type, MessageHandler handler)
  {
    handlers.put(type.name(), handler);
  }

  /** The handler of the type of the name, or null. */
  public MessageHandler getHandler(String typeName)
  {
    return handlers.get(typeName);
  }
}
