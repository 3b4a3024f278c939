package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;

/**
 * Parameters for connecting to ssh server
 */
public abstract class SSHConnection
{

    private static final int     USER_RESOURCE_NO_LIMIT                   = -1;
    private static final Logger  logger                                   = LoggerFactory.getLogger(SSHConnection.class);
    private static final String  SSHCLIENT_PREFERRED_AUTHENTICATIONS      = "PreferredAuthentications";
    public static final int      SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID  = -1;
    public static final int      SSHCLIENT_SERVER_ALIVE_COUNT_INVALID     = -1;
    public static final int      SSHCLIENT_SERVER_ALIVE_INTERVAL_DEFAULT  = 150;
    public static final int      SSHCLIENT_SERVER_ALIVE_COUNT_DEFAULT     = 99999;
    public static final int      DEFAULT_SSHCLIENT_CONNECTION_TIMEOUT     = 30 * 1000;
    private static final String SSHCLIENT_KEX_ALGORITHMS = "kex";
    private static final ConfigProperty<String> SSHCLIENT_KEX_PROPERTY = Config.newStringProperty("sshKexAlgorithms", null);
    /*
    * sshConnectionParams holds the machine name and sshd port of the ssh server.
    */
    private SSHConnectionParameters     sshConnectionParams;
    /**
     * holds the ssh credentials, like password, private key credentials or the security token
     */
    private SSHConnectionCredential              sshCreds;
    private String               preferredAuthentications;
    private int                  userConnectionLimit;
    private int                  serverAliveIntervalMSec;
    private int                  serverAliveCountMax;
    /*
    * optional proxy applied to the ssh session.
     */
    private ProxyType proxyType;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;

    /**
    * Cannot be instantiated by the user
    */
    public SSHConnection() {
        // should be overridden by the users
        setUserConnectionLimit(USER_RESOURCE_NO_LIMIT);
        sshConnectionParams = new SSHConnectionParameters();
        sshCreds = null;
        preferredAuthentications = null;
        serverAliveIntervalMSec = SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID;
        serverAliveCountMax = SSHCLIENT_SERVER_ALIVE_COUNT_INVALID;
        connectTimeout = null;
    } //end SSHConnection
    
    /**
     * Specify the host/port and other parameters of SSHD
     * @param connectParams   various parameters defining the machine where ssh is connecting
     */
    public void setConnectionParameters(SSHConnectionParameters connectParams)
    {
        this.sshConnectionParams = connectParams;
    } // end setConnectionParameters

    public SSHConnectionParameters getConnectionParameters()
    {
        return this.sshConnectionParams;
    } // end getConnectionParameters

    /**
     * Set the ssh credentials for running the SSHProcess
     * 
     * @param sshCreds
     *            the credential to connect to ssh
     */
    public void setSSHCredentials(SSHConnectionCredential sshCreds)
    {
        this.sshCreds = sshCreds;
    } // end setSSHCredentials

    /**
     * Get the ssh credentials for running the SSHProcess
     */
    public SSHConnectionCredential getSSHCredential()
    {
        return sshCreds;
    }// end getSSHCredential

    /**
     * Set the authentication methods to be used for creating the ssh session.
     * 
     * Allowed values: publickey, password, keyboard-interactive
     * 
     * @param authentications
     *            The methods to be used instead of the default order; empty means the default order
     */
    public void usePreferredAuthentications(String authentications)
    {
        if (!StringUtils.isEmpty(authentications)) {
            this.preferredAuthentications = authentications;
        } else {
            // use default behavior
            this.preferredAuthentications = null;
        }
    } // end usePreferredAuthentications

    /**
     * Set the proxy parameters to be applied to the ssh session.
     * @param type         type of proxy
     * @param proxyHost    proxy host name
     * @param proxyPort    proxy port. Must be > 0.
     */
    public void setProxySettings(ProxyType type, String proxyHost, int proxyPort) {
        setProxySettings(type, proxyHost, proxyPort, null, null);
    }

    /**
     * Set the proxy parameters to be applied to the ssh session.
     * @param type          type of proxy
     * @param proxyHost     proxy host name
     * @param proxyPort     proxy port. Must be > 0.
     * @param proxyUser     proxy user name
     * @param proxyPassword proxy password
     */
    public void setProxySettings(ProxyType type, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        GeneralUtils.checkNullArg(type, "Null proxy type");
        StringUtils.checkEmpty(proxyHost, "proxyHost");
        if (proxyPort <= 0) {
            throw new IllegalArgumentException("proxyPort must be positivie (not " + proxyPort + ")");
        }
        this.proxyType = type;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public void setServerAliveInterval(int interval, TimeUnit units)
    {
        if( interval >= 0) {
            this.serverAliveIntervalMSec = (int) TimeUnit.MILLISECONDS.convert(interval, units);
        } else {
            this.serverAliveIntervalMSec = SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID;
        }
    }
    
    public int getServerAliveInterval() {
        return this.serverAliveIntervalMSec;
    }
    
    public void setServerAliveCountMax(int count) 
    {
        if( count >= 0) {
            this.serverAliveCountMax = count;
        } else {
            this.serverAliveCountMax = SSHCLIENT_SERVER_ALIVE_COUNT_INVALID;
        }
    }
    
    public int getServerAliveCountMax() {
        return serverAliveCountMax;
    }
    
    /**
     * Get the per user connections limit. The default is -1 (no limit).
     */
    public int getUserConnectionLimit()
    {
        return this.userConnectionLimit;
    }
    
    public void setUserConnectionLimit(int userConnectionLimit)
    {
        this.userConnectionLimit = userConnectionLimit;
    }
    
    private Integer connectTimeout;
    
    public Integer getConnectTimeout()
    {
        return connectTimeout;
    }
    
    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * Applicable for pooled implementation
     * Connections are maintained and reused.
     * 
     * @param conn
     *            the bounded resource in the connection pool
     * @return
     *         the underlying pooled connection to be used
     */
    protected JSch getConnection(SSHWrappedConnection conn) {
        JSch jsch = null;

        if (conn instanceof SSHConnectionPool.SSHWrappedConnectionImpl) {
            jsch = ((SSHConnectionPool.SSHWrappedConnectionImpl) conn).getConnection();
        } else {
            jsch = new JSch();
        }

        return jsch;
    }
    
    /**
     * Creates a session from the given JSch object and applies the connection parameters to it.
     * Applicable for both pooled and unpooled implementations
     *
     * @param jsch
     *            the JSch object used to create the session
     * @throws JSchException 
     * @throws SSHException 
     */
    @SuppressWarnings("unused")
    protected Session applySSHParameters(JSch jsch) throws SSHException, JSchException
    {

        if (sshCreds == null) {
            throw new IllegalStateException ("SSHCredentials are null");
        }

        if (!sshCreds.valid()) {
            // reject credential if invalid
            throw new SSHException (8, "Invalid credentials");
        }

        // user info is required to store &/or retrieve user name and password
        SSHUserInfo userInfo = null;

        if (sshCreds instanceof SSHKeysCredential) {
            SSHKeysCredential cred = (SSHKeysCredential) sshCreds;

            // set private key; SSHUserInfo supplies an empty passphrase
            jsch.addIdentity(null, cred.getPrivateKey().getBytes(), null, null);
            userInfo = new SSHUserInfo();
        } else if (sshCreds instanceof SSHPasswordCredential) {
            SSHPasswordCredential cred = (SSHPasswordCredential)sshCreds;
            userInfo = new SSHUserInfo(cred.getUsername(), cred.getPassword());
        }

        if (userInfo == null) {
            // reject credential if unknown
            throw new SSHException (8, "Credential not supported");
        }

        Session jschSession = jsch.getSession (sshCreds.getUsername(),
                this.sshConnectionParams.getMachineName(), this.sshConnectionParams.getSshdPort());
        jschSession.setUserInfo(userInfo);

        if (preferredAuthentications != null) {
            if (logger.isDebugEnabled()) {
				logger.debug(String.format("SSHProcessBuilder: Setting %s=%s",
						SSHCLIENT_PREFERRED_AUTHENTICATIONS, preferredAuthentications));
			}
            jschSession.setConfig(SSHCLIENT_PREFERRED_AUTHENTICATIONS, preferredAuthentications);
        }
        
        if(getServerAliveInterval() != SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID) {
            logger.info(String.format("SSHProcessBuilder: Setting ServerAliveInterval=%d ms",
                    getServerAliveInterval()));
            jschSession.setServerAliveInterval(getServerAliveInterval());
        }
        
        if( getServerAliveCountMax() != SSHCLIENT_SERVER_ALIVE_COUNT_INVALID ) {
            if (logger.isDebugEnabled()) {
				logger.debug(String.format("SSHProcessBuilder: Setting ServerAliveCountMax=%d", getServerAliveCountMax()));
			}
            jschSession.setServerAliveCountMax(getServerAliveCountMax());
        }

        String kexAlgs;
        if (proxyType != null) {
            SSHUtils.setProxyInSession(jschSession, proxyType, proxyHost, proxyPort, proxyUser, proxyPassword);
        }
        kexAlgs = SSHCLIENT_KEX_PROPERTY.get();
        if (kexAlgs != null) {
            // optional override of the kex algorithm list
            kexAlgs = kexAlgs.trim();
            if (!kexAlgs.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("SSHConnection: Setting KexAlgorithm=" + kexAlgs);
                }
                jschSession.setConfig(SSHCLIENT_KEX_ALGORITHMS, kexAlgs);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SSHConnection: KexAlgorithms property=" + kexAlgs);
            logger.debug("SSHConnection: JSch kex=" + jschSession.getConfig(SSHCLIENT_KEX_ALGORITHMS));
        }
        
        return jschSession;
    } // end applySSHParameters

    /**
     * Generic implementation of {@link UserInfo} interface. The only parameters
     * retrieved are username and password. <p>
     * 
     * Other parameters can be handled based on user requirement.
     */
    private static class SSHUserInfo implements UserInfo
    {

        // instance variables
        String password = "", username = "";

        /**
         * Default constructor. Use {@link #SSHUserInfo(String, String)} instead
         */
        public SSHUserInfo() {
            // just use the default credentials (blank user & password).
        }

        /**
         * Create user credentials with the given userid and password. This information
         * will be used during the password authentication.
         * 
         * @param user
         *            the userid
         * @param pwd
         *            the user password.
         */
        public SSHUserInfo(String user, String pwd) {
            // construct
            this.username = user;
            this.password = pwd;
        } // end SSHUserInfo

        public String getUsername()
        {
            return username;
        } // end getUsername

        @Override
        public String getPassword()
        {
            return password;
        } // end getPassword

        
        @Override
        public boolean promptPassphrase(String txt)
        {
            return true;
        } // end promptPassphrase

        @Override
        public boolean promptYesNo(String txt)
        {
            return true;
        } // end promptYesNo

        @Override
        public void showMessage(String txt)
        {
        } // end showMessage

        @Override
        public String getPassphrase()
        {
            return "";
        } // end getPassphrase

        @Override
        public boolean promptPassword(String message)
        {
            return true;
        } // end promptPassword

        public String toString() {
            return username;
        }
    } // end class SSHUserInfo
    
    public interface SSHConnectionCredential
    {
        /**
         * Get the username to use for authenticating for ssh connections
         * @return the user name
         */
        public String getUsername();
        
        
        /**
         * setUsername Sets the username to the value of the paramter passed
         */
        
        public void setUsername(String username);
        /**
         * Get the security token /or credential to be used for ssh connections. Depending on the nature of input, this information may
         * be used (e.g. when caching the key to a session)
         * 
         * @return  the security token to be used
         */
        public String getSecurityToken();

        /**
         * Defines if the connections details are valid  
         * @return
         *          true if the credential is valid
         *          false otherwise
         */
        public boolean valid();
    } // end interface SSHConnectionCredential

} // end class SSHConnection
