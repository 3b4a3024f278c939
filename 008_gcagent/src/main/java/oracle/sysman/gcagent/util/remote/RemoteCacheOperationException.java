/*
 * A submitted remote cache operation ended with an exception.
 */
package oracle.sysman.gcagent.util.remote;

public class RemoteCacheOperationException extends RemoteCacheException
{
    private static final long serialVersionUID = 1L;

    public RemoteCacheOperationException(String msg)
    {
        super(msg);
    }

    public RemoteCacheOperationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
