/*
 * Runs as another local user of the agent's host through the agent's native setuid helper (nmo).
 */
package oracle.sysman.emSDK.agent.auth;

public class TMNativeAgentAuthScheme extends TMAuthScheme
{
    public TMNativeAgentAuthScheme(String username)
    {
        super(username);
    }

    public AuthSchemeType getType()
    {
        return AuthSchemeType.NATIVE_AGENT;
    }
}
