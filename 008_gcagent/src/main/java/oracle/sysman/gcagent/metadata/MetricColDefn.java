/*
 * One column of an internal metric: its name and type.
 */
package oracle.sysman.gcagent.metadata;

import oracle.sysman.emSDK.diagkit.ColTypes;

public class MetricColDefn
{
  private final String name;
  private final ColTypes type;

  public MetricColDefn(String name, ColTypes type)
  {
    this.name = name;
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public ColTypes getType()
  {
    return type;
  }
}
