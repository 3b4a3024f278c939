/*
 * A map filled in layers: putAll lays down the base entries, overrideAll lays entries over them,
 * so that a key present in both keeps the overriding value.
 */
package oracle.sysman.gcagent.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OverridingMap<K, V> extends HashMap<K, V>
{
  private static final long serialVersionUID = 1L;

  private final Set<K> overridden = new HashSet<K>();

  public void overrideAll(Map<? extends K, ? extends V> overrides)
  {
    super.putAll(overrides);
    overridden.addAll(overrides.keySet());
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> base)
  {
    for (Map.Entry<? extends K, ? extends V> entry : base.entrySet())
      if (!overridden.contains(entry.getKey()))
        put(entry.getKey(), entry.getValue());
  }
}
