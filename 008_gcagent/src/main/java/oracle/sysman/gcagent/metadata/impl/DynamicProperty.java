/*
 * A property computed for the target at load time (a dynamic property); fromCache tells that the
 * value was taken from the cache of earlier computed values rather than computed now.
 */
package oracle.sysman.gcagent.metadata.impl;

public class DynamicProperty extends BaseTargetProperty
{
  private final boolean fromCache;

  public DynamicProperty(String name, String value)
  {
    this(name, value, false);
  }

  public DynamicProperty(String name, String value, boolean fromCache)
  {
    super(name, value);
    this.fromCache = fromCache;
  }

  @Override
  public boolean isDynamic()
  {
    return true;
  }

  @Override
  public boolean isFromCache()
  {
    return fromCache;
  }
}
