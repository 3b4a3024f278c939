/*
 * Keeps a periodic health check of the nmo status running through the global task scheduler while
 * the last alerted status is not OK. Only one singleton factory exists, and it holds at most one
 * pending one-time scheduled run. Each NmoHealthTask it creates either stops scheduling, when the
 * last alert was OK, or calls NmoStatus.check and then schedules the next run. The first scheduled
 * run uses the initial delay and later runs use the interval, both read from configuration in
 * minutes. The statusCheckingNeeded and firstRun flags and the scheduledTask holder are shared by
 * the task and by start and stop calls made from outside.
 */
package oracle.sysman.gcagent.healthmon;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.task.SimpleTaskName;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFactory;
import oracle.sysman.gcagent.task.scheduler.OneTimeSchedule;
import oracle.sysman.gcagent.task.scheduler.ScheduledTask;
import oracle.sysman.gcagent.task.scheduler.TaskSchedulerComponent;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

/**
 * Creates {@link NmoHealthTask} tasks on a schedule as necessary.
 */
public class NmoHealthTaskFactory
        implements TaskFactory<Void>
{
   public class NmoHealthTask extends AbstractTemplateTask
   {
      public NmoHealthTask(String name, int timeout, TimeUnit units)
      {
         // The task name is generated from the fixed base name that newTask passes in.
         super(SimpleTaskName.generateTaskName(name));
         setTimeout(timeout, units);
      }

      /**
       * Checks the nmo status via {@link NmoStatus#check()} unless the
       * last alerted state is OK, in which case scheduling is stopped.
       * Otherwise the next run is scheduled after the check.
       */
      @Override
      public void run()
      {
         NmoStatus nmoStatus = NmoStatus.getInstance();
         NmoStatus.StatusCode lastAlertedStatusCode = nmoStatus.getAlertedState();
         // Returns without rescheduling, and stopScheduling clears the flag, so scheduleNextRun
         // does nothing until startScheduling is called.
         if (lastAlertedStatusCode == NmoStatus.StatusCode.OK) {
            if (logger.isDebugEnabled()) {
               logger.debug("NmoHealthTask: Checking status is not needed.  Last alerted state is: " + lastAlertedStatusCode.name());
            }
            getInstance().stopScheduling();
            return;
         }

         // The finally block schedules the next run even when NmoStatus.check throws, so one
         // failure does not end the periodic checking.
         try {
            if (lastAlertedStatusCode != NmoStatus.StatusCode.OK) {
               if (logger.isDebugEnabled()) {
                  logger.debug("NmoHealthTask: Checking status as lastAlertedStatusCode is " + lastAlertedStatusCode.name());
               }
               NmoStatus.check();
            } else {
               /* just for debug */
               if (logger.isDebugEnabled()) {
                  logger.debug("NmoHealthTask: Skipped check as lastAlertedStatusCode was " + lastAlertedStatusCode.name());
               }
            }
         } finally {
            // re-schedule
            getInstance().scheduleNextRun();
         }
      }
   }

   private static final Logger logger = LoggingManager.getLogger(NmoHealthTaskFactory.class);

   private static final String PROP_NMO_HEALTH_CHECK_INTERVAL = "_nmoHealthCheckInterval";
   private static final int NMO_HEALTH_CHECK_INTERVAL_DEFAULT = 5; /* minutes */
   /**
    * The interval in minutes, read again each time a run is scheduled, so a changed value applies
    * to the next run.
    */
   private static final ConfigProperty<Integer> NMO_HEALTH_CHECK_INTERVAL = Config.newIntProperty("_nmoHealthCheckInterval", NMO_HEALTH_CHECK_INTERVAL_DEFAULT);

   private static final String PROP_NMO_HEALTH_CHECK_INITIALDELAY = "_nmoHealthCheckInitialDelay";
   private static final int NMO_HEALTH_CHECK_INITIALDELAY_DEFAULT = 1; /* minutes */
   /**
    * The delay in minutes before the first run; zero means run at once, and negative values fall
    * back to the default.
    */
   private static final ConfigProperty<Integer> NMO_HEALTH_CHECK_INITIALDELAY = Config.newIntProperty("_nmoHealthCheckInitialDelay", NMO_HEALTH_CHECK_INITIALDELAY_DEFAULT);

   private static final String NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC_PROP = "_nmoHealthCheckCommandTimeout";
   private static final int NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC_DEFAULT = 10; /* default timeout in seconds */
   /**
    * The timeout in seconds for each task; newTask replaces any value below 1 with the default of
    * 10.
    */
   private static final ConfigProperty<Integer> NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC = Config.newIntProperty("_nmoHealthCheckCommandTimeout",
                                                                                                        NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC_DEFAULT);

   private static final String NMO_HEALTH_TASK_NAME = "NmoHealthTask";

   /**
    * Created eagerly with a private constructor, so getInstance always returns this one object.
    */
   private final static NmoHealthTaskFactory instance = new NmoHealthTaskFactory();

   /* used to determine the initial delay */
   private boolean firstRun;

   /**
    * Holds the pending scheduled run, or null when none is pending; it is also the lock for every
    * schedule and cancel step.
    */
   private final Holder<ScheduledTask> scheduledTask = new Holder<ScheduledTask>();

   /**
    * Cleared by stopScheduling and set by startScheduling; scheduleNextRun reads it while holding
    * the scheduledTask lock.
    */
   private volatile boolean statusCheckingNeeded;

   /**
    * Retrieves the instance property
    *
    * @return Returns the instance.
    */
   public static NmoHealthTaskFactory getInstance()
   {
      return instance;
   }

   private NmoHealthTaskFactory()
   {
      firstRun = true;
      statusCheckingNeeded = true;
   }

   /** Schedules the next call (or first call) to the health task. */
   public void scheduleNextRun()
   {

      synchronized (scheduledTask) {
         // This early return keeps a task's finally block from starting scheduling again after
         // stopScheduling.
         if (statusCheckingNeeded == false) {
            return;
         }

         if (scheduledTask.get() != null) {
            if (logger.isDebugEnabled()) {
               logger.debug("NmoHealthTaskFactory: found a task - will cancel");
            }
            // Cancels the earlier run so that only one scheduled run is pending at a time.
            scheduledTask.get().cancel();
         }

         Date nextRun = new Date(getNextRunTimeMillis());
         // A OneTimeSchedule covers a single run, so the checks repeat only because each run calls
         // scheduleNextRun again.
         scheduledTask.set(TaskSchedulerComponent.getInstance().getGlobalTaskScheduler().schedule(this, new OneTimeSchedule(nextRun)));

         if (logger.isDebugEnabled()) {
            logger.debug("NmoHealthTaskFactory: next NmoHealthCheck is scheduled for:" + nextRun.toString());
         }
      }
   }

   public void startScheduling()
   {
      // Does nothing if a run is already pending; otherwise it logs the caller's stack trace to
      // show who restarted the checks.
      if (!isScheduledTask()) {
         logger.info("Restarting nmo setuid healtcheck due to:");
         logger.info(Arrays.toString(Thread.currentThread().getStackTrace()));

         statusCheckingNeeded = true;
         scheduleNextRun();
      }
   }

   public void stopScheduling()
   {
      // The flag is cleared before the cancel, so a task already running at that moment finds it
      // false in its finally block and does not reschedule.
      statusCheckingNeeded = false;

      synchronized (scheduledTask) {
         if (scheduledTask.get() != null) {
            scheduledTask.get().cancel();
            scheduledTask.set(null);
         }
      }
      if (logger.isDebugEnabled()) {
         logger.debug("NmoHealthTaskFactory: stopped schduling NmoHealthCheck task");
      }
   }

   @Override
   public Task<Void> newTask()
   {
      // A configured value of 0 is logged and replaced by 10 seconds.
      int timeoutSec = NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC.get();
      if (timeoutSec < 1) {
         logger.info(String.format("Invalid value specified for configuration property {%s=%d}.  Property will be ignored", NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC_PROP, timeoutSec));
         timeoutSec = NMO_HEALTH_CHECK_CMD_TIMEOUT_SEC_DEFAULT;
      }

      return new NmoHealthTask(NMO_HEALTH_TASK_NAME, timeoutSec, TimeUnit.SECONDS);
   }

   @Override
   public String getName()
   {
      return NMO_HEALTH_TASK_NAME;
   }

   @Override
   public boolean systemTask()
   {
      return true;
   }

   /**
    * Returning false keeps the scheduler from lengthening the time between runs.
    */
   @Override
   public boolean throttlingAllowed()
   {
      /* don't lengthen interval between runs */
      return false;
   }

   public boolean isScheduledTask()
   {
      // Reports true while a run is scheduled; stopScheduling sets the holder to null, while a run
      // that has already finished stays in it.
      synchronized (scheduledTask) {
         if (scheduledTask.get() != null) {
            return true;
         } else {
            return false;
         }
      }
   }

   /* Returns time in milliseconds */
   private long getNextRunTimeMillis()
   {
      long ret = 0;
      int interval = NMO_HEALTH_CHECK_INTERVAL.get();
      // Zero or negative values are logged and replaced by the default, so an interval of 0
      // becomes 5 minutes.
      if (interval <= 0) {
         logger.info(String.format("Invalid value specified for configuration property {%s=%d}.  Property will be ignored", PROP_NMO_HEALTH_CHECK_INTERVAL, interval));
         interval = NMO_HEALTH_CHECK_INTERVAL_DEFAULT;
      }

      int startDelay = NMO_HEALTH_CHECK_INITIALDELAY.get();
      if (startDelay < 0) {
         logger.info(String.format("Invalid value specified for configuration property {%s=%d}.  Property will be ignored", PROP_NMO_HEALTH_CHECK_INITIALDELAY, startDelay));
         startDelay = NMO_HEALTH_CHECK_INITIALDELAY_DEFAULT;
      }

      long now = System.currentTimeMillis();
      // With the defaults, the first call gives now+60000 ms and every later call gives now+300000
      // ms.
      if (firstRun) {
         ret = now + TimeUnit.MINUTES.toMillis(startDelay);
         // The flag is never set back, so a restart through startScheduling waits the full
         // interval rather than the initial delay.
         firstRun = false;
      } else {
         ret = now + TimeUnit.MINUTES.toMillis(interval);
      }

      return ret;
   }
}
