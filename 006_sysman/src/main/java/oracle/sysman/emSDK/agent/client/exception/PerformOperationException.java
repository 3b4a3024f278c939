/*
 * Reports failures of job commands run on the agent. Every constructor files the exception under
 * the JOBCOMMAND subsystem and differs only in whether it takes a message, a cause, both or
 * neither.
 */
package oracle.sysman.emSDK.agent.client.exception;

import oracle.sysman.emSDK.agent.Message;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.TranslatedMessage;

public class PerformOperationException extends TMSubsystemException
{
    public PerformOperationException (Message message)
    {
        super (TMSubsystemException.Subsystem.JOBCOMMAND, message);
    }

    /**
     * Picks the message from the timeout code. If the code is OK or null, the error text is used
     * as given, or "exit code: N" when the text is null or empty, so exit code 3 with no text
     * gives "exit code: 3". Any other code gives a translated message carrying the error text, and
     * the exit code is then dropped.
     */
    public PerformOperationException (int exitCode, ExchangeErrorMsgID.Code userTimeoutCode, String commandProcError)
    {
        this (	(ExchangeErrorMsgID.Code.OK == userTimeoutCode || null == userTimeoutCode) ?
                    new HardcodedMessage (commandProcError==null||commandProcError.isEmpty() ? "exit code: "+exitCode : commandProcError) :
                    new TranslatedMessage (userTimeoutCode, commandProcError)	);
    }

    public PerformOperationException (Message message, Throwable throwable)
    {
        super (TMSubsystemException.Subsystem.JOBCOMMAND, message, throwable);
    }

    public PerformOperationException (Throwable throwable)
    {
        super (TMSubsystemException.Subsystem.JOBCOMMAND, throwable);
    }
    
    // This constructor is deprecated in favour of Message as its first parameter
    @Deprecated
    public PerformOperationException (String message)
    {
        super (TMSubsystemException.Subsystem.JOBCOMMAND, message);
    }
    
    /**
     * Default constructor
     */
    public PerformOperationException()
    {
        super(TMSubsystemException.Subsystem.JOBCOMMAND);
    }
}
