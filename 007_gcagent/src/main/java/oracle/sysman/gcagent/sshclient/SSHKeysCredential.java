/*
 * User name and private key (PEM/OpenSSH text) for SSH public-key authentication.
 */
package oracle.sysman.gcagent.sshclient;

import oracle.sysman.gcagent.common.StringUtils;

public class SSHKeysCredential implements SSHConnection.SSHConnectionCredential
{
    /**
     * The username can be changed through setUsername, but the private key is fixed at
     * construction.
     */
    private String username;
    private final String privateKey;

    public SSHKeysCredential(String username, String privateKey)
    {
        this.username = username;
        this.privateKey = privateKey;
    }

    @Override
    public String getUsername()
    {
        return username;
    }

    @Override
    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPrivateKey()
    {
        return privateKey;
    }

    @Override
    public String getSecurityToken()
    {
        // The security token is the private key text itself.
        return privateKey;
    }

    @Override
    public boolean valid()
    {
        // Both the username and the key must pass the isEmpty check for the credential to count as
        // valid.
        return !StringUtils.isEmpty(username) && !StringUtils.isEmpty(privateKey);
    }

    @Override
    public String toString()
    {
        // Only the username is printed, so the key stays out of any text built from toString.
        return username;
    }
}
