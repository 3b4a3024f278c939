/*
 * Raised when a query's dynamic data cannot be read or applied.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData;

public class DynamicDataException extends Exception
{
  public DynamicDataException(String message)
  {
    super(message);
  }

  public DynamicDataException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }
}
