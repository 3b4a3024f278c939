/*
 * Raised when a WS-Management resource schema cannot be read or walked.
 */
package oracle.sysman.gcagent.addon.cli.muws.wsman.parser;

public class WsmSchemaParserException extends Exception
{
  public WsmSchemaParserException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }
}
