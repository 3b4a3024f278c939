/*
 * Work that can be asked to stop: cancel returns whether the request was taken.
 */
package oracle.sysman.gcagent.task;

public interface Cancellable
{
  boolean cancel();
}
