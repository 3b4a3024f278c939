/*
 * A request gave an execution id that another execution already has.
 */
package oracle.sysman.emSDK.agent.comm.exception;

import oracle.sysman.emSDK.agent.comm.TMCommException;

/**
 * isLogical is overridden to answer true: the request itself clashed with a running execution,
 * rather than the connection failing.
 */
public class IDCollisionException extends TMCommException
{
  private static final long serialVersionUID = 1L;

  /**
   * The id that collided is kept apart from the message text, so callers can read it without
   * parsing the message.
   */
  private final String executionId;

  public IDCollisionException(String executionId)
  {
    super("execution id already in use: " + executionId);
    this.executionId = executionId;
  }

  public String getExecutionId()
  {
    return executionId;
  }

  @Override
  public boolean isLogical()
  {
    return true;
  }
}
