/*
 * Raised by the installer library when the user cancels a running file operation.
 */
package oracle.sysman.oii.oiif.oiifb;

public class OiifbCancelException extends Exception
{
	public OiifbCancelException(String message)
	{
		super(message);
	}
}
