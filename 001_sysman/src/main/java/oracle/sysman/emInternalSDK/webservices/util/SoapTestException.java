/*
 * Raised when a web service test or metric definition step fails.
 */
package oracle.sysman.emInternalSDK.webservices.util;

public class SoapTestException extends Exception
{
  public SoapTestException(String message)
  {
    super(message);
  }
}
