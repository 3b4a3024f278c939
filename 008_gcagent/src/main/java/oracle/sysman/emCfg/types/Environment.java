/*
 * The environment variables a configuration session passes to the commands of its plug-ins.
 */
package oracle.sysman.emCfg.types;

import java.util.Map;
import java.util.TreeMap;

public class Environment
{
  private final Map<String, String> variables;

  public Environment(Map<String, String> variables)
  {
    this.variables = new TreeMap<String, String>(variables);
  }

  /** The variables as NAME=value entries. */
  public String[] toStringArray()
  {
    String[] entries = new String[variables.size()];
    int i = 0;
    for (Map.Entry<String, String> e : variables.entrySet())
      entries[i++] = e.getKey() + "=" + e.getValue();
    return entries;
  }
}
