/*
 * Stand-in for the vendor XML parser's XSLException: an XPath selection that could not be
 * evaluated.
 */
package oracle.xml.parser.v2;

public class XSLException extends Exception
{
  public XSLException(String message)
  {
    super(message);
  }
}
