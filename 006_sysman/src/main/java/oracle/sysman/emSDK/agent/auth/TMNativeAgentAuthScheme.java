/*
 * Runs as another local user of the agent's host through the agent's native setuid helper (nmo),
 * which checks the user's password: the agent's local host credentials.
 */
package oracle.sysman.emSDK.agent.auth;

public class TMNativeAgentAuthScheme extends TMAuthScheme
{
    private final String password;

    public TMNativeAgentAuthScheme(String username, String password)
    {
        super(username);
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public AuthSchemeType getType()
    {
        return AuthSchemeType.NATIVE_AGENT;
    }
}
