/*
 * Thrown when the agent has no fetchlet of the name asked for.
 */
package oracle.sysman.emSDK.agent.fetchlet.exception;

public class UnknownFetchletException extends FetchletException
{
    private static final long serialVersionUID = 1L;

    public UnknownFetchletException(String fetchletName)
    {
        super(FetchletExceptionType.USEAGE_EXCEPTION, "unknown fetchlet " + fetchletName);
    }
}
