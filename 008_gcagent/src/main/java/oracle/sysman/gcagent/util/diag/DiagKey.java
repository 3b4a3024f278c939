/*
 * What diagnostic records are kept under (e.g. one collection of one target): keys of the same
 * class for the same thing are equal. A key is tracking while the tracking condition of its class,
 * the configuration property _trackingCondition.<simple class name> (e.g. "targetName like db.*"),
 * holds for its DiagKeyFilter attributes; without a condition every key of the class is tracking.
 */
package oracle.sysman.gcagent.util.diag;

import oracle.sysman.emSDK.agent.config.ConfigService;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public abstract class DiagKey
{
  public static final String CONDITION_PROPERTY_PREFIX = "_trackingCondition.";

  private static final Logger logger = LoggingManager.getLogger(DiagKey.class);

  private final Object identity;

  protected DiagKey(Object identity)
  {
    this.identity = identity;
    DiagKeyManager.getInstance().initializeAttributesForType(getClass());
  }

  public boolean isTracking()
  {
    String condition = ConfigService.getInstance().getProperty(CONDITION_PROPERTY_PREFIX + getClass().getSimpleName());
    try
    {
      return DiagKeyManager.getInstance().checkConditions(this, condition);
    }
    catch (DiagKeyManager.UnsupportedBinopException | IllegalArgumentException e)
    {
      logger.warn("Bad tracking condition for " + getClass().getSimpleName() + ": " + e.getMessage());
      return false;
    }
  }

  @Override
  public boolean equals(Object other)
  {
    return other != null && other.getClass() == getClass() && identity.equals(((DiagKey) other).identity);
  }

  @Override
  public int hashCode()
  {
    return getClass().hashCode() * 31 + identity.hashCode();
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + identity + "]";
  }
}
