/*
 * Properties whose values may hold secrets: toString shows the names only. removeProperty takes a
 * property out and gives back its value.
 */
package oracle.sysman.emSDK.agent.common;

import java.util.Properties;

public class MaskedProperties extends Properties
{
  private static final long serialVersionUID = 1L;

  public String removeProperty(String name)
  {
    Object value = remove(name);
    return (value == null) ? null : value.toString();
  }

  /** Sets a property whose value is a secret. */
  public void setMaskedProperty(String name, String value)
  {
    setProperty(name, value);
  }

  @Override
  public synchronized String toString()
  {
    return "MaskedProperties " + keySet();
  }
}
