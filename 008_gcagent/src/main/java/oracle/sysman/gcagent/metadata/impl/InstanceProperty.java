/*
 * A property given in the target's definition (targets.xml).
 */
package oracle.sysman.gcagent.metadata.impl;

public class InstanceProperty extends BaseTargetProperty
{
  public InstanceProperty(String name, String value)
  {
    super(name, value);
  }
}
