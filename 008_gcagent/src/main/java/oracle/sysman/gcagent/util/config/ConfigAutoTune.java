/*
 * Works out the value a configuration property should have from what the agent is about to
 * monitor; AutoTuneMgr asks it when auto-tuning is on.
 */
package oracle.sysman.gcagent.util.config;

public interface ConfigAutoTune<T>
{
  /** The tuned value, given the current one; null keeps the current value. */
  String autoTunedValue(T currentValue, ConfigAutoTuneEnv env);
}
