/*
 * Builds and caches the environment variables used to run fetchlets on a remote host for one
 * remotely monitored target. getEnv starts from the agent's own environment. It points path-like
 * variables at locations reported by the host's RemoteCache and blanks the others. It then adds
 * plugin root entries, the monitoring spec's environment with property bindings substituted, and
 * markers for the remote host, SSH port, remote mode and time zone. resolveSystemGlobalProperty
 * and getReferencePluginID both look up the target plugin's RemoteMonitoringSpec and follow its
 * reference when the spec is a reference. The static readers recover the remote markers from a
 * Properties filled from that map.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.PropertiesSource;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.remote.RemotePluginException;
import oracle.sysman.gcagent.util.config.AgentEnvironment;
import oracle.sysman.gcagent.util.config.ExecutionEnvironment;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;

/**
 * This captures the execution environment required to execute REMOTE Fetchlets
 *
 * REMOTE execution environment variables are captured as a composite of
 * 1. Environment variables of the agent, rewritten for the remote host
 * 2. Additional special environment variables which indicate to Remote Fetchlets
 * the remote host and how to connect to it
 * 3. Special environment variables (RemoteSysGlobalProperty) resolved for the remote side
 * Notable variables:
 * PERL_BIN, JAVA_HOME
 * 4. Environment variables specified in the Remote Monitoring Spec
 *
 */
public class RemoteExecutionEnvironment implements ExecutionEnvironment
{
	/**
	 * Target whose plugin id, onHost and properties drive every lookup below; set once in the
	 * constructor.
	 */
	private final TargetInstance     m_target;
	/**
	 * Built on the first getEnv call that passes the spec check and reused afterwards, so later
	 * changes to the agent environment or spec are not picked up.
	 */
	private Map< String, String > m_env;

	/**
	 * Cached on first use by getPropertyBindingMap; if the spec returns null it is fetched again
	 * on the next call.
	 */
	private Map< String, String > m_bindingsMap;

	private static final String PERL_BIN_ENV_VARIABLE = "PERL_BIN";

	private static final String JAVA_HOME_ENV_VARIABLE = "JAVA_HOME";
	private static final String JRE_HOME_ENV_VARIABLE = "JRE_HOME";
	private static final String SBINDIR_ENV_VARIABLE = "SBINDIR";

	private static final String EMHOME_ENV_VARIABLE = "EMHOME";
	private static final String EMDROOT_ENV_VARIABLE = "EMDROOT";

	// Special environment variables which will be set to inform Remote Fetchlets that they are to be executed REMOTELY
	private static final String REMOTE_EXECUTION_VARIABLE = "EMD_REMOTE_EXECUTION";
	private static final String REMOTE_HOSTNAME_VARIABLE = "EMD_REMOTE_HOSTNAME";
	private static final String REMOTE_SSHDPORT_VARIABLE = "EMD_REMOTE_SSHDPORT";


	/**
	 * Always written last in getEnv with the agent's time zone, replacing any TZ taken from the
	 * agent environment or the spec.
	 */
	private static final String AGENTTZ_ENV_VARIABLE = "TZ";

	/**
	 * Later puts override earlier ones: agent-derived values first, then plugin root entries, then
	 * the spec environment, then the remote markers and TZ, so a spec can override PERL5LIB but
	 * not the markers.
	 */
	@Override
	public Map< String, String >  getEnv() throws IOException
	{
		if (m_env == null) {

			// Remote Plugin Manager
			final String pluginId = m_target.getType().getPlugInId();
			final RemotePluginManager.RemoteMonitoringSpec remoteSpec = RemotePluginManager.getInstance().getRemoteMonitoringSpec(pluginId);
			// Thrown before m_env is assigned, so a later call repeats the lookup instead of
			// returning an empty map.
			if (remoteSpec == null)
			{
				throw new IllegalStateException("Remote Monitoring Spec is not available for the remote target:" + m_target.getID());
			}
			final String pluginVersion  = remoteSpec.getPluginVersion();
			String referencePluginID = null;
			// Stays null for non-reference specs and is read only under isReference checks.
			if(remoteSpec.isReference())
				referencePluginID = getReferencePluginID();

			m_env = new HashMap< String, String >();
			boolean built = false;
			try
			{

			// Remote Cache
			final RemoteCache remoteCache = RemoteCacheManager.getInstance().getRemoteCache(m_target.getOnHost());

			final String remoteScriptsDir = remoteCache.getPluginScriptsDir(pluginId, pluginVersion);
			final String remoteAgentStateDir = remoteCache.getRemoteAgentStateDir();
			final String remoteEmdRoot = remoteCache.getRemoteEmdRoot();
			final String pluginRoot = remoteCache.getPluginRoot(pluginId, pluginVersion);
			final String sbinDir = remoteCache.getSbinDir();

			final AgentEnvironment agentEnv = AgentEnvironment.getInstance();
			try
			{
				final Map<String, String> agentEnvMap = agentEnv.getEnv();
				for (Map.Entry<String, String> entry: agentEnvMap.entrySet())
				{
					String value = entry.getValue();
					final String key = entry.getKey();
					// Entries with an empty key are dropped entirely.
					if (StringUtils.isEmpty(key))
					{
						continue;
					}
					// Null or empty values skip rewriting and are stored unchanged.
					if (!StringUtils.isEmpty(value))
					{
						// Matched with contains, so any key containing PERL5LIB is rewritten. On a
						// ':' separator the result is scriptsDir:coreScriptsDir:refScriptsDir,
						// using the agent's own File.pathSeparator.
						if (key.contains("PERL5LIB"))
						{
							// Add Plugin's scripts dir and Common scripts dir to Perl5Lib
							value = remoteScriptsDir;
							// The agentLib plugin gets only its own scripts directory, without the
							// core scripts directory.
							if(!pluginId.equals("agentLib"))
							{
								value = value + File.pathSeparator + remoteCache.getCoreScriptsDir();
							}
							// Add the scripts dir of the referenced Remote Monitoring Spec
							if(remoteSpec.isReference())
							{
								final RemotePluginManager.RemoteMonitoringSpec referringSpec = RemotePluginManager.getInstance().getRemoteMonitoringSpec(referencePluginID);
								// When the referenced spec is not found, its scripts directory is
								// simply left out.
								if (referringSpec != null)
								{
									final String referringPluginVersion  = referringSpec.getPluginVersion();
									value += File.pathSeparator + remoteCache.getPluginScriptsDir(referencePluginID, referringPluginVersion );
								}
							}
						}
						else if (key.equals(EMHOME_ENV_VARIABLE) || key.equals("EMSTATE") || key.equals("agentStateDir"))
						{
							value = remoteAgentStateDir;
						}
						else if (key.equals(EMDROOT_ENV_VARIABLE))
						{
							value = remoteEmdRoot;
						}
						else if (key.equals(SBINDIR_ENV_VARIABLE))
						{
							value = sbinDir;
						}
						else if (key.equals(JAVA_HOME_ENV_VARIABLE) || key.equals(JRE_HOME_ENV_VARIABLE))
						{
							// JAVA_HOME and JRE_HOME both take the JAVA_HOME system global
							// property. The value can be null when it cannot be resolved.
							value = resolveSystemGlobalProperty(RemotePluginManager.RemoteSysGlobalProperty.JAVA_HOME.getPropName());
						}
						else if (key.equals(PERL_BIN_ENV_VARIABLE))
						{
							value = resolveSystemGlobalProperty(RemotePluginManager.RemoteSysGlobalProperty.PERLBIN.getPropName());
						}
						else
						{
							// Other agent variables are passed with an empty value
							value = "";
						}
					}
					// Every non-empty key reaches the result, so the remote side sees the names of
					// all agent variables, most with empty values.
					m_env.put(key, value);
				}
			}
			catch (IOException e)
			{
				// The loop is abandoned, but the remaining entries are still added below.
				logger.warn("Could not fetch the list of agent's env variables:" + ExceptionUtils.stackedMessage(e));
			}

			// Plugin Fetchlet's State Dir
			if (!StringUtils.isEmpty(pluginRoot))
			{
				// Service/System Global Plugin properties
				// This ensures they are put on the remote side
				m_env.put(RemotePluginManager.RemoteSysGlobalProperty.PLUGIN_ROOT.getPropName(), pluginRoot);
				// Added only together with PLUGIN_ROOT, that is only when the cache reports a
				// non-empty plugin root.
				m_env.put("FETCHLET_STATE_DIR", remoteCache.getFetchletStateDir());

				// Propagate PLUGIN_ROOT_DIR
				m_env.put("PLUGIN_ROOT_DIR", pluginRoot);
			}

			// Add the environment of the Remote Monitoring Spec (or of the referenced spec),
			// with property bindings substituted
			Map<String, String> executionEnv = null;
			// For a reference spec only the referenced spec's environment is used; the target's
			// own spec environment is not merged.
			if(remoteSpec.isReference())
			{
				final RemotePluginManager.RemoteMonitoringSpec referringSpec = RemotePluginManager.getInstance().getRemoteMonitoringSpec(referencePluginID);
				executionEnv = referringSpec.getEnv();
			}
			else
				executionEnv = remoteSpec.getEnv();

			if (executionEnv != null && !executionEnv.isEmpty())
			{
				Map<String, String> substitutionMap = getPropertyBindingMap();
				for (Map.Entry<String, String> entry: executionEnv.entrySet())
				{
					// Each value has its property tokens replaced from the binding map and
					// overwrites any same-named agent-derived entry.
					m_env.put(entry.getKey(), StringUtils.substitute(entry.getValue(), substitutionMap));
				}
			}

			// Add variables which inform the REMOTE Exe Fetchlet to run remotely as
			// well as configure it
			m_env.put(REMOTE_HOSTNAME_VARIABLE, m_target.getOnHost());
			// Taken from the sshdPort property of the host target; when it is empty the variable
			// is omitted and getRemoteSSHDPort yields -1.
			final String sshdPortStr = getSSHDPort();
			if (!StringUtils.isEmpty(sshdPortStr))
			{
				m_env.put(REMOTE_SSHDPORT_VARIABLE, sshdPortStr);
			}

			// Mark the environment as remote execution
			m_env.put(REMOTE_EXECUTION_VARIABLE, "true");

			m_env.put(AGENTTZ_ENV_VARIABLE, SystemProperties.getTimezone());
			built = true;
			}
			finally
			{
				// An incomplete map is dropped so that the next call builds it again
				if (!built)
				{
					m_env = null;
				}
			}
		}

		// The caller gets a read-only view backed by the cached map.
		return Collections.unmodifiableMap(m_env);
	}

	/**
	 * Returns the name unchanged when it is empty, and null when it is not a known
	 * RemoteSysGlobalProperty. Otherwise the value is read from the spec or the remote cache, as
	 * the property's directive says, and then macro-expanded against the target.
	 */
	public String resolveSystemGlobalProperty(String name)
	{
		if(StringUtils.isEmpty(name))
		{
			return name;
		}

		if(logger.isDebugEnabled())
		{
			logger.debug("RemoteExecutionEnvironment Resolving remote system property: " + name + " for target: " + m_target.getID() );
		}

		final String pluginID = m_target.getType().getPlugInId();
		// Throws IllegalStateException when the target's plugin has no spec.
		final RemotePluginManager.RemoteMonitoringSpec remoteSpec = getRemoteMonitoringSpec();
		final String pluginVersion = remoteSpec.getPluginVersion();
		String value = null;

		final RemotePluginManager.RemoteSysGlobalProperty sysGlobalProp = RemotePluginManager.RemoteSysGlobalProperty.getRemoteSysGlobalProperty(name);
		RemotePluginManager.RemotePropertyResolveDirective resolvedDirective = null;
		if(sysGlobalProp != null)
		{
			switch(sysGlobalProp.getResolveDirective())
			{
				case MONITORING_SPEC:
				{
					String referencePluginID = null;
					RemotePluginManager.RemoteMonitoringSpec specForFetch = remoteSpec;
					// A reference spec reads the property from the referenced spec. Here a missing
					// referenced spec is an error, not a silent skip as in getEnv.
					if(remoteSpec.isReference())
					{
						referencePluginID = getReferencePluginID();
						specForFetch = RemotePluginManager.getInstance().getRemoteMonitoringSpec(referencePluginID);
						if(specForFetch == null)
						{
							throw new IllegalStateException(String.format("RemoteMonitoringSpec for pluginID={%s} contains a reference to RemoteMonitoringSpec of pluginID={%s} which is not available",
									pluginID, referencePluginID));
						}
					}

					value = specForFetch.getRemotePluginSystemProperty(name);
					resolvedDirective = RemotePluginManager.RemotePropertyResolveDirective.MONITORING_SPEC;
					break;
				}
				case CACHE:
				{
					final RemoteCache remoteCache = RemoteCacheManager.getInstance().getRemoteCache(m_target.getOnHost());
					if (null != remoteCache)
					{
						// The cache is queried with the property's remote system property name,
						// plus the target's own plugin id and version.
						value = remoteCache.getPropertyValue(sysGlobalProp.getRemoteSystemProperty(), pluginID, pluginVersion);
						resolvedDirective = RemotePluginManager.RemotePropertyResolveDirective.CACHE;
					}
					else
					{
						throw new IllegalStateException(String.format("RemoteCache is not available to resolve property {%s} for remote host:{%s}",name, m_target.getOnHost()));
					}
					break;
				}
			}

			// Macros in the value are expanded in place, each resolved through
			// TargetPropertiesSource against the target's properties, with the spec bindings as
			// overrides.
			if(!StringUtils.isEmpty(value))
			{
				final String origValue = value;
				final StringBuilder inputBuf = new StringBuilder(value);
				StringUtils.doSubstitute(inputBuf, true, new TargetPropertiesSource());
				value = inputBuf.toString();
				if(logger.isDebugEnabled())
				{
					logger.debug(String.format("RemoteExecutionEnvironment: Resolved %s:{pre=%s, final=%s}" +
							" on host=%s using directive=%s", name, origValue, value, m_target.getOnHost(), resolvedDirective.name()));
				}
			}
			else
			{
				// A null or empty result is logged and returned as is.
				logger.warn(String.format("RemoteExecutionEnvironment: Could not resolve {%s} on host=%s using directive=%s", name, m_target.getOnHost(), resolvedDirective.name()));
			}
		}

		return value;
	}

	/**
	 * Null for non-reference specs. The reference is resolved with the binding map, so which
	 * plugin is referenced may depend on target properties, and an unknown reference becomes
	 * IllegalStateException.
	 */
	public String getReferencePluginID()
	{
		final String pluginID = m_target.getType().getPlugInId();
		final RemotePluginManager.RemoteMonitoringSpec remoteSpec = getRemoteMonitoringSpec();
		String referencePluginID = null;

		if (remoteSpec.isReference())
		{
			try
			{
				referencePluginID = remoteSpec.getReferencePluginId(getPropertyBindingMap());
			}
			catch(RemotePluginException.NoSuchRemotePluginException e)
			{
				throw new IllegalStateException(String.format("Remote spec for Plugin(%s): target(%s) refers to a an invalid ExecutionSpecReference: Details:%s", pluginID, m_target.getID(), e.getMessage()));
			}
		}

		return referencePluginID;
	}


	/**
	 * Looks up the host target named by onHost without filtering; returns null when that host
	 * target is not present.
	 */
	private String getSSHDPort()
	{
		String sshdPortStr = null;

		final TargetInstance remoteHostTarget = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("host", m_target.getOnHost()));
		if(remoteHostTarget != null)
		{
			final TargetProperties targetProps = remoteHostTarget.getProperties();
			sshdPortStr = targetProps.getPropertyValue("sshdPort");
		}
		return sshdPortStr;
	}

	/*
	* Property bindings of the Remote Monitoring Spec for this target, computed once
	* Used to substitute property tokens in the remote execution environment
	* */
	private Map< String, String > getPropertyBindingMap()
	{
		// Computed on first use from the spec and the target, then reused by getEnv,
		// getReferencePluginID and TargetPropertiesSource.
		if (m_bindingsMap == null)
		{
			final RemotePluginManager.RemoteMonitoringSpec remoteSpec = getRemoteMonitoringSpec();
			m_bindingsMap = remoteSpec.getPropertyBindingMap(m_target);
		}
		return m_bindingsMap;
	}

	/**
	 * Throws instead of returning null, so callers can use the spec directly.
	 */
	private RemotePluginManager.RemoteMonitoringSpec getRemoteMonitoringSpec()
	{
		final String pluginID = m_target.getType().getPlugInId();
		final RemotePluginManager.RemoteMonitoringSpec remoteSpec = RemotePluginManager.getInstance().getRemoteMonitoringSpec(pluginID);
		if (remoteSpec == null)
		{
			throw new IllegalStateException("Remote Monitoring Spec is not available for the remote target:" + m_target.getID());
		}

		return remoteSpec;
	}

	/**
	 * The asserts are checked only when assertions are enabled.
	 */
	RemoteExecutionEnvironment(final TargetInstance target)
	{
		assert target != null;
		assert target.isRemotelyMonitored();

		m_target = target;

		if(logger.isDebugEnabled())
			logger.debug("RemoteExecutionEnvironment for target: " + m_target.getID());
	}

	/*
	* Provide access to Target Properties (values, evaluation) for the resolution
	* of System Property macros
	*
	* */
	public class TargetPropertiesSource implements PropertiesSource
	{
		// The property bindings are passed as override properties
		public String getProperty(final String name)
		{
			// Stays null when there are no bindings; otherwise the bindings are copied into a
			// fresh Properties on every lookup.
			Properties overrideProps = null;
			final Map< String, String > bindingsMap = getPropertyBindingMap();
			if(bindingsMap != null && !bindingsMap.isEmpty())
			{
				overrideProps = new Properties();
				for(Map.Entry<String, String> entry : bindingsMap.entrySet())
								overrideProps.put(entry.getKey(), entry.getValue());
			}

			final SinglePropertyEvaluator evaluator = m_target.getPropertyEvaluator();
			// The property is evaluated in INSTANCE mode, with the binding overrides applied.
			return evaluator.evaluateProperty(name, "INSTANCE", overrideProps);
		}
	}

	/**
	 * False when the marker is absent, since Boolean.parseBoolean returns false for null.
	 */
	public static boolean isRemoteExecutionEnabled(final Properties p)
	{
		return Boolean.parseBoolean(p.getProperty(REMOTE_EXECUTION_VARIABLE));
	}

	/**
	 * Null when the hostname marker is absent.
	 */
	public static String getRemoteHostname(final Properties p)
	{
		return p.getProperty(REMOTE_HOSTNAME_VARIABLE);
	}

	public static int getRemoteSSHDPort(final Properties p)
	{
		final String sshdPortStr = p.getProperty(REMOTE_SSHDPORT_VARIABLE);
		// -1 is the default handed to GeneralUtils.parseInt, matching the case where getEnv
		// omitted the port.
		return GeneralUtils.parseInt(sshdPortStr, -1);
	}

	private static final Logger logger = LoggingManager.getLogger(RemoteExecutionEnvironment.class);
}
