/*
 * Rewrites an agent state directory so it points at a new agent home and, optionally, a new agent
 * base, run from the command line. main parses and checks the arguments, then builds an instance
 * whose constructor loads the state directory's configuration through the ConfigManager singleton.
 * It refuses to continue unless the current configuration points at the old home (and old base).
 * It then runs a fixed sequence: rewrite path references, delete cached DYNAMIC/UPLOADED
 * directories, remove job executables off Windows, merge JVM options, apply patches and copy a
 * certificate file. Every file it edits or deletes is first copied to a sibling with a
 * ".pre-upgrade" suffix. The old paths are compiled once as literal patterns, and the new paths
 * are kept both raw and replacement-quoted for the methods to share.
 */
package oracle.sysman.gcagent.util.cli.updatestate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.ModificationException;

/**
 * One instance serves one run; its fields are set by the constructors and only read afterwards.
 */
public class UpdateStateDirectory
{
	/**
	 * Root against which all relative paths below are resolved.
	 */
	private String emStateDir;

	private String newAgentHome;
	private String newAgentBase;

	/**
	 * Quoted with Matcher.quoteReplacement so '$' or '\' in a path (such as Windows backslashes)
	 * stay literal in replaceAll; the raw fields are used where String.replace is enough.
	 */
	private String newAgentHomeQuoted;
	private String newAgentBaseQuoted;

	/**
	 * The base pattern is null unless the five-argument constructor ran.
	 */
	private Pattern oldAgentHomePattern;
	private Pattern oldAgentBasePattern;

	/**
	 * True only when built through the five-argument constructor; gates every base-path step.
	 */
	private boolean migrateBase;

	private ConfigManager configManager;

	/**
	 * emd.properties keys whose values get the old home replaced; they are also excluded from the
	 * base pass.
	 */
	private String[] propsToUpdate = {
		"emdRoot", "perlBin", "scriptsDir", "JAVA_HOME"
	};

	/**
	 * Paths relative to emStateDir; updateTextFile skips any that do not exist, so Windows and
	 * Unix scripts can share one list.
	 */
	private String[] scriptsToUpdate = {
		"bin/emtgtctl", "bin/emctl", "bin/emtgtctl.bat", "bin/emctl.bat", "bin/forwarderProxy"
	};

	/**
	 * Rewritten only when migrating the base.
	 */
	private String[] baseOnlyFiles = {
		"sysman/registry.xml"
	};

	/**
	 * Backed up and deleted by cleanupJobExecutables, which main runs only off Windows.
	 */
	private String[] filePathsToRemove = {
		"bin/nmosudo", "bin/nmgsshe", "bin/ssh_cmd_executor.sh", "bin/ssh_env_setup.sh"
	};

	/**
	 * Command-line flags; each except MIGRATE_BASE must be followed by its value.
	 */
	private static final String EM_STATE_DIR = "-emStateDir";
	private static final String OLD_AGENT_HOME = "-oldAgentHome";
	private static final String NEW_AGENT_HOME = "-newAgentHome";
	private static final String OLD_AGENT_BASE = "-oldAgentBase";
	private static final String NEW_AGENT_BASE = "-newAgentBase";
	private static final String MIGRATE_BASE = "-migrateBase";

	/**
	 * Any failure to initialize or load the configuration propagates to main, which reports it and
	 * exits with status 1.
	 */
	private UpdateStateDirectory(String emStateDir, String oldAgentHome, String newAgentHome) throws FileNotFoundException, IOException
	{
		this.emStateDir = emStateDir;

		this.oldAgentHomePattern = pattern(oldAgentHome);

		this.newAgentHome = newAgentHome;
		this.newAgentHomeQuoted = Matcher.quoteReplacement(newAgentHome);

		// initialize must come before loadDefault so the defaults are read from this state
		// directory.
		this.configManager = ConfigManager.getInstance();
		this.configManager.initialize(emStateDir);
		this.configManager.loadDefault();
	}

	private UpdateStateDirectory(String emStateDir, String oldAgentHome, String newAgentHome, String oldAgentBase, String newAgentBase)
	throws FileNotFoundException, IOException
	{
		 // Chains to the home-only constructor first, so the configuration is already loaded
		 // before the base fields are set.
		 this(emStateDir, oldAgentHome, newAgentHome);

		 this.oldAgentBasePattern = pattern(oldAgentBase);

		 this.newAgentBase = newAgentBase;
		 this.newAgentBaseQuoted = Matcher.quoteReplacement(newAgentBase);

		 this.migrateBase = true;
	}

	/**
	 * LITERAL makes characters such as '.' or '\' in a path match themselves. On Windows the match
	 * also ignores case, so "C:\Agent" matches "c:\agent".
	 */
	private Pattern pattern(String path)
	{
		int flags = Pattern.LITERAL;

		if (OSUtil.isWindows()) {
			flags |= Pattern.CASE_INSENSITIVE;
		}

		return Pattern.compile(path, flags);
	}

	/**
	 * Uses matches(), so emdRoot must equal the old home exactly, not merely contain it: with old
	 * home /u01/agent, an emdRoot of /u01/agent/core fails. agentBaseDir is checked only when
	 * migrating.
	 */
	private boolean confirmOldHome()
	{
		String emdRoot = configManager.getProperty("emdRoot");
		String agentBaseDir = configManager.getProperty("agentBaseDir");

		return (oldAgentHomePattern.matcher(emdRoot).matches()
				&& (!migrateBase || oldAgentBasePattern.matcher(agentBaseDir).matches()));
	}


	private void cleanupJobExecutables() throws IOException
	{
		// Each entry of filePathsToRemove is joined onto emStateDir and handed to
		// safeRemoveExecutable.
		String pathToRemove = null;

		for (String filePath : filePathsToRemove) {
			pathToRemove = FileUtils.connect(emStateDir, filePath);

			safeRemoveExecutable(pathToRemove);
		}
	}

	/**
	 * A missing file is a no-op; an empty path is rejected with IllegalArgumentException before
	 * any file access.
	 */
	private void safeRemoveExecutable(String filePath) throws IOException
	{
		if (StringUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException("filePath cannot be null");
		}

		File destFile = new File(filePath);

		if (!destFile.exists()) {
			return;
		}

		// Make a backup copy of the file before deletion
		File backupFile = new File(filePath + ".pre-upgrade");
		FileUtils.copy(destFile, backupFile);

		// Remove the file
		destFile.delete();
	}

	/**
	 * Runs the rewrite steps in this order; the registry file in baseOnlyFiles is touched only
	 * when migrating the base.
	 */
	private void updateHomeReferences() throws IOException, ModificationException
	{
		updateEmdProperties();
		updateScripts();
		updateClientLoggingProperties();
		updateNMXCProperties();

		if (migrateBase) {
			updateBaseOnlyFiles();
		}
	}

	/**
	 * After the backup, the file's new content is whatever ClientLoggingProperties builds from
	 * emStateDir; this method only triggers the write.
	 */
	private void updateClientLoggingProperties() throws IOException
	{
		File config = new File(FileUtils.connect(new String[] {emStateDir, "sysman", "config"}));

		File propsFile = new File(config, "clientlogging.properties");

		// Make a backup copy of the clientlogging.properties file before modification
		File backup = new File(config, "clientlogging.properties.pre-upgrade");
		FileUtils.copy(propsFile, backup);

		ClientLoggingProperties clientLoggingProps = new ClientLoggingProperties(emStateDir);

		clientLoggingProps.writeFile();
	}

	/**
	 * Loads nmxc.properties, overwrites three fixed settings whatever their previous values, and
	 * stores the file back.
	 */
	private void updateNMXCProperties() throws IOException
	{
		File config = new File(FileUtils.connect(new String[] {emStateDir, "sysman", "config"}));

		File propsFile = new File(config, "nmxc.properties");

		// Make a backup copy of the nmxc.properties file before modification
		File backup = new File(config, "nmxc.properties.pre-upgrade");
		FileUtils.copy(propsFile, backup);

		ConfigManager.PropertiesFile nmxcProps = new ConfigManager.PropertiesFile(propsFile);

		nmxcProps.load();

		nmxcProps.setProperty("nmxcf.auditd_enable", "false");
		nmxcProps.setProperty("nmxcf.kernel_module_only", "false");
		nmxcProps.setProperty("nmxcf.check_ko_interval", "30");

		nmxcProps.store();
	}

	/**
	 * Works in phases on the loaded configuration: replace the old home in selected keys, drop
	 * legacy log4j keys, add missing defaults, then, when migrating, replace the old base in every
	 * other key.
	 */
	private void updateEmdProperties() throws IOException, ModificationException
	{
		Properties oldProps = null;

		File config = new File(FileUtils.connect(new String[] {emStateDir, "sysman", "config"}));

		File propsFile = new File(config, "emd.properties");

		// Make a backup copy of the emd.properties file before modification
		File backup = new File(config, "emd.properties.pre-upgrade");
		FileUtils.copy(propsFile, backup);

		String oldValue = null;

		for (String propName : propsToUpdate)
		{
			oldValue = configManager.getProperty(propName);

			// find() accepts the old home anywhere in the value and replaceAll swaps every
			// occurrence: with old home /u01/old and new home /u02/new, perlBin /u01/old/perl/bin
			// becomes /u02/new/perl/bin. Absent keys are skipped.
			Matcher matcher = (oldValue != null) ? oldAgentHomePattern.matcher(oldValue) : null;

			if ((oldValue != null) && (matcher.find())) {
				configManager.setProperty(propName, matcher.replaceAll(newAgentHomeQuoted));
			}
		}

		oldProps = configManager.getProperties();

		// Names are collected first and removed in one call afterwards, so the property set is not
		// changed while it is being iterated.
		List<String> removeProps = new ArrayList<String>(10);

		for (String name : oldProps.stringPropertyNames())
		{
			if (name.startsWith("Logger.log4j.")) {
				removeProps.add(name);
			}
		}

		if (!removeProps.isEmpty()) {
			configManager.removeProperties(removeProps);
		}

		// LinkedHashMap keeps the insertion order of addNewProperties for the writes below.
		Map<String, String> newFacProps = new LinkedHashMap<String, String>();

		addNewProperties(newFacProps);

        for (Map.Entry<String, String> entry : newFacProps.entrySet()) {
            try {
                // Only keys that are absent get the default, so values already in emd.properties
                // win. A failure on one key is printed and the loop goes on with the rest.
                if (configManager.getProperty(entry.getKey()) == null) {
                    configManager.setProperty(entry.getKey(), entry.getValue(), true, true);  
                }
            } catch (Exception e) {
                System.out.println(
                    "Failed to update emd.properties with the following new property [" 
                    + entry.getKey() + "=" + entry.getValue() + "]: " + e.getMessage());                
            }
        }

		// Migrate old agent base directory to new one if one was
		// specified by the user
		if (migrateBase)
		{
			// Read again so this pass sees the results of the phases above.
			oldProps = configManager.getProperties();

			Properties modifiedProps = new Properties();

			// Keys in propsToUpdate were already rewritten against the home, so the base pass
			// leaves them alone.
			Set<String> skip = new HashSet<String>(Arrays.asList(propsToUpdate));

			for (String name : oldProps.stringPropertyNames())
			{
				if (skip.contains(name)) {
					continue;
				}

				oldValue = oldProps.getProperty(name);

				Matcher matcher = oldAgentBasePattern.matcher(oldValue);

				if ((oldValue != null) && matcher.find()) {
					modifiedProps.setProperty(name, matcher.replaceAll(newAgentBaseQuoted));
				}
			}

			// Changes are gathered first and applied in one setProperties call; nothing is written
			// when no value contained the old base.
			if (!modifiedProps.isEmpty()) {
				configManager.setProperties(modifiedProps);
			}
		}
	}

	/**
	 * Fills the map with default logger, dynamic-property timeout and ODL logger entries;
	 * updateEmdProperties adds only those whose keys are missing.
	 */
	private void addNewProperties(Map<String, String> newProps)
	{
		newProps.put("Logger.log.filename", "gcagent.log");
		newProps.put("Logger.log.level", "INFO");
		newProps.put("Logger.log.totalSize", "100");
		newProps.put("Logger.log.segment.count", "20");
		newProps.put("Logger.err.filename", "gcagent_errors.log");
		newProps.put("Logger.err.level", "ERROR");
		newProps.put("Logger.err.totalSize", "50");
		newProps.put("Logger.err.segment.count", "5");
		newProps.put("Logger.sdklog.filename", "gcagent_sdk.trc");
		newProps.put("Logger.sdklog.level", "INFO");
		newProps.put("Logger.sdklog.totalSize", "25");
		newProps.put("Logger.sdklog.segment.count", "5");
		newProps.put("Logger.sdklog.logger", "SDK");
		newProps.put("Logger.mdu.filename", "gcagent_mdu.log");
		newProps.put("Logger.mdu.level", "INFO");
		newProps.put("Logger.mdu.totalSize", "100");
		newProps.put("Logger.mdu.segment.count", "5");
		newProps.put("Logger.mdu.logger", "Mdu");
		newProps.put("Logger.pfu.filename", "gcagent_pfu.log");
		newProps.put("Logger.pfu.level", "INFO");
		newProps.put("Logger.pfu.totalSize", "2");
		newProps.put("Logger.pfu.segment.count", "2");
		newProps.put("Logger.pfu.logger", "Pfu");
		newProps.put("Logger.layout.pfu", "%d{ISO8601} - %m%n");
		newProps.put("Logger.ajts.filename", "gcagent_ajts.log");
		newProps.put("Logger.ajts.level", "INFO");
		newProps.put("Logger.ajts.totalSize", "5");
		newProps.put("Logger.ajts.segment.count", "5");
		newProps.put("Logger.ajts.logger", "Ajts");
		newProps.put("Logger.layout.ajts", "%d{ISO8601} CSV[%m]%n");
		newProps.put("Logger.faup.filename", "gcagent_faup.log");
		newProps.put("Logger.faup.level", "INFO");
		newProps.put("Logger.faup.totalSize", "5");
		newProps.put("Logger.faup.segment.count", "5");
		newProps.put("Logger.faup.logger", "Faup");
		newProps.put("Logger.layout.faup", "%d{ISO8601} - %m%n");
		newProps.put("Logger.level.oracle.sysman.gcagent.comm.agent.http.HTTPListener", "INFO");
		newProps.put("Logger.level.oracle.sysman.gcagent.metadata.impl.ChainedClassLoader", "INFO");
		newProps.put("Logger.level.oracle.sysman.gcagent.metadata.impl.ReverseDelegationClassLoader", "INFO");
		newProps.put("Logger.level.oracle.sysman.gcagent.metadata.impl.PluginLibraryClassLoader", "INFO");
		newProps.put("Logger.level.oracle.sysman.gcagent.dispatch.MetadataUpdater", "INFO, mdu");
		newProps.put("Logger.additivity.oracle.sysman.gcagent.dispatch.MetadataUpdater", "false");
		newProps.put("Logger.level.oracle.sysman.gcagent.ping.PingFileUpdater", "INFO, pfu");
		newProps.put("Logger.additivity.oracle.sysman.gcagent.ping.PingFileUpdater", "false");
		newProps.put("Logger.level.oracle.sysman.gcagent.jobs.AsynchronousJobTaskStatistics", "INFO, ajts");
		newProps.put("Logger.additivity.oracle.sysman.gcagent.jobs.AsynchronousJobTaskStatistics", "false");
		newProps.put("Logger.level.oracle.sysman.gcagent.omsproxy.forwarder.agent.ForwarderManager$UPDATE", "INFO, faup");
		newProps.put("Logger.additivity.oracle.sysman.gcagent.omsproxy.forwarder.agent.ForwarderManager$UPDATE", "false");
		newProps.put("dynamicPropsComputeTimeout_oracle_exadata", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_ibswitch", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_exa_ilom", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_exa_pdu", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_exa_kvm", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_exa_cisco_switch", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_exadata_grid", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_exadata_dbsys", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_ibnetwork", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_dbmachine", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_host_remote_ssh", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_server_ilom", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_server_ldom", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_server_os", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_virtual_platform_zones", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_virtual_server_ldom", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_virtual_server_os", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_virtual_server_zone", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_zfssa_diskshelf_server_akcli", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_zfssa_diskshelf_server_websvc", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_zfssa_storage_server_websvc", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_si_zfssa_storage_server_akcli", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_vm_manager", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_vm_zone", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_vm_server_pool", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_vm_server", "180");
		newProps.put("dynamicPropsComputeTimeout_oracle_vm_guest", "180");
	    newProps.put("ODLLogger.opss.level", "ERROR");
		newProps.put("ODLLogger.opss.totalSize", "5");
		newProps.put("ODLLogger.opss.segment.count", "5");
		newProps.put("ODLLogger.opss.filename", "gcagent_opss.log");
		newProps.put("ODLLogger.opss.logger", "oracle.jps.config");
		newProps.put("ODLLogger.opsscfg.level", "ERROR");
		newProps.put("ODLLogger.opsscfg.totalSize", "5");
		newProps.put("ODLLogger.opsscfg.segment.count", "5");
		newProps.put("ODLLogger.opsscfg.filename", "gcagent_opss_cfg.log");
		newProps.put("ODLLogger.opsscfg.logger", "oracle.security.jps.internal.config.xml.XmlConfigurationFactory");
		newProps.put("ODLLogger.wsm.level", "ERROR");
		newProps.put("ODLLogger.wsm.totalSize", "5");
		newProps.put("ODLLogger.wsm.segment.count", "5");
		newProps.put("ODLLogger.wsm.filename", "gcagent_wsm.log");
		newProps.put("ODLLogger.wsm.logger", "oracle.wsm");
	}

	/**
	 * Each script goes through updateTextFile, which rewrites home and, when migrating, base
	 * references.
	 */
	private void updateScripts() throws IOException
	{
		for (String scriptPath : scriptsToUpdate) {
			updateTextFile(scriptPath);
		}
	}

	private void updateBaseOnlyFiles() throws IOException
	{
		for (String file : baseOnlyFiles) {
			updateTextFile(file);
		}
	}

	/**
	 * Reads every line before rewriting the file in place. The file is written back with the
	 * platform line separator after every line, so original line endings are not kept.
	 */
	private void updateTextFile(String relativePath) throws IOException
	{
		final String lineSeparator = System.getProperty("line.separator");

		File script = new File(emStateDir, relativePath);

		if (!script.exists()) {
			return;
		}

		// Make a backup copy of the script file before modification
		File backup = new File(emStateDir, relativePath + ".pre-upgrade");
		FileUtils.copy(script, backup);

		final String[] lines = FileUtils.getFileByLines(script);

		FileUtils.setContents(script, new FileUtils.ContentUpdater()
		{
			@Override
            public void write(Writer writer) throws Exception
			{
				String line;
				Matcher matcher;
				// Old agent home was already escaped while creating the Pattern.
				final String homeTag = "#?#?UpdateStateDirectory_agent_home#?#?";

				for (String line1 : lines) {
					line = line1;

					matcher = oldAgentHomePattern.matcher(line);
					line = matcher.replaceAll(homeTag);

					// Running the home pass first also keeps the base pass from altering an old
					// home that lies under the old base, which would stop it from matching.
					if (migrateBase) {
						matcher = oldAgentBasePattern.matcher(line);
						line = matcher.replaceAll(newAgentBaseQuoted);
					}

					// String.replace is literal, so the unquoted newAgentHome is right here.
					line = line.replace(homeTag, newAgentHome);

					writer.write(line);
					writer.write(lineSeparator);
				}
			}
		}, false);
	}

	/**
	 * For each entry under sysman/emd/state/statemgmt/oracle_emd, deletes its DYNAMIC and UPLOADED
	 * subdirectories. listFiles returns null when that directory is missing or unreadable, and the
	 * method then does nothing.
	 */
	private void deleteAgentDPCache()
	{
		String agentsStateName = FileUtils.connect(new String[] {emStateDir, "sysman", "emd", "state", "statemgmt", "oracle_emd"});
		File agentsState       = new File(agentsStateName);
		File[] fileList        = agentsState.listFiles();

		if (fileList == null)
			return;

		for (File singleAgentState: fileList)
		{
			File dynamic  = new File(singleAgentState, "DYNAMIC");
			File uploaded = new File(singleAgentState, "UPLOADED");

			// Entries that are plain files have no such children, so both checks fail and nothing
			// is deleted.
			if (dynamic.exists() && dynamic.isDirectory())
				FileUtils.recursiveDelete(dynamic);

			if (uploaded.exists() && uploaded.isDirectory())
				FileUtils.recursiveDelete(uploaded);
		}

	}

	/**
	 * emdRoot is read at call time, after updateHomeReferences has run, and is passed to the
	 * patcher with the new home and the state directory.
	 */
	private void applyStateDirectoryPatches() throws UpdateStateDirectoryPatches.StateDirectoryPatchException
	{
		UpdateStateDirectoryPatches stateDirPatches = new UpdateStateDirectoryPatches();
		String emdRoot = configManager.getProperty("emdRoot");
		stateDirPatches.applyPatches(newAgentHome, emdRoot, emStateDir);
	}

	/**
	 * Builds the result from the template in emdRoot first, then appends existing options not
	 * already present. Lines are trimmed and blank lines dropped. Example: template "-Xmx512m",
	 * "-Xss1m" and existing "-Xss1m", "-Dfoo=1" give "-Xmx512m", "-Xss1m", "-Dfoo=1".
	 */
	private void mergeJVMOptions() throws IOException
	{
		final String lineSeparator = System.getProperty("line.separator");
		final String jvmOptionsFilePath = "sysman/config/s_jvm_options.opt";
		final String jvmOptionsTemplateFilePath = "stage/sysman/config/s_jvm_options.opt.template";
		String emdRoot = configManager.getProperty("emdRoot");

		File optionsFile = new File(emStateDir, "sysman/config/s_jvm_options.opt");
		File optionsTemplate = new File(emdRoot, "stage/sysman/config/s_jvm_options.opt.template");

		// Nothing is changed, and no backup is made, unless both the options file and the template
		// exist.
		if (!optionsFile.exists() || !optionsTemplate.exists()) {
			return;
		}

		// Make a backup copy of the s_jvm_options.opt file before modification
		File backup = new File(emStateDir, "sysman/config/s_jvm_options.opt.pre-upgrade");
		FileUtils.copy(optionsFile, backup);

		String trimmedLine = null;
		String linesOfOptions[] = FileUtils.getFileByLines(optionsFile);
		String linesOfTemplate[] = FileUtils.getFileByLines(optionsTemplate);
		// LinkedHashSet removes exact duplicates while keeping first-seen order, so template lines
		// always come first.
		final LinkedHashSet<String> options = new LinkedHashSet<String>();

		for (String line : linesOfTemplate)
		{
			trimmedLine = line.trim();

			if (!StringUtils.isEmpty(trimmedLine)) {
				options.add(trimmedLine);
			}
		}

		for (String line : linesOfOptions)
		{
			trimmedLine = line.trim();

			if (!StringUtils.isEmpty(trimmedLine) && !options.contains(trimmedLine)) {
				options.add(trimmedLine);
			}
		}

		FileUtils.setContents(optionsFile, new FileUtils.ContentUpdater()
		{
			@Override
            public void write(Writer writer) throws Exception
			{
				for (String line : options)
				{
					writer.write(line);
					writer.write(lineSeparator);
				}
			}
		}, false);
	}

	/**
	 * Copies the certificate from the new home only if it is there and the state directory lacks
	 * one, so an existing file is never overwritten.
	 */
	private void updateWLS12xCertFile() throws IOException
	{
		final String srcCertFilePath = "stage/sysman/config/b64WLS12xDemoTrustCACert.txt";
		final String destCertFilePath = "sysman/config/b64WLS12xDemoTrustCACert.txt";

		File srcFile = new File(newAgentHome, "stage/sysman/config/b64WLS12xDemoTrustCACert.txt");
		File destFile = new File(emStateDir, "sysman/config/b64WLS12xDemoTrustCACert.txt");

		if (!srcFile.exists() || destFile.exists()) {
			return;
		}
		FileUtils.copy(srcFile, destFile);
	}

	/**
	 * Never returns: it always ends with System.exit(1), and main's argument checks rely on that.
	 */
	private static void printUsage()
	{
		System.err.println("Usage:"
				+ "\t" + UpdateStateDirectory.class.getSimpleName()
				+ "\n\t\t" + EM_STATE_DIR + " <agent state dir>"
				+ "\n\t\t" + OLD_AGENT_HOME + " <old agent home>"
				+ "\n\t\t" + NEW_AGENT_HOME + " <new agent home>"
				+ "\n\n\t" + UpdateStateDirectory.class.getSimpleName() + " " + MIGRATE_BASE
				+ "\n\t\t" + EM_STATE_DIR + " <agent state dir>"
				+ "\n\t\t" + OLD_AGENT_HOME + " <old agent home>"
				+ "\n\t\t" + NEW_AGENT_HOME + " <new agent home>"
				+ "\n\t\t" + OLD_AGENT_BASE + " <old agent base>"
				+ "\n\t\t" + NEW_AGENT_BASE + " <new agent base>");
		System.exit(1);
	}

	/**
	 * Runs the update and exits with 0 on success and 1 on any failure.
	 */
	public static void main(String[] args)
	{
		String emStateDir = null;

		String oldAgentHome = null;
		String newAgentHome = null;

		String oldAgentBase = null;
		String newAgentBase = null;

		boolean migrateBase = false;

		int    i = 0;

		// -migrateBase is honoured only as the first argument; anywhere else it is reported as an
		// error.
		if ((args.length > i) && (MIGRATE_BASE.equals(args[i]))) {
			migrateBase = true;
			i++;
		}

		// Stops before the last argument so every flag read here has a following value. A trailing
		// flag without a value is ignored and caught by the required-argument checks below.
		for (; i < args.length - 1; i++)
		{
			if (EM_STATE_DIR.equals(args[i])) {
				emStateDir = args[++i];
			} else if (OLD_AGENT_HOME.equals(args[i])) {
				oldAgentHome = args[++i];
			} else if (NEW_AGENT_HOME.equals(args[i])) {
				newAgentHome = args[++i];
			} else if (OLD_AGENT_BASE.equals(args[i])) {
				oldAgentBase = args[++i];
			} else if (NEW_AGENT_BASE.equals(args[i])) {
				newAgentBase = args[++i];
			} else if (MIGRATE_BASE.equals(args[i])) {
				System.err.println("Argument " + args[i] + " must be the first argument, if specified");
				printUsage();
			} else {
				System.err.println("Unexpected argument " + args[i]);
				printUsage();
			}
		}

		// State directory, old home and new home are always required.
		if ((emStateDir == null) || (oldAgentHome == null) || (newAgentHome == null)) {
			printUsage();
		}

		// Both base arguments are required when migrating, and forbidden when not.
		if (
				((migrateBase) && ((newAgentBase == null) || (oldAgentBase == null)))
				|| ((!migrateBase) && ((newAgentBase != null) || (oldAgentBase != null)))
		) {
			printUsage();
		}

		UpdateStateDirectory usd = null;

		try
		{
			if (migrateBase) {
				usd = new UpdateStateDirectory(emStateDir, oldAgentHome, newAgentHome, oldAgentBase, newAgentBase);
			} else {
				usd = new UpdateStateDirectory(emStateDir, oldAgentHome, newAgentHome);
			}
		}
		catch (Exception e) {
			System.err.println("Failed to load configuration from state directory " + emStateDir);
			e.printStackTrace();
			System.exit(1);
		}

		// Guards against rewriting a state directory whose configuration does not point at the
		// given old paths.
		if (!usd.confirmOldHome()) {
			System.err.println("State directory " + emStateDir + " is not currently pointed at "
					+ oldAgentHome + (migrateBase ? " and " + oldAgentBase : ""));
			System.exit(1);
		}

		try
		{
			// The steps run in this order; the first exception skips all later steps and exits
			// with 1, leaving the ".pre-upgrade" copies made so far.
			usd.updateHomeReferences();

			usd.deleteAgentDPCache();

			// Cleanup is skipped only when the OS name is exactly "Windows".
			if (! "Windows".equals (OSUtil.getOSName()))
			  usd.cleanupJobExecutables();

			usd.mergeJVMOptions();
			usd.applyStateDirectoryPatches();

			usd.updateWLS12xCertFile();
		}
		catch (Exception e) {
			System.err.println("Failed to modify state directory " + emStateDir);
			e.printStackTrace(System.err);
			System.exit(1);
		}

		// Reached only when every step succeeded.
		System.exit(0);
	}

}
