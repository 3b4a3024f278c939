/*
 * A credential the agent hands a plug-in for a target: its type (e.g. SNMPV1Creds, DBCreds) and
 * its named values.
 */
package oracle.sysman.emSDK.agent.credential;

import java.util.Properties;

public class Credential
{
    private final String credentialType;
    private final Properties properties;

    public Credential(String credentialType, Properties properties)
    {
        this.credentialType = credentialType;
        this.properties = properties;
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
