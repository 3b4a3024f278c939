/*
 * An internal failure while serving a client request. The tier says whose fault it was: a CLIENT
 * error comes from what the client sent, an AGENT error from the agent itself.
 */
package oracle.sysman.emSDK.agent.client.exception;

public class TMInternalError extends RuntimeException
{
  public static enum Tier
  {
    CLIENT, AGENT
  }

  private final Tier tier;

  public TMInternalError(Tier tier, Throwable cause)
  {
    super(cause);
    this.tier = tier;
  }

  public Tier getTier()
  {
    return tier;
  }

  /**
   * The text sent to the client: the cause's own message, or its class name when it has none.
   */
  public String getMessageForClient()
  {
    Throwable cause = getCause();
    if (cause == null)
      return getMessage();
    return (cause.getMessage() != null) ? cause.getMessage() : cause.getClass().getName();
  }
}
