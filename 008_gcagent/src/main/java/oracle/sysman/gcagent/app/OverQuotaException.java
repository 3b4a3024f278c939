/*
 * Raised when files put into an application area would use more bytes than its quota allows.
 */
package oracle.sysman.gcagent.app;

public class OverQuotaException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OverQuotaException(ApplicationID id, long limit)
	{
		super(String.format("%s application area is over its quota of %d bytes", id, limit));
	}
}
