/*
 * Thrown by a receivelet or by the agent's receivelet callbacks. The type tells a wrong use
 * (USEAGE_EXCEPTION) from a fault inside (INTERNAL_EXCEPTION) and from one that the agent raises
 * as an alert (ALERTABLE_EXCEPTION); the target it concerns may be null.
 */
package oracle.sysman.emSDK.agent.receivelet;

import oracle.sysman.emSDK.agent.TargetID;

public class ReceiveletException extends Exception
{
    private static final long serialVersionUID = 1L;

    public enum ReceiveletExceptionType
    {
        USEAGE_EXCEPTION,
        INTERNAL_EXCEPTION,
        ALERTABLE_EXCEPTION
    }

    private final ReceiveletExceptionType type;
    private final TargetID targetId;

    public ReceiveletException(ReceiveletExceptionType type, String msg, TargetID targetId)
    {
        this(type, msg, targetId, null);
    }

    public ReceiveletException(ReceiveletExceptionType type, String msg, TargetID targetId,
                               Throwable cause)
    {
        super(msg, cause);
        this.type = type;
        this.targetId = targetId;
    }

    public ReceiveletExceptionType getType()
    {
        return type;
    }

    public TargetID getTargetId()
    {
        return targetId;
    }

    @Override
    public String toString()
    {
        return type + ": " + getMessage() + (getCause() != null ? " (" + getCause() + ")" : "");
    }
}
