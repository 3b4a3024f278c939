/*
 * Listens for target events together with the changes of the targets' data items that they
 * bring (see DataItemEvents), and for status and blackout changes of targets.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;

public interface TargetDataItemListener
{
  void newTarget(DataItemEvents event);

  void deletedTarget(DataItemEvents event);

  void cleanTarget(DataItemEvents event);

  void modifiedTarget(DataItemEvents event);

  void targetStatusChange(TargetStatusEvent event);

  void blackoutStatusChange(BlackoutStateChangeEvent event);
}
