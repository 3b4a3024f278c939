/*
 * Reports the agent's heap use.
 */
package oracle.sysman.gcagent.util.system;

import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class MemoryManagement
{
  private static final Logger logger = LoggingManager.getLogger(MemoryManagement.class);

  /** Logs the heap in use once the agent is up, as the baseline later growth is judged by. */
  public static void dumpHeapBaseline()
  {
    logger.info("Heap baseline after startup: " + GeneralUtils.getMemoryUsageMsg());
  }
}
