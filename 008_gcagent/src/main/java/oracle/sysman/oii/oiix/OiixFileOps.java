/*
 * File operations of the installer library. copyFile copies one file, replacing the target only
 * when overwrite is set.
 */
package oracle.sysman.oii.oiix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;

public class OiixFileOps
{
	public static void copyFile(String source, String target, boolean overwrite) throws IOException, OiifbCancelException
	{
		if(overwrite)
			Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(new File(source).toPath(), new File(target).toPath());
	}
}
