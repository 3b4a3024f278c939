/*
 * A credential of a target (its Credential entry of targets.xml): a name, a credential type and
 * the properties that carry the values.
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.gcagent.metadata.TargetProperty;

public class CredentialImpl extends Credential
{
  private final List<TargetProperty> props = new ArrayList<TargetProperty>();

  public CredentialImpl(String name, String credType)
  {
    super(name, credType, new Properties());
  }

  public String getName()
  {
    return getCredentialName();
  }

  public void addProp(InstanceProperty prop)
  {
    props.add(prop);
    if (prop.getValue() != null)
      getProperties().setProperty(prop.getName(), prop.getValue());
  }

  public List<TargetProperty> getProps()
  {
    return props;
  }
}
