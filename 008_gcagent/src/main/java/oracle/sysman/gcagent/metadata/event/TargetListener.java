/*
 * Listens to the target manager's target events. Listeners are called in the order of their
 * priority; the name identifies the listener in logs.
 */
package oracle.sysman.gcagent.metadata.event;

public interface TargetListener
{
  void newTarget(TargetEvent event);

  void deletedTarget(TargetEvent event);

  void cleandTarget(TargetEvent event);

  void modifiedTarget(TargetModifyEvent event);

  void targetStatusChange(TargetStatusEvent event);

  String getName();

  int getPriority();
}
