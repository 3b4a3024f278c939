/*
 * The commands that the agent runs for itself rather than as given: a launch request naming one
 * of them by name is turned into the agent's own command line for it.
 */
package oracle.sysman.emSDK.agent.jobs;

public enum InternalCommandType
{
  VERIFY_NMO,
  FETCH_BEACON_LOGS,
  FETCH_DISCOVERY_LOGS;

  /**
   * The internal command that a launch command names, or null for an ordinary command.
   */
  public static InternalCommandType getInternalCommandType(String command)
  {
    for (InternalCommandType type : values())
    {
      if (type.name().equals(command))
        return type;
    }
    return null;
  }
}
