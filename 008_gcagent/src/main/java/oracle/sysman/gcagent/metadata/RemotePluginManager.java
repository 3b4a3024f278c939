/*
 * Keeps each plugin's remote monitoring spec and uses it to copy plugin content over SSH into a
 * per-host remote cache for targets that are monitored remotely. As a lifecycle component, the
 * singleton starts the cache manager, internal metrics, maintenance executor and updater at
 * STARTUP_P1 and stops them at shutdown. For a target, processIfRemote resolves SSH credentials
 * from the "agentLib" spec, pushes agentLib (which creates the cache) and the application areas,
 * then calls processRemotePlugin to push the target's plugin and any plugin it references. Pushes
 * return operations that are awaited only after the locks on the shared spec map and on each spec
 * are released. It also expands %name% tokens from target properties, builds agent-side variable
 * maps, and keeps per-plugin file state in StateMgr.
 */
package oracle.sysman.gcagent.metadata;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.emSDK.agent.NoSuchPluginException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.client.exception.NoSuchTargetException;
import oracle.sysman.emSDK.agent.client.exception.TargetNotReadyException;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.credential.RemoteSSHCredential;
import oracle.sysman.emSDK.agent.credential.RemoteSSHCredential.SSHCredentialException;
import oracle.sysman.gcagent.app.RemoteCacheApplicationAreaBuilder;
import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.HardcodedMessage;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.plugin.JaxbManifestType;
import oracle.sysman.gcagent.jaxb.plugin.JaxbManifestType.JaxbExclusionRegex;
import oracle.sysman.gcagent.jaxb.plugin.JaxbManifestType.JaxbInclusionSpecification;
import oracle.sysman.gcagent.jaxb.plugin.JaxbPlugIn.JaxbRemoteSpecification;
import oracle.sysman.gcagent.jaxb.plugin.JaxbPlugIn.JaxbRemoteSpecification.JaxbPluginTransferDeclaration;
import oracle.sysman.gcagent.jaxb.plugin.JaxbPlugIn.JaxbRemoteSpecification.JaxbRemoteExecutionRef;
import oracle.sysman.gcagent.jaxb.plugin.JaxbPropertyBindingType;
import oracle.sysman.gcagent.jaxb.plugin.JaxbRemoteExecutionSpecType;
import oracle.sysman.gcagent.jaxb.plugin.JaxbRemoteExecutionSpecType.JaxbEnvironmentVariable;
import oracle.sysman.gcagent.jaxb.plugin.ObjectFactory;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheManagerMetric;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheRefreshTaskFactory;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheRefresher;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheRefresher.RemoteCacheRefresherMetric;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheUpdateOperation;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheUpdateOperation.RemoteCacheUpdateOperationMetric;
import oracle.sysman.gcagent.metadata.remote.RemoteCacheUpdaterTaskStats.RemoteCacheUpdaterTaskStatsMetric;
import oracle.sysman.gcagent.metadata.remote.RemotePluginException.NoSuchRemotePluginException;
import oracle.sysman.gcagent.sshclient.SSHConnection.SSHConnectionCredential;
import oracle.sysman.gcagent.sshclient.SSHConnectionManager;
import oracle.sysman.gcagent.sshclient.SSHConnectionParameters;
import oracle.sysman.gcagent.sshclient.SSHProcessBuilder;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.state.StateMgr.StateCallback;
import oracle.sysman.gcagent.state.StateMgr.StateKey;
import oracle.sysman.gcagent.task.executor.TaskExecutors;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.auth.os.ssh.SSHAuthUtils;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.ExecutionEnvironment;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheException;
import oracle.sysman.gcagent.util.remote.RemoteCacheListingException;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheOperation;
import oracle.sysman.gcagent.util.remote.RemoteCacheState.RemoteCachePersistentStateMgr;
import oracle.sysman.gcagent.util.remote.RemoteCacheUpdater.RemoteCacheUpdateException;
import oracle.sysman.gcagent.util.remote.RemoteCacheUtils;
import oracle.sysman.gcagent.util.remote.RemotePluginManifest;
import oracle.sysman.gcagent.util.remote.RemotePluginManifest.ExclusionSpec;
import oracle.sysman.gcagent.util.remote.RemotePluginManifest.InclusionSpec;
import oracle.sysman.gcagent.util.remote.RemotePluginRoot;
import oracle.sysman.gcagent.util.remote.RemoteSystemProperty;

/**
 * Registered under CompId.REMOTE_AGENT. All work is reached through the eager singleton, so the
 * spec map below is shared by every caller and thread.
 */
public class RemotePluginManager extends TMComponent
{
  private static final Logger logger = LoggingManager.getLogger(RemotePluginManager.class);

  private static final String PROPERTY_SUBSTITUTION_CHAR = "%";
  /**
   * The capture group takes the text between a pair of percent signs. In "%host%/bin" the group is
   * "host", and the full match is rebuilt by getSubstitutionVarName for the literal replace.
   */
  private static final String PROPERTY_SUBSTITUTION_REGEXP = "%([^%]*)%";
  private static final Pattern PROPERTY_SUBSTITUTION_PATTERN = Pattern.compile(PROPERTY_SUBSTITUTION_REGEXP);

  /**
   * These three names are the keys of every spec's manifest map. They also choose which section of
   * the transfer declaration RemotePluginRootManifest reads.
   */
  public static final String SCRIPTDIR_ROOT  = "scriptsDirRoot";
  public static final String ARCHIVEDIR_ROOT = "archiveDirRoot";
  public static final String DISCOVERYDIR_ROOT = "discoveryDirRoot";

  /**
   * Used as the group part of every StateKey for persisted plugin file state, and as the group
   * scanned when a host's state is cleaned up.
   */
  public static final String REMOTE_PLUGIN = "REMOTE_PLUGIN";

  public static final int STATIC = 0;

  /**
   * Returned by getPropAliases for constants declared without aliases, so callers get an empty
   * array instead of null.
   */
  private static final String[] NONE = new String[]{};

  public static final long REMOTE_CACHE_UPDATE_TIMEOUT_DEFAULT = 5L;
  /**
   * The default of 5 is stored here; the unit is chosen by callers that pass it to processIfRemote
   * or processRemotePlugin.
   */
  public static final ConfigProperty<Long> REMOTE_CACHE_UPDATE_TIMEOUT = Config.newLongProperty("_remoteCacheUpdateTaskTimeout", REMOTE_CACHE_UPDATE_TIMEOUT_DEFAULT);
  /**
   * Read once at startup as the thread count of the REMOTECACHE_OPS executor. A change takes
   * effect only on the next startup.
   */
  private static final ConfigProperty<Integer> REMOTE_CACHE_MAINTENANCE_THREADS = Config.newIntProperty("_remoteCacheMaintenanceThreads", 5);


  /**
   * Maps plugin ID to its spec, in insertion order. Entries come from addRemoteMonitoringSpec and
   * generateIfAbsent. processIfRemote and generateIfAbsent lock this map. The "agentLib" entry
   * must be present before any other plugin is processed, because its credentials and perl/java
   * settings are copied from it.
   */
  private final Map<String, RemoteMonitoringSpec> remotePluginState = new LinkedHashMap<String, RemoteMonitoringSpec>();
  
  private static final RemotePluginManager instance = new RemotePluginManager();

  public static RemotePluginManager getInstance()
  {
    return instance;
  }

  private RemotePluginManager()
  {
    super(TMComponentSvc.CompId.REMOTE_AGENT);
  }

  /**
   * Only STARTUP_P1 and the two shutdown states cause any action. The step ID and all other states
   * are ignored.
   */
  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception
  {
    switch(state)
    {
      case STARTUP_P1:
        startup();
        break;
      case SHUTDOWN:
      case SHUTDOWN_NORMAL:
        shutdown();
        break;
    }
  }
  
  /**
   * RemoteCacheManager is initialized first, with the RemotePluginStateManager below, so cache
   * file state is persisted through StateMgr. The agent's own plug-in (agentLib) gets the remote
   * spec its descriptor declares. The executor is started before the updater, and an init failure
   * propagates out of tmNotifier.
   */
  private void startup() throws RemoteCacheException, MetadataLoadingException, NoSuchPluginException
  {
    RemoteCacheManager.getInstance().init(new RemotePluginStateManager(), new RemoteCacheApplicationAreaBuilder());
    final JaxbRemoteSpecification agentLibSpec = PluginManager.getInstance().getRemoteSpecification(PluginManager.AGENT_PLUGIN_ID);
    if (agentLibSpec != null)
    {
      final PluginManager.Plugin agentLib = PluginManager.getInstance().getPlugin(PluginManager.AGENT_PLUGIN_ID);
      addRemoteMonitoringSpec(agentLib.getPluginId(), agentLib.getVersion(), agentLibSpec, agentLib.getRemotableFetchlets());
    }
    InternalMetrics.getInstance().createInternalMetric(new RemoteCacheManagerMetric());
    InternalMetrics.getInstance().createInternalMetric(new RemoteCacheUpdaterTaskStatsMetric());
    InternalMetrics.getInstance().createInternalMetric(new RemoteCacheUpdateOperationMetric());
    InternalMetrics.getInstance().createInternalMetric(new RemoteCacheRefresherMetric());


    // The pool size comes from _remoteCacheMaintenanceThreads, which defaults to 5.
    TaskExecutors.REMOTECACHE_OPS.start(REMOTE_CACHE_MAINTENANCE_THREADS.get());

    RemoteCacheUpdateOperation.getInstance().startUpdater();
  }
  
  /**
   * Runs in reverse startup order: stop the updater, cancel queued and running tasks (true allows
   * interruption), shut down the executor, then drop the per-host refreshers. A RuntimeException
   * in any step skips the steps after it but is only logged, so the component's shutdown does not
   * fail.
   */
  private void shutdown()
  {
    try
    {
      RemoteCacheUpdateOperation.getInstance().stopUpdater();
      TaskExecutors.getExecutor(TaskExecutors.REMOTECACHE_OPS).cancelAll(true);
      TaskExecutors.REMOTECACHE_OPS.shutdown();
      shutdownRefreshers();
    }
    catch( RuntimeException e)
    {
      logger.warn("Ignoring Exception during shutting down RemotePluginManager:" + e.toString());
      if( logger.isDebugEnabled())
      {
        logger.debug("Debug Exception Stack:", e);
      }
    }
  }

  private void shutdownRefreshers()
  {
    RemoteCacheRefresher.getInstance().removeAll();
  }

  /**
   * Called from pushPlugin's finally block, so refresh scheduling for the host is started after
   * every push attempt, whether or not the push succeeded.
   */
  private void addScheduledTask(final String onHost)
  {
    // start scheduling updates on this host
    final RemoteCacheRefreshTaskFactory cacheRefresherFactory = RemoteCacheRefresher.getInstance().getRemoteCacheRefresher(onHost);
    cacheRefresherFactory.startScheduling();
  }


  /**
   * Copies the regex and directory flag out of the JAXB element once, so the manifest no longer
   * depends on the JAXB object.
   */
  private class RemoteExclusionSpec implements ExclusionSpec
  {
    private String regex;
    private boolean directory;

    public RemoteExclusionSpec(JaxbExclusionRegex exclusionRegex)
    {
      this.regex = exclusionRegex.getRegex();
      this.directory = exclusionRegex.isIsDirectory();
    }

    @Override
    public String getRegex()
    {
      return regex;
    }
    @Override
    public boolean isDirectory()
    {
      return directory;
    }
  }
  /**
   * Copies the JAXB inclusion entry's name and directory flag at construction, like
   * RemoteExclusionSpec.
   */
  private class RemoteInclusionSpec implements InclusionSpec
  {
    private String name;
    private boolean directory;
    public RemoteInclusionSpec(JaxbInclusionSpecification inclusionSpecification)
    {
      this.name = inclusionSpecification.getName();
      this.directory = inclusionSpecification.isIsDirectory();
    }
    @Override
    public String getName()
    {
      return name;
    }
    @Override
    public boolean isDirectory()
    {
      return directory;
    }
  }

  /**
   * Filter rules for one root (scripts, archive or discovery) built from the plugin's transfer
   * declaration. With no declaration, or no section for the root, the whole root is included and
   * both filter lists stay null.
   */
  private class RemotePluginRootManifest implements RemotePluginManifest
  {
    private boolean rootIncluded;
    private List<ExclusionSpec> exclusionSpec = null;
    private List<InclusionSpec> inclusionSpec = null;
    
    /**
     * root must be one of the three *_ROOT constants. Any other value throws
     * IllegalArgumentException, and the spec constructor only passes those three.
     */
    RemotePluginRootManifest(final String root, final JaxbPluginTransferDeclaration jaxbPluginTransferDeclaration)
    {
      if( jaxbPluginTransferDeclaration == null)
      {
        this.rootIncluded = true;
        return;
      }
      JaxbManifestType manifestType;
      if(SCRIPTDIR_ROOT.equals(root))
      {
        manifestType = jaxbPluginTransferDeclaration.getScriptsDir();
      }
      else if(ARCHIVEDIR_ROOT.equals(root))
      {
        manifestType = jaxbPluginTransferDeclaration.getArchiveDir();
      }
      else if(DISCOVERYDIR_ROOT.equals(root))
      {
        manifestType = jaxbPluginTransferDeclaration.getDiscoveryRoot();
      }
      else
      {
        throw new IllegalArgumentException("illegal value for root: " + root);
      }
      if( manifestType == null)
      {
        this.rootIncluded = true;
        return;
      }
      // From here on, whether the root itself is included comes from the manifest instead of
      // defaulting to true.
      this.rootIncluded = manifestType.isIncludeRoot();
      final List<Object> jaxbFilterList = manifestType.getExclusionRegexOrInclusionSpecification();

      // An empty filter list leaves both lists null, not empty, so getExclusionSpecs and
      // getInclusionSpecs return null in that case too.
      if(jaxbFilterList == null || jaxbFilterList.isEmpty())
      {
        return;
      }

      inclusionSpec = new ArrayList<InclusionSpec>();
      exclusionSpec = new ArrayList<ExclusionSpec>();

      // The JAXB list mixes both element kinds. Each kind keeps its document order, and anything
      // that is not an exclusion regex is cast as an inclusion specification.
      for( final Object o : jaxbFilterList)
      {
        if( o instanceof JaxbExclusionRegex)
        {
          exclusionSpec.add( new RemoteExclusionSpec((JaxbExclusionRegex)o));
        }
        else
        {
          inclusionSpec.add( new RemoteInclusionSpec((JaxbInclusionSpecification)o));
        }
      }
    }

    @Override
    public boolean isRootIncluded()
    {
      return rootIncluded;
    }

    @Override
    public List<ExclusionSpec> getExclusionSpecs()
    {
      return exclusionSpec;
    }

    @Override
    public List<InclusionSpec> getInclusionSpecs()
    {
      return inclusionSpec;
    }
  }

  /**
   * One plugin's remote execution settings. The spec is either inline (perl binary, JAVA_HOME,
   * stage dir, environment variables, property bindings) or a reference to another plugin's spec,
   * with bindings whose values can be substituted into the referenced ID. It is an inner class so
   * getReferencePluginId can check the outer spec map.
   */
  public class RemoteMonitoringSpec implements ExecutionEnvironment
  {
    private final String pluginId;
    private final String pluginVersion;
    /**
     * Stays null when the execution spec declares no environment variables, so getEnv may return
     * null.
     */
    private Map<String, String> environmentVariable;
    /**
     * Set by processIfRemote on every non-agentLib spec the first time a target of that plugin is
     * processed.
     */
    private RemoteMonitoringSpec agentLibRemoteMonitoringSpec;
    /**
     * Filled only for inline specs, and only for PERLBIN, JAVA_HOME and EMSTAGEDIR. Stored values
     * can be null when the JAXB element omits them.
     */
    private Map<RemoteSysGlobalProperty, String> sysglobalPropMap;
    /**
     * Always holds exactly three entries, keyed by SCRIPTDIR_ROOT, ARCHIVEDIR_ROOT and
     * DISCOVERYDIR_ROOT, all filled in the constructor.
     */
    private final HashMap<String, RemotePluginManifest> manifest = new HashMap<String, RemotePluginManifest>();
    private final String referencePluginId;
    private List<JaxbPropertyBindingType> jaxbRemotePropertyBindings;
    private final List<RemoteSpecPropertyBinding> remotePropertyBindings;
    private final boolean reference;
    private final Set<String> remotableFetchlets;

    public RemoteMonitoringSpec(final JaxbRemoteSpecification remoteSpec, final String pluginId, final String pluginVersion, final Set<String> remotableFetchlets)
    {
      this.pluginId = pluginId;
      this.pluginVersion = pluginVersion;
      this.remotableFetchlets = remotableFetchlets;
      sysglobalPropMap = new HashMap<RemoteSysGlobalProperty, String>();

      // All three manifests read the same transfer declaration. Each picks its own section, so a
      // declaration with only scriptsDir leaves the other two roots fully included.
      manifest.put(SCRIPTDIR_ROOT, new RemotePluginRootManifest(SCRIPTDIR_ROOT, remoteSpec.getPluginTransferDeclaration()));
      manifest.put(ARCHIVEDIR_ROOT, new RemotePluginRootManifest(ARCHIVEDIR_ROOT, remoteSpec.getPluginTransferDeclaration()));
      manifest.put(DISCOVERYDIR_ROOT, new RemotePluginRootManifest(DISCOVERYDIR_ROOT, remoteSpec.getPluginTransferDeclaration()));

      if (remoteSpec.getRemoteExecutionSpec() != null)
      {
        final JaxbRemoteExecutionSpecType remoteSpecification = remoteSpec.getRemoteExecutionSpec();
        sysglobalPropMap.put(RemoteSysGlobalProperty.PERLBIN, remoteSpecification.getPerlBin());
        sysglobalPropMap.put(RemoteSysGlobalProperty.JAVA_HOME, remoteSpecification.getJavaHome());
        sysglobalPropMap.put(RemoteSysGlobalProperty.EMSTAGEDIR, remoteSpecification.getEmStageDir());

        // Environment variables and property bindings are interleaved in one list. Any other
        // element type is skipped.
        for (final Object obj : remoteSpecification.getEnvironmentVariableOrPropertyBinding())
        {
          if (obj instanceof JaxbPropertyBindingType)
            {
              if ( jaxbRemotePropertyBindings == null) {
                  jaxbRemotePropertyBindings = new ArrayList<>();
                }
              jaxbRemotePropertyBindings.add((JaxbPropertyBindingType)obj);
            }
          else if (obj instanceof JaxbEnvironmentVariable)
            {
              final JaxbEnvironmentVariable envVar = (JaxbEnvironmentVariable) obj;
              if (environmentVariable == null)
              {
                environmentVariable = new HashMap<String, String>();
              }
              // If a name repeats, the later value replaces the earlier one.
              environmentVariable.put(envVar.getNAME(), envVar.getVALUE());
            }
        }

        // Both fields are final, so each branch must assign them. Inline specs carry no reference.
        referencePluginId = null;
        reference = false;
      }
      else           
      {
        // A spec must carry either an inline execution spec or an execution ref. The ref's
        // bindings are used as they are, and no perl/java/stage-dir values or environment
        // variables are recorded.
        final JaxbRemoteExecutionRef remoteExecutionRef = remoteSpec.getRemoteExecutionRef();
        referencePluginId = remoteExecutionRef.getID();
        jaxbRemotePropertyBindings = remoteExecutionRef.getPropertyBinding();
        reference = true;
      }
      // Runs for both forms and yields null when no bindings were declared.
      remotePropertyBindings = getPropertyBindingsFromJaxb(jaxbRemotePropertyBindings);
    }
    
    /**
     * Returns null rather than an empty list for a null or empty input, which
     * getPropertyBindingMap relies on by checking for null.
     */
    private List<RemoteSpecPropertyBinding> getPropertyBindingsFromJaxb(final List<JaxbPropertyBindingType> jaxbBindings)
    {
      List<RemoteSpecPropertyBinding> bindings = null;
      
      if(jaxbBindings != null && jaxbBindings.size() > 0)
      {
        bindings = new ArrayList<RemoteSpecPropertyBinding>();
        
        for( final JaxbPropertyBindingType jaxbPropertyBinding : jaxbBindings)
        {
          bindings.add(new RemoteSpecPropertyBinding(jaxbPropertyBinding.getNAME(), jaxbPropertyBinding.getTARGETPROPERTY()));
        }
      }
      
      return bindings;
    }

    /**
     * Evaluates each binding's target property at INSTANCE scope with the target's evaluator and
     * keys the result by binding name. For example, binding "ver" to target property "Version"
     * with value "12" gives {"ver":"12"}. Empty values are dropped, and the result is null when
     * the spec has no bindings.
     */
    public Map<String, String> getPropertyBindingMap(final TargetInstance target)
    {
      Map<String, String> propertyBindings = null;
      
      if(remotePropertyBindings != null && remotePropertyBindings.size() > 0)
      {
        propertyBindings = new HashMap<String, String>();
        
        String bindingName = null;
        String bindingValue = null;
        final SinglePropertyEvaluator propEvaluator = target.getPropertyEvaluator();
        
        for(final RemoteSpecPropertyBinding binding : remotePropertyBindings)
        {
          bindingName = binding.getBindingName();
          bindingValue = propEvaluator.evaluateProperty(binding.getTargetProperty(), "INSTANCE", null);
          
          if(!StringUtils.isEmpty(bindingValue))
          {
            propertyBindings.put(bindingName, bindingValue);
          }
        }
      }
      return propertyBindings;
    }
    
    public Set<String> getRemotableFetchlets()
    {
      return remotableFetchlets;
    }

    @Override
    public Map<String, String> getEnv()
    {
      return environmentVariable;
    }

    /**
     * Looks up the constant by its primary property name only, not its aliases. The result is null
     * for unknown names and for constants never stored here, such as SCRIPTSDIR, which resolves
     * from the cache.
     */
    public String getRemotePluginSystemProperty(final String name)
    {
      String value = null;
      final RemoteSysGlobalProperty sysGlobalProp = RemoteSysGlobalProperty.getRemoteSysGlobalProperty(name);
      if( sysGlobalProp != null)
      {
        value = sysglobalPropMap.get(sysGlobalProp);
      }
      return value;
    }

    public void setAgentlibSpec(final RemoteMonitoringSpec agentLibRemoteSpec)
    {
      this.agentLibRemoteMonitoringSpec = agentLibRemoteSpec;
    }

    public RemoteMonitoringSpec getAgentlibSpec()
    {
      return this.agentLibRemoteMonitoringSpec;
    }

    public Map<String, RemotePluginManifest> getManifest()
    {
      return manifest;
    }

    public String getPluginID()
    {
      return pluginId;
    }

    public String getPluginVersion()
    {
      return pluginVersion;
    }

    /**
     * Delegates to RemoteCacheUtils, so the key combines host, plugin ID and version. The same
     * plugin on two hosts yields two keys.
     */
    public String generateName(final String onHost)
    {
      return RemoteCacheUtils.generatePluginKeyForHost(onHost, pluginId, pluginVersion);
    }

    /**
     * Reads the "HostCredsPrivMon" credential. getAuthScheme throws rather than returning null for
     * this reference, so the result is non-null here. A PDP runAs user is rejected for monitoring
     * credentials.
     */
    public TMSSHAuthScheme getMonitoringAuthScheme(final String onHost) throws SSHCredentialException
    {
      final TMSSHAuthScheme monAuthScheme = getAuthScheme(onHost, "HostCredsPrivMon");
      if(monAuthScheme.getPDPOptions() != null && !StringUtils.isEmpty(monAuthScheme.getPDPOptions().getRunAsUser()))
      {
        throw new SSHCredentialException("Invalid Monitoring credentials:  Monitoring credentials cannot specify a PDP runAs user");
      }
      return monAuthScheme;
    }

    /**
     * May return null: when the "HostCredsPrivAdmin" credential is absent or invalid and admin
     * credentials are not required by configuration.
     */
    public TMSSHAuthScheme getAdminAuthScheme(final String onHost) throws SSHCredentialException
    {
      return getAuthScheme(onHost, "HostCredsPrivAdmin");
    }

    /**
     * Builds an SSH auth scheme from a credential of the host target named onHost. The credential
     * must validate as "HostSSHCreds". A missing sshd host defaults to onHost, and the target's
     * sshdPort property overrides the port only when it parses to a positive number, so "2222"
     * sets port 2222 while "abc" or "0" leave the credential's own port.
     */
    private TMSSHAuthScheme getAuthScheme(final String onHost, final String credRef) throws SSHCredentialException
    {
      final TargetInstance remoteHostTarget = TargetManager.getInstance().getTargetNoFiltering(TargetID.generateID("host", onHost));
      // The host target must already be known to TargetManager. The assert checks this only when
      // assertions are enabled.
      assert(remoteHostTarget != null);
      final Credential creds = remoteHostTarget.getCredentials(credRef);
      
      if( !RemoteSSHCredential.isValidCredential(creds, "HostSSHCreds"))
      {
        // admin credentials are optional unless they are required by configuration
        if(credRef.equals("HostCredsPrivAdmin") && !(Boolean)RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get())
        {
          return null;
        }
        throw new SSHCredentialException("missing credential for host:" + onHost + " cred: "+credRef);
      }

      TMAuthScheme authScheme = null;

      final RemoteSSHCredential remoteSSHCredential = new RemoteSSHCredential(creds);
      if(StringUtils.isEmpty(remoteSSHCredential.getSshdHost()))
      {
        remoteSSHCredential.setSshdHost(onHost);
      }
      
      final TargetProperties targetProps = remoteHostTarget.getProperties();
      final String sshdPortStr = targetProps.getPropertyValue("sshdPort");
      // parseInt falls back to -1 for unparsable or missing text, and the check below treats that
      // as absent.
      final int sshdPort = GeneralUtils.parseInt(sshdPortStr, -1);
      if(sshdPort > 0 )
      {
        remoteSSHCredential.setSshdPort(sshdPort);
      }
      
      authScheme = remoteSSHCredential.extractAuthScheme();

      // Anything other than an SSH scheme is rejected, because callers use the result to open SSH
      // connections.
      if( !(authScheme instanceof TMSSHAuthScheme))
      {
        throw new SSHCredentialException("Invalid credentials:  credentials must be of type TMSSHAuthScheme");
      }
      return (TMSSHAuthScheme) authScheme;
    }
    
    public boolean isReference()
    {
      return reference;
    }

    public List<RemoteSpecPropertyBinding> getRemotePropertyBindings()
    {
      return remotePropertyBindings;
    }

    /**
     * Substitutes the caller's binding values into the stored reference ID when a map is given.
     * The result must name a plugin already present in the spec map, otherwise
     * NoSuchRemotePluginException is thrown.
     */
    public String getReferencePluginId(final Map<String, String> substitutionMap) throws NoSuchRemotePluginException
    {
      // a remote spec can refer to another plugin id for remote specification as long as that plugin has a remote spec
      
      String pluginIDToReturn = referencePluginId;
      
      if(substitutionMap != null)
      {
        pluginIDToReturn = StringUtils.substitute(referencePluginId, substitutionMap);
      }

      if(StringUtils.isEmpty(pluginIDToReturn) || getRemoteMonitoringSpec(pluginIDToReturn) == null)
      {
        throw new NoSuchRemotePluginException("Remote Monitoring spec is not found for id:" + pluginIDToReturn);
      }
      return pluginIDToReturn;
    }
  }
  
  /**
   * Tears down everything kept for a host: the refresher is removed first, then the SSH sessions
   * opened with the cache's update and admin credentials, then the cache itself, then persisted
   * state. An empty host name does nothing.
   */
  public void cleanupRemoteHostState(final String remoteHostName)
  {
    if( StringUtils.isEmpty(remoteHostName))
    {
      return;
    }
    
    RemoteCacheRefresher.getInstance().removeRemoteCacheRefresher(remoteHostName);
    final RemoteCache cache = RemoteCacheManager.getInstance().getRemoteCache(remoteHostName);
    if(cache != null)
    {
      //remove cached sessions first..
      TMSSHAuthScheme updateCreds = cache.getUpdateCredentials();
      SSHConnectionCredential cred = SSHAuthUtils.getSSHCredential(updateCreds);
      SSHConnectionParameters connParams = SSHAuthUtils.getSSHConnectionParameters(updateCreds);
      // The builder is not used to run anything. It only carries the credentials and connection
      // parameters that SSHConnectionManager uses to find the cached session to remove.
      SSHProcessBuilder sshPb = new SSHProcessBuilder(null, null, false);
      sshPb.setSSHCredentials(cred);
      sshPb.setConnectionParameters(connParams);
      SSHConnectionManager.getInstance().removeSessionHandler(sshPb);

      TMSSHAuthScheme adminCreds = cache.getAdminCredentials();
      cred = SSHAuthUtils.getSSHCredential(adminCreds);
      connParams = SSHAuthUtils.getSSHConnectionParameters(adminCreds);
      sshPb = new SSHProcessBuilder(null, null, false);
      sshPb.setSSHCredentials(cred);
      sshPb.setConnectionParameters(connParams);
      SSHConnectionManager.getInstance().removeSessionHandler(sshPb);
      
      RemoteCacheManager.getInstance().removeRemoteCache(remoteHostName);
    }
    // now clean up all agentstate elements in the remote host..
    final RemoteCacheStateScan cb = new RemoteCacheStateScan(remoteHostName);
    StateMgr.getInstance().stateSet(StateKey.defaultTargetID, REMOTE_PLUGIN, cb);
    cb.deleteKeys();
  }

  /**
   * Replaces any spec already stored under the same ID. This method does not lock the map.
   */
  protected void addRemoteMonitoringSpec(final String id, final String pluginVersion, final JaxbRemoteSpecification remoteSpec, final Set<String> remotableFetchlets)
  {
    remotePluginState.put(id, new RemoteMonitoringSpec(remoteSpec, id, pluginVersion, remotableFetchlets));
  }

  /**
   * Returns null for plugins that declared no remote spec. generateIfAbsent is the path that fills
   * such gaps.
   */
  public RemoteMonitoringSpec getRemoteMonitoringSpec(final String pluginID)
  {
    return remotePluginState.get(pluginID);
  }

  /**
   * Registers the plugin's directory roots with the host's cache and submits a push only when the
   * cache reports changed content. It returns null when nothing needs pushing. For agentLib it
   * also creates the cache if none exists, and it adds the discovery roots on every call. For any
   * other plugin the cache must already exist.
   */
  private RemoteCacheOperation computePluginState(final RemoteMonitoringSpec remoteSpec, final String onHost, final RemotePluginRoot pluginRoots,
                                                  final Map<String, DiscoveryRoot> discoveryRoots, final String remoteCacheRoot, final String remoteCacheSbinRoot,
                                                  final String remoteEmdRoot, final String remoteAgentStateDir, final TMSSHAuthScheme monitoringCreds,
                                                  final TMSSHAuthScheme adminCreds) throws IOException, RemoteCacheListingException, RemoteCacheUpdateException
  {
    String pluginID;
    String pluginVersion;
    RemoteCache remoteCache;
    RemoteCacheOperation pushOperation = null;
    boolean pushNeeded = false;

    assert monitoringCreds != null;
    
    final TMSSHHostInfo sshHostInfo = monitoringCreds.getSshHostInfo();
    // The monitoring credential must name the remote host, because the cache created below
    // connects with it.
    if(sshHostInfo == null || StringUtils.isEmpty(sshHostInfo.getHostname()))
    {
      throw new IllegalArgumentException("Invalid credentials:  hostinfo must be provided.");
    }

    pluginID = remoteSpec.getPluginID();
    pluginVersion = remoteSpec.getPluginVersion();



    remoteCache = RemoteCacheManager.getInstance().getRemoteCache(onHost);

    if("agentLib".equals(pluginID))
    {
      if( remoteCache == null)
      {
        // if we are adding the agentLib, then we have to create the remote cache too
        remoteCache = RemoteCacheManager.getInstance().newRemoteCache(onHost, remoteCacheRoot, remoteCacheSbinRoot, monitoringCreds);
        remoteCache.setAdminCredentials(adminCreds);
        remoteCache.setDefaultPerlBin(remoteSpec.getRemotePluginSystemProperty(RemoteSysGlobalProperty.PERLBIN.getPropName()));
        remoteCache.setRemoteEmdRoot(remoteEmdRoot);
        remoteCache.setRemoteAgentStateDir(remoteAgentStateDir);
        logger.info("RemotePluginManager: Setting emdRoot="+remoteEmdRoot+", agentStateDir="+remoteAgentStateDir+", onHost="+onHost);
      }
      // pick up discovery roots obtained from the PluginManager
      if( discoveryRoots != null)
      {
        for(Map.Entry<String, DiscoveryRoot> entry : discoveryRoots.entrySet())
        {
          // Entries with a null name or value are skipped instead of failing the push.
          if(entry.getKey() != null && entry.getValue() != null)
          {
            remoteCache.addDiscoveryRoot(entry.getKey(), entry.getValue().getRoot());
          }
        }
      }
    }
    
    // For plugins other than agentLib the cache must already exist at this point.
    // processRemotePlugin throws before calling here if it does not.
    remoteCache.addPluginRoot(pluginID, pluginVersion, pluginRoots);
    
    pushNeeded = remoteCache.requiresContentPushedFromCache(pluginID, pluginVersion);

    if(pushNeeded)
    {
      pushOperation = remoteCache.submitPushPluginRequest(remoteSpec.getPluginID(), remoteSpec.getPluginVersion());
    }
    return pushOperation;
  }

  /**
   * Works out the local directories to copy and their manifests, then calls computePluginState.
   * RemoteCacheException is rethrown unchanged, and every other failure, including runtime ones,
   * is wrapped in an IOException. The finally block starts refresh scheduling for the host whether
   * the push succeeded or failed.
   */
  private RemoteCacheOperation pushPlugin(final RemoteMonitoringSpec remoteSpec, final String onHost, final String remoteCacheRoot,
                                          final String remoteCacheSbinRoot, final TMSSHAuthScheme monCreds, final TMSSHAuthScheme adminCreds)
      throws IOException, RemoteCacheException
  {
    RemoteCacheOperation pushOperation = null;
    try
    {
      Map<String, DiscoveryRoot> discoveryRoots = null;
      String scriptsDir = null;
      String scriptsBase = null;
      String archiveDir = null;
      String archiveBase = null;
      String rootDir = null;
      String remoteEmdRoot = null;
      String remoteAgentStateDir = null;
      // Only the last path component of the state dir is kept. For example, "/var/inst" gives
      // "inst", which is used as the offset under which metric-extension directories are placed.
      final String meOffsetDir = new File(SystemProperties.getStateDir()).getName();

      // agentLib is copied from the agent's own emd root and scripts dir. It also fixes the remote
      // emd root and state dir, which the other plugin branch leaves null.
      if (remoteSpec.getPluginID().equals("agentLib"))
      {
        rootDir = SystemProperties.getEmdRoot();
        scriptsDir = RemoteCacheUtils.getRelativeDir(rootDir, SystemProperties.getScriptsDir());
        archiveDir =
            RemoteCacheUtils.getRelativeDir(rootDir, SystemProperties.getEmdRoot());
        // The remote destination is the cache root joined with the last component of the local
        // directory. For example, "/opt/agent/core" under cache root "C" becomes connect("C",
        // "core").
        remoteEmdRoot = computeRemoteDestRoot(remoteCacheRoot, rootDir);
        remoteAgentStateDir = computeRemoteDestRoot(remoteCacheRoot, SystemProperties.getStateDir());

        scriptsBase = "";
        archiveBase = "";

        // Only agentLib carries discovery roots, and computePluginState adds them to the cache.
        discoveryRoots = PluginManager.getInstance().getDiscoveryRoots();
      }
      else
      {
        // Other plugins are copied from their own plugin environment. getPluginEnvironment is
        // given the plugin ID.
        final PluginEnvironment env = PluginManager.getInstance().getPluginEnvironment(remoteSpec.pluginId);
        rootDir = env.getRootDir();
        scriptsDir = RemoteCacheUtils.getRelativeDir(rootDir, env.getScriptsDir());
        archiveDir = RemoteCacheUtils.getRelativeDir(rootDir, env.getArchivesDir());
        scriptsBase = "";
        archiveBase = "";

        discoveryRoots = null;
      }

      // now compute manifests and compute state for each plugin root
      
      RemotePluginManifest scriptsManifest = null;
      RemotePluginManifest archiveManifest = null;
      


      final RemotePluginRoot pluginRoots = new RemotePluginRoot();
      
      // set cacheRoot and pluginRoot first..
      
      updatePathsInPluginRoot(remoteCacheRoot, rootDir, pluginRoots);
      
      // get the remote plugin manifests from remoteSpec..
      final Map<String, RemotePluginManifest> manifestMap = remoteSpec.getManifest();
      
      if( manifestMap != null)
      {
        scriptsManifest = manifestMap.get(SCRIPTDIR_ROOT);
        archiveManifest = manifestMap.get(ARCHIVEDIR_ROOT);
      }
      
      // The discovery manifest is not used here. Only scripts and archive roots take manifests
      // from the spec.
      pluginRoots.addDirectory(rootDir, scriptsDir, scriptsBase, RemotePluginRoot.PluginDirectory.PluginDirType.SCRIPTS, scriptsManifest);
      pluginRoots.addDirectory(rootDir, archiveDir, archiveBase, RemotePluginRoot.PluginDirectory.PluginDirType.ARCHIVE, archiveManifest);
      //If the plugin has target types, add each of their metricExtLib
      //directories to the plugin root.
      final List<String> pluginTargetTypes = PluginManager.getInstance().getPluginTargetTypes(remoteSpec.pluginId);
      if (pluginTargetTypes != null && !pluginTargetTypes.isEmpty())
      {
        final List<String> meTypeDirs = new ArrayList<String>();
        // Each target type's metricExtLib directory under the state dir is added relative to the
        // state dir, with no manifest, so the whole directory is included.
        final String meBase = FileUtils.connect(new String[]{SystemProperties.getStateDir(), "sysman", "emd", "metricExtLib"});
        for (final String type : pluginTargetTypes)
        {
          meTypeDirs.add(RemoteCacheUtils.getRelativeDir(SystemProperties.getStateDir(), FileUtils.connect(meBase, type)));
        }
        pluginRoots.addDirectories(SystemProperties.getStateDir(), meTypeDirs, meOffsetDir, RemotePluginRoot.PluginDirectory.PluginDirType.METRIC_EXTENSION, null);
      }

      // The fetchlet set is passed through to the plugin root as the spec holds it.
      pluginRoots.setRemotableFetchletIDs(remoteSpec.getRemotableFetchlets());
      pushOperation = computePluginState(remoteSpec, onHost, pluginRoots, discoveryRoots, remoteCacheRoot, remoteCacheSbinRoot, remoteEmdRoot, remoteAgentStateDir, monCreds, adminCreds);

    }
    catch (Exception e)
    {
      if (e instanceof RemoteCacheException)
      {
        throw (RemoteCacheException) e;
      }
      else
      {
        throw new IOException("push plugin failed", e);
      }
    }
    finally
    {
      addScheduledTask(onHost);
    }
    return pushOperation;
  }

  /**
   * Joins the cache root with the last component of the local directory. For example, cache root
   * "R" and "/opt/agent/core" give connect("R", "core").
   */
  private String computeRemoteDestRoot(final String remoteCacheRoot, final String rootDir)
  {
    final String remoteDestRootDir = new File(rootDir).getName();
    final String remoteDestFullRootDir = FileUtils.connect(remoteCacheRoot, remoteDestRootDir);
    return remoteDestFullRootDir;
  }

  /**
   * Does nothing when pluginRoot is null. Otherwise it sets the cache root and the root's last
   * path component as the plugin root name.
   */
  private void updatePathsInPluginRoot(final String remoteCacheRoot, final String rootDir, final RemotePluginRoot pluginRoot)
  {
    final String remoteDestRootDir = new File(rootDir).getName();
    if ( pluginRoot != null)
      {
        pluginRoot.setCacheRoot(remoteCacheRoot);
        pluginRoot.setPluginRoot(remoteDestRootDir);
      }
  }

  private String getAgentHostName()
  {
    String agentName = null;
    final TargetInstance agentTarget = TargetManager.getInstance().getAgentTarget();
    if ( agentTarget != null)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("RemotePluginManager: Fetching agent name from target");
      }
      agentName = agentTarget.getID().getName();
      if (!StringUtils.isEmpty(agentName))
      {
        // Make sure no colons in the agentname
        agentName = agentName.replace(":", "_");
      }
    }

    if (StringUtils.isEmpty(agentName))
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("RemotePluginManager: Fetching agent name from config properties");
      }
      // If for some reason we can't get agentName from TM, try getting from agent props
      try
      {
        final String emd_url = ConfigManager.getInstance().getLocalEMDURL();
        final URL agentUrl = new URL(emd_url);
        // URL.getPort returns -1 when the URL has no explicit port, and that value ends up in the
        // name.
        agentName = agentUrl.getHost() + "_" + agentUrl.getPort();
      }
      catch (MalformedURLException e)
      {
        // Ignore
      }
    }
    
    if( StringUtils.isEmpty(agentName))
    {
      throw new IllegalStateException("Could not determine agent name");
    }
    
    return agentName;
  }
  
  /**
   * Without a RemoteCacheRoot property the root is the bare agent name. With it, the property
   * value is joined with the agent name, so "/u01/cache" and "hostA_3872" give
   * connect("/u01/cache", "hostA_3872"). Each agent therefore gets its own directory under a
   * shared root.
   */
  private String getRemoteCacheRoot(final String agentName, final Properties remoteCacheProperties)
  {
    String remoteCacheRoot = null;
    remoteCacheRoot = agentName;
    if(remoteCacheProperties != null && !remoteCacheProperties.isEmpty())
    {
      final String propVal = remoteCacheProperties.getProperty("RemoteCacheRoot");
      if(!StringUtils.isEmpty(propVal))
      {
        // first part has to be remote cache root...
        remoteCacheRoot = FileUtils.connect(propVal, agentName);
      }
    }
    
    return remoteCacheRoot;
  }

  /**
   * Defaults to the cache root. A RemoteCacheSbinRoot property is used as it stands only when
   * admin credentials are not required and sbin-with-normal-user is off. Otherwise it is joined
   * with the agent name, like the cache root.
   */
  private String getRemoteCacheSbinRoot(final String agentName, final Properties remoteCacheProperties)
  {
    String remoteCacheSbinRoot = null;
    
    final String remoteCacheRoot = getRemoteCacheRoot(agentName, remoteCacheProperties);
    
    remoteCacheSbinRoot = remoteCacheRoot;
        
    if(remoteCacheProperties != null && !remoteCacheProperties.isEmpty())
    {
      final String propVal = remoteCacheProperties.getProperty("RemoteCacheSbinRoot");
      if(!StringUtils.isEmpty(propVal))
      {
        if( !(Boolean) RemoteCacheUtils.REMOTE_HOST_REQUIRE_ADMIN_CREDS.get() && !(Boolean) RemoteCacheUtils.REMOTE_HOST_SBIN_WITH_NORMAL_USER.get())
        {
          remoteCacheSbinRoot = propVal;  // use the property value as is
        }
        else
        {
          remoteCacheSbinRoot = FileUtils.connect(propVal, agentName);
        }
      }
    }
    
    return remoteCacheSbinRoot;
  }
  
  /**
   * Rejects a host whose two root properties are the same string. The comparison is on raw text,
   * so "/a" and "/a/" are not treated as the same.
   */
  private void validateRemoteCacheProperties(final String host, final Properties props) throws RemoteCacheException
  {
    if(props == null || props.isEmpty())
    {
      return;
    }
    
    final String cacheRoot = props.getProperty("RemoteCacheRoot");
    final String sbinRoot = props.getProperty("RemoteCacheSbinRoot");
    if(!StringUtils.isEmpty(cacheRoot) && !StringUtils.isEmpty(sbinRoot) && cacheRoot.equals(sbinRoot))
    {
      throw new RemoteCacheException(String.format("Invalid remote cache properties specified for host:%s: {%s is same as %s}", host, "RemoteCacheRoot", "RemoteCacheSbinRoot"));
    }
  }
  
  /**
   * For a target whose type does not equal "host", the properties are read from the host target
   * named by onHost. That host target must exist, otherwise IllegalStateException is thrown.
   * Returns null when neither root property is set, which the getters above treat as no override.
   */
  private Properties getRemoteCacheProperties(final TargetInstance target)
  {
    assert(target != null);
    assert(target.isRemotelyMonitored());
    assert(!StringUtils.isEmpty(target.getOnHost()));
    Properties remoteCacheProps = null;
    
    TargetInstance targetToCheck = target;
    if( !target.getType().equals("host"))
    {
      final TargetID hostTid = TargetID.generateID("host", target.getOnHost());
      final TargetInstance hostTgtInstance = TargetManager.getInstance().getTargetNoFiltering(hostTid);
      if( hostTgtInstance == null)
      {
        throw new IllegalStateException("Remote host target is not found for target:" + target.getID());
      }
      targetToCheck = hostTgtInstance;
    }
    
    final TargetProperties props = targetToCheck.getProperties();
    
    if( props != null)
    {
      TargetProperty tprop = null;
      String[] propsToCheck = new String[]{"RemoteCacheRoot", "RemoteCacheSbinRoot"};
      for(final String propName : propsToCheck)
      {
        tprop = props.getProperty(propName);
        if( tprop != null)
        {
          if( remoteCacheProps == null)
          {
            remoteCacheProps = new Properties();
          }
          remoteCacheProps.setProperty(propName, tprop.getValue());
        }
      }
    }
    return remoteCacheProps;
  }

  /**
   * A null operation means no push was submitted, so there is nothing to wait for.
   */
  private void awaitOperation(final RemoteCacheOperation oper, final int timeout, final TimeUnit units)
      throws InterruptedException, RemoteCacheException
  {
    if( oper != null)
    {
      oper.awaitOperation(timeout, units);
    }
  }

  /**
   * Returns the plugin's spec, first building a default one for plugins that declared none. The
   * default includes the scripts and discovery roots, excludes the archive root, has no filters,
   * and copies perl/java/stage-dir settings from the agentLib spec. Version and fetchlets come
   * from PluginManager, and an unknown plugin raises IllegalStateException.
   */
  private RemoteMonitoringSpec generateIfAbsent(final String pluginID)
  {
    assert !StringUtils.isEmpty(pluginID);
    RemoteMonitoringSpec remoteSpec;
    RemoteMonitoringSpec agentLibRemoteSpec;
    synchronized(remotePluginState)
    {
      remoteSpec = remotePluginState.get(pluginID);
      agentLibRemoteSpec = remotePluginState.get("agentLib");
    }
    if( remoteSpec == null)
    {
      assert(agentLibRemoteSpec != null);
      final JaxbRemoteSpecification jaxbRemoteSpecification = new ObjectFactory().createJaxbPlugInJaxbRemoteSpecification();

      final JaxbPluginTransferDeclaration pluginTransferDeclaration = new ObjectFactory().createJaxbPlugInJaxbRemoteSpecificationJaxbPluginTransferDeclaration();

      final JaxbManifestType scriptsDir = new ObjectFactory().createJaxbManifestType();
      scriptsDir.setIncludeRoot(true);
      pluginTransferDeclaration.setScriptsDir(scriptsDir);

      final JaxbManifestType archiveDir = new ObjectFactory().createJaxbManifestType();
      archiveDir.setIncludeRoot(false);
      pluginTransferDeclaration.setArchiveDir(archiveDir);

      final JaxbManifestType discoveryRoot = new ObjectFactory().createJaxbManifestType();
      discoveryRoot.setIncludeRoot(true);
      pluginTransferDeclaration.setDiscoveryRoot(discoveryRoot);

      final JaxbRemoteExecutionSpecType remoteExecutionSpec = new ObjectFactory().createJaxbRemoteExecutionSpecType();
      remoteExecutionSpec.setPerlBin(agentLibRemoteSpec.getRemotePluginSystemProperty(RemoteSysGlobalProperty.PERLBIN.getPropName()));
      remoteExecutionSpec.setJavaHome(agentLibRemoteSpec.getRemotePluginSystemProperty(RemoteSysGlobalProperty.JAVA_HOME.getPropName()));
      remoteExecutionSpec.setEmStageDir(agentLibRemoteSpec.getRemotePluginSystemProperty(RemoteSysGlobalProperty.EMSTAGEDIR.getPropName()));

      jaxbRemoteSpecification.setRemoteExecutionSpec(remoteExecutionSpec);
      
      try
      {
        boolean generated = false;
        final PluginManager.Plugin p = PluginManager.getInstance().getPlugin(pluginID);
        remoteSpec = new RemoteMonitoringSpec(jaxbRemoteSpecification, pluginID, p.getVersion(), p.getRemotableFetchlets());
        // The spec is put only if no other thread stored one while it was being built, so an
        // existing entry is never overwritten and the stored entry is returned.
        synchronized(remotePluginState)
        {
          if(remotePluginState.get(pluginID) == null)
          {
            remotePluginState.put(pluginID, remoteSpec);
            generated = true;
          }
          else
          {
            remoteSpec = remotePluginState.get(pluginID);
          }
        }
        if( generated && logger.isDebugEnabled())
        {
          logger.debug("RemotePluginManager: generated RemoteMonitoringSpec for pluginID="+pluginID);
        }
      }
      catch (NoSuchPluginException e)
      {
        throw new IllegalStateException(String.format("Failed to find plugin(%s) in building default RemoteSpecification", pluginID));
      }
    }
    return remoteSpec;
  }

  /**
   * Pushes a plugin other than agentLib to an existing cache when it is uninitialized or changed.
   * A reference spec with a target first pushes the plugin it resolves to. Each spec is locked so
   * only one thread pushes a given plugin at a time. Both waits happen after the locks are
   * released and each gets the full timeout, so a 5-second timeout can block for up to 10 seconds.
   */
  public void processRemotePlugin(final String pluginID, final String onHost, final TargetInstance targetContext, final int timeout, final TimeUnit units)
      throws RemoteCacheException, IOException, InterruptedException
  {
    if(StringUtils.isEmpty(pluginID))
    {
      return;
    }

    // look up remote cache...
    final RemoteCache remoteCache = RemoteCacheManager.getInstance().getRemoteCache(onHost);
    if( remoteCache == null)
    {
      throw new RemoteCacheException("Remote cache is not available");
    }
    
    RemoteMonitoringSpec remoteSpec;
    
    remoteSpec = generateIfAbsent(pluginID);
    
    RemoteCacheOperation referencePluginPushOperation = null;
    RemoteCacheOperation pluginPushOperation = null;
    
    // agentLib is pushed by processIfRemote, so nothing is pushed for it here.
    if(!pluginID.equals("agentLib"))
    {
      synchronized(remoteSpec)
      {
        if(targetContext != null && remoteSpec.isReference())
        {
          // push the referenced plugin first
          final Map<String, String> substitutionMap = remoteSpec.getPropertyBindingMap(targetContext);
          try
          {
            final String referringPluginID = remoteSpec.getReferencePluginId(substitutionMap);
            final RemoteMonitoringSpec referenceRemoteSpec = remotePluginState.get(referringPluginID);
            // Locks are taken in the order referring spec then referenced spec. The referenced
            // plugin is pushed first so it is in place before the plugin that refers to it.
            synchronized (referenceRemoteSpec)
            {
              if(!remoteCache.isInitialized(referenceRemoteSpec.getPluginID(), referenceRemoteSpec.getPluginVersion()) ||
                 remoteCache.requiresContentPushedFromCache(referenceRemoteSpec.getPluginID(), referenceRemoteSpec.getPluginVersion()))
              {
                referencePluginPushOperation = pushPlugin(referenceRemoteSpec, onHost, remoteCache.getRootDir(), remoteCache.getSbinDir(), remoteCache.getUpdateCredentials(),
                                                          remoteCache.getAdminCredentials());
              }
            }
          }
          catch(NoSuchRemotePluginException e)
          {
            // An unresolvable reference is turned into IllegalStateException carrying the original
            // reason.
            throw new IllegalStateException(String.format("Could not resolve the reference to remotespec for on host(%s) during remote cache push for plugin(%s): Reason:%s", onHost, pluginID, e.getMessage()));
          }
        }
        if(!remoteCache.isInitialized(remoteSpec.getPluginID(), remoteSpec.getPluginVersion()) || remoteCache.requiresContentPushedFromCache(remoteSpec.getPluginID(),remoteSpec.getPluginVersion()))
        {
          pluginPushOperation = pushPlugin(remoteSpec, onHost, remoteCache.getRootDir(), remoteCache.getSbinDir(), remoteCache.getUpdateCredentials(),
                                           remoteCache.getAdminCredentials());
        }
      }
    }
    awaitOperation( referencePluginPushOperation, timeout, units);
    awaitOperation( pluginPushOperation, timeout, units);
  }

  /**
   * Entry point for a target. Targets that are not monitored remotely return at once, and a remote
   * target without onHost is rejected. While holding the spec map lock it ensures agentLib and the
   * application areas are on the host. Outside the lock it pushes the target's plugin and then
   * waits for all the operations.
   */
  public void processIfRemote(final TargetInstance target, final int timeout, final TimeUnit units)
      throws IOException, RemoteCacheException, InterruptedException
  {
    assert(target != null);


    if( !target.isRemotelyMonitored())
    {
      return;
    }

    final String onHost = target.getOnHost();
    if ( StringUtils.isEmpty(onHost))
    {
      throw new IllegalStateException("Remote target must specify a valid onHost value");
    }

    final String pluginId = target.getType().getPlugInId();

    String agentName;

    // Computed before taking the lock. It throws IllegalStateException if no agent name can be
    // derived, before any credential is read.
    agentName = getAgentHostName();

    RemoteMonitoringSpec remoteSpec;
    remoteSpec = generateIfAbsent(pluginId);

    TMSSHAuthScheme monCreds = null;
    TMSSHAuthScheme adminCreds = null;

    RemoteCache remoteCache = null;
    RemoteCacheOperation agentLibPushOperation = null;
    RemoteCacheOperation pushAppMetadataOperation = null;
    
    synchronized(remotePluginState)
    {
      final RemoteMonitoringSpec agentLibRemoteSpec = remotePluginState.get("agentLib");
  
      try
      {
        // Credentials always come from the agentLib spec, whichever plugin the target belongs to.
        // Invalid ones are reported as RemoteCacheException naming the host.
        monCreds = agentLibRemoteSpec.getMonitoringAuthScheme(onHost);
      }
      catch (SSHCredentialException e)
      {
        throw new RemoteCacheException("Invalid monitoring credentials specified for host:" + onHost, e);
      }
      
      try
      {
        adminCreds = agentLibRemoteSpec.getAdminAuthScheme(onHost);
      }
      catch (SSHCredentialException e)
      {
        throw new RemoteCacheException("Invalid admin credentials specified for host:" + onHost, e);
      }
  
      remoteCache = RemoteCacheManager.getInstance().getRemoteCache(onHost);
      
      //Push the agentLib plugin if the remote cache is unitialized or when the source content has changed
      if( remoteCache == null || !remoteCache.isInitialized(agentLibRemoteSpec.getPluginID(), agentLibRemoteSpec.getPluginVersion()) ||
         remoteCache.requiresContentPushedFromCache(agentLibRemoteSpec.getPluginID(), agentLibRemoteSpec.getPluginVersion()))
      {
        // Cache roots are read from the target's host only when agentLib needs pushing, so root
        // property changes do not move an existing, up-to-date cache.
        final Properties remoteCacheProps = getRemoteCacheProperties(target);
        validateRemoteCacheProperties(onHost, remoteCacheProps);
  
        final String remoteCacheRoot = getRemoteCacheRoot(agentName, remoteCacheProps);
        final String remoteCacheSbinRoot = getRemoteCacheSbinRoot(agentName, remoteCacheProps);
  
        agentLibPushOperation = pushPlugin(agentLibRemoteSpec, onHost, remoteCacheRoot, remoteCacheSbinRoot, monCreds, adminCreds);
      }
      if(!"agentLib".equals(remoteSpec.getPluginID()) && remoteSpec.getAgentlibSpec() == null)
      {
        remoteSpec.setAgentlibSpec(agentLibRemoteSpec);
      }
      
      //Set the credentials and also push the Application Area content if it wasn't previously pushed or if the Apparea is now changed
      remoteCache = RemoteCacheManager.getInstance().getRemoteCache(onHost);
      remoteCache.setAdminCredentials(adminCreds);
      remoteCache.setUpdateCredentials(monCreds);
      if( !remoteCache.isAppAreaInitialized() || remoteCache.requiresAppMetadataContentPushedFromCache())
      {
        //Push the application area content after the agentLib plugin
        pushAppMetadataOperation = remoteCache.submitPushApplicationAreas();
      }
    }
    // processRemotePlugin waits for its own pushes first. The agentLib and application-area
    // operations are awaited afterward, each with its own full timeout.
    processRemotePlugin(pluginId, onHost, target, timeout, units);
    awaitOperation(agentLibPushOperation, timeout, units);
    awaitOperation(pushAppMetadataOperation, timeout, units);
  }

  /**
   * Says where a property's value comes from. The three MONITORING_SPEC constants are exactly the
   * ones a spec stores in sysglobalPropMap.
   */
  public static enum RemotePropertyResolveDirective
  {
    CACHE, MONITORING_SPEC
  }

  /**
   * Each constant wraps a RemoteSystemProperty, optional alias names and its resolve directive.
   * Lookup by name uses the wrapped property's primary name.
   */
  public static enum RemoteSysGlobalProperty
  {
    SCRIPTSDIR( RemoteSystemProperty.SCRIPTSDIR, new String[]{"scriptsdir"}, RemotePropertyResolveDirective.CACHE),
    PERLBIN(RemoteSystemProperty.PERLBIN, new String[]{"perlbin"}, RemotePropertyResolveDirective.MONITORING_SPEC),
    EMDROOT(RemoteSystemProperty.EMDROOT, new String[]{"emd_root"}, RemotePropertyResolveDirective.CACHE),
    AGENTSTATEDIR(RemoteSystemProperty.AGENTSTATEDIR, RemotePropertyResolveDirective.CACHE),
    JAVA_HOME(RemoteSystemProperty.JAVA_HOME, RemotePropertyResolveDirective.MONITORING_SPEC),
    EMSTAGEDIR(RemoteSystemProperty.EMSTAGEDIR, RemotePropertyResolveDirective.MONITORING_SPEC),
    PLUGIN_ROOT(RemoteSystemProperty.PLUGIN_ROOT, RemotePropertyResolveDirective.CACHE),
    PLUGIN_ARCHIVE(RemoteSystemProperty.PLUGIN_ARCHIVE, RemotePropertyResolveDirective.CACHE),
    CORE_SCRIPTSDIR(RemoteSystemProperty.CORE_SCRIPTSDIR, RemotePropertyResolveDirective.CACHE),
    SDK_SCRIPTSDIR(RemoteSystemProperty.SDK_SCRIPTSDIR, RemotePropertyResolveDirective.CACHE);

    private final RemoteSystemProperty prop;
    private final String[] aliases;
    private final RemotePropertyResolveDirective resolveDirective;
    /**
     * Constants built with this constructor have null aliases, which getPropAliases turns into the
     * shared empty array.
     */
    RemoteSysGlobalProperty(final RemoteSystemProperty prop, final RemotePropertyResolveDirective resolveDirective)
    {
      this(prop, null, resolveDirective);
    }

    RemoteSysGlobalProperty(final RemoteSystemProperty prop, final String[] aliases, final RemotePropertyResolveDirective resolveDirective)
    {
      this.prop = prop;
      this.aliases = aliases;
      this.resolveDirective = resolveDirective;
    }

    public String getPropName()
    {
      return prop.getPropertyName();
    }

    public String[] getPropAliases()
    {
      return aliases == null ? RemotePluginManager.NONE : aliases;
    }

    public RemotePropertyResolveDirective getResolveDirective()
    {
      return resolveDirective;
    }
    
    public RemoteSystemProperty getRemoteSystemProperty()
    {
      return prop;
    }
    
    /**
     * Linear scan over all constants that returns the first whose primary name matches exactly.
     * Aliases are not consulted, and empty or unknown names give null.
     */
    public static RemoteSysGlobalProperty getRemoteSysGlobalProperty(final String propName)
    {
      RemoteSysGlobalProperty val = null;
      
      if(StringUtils.isEmpty(propName))
      {
        return null;
      }
      for( final RemoteSysGlobalProperty remoteSysGlobalProp : values())
      {
        if( remoteSysGlobalProp.getPropName().equals(propName))
        {
          val = remoteSysGlobalProp;
          break;
        }
      }
      
      return val;
    }
  }

  /**
   * Creates a new environment on every call and does not check here whether the target is
   * monitored remotely.
   */
  public ExecutionEnvironment getRemoteEnvironment(final TargetInstance target)
  {
    // this call makes sense only if we are dealing with a remote target..
    
    return new RemoteExecutionEnvironment(target);
  }
  
  /**
   * Wraps a name in the substitution character, so "host" becomes "%host%". Null or empty names
   * are returned unchanged.
   */
  private static String getSubstitutionVarName(final String name)
  {
    if (StringUtils.isEmpty(name))
      {
        return name;
      }
    return PROPERTY_SUBSTITUTION_CHAR + name + PROPERTY_SUBSTITUTION_CHAR;
  }
  
  /**
   * Works in two passes. It first collects each distinct %name% and evaluates it once at INSTANCE
   * scope, with a null result passed through nonNullString. It then replaces every literal
   * occurrence. For example, "%h%:%p%/%h%" with h=a and p=1 gives "a:1/a", with h evaluated only
   * once. Text with no matching pair is returned as it was given.
   */
  public String substituteTargetProperties(final String valueToSubstitute, final SinglePropertyEvaluator propertyEvaluator)
  {
    Map<String, String> props = null;
    Matcher matcher = null;
    String value = valueToSubstitute;
    if (!StringUtils.isEmpty(value))
    {
      matcher = PROPERTY_SUBSTITUTION_PATTERN.matcher(value);

      String name = null;
      String val = null;
      while (matcher.find())
      {
        if (props == null)
        {
          props = new HashMap<String, String>();
        }
        name = matcher.group(1);
        val = props.get(name);
        if (val == null)
        {
          val = StringUtils.nonNullString(propertyEvaluator.evaluateProperty(name, "INSTANCE", null));
          props.put(name, val);
        }
      }
      
      if (props != null)
      {
        for (final Map.Entry<String, String> entry : props.entrySet())
        {
          value = value.replace(getSubstitutionVarName(entry.getKey()), entry.getValue());
        }
      }
    }
    
    return value;
  }
  
  /**
   * Returns a new map with each value expanded by the string form above. Entries with empty keys
   * are left out, and null values are passed through nonNullString before substitution.
   */
  public Map<String, String> substituteTargetProperties(final Map<String, String> properties, final SinglePropertyEvaluator propertyEvaluator)
  {
    Map<String, String> substitutedMap = new HashMap<String, String>();
    String key = null;
    String value = null;

    for (final Map.Entry<String, String> entry : properties.entrySet())
    {
      key = entry.getKey();
      value = StringUtils.nonNullString(entry.getValue());

      if (!StringUtils.isEmpty(key))
      {
        value = substituteTargetProperties(value, propertyEvaluator);
        
        substitutedMap.put(key, value);
      }
    }
    return substitutedMap;
  }

  /**
   * Throws NoSuchTargetException for an unknown target, and TargetNotReadyException with reason
   * BROKEN for a target that is not monitored remotely. It returns normally only for a known
   * remote target.
   */
  public void validateSubstitutionEnvironment(final TargetID targetId) throws NoSuchTargetException, TargetNotReadyException
  {
    GeneralUtils.checkNullArg(targetId, "targetId == null");
    final TargetManager tgtMgr = TargetManager.getInstance();
    final TargetInstance tio = tgtMgr.getTargetNoFiltering(targetId);
    if (tio == null)
    {
      throw new NoSuchTargetException(targetId.getTypeName(), targetId.getName());
    }
    if (!tio.isRemotelyMonitored())
    {
      throw new TargetNotReadyException(TargetNotReadyException.Reason.BROKEN, new HardcodedMessage("target {0} cannot be remotely monitored",
                                                                                                    new Object[]{targetId.toString()}));
    }
  }

  /**
   * Builds the variables a remote command needs for a target. The result is null unless the target
   * exists and is monitored remotely. With a plugin ID, scriptsDir, PLUGIN_ROOT and pluginArchive
   * come from the host's cache at the spec's version. Without one they are evaluated at
   * SYSTEMGLOBAL scope.
   */
  public Map<String, String> getAgentSubstitutionMap(final TargetID targetId, final String pluginId)
  {
    final TargetManager tgtMgr = TargetManager.getInstance();
    final TargetInstance tio = tgtMgr.getTargetNoFiltering(targetId);
    Map<String, String> result = null;
    if (tio != null && tio.isRemotelyMonitored())
    {
      final RemoteCache cache = RemoteCacheManager.getInstance().getRemoteCache(tio.getOnHost());
      result = new HashMap<String, String>();
      final SinglePropertyEvaluator eval = tio.getPropertyEvaluator();
      String pluginVersion = null;
      if(!StringUtils.isEmpty(pluginId))
      {
        final RemoteMonitoringSpec spec = RemotePluginManager.getInstance().getRemoteMonitoringSpec(pluginId);
        if( spec != null)
        {
          // When the plugin has no spec the version stays null, and the cache is queried with a
          // null version.
          pluginVersion = spec.getPluginVersion();
        }
        if (cache != null)
        {
          result.put("scriptsDir", cache.getPluginScriptsDir(pluginId, pluginVersion));
        }
      }
      else
      {
        result.put("scriptsDir", eval.evaluateProperty("scriptsDir", "SYSTEMGLOBAL", null));
      }
      result.put("sdkScriptsDir", eval.evaluateProperty("sdkScriptsDir", "SYSTEMGLOBAL", null));
      result.put("coreScriptsDir", eval.evaluateProperty("coreScriptsDir", "SYSTEMGLOBAL", null));
      result.put("perlBin", eval.evaluateProperty("perlBin", "SYSTEMGLOBAL", null));
      result.put("JAVA_HOME", eval.evaluateProperty("JAVA_HOME", "SYSTEMGLOBAL", null));
      String emStageDir = eval.evaluateProperty("emStageDir", "SYSTEMGLOBAL", null);
      if (StringUtils.isEmpty(emStageDir))
      {
        // A missing stage dir falls back to "/tmp" and is logged at warn level, so this key is
        // never empty.
        emStageDir = "/tmp";
        logger.warn(String.format("No %s setting, using %s", "emStageDir", emStageDir));
      }
      result.put("emStageDir", emStageDir);
      if(cache != null)
      {
        // EMSTATE and agentStateDir are two names for the same remote state directory. All three
        // keys are set only when the host has a cache.
        result.put("emdRoot", cache.getRemoteEmdRoot());
        result.put("EMSTATE", cache.getRemoteAgentStateDir());
        result.put("agentStateDir", cache.getRemoteAgentStateDir());
      }
      //Populate pluginRoot/pluginArchive only if the pluginId is non-empty
      if (!StringUtils.isEmpty(pluginId))
      {
        if (cache != null)
        {
          result.put("PLUGIN_ROOT", cache.getPluginRoot(pluginId, pluginVersion));
          result.put("pluginArchive", cache.getPluginArchivesDir(pluginId, pluginVersion));
        }
      }
      else
      {
        result.put("PLUGIN_ROOT", eval.evaluateProperty("PLUGIN_ROOT", "SYSTEMGLOBAL", null));
        result.put("pluginArchive", eval.evaluateProperty("pluginArchive", "SYSTEMGLOBAL", null));
      }
    }
    return result;
  }
  
  /**
   * Pairs a binding name with the target property whose value fills it. getPropertyBindingMap
   * evaluates the property and keys the result by the binding name.
   */
  public static class RemoteSpecPropertyBinding
  {
    private final String bindingName;
    private final String targetProperty;
    
    protected RemoteSpecPropertyBinding(final String bindingName, final String targetProperty)
    {
      this.bindingName = bindingName;
      this.targetProperty = targetProperty; 
    }
    
    public String getBindingName()
    {
      return bindingName;
    }
    
    public String getTargetProperty()
    {
      return targetProperty;
    }
  }

  /**
   * A target is compatible with its own plugin. With another plugin it is compatible only when its
   * plugin's spec is a reference that resolves, using this target's bindings, to that plugin ID. A
   * missing spec, an inline spec or an unresolvable reference gives false, while a non-remote
   * target or an empty ID throws IllegalArgumentException.
   */
  public boolean isCompatibleWith(final TargetInstance target, final String pluginId)
  {
    GeneralUtils.checkNullArg(target, "target == null");

    if (!target.isRemotelyMonitored())
    {
      throw new IllegalArgumentException(String.format("!target(%s).isRemotelyMonitored()", target.getID()));
    }
    if (StringUtils.isEmpty(pluginId))
    {
      throw new IllegalArgumentException("pluginId.isEmpty()");
    }

    final String targetPluginId = target.getType().getPlugInId();
    
    if(pluginId.equals(targetPluginId))
    {
      return true;
    }
    // if we reach here we need to do more work
    final RemoteMonitoringSpec spec = RemotePluginManager.getInstance().getRemoteMonitoringSpec(targetPluginId);
    if (spec == null || !spec.isReference())
    {
      return false;
    }
    
    try
    {
      final Map<String, String> substitutionMap = spec.getPropertyBindingMap(target);
      final String refPluginId = spec.getReferencePluginId(substitutionMap);
      if (!pluginId.equals(refPluginId))
      {
        return false;
      }
    }
    catch (NoSuchRemotePluginException e)
    {
      // the referred plugin does not have a remote spec
      if(logger.isDebugEnabled())
      {
        logger.debug("RemotePluginManager: not compatible. Reason: " + e.getMessage());
      }
      return false;
    }
    return true;
  }

  /**
   * Persists each plugin key's file-stat map as one state entry under the REMOTE_PLUGIN group. The
   * cache manager reads and writes through it, as wired in startup.
   */
  public static class RemotePluginStateManager extends RemoteCachePersistentStateMgr
  {
    private StateKey getStateKey(final String pluginKey)
    {
      return new StateKey(REMOTE_PLUGIN, pluginKey);
    }

    @Override
    public Map<String, FileStats> fetchState(final String pluginKey) throws IOException
    {
       final StateKey key = getStateKey(pluginKey);
       return convertToMap(StateMgr.getInstance().stateGet(key));
    }

    /**
     * Reads the stored map first. It writes when the stored map is empty or differs from the new
     * one, so an empty stored map is written even when the new map is also empty, while an
     * unchanged non-empty map causes no write.
     */
    @Override
    public void writeState(final String pluginKey, final Map<String, FileStats> updatedState)
        throws IOException
    {
      final Map<String, FileStats> origState = fetchState(pluginKey);
      if(origState.isEmpty() || !origState.equals(updatedState))
      {
        // The whole map is written as one string value, replacing the earlier entry for the key.
        final String attrValue = StringUtils.printMapToStr(updatedState);
        final StateKey key = getStateKey(pluginKey);
        StateMgr.getInstance().upsertStateEntry(key, attrValue);
      }
    }

  }

  /**
   * StateMgr callback that collects keys whose attribute name ends with "_" plus the host name, so
   * host "hostB" matches an attribute such as "x_hostB". Keys are removed only when deleteKeys is
   * called after the scan.
   */
  private static class RemoteCacheStateScan extends StateCallback
  {
    private List<StateKey> stateKeys;
    private String endsWithPattern;
    RemoteCacheStateScan(final String remoteHost)
    {
      endsWithPattern = "_" + remoteHost;
    }

    @Override
    public void stateElement(final StateKey key, final String attrValue)
    {
      final String attrName = key.getAttrName();
      if (!StringUtils.isEmpty(attrName) && attrName.endsWith(endsWithPattern))
      {
        // The list is created on the first match, so a scan that matches nothing leaves it null
        // and deleteKeys does nothing.
        if (stateKeys == null)
          {
            stateKeys = new LinkedList<StateKey>();
          }
        stateKeys.add(key);
      }
    }

    protected void deleteKeys()
    {
      if (stateKeys != null && !stateKeys.isEmpty())
        {
          final StateMgr stateMgr = StateMgr.getInstance();
          for (final StateKey key : stateKeys)
            {
              if (logger.isDebugEnabled())
                {
                  logger.debug("Deleting state entry:" + key.getAttrName());
                }
              stateMgr.deleteStateEntry(key);
            }
        }
    }
  }
}
