/*
 * Raised by a fetchlet when collecting the metric on this target cannot succeed until something
 * changes (e.g. the target lacks the feature); the agent then stops scheduling that collection.
 */
package oracle.sysman.emSDK.agent.fetchlet.exception;

public class IrrecoverableMetricCollectionException extends FetchletException
{
    private static final long serialVersionUID = 1L;

    public IrrecoverableMetricCollectionException(String message)
    {
        super(FetchletExceptionType.ALERTABLE_EXCEPTION, message);
    }
}
