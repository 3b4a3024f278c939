/*
 * Told of a failure of a message link that no caller is waiting on, e.g. a receiver's keep-alive
 * timeout.
 */
package oracle.sysman.gcagent.common.msgserializer;

public interface ErrorHandler
{
  void reportError(Throwable th);
}
