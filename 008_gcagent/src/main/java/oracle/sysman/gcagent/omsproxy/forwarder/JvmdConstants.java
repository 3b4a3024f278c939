/*
 * Settings of the relay between the forwarder and the remote JVM diagnostics engine: the engine's
 * connect and read timeouts (ms), and the shortest time between two fetches of the engine's list
 * of admitted agents (ms).
 */
package oracle.sysman.gcagent.omsproxy.forwarder;

public class JvmdConstants
{
	public static final int ENGINE_CONNECT_TIMEOUT = 30 * 1000;

	public static final int ENGINE_READ_TIMEOUT = 120 * 1000;

	public static final long MIN_WHITELIST_UPDATE_INTERVAL = 60 * 1000L;
}
