/*
 * An internal failure while serving a request, with the tier it is blamed on: a CLIENT error is
 * one the client caused, an AGENT error one of the agent itself.
 */
package oracle.sysman.emSDK.agent.client.exception;

public class TMInternalError extends RuntimeException
{
  private static final long serialVersionUID = 1L;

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

  public TMInternalError(Tier tier, String message)
  {
    super(message);
    this.tier = tier;
  }

  public Tier getTier()
  {
    return tier;
  }

  /**
   * The text the client gets: the kind and message of the failure, without the agent's stack.
   */
  public String getMessageForClient()
  {
    Throwable cause = getCause();
    if (cause == null)
      return tier + " internal error" + (getMessage() == null ? "" : ": " + getMessage());
    return tier + " internal error: " + cause.getClass().getName()
           + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
  }
}
