/*
 * Error ids of the agent (EMA) facility.
 */
package oracle.sysman.emSDK.core.error;

public class EMAErrorID
{
  /** The facility under which the agent's errors are filed. */
  public static final String EMA_FACILITY = "EMA";
}
