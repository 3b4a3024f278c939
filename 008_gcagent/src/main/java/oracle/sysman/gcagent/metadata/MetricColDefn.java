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

  /** Whether a value of the column may be a list of values of the type. */
  private boolean list;

  /**
   * A column whose value may be a list of values of the type (e.g. the targets of a schedule).
   */
  public MetricColDefn(String name, ColTypes type, boolean list)
  {
    this(name, type);
    this.list = list;
  }

  public boolean isList()
  {
    return list;
  }
}
