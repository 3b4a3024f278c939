/*
 * The SSH login a host credential gives for reaching a remotely monitored host: the user name
 * (USERNAME) with a private key (SSH_PVT_KEY) or else a password (PASSWORD), and the sshd host and
 * port (SSHD_HOST, SSHD_PORT; the port defaults to 22). extractAuthScheme turns it into the auth
 * scheme the SSH client logs in with.
 */
package oracle.sysman.emSDK.agent.credential;

import java.util.Properties;

import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.auth.TMSSHKeysAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHPasswordAuthScheme;

public class RemoteSSHCredential
{
    /** A credential that cannot serve for the SSH login. */
    public static class SSHCredentialException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public SSHCredentialException(String message)
        {
            super(message);
        }
    }

    private final Properties properties;
    private final TMSSHHostInfo hostInfo = new TMSSHHostInfo();

    public RemoteSSHCredential(Credential credential)
    {
        properties = credential.getProperties();
        hostInfo.setHostname(properties.getProperty("SSHD_HOST"));
        String port = properties.getProperty("SSHD_PORT");
        if (port != null && port.trim().matches("\\d+"))
            hostInfo.setPort(Integer.parseInt(port.trim()));
    }

    /**
     * Whether the credential is of the given type and has a user name with a key or a password.
     */
    public static boolean isValidCredential(Credential credential, String credentialType)
    {
        return credential != null && credentialType.equals(credential.getCredentialType())
            && hasLogin(credential.getProperties());
    }

    /** Whether the properties hold a user name with a key or a password. */
    private static boolean hasLogin(Properties p)
    {
        return !isEmpty(p.getProperty("USERNAME"))
            && (!isEmpty(p.getProperty("SSH_PVT_KEY")) || !isEmpty(p.getProperty("PASSWORD")));
    }

    private static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public String getSshdHost()
    {
        return hostInfo.getHostname();
    }

    public void setSshdHost(String host)
    {
        hostInfo.setHostname(host);
    }

    public void setSshdPort(int port)
    {
        hostInfo.setPort(port);
    }

    /**
     * The key login when the credential has a key, else the password login.
     */
    public TMAuthScheme extractAuthScheme() throws SSHCredentialException
    {
        String user = properties.getProperty("USERNAME");
        String key = properties.getProperty("SSH_PVT_KEY");
        String password = properties.getProperty("PASSWORD");
        if (!hasLogin(properties))
            throw new SSHCredentialException("The credential has no user name with a key or password");
        return !isEmpty(key) ? new TMSSHKeysAuthScheme(user, key, hostInfo)
                             : new TMSSHPasswordAuthScheme(user, password, hostInfo);
    }
}
