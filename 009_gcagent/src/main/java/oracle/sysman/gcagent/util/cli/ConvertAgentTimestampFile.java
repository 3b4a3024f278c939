/*
 * Command-line tool that reads an older agent timestamp file made of positional lines and rewrites
 * its values as a Java properties file. main first sets up log4j console output, then the
 * constructor checks the arguments and resolves both files, and execute loads the old file into
 * Properties and stores them at the new location. Bad arguments print usage and end the JVM with
 * status 1, while read failures are logged and no output file is written.
 */
package oracle.sysman.gcagent.util.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.bind.PropertyException;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

import org.apache.log4j.PropertyConfigurator;

/**
 * ConvertAgentTimestampFile will take a old GC Agent Timestamp File and convert it to a new GC Agent Timestamp Format
 * To Convert a Timestamp file, execute this:
 * 
 * <pre>
 * 'java' oracle.sysman.gcagent.util.cli.ConvertAgentTimestampFile
 *        <em>&lt;old Timestamp File location&gt;</em>
 *        <em>&lt;new Timestamp File location&gt;</em>
 * </pre>
 * 
 */
public class ConvertAgentTimestampFile
{
	/**
	 * The old timestamp file to be converted
	 */
	protected File	fromTimestamp;

	/**
	 * The new timestamp file to be written
	 */
	protected File	toTimestamp;

	private static Logger logger = LoggingManager.getLogger(ConvertAgentTimestampFile.class.getSimpleName());

	/**
	 * Setup the conversion process with the parameters
	 * 
	 * @param args array of parameters to drive the conversion
	 */
	public ConvertAgentTimestampFile(String[] args) throws Exception
	{
		// Fewer than two arguments, or an empty source or destination, ends the process through
		// printUsage.
		if (args.length < 2)
		{
			logger.debug("Arguments Less Than 2");
			printUsage(1);
			return;
		}
		if (StringUtils.isEmpty(args[0]) || StringUtils.isEmpty(args[1]))
		{
			printUsage(1);
			return;
		}
		// A third argument is only checked for emptiness here; main has already read it as the
		// optional -debug flag.
		if (args.length >= 3)
		{
			if (StringUtils.isEmpty(args[2]))
			{
				printUsage(1);
				return;
			}
		}
		String fromTimestamp = args[0];
		String toTimestamp = args[1];
		// The source must exist, or an IllegalArgumentException reaches main and is logged; the
		// destination is not checked and is created or overwritten later.
		this.fromTimestamp = validateFile(fromTimestamp, "Old Timestamp File");
		this.toTimestamp = new File(toTimestamp);

		if (logger.isDebugEnabled())
			logger.debug("Parameters: fromTimestampFile=" + this.fromTimestamp.getName() + ", toTimestampFile=" + this.toTimestamp.getName());
	}

	/**
	 * Main method invokes the conversion logic given the arguments supplied
	 * 
	 * @param args array of parameters to drive the conversion
	 * @throws Exception if an internal logic error in the method
	 */
	public static void main(String[] args) throws Exception
	{
		ConvertAgentTimestampFile cagntfile = null;
		// Logging is configured before the constructor runs, so the constructor's debug output
		// follows the -debug flag.
		setupDefaultLogging(args.length >= 3 && args[2].equalsIgnoreCase("-debug"));
		try
		{
			cagntfile = new ConvertAgentTimestampFile(args);
			cagntfile.execute();
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());

		}
	}

	public void execute() throws Exception
	{
		// A null result means the source was missing, unreadable or rejected, and then no
		// destination file is written.
		Properties properties = loadfromTimestampProperties(fromTimestamp);
		if (properties != null)
		{
			writeToTimestampFile(properties);
			logger.info("Conversion Process Done");
		}
	}

	protected Properties loadfromTimestampProperties(File fromTimestamp)
	{
		try
		{
			if (!fromTimestamp.exists() || !fromTimestamp.canRead())
				return null;

			String[] lines = FileUtils.getFileByLines(fromTimestamp);
			Properties tempproperties = new Properties();
			if (lines.length < 2)
			{
				throw new Exception("The Old Agent Timestamp File should have two or more lines");
			}
			if (logger.isDebugEnabled())
			{
				for (int i = 0; i < lines.length; i++)
				{
					logger.debug("[" + i + "]: {" + lines[i] + "}");
				}
			}
			if (lines.length >= 1)
			{
				tempproperties.setProperty("Timestamp", lines[0]);
			}
			if (lines.length >= 2)
			{
				tempproperties.setProperty("EMD_URL", lines[1]);
			}
			if (lines.length >= 3)
			{
				String[] words = new String[4];
				// The value is whatever follows the last '=', so the line agentTZRegion=UTC stores
				// agentTzRegion as UTC.
				if (lines[2].contains("agentTZRegion="))
				{
					words = lines[2].split("=", -1);
					String agentTzParameter = words[words.length - 1];
					tempproperties.setProperty("agentTzRegion", agentTzParameter);
				}
			}
			if (lines.length >= 4)
			{
				String[] words = new String[4];
				if (lines[3].contains("bounceCtr="))
				{
					// This follows the same rule as the time zone line, so bounceCtr=3 is stored
					// as bounceCtr with the value 3. Any lines after the fourth are ignored.
					words = lines[3].split("=", -1);
					String bounceCtr = words[words.length - 1];
					tempproperties.setProperty("bounceCtr", bounceCtr);
				}
			}
			return tempproperties;
		}
		catch (Exception e)
		{
			logger.error("Error processing Old Timestamp file (" + fromTimestamp.getName() + "), ignored (" + e.getMessage() + ")");
			return null;
		}
	}

	protected void writeToTimestampFile(Properties properties) throws Exception
	{
		logger.info("Writing new Timestamp File");
		writePropertiesToFile(properties, toTimestamp);
	}

	protected static void writePropertiesToFile(Properties properties, File file) throws PropertyException, IOException
	{
		// Opening the stream creates or truncates the file, and the finally block closes it even
		// when store fails.
		FileOutputStream fos = new FileOutputStream((file));
		try
		{
			properties.store(fos, null);
		}
		finally
		{
			fos.close();
		}
	}

	protected File validateFile(String location, String desc)
	{
		File file = new File(location);
		if (!file.exists())
		{
			throw new IllegalArgumentException("Can't find '" + location + "' for " + desc);
		}
		return file;
	}

	protected static void setupDefaultLogging(boolean debug)
	{
		Properties props = new Properties();

		// Only the root category level decides what prints, because the console appender's
		// threshold below is DEBUG and passes everything the root lets through.
		if (debug)
		{
			props.setProperty("log4j.rootCategory", "DEBUG,stdout");
		}
		else
		{
			props.setProperty("log4j.rootCategory", "INFO,stdout");
		}

		props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.stdout.Target", "System.out");
		props.setProperty("log4j.appender.stdout.Threshold", "DEBUG");
		props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] %-5p - %m%n");
		PropertyConfigurator.configure(props);
	}

	protected void printUsage(int errorcode)
	{
		System.out.println("\nUsage: " + ConvertAgentTimestampFile.class.getSimpleName() + " <old Timestamp File location>" + " <new Timestamp File location>");
		// The process ends here with the given code, so a caller never continues past this call.
		System.exit(errorcode);
	}

}
