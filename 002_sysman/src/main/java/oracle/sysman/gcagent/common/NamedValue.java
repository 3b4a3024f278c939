/*
 * A value with its name.
 */
package oracle.sysman.gcagent.common;

public class NamedValue
{
  private final String name;
  /**
   * The value may be any object, including null, since the constructor checks nothing.
   */
  private final Object value;

  public NamedValue(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public Object getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    // String concatenation prints a null name or value as "null", so a missing value shows as
    // "port=null".
    return name + "=" + value;
  }
}
