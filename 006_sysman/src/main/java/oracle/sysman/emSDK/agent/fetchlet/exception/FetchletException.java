/*
 * Thrown by a fetchlet when a collection fails. The type tells a wrong request (USEAGE_EXCEPTION)
 * from a fault inside (INTERNAL_EXCEPTION), from one the agent raises as a collection alert
 * (ALERTABLE_EXCEPTION) and from a metric that has no fetch descriptor; a fetchlet may hand along
 * the part of the result it got.
 */
package oracle.sysman.emSDK.agent.fetchlet.exception;

import oracle.sysman.emSDK.agent.datacollection.CollectionResult;

public class FetchletException extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum FetchletExceptionType
    {
        USEAGE_EXCEPTION,
        INTERNAL_EXCEPTION,
        ALERTABLE_EXCEPTION,
        NO_FETCH_DESCRIPTOR_EXCEPTION
    }

    private final FetchletExceptionType type;
    private final transient CollectionResult result;

    public FetchletException(FetchletExceptionType type, String msg)
    {
        this(type, msg, null, null);
    }

    public FetchletException(FetchletExceptionType type, String msg, Throwable cause)
    {
        this(type, msg, cause, null);
    }

    public FetchletException(FetchletExceptionType type, String msg, Throwable cause,
                             CollectionResult result)
    {
        super(msg, cause);
        this.type = type;
        this.result = result;
    }

    public FetchletExceptionType getExceptionType()
    {
        return type;
    }

    public CollectionResult getCollectionResult()
    {
        return result;
    }

    /** The column the failure is about. */
    private String columnName;

    /**
     * A failure about one column of the result (e.g. a compute expression that cannot be
     * evaluated).
     */
    public FetchletException(FetchletExceptionType type, String msg, String columnName,
                             Throwable cause, CollectionResult result)
    {
        this(type, msg, cause, result);
        this.columnName = columnName;
    }

    public String getColumnName()
    {
        return columnName;
    }
}
