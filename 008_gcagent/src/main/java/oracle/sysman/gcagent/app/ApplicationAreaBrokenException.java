/*
 * Raised when an application area cannot protect its file operations: its staging or backup
 * directory cannot be made or read.
 */
package oracle.sysman.gcagent.app;

public class ApplicationAreaBrokenException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Which of the area's internal directories is broken.
	 */
	public enum Reason
	{
		CORRUPT_STAGING,
		CORRUPT_BACKUP
	}

	public ApplicationAreaBrokenException(ApplicationID id, Reason reason)
	{
		super(String.format("%s application area is broken: %s", id, reason));
	}
}
