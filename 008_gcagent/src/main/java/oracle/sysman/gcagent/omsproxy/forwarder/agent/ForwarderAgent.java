/*
 * Runs and supervises a forwarder proxy process for one target, started through the inherited
 * execute call, and routes the messages exchanged with it. A per-target handler thread loops: it
 * builds a launcher, waits for the proxy to exit, and then uses the exit code or failure reason to
 * reconnect, mark the target broken, or schedule a later recalculation. The launcher starts the
 * proxy process and an out thread that drains a bounded out queue into the process stdin. It also
 * sets up channel threads or thread pools per endpoint, and an in thread that decodes the process
 * stdout. Incoming requests go to a fixed channel thread or a pool task, whose processors call the
 * endpoint's request handler and put responses on the out queue. The first CONFIGURATION
 * information message sets the shared connected flag, releases the connect semaphore and notifies
 * listeners, and every handler exit releases it again so waiters are never left blocked.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.sysman.common.EventBucketCounter;
import oracle.sysman.common.services.thread.InputStreamPuller;
import oracle.sysman.common.services.thread.StoppableRunnable;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.msgserializer.ErrorHandler;
import oracle.sysman.gcagent.common.msgserializer.InThread;
import oracle.sysman.gcagent.common.msgserializer.Message;
import oracle.sysman.gcagent.common.msgserializer.MessageHandler;
import oracle.sysman.gcagent.common.msgserializer.MessageTypeManager;
import oracle.sysman.gcagent.common.msgserializer.OutThread;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageReceiver;
import oracle.sysman.gcagent.common.msgserializer.persister.PersisterMessageSender;
import oracle.sysman.gcagent.metadata.TargetBroken;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.TargetProperties;
import oracle.sysman.gcagent.metadata.TargetProperty;
import oracle.sysman.gcagent.omsproxy.forwarder.ChannelStore;
import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.MessageType;
import oracle.sysman.gcagent.omsproxy.forwarder.PersistenceManager;
import oracle.sysman.gcagent.omsproxy.forwarder.agent.ForwarderAgent.FailedProxyConnectionException.REASON;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.BaseMessage;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Exit;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information.COMMAND;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Information.TYPE;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Request;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.Response;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingBlock;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.StreamingRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.TerminationRequest;
import oracle.sysman.gcagent.omsproxy.forwarder.messages.TerminationResponse;
import oracle.sysman.gcagent.sshclient.CommandOutput;
import oracle.sysman.gcagent.sshclient.SSHAuthException;
import oracle.sysman.gcagent.sshclient.SSHException;
import oracle.sysman.gcagent.util.diag.DiagEventsManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.resource.file.FileOperations;
import oracle.sysman.gcagent.util.system.ThreadManager;

/**
 * Holds the connection state that monitoring getters read: the connected flag, start count and
 * time, the last proxy configuration and metrics, and a bounded history of connection messages.
 * The handler thread and the in thread write these fields, and callers on other threads read them
 * directly.
 */
public class ForwarderAgent extends ForwarderAgentExecutor {
	/**
	 * Thread name prefixes, each combined with the target name and a colon so per-target threads
	 * can be told apart; for a target named db1 the in thread is called InThread:db1:.
	 */
	public static final String THREAD_PROXY_CONNECTION = "ProxyConnection";
	public static final String THREAD_OUTTHREAD = "OutThread:";
	public static final String THREAD_INTHREAD = "InThread:";
	public static final String THREAD_FA_CH = "FACH:";
	public static final String THREAD_FA_CMD = "FACMD:";
	public static final String THREAD_STREAM_REQ = "StreamReq_";
	public static final String THREAD_FA_THRPOOL = "FATHPL:";
	/**
	 * Appended to the target's EMSTATE value to form the proxy command, e.g. an EMSTATE of
	 * /u01/state gives /u01/state/bin/forwarderProxy; the same path is listed over SSH when a
	 * command fails without stderr.
	 */
	public static final String RELATIVE_FORWARDER_PROXY = "/bin/forwarderProxy";
	public static final String PROP_AGENTNAME = "agentName";
	public static final String PROP_EMSTATE = "EMSTATE";
	/**
	 * Matched against the message of a ConnectException cause so that a failed connect is
	 * classified as TIMEOUT instead of ERROR.
	 */
	public static final String CONNECTION_TIMED_OUT_IN_ERRMSG = "timed out"; // Hacky string - if it changes won't work
	/**
	 * Diagnostic event checked with the target type, target name and delay in milliseconds each
	 * time a retry is scheduled after a failed connect.
	 */
	public static final String EVENT_NAME_SCHED_RETRY = "FA_SchedRetry";
	public static final String EVENT_KEY_TARGET_NAME = "TARGET_NAME";
	public static final String EVENT_KEY_TARGET_TYPE = "TARGET_TYPE";
	public static final String EVENT_KEY_DELAY = "DELAY";
	/**
	 * Dynamic property set on the target to the last connection message whenever the target is
	 * marked broken.
	 */
	public static final String DYNAMIC_PROPRTY_NAME_ERROR_DETAILS = "errorDetails";
	private static final Logger logger = LoggingManager.getLogger(ForwarderAgent.class);
	/**
	 * Proxy-initiated stop and bounce are logged through the logger of ForwarderManager.UPDATE as
	 * well as this class's logger.
	 */
	private static final Logger faupLogger = LoggingManager.getLogger(ForwarderManager.UPDATE.class);
	/**
	 * When non-empty, the message sender is initialised with a file in the logging directory named
	 * prefix_washedTargetName_threadId.out; the in prefix does the same for the receiver with a
	 * .in suffix.
	 */
	public static final ConfigProperty<String> diagProxyOutFilenamePrefix = Config
			.newStringProperty("_diagProxyOutFilenamePrefix", null);
	public static final ConfigProperty<String> diagProxyInFilenamePrefix = Config.newStringProperty(
			"_diagProxyInFilenamePrefix", null);
	/**
	 * Byte size of the pipe that feeds streaming block bodies to a streaming handler, 32 KB by
	 * default.
	 */
	public static final ConfigProperty<Integer> requestStreamingBufSize = Config.newIntProperty(
			"_requestStreamingBufSize", 32 * 1024);
	/**
	 * Capacity of each launcher's shared out queue; a value below 10 is raised to 10 when the
	 * launcher is built.
	 */
	public static final ConfigProperty<Integer> forwarderAgentOutQueueSize = Config.newIntProperty(
			"_forwarderAgentOutQueueSize",200);
	/**
	 * Capacity of each channel's queue, raised to 10 when lower; a full channel queue makes the in
	 * thread block until space frees.
	 */
	public static final ConfigProperty<Integer> forwarderAgentChannelQueueSize = Config.newIntProperty(
			"_forwarderAgentChannelQueueSize",200);
	/**
	 * Passed with the time frame below to EventBucketCounter as its limit and duration; when
	 * incEvents reports true the handler gives up with TOO_MANY_ERR. Zero or less in either
	 * parameter disables the counter.
	 */
	public static final ConfigProperty<Integer> forwarderAgentMaxNonFatalErrors = Config.newIntProperty(
			"_forwarderAgentMaxNonFatalErrors",5);
	public static final ConfigProperty<Integer> forwarderAgentNonFatalErrorsTF = Config.newIntProperty(
			"_forwarderAgentNonFatalErrorsTF",300);
	/**
	 * Milliseconds that bounce() sleeps between stopping and reconnecting; the value is capped at
	 * 120000, and no sleep happens when it is zero or negative.
	 */
	public static final ConfigProperty<Integer> forwarderAgentSleepOnBounce = Config.newIntProperty(
			"_forwarderAgentSleepOnBounce",2000);
	/**
	 * Size of the connection message history, clamped to 1..50 by getLastMessageListSize.
	 */
	public static final ConfigProperty<Integer> forwarderAgentListLastMsgSize = Config.newIntProperty(
			"_forwarderAgentListLastMsgSize",10);
	/**
	 * When true, a busy-port exit (65) fails at once with PORT_BUSY instead of getting its single
	 * wait-and-retry.
	 */
	public static final ConfigProperty<Boolean> forwarderDisableRetryOnPortBusy = Config.newBooleanProperty(
			"_forwarderDisableRetryOnPortBusy",false);
	/**
	 * When true, the constructor builds no white list from the target properties.
	 */
	public static final ConfigProperty<Boolean> disableWhiteList = Config.newBooleanProperty(
			"_disableWhiteList",false);
	/**
	 * Comma-separated REASON names that force retry scheduling, while the parameter below forbids
	 * it, whatever the exception's noRetry flag says. A name present in both lists keeps the
	 * no-retry value, because that list is read first.
	 */
	public static final ConfigProperty<String> forwarderAgentForceRetryForReasons = Config.newStringProperty(
			"_forwarderAgentForceRetryForReasons",null);
	public static final ConfigProperty<String> forwarderAgentForceNoRetryForReasons = Config.newStringProperty(
			"_forwarderAgentForceNoRetryForReasons",null);
	/**
	 * Number of retries for an authentication failure when EMSTATE looks like a Windows path; the
	 * next parameter sets the seconds waited before each retry.
	 */
	public static final ConfigProperty<Integer> forwarderAgentNumRetriesOnAuthException = Config.newIntProperty("_forwarderAgentNumRetriesOnAuthException", 3);
	public static final ConfigProperty<Integer> forwarderAgentWaitTimeForRetriesOnAuthException = Config.newIntProperty("_forwarderAgentWaitTimeForRetriesOnAuthException", 5);

	/**
	 * Cache of both force lists, rebuilt in full on every change and guarded by its own monitor.
	 */
	private static final Map<REASON, Boolean> forceSchedulingRetryMap = new HashMap<REASON, Boolean>();
	/**
	 * Holds the comma-split values of target properties whose names start with paaswl; stays empty
	 * when the white list is disabled.
	 */
	private HashSet<String> whiteList = new HashSet<String>();

	static {
		// Built once at class load, then rebuilt whenever either list parameter changes, so edits
		// take effect for later decisions.
		computeForcingSchedulingRetry();
		ConfigProperty.ChangeListener<String> listener = new ConfigProperty.ChangeListener<String>() {
			@Override
			public void onChange(String oldValue, String newValue) {
				computeForcingSchedulingRetry();
			}
		};
		forwarderAgentForceNoRetryForReasons.addChangeListener(listener);
		forwarderAgentForceRetryForReasons.addChangeListener(listener);
	}

	/**
	 * Handler of the current connection attempt; each connect or bounce replaces it.
	 */
	private AgentConnectionHandler connectionHandler;
	private Map<String, String> latestProxyConfig;
	private Map<String, String> latestProxyMetrics;
	private String lastConnectionMsg;
	/**
	 * Newest-first history created lazily by addConnectionErrorOrMsg, so it is null until the
	 * first message is recorded.
	 */
	private BoundedLinkedList<ConnectionError> connectionMsgList;
	private int startCount;
	private long lastStartTS;
	private boolean connected;
	/**
	 * Starts with no permits; a release comes on the first CONFIGURATION and another when the
	 * handler loop leaves, which lets connect(timeout) return.
	 */
	private Semaphore connectionStart = new Semaphore(0);
	private String agentName;
	/**
	 * Seconds to wait before a scheduled retry after a retryable failure; zero or less turns
	 * scheduled retries off.
	 */
	private int delayForTORetryInSec;
	private List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	/**
	 * System.nanoTime at construction, so it only serves elapsed-time comparisons, not wall-clock
	 * dates.
	 */
	private final long creationTS;

	/**
	 * Requires the agentName target property, which is passed to StringUtils.checkEmpty under that
	 * name. The white list is built only here, so later property changes do not alter it.
	 */
	public ForwarderAgent(TargetInstance target, Credential sshCredentials, int delayForTORetryInSec) {
		super(target, sshCredentials);
		this.delayForTORetryInSec = delayForTORetryInSec;
		this.delayForTORetryInSec = delayForTORetryInSec;
		TargetProperties targetProps = target.getProperties();
		if (!(disableWhiteList.get())) {
			constructWhiteList(targetProps.getPropertiesList());
		}
		this.agentName = targetProps.getPropertyValue(PROP_AGENTNAME);
		StringUtils.checkEmpty(this.agentName, PROP_AGENTNAME);
		creationTS = System.nanoTime();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [targetId=" + targetId + ", delayForTORetryInSec="
				+ delayForTORetryInSec + ", startCount=" + startCount + ", lastStartTS=" + lastStartTS + ", connected="
				+ connected + ", Msgs=" + connectionMsgList + "]";
	}

	/**
	 * Clears and refills the map while holding its lock, so a reader never sees a half-built map.
	 * No-retry entries go in first, and computeForceForParameter skips reasons already present, so
	 * a reason listed in both parameters maps to false.
	 */
	private static void computeForcingSchedulingRetry() {
		synchronized (forceSchedulingRetryMap) {
			forceSchedulingRetryMap.clear();
			computeForceForParameter(forwarderAgentForceNoRetryForReasons, false);
			computeForceForParameter(forwarderAgentForceRetryForReasons, true);
		}
	}

	/**
	 * Returns null when neither parameter names the reason, which leaves the exception's own
	 * noRetry flag in charge.
	 */
	private static Boolean isForcingSchedulingRetry(REASON reason) {
		if (reason == null) {
			return null;
		}
		synchronized (forceSchedulingRetryMap) {
			return forceSchedulingRetryMap.get(reason);
		}
	}

	/**
	 * Parses a list such as TIMEOUT, PORT_BUSY into REASON values, trimming each entry. An unknown
	 * name such as FOO makes valueOf throw, and it is logged and skipped. The only caller already
	 * holds the map's lock.
	 */
	private static void computeForceForParameter(ConfigProperty<String> configProperty, boolean value) {
		String noRetryList = configProperty.get();
		if (!StringUtils.isEmpty(noRetryList)) {
			String[] reasonsStr = noRetryList.split(",");
			for (String reasonStr : reasonsStr) {
				reasonStr = StringUtils.trim(reasonStr);
				try {
					REASON reason = REASON.valueOf(reasonStr);
					if (!forceSchedulingRetryMap.containsKey(reason)) {
						forceSchedulingRetryMap.put(reason, value);
					}
				} catch (Throwable e) {
					logger.warn("Ignoring invlaid reason [" + reasonStr + "] in parameter "
							+ "[" + configProperty.getName() + "]");
				}
			}
		}
	}

	/**
	 * Treats EMSTATE as a Windows path when its second character is a colon and it does not start
	 * with a slash, so C:\agent gives true and /u01/agent gives false; null and one-character
	 * values give false.
	 */
	private static boolean isHybridAgentOnWindows(String emState)
	{
		boolean isWindows = false;

		if(emState != null && emState.length() > 1)
		{
			// A Windows path starts with a drive letter (e.g. C:), a Unix path with /
			if(!emState.startsWith("/") && emState.charAt(1) == ':')
			{
				isWindows = true;
			}
		}

		return isWindows;
	}

	/**
	 * Only properties whose names begin with paaswl contribute; a null or empty list leaves the
	 * white list empty.
	 */
	private void constructWhiteList(List<TargetProperty> targetProps) {
		if (targetProps == null || targetProps.isEmpty())
			return;

		for (TargetProperty targetProperty : targetProps) {
			if (targetProperty.getName().startsWith("paaswl")) {
				String propValue = targetProperty.getValue();
				if (!StringUtils.isEmpty(propValue)) {
					addToWhiteList(propValue);
				}
			}
		}
	}

	/**
	 * Splits on commas without trimming, so the value a, b adds a and a space-prefixed b; repeated
	 * values collapse in the set.
	 */
	private void addToWhiteList(String value) {
		String[] values = value.split(",");
		for (String v : values) {
			whiteList.add(v);
		}
	}

	protected Set<String> getWhiteList() {
		return whiteList;
	}

	protected String getAgentName() {
		return agentName;
	}

	/**
	 * Blocks with no time limit until the connection is up or the handler loop ends.
	 */
	public void connect() throws InterruptedException {
		connect(0);
	}

	/**
	 * Starts a new handler on its own thread and then waits. A positive timeout waits that many
	 * seconds and returns false if no release came, and zero waits without limit. A negative value
	 * returns true at once, which is how bounce uses it.
	 */
	public boolean connect(int timeoutInSeconds) throws InterruptedException {
		connectionHandler = createHandler();
		ThreadManager.getInstance().newThread(connectionHandler, THREAD_PROXY_CONNECTION + "[" + targetId + "]")
				.start();
		boolean result = true;
		if (timeoutInSeconds >= 0) {
			result = connectionHandler.waitForConnect(timeoutInSeconds);
		}
		return result;
	}

	public TargetID getTargetId() {
		return targetId;
	}

	/**
	 * Copies the field to a local so the caller gets one reference even if the in thread replaces
	 * it; the value is null until the first CONFIGURATION message.
	 */
	public Map<String, String> getLatestProxyConfig() {
		Map<String, String> local = latestProxyConfig;
		return local;
	}

	/**
	 * Builds a new map on each call. It stays empty while no handler exists; otherwise the current
	 * launcher fills in queue figures for each channel and pool figures for each endpoint.
	 */
	public Map<String, String> getConnectionMetrics() {
		Map<String, String> result = new HashMap<String, String>();
		AgentConnectionHandler localConnectionHandler = connectionHandler;
		if (localConnectionHandler != null) {
			localConnectionHandler.addMetrics(result);
		}
		return result;
	}

	/**
	 * Joins the history newest first, one entry per line, each prefixed with its time. It returns
	 * null before any message is recorded, because lastConnectionMsg is only set together with the
	 * list.
	 */
	public String getConnectionMessages() {
		if (connectionMsgList == null) {
			return lastConnectionMsg;
		}
		StringBuilder buffer = new StringBuilder();
		synchronized (connectionMsgList) {
			boolean first = true;
			for (ConnectionError errorMessage : connectionMsgList) {
				if (first) {
					first = false;
				} else {
					buffer.append(StringUtils.NL);
				}
				buffer.append(errorMessage);
			}
		}
		return buffer.toString();
	}

	public Map<String, String> getLatestProxyMetrics() {
		Map<String, String> local = latestProxyMetrics;
		return local;
	}

	public int getStartCount() {
		return startCount;
	}

	public long getLastStartTS() {
		return lastStartTS;
	}

	protected long getCreationTS() {
		return creationTS;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns -1 when there is no handler or launcher yet, which keeps that case apart from an
	 * empty queue.
	 */
	public int getOutQueueSize() {
		AgentConnectionHandler local = connectionHandler;
		if (local == null) {
			return -1;
		}
		return local.getOutQueueSize();
	}

	public void stop() {
		stop(null);
	}

	/**
	 * Stops the current handler, whose customStop stops the launcher and its process. It then
	 * records a message such as Stopping connection because: request from proxy.
	 */
	public void stop(String stoppingReason) {
		if (logger.isDebugEnabled()) {
			logger.debug(getClass().getSimpleName() + ": Stopping forwarder agent for " + targetId);
		}
		if (connectionHandler != null) {
			connectionHandler.stop();
		}
		String errorMsg = "Stopping connection";
		if (stoppingReason != null) {
			errorMsg += " because: " + stoppingReason;
		}
		addConnectionErrorOrMsg(errorMsg);
	}

	/**
	 * Stops the current handler and sleeps the configured time, so 300000 is cut to 120000 ms. It
	 * then starts a new handler without waiting for it to connect. The old handler's loop tests
	 * isStopping on each pass.
	 */
	public void bounce() throws InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug(getClass().getSimpleName() + ": Bouncing forwarder agent for " + targetId);
		}
		AgentConnectionHandler localConnectionHandler = connectionHandler;
		if (localConnectionHandler != null) {
			localConnectionHandler.stop();
		}
		int sleepTime = forwarderAgentSleepOnBounce.get();
		if (sleepTime > 0) {
			if (sleepTime > 120000) {
				sleepTime = 120000;
			}
			Thread.sleep(sleepTime);
		}
		connect(-1);
	}

	/**
	 * Adding and removing synchronize on the list, so they cannot interleave with a notification
	 * pass.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(ConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}
	}

	/**
	 * Called from the in thread on the first CONFIGURATION. Each listener gets the target id, and
	 * a listener that throws is logged while the others are still called.
	 */
	private void notifyOnConnect() {
		synchronized (connectionListeners) {
			for (ConnectionListener listener : connectionListeners) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Notifying onConnect for " + targetId + ": " + listener);
					}
					listener.onConnect(targetId);
				} catch (Throwable e) {
					logger.warn("Failed to notify listener on connect for " + targetId, e);
				}
			}
		}
	}

	/**
	 * Called from the handler thread when the proxy exits after a connection was established.
	 * Failures are isolated per listener, as in notifyOnConnect.
	 */
	private void notifyOnDisconnect() {
		synchronized (connectionListeners) {
			for (ConnectionListener listener : connectionListeners) {
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Notifying onDisconnect for " + targetId + ": " + listener);
					}
					listener.onDisconnect(targetId);
				} catch (Throwable e) {
					logger.warn("Failed to notify listener on disconnect for " + targetId, e);
				}
			}
		}
	}

	/**
	 * Clamps the parameter to 1..50: 0 or -3 gives 1, 80 gives 50, and 10 stays 10.
	 */
	public static int getLastMessageListSize() {
		int listSize = forwarderAgentListLastMsgSize.get();
		if (listSize <= 0) {
			listSize = 1;
		}
		if (listSize > 50) {
			listSize = 50;
		}
		return listSize;
	}

	/**
	 * Synchronized on the agent. It records the latest message and prepends it with the current
	 * time to a bounded list made on first use. The size is read only when the list is created, so
	 * later parameter changes do not resize it.
	 */
	private synchronized void addConnectionErrorOrMsg(String errorMsg) {
		lastConnectionMsg = errorMsg;
		if (connectionMsgList == null) {
			int listSize = getLastMessageListSize();
			connectionMsgList = new BoundedLinkedList<ConnectionError>(listSize);
		}
		long timestamp = System.currentTimeMillis();
		connectionMsgList.addFirst(new ConnectionError(timestamp, errorMsg));
	}

	/**
	 * Factory hook so a subclass can supply its own handler.
	 */
	protected AgentConnectionHandler createHandler() {
		return new AgentConnectionHandler();
	}

	/**
	 * Shared middle part of per-target thread names: the target name followed by a colon.
	 */
	private String getTargetThreadBaseName(TargetID targetId) {
		return targetId.getName() + ":";
	}

	/**
	 * Runs on its own thread and owns the reconnect loop for one connect() call. It keeps retry
	 * state for the busy-port and locked-file cases that lasts for the whole handler.
	 */
	protected class AgentConnectionHandler extends StoppableRunnable {
		private AgentConnectionLauncher launcher;
		/**
		 * Holds startCount from the first busy-port exit; a non-zero value means the single
		 * allowed retry is used up.
		 */
		private int lastStartCountForPortBusy;
		/**
		 * Counts locked-file retries; MAX_RETRY_ON_FILE_LCOKED (5) are allowed for each handler.
		 */
		private int lastStartCountForFileLocked;
		private static final int MAX_RETRY_ON_FILE_LCOKED = 5;

		public AgentConnectionHandler() {
		}

		/**
		 * Waits on the agent's connectionStart semaphore; a timeout of zero or less blocks until a
		 * permit is released.
		 */
		public boolean waitForConnect(int timeoutInSeconds) throws InterruptedException {
			if (logger.isDebugEnabled()) {
				logger.debug(getIdentityStr() + "Waiting for connection to " + targetId + " (timeoutInSeconds = "
						+ timeoutInSeconds + ")");
			}
			if (timeoutInSeconds > 0) {
				return connectionStart.tryAcquire(timeoutInSeconds, TimeUnit.SECONDS);
			} else {
				connectionStart.acquire();
				return true;
			}
		}

		/**
		 * Adds figures only when a launcher exists.
		 */
		public void addMetrics(Map<String, String> metrics) {
			if (launcher != null) {
				launcher.addMetrics(metrics);
			}
		}

		protected AgentConnectionLauncher createNewLauncher() {
			return new AgentConnectionLauncher();
		}

		/**
		 * Called by stop(). Stopping the launcher destroys the process, so waitForConnectionToExit
		 * returns and the loop can see that it is stopping.
		 */
		@Override
		protected void customStop() {
			if (launcher != null) {
				launcher.stop();
			}
		}

		public int getOutQueueSize() {
			AgentConnectionLauncher local = launcher;
			if (local == null) {
				return -1;
			}
			return local.getOutQueueSize();
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + ":" + targetId.getName();
		}

		/**
		 * Each pass counts a start, launches the proxy and blocks until the process exits. Signal
		 * exits, 66, 67 and launcher errors (398) are non-fatal: the message is recorded, the
		 * error counter is bumped and the loop reconnects. Other codes go to
		 * handleConnectionExitCode, which either asks for a reconnect or throws. A
		 * FailedProxyConnectionException marks the target broken according to its reason and may
		 * schedule a later recalculation. It then ends the loop.
		 */
		@Override
		protected void doRun() {
			// Records whether the inner finally already released connectionStart, so the outer
			// finally releases only for exits that skipped it.
			boolean releasedStart = false;

			int retryCount = 0; // retries of authentication failures for hybrid agents on Windows
            try {
            	// Looks the target up again from TargetManager; if the target is gone, the outer
            	// finally still releases waiters.
            	TargetInstance target = TargetManager.getInstance().getTarget(targetId);
            	if (target == null) {
            		logger.info("Can't establish connection to target [" + targetId + "] (no target found)");
            		return;
            	} else {
            		logger.info("Establishing connection to target [" + targetId + "]");
            	}
            	TargetProperties props = target.getProperties();
        		// EMSTATE is the remote base directory for the proxy command; it is read once and
        		// reused for every reconnect.
        		String emState = props.getPropertyValue(PROP_EMSTATE);

        		// One counter serves the whole loop, so non-fatal errors add up across reconnects;
        		// it is null when disabled.
        		EventBucketCounter counter = createNonFatalErrorCounter();

        		// Keep going until stopping or until having not retry event
        		while (!isStopping()) {
        			boolean reconnecting = false;
        			startCount++;
        			lastStartTS = System.currentTimeMillis();
        			// A new launcher for each attempt, so queues, channels and pools never carry
        			// over from a dead proxy process.
        			launcher = createNewLauncher();
        			if (launcher == null) {
        				logger.error("No launcher was created for [" + targetId + "]");
        				return;
        			}
        			try {
        				launcher.connect(emState);
        				if (logger.isDebugEnabled()) {
        					logger.debug(getIdentityStr() + "Connection launched to target [" + targetId + "]");
        				}
        				// Blocks until the proxy process ends; it returns 398 instead of the real
        				// code when the error handler recorded a launcher error.
        				int exitCode = launcher.waitForConnectionToExit();
        				// The in thread set connected on the first CONFIGURATION, so clearing it
        				// here notifies listeners exactly once per established connection.
        				if (connected) {
            				connected = false;
        					if (logger.isDebugEnabled()) {
        						logger.debug(getIdentityStr() + "Connected is now false");
        					}
        					notifyOnDisconnect();
        				}
        				// getStdErr stops the stderr puller and returns what it collected,
        				// possibly null, so the text used in the messages below stops changing.
        				String stdErr = launcher.getStdErr();
        				if (logger.isDebugEnabled()) {
        					logger.debug(getIdentityStr() + "Proxy process exit (code=" + exitCode + ") for " + targetId + " (stdErr=" + stdErr + ")");
        				}
        				// Codes above 128 are read as 128 plus a signal number, e.g. 143 gives
        				// signal 15; codes above 165 fall through to handleConnectionExitCode.
        				if (exitCode > 128 && exitCode <= 165) {
        					// Ended on some signal
        					int signalNum = exitCode - 128;
        					addConnectionErrorOrMsg("Proxy exit with signal " + signalNum + " for target " + targetId + ". Reconnecting...");
        					// Throws TOO_MANY_ERR when the counter's incEvents returns true, which
        					// leaves the loop through the generic catch below.
        					handleNonFatalError(counter, targetId);
        					reconnecting = true;
        					// And retry
        				} else if (exitCode == 66) {
        					addConnectionErrorOrMsg("Proxy exit becuase of Out Of Memeory Error, for target " + targetId + ". Reconnecting...");
        					handleNonFatalError(counter, targetId);
        					reconnecting = true;
        					// And retry
        				} else if (exitCode == 67) {
        					addConnectionErrorOrMsg("Proxy exit becuase of an error, for target " + targetId + ". Error: [" + stdErr + "] Reconnecting...");
        					handleNonFatalError(counter, targetId);
        					reconnecting = true;
        					// And retry
        				} else if (exitCode == 398) {
        					// Had a launcher error and killed the process
        					Throwable launcherError = launcher.getLauncherError();
        					String errStr = (launcherError == null) ? "" : ": " + launcherError.getClass().getSimpleName()
        							+ ":" + launcherError.getMessage();
        					addConnectionErrorOrMsg("Reconnecting because of a launcher error for target " + targetId
        							+ errStr);
        					handleNonFatalError(counter, targetId);
        					reconnecting = true;
        					// And retry
        				} else {
        					// Returns true to reconnect; otherwise it throws a
        					// FailedProxyConnectionException that carries the reason.
        					reconnecting = handleConnectionExitCode(exitCode, targetId, emState, stdErr);
        				}
        			} catch (InterruptedException e) {
        				// An interrupt while waiting leaves reconnecting false, so the finally
        				// releases waiters; the loop then goes on only if the handler is not
        				// stopping.
        				if (logger.isDebugEnabled()) {
        					logger.debug(getIdentityStr() + "Connection to target [" + targetId + "] was interrupted"
        							+ " (stopping=" + isStopping() + ")");
        				}
        			} catch (Throwable e) {
        				logger.error("Failed to connect to target " + targetId, e);
        				// Authentication failures with a Windows-style EMSTATE are retried up to
        				// the configured count, sleeping the configured seconds each time (5 gives
        				// 5000 ms). After that the target is marked broken with the unknown reason
        				// and the handler ends. retryCount is not reset between attempts, so it
        				// counts across the handler's whole life.
        				if (e instanceof FailedProxyAuthenticationException && isHybridAgentOnWindows(emState)) {
        					if (retryCount < forwarderAgentNumRetriesOnAuthException.get()) {
        						retryCount++;
        						int waitTimeBeforeRetry = forwarderAgentWaitTimeForRetriesOnAuthException.get();
        						try {
        							logger.debug(getIdentityStr() + "Waiting " + waitTimeBeforeRetry + " seconds before attempting retry number " + retryCount);
        							Thread.sleep(waitTimeBeforeRetry * 1000);
        						}
        						catch (InterruptedException ex) {
        							// ignore this;
        						}
        					} else {
        						addConnectionErrorOrMsg("Failed to establish a connection even after " + retryCount + "time(s): " + e.getMessage());
        						markConnectionBroken(target, TargetBroken.BROKEN_PAAS_PROXY_UNKNOWN);
        						return;
        					}
        					// Skips the generic failure handling and starts a new attempt.
        					continue;
        				}
        				// A failure that is not a FailedProxyConnectionException marks the target
        				// broken with the unknown reason and returns without scheduling a retry.
        				if (!(e instanceof FailedProxyConnectionException)) {
        					addConnectionErrorOrMsg("Failed to establish a connection: " + e.getMessage());
        					markConnectionBroken(target, TargetBroken.BROKEN_PAAS_PROXY_UNKNOWN);
        					return;
        				}
        				addConnectionErrorOrMsg(e.getMessage());
        				FailedProxyConnectionException fpcErr = (FailedProxyConnectionException) e;
        				REASON reason = fpcErr.getReason();
        				// EXPLICIT maps to NOT_BROKEN, so an explicit termination by the proxy
        				// leaves the target unmarked; UNKNOWN has no entry and falls back to the
        				// unknown broken state.
        				TargetBroken broken = connectFailedReasonToBrokenMap.get(reason);
        				if (broken == null) {
        					broken = TargetBroken.BROKEN_PAAS_PROXY_UNKNOWN;
        				}
        				if (broken != TargetBroken.NOT_BROKEN) {
        					markConnectionBroken(target, broken);
        				}

        				// A retry here means asking TargetManager to schedule a dynamic
        				// recalculation of this target after the delay, e.g. 30 seconds becomes
        				// 30000 ms. The handler itself returns either way.
        				if (checkIfNeedToScheduleRetry(fpcErr)) {
        					if (delayForTORetryInSec > 0) {
        						long delayInMS = delayForTORetryInSec * 1000;
        						logger.info("Scheduling a retry to connect to target [" + targetId + "] in " + delayForTORetryInSec + " seconds");
        						addConnectionErrorOrMsg("Scheduling a retry in " + delayForTORetryInSec + " seconds");
        						TargetID[] list = new TargetID[] { target.getID() };
        						TargetManager.getInstance().scheduleRecalcDynamic(list, delayInMS, true);
        						DiagEventsManager.getInstance().checkEvent(
        								EVENT_NAME_SCHED_RETRY,
        								EVENT_KEY_TARGET_TYPE, targetId.getTypeName(),
        								EVENT_KEY_TARGET_NAME, targetId.getName(),
        								EVENT_KEY_DELAY, Long.toString(delayInMS));
        					} else {
        						logger.info("Not scheduling a retry to connect for target [" + targetId + "] becasue retry is turned off");
        					}
        				} else {
        					if (logger.isDebugEnabled()) {
        						logger.debug(getIdentityStr() + "Not scheduling a retry to connect for target [" + targetId + "] becasue of error reason: "
        								+ fpcErr.getReason());
        					}
        				}

        				// Not retrying
        				return;
        			} finally {
        				// Exits that do not reconnect clear connected and release one permit so
        				// connect() callers stop waiting. Reconnects keep waiters blocked until
        				// the next CONFIGURATION or the final exit. The launcher is stopped on
        				// every pass, and that returns at once if it is already stopping.
        				if (!reconnecting) {
        					if (connected) {
        						connected = false;
        						notifyOnDisconnect();
        					}
        					if (logger.isDebugEnabled()) {
        						logger.debug(getIdentityStr() + "Connected is now false");
        						logger.debug(getIdentityStr() + "Releasing wait for connection to " + targetId + " on process exit");
        					}
        					releasedStart = true;
        					connectionStart.release();
        				} else {
        					if (logger.isDebugEnabled()) {
        						logger.debug(getIdentityStr() + "Reconnecting...");
        					}
        				}
        				launcher.stop();
        			}
        		}
            } finally {
				// Covers returns before the inner try ran, such as a missing target or a null
				// launcher.
				if (!releasedStart) {
					connectionStart.release();
				}
			}
		}

		/**
		 * Both the broken state and the errorDetails property take lastConnectionMsg, so every
		 * caller records a message before marking.
		 */
		private void markConnectionBroken(TargetInstance target, TargetBroken brokenReason) {
			target.setBroken(brokenReason, lastConnectionMsg);

			target.addDynamicProperty(DYNAMIC_PROPRTY_NAME_ERROR_DETAILS, lastConnectionMsg);
		}

		/**
		 * Returns null when either parameter is zero or negative, which turns off the non-fatal
		 * error limit.
		 */
		protected EventBucketCounter createNonFatalErrorCounter() {
			int maxErrors = forwarderAgentMaxNonFatalErrors.get();
			int duration = forwarderAgentNonFatalErrorsTF.get();
			if (maxErrors <= 0 || duration <= 0) {
				return null;
			}
			EventBucketCounter counter = new EventBucketCounter(duration, maxErrors);
			return counter;
		}

		/**
		 * Logs the message just recorded and counts it. When incEvents returns true, the handler
		 * fails with TOO_MANY_ERR and quotes the count and the last error.
		 */
		private void handleNonFatalError(EventBucketCounter counter, TargetID targetId)
				throws FailedProxyConnectionException {
			logger.warn(lastConnectionMsg);
			if (counter != null && counter.incEvents()) {
				throw new FailedProxyConnectionException(REASON.TOO_MANY_ERR, "Too many (" + counter.getCount()
						+ ") non-fatal proxy errors for target: " + targetId + " (last error was: " + lastConnectionMsg
						+ ")");
			}
		}

		/**
		 * Maps a proxy exit code to an action. 0 is an explicit termination and 64 means Java is
		 * missing, both without retry. 65 (busy port) is retried once after a wait, and 69 (locked
		 * properties file) up to five times. -1, 126 and 127 are command failures, and 1
		 * reconnects only for a Windows-style EMSTATE. Any other code fails with REASON.ERROR.
		 */
		private boolean handleConnectionExitCode(int exitCode, TargetID targetId, String emState, String stdErr)
				throws FailedProxyConnectionException {
			switch (exitCode) {
			// normal shut down + exit
			case 0:
				throw new FailedProxyConnectionException(REASON.EXPLICIT, "Connection was explicitly terminated by the proxy", true);
			// Exit 1 leaves the switch and goes to the Windows check below.
			case 1:
				break;
			case 64: // unable to find java to run
				throw new FailedProxyConnectionException(REASON.NO_JAVA, "Connection Failed, no JAVA_HOME to start proxy: " + stdErr, true);
			case 65: // configured port busy
				// Only the first busy-port exit in this handler is retried. Once
				// lastStartCountForPortBusy is set, or retries are disabled, it fails with
				// PORT_BUSY, which still allows retry scheduling.
				if (lastStartCountForPortBusy != 0 || forwarderDisableRetryOnPortBusy.get()) {
					throw new FailedProxyConnectionException(REASON.PORT_BUSY, "Connection Failed, proxy port is busy: " + stdErr);
				}
				lastStartCountForPortBusy = startCount;
				addConnectionErrorOrMsg("Connection Failed, proxy port is busy, retrying after wait (" + stdErr + ")");
				// Wait for the keep-alive timeout, using the proxy's reported value if any
				long aliveTimeout = getAliveTimeout();
				// One second is added to the alive timeout before sleeping, e.g. 60000 becomes
				// 61000 ms; an interrupt only cuts the wait short.
				if (aliveTimeout > 0) {
					aliveTimeout += 1000L;
					try {
						if (logger.isDebugEnabled()) {
							logger.debug(getIdentityStr() + "Waiting " + aliveTimeout + "ms before attempting to reconnect");
						}
						Thread.sleep(aliveTimeout);
					} catch (InterruptedException e) {
						/* OK */
					}
				}
				return true;
			case 69: // Could not update the properties file
				// The wait here has no extra second, and the counter lasts for the whole handler:
				// exits one to five are retried and the sixth fails with REASON.ERROR.
				if (lastStartCountForFileLocked < MAX_RETRY_ON_FILE_LCOKED) {
					lastStartCountForFileLocked++;
					addConnectionErrorOrMsg("Connection Failed, Could not update proxy properties, retrying after wait ("
							+ stdErr + ")");
					// Wait for the keep-alive timeout, using the proxy's reported value if any
					aliveTimeout = getAliveTimeout();
					if (aliveTimeout > 0) {
						try {
							if (logger.isDebugEnabled()) {
								logger.debug(getIdentityStr() + "Waiting " + aliveTimeout
										+ "ms before attempting to reconnect");
							}
							Thread.sleep(aliveTimeout);
						} catch (InterruptedException e) {
							/* OK */
						}
					}
					return true;
				}
				throw new FailedProxyConnectionException(REASON.ERROR,
						"Connection Failed, properties file is locked: " + stdErr);
			case -1: // sometimes -1 happens for strange reason
				// A -1 exit is thrown with retry scheduling allowed, while 126 and 127 forbid it.
				handleBadCommandExecutionExitCode(REASON.UNKNOWN, targetId, emState, stdErr, false);
				return false;
			case 126:
			case 127: // command could not be executed or was not found
				handleBadCommandExecutionExitCode(REASON.CMD_EXEC, targetId, emState, stdErr, true);
				return false;
			default:
				throw new FailedProxyConnectionException(REASON.ERROR,
						"Connection Failed with exit code " + exitCode + ": " + stdErr);
			}

			// Reached only for exit 1: a Windows-style EMSTATE reconnects, and anything else is
			// reported as a command execution failure.
			if (isHybridAgentOnWindows(emState)) {
				return true; // retry in case agent is running on windows.
			}
			handleBadCommandExecutionExitCode(REASON.CMD_EXEC, targetId, emState, stdErr, true);
			return false;
		}

		/**
		 * Starts from the receiver's default alive timeout and overrides it with
		 * KeepAliveTimeoutInMs from the latest proxy configuration when present. The default is
		 * passed as parseLong's fallback.
		 */
		private long getAliveTimeout() {
			long result = PersisterMessageReceiver.getAliveTimeout();
			Map<String, String> localLatestProxyConfig = latestProxyConfig;
			if (localLatestProxyConfig != null) {
				String timeoutStrVal = localLatestProxyConfig.get("KeepAliveTimeoutInMs");
				if (timeoutStrVal != null) {
					result = GeneralUtils.parseLong(timeoutStrVal, result);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(getIdentityStr() + "Using " + result + " for alive timeout when reconnecting");
			}
			return result;
		}

		/**
		 * Always throws. Non-empty stderr text becomes the detail. Otherwise it runs ls -al on the
		 * proxy path through runSShCommandWithOutput and quotes the output if that exits 0. Any
		 * other outcome throws the plain message. noRetry is passed on to the exception in every
		 * case.
		 */
		private void handleBadCommandExecutionExitCode(REASON reason, TargetID targetId, String emState, String stdErr, boolean noRetry)
				throws FailedProxyConnectionException {
			String errMsg = (reason == REASON.CMD_EXEC) ? "Command execution failed"
					: "Connection failed for unknown reason";
			if (!StringUtils.isEmpty(stdErr)) {
				throw new FailedProxyConnectionException(reason, errMsg + ": " + stdErr, noRetry);
			}

			// No stdErr, lets try to find a file
			List<String> cmdArgs = new ArrayList<String>();
			cmdArgs.add("/bin/ls");
			cmdArgs.add("-al");
			cmdArgs.add(emState + RELATIVE_FORWARDER_PROXY);
			try {
				CommandOutput out = runSShCommandWithOutput(cmdArgs);
				if (out.getExitCode() == 0) {
					throw new FailedProxyConnectionException(reason, errMsg + ". Additional infomration: "
							+ out.getOut(), noRetry);
				}
				if (logger.isDebugEnabled()) {
					logger.debug(getIdentityStr()
							+ "Failed to get command failure file information for " + targetId + " (" + out + ")");
				}
			} catch (FailedProxyConnectionException e) {
				// Rethrows the exception built just above so the generic catch does not swallow
				// it.
				throw e;
			} catch (Throwable e) {
				if (logger.isDebugEnabled()) {
					logger.debug(getIdentityStr()
							+ "Failed to get command failure file information for " + targetId, e);
				}
			}
			throw new FailedProxyConnectionException(reason, errMsg, noRetry);
		}

		/**
		 * Starts from the exception's noRetry flag, then lets a force parameter override it. For
		 * example, a TIMEOUT (retry allowed) listed in the no-retry parameter yields false. An
		 * info line is logged only when the decision changes.
		 */
		private boolean checkIfNeedToScheduleRetry(FailedProxyConnectionException error) {
			boolean result = !error.isNoRetry();
			Boolean forceRetry = isForcingSchedulingRetry(error.getReason());
			if (forceRetry != null && result != forceRetry) {
				result = forceRetry;
				String qualifier = result ? "S" : "Not s";
				logger.info(qualifier + "cheduling a retry to connect for target [" + targetId + "] becuase forced by a parameter");
			}
			return result;
		}
	}

	/**
	 * Owns everything for one proxy process: the process, the stderr puller, the in and out
	 * threads, the shared out queue, channel threads and pools. A new launcher is built for each
	 * attempt, and stop() tears it all down.
	 */
	protected class AgentConnectionLauncher {
		private Process process;
		private InThread inThread;
		private OutThread<MessageType> outThread;
		/**
		 * Bounded queue that the out thread drains into the process; every responder puts replies
		 * here, so a full queue blocks them.
		 */
		private LinkedBlockingQueue<Message<MessageType>> outQueue;
		private ChannelStore<ChannelInfo> endPointChannels = new ChannelStore<ChannelInfo>();
		/**
		 * Pools exist only for endpoints with a negative channel count; requestProcessors holds
		 * the ordered processors of streaming requests, keyed by request id.
		 */
		private Map<EndPoint, ThreadPoolExecutor> endPointPools = new HashMap<EndPoint, ThreadPoolExecutor>();
		private Map<String, OrderedRequestProcessor> requestProcessors = new HashMap<String, OrderedRequestProcessor>();
		private InputStreamPuller stdErrPuller;
		/**
		 * Set once by stop(); after that, reported errors are ignored so teardown failures do not
		 * set launcherError.
		 */
		private boolean stopping;
		private Throwable launcherError;

		/**
		 * The out queue capacity is fixed here, so a configured 4 becomes 10 and later parameter
		 * changes affect only new launchers.
		 */
		public AgentConnectionLauncher() {
			int queueSize = forwarderAgentOutQueueSize.get();
			if (queueSize < 10) {
				queueSize = 10;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getSimpleName() + ": Creating out queue size: " + queueSize);
			}
			outQueue = new LinkedBlockingQueue<Message<MessageType>>(queueSize);
		}

		public int getOutQueueSize() {
			return outQueue.size();
		}

		/**
		 * Startup order matters: the process comes first so its streams exist. The out thread,
		 * channels and pools follow, and the in thread is last, so nothing is received before
		 * there is somewhere to route it and a way to reply. The shared error handler records the
		 * first failure and destroys the process, so waitForConnectionToExit reports 398.
		 */
		public void connect(String emState) throws FailedProxyConnectionException {
			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getSimpleName() + ": Connecting to [" + targetId + "] using [" + emState + "]");
			}
			try {
				PersistenceManager pManager = new PersistenceManager();
				process = startProxyProcess(emState);
				stdErrPuller = new InputStreamPuller(process.getErrorStream(), "STDERR:" + targetId.getName());
				ErrorHandler errorHandler = new ErrorHandler() {
					@Override
					public void reportError(Throwable th) {
						if (stopping) {
							if (logger.isDebugEnabled()) {
								logger.debug("Error reported for target " + targetId
										+ " while stopping, ignored (" + th.getMessage() + ")");
							}
							return;
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Error reported for target " + targetId, th);
						}
						launcherError = th;
						process.destroy();
					}
				};
				startOutThread(targetId, pManager, errorHandler);
				startChannels(errorHandler);
				startThreadPools(targetId, errorHandler);
				startInThread(targetId, pManager, errorHandler);
			} catch (Throwable e) {
				// On any failure, everything started so far is stopped before the error is
				// classified. An SSHAuthException becomes an authentication failure. A
				// ConnectException cause whose message contains timed out becomes TIMEOUT.
				// Everything else becomes REASON.ERROR with retry allowed.
				try {
					stop();
				} catch (Throwable e2) {
					if (logger.isDebugEnabled()) {
						logger.debug(getClass().getSimpleName() + ": Stop failed when processing error on connect",
								e2);
					}
				}
				if (e instanceof SSHAuthException) {
					throw new FailedProxyAuthenticationException("Authentication failed for " + targetId);
				}
				String errMsg = "Failed to establish connection to " + targetId + " (emState="
						+ emState + "): " + e.getMessage();
				if (e.getCause() instanceof ConnectException) {
					if (e.getCause().getMessage() != null
							&& e.getCause().getMessage().contains(CONNECTION_TIMED_OUT_IN_ERRMSG)) {
						throw new FailedProxyTimeoutException(errMsg, e);
					}
				}
				throw new FailedProxyConnectionException(REASON.ERROR, errMsg, e);
			}
		}

		public Throwable getLauncherError() {
			return launcherError;
		}

		/**
		 * Metric names combine endpoint and channel, so channel 2 of an endpoint named E gives
		 * E.2.queueSize; pool figures use only the endpoint name.
		 */
		public void addMetrics(Map<String, String> metrics) {
			for (ChannelStore.ChannelEntry<ChannelInfo> entry : endPointChannels.getEntries()) {
				String epName = entry.getEndPoint().name();
				int channel = entry.getChannelNum();
				ChannelInfo info = entry.getValue();
				int queueSize = info.getChannelQueue().size();
				int queueRemainCap = info.getChannelQueue().remainingCapacity();
				String baseMetricName = epName + "." + channel;
				metrics.put(baseMetricName + ".queueSize", Integer.toString(queueSize));
				metrics.put(baseMetricName + ".queueRemainCapacity", Integer.toString(queueRemainCap));
				metrics.put(baseMetricName + ".isCurrentlyStreaming", Boolean.toString(info.getThread().isStreaming()));
				metrics.put(baseMetricName + ".terminationCount", Integer.toString(info.getCounter()));
				metrics.put(baseMetricName + ".handlerProcessing", info.getThread().getHandlerProcessing());
			}
			for (Map.Entry<EndPoint, ThreadPoolExecutor> entry : endPointPools.entrySet()) {
				String epName = entry.getKey().name();
				ThreadPoolExecutor pool = entry.getValue();
				metrics.put(epName + ".poolActiveCount", Integer.toString(pool.getActiveCount()));
				metrics.put(epName + ".poolSize", Integer.toString(pool.getPoolSize()));
				metrics.put(epName + ".poolLargestSize", Integer.toString(pool.getLargestPoolSize()));
				metrics.put(epName + ".poolMaxSize", Integer.toString(pool.getMaximumPoolSize()));
				metrics.put(epName + ".poolTotalTaskCount", Long.toString(pool.getTaskCount()));
			}
		}

		/**
		 * Registers every request-style message type with one RequestHandler instance, so its
		 * currentRequests map sees streaming requests and their blocks; INF goes to the
		 * information handler. The receiver reads the process stdout.
		 */
		protected void startInThread(TargetID targetId, PersistenceManager pManager, ErrorHandler errorHandler)
				throws IOException {
			MessageTypeManager<MessageType> mtManager = new MessageTypeManager<MessageType>(MessageType.class);
			RequestHandler requestHandler = new RequestHandler(errorHandler);

			mtManager.registerMessageType(MessageType.REQ, requestHandler);
			mtManager.registerMessageType(MessageType.SREQ, requestHandler);
			mtManager.registerMessageType(MessageType.EREQ, requestHandler);
			mtManager.registerMessageType(MessageType.ESREQ, requestHandler);
			mtManager.registerMessageType(MessageType.SBLK, requestHandler);
			mtManager.registerMessageType(MessageType.TREQ, requestHandler);

			InformationHandler informationHandler = new InformationHandler(targetId);
			mtManager.registerMessageType(MessageType.INF, informationHandler);

			PersisterMessageReceiver<MessageType> receiver = new PersisterMessageReceiver<MessageType>(
					process.getInputStream(), pManager, mtManager, errorHandler, targetId.getName());
			String diagPrefix = diagProxyInFilenamePrefix.get();
			if (!StringUtils.isEmpty(diagPrefix)) {
				File logDir = LoggingManager.getInstance().getLoggingDirectory();
				File diagFile = new File(logDir, diagPrefix + "_" + washedTargetName(targetId) + "_"
						+ Thread.currentThread().getId() + ".in");
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": using diag IN file ["
							+ diagFile.getAbsolutePath() + "]");
				}
				receiver.init(diagFile);
			}
			inThread = new InThread(receiver, errorHandler, targetId.toString());
			String name = THREAD_INTHREAD + getTargetThreadBaseName(targetId);
			inThread.start(name);
		}

		/**
		 * Channels are created through the store's generator, each with a termination counter of
		 * 0; a termination later replaces a channel with the next counter value.
		 */
		protected void startChannels(final ErrorHandler errorHandler) {
			endPointChannels.init(new ChannelStore.Generator<ChannelInfo>() {
				@Override
				public ChannelInfo newInstance(EndPoint endPoint, int channelNum) {
					return createNewChannel(errorHandler, endPoint, channelNum, 0);
				}
			});
		}

		/**
		 * A negative channel count means pooled processing with that many threads, e.g. -4 gives a
		 * fixed pool of 4 with an unbounded task queue; endpoints with a non-negative count get no
		 * pool.
		 */
		protected void startThreadPools(TargetID targetId, ErrorHandler errorHandler) {
			for (EndPoint endPoint : EndPoint.values()) {
				int numOfChannels = endPoint.getNumOfChannels();
				if (numOfChannels < 0) {
					int poolMaxSize = Math.abs(numOfChannels);
					String threadBaseName = THREAD_FA_THRPOOL + getTargetThreadBaseName(targetId)
							+ endPoint.name();
					ThreadPoolExecutor pool = new ThreadPoolExecutor(poolMaxSize, poolMaxSize, 10, TimeUnit.MINUTES,
							new LinkedBlockingQueue<Runnable>(), new CounterThreadFactory(threadBaseName));
					endPointPools.put(endPoint, pool);
				}
			}
		}

		/**
		 * Must run after the process exists, because the sender writes to its stdin; the out
		 * thread drains outQueue through this sender.
		 */
		protected void startOutThread(TargetID targetId, PersistenceManager pManager, ErrorHandler errorHandler)
				throws IOException {
			PersisterMessageSender<MessageType> sender = new PersisterMessageSender<MessageType>(
					process.getOutputStream(), pManager, targetId.getName());
			String diagPrefix = diagProxyOutFilenamePrefix.get();
			if (!StringUtils.isEmpty(diagPrefix)) {
				File logDir = LoggingManager.getInstance().getLoggingDirectory();
				File diagFile = new File(logDir, diagPrefix + "_" + washedTargetName(targetId) + "_"
						+ Thread.currentThread().getId() + ".out");
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": using diag OUT file ["
							+ diagFile.getAbsolutePath() + "]");
				}
				sender.init(diagFile);
			}
			outThread = new OutThread<MessageType>(sender, outQueue, errorHandler, targetId.toString());
			String name = THREAD_OUTTHREAD + getTargetThreadBaseName(targetId);
			outThread.start(name);
		}

		private String washedTargetName(TargetID targetId) {
			return FileOperations.wash(targetId.getName());
		}

		/**
		 * Builds a command such as EMSTATE/bin/forwarderProxy -forwarder followed by the forwarder
		 * name, then -counter 7 when the master counter is 7; the counter pair is added only when
		 * positive.
		 */
		protected Process startProxyProcess(String emState) throws SSHException, IOException {
			List<String> cmdArgs = new ArrayList<String>();
			cmdArgs.add(emState + RELATIVE_FORWARDER_PROXY);
			cmdArgs.add("-forwarder");
			cmdArgs.add(ForwarderManager.getInstance().getForwarderName());
			addISMasterCounterArgs(cmdArgs);

			return execute(cmdArgs);
		}

		protected void addISMasterCounterArgs(List<String> cmdArgs) {
			long counter = ForwarderAgentStateManager.getInstance().getIsMasterCounter(targetId);
			if (counter > 0) {
				cmdArgs.add("-counter");
				cmdArgs.add(Long.toString(counter));
			}
		}

		/**
		 * A recorded launcher error overrides the real exit value with 398, which the handler
		 * treats as a non-fatal error.
		 */
		public int waitForConnectionToExit() throws InterruptedException {
			process.waitFor();
			if (launcherError != null) {
				return 398;
			}
			int exitCode = process.exitValue();
			return exitCode;
		}

		/**
		 * A second call returns at once. Readers stop first, then channels and pools. The out
		 * queue is then cleared, which frees room for the Exit message, before the out thread is
		 * stopped. The process is destroyed at the end whether or not it has already exited.
		 */
		synchronized public void stop() {
			if (stopping) {
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": Is already stopping");
				}
				return;
			}
			stopping = true;
			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getSimpleName() + ": Is stopping");
			}
			if (stdErrPuller != null) {
				stdErrPuller.stop();
			}
			if (inThread != null) {
				inThread.stop();
			}
			for (ChannelInfo channel : endPointChannels.getValues()) {
				channel.getThread().stop();
			}
			for (ThreadPoolExecutor pool : endPointPools.values()) {
				pool.shutdownNow();
			}

			if (outThread != null) {
				// Try to close the process out thread by sending an exit message
				outQueue.clear();
				outQueue.offer(new Exit());
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": Exit queued");
				}
				try {
					Thread.sleep(100); // Help the proxy process exit quicker
				} catch (InterruptedException e) {
				}
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": Stopping Out thread");
				}
				outThread.stop();
			}

			if (process != null) {
				try {
					// exitValue throws while the process still runs, which only adds a debug line;
					// destroy runs in either case.
					process.exitValue();
				} catch (IllegalThreadStateException e) {
					if (logger.isDebugEnabled()) {
						logger.debug(getClass().getSimpleName() + ": killing process");
					}
				} finally {
					process.destroy();
				}
			}
		}

		/**
		 * Stops the puller first so the returned text no longer grows; returns null when the
		 * process never started.
		 */
		public String getStdErr() {
			if (stdErrPuller == null) {
				return null;
			}
			stdErrPuller.stop();
			return stdErrPuller.getOutput();
		}

		/**
		 * Each channel gets its own bounded queue and a started ChannelThread that shares the
		 * launcher's out queue. The counter records how often this slot has been replaced after a
		 * termination.
		 */
		private ChannelInfo createNewChannel(ErrorHandler errorHandler, EndPoint endPoint, int channelNum, int counter) {
			int queueSize = forwarderAgentChannelQueueSize.get();
			if (queueSize < 10) {
				queueSize = 10;
			}
			LinkedBlockingQueue<BaseMessage> channelQueue = new LinkedBlockingQueue<BaseMessage>(queueSize);
			String name = THREAD_FA_CH + getTargetThreadBaseName(targetId) + endPoint.name() + "_C" + channelNum;
			ChannelThread thread = new ChannelThread(channelQueue, targetId, outQueue, errorHandler, name);
			thread.start(name);
			return new ChannelInfo(channelQueue, thread, counter);
		}

		/**
		 * counter is reported as terminationCount in the metrics.
		 */
		private class ChannelInfo {
			private ChannelThread thread;
			private LinkedBlockingQueue<BaseMessage> channelQueue;
			private int counter;

			public ChannelInfo(LinkedBlockingQueue<BaseMessage> channelQueue, ChannelThread thread) {
				this(channelQueue, thread, 0);
			}

			public ChannelInfo(LinkedBlockingQueue<BaseMessage> channelQueue, ChannelThread thread, int counter) {
				this.channelQueue = channelQueue;
				this.thread = thread;
				this.counter = counter;
			}

			public ChannelThread getThread() {
				return thread;
			}

			public LinkedBlockingQueue<BaseMessage> getChannelQueue() {
				return channelQueue;
			}

			public int getCounter() {
				return counter;
			}
		}

		/**
		 * Runs for every request-style message from the in thread. currentRequests holds open
		 * streaming requests by id, so later blocks, which carry only an id, find the endpoint and
		 * channel of their request.
		 */
		private class RequestHandler implements MessageHandler {
			private ErrorHandler errorHandler;
			private Map<String, Request> currentRequests = new HashMap<String, Request>();

			public RequestHandler(ErrorHandler errorHandler) {
				this.errorHandler = errorHandler;
			}

			@Override
			public void received(Object message) {
				BaseMessage msg = (BaseMessage) message;
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": Received message: " + msg);
				}
				boolean streamingRequest = false;
				Request request;

				// A block for an unknown id is dropped; an EOF block removes its entry but is
				// still routed. A termination also removes the entry.
				if (msg instanceof StreamingBlock) {
					Request currentRequest = currentRequests.get(msg.getId());
					if (currentRequest == null) {
						logger.warn("Got a StreamingBlock message but missing the parent request");
						return;
					}
					request = currentRequest;
					StreamingBlock block = (StreamingBlock) msg;
					if (block.isEOF()) {
						currentRequests.remove(block.getId());
					}
				} else {
					if (msg instanceof TerminationRequest) {
						currentRequests.remove(msg.getId());
						request = (Request) msg;
					} else {
						if (msg instanceof StreamingRequest) {
							request = (Request) msg;
							currentRequests.put(request.getId(), request);
							streamingRequest = true;
						} else {
							request = (Request) msg;
						}
					}
				}
				// A positive channel count routes the message to a fixed channel thread; otherwise
				// it goes to the endpoint's pool.
				if (request.getEndPoint().getNumOfChannels() > 0) {
					processChannelBasedMessage(msg, request);
				} else {
					processThreadPoolBasedMessage(msg, request, streamingRequest);
				}
			}

			/**
			 * A termination replaces the channel with a new one, counter plus one, so new messages
			 * are not stuck behind the request being terminated. The old thread is renamed with
			 * #TER and asked to end the matching request; it ends once its queue is empty. Other
			 * messages are offered, and when the queue is full the in thread blocks on put until
			 * space frees. An interrupt then drops the message.
			 */
			protected void processChannelBasedMessage(BaseMessage msg, Request request) {
				ChannelInfo channel = getChannel(request);
				if (channel != null) {
					if (msg instanceof TerminationRequest) {
						if (logger.isDebugEnabled()) {
							logger.debug(getClass().getSimpleName() + ": termination request (" + msg
									+ ") in channel " + request.getChannel() + " and endpoint "
									+ request.getEndPoint());
						}
						resetChannel(request, channel.getCounter() + 1);
						ChannelThread oldThread = channel.getThread();
						String name = oldThread.getThreadName();
						oldThread.setThreadName(name + "#TER");
						oldThread.terminateRequest((TerminationRequest) msg);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(getClass().getSimpleName() + ": Offering message (" + msg + ") to channel "
									+ request.getChannel() + " for endpoint " + request.getEndPoint() + " (requestId="
									+ request.getId() + ", sizeOfCurrentRequests=" + currentRequests.size() + ")");
						}
						if (!channel.getChannelQueue().offer(msg)) {
							logger.warn(new StringBuilder().append("Channel queue for ").append(channel.getThread())
									.append("is full. Blocking thread till").append(" space is available.").toString());
							try {
								channel.getChannelQueue().put(msg);
							} catch (InterruptedException e) {
							}
						}
					}
				} else {
					logger.error("Unknown channel for request: " + request);
				}
			}

			/**
			 * A message for a streaming request in progress is appended to its ordered processor,
			 * and the task is submitted with a null message so the pool thread takes the next
			 * queued one. A new request gets its own processor, and only streaming ones are
			 * registered.
			 */
			protected void processThreadPoolBasedMessage(BaseMessage msg, Request request, boolean streamingRequest) {
				ThreadPoolExecutor pool = endPointPools.get(request.getEndPoint());
				if (pool != null) {
					OrderedRequestProcessor processor;
					Map<String, OrderedRequestProcessor> localRquestProcessors = null;
					synchronized (requestProcessors) {
						processor = requestProcessors.get(request.getId());
						if (processor != null) {
							if (logger.isDebugEnabled()) {
								logger.debug(getClass().getSimpleName() + ": On going request (" + request.getId()
										+ ") sending to current processor");
							}
							processor.addMessage(msg);
							// Null tells OrderedRequestProcessor to poll its own queue instead.
							msg = null; // set null since now its part of the processor queue
							localRquestProcessors = requestProcessors;
						} else {
							processor = new OrderedRequestProcessor(outQueue, targetId, errorHandler);
							if (streamingRequest) {
								requestProcessors.put(request.getId(), processor);
								localRquestProcessors = requestProcessors;
								processor.addMessage(msg);
								msg = null; // queued first so later blocks are processed after it
							}
						}
					}
					ThreadPoolTask task = new ThreadPoolTask(msg, processor, localRquestProcessors);
					if (logger.isDebugEnabled()) {
						logger.debug(getClass().getSimpleName() + ": submitting task to pool for reuest ("
								+ request.getId() + ")");
					}
					pool.submit(task);
				} else {
					logger.error("No thread pool for endpoint " + request.getEndPoint() + " for request: "
							+ request.getId());
				}
			}

			private ChannelInfo getChannel(Request request) {
				ChannelInfo channel = endPointChannels.get(request.getEndPoint(), request.getChannel());
				if (channel == null) {
					logger.error("Couldn't find channels info for " + request);
					return null;
				}
				return channel;
			}

			/**
			 * The replacement goes into the store before the old thread is asked to terminate, so
			 * later routing never reaches the old slot.
			 */
			private void resetChannel(Request request, int counter) {
				ChannelInfo newChannel = createNewChannel(errorHandler, request.getEndPoint(), request.getChannel(), counter);
				endPointChannels.put(request.getEndPoint(), request.getChannel(), newChannel);
			}
		}

	}

	/**
	 * Runs on the in thread and updates the agent-wide state from INF messages.
	 */
	private class InformationHandler implements MessageHandler {
		private TargetID targetId;

		public InformationHandler(TargetID targetId) {
			this.targetId = targetId;
		}

		@Override
		public void received(Object message) {
			if (!(message instanceof Information))
				throw new IllegalStateException("Message must be " + Information.class.getSimpleName());
			Information information = (Information) message;
			TYPE type = information.getInformationType();
			Map<String, String> headers = information.getHeaders();

			switch (type) {
			case CONFIGURATION:
				// Every CONFIGURATION replaces the stored configuration, but only the first one
				// after a disconnect counts as connecting; it releases one waiter and notifies
				// listeners.
				latestProxyConfig = headers;
				if (!connected) {
					connected = true;
					if (logger.isDebugEnabled()) {
						logger.debug("Connected is now true for " + System.identityHashCode(ForwarderAgent.this));
					}
					connectionStart.release();
					logger.info("Connection established to target [" + targetId + "]");
					notifyOnConnect();
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Received configuration from target [" + targetId + "]: " + headers);
					}
				}
				break;
			case METRICS:
				latestProxyMetrics = headers;
				if (logger.isDebugEnabled()) {
					logger.debug("Received metrics from target [" + targetId + "]: " + headers);
				}
				break;
			case CONTROL:
				processControlMessage(headers);
				break;
			default:
				throw new IllegalStateException("Unknown type: " + type);
			}
		}

		/**
		 * Commands run on a new thread because stop and bounce stop the in thread that is
		 * delivering this message. An unknown command name makes valueOf throw on the in thread.
		 */
		private void processControlMessage(Map<String, String> headers) {
			String commandStr = headers.get("command");
			if (StringUtils.isEmpty(commandStr)) {
				throw new IllegalStateException("Missing command from a " + TYPE.CONTROL + " "
						+ Information.class.getSimpleName() + " message");
			}
			final COMMAND command = COMMAND.valueOf(commandStr);
			Runnable commandRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						switch (command) {
						case STOP:
							logger.info("Stopping connection by remote request for target " + targetId);
							faupLogger.info("Stop connection on proxy request for " + getTargetId()
									+ " (" + System.identityHashCode(this) + ")");
							stop("request from proxy");
							break;
						case BOUNCE:
							logger.info("Restarting connection by remote request for target " +
									targetId);
							faupLogger.info("Bounce connection on proxy request for " + getTargetId()
									+ " (" + System.identityHashCode(this) + ")");
							bounce();
							break;
						default:
							throw new IllegalStateException("Unknown command: " + command);
						}
					} catch (Throwable e) {
						logger.warn("Error while processing proxy command " + command
								+ " for target " + targetId, e);
						// Errors are rethrown after logging; other throwables end on this command
						// thread.
						if (e instanceof Error) {
							throw (Error)e;
						}
					}
				}
			};
			String name = THREAD_FA_CMD + getTargetThreadBaseName(targetId) + command;
			ThreadManager.getInstance().newThread(commandRunnable, name).start();
		}
	}

	/**
	 * Handles one request at a time for a channel or a pool request. Regular requests run the
	 * handler inline, streaming requests start a thread fed through a pipe, and terminations
	 * interrupt and notify the handler. Responses and termination responses go to the shared out
	 * queue.
	 */
	private class RequestProcessor {
		private LinkedBlockingQueue<Message<MessageType>> outQueue;
		private TargetID targetId;
		private StreamingRequestThread currentRequest;
		private ErrorHandler errorHandler;
		/**
		 * Id of the last termination seen; a request with this id that fails or returns null sends
		 * nothing back.
		 */
		private String terminationRequestId;
		private RequestProcessingType handlerProcessing;
		private String curRequestId;

		public RequestProcessor(LinkedBlockingQueue<Message<MessageType>> outQueue, TargetID targetId,
				ErrorHandler errorHandler) {
			this.outQueue = outQueue;
			this.targetId = targetId;
			this.errorHandler = errorHandler;
		}

		public TargetID getTargetId() {
			return targetId;
		}

		public ErrorHandler getErrorHandler() {
			return errorHandler;
		}

		public boolean isComplete() {
			return currentRequest == null;
		}

		public RequestProcessingType getHandlerProcessing() {
			return handlerProcessing;
		}

		public String getCurRequestId() {
			return curRequestId;
		}

		/**
		 * Closes the pipe writer so the streaming handler sees end of input, then stops its
		 * runnable; close errors are ignored.
		 */
		public void stopRequest() {
			StreamingRequestThread localCurrentRequest = currentRequest;
			if (localCurrentRequest != null) {
				try {
					localCurrentRequest.close();
				} catch (Throwable e) {
				}
				localCurrentRequest.stop();
			}
		}

		/**
		 * Failures that escape the specific handlers go to the launcher's error handler, which
		 * destroys the proxy; with no handler they are only logged.
		 */
		protected void processMessage(BaseMessage message) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName() + ": Got a message: " + message);
				}
				if (message instanceof TerminationRequest) {
					processTerminationRequest((TerminationRequest) message);
				} else {
					if (message instanceof StreamingRequest) {
						processStreamingRequest((StreamingRequest) message);
					} else if (message instanceof Request) {
						processRegularRequest((Request) message);
					} else if (message instanceof StreamingBlock) {
						processStreamingBlock((StreamingBlock) message);
					} else {
						logger.error("Unknown message type: " + message.getClass());
					}
				}
			} catch (Throwable e) {
				if (errorHandler == null) {
					logger.warn("Error processing a message", e);
				} else {
					errorHandler.reportError(e);
				}
			}
		}

		/**
		 * Records the id first so the regular path stops reporting that request, and interrupts
		 * any streaming thread. It then calls the handler's terminate with the thread renamed to
		 * end in :T: and the id, and the processing type set to TER. Both are restored afterwards.
		 */
		private void processTerminationRequest(TerminationRequest message) throws InterruptedException {
			try {
				terminationRequestId = message.getId();
				StreamingRequestThread localCurrentRequest = currentRequest;
				if (localCurrentRequest != null) {
					localCurrentRequest.terminate();
				}
				RequestHandler handler = getHandler(message);

				if (handler != null) {
					String threadName = null;
					RequestProcessingType currentType = handlerProcessing;
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("Sending a terminate message to handler for: " + message);
						}
						threadName = Thread.currentThread().getName();
						Thread.currentThread().setName(threadName + ":T:" + message.getId());
						handlerProcessing = RequestProcessingType.TER;
						handler.terminate(message, targetId);
					} catch (Throwable e) {
						logger.warn("Error while trying to terminate: " + message, e);
					} finally {
						handlerProcessing = currentType;
						if (threadName != null) {
							Thread.currentThread().setName(threadName);
						}
					}
				}
			} catch (Throwable e) {
				logger.error("Error terminating " + message, e);
				if (e instanceof Error) {
					throw (Error) e;
				}
			}
		}

		private void sendTerminationResponse(String id) {
			try {
				TerminationResponse response = new TerminationResponse();
				response.setId(id);
				outQueue.put(response);
			} catch (Throwable e) {
				logger.warn("Failed to send termination message for [" + id + "]", e);
			}
		}

		/**
		 * Closes any dangling stream, then runs the handler with the thread renamed to end in :R:
		 * and the id. The response is put on the out queue with the request id. A null response or
		 * an exception sends a TerminationResponse unless the request was terminated, and an
		 * interrupt is only logged.
		 */
		private void processRegularRequest(Request request) {
			String threadName = null;
			String requestId = request.getId();
			try {
				checkForExistingStreamingRequest();
				RequestHandler handler = getHandler(request);
				if (handler != null) {
					threadName = Thread.currentThread().getName();
					Thread.currentThread().setName(threadName + ":R:" + requestId);
					curRequestId = request.getId();
					handlerProcessing = RequestProcessingType.REG;
					Response response = handler.process(request, targetId);
					handlerProcessing = null;
					curRequestId = null;
					Thread.currentThread().setName(threadName);
					threadName = null;
					if (response != null) {
						response.setId(requestId);
						outQueue.put(response);
					} else if (!isTerminated(requestId)) {
						logger.error("Handler return null response for " + request);
						sendTerminationResponse(requestId);
					}
				}
			} catch (InterruptedException e) {
				// unlike other errors in this case we don't send a message back but simple log it
				if (!isTerminated(requestId)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Failed to send message [" + requestId + "] (" + request + ")", e);
					}
				}
			} catch (Throwable e) {
				if (!isTerminated(requestId)) {
					logger.error("Failed to send message [" + requestId + "] (" + request + ")", e);
					sendTerminationResponse(requestId);
				}
			} finally {
				handlerProcessing = null;
				if (threadName != null) {
					Thread.currentThread().setName(threadName);
				}
			}
		}

		private boolean isTerminated(String requestId) {
			return terminationRequestId != null && requestId.equals(terminationRequestId);
		}

		/**
		 * A regular request while a stream is open means that stream's blocks have stopped, so its
		 * pipe is closed and the stream dropped.
		 */
		private void checkForExistingStreamingRequest() throws IOException {
			if (currentRequest != null) {
				logger.error(getClass().getSimpleName()
						+ ": Got a regular request message when expecting a streaming block message");
				currentRequest.close();
				currentRequest = null;
			}
		}

		private RequestHandler getHandler(Request request) {
			RequestHandler handler = ForwarderManager.getInstance().getRequestHandler(request.getEndPoint());
			if (handler == null) {
				logger.warn("No request handler for endpoint " + request.getEndPoint() + " for request "
						+ request.getId());
			}
			return handler;
		}

		/**
		 * Starts the handler on its own thread reading from a pipe; its blocks then arrive through
		 * processStreamingBlock. A handler without streaming support only logs, leaving no current
		 * request, so later blocks are reported as having no stream.
		 */
		private void processStreamingRequest(StreamingRequest request) {
			try {
				checkForExistingStreamingRequest();
				RequestHandler handler = getHandler(request);
				if (handler == null) {
					return;
				}
				if (handler.isSupportStreaming()) {
					curRequestId = request.getId();
					currentRequest = new StreamingRequestThread(handler, request);
					ThreadManager.getInstance().newThread(currentRequest, THREAD_STREAM_REQ + request.getId()).start();
				} else {
					logger.error(getClass().getSimpleName() + ": The handler for reuest (" + request.getId()
							+ ") for endpoint " + request.getEndPoint() + " and channel " + request.getChannel()
							+ " doesn't support streaming");
				}
			} catch (Throwable e) {
				logger.error(getClass().getSimpleName() + ":Failed to start a streaming request [" + request.getId()
						+ "] (" + request + ")", e);
			}
		}

		/**
		 * Writes the block into the pipe. An EOF block closes the pipe and clears the current
		 * request, so the processor counts as complete.
		 */
		private void processStreamingBlock(StreamingBlock block) {
			if (currentRequest == null) {
				// This is an error case shouldn't happen
				logger.error(getClass().getSimpleName()
						+ ": Got a streaming block when there is no current streaming request");
				return;
			}
			try {
				if (currentRequest.update(block)) {
					currentRequest = null;
					curRequestId = null;
				}
			} catch (Throwable e) {
				logger.error("Failed to update a streaming request [" + currentRequest.getId() + "]", e);
			}
		}

		/**
		 * Turns blocks into an InputStream for the handler: the processor writes to pOut and the
		 * handler reads pIn on this thread. The pipe holds requestStreamingBufSize bytes, so a
		 * write blocks while the handler has not read enough.
		 */
		protected class StreamingRequestThread extends StoppableRunnable {
			private RequestHandler handler;
			private StreamingRequest request;
			private PipedOutputStream pOut;
			private PipedInputStream pIn;
			private boolean terminated;
			private Thread thread;

			public StreamingRequestThread(RequestHandler handler, StreamingRequest request) throws IOException {
				this.handler = handler;
				this.request = request;
				Integer pipeSize = requestStreamingBufSize.get();
				if (logger.isTraceEnabled()) {
					logger.trace(getIdentityStr() + "Creating a pipe of size " + pipeSize + " for " + request);
				}
				pIn = new PipedInputStream(pipeSize);
				pOut = new PipedOutputStream(pIn);
			}

			/**
			 * Sets terminated first so a null response is not logged as an error, then interrupts
			 * the handler thread and closes both pipe ends; close errors are ignored.
			 */
			public void terminate() {
				terminated = true;
				try {
					Thread local = thread;
					if (local != null) {
						local.interrupt();
					}
					pIn.close();
					pOut.close();
				} catch (Throwable e) {
				}
			}

			/**
			 * The thread field is set while running so terminate can interrupt it, and it is
			 * cleared on exit.
			 */
			@Override
			protected void doRun() {
				String threadName = null;
				thread = Thread.currentThread();
				try {
					threadName = thread.getName();
					thread.setName(threadName + ":S:" + request.getId());
					handlerProcessing = RequestProcessingType.STR;
					Response response = handler.process(request, pIn, targetId);
					handlerProcessing = null;
					thread.setName(threadName);
					threadName = null;

					if (response == null) {
						if (!terminated) {
							logger.error("No response from a streaming request [" + request + "] for [" + targetId + "]");
						}
						return;
					}

					response.setId(request.getId());
					try {
						outQueue.put(response);
					} catch (InterruptedException e) {
					}
				} finally {
					handlerProcessing = null;
					if (threadName != null) {
						thread.setName(threadName);
					}
					thread = null;
				}
			}

			@Override
			public String toString() {
				return getClass().getSimpleName() + ":" + targetId.getName();
			}

			/**
			 * Rejects a block whose id differs from the request's. On EOF it closes the writer so
			 * the reader sees end of stream, and returns true.
			 */
			public boolean update(StreamingBlock block) throws IOException {
				GeneralUtils.checkNullArg(block, "Null block");
				if (!block.getId().equals(request.getId())) {
					throw new IllegalStateException("Block id (" + block.getId() + ") is different than request id ("
							+ request.getId() + ")");
				}
				if (block.isEOF()) {
					close();
					return true;
				}
				pOut.write(block.getBody());
				pOut.flush();
				return false;
			}

			public String getId() {
				return request.getId();
			}

			public void close() throws IOException {
				pOut.close();
			}
		}
	}

	/**
	 * Puts the work of one streaming request in order inside a pool. Messages that arrive while a
	 * task is pending are stored here, and each pool task processes its own message or the next
	 * stored one under this object's lock. The backlog holds 200 messages, and add throws when it
	 * is full.
	 */
	private class OrderedRequestProcessor extends RequestProcessor {
		private LinkedBlockingQueue<BaseMessage> queue;

		public OrderedRequestProcessor(LinkedBlockingQueue<Message<MessageType>> outQueue, TargetID targetId,
				ErrorHandler errorHandler) {
			super(outQueue, targetId, errorHandler);
		}

		synchronized protected void addMessage(BaseMessage message) {
			if (queue == null) {
				queue = new LinkedBlockingQueue<BaseMessage>(200);
			}
			queue.add(message);
		}

		/**
		 * Synchronized with addMessage, so a request's messages are processed one at a time. A
		 * null message means take the oldest queued one, and an empty queue then throws
		 * IllegalStateException.
		 */
		@Override
		synchronized protected void processMessage(BaseMessage message) {
			BaseMessage origMessage = message;
			if (message == null) {
				if (queue == null) {
					throw new IllegalStateException("Both message and queue are null");
				}
				message = queue.poll();
				if (message == null) {
					throw new IllegalStateException("Both message and queue is empty");
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getSimpleName() + ": processing message"
						+ ((origMessage == message) ? ":" : " (from queue):") + message);
			}
			super.processMessage(message);
		}
	}

	/**
	 * Consumes one channel's queue on its own thread. While a streaming request is open, messages
	 * for other ids go back to the tail so the stream's blocks are handled first.
	 */
	private class ChannelThread extends StoppableRunnable {
		private LinkedBlockingQueue<BaseMessage> channelQueue;
		private RequestProcessor processor;
		private String name;
		private Thread thread;
		/** Set once a termination has replaced this thread's channel: no message reaches its queue any more. */
		private volatile boolean replaced;

		public ChannelThread(LinkedBlockingQueue<BaseMessage> channelQueue, TargetID targetId,
				LinkedBlockingQueue<Message<MessageType>> outQueue, ErrorHandler errorHandler, String name) {
			processor = new RequestProcessor(outQueue, targetId, errorHandler);
			this.channelQueue = channelQueue;
			this.name = name;
		}

		public boolean isStreaming() {
			return !processor.isComplete();
		}

		public String getHandlerProcessing() {
			RequestProcessingType info = processor.getHandlerProcessing();
			return info == null ? "" : info.name();
		}

		/**
		 * Marks the channel as replaced, so this thread ends once its queue is empty. It acts on
		 * the request only when the termination names the request now running, on a separate
		 * thread because this channel thread may be blocked inside that request's handler.
		 */
		public void terminateRequest(final TerminationRequest request) {
			replaced = true;
			String curRequestId = processor.getCurRequestId();
			if (curRequestId == null || !curRequestId.equals(request.getId())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Request to terminate " + request.getId() + " but the current request is: "
							+ curRequestId);
				}
				return;
			}
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					processor.processMessage(request);
				}
			};
			ThreadManager.getInstance().newThread(runnable, name + "_term").start();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + ":" + name;
		}

		public String getThreadName() {
			if (thread != null) {
				return thread.getName();
			}
			return null;
		}

		public void setThreadName(String name) {
			if (thread != null) {
				thread.setName(name);
			}
		}

		@Override
		protected void doRun() {
			thread = Thread.currentThread();
			List<BaseMessage> postponed = new ArrayList<BaseMessage>();
			while (!isStopping()) {
				BaseMessage message = null;
				try {
					if (!postponed.isEmpty() && !isStreaming()) {
						message = postponed.remove(0);
					} else {
						// polled, so that a stream ended from another thread does not leave postponed
						// messages waiting, and so that a replaced channel, which gets no new messages,
						// ends its thread once nothing is left
						message = channelQueue.poll(1, TimeUnit.SECONDS);
						if (message == null) {
							if (replaced && postponed.isEmpty()) {
								return;
							}
							continue;
						}
					}
					if (logger.isDebugEnabled()) {
						logger.debug(getIdentityStr() + "took a message: " + message);
					}
				} catch (InterruptedException e) {
					if (logger.isDebugEnabled()) {
						logger.debug(getIdentityStr() + "was interrupted, exiting");
					}
					return;
				} catch (Throwable e) {
					ErrorHandler errorHandler = processor.getErrorHandler();
					if (errorHandler == null) {
						logger.warn("Error processing a channel message for " + targetId, e);
					} else {
						errorHandler.reportError(e);
					}
					return;
				}
				// For example, with stream a open, a request b taken from the queue goes back to
				// the tail and the loop takes the next message.
				if (isStreaming() && !message.getId().equals(processor.getCurRequestId())) {
					// Post pone the message to next time
					if (!channelQueue.offer(message)) {
						postponed.add(message);
					}
					continue;
				}
				processor.processMessage(message);
			}
		}

		/**
		 * Closes the open stream before the normal stop, so a handler blocked reading the pipe can
		 * finish.
		 */
		@Override
		protected void customStop() {
			processor.stopRequest();
			super.customStop();
		}
	}

	/**
	 * Pool task. requestProcessors is non-null only for tasks of a registered streaming request, and
	 * the entry is removed after a message once the processor is complete.
	 */
	private class ThreadPoolTask implements Runnable {
		private BaseMessage message;
		private OrderedRequestProcessor processor;
		private Map<String, OrderedRequestProcessor> requestProcessors;

		public ThreadPoolTask(BaseMessage message, OrderedRequestProcessor processor,
				Map<String, OrderedRequestProcessor> requestProcessors) {
			this.message = message;
			this.processor = processor;
			this.requestProcessors = requestProcessors;
		}

		@Override
		public void run() {
			if (logger.isDebugEnabled()) {
				logger.debug("Starting thread pool task for: " + message);
			}
			try {
				processor.processMessage(message);
				if (requestProcessors != null) {
					synchronized (requestProcessors) {
						if (processor.isComplete()) {
							requestProcessors.values().remove(processor);
						}
					}
				}
			} finally {
				if (logger.isDebugEnabled()) {
					logger.debug("Exiting thread pool task for: " + (message == null ? null : message.getId()));
				}
			}
		}
	}

	/**
	 * Authentication failures carry REASON.AUTH and forbid retry scheduling unless a force
	 * parameter overrides it.
	 */
	private static class FailedProxyAuthenticationException extends FailedProxyConnectionException
	{
		public FailedProxyAuthenticationException(String message)
		{
			super(REASON.AUTH, message, true);
		}
	}

	/**
	 * Carries REASON.TIMEOUT and allows retry scheduling, since this constructor leaves noRetry
	 * false.
	 */
	private static class FailedProxyTimeoutException extends FailedProxyConnectionException {
		public FailedProxyTimeoutException(String message, Throwable cause) {
			super(REASON.TIMEOUT, message, cause);
		}
	}

	/**
	 * Carries the REASON that selects the broken state, and whether a retry may be scheduled;
	 * noRetry is false unless a constructor sets it.
	 */
	public static class FailedProxyConnectionException extends Exception {
		public enum REASON {
			PORT_BUSY,
			EXPLICIT,
			AUTH,
			TIMEOUT,
			CMD_EXEC,
			NO_JAVA,
			ERROR,
			TOO_MANY_ERR,
			UNKNOWN,
		}

		private REASON reason;
		private boolean noRetry;


		public FailedProxyConnectionException(REASON reason, String message, Throwable cause)
		{
			super(message, cause);
			this.reason = reason;
		}
		public FailedProxyConnectionException(REASON reason, String message)
		{
			this(reason, message, false);
		}

		public FailedProxyConnectionException(REASON reason, String message, boolean noRetry)
		{
			super(message);
			this.reason = reason;
			this.noRetry = noRetry;
		}

		public REASON getReason() {
			return reason;
		}

		public boolean isNoRetry()
		{
			return noRetry;
		}

		public void setNoRetry(boolean noRetry)
		{
			this.noRetry = noRetry;
		}
	}

	/**
	 * Maps a reason to the target's broken state. UNKNOWN is absent and falls back to the unknown
	 * broken state, and EXPLICIT maps to NOT_BROKEN so nothing is marked.
	 */
	private static Map<REASON, TargetBroken> connectFailedReasonToBrokenMap;
	static
	{
		connectFailedReasonToBrokenMap = new HashMap<REASON, TargetBroken>();
		connectFailedReasonToBrokenMap.put(REASON.AUTH, TargetBroken.BROKEN_PAAS_PROXY_AUTH);
		connectFailedReasonToBrokenMap.put(REASON.CMD_EXEC, TargetBroken.BROKEN_PAAS_PROXY_CMD_EXEC_FAILURE);
		connectFailedReasonToBrokenMap.put(REASON.ERROR, TargetBroken.BROKEN_PAAS_PROXY_ERROR);
		connectFailedReasonToBrokenMap.put(REASON.EXPLICIT, TargetBroken.NOT_BROKEN);
		connectFailedReasonToBrokenMap.put(REASON.NO_JAVA, TargetBroken.BROKEN_PAAS_PROXY_NO_JAVA);
		connectFailedReasonToBrokenMap.put(REASON.PORT_BUSY, TargetBroken.BROKEN_PAAS_PROXY_PORT_BUSY);
		connectFailedReasonToBrokenMap.put(REASON.TIMEOUT, TargetBroken.BROKEN_PAAS_PROXY_TIMEOUT);
		connectFailedReasonToBrokenMap.put(REASON.TOO_MANY_ERR, TargetBroken.BROKEN_PAAS_PROXY_TOO_MANY_ERRORS);
	}

	/**
	 * onConnect runs on the in thread and onDisconnect on the handler thread, both while the
	 * listener list's lock is held.
	 */
	public static interface ConnectionListener {
		public void onConnect(TargetID targetId);
		public void onDisconnect(TargetID targetId);
	}

	/**
	 * Appears in metrics as handlerProcessing: REG for a regular request, STR while streaming, TER
	 * while terminating.
	 */
	private enum RequestProcessingType {
		REG,
		STR,
		TER
	}

	/**
	 * History entry; toString prefixes the message with its formatted time.
	 */
	private static class ConnectionError {
		private long timestamp;
		private String error;

		public ConnectionError(long timestamp, String error) {
			this.timestamp = timestamp;
			this.error = error;
		}

		@Override
		public String toString() {
			return GeneralUtils.getTimestamp(timestamp) + ": " + error;
		}
	}

	/**
	 * Names pool threads base_0, base_1 and so on; nextNum is synchronized so concurrent thread
	 * creation never reuses a number.
	 */
	private static class CounterThreadFactory implements ThreadFactory {
		private String baseName;
		private int counter;

		public CounterThreadFactory(String baseName) {
			this.baseName = baseName;
		}

		@Override
		public Thread newThread(Runnable r) {
			String name = baseName + "_" + nextNum();
			if (logger.isDebugEnabled()) {
				logger.debug("[" + System.identityHashCode(this) + "]: Creating a new thread pool thread: " + name);
			}
			return ThreadManager.getInstance().newThread(r, name);
		}

		synchronized private int nextNum() {
			return counter++;
		}
	}
}
