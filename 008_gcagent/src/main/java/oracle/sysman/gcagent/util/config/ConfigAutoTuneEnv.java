/*
 * What auto-tuning knows about the agent when it works out a value.
 */
package oracle.sysman.gcagent.util.config;

public interface ConfigAutoTuneEnv
{
  /** The heap, in bytes, that the agent is estimated to need. */
  long estimatedHeapRequirement();

  /** Whether the agent last ended because its heap ran out. */
  boolean isRecentRestartDueToOOME();

  /** The perm gen increase, in MB, that the plug-ins asked for. */
  long getPermGenIncrease();

  boolean isMaxHeapLimitSet();

  /** The largest heap, in MB, the user allows. */
  long getMaxHeapLimitMB();
}
