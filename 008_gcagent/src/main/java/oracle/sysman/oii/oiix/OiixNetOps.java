/*
 * Network lookups of the installer library. getFullHostName gives this host's fully qualified
 * name, or its plain name when the name service does not resolve it.
 */
package oracle.sysman.oii.oiix;

import java.net.InetAddress;

public class OiixNetOps
{
	public static String getFullHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(Exception e)
		{
			return System.getenv().getOrDefault("HOSTNAME", "localhost");
		}
	}
}
