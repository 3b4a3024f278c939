/*
 * Runs as the agent's own user on the agent's host: no further authentication.
 */
package oracle.sysman.emSDK.agent.auth;

public class TMAgentUserAuthScheme extends TMAuthScheme
{
    public TMAgentUserAuthScheme()
    {
        super(System.getProperty("user.name"));
    }

    public AuthSchemeType getType()
    {
        return AuthSchemeType.AGENT_USER;
    }
}
