package oracle.sysman.gcagent.sshclient;

import java.util.HashMap;
import java.util.Map;

import oracle.sysman.gcagent.common.StringUtils;

/**
 * Allow a limit set the maximum number of connections per user. It maintains a map of currently executing ids and allows addition and removal of
 * ids.
 *
 */
public class BoundedSSHConnections<T>
{

    private final Map<String, T> connections;
    private int                  limit;
    private SSHObjectFactory<T>  factory;

    /**
     * Initialize the per user connections with the limit
     * 
     * @param limit
     *            Concurrent connection limit
     * @param factory
     *            the type of resource to create for the connection
     */
    public BoundedSSHConnections(int limit, SSHObjectFactory<T> factory) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid limit set for user connections :" + limit);
        }

        this.limit = limit;
        this.factory = factory;
        connections = new HashMap<String, T>(limit);
    }

    /**
     * 
     * @param executionID
     *            ID corresponding to the execution to be added
     * @throws SSHBoundedResourceException
     *             if the ssh connections list has reached its maximum capacity
     * @throws DuplicateIDException
     *             if an execution with the same Id is being requested
     * @return the resource corresponding to the connection
     */
    public T addConnection(String executionID) throws SSHBoundedResourceException, DuplicateIDException {
        T object = null;

        if (StringUtils.isEmpty(executionID)) {
            throw new IllegalArgumentException("valid executionID must be provided");
        }

        synchronized (connections) {
            if (connections.containsKey(executionID)) {
                throw new DuplicateIDException(String.format("An entry with id={%s} already exists", executionID));
            } else if (connections.size() == limit) {
                throw new SSHBoundedResourceException(String.format("{%s} cannot be accepted as the list already contains %d entries",
                        executionID, limit));
            } else {
                object = factory.createObject();
                connections.put(executionID, object);
            }
        }
        return object;
    }

    /**
     * Dump the information of the current connections within the ssh pool
     * 
     * @return
     *         a string containing a representation of the current ssh connections
     */
    public String dumpConnections() {
        String ret;
        synchronized (connections) {
            ret = String.format("Count=%s: Entries=%s", + connections.size(), connections.entrySet());
        }
        return ret;
    }

    /**
     * 
     * @param executionID
     *            ID corresponding to the execution to be removed
     * @throws SSHBoundedResourceException
     *             if the ssh connections list does not contain the entry
     * @return the resource corresponding to the connection
     */
    public T removeConnection(String executionID) throws SSHBoundedResourceException {
        T object = null;

        if (StringUtils.isEmpty(executionID)) {
            throw new IllegalArgumentException("valid executionID must be provided");
        }

        synchronized (connections) {
            if (!connections.containsKey(executionID)) {
                throw new SSHBoundedResourceException(String.format("ID {%s} not found in the ssh connection list", executionID));
            } else {
                object = connections.remove(executionID);
            }
        }
        return object;
    }

    /**
     * Determine how many current connections are there
     * 
     * @return
     *         the number of current connections
     */
    public int getSize() {
        int count = -1;
        synchronized (connections) {
            count = connections.size();
        }
        return count;
    }
}
