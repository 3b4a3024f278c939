/*
 * Watches the health of the targets' collections once the collection component has started:
 * startup logs how many targets have collections loaded and how many of their collection items
 * are scheduled.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TargetHealthMonitor
{
  private static final Logger logger = LoggingManager.getLogger(TargetHealthMonitor.class);

  private static final TargetHealthMonitor s_instance = new TargetHealthMonitor();

  public static TargetHealthMonitor getInstance()
  {
    return s_instance;
  }

  public void startup()
  {
    int items = 0;
    int targets = 0;
    for (TargetCollection targetCollection : CollectionManager.getInstance().getTargetCollections())
    {
      targets++;
      items += targetCollection.getCollectionItems().size();
    }
    logger.info("Target health monitoring started: " + targets + " targets with " + items + " collections");
  }
}
