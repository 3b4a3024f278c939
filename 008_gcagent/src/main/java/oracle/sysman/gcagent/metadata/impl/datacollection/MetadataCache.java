/*
 * Keeps one copy of each metadata string (names of collections, metrics, columns), so that the
 * many objects built from metadata share them.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.concurrent.ConcurrentHashMap;

public class MetadataCache
{
  private static final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<String, String>();

  /** The stored copy of the value (the value itself the first time); null stays null. */
  public static String store(String value)
  {
    if (value == null)
    {
      return null;
    }
    String stored = strings.putIfAbsent(value, value);
    return stored == null ? value : stored;
  }
}
