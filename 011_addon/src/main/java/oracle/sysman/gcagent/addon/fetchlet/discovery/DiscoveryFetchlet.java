/*
 * Runs host discovery scripts for an agent and reports their output as table rows. getMetric first
 * parses the invocation properties into instance fields: user and stdin property lists, discovery
 * roots split into local and remote tables, PERL5LIB and the fetchlet state directory. It then
 * branches. A periodic run walks every plugin with a local discovery root, takes its modules from
 * one application-area config file or from autodiscoverable.lst, and runs each enabled module. An
 * on-demand run maps one category to a script through customdiscover.lst. Either way the script is
 * handed to OSFetchlet through a Properties bag whose ENV- and STDIN-prefixed entries carry its
 * environment and input, and periodic failures become per-module error rows while on-demand
 * failures are rethrown.
 */
package oracle.sysman.gcagent.addon.fetchlet.discovery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMPDPOptions;
import oracle.sysman.emSDK.agent.channel.OSChannel;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.AllInstanceScope;
import oracle.sysman.emSDK.agent.fetchlet.ExecuteFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletExecutor;
import oracle.sysman.emSDK.agent.fetchlet.FetchletParameterList;
import oracle.sysman.emSDK.agent.fetchlet.FetchletPropertyHelper;
import oracle.sysman.emSDK.agent.fetchlet.RemotableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.MissingParameterException;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;
import oracle.sysman.emSDK.agent.file.ApplicationFile;
import oracle.sysman.emSDK.agent.file.ApplicationFileServer;
import oracle.sysman.emSDK.agent.file.FileService;
import oracle.sysman.emSDK.agent.file.NoSuchApplicationException;
import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.emSDK.agent.util.param.AddonParameter;
import oracle.sysman.emSDK.agent.util.param.AddonParameterList;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.discovery.util.DiscoveryConfigParser;
import oracle.sysman.gcagent.discovery.util.DiscoveryConfigParserException;
import oracle.sysman.gcagent.discovery.util.DiscoveryInputSpec;
import oracle.sysman.gcagent.discovery.util.DiscoveryModuleSpec;
import oracle.sysman.gcagent.discovery.util.ParamValue;

/**
 * processInvocationProps writes the per-call settings into instance fields, and the later steps of
 * the same getMetric call read them. The stdin-spec map initialised at declaration keeps entries
 * from earlier calls on the same instance, because nothing here clears it.
 */
public class DiscoveryFetchlet extends FetchletExecutor implements FetchletParameterList, RemotableFetchlet {
	private static Logger s_log = LoggerFactory.getLogger(DiscoveryFetchlet.class);
	private OSChannel channel = null;
	/**
	 * Upper bound on the characters kept in the fourth, error-text column of an error row; a
	 * 2000-character message is cut to its first 1300.
	 */
	private static final int DISC_MAX_STD_ERR_LEN = 1300;

	private static final String PARAM_COMMAND = "command";
	private static final String PARAM_HOST = "hostname";

	private static final String PARAM_EMD_ROOT = "emdRoot";
	private static final String PARAM_AGENT_STATE_DIR = "agentStateDir";
	private static final String PARAM_USER_PROPS = "userProps";
	private static final String PARAM_STDIN_PROPS = "stdinProps";
	private static final String PARAM_PLUGIN_ID = "pluginId";
	private static final String PARAM_DISC_CATEGORY = "discCategory";
	private static final String PARAM_ON_DEMAND = "onDemand";
	private static final String DISCOVERY_BASE_DIR_NAME = "discovery";
	private static final String CUSTOM_DISC_F = "customdiscover.lst";

	private static final String AUTO_DISC_F = "autodiscoverable.lst";
	private static final String PARAM_DISC_ROOTS = "DiscoveryRoots";
	private static final String DISC_CONFIG_PREFIX = "disc_config_";
	private static final String DISC_APP_AREA = "DISCOVERY";

	private static final String EM_DISC_USER = "EM_DISC_USER";
	private static final String EM_DISC_PASS = "EM_DISC_PASS";
	private static final String EM_DISC_SSHKEY_PUB = "EM_DISC_SSHKEY_PUB";
	private static final String EM_DISC_SSHKEY_PVT = "EM_DISC_SSHKEY_PVT";
	private static final String EM_DISC_DIAGNOSTIC_FILENAME= "EM_DISC_DIAGNOSTIC_FILENAME";
	/**
	 * Identifier handed to the context to obtain this fetchlet's state directory; its canonical
	 * path is exported to scripts as ENVEM_DISC_FETCHLET_DIR.
	 */
	private static final String EM_DISC_FETCHLET_ID= "Discovery";
	private static final String EM_DISC_FETCHLET_DIR= "EM_DISC_FETCHLET_DIR";
	/**
	 * Prefix marking an entry of the OSFetchlet property bag that the code treats as part of the
	 * script's environment; for example DISC_ROOT travels as ENVDISC_ROOT.
	 */
	private static final String ENV_PREFIX= "ENV";

	private String command;
	private String hostName;
	private String emdRoot;
	private String agentStateDir;
	private String userProps;
	private String discCategory;
	private String pluginId;
	private String stdinInput;
	/**
	 * Holds on-demand stdin entries re-keyed with a STDIN prefix; it is merged into the script
	 * properties after the user props and credentials, so its keys override same-named ones copied
	 * earlier.
	 */
	private Properties stdinToOnDemand = new Properties();
	private boolean onDemand;
	/**
	 * Decoded from the DiscoveryRoots parameter; each key is a plugin id with a LOCAL_ or REMOTE_
	 * prefix, and the entries are split into the two tables below.
	 */
	private Properties discRoots;
	/**
	 * Plugin id to discovery root on this host; its keys decide which plugins a periodic run
	 * visits, and the on-demand category file is always read from here.
	 */
	private Properties localDiscRoots = new Properties();
	/**
	 * Plugin id to discovery root used as the script location once remote discovery is on.
	 */
	private Properties remoteDiscRoots = new Properties();
	private String discRootsNV;
	private boolean isSecured;
	private TMAuthScheme authScheme;
	private String envPerl5Lib;
	private File fetchletStateDir;
	private String fetchletStateDirStr;
	/**
	 * Switched on by constructLocalAndRemoteDiscRoots as soon as any REMOTE_ root exists; it then
	 * selects the remote root table and host-qualified config file names, and it is set back to
	 * false when a call brings no REMOTE_ root.
	 */
	private boolean isRemoteDiscovery = false;
	private String username = null; // Username used when isSecured = true
	private String password = null; // password used when isSecured = true
	private String sshKeyPub = null; // ssh public key used when isSecured = true
	private String sshKeyPvt = null; // ssh private key used when isSecured = true
	/**
	 * Pairs parsed from the userProps CSV; holds isSecureCommand, EM_DISC_USER and the options
	 * checked by TMPDPOptions, and is copied unprefixed into the script properties on secured
	 * on-demand runs.
	 */
	private Properties allUserProps = null;

	/**
	 * Periodic-run stdin inputs keyed by plugin id, filled by DiscoveryInputSpec.extractStdinSpecs
	 * and narrowed to one script at run time by prepareStdinPropertiesForAutoDiscovery.
	 */
	private HashMap<String, DiscoveryInputSpec> stdinAutoDiscInputs = new HashMap<String, DiscoveryInputSpec>();

	/**
	 * Declares every invocation parameter; processInvocationProps reads each value from the
	 * request through these same entries, looked up by name.
	 */
	public static final AddonParameterList params = new AddonParameterList() {
		{

			add(new AddonParameter(PARAM_COMMAND, false, false, false));

			add(new AddonParameter(PARAM_HOST, false, false, false));

			add(new AddonParameter(PARAM_EMD_ROOT, false, false, false));

			add(new AddonParameter(PARAM_USER_PROPS, false, false, false));

			add(new AddonParameter(PARAM_STDIN_PROPS, false, false, false));

			add(new AddonParameter(PARAM_AGENT_STATE_DIR, false, false, false));

			add(new AddonParameter(PARAM_ON_DEMAND, false, false, false));

			add(new AddonParameter(PARAM_PLUGIN_ID, false, false, false));

			add(new AddonParameter(PARAM_DISC_CATEGORY, false, false, false));

			add(new AddonParameter(PARAM_DISC_ROOTS, false, false, false));
		}
	};

	public AddonParameterList getParameterList() {
		return DiscoveryFetchlet.params;
	}

	/**
	 * Parses the request first because every later step reads the fields it sets; a
	 * FetchletException from parsing, such as missing discovery roots or a bad on-demand request,
	 * ends the call before any script runs.
	 */
	public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc, CollectionFactory factory, FetchletContext context,
			TargetID targetID, Map<String, Credential> credentialMap, ExecuteFetchlet executeFetchlet) throws FetchletException,
			UnknownFetchletException {
		if (s_log.isDebugEnabled()) {
			s_log.debug("Discovery metric for target:" + targetID);
		}
		CollectionResult result = factory.newTableCollectionResult();

		processInvocationProps(request);
		Properties environment = context.getEnvironment();
		setPerl5Lib(environment);

		File fetchletStateDir = new File(context.getFetchletStateDir(EM_DISC_FETCHLET_ID));
		try {
			// The canonical path removes . and .. parts and resolves links; on IOException the
			// field keeps whatever it held before, and scripts receive it only when it is
			// non-empty.
			this.fetchletStateDirStr = fetchletStateDir.getCanonicalPath();
		} catch (IOException ioe) {
			s_log.warn("Unable to determine the fetchlet state dir.");
		}
		if (s_log.isDebugEnabled()) {
			s_log.debug("Fetchlet State Dir for:" + EM_DISC_FETCHLET_ID + ",is:" + fetchletStateDirStr);
		}
		// Check if this is an on demand and call accordingly
		if (s_log.isDebugEnabled()) {
			s_log.debug("Using an onDemand value of:" + onDemand);
		}
		// Periodic runs catch failures per plugin inside processAutoDiscoveryForPluginId, so one
		// broken plugin does not stop the others; on-demand failures propagate out of getMetric.
		if (onDemand == false) {
			// Periodic run: auto discovery for each existing discovery plugin
			Set<String> discPlugins = getDiscoveryPlugins();
			for (String discPluginId : discPlugins) {
				if (s_log.isDebugEnabled()) {
					s_log.debug("Processing auto discovery for discovery plugin id:" + discPluginId + ", on host:" + hostName);
				}

				processAutoDiscoveryForPluginId(discPluginId, context, factory, result, executeFetchlet, credentialMap);
			}
		} else {
			// Else its on demand discovery
			runOnDemandDiscovery(factory, result, executeFetchlet, credentialMap);
		}

		return result;
	}

	/**
	 * Names the application-area file that processAutoDiscoveryForPluginId looks up; because the
	 * choice follows isRemoteDiscovery, the same plugin maps to a different file once any remote
	 * root is configured.
	 */
	private String getDiscConfigFile(String hostName, String pluginId) {
		// the name will vary depending on if this is local or remote prefix
		// disc_config_<host name>_<plugin id>.xml
		// disc_config_<plugin id>.xml
		if (isRemoteDiscovery) {
			return DiscoveryInputSpec.constructDiscoveryConfigFile(hostName, pluginId);
		}

		// remote discovery is false, then pass a null hostName
		return DiscoveryInputSpec.constructDiscoveryConfigFile(null, pluginId);
	}

	/**
	 * Chooses the module list for one plugin. Exactly one matching application-area config file is
	 * used; two or more are skipped with an info message and nothing runs. None, or a missing
	 * DISCOVERY area, falls back to autodiscoverable.lst under the plugin's local root, and rows
	 * are added to result by runDiscoveryForModule.
	 */
	private void processAutoDiscoveryForPluginId(String pluginId, FetchletContext context, CollectionFactory factory, CollectionResult result,
			ExecuteFetchlet executeFetchlet, Map<String, Credential> credMap) {
		ApplicationFileServer fileServer = FileService.getInstance().getApplicationFileServer(context);

		// Construct the file name we're looking for
		String configFile = getDiscConfigFile(hostName, pluginId);
		if (s_log.isDebugEnabled()) {
			s_log.debug("Config file name constructed for pluginId:" + pluginId + ",and host:" + hostName + ",is:" + configFile);
		}

		// Get its contents and set it to the parser
		Collection<ApplicationFile> files = null;
		try {
			// A missing application area is logged and leaves files null, which takes the same
			// fallback branch as an empty listing.
			files = fileServer.listApplicationFiles(DISC_APP_AREA, configFile);
		} catch (NoSuchApplicationException nse) {
			s_log.error("Agent doesn't have discovery application area:" + nse);
		}

		if (files != null && files.size() > 0) {
			// Check to see if there is only one file
			if (files.size() == 1) {
				ApplicationFile file = files.iterator().next();
				String fileName = file.getName();
				s_log.debug("Got application area file: " + fileName);
				// A null spec means the file gave no contents or failed to parse; the plugin is
				// then skipped entirely, without falling back to autodiscoverable.lst.
				DiscoveryInputSpec inputSpec = DiscoveryFetchlet.readDiscoveryConfig(file);
				if (inputSpec == null) {
					s_log.warn("failed to parse config file:" + fileName);
				} else {
					// Write some thing to the log file
					s_log.debug("plugin id obtained is:" + inputSpec.getPluginId() + " running auto discovery on host:" + hostName
							+ " for modules under:" + inputSpec.getPluginId());

					// Throwable is caught so a failure in one plugin does not abort the loop over
					// plugins in getMetric.
					try {
						runAutoDiscovery(factory, result, inputSpec, executeFetchlet, credMap);
					} catch (Throwable fe) {
						s_log.warn("Got an exception while running auto discovery on host:" + hostName + " for plugin id:"
								+ inputSpec.getPluginId() + ",error is:" + fe);
					}
				}
			} else {
				LoggerFactory.getLogger(DiscoveryFetchlet.class).info(
						"More than one auto discovery configuration file found for plugin id:" + pluginId + " , Skipping it.");
			}
		} else {
			if (s_log.isDebugEnabled()) {
				s_log.debug("No application configuration found for plugin id:" + pluginId);
			}
			// In the fallback each module gets its own single-module spec marked enabled, so a
			// failure in one module is caught and logged without stopping the next. If the list
			// file is missing, loadDiscModules returns an empty set and no module runs.
			String discRoot = getLocalDiscoveryRootForPlugin(pluginId);
			Properties discModules = loadDiscModules(pluginId, discRoot);

			for (String moduleName : discModules.stringPropertyNames()) {
				if (s_log.isDebugEnabled()) {
					s_log.debug("Running auto discovery on host:" + hostName + ",using out of box area for:" + moduleName + ",Script Name:"
							+ discModules.getProperty(moduleName));
				}

				DiscoveryInputSpec inputSpec = new DiscoveryInputSpec();
				inputSpec.setPluginId(pluginId);
				DiscoveryModuleSpec modSpec = new DiscoveryModuleSpec();
				modSpec.setModuleName(moduleName);
				modSpec.setScriptName(discModules.getProperty(moduleName));
				modSpec.setEnabled(true);
				inputSpec.addModuleSpec(modSpec);

				try {
					runAutoDiscovery(factory, result, inputSpec, executeFetchlet, credMap);
				} catch (Throwable fe) {
					s_log.warn("Got an exception while running auto discovery on host:" + hostName + " for plugin id:" + pluginId + ",module"
							+ moduleName + ", error is:" + fe);
				}

			}
		}

	}

	/**
	 * Returns a spec only when the file yields a stream and the parser succeeds; a null stream or
	 * a DiscoveryConfigParserException both give null. The stream is closed in finally on every
	 * path, and a close failure is only logged.
	 */
	private static DiscoveryInputSpec readDiscoveryConfig(ApplicationFile file) {
		s_log.debug("Got application area file: " + file.getName());

		boolean success = false;
		InputStream is = null;
		DiscoveryInputSpec inputSpec = null;
		try {

			is = file.getRawContents();

			if (is != null) {
				inputSpec = new DiscoveryInputSpec();
				if (s_log.isDebugEnabled()) {
					s_log.debug("parsing " + file.getName() + " for discovery configuration information");
				}

				// The parser fills the spec passed in; success is set only after it returns, so a
				// partly filled spec is never returned.
				DiscoveryConfigParser.unMarshalDiscoveryConfig(is, inputSpec);

				if (s_log.isDebugEnabled()) {
					s_log.debug("plugin id obtained is:" + inputSpec.getPluginId());
				}

				success = true;
			}
		} catch (DiscoveryConfigParserException dce) {
			s_log.warn("Unable to parse discovery configuration file:" + file.getName() + "," + dce.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ie) {
					s_log.warn("Unable to close discovery configuration file:" + file.getName() + ie.toString(), ie);
				}

			}
		}

		if (success) {
			return inputSpec;
		}

		return null;
	}

	private Collection<ApplicationFile> getApplicationFiles() {
		return null;
	}

	/**
	 * Reads the request into fields in a fixed order. User props come first, since isSecured and
	 * the credential checks depend on them, then stdin props, split by run type, then the
	 * on-demand checks, and last the discovery roots, whose absence throws an internal
	 * FetchletException. Usage errors from the on-demand checks are therefore reported before a
	 * missing-roots error.
	 */
	@SuppressWarnings("unchecked")
	private void processInvocationProps(Properties request) throws FetchletException {

		this.command = params.get(PARAM_COMMAND).getStringValue(request);

		this.hostName = params.get(PARAM_HOST).getStringValue(request);

		this.emdRoot = params.get(PARAM_EMD_ROOT).getStringValue(request);

		this.userProps = params.get(PARAM_USER_PROPS).getStringValue(request);
		// onDemand defaults to false when the parameter is absent, which selects the periodic
		// path.
		this.onDemand = params.get(PARAM_ON_DEMAND).getBooleanValue(request, false);

		this.discRootsNV = params.get(PARAM_DISC_ROOTS).getStringValue(request);

		this.allUserProps = extractPropertiesFromCSV(this.userProps);

		String stdinProps = params.get(PARAM_STDIN_PROPS).getStringValue(request);

		Properties onDemandStdinProps = null;
		this.stdinToOnDemand.clear();
		// Periodic runs keep stdin inputs as per-plugin specs, while on-demand runs treat them as
		// one flat name/value list; only one of stdinAutoDiscInputs and onDemandStdinProps is
		// filled.
		if (this.onDemand == false) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("extracting Stdin props for auto discovery run.");
			}
			DiscoveryInputSpec.extractStdinSpecs(this.stdinAutoDiscInputs, stdinProps);
		} else {
			onDemandStdinProps = extractPropertiesFromCSV(stdinProps);
		}

		// Only a case-insensitive true turns secured mode on; any other value, or no value, turns
		// it off.
		this.isSecured = false;
		String isSecured = this.allUserProps.getProperty("isSecureCommand");
		if (isSecured != null) {
			if (isSecured.equalsIgnoreCase("true")) {
				this.isSecured = true;
			}
		}

		if (s_log.isDebugEnabled()) {
			printUserProperties(this.allUserProps);
			s_log.debug("Got an onDemand:" + this.onDemand + " request");
			s_log.debug("Got isSecured:" + this.isSecured + " request");
		}
		initializeOnDemandParams(request, this.allUserProps, onDemandStdinProps);

		this.agentStateDir = params.get(PARAM_AGENT_STATE_DIR).getStringValue(request);
		// An empty or missing DiscoveryRoots value leaves discRoots unset, which leads to the
		// exception below.
		if (!StringUtils.isEmpty(this.discRootsNV)) {
			this.discRoots = AllInstanceScope.decodeAllInstanceScope(this.discRootsNV);
		}
		if (this.discRoots != null && !this.discRoots.isEmpty()) {
			constructLocalAndRemoteDiscRoots(this.discRoots);
		} else {
			throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "Unable to find any discovery homes.");
		}

		// initializeOnDemandParams has already moved the non-secret entries, and in secured mode
		// prepareRunAsDifferentUser removed the secret ones. This pass therefore finds only the
		// password and key entries of a non-secured run, and it skips those again.
		if (this.onDemand) {
			extractStdinPropsToOnDemand(onDemandStdinProps);
		}
	}

	/**
	 * Validates on-demand requests: a missing discCategory, or a pluginId that is empty after
	 * trimming, throws a usage exception. Stdin entries are moved to stdinToOnDemand before the
	 * secured step; the move skips the password and key entries and leaves them for
	 * prepareRunAsDifferentUser to read.
	 */
	private void initializeOnDemandParams(Properties request, Properties allUserProps, Properties onDemandStdinProps) throws FetchletException {

		if (this.onDemand) {
			// Set additional properties for on demand discovery
			// discCategory
			this.discCategory = params.get(PARAM_DISC_CATEGORY).getStringValue(request);
			if (this.discCategory == null) {
				throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
						"Insuficient parameters for on demand discovery, discovery category is missing");
			}
			this.discCategory = this.discCategory.trim();

			// pluginId
			this.pluginId = params.get(PARAM_PLUGIN_ID).getStringValue(request);
			if (this.pluginId != null) {
				this.pluginId = this.pluginId.trim();
			}

			if (StringUtils.isEmpty(pluginId)) {
				throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
						"Insuficient parameters for on demand discovery, plugin id is missing");
			}

			// Now extract the other arguments
			extractStdinPropsToOnDemand(onDemandStdinProps);

			// Check for secure 
			if (this.isSecured) {
				prepareRunAsDifferentUser(request, allUserProps, onDemandStdinProps);
			}

		}
	}

	/**
	 * Collects credentials for a secured on-demand run. The user name comes from the user props,
	 * while the password and key pair come only from stdin and are removed from it once read. A
	 * user name plus either a password or both keys is required; an empty password with only the
	 * public key throws a usage exception. The user props are then checked by
	 * TMPDPOptions.getNonTrustedPDPOptions, whose IllegalArgumentException is rethrown as
	 * MissingParameterException.
	 */
	private void prepareRunAsDifferentUser(Properties request, Properties allUserProps, Properties onDemandStdinProps) throws FetchletException {
		// Secured command run 
		TMPDPOptions pdpOptions = null;
		this.authScheme = null;
		this.username = allUserProps.getProperty(EM_DISC_USER);
		if (s_log.isDebugEnabled()) {
			s_log.debug("username obtained: " + this.username);
		}
		// check the std input
		if (onDemandStdinProps != null) {
			this.password = onDemandStdinProps.getProperty(EM_DISC_PASS);
			onDemandStdinProps.remove(EM_DISC_PASS); // remove the password, not required further
			this.sshKeyPub = onDemandStdinProps.getProperty(EM_DISC_SSHKEY_PUB);
			onDemandStdinProps.remove(EM_DISC_SSHKEY_PUB); // remove the public key, not required further
			this.sshKeyPvt = onDemandStdinProps.getProperty(EM_DISC_SSHKEY_PVT);
			onDemandStdinProps.remove(EM_DISC_SSHKEY_PVT); // remove the private key, not required further

		}

		// A secure command needs a username and either a password or both ssh keys,
		// otherwise throw an exception
		if (StringUtils.isEmpty(username)) {
			s_log.error("Error running secure command. Username isn't provided while isSecureCommand is set to TRUE");
			throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
					"Secured connection parameters not fully specified. Missing username.");
		}
		if (StringUtils.isEmpty(password) && (StringUtils.isEmpty(sshKeyPub) || StringUtils.isEmpty(sshKeyPvt))) {
			s_log.error("Error running secure command. Password/ssh keys isn't provided while isSecureCommand is set to TRUE");
			throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
					"Secured connection parameters not fully specified.");
		}
		// Initialize the options.
		try {
			pdpOptions = TMPDPOptions.getNonTrustedPDPOptions(allUserProps);
			if (pdpOptions != null && s_log.isDebugEnabled()) {
				s_log.debug("PDP options passed:" + pdpOptions.toString());
			}

		} catch (IllegalArgumentException e) {
			s_log.error("Error getting PDP options.");
			throw new MissingParameterException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, e.getMessage());
		}

	}

	/**
	 * Logs each user property at debug level except the password and key entries, whose names are
	 * matched case-insensitively, and any key named password.
	 */
	private void printUserProperties(Properties props) {
		if (props == null) {
			return;
		}
		Set<String> propNames = props.stringPropertyNames();
		if (propNames != null) {
			for (String key : propNames) {

				if (s_log.isDebugEnabled() && key != null && !(key.equalsIgnoreCase(EM_DISC_PASS) || key.equalsIgnoreCase(EM_DISC_SSHKEY_PUB)
						|| key.equalsIgnoreCase(EM_DISC_SSHKEY_PVT) || key.equalsIgnoreCase("password"))) {
					s_log.debug("User Prop:" + key + ",value:" + props.get(key));
				}
			}
		}

	}

	/**
	 * Re-keys each non-empty, non-secret stdin entry with a STDIN prefix into stdinToOnDemand and
	 * removes it from the source, so PORT=x becomes STDINPORT=x. stringPropertyNames returns a
	 * snapshot, so removing entries inside the loop does not disturb it; a null argument does
	 * nothing.
	 */
	@SuppressWarnings("unchecked")
	private void extractStdinPropsToOnDemand(Properties allStdinProps) {
		if (allStdinProps == null) {
			return;
		}
		Set<String> stdinPropNames = allStdinProps.stringPropertyNames();
		for (String name : stdinPropNames) {
			if (StringUtils.isEmpty(name) || name.equals(EM_DISC_PASS) || name.equals(EM_DISC_SSHKEY_PVT) || name.equals(EM_DISC_SSHKEY_PUB)) {
				// Nothing to be done
			} else {
				String value = allStdinProps.getProperty(name);
				this.stdinToOnDemand.setProperty("STDIN" + name, value);
				allStdinProps.remove(name);
			}
		}

	}

	/**
	 * Prefers PERL5LIB from the fetchlet context environment and falls back to the agent process
	 * environment, trimming only the fallback value. An empty result is only warned about;
	 * constructPerl5Lib then uses the discovery root alone.
	 */
	private void setPerl5Lib(Properties environment) {
		this.envPerl5Lib = environment.getProperty("PERL5LIB");
		if (s_log.isDebugEnabled()) {
			s_log.debug("PERL5LIB read from fetchlet context:" + this.envPerl5Lib);
		}
		if (StringUtils.isEmpty(this.envPerl5Lib)) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("Host plugin specific PERL5LIB env variable is not passed.");
			}
			this.envPerl5Lib = System.getenv("PERL5LIB");

			// Trim PERL5LIB properly
			if (this.envPerl5Lib != null) {
				this.envPerl5Lib = this.envPerl5Lib.trim();
			}

			if (s_log.isDebugEnabled()) {
				s_log.debug("PERL5LIB obtained using PERL5LIB env variable is:" + this.envPerl5Lib);
			}
		}
		if (StringUtils.isEmpty(this.envPerl5Lib)) {
			s_log.warn("PERL5LIB is empty.");
		}
	}

	@SuppressWarnings("unchecked")
	private void processSTDINProperties(Map<String, String> stdinPropsMap) {
		String stdinArgs = FetchletPropertyHelper.convertToStdinArg(stdinPropsMap);
		if (!StringUtils.isEmpty(stdinArgs)) {
			this.stdinInput = stdinArgs;
		}

	}

	private String getPerl5Lib() {
		return this.envPerl5Lib;
	}

	/**
	 * Runs each enabled module of the spec in list order; null and disabled entries are skipped,
	 * and each run adds its own success or error row to result.
	 */
	private void runAutoDiscovery(CollectionFactory factory, CollectionResult result, DiscoveryInputSpec inputSpec, ExecuteFetchlet executeFetchlet,
			Map<String, Credential> credMap) {
		String discPluginId = inputSpec.getPluginId();

		ArrayList<DiscoveryModuleSpec> modules = inputSpec.getModuleSpecs();

		// Iterate through the modules and get their discovery scripts
		for (DiscoveryModuleSpec modSpec : modules) {
			if (modSpec == null || !modSpec.isEnabled()) {
				// Do the next module
				continue;
			}
			runDiscoveryForModule(factory, result, discPluginId, modSpec, executeFetchlet, credMap);
		}
	}

	/**
	 * Builds the OSFetchlet property bag for one module and adds at most one row to result. A
	 * missing discovery root or script name returns without any row, while an exception yields an
	 * error row carrying the message. The script gets the emd root and host name as
	 * space-separated arguments, and its location is the root from getDiscoveryRootForPlugin,
	 * which is the remote root when remote discovery is on.
	 */
	private void runDiscoveryForModule(CollectionFactory factory, CollectionResult result, String discPluginId, DiscoveryModuleSpec moduleSpec,
			ExecuteFetchlet executeFetchlet, Map<String, Credential> credMap) {
		// Prepare the properties object
		Properties discProperties = new Properties();
		String columnPos = "3";
		String discScript = moduleSpec.getScriptName();
		s_log.debug("Entering runDiscoveryForModule on host:" + hostName + " for:" + moduleSpec.getModuleName() + " Discovery script is:"
				+ discScript + ",plugin id:" + discPluginId);

		try {
			int timeout = 3600;

			// Get the discovery root
			String discRoot = getDiscoveryRootForPlugin(discPluginId);
			if (StringUtils.isEmpty(discRoot)) {
				s_log.debug("Unable to find discovery home for plugin id:" + discPluginId + " Skipping auto discovery.");
				return;
			}

			if (s_log.isDebugEnabled()) {
				s_log.debug("Discovery home for plugin id:" + discPluginId + ",is:" + discRoot);
			}

			// Locate discovery script and arguments and add to the properties
			if (StringUtils.isEmpty(discScript)) {
				s_log.error("Unable to find discovery script for:" + discPluginId + " and discovery category:" + this.discCategory
						+ ". Skipping auto discovery");
				return;

			}

			discProperties.setProperty("script", discScript);
			discProperties.setProperty("scriptLoc", discRoot);

			// Set the arguments
			String arguments = this.emdRoot + " " + this.hostName;
			discProperties.setProperty("args", arguments);
			if (s_log.isDebugEnabled()) {
				s_log.debug("Running auto discovery on host:" + this.hostName + ",for script:" + discScript + ",from location:" + discRoot
						+ ",with arguments:" + arguments);
			}
			// Recreate the env passed to perl
			discProperties.setProperty(ENV_PREFIX + "DISC_ROOT", discRoot);
			discProperties.setProperty(ENV_PREFIX + "AGENT_STATE_DIR", this.agentStateDir);
			
			String filename = DiscoveryInputSpec.getDiagnosticFilename(discPluginId, discScript);
			discProperties.setProperty(ENV_PREFIX+EM_DISC_DIAGNOSTIC_FILENAME, filename);
			if (this.fetchletStateDirStr != null && !this.fetchletStateDirStr.isEmpty()) {
				discProperties.setProperty(ENV_PREFIX+EM_DISC_FETCHLET_DIR, this.fetchletStateDirStr);
			}

			String perl5Lib = getPerl5Lib();
			// Appends the discovery root to PERL5LIB so that Perl modules kept under that root are
			// on the script's module search path.
			String newPerl5Lib = constructPerl5Lib(perl5Lib, discRoot);
			if (s_log.isDebugEnabled()) {
				s_log.debug("Using PERL5LIB of:" + newPerl5Lib + " for running " + discScript);
			}
			discProperties.setProperty(ENV_PREFIX + "PERL5LIB", newPerl5Lib);

			createInputsForScheduledDiscovery(discProperties, moduleSpec);

			prepareStdinPropertiesForAutoDiscovery(discProperties, discPluginId, discScript);
			String stderr = "";
			discProperties.setProperty("separateErrorStream", "true");
			discProperties.setProperty("command", this.command);
			// One string column is requested; extractDiscoveryOutput reads the first value of the
			// single returned row as the script output.
			ArrayList<Fetchlet.ColumnDesc> columnDesc = new ArrayList<Fetchlet.ColumnDesc>(1);
			columnDesc.add(new Fetchlet.ColumnDesc("d1", Fetchlet.ColumnType.STRING));

			CollectionResult discResult = executeFetchlet.executeFetchlet("OSFetchlet", discProperties, columnDesc, credMap);
			// A result with any row count other than one adds no row for this module, neither
			// success nor error.
			if (discResult.CollectionResultRowCnt() == 1) {

				StringWriter buf = new StringWriter();
				// get the discovery output and append to the buffer
				extractDiscoveryOutput(discResult, buf);

				// Write the row only if there is valid data
				result.addCollectionRow(createSuccessUploadRow(factory, buf.toString(), stderr, discPluginId, moduleSpec.getModuleName()));
			}

		}

		catch (FetchletException fe) {
			result.addCollectionRow(createErrorUploadRow(factory, "Process Invocation failure. Unable to execute discovery," + fe.getMessage(), fe,
					discPluginId, moduleSpec.getModuleName()));

		} catch (Throwable e) {
			result.addCollectionRow(createErrorUploadRow(factory, "Discovery Invocation failure. Unable to execute discovery", e, discPluginId,
					moduleSpec.getModuleName()));

		}
	}

	/**
	 * Builds a three-column row: plugin id, module name and the script output. Empty output is
	 * replaced by an empty Targets element, so the third column is never empty.
	 */
	private CollectionRow createSuccessUploadRow(CollectionFactory factory, String stdout, String stderr, String pluginId, String moduleName) {

		if (s_log.isDebugEnabled()) {
			s_log.debug("Stdout from discovery run for pluginId:" + pluginId + ",module name:" + moduleName + ", on host:" + hostName
					+ ", is:" + stdout);
		}

		CollectionRow row = factory.newCollectionRow();
		row.addCollectionRowColumn(new CollectionStringValue(pluginId));
		row.addCollectionRowColumn(new CollectionStringValue(moduleName));

		if (StringUtils.isEmpty(stdout)) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("Stdout from discovery run for pluginId:" + pluginId + ",module name:" + moduleName + ", on host:" + hostName
						+ ", is empty. Setting it to empty targets tag.");
			}
			stdout = "<Targets/>";
		}

		row.addCollectionRowColumn(new CollectionStringValue(stdout));

		return row;
	}

	/**
	 * Error rows keep the success layout, with an empty Targets element as output, and add a
	 * fourth column with the message text. That column is left out when the message is empty; the
	 * shown callers always pass a non-empty prefix, so they always get four columns.
	 */
	private CollectionRow createErrorUploadRow(CollectionFactory factory, String stderr, Throwable e, String pluginId, String moduleName) {
		s_log.error("Stderr from discovery run for pluginId " + pluginId + " and module name " + moduleName + " : " + stderr, e);

		CollectionRow row = factory.newCollectionRow();
		row.addCollectionRowColumn(new CollectionStringValue(pluginId));
		row.addCollectionRowColumn(new CollectionStringValue(moduleName));

		String stdout = "<Targets/>";

		row.addCollectionRowColumn(new CollectionStringValue(stdout));

		if (!StringUtils.isEmpty(stderr)) {
			// Math.min keeps short messages whole: a 200-character message stays as is, while a
			// 2000-character one keeps characters 0 to 1299.
			String trimmedStderr = stderr.substring(0, Math.min(stderr.length(), DISC_MAX_STD_ERR_LEN));
			row.addCollectionRowColumn(new CollectionStringValue(trimmedStderr));
		}

		return row;
	}

	/**
	 * Turns each module input with a non-empty name and value into an ENV entry, so input
	 * HOME_DIR=/x becomes ENVHOME_DIR=/x; null entries and entries with either part empty are
	 * skipped.
	 */
	private void createInputsForScheduledDiscovery(Properties envVars, DiscoveryModuleSpec moduleSpec) {
		ArrayList<ParamValue> discInputs = moduleSpec.getInputParams();

		// For each input spec create a name value pair with an ENV prefix
		if (discInputs != null) {
			for (ParamValue input : discInputs) {
				if (input != null) {
					String name = input.getParamName();
					String value = input.getParamValue();
					if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
						s_log.debug("name and value are empty, skipping");
					} else {
						if (s_log.isDebugEnabled()) {
							s_log.debug("Setting input name and value:" + name + "," + value + ", for running discovery script:"
									+ moduleSpec.getScriptName() + ",on host:" + hostName);
						}
						envVars.setProperty("ENV" + name, value);
					}
				}
			}
		}

	}

	/**
	 * Callers check that the result has exactly one row, so next() finds it here. The first value
	 * of that row is the script output; a null value, or a string made of one NUL character,
	 * writes nothing and leaves the buffer empty.
	 */
	private void extractDiscoveryOutput(CollectionResult discResult, StringWriter buf) {
		CollectionRow row = (CollectionRow) discResult.getCollectionRow().next();
		Iterator<CollectionValue> i = row.getCollectionValueIterator();
		if (i != null && i.hasNext()) {
			CollectionValue v = i.next();
			if (v != null) {
				String temp = v.collectionStringValue();
				if (temp != null && temp.compareTo("\0") != 0) {
					buf.write(temp);
				}
			} else {
				buf.write("");
			}
		} else {
			buf.write("");
		}

	}

	/**
	 * Runs the single script for the requested category and adds one row holding the number 2000
	 * and the script output. The root passed as scriptLoc follows remote discovery, but the
	 * category file is always read from the local root. Every failure, including the checks thrown
	 * inside the try, is rethrown as an alertable FetchletException naming the plugin and
	 * category.
	 */
	private void runOnDemandDiscovery(CollectionFactory factory, CollectionResult result, ExecuteFetchlet executeFetchlet,
			Map<String, Credential> credMap) throws FetchletException {
		if (this.isSecured && s_log.isDebugEnabled()) {
			s_log.debug("Running on demand discovery for pluginId:" + this.pluginId + " using secure channel.");
		}
		Properties discProperties = new Properties();
		String columnPos = "3";
		String stdout = null;
		String stderr = null;
		boolean success = false;
		try {
			int timeout = 3600;

			// Get the discovery root
			String discRoot = getDiscoveryRootForPlugin(this.pluginId);
			if (StringUtils.isEmpty(discRoot)) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
						"Unable to find discovery home for plugin id:" + this.pluginId);
			}

			// Here we read from the out of box area ONLY. The PERL script must exist there
			String localDiscRoot = getLocalDiscoveryRootForPlugin(pluginId);
			// loadDiscCategories returns an empty set, not null, when the file is missing or
			// unreadable, so that case reaches the script check below.
			Properties discCats = loadDiscCategories(localDiscRoot);

			if (discCats == null) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, "Unable to find discovery categories for "
						+ this.pluginId);
			}
			// Get the discovery script
			String discScript = discCats.getProperty(this.discCategory);

			// set the location of the discovery script
			if (StringUtils.isEmpty(discScript)) {
				throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
						"Unable to find discovery script for on demand discovery of :" + this.pluginId + " and discovery category:"
								+ this.discCategory);
			}

			discProperties.setProperty("script", discScript);
			discProperties.setProperty("scriptLoc", discRoot);

			// Set the arguments
			String arguments = this.emdRoot + " " + this.hostName;
			discProperties.setProperty("args", arguments);
			if (s_log.isDebugEnabled()) {
				s_log.debug("Running on demand discovery on host:" + this.hostName + ",for script:" + discScript + ",from location:" + discRoot
						+ ",with arguments:" + arguments);
			}
			// Recreate the env passed to perl
			discProperties.setProperty(ENV_PREFIX + "DISC_ROOT", discRoot);
			discProperties.setProperty(ENV_PREFIX + "AGENT_STATE_DIR", this.agentStateDir);
		
			String perl5Lib = getPerl5Lib();
			String newPerl5Lib = constructPerl5Lib(perl5Lib, discRoot);
			if (s_log.isDebugEnabled()) {
				s_log.debug("Using PERL5LIB of:" + newPerl5Lib + " for running " + discScript);
			}
			discProperties.put(ENV_PREFIX + "PERL5LIB", newPerl5Lib);
			
			String filename = DiscoveryInputSpec.getDiagnosticFilename(this.pluginId, discScript);
			discProperties.put(ENV_PREFIX+EM_DISC_DIAGNOSTIC_FILENAME, filename);
			if (this.fetchletStateDirStr != null && !this.fetchletStateDirStr.isEmpty()) {
				discProperties.setProperty(ENV_PREFIX+EM_DISC_FETCHLET_DIR, this.fetchletStateDirStr);
			}

			
			// Later steps overwrite earlier ones on equal keys: user props as ENV entries, then
			// the unprefixed user props and credentials of a secured run, then the STDIN entries.
			// command and separateErrorStream are set after all of them, so a user prop with the
			// same name cannot replace them.
			fillUserInputsAsEnvVars(discProperties);
			fillPropertiesForRunAsDifferentUser(discProperties); // fills password/ssh key pair
			discProperties.putAll(this.stdinToOnDemand); // Fills other stdin input read from stdin
			discProperties.setProperty("separateErrorStream", "true");
			discProperties.setProperty("command", this.command);
			ArrayList<Fetchlet.ColumnDesc> columnDesc = new ArrayList<Fetchlet.ColumnDesc>(1);
			columnDesc.add(new Fetchlet.ColumnDesc("d1", Fetchlet.ColumnType.STRING));

			CollectionResult discResult = executeFetchlet.executeFetchlet("OSFetchlet", discProperties, columnDesc, credMap);
			if (discResult.CollectionResultRowCnt() == 1) {
				if (s_log.isDebugEnabled()) {
					LoggerFactory.getLogger(DiscoveryFetchlet.class).debug(
							"Successfully ran on demand discovery for pluginId:" + this.pluginId);

				}

				StringWriter buf = new StringWriter();
				// get the discovery output and append to the buffer
				extractDiscoveryOutput(discResult, buf);
				// Send the discovery output through a dummy metric i.e. 2000
				CollectionRow rowToSend = factory.newCollectionRow();
				rowToSend.addCollectionRowColumn(new CollectionNumericValue(2000));

				// Unlike the periodic path, empty output is sent as an empty string and is not
				// replaced with an empty Targets element.
				String discOutput = buf.toString();
				rowToSend.addCollectionRowColumn(new CollectionStringValue(discOutput));
				result.addCollectionRow(rowToSend);

			}

		}

		catch (FetchletException fe) {
			throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, "Unable to execute on demand discovery for pluginId:" + pluginId+ ", category:" + this.discCategory +",error:"+ fe.getMessage(), fe);
				   			 	
		} catch (Throwable e) {
			throw new FetchletException(FetchletException.FetchletExceptionType.ALERTABLE_EXCEPTION, "Unable to execute on demand discovery for pluginId:" + pluginId+ ", category:" + this.discCategory +",error:"+e.getMessage(), e);	

		}

	}

	/**
	 * Acts only for secured runs: copies every user prop unprefixed, then adds credentials in one
	 * of two forms. A non-empty password selects lower-case username and password keys; otherwise
	 * the upper-case user name and key pair are set and the password prompts are turned off.
	 * prepareRunAsDifferentUser has already ensured that both keys are present whenever the
	 * password is empty.
	 */
	private void fillPropertiesForRunAsDifferentUser(Properties discProperties) {
		if (this.isSecured) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("Preparing properties for run as different user.");
			}
			// copy the all the user properties
			discProperties.putAll(this.allUserProps);

			// Fill the properties for secured command
			if (this.password != null && !StringUtils.isEmpty(this.password)) {
				discProperties.setProperty("username", this.username);
				discProperties.setProperty("password", this.password);
			} else {
				// No password: ssh keys are used and the password prompt is turned off.
				// The names are in upper case form.

				// Fill SSH key info

				discProperties.setProperty("USERNAME", this.username);
				discProperties.setProperty("SSH_PVT_KEY", this.sshKeyPvt);
				discProperties.setProperty("SSH_PUB_KEY", this.sshKeyPub);
				discProperties.setProperty("PASSWORD_PROMPT", "NO");

				discProperties.setProperty("EMPDP_PASSWORD_PROMPT_SUDO", "NO");
				discProperties.setProperty("EMPDP_PASSWORD_PROMPT_PBRUN", "NO");

			}

		}

	}

	/**
	 * Periodic runs visit only plugins with a LOCAL_ root, so a plugin listed only under REMOTE_
	 * is never auto-discovered.
	 */
	private Set<String> getDiscoveryPlugins() {
		Set<String> discPlugins = this.localDiscRoots.stringPropertyNames();
		return discPlugins;
	}

	/**
	 * Reads module|script lines from autodiscoverable.lst under the given root. Lines are trimmed,
	 * blank lines and lines starting with # are skipped, fields past the second are ignored, and a
	 * later line for the same module replaces an earlier one. For example, hosts | disc.pl maps
	 * hosts to disc.pl, while hosts| splits into one field and is dropped. A missing file is
	 * logged at debug level and gives an empty result.
	 */
	private Properties loadDiscModules(String pluginId, String discRoot) {
		Properties discCats = new Properties();

		File customDiscF = new File(discRoot, AUTO_DISC_F);
		BufferedReader reader = null;
		try {
			FileReader fr = new FileReader(customDiscF);
			reader = new BufferedReader(fr);
			String line;

			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#") || (line.length() == 0)) {
					continue;
				}
				// split takes a regular expression, so the pipe is escaped to match literally.
				String delim = "\\|";
				String discCat = null;
				String discScript = null;
				String[] fields = line.split(delim);
				if (fields.length >= 2) {
					discCat = fields[0];
					discScript = fields[1];
					discCat = discCat.trim();
					discScript = discScript.trim();
					if (!fields[0].isEmpty() && !fields[1].isEmpty()) {
						discCats.setProperty(discCat, discScript);
					}
				}
			}

		} catch (FileNotFoundException fne) {
			LoggerFactory.getLogger(DiscoveryFetchlet.class).debug(
					"Cannot find required file:" + AUTO_DISC_F + " in:" + discRoot + " , ignoring:" + pluginId + " for out of box configuration.");

		} catch (IOException e) {
			LoggerFactory.getLogger(DiscoveryFetchlet.class).error(
					"IO exception occured while reading name of discovery script for plugin id:" + pluginId + e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}

		// return the module to script mapping for the plugin id

		return discCats;
	}

	/**
	 * Uses the same line format as loadDiscModules but maps a discovery category to a script name,
	 * read from customdiscover.lst. A missing file is logged as an error and returns the empty
	 * mapping, so callers never get null.
	 */
	private Properties loadDiscCategories(String discRoot) {
		Properties discCats = new Properties();
		File customDiscF = new File(discRoot, CUSTOM_DISC_F);

		BufferedReader reader = null;
		try {
			FileReader fr = new FileReader(customDiscF);
			reader = new BufferedReader(fr);
			String line;

			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#")) {
					continue;
				}
				if (line.length() == 0) {
					continue;
				}
				String delim = "\\|";
				String discCat = null;
				String discScript = null;
				String[] fields = line.split(delim);
				if (fields.length >= 2) {

					discCat = fields[0];
					discScript = fields[1];
					discCat = discCat.trim();
					discScript = discScript.trim();
					if (!fields[0].isEmpty() && !fields[1].isEmpty()) {
						discCats.setProperty(discCat, discScript);

					}
				}
			}
			reader.close();

		} catch (FileNotFoundException fne) {
			LoggerFactory
					.getLogger(DiscoveryFetchlet.class)
					.error("Cannot find required file " + CUSTOM_DISC_F + " in:" + discRoot);
			return discCats;
		} catch (IOException e) {
			LoggerFactory.getLogger(DiscoveryFetchlet.class).error(
					"IO exception occured while reading name of discovery script for plugin id:" + pluginId + e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}

		// return the category to script mapping

		return discCats;
	}

	/**
	 * Parses the raw userProps CSV again and adds each pair as an ENV entry. Unlike
	 * extractPropertiesFromCSV, an odd item count is only logged: complete pairs are still added
	 * and the trailing name is dropped, so a split of [a, 1, b] gives ENVa=1 only.
	 */
	private void fillUserInputsAsEnvVars(Properties discProperties) {
		String[] decodedStrL;
		if (this.userProps != null) {
			this.userProps = this.userProps.trim();
			decodedStrL = StringUtils.splitCSV(this.userProps);
			
			// Names and values alternate in the CSV decoded list,
			// the odd ones will be the values
			if (decodedStrL.length % 2 != 0) {
				s_log.error("Incorrect number of name value pairs passed.");
			}
			String name = "";
			String value = "";
			for (int i = 0; i < decodedStrL.length; i++) {
				if (i % 2 == 0) {
					name = decodedStrL[i];
				} else {
					value = decodedStrL[i];
					// Add the name and value to properties with an ENV prefix
					discProperties.setProperty(ENV_PREFIX + name, value);
				}
			}
		}
	}

	/**
	 * Always reads the local table, whatever isRemoteDiscovery says; it is used where files must
	 * be read on this host.
	 */
	private String getLocalDiscoveryRootForPlugin(String pluginId) {
		return this.localDiscRoots.getProperty(pluginId);
	}

	/**
	 * Picks the remote table whenever remote discovery is on, with no fallback to the local root,
	 * so a remote run for a plugin without a REMOTE_ entry gets null and is skipped or fails.
	 */
	private String getDiscoveryRootForPlugin(String pluginId) {
		String discoveryRoot;
		if (isRemoteDiscovery) {
			discoveryRoot = this.remoteDiscRoots.getProperty(pluginId);
			if (s_log.isDebugEnabled()) {
				s_log.debug("Returning remote discovery home of:" + discoveryRoot + ", for plugin id:" + pluginId);
			}

		} else {
			discoveryRoot = this.localDiscRoots.getProperty(pluginId);
			if (s_log.isDebugEnabled()) {
				s_log.debug("Returning local discovery home of:" + discoveryRoot + ", for plugin id:" + pluginId);
			}
		}

		return discoveryRoot;
	}

	/**
	 * Turns alternating CSV items into name/value pairs: a split of [a, 1, b, 2] gives a=1 and
	 * b=2. A null input gives an empty set, an odd item count discards everything and gives an
	 * empty set, and a repeated name keeps its last value.
	 */
	private Properties extractPropertiesFromCSV(String propStr) {
		Properties prop = new Properties();
		String[] strArr = null;
		if (propStr != null) {
			propStr = propStr.trim();
			strArr = StringUtils.splitCSV(propStr);
			if (strArr.length % 2 != 0) {
				if (s_log.isDebugEnabled()) {
					s_log.info("Incorrect number of  name value pairs in discovery input list.");
					
				}
				return prop;
			}
			String name = "";
			String value = "";
			for (int i = 0; i < strArr.length; i++) {
				if (i % 2 == 0) {
					name = strArr[i];
				} else {
					value = strArr[i];
					prop.put(name, value);
				}
			}
		}
		return prop;

	}

	/**
	 * Joins with the platform path separator: /p/lib and root /d give /p/lib:/d on Unix, and an
	 * empty PERL5LIB gives /d.
	 */
	private static String constructPerl5Lib(String perl5Lib, String discRoot) {
		// Append the discovery root to PERL5LIB
		String pathToAppend = discRoot;
		if (StringUtils.isEmpty(perl5Lib)) {
			perl5Lib = pathToAppend;
		} else {
			perl5Lib = perl5Lib + File.pathSeparator + pathToAppend;
		}
		return perl5Lib;
	}

	/**
	 * Splits the prefixed root entries: LOCAL_p1 goes to the local table as p1 and REMOTE_p1 to
	 * the remote table as p1, and other names are ignored. The offsets 6 and 7 are the lengths of
	 * the two prefixes. Any remote entry switches on remote discovery for the instance.
	 */
	private void constructLocalAndRemoteDiscRoots(Properties discRoots) {
		String name = "";
		String value = "";
		localDiscRoots.clear();
		remoteDiscRoots.clear();

		for (String propName : discRoots.stringPropertyNames()) {
			if (propName == null || propName.isEmpty()) {
				continue;
			}

			String propValue = discRoots.getProperty(propName);
			if (propName.startsWith("LOCAL_")) {
				name = propName.substring(6);
				if (s_log.isDebugEnabled()) {
					s_log.debug("Setting local disc root property:" + name + ",with value:" + propValue);
				}
				localDiscRoots.setProperty(name, propValue);

			} else if (propName.startsWith("REMOTE_")) {
				name = propName.substring(7);
				if (s_log.isDebugEnabled()) {
					s_log.debug("Setting remote disc root property:" + name + ",value:" + propValue);
				}
				remoteDiscRoots.setProperty(name, propValue);
			}
		}

		this.isRemoteDiscovery = remoteDiscRoots.size() > 0;

	}

	/**
	 * Looks up the stdin spec for the plugin, asks DiscoveryInputSpec for the inputs that apply to
	 * this script, and adds each one with a non-empty name and value as a STDIN entry. A plugin
	 * with no stdin spec adds nothing.
	 */
	@SuppressWarnings("unchecked")
	private void prepareStdinPropertiesForAutoDiscovery(Properties discProperties, String discPluginId, String discScript) {
		DiscoveryInputSpec stdinSpecForPlugin = this.stdinAutoDiscInputs.get(discPluginId);
		if (stdinSpecForPlugin == null) // Nothing matches
		{
			return;
		}
		// Extract the properties for this plugin id
		Properties stdinProps = DiscoveryInputSpec.getStdinInputsForScript(discPluginId, discScript, stdinSpecForPlugin);
		// Loop thru the properties and add them to the discproperties
		if (stdinProps != null && stdinProps.size() > 0) {
			Set<String> propNames = stdinProps.stringPropertyNames();
			for (String name : propNames) {
				// Extract the name value
				if (StringUtils.isEmpty(name)) {
					continue;
				}
				String value = stdinProps.getProperty(name);
				if (StringUtils.isEmpty(value)) {
					continue;
				}
				discProperties.setProperty("STDIN" + name, value);
			}
		}
	}

}
