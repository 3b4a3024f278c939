/*
 * Settings of the forwarder proxy process, read from its sysman/config/fproxy.properties.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.proxy;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;

public class FPMainConfig
{
	/**
	 * The highest -counter a proxy has started with; a proxy started with a smaller one exits.
	 */
	public static final ConfigProperty<Long> proxyIsMasterCounter = Config.newLongProperty("_proxyIsMasterCounter", 0);
	/**
	 * Bound on the command that stops an older proxy; zero or less runs it unbounded.
	 */
	public static final ConfigProperty<Integer> proxyStopRunningProxyTimeoutInSec = Config.newIntProperty("_proxyStopRunningProxyTimeoutInSec", 60);
	/**
	 * How many more startups inject the fault of the type below (a positive type exits with it, a
	 * negative one fills the memory).
	 */
	public static final ConfigProperty<Integer> proxyFaultInjectionCounter = Config.newIntProperty("_proxyFaultInjectionCounter", 0);
	public static final ConfigProperty<Integer> proxyFaultInjectionType = Config.newIntProperty("_proxyFaultInjectionType", 0);
	/**
	 * Seconds between two metrics messages to the agent; zero or less sends none.
	 */
	public static final ConfigProperty<Integer> proxyMetricsCollectionInterval = Config.newIntProperty("_proxyMetricsCollectionInterval", 60);
	/**
	 * Seconds between two cleanups of the multiplex pipe; zero or less cleans never.
	 */
	public static final ConfigProperty<Integer> proxyMultiplexPipeCleanInterval = Config.newIntProperty("_proxyMultiplexPipeCleanInterval", 300);
}
