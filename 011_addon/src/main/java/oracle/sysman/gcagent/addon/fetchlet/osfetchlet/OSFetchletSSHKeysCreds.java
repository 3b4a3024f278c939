/*
 * Log in with a user name and SSH private key (USERNAME, SSH_PVT_KEY).
 */
package oracle.sysman.gcagent.addon.fetchlet.osfetchlet;

import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHKeysAuthScheme;
import oracle.sysman.emSDK.agent.credential.Credential;

class OSFetchletSSHKeysCreds extends OSFetchletCredential
{
    OSFetchletSSHKeysCreds(Properties request, Map<String, Credential> creds)
    {
        super(request, creds);
    }

    /**
     * USERNAME and SSH_PVT_KEY must both resolve, each from the request or else from the first
     * credential that holds it. With either one missing, no key login is offered and null is
     * returned. Unlike the password login, there are no lowercase names to fall back on.
     */
    TMAuthScheme getAuthScheme()
    {
        String user = value("USERNAME");
        String key = value("SSH_PVT_KEY");
        if (user == null || key == null)
            return null;
        return new TMSSHKeysAuthScheme(user, key, null);
    }
}
