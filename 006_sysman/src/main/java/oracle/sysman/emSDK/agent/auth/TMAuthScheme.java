/*
 * How the agent authenticates to run something as a given user: the base of the auth schemes
 * (agent user, SSH with password or key, ...).
 */
package oracle.sysman.emSDK.agent.auth;

public abstract class TMAuthScheme implements java.io.Serializable
{
    /** The kinds of auth scheme. */
    public static enum AuthSchemeType
    {
        AGENT_USER, NATIVE_AGENT, SSH_PASSWORD, SSH_KEYS
    }

    private final String username;

    protected TMAuthScheme(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + username + "]";
    }

    public abstract AuthSchemeType getType();
}
