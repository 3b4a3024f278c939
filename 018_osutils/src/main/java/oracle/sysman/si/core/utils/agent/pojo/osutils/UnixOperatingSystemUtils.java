/*
 * Host facts shared by the Unix platforms, read through Exec so they follow the request
 * environment: whether a file exists, and a host's IP address from nslookup or, failing that,
 * from the address ping prints.
 */
package oracle.sysman.si.core.utils.agent.pojo.osutils;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.si.core.utils.agent.pojo.executor.Exec;

public class UnixOperatingSystemUtils
{
	static Logger logger = LoggerFactory.getLogger(UnixOperatingSystemUtils.class);

	/** An "Address:" line after the "Name:" line of nslookup's answer. */
	private static final Pattern NSLOOKUP_ADDRESS = Pattern.compile("Name:.*?Address(?:es)?:\\s*(\\S+)", Pattern.DOTALL);

	/** The address in parentheses on the first line of ping's output. */
	private static final Pattern PING_ADDRESS = Pattern.compile("\\(([0-9A-Fa-f.:]+)\\)");

	public static boolean fileExists(Properties requestEnv, String path) throws FetchletException
	{
		return Exec.execCommandResult(requestEnv, new String[] { "test -e '" + path.replace("'", "'\\''") + "'" },
			Exec.DEFAULT_TIMEOUT, false, false).getExitCode() == 0;
	}

	/** The address nslookupCmd answers with, else the one pingCmd shows, else null. */
	public static String executeGetIPAddressByHostname(Properties requestEnv, String nslookupCmd, String pingCmd)
	{
		try {
			String out = Exec.execCommandResult(requestEnv, new String[] { nslookupCmd }, Exec.DEFAULT_TIMEOUT, false, false).getStdout();
			Matcher m = NSLOOKUP_ADDRESS.matcher(out);
			if (m.find())
				return m.group(1);
			out = Exec.execCommandResult(requestEnv, new String[] { pingCmd }, Exec.DEFAULT_TIMEOUT, false, false).getStdout();
			m = PING_ADDRESS.matcher(out);
			if (m.find())
				return m.group(1);
		}
		catch (FetchletException e) {
			logger.debug("Address lookup failed: " + e.getMessage());
		}
		return null;
	}
}
