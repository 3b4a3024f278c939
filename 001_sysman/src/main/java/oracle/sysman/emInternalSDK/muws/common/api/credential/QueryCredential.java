/*
 * A credential handed to a web service fetchlet, typed by what it holds. It keeps the agent
 * credential's name, type and properties, so it still reads as a plain credential.
 */
package oracle.sysman.emInternalSDK.muws.common.api.credential;

import java.util.Properties;

import oracle.sysman.emSDK.agent.credential.Credential;

public abstract class QueryCredential extends Credential
{
  protected QueryCredential(String credentialName, String credentialType, Properties properties)
  {
    super(credentialName, credentialType, properties);
  }

  /** The first of the property names that has a value. */
  protected String get(String... names)
  {
    for (String name : names)
    {
      String value = getProperties().getProperty(name);
      if (value != null)
        return value;
    }
    return null;
  }
}
