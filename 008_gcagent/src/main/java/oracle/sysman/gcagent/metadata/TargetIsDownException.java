/*
 * Exception signalling that a target is down, always with the fixed message and an optional cause.
 */
package oracle.sysman.gcagent.metadata;

public class TargetIsDownException extends MetaDataProcessingException
{
	private static final String MESSAGE = "Target is down";

	public TargetIsDownException()
	{
		super(MESSAGE);
	}

	public TargetIsDownException(final Throwable cause)
	{
		super(MESSAGE, cause);
	}
}
