/*
 * A way the OS fetchlet may log in to run a command securely, read from the request or else from
 * the target's credentials; getAuthScheme is null when the request gives no such login. The scheme
 * has no host yet: the fetchlet gives it the remote host of the target's environment.
 */
package oracle.sysman.gcagent.addon.fetchlet.osfetchlet;

import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.credential.Credential;

abstract class OSFetchletCredential
{
    protected final Properties request;
    protected final Map<String, Credential> creds;

    OSFetchletCredential(Properties request, Map<String, Credential> creds)
    {
        this.request = request;
        this.creds = creds;
    }

    abstract TMAuthScheme getAuthScheme();

    /**
     * The named value from the request, else from the first credential that has it.
     */
    protected String value(String name)
    {
        String value = request.getProperty(name);
        if (value == null && creds != null)
        {
            for (Credential c : creds.values())
            {
                if (c != null && c.getProperties() != null && c.getProperties().getProperty(name) != null)
                    return c.getProperties().getProperty(name);
            }
        }
        return value;
    }
}
