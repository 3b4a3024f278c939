/*
 * An operation asked of the agent names a target that cannot take it now; the reason says why
 * (e.g. BROKEN: the target is broken or cannot be monitored the way the operation needs).
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class TargetNotReadyException extends TMExchangeException
{
  private static final long serialVersionUID = 1L;

  public static enum Reason
  {
    BROKEN
  }

  private final Reason reason;

  public TargetNotReadyException(Reason reason, Message message)
  {
    super(reason + ": " + message.getMessage());
    this.reason = reason;
  }

  public Reason getReason()
  {
    return reason;
  }
}
