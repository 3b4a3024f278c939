/*
 * Holds the policy the agent runs under.
 */
package oracle.sysman.gcagent.tmmain.policy;

import java.util.EnumSet;

public class PolicyManager
{
  /**
   * Created when the class loads, so getInstance needs no locking and all callers share this one
   * instance.
   */
  private static final PolicyManager s_instance = new PolicyManager();

  /**
   * Only SCHEDULED_COLLECTION is enabled, so isActivityEnabled is false for every DISABLE_ and
   * DONT_ activity.
   */
  private volatile Policy policy = new Policy(EnumSet.of(Policy.ACTIVITY.SCHEDULED_COLLECTION));

  public static PolicyManager getInstance()
  {
    return s_instance;
  }

  public Policy getPolicy()
  {
    return policy;
  }
}
