/*
 * An operation asked of the agent names a target (type and name) that the agent does not monitor.
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class NoSuchTargetException extends TMExchangeException
{
  private static final long serialVersionUID = 1L;

  public NoSuchTargetException(String targetType, String targetName)
  {
    super("No such target: " + targetType + "." + targetName);
  }
}
