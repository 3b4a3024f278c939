/*
 * Keeps one connection object per forwarder agent target and reports on those connections through
 * internal metrics. The singleton is driven by the component lifecycle: at startup it registers a
 * target listener, creates one request handler per endpoint, captures the HTTPS context, registers
 * the metric projections and resolves the forwarder name. New, modified and deleted target events
 * go through the listener. The listener builds a replacement ForwarderAgent, stores it in the
 * shared forwarderAgents map inside an FAInfo, stops the previous agent, and connects only when
 * the target is master. The metric classes read that same map, and shutdown stops every agent in
 * it.
 */
package oracle.sysman.gcagent.omsproxy.forwarder.agent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import oracle.sysman.common.FixedHashMap;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.comm.agent.http.AgentGCHttpsContext;
import oracle.sysman.gcagent.comm.agent.http.ClientConfigComponent;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.TargetProperties;
import oracle.sysman.gcagent.metadata.chart.MetricChartBuilder;
import oracle.sysman.gcagent.metadata.chart.MetricLineChartBuilder;
import oracle.sysman.gcagent.metadata.event.ExtendedTargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.omsproxy.forwarder.EndPoint;
import oracle.sysman.gcagent.omsproxy.forwarder.ProxyMetrics;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ForwarderManager extends TMComponent {

	public static final String PROJ_FORWARDER_AGENTS_WHITE_LIST = "ForwarderAgentsWhiteList";
	public static final String PROJ_FORWARDER_AGENTS_RECENT_WHITE_LIST_VIOLATIONS = "ForwarderAgentRecentWhitelistViolations";
	/**
	 * Step id that tmNotifier accepts during STARTUP_P1 to run init; startup calls with any other
	 * step id are ignored.
	 */
	public static final int STATIC = 0;
	/**
	 * Credential set looked up first by getFATargetCredentials; SSHCREDENTIALS2 is only consulted
	 * when this one is absent.
	 */
	public static final String SSHCREDENTIALS = "SSHOracleCreds";
	public static final String SSHCREDENTIALS2 = "SSHOracleKeyCreds";
	/**
	 * Target type name that isForwarderAgentType matches; every listener callback drops events for
	 * targets of any other type.
	 */
	public static final String ORACLE_FORWARDER_AGENT_TYPENAME = "oracle_hybridcloud_connection";
	/**
	 * Changed target properties whose names start with this prefix have their values written into
	 * the PROPS=MODIFY log line; for other properties only the name is logged.
	 */
	public static final String WHITELIST_PROPERTY_PREFIX = "paaswl";

	/**
	 * Delay values here are seconds (see getDelayForTORetry). A value of zero or less turns retry
	 * delays off entirely, so agents are created with a delay of 0.
	 */
	public final static ConfigProperty<Integer> forwarderInitialTORetryDelay = Config
			.newIntProperty("_forwarderInitialTORetryDelay", 60);

	/**
	 * Upper bound for the doubling retry delay; values below 10 are raised to 10 when used.
	 */
	public final static ConfigProperty<Integer> forwarderMaximumTORetryDelay = Config
			.newIntProperty("_forwarderMaximumTORetryDelay", 300);

	/**
	 * Created eagerly when the class loads, so getInstance never returns null. The protected test
	 * constructor builds a separate object and leaves this one unchanged.
	 */
	private static volatile ForwarderManager instance = new ForwarderManager();
	private static final Logger logger = LoggingManager
			.getLogger(ForwarderManager.class);
	/**
	 * Uses the UPDATE enum class as its logging category, which keeps the per-target update trail
	 * (IS_MASTER, CREDENTIAL, PROPS) apart from the general log.
	 */
	private static final Logger faupLogger = LoggingManager
			.getLogger(ForwarderManager.UPDATE.class);
	/**
	 * Maps TargetID to a ForwarderAgent (connection to the agent that can
	 * obtain properties for the target)
	 */
	private ConcurrentHashMap<TargetID, FAInfo> forwarderAgents = new ConcurrentHashMap<TargetID, FAInfo>();
	/**
	 * Filled by registerHandlers during init and read by getRequestHandler; the map is
	 * synchronized because handlers can be added and looked up from different threads.
	 */
	private Map<EndPoint, RequestHandler> requestHandlers = Collections
			.synchronizedMap(new HashMap<EndPoint, RequestHandler>());
	private TunnelMetric tunnelMetric;
	private AgentGCHttpsContext httpsContext;
	/**
	 * Remains null until init runs calcForwarderName.
	 */
	private String forwarderName = null;

	public enum UPDATE {
		IS_MASTER, CREDENTIAL, PROPS;
	}

	/**
	 * Pairs each EndPoint with the handler class that serves it. registerHandlers creates one
	 * instance of each class through its no-argument constructor, so every class listed here must
	 * have one.
	 */
	public enum EndPointRequest {
		PING(EndPoint.PING, ForwarderHandlers.PingRequestHandler.class), UPLOAD(
				EndPoint.UPLOAD, ForwarderHandlers.UploadRequestHandler.class), GENWALLET(
				EndPoint.GENWALLET, GenWalletRequestHandler.class), DOWNLOAD_WALLET(
				EndPoint.DOWNLOAD_WALLET, DnldWalletRequestHandler.class), JOB(
				EndPoint.JOB, ForwarderHandlers.JobRequestHandler.class), JVMD(
				EndPoint.JVMD, ForwarderHandlers.JvmdRequestHandler.class);

		private final EndPoint endPoint;
		private Class<? extends RequestHandler> handler;

		private EndPointRequest(EndPoint endPoint,
				Class<? extends RequestHandler> handler) {
			this.endPoint = endPoint;
			this.handler = handler;
		}

		public String toString() {
			return this.endPoint.toString();
		}

		public EndPoint getEndPoint() {
			return this.endPoint;
		}

		public Class<? extends RequestHandler> getRequestHandler() {
			return this.handler;
		}
	}

	/**
	 * Per-target state that outlives individual agents: newOrModifiedTarget reuses the same FAInfo
	 * when it replaces the agent, so lastRetryDelay and liveCounter carry over across reconnects
	 * until the target is deleted.
	 */
	private class FAInfo {
		public ForwarderAgent agent;
		/**
		 * Last retry delay in seconds handed to an agent. FAConnectionListener resets it to 0 when
		 * a connection succeeds, so the next failure starts again from the initial delay.
		 */
		public int lastRetryDelay;
		
		/**
		 * Counts how many agents have been installed for this target since its entry was created;
		 * it is reported in the LiveCounter column.
		 */
		public int liveCounter;

		@Override
		public String toString() {
			return "FAInfo [agent=" + agent + ", lastRetryDelay="
					+ lastRetryDelay + ", liveCounter=" +liveCounter+ "]";
		}
		
	}

	public static ForwarderManager getInstance() {
		return instance;
	}

	public static boolean isForwarderAgentType(TargetID targetId) {
		return ForwarderManager.ORACLE_FORWARDER_AGENT_TYPENAME.equals(targetId
				.getTypeName());
	}

	/**
	 * Falls back to SSHCREDENTIALS2 only when SSHCREDENTIALS is missing. A null result makes
	 * newOrModifiedTarget ignore the target.
	 */
	public static Credential getFATargetCredentials(TargetInstance target) {
		Credential result = target
				.getCredentials(ForwarderManager.SSHCREDENTIALS);
		if (result == null) {
			// Try the other credential
			result = target.getCredentials(SSHCREDENTIALS2);
		}

		return result;
	}

	public TunnelMetric getTunnelMetric() {
		return this.tunnelMetric;
	}

	public AgentGCHttpsContext getHttpsContext() {

		return this.httpsContext;
	}

	/**
	 * Delegates to the private constructor, so a test subclass gets a fully registered component;
	 * the error log marks every such extra instance.
	 */
	protected ForwarderManager(String purpose) {
		this();
		logger.error("A new ForwarderManager was created beside the"
				+ " official singleton for the purpose: " + purpose
				+ ", this is only allowed for testing");
	}

	private ForwarderManager() {
		super(TMComponentSvc.CompId.FORWARDER);
	}

	/**
	 * Runs init only once, at STARTUP_P1 with step STATIC; a normal shutdown stops all agents, and
	 * every other state is ignored.
	 */
	@Override
	public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception {

		switch (state) {
		case STARTUP_P1:
			if (stepid == ForwarderManager.STATIC) {
				init();
			}
			break;
		case SHUTDOWN_NORMAL:
			shutdown();
			break;
		default:
			// do nothing.
			break;
		}
	}

	public void addRequestHandler(EndPoint endPoint, RequestHandler handler) {
		this.requestHandlers.put(endPoint, handler);
	}

	public RequestHandler getRequestHandler(EndPoint endPoint) {
		return this.requestHandlers.get(endPoint);
	}

	public String getForwarderName() {
		return this.forwarderName;
	}

	/**
	 * Returns null both when the target is unknown and during the short window in
	 * newOrModifiedTarget when a new FAInfo is in the map but its agent is not yet assigned.
	 */
	public Set<String> getWhiteList(TargetID targetId) {
		FAInfo faInfo = this.forwarderAgents.get(targetId);
		if (faInfo != null && faInfo.agent != null) {
			return faInfo.agent.getWhiteList();
		}
		return null;
	}

	/**
	 * Returns the agent name from the EMD URL. Ex: 192.168.0.2:1831 from
	 * https://192.168.0.2:1831/emd/main
	 * 
	 * @param emdUrl
	 * 
	 * @return agent name
	 * @throws MalformedURLException
	 */

	public String getAgentNameFromEmdUrl(String emdUrl)
			throws MalformedURLException {
		URL agentUrl = new URL(emdUrl);
		String agentName = agentUrl.getHost() + ":" + agentUrl.getPort();

		return agentName;
	}

	public String getAgentName(TargetID targetId) {
		FAInfo faInfo = this.forwarderAgents.get(targetId);
		if (faInfo != null && faInfo.agent != null) {
			return faInfo.agent.getAgentName();
		}
		return null;
	}

	/**
	 * Reads under the same map lock that newOrModifiedTarget and deletedTarget hold while they
	 * insert or remove entries.
	 */
	public ForwarderAgent getFAForTarget(TargetID targetId) {
		ForwarderAgent result = null;
		synchronized (this.forwarderAgents) {
			FAInfo faInfo = this.forwarderAgents.get(targetId);
			if (faInfo != null) {
				result = faInfo.agent;
			}
		}

		return result;
	}

	/**
	 * Protected factory, so subclasses can supply their own ForwarderAgent. nextDelay is the retry
	 * delay in seconds chosen by newOrModifiedTarget.
	 */
	protected ForwarderAgent createNewForwarderAgent(
			TargetInstance targetInstance, Credential credentials,
			int nextDelay) {
		return new ForwarderAgent(targetInstance, credentials, nextDelay);
	}

	/**
	 * The target listener is registered before the handlers and metrics are created, so events for
	 * forwarder targets can start arriving while the rest of init is still running. tunnelMetric
	 * and httpsContext stay null until this method has run.
	 */
	private void init() throws InstantiationException, IllegalAccessException {

		TargetManager.getInstance().addTargetListener(
				new ForwarderManagerTargetListener());
		registerHandlers();

		this.httpsContext = ClientConfigComponent.getInstance()
				.getHttpsContext();

		createInternalMetrics();

		calcForwarderName();
		
		ForwarderHandlers.initWLViolationDumps();
	}

	/**
	 * Prefers the agent target's name, then the host name. Any exception in either lookup leaves
	 * the literal name "Unknown" instead of null.
	 */
	private void calcForwarderName() {
		try {
			TargetInstance agentTarget = TargetManager.getInstance()
					.getAgentTarget();
			if (agentTarget != null) {
				this.forwarderName = agentTarget.getID().getName();
			} else {
				this.forwarderName = TargetManager.getHostName();
			}
		} catch (Exception e) {
			this.forwarderName = "Unknown";
		}
	}

	private void createInternalMetrics() {
		InternalMetrics.getInstance().createInternalMetric(
				this.tunnelMetric = new TunnelMetric());
		InternalMetrics.getInstance().createInternalMetric(
				new ForwarderAgentConnectionMetric());
		InternalMetrics.getInstance().createInternalMetric(
				new ForwarderAgentWhiteListMetric());
		InternalMetrics.getInstance().createInternalMetric(
				new ForwarderStatusMetric());
		
		InternalMetrics.getInstance().createInternalMetric(
				new ForwarderAgentRecentWhitelistViolations());
	}

	/**
	 * Class.newInstance exceptions are not caught here; they propagate through init to tmNotifier.
	 */
	private void registerHandlers() throws InstantiationException,
			IllegalAccessException {
		for (EndPointRequest endPointRequestHandler : EndPointRequest.values()) {
			addRequestHandler(
					endPointRequestHandler.getEndPoint(),
					endPointRequestHandler.getRequestHandler().newInstance());
		}
	}

	/**
	 * Gives the first delay from the initial setting and then doubles it up to the maximum. With
	 * defaults 60 and 300, a last delay of 0 gives 60, then 120, then 240, then min(300, 480) =
	 * 300, and it stays at 300. An initial setting of 0 or less always returns 0.
	 */
	private int getDelayForTORetry(int lastDelayInSeconds) {
		Integer initialDelay = forwarderInitialTORetryDelay.get();
		if (initialDelay <= 0)
			return 0;

		int delay;

		if (lastDelayInSeconds <= 0) {
			// With the initial delay set to 5, this yields 10.
			delay = Math.max(10, initialDelay); // Do at least a 10 second delay
		} else {
			// Do at least a 10 second delay
			int maxDelay = Math.max(10, forwarderMaximumTORetryDelay.get());
			delay = Math.min(maxDelay, lastDelayInSeconds * 2);
		}

		return delay;
	}

	/**
	 * Stops every agent and also cancels any scheduled dynamic recalculation for its target.
	 * Entries stay in the map.
	 */
	private void shutdown() {
		for (FAInfo agentInfo : this.forwarderAgents.values()) {
			ForwarderAgent agent = agentInfo.agent;
			if (agent != null) {
				agent.stop("forwarder is being shutdown");
				TargetManager.getInstance().cancelRecalcDynamic(
						agent.getTargetId());
			}
		}
	}

	/**
	 * Turns target lifecycle events for forwarder-type targets into agent replacements or stops;
	 * events for all other target types return at once.
	 */
	private class ForwarderManagerTargetListener implements TargetListener {

		@Override
		public void newTarget(TargetEvent event) {
			TargetInstance targetInstance = event.getTarget();
			TargetID targetId = targetInstance.getID();
			if (!ForwarderManager.isForwarderAgentType(targetId))
				return;

			TargetInstance newTarget = event.getTarget();
			if (!newTarget.isMaster()) {
				faupLogger.info("New: " + UPDATE.IS_MASTER + "=FASLE for ["
						+ newTarget.getID() + "]");
			} else {
				faupLogger.info("New: " + UPDATE.IS_MASTER + "=TRUE for ["
						+ newTarget.getID() + "]");
			}

			// A new target goes through the same path as a modified one. Whether it connects is
			// decided inside, from isMaster.
			newOrModifiedTarget(event, false);
		}

		/**
		 * Every call builds a fresh agent; existing agents are never reconfigured. Targets without
		 * credentials are skipped before anything in the map changes, so such a target never gets
		 * an FAInfo entry here.
		 */
		private void newOrModifiedTarget(TargetEvent event, boolean modified) {
			TargetInstance targetInstance = event.getTarget();
			TargetID targetId = targetInstance.getID();
			Credential credentials = getFATargetCredentials(targetInstance);
			if (credentials == null) {
				String desc = modified ? "modified" : "new";
				logger.info(getClass().getSimpleName() + ": Ignoring a " + desc
						+ " target [" + targetId + "] has it has no credentials");
				return;
			}

			if (modified) {
				logger.info(getClass().getSimpleName()
						+ ": Modifying a connection for target [" + targetId
						+ "]");

			} else {
				logger.info(getClass().getSimpleName()
						+ ": Adding a new connection for target [" + targetId
						+ "]");
			}

			ForwarderAgent oldAgent = null;
			FAInfo info;

			// Lookup and insert happen as one step under the map lock, so two events for the same
			// target share one FAInfo instead of each creating its own.
			synchronized (forwarderAgents) {
				info = forwarderAgents.get(targetId);
				if (info == null) {
					info = new FAInfo();
					forwarderAgents.put(targetId, info);
				} else {
					oldAgent = info.agent;
				}
			}

			// The return value tells whether a pending recalculation was cancelled, and that
			// decides below whether the retry delay advances.
			boolean cancelled = TargetManager.getInstance()
					.cancelRecalcDynamic(targetId);
			
			boolean scheduleRetryEnabled = forwarderInitialTORetryDelay.get()>0;
			int nextDelay = 0;
			if ( scheduleRetryEnabled) {
				// When a scheduled recalculation was cancelled and a delay is already set, the
				// delay is kept as it is. Otherwise it advances: for example, with lastRetryDelay
				// 60 and nothing cancelled it becomes 120, while a cancelled recalc with
				// lastRetryDelay 60 keeps 60.
				if (!cancelled || info.lastRetryDelay == 0) {
					info.lastRetryDelay = getDelayForTORetry(info.lastRetryDelay);
				}
				nextDelay = info.lastRetryDelay;
			}

			ForwarderAgent fAgent = createNewForwarderAgent(targetInstance,
					credentials, nextDelay);
			if (logger.isDebugEnabled()) {
				logger.debug("New FA created: " + fAgent);
			}

			faupLogger
					.info("Created a new connection for "
							+ fAgent.getTargetId()
							+ " ("
							+ System.identityHashCode(fAgent)
							+ ") WL="
							+ fAgent.getWhiteList());

			// The new agent is stored in the shared FAInfo before the old one is stopped. The
			// connection listener is added before connect, so an early onConnect still resets the
			// retry delay.
			info.agent = fAgent;
			ForwarderHandlers.resetCounter(targetInstance.getID());

			fAgent.addConnectionListener(new FAConnectionListener(info));

			info.liveCounter++;
			
			// Only replaced agents reach this point; on a first creation oldAgent is null and
			// nothing is stopped.
			if (oldAgent != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(getClass().getSimpleName()
							+ ": Stopping old instance of forwarder agent");
				}

				oldAgent.stop("a new connection was created");
				faupLogger.info("Old connection stopped for "
						+ fAgent.getTargetId() + " ("
						+ System.identityHashCode(oldAgent) + ")");
			}

			try {
				// A non-master target still gets its agent stored in the map but is never
				// connected; a later IsMaster change to true creates a new agent and connects that
				// one.
				if (targetInstance.isMaster()) {
					fAgent.connect();
					faupLogger
							.info("The new connection started for "
									+ fAgent.getTargetId()
									+ " ("
									+ System.identityHashCode(fAgent)
									+ ") connect="
									+ fAgent.isConnected()
									+ (!fAgent.isConnected() ? ": "
											+ fAgent.getConnectionMessages()
											: ""));
				} else {
					logger.info("Not connectiong [" + targetId
							+ "] becuase target is not master");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				if (logger.isDebugEnabled()) {
					logger.debug("Connection to " + targetId
							+ " was interrupted when waiting for connection", e);
				}
			}

		}

		@Override
		public void deletedTarget(TargetEvent event) {
			TargetInstance targetInstance = event.getTarget();
			TargetID targetId = targetInstance.getID();
			if (!ForwarderManager.isForwarderAgentType(targetId))
				return;

			logger.info(getClass().getSimpleName()
					+ ": Removing connection for target ["
					+ event.getTarget().getID() + "]");

			FAInfo faInfo;
			synchronized (forwarderAgents) {
				// The entry is removed under the lock, but the agent is stopped after the lock is
				// released. The FAInfo and its retry state are dropped along with the entry.
				faInfo = forwarderAgents.remove(targetId);

			}

			faupLogger.info("Remove:  for [" + targetId + "]");
			stopFAIfSet(faInfo, "target was deleted");

		}

		/**
		 * Accepts null FAInfo or a null agent, which can occur for targets that never got
		 * credentials or whose agent was not yet assigned.
		 */
		private void stopFAIfSet(FAInfo faInfo, String reason) {
			if (faInfo != null) {
				ForwarderAgent forwarderAgent = faInfo.agent;
				if (forwarderAgent != null) {
					forwarderAgent.stop(reason);
				}
			}
		}

		@Override
		public void modifiedTarget(TargetModifyEvent event) {

			TargetInstance newTarget = event.getTarget();
			if (!ForwarderManager.isForwarderAgentType(newTarget.getID())) {
				return;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getSimpleName()
						+ ": Processing a modified forwarder agent target ["
						+ newTarget.getID() + "]");
			}

			TargetInstance oldTarget = event.getOld();
			Credential oldCredentials = getFATargetCredentials(oldTarget);
			Credential newCredentials = getFATargetCredentials(newTarget);
			// Runs for every modify event before the branches below, so the stored counter
			// advances even when no connection change follows.
			checkForIsMasterChange(event);

			if (newTarget.isMaster() != oldTarget.isMaster()) {

				if (!newTarget.isMaster()) {
					logger.info(getClass().getSimpleName()
							+ ": IsMaster changed to false for ["
							+ newTarget.getID() + "] so therefore disconnecting");
					faupLogger.info("Modify: " + UPDATE.IS_MASTER
							+ "=FASLE for [" + newTarget.getID() + "]");

					// Stops the agent but leaves the FAInfo in the map, so the metrics keep
					// listing the target and its retry state is kept.
					FAInfo faInfo = forwarderAgents.get(newTarget.getID());
					stopFAIfSet(faInfo, "the forwarder is no longer a master");
				} else {
					logger.info(getClass().getSimpleName()
							+ ": IsMaster changed to true so therefore connecting ["
							+ newTarget.getID() + "]");
					faupLogger.info("Modify: " + UPDATE.IS_MASTER
							+ "=TRUE for [" + newTarget.getID() + "]");

					newOrModifiedTarget(event, true);
				}
			} else if (oldCredentials == null && newCredentials == null) {
				faupLogger.info("Modify: " + UPDATE.CREDENTIAL
						+ "=NULL for [" + newTarget.getID() + "]");

				return;
			} else if (oldCredentials == null && newCredentials != null) {

				faupLogger.info("Modify: " + UPDATE.CREDENTIAL
						+ "=NEW for [" + newTarget.getID() + "]");

				newOrModifiedTarget(event, true);

			} else if (oldCredentials != null && newCredentials == null) {
				logger.info(getClass().getSimpleName()
						+ ": Modify target removed crednetials from ["
						+ newTarget.getID() + "] so disconnecting it");
				faupLogger.info("Modify: " + UPDATE.CREDENTIAL
						+ "=REMOVED for [" + newTarget.getID() + "]");

				// Like the non-master case, the agent is stopped but the entry stays in the map.
				FAInfo faInfo = forwarderAgents.get(newTarget.getID());
				stopFAIfSet(faInfo, "credentials were removed from the target");
			} else {
				// Only the last branch reaches here, with both credential sets present; the second
				// argument to getChangedProps is passed through unchanged.
				List<TargetProperties.ChangedTargetProperty> changedProps = oldTarget
						.getProperties().getChangedProps(
								newTarget.getProperties(), true);
				boolean changed = changedProps != null && !changedProps.isEmpty();
				if (!changed
						&& oldCredentials.getProperties().equals(
								newCredentials.getProperties())) {

					boolean reclacOperation = event.getOperation() == TargetEvent.Operation.RECALC_TARGET;

					// We also reconnect if it is not connected
					FAInfo faInfo = forwarderAgents.get(oldTarget.getID());
					ForwarderAgent forwarderAgent = null;
					boolean connected = false;
					if (faInfo != null && faInfo.agent != null) {
						forwarderAgent = faInfo.agent;
						connected = forwarderAgent.isConnected();
					}

					// Either case replaces the agent through newOrModifiedTarget: an explicit
					// recalculation request, or an existing agent that is no longer connected. A
					// target whose FAInfo is missing is left alone.
					if (reclacOperation
							|| (forwarderAgent != null && !connected)) {

						String updateReason = reclacOperation ? "REQUEST" : "RECONNECT";

						logger.info(getClass().getSimpleName()
								+ ": Retrying to connect for ["
								+ newTarget.getID() + "]");
						faupLogger.info("Modify: " + UPDATE.PROPS + "="+updateReason+" for ["
								+ newTarget.getID() + "]");

						newOrModifiedTarget(event, true);

					} else {
						faupLogger.info("Modify: " + UPDATE.PROPS
								+ "=SAME for [" + newTarget.getID() + "]");
					}
				} else {

					if (changed) {
						logger.info(getClass().getSimpleName()
								+ ": Target definition modified for ["
								+ newTarget.getID() + "]");
						StringBuilder sb = new StringBuilder();
						// Builds a comma-separated summary such as "NEW: paaswl1 (value), MOD:
						// port, REM: x"; a value is appended only for property names that carry
						// WHITELIST_PROPERTY_PREFIX.
						for (TargetProperties.ChangedTargetProperty prop : changedProps) {
							if(sb.length() !=0){
								sb.append(", ");
							}
							if (prop.isRemoved()) {
								sb.append("REM: " + prop.getName());
							} else {
								String action = prop.isNew() ? "NEW" : "MOD";
								sb.append(action + ": " + prop.getName());
								if (prop.getName().startsWith(
										ForwarderManager.WHITELIST_PROPERTY_PREFIX)) {
									sb.append(" (");
									sb.append(prop.getValue());
									sb.append(")");
								}
							}
						}
						faupLogger
								.info("Modify: " + UPDATE.PROPS + "=MODIFY for ["
										+ newTarget.getID() + "]: "
										+ sb.toString());
					} else {
						logger.info(getClass().getSimpleName()
								+ ": Crednetials were modified for ["
								+ newTarget.getID() + "]");

						faupLogger.info("Modify: " + UPDATE.CREDENTIAL
								+ "=MODIFY for [" + newTarget.getID() + "]");
					}
					newOrModifiedTarget(event, true);
				}
			}
		}

		/**
		 * Only acts on ExtendedTargetModifyEvent instances whose COUNTER attribute is a Long. A
		 * counter lower than the stored one, or equal to it and above zero, is logged as a
		 * warning, and the stored value moves only forward. With 5 stored, 5 warns and is not
		 * stored, 7 is stored, and 0 against 0 is silent.
		 */
		private void checkForIsMasterChange(TargetModifyEvent event) {
			if (event instanceof ExtendedTargetModifyEvent) {
				Map<String, Object> attributes = ((ExtendedTargetModifyEvent) event)
						.getAttributes();
				Object value = attributes.get("COUNTER");
				if (value instanceof Long) {
					long counter = (Long) value;
					TargetID targetId = event.getTarget().getID();
					// Locks on the ForwarderManager class, which joins the read, compare and
					// update into one step for all threads.
					synchronized (ForwarderManager.class) {
						long oldCounter = getIsMasterCounter(targetId);
						if (counter < oldCounter
								|| (counter > 0l && counter == oldCounter)) {
							logger.warn("New IS_MASTER counter (" + counter
									+ ") is smaller or equal to"
									+ " the current counter (" + oldCounter
									+ ")");
						}

						if (counter > oldCounter) {
							updateIsMasterCounter(targetId, counter);
						}
					}
				}
			}
		}

		private long getIsMasterCounter(TargetID targetId) {
			return ForwarderAgentStateManager.getInstance().getIsMasterCounter(
					targetId);
		}

		/**
		 * A failure while persisting is logged and swallowed, so modifiedTarget carries on with
		 * the event.
		 */
		private void updateIsMasterCounter(TargetID targetId, long counter) {
			try {
				ForwarderAgentStateManager.getInstance()
						.updateIsMasterCounter(targetId, counter);
			} catch (Exception e) {
				logger.error("Failed to update the IS_MASTER counter to: "
						+ counter, e);
			}
		}

		/**
		 * Cleaned targets and status changes have no effect on connections; only new, deleted and
		 * modified events do.
		 */
		@Override
		public void cleandTarget(TargetEvent event) {
		}

		@Override
		public void targetStatusChange(TargetStatusEvent event) {
		}

		@Override
		public String getName() {
			return getClass().getSimpleName();
		}

		@Override
		public int getPriority() {
			return 30;
		}

	}

	
	private class ForwarderStatusMetric extends MetricProjection {

		private MetricColDefn[] columns = {
				new MetricColDefn("TargetName", ColTypes.COLTYPES.STRING_TYPE
						.getInstance()),
				new MetricColDefn("Status", ColTypes.COLTYPES.INTEGER_TYPE.getInstance()) };

		@Override
		public String metricName() {
			return "OracleForwarderStatus";
		}

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		/**
		 * Writes one row per map entry: the target name and 1 when its agent reports connected,
		 * otherwise 0. An entry whose agent is still null reports 0.
		 */
		@Override
		public void metricValues(FetchWriter fetch) {
			Object[] values;
			// Go through each forwarder agent
			for (Map.Entry<TargetID, FAInfo> e : ForwarderManager.this.forwarderAgents
					.entrySet()) {
				values = new Object[columns.length];
				
				values[0] = e.getKey().getName();
				int connected = 0;
				FAInfo faInfo = e.getValue();
				if(faInfo !=null){
					ForwarderAgent localAgent = faInfo.agent;
					if(localAgent!=null){
						connected = localAgent.isConnected()? 1 : 0;
					}
					values[1] = connected;
				}
				
				
				fetch.row(values);
			}
		}

		@Override
		public String metricComment() {
			return "For each instance of an oracle forwarder, "
					+ "returns the status column";
		}
	}

	public static class TunnelMetric extends MetricProjection {

		public enum TYPE {
			Ping, Upload;
		}

		/**
		 * Holds the per-collection history for each TYPE name, kept in bounded lists of 200
		 * entries. It is filled by compute and read directly by the chart builder.
		 */
		Map<String, List<Long>> bytesReceivedByType = new HashMap<String, List<Long>>();

		/**
		 * Running byte totals since the last non-RTM collection; recordBytesForPayload adds to
		 * them.
		 */
		AtomicLong pingBytes = new AtomicLong();
		AtomicLong uploadBytes = new AtomicLong();

		private static final MetricColDefn[] columns = {
				new MetricColDefn("PingBytes[In]", ColTypes.COLTYPES.LONG_TYPE
						.getInstance()),
				new MetricColDefn("UploadBytes[In]", ColTypes.COLTYPES.LONG_TYPE
						.getInstance()) };

		@Override
		public String metricName() {
			return "TunnelMetric";
		}

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		/**
		 * Always reports the current totals. Only a collection where isCollectionRTM is false
		 * appends them to the history and zeroes the counters, so RTM reads do not consume the
		 * data. The totals are read and zeroed in one atomic step per counter.
		 */
		@Override
		public void metricValues(FetchWriter fetch) {

			Long[] values = new Long[columns.length];
			if (fetch.isCollectionRTM()) {
				values[0] = this.pingBytes.get();
				values[1] = this.uploadBytes.get();
			} else {
				values[0] = this.pingBytes.getAndSet(0);
				values[1] = this.uploadBytes.getAndSet(0);
				compute(TYPE.Ping, values[0]);
				compute(TYPE.Upload, values[1]);
			}

			fetch.row(values);
		}

		/**
		 * Creates the bounded list for a payload type the first time it is seen. Once 200 entries
		 * are reached, the BoundedLinkedList governs what happens.
		 */
		private void compute(ForwarderManager.TunnelMetric.TYPE payload,
				Long values) {
			List<Long> elements = this.bytesReceivedByType
					.get(payload.name());
			if (elements == null) {
				this.bytesReceivedByType.put(payload.name(),
						elements = new BoundedLinkedList(200));
			}
			elements.add(values);

		}

		/**
		 * Every TYPE other than Ping, which today is only Upload, is counted into uploadBytes.
		 */
		public synchronized void recordBytesForPayload(TYPE payload, long bytes) {
			if (TYPE.Ping == payload) {
				this.pingBytes.addAndGet(bytes);
			} else {
				this.uploadBytes.addAndGet(bytes);
			}
		}

		@Override
		public int cycle() {
			return 30;
		}

		@Override
		public String metricComment() {
			return "Amount of data processed by the forwarder";
		}

		@Override
		public List<MetricChartBuilder> getMetricCharts() {
			ArrayList<MetricChartBuilder> chartsLibrary = new ArrayList<MetricChartBuilder>(
					1);

			MetricLineChartBuilder<Long> inAndOutBoundChart = new MetricLineChartBuilder<Long>() {

				@Override
				public synchronized Map<String, List<Long>> getLineChartElements() {
					return TunnelMetric.this.bytesReceivedByType;
				}

				@Override
				public String getChartName() {
					return "Tunnel Data Flow";
				}

				@Override
				public String getChartDescription() {
					return "The data flow over the ssh tunnel";
				}

				@Override
				public String getYaxisTitle() {
					return "Bytes Received";
				}

				@Override
				public String getXaxisTitle() {
					return "Time in seconds";
				}

				@Override
				public String getChartTitle() {
					return "Tunnel Data Flow";
				}

				// Label count comes from the first list in the map, so all series are assumed to
				// have the same length. For example, three stored samples give the labels "0",
				// "30" and "60".
				@Override
				public List<String> getGroupNames(
						Map<String, List<Long>> elements) {
					ArrayList<String> names = new ArrayList<String>();
					Collection<List<Long>> values = elements.values();
					if (!values.isEmpty()) {
						int size = values.iterator().next().size();
						int tim = 0;
						for (int i = 1; i <= size; i++, tim += 30) {
							names.add(Integer.toString(tim));
						}
					}
					return names;
				}

			};
			chartsLibrary.add(inAndOutBoundChart);
			return chartsLibrary;
		}

	}

	private class ForwarderAgentConnectionMetric extends MetricProjection {

		/**
		 * Column order must match the value indices written in metricValues. The messages column
		 * name includes ForwarderAgent.getLastMessageListSize(), which is read when this metric is
		 * constructed.
		 */
		private MetricColDefn[] columns = {
				new MetricColDefn("Target", ColTypes.COLTYPES.TARGETID_TYPE
						.getInstance()),
				new MetricColDefn("LiveCounter", ColTypes.COLTYPES.INTEGER_TYPE
						.getInstance()),
				new MetricColDefn("#Starts", ColTypes.COLTYPES.INTEGER_TYPE
						.getInstance()),
				new MetricColDefn("LastStartTS", ColTypes.COLTYPES.DATE_TYPE
						.getInstance()),
				new MetricColDefn("IsConnected", ColTypes.COLTYPES.BOOLEAN_TYPE
						.getInstance()),
				new MetricColDefn("OutQueueSize", ColTypes.COLTYPES.INTEGER_TYPE
						.getInstance()),
				new MetricColDefn("Last_"
						+ ForwarderAgent.getLastMessageListSize()
						+ "_Connection_Messages", ColTypes.COLTYPES.STRING_TYPE
						.getInstance()),
				new MetricColDefn("Connection_Metrics", ColTypes.COLTYPES.STRING_TYPE
						.getInstance()),
				new MetricColDefn("Proxy_Configuration", ColTypes.COLTYPES.STRING_TYPE
						.getInstance()),
				new MetricColDefn("Proxy_Metrics", ColTypes.COLTYPES.STRING_TYPE
						.getInstance()) };

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		@Override
		public String metricName() {
			return "ForwarderAgents";
		}

		@Override
		public String metricComment() {
			return "List the forwarder agents";
		}

		/**
		 * Skips entries whose agent is not yet assigned. Three map-valued columns are flattened
		 * by propValues, and only the proxy metrics get timestamp formatting.
		 */
		@Override
		public void metricValues(FetchWriter fetch) {
			Set<Map.Entry<TargetID, FAInfo>> infoSet = ForwarderManager.this.forwarderAgents
					.entrySet();
			for (Map.Entry<TargetID, FAInfo> entry : infoSet) {
				FAInfo faInfo = entry.getValue();
				ForwarderAgent agent = faInfo.agent;
				if (agent == null) {
					continue;
				}
				Object[] values = new Object[columns.length];
				values[0] = entry.getKey();
				values[1] = faInfo.liveCounter;
				values[2] = agent.getStartCount();
				values[3] = new Date(agent.getLastStartTS());
				values[4] = agent.isConnected();
				values[5] = agent.getOutQueueSize();
				values[6] = agent.getConnectionMessages();
				values[7] = propValues(agent.getConnectionMetrics(), false);
				values[8] = propValues(agent.getLatestProxyConfig(), false);
				values[9] = propValues(agent.getLatestProxyMetrics(), true);
				fetch.row(values);
			}
		}

		/**
		 * Writes each entry as key='value' on its own line, with keys sorted so the output order
		 * is stable. A null map gives an empty string. For proxy metrics of TIMESTAMP type, a
		 * positive numeric value is formatted through GeneralUtils.getTimestamp; unparsable text
		 * falls back to -1 and is left unchanged.
		 */
		protected String propValues(Map<String, String> props,
				boolean proxy_metrics) {
			if (props == null) {
				return "";
			}
			StringBuilder writer = new StringBuilder();
			List<String> keys = new LinkedList<String>(props.keySet());
			Collections.sort(keys);
			for (String prop : keys) {
				writer.append(prop);
				writer.append("='");
				String value = props.get(prop);
				if (proxy_metrics) {
					ProxyMetrics metric = getProxyMetric(prop);
					if (metric != null
							&& metric.getType() == ProxyMetrics.Type.TIMESTAMP) {
						long timestamp = GeneralUtils.parseLong(value, -1l);
						if (timestamp > 0) {
							value = GeneralUtils.getTimestamp(timestamp);
						}
					}

				}
				writer.append(value);
				writer.append("'\n");
			}

			return writer.toString();
		}

		/**
		 * Enum valueOf throws for names that are not ProxyMetrics constants. Those names yield
		 * null and are printed raw.
		 */
		private ProxyMetrics getProxyMetric(String prop) {
			ProxyMetrics metric = null;
			try {
				metric = ProxyMetrics.valueOf(prop);
			} catch (Exception e) {

			}
			return metric;
		}
	}

	/**
	 * Holds the FAInfo and not the agent, so a successful connect resets the delay state shared by
	 * all agents of that target.
	 */
	private class FAConnectionListener implements
			ForwarderAgent.ConnectionListener {
		private FAInfo faInfo;

		public FAConnectionListener(FAInfo faInfo) {
			this.faInfo = faInfo;
		}

		@Override
		public void onConnect(TargetID targetId) {
			if (this.faInfo != null) {
				this.faInfo.lastRetryDelay = 0;
				if (logger.isDebugEnabled()) {
					logger.debug("Reset lastRetryDelay to zero for "
							+ this.faInfo.agent);
				}
			}
		}

		@Override
		public void onDisconnect(TargetID targetId) {
		}
	}
	
	private class ForwarderAgentRecentWhitelistViolations extends MetricProjection {

		private MetricColDefn[] columns = {
				new MetricColDefn("TargetID", ColTypes.COLTYPES.TARGETID_TYPE
						.getInstance()),
				new MetricColDefn("ViolationMap", ColTypes.COLTYPES.STRING_TYPE
						.getInstance()), };

		@Override
		public String metricName() {
			return PROJ_FORWARDER_AGENTS_RECENT_WHITE_LIST_VIOLATIONS;

		}

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		/**
		 * Writes one row per target in ForwarderHandlers' violations map, with the map rendered as
		 * a string by StringUtils.printMapToStr.
		 */
		@Override
		public void metricValues(FetchWriter fetch) {
			
			Object[] values;
			Map<TargetID, FixedHashMap<String, String>> violationsMap = ForwarderHandlers.getViolationsMap();
			for (Map.Entry<TargetID, FixedHashMap<String, String>> e : violationsMap.entrySet()) {
				values = new Object[columns.length];
				values[0] = e.getKey();
				values[1] = StringUtils.printMapToStr(e.getValue());
				fetch.row(values);
			}
			
		}

		@Override
		public String metricComment() {
			return "Recent whitelist violations";
		}
	}



	private class ForwarderAgentWhiteListMetric extends MetricProjection {

		private MetricColDefn[] columns = {
				new MetricColDefn("Target", ColTypes.COLTYPES.TARGETID_TYPE
						.getInstance()),
				new MetricColDefn("White_List", ColTypes.COLTYPES.STRING_TYPE
						.getInstance(), true) };

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		@Override
		public String metricName() {
			return PROJ_FORWARDER_AGENTS_WHITE_LIST;
		}

		@Override
		public String metricComment() {
			return "List the white-list for each forwarder agent";
		}

		@Override
		public void metricValues(FetchWriter fetch) {
			metricValues(fetch, null);
		}

		/**
		 * Optional CTX_TARGET_NAME and CTX_TARGET_TYPE context properties filter the rows. When
		 * both are given, both must match, and a missing property places no limit on that field.
		 * The plain metricValues overload passes null, which lists every target.
		 */
		@Override
		public void metricValues(FetchWriter fetch, Properties context) {
			String filterTargetName = null;
			String filterTargetType = null;
			if (context != null) {
				filterTargetName = context
						.getProperty("CTX_TARGET_NAME");
				filterTargetType = context
						.getProperty("CTX_TARGET_TYPE");
			}
			Set<Map.Entry<TargetID, FAInfo>> infoSet = ForwarderManager.this.forwarderAgents
					.entrySet();
			for (Map.Entry<TargetID, FAInfo> entry : infoSet) {
				TargetID targetId = entry.getKey();
				if ((filterTargetName != null && !targetId.getName().equals(
						filterTargetName))
						|| (filterTargetType != null && !targetId
								.getTypeName().equals(filterTargetType))) {
					continue;
				}

				FAInfo faInfo = entry.getValue();
				ForwarderAgent agent = faInfo.agent;
				if (agent == null) {
					continue;
				}
				Object[] values = new Object[columns.length];
				values[0] = targetId;
				values[1] = agent.getWhiteList();
				fetch.row(values);
			}
		}

	}
}
