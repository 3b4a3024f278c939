/*
 * The agent's internal commands: VERIFY_NMO runs the nmo helper of the agent's sbin directory
 * with "verify", which exits with the helper's status (0 when it is set up as root).
 */
package oracle.sysman.gcagent.util.jobs;

import oracle.sysman.emSDK.agent.jobs.InternalCommandType;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class InternalCommands
{
  private static final InternalCommands instance = new InternalCommands();

  public static InternalCommands getInstance()
  {
    return instance;
  }

  private InternalCommands()
  {
  }

  /**
   * @return the command line of the internal command, or null for one the agent has none for
   */
  public InternalCommand getInternalCommand(InternalCommandType type)
  {
    if (type == InternalCommandType.VERIFY_NMO)
      return new InternalCommand(FileUtils.connect(SystemProperties.getSbinDir(), "nmo"), "verify");
    return null;
  }
}
