/*
 * Failure to list the content of a remote cache or of its local source.
 */
package oracle.sysman.gcagent.util.remote;

public class RemoteCacheListingException extends RemoteCacheException
{
    private static final long serialVersionUID = 1L;

    public RemoteCacheListingException(String msg)
    {
        super(msg);
    }

    public RemoteCacheListingException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
