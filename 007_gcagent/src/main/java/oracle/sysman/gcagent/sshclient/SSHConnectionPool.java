package oracle.sysman.gcagent.sshclient;

import com.jcraft.jsch.JSch;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.common.StringUtils;

/**
 * Manages a per-user pool of SSH connections. Ensures that the per-user limits
 * are adhered to by denying all processes executing SSH interactions post such
 * a condition
 *
 */
public class SSHConnectionPool
{
    private static final SSHObjectFactory<JSch> sshObjectFactory  = new SSHObjectFactory<JSch>() {
                                                                      @Override
                                                                      public JSch createObject() {
                                                                          return new JSch();
                                                                      };
                                                                  };

    private static final int                    POOL_INVALID_USERLIMIT = -1;
    private static final SSHConnectionPool      instance               = new SSHConnectionPool();
    private final Map<SSHConnectionID, BoundedSSHConnections<JSch>>           resources              = new HashMap<SSHConnectionID, BoundedSSHConnections<JSch>>();
    private int                                 userConnectionLimit    = POOL_INVALID_USERLIMIT;
    private boolean                             disabled               = false;

    /**
     * Returns the singular instance of the pool object
     * 
     * @return the instance
     */
    public static SSHConnectionPool getInstance() {
        return instance;
    } // end getInstance

    private SSHConnectionPool() {
        // do not allow others to create the instance
    } // end SSHConnectionPool

    /**
     * One time initialization of the pool, post which a positive userConnectionLimit cannot be changed.
     * A limit &lt;= 0 disables the pool.
     * @param userConnectionLimit
     *            the limit for number of connections with SSHD
     * @throws SSHConnectionPoolReInitException
     *             if an attempt is made to reinitialize the pool after it has already
     *             been set
     */
    public synchronized void initialize(int userConnectionLimit) throws SSHConnectionPoolReInitException {
        if (this.userConnectionLimit > 0) {
            throw new SSHConnectionPoolReInitException("SSHConnectionPool was previously initialized");
        }
        this.userConnectionLimit = userConnectionLimit;
        this.disabled = false;
        if (this.userConnectionLimit <= 0) {
           this.disabled = true;
        }
    } // end initialize

    public synchronized boolean isDisabled() {
        return disabled;
    }
    /**
     * Reserves a resource in the pool indicating that a process has been initiated.
     * 
     * @param connectionID
     *            the userID under whom the connection would be made.
     * @param executionID
     *            the unique Id representing this particular execution for the
     *            provided userID
     * @throws SSHBoundedResourceException
     *             if the quota for the user to use the SSHD has been exhausted
     * @throws DuplicateIDException
     *             if an attempt to reuse an existing executionID is made before it is released in the pool
     * @return the wrapped connection to the user, or null if the pool is disabled
     */
    public SSHWrappedConnection reserveConnection(SSHConnectionID connectionID, String executionID) throws SSHBoundedResourceException,
            DuplicateIDException {
        if (disabled) {
            return null;
        }
        if (connectionID == null || StringUtils.isEmpty(executionID)) {
            throw new IllegalArgumentException("resourceID and executionID must be valid");
        }

        if (userConnectionLimit <= 0) {
            throw new IllegalStateException("SSHConnection Pool not initialized");
        }

        SSHWrappedConnection wrappedConnection = null;
        synchronized (resources) {
            BoundedSSHConnections<JSch> sshUserConnections = resources.get(connectionID);
            if (sshUserConnections == null) {
                sshUserConnections = new BoundedSSHConnections<JSch>(userConnectionLimit, sshObjectFactory);
                resources.put(connectionID, sshUserConnections);
            }

            JSch object = sshUserConnections.addConnection(executionID);
            assert object != null;
            wrappedConnection = new SSHWrappedConnectionImpl(object);
        }
        return wrappedConnection;
    } // end reserveConnection

    /**
     * Release a resource in the pool indicating that a process has been completed.
     *      
     * @param connectionID
     *            the userID under whom the connection would be made.
     * @param executionID
     *            the unique Id representing this particular execution for the
     *            provided userID
     * @throws SSHBoundedResourceException
     *             if there is an attempt to release an unknown resource
     * @return the wrapped connection to the user that was a part of the pool, or null if the pool is disabled
     */
    public SSHWrappedConnection releaseConnection(SSHConnectionID connectionID, String executionID) throws SSHBoundedResourceException {
        if (disabled) { 
            return null;
        }
        if (connectionID == null || StringUtils.isEmpty(executionID)) {
            throw new IllegalArgumentException("resourceID and executionID must be valid");
        }

        if (userConnectionLimit <= 0) {
            throw new IllegalStateException("SSHConnection Pool not initialized");
        }

        SSHWrappedConnection wrappedConnection = null;
        synchronized (resources) {
            BoundedSSHConnections<JSch> sshUserConnections = resources.get(connectionID);
            if (sshUserConnections == null) {
                throw new SSHBoundedResourceException(String.format("ConnectionID {%s} not found in the resource pool",
                        connectionID.toString()));
            }

            JSch object = sshUserConnections.removeConnection(executionID);
            assert object != null;
            wrappedConnection = new SSHWrappedConnectionImpl(object);
        }
        return wrappedConnection;
    }

    /**
     * Get the number of connections in the pool for a given connectionID.
     * 
     * @param connectionID
     *            the identifying information of the connections to count
     * @return the count of current connections
     */
    public int getCount(SSHConnectionID connectionID) throws SSHBoundedResourceException {
        int count = -1;
        if(connectionID==null) {
            throw new IllegalArgumentException("connectionID cannot be null");
        }
        synchronized (resources) {
            BoundedSSHConnections<JSch> sshUserConnections = resources.get(connectionID);
            if (sshUserConnections == null) {
                throw new SSHBoundedResourceException(String.format("ConnectionID {%s} not found in the resource pool",
                        connectionID.toString()));
            }
            count = sshUserConnections.getSize();
        }

        return count;
    } // end getCount

    /**
     * Implements  the {@link SSHWrappedConnection} interface
     *
     */
    public static class SSHWrappedConnectionImpl implements SSHWrappedConnection
    {
        private JSch poolResource;

        /**
         * Create the wrapped connection
         * 
         * @param res
         *            the JSch object to use
         */
        public SSHWrappedConnectionImpl(JSch res) {
            this.poolResource = res;
        } // end SSHWrappedConnectionImpl

        @Override
        public JSch getConnection()
        {
            return poolResource;
        }
    } // end class SSHWrappedConnectionImpl

    /**
     * Indicates an attempt to re-initialize the pool after it was initialized
     */
    public static class SSHConnectionPoolReInitException extends SSHException {

        private static final long serialVersionUID = 1L;

        public SSHConnectionPoolReInitException(String msg) {
            super(msg);
        }

        public SSHConnectionPoolReInitException(String msg, Throwable t) {
            super(msg, t);
        }
    } // end class SSHConnectionPoolReInitException
} // end class SSHConnectionPool
