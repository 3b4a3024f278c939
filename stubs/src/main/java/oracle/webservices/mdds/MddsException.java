/*
 * Stand-in for the vendor web services library's metadata read error.
 */
package oracle.webservices.mdds;

public class MddsException extends Exception
{
  public MddsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
