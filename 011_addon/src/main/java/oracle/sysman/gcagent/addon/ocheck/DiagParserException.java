/*
 * A file of diagnostic checks could not be read.
 */
package oracle.sysman.gcagent.addon.ocheck;

public class DiagParserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DiagParserException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
