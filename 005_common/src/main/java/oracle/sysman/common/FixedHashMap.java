/*
 * A map that keeps at most a fixed number of entries: putting one more drops the oldest entry
 * (the one put first). Iteration goes from the oldest entry to the newest.
 */
package oracle.sysman.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedHashMap<K, V> extends LinkedHashMap<K, V>
{
  private final int maxSize;

  public FixedHashMap(int maxSize)
  {
    super();
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
  {
    return size() > maxSize;
  }
}
