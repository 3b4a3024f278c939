/*
 * Thrown when a request lacks a property the fetchlet needs.
 */
package oracle.sysman.emSDK.agent.fetchlet.exception;

public class MissingParameterException extends FetchletException
{
    private static final long serialVersionUID = 1L;

    public MissingParameterException(FetchletExceptionType type, String msg)
    {
        super(type, msg);
    }
}
