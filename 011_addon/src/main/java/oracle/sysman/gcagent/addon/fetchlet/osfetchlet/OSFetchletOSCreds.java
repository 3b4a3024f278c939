/*
 * Log in with a user name and password (username, password; in a host SSH credential, USERNAME,
 * PASSWORD).
 */
package oracle.sysman.gcagent.addon.fetchlet.osfetchlet;

import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;
import oracle.sysman.emSDK.agent.credential.Credential;

/**
 * Getters are the only accessors, and JAXB fills the fields directly.
 */
class OSFetchletOSCreds extends OSFetchletCredential
{
    OSFetchletOSCreds(Properties request, Map<String, Credential> creds)
    {
        super(request, creds);
    }

    /**
     * Each name is looked up in the request first, then in the first credential that holds it, so
     * a value in the request wins over the credentials.
     */
    TMAuthScheme getAuthScheme()
    {
        String user = value("username");
        String password = value("password");
        // Both values are replaced together, so a lowercase user name found without a lowercase
        // password is dropped, and USERNAME and PASSWORD are used instead.
        if (user == null || password == null)
        {
            user = value("USERNAME");
            password = value("PASSWORD");
        }
        if (user == null || password == null)
            return null;
        return new TMSSHPasswordAuthScheme(user, password, null);
    }
}
