/*
 * Which of the agent's activities are on. The agent's normal policy runs scheduled collections
 * and leaves every DISABLE_ and DONT_ switch off.
 */
package oracle.sysman.gcagent.tmmain.policy;

import java.util.EnumSet;
import java.util.Set;

public class Policy
{
  public static enum ACTIVITY
  {
    SCHEDULED_COLLECTION, DONT_MARK_TARGET_BROKEN, DISABLE_THRESHOLD_STATE,
    DISABLE_INCREMENTAL_CONFIG_STATE, DISABLE_AGENT_ALRTS
  }

  private final Set<ACTIVITY> enabled;

  public Policy(Set<ACTIVITY> enabled)
  {
    this.enabled = EnumSet.copyOf(enabled);
  }

  public boolean isActivityEnabled(ACTIVITY activity)
  {
    return enabled.contains(activity);
  }
}
