/*
 * SSH authentication by user name and private key.
 */
package oracle.sysman.emSDK.agent.auth;

/**
 * Connects to the host in the inherited host info, with the inherited optional privilege
 * delegation.
 */
public class TMSSHKeysAuthScheme extends TMSSHAuthScheme
{
    private final String privateKey;

    public TMSSHKeysAuthScheme(String username, String privateKey, TMSSHHostInfo sshHostInfo)
    {
        super(username, sshHostInfo);
        this.privateKey = privateKey;
    }

    public String getPrivateKey()
    {
        return privateKey;
    }

    public AuthSchemeType getType()
    {
        // Tells callers which secret to use: getPrivateKey, not a password.
        return AuthSchemeType.SSH_KEYS;
    }
}
