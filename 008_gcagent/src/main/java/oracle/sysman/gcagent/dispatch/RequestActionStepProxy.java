/*
 * One step of a request's action that runs on its own (a started process, the source half of a
 * pipe, a deferred run): the action's ongoing request entry holds it, and the step tells it when
 * it completes or fails; cancelling it stops the step.
 */
package oracle.sysman.gcagent.dispatch;

import oracle.sysman.gcagent.task.Cancellable;

public interface RequestActionStepProxy extends Cancellable
{
  String getId();

  void onComplete();

  void onException(Exception x);
}
