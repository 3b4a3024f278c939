/*
 * A map filled in layers: putAll lays down the base entries, overrideAll lays entries over them,
 * so that a key present in both keeps the overriding value.
 */
package oracle.sysman.gcagent.common;

import java.util.HashMap;
import java.util.Map;

public class OverridingMap<K, V> extends HashMap<K, V>
{
  private static final long serialVersionUID = 1L;

  public void overrideAll(Map<? extends K, ? extends V> overrides)
  {
    putAll(overrides);
  }
}
