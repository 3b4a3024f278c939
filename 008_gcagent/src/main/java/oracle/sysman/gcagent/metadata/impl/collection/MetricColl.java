/*
 * Turns one parsed metric-collection element into the fixed settings for a single metric run on a
 * target (decrypted item properties, filters, row limit, alert conditions, upload severity) and
 * wraps them in a Task that checks the target, runs an ExecuteTask and decides whether the result
 * is uploaded. Upload triggers link collections to each other. processResultForTriggers writes
 * trigger state into the MetricColl named by each trigger, under that object's uploadTriggers
 * lock. Later runs of that collection read the state in addCacheIfNeeded and
 * computeAndExpireTriggerState to add cached results and to force uploads for a counted number of
 * runs.
 */
package oracle.sysman.gcagent.metadata.impl.collection;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.common.MaskedProperties;
import oracle.sysman.gcagent.common.Holder;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbCondition;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbFilter;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbItemProperty;
import oracle.sysman.gcagent.jaxb.targetcol.JaxbMetricColl;
import oracle.sysman.gcagent.metadata.InvalidMetadataException;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.MetadataCache;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.target.collecteditems.datacollection.DataCollectionHistory;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.target.interaction.execution.SeverityState;
import oracle.sysman.gcagent.task.Task;
import oracle.sysman.gcagent.task.TaskName;
import oracle.sysman.gcagent.task.TaskPreExecuteCheckException;
import oracle.sysman.gcagent.tmmain.execution.LongOpManager;
import oracle.sysman.gcagent.util.crypt.CryptUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;

public class MetricColl
{

  /** The logger. */
  private static Logger logger = LoggingManager.getLogger(MetricColl.class);

  /** The Constant extendBeyondIntervalQALogger. */
  private static final Logger extendBeyondIntervalQALogger = QALogging.getQALogger("MetricColl.ExtendBeyondInterval");

  private CollectionItem parentCollectionItem;
  private String name;
  private TargetID targetID;
  private List<CollectionFilter> filters;
  private LimitRows limitRows;
  private List<Condition> conditions = null;
  private Properties collectionProperties;
  private MaskedProperties itemProperties;
  /**
   * Parsed case-insensitively from UPLOADIFSEVERITY in the constructor and handed unchanged to
   * every ExecuteTask.
   */
  private UPLOADSEVERITY upload_severity;
  /**
   * When true, newTask skips the early schedule-based upload, so only severity or triggers can
   * make a run upload.
   */
  boolean transientColl;
  /**
   * Stays -1 when UPLOAD is absent or not an integer; any other value, including 0, makes
   * isUploadOverride return true.
   */
  private int uploadOverrideCount = -1;

  TaskName taskName;
  /**
   * Holds trigger states that other collections' runs put here; the Holder itself is the lock
   * object, and its map stays null until the first trigger arrives.
   */
  Holder<LinkedHashMap<UploadTrigger, TriggerState>> uploadTriggers = new Holder<LinkedHashMap<UploadTrigger, TriggerState>>();
  boolean inSuspension = false;
  /**
   * Account resolved once from taskName and used to time each task call in the METRIC_COLL_CALL
   * bucket.
   */
  private CollectionItemTracker.Account trackerAccount;
  public static final String NOT_DEFINED = "NotDefined";

  /**
   * The Class MetricCollTaskName.
   */
  public static class MetricCollTaskName extends CollectionManager.CollectionTaskName
  {
    String metricColl;

    String taskName;

    public static MetricCollTaskName generateMetricCollTaskName(TargetID targetId, String collectionName, String metricColl)
    {
      return new MetricCollTaskName(targetId, collectionName, metricColl);
    }
    
    private MetricCollTaskName(TargetID targetId, String collectionName, String metricColl)
    {
      super(targetId, collectionName);
      this.metricColl = metricColl;
      // Joins four parts with colons, e.g. type "host", target "h1", collection "C" and metric "M"
      // give "host:h1:C:M".
      taskName = String.format("%s:%s:%s:%s", targetId.getTypeName(), targetId.getName(), collectionName, metricColl);

    }

    @Override
    public String toString()
    {
      return getTaskName();
    }

    @Override
    public String getTaskName()
    {
      return taskName;
    }
    
    public String getMetricName()
    {
      return metricColl;
    }

    public String getMetricColl() 
    {
      // Unlike the task name, this leaves out the target name and the collection, e.g. "host:M".
      return getTargetId().getTypeName() + ":" + metricColl;
    }

    @Override
    public boolean ignoreTaskTrackingForUsageChart()
    {
      return true;
    }
    
  }

  /**
   * Per-trigger countdown: cnt is how many further runs of this collection are forced to upload,
   * and uploadCacheDone records whether cached results still need adding.
   */
  class TriggerState
  {
    int cnt;
    boolean uploadCacheDone;

    TriggerState(int cnt, boolean uploadCache)
    {
      this.cnt = cnt;
      // Inverted on purpose: a trigger that asks for the cache starts with uploadCacheDone false,
      // so addCacheIfNeeded adds cached results exactly once for it.
      this.uploadCacheDone = !uploadCache;
    }

    public void decrement()
    {
      // Stops at zero, so upload() stays false once the count is used up instead of going
      // negative.
      if (cnt > 0) cnt--;
    }

    public boolean isCacheDone()
    {
      return uploadCacheDone;
    }

    public void clearCachedNeeded()
    {
      uploadCacheDone = true;
    }

    public boolean upload()
    {
      // With cnt 2 this is true on the next two checks, as decrement runs after each one, and
      // false from then on.
      return cnt > 0;
    }
  }

  /**
   * Gets the target id.
   *
   * @return the target id
   */
  public TargetID getTargetId()
  {
    return targetID;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  protected boolean isSuspended()
  {
    return this.inSuspension;
  }

  protected void setSuspension(boolean suspension)
  {
    this.inSuspension = suspension;
  }

  /**
   * Gets the conditions.
   *
   * @return the conditions
   */
  public List<Condition> getConditions()
  {
    return conditions;
  }

  /**
   * Gets the item properties.
   *
   * @return the item properties
   */
  public Properties getItemProperties()
  {
    return itemProperties;
  }

  public boolean isUploadOverride() {
    if (uploadOverrideCount != -1)
      return true;
    else
      return false;
  }

  public int getUploadOverride() {
    return uploadOverrideCount;
  }

  /**
   * The Enum UPLOADSEVERITY.
   */
  public enum UPLOADSEVERITY
  {
    WARNING("WARNING"), CRITICAL("CRITICAL"), CHANGE_ONLY("CHANGE_ONLY");

    private String name;

    UPLOADSEVERITY(String name)
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }

  /**
   * Instantiates a new metric coll.
   *
   * @param parent
   *          the parent
   * @param jaxbMetricColl
   *          the jaxb metric coll
   * @param collProperties
   *          the collection properties
   * @throws InvalidMetadataException
   *           the invalid metadata exception
   */
  public MetricColl(CollectionItem parent, JaxbMetricColl jaxbMetricColl, Properties collProperties)
      throws InvalidMetadataException
  {
    final String collectionItemName;
    this.parentCollectionItem = parent;
    // Both the collection item name and the metric name are kept as returned by
    // MetadataCache.store, and these stored values build the task name and the xpath.
    collectionItemName = MetadataCache.store(parent.getName());
    this.targetID = parent.getTargetId();

    this.name = MetadataCache.store(jaxbMetricColl.getNAME());

    if (jaxbMetricColl.getUPLOAD() != null) {
      try {

        // A value that does not parse is ignored, which leaves the -1 meaning "no override".
        uploadOverrideCount = Integer.parseInt(jaxbMetricColl.getUPLOAD());
      } catch (NumberFormatException nfe) {

      }
    }

    this.taskName = MetricCollTaskName.generateMetricCollTaskName(this.targetID, collectionItemName, this.name);

    this.trackerAccount = CollectionItemTracker.getInstance().accountOf(taskName);

    // The xpath only labels the TRANSIENT attribute when ParseUtils parses it at the end of the
    // constructor.
    final String xpath = String.format(
        "/TargetCollection[@TYPE='%s' and @NAME='%s']/CollectionItem[@NAME='%s']/MetricColl[@NAME='%s']", targetID.getTypeName(),
        targetID.getName(), collectionItemName, this.name);

    if (jaxbMetricColl.getItemProperty().isEmpty())
    {
      // Null rather than an empty object when there are no properties; filters follow the same
      // rule below.
      this.itemProperties = null;
    }
    else
    {
      this.itemProperties = new MaskedProperties();
      for (JaxbItemProperty itemProperty : jaxbMetricColl.getItemProperty())
      {
        String value = itemProperty.getContent();
        boolean toMask = false;
        // An encrypted property is decrypted and stored as masked; if decryption fails, only that
        // property is logged and skipped, and the rest are still loaded.
        if (StringUtils.checkTrue(itemProperty.getENCRYPTED()))
        {
          try
          {
            value = CryptUtils.decrypt(value);
            toMask = true;
          }
          catch (GeneralSecurityException e)
          {
            logger.error("Failed to decrypt property [" + itemProperty.getNAME() + "]", e);
            continue;
          }
        }
        if (toMask)
        {
          this.itemProperties.setMaskedProperty(itemProperty.getNAME(), value);
        }
        else
        {
          this.itemProperties.setProperty(itemProperty.getNAME(), value);
        }
      }
    }

    if (jaxbMetricColl.getFilter().isEmpty())
    {
      this.filters = null;
    }
    else
    {
      this.filters = new ArrayList<CollectionFilter>();
      for (JaxbFilter jaxbCollectionFilter : jaxbMetricColl.getFilter())
      {
        this.filters.add(new CollectionFilter(jaxbCollectionFilter));
      }
    }

    if (jaxbMetricColl.getLimitRows() != null)
    {
      this.limitRows = new LimitRows(jaxbMetricColl.getLimitRows());
    }

    for (JaxbCondition jaxbCondition : jaxbMetricColl.getCondition())
    {
      // A condition is kept outright when a critical or warning threshold is defined, it has key
      // columns, or PUSH is true.
      if (!NOT_DEFINED.equals(jaxbCondition.getCRITICAL()) || !NOT_DEFINED.equals(jaxbCondition.getWARNING())
          || (jaxbCondition.getKeyColumn() != null && !jaxbCondition.getKeyColumn().isEmpty())
          || StringUtils.checkTrue(jaxbCondition.getPUSH()))
      {
        if (this.conditions == null)
        {
          this.conditions = new ArrayList<Condition>();
        }
        this.conditions.add(new Condition(jaxbCondition, collectionItemName));
      }
      else
      {
        // Undefined thresholds: keep the condition only if an alert state exists for its column
        try
        {
          boolean found = false;
          // Looks up the alert states already recorded for this target, collection item and
          // metric, and keeps the condition if any state matches its column name.
          List<SeverityState> severities = SeverityState.getInstance().getAlertStates(targetID, collectionItemName, this.name);
          for (SeverityState severity : severities)
          {
            if (severity.getColumnName().equals(jaxbCondition.getCOLUMNNAME()))
            {
              found = true;
              break;
            }
          }
          if (found)
          {
            if (this.conditions == null)
            {
              this.conditions = new ArrayList<Condition>();
            }
            this.conditions.add(new Condition(jaxbCondition, collectionItemName));
          }
        }
        catch (NoSuchTargetException e)
        {
          // An unknown target ends the whole loop, so no later conditions are considered either.
          break;
        }
      }
    }
    // Runs after all conditions are collected so that key-column conditions come first.
    reorderConditions();

    this.collectionProperties = collProperties;
    try
    {
      // Matching is case-insensitive, e.g. "warning" becomes WARNING; an unknown value is rethrown
      // as InvalidMetadataException and the object is not built.
      this.upload_severity = UPLOADSEVERITY.valueOf(jaxbMetricColl.getUPLOADIFSEVERITY().toUpperCase());
    }
    catch (final IllegalArgumentException iae)
    {
      throw new InvalidMetadataException("Invalid UPLOADIFSEVERITY: " + jaxbMetricColl.getUPLOADIFSEVERITY());
    }
    // Defaults to false when the attribute is missing.
    this.transientColl = ParseUtils.parseBoolean(xpath + "@TRANSIENT", jaxbMetricColl.getTRANSIENT(), false);
  }

  /**
   * The Class ConditionContext.
   */
  public static class ConditionContext
  {
    int numConditionContext;
    List<String> conditionContextElements;
    MetricColl metricCollection;

    public List<String> getConditionContextElements()
    {
      return conditionContextElements;
    }

    /**
     * Instantiates a new condition context.
     *
     * @param metricColl
     *          the metric coll
     */
    ConditionContext(MetricColl metricColl)
    {
      this.metricCollection = metricColl;
      this.conditionContextElements = new ArrayList<String>();
      formContext();
    }

    /**
     * Gives one string per condition: column;operator code;critical;warning, then key columns as
     * name&code&value joined by ";". Example: column cpu, operator code n, critical 90, warning
     * 80, key disk EQ sda gives "cpu;n;90;80;disk&0&sda". With no conditions the list stays empty.
     */
    private void formContext()
    {
      if (metricCollection.conditions == null)
      {
        return;
      }

      for (Condition c : metricCollection.conditions)
      {
        String context = "";
        context += (wash(c.getColumnName()) + ";");
        context += (Integer.toString(c.getOperator().getCode()) + ";");
        context += (c.getCritical() + ";");
        // The ";" after the warning value is added only when key columns follow, so a condition
        // without keys ends with its warning value.
        context += c.getWarning() + (c.getKeyColumn().size() > 0 ? ";" : "");
        boolean colonNeeded = false;
        for (KeyColumn k : c.getKeyColumn())
        {
          if (colonNeeded)
          {
            context += ";";
          }
          context += (wash(k.getColumnName()) + "&");
          int code;
          // Key column operators collapse to two codes: EQ is 0 and every other operator is 1.
          if (k.getOperator() == ExecutionDescriptor.OperatorType.EQ)
          {
            code = 0;
          }
          else
          {
            code = 1;
          }
          context += (Integer.toString(code) + "&");
          context += wash(k.getConditionContextValue());
          colonNeeded = true;
        }
        this.conditionContextElements.add(context);
      }
    }

    private String wash(String input)
    {
      // Every column name and key value goes through encodeMsgParams before it is joined with the
      // separators.
      return StringUtils.encodeMsgParams(input);
    }
  }

  /**
   * New task.
   *
   * @param target
   *          the target
   * @param reply
   *          the reply
   * @param wantUploadBasedOnSchedule
   *          whether the schedule asks for an upload
   * @param originatingCreationTimestamp
   *          the originating creation timestamp
   * @return the task
   */
  public Task<CollectionItem.CollectionItemExecutionResult> newTask(final TargetInstance target, final ResponseHandler reply,
      final boolean wantUploadBasedOnSchedule, final long originatingCreationTimestamp)
  {
    final ExecuteTask executeTask = new ExecuteTask(target, name, collectionProperties, filters, limitRows, conditions,
        itemProperties, reply, upload_severity, originatingCreationTimestamp);
    executeTask.setConditionContext(new ConditionContext(this).getConditionContextElements());

    Task<CollectionItem.CollectionItemExecutionResult> task = new Task<CollectionItem.CollectionItemExecutionResult>()
    {

      @Override
      public boolean cancel()
      {
        return executeTask.cancel();
      }

      @Override
      public CollectionItem.CollectionItemExecutionResult call() throws Exception
      {
        // Timing starts before the checks below and is stopped on every path out of the call.
        CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.METRIC_COLL_CALL);
        try
        {

        final DataItemId dataItemId = new DataItemId(MetricColl.this.name);
        final TargetID targetId = MetricColl.this.parentCollectionItem.getTargetId();
        final TargetInstance targetInstance = TargetManager.getInstance().getTargetNoFiltering(targetId);

        // Stop processing the task if the target manager is shutting down
        if (TargetManager.getInstance().isShutdown()) {
          return new CollectionItem.CollectionItemExecutionResult(null, false);
        }

        // A broken target fails the pre-execute check, while a missing target is treated as an
        // illegal state below.
        if ((targetInstance != null) && (targetInstance.isBroken()))
        {
          throw new TaskPreExecuteCheckException("Broken target" + targetId);
        }
        
        if(targetInstance == null) {
          throw new IllegalStateException("target instance should not be null in this tgtmgr session" + targetId);
        }

        // The metric must exist on the live target instance; otherwise the run fails its
        // pre-execute check.
        final TargetInstanceItem targetInstanceItem = targetInstance.getMetric(dataItemId);

        if (targetInstanceItem == null)
        {
          throw new TaskPreExecuteCheckException("invalid Metric");
        }

        ExecuteTask.ExecutionResult result = executeTask.call();


        // A null execution result produces an empty, non-uploading result, and trigger processing
        // is skipped.
        if(result == null) {
          return new CollectionItem.CollectionItemExecutionResult(null, false);
        }

        // Triggers are applied before this run's upload decision, so a trigger aimed at this same
        // collection already affects the cache and count checks below.
        MetricColl.this.processResultForTriggers(result);

        if (!transientColl)
        {
          // Non-transient collections due for upload by schedule are uploaded right away
          if (wantUploadBasedOnSchedule)
          {
            // This early return comes before addCacheIfNeeded and computeAndExpireTriggerState, so
            // trigger counts are not used up on schedule-driven uploads.
            return new CollectionItem.CollectionItemExecutionResult(result, true);
          }
        }

        addCacheIfNeeded(targetInstanceItem, result);
        boolean uploadDueToTrigger = computeAndExpireTriggerState(targetInstance, targetInstanceItem);

        logger.trace("MetricColl: " + dataItemId.getDataItemId() + " : trigger state = " + result.isUploadSeverity() + " - " + uploadDueToTrigger);

        // A run uploads when its severity asks for it or when any trigger still has runs left.
        if (result.isUploadSeverity() || uploadDueToTrigger)
        {
          return new CollectionItem.CollectionItemExecutionResult(result, true);
        }
        else
        {
          return new CollectionItem.CollectionItemExecutionResult(result, false);
        }
        }
        finally
        {
          CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.METRIC_COLL_CALL);
        }
      }

      // Returns true if any trigger still has a positive count, marks the cached entry as uploaded
      // for each such trigger, and decrements every trigger. A count of 2 gives true, true, then
      // false. Spent entries remain in the map until a trigger result removes them.
      private boolean computeAndExpireTriggerState(TargetInstance targetInstance, TargetInstanceItem targetInstanceItem)
      {
        boolean ret = false;
        synchronized(uploadTriggers)
        {
          if(uploadTriggers.get() == null)
            return ret;

          for(TriggerState triggerState : uploadTriggers.get().values())
          {
            if(triggerState.upload())
            {
              ret = true;
                DataCollectionHistory.getInstance().setUploadedCachedEntry(targetInstance, targetInstanceItem);
            }
            triggerState.decrement();
          }
          return ret;
        }
      }

      @Override
      public Long getTimeout(TimeUnit unit)
      {
        return null;
      }

      @Override
      public int getTotalSteps()
      {
        return 0;
      }

      @Override
      public LongOpManager.LONGOP_CATEGORY getTaskCategory()
      {
        return LongOpManager.LONGOP_CATEGORY.COLLECTION_TASK;
      }

      public Date getTaskStartTime()
      {
        return null;
      }

      @Override
      public TaskName getName()
      {
        return taskName;
      }
    };

    return task;
  }

  /**
   * For each trigger reported by this run, finds the target collection on the same target and
   * edits its trigger map under that collection's lock. A true value adds a state, a false value
   * removes it, and unknown collections are ignored.
   */
  private void processResultForTriggers(ExecuteTask.ExecutionResult result)
  {
    for(Map.Entry<UploadTrigger, Boolean> utEntry : result.getUploadTriggers().entrySet())
    {
      UploadTrigger uploadTrigger = utEntry.getKey();
      boolean op = utEntry.getValue();
      MetricColl triggeredMetricColl = CollectionManager.getInstance().getMetricColl(targetID,
          uploadTrigger.getCollectionName(), uploadTrigger.getMetricName());
      if(triggeredMetricColl != null) {
        synchronized (triggeredMetricColl.uploadTriggers) {
          if(triggeredMetricColl.uploadTriggers.get() == null) {
            triggeredMetricColl.uploadTriggers.set(new LinkedHashMap<UploadTrigger, TriggerState>());
          }
          if(op) {
            // The state is added only when absent, so a trigger that fires repeatedly does not
            // reset a countdown already running.
            if (!triggeredMetricColl.uploadTriggers.get().containsKey(uploadTrigger)) {
              triggeredMetricColl.uploadTriggers.get().put(uploadTrigger,
                  new TriggerState(uploadTrigger.getNumberCollectionsToUpload(), uploadTrigger.getUploadCache()));
            }
          }
          else {
            triggeredMetricColl.uploadTriggers.get().remove(uploadTrigger);
          }
        }
      }
    }
  }

  /**
   * Adds cached results once for every trigger state still waiting for its cache, so two pending
   * triggers add them twice; it does nothing when no trigger has ever arrived.
   */
  private void addCacheIfNeeded(TargetInstanceItem targetInstanceItem, ExecuteTask.ExecutionResult result)
  {
    synchronized (uploadTriggers)
    {
      if(uploadTriggers.get() == null)
        return;

      for(Map.Entry<UploadTrigger, TriggerState> e : uploadTriggers.get().entrySet())
      {
        TriggerState triggerState = e.getValue();
        if(!triggerState.isCacheDone())
        {
          result.addCachedResults(targetInstanceItem);
          triggerState.clearCachedNeeded();
        }
      }
    }
  }

  /**
   * Stable partition done in place: key-column conditions first, then the rest, each group in its
   * original order, e.g. [A(no key), B(key), C(no key)] becomes [B, A, C].
   */
  private void reorderConditions()
  {
    if(conditions == null)
      return;

    List<Condition> noKeyColumns = new ArrayList<Condition>();
    List<Condition> keyColumns = new ArrayList<Condition>();
    for(Condition c : conditions)
    {
      if(c.getKeyColumn().isEmpty())
      {
        noKeyColumns.add(c);
      }
      else
      {
        keyColumns.add(c);
      }
    }
    conditions.clear();
    conditions.addAll(keyColumns);
    conditions.addAll(noKeyColumns);
  }
}
