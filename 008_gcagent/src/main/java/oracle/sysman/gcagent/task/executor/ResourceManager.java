/*
 * Keeps the agent's collections within their share of the machine: a target is throttled while
 * throttling is on (_throttleCollections): its collections that run longer than expected by more
 * than _agentResourceConsumptionThreshold percent are then delayed (see IntervalSchedule), and
 * inducedDelay logs each such delay.
 */
package oracle.sysman.gcagent.task.executor;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ResourceManager
{
  /** How much longer than expected (in percent) a collection may run before it is delayed. */
  public static final ConfigProperty<Double> AGENT_RESOURCE_CONSUMPTION_THRESHOLD =
      Config.newDoubleProperty("_agentResourceConsumptionThreshold", 20.0);

  /** Throttles targets whose collections overrun: off unless _throttleCollections is true. */
  private static final ConfigProperty<Boolean> THROTTLE = Config.newBooleanProperty("_throttleCollections", false);

  private static final Logger logger = LoggingManager.getLogger(ResourceManager.class);

  private static final ResourceManager s_instance = new ResourceManager();

  public static ResourceManager getInstance()
  {
    return s_instance;
  }

  public boolean isThrottled(TargetID targetId)
  {
    return THROTTLE.get();
  }

  public void inducedDelay(TargetID targetId, double delayMillis)
  {
    logger.info("Collections of " + targetId + " delayed by " + (long) delayMillis + " ms");
  }
}
