/*
 * A message that goes between two processes over a stream; its type says how it is encoded and
 * which handler takes it.
 */
package oracle.sysman.gcagent.common.msgserializer;

public interface Message<T extends Enum<?>>
{
  T getType();
}
