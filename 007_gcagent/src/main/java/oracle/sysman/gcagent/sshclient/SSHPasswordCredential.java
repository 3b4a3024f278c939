/*
 * User name and password for SSH password authentication.
 */
package oracle.sysman.gcagent.sshclient;

import oracle.sysman.gcagent.common.StringUtils;

public class SSHPasswordCredential implements SSHConnection.SSHConnectionCredential
{
    /**
     * The username can be changed through setUsername, but the password is fixed at construction.
     */
    private String username;
    private final String password;

    public SSHPasswordCredential(String username, String password)
    {
        this.username = username;
        this.password = password;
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

    public String getPassword()
    {
        return password;
    }

    @Override
    public String getSecurityToken()
    {
        // The security token is the password itself.
        return password;
    }

    @Override
    public boolean valid()
    {
        // Unlike the key credential, the password only has to be non-null, so an empty password
        // still counts as valid.
        return !StringUtils.isEmpty(username) && password != null;
    }

    @Override
    public String toString()
    {
        // Only the username is printed, so the password stays out of any text built from toString.
        return username;
    }
}
