/*
 * A property that every target of a type has, with the value the type metadata gives it.
 */
package oracle.sysman.gcagent.metadata.impl;

public class TypeProperty extends BaseTargetProperty implements NonPersistence
{
  public TypeProperty(String name, String value)
  {
    super(name, value);
  }
}
