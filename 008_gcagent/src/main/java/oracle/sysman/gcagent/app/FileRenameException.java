/*
 * Raised when an application area cannot move a file to or from its backup directory.
 */
package oracle.sysman.gcagent.app;

import java.io.File;

public class FileRenameException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FileRenameException(File from, File to)
	{
		super("unable to rename \"" + from + "\" to \"" + to + "\"");
	}
}
