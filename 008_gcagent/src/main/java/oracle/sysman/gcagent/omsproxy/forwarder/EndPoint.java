/*
 * The kinds of request that the forwarder proxy takes from agents in place of the management
 * server, each with the path and HTTP methods it answers and its number of channels. A positive
 * count gives that many ordered channels (one thread each on the agent side), a negative count a
 * pool of that many threads, and zero means the proxy handles the request itself (CONTROL).
 */
package oracle.sysman.gcagent.omsproxy.forwarder;

public enum EndPoint
{
	PING("/empbs/heartbeat", 1, "POST", "GET"),
	UPLOAD("/empbs/upload", 2, "POST"),
	CONTROL("/fproxy/control", 0, "POST", "GET"),
	GENWALLET("/empbs/genwallet", 1, "POST", "GET"),
	DOWNLOAD_WALLET("/empbs/wallet", 1, "POST", "GET"),
	JOB("/empbs/job", 2, "POST", "GET"),
	JVMD("/jamservlet/comm", -8, "POST", "GET");

	private final String path;
	private final int numOfChannels;
	private final String[] methods;

	private EndPoint(String path, int numOfChannels, String... methods)
	{
		this.path = path;
		this.numOfChannels = numOfChannels;
		this.methods = methods;
	}

	public int getNumOfChannels()
	{
		return numOfChannels;
	}

	/**
	 * The endpoint's path itself or a path below it, e.g. /jamservlet/comm/whitelist for JVMD.
	 */
	public boolean pathMatches(String requestPath)
	{
		return requestPath != null && (requestPath.equals(path) || requestPath.startsWith(path + "/"));
	}

	public boolean handles(String method)
	{
		for (String handled : methods)
		{
			if (handled.equalsIgnoreCase(method))
				return true;
		}
		return false;
	}
}
