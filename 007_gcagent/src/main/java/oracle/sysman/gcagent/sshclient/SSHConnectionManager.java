/*
 * Shares one connected JSch session per SSH endpoint so that several exec channels can run over it
 * instead of each opening its own session. A singleton keeps a concurrent map from an endpoint key
 * (user, host, port and the hash of the credential's security token) to a SessionHandler, created
 * on first request. Each handler builds and connects a session on demand through
 * SSHConnection.applySSHParameters and wraps it in a CachedSessionWrapper, which opens exec
 * channels and counts how many are open. Callers must match every obtainChannel with one
 * disconnectSession call, because an invalidated wrapper disconnects its session only when that
 * count returns to zero.
 */
package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;

/**
 * Singleton class to hold session details to enable channels to be opened on the same session.
 */

public class SSHConnectionManager
{

    /**
     * Private so that the static instance below is the only manager.
     */
    private SSHConnectionManager() {
        
    }
    private static final SSHConnectionManager instance = new SSHConnectionManager();
    /**
     * ConcurrentHashMap lets getSessionHandler read without locking in the common case where the
     * handler already exists.
     */
    private final Map <SSHConnectionKey, SessionHandler> connectionMap = new ConcurrentHashMap<SSHConnectionKey, SessionHandler>(); 
    public static  ConfigProperty<Integer> MAX_SESSIONS     = Config.newIntProperty(
            "maxCachedSSHSessions", 4);
    private static final int DEFAULT_MAX_SESSIONS    = 4;
    private static final String CHANNEL_EXEC = "exec";
    private static final Logger logger                    = LoggerFactory.getLogger(SSHConnectionManager.class);

    /**
     * Identifies an endpoint by value, so separate SSHConnection objects with the same user, host,
     * port and token hash share one handler and session. The security token itself is not stored,
     * only its hashCode.
     */
    private class SSHConnectionKey {
        String user;
	String host;
	int port;
        int credentialHash;
        private SSHConnectionKey(SSHConnection connection) {
            if (connection == null) {
                throw new IllegalArgumentException("connection == null");
            }
            SSHConnection.SSHConnectionCredential creds = connection.getSSHCredential();
            if (creds == null) {
                throw new IllegalArgumentException("connection creds == null");
            }
            SSHConnectionParameters params = connection.getConnectionParameters();
            if (params == null) {
                throw new IllegalArgumentException("connection params == null");
            }
            user = creds.getUsername();
            host = params.getMachineName();
            port = params.getSshdPort();
            // A null security token throws NullPointerException here, so such a connection cannot
            // get a handler.
            credentialHash = creds.getSecurityToken().hashCode();

        }

        @Override
        public String toString()
        {
            // Used as the handler id, e.g. user admin, host hostA, port 22 gives "admin@hostA:22";
            // the credential hash is left out, so two keys can print the same text.
            return String.format ("%s@%s:%d", user, host, port);
        }

		/**
		 * Uses the same four fields as equals, which keeps map lookups consistent; a null host or
		 * user adds 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + credentialHash;
			result = prime * result + ((host == null) ? 0 : host.hashCode());
			result = prime * result + port;
			result = prime * result + ((user == null) ? 0 : user.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class match, so no subclass instance can equal a key.
			if (getClass() != obj.getClass())
				return false;
			SSHConnectionKey other = (SSHConnectionKey) obj;
			if (credentialHash != other.credentialHash)
				return false;
			if (host == null) {
				if (other.host != null)
					return false;
			} else if (!host.equals(other.host))
				return false;
			if (port != other.port)
				return false;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equals(other.user))
				return false;
			return true;
		} //end equals

    } //end SSHConnectionKey
    
    /**
     * Static singleton getInstance. Only way to obtain the SSHConnectionManager
     */
    public static SSHConnectionManager getInstance() 
    {
        return instance;
    } //end getinstance

    /**
     * Returns the existing session handler for a ssh endpoint, or creates a new session handler 
     * @param connection ssh connection details
     */
    public SessionHandler getSessionHandler(SSHConnection connection) {
            if (connection == null) {
                throw new IllegalArgumentException ("ssh connection = null");
            }
            // A fresh key per call works because lookup goes by equals and hashCode, not by
            // identity.
            SSHConnectionKey key = new SSHConnectionKey(connection);
            SessionHandler sessionHandler = connectionMap.get(key);
            // Double-checked creation: the re-check under the lock stops two threads that both
            // missed the first get from each creating and storing a handler for the same key.
            if (sessionHandler == null) {
                // first time for this connection; create new handler
                synchronized(this) {
                    // check if same handler created by some other thread
                    sessionHandler = connectionMap.get(key);
                    if (sessionHandler == null) {
                        // new one
                        sessionHandler = new SessionHandler (connection, key.toString());
                        connectionMap.put(key, sessionHandler);
                    }
                } //end synchronized
            } //end session handler
	    return sessionHandler;
    } //end get getSessionHandler

    /**
     * Removes the session handler for a ssh endpoint from the cache
     * @param connection ssh connection details
     */
    public void removeSessionHandler(SSHConnection connection) {
            if (connection == null) {
                throw new IllegalArgumentException ("ssh connection = null");
            }
            // Only the map entry goes away; the handler's cached session is not disconnected here,
            // and wrappers already handed out keep working. The next getSessionHandler call for
            // this endpoint builds a new handler and so a new session.
            SSHConnectionKey key = new SSHConnectionKey(connection);
            SessionHandler sessionHandler = connectionMap.get(key);
            String sessionId = null;
            if (sessionHandler != null) {
                sessionId =sessionHandler.id;
            }
            // Same monitor as creation, so a removal cannot land between another thread's re-check
            // and its put.
            synchronized (this) {
                connectionMap.remove (key);
            }
            if (logger.isDebugEnabled() && sessionId != null) {
                logger.debug (String.format ("CHANNEL : %s removed from connection cache", sessionId));
            }
    } //end get removeSessionHandler

    public static class CachedSessionWrapper implements SSHProcess.SessionWrapper {
        private Session session;
        private int openChannels;
        private int totalChannelsCreated;
        private boolean isValid;
        private String id;
        public CachedSessionWrapper (Session session, String id) {
            this.session = session;
            this.isValid = true;
            this.id = id;
        }

        @Override
        public boolean isValidSession()
        {
            // A wrapper counts as usable only while its session exists, is still connected and has
            // not been invalidated.
            return this.session != null && this.session.isConnected() && this.isValid;

        }

        /**
         * Stops SessionHandler.getSession from reusing this session, while channels already open
         * on it keep running until they close.
         */
        public void inValidateSession()
        {
            this.isValid = false;
        }

        synchronized public Channel obtainChannel() throws JSchException
        {
            Channel channel = null;
            if (this.session == null) {
                throw new IllegalStateException ("session==null");
            }
            // Counters change only after openChannel succeeds; on failure the wrapper is marked
            // invalid so the handler builds a new session on the next request, and the exception
            // is rethrown to the caller.
            try {
                channel = this.session.openChannel (CHANNEL_EXEC);
                openChannels ++;
                totalChannelsCreated ++;
                if (logger.isDebugEnabled()) {
                    logger.debug (String.format ("CHANNEL_OPEN : %s openChannels=%d totalChannelsCreated=%d", id, openChannels, totalChannelsCreated));
                }
                return channel;
            } catch (JSchException je) {
                // channel could not be opened; mark the session invalid
                isValid = false;
                logger.info (String.format ("SESSION_INVALIDATE : %s openChannels=%d", id, openChannels));
                throw je;
            }
        } //end obtainChannel
        
        @Override
        synchronized public void disconnectSession()
        {
            // Each call counts one channel as closed, whichever it was. Example: invalidated with
            // 2 open, the first call leaves 1 and keeps the session, the second reaches 0,
            // disconnects and nulls it, after which obtainChannel throws IllegalStateException.
            openChannels --;
                if (logger.isDebugEnabled()) {
                    logger.debug (String.format ("CHANNEL_CLOSE : %s openChannels=%d", id, openChannels));
                }
            if (!isValid && openChannels == 0) {
                // never going to use this explicitly again
                if (this.session != null && this.session.isConnected()) {
                    this.session.disconnect();
                }
                session = null;
                logger.info (String.format ("SESSION_DESTROY : %s", id));
            }
        }

        @Override
        public void setSessionAliveParams(int serverAliveInterval,
                int serverAliveCountMax)
        {
        }

        public String getId() {
            return id;
        }
    } //end cachedsessionwrapper

    /**
     * One handler per endpoint key; it holds at most one current wrapper, and sessionCount numbers
     * the sessions it has created.
     */
    public static class SessionHandler {
        private CachedSessionWrapper cachedSession;
        private SSHConnection connectionDetails;
        private String id;
        private int sessionCount = 0;
        public SessionHandler (SSHConnection connectionDetails, String id) {
            this.connectionDetails = connectionDetails;
            this.id = id;
        }
        synchronized public CachedSessionWrapper getSession (JSch jsch)
                throws SSHException, JSchException
        {
            if (jsch == null)
            {
                throw new IllegalArgumentException("jsch == null");
            }

            // A replaced wrapper is not closed here; its remaining channels close it through
            // disconnectSession once it is invalid.
            if (cachedSession == null || !(cachedSession.isValidSession()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Diag 27207618 : creating new session");
                }
                // Throws before any network work if the credentials are null, invalid or of an
                // unsupported type.
                Session newSession = connectionDetails.applySSHParameters(jsch);
                if (connectionDetails.getConnectTimeout() != null)
                {
                    // JSch treats this value as a timeout in milliseconds; without one, connect
                    // uses JSch's own default.
                    newSession.connect(connectionDetails.getConnectTimeout());
                } else
                {
                    newSession.connect();
                }
                sessionCount++;
                // E.g. the third session for handler "admin@hostA:22" gets the id
                // "admin@hostA:22[3]", which tags its channel log lines.
                String sessionWrapperId = String.format("%s[%d]", this.id, sessionCount);
                this.cachedSession = new CachedSessionWrapper(newSession, sessionWrapperId);
                logger.info (String.format ("SESSION_CREATE : %s", sessionWrapperId));

            }
            return this.cachedSession;
        }
    } //end session handler

} //end SSHConnectionManager
