/*
 * The logging setup of the agent's command-line clients, <stateDir>/sysman/config/
 * clientlogging.properties: log4j settings that send the clients' messages to a rolling
 * <stateDir>/sysman/log/emagent_client.log. writeFile writes it afresh for the state directory.
 */
package oracle.sysman.gcagent.util.cli.updatestate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import oracle.sysman.gcagent.common.FileUtils;

public class ClientLoggingProperties
{
	private final String emStateDir;

	public ClientLoggingProperties(String emStateDir)
	{
		this.emStateDir = emStateDir;
	}

	public void writeFile() throws IOException
	{
		Properties props = new Properties();
		props.setProperty("log4j.rootCategory", "INFO, client");
		props.setProperty("log4j.appender.client", "org.apache.log4j.RollingFileAppender");
		// The log file sits under the same state directory's sysman/log, so the clients of each
		// state directory log to their own file.
		props.setProperty("log4j.appender.client.File",
			FileUtils.connect(new String[] {emStateDir, "sysman", "log", "emagent_client.log"}));
		props.setProperty("log4j.appender.client.MaxFileSize", "5MB");
		// With a 5MB limit and five backups, at most the live file and five rolled copies are
		// kept, about 30MB in all.
		props.setProperty("log4j.appender.client.MaxBackupIndex", "5");
		props.setProperty("log4j.appender.client.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.client.layout.ConversionPattern", "%d [%t] %-5p - %m%n");

		File file = new File(FileUtils.connect(new String[] {emStateDir, "sysman", "config", "clientlogging.properties"}));
		// FileOutputStream truncates any existing file; a missing config directory fails here with
		// an IOException.
		try (OutputStream out = new FileOutputStream(file))
		{
			// store escapes backslashes and colons in values, which Properties.load undoes, so
			// Windows paths come back intact.
			props.store(out, "Logging of the agent's command-line clients");
		}
	}
}
