/*
 * A name/value property of a descriptor: a query property of a fetchlet query or a property of a
 * fix-it job. The value may name other properties; the target's properties evaluator resolves it.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

public class DescriptorProp
{
  private final String name;
  private final String value;

  public DescriptorProp(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return name + "=" + value;
  }
}
