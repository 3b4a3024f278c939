/*
 * A diagnostic check run could not be done (no scripts directory, a check's fetchlet unknown).
 */
package oracle.sysman.gcagent.addon.ocheck;

public class DiagCheckerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DiagCheckerException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
