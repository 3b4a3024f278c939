/*
 * Runs the collections of every target: ensureCollectionInit reads a target's collection file
 * (sysman/emd/collection/TYPE_NAME.xml under the state directory) into a TargetCollection,
 * ensureCollectionStart puts each of its collection items on the global task scheduler with the
 * item's interval schedule, and unscheduleCollections takes them off again. A collection can be
 * run at once (runCollection). When the agent's file system fails, disableCollections suspends
 * every collection until unsuspendCollectionsForTarget resumes a target's. Collections of
 * applications that are quiesced (quiesce) do not run.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBException;

import oracle.sysman.emSDK.agent.CollectionID;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.common.FileUtils;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbTargetCollection;
import oracle.sysman.gcagent.metadata.InvalidMetadataException;
import oracle.sysman.gcagent.metadata.MetaDataProcessingException;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.mbl.DataCollectionMbl;
import oracle.sysman.gcagent.state.StateMgr.StateKey;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask;
import oracle.sysman.gcagent.target.interaction.execution.ReceiveletInteractionMgr;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.SingleActionTask;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskFactory;
import oracle.sysman.gcagent.task.TaskName;
import oracle.sysman.gcagent.task.TaskState;
import oracle.sysman.gcagent.task.scheduler.ScheduledTask;
import oracle.sysman.gcagent.task.scheduler.TaskSchedulerComponent;
import oracle.sysman.gcagent.upload.UploadChannel;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.config.SystemProperties;
import oracle.sysman.gcagent.util.jaxb.ContextManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class CollectionManager
{
  private static final Logger logger = LoggingManager.getLogger(CollectionManager.class);

  private static final CollectionManager s_instance = new CollectionManager();

  /** The runs of each metric collection so far, for the uploads that its UPLOAD count asks for. */
  private final Map<MetricColl, AtomicLong> runCounts = new ConcurrentHashMap<MetricColl, AtomicLong>();

  /** Why collections were disabled. */
  public static enum DisableReason { IO_SUBSYSTEM_FAILURE }

  /** The task name of a collection of a target: TYPE:NAME:COLLECTION. */
  public static class CollectionTaskName extends TaskName
  {
    private final TargetID targetId;
    private final String collectionName;

    public CollectionTaskName(TargetID targetId, String collectionName)
    {
      this.targetId = targetId;
      this.collectionName = collectionName;
    }

    public TargetID getTargetId()
    {
      return targetId;
    }

    public String getCollectionName()
    {
      return collectionName;
    }

    @Override
    public String getTaskName()
    {
      return targetId.getTypeName() + ":" + targetId.getName() + ":" + collectionName;
    }

    /** True if the runs of this task are left out of the task usage chart. */
    public boolean ignoreTaskTrackingForUsageChart()
    {
      return false;
    }
  }

  /** Gathers the state entries of the config collections of a target, to delete them. */
  public static class ConfigCollectionCB extends StateMgr.StateCallback
  {
    private final List<StateKey> keys = new ArrayList<StateKey>();

    @Override
    public void stateElement(StateKey sk, String value)
    {
      keys.add(sk);
    }

    public void delete()
    {
      for (StateKey key : keys)
      {
        StateMgr.getInstance().deleteStateEntry(key);
      }
      keys.clear();
    }
  }

  /**
   * A request to quiesce collections, made at a time: the collection still running that holds it
   * up is its current blocker.
   */
  public static class QuiesceTime
  {
    private final Date requestTime = new Date();
    private volatile CollectionID currentBlocker;

    public Date getRequestTime()
    {
      return requestTime;
    }

    public void setCurrentBlocker(CollectionID currentBlocker)
    {
      this.currentBlocker = currentBlocker;
    }

    public CollectionID getCurrentBlocker()
    {
      return currentBlocker;
    }
  }

  private final Map<TargetID, TargetCollection> targetCollections = new ConcurrentHashMap<TargetID, TargetCollection>();
  private final Map<TargetID, List<ScheduledTask>> scheduled = new ConcurrentHashMap<TargetID, List<ScheduledTask>>();
  private final Set<TargetID> suspended = new HashSet<TargetID>();
  private final Set<String> quiescedApplications = new HashSet<String>();
  private final Random randomGenerator = new Random();
  private volatile DisableReason disabled;

  public static CollectionManager getInstance()
  {
    return s_instance;
  }

  /** Starts with no collections (the agent's start loads each target's as it comes). */
  public void init()
  {
    targetCollections.clear();
    disabled = null;
  }

  /** The offline tools' start: the same as init. */
  public void ol_init()
  {
    init();
  }

  public Random getRandomGenerator()
  {
    return randomGenerator;
  }

  public Collection<TargetCollection> getTargetCollections()
  {
    return targetCollections.values();
  }

  /** The target's collection file. */
  static File collectionFile(TargetID targetId)
  {
    return new File(FileUtils.connect(SystemProperties.getStateDir(), "sysman", "emd", "collection"),
        targetId.getTypeName() + "_" + targetId.getName() + ".xml");
  }

  /** Reads the target's collection file, if there is one and it was not read yet. */
  public void ensureCollectionInit(TargetID targetId) throws MetaDataProcessingException
  {
    if (targetCollections.containsKey(targetId))
    {
      return;
    }
    File file = collectionFile(targetId);
    if (!file.isFile())
    {
      return;
    }
    try
    {
      JaxbTargetCollection jaxb = (JaxbTargetCollection) ContextManager.getInstance()
          .getJaxbContext(JaxbTargetCollection.class).createUnmarshaller().unmarshal(file);
      targetCollections.put(targetId, new TargetCollection(targetId, jaxb));
    }
    catch (JAXBException | InvalidMetadataException | RuntimeException e)
    {
      logger.error("Collection file " + file + " of " + targetId + " cannot be read: " + e);
    }
  }

  /**
   * Puts the target's collection items that have a schedule on the global task scheduler; the data
   * items that a receivelet pushes go to their receivelets.
   */
  public synchronized void ensureCollectionStart(TargetID targetId)
  {
    ReceiveletInteractionMgr.getInstance().startTargetReceivelets(targetId);
    TargetCollection targetCollection = targetCollections.get(targetId);
    if (targetCollection == null || scheduled.containsKey(targetId))
    {
      return;
    }
    List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
    for (final CollectionItem item : targetCollection.getCollectionItems())
    {
      if (item.getSchedule() != null)
      {
        tasks.add(TaskSchedulerComponent.getInstance().getGlobalTaskScheduler()
            .schedule(new CollectionItemTaskFactory(item), item.getSchedule()));
      }
    }
    scheduled.put(targetId, tasks);
  }

  /**
   * Takes the target's collections off the scheduler (all but Response if exemptResponse) and the
   * target off the receivelets.
   */
  public synchronized void unscheduleCollections(TargetID targetId, boolean exemptResponse)
  {
    ReceiveletInteractionMgr.getInstance().stopTargetReceivelets(targetId);
    List<ScheduledTask> tasks = scheduled.remove(targetId);
    if (tasks == null)
    {
      return;
    }
    List<ScheduledTask> kept = new ArrayList<ScheduledTask>();
    for (ScheduledTask task : tasks)
    {
      if (exemptResponse && task.getName().endsWith(":Response"))
      {
        kept.add(task);
      }
      else
      {
        task.cancel();
      }
    }
    if (!kept.isEmpty())
    {
      scheduled.put(targetId, kept);
    }
  }

  /** Suspends every collection; each run is skipped until the target's are resumed. */
  public synchronized void disableCollections(DisableReason reason, String supplementalReason)
  {
    disabled = reason;
    suspended.addAll(targetCollections.keySet());
    logger.error("Collections disabled: " + reason + ": " + supplementalReason);
  }

  /** Resumes the target's suspended collections; the number of collection items resumed. */
  public synchronized int unsuspendCollectionsForTarget(TargetID targetId)
  {
    if (!suspended.remove(targetId))
    {
      return 0;
    }
    disabled = null;
    TargetCollection targetCollection = targetCollections.get(targetId);
    return (targetCollection == null) ? 0 : targetCollection.getCollectionItems().size();
  }

  private synchronized boolean isSuspended(TargetID targetId)
  {
    return suspended.contains(targetId);
  }

  public TargetCollection getActiveTargetColletion(TargetID targetId)
  {
    return targetCollections.get(targetId);
  }

  /** The name of the target's collection that collects the metric, or null. */
  public String getCollectionName(TargetID targetId, String metricName)
  {
    TargetCollection targetCollection = targetCollections.get(targetId);
    return (targetCollection == null) ? null : targetCollection.getCollectionName(metricName);
  }

  public MetricColl getMetricColl(TargetID targetId, String collectionName, String metricName)
  {
    TargetCollection targetCollection = targetCollections.get(targetId);
    CollectionItem item = (targetCollection == null) ? null : targetCollection.getCollectionItem(collectionName);
    return (item == null) ? null : item.getMetricColl(metricName);
  }

  /** The conditions of the metric in the target's collection, or null. */
  public List<Condition> getDefaultConditions(TargetID targetId, String collectionName, String metricName)
  {
    TargetCollection targetCollection = targetCollections.get(targetId);
    return (targetCollection == null) ? null : targetCollection.getConditions(collectionName, metricName);
  }

  public void runCollection(TargetID targetId, String collectionName, List<FetchletException> exceptions)
  {
    runCollection(targetId, collectionName, CollectionItem.getDefaultTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS,
        exceptions);
  }

  /**
   * Runs the metric collections of the target's collection now, each within the timeout and with
   * its own response handler (which reports the run's alerts), and queues the rows of a run that is
   * to be uploaded; a fetchlet exception of a run is added to exceptions, other failures are logged.
   * A metric collection with an UPLOAD count N above 0 asks for the upload of its first run and of
   * every Nth run after it, whatever the severities.
   */
  public void runCollection(TargetID targetId, String collectionName, long timeout, TimeUnit unit,
                            List<FetchletException> exceptions)
  {
    TargetCollection targetCollection = targetCollections.get(targetId);
    CollectionItem item = (targetCollection == null) ? null : targetCollection.getCollectionItem(collectionName);
    TargetInstance target = TargetManager.getInstance().getTargetNoFiltering(targetId);
    if (item == null || target == null)
    {
      return;
    }
    for (MetricColl metricColl : item.getMetricColls())
    {
      try
      {
        ResponseHandler reply = ResponseHandler.newResponseHandler(logger);
        boolean uploadBySchedule = metricColl.getUploadOverride() > 0
            && runCounts.computeIfAbsent(metricColl, m -> new AtomicLong()).getAndIncrement() % metricColl.getUploadOverride() == 0;
        CollectionItem.CollectionItemExecutionResult result =
            runWithTimeout(metricColl.newTask(target, reply, uploadBySchedule, System.currentTimeMillis()), timeout, unit);
        if (result != null && result.isUpload())
        {
          upload(result.getResult(), collectionName);
          reply.commitIncrementalConfig();
        }
      }
      catch (FetchletException e)
      {
        exceptions.add(e);
      }
      catch (Exception e)
      {
        logger.warn("Collection " + collectionName + " of " + targetId + " failed: " + e);
      }
    }
  }

  /** Queues the rows of each result of a metric collection run for upload on the data channel. */
  private static void upload(ExecuteTask.ExecutionResult result, String collectionName) throws UploadException
  {
    for (ExecuteTask.ExecutionCollectionResult collected : result.getCollectionResult())
    {
      if (collected.getRowSource() != null)
      {
        collected.getRowSource().rewind();
        UploadManager.getInstance().uploadToDataChannel(new DataCollectionMbl(collected.getTargetInstance().getID(),
            collected.getTargetInstanceItem(), collected.getCollectionResult(), collected.getRowSource(), collectionName,
            new Date()), UploadChannel.UPLOADCHANNEL.DATA);
      }
    }
  }

  /** Runs the Response collection of each of the targets. */
  public void handleBundledResponseMetricExecution(Set<TargetID> responseTargets)
  {
    for (TargetID targetId : responseTargets)
    {
      runCollection(targetId, "Response", new ArrayList<FetchletException>());
    }
  }

  /** Runs the Response collection of every target that has one. */
  public void checkResponseMetrics()
  {
    Set<TargetID> targets = new HashSet<TargetID>();
    for (TargetCollection targetCollection : targetCollections.values())
    {
      if (targetCollection.getCollectionItem("Response") != null && !isSuspended(targetCollection.getTargetId()))
      {
        targets.add(targetCollection.getTargetId());
      }
    }
    handleBundledResponseMetricExecution(targets);
  }

  /** The first of the applications that is quiesced, or null. */
  public synchronized String quiesced(List<String> applicationIds)
  {
    for (String id : applicationIds)
    {
      if (quiescedApplications.contains(id.trim()))
      {
        return id.trim();
      }
    }
    return null;
  }

  /**
   * Fails with an IllegalStateException when the collection that a scheduled run was made for was
   * reloaded (its target's collection is no longer the one read before the run started).
   */
  public static void checkTimestamp(Long originatingTimestamp, TargetID targetId, String collectionName)
  {
    if (!s_instance.targetCollections.containsKey(targetId))
    {
      throw new IllegalStateException("Collection " + collectionName + " of " + targetId + " is gone since "
          + new Date(originatingTimestamp));
    }
  }

  /**
   * Runs a collection task within the timeout (none when negative), unless collections are
   * disabled (and bypass is false); its result, or null if it did not run.
   */
  public static <T> T executeCollectionTask(SingleActionTask<T> task, String taskType, String taskTitle, int timeout,
                                            TimeUnit unit, TargetID targetId, Logger log, boolean bypass)
      throws FetchletException
  {
    if (!bypass && (s_instance.disabled != null || s_instance.isSuspended(targetId)))
    {
      log.warn(taskType + " " + taskTitle + " of " + targetId + " not run: collections are disabled");
      return null;
    }
    try
    {
      return runWithTimeout(task, timeout, unit);
    }
    catch (FetchletException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new FetchletException(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION,
                                  taskType + " " + taskTitle + " of " + targetId + " failed: " + e, e);
    }
  }

  private static <T> T runWithTimeout(final Task<T> task, long timeout, TimeUnit unit) throws Exception
  {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // A task run for a dynamic properties computation (the Response check) stays one on its thread
    final boolean dynamicPropsTask = TaskState.isDynamicPropsTask();
    try
    {
      Future<T> future = executor.submit(() -> {
        if (dynamicPropsTask)
          TaskState.setDynamicPropsTask();
        return task.call();
      });
      try
      {
        // A negative timeout (a real-time request without properties) waits with no limit
        return timeout < 0 ? future.get() : future.get(timeout, unit);
      }
      catch (TimeoutException e)
      {
        task.cancel();
        future.cancel(true);
        throw e;
      }
      catch (java.util.concurrent.ExecutionException e)
      {
        throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
      }
    }
    finally
    {
      executor.shutdownNow();
    }
  }

  /** Collection schedules are not kept across restarts: each start schedules from its start. */
  public void persistSchedulers()
  {
  }

  public void reloadPersistantSchedule()
  {
  }

  /** The Response collections run at their own schedule: there is no delay to compute. */
  public void computeResponseDelay()
  {
  }

  /** The collections' memory is counted by TargetManager's own estimate: nothing is added here. */
  public void estimateCollections(String targetType, int count)
  {
  }

  public void estimateCollections(Set<TargetID> targets)
  {
  }

  public void estimateStaticCost(Set<String> targetTypes, Map<String, Long> computedCost)
  {
  }

  public void estimateDynamicCost(Set<String> targetTypes, Map<String, Long> computedCost)
  {
  }

  /** Runs the metric collections of a collection item, one after another. */
  private static class CollectionItemTaskFactory implements TaskFactory<CollectionItem.CollectionItemExecutionResult>
  {
    private final CollectionItem item;

    CollectionItemTaskFactory(CollectionItem item)
    {
      this.item = item;
    }

    public String getName()
    {
      return CollectionItem.CollectionItemTaskName.generateCollectionItemTaskName(item.getTargetId(), item.getName())
          .getTaskName();
    }

    public Task<CollectionItem.CollectionItemExecutionResult> newTask()
    {
      final List<FetchletException> exceptions = new ArrayList<FetchletException>();
      return new SingleActionTask<CollectionItem.CollectionItemExecutionResult>(getName(),
          new Action<CollectionItem.CollectionItemExecutionResult>()
          {
            public CollectionItem.CollectionItemExecutionResult call()
            {
              if (!s_instance.isSuspended(item.getTargetId()))
              {
                s_instance.runCollection(item.getTargetId(), item.getName(),
                    item.getScheduledTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS, exceptions);
                for (FetchletException e : exceptions)
                {
                  logger.warn("Collection " + item.getName() + " of " + item.getTargetId() + " failed: " + e);
                }
                exceptions.clear();
              }
              return null;
            }

            public boolean isInterruptible()
            {
              return true;
            }

            public boolean cancel()
            {
              return false;
            }
          });
    }

    public boolean systemTask()
    {
      return false;
    }

    public boolean throttlingAllowed()
    {
      return true;
    }
  }
}
