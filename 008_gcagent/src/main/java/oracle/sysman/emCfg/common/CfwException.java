/*
 * Failure inside the configuration framework, such as a lookup of a parameter that the session
 * does not define.
 */
package oracle.sysman.emCfg.common;

public class CfwException extends Exception
{
  public CfwException(String message)
  {
    super(message);
  }
}
