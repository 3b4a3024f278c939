/*
 * Stand-in for the vendor's connection pool exception (oracle.ucp), which no public registry
 * serves.
 */
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UniversalConnectionPoolException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
