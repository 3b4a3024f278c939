/*
 * A submitted remote cache operation did not end in the time waited for it.
 */
package oracle.sysman.gcagent.util.remote;

public class RemoteCacheOperationTimeoutException extends RemoteCacheException
{
    private static final long serialVersionUID = 1L;

    public RemoteCacheOperationTimeoutException(String msg)
    {
        super(msg);
    }

    public RemoteCacheOperationTimeoutException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
