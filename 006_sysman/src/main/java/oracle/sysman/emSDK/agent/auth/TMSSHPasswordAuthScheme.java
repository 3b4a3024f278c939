/*
 * SSH authentication by user name and password.
 */
package oracle.sysman.emSDK.agent.auth;

/**
 * Same host info and delegation handling as the key scheme through the shared base; only the
 * secret differs.
 */
public class TMSSHPasswordAuthScheme extends TMSSHAuthScheme
{
    private final String password;

    public TMSSHPasswordAuthScheme(String username, String password, TMSSHHostInfo sshHostInfo)
    {
        super(username, sshHostInfo);
        // Final, so another password needs a new scheme.
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public AuthSchemeType getType()
    {
        return AuthSchemeType.SSH_PASSWORD;
    }
}
