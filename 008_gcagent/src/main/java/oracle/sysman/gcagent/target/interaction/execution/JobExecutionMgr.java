/*
 * Launches one OS command per instance as a tracked job and keeps a process-wide registry of every
 * such job. call() registers the job ID as Submitted, builds a plain or authenticated channel from
 * the auth scheme, starts the command with streaming I/O, records the child pid and start time as
 * Running, and returns a JobTask through which callers read stdout and stderr, wait for exit or
 * terminate. The static jobs set and jobStatus map are shared by all instances, and jobStatus is
 * only touched under the jobs monitor; termination or a failed launch removes the entry again.
 * JobMetric and getJobStatusList read snapshots of that registry, while a singleton drives startup
 * and shutdown of the Nmo health check.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.sysman.emSDK.agent.auth.AuthMessage;
import oracle.sysman.emSDK.agent.auth.InvalidAuthSchemeException;
import oracle.sysman.emSDK.agent.auth.TMAgentUserAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHAuthScheme;
import oracle.sysman.emSDK.agent.auth.TMSSHHostInfo;
import oracle.sysman.emSDK.agent.channel.ChannelFactory;
import oracle.sysman.emSDK.agent.channel.OSChannel;
import oracle.sysman.emSDK.agent.channel.OSSecureChannel;
import oracle.sysman.emSDK.agent.client.exception.AgentOperationMsgID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.common.OSUtil;
import oracle.sysman.gcagent.healthmon.NmoHealthTaskFactory;
import oracle.sysman.gcagent.healthmon.NmoStatus;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.sshclient.SSHConnectionPool;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.tmmain.event.AgentEvents;
import oracle.sysman.gcagent.tmmain.lifecycle.AgentStartupException;
import oracle.sysman.gcagent.tmmain.policy.Policy;
import oracle.sysman.gcagent.tmmain.policy.PolicyManager;
import oracle.sysman.gcagent.util.auth.AuthenticatorStats;
import oracle.sysman.gcagent.util.channel.OSSecureChannelStats;
import oracle.sysman.gcagent.util.channel.OSStreamingChannel;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.jobs.JobTypes;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.resource.work.ToDoSet;
import oracle.sysman.gcagent.util.streams.PipeStreamStats;
import oracle.sysman.gcagent.util.streams.StreamManager;

public class JobExecutionMgr implements Action<JobExecutionMgr.JobTask> {
	/**
	 * Thrown by removeJobId when the ID is not in the tracked set; the message is the JobID's
	 * string form.
	 */
	public static class NoSuchJobIdException extends Exception {
		public NoSuchJobIdException(final JobID jobId) {
			super(jobId.toString());
		}
	}

	/**
	 * Wraps the IOException raised while starting a command in call(); the message is either the
	 * I/O text or an authentication message.
	 */
	public static class JobExecutionException extends Exception {
		public JobExecutionException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * A subtype of JobExecutionException, so handlers catching the parent also catch this one.
	 */
	public static class RemoteCacheOutOfSyncException extends JobExecutionException {
		public RemoteCacheOutOfSyncException(String message, final Throwable cause) {
			super(message, cause);
		}
	}

	public static class JobsQuiescingException extends Exception {
	}

	/**
	 * Keeps the AuthMessage so callers can report its message ID as well as its text; the
	 * constructor dereferences it, so it must not be null.
	 */
	public static class AuthenticatedJobExecutionException extends JobExecutionException {
		private AuthMessage message;

		public AuthenticatedJobExecutionException(AuthMessage message, Throwable cause) {
			super(message.getMessage(), cause);
			this.message = message;
		}

		public String getAuthMessageID() {
			return message.getMessageID().toString();
		}
	}

	/**
	 * Lifecycle labels shown in the metric and job list; toString yields the display text.
	 */
	private enum STATUS {
		SUBMITTED("Submitted"), RUNNING("Running"), COMPLETED("Completed"), FAILED("Failed");

		private String statusCode;

		STATUS(String code) {
			statusCode = code;
		}

		public String toString() {
			return statusCode;
		}
	};

	/**
	 * IDs of tracked jobs; its monitor is the one lock for both this set and jobStatus, and it
	 * also accepts the completion callback from runWhenAllDone.
	 */
	private static ToDoSet<JobID> jobs = new ToDoSet<JobID>();
	/**
	 * Per-job details keyed by the same IDs; addJobId and removeJobId change both collections
	 * together, while updateJobIdStatus can create an entry on its own.
	 */
	private static Map<JobID, JobStatus> jobStatus = new HashMap<JobID, JobStatus>();
	/**
	 * Volatile so the double-checked locking in getInstance never publishes a partly built object.
	 */
	private static volatile JobExecutionMgr instance;
	/**
	 * When true, the job constructor throws JobSystemDisabled, so no job can be created.
	 */
	public static final ConfigProperty<Boolean> disableJobSystem = Config.newBooleanProperty("_disableJobSystem", false);
	/**
	 * Passed to SSHConnectionPool.initialize at startup; defaults to 0.
	 */
	private static final ConfigProperty<Integer> SSH_USER_CONNECTION_LIMIT = Config.newIntProperty("sshclientUserConnectionLimit", 0);

	/**
	 * Publishes the registry as a seven-column metric; the column order here must match the
	 * indices of the values array filled in metricValues.
	 */
	static class JobMetric extends MetricProjection {
		private final MetricColDefn[] columns =
            { new MetricColDefn("JobID", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("Description", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("Pid", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("command", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("Status", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("JobType", ColTypes.COLTYPES.STRING_TYPE.getInstance()),
				new MetricColDefn("Duration[seconds]", ColTypes.COLTYPES.DOUBLE_TYPE.getInstance()), };

		@Override
		public MetricColDefn[] metricColumnNames() {
			return columns;
		}

		@Override
		public String metricName() {
			return "JobSystem"; //$NON-NLS-1$
		}

		@Override
		public String metricComment() {
			return "Listing of Job commands currently executing at the agent"; //$NON-NLS-1$
		}

		@Override
		public void metricValues(FetchWriter fetch) {
			// same lock that guards every other access to jobStatus
			synchronized (jobs) {
				double elapsedTime = 0.0;
				for (Map.Entry<JobID, JobStatus> e : jobStatus.entrySet()) {
					Object[] values = new Object[7];
					JobID id = e.getKey();
					JobStatus status = e.getValue();
					int childPid = status.getChildPid();
					values[0] = id.getJobID();
					values[1] = id.getDescription();
					// A pid of 0 means none is known, as for Submitted entries or plain channels,
					// and is shown as an empty cell.
					values[2] = childPid == 0 ? "" : Integer.toString(childPid);
					values[3] = status.getCommand();
					values[4] = status.getStatus();
					values[5] = status.getJobType().getDescription();
					/** while job is running start time will not be zero. **/
					elapsedTime = status.getStartTimeMS() > 0 ? (System.currentTimeMillis() - status.getStartTimeMS()) / 1000.0 : 0.0;
					// Example: a job started 2500 ms before this fetch reports 2.5 seconds; a
					// Submitted entry, still at start time 0, reports 0.0.
					values[6] = elapsedTime;

					fetch.row(values);
				}
			}
		}
	}

	/**
	 * Mutable record for one job; command and type are fixed at construction, and pid, status and
	 * start time change only through updateJobIdStatus under the jobs lock.
	 */
	private static class JobStatus {
		private int childPid;
		private String command;
		private STATUS status;
		private JobTypes jobType;
		/** Start Time in milliseconds **/
		private long startTimeMS;

		protected JobStatus(String command, int pid, STATUS status, JobTypes type) {
			this.command = command;
			this.status = status;
			childPid = pid;
			jobType = type;
			// Stays 0 until call() records the Running transition.
			startTimeMS = 0;
		}

		public String getCommand() {
			return command;
		}

		public String getStatus() {
			return status.toString();
		}

		public void setStatus(STATUS s) {
			status = s;
		}

		public int getChildPid() {
			return childPid;
		}

		public void setChildPid(int pid) {
			childPid = pid;
		}

		public JobTypes getJobType() {
			return jobType;
		}

		public long getStartTimeMS() {
			return startTimeMS;
		}

		public void setStartTimeMS(long startTimeMS) {
			this.startTimeMS = startTimeMS;
		}
	}

	/**
	 * Handle returned by call() for a started command; the constructor casts the channel to
	 * OSStreamingChannel, so every channel passed in must implement it.
	 */
	public static class JobTask {
		/**
		 * Number of bytes a caller can unread on the stdout and stderr wrappers.
		 */
		private static final int JOBTASK_PUSHBACK_BUFFER_SIZE = 20;
		private JobID id;
		private OSChannel channel;
		private OSStreamingChannel streamingChannel;
		private PushbackInputStream pushbackStdout;
		private PushbackInputStream pushbackStderr;
		private boolean privileged;
		private AuthenticatorStats authenticatorStats;
		private PipeStreamStats pipeStatsToAgent;
		private PipeStreamStats pipeStatsFromAgent;
		/**
		 * Set at launch from the secure channel's auth error message, so callers can decide
		 * whether to retry.
		 */
		private boolean retriableError;

		public JobTask(JobID jobId, OSChannel channel, boolean isPrivileged, boolean retriableError) {
			this.id = jobId;
			this.channel = channel;
			this.streamingChannel = (OSStreamingChannel) channel;
			this.privileged = isPrivileged;
			this.authenticatorStats = null;
			this.pipeStatsToAgent = null;
			this.pipeStatsFromAgent = null;
			this.retriableError = retriableError;
		}

		private JobID getId() {
			return id;
		}

		private OSChannel getChannel() {
			return channel;
		}

		private OSStreamingChannel getStreamingChannel() {
			return streamingChannel;
		}

		public OutputStream getChannelStdInStream() {
			return streamingChannel.getOutputStream();
		}

		/**
		 * Wraps stdout once and caches it, so every caller shares one pushback buffer and bytes
		 * unread by one reader are seen by the next; a stream that already supports pushback is
		 * used as it is.
		 */
		public PushbackInputStream getChannelStdOutStream() {
			if (null != pushbackStdout) {
				return pushbackStdout;
			}

			InputStream channelStream = streamingChannel.getInputStream();
			if (channelStream instanceof PushbackInputStream) {
				pushbackStdout = (PushbackInputStream) channelStream;
			} else {
				pushbackStdout = new PushbackInputStream(channelStream, JOBTASK_PUSHBACK_BUFFER_SIZE);
			}
			return pushbackStdout;
		}

		/**
		 * Same lazy, cached wrapping as stdout, applied to the error stream.
		 */
		public PushbackInputStream getChannelStdErrStream() {
			if (null != pushbackStderr) {
				return pushbackStderr;
			}

			InputStream channelStream = streamingChannel.getErrorStream();
			if (channelStream instanceof PushbackInputStream) {
				pushbackStderr = (PushbackInputStream) channelStream;
			} else {
				pushbackStderr = new PushbackInputStream(channelStream, JOBTASK_PUSHBACK_BUFFER_SIZE);
			}
			return pushbackStderr;
		}

		/**
		 * Blocks until the command ends and returns the exit code reported by the channel.
		 */
		public int waitFor() throws Exception {
			return streamingChannel.waitFor();
		}

		/**
		 * Stops the process and then drops the job from the registry; if the ID is already gone,
		 * for example after deleteJob or an earlier terminate, the exception is only traced.
		 */
		public void terminate() {
			streamingChannel.terminate();

			if (id != null) {
				try {
					removeJobId(id);
				} catch (NoSuchJobIdException e) {
					logger.trace(e.getMessage(), e);
				}
			}
		}

		public int terminate(TMAuthScheme authScheme) throws InvalidAuthSchemeException {
			// Without a scheme the job is ended through the plain path and 0 is returned.
			if (authScheme == null) {
				terminate();
				return 0;
			}

			// A privileged job can only be stopped with an agent-user scheme; any other scheme
			// type is rejected before anything is terminated.
			if (privileged && !(authScheme instanceof TMAgentUserAuthScheme)) {
				throw new InvalidAuthSchemeException("Non-privileged request cannot be used to terminate a privileged operation");
			}

			// Returned unchanged whenever the channel is not secure.
			int exitCode = -1;

			// On a secure channel the scheme is used for termination and the channel's exit code
			// is returned, then the job is deregistered.
			if (channel instanceof OSSecureChannel) {
				OSSecureChannel secureChannel = (OSSecureChannel) channel;

				exitCode = secureChannel.terminate(authScheme);

				if (id != null) {
					try {
						removeJobId(id);
					} catch (NoSuchJobIdException e) {
						logger.trace(e.getMessage(), e);
					}
				}
			} else if (privileged) {
				// A privileged job on a plain channel is ended without the scheme, still returning
				// -1; a non-privileged job on a plain channel is left running and stays
				// registered.
				terminate();
			}

			return exitCode;
		}

		/**
		 * Besides returning the secure channel's auth error, each call raises or clears the
		 * secure-channel agent event through generateAgentAlert; non-secure channels yield null
		 * with no event.
		 */
		public AuthMessage getAuthMessage() {
			AuthMessage retMsg = null;

			if (channel == null) {
				return null;
			}

			if (channel instanceof OSSecureChannel) {
				retMsg = ((OSSecureChannel) channel).getAuthErrorMsg();
				generateAgentAlert(retMsg);
			}

			return retMsg;
		}

		/**
		 * Simple class name identifying the kind of channel, or null when there is none.
		 */
		public String getChannelType() {
			return channel != null ? channel.getClass().getSimpleName() : null;
		}

		public AuthenticatorStats getAuthenticatorStats() {
			return authenticatorStats;
		}

		public void setAuthenticatorStats(AuthenticatorStats authStats) {
			this.authenticatorStats = authStats;
		}

		/**
		 * Returns the stats stored for the given direction, or null if none were set or the
		 * direction is neither TO_AGENT nor FROM_AGENT.
		 */
		public PipeStreamStats getPipeStats(StreamManager.StreamDirection direction) {
			PipeStreamStats pipeStats = null;
			switch (direction) {
				case TO_AGENT: {
					pipeStats = this.pipeStatsToAgent;
					break;
				}

				case FROM_AGENT: {
					pipeStats = this.pipeStatsFromAgent;
					break;
				}

				default:
					break;
			}
			return pipeStats;
		}

		public void setPipeStats(PipeStreamStats pipeStats, StreamManager.StreamDirection direction) {
			switch (direction) {
				case TO_AGENT: {
					this.pipeStatsToAgent = pipeStats;
					break;
				}

				case FROM_AGENT: {
					this.pipeStatsFromAgent = pipeStats;
					break;
				}

				default:
					break;
			}
		}

		public boolean hasRetriableError() {
			return retriableError;
		}
	}

	/**
	 * Copy of one registry entry made by getJobStatusList, so callers can read job data without
	 * holding the jobs lock; the status is already the display string.
	 */
	public static class JobList {
		JobID jobId;
		String jobCommand;
		private int childPid;
		String jobStatus;
		private JobTypes jobType;
		private long startTimeMS;

		@SuppressWarnings("valuetype")
		private JobList(JobID jobId, String jobCommand, int pid, String jobStatus, JobTypes type, long startTimeMS) {
			this.jobId = jobId;
			this.jobCommand = jobCommand;
			this.jobStatus = jobStatus;
			childPid = pid;
			jobType = type;
			this.startTimeMS = startTimeMS;
		}

		@SuppressWarnings("valuetype")
		public JobList(JobID jobId, JobStatus status) {
			this(jobId, status.getCommand(), status.getChildPid(), status.getStatus(), status.getJobType(), status.getStartTimeMS());
		}

		public String toString() {
			// Example: an NST job running ls is printed as JobList [<job id>:NST:ls].
			StringBuffer sbuf = new StringBuffer("JobList [").append(this.jobId.getJobID()).append(':').append(jobType.name()).append(':').append(this.jobCommand).append(']');
			return sbuf.toString();
		}

		public JobID getJobId() {
			return jobId;
		}

		public String getJobCommand() {
			return jobCommand;
		}

		public String getJobStatus() {
			return jobStatus;
		}

		public int getChildPid() {
			return childPid;
		}

		public String getJobType() {
			return jobType.name();
		}

		public long getJobStartTimeMS() {
			return startTimeMS;
		}

	}

	/**
	 * Thrown by the job constructor when the _disableJobSystem property is true.
	 */
	public class JobSystemDisabled extends Exception {
	}

	/**
	 * Thrown by addJobId when the ID is already tracked, for example when call() runs twice for
	 * one ID before the first entry is removed.
	 */
	public class DuplicateJobIdException extends Exception {
		public DuplicateJobIdException(final String message) {
			super(message);
		}
	}

	private static final Logger logger = LoggingManager.getLogger(JobExecutionMgr.class);
	/**
	 * Per-launch settings; on the singleton built by the no-arg constructor they all stay unset.
	 */
	private JobID jobId;
	/** authentication scheme to use when creating the authenticated channel. **/
	private TMAuthScheme authScheme;
	private String command;
	private String[] args;
	private Map<String, String> environment;
	private boolean redirectErrorStream;
	private JobTask taskHdl;
	/**
	 * True only for a TMAgentUserAuthScheme; such jobs run on a plain OS channel and can only be
	 * terminated with that scheme type.
	 */
	private boolean privilegedOperation;
	private JobTypes currentJobType;
	/**
	 * Inverts isInterruptible, so keep-alive jobs report that they cannot be interrupted.
	 */
	private boolean keepAlive = false;
	/**
	 * Together with an SSH scheme that names a host, selects the remote channel in
	 * getSecureChannel.
	 */
	private boolean isCmdExecutionMode;
	/**
	 * Attached to the authenticator stats gathered after launch.
	 */
	private int retryCount;

	/**
	 * Launches with no auth scheme, NST type, no keep-alive and no command-execution mode, so
	 * call() always uses a plain OS channel.
	 */
	public JobExecutionMgr(final JobID jobId, String command, String[] args, Map<String, String> environment, boolean redirectErrorStream) throws JobSystemDisabled {
		this(jobId, null, command, args, environment, redirectErrorStream, JobTypes.NST, false, false);
	}

	public JobExecutionMgr(final JobID jobId, TMAuthScheme authScheme, String command, String[] args, Map<String, String> environment, boolean redirectErrorStream, JobTypes type, boolean keepAlive, boolean isCmdExecutionMode) throws JobSystemDisabled {
		// Checked before any field is set, so a disabled job system never yields a usable job
		// object.
		if (disableJobSystem.get()) {
			throw new JobSystemDisabled();
		}
		this.jobId = jobId;
		this.authScheme = authScheme;
		this.command = command;
		this.args = args;
		this.environment = environment;
		this.redirectErrorStream = redirectErrorStream;
		// A null scheme means not privileged.
		this.privilegedOperation = authScheme != null ? authScheme instanceof TMAgentUserAuthScheme : false;
		this.currentJobType = type;
		this.keepAlive = keepAlive;
		this.isCmdExecutionMode = isCmdExecutionMode;
		this.retryCount = 0;
	}

	/**
	 * Public removal of a tracked job; throws NoSuchJobIdException if the ID is not present.
	 */
	public static void deleteJob(final JobID jobId) throws NoSuchJobIdException {
		removeJobId(jobId);
	}

	private void addJobId(final JobID jobId, String command, int pid, final STATUS status, JobTypes type) throws DuplicateJobIdException, JobsQuiescingException {
		synchronized (jobs) {
			if (jobs.contains(jobId)) {
				throw new DuplicateJobIdException("Job " + jobId.toString() + " already exists");
			}
			try {
				jobs.add(jobId);
			} catch (final ToDoSet.NewWorkProhibitedException nwpx) {
				throw new JobsQuiescingException();
			}
			jobStatus.put(jobId, new JobStatus(command, pid, status, type));
		}
	}

	/**
	 * Command and type are used only when no entry exists; otherwise the original command and type
	 * are kept and pid, status and start time are overwritten.
	 */
	private void updateJobIdStatus(final JobID jobId, String command, int pid, final STATUS status, JobTypes type, long startTimeMS) {
		synchronized (jobs) {
			JobStatus js = jobStatus.get(jobId);
			if (js == null) {
				js = new JobStatus(command, pid, status, type);
				js.setStartTimeMS(startTimeMS);
				jobStatus.put(jobId, js);
			} else {
				js.setChildPid(pid);
				js.setStatus(status);
				js.setStartTimeMS(startTimeMS);
			}
		}
	}

	/**
	 * Removes the ID from both collections; when the ID is absent it throws before jobStatus is
	 * touched.
	 */
	private static void removeJobId(final JobID jobId) throws NoSuchJobIdException {
		synchronized (jobs) {
			if (!jobs.remove(jobId)) { throw new NoSuchJobIdException(jobId); }

			jobStatus.remove(jobId);
		}
	}

	/**
	 * Copies every entry under the lock and returns the list outside it; the list is empty when no
	 * jobs are tracked.
	 */
	public static List<JobList> getJobStatusList() throws JobSystemDisabled {
		ArrayList<JobList> joblist;
		synchronized (jobs) {
			Set<Map.Entry<JobID, JobStatus>> jobset = jobStatus.entrySet();
			joblist = new ArrayList<JobList>(jobset.size());
			for (Map.Entry<JobID, JobStatus> j : jobset) {
				joblist.add(new JobList(j.getKey(), j.getValue()));
			}
		}
		return joblist;
	}

	/**
	 * Used only by getInstance; it skips the disabled check and leaves every per-launch field
	 * null.
	 */
	public JobExecutionMgr() {
	}

	public static JobExecutionMgr getInstance() {
		if (instance == null) {
			synchronized (JobExecutionMgr.class) {
				if (instance == null) {
					instance = new JobExecutionMgr();
				}
			}
		}
		return instance;
	}

	/**
	 * ID_AUTH_NMO_ROOT raises a critical secure-channel event and starts the Nmo health task; any
	 * other message, including null, raises a clear event. Any exception is logged and swallowed,
	 * so callers' flow is not interrupted.
	 */
	public static void generateAgentAlert(AuthMessage amesg) {
		try {
			if ((amesg != null) && amesg.getMessageID() == AgentOperationMsgID.ID_AUTH_NMO_ROOT) {
				if (logger.isDebugEnabled()) {
					logger.debug("Generating a critical for AGENT_SECURE_CHANNEL_STATUS agent event type");
				}

				AgentEvents.getInstance().addEvent(new AgentEvents.EventPayloadSecureChannel(AgentEvents.EventTypes.AGENT_SECURE_CHANNEL_STATUS, false));
				NmoHealthTaskFactory.getInstance().startScheduling();
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Generating a clear for AGENT_SECURE_CHANNEL_STATUS agent event type");
				}

				AgentEvents.getInstance().addEvent(new AgentEvents.EventPayloadSecureChannel(AgentEvents.EventTypes.AGENT_SECURE_CHANNEL_STATUS, true));
			}
		} catch (Exception e) {
			logger.error("Agent Alert for OSSecureChannelStatus cannot be generated: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the given routine once all currently tracked jobs are done.
	 */
	public static void runWhenAllDone(Callable<Void> onAllDone) {

		// Only the debug logging is skipped for a null callable; it is still passed on to
		// setAllDone.
		if ((onAllDone != null) && logger.isDebugEnabled()) {
			logger.debug(String.format("running %s after the following jobs are complete: %s", onAllDone, jobs));
		}
		jobs.setAllDone(onAllDone, true);
	}

	/**
	 * Startup fails when no sbin directory is configured; a repeated pool initialization is only
	 * logged, so a second init does not abort, and the Nmo health check is scheduled last.
	 */
	public void initJobExecutionMgr() {
		String sbinDir = SystemProperties.getSbinDir();

		if ((sbinDir == null) || sbinDir.isEmpty()) {
			logger.error("JobExecutionMgr failed to initialize: SBINDIR not specified in the environment.");

			throw new AgentStartupException("JobExecutionMgr failed to initialize: SBINDIR not specified in the environment");
		}

		try {
			SSHConnectionPool.getInstance().initialize(SSH_USER_CONNECTION_LIMIT.get());
		} catch (SSHConnectionPool.SSHConnectionPoolReInitException e) {
			logger.warn(String.format("Attempt to re-initialize SSHConnectionPool during JEM Init: %s", e));
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Exception stack for %s", e), e);
			}
		}
		InternalMetrics.getInstance().createInternalMetric(new JobMetric());
		scheduleNmoHealthCheck();
	}

	public void shutdownJobExecutionMgr() {
		stopNmoHealthCheck();
	}

	@Override
	public boolean cancel() {
		// Terminates the process started by call() and deregisters the job through
		// JobTask.terminate; always reports success.
		logger.info((jobId == null ? "ID" : jobId) + " being canceled");
		taskHdl.terminate();
		return true;
	}

	@Override
	public boolean isInterruptible() {
		return !keepAlive;
	}

	public int countJobsExecuting() {
		// Counts all tracked IDs, including Submitted ones that are not yet running.
		return jobs.size();
	}

	public void setCurrentRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	private void stopNmoHealthCheck() {
		// The Nmo health check is never scheduled or stopped on Windows.
		if (OSUtil.isWindows()) {
			return;
		}
		NmoHealthTaskFactory.getInstance().stopScheduling();
	}

	private void scheduleNmoHealthCheck() {
		if (OSUtil.isWindows()) {
			return;
		}

		// When the policy has agent alerts disabled, the health check is not scheduled at all.
		if (PolicyManager.getInstance().getPolicy().isActivityEnabled(Policy.ACTIVITY.DISABLE_AGENT_ALRTS)) {
			logger.info("Policy has AgentAlerts disabled: Nmo Health check will not be scheduled");
			return;
		}

		NmoHealthTaskFactory.getInstance().scheduleNextRun();
	}

	private void validateRemoteRequest() throws RemoteCacheOutOfSyncException {
		// Only non-command-mode SSH requests with host info look up the remote cache, and the
		// returned cache is discarded.
		if (!isCmdExecutionMode) {
			if (authScheme instanceof TMSSHAuthScheme) {
				TMSSHAuthScheme sshScheme = (TMSSHAuthScheme) authScheme;
				TMSSHHostInfo hostInfo = sshScheme.getSshHostInfo();
				if (hostInfo != null) {
					RemoteCacheManager.getInstance().getRemoteCache(hostInfo.getHostname());
				}
			}
		}
	}

	/**
	 * Registration happens before any channel exists, so a duplicate or rejected ID fails before a
	 * process starts; a null jobId runs the command without tracking it.
	 */
	@Override
        public JobTask call() throws Exception, DuplicateJobIdException, JobExecutionException, JobsQuiescingException {
		if (jobId != null) {
			addJobId(jobId, command, 0, STATUS.SUBMITTED, currentJobType);
		}

		Properties channelProperties = new Properties();
		// Tags the channel with the calling context "Job".
		channelProperties.setProperty(OSChannel.ChannelProperty.CALLING_CONTEXT.getPropName(), "Job");

		final OSChannel channel;

		if ((authScheme == null) || privilegedOperation) {
			// plain OS channel when there is no auth scheme or the operation runs as the agent user
			channel = ChannelFactory.getChannelFactory().newOSChannel();
		} else {
			channel = (OSChannel) getSecureChannel(authScheme);
		}

		channel.setupChannel(channelProperties, null, null);

		// The cast requires every channel type from the factory to implement OSStreamingChannel.
		OSStreamingChannel streamingChannel = (OSStreamingChannel) channel;
		try {
			boolean retriable = false;
			int pid = 0;
			List<String> arguments;
			// Null args are passed on as an empty list.
			if (args != null) {
				arguments = Arrays.asList(args);
			} else {
				arguments = new ArrayList<String>();
			}

			streamingChannel.runStreamingCommand(command, environment, arguments, redirectErrorStream);

			// Stats are read after the command starts, so they cover the authentication done for
			// this launch.
			AuthenticatorStats stats = trackChannelStats(channel);

			// Pid and retriable state are read only from secure channels; a plain channel leaves
			// the pid at 0.
			if (channel instanceof OSSecureChannel) {
				pid = ((OSSecureChannel) channel).getChildPID();
				AuthMessage authMessage = ((OSSecureChannel) channel).getAuthErrorMsg();
				retriable = authMessage != null && authMessage.isRetriable();
			}

			if (jobId != null) {
				// Marks the job Running with the current time, from which the metric measures
				// duration.
				updateJobIdStatus(jobId, command, pid, STATUS.RUNNING, currentJobType, System.currentTimeMillis());
			}

			this.taskHdl = new JobTask(jobId, channel, privilegedOperation, retriable);
			this.taskHdl.setAuthenticatorStats(stats);

			return this.taskHdl;
		} catch (final IOException e) {
			// A failed launch is deregistered first, so it never lingers in the registry.
			Exception exceptionToThrow = null;
			if (jobId != null) {
				removeJobId(jobId);
			}

			AuthMessage overrideAuthMsg = null;
			String msg = e.getMessage();
			if (channel instanceof OSSecureChannel) {
				overrideAuthMsg = ((OSSecureChannel) channel).getAuthErrorMsg();
			}

			// For an Nmo job with no auth message when Nmo is missing, the setuid status message
			// is substituted.
			if ((overrideAuthMsg == null) && (currentJobType == JobTypes.NMO) && (!NmoStatus.isExistsNmo())) {
				overrideAuthMsg = NmoStatus.StatusCode.ERR_SETUID.getAuthMessage();
				logger.error("JobExecutionMgr:call():Nmo setuid error due to IOException" + e.getMessage(), e);
			}

			// Any auth message replaces the I/O text, raises the agent alert and is thrown as
			// AuthenticatedJobExecutionException so its ID is kept; otherwise a plain
			// JobExecutionException is thrown.
			if (overrideAuthMsg != null) {
				generateAgentAlert(overrideAuthMsg);
				msg = overrideAuthMsg.getMessage();
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Authentication message(%s) replaces the IOException message(%s)", msg, e.getMessage()));
				}
				exceptionToThrow = new AuthenticatedJobExecutionException(overrideAuthMsg, e);
			} else {
				exceptionToThrow = new JobExecutionException(msg, e);
			}
			throw exceptionToThrow;
		}
	}

	/**
	 * Picks a remote channel only when an SSH scheme names a host and the job is in
	 * command-execution mode; otherwise a local secure channel is used, and the job's auth scheme
	 * is attached.
	 */
	private OSSecureChannel getSecureChannel(TMAuthScheme aScheme) {
		OSSecureChannel secureChannel = null;
		boolean isRemote = false;

		if (aScheme == null) {
			throw new IllegalArgumentException("Authscheme cannot be null");
		}

		if (aScheme instanceof TMSSHAuthScheme) {
			TMSSHHostInfo sshHostInfo = ((TMSSHAuthScheme) aScheme).getSshHostInfo();

			if (sshHostInfo != null && sshHostInfo.getHostname() != null) {
				isRemote = true;
			}
		}

		if (isRemote && isCmdExecutionMode) {
			secureChannel = (OSSecureChannel) ChannelFactory.getChannelFactory().newOSRemoteChannel();
		} else {
			secureChannel = (OSSecureChannel) ChannelFactory.getChannelFactory().newOSSecureChannel();
		}

		secureChannel.setAuthScheme(authScheme);
		return secureChannel;
	}

	/**
	 * Only channels implementing OSSecureChannelStats yield stats; the retry count is attached and
	 * the stats go to both the per-channel and summary collectors, while other channels return
	 * null.
	 */
	private AuthenticatorStats trackChannelStats(OSChannel channel) {
		AuthenticatorStats stats = null;

		if (channel instanceof OSSecureChannelStats) {
			OSSecureChannelStats statsChannel = (OSSecureChannelStats) channel;

			stats = statsChannel.getAuthenticatorStats();

			if (stats != null) {
				stats.associateRetryCount(this.retryCount);
			}

			/* Track auth all and summary metrics */
			JobSecureChannelStats.getInstance().add(stats);
			JobOSAuthenticatorSummary.getInstance().add(stats);
		}

		return stats;
	}
}
