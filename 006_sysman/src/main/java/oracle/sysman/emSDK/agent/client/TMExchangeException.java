/*
 * A request exchanged between a client and the agent failed.
 */
package oracle.sysman.emSDK.agent.client;

public class TMExchangeException extends Exception
{
  public TMExchangeException()
  {
    super();
  }

  public TMExchangeException(String message)
  {
    super(message);
  }

  public TMExchangeException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public TMExchangeException(Throwable cause)
  {
    super(cause);
  }
}
