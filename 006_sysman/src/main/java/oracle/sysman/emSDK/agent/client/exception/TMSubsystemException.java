/*
 * A failure of a request in one subsystem of the agent; the message says which subsystem, e.g.
 * "JOBCOMMAND: exit code: 3".
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.emSDK.agent.client.TMExchangeException;

public class TMSubsystemException extends TMExchangeException
{
  /** The agent's subsystems that report failures of their own. */
  public static enum Subsystem
  {
    JOBCOMMAND
  }

  private final Subsystem subsystem;

  public TMSubsystemException(Subsystem subsystem, Message message)
  {
    super(subsystem + ": " + message.getMessage());
    this.subsystem = subsystem;
  }

  public TMSubsystemException(Subsystem subsystem, Message message, Throwable cause)
  {
    super(subsystem + ": " + message.getMessage(), cause);
    this.subsystem = subsystem;
  }

  public TMSubsystemException(Subsystem subsystem, Throwable cause)
  {
    super(subsystem + ": " + cause, cause);
    this.subsystem = subsystem;
  }

  public TMSubsystemException(Subsystem subsystem, String message)
  {
    super(subsystem + ": " + message);
    this.subsystem = subsystem;
  }

  public TMSubsystemException(Subsystem subsystem)
  {
    super(subsystem.name());
    this.subsystem = subsystem;
  }

  public Subsystem getSubsystem()
  {
    return subsystem;
  }
}
