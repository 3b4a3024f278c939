/*
 * A failure of a fetchlet's collection, with its kind: an internal fault, a wrong use (bad
 * parameters), a condition to alert on, or a missing fetch descriptor.
 * (Minimal members written by the clis helper; the sdk helper owns this class.)
 */
package oracle.sysman.emSDK.agent.fetchlet.exception;

public class FetchletException extends Exception
{
    public enum FetchletExceptionType
    {
        INTERNAL_EXCEPTION, USEAGE_EXCEPTION, ALERTABLE_EXCEPTION, NO_FETCH_DESCRIPTOR_EXCEPTION
    }

    private final FetchletExceptionType exceptionType;

    public FetchletException(FetchletExceptionType exceptionType, String message)
    {
        super(message);
        this.exceptionType = exceptionType;
    }

    public FetchletExceptionType getExceptionType()
    {
        return exceptionType;
    }
}
