/*
 * Computes when an agent collection task should next run, working in milliseconds from an interval
 * read from metadata. The full constructor turns INTERVAL and TIMEUNIT into milliseconds, applies
 * TimeCompressFactor and picks a start time. getNext then chooses either an aligned slot
 * (alignTime plus a whole number of intervals) or an unaligned time built from the last dispatch
 * and completion. It returns null past endTime and may push the time later when the target is
 * throttled. The caller must report each run through taskDispatched and taskCompleted, because
 * those timestamps drive the next getNext, and a static map shared by every instance counts runs
 * skipped or delayed for taking too long.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbIntervalSchedule;
import oracle.sysman.gcagent.metadata.InvalidMetadataException;
import oracle.sysman.gcagent.metadata.lint.LintWriter;
import oracle.sysman.gcagent.task.TaskAccount;
import oracle.sysman.gcagent.task.TaskManager;
import oracle.sysman.gcagent.task.TaskName;
import oracle.sysman.gcagent.task.executor.ResourceManager;
import oracle.sysman.gcagent.task.scheduler.Schedule;
import oracle.sysman.gcagent.util.diag.DiagKey;
import oracle.sysman.gcagent.util.diag.DiagKeyFilter;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;

/**
 * Class to represent a schedule that specifies the interval
 * on which a data collection should be triggered.  An
 * optional alignment specifies the absolute time on which
 * the Schedule should start collecting.
 */
public class IntervalSchedule implements Schedule
{

  /**
   * Values above 1 divide the interval in the constructor; the default of 1 leaves it unchanged.
   */
  private static final ConfigProperty<Integer> TimeCompressFactor = Config.newIntProperty("TimeCompressFactor", 1);

  /**
   * Percent of the interval that the last run's duration must reach before getNextUnaligned
   * schedules from the completion time instead of the dispatch time.
   */
  private static final ConfigProperty<Integer> IntervalExecutionPct = Config.newIntProperty("_IntervalExecutionPct",
      50);
  /**
   * The task account must have more executions than this before a throttling delay is considered.
   */
  private static final ConfigProperty<Integer> THROTTLE_SAMPLE_COUNT = Config.newIntProperty("_throttleSampleCount", 3);
  private static Logger logger = LoggingManager.getLogger(IntervalSchedule.class);

  private static final Logger invalidTimeUnitQALogger = QALogging.getQALogger("IntervalSchedule.InvalidTimeUnit");

  /**
   * Shared by all instances and threads and keyed by collectionItemName, so schedules with the
   * same item name update one entry; entries are created on first skip or delay.
   */
  private static ConcurrentHashMap<String, ScheduleDelayStats> scheduleDelays =
      new ConcurrentHashMap<String, ScheduleDelayStats>();

  /**
   * Returns the live shared map itself, so callers see updates as they happen.
   */
  protected static ConcurrentHashMap<String, ScheduleDelayStats> getScheduleDelays()
  {
    return scheduleDelays;
  }

  //
  // Time interval
  //
  private long interval;

  private Date startTime;

  /**
   * Time after which the schedule yields no further executions
   *
   */
  private Date endTime;

  /**
   * Time to which the start time of the collection should be aligned Illustrative Examples:
   *
   *   Example  startTime        alignTime             scheduledTime           dispatchTime            scheduledTime
   *   #1      9:15                none                9:15                   9:15                   9:20
   *   #2      9:15                none                9:15                   9:23                   9:25
   *   #3      9:15                9:19                9:19                   9:23                   9:24
   *   #4      9:15                9:19                9:14                   9:18                   9:19
   *   #5      9:15                9:01                9:15                   9:16                   9:16
   *   #6      9:15                9:01                9:23                   9:24                   10:01
   *   #7      9:15                8:58                9:14                   9:14                   9:14
   * In the above examples the interval is 5 min.
   *
   * Note:
   *    - If the alignTime is not specified then alignTime = null
   *    - The startTime for a collection is specified during a synchronize call. If it is not specified then
   *      startTime = currentTime
   *    - The startTime for #'s 3,4,6 and 7 are set to 9:14 to illustrate they can
   *      be executed earlier than the nearest multiple of 5 minutes (which is 9:15)
   *    - In scenario #2 the collection was not dispatched on time. However since the aligned interval has not passed, the
   *        next scheduled time is the next aligned time, specified by startTime + n * interval
   */
  private Date alignTime;

  /**
   * Stores the last dispatch time of the schedule.
   * lastDispatchTime and lastCompletedTime are only used when alignTime is null.
   *
   */
  private Date lastDispatchTime;

  /**
   * Stores the next scheduled time of the schedule Used to schedule a reponse collection
   *
   */
  private Date scheduledTime;

  /**
   * Reference to the IntervalSchedule metadata entity. This can be used to fetch the <code>TIMEUNIT</code> such as "Min"
   * and <code>INTERVAL</code> such as 5 values specified in the metadata. This is set via a constructor to the
   * IntervalSchedule class.
   *
   */
  private JaxbIntervalSchedule jaxbIntervalSchedule;

  /**
   * Set by taskCompleted; paired with lastDispatchTime it gives the last run's duration.
   */
  private Date lastCompletedTime;

  private String collectionItemName;

  /**
   * True when the true collection item name is "Response", which makes the first schedule after a
   * completion use a random offset.
   */
  private boolean isResponse;

  /**
   * Cleared after the randomized schedule, so the spread happens once per instance.
   */
  private boolean isFirst = true;

  private TargetID targetId;

  /**
   * Expected elapsed time of the task, as set via setExpected
   *
   */
  private double expectedElapsed;

  private TaskName taskName;

  /**
   * Looked up lazily in getNext and cached once found.
   */
  private TaskAccount account;

  private IntervalScheduleDiagKey intervalScheduleDiagKey;

  /**
   * Converts a jaxbInterval Schedule into milliseconds by parsing the INTERVAL and TIMEUNIT attributes.
   *
   * @param jaxbIntervalSchedule
   * @return longValue of Time Interval for the Jaxb metadata interval schedule in milliseconds
   * @throws InvalidMetadataException if the time units are invalid
   */
  protected static long getInterval(JaxbIntervalSchedule jaxbIntervalSchedule) throws InvalidMetadataException
  {
    // Long.parseLong throws NumberFormatException for non-numeric text; e.g. INTERVAL "5" with
    // TIMEUNIT "Min" gives 300000 ms, and unit matching is case-sensitive.
    long interval = Long.parseLong(jaxbIntervalSchedule.getINTERVAL());
    String sTimeUnit = jaxbIntervalSchedule.getTIMEUNIT();

    if ("Sec".equals(sTimeUnit))
    {
      interval = TimeUnit.SECONDS.toMillis(interval);
    }
    else if ("Min".equals(sTimeUnit))
    {
      interval = TimeUnit.MINUTES.toMillis(interval);
    }
    else if ("Hr".equals(sTimeUnit))
    {
      interval = TimeUnit.HOURS.toMillis(interval);
    }
    else if ("Day".equals(sTimeUnit))
    {
      interval = TimeUnit.DAYS.toMillis(interval);
    }
    else
    {
      // The same message goes to the QA logger before the exception so tests can observe the
      // rejection.
      invalidTimeUnitQALogger.warn("Invalid time unit " + sTimeUnit
          + "; TimeUnit has to be one of Min, Sec, Day, Hr");

      throw new InvalidMetadataException("Invalid time unit " + sTimeUnit
          + "; TimeUnit has to be one of Min, Sec, Day, Hr");

    }
    return interval;
  }

  public IntervalSchedule(TaskName taskName, JaxbIntervalSchedule jaxbIntervalSchedule,
      Date startTime, Date endTime, Date alignTime, long offset) throws InvalidMetadataException
  {

    this.taskName = taskName;
    this.collectionItemName = taskName.getTaskName();
    // The assert only checks when assertions are enabled; otherwise a wrong task name type fails
    // at the cast with ClassCastException.
    assert (taskName instanceof CollectionItem.CollectionItemTaskName);
    CollectionItem.CollectionItemTaskName collectionItemTaskName = (CollectionItem.CollectionItemTaskName) taskName;

    targetId = collectionItemTaskName.getTargetId();
    if (collectionItemTaskName.getTrueCollectionItemName().equals("Response"))
    {
      isResponse = true;
    }
    long interval = IntervalSchedule.getInterval(jaxbIntervalSchedule);

    // Zero or negative metadata intervals are rejected before compression can round anything.
    if (interval <= 0)
    {
      throw new InvalidMetadataException("Interval <= 0");
    }
    if (TimeCompressFactor.get().intValue() > 1)
    {
      // Integer division truncates: 5 seconds (5000 ms) with a factor of 10000 gives 0, which the
      // next check raises to 1 ms.
      interval = interval / TimeCompressFactor.get().intValue();
    }
    if (interval <= 0)
    {
      interval = 1; // Prevent it from tanking
    }
    this.interval = interval;

    // Offset the first run, so that the scheduled tasks
    // don't get launched right at the beginning...
    if (offset > interval)
    {
      // Keeps the first-run offset below one interval, e.g. offset 700000 with interval 300000
      // becomes 100000; an offset exactly equal to the interval is left as is.
      offset = offset % interval;
    }
    this.startTime = new Date(System.currentTimeMillis() + offset);
    // When an alignTime is earlier than now plus offset, the start is pulled back to alignTime,
    // which may lie in the past; getNextAligned ignores start times older than half an interval.
    if (alignTime != null && this.startTime.getTime() > alignTime.getTime())
    {
      this.startTime = new Date(alignTime.getTime()); // Set it back to an aligned start
    }

    //
    // Use the given start time if it lies in the future...
    //
    if (startTime != null && startTime.getTime() > System.currentTimeMillis())
    {
      // A caller-supplied start time wins only when it is in the future, overriding both offset
      // and alignment; it is cloned like the other dates so the caller's later changes to its Date
      // have no effect here.
      this.startTime = (Date) startTime.clone();
    }

    if (endTime != null)
    {
      this.endTime = (Date) endTime.clone();
    }

    if (alignTime != null)
    {
      this.alignTime = (Date) alignTime.clone();
    }

    intervalScheduleDiagKey = new IntervalScheduleDiagKey(collectionItemTaskName);
  }

  /**
   * Diagnostic key exposing target type, target name and collection name as filterable values,
   * read from the task name on every call.
   */
  public static class IntervalScheduleDiagKey extends DiagKey
  {
    private CollectionItem.CollectionItemTaskName collectionItemTaskName;

    IntervalScheduleDiagKey(CollectionItem.CollectionItemTaskName collectionItemTaskName)
    {
      super(collectionItemTaskName);
      this.collectionItemTaskName = collectionItemTaskName;
    }

    @DiagKeyFilter
    public String getTargetType()
    {
      return (collectionItemTaskName.getTargetId().getTypeName());
    }

    @DiagKeyFilter
    public String getTargetName()
    {
      return (collectionItemTaskName.getTargetId().getName());
    }

    @DiagKeyFilter
    public String getCollectionName()
    {
      return (collectionItemTaskName.getCollectionName());
    }
  }

  /**
   * Constructor taking jaxbInterval Schedule object
   *
   * @param intervalSchedule
   */
  public IntervalSchedule(JaxbIntervalSchedule intervalSchedule)
  {
    // Only the metadata is kept; interval stays 0 and the task name null, so of the shown methods
    // only lint relies on state set here.
    jaxbIntervalSchedule = intervalSchedule;
  }

  public void lint(LintWriter writer)
  {
    // Accepts the same units as getInterval but records an error rather than throwing, and does
    // not check INTERVAL.
    String sTimeUnit = jaxbIntervalSchedule.getTIMEUNIT();

    if ("Sec".equals(sTimeUnit) || "Min".equals(sTimeUnit) || "Hr".equals(sTimeUnit)
        || "Day".equals(sTimeUnit))
    {
      // valid case - report nothing
    }
    else
    {
      writer.recordErrorMessage("ScheduleSpec", "IntervalSchedule", sTimeUnit, "Invalid time unit "
          + sTimeUnit + "; TimeUnit has to be one of Min, Sec, Day, Hr");

    }
  }

  /**
   * Gets time interval to the corresponding TimeUnit
   *
   * @param unit
   * @return the interval expressed in the given unit
   */
  public long getInterval(TimeUnit unit)
  {
    // TimeUnit.convert truncates, so 90000 ms asked for in minutes gives 1.
    return (unit.convert(interval, TimeUnit.MILLISECONDS));
  }

  /**
   * Struct for retaining info of schedule skipping
   *
   */
  static class ScheduleDelayStats
  {
    long skippedCount = 0;
    long delayedCount = 0;
    long lastExecutionTime;
    float pctOfInterval;

    protected long getSkippedCount()
    {
      return skippedCount;
    }

    protected long getDelayedCount()
    {
      return delayedCount;
    }

    protected long getLastExecutionTime()
    {
      return lastExecutionTime;
    }

    protected void setLastExecutionTime(long lastExecutionTime)
    {
      this.lastExecutionTime = lastExecutionTime;
    }

    protected float getPctOfInterval()
    {
      return pctOfInterval;
    }

    protected void setPctOfInterval(float pctOfInterval)
    {
      this.pctOfInterval = pctOfInterval;
    }

    protected ScheduleDelayStats()
    {

    }

    protected void incrementSkipped(long lastExecutionTime, long interval)
    {
      computePct(lastExecutionTime, interval);
      skippedCount++;
    }

    protected void incrementDelay(long lastExecutionTime, long interval)
    {
      computePct(lastExecutionTime, interval);
      delayedCount++;
    }

    private void computePct(long lastExecutionTime, long interval)
    {
      this.lastExecutionTime = lastExecutionTime;
      // Records the latest run as a percentage of the interval, e.g. 180000 ms over a 300000 ms
      // interval gives 60.0; each call overwrites the previous values.
      this.pctOfInterval = ((float) lastExecutionTime / interval) * 100;
    }
  }

  private Date getNextUnaligned()
  {
    long nextTimeMillis = System.currentTimeMillis();

    // skip if last execution takes too long
    if (lastCompletedTime != null)
    {
      // Relies on taskDispatched having been called before taskCompleted, since lastDispatchTime
      // is read without a null check.
      long executionDuration = lastCompletedTime.getTime() - lastDispatchTime.getTime();
      if (executionDuration >= interval)
      {
        // putIfAbsent then get makes concurrent callers share one stats object instead of
        // replacing each other's.
        scheduleDelays.putIfAbsent(collectionItemName, new ScheduleDelayStats());
        ScheduleDelayStats scheduleStat = scheduleDelays.get(collectionItemName);
        synchronized (scheduleStat)
        {
          scheduleStat.incrementSkipped(executionDuration, interval);
        }

        logger.warn("IntervalSchedule: Skip schedule [" + collectionItemName
            + "] - skipping due to execution time exceeding interval");

        // With interval 60000 and a 70000 ms run, the overdue slot is dropped and the next run is
        // one full interval from now.
        return (new Date(nextTimeMillis + interval));
      }
      else
      {
        // Example: interval 60000 and a 35000 ms run give pct 58, which meets the default 50 and
        // schedules completion time plus 60000.
        int pct = (int) (((float) executionDuration / interval) * 100);
        if (pct >= IntervalExecutionPct.get().intValue())
        {
          scheduleDelays.putIfAbsent(collectionItemName, new ScheduleDelayStats());
          ScheduleDelayStats scheduleStat = scheduleDelays.get(collectionItemName);
          synchronized (scheduleStat)
          {
            scheduleStat.incrementDelay(executionDuration, interval);
          }
          if (logger.isTraceEnabled())
          {
            logger.trace("IntervalSchedule delaying based on execution pct threshold");
          }
          return (new Date(lastCompletedTime.getTime() + interval));
        }
      }
    }

    if (startTime != null)
    {
      // Otherwise the result is the latest of now, startTime and last dispatch plus interval:
      // dispatched 9:15 with a 5 minute interval gives 9:20 if called at 9:17, but 9:23 (run at
      // once) if called at 9:23.
      nextTimeMillis = Math.max(nextTimeMillis, startTime.getTime());
    }

    if (lastDispatchTime != null)
    {
      nextTimeMillis = Math.max((lastDispatchTime.getTime() + interval), nextTimeMillis);
    }
    return new Date(nextTimeMillis);
  }

  private Date getNextAligned()
  {
    //
    // If the user does not provide a synthetic startTime, or
    // if the user provided startTime is not recent...
    //
    long earliestSchedulableTime = System.currentTimeMillis() - (interval / 2);
    // A start time counts only if it is later than now minus half an interval; older starts fall
    // back to that bound.
    if (startTime != null && startTime.getTime() > earliestSchedulableTime)
    {
      earliestSchedulableTime = startTime.getTime();
    }

    if (lastDispatchTime != null)
    {
      // Rounding half the interval up keeps the next slot at least half an interval after the last
      // dispatch, so the slot just run is not chosen again.
      long earliestSchedulableTimeBasedOnLastDispatch = lastDispatchTime.getTime() + (((interval + 1) / 2));
      if (earliestSchedulableTimeBasedOnLastDispatch > earliestSchedulableTime)
      {
        earliestSchedulableTime = earliestSchedulableTimeBasedOnLastDispatch;
      }
    }

    // With alignTime 9:01, earliest 9:23 and 5 minute interval, n is 4 and the slot 9:21 is early,
    // so one interval is added to give 9:26; an earliest time exactly on a slot keeps that slot.
    long n = (earliestSchedulableTime - alignTime.getTime()) / interval;

    long scheduleTime = alignTime.getTime() + (n * interval);

    if (scheduleTime < earliestSchedulableTime)
    {
      scheduleTime += interval;
    }

    return (new Date(scheduleTime));
  }

  @Override
  synchronized public Date getNext()
  {
    Date nextTime;
    // On this randomized path the endTime check below is not applied.
    if (isResponse && isFirst && lastCompletedTime != null)
    {
      isFirst = false;
      // Spread out the response collections if they're all kicked off
      // at the same time...
      long offset =
          Math.round(CollectionManager.getInstance().getRandomGenerator().nextDouble() * getInterval(TimeUnit.MILLISECONDS));
      nextTime = new Date(lastCompletedTime.getTime() + offset);
    }
    else
    {
      if (alignTime == null)
      {
        nextTime = getNextUnaligned();
      }
      else
      {
        nextTime = getNextAligned();
      }
      //
      // Has the endTime been exceeded?
      //
      if (endTime != null && nextTime.after(endTime))
      {
        // Null tells the scheduler there are no further executions; scheduledTime is left at its
        // previous value.
        return (null);
      }
    }

    if (account == null)
    {
      account = TaskManager.INSTANCE.accountOf(taskName);
    }

    if (account != null)
    {
      long samples = account.getExecutions();

      long mu = account.getAverageElapsedTime(TimeUnit.MILLISECONDS);
      // A delay needs more than the sample threshold of executions and a throttled target.
      if (samples > THROTTLE_SAMPLE_COUNT.get().intValue() && ResourceManager.getInstance().isThrottled(targetId))
      {
        // Example: expected 1000 ms and a threshold of 20 give allowedExpected 1200; an average of
        // 1800 ms gives overage 0.5, so a 60000 ms interval adds 30000 ms.
        double allowedExpected =
            expectedElapsed * (1 + (ResourceManager.AGENT_RESOURCE_CONSUMPTION_THRESHOLD.get().doubleValue() / 100));

        if (mu > allowedExpected && allowedExpected > 0)
        {
          double overage = (mu - allowedExpected) / (allowedExpected);
          double delay = (getInterval(TimeUnit.MILLISECONDS) * overage);
          if (logger.isDebugEnabled())
          {
            logger.debug("Delaying task " + taskName.getTaskName() + " by " + delay
                + " milliseconds: mu/allowedExpected/overage = " + mu + " : " + allowedExpected + " : "
                + overage);
          }
          // The delay is reported to ResourceManager for the target as well as added to the
          // returned time.
          ResourceManager.getInstance().inducedDelay(targetId, delay);
          nextTime = new Date((long) (nextTime.getTime() + delay));
        }
      }
    }

    // Stored so getNextScheduled can report the most recent non-null schedule.
    scheduledTime = nextTime;
    return (nextTime);
  }

  /**
   * To schedule the response collection item
   *
   * @return the time at which the collection item should be scheduled
   */
  public Date getNextScheduled()
  {
    return scheduledTime;
  }

  @Override
  public void taskDispatched()
  {
    // Both timestamps are read by the next getNext; the unaligned path needs dispatch recorded
    // before completion.
    lastDispatchTime = new Date();
  }

  @Override
  public void taskCompleted()
  {
    lastCompletedTime = new Date();
  }

  public void setExpected(double expectedElapsedTime)
  {
    expectedElapsed = expectedElapsedTime;
  }

  public IntervalScheduleDiagKey getIntervalScheduleDiagKey()
  {
    return intervalScheduleDiagKey;
  }
}
