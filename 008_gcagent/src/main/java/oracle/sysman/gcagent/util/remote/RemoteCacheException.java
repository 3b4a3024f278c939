/*
 * Failure of a remote cache operation (listing, update, state).
 */
package oracle.sysman.gcagent.util.remote;

public class RemoteCacheException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RemoteCacheException(String msg)
    {
        super(msg);
    }

    public RemoteCacheException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
