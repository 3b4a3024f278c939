/*
 * Raised when a request names a metric that the target's type does not define.
 */
package oracle.sysman.emSDK.agent.client.exception;

public class NoSuchMetricException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NoSuchMetricException()
  {
    super();
  }
}
