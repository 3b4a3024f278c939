/*
 * Helpers for writing the agent's upload markup.
 */
package oracle.sysman.gcagent.mbl;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;

public class MblUtil
{
  /**
   * @return the identifier of the target the agent has for the id, or null when it has none
   */
  public static String getIdentifier(TargetID targetId)
  {
    TargetInstance target = TargetManager.getInstance().getTargetNoFiltering(targetId);
    return target == null ? null : target.getTargetIdentifier();
  }
}
