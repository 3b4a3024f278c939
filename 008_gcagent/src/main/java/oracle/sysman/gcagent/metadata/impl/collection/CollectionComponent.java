/*
 * Singleton lifecycle component that ties the collection manager into agent startup and shutdown.
 * In the first startup phase, step 0 initializes the collection manager, the thresholds and the
 * target listeners of the collections. Step 1
 * opens a segmented config-collection log, computes the response delay and reloads persisted
 * schedules. It then places two recurring system tasks on the global task scheduler: one persists
 * schedulers and the other checks response metrics. On either shutdown state both tasks are
 * cancelled, the receivelets that the targets' collections started are stopped and the thresholds
 * save their state. Their periods come from agent config properties, and a value of 0 turns each
 * feature off.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.offline.OfflineDependencies;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.targetevent.TimestampedSegmentedFile;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.task.SimpleTaskName;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFactory;
import oracle.sysman.gcagent.task.scheduler.FixedPeriodSchedule;
import oracle.sysman.gcagent.task.scheduler.Schedule;
import oracle.sysman.gcagent.task.scheduler.TaskScheduler;
import oracle.sysman.gcagent.task.scheduler.TaskSchedulerComponent;
import oracle.sysman.gcagent.target.interaction.execution.ConfigStateMgr;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletInteractionMgr;
import oracle.sysman.gcagent.target.interaction.execution.ResponseMetric;
import oracle.sysman.gcagent.target.interaction.execution.Threshold;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class CollectionComponent extends TMComponent
{
	public final static int STATIC = 0;
	public final static int DYMANIC = 1;

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance always
	 * returns this one object.
	 */
	private static CollectionComponent instance = new CollectionComponent(TMComponentSvc.CompId.COLLECTION_MGR);

	// Task Names.
	private final static String PERSIST_SCHEDULE = "CollectionManager.PersistSchedule";
	private final static String RESPONSE_CHECKER_TASK = "CollectionManager.ResponseChecker";

	public static CollectionComponent getInstance()
	{
		return instance;
	}

	protected final static String PersistTimerDefault = "30";

	/**
	 * Period in minutes for schedule persistence, used as both the initial delay and the interval;
	 * the default of 0 disables both the periodic save and the reload at startup.
	 */
	protected final static ConfigProperty<Integer> PERSIST_TIMER = Config.newIntProperty("_SchedulePersistTimer", 0);

	/**
	 * Delay in seconds before the first response check; the later checks follow the _responseTimer
	 * period.
	 */
	protected final static ConfigProperty<Integer> RESPONSE_TIMER_INITIAL = Config.newIntProperty("_responseTimerInitial", 5);

	// Response check period in seconds
	protected final static ConfigProperty<Integer> RESPONSE_TIMER = Config.newIntProperty("_responseTimer", 600);

	protected final static ConfigProperty<Integer> PERSIST_THRESHOLD = Config.newIntProperty("_SchedulerPersistThreshold", 30);

	/**
	 * Segment count, and with CONFIG_SEGMENT_SZ the segment size (default 1024 * 1024), handed to
	 * TimestampedSegmentedFile when the config log is opened in startup step 1.
	 */
	protected final static ConfigProperty<Integer> CONFIG_SEGMENTS = Config.newIntProperty("_configLogSegments", 5);

	protected final static ConfigProperty<Integer> CONFIG_SEGMENT_SZ = Config.newIntProperty("_configLogSegmentSize", 1024 * 1024);

	private final static String LOG = "log";

	private static Logger logger = LoggingManager.getLogger(CollectionComponent.class);

	/**
	 * Kept so that shutdown can cancel them; each stays null when its feature is disabled by
	 * config, and stopTask tolerates that.
	 */
	private TaskSchedulerPersist timerTask;
	private TaskResponseChecker responseTask;

	/**
	 * Set only if startup step 1 opens the log; after an IOException it stays null, so callers of
	 * getConfigCollectionLogger must allow for null.
	 */
	private TimestampedSegmentedFile configCollectionLog;

	protected TimestampedSegmentedFile getConfigCollectionLogger()
	{
		return configCollectionLog;
	}

	/**
	 * Any nonzero timer value, including a negative one, counts as enabled.
	 */
	public boolean isSchedulePersistanceEnabled()
	{
		// _SchedulePersistTimer = 0 disables schedule persistence
		if (PERSIST_TIMER.get() == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Each scheduled run asks the collection manager to persist its scheduler state.
	 */
	static class TaskSchedulerPersist extends AbstractTemplateTask
	{
		public TaskSchedulerPersist(String name)
		{
			super(SimpleTaskName.generateTaskName(name));
		}

		public void run()
		{
			CollectionManager.getInstance().persistSchedulers();
		}
	}

	static class TaskResponseChecker extends AbstractTemplateTask
	{
		// Periodically asks the collection manager to check response metrics
		public TaskResponseChecker(String name)
		{
			super(SimpleTaskName.generateTaskName(name));
		}

		public void run()
		{
			CollectionManager.getInstance().checkResponseMetrics();
		}

	}

	/**
	 * Builds a system-task factory that hands back the same prebuilt task on every newTask call
	 * rather than a new one, and opts the task out of throttling.
	 */
	private TaskFactory<Void> getTaskFactory(final AbstractTemplateTask task, final String taskName)
	{
		TaskFactory<Void> taskFactory = new TaskFactory<Void>() {
			public String getName()
			{
				return taskName;
			}

			public Task<Void> newTask()
			{
				return task;
			}

			public boolean systemTask()
			{
				return true;
			}

			public boolean throttlingAllowed()
			{
				return false;
			}
		};
		return taskFactory;
	}

	/**
	 * All tasks go on the shared global scheduler of TaskSchedulerComponent, so that component
	 * must be reachable by the time startup step 1 runs.
	 */
	private void scheduleTask(TaskFactory<Void> taskFactory, Schedule schedule)
	{
		TaskScheduler scheduler = TaskSchedulerComponent.getInstance().getGlobalTaskScheduler();
		scheduler.schedule(taskFactory, schedule);
	}

	/**
	 * Only a positive _responseTimer schedules the checker; 0 or a negative value leaves
	 * responseTask null. Example: with the defaults the first check runs after 5 seconds, then one
	 * runs every 600 seconds.
	 */
	private void startResponseCheckerTask()
	{
		long responseTimer = RESPONSE_TIMER.get();
		if (responseTimer > 0)
		{
			responseTask = new TaskResponseChecker(RESPONSE_CHECKER_TASK);

			TaskFactory<Void> taskFactory = getTaskFactory(responseTask, RESPONSE_CHECKER_TASK);

			scheduleTask(taskFactory, new FixedPeriodSchedule(RESPONSE_TIMER_INITIAL.get(), RESPONSE_TIMER.get(), TimeUnit.SECONDS));

		}
	}

	/**
	 * Example: _SchedulePersistTimer = 30 gives a first save after 30 minutes and then one every
	 * 30 minutes.
	 */
	private void startSchedulerPersistTask()
	{
		// persistence disabled when _SchedulePersistTimer = 0
		if (!isSchedulePersistanceEnabled())
		{
			return;
		}

		timerTask = new TaskSchedulerPersist(PERSIST_SCHEDULE);

		TaskFactory<Void> taskFactory = getTaskFactory(timerTask, PERSIST_SCHEDULE);

		scheduleTask(taskFactory, new FixedPeriodSchedule(PERSIST_TIMER.get(), PERSIST_TIMER.get(), TimeUnit.MINUTES));
	}

	/**
	 * Checks for null so that shutdown also works when a task was never started.
	 */
	private void stopTask(AbstractTemplateTask task)
	{
		if (task != null)
		{
			task.cancel();
			task = null;
		}
	}

	private void stopSchedulerPersistTask()
	{
		stopTask(timerTask);
	}

	private void stopResponseCheckerTask()
	{
		stopTask(responseTask);
	}

	/**
	 * Skipped when persistence is off; any failure is logged only at debug level, and startup goes
	 * on without the reloaded schedules.
	 */
	private void reloadPersistantSchedule()
	{
		// persistence disabled when _SchedulePersistTimer = 0
		if (!isSchedulePersistanceEnabled())
		{

			return;
		}

		try
		{
			CollectionManager.getInstance().reloadPersistantSchedule();
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("reloadPersistantSchedule exception : ", e);
			}

		}
	}

	private CollectionComponent(TMComponentSvc.CompId compId)
	{
		super(compId);
	}

	/**
	 * The lifecycle framework calls this for each state and step; states other than these are
	 * ignored.
	 */
	@Override
	public void tmNotifier(TMComponentSvc.TMState state, int stepid)
	{
		switch (state)
		{

		case STARTUP_P1:
		{
			if (stepid == 0)
			{
				// Step 0 initializes the manager before step 1 uses it for the response delay and
				// the schedule reload, and the thresholds, the collections' state, the availability
				// accounting and the config state, whose target listeners must be there before the
				// targets are loaded.
				CollectionManager.getInstance().init();
				Threshold.getInstance().initThreshold();
				ExecuteTask.initExecuteTask();
				ResponseMetric.initResponseStatus();
				ConfigStateMgr.getInstance().initConfig();
			}
			else if (stepid == 1)
			{
				// optional logging of config collection initialization
				File configLogs = new File(SystemProperties.getStateStorageLocation("configLogs"));

				// An IOException here disables only config logging, and the rest of step 1 still
				// runs; the internal metric is created only when the log opened.
				try
				{
					configCollectionLog = new TimestampedSegmentedFile(configLogs, LOG, CONFIG_SEGMENTS.get(), CONFIG_SEGMENT_SZ.get());
					InternalMetrics.getInstance().createInternalMetric(new CollectionItem.ConfigLogMetric());
				}
				catch (IOException e)
				{
					logger.warn("Config collection logging disabled due to ", e);
				}
                CollectionManager.getInstance().computeResponseDelay();

				// The saved schedules are reloaded before the periodic persist task is started.
				reloadPersistantSchedule();

				startSchedulerPersistTask();

				startResponseCheckerTask();

				TargetHealthMonitor.getInstance().startup();

			}

			break;
		}
		// Both shutdown kinds take the same path.
		case SHUTDOWN_NORMAL:
		case SHUTDOWN:

			// stop the periodic persist and response checker tasks
			stopSchedulerPersistTask();

			stopResponseCheckerTask();

			ReceiveletInteractionMgr.getInstance().stop();

			Threshold.getInstance().shutdown();

			break;

		default:
			break;
		}
	}

	@OfflineDependencies(components = ConfigManager.class)
	public void ol_init()
	{
		CollectionManager.getInstance().ol_init();
	}

}
