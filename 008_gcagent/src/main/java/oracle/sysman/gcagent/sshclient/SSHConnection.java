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
 * SSH connection base class.
 *
 */
public abstract class SSHConnection
{
	private static final int USER_RESOURCE_NO_LIMIT = -1;
	private static final Logger logger = LoggerFactory.getLogger(SSHConnection.class);
	private static final String SSHCLIENT_PREFERRED_AUTHENTICATIONS = "PreferredAuthentications";
	/** SSH server alive sentinel value for unused parameters */
	public static final int SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID = -1;
	public static final int SSHCLIENT_SERVER_ALIVE_COUNT_INVALID = -1;
	/** default SSH server keep alive interval */
	public static final int SSHCLIENT_SERVER_ALIVE_INTERVAL_DEFAULT = 150;
	/** default configuration SSH server keep alive check max tries */
	public static final int SSHCLIENT_SERVER_ALIVE_COUNT_DEFAULT = 99999;
	/** default SSH connection timeout value, milliseconds */
	public static final int DEFAULT_SSHCLIENT_CONNECTION_TIMEOUT = 30000; //  30 seconds
	/** key exchange algorithms property value */
	private static final String SSHCLIENT_KEX_ALGORITHMS = "kex";
	private static final ConfigProperty<String> SSHCLIENT_KEX_PROPERTY = Config.newStringProperty(
			"sshKexAlgorithms", null);

	private int userConnectionLimit;

	private SSHConnectionParameters sshConnectionParams;

	private SSHConnectionCredential sshCreds;

	private String preferredAuthentications;

	private int serverAliveIntervalMSec;

	private int serverAliveCountMax;

	private ProxyType proxyType;

	private String proxyHost;

	private int proxyPort;

	private String proxyUser;

	private String proxyPassword;

	private Integer connectTimeout;

	/**
	 * Base constructor for SSHConnection class
	 */
	public SSHConnection()
	{
		setUserConnectionLimit(USER_RESOURCE_NO_LIMIT);
		sshConnectionParams = new SSHConnectionParameters();
		sshCreds = null;
		preferredAuthentications = null;
		serverAliveIntervalMSec = SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID;
		serverAliveCountMax = SSHCLIENT_SERVER_ALIVE_COUNT_INVALID;
		connectTimeout = null;
	}

	/**
	 * Set the SSH connection parameters
	 *
	 * @param connectParams
	 *            input connection parameters
	 */
	public void setConnectionParameters(SSHConnectionParameters connectParams)
	{
		sshConnectionParams = connectParams;
	}

	/**
	 * Get the SSH connection parameters
	 *
	 * @return
	 *            input connection parameters
	 */
	public SSHConnectionParameters getConnectionParameters()
	{
		return sshConnectionParams;
	}

	/**
	 * Set the SSH credentials
	 *
	 * @param sshCreds
	 *            SSH credentials
	 */
	public void setSSHCredentials(SSHConnectionCredential sshCreds)
	{
		this.sshCreds = sshCreds;
	}

	/**
	 * Get SSH credentials
	 *
	 * @return
	 *            the SSH crendential set for this connection
	 */
	public SSHConnectionCredential getSSHCredential()
	{
		return sshCreds;
	}

	/**
	 * Indicate the preferred authentications in the order they should be used
	 * (e.g. "password,publickey") when/if negotiating with the server.
	 *
	 * @param authentications list of authentications in preferred order
	 */
	public void usePreferredAuthentications(String authentications)
	{
		if (!StringUtils.isEmpty(authentications))
			preferredAuthentications = authentications;
		else
			preferredAuthentications = null;
	}

	/**
	 * Indicate that a proxy should be used when making SSH connections.
	 *
	 * @param type proxy type
	 * @param proxyHost name of host acting the role of the proxy
	 * @param proxyPort port number for proxy connection
	 */
	public void setProxySettings(ProxyType type, String proxyHost, int proxyPort)
	{
		setProxySettings(type, proxyHost, proxyPort, null, null);
	}

	/**
	 * Indicate that a proxy should be used when making SSH connections.
	 *
	 * @param type proxy type
	 * @param proxyHost name of host acting the role of the proxy
	 * @param proxyPort port number for proxy connection
	 * @param proxyUser userName to authenticate to proxy (not SSH server).
	 * @param proxyPassword password to authenticate proxyUser on proxy (not SSH server)
	 */
	public void setProxySettings(ProxyType type, String proxyHost, int proxyPort, String proxyUser,
			String proxyPassword)
	{
		GeneralUtils.checkNullArg(type, "Null proxy type");
		StringUtils.checkEmpty(proxyHost, "proxyHost");
		if (proxyPort <= 0)
			throw new IllegalArgumentException("proxyPort must be positivie (not " + proxyPort + ")");

		this.proxyType = type;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Set server alive interval in the given units; it is stored in milliseconds.
	 *
	 * @param interval SSH server alive interval in units specified.
	 * @param units the time specification
	 */
	public void setServerAliveInterval(int interval, TimeUnit units)
	{
		if (interval >= 0)
			this.serverAliveIntervalMSec = (int) TimeUnit.MILLISECONDS.convert(interval, units);
		else
			this.serverAliveIntervalMSec = SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID;
	}

	/**
	 * Get server alive interval (milliseconds).
	 *
	 * @return SSH server alive interval in milliseconds.
	 */
	public int getServerAliveInterval()
	{
		return this.serverAliveIntervalMSec;
	}

	/**
	 * Set server alive count max.
	 *
	 * @param count the number of unresponded SSH server alive packets
	 */
	public void setServerAliveCountMax(int count)
	{
		if (count >= 0)
			this.serverAliveCountMax = count;
		else
			this.serverAliveCountMax = SSHCLIENT_SERVER_ALIVE_COUNT_INVALID;
	}

	/**
	 * Get server alive count max.
	 *
	 * @return the number of unresponded SSH server alive packets
	 */
	public int getServerAliveCountMax()
	{
		return this.serverAliveCountMax;
	}

	/**
	 * Get the user connection limit.
	 *
	 * @return the user connection limit; -1 means no limit
	 */
	public int getUserConnectionLimit()
	{
		return userConnectionLimit;
	}

	/**
	 * Set the user connection limit.
	 *
	 * @param userConnectionLimit
	 *            the user connection limit; -1 means no limit
	 */
	public void setUserConnectionLimit(int userConnectionLimit)
	{
		this.userConnectionLimit = userConnectionLimit;
	}

	/**
	 * Get the timeout (msec) for connecting to the SSH server.
	 *
	 * @return connect timeout if specified or null
	 */
	public Integer getConnectTimeout()
	{
		return connectTimeout;
	}

	/**
	 * Set connect timeout
	 *
	 * @param connectTimeout
	 *            connect timeout (msec)
	 */
	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Returns the JSch connection for the wrapped connection specified. If the
	 * wrapped connection is not a pooled connection then a new instance JSch is returned.
	 *
	 * @param conn
	 *            the wrapped connection instance
	 * @return  the raw JSch connection instance.
	 */
	protected JSch getConnection(SSHWrappedConnection conn)
	{
		JSch jsch = null;
		if (conn instanceof SSHConnectionPool.SSHWrappedConnectionImpl)
			jsch = ((SSHConnectionPool.SSHWrappedConnectionImpl) conn).getConnection();
		else
			jsch = new JSch();

		return jsch;
	}

	/*
	 * Use the information passed in to return a session that has all of the
	 * parameters that are needed to get the desired SSHSession connection
	 *
	 * @param jsch
	 *            Instance to get parameters
	 *
	 * @return Session containing all the information to connect
	 *
	 * @throws SSHException
	 * @throws JSchException
	 */
	protected Session applySSHParameters(JSch jsch)
			throws SSHException,
			JSchException
	{
		if (sshCreds == null)
			throw new IllegalStateException("SSHCredentials are null");

		// error code 8: credential problem
		if (!sshCreds.valid())
			throw new SSHException(8, "Invalid credentials");

		SSHUserInfo userInfo = null;
		if (sshCreds instanceof SSHKeysCredential)
		{
			SSHKeysCredential cred = (SSHKeysCredential) sshCreds;
			jsch.addIdentity(null, cred.getPrivateKey().getBytes(), null, null);
			userInfo = new SSHUserInfo();
		}
		else if (sshCreds instanceof SSHPasswordCredential)
		{
			SSHPasswordCredential cred = (SSHPasswordCredential) sshCreds;
			userInfo = new SSHUserInfo(cred.getUsername(), cred.getPassword());
		}

		if (userInfo == null)
			throw new SSHException(8, "Credential not supported");

		Session jschSession = jsch.getSession(sshCreds.getUsername(), sshConnectionParams.getMachineName(),
				sshConnectionParams.getSshdPort());

		jschSession.setUserInfo(userInfo);

		// Setup configuration values to the JCraft session
		if (preferredAuthentications != null)
		{
			if (logger.isDebugEnabled())
				logger.debug(String.format("SSHProcessBuilder: Setting %s=%s", SSHCLIENT_PREFERRED_AUTHENTICATIONS,
						preferredAuthentications));
			jschSession.setConfig(SSHCLIENT_PREFERRED_AUTHENTICATIONS, preferredAuthentications);
		}
		if (getServerAliveInterval() != SSHCLIENT_SERVER_ALIVE_INTERVAL_INVALID)
		{
			logger.info(String.format("SSHProcessBuilder: Setting ServerAliveInterval=%d ms",
					getServerAliveInterval()));
			jschSession.setServerAliveInterval(getServerAliveInterval());
		}
		if (getServerAliveCountMax() != SSHCLIENT_SERVER_ALIVE_COUNT_INVALID)
		{
			if (logger.isDebugEnabled())
				logger.debug(String.format("SSHProcessBuilder: Setting ServerAliveCountMax=%d",
						getServerAliveCountMax()));
			jschSession.setServerAliveCountMax(getServerAliveCountMax());
		}

		if (proxyType != null)
			SSHUtils.setProxyInSession(jschSession, proxyType, proxyHost, proxyPort, proxyUser, proxyPassword);

		// key exchange algorithms override via property
		String kexAlgs = null;
		if (SSHCLIENT_KEX_PROPERTY.get() != null)
		{
			kexAlgs = SSHCLIENT_KEX_PROPERTY.get().trim();
			if (!kexAlgs.isEmpty())
			{
				if (logger.isDebugEnabled())
					logger.debug("SSHConnection: Setting KexAlgorithm=" + kexAlgs);
				jschSession.setConfig(SSHCLIENT_KEX_ALGORITHMS, kexAlgs);
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("SSHConnection: KexAlgorithms property=" + kexAlgs);
			logger.debug("SSHConnection: JSch kex=" + jschSession.getConfig(SSHCLIENT_KEX_ALGORITHMS));
		}

		return jschSession;
	}

	private static class SSHUserInfo implements UserInfo
	{
		String password = "";
		String username = "";

		public SSHUserInfo()
		{
		}

		public SSHUserInfo(String user, String pwd)
		{
			username = user;
			password = pwd;
		}

		public String getUsername()
		{
			return username;
		}

		public String getPassword()
		{
			return password;
		}

		/* (non-Javadoc)
		 * @see com.jcraft.jsch.UserInfo#promptPassphrase(java.lang.String)
		 */
		public boolean promptPassphrase(String txt)
		{
			return true;
		}

		/* (non-Javadoc)
		 * @see com.jcraft.jsch.UserInfo#promptYesNo(java.lang.String)
		 */
		public boolean promptYesNo(String txt)
		{
			return true;
		}

		/* (non-Javadoc)
		 * @see com.jcraft.jsch.UserInfo#showMessage(java.lang.String)
		 */
		public void showMessage(String txt)
		{
		}

		/* (non-Javadoc)
		 * @see com.jcraft.jsch.UserInfo#getPassphrase()
		 */
		public String getPassphrase()
		{
			return "";
		}

		/* (non-Javadoc)
		 * @see com.jcraft.jsch.UserInfo#promptPassword(java.lang.String)
		 */
		public boolean promptPassword(String message)
		{
			return true;
		}

		/**
		 * for debug purposes.
		 *
		 * @return username
		 */
		@Override
		public String toString()
		{
			return username;
		}
	}

	/**
	 * interface for SSH credential implementation.
	 *
	 */
	public interface SSHConnectionCredential
	{
		/**
		 * Get username.
		 *
		 * @return the user name
		 */
		String getUsername();

		/**
		 * Set username
		 *
		 * @param username a user name
		 */
		void setUsername(String username);

		/**
		 * Return the security token as one required by the underlying transport
		 * and protocol being used to establish the connection.
		 *
		 * @return the security token
		 */
		String getSecurityToken();

		/**
		 * Determine if the credential is valid
		 *
		 * @return true if the credential is valid, false otherwise.
		 */
		boolean valid();
	}
}
