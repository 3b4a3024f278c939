/*
 * Parses attribute values of the collection files: a boolean is "true" or "false" (any case); a
 * missing value gives the default, any other value an InvalidMetadataException that names the
 * attribute by its xpath.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import oracle.sysman.gcagent.metadata.InvalidMetadataException;

public class ParseUtils
{
  public static boolean parseBoolean(String xpath, String value, boolean defaultValue) throws InvalidMetadataException
  {
    if (value == null)
    {
      return defaultValue;
    }
    if (value.trim().equalsIgnoreCase("true"))
    {
      return true;
    }
    if (value.trim().equalsIgnoreCase("false"))
    {
      return false;
    }
    throw new InvalidMetadataException("Invalid boolean " + value + " at " + xpath);
  }
}
