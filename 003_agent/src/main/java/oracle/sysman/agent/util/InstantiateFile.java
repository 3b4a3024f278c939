/*
 * Writes a copy of a template file with every occurrence of a token replaced by a value; source
 * and target may be the same file. A missing source is logged and nothing is written.
 */
package oracle.sysman.agent.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import oracle.sysman.emCfg.logger.CfmLogger;

public class InstantiateFile
{
	private final CfmLogger logger;

	public InstantiateFile(CfmLogger logger)
	{
		this.logger = logger;
	}

	public boolean instantiateFile(String source, String target, String token, String value)
	{
		File src = new File(source);
		if(!src.isFile())
		{
			logger.log(Level.SEVERE, "Cannot instantiate " + source + ": file does not exist");
			return false;
		}
		try
		{
			String text = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8);
			File dst = new File(target);
			boolean executable = src.canExecute();
			Files.write(dst.toPath(), text.replace(token, value).getBytes(StandardCharsets.UTF_8));
			if(executable)
				dst.setExecutable(true, false);
			logger.log(Level.INFO, "Instantiated " + target + " replacing " + token + " with " + value);
			return true;
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "Cannot instantiate " + source + ": " + e.getMessage());
			return false;
		}
	}
}
