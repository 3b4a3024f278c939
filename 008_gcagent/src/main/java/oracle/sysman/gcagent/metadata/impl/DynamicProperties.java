/*
 * Computes one dynamic properties binding (DynamicProperties of the type metadata) of a target:
 * the properties it names (PROPLIST, then the optional OPTPROPLIST, separated by ';' or ',').
 * The binding carries no query the agent could run, so each property takes the value the dynamic
 * properties cache holds from the last run; a named PROPLIST property without a value is missing.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;

public class DynamicProperties
{
  private final TargetInstanceImpl target;
  private final JaxbDynamicProperties binding;
  private final List<DynamicProperty> properties = new ArrayList<DynamicProperty>();
  private final List<String> missingProperties = new ArrayList<String>();
  private volatile boolean cancelled;

  public DynamicProperties(TargetInstanceImpl target, JaxbDynamicProperties binding)
  {
    this.target = target;
    this.binding = binding;
  }

  public void computeProperties()
  {
    Map<String, String> cached = DynamicPropertiesCache.getInstance().getDynamicProperties(target.getID());
    add(binding.getPROPLIST(), cached, true);
    add(binding.getOPTPROPLIST(), cached, false);
  }

  private void add(String names, Map<String, String> cached, boolean required)
  {
    if (names == null)
      return;
    for (String name : names.split("[;,]"))
    {
      name = name.trim();
      if (name.length() == 0 || cancelled)
        continue;
      String value = cached.get(name);
      if (value != null)
        properties.add(new DynamicProperty(name, value, true));
      else if (required)
        missingProperties.add(name);
    }
  }

  public boolean cancel()
  {
    cancelled = true;
    return true;
  }

  public List<DynamicProperty> getProperties()
  {
    return properties;
  }

  public List<String> getMissingProperties()
  {
    return missingProperties;
  }
}
