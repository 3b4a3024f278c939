/*
 * Thrown when a compute expression does not parse or cannot be evaluated (an unknown name, a
 * value that is not a number, a division by zero).
 */
package oracle.sysman.emSDK.agent.expr.javacc;

public class ParseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ParseException(String message)
  {
    super(message);
  }
}
