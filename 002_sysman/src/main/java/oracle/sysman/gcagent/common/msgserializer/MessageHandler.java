/*
 * Takes the received messages of the types it is registered for.
 */
package oracle.sysman.gcagent.common.msgserializer;

public interface MessageHandler
{
  void received(Object message);
}
