/*
 * Reads AIX host facts by running system commands through Exec and parsing their text output.
 * getOsRelease and getOsVersion both run uname -a and pick one field out with UNAME_REGEX, and
 * getHostName runs hostname. The lookup methods run nslookup, and ping through the inherited
 * UnixOperatingSystemUtils helper. Every caller-supplied host name or address is checked with
 * isHostToken before it is pasted into a command line. All methods are static and share only the
 * patterns and the logger.
 */
package oracle.sysman.si.core.utils.agent.pojo.osutils;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.si.core.utils.agent.pojo.executor.Exec;

public class AixOperatingSystemUtils extends UnixOperatingSystemUtils {

	static Logger logger = LoggerFactory.getLogger(AixOperatingSystemUtils.class);
    
    /**
     * Splits uname output into four tokens without whitespace plus the rest of the line, e.g. "AIX
     * h1 3 7 00C1" gives group(3) = "3" and group(4) = "7".
     */
    private static final Pattern UNAME_REGEX = Pattern.compile(
            "(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(.*)");
    private static final int OS_RELEASE_IDX = 3;
    private static final int OS_VERSION_IDX = 4;
    
    private static final String REGEX_NSLOOKUP_RESULT = 
			"name\\s=\\s(\\S+)\\.";

    /**
     * Accepts one token made of letters, digits and _ . : % -, whose first character cannot be
     * '-'. A value that passes therefore stays a single command argument and cannot be read as an
     * option.
     */
    private static final Pattern HOST_TOKEN_REGEX = Pattern.compile(
            "[A-Za-z0-9_.:%][A-Za-z0-9_.:%-]*");

    private static boolean isHostToken(String value) {
        return value != null && HOST_TOKEN_REGEX.matcher(value).matches();
    }
    
	public static String getOsRelease(Properties requestEnv) throws FetchletException {
        String result = Exec.exec(requestEnv, "/bin/uname -a");
        if (result != null) {
            result = result.trim();
            result = result.replaceAll("\r", "");
            if (logger.isDebugEnabled()) {
                logger.debug("uname result = " + result);
            }
            Matcher m = UNAME_REGEX.matcher(result);
            // The pattern always has five groups, so only find decides; with fewer than five
            // tokens in the output, the whole trimmed line is returned instead of one field.
            if (m.find() && m.groupCount() >= 3) {
                return m.group(3);
            }
        }
        return result;
	}

    public static String getOsVersion(Properties requestEnv) throws FetchletException {
        String result = Exec.exec(requestEnv, "/bin/uname -a");
        if (result != null) {
            result = result.trim();
            Matcher m = UNAME_REGEX.matcher(result);
            if (m.find() && m.groupCount() >= 4) {
                return m.group(4);
            }
        }
        return result;
    }

    public static String getHostName(Properties requestEnv) throws FetchletException {
       String result = null;
       try
       {
           // A failure inside Exec and a null result both end in the same INTERNAL_EXCEPTION, so
           // the caller never sees the original exception.
           result = Exec.exec(requestEnv, "/bin/hostname", true, true);
       }
       catch (FetchletException fe)
       {
           result = null;
       }
       if (result == null) 
       {
    	   throw new FetchletException(
					FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
					"Command execution returns null");       	
       }
       return result;
    }

    public static String getIPAddressByHostname(Properties requestEnv, String hostName) {
        // isHostToken already rejects null and empty strings. A name that fails the check yields
        // null, not an exception, and no command is run.
        if (null == hostName || hostName.isEmpty() || !isHostToken(hostName)) {
            return null;
        }        
        // Try IPv4 first, fall back to IPv6
        String ipAddress = getIPv4AddressByHostname(requestEnv, hostName);
        if (ipAddress == null) 
        {
            ipAddress = getIPv6AddressByHostname(requestEnv, hostName);
        }
        return ipAddress;
	}
    
    private static String getIPv4AddressByHostname(Properties requestEnv, String hostName) {
        String nslookupCmd = "/usr/bin/nslookup " + hostName;
        String pingCmd = "/etc/ping -c1 -n " + hostName;

        return UnixOperatingSystemUtils.executeGetIPAddressByHostname(requestEnv,
                                                                      nslookupCmd, pingCmd);
    }

    /**
     * Uses the same helper as the IPv4 path with an AAAA query and ping -S, and is reached only
     * when the IPv4 lookup returned null.
     */
    private static String getIPv6AddressByHostname(Properties requestEnv, String hostName) {
        String nslookupCmd =
            "/usr/bin/nslookup -type=AAAA " + hostName;
        String pingCmd = "/etc/ping -S -c1 -n " + hostName;

        return UnixOperatingSystemUtils.executeGetIPAddressByHostname(requestEnv,
                                                                      nslookupCmd, pingCmd);

    }
	
	public static String getHostnameByIPAddress(Properties requestEnv, String ipAddress) 
			throws FetchletException {
		if (!isHostToken(ipAddress)) {
			return null;
		}
		String nslookup = "/usr/bin/nslookup " + ipAddress;
		
		String output = Exec.exec(requestEnv, nslookup);
		String fqdn = null;

		// Takes the first "name = ..." match and drops its trailing dot, e.g. "name =
		// h1.example.com." gives "h1.example.com"; with no match the result stays null.
		Pattern pattern = Pattern.compile(REGEX_NSLOOKUP_RESULT);
		Matcher strMatcher = pattern.matcher(output);
		if (strMatcher != null && strMatcher.find()) {
			fqdn = strMatcher.group(1);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No match found: (" + output + ")" + " "
						+ " pattern: (" + REGEX_NSLOOKUP_RESULT + ")");
			}
		}

		return fqdn;
	}

	
}
