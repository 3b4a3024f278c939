/*
 * A credential the agent hands a plug-in for a target: its type (e.g. SNMPV1Creds, DBCreds) and
 * its named values.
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

    /**
     * The name of the credential set the credential was taken from; null when not known.
     */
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
