/*
 * Keeps the IS_MASTER counter of each forwarder target in the agent state directory
 * (sysman/emd/forwarderAgentState.properties, target id = counter), so that a restarted agent
 * starts its proxies with the counter it had; 0 for a target with none.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.util.config.SystemProperties;

public class ForwarderAgentStateManager {
	private static final String STATE_FILE = "forwarderAgentState.properties";

	private static final ForwarderAgentStateManager instance = new ForwarderAgentStateManager();

	/**
	 * Filled on first use and then kept, so the file is read at most once per process.
	 */
	private Properties counters;

	public static ForwarderAgentStateManager getInstance() {
		return instance;
	}

	private ForwarderAgentStateManager() {
	}

	private File getStateFile() {
		return new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "emd", STATE_FILE));
	}

	/**
	 * Relies on the callers holding the instance lock, as both public methods do. A missing file
	 * gives empty counters, while an unreadable one gives an IllegalStateException.
	 */
	private Properties load() {
		if (counters == null) {
			counters = new Properties();
			File file = getStateFile();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					counters.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + file, e);
				}
			}
		}
		return counters;
	}

	public synchronized long getIsMasterCounter(TargetID targetId) {
		// The default 0 covers a target that has no stored counter.
		return GeneralUtils.parseLong(load().getProperty(targetId.toString()), 0L);
	}

	public synchronized void updateIsMasterCounter(TargetID targetId, long counter) throws IOException {
		Properties props = load();
		// The map changes before the file is written, so if store fails, memory holds a newer
		// value than the file.
		props.setProperty(targetId.toString(), Long.toString(counter));
		File file = getStateFile();
		try (OutputStream out = new FileOutputStream(file)) {
			// Rewrites the whole file with every target's counter on each update.
			props.store(out, "IS_MASTER counters of the forwarder targets");
		}
	}
}
