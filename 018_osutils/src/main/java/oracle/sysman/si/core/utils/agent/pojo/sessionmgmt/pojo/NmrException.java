/*
 * Unchecked failure to find or build a catalogued command.
 */
package oracle.sysman.si.core.utils.agent.pojo.sessionmgmt.pojo;

public class NmrException extends RuntimeException
{
	public NmrException(String message)
	{
		super(message);
	}
}
