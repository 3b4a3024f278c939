/*
 * A credential the agent hands a plug-in for a target: the name of its credential set, its type
 * (e.g. SNMPV1Creds, DBCreds) and its named values.
 */
package oracle.sysman.emSDK.agent.credential;

import java.util.Properties;

public class Credential
{
    private final String credentialName;
    private final String credentialType;
    private final Properties properties;

    public Credential(String credentialType, Properties properties)
    {
        this(null, credentialType, properties);
    }

    public Credential(String credentialName, String credentialType, Properties properties)
    {
        this.credentialName = credentialName;
        this.credentialType = credentialType;
        this.properties = properties;
    }

    public String getCredentialName()
    {
        return credentialName;
    }

    public String getCredentialType()
    {
        return credentialType;
    }

    public Properties getProperties()
    {
        return properties;
    }
}
