/*
 * Runs one metric collection for one target and returns an ExecutionResult holding the rows to
 * upload. call() finds the item and checks it, then runTask builds the environment, collection
 * factory, exception rowsource and history. It then gets rows either from an execution-descriptor
 * rowsource tree or from a query descriptor run through a fetchlet, and checks the keys. Next,
 * processResultSet applies compute expressions, caching, filters, thresholds and limits. Results
 * that hold several samples are first split by timestamp or by a target separator column. Static
 * helpers reuse the same steps for data pack, script and parse-only runs, and a listener deletes
 * the per-target last-evaluation state when a target is cleaned.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.CollectionID;
import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult.COLLECTION_TYPE;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult.REMOVAL_METHOD;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionNumericValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.expr.javacc.ParseException;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet.ColumnDesc;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet.ColumnType;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Secureable;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletPermissionException;
import oracle.sysman.emSDK.agent.fetchlet.exception.IrrecoverableMetricCollectionException;
import oracle.sysman.emSDK.agent.internal.CancellationChecker;
import oracle.sysman.emSDK.agent.metricadapter.FetchletDesc;
import oracle.sysman.emSDK.agent.metricadapter.MetricAdapter;
import oracle.sysman.emSDK.agent.util.condition.ConditionContext;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.common.BoundedLinkedList;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.metadata.ExecutionItem;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.PluginManager;
import oracle.sysman.gcagent.metadata.PropertiesEvaluator;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.event.BlackoutStateChangeEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionFilter;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionItemTracker;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.collection.LimitRows;
import oracle.sysman.gcagent.metadata.impl.collection.MetricColl.MetricCollTaskName;
import oracle.sysman.gcagent.metadata.impl.collection.MetricColl.UPLOADSEVERITY;
import oracle.sysman.gcagent.metadata.impl.collection.TargetCollection;
import oracle.sysman.gcagent.metadata.impl.collection.UploadTrigger;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataCollectionId;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemEvents;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDesc;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor.ExecutionTable;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.metadata.impl.datacollection.QueryDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.QueryDescriptor.CredentialRef;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetDataItemListener;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem.ITEM_USAGE_TYPE;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeComponent;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeDataItems;
import oracle.sysman.gcagent.state.StateMgr;
import oracle.sysman.gcagent.state.StateMgr.StateCallback;
import oracle.sysman.gcagent.state.StateMgr.StateKey;
import oracle.sysman.gcagent.target.collecteditems.datacollection.DataCollectionHistory;
import oracle.sysman.gcagent.target.expr.ColumnLookup;
import oracle.sysman.gcagent.target.expr.ComputeExpression;
import oracle.sysman.gcagent.target.expr.ExpressionEngine;
import oracle.sysman.gcagent.target.interaction.execution.ItemBasedException.NoSuchItemException;
import oracle.sysman.gcagent.target.rowsource.ColumnRemap;
import oracle.sysman.gcagent.target.rowsource.DiffFilterRowSource;
import oracle.sysman.gcagent.target.rowsource.EmptyRowSource;
import oracle.sysman.gcagent.target.rowsource.ExceptionRowSource;
import oracle.sysman.gcagent.target.rowsource.FilterRowSource;
import oracle.sysman.gcagent.target.rowsource.LimitRowSource;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.target.rowsource.RowsourceStatistics;
import oracle.sysman.gcagent.target.rowsource.SortRowSource;
import oracle.sysman.gcagent.target.rowsource.TableScanRowSource;
import oracle.sysman.gcagent.target.rowsource.TypeCheckRowSource;
import oracle.sysman.gcagent.task.Action;
import oracle.sysman.gcagent.task.CompositeTask;
import oracle.sysman.gcagent.task.TaskAccount;
import oracle.sysman.gcagent.task.TaskCancelledError;
import oracle.sysman.gcagent.task.TaskFuture;
import oracle.sysman.gcagent.task.TaskManager;
import oracle.sysman.gcagent.task.TaskState;
import oracle.sysman.gcagent.task.TaskSuspension;
import oracle.sysman.gcagent.task.TaskTimeoutException;
import oracle.sysman.gcagent.util.diag.DiagFactsManager;
import oracle.sysman.gcagent.util.diag.DiagFactsManager.DiagFactName;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.qa.QALogging;

public class ExecuteTask implements Action<ExecuteTask.ExecutionResult>
{

  /**
   * Patterns setDate tries in order: first with a zone suffix, then without one, read as local
   * time.
   */
  public static final String TS_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss z";
  public static final String TS_TIMESTAMP_FORMAT_LOCAL = "yyyy-MM-dd HH:mm:ss";

  /**
   * Collects what one run produces. Visible results, results moved to the hidden list, and a
   * single nested result used by recursive runs are kept apart. It is an inner class, so new
   * instances are tied to the enclosing task.
   */
  public class ExecutionResult
  {

    private TargetInstance             targetInstance;
    private TargetInstanceItem         targetInstanceItem;
    private boolean                    purgeable;
    /**
     * Order matters: removeLast and replaceCollectionResult act on the most recently added entry,
     * which must be the current run's result.
     */
    private LinkedList<ExecutionCollectionResult>  results;

    /**
     * Created only when removeResults first runs, so getHiddenCollectionResult returns null for
     * any result that was never hidden.
     */
    private LinkedList<ExecutionCollectionResult>
                                       hiddenCollectResults;
    private String                     collectionName;
    private boolean                    uploadSeverity;
    /**
     * Insertion-ordered, so triggers are read back in the order they were first set; setting the
     * same trigger again replaces its flag in place.
     */
    private Map<UploadTrigger, Boolean>   uploadTriggers;
    private boolean                    fetchletException;
    /**
     * Holds one slot only: each setNestedResult call replaces the previous entry, and
     * processResultSet appends rows to it when several results are needed.
     */
    private ExecutionCollectionResult
                                       nestedResult;

    public ExecutionCollectionResult getNestedResult ()
    {
      return nestedResult;
    }

    /**
     * Used by the data pack paths, which have no item, so results added later carry a null item
     * and are not purgeable.
     */
    protected ExecutionResult (TargetInstance targetInstance, String collectionName)
    {
      this(targetInstance, null, collectionName, false);
    }

    private ExecutionResult (TargetInstance targetInstance, TargetInstanceItem targetInstanceItem
                , String collectionName, boolean purgeable)
    {
      this.targetInstanceItem = targetInstanceItem;
      this.results = new LinkedList<ExecutionCollectionResult>();
      this.targetInstance = targetInstance;
      this.collectionName = collectionName;
      this.purgeable = purgeable;
      this.uploadSeverity = false;
      this.uploadTriggers = new LinkedHashMap<UploadTrigger, Boolean>();
      this.fetchletException = false;
    }

    /**
     * Despite the name this appends to the end of the list, and it takes the purgeable flag of the
     * whole result, not of the item passed in.
     */
    private void addFirst (
            CollectionResult collectionResult
          , Rowsource rowsource
          , TargetInstance targetInstance
          , TargetInstanceItem targetInstanceItem)
    {
      addCollectionResult(
                    targetInstance
                  , targetInstanceItem
                  , collectionResult
                  , rowsource
                  , purgeable);
    }

    /**
     * Adds a result with this result's own target and item, no rowsource and not purgeable; for
     * data pack results the item is null.
     */
    protected void addCollectionResult (CollectionResult collectionResult)
    {
      addCollectionResult(targetInstance, targetInstanceItem, collectionResult, null, false);
    }

    private void addCollectionResult (
                    TargetInstance targetInstance
                  , TargetInstanceItem targetInstanceItem
                  , CollectionResult collectionResult
                  , Rowsource rowSource
                  , boolean isPurgeable)
    {
      this.results.add(new ExecutionCollectionResult(
              targetInstance
            , targetInstanceItem
            , collectionResult
            , rowSource
            , isPurgeable));
    }

    private void setExceptionOccurred (boolean possibleExceptionOccurred)
    {
      this.fetchletException = possibleExceptionOccurred;
    }

    /**
     * Moves rather than drops entries: they land on the hidden list and the visible list is
     * emptied. Repeated calls keep appending to the hidden list.
     */
    private void removeResults ()
    {
      if (hiddenCollectResults == null)
      {
        hiddenCollectResults = new LinkedList<ExecutionCollectionResult>();
      }

      hiddenCollectResults.addAll(results);
      results.clear();
    }

    /**
     * Callers must have added an entry first. With assertions disabled an empty list makes
     * LinkedList.removeLast throw NoSuchElementException.
     */
    private void removeLast ()
    {
      assert !this.results.isEmpty();
      this.results.removeLast();
    }

    /**
     * Swaps the last entry for a new one, keeping its position at the end; used to put a diff
     * filter in place of the plain row source.
     */
    private void replaceCollectionResult (
              TargetInstance targetInstance
            , TargetInstanceItem targetInstanceItem
            , CollectionResult collectionResult
            , Rowsource rowSource
            , boolean isPurgeable)
    {
      removeLast();
      addCollectionResult(targetInstance, targetInstanceItem, collectionResult, rowSource, isPurgeable);
    }

    /**
     * Replaces any earlier nested result rather than adding to a list.
     */
    private void setNestedResult (
              TargetInstance targetInstance
            , TargetInstanceItem targetInstanceItem
            , CollectionResult collectionResult
            , Rowsource rowSource
            , boolean isPurgeable)
    {
      nestedResult = new ExecutionCollectionResult(
                                targetInstance
                              , targetInstanceItem
                              , collectionResult
                              , rowSource
                              , isPurgeable);
    }

    protected void setUploadSeverity (boolean b)
    {
      this.uploadSeverity = b;

    }

    protected void setUploadTrigger (UploadTrigger uploadTrigger, boolean triggered)
    {
      uploadTriggers.put(uploadTrigger, triggered);
    }

    /**
     * Reads the item's cached history except the newest sample and appends each sample, in the
     * order returned, as a level-0 table scan. The scan's factory has no properties and no keys,
     * so no key list is applied to these cached rows.
     */
    public void addCachedResults (TargetInstanceItem item)
    {
        List<CollectionResult> cachedResults = DataCollectionHistory.getInstance().getCacheResultsExcludingLatest(targetInstance, item);
        for (CollectionResult r : cachedResults)
        {
          TableScanRowSource tsRowSource = new TableScanRowSource(
                                          targetInstance
                                        , item.getCollectionItemId().getDataItemId().getDataItemId()
                                        , this.collectionName
                                        , null
                                        , r
                                        , item.getTableDesc().getColumnDescriptor()
                                        , new CollectionFactory(null, null, COLLECTION_TYPE.TABLE)
                                        , item.getCollectionItemId().getDataItemName()
                                        , 0
                                    );

          addFirst(r, tsRowSource, targetInstance, item);
        }
    }

    public TargetInstanceItem getTargetInstanceItem ()
    {
      return this.targetInstanceItem;
    }

    public boolean isPurgeable ()
    {
      return purgeable;
    }

    public Map<UploadTrigger, Boolean> getUploadTriggers ()
    {
      return this.uploadTriggers;
    }

    public boolean isFetchletException ()
    {
      return fetchletException;
    }

    /**
     * Returns the internal list itself, so changes a caller makes show up in this result.
     */
    public List<ExecutionCollectionResult> getCollectionResult ()
    {
      return results;
    }

    public List<ExecutionCollectionResult> getHiddenCollectionResult ()
    {
      return hiddenCollectResults;
    }

    public String getCollectionName ()
    {
      return collectionName;
    }

    public boolean isUploadSeverity ()
    {
      return uploadSeverity;
    }

  }

  /**
   * Fixed pairing of one result with its target, item, rowsource and purgeable flag; every field
   * is set once in the constructor.
   */
  public class ExecutionCollectionResult
  {
    private TargetInstance     targetInstance;
    private TargetInstanceItem targetInstanceItem;
    private CollectionResult   collectionResult;
    private Rowsource          rowSource;
    private boolean            isPurgeable;

    private ExecutionCollectionResult (
          TargetInstance targetInstance
        , TargetInstanceItem targetInstanceItem
        , CollectionResult collectionResult
        , Rowsource rowSource
        , boolean isPurgeable)
    {
      this.targetInstance = targetInstance;
      this.targetInstanceItem = targetInstanceItem;
      this.collectionResult = collectionResult;
      this.rowSource = rowSource;
      this.isPurgeable = isPurgeable;
    }

    public TargetInstanceItem getTargetInstanceItem ()
    {
      return targetInstanceItem;
    }

    public TargetInstance getTargetInstance ()
    {
      return targetInstance;
    }

    public CollectionResult getCollectionResult ()
    {
      return collectionResult;
    }

    public Rowsource getRowSource ()
    {
      return rowSource;
    }

    public boolean isPurgeable ()
    {
      return isPurgeable;
    }
  }

  protected static final String   NOT_DEFINED           = "NotDefined";
  /**
   * Passed to addCollectionFilterRowsource. With PRE_THRESHOLD, filters flagged for after-severity
   * checking are left out; with POST_THRESHOLD every filter is applied.
   */
  private static final boolean    PRE_THRESHOLD         = false;
  private static final boolean    POST_THRESHOLD        = true;
  /**
   * State namespace under which the last evaluation timestamp per metric is stored and later
   * deleted.
   */
  private static final String     COLLECTION_LAYER      = "CollectionLayer";
  private static final String     TARGET_PROPERTIES     = "Target Properties";
  private static final String     EXECUTETASK_EXECUTION_ERROR_EVENT = "ExecuteTask.ExecutionErrorEvent";
  private static Logger           logger                = LoggingManager.getLogger(ExecuteTask.class);

  // Separate logger to track if there were long-extending metric collections
  private static Logger qaLoggerTIMLongExecution = QALogging.getQALogger("TIM.ExtendBeyondInterval");

  /**
   * Fields set once at construction. The mutable ones below are filled in during call() and
   * runTask, and the static helpers set them directly.
   */
  private final String            itemId;
  private final Properties        collectionProperties;
  private final List<CollectionFilter> collectionFilters;
  private final LimitRows         limitRows;
  private final List<Condition>   conditions;
  /**
   * Chooses between storing rows as the nested result or as top-level results, and turns off
   * caching and alert flushing for the nested run.
   */
  private final boolean           recursiveInvocation;
  /**
   * Zero for a top-level run. Execution descriptor trees are built with depth + 1, and any
   * non-zero depth makes runTask ignore key and row-count errors.
   */
  private final int               depth;
  private final ResponseHandler   responseHandler;
  private final TargetID          referringTargetId;
  private final UPLOADSEVERITY    uploadSeverity;
  private final TargetInstance    targetInstance;
  private final TargetID          targetId;
  /**
   * Keeps the properties given at construction, because runTask replaces userProperties with the
   * evaluated query properties. Cached history is stored under these original properties.
   */
  private final Properties        originalUserProperties;
  /**
   * Null for real-time requests, in which case the tracker is handed a null account.
   */
  private final CollectionItemTracker.Account trackerAccount;
  private final Long              originatingCollectionTimestamp;
  /**
   * True exactly when no collection properties were given, i.e. the request did not come from a
   * scheduled collection.
   */
  private final boolean           rtmRequest;

  private TargetInstanceItem      targetInstanceItem;
  /**
   * Starts as the caller's rowsource, but runTask replaces it when the item declares an exception
   * table and this is a top-level or real-time run.
   */
  private Rowsource               exceptionRowsource;
  /**
   * Kept so cancel() can interrupt the fetchlet while it runs.
   */
  private Fetchlet                fetchletHdl;
  /**
   * Not a timestamp value: it is the property name the evaluator reported, or null. Being non-null
   * is what lets runTask and the multi-result paths write the new last evaluation time to state.
   */
  private String                  lastEvalTS;
  /**
   * Previous samples and their count, loaded from history before the fetch and handed to each
   * ColumnLookup so expressions can refer to earlier values.
   */
  private CollectionResult        historyResults;
  private int                     historyCnt;
  private Properties              environment;
  // For table oriented metrics
  private CollectionFactory       collectionFactory;
  /**
   * Key column indices of the item's table. Separator sub-tasks read this field directly when they
   * build their factory.
   */
  private ArrayList<Integer>      keylist;
  /**
   * Replaced by the evaluated query properties after a query descriptor run; compute expressions
   * read the replaced value.
   */
  private Properties              userProperties;
  /**
   * The metric's conditions in the form the fetchlet reads them from its request (MetricColl's
   * ConditionContext); null or empty when the metric has none.
   */
  private List<String>            conditionContext;

  private TargetInstanceItem getTargetInstanceItem ()
  {
    return targetInstanceItem;
  }

  private void setTargetInstanceItem (TargetInstanceItem targetInstanceItem)
  {
    this.targetInstanceItem = targetInstanceItem;
  }

  private void setUserProperties (Properties queryProps)
  {
    this.userProperties = queryProps;
  }

  public void setConditionContext (List<String> conditionContext)
  {
    this.conditionContext = conditionContext;
  }

  private void setFetchletHdl (Fetchlet fetchletHdl)
  {
    this.fetchletHdl = fetchletHdl;
  }

  private void setLastEvalTS (String lastEvalTS)
  {
    this.lastEvalTS = lastEvalTS;
  }

  private Properties getEnvironment ()
  {
    return environment;
  }

  protected void setEnvironment (Properties environment)
  {
    this.environment = environment;
  }

  protected CollectionFactory getCollectionFactory ()
  {
    return collectionFactory;
  }

  protected void setCollectionFactory (CollectionFactory collectionFactory)
  {
    this.collectionFactory = collectionFactory;
  }

  private void setKeylist (ArrayList<Integer> keylist)
  {
    this.keylist = keylist;
  }

  private void setHistoryCnt (int cnt)
  {
    this.historyCnt = cnt;
  }

  private void setHistoryResults (CollectionResult result)
  {
    this.historyResults = result;
  }

  /**
   * Entry point for scheduled or direct runs: top level, depth 0, no exception rowsource, and the
   * referring target is the target itself.
   */
  public ExecuteTask (TargetInstance targetInstance, String itemId,
                      Properties collectionProperties, List<CollectionFilter> collectionFilters,
                      LimitRows limitRows, List<Condition> conditions,
                      Properties userProperties, ResponseHandler responseHandler,
                      UPLOADSEVERITY uploadSeverity, Long originatingCollectionTimestamp)
  {
    this(targetInstance, itemId, collectionProperties, collectionFilters, limitRows,
            conditions, responseHandler, false, 0, userProperties, null,
            uploadSeverity, targetInstance != null ? targetInstance.getID() : null, originatingCollectionTimestamp);
  }

  /**
   * Used for nested runs. The upload severity is always CHANGE_ONLY and there is no originating
   * timestamp to check.
   */
  public ExecuteTask (TargetInstance targetInstance, String itemId,
                      Properties collectionProperties, List<CollectionFilter> collectionFilters,
                      LimitRows limitRows, List<Condition> conditions,
                      ResponseHandler responseHandler,
                      boolean recursiveInvocation /* true when invoked recursively */,
                      int depth, Properties userProperties, Rowsource exceptionRowsource,
                      TargetID referringTargetId)
  {
    this(targetInstance, itemId, collectionProperties, collectionFilters, limitRows,
         conditions, responseHandler, recursiveInvocation, depth, userProperties,
         exceptionRowsource, UPLOADSEVERITY.CHANGE_ONLY, referringTargetId,
         null);
  }

  /**
   * Bare task for the static helpers. Null collection properties make it a real-time request with
   * no tracker account, so callers must set the environment and the collection factory before
   * running anything.
   */
  protected ExecuteTask (TargetInstance targetInstance, Long collectionTimestamp)
  {
    this(targetInstance, null, null, null, null, null, null, false, 0, null, null, null,
         targetInstance.getID(), collectionTimestamp);
  }

  private ExecuteTask (TargetInstance targetInstance, String itemId,
                       Properties collectionProperties, List<CollectionFilter> collectionFilters,
                       LimitRows limitRows, List<Condition> conditions,
                       ResponseHandler responseHandler,
                       boolean recursiveInvocation, int depth,
                       Properties userProperties, Rowsource exceptionRowsource,
                       UPLOADSEVERITY uploadSeverity,
                       TargetID referringTargetId, Long originatingCollectionTimestamp)
  {
    assert (targetInstance != null);
    this.targetInstance = targetInstance;
    this.targetId = targetInstance.getID();
    this.itemId = itemId;
    this.collectionProperties = collectionProperties;
    this.collectionFilters = collectionFilters;
    this.limitRows = limitRows;
    this.conditions = conditions;
    this.responseHandler = responseHandler;
    this.recursiveInvocation = recursiveInvocation;
    this.depth = depth;
    this.userProperties = userProperties;
    this.originalUserProperties = userProperties;
    this.exceptionRowsource = exceptionRowsource;
    this.uploadSeverity = uploadSeverity;
    this.referringTargetId = referringTargetId;
    this.originatingCollectionTimestamp = originatingCollectionTimestamp;
    // The real-time flag and the tracker account both depend only on whether collection properties
    // were given. The account is keyed by target, collection name and item id.
    if (collectionProperties != null)
    {
      this.rtmRequest = false;
      this.trackerAccount = CollectionItemTracker.getInstance().accountOf(targetId,
                              collectionProperties.getProperty("COLLECTION_NAME"), itemId);
    }
    else
    {
      this.rtmRequest = true;
      this.trackerAccount = null;
    }
  }

  /**
   * Builds a one-off task whose environment uses the fixed collection name, zero intervals and the
   * descriptor's fetchlet and charset settings. The factory has no keys, so no key checks run on
   * its output.
   */
  public static ExecuteTask createDPQueryDescriptor (QueryDescriptor queryDesc)
  {
    Date collectionTS = new Date();
    ExecuteTask executeTask = new ExecuteTask(queryDesc.getTargetInstance(), collectionTS.getTime());

    // Create Environment
    executeTask.setEnvironment(TIMUtils.createExecutionEnvironment(queryDesc.getTargetInstance(), null, TARGET_PROPERTIES,
        "0", "0", false, queryDesc.getFetchletId(), null, null, null, queryDesc.isCharsetConvertNeeded(), queryDesc.getTargetInstance().getID(), DateAdapter.dateToString(collectionTS)));
    executeTask.setCollectionFactory(new CollectionFactory(null, null, COLLECTION_TYPE.TABLE));
    return executeTask;
  }

  /**
   * No item is set on this task, so type coercion, column shuffling and the diag reporter are all
   * skipped. The wrapped result may be null if the fetchlet returned nothing.
   */
  public ExecutionResult executeDPQueryDescriptor (QueryDescriptor queryDesc, FetchletFactory fetchletFactory, String dpName, List<String> propNames) throws FetchletException
  {
    // Pick up column defn
    ArrayList<ColumnDesc> colDesc = TIMUtils.convertPropertyNamesToColumnDesc(propNames);
    CollectionResult r = executeQueryDescriptor(queryDesc, colDesc, fetchletFactory).getResult();
    ExecutionResult executionResult = new ExecutionResult(targetInstance, dpName);
    executionResult.addCollectionResult(r);
    return executionResult;
  }

  /**
   * Pairs the copied fetch result with the query properties actually sent, so runTask can keep the
   * evaluated properties.
   */
  private class QueryReturn
  {
    private CollectionResult result;
    private Properties queryProps;

    private QueryReturn (CollectionResult result, Properties queryProps)
    {
      super();
      this.result = result;
      this.queryProps = queryProps;
    }

    public CollectionResult getResult ()
    {
      return result;
    }

    public Properties getQueryProps ()
    {
      return queryProps;
    }
  }

  // Runs the query descriptor through the fetchlet of the given factory and
  // returns the result together with the evaluated query properties
  private QueryReturn executeQueryDescriptor (
            final QueryDescriptor queryDesc
          , final ArrayList<ColumnDesc> columnDesc
          , final FetchletFactory fetchletFactory) throws FetchletException
  {
    // Evaluation is skipped when the descriptor has no query properties and no user properties are
    // set. The fetch then gets empty properties, and with no evaluator no last-evaluation name is
    // set.
    Properties queryProps = null;
    String lastEvalTimestamp = null;
    PropertiesEvaluator propertiesEvaluator = null;
    String pluginId = null;
    boolean isRemotelyMonitored = false;

    if (queryDesc.getQueryProps() == null && (this.userProperties == null || this.userProperties.isEmpty()))
    {
      queryProps = new Properties();
    }
    else
    {
      // Property evaluation is done within the plugin context
      pluginId = PluginManager.getInstance().getPluginIdForTarget(queryDesc.getTargetInstance());
      // The adapter lookup may find nothing, in which case the evaluator gets a null fetchlet
      // description.
      MetricAdapter ma = PluginManager.getInstance().getAdapter(pluginId, queryDesc.getFetchletId(), ExecutionItem.TYPE.FETCHLET);
      FetchletDesc desc = (ma == null) ? null : ma.getFetchletDesc();
      propertiesEvaluator = queryDesc.getTargetInstance().getPropertiesEvaluator(queryDesc.getQueryProps(), environment, this.userProperties, desc);

      queryProps = propertiesEvaluator.getPropertiesForQuery();

      // A non-null loader file means properties are missing. For non-external items this fails the
      // run as a usage error before any fetch.
      if (targetInstanceItem!= null && !targetInstanceItem.isExternal())
      {
        String loaderFile = propertiesEvaluator.getLoaderFile();

        if (loaderFile != null)
        {
          throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION, "Missing Properties : [" + loaderFile + "]");
        }
      }

      lastEvalTimestamp = propertiesEvaluator.getLastEvalTimestamp();

      // Puts the stored last evaluation time into the query under the property name the evaluator
      // gave, so the fetchlet can limit itself to newer data.
      if (targetInstanceItem != null)
      {
        if (lastEvalTimestamp != null)
        {
          queryProps.put(lastEvalTimestamp, getLastEvalTimestamp());
        }
      }
    }

    // The fetchlet reads the metric's conditions (their key columns) from the request
    if (conditionContext != null && !conditionContext.isEmpty())
    {
      queryProps.setProperty(ConditionContext.NUM_CONDITION_CONTEXT, Integer.toString(conditionContext.size()));
      for (int i = 0; i < conditionContext.size(); i++)
        queryProps.setProperty(ConditionContext.CONDITION_CONTEXT + i, conditionContext.get(i));
    }

    // Credential gathering
    ArrayList<CredentialRef> creds = queryDesc.getCredentialRefs();
    // Keyed by credential name; a later reference with the same name replaces an earlier one. An
    // associated target reference takes the credential from that related target instead of this
    // one.
    Map<String, Credential> credentials = new HashMap<String, Credential>();
    if (creds != null)
    {
      for (CredentialRef ref : creds)
      {
        Credential credential;
        if (ref.getAssocTarget() != null)
        {
          credential = TIMUtils.getRefTarget(targetInstance, ref.getAssocTarget()).getCredentials(ref.getTargetRef());
        }
        else
        {
          credential = targetInstance.getCredentials(ref.getTargetRef());
        }
        credentials.put(ref.getName(), credential);
      }
    }

    // Remotely monitored targets that are not executed locally need the on-host credentials
    isRemotelyMonitored = targetInstance.isRemotelyMonitored();
    // On a remotely monitored target, an item not marked remote runs locally and only logs this.
    // In every other case, including a null item, the target's on-host credential is added under a
    // fixed name.
    if( isRemotelyMonitored ) {
    	if (targetInstanceItem!= null && (targetInstanceItem==null || !targetInstanceItem.is_Remote()))
	{
	    if (targetInstanceItem!= null && logger.isDebugEnabled())
	    {
	    	logger.debug("Execution of metric "+targetInstanceItem.getCollectionItemId().getDataItemName()
	    				+ " for a remote targetInstance locally");
	    }
	} else {
		Credential credential = TargetManager.getInstance().getOnHostCreds(targetInstance);
		assert(credential != null);
		credentials.put("SSHKeysCreds", credential);
	}
    }

    // A recognised DUPLICATE_HANDLING value changes the removal method of the collection factory,
    // so the factory must already be set.
    if (queryProps != null && queryProps.getProperty("DUPLICATE_HANDLING") != null)
    {
      processDuplicateHandling(queryProps.getProperty("DUPLICATE_HANDLING"));
    }

    // Stored before the fetch starts so that a concurrent cancel() can reach the running fetchlet.
    setFetchletHdl(fetchletFactory.getFetchlet());
    setLastEvalTS(lastEvalTimestamp);

    String dataCollectionName = null;
    String collectionName = null;

    if (targetInstanceItem != null)
    {
      dataCollectionName = targetInstanceItem.getCollectionItemId().getDataItemName();
    }

    if (environment != null)
    {
      collectionName = environment.getProperty("COLLECTION_NAME");
    }

    // Any extra class path is pushed onto the current thread for the fetch; the finally block
    // below removes it whether the fetch succeeds or fails.
    if (propertiesEvaluator != null)
    {
      // For Plugin
      String classPath = propertiesEvaluator.getAdditionalClassPath();

      if (classPath != null)
      {
        PluginManager.getInstance().addDynamicClassPathToThread(pluginId, classPath, queryDesc.getFetchletId(),
            ExecutionItem.TYPE.FETCHLET);
      }
    }

    CollectionResult userResults = null;

    FetchletDiagReporterImpl diagReporter = null;
    // Cleared on cancellation so the diag entry is left in place for that case only; otherwise it
    // is removed after the fetch.
    boolean cleanDiagAfterExecution = true;
    try
    {
      if (dataCollectionName != null)
      {
        diagReporter = new FetchletDiagReporterImpl(
              targetInstance.getID()
            , collectionName
            , dataCollectionName);
      }

      // The fetchlet gets the evaluated properties, the expected columns, this task's factory, and
      // a context carrying the environment, application ids, tracker account and diag reporter.
      userResults  = fetchletFactory.getMetric(
              queryProps
            , columnDesc
            , getCollectionFactory()
            , new FetchletContext(
                      environment
                    , queryDesc.getApplicationIds()
                    , new FetchletAccounter(trackerAccount)
                    , diagReporter
              )
            , queryDesc.getTargetInstance().getID()
            , credentials);

    }
    catch (FetchletPermissionException fpe)
    {
      // A permission failure raises an agent alert with its message and is then rethrown
      // unchanged.
      JobExecutionMgr.generateAgentAlert(fpe.getAuthMessage());
      throw fpe;
    }
    catch (TaskCancelledError tce)
    {
      cleanDiagAfterExecution = false;
      throw tce;
    }
    catch (RuntimeException r)
    {
      // Runtime exceptions and errors are first handed to the fetchlet exception handling with the
      // collection names, then rethrown to the caller.
      TIMUtils.processFetchletException(targetInstanceItem, dataCollectionName, collectionName, r, responseHandler); // re-throw
      throw r;
    }
    catch (Error e)
    {
      TIMUtils.processFetchletException(targetInstanceItem, dataCollectionName, collectionName, e, responseHandler); // re-throw
      throw e;
    }
    finally
    {
      PluginManager.getInstance().removeDynamicClassPathFromThread();

      // Cancellation is checked once the fetch has returned or failed, before any result is used.
      CancellationChecker.checkCancellation();
      if (cleanDiagAfterExecution && diagReporter != null)
        diagReporter.remove();
    }

    // Note if the fetchlet is secureable via the factory
    if (!isRemotelyMonitored && fetchletFactory.getFetchlet() instanceof Secureable)
    {
        Secureable secureableFetchlet = (Secureable)fetchletFactory.getFetchlet();
        if (secureableFetchlet.isSecure())
        {
          // Domain must be unknown (null) as we aren't in internal domain
          JobExecutionMgr.generateAgentAlert(null);
        }
    }

    CollectionResult getMetricResults = null;
    if (userResults != null)
    {
      // The fetchlet's result is copied through this task's collection factory; a null result
      // stays null and the later steps ignore it.
      getMetricResults = userResults.copyResult(getCollectionFactory());
    }

    // Make sure that results match data type
    typeCoerceResults (columnDesc, getMetricResults);
    shuffleResults (getMetricResults); // For Compute Expressions

    return new QueryReturn(getMetricResults, queryProps);
  }

  // Coerce CollectionValue to something else
  private void coerce (CollectionRow r, CollectionValue v, int i)
  {
    try
    {
      String s = v.collectionStringValue();
      if (s != null)
      {
        CollectionNumericValue n = new CollectionNumericValue(new BigDecimal(s.trim(), MathContext.UNLIMITED));
        r.setCollectionColumn(n, i);
      }
    }
    catch (NumberFormatException e)
    {
      r.setCollectionColumn(null, i);
    }
    catch (ArithmeticException e)
    {
      r.setCollectionColumn(null, i);
    }
  }

  /**
   * Fixes values whose kind does not match the declared column type: strings become numbers for
   * NUMERIC columns, numbers become strings for STRING columns. Only the first min(row width, type
   * count) columns are checked, and null values are skipped.
   */
  private void typeCoerce (CollectionResult collectionResult, ArrayList<ColumnType> types)
  {
    Iterator<CollectionRow> it = collectionResult.getCollectionRow();

    while (it.hasNext())
    {
      CollectionRow r = it.next();

      // build up row information
      for (int i = 0; i < Math.min(r.getColumnCount(), types.size()); i++)
      {
        CollectionValue v = r.getCollectionValueIdx(i);
        ColumnType type = types.get(i);

        // Make sure that we have right typing
        if (v != null)
        {
          if (v instanceof CollectionStringValue)
          {
            if (type == ColumnType.NUMERIC)
            {
              coerce(r, v, i);
            }
          }
          else if (v instanceof CollectionNumericValue)
          {
            if (type == ColumnType.STRING)
            {
              Number nv = v.collectionNumberValue();
              if (nv != null)
              {
                CollectionStringValue s = new CollectionStringValue(nv.toString());
                r.setCollectionColumn(s, i);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Takes types from full column descriptors; unlike the other overload it has no null checks, so
   * the result and the list must be non-null.
   */
  private void typeCoerceResults (CollectionResult collectionResult,
                                 List<ColumnDescriptor> columnDesc)
  {
    ArrayList<ColumnType> types = new ArrayList<ColumnType>(columnDesc.size());
    for (ColumnDescriptor cd : columnDesc)
    {
      types.add(cd.getType());
    }

    typeCoerce(collectionResult, types);
  }

  /**
   * Does nothing unless the task has an item with a table description and both the result and the
   * column list are present.
   */
  private void typeCoerceResults (ArrayList<ColumnDesc> columnDesc, CollectionResult collectionResult)
  {
    if (targetInstanceItem == null || targetInstanceItem.getTableDesc() == null
            || collectionResult == null || columnDesc == null)
    {
      return;
    }

    ArrayList<ColumnType> types = new ArrayList<ColumnType>(columnDesc.size());
    for (ColumnDesc cd : columnDesc)
    {
      types.add(cd.getColumnType());
    }

    typeCoerce(collectionResult, types);
  }

  /**
   * Inserts a slot for each expression column that keeps its fetched value out. For descriptors
   * [A, B(expression), C] and a fetched row [a, c], B is reached at index 1, a column is added
   * there and the count grows to 3, so c lines up with C. The walk stops once the index reaches
   * the row's current width.
   */
  private void shuffleResults (CollectionResult getMetricResults)
  {
    if (targetInstanceItem == null || targetInstanceItem.getTableDesc() == null
            || !targetInstanceItem.getTableDesc().isAnyComputeExpr() ||
            (getMetricResults == null))
    {
      return;
    }

    Iterator<CollectionRow> it = getMetricResults.getCollectionRow();

    while (it.hasNext())
    {
      CollectionRow r = it.next();

      int ccnt = r.getColumnCount();
      int idx = 0;
      for (ColumnDescriptor cd : targetInstanceItem.getTableDesc().getColumnDescriptor())
      {
        if (idx >= ccnt)
        {
          break;
        }

        if (cd.getParsedExpression() != null)
        {
          if (!cd.getReplaceFetchedValue())
          {
            r.addCollectionColumn(idx);
            ccnt++;
          }
        }

        idx++;
      }
    }
  }

  /**
   * Values for the DUPLICATE_HANDLING query property, matched by constant name. DUPLICATE_ERROR
   * maps to no removal method.
   */
  private enum DUPLICATE_PROCESSING
  {
    DUPLICATE_ERROR("DUPLICATE_ERROR"),
    DUPLICATE_PICKFIRST("DUPLICATE_PICKFIRST"),
    DUPLICATE_PICKLAST("DUPLICATE_PICKLAST");

    private String name;

    private DUPLICATE_PROCESSING (String name)
    {
      this.name = name;
    }

    protected REMOVAL_METHOD getRemovalMethod ()
    {
      switch (this)
      {
        case DUPLICATE_PICKFIRST:
          return REMOVAL_METHOD.DUPLICATE_PICKFIRST;
        case DUPLICATE_PICKLAST:
          return REMOVAL_METHOD.DUPLICATE_PICKLAST;
      }
      return null;
    }
  }

  /**
   * Needs an exact, case-sensitive match: DUPLICATE_PICKLAST sets the factory's removal method,
   * while DUPLICATE_ERROR and unknown values leave the factory unchanged.
   */
  private void processDuplicateHandling (String value)
  {
    for (DUPLICATE_PROCESSING d : DUPLICATE_PROCESSING.values())
    {
      if (d.toString().compareTo(value) == 0)
      {
        if (d.compareTo(DUPLICATE_PROCESSING.DUPLICATE_ERROR) == 0)
        {
          return;
        }

        collectionFactory.setRemovalMethod(d.getRemovalMethod());
      }
    }
  }

  /**
   * Creates a task for directly executing a data pack execution descriptor.
   * @param executionDesc
   */
  public static ExecuteTask createDPExecutionDesc (ExecutionDesc executionDesc)
  {
    // Same setup as the query descriptor variant, except the environment has no fetchlet id and no
    // charset conversion.
    Date collectionTS = new Date();
    ExecuteTask executeTask = new ExecuteTask(executionDesc.getTargetInstance(), collectionTS.getTime());

    // Create Environment
    executeTask.setEnvironment(TIMUtils.createExecutionEnvironment(executionDesc.getTargetInstance(), null, TARGET_PROPERTIES,
        "0", "0", false, null, null, null, null, false, executionDesc.getTargetInstance().getID(), DateAdapter.dateToString(collectionTS)));
    executeTask.setCollectionFactory(new CollectionFactory(null, null, COLLECTION_TYPE.TABLE));
    return executeTask;
  }

  /**
   * Support for directly executing database scripts from a data pack = data pack execution desc.
   * @param executionDesc
   * @param dpName data pack item relationship
   * @throws FetchletException
   */
  public ExecutionResult executeDPExecutionDesc (ExecutionDesc executionDesc,
                                                  String dpName) throws FetchletException
  {
    // A null result, from a descriptor whose root has no type, is wrapped as is. A missing
    // referenced item becomes an internal fetchlet exception.
    try
    {
      CollectionResult r = executeExecutionDescriptor (executionDesc, null);
      ExecutionResult executionResult = new ExecutionResult(targetInstance, dpName);
      executionResult.addCollectionResult(r);
      return executionResult;
    }
    catch (ItemBasedException.NoSuchItemException e)
    {
      throw new FetchletException(FetchletExceptionType.INTERNAL_EXCEPTION, "missing reference", e);
    }
  }


  /**
   * For script support = script oriented fetch
   */
  public static class RestrictedExecutionDesc
  {
    /**
     * Result rows plus the column descriptors that describe them, so script callers can read rows
     * without an item definition.
     */
    private CollectionResult result;
    private List<ColumnDescriptor> columns;

    public CollectionResult getResult()
    {
      return result;
    }
    public List<ColumnDescriptor> getColumns()
    {
      return columns;
    }

    protected RestrictedExecutionDesc (CollectionResult result, List<ColumnDescriptor> columns)
    {
      super();
      this.result = result;
      this.columns = columns;
    }

  }

  /**
   * Executes execution descriptor and returns result and column descriptor for post processing
   * @param targetInstance
   * @param item
   * @param executionDesc
   * @param itemId
   * @param level
   * @param referringTarget
   * @return result set of ED and its columns
   * @throws FetchletException
   * @throws NoSuchItemException
   */
  public static RestrictedExecutionDesc executeExecutionDescriptor (
        TargetInstance targetInstance,
        TargetInstanceItem item,
        ExecutionDesc executionDesc,
        String itemId,
        String level,
        TargetID referringTarget)
        throws FetchletException,
               ItemBasedException.NoSuchItemException
  {
    // This clock reading only feeds the environment's timestamp string; the task is built with a
    // separate reading.
    Date collectionTS = new Date();

    // Create Execution Task
    ExecuteTask executeTask = new ExecuteTask(targetInstance, new Date().getTime());

    // Create Environment
    executeTask.setEnvironment(TIMUtils.createExecutionEnvironment(targetInstance, null,
            TARGET_PROPERTIES, "0", "0", false, null, null, null, null, false, referringTarget, DateAdapter.dateToString(collectionTS)));

    // Create Collection
    executeTask.setCollectionFactory(new CollectionFactory(null, null, COLLECTION_TYPE.TABLE));

    // Build RS Tree
    ExecutionDescriptor.ExecutionTable rootNode = executionDesc.getExecutionDescriptor().getRootNode();
    // A root with no type yields a null result and an empty column list instead of building
    // anything.
    if (rootNode.getType() == null)
    {
      return new RestrictedExecutionDesc(null, new ArrayList<ColumnDescriptor>());
    }

    // for just script support
    BuildExecutionDescriptor buildExecutionDescriptor = new BuildExecutionDescriptor(
                executionDesc
              , itemId
              , null // response handler
              , executeTask.getEnvironment()
              , null // collection props - just from script
              , null // query props
              , null // exc rs
              , executeTask.getCollectionFactory()
              , 0 // level
              , referringTarget
            );

    // No item is set on this task, so addColumnRemap returns the tree unchanged.
    Rowsource rowSource = buildExecutionDescriptor.buildRSTree(rootNode, 0);
    // Perform Remapping
    rowSource = executeTask.addColumnRemap(rowSource, executionDesc);

    // Find Level
    rowSource = rowSource.findLevel(level);

    if (rowSource == null)
      throw new IllegalStateException("Unknown level");

    // Execute RS Tree
    ArrayList<ColumnDescriptor> executionDescColumns = rowSource.getColumns();
    // Runs without shuffling, then coerces the values to the column types of the chosen level.
    CollectionResult rs = executeTask.executeRSTree(rowSource, null);

    // Make sure that results match data type
    executeTask.typeCoerceResults(rs, executionDescColumns);

    return new RestrictedExecutionDesc(rs, executionDescColumns);
  }

  /**
   * Constructs RS tree only for execution descriptor and returns it
   * @param targetInstance
   * @param targetInstanceItem for scoping
   * @param executionDesc
   * @param dataCollectionId normally metric name, but for stream naming
   * @return root scanner to traverse
   * @throws ItemBasedException.NoSuchItemException
   * @throws FetchletException
   */
  public static Rowsource parseExecutionDescriptor (
        TargetInstance targetInstance,
        TargetInstanceItem targetInstanceItem,
        ExecutionDesc executionDesc,
        String dataCollectionId)
        throws ItemBasedException.NoSuchItemException, FetchletException
  {
    // Builds the tree without running it, so the caller drives fetch() itself. The item is set so
    // that the columns are put in the metric's order.
    Date collectionTS = new Date();

    // Create Execution Task
    ExecuteTask executeTask = new ExecuteTask(targetInstance, collectionTS.getTime());

    // Create Environment
    executeTask.setEnvironment(TIMUtils.createExecutionEnvironment(targetInstance, null, TARGET_PROPERTIES,
         "0", "0", false, null, null, null, null, false, targetInstance.getID(), DateAdapter.dateToString(collectionTS)));

    // Create Collection
    executeTask.setCollectionFactory(new CollectionFactory(null, null, COLLECTION_TYPE.TABLE));
    executeTask.setTargetInstanceItem(targetInstanceItem);

    // Build RS Tree
    ExecutionDescriptor.ExecutionTable rootNode = executionDesc.getExecutionDescriptor().getRootNode();
    rootNode = executionDesc.getExecutionDescriptor().getRootNode();

    // For a typeless root this returns an empty scan over the item's columns, so the item must not
    // be null here.
    if (rootNode.getType() == null)
      return new EmptyRowSource(targetInstance,
                                targetInstanceItem.getCollectionItemId().getDataItemId().getDataItemId(),
                                executeTask.getEnvironment().getProperty("COLLECTION_NAME"),
                                null,
                                targetInstanceItem.getTableDesc().getColumnDescriptor(),
                                executeTask.getCollectionFactory(),
                                targetInstanceItem.getCollectionItemId().getDataItemName(),
                                0);

    BuildExecutionDescriptor buildExecutionDescriptor = new BuildExecutionDescriptor(
            executionDesc, dataCollectionId,
            null, // response handler
            executeTask.getEnvironment(),
            null, // collection props - just from script
            null, // query props
            null, // exc rs
            executeTask.getCollectionFactory(),
            0, // level
            targetInstance.getID());

    Rowsource rowSource = buildExecutionDescriptor.buildRSTree(rootNode, 0);
    // Perform Remapping
    rowSource = executeTask.addColumnRemap(rowSource, executionDesc);

    return rowSource;
  }

  /**
   * Just remaps if needed for correct ordering of columns
   * @param rowSource
   * @param executionDesc declares default ordering
   * @return
   */
  private Rowsource addColumnRemap (Rowsource rowSource, ExecutionDesc executionDesc)
  {
    // Builds an index map from metric columns to execution columns, skipping expression columns.
    // For metric [X, Y, Z(expression)] and execution columns [Y, X] the map is [1, 0]; since 1
    // differs from 0 a ColumnRemap is added one level above the tree. If every index already
    // matches, or no item is set, the tree is returned as is.
    boolean remappedRequired = false;
    TargetInstanceItem targetInstanceItem = getTargetInstanceItem();
    Rowsource remappingRowSource = rowSource;
    ArrayList<ColumnDescriptor> executionDescColumns = rowSource.getColumns();
    ArrayList<Integer> remap = new ArrayList<Integer>(executionDescColumns.size());
    if (targetInstanceItem != null)
    {
      // re-arrange order of columns if need be
      for (int idx = 0; idx < targetInstanceItem.getTableDesc().getColumnDescriptor().size(); idx++)
      {
        ColumnDescriptor metricCD = targetInstanceItem.getTableDesc().getColumnDescriptor().get(idx);
        if (metricCD.getParsedExpression() == null)
        {
          int i = Rowsource.findColumnIdx(executionDescColumns, metricCD.getColumn_Name());
          if (i != idx)
          {
            remappedRequired = true;
          }
          remap.add(i);
        }
      }

      if (remappedRequired)
        remappingRowSource = new ColumnRemap(
            executionDesc.getTargetInstance(),
            itemId,
            environment.getProperty("COLLECTION_NAME"),
            null,
            remappingRowSource,
            remap,
            collectionFactory,
            targetInstanceItem.getTableDesc().getColumnDescriptor(),
            rowSource.getTable(),
            rowSource.getLevel() + 1);
    }

    return remappingRowSource;
  }

  // Caller will parse out result and write things into the collection table
  private CollectionResult executeExecutionDescriptor (ExecutionDesc executionDesc,
                                                      Rowsource exceptionRowsource) throws FetchletException, NoSuchItemException
  {
    // Start time for the statistics recorded after the tree runs.
    long elapsedStart = System.currentTimeMillis();

    TargetInstanceItem targetInstanceItem = this.getTargetInstanceItem();

    ExecutionDescriptor.ExecutionTable rootNode = executionDesc.getExecutionDescriptor().getRootNode();
    // A missing root or typeless root gives a null result, which runTask turns into an empty row
    // source.
    if (rootNode == null || rootNode.getType() == null)
    {
      return null;
    }

    // The builder gets the next depth and the exception rowsource, so nested runs it starts are
    // recognised as deeper levels.
    BuildExecutionDescriptor buildExecutionDescriptor = new BuildExecutionDescriptor(executionDesc, itemId, responseHandler,
        environment, collectionProperties, userProperties, exceptionRowsource, this.collectionFactory, depth + 1, referringTargetId);

    Rowsource rowSource = buildExecutionDescriptor.buildRSTree(rootNode, 0);
    // Perform Remapping
    rowSource = addColumnRemap(rowSource, executionDesc);

    // Execute RS Tree
    executionDesc.getExecutionDescriptor().dumpTree();
    rowSource.setCpuMonitoring();
    // Runs with shuffling on, so expression slots are inserted and types coerced against the
    // item's full descriptors.
    CollectionResult rs = executeRSTree(rowSource, null, true);

    // Rowsource statistics are recorded only for the top-level run of a known item, with the row
    // count or zero when there is no result.
    if (depth == 0 && targetInstanceItem != null)
    {
      RowsourceStatistics.getInstance().recordExecution(
                      targetInstance.getID(), targetInstanceItem.getCollectionItemId().getDataItemId()
                      , rowSource, elapsedStart, (rs!=null) ? rs.CollectionResultRowCnt() : 0 );

      if (targetInstanceItem != null)
        dumpRowsourceStats(rowSource, elapsedStart);
    }

    return rs;
  }

  /**
   Invokes compute expressions for result set rows. Returns whether or not
   an expression referenced a last value (PREV).
   */
  private boolean computeExpr (CollectionResult rs, Float interval, Float sysdate, Float GMTdate)
  {
    // The task must have an item with a table description; history and the run count come from
    // fields that runTask filled before the fetch.
    ArrayList<ColumnDescriptor> columns = targetInstanceItem.getTableDesc().getColumnDescriptor();
    Iterator<CollectionRow> rows = rs.getCollectionRow();
    boolean previousValueReferenced = false;
    CollectionResult prevResult = historyResults;
    int count = historyCnt;

    // With no compute expressions, no rows are touched and false is returned.
    if (targetInstanceItem.getTableDesc().isAnyComputeExpr())
    {
      while (rows.hasNext())
      {
        CollectionRow r = rows.next();

        // Perform evaluations as a post-pass
        if (columns != null)
        {
          // Each row is evaluated in place, one expression column after another, in the order the
          // table description lists them.
          for (Integer idx : targetInstanceItem.getTableDesc().getExprIndices())
          {
            ColumnDescriptor c = columns.get(idx);
            ExpressionEngine parsedExpression = c.getParsedExpression();
            assert (parsedExpression != null);
            try
            {
              ColumnLookup lookup = new ColumnLookup(targetInstanceItem .getTableDesc().getColumnDescriptor(),
                  prevResult, r, idx, interval, sysdate, GMTdate, null, new Float(count), targetInstance, this.userProperties);

              ComputeExpression.computeExpressionValue(parsedExpression, lookup);
              // Once any expression on any row reads a previous value, the flag stays true for the
              // whole result.
              if (!previousValueReferenced)
              {
                previousValueReferenced = lookup.previousValueReferenced();
              }
            }
            catch (ParseException e)
            {
              // A parse failure is reported as an alertable exception and that column is set to
              // null for this row; evaluation goes on with the next expression and row.
              FetchletException f = new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
                  "Compute Expression exception", c.getColumn_Name(), e, rs);
              // Don't drop out when this happens, instead just alert on it and continue execution
              TIMUtils.processFetchletException(targetInstanceItem, c.getColumn_Name(), environment.getProperty("COLLECTION_NAME"), f,
                  responseHandler, true, true);
              r.setCollectionColumn(null, idx);
            }
          }
        }
      }
    }
    return previousValueReferenced;
  }

  /**
   * This metric is a table that will provide fetchlet exceptions - typically compute expression exceptions
   */

  protected static class FetchletExceptionMetric extends MetricProjection
  {
    /**
     * Shared by every task; per metric only the most recent MAX_EXCEPTIONS messages are kept, and
     * access goes through the map's own lock.
     */
    private static final int MAX_EXCEPTIONS = 3;
    private static Map<MetricCollTaskName, BoundedLinkedList<String>> exceptions = new HashMap<MetricCollTaskName, BoundedLinkedList<String>>();

    private final MetricColDefn[] columns =
        {new MetricColDefn("TargetId", COLTYPES.TARGETID_TYPE.getInstance()),
                    new MetricColDefn("CollectionName", COLTYPES.STRING_TYPE.getInstance()),
                    new MetricColDefn("MetricName", COLTYPES.STRING_TYPE.getInstance()),
                    new MetricColDefn("Exception", COLTYPES.STRING_TYPE.getInstance())
                    };


    @Override
    public String metricName ()
    {
      return "RecoveryFetchletException";
    }

    @Override
    public MetricColDefn[] metricColumnNames ()
    {
      return columns;
    }

    /*
     * This metric will contain exceptions that:
     * The fetchlet collection failed
     * We kept polling the collection because of recovery thresholds
     *
     * The exceptions list has limited number of elements, i.e. only
     * the most recent MAX_EXCEPTIONS for a metric will be maintained
     */
    protected static void recordRecoverableAlert (AlertDescription alert, String msg)
    {
      // Messages are grouped by target, collection and metric, taken from the alert.
      MetricCollTaskName name = MetricCollTaskName.generateMetricCollTaskName(alert.getTargetId(), alert.getCollectionName(), alert.getDataCollectionItemName());
      synchronized(exceptions)
      {
        BoundedLinkedList<String> exceptionList = exceptions.get(name);
        if (exceptionList == null)
        {
          // The first message for a metric creates its bounded list; later ones are added to it,
          // and the list keeps only the newest three.
          BoundedLinkedList<String> list = new BoundedLinkedList(MAX_EXCEPTIONS);
          list.add(msg);
          exceptions.put(name, list);
        }
        else
        {
          exceptionList.addElement(msg);
        }
      }
    }

    @Override
    public void metricValues (FetchWriter fetch)
    {
      // Emits one row per stored message, holding the map's lock for the whole scan. The values
      // array is reused, and only the message column changes within one metric.
      synchronized(exceptions)
      {
        for (final Entry<MetricCollTaskName,BoundedLinkedList<String>> e : exceptions.entrySet())
        {
          Object[] values = new Object[this.columns.length];
          MetricCollTaskName name = e.getKey();
          values[0] = name.getTargetId();
          values[1] = name.getCollectionName();
          values[2] = name.getMetricName();
          BoundedLinkedList<String> exceptionList = e.getValue();
          for (String s : exceptionList)
          {
            values[3] = s;
            fetch.row(values);
          }
        }
      }
    }

    @Override
    public String metricComment ()
    {
      return "List of recoverable fetchlet exceptions - typically compute expression failures";
    }
  }

  /**
   * Stores nothing for real-time requests, for nested runs, or when the item keeps no cached
   * values and no expression read a previous value. Otherwise storing needs forced caching, a
   * previous-value reference or a cache override. Aggregating descriptors replace the latest
   * sample; others add a sample, up to the item's cache count, stored under the original user
   * properties.
   */
  private void cacheResult (CollectionResult rs, boolean previous_value_referenced)
  {
    if (rtmRequest)
    {
      return;
    }

    // Intermediate CollectionResult Processing
    if (targetInstanceItem.getNum_Cache_Values() == 0 && !previous_value_referenced)
    {
      return;
    }

    // Only do this if not recursive
    if (recursiveInvocation)
    {
      return;
    }

    if (targetInstanceItem.is_Force_Cache() || previous_value_referenced
        || targetInstanceItem.getCacheOverride())
    {
      if ((targetInstanceItem.getQueryDesc() != null && targetInstanceItem.getQueryDesc()
          .isCacheAggregation())
          || (targetInstanceItem.getExecutionDesc() != null && targetInstanceItem
              .getExecutionDesc().getExecutionDescriptor().isCacheAggregation()))
      {
        DataCollectionHistory.getInstance().replaceLatest(
            targetInstanceItem.getCollectionItemId(), targetInstance,
            targetInstanceItem.getTableDesc(), rs, this.originalUserProperties);
      }
      else
      {
        if (logger.isTraceEnabled())
        {
          logger.trace("Storing history for metric " + targetInstanceItem.getCollectionItemId().getDataItemName());
        }

        DataCollectionHistory.getInstance().storeHistory(
            targetInstanceItem.getCollectionItemId(), targetInstance,
            targetInstanceItem.getTableDesc(), rs, this.originalUserProperties, targetInstanceItem.getNum_Cache_Values());
      }
    }
  }

  /**
   * Stores an empty, keyed sample with the collection time, so history shows that this run had no
   * data. The previous-value flag is true if any column of the item reads previous values. The
   * collection factory must already be set.
   */
  private void recordNullInCache ()
  {

    boolean previousValue = false;
    if (targetInstanceItem != null && targetInstanceItem.getTableDesc() != null &&
            targetInstanceItem.getTableDesc().getColumnDescriptor() != null)
    {
      for (ColumnDescriptor cd : targetInstanceItem.getTableDesc().getColumnDescriptor())
      {
        if (cd.isPreviousValueReferenced())
        {
          previousValue = true;
          break;
        }
      }
    }
    CollectionResult rs = collectionFactory.newTableCollectionResult(getCollectionTS());
    rs.keyCollectionResult();
    cacheResult (rs, previousValue);    // Want to preserve null results in cache, so record null and continue
  }

  /**
   Handles processing of result set post row reading.
   */

  private CollectionResult processResultSet (CollectionResult rs /* Only for cache result*/,
                                             Rowsource rowSource,
                                             ExecutionResult executionResult,
                                             float interval) throws FetchletException
  {
    Date now = new Date();
    // Both times are epoch milliseconds multiplied by 1000 and held as Float values, as passed to
    // every compute expression of this result.
    Float sysdate = new Float(now.getTime() * 1000);
    Calendar gmt = DateAdapter.dateToCalendar(now);
    gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    Float GMTdate = new Float(gmt.getTimeInMillis() * 1000);

    // Each phase below is timed in its own tracker bucket; with a null account for real-time
    // requests the tracker still receives the calls.
    CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_VERIFY_ROWS);

    // Verify that the collection rows have the right number of columns,
    // rows with more columns are trimmed
    if (rs != null && rs.CollectionResultRowCnt() > 0)
    {
      Iterator<CollectionRow> rowTrim = rs.getCollectionRow();
      ArrayList<ColumnDescriptor> colDesc = targetInstanceItem.getTableDesc().getColumnDescriptor();
      // Without column descriptors the limit is Integer.MAX_VALUE, so no row is trimmed.
      int trueColumnCount = colDesc == null ? Integer.MAX_VALUE : colDesc.size();
      while (rowTrim.hasNext())
      {
        CollectionRow r = rowTrim.next();
        if (r.getColumnCount() > trueColumnCount)
        {
          // The empty skip set prints every column at trace level; at other levels the row's
          // values are kept out of the warning.
          BitSet skipBits = new BitSet(r.getColumnCount());
          StringWriter writer = new StringWriter();
          if (logger.isTraceEnabled())
          {
            r.PrintCollectionRow(writer, skipBits);
          }
          else
          {
            writer.append("*** row contents suppressed ***");
          }
          logger.warn("Found a row with more columns than declared for the metric for TargetID = " +
              targetInstanceItem.getCollectionItemId().getTargetID().getName() +
              ", Metric = " + this.itemId + "\nRow = " + writer.toString());
          // For example, a row with 6 values for a 4-column metric is cut to its first 4.
          r.trim(trueColumnCount);
        }
      }

      CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_VERIFY_ROWS);

      CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_COMPUTE_EXPR);
      // Expressions run before caching so the cached rows hold computed values and the
      // previous-value flag is known.
      boolean previousValueReferenced = computeExpr (rs, interval, sysdate, GMTdate);
      CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_COMPUTE_EXPR);

      CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CACHE_RESULT);
      cacheResult(rs, previousValueReferenced);
      CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CACHE_RESULT);

      CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CHECK_THRESHOLDS);

      // Keys-only items skip filtering, thresholds and limits and are stored directly in the
      // result.
      if (!targetInstanceItem.isKeysOnly())
      {
        // Filters
        if (collectionFilters != null && !collectionFilters.isEmpty())
        {
          // Filters not flagged for after-severity checking are applied, and the result is read
          // again through them so thresholds see only the filtered rows; the fetcher's warning is
          // carried over.
          rowSource = addCollectionFilterRowsource(rowSource, PRE_THRESHOLD);
          rs = executeRSTree(rowSource, rs.getWarningMsg()); // Re-read it
        }

        // Thresholding
        if (conditions != null && targetInstanceItem.getMetric_Type().compareTo("TABLE") == 0)
        {
          CheckThreshold.checkThresholds(targetInstance, targetInstanceItem, rs, conditions,
              responseHandler, environment, executionResult, uploadSeverity, false, false);
        }

        CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CHECK_THRESHOLDS);

        // Re-add this to get a row source for display
        // Filters
        if (collectionFilters != null && !collectionFilters.isEmpty())
        {
          // The rowsource already carries the pre-threshold filters. This adds every filter again,
          // now including those flagged for after severity, to give the rowsource used for
          // display.
          rowSource = addCollectionFilterRowsource(rowSource, POST_THRESHOLD);
        }

        // Limits
        if (limitRows != null)
        {
          // Sorting and row limits shape only the rowsource; the result already passed thresholds
          // in full.
          rowSource = addLimitRowsource(rowSource);
        }

        /** This is recursively invoked only. Therefore, it is for nested resultset */
        if (recursiveInvocation)
        {
          // For a real-time nested run that needs several results, rows are appended to the nested
          // result already stored instead of replacing it. This run's own result is still
          // returned.
          if (rtmRequest && targetInstanceItem.isMultipleResultsNeeded())
          {
            if (executionResult.getNestedResult() != null)
            {
              // Concatenate with the nested result collected so far
              CollectionResult orig = executionResult.getNestedResult().getCollectionResult();
              Iterator<CollectionRow> it = rs.getCollectionRow();
              while (it.hasNext())
              {
                orig.addCollectionRow(it.next());
              }

              return rs;
            }
          }

          // Any other nested run replaces the nested result and returns without adding a top-level
          // entry.
          executionResult.setNestedResult(targetInstance, targetInstanceItem, rs, rowSource,
              targetInstanceItem.is_Purgeable());
          return rs;
        }
        else
        {
          // Non-recursive invocation, add to the top layer
          executionResult.addCollectionResult(targetInstance, targetInstanceItem, rs, rowSource,
              targetInstanceItem.is_Purgeable());
        }
      }
      else
      {
        if (recursiveInvocation)
        {
          executionResult.setNestedResult(targetInstance, targetInstanceItem, rs, rowSource,
              targetInstanceItem.is_Purgeable());
        }
        else
        {
          executionResult.addCollectionResult(targetInstance, targetInstanceItem, rs, rowSource,
              targetInstanceItem.is_Purgeable());
        }
      }
    }
    else
    {
      // No rows were returned. Unless an exception is held in the response handler, each
      // condition's ongoing thresholds are cleared, except for no-clear-on-null and push
      // conditions. Conditions naming an unknown column are reported and skipped.
      boolean mce = responseHandler != null && responseHandler.getException() != null;
      // If there are conditions and we're not evaluating against past results based on MCE, clear the alarms
      if (conditions != null && !conditions.isEmpty() && !mce)
      {
        CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CHECK_THRESHOLDS);
        // Need to clear any ongoing thresholds since error occurred
        String collectionName = environment.getProperty("COLLECTION_NAME");
        for (Condition c : conditions)
        {
          // Don't do this for no clears or push pull conditions
          if (c.getNoClearOnNull() || c.getPush())
          {
            continue;
          }
          int colIdx = getColumnIdx (targetInstanceItem, c.getColumnName(), responseHandler, environment);
          if (colIdx == -1)
          {
            continue;
          }
          Threshold.getInstance().threshold_clearAll(targetInstance, targetInstanceItem, c,
              responseHandler, collectionName, null, getCollectionTS(), colIdx);
        }
        CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CHECK_THRESHOLDS);
      }

      // Empty result only added for config metrics
      if (rs != null && targetInstanceItem.is_Config())
      {
        executionResult.addCollectionResult(targetInstance, targetInstanceItem, rs, rowSource,
                targetInstanceItem.is_Purgeable());
      }

      // Non-internal metrics run compute expressions on a one-row keyed placeholder so the
      // previous-value flag can be found without data. The row is then truncated, so the cache
      // gets an empty keyed sample.
      if (!InternalMetrics.isMetricInternal(targetInstanceItem.getCollectionItemId().getTargetID(),
          targetInstanceItem.getCollectionItemId().getDataItemId()))
      {
        // Keys for compute expressions
        CollectionResult dummyResult = collectionFactory.newTableCollectionResult();
        CollectionRow dummyRow = collectionFactory.newCollectionRow();
        dummyResult.addCollectionRow(dummyRow);
        dummyResult.keyCollectionResult();

        CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_COMPUTE_EXPR);
        boolean previous_value_referenced = computeExpr(dummyResult, interval, sysdate, GMTdate);
        CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_COMPUTE_EXPR);

        // Truncate keys so that they're not processed further
        dummyResult.truncate();

        CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CACHE_RESULT);
        cacheResult(dummyResult, previous_value_referenced);
        CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_CACHE_RESULT);
      }
    }

    return rs;
  }

  /**
   * Finds the first column whose name matches exactly, case-sensitive. If none matches, a usage
   * exception is reported through the response handler and -1 is returned rather than thrown.
   */
  protected static int getColumnIdx (TargetInstanceItem item, String name,
      ResponseHandler responseHandler, Properties environment)
  {
    ArrayList<ColumnDescriptor> Columns = item.getTableDesc().getColumnDescriptor();
    for (int idx = 0; idx < Columns.size(); idx++)
    {
      ColumnDescriptor c = Columns.get(idx);
      if (c.getColumn_Name().compareTo(name) == 0)
      {
        return idx;
      }
    }
    FetchletException f = new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
        "Column name " + name + " not found");
    // Don't drop out when this happens, instead just alert on it and continue execution
    TIMUtils.processFetchletException(item, name, environment.getProperty("COLLECTION_NAME"), f,
        responseHandler, true, true);
    return -1;
  }

  /**
   * Keying the result also reports whether duplicate keys occurred. Keyed metrics fail on
   * duplicates unless ignoreForRTM is set. Unkeyed metrics fail when more than one row comes back,
   * except for configuration metrics or when errors are ignored. A null result passes.
   */
  private void checkResult (CollectionResult rs, boolean ignoreForRTM) throws FetchletException
  {
    if (rs != null)
    {
      boolean primaryKeyViolation = rs.keyCollectionResult();

      if (targetInstanceItem.getTableDesc().getKey() != null)
      {
        if (ignoreForRTM)
        {
          return;
        }

        if (primaryKeyViolation)
        {
          String key = null;
          String timestamp = null;
          int keyOffset = 0;

          int i = 0;
          // With several samples per run, the timestamp column is part of the key, so the message
          // names the timestamp separately. For key columns [0, 3, 5] with timestamp column 3, the
          // offset is 1, and a duplicate key "h,T,c" reports key "h,c" at "T".
          if (targetInstanceItem.isMultipleResultsNeeded())
          {
            if (targetInstanceItem.getTableDesc().getTsColIdx() != -1)
            {
              key = rs.getDuplicateKey();
              for (Integer keyoff : targetInstanceItem.getTableDesc().getKey())
              {
                if (keyoff == targetInstanceItem.getTableDesc().getTsColIdx())
                {
                  keyOffset = i;
                }

                i++;
              }

              String[] dividedKey = key.split(",");
              timestamp = dividedKey[keyOffset];

              List<String> keyList = Arrays.asList(dividedKey);
              StringBuilder buf = new StringBuilder();
              boolean placeComma = false;

              for (i = 0; i < keyList.size(); i++)
              {
                if (i != keyOffset)
                {
                  if (placeComma)
                  {
                    buf.append(",");
                  }

                  buf.append(keyList.get(i));
                  placeComma = true;
                }
              }

              key = buf.toString();
            }
          }
          else
          {
            key = rs.getDuplicateKey();
            timestamp = null;
          }

          // A null timestamp, for single-sample metrics or when there is no timestamp column,
          // gives the plain duplicate-key message.
          if (timestamp == null)
          {
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
                "Result has repeating key value : " + rs.getDuplicateKey());
          }
          else
          {
            throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
                "Result has repeating key value : " + key + " at " + timestamp);
          }
        }
      }
      else
      {
        // No repeated keys test here
        if (ignoreForRTM || targetInstanceItem.is_Config())
        {
          return; // Skip metric single row test for config
        }

        if (rs.CollectionResultRowCnt() > 1)
        {
          throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
              "Metric has no keys, but result has multiple rows");
        }
      }
    }
  }

  /**
   * A null result becomes an empty level-0 scan over the item's columns. Otherwise the rows are
   * scanned, optionally wrapped in a type check at the same level; runTask asks for the check, and
   * the per-batch paths do not.
   */
  private Rowsource queryDescriptorRS (CollectionResult rs, boolean addTypeCheckRS)
  {
    if (rs == null)
    {
      return new EmptyRowSource(targetInstance, itemId, environment.getProperty("COLLECTION_NAME"),
          responseHandler, targetInstanceItem.getTableDesc().getColumnDescriptor(), collectionFactory,
          targetInstanceItem.getCollectionItemId().getDataItemName(), 0);
    }

    TableScanRowSource tsRowSource = new TableScanRowSource(targetInstance, itemId,
                                                            environment.getProperty("COLLECTION_NAME"),
                                                            responseHandler, rs,
                                                            targetInstanceItem.getTableDesc().getColumnDescriptor(),
                                                            collectionFactory,
                                                            targetInstanceItem.getCollectionItemId().getDataItemName(),
                                                            0);
    if (addTypeCheckRS)
    {
      return new TypeCheckRowSource(targetInstance, itemId,
                                    environment.getProperty("COLLECTION_NAME"),
                                    responseHandler, tsRowSource, collectionFactory,
                                    targetInstanceItem.getTableDesc().getColumnDescriptor(),
                                    tsRowSource.getTable(),
                                    tsRowSource.getLevel());
    }

    return tsRowSource;
  }

  /**
   * Each filter wraps the previous one in list order, so the first filter is innermost. Before
   * thresholds, filters flagged for after-severity checking are left out.
   */
  private Rowsource addCollectionFilterRowsource (Rowsource rs, boolean threshold_computed)
  {
    Rowsource collectionFilterRS = rs;
    for (CollectionFilter filter : collectionFilters)
    {
      if (filter.getAfterSeverityChecking() && !threshold_computed)
      {
        continue; // Don't add list since we don't threshold
      }

      collectionFilterRS = new FilterRowSource(targetInstance, itemId,
                                              environment.getProperty("COLLECTION_NAME"),
                                              responseHandler,
                                              collectionFilterRS,
                                              filter,
                                              collectionFactory,
                                              collectionFilterRS.getTable(),
                                              collectionFilterRS.getLevel(), null);
    }

    return collectionFilterRS;
  }

  /**
   * Returns the rowsource unchanged when there is no limit and no sort order. A sort wraps first
   * when both order and column are set, so that the limit then keeps the top rows: limit 5
   * descending on a column gives Limit(5, Sort(column, -1, input)).
   */
  private Rowsource addLimitRowsource (Rowsource rs)
  {
    int limitTo = limitRows.getLimitTo();
    String columnName = limitRows.getColumnName();
    LimitRows.SortOrder sortOrder = limitRows.getSortOrder();

    Rowsource limitRowsource = rs;

    if (limitTo == Integer.MAX_VALUE && sortOrder == null)
    {
      return limitRowsource;
    }

    if (sortOrder != null && columnName != null)
    {
      int order = 1;
      if (sortOrder != null && sortOrder == LimitRows.SortOrder.DESCENDING)
      {
        order = -1;
      }
      try
      {
        SortRowSource sort = new SortRowSource(targetInstance, itemId,
            environment.getProperty("COLLECTION_NAME"), responseHandler, limitRowsource, columnName, order,
            collectionFactory, rs.getTable(), rs.getLevel());
        limitRowsource = sort;
      }
      catch (IllegalArgumentException e)
      {
        // Alert and fall out of Sort Logic
        FetchletException f = new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
            "LimitRows: Sort_Column " + columnName + " not found", e);
        TIMUtils.processFetchletException(targetInstanceItem, columnName, environment.getProperty("COLLECTION_NAME"), f,
            responseHandler, true, true);
      }
    }

    if (limitTo != Integer.MAX_VALUE)
    {
      LimitRowSource limit = new LimitRowSource(targetInstance, itemId,
                          environment.getProperty("COLLECTION_NAME"), responseHandler, limitRowsource,
                          limitTo,
                          collectionFactory,
                          rs.getTable(),
                          rs.getLevel());

      limitRowsource = limit;
    }

    return limitRowsource;
  }

  protected CollectionResult executeRSTree (Rowsource rowSource, String warning)
  {
    return executeRSTree (rowSource, warning, false);
  }

  /**
   * Drains the tree into a new result stamped with the collection time and carrying any warning.
   * The tree is rewound and given the result afterwards, so wrappers added later can read the same
   * rows again. Shuffling and coercion run only when asked for and an item is set.
   */
  private CollectionResult executeRSTree (Rowsource rowSource, String warning, boolean shuffle)
  {
    TargetInstanceItem targetInstanceItem = this.getTargetInstanceItem();
    Date collectionTS = getCollectionTS();
    CollectionResult rs = getCollectionFactory().newTableCollectionResult(collectionTS);
    if (warning != null)
    {
      rs.addWarningMsg(warning);
    }

    CollectionRow r;
    while ((r = rowSource.fetch()) != null)
    {
      rs.addCollectionRow(r);
    }
    if (shuffle && targetInstanceItem != null)
    {
      shuffleResults(rs);
      typeCoerceResults(rs, targetInstanceItem.getTableDesc().getColumnDescriptor());
    }
    rowSource.rewind();
    rowSource.setCollectionResult(rs);

    return rs;
  }

  /**
   * Always returns true here; isInterruptible() and cancel() defer to these two for
   * execution-descriptor items.
   */
  protected boolean isInterruptableExecutionDescriptor (ExecutionDesc ed)
  {
    return true;
  }

  protected boolean interruptExecutionDescriptor (ExecutionDesc ed)
  {
    return true;
  }

  /**
   * The item id is passed both as item id and as data item name, at level 0.
   */
  private Rowsource createExceptionRowsource (ExecutionTable exceptionTable)
  {
    return new ExceptionRowSource(targetInstance, itemId, environment.getProperty("COLLECTION_NAME"), responseHandler,
        exceptionTable.getProjectionColumns(), exceptionTable.getConditionExpr(), collectionFactory, itemId, 0);
  }

  /**
   * Reads the last evaluation time stored for this metric under the target and the
   * collection-layer namespace, passed through nonNullString.
   */
  private String getLastEvalTimestamp ()
  {
    String attrName = targetInstanceItem.getCollectionItemId().getDataItemName();
    StateKey k = new StateKey(targetInstanceItem.getCollectionItemId().getTargetID(), COLLECTION_LAYER, attrName);
    return (StringUtils.nonNullString(StateMgr.getInstance().stateGet(k)));
  }

  /**
   * Inserts or replaces the stored time for this metric; the state is deleted when the target is
   * cleaned.
   */
  private void updateLastEvalTS (String prevTS)
  {
    String attrName = targetInstanceItem.getCollectionItemId().getDataItemName();
    StateKey k = new StateKey(targetInstanceItem.getCollectionItemId().getTargetID(), COLLECTION_LAYER, attrName);
    StateMgr.getInstance().upsertStateEntry(k, prevTS);
  }

  //
  // Put current time in environment so that compute expression can pick it up
  // and use it
  //
  private void setCollectionTS (Date d)
  {
    // The format keeps milliseconds and the zone; getCollectionTS reads this value back, so
    // changing it moves the time stamped on every result created afterwards.
    this.environment.setProperty(
        "COLLECTION_TS",
        DateAdapter
            .dateToString(d, "yyyy-MM-dd HH:mm:ss,SSS z"));
  }

  private Date getCollectionTS ()
  {
    return TIMUtils.getCollectionTS(environment);
  }

  /**
   * Runs the collection in a fixed order: environment, factory, exception rowsource, history, then
   * the fetch. Errors are mapped to alerts, exception rows or a recorded null, and the rows are
   * processed. Finally errors are cleared, incremental diffs are applied, and hidden results are
   * moved. External items and skipped runs return null.
   */
  private ExecutionResult runTask (TargetTypeDataItems targetType, DataItemId id) throws Exception
  {
    CollectionResult rs = null;
    Rowsource rowSource = null;
    Properties collectionResultProperties = null;
    ArrayList<Integer> key = null;
    boolean exceptionOccurred = false;
    boolean warningOccurred = false;
    QueryReturn collectionReturn = null;
    boolean ignoreErrors = false;
    float interval = 0;

    // Cleared so that only errors raised in this run are seen by the later getException checks.
    if (responseHandler != null)
    {
      responseHandler.clearException(); // Need to clear any prior exception
    }

    // Create Environment
    if (collectionProperties == null)
    {
      // Real-time requests get a fixed collection name, zero intervals, no timeout and the current
      // time. The fetchlet id and charset flag come from the query descriptor only when the item
      // has no execution descriptor.
      this.environment =
          TIMUtils.createExecutionEnvironment(targetInstance, targetInstanceItem,
              "Real-Time Metric Request",
              "0", "0", false,
              (targetInstanceItem.getExecutionDesc() == null) ? targetInstanceItem
                  .getQueryDesc().getFetchletId() : null, itemId, null,
              userProperties, (targetInstanceItem.getExecutionDesc() == null) ? targetInstanceItem
                  .getQueryDesc().isCharsetConvertNeeded() : false,
              referringTargetId, DateAdapter.dateToString(new Date()));
    }
    else
    {
      // Scheduled runs take the name, intervals, timeout and timestamp from the collection
      // properties, with missing values passed through nonNullString.
      this.environment =
          TIMUtils.createExecutionEnvironment(targetInstance, targetInstanceItem,
              StringUtils.nonNullString((String) collectionProperties.get("COLLECTION_NAME")),
              StringUtils.nonNullString((String) collectionProperties.get("COLLECTION_INTERVAL")),
              StringUtils.nonNullString((String) collectionProperties.get("SCHEDULE_INTERVAL")),
              targetInstanceItem.isLongRunning(), (targetInstanceItem.getExecutionDesc() == null) ? targetInstanceItem
                  .getQueryDesc().getFetchletId() : null, itemId,
              StringUtils.nonNullString((String) collectionProperties.get("COLLECTION_TIMEOUT")),
              userProperties, (targetInstanceItem.getExecutionDesc() == null) ? targetInstanceItem
                  .getQueryDesc().isCharsetConvertNeeded() : false,
              referringTargetId, collectionProperties.getProperty("COLLECTION_TIMESTAMP"));
    }

    if (responseHandler != null)
    {
      // The handler records exceptions with this collection time.
      responseHandler.setTS(getCollectionTS()); // Need for exception event recording
    }

    String collectionName = environment.getProperty("COLLECTION_NAME");
    if (logger.isTraceEnabled())
    {
      logger.trace("CollectionName = " + collectionName);
      logger.trace("RTMRequest = " + rtmRequest);
    }

    //
    // If table, get key list and pass into
    // collectionResultProperties for table
    //
    if (!targetInstanceItem.isExternal())
    {
      this.setKeylist(key = targetInstanceItem.getTableDesc().getKey());
    }
    // Enum valueOf throws IllegalArgumentException if the metric type names no COLLECTION_TYPE.
    COLLECTION_TYPE collectionType = COLLECTION_TYPE.valueOf(targetInstanceItem.getMetric_Type());
    this.setCollectionFactory (new CollectionFactory (
        collectionResultProperties,
        key,
        collectionType));

    // Create Exception Row Source -- only at top of chain or for real-time requests
    ExecutionTable exceptionTable;
    // Only top-level or real-time runs get an exception rowsource. The execution descriptor's
    // exception table is checked first, then the query descriptor's.
    if ((!recursiveInvocation || rtmRequest) &&
         ((targetInstanceItem.getExecutionDesc() != null &&
         (exceptionTable = targetInstanceItem.getExecutionDesc().
         getExecutionDescriptor().getExceptionTable()) != null) ||
         (targetInstanceItem.getQueryDesc() != null &&
         (exceptionTable = targetInstanceItem.getQueryDesc().getExceptionTable()) != null)))
    {
      this.exceptionRowsource = createExceptionRowsource(exceptionTable);
    }


    // Load History and key position
    if (!targetInstanceItem.isExternal())
    {
      DataCollectionHistory.historyView histView = DataCollectionHistory.getInstance().
                    getHistoryView(targetInstance, targetInstanceItem.getCollectionItemId(),
                    targetInstanceItem.getTableDesc(), userProperties);

      // Previous samples for compute expressions, looked up with the user properties as they were
      // before the query is evaluated.
      this.setHistoryResults (histView.getResult());
      this.setHistoryCnt (histView.getCnt());

      // Use the collection interval, unless real-time requests or compute expressions
      // can use the time since the latest cached result
      if ((!rtmRequest && !targetInstanceItem.getTableDesc().isAnyComputeExpr())
          || histView == null || histView.getLatestTs() == null)
      {
        if (collectionProperties != null)
        {
          String collectionInterval = collectionProperties.getProperty("COLLECTION_INTERVAL");
          if (collectionInterval != null)
          {
            interval = Integer.parseInt(collectionInterval);
          }

          if (logger.isTraceEnabled())
          {
            logger.trace("Setting interval to " + interval + " for metric "
                + targetInstanceItem.getCollectionItemId().getDataItemName());
          }
        }
      }
      else
      {
        long milliSecondsBetween = System.currentTimeMillis() - histView.getLatestTs().getTime();
        interval = (float) (milliSecondsBetween / 1000);
        if (logger.isTraceEnabled())
        {
          logger.trace("Using history time of " + histView.getLatestTs());
          logger.trace("Setting interval to " + interval + " for metric "
              + targetInstanceItem.getCollectionItemId().getDataItemName());
        }
      }
    }

    // Closes the bucket opened in call().
    CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.PRE_RUNTASK);
    CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_METRIC);

    // Record null cache is used for ExecutionDesc and QueryDesc as back out strategy
    try
    {
      try
      {
        if (targetInstanceItem.getExecutionDesc() != null)
        {
          ExecutionDesc executionDesc = targetInstanceItem.getExecutionDesc();
          CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_ED);
          rs = executeExecutionDescriptor(executionDesc, exceptionRowsource);
          CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_ED);
          // Duplicate rows are removed from descriptor results unless the descriptor asks for
          // duplicates to be errors.
          if (rs != null &&
              executionDesc.getExecutionDescriptor().getDuplicateHandling().compareTo(REMOVAL_METHOD.DUPLICATE_ERROR) != 0)
          {
            rs = rs.detectAndRemoveDuplicates(executionDesc.getExecutionDescriptor().getDuplicateHandling());
          }
          // Errors recorded in the response handler while the tree ran are raised here, so they
          // reach the exception handling below; non-fetchlet exceptions are wrapped as internal
          // errors.
          if (responseHandler != null && responseHandler.getException() != null)
          {
            Exception e = responseHandler.getException();
            if (e instanceof FetchletException)
              throw (FetchletException)e;
            throw new FetchletException(
                FetchletExceptionType.INTERNAL_EXCEPTION,
                "internal fetchlet exception error", e);
          }
          rowSource = queryDescriptorRS(rs, true);
        }
        else
        {
          QueryDescriptor qd = targetInstanceItem.getQueryDesc();

          FetchletFactory fetchletFactory = new FetchletFactory(
                    qd.getFetchletId()
                  , qd.getTargetInstance()
                  , (targetInstanceItem != null) ? targetInstanceItem.getCollectionItemId() : null);
          CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_QD);
          collectionReturn = executeQueryDescriptor(targetInstanceItem.getQueryDesc(),
                  (!targetInstanceItem.isExternal()) ? targetInstanceItem.getTableDesc().getColumnDesc() : null,
                          fetchletFactory);
          CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_QD);

          // Only set by the scheduled constructor; the timestamp is checked after the fetch,
          // before its result is used.
          if (this.originatingCollectionTimestamp != null)
          {
              CollectionManager.checkTimestamp(this.originatingCollectionTimestamp, targetInstance.getID(), collectionName);
          }
          rs = collectionReturn.getResult();
          // Fetcher warnings raise a warning alert for scheduled runs only. The warning flag later
          // keeps collection errors from being cleared.
          if (rs != null && rs.getWarningMsg() != null && !rtmRequest)
          {
              generateWarningAlert(rs, targetInstance, targetInstanceItem, collectionName, responseHandler,
              environment);
              warningOccurred = true;
          }

          // From here on compute expressions see the evaluated query properties; caching still
          // uses the original ones.
          setUserProperties(collectionReturn.getQueryProps());

          // For external metric, bind results with environment just for timestamp.
          if (targetInstanceItem.isExternal())
          {
            return null;
          }
          rowSource = queryDescriptorRS(rs, true);
        }

        try
        {
          // Errors are ignored for real-time-only items in real-time requests, for internal
          // metrics, and for any nested depth.
          if (rtmRequest && targetInstanceItem.getUsage_Type() == ITEM_USAGE_TYPE.REALTIME_ONLY)
          {
            ignoreErrors = true;
          }

          if (InternalMetrics.isMetricInternal(targetInstance.getID(), targetInstanceItem.getCollectionItemId().getDataItemId()))
          {
            ignoreErrors = true;
          }

          // Ignore errors for all recursive invocations since they could be repeated keys
          if (depth != 0)
          {
            ignoreErrors = true;
          }

          // Ignore errors for all metrics that are partitioned since they could have repeated keys
          if (!targetInstanceItem.isMultipleResultsNeeded() || targetInstanceItem.getTableDesc().getTargetSeparatorIdx() == -1)
          {
            checkResult(rs, ignoreErrors);
          }

          // Rewound so the later processing fetch starts from the first row.
          rowSource.rewind();
        }
        catch (FetchletException e)
        {
          // A failed check leaves an empty rowsource before the exception goes to the fetchlet
          // handling below.
          rowSource = new EmptyRowSource(targetInstance, itemId,
                                         environment.getProperty("COLLECTION_NAME"),
                                         responseHandler, targetInstanceItem.getTableDesc()
                                         .getColumnDescriptor(),
                                         collectionFactory, itemId, 0);
          throw e;
        }
      }
      catch (TaskCancelledError tce)
      {
        try
        {
          if (logger.isTraceEnabled())
          {
            logger.trace("Handling TaskCancelledError");
          }
          // Each timeout behind the cancellation is reported as an alertable timeout. Failures
          // while reporting are logged only, and the cancellation is always rethrown.
          for (Throwable cancellationReason : tce.getReasons(TaskTimeoutException.class))
          {
            exceptionOccurred = true;
            FetchletException timeout = new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, "Timeout during collection", cancellationReason);
            TIMUtils.processFetchletException(targetInstanceItem, null,
                                              environment.getProperty("COLLECTION_NAME"),
                                              timeout, responseHandler, false, false);
          }
        }
        catch (Exception e)
        {
          logger.warn("Exception when handling task cancellation", e);
        }
        throw tce;
      }
      catch (FetchletException e)
      {
        // If this is data collection and it generates an irrecoverable metriccollection exception,
        // suspend any new collections of this metric on this target
        if (collectionProperties != null && (e instanceof IrrecoverableMetricCollectionException))
        {
          TaskFuture<?> parentTaskFuture = CompositeTask.getCompositeParentTaskFuture();
          if (parentTaskFuture != null)
          {
            TargetID targetID = targetInstance.getID();
            MetricCollTaskName taskName = MetricCollTaskName.generateMetricCollTaskName(targetID, collectionName, id.getDataItemId());
            TaskSuspension suspension = TaskManager.INSTANCE.getSuspensionRecord(taskName, true);
            try
            {
              suspension.suspendIndefinitely(taskName, "IrrecoverableMetricCollectionException" + e.getMessage());
            }
            catch (Exception e1)
            {
              logger.warn("Suspension attempt failed", e1);
            }
          }

        }

        String[] args = new String[4];
        args[0] = "METRIC_NAME";
        args[1] = targetInstanceItem.getCollectionItemId().getDataItemName();
        args[2] = "TARGET_ID";
        args[3] = targetInstance.getID().toString();

        if (logger.isDebugEnabled())
        {
          logger.debug("Execution error: ", e);
        }

        // Test metrics also keep the message on the target.
        if (targetInstanceItem.isTestMetric())
        {
          targetInstance.recordTestException(id.getDataItemId(), e.getMessage());
        }

        // Get exception row in exception table
        if (exceptionRowsource != null && ((ExceptionRowSource) exceptionRowsource).use(e.getMessage()))
        {
          ((ExceptionRowSource) exceptionRowsource).setExceptionMessage(e.getMessage());
          CollectionRow r = exceptionRowsource.fetch();
          rs = collectionFactory.newTableCollectionResult();
          rs.addCollectionRow(r);
          // Force key evaluation so that there is no ambiguity to rs
          rs.keyCollectionResult();
          rowSource = new TableScanRowSource(targetInstance, itemId,
                                             environment.getProperty("COLLECTION_NAME"),
                                             responseHandler, rs,
                                             targetInstanceItem.getTableDesc().getColumnDescriptor(),
                                             collectionFactory, itemId, 0);
        }
        else
        {
          // When this is thrown in a recursive metric, it means we hit a
          // recursive node, and need to skip the node just go thru the metric failure logic
          // instead of the exception logic
          if (e.getMessage() != null && e.getMessage().contains("<<<METRIC SKIP>>>") && !rtmRequest)
          {
            recordNullInCache();
            return null;
          }

          // If this is a metric skip exception, get rid of the metric skip text in message
          if (e.getMessage() != null && e.getMessage().contains("<<<METRIC SKIP>>>"))
          {
            String msg = e.getMessage();
            msg = msg.replaceFirst("<<<METRIC SKIP>>>", "");
            e = new FetchletException(e.getExceptionType(), msg);
          }
          // Any partial result carried by the exception is still scanned and processed; with none,
          // there is no rowsource.
          rs = e.getCollectionResult();
          TIMUtils.processFetchletException(targetInstanceItem, null, environment.getProperty("COLLECTION_NAME"), e,
                                            responseHandler, false, false);
          if (rs != null)
          {
            rowSource = new TableScanRowSource(targetInstance, itemId,
                                               environment.getProperty("COLLECTION_NAME"),
                                               responseHandler, rs,
                                               targetInstanceItem.getTableDesc().getColumnDescriptor(),
                                               collectionFactory, itemId, 0);
          }
          else
          {
            rowSource = null;
          }

          // Real-time only metrics ignore result errors
          if (rtmRequest && targetInstanceItem.getUsage_Type() == ITEM_USAGE_TYPE.REALTIME_ONLY)
          {
            ignoreErrors = true;
          }
          // A key problem in the partial result is reported through the response handler rather
          // than thrown.
          try
          {
            checkResult(rs, ignoreErrors);
          }
          catch (FetchletException e1)
          {
            TIMUtils.processFetchletException(targetInstanceItem, null, environment.getProperty("COLLECTION_NAME"), e1,
                responseHandler, false, false);
          }

          exceptionOccurred = true;

          // For external metric, bind results with environment just for timestamp.
          if (targetInstanceItem.isExternal())
          {
            return null;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Record null in cache and rethrow
      recordNullInCache();
      throw e;
    }

    // Built only after the fetch so that skipped, external and failed runs that returned early
    // never create one.
    ExecutionResult executionResult = new ExecutionResult (
      targetInstance,
      targetInstanceItem,
      environment.getProperty("COLLECTION_NAME"),
      targetInstanceItem.is_Purgeable());
    executionResult.setExceptionOccurred (exceptionOccurred);
    CollectionItemTracker.getInstance().trackStop(trackerAccount, CollectionItemTracker.BUCKET.RUNTASK_METRIC);

    try
    {
      // Results holding several samples are split before processing. For real-time requests the
      // whole result is also stored as the nested result, marked purgeable.
      if (targetInstanceItem.isMultipleResultsNeeded())
      {
        processMultipleResultSet (rs, rowSource, executionResult, interval, ignoreErrors);
        if (rtmRequest) {
          executionResult.setNestedResult( targetInstance,
                                           targetInstanceItem,
                                           rs,
                                           rowSource,
                                           true);
        }
      }
      else
      {
        rs = processResultSet(rs, rowSource, executionResult, interval);

        // The new last evaluation time is the scheduled collection timestamp, written only when
        // the query named one and rows were processed.
        if (lastEvalTS != null)
        {
          if (rs != null && !rtmRequest)
          {
            updateLastEvalTS(collectionProperties.getProperty("COLLECTION_TIMESTAMP"));
          }
        }
      }
    }
    catch (FetchletException e1)
    {
      // Processing errors are reported and counted as a failed run instead of being thrown.
      TIMUtils.processFetchletException(targetInstanceItem, null, environment.getProperty("COLLECTION_NAME"), e1,
                                        responseHandler, false, false);
      exceptionOccurred = true;
    }

    if (!exceptionOccurred && !rtmRequest)
    {
      // Clear collection errors unless the collection ran past its interval
      if (!handleLongCollections() && (depth == 0) && (!warningOccurred))
      {
        Threshold.getInstance().DataCollectionClear(targetInstance.getID(), targetInstanceItem,
                                                  environment.getProperty("COLLECTION_NAME"),
                                                  responseHandler, getCollectionTS());
      }
    }

    // Make sure that if incremental metric, we push a null.
    if ( !exceptionOccurred
           && targetInstanceItem.is_Raw()
           && targetInstanceItem.is_Incremental()
           && !targetInstanceItem.isMultipleResultsNeeded() && !rtmRequest)
    {
      // We have no collection result, so we need to provide an empty one
      if (rs == null)
      {
        rs = collectionFactory.newTableCollectionResult(getCollectionTS());
        executionResult.addCollectionResult(targetInstance, targetInstanceItem, rs,
                            rowSource, targetInstanceItem.is_Purgeable());
      }

      // Now diff
      boolean diff = ConfigStateMgr.getInstance().diffResultAgainstState
          (targetInstance,
           targetInstanceItem, rs, rowSource, collectionFactory,
           targetInstanceItem.getIncremental_Algorithm(),
           environment.getProperty("COLLECTION_NAME"),
           responseHandler);

      // The diff only changes top-level results. No change keeps just the timestamp and drops the
      // last entry; a change commits the new state and, for row-level diffs, swaps in a rowsource
      // that passes only changed rows, not purgeable.
      if (!recursiveInvocation)
      {
        if (!diff)
        {
          rs.settimeStampOnly();
          executionResult.removeLast();
        }
        else
        {
          // For incremental algorithm create the new state
          responseHandler.setIncrementalConfigCommit(targetInstance, targetInstanceItem);
          // Just add a diff filter rowsource
          if (targetInstanceItem.getIncremental_Algorithm() == TargetInstanceItem.INCREMENTAL_ALGORITHM.ROW)
          {
            executionResult.replaceCollectionResult (
                                targetInstance
                              , targetInstanceItem
                              , rs
                              , new DiffFilterRowSource(targetInstance, itemId,
                                                        environment.getProperty("COLLECTION_NAME"),
                                                        responseHandler, rowSource,
                                                        targetInstanceItem.getTableDesc().getColumnDescriptor(),
                                                        collectionFactory, itemId, rowSource.getLevel())
                              , false);
          }
        }
      }
    }

    // If this is a hidden collection metric, remove it from the collection result
    if (!exceptionOccurred &&
            targetInstanceItem.getUsage_Type() == ITEM_USAGE_TYPE.HIDDEN_COLLECT)
    {
      executionResult.removeResults();
    }

    return executionResult;
  }

  /**
   *
   * @param rs
   * @param targetInstance
   * @param item
   * @param collectionName
   * @param responseHandler
   * @param environment
   *
   * Generates a warning alert when the fetchlet returns a warning in the message
   */

  private void generateWarningAlert(CollectionResult rs,
                                    TargetInstance targetInstance,
                                    TargetInstanceItem item,
                                    String collectionName,
                                    ResponseHandler responseHandler,
                                    Properties environment)
  {
    // The fetcher's warning text becomes a warning-severity collection violation stamped with this
    // run's collection time.
    FetchletException f = new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION, rs.getWarningMsg());

    Threshold.getInstance().DataCollectionViolation(targetInstance.getID(), item,
        AlertDescription.AlertSeverity.SEVERITY_WARNING, null, collectionName,
        f, responseHandler, true, getCollectionTS());
  }

  private void dumpRowsourceStats (Rowsource rowSource, long elapsedStart)
  {
    long elapsedEnd = System.currentTimeMillis();

    Rowsource.statTrace (rowSource, targetInstanceItem, elapsedStart,  elapsedEnd,
                         this.rtmRequest);
  }

  /**
   * Returns true when the parent task has been running for more than the schedule interval, after
   * raising a warning alert and recording a delay equal to the interval on the task's account.
   * Without a schedule interval or a parent start time it returns false. It reads collection
   * properties, so it is only called for scheduled runs.
   */
  private boolean handleLongCollections ()
  {
    TaskFuture<?> parentTaskFuture = CompositeTask.getCompositeParentTaskFuture();
    String collectionName = collectionProperties.getProperty("COLLECTION_NAME");
    String collectionIntervalStr = collectionProperties.getProperty("SCHEDULE_INTERVAL");

    // Without a schedule interval there is nothing to compare against
    if (collectionIntervalStr == null)
    {
      return false;
    }

    DataCollectionId dataCollectionId = targetInstanceItem.getCollectionItemId();
    if (parentTaskFuture != null && parentTaskFuture.getBeginTime() != null)
    {
      long intervalSecs = Integer.parseInt(collectionIntervalStr);
      TargetID targetID = targetInstance.getID();

      // Seconds are truncated: 299,900 ms counts as 299, which does not exceed a 300-second
      // interval; 420 seconds would.
      long timeTakenSecs = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - parentTaskFuture.getBeginTime().getTime());
      if (timeTakenSecs > intervalSecs)
      {
        MetricCollTaskName taskName = MetricCollTaskName.generateMetricCollTaskName(
            targetID, collectionName, dataCollectionId.getDataItemName());

        if (logger.isTraceEnabled())
        {
          String logMsg = String.format("collector: Metric{%s} Evaluation completed at %d seconds, collection interval = %d",
              taskName, timeTakenSecs, intervalSecs);
          logger.trace(logMsg);
          qaLoggerTIMLongExecution.trace(logMsg);
        }

        FetchletException f = new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
            "Metric collection evaluation extending beyond interval of " + intervalSecs + " seconds");
        Threshold.getInstance().DataCollectionViolation(targetInstance.getID(),
            targetInstanceItem, AlertDescription.AlertSeverity.SEVERITY_WARNING, null, collectionName,
            f, responseHandler, true, getCollectionTS());

        TaskAccount taskAccount = TaskManager.INSTANCE.accountOf(taskName);
        if (taskAccount != null)
        {
          taskAccount.recordDelay(intervalSecs);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Parses a row timestamp with a zone first, then as local time, and writes it into the
   * environment as the collection time. A value that fits neither pattern, or lies after now,
   * fails with the row number and column name.
   */
  private Date setDate (String prevTS, String columnName, CollectionResult r, int rowcnt, Date now)
                                                                                                   throws FetchletException
  {
    Date d = null;
    String ts = prevTS.trim();
    try
    {
      try
      {
        d = DateAdapter.StringTodate(ts, TS_TIMESTAMP_FORMAT);
      }
      catch (java.text.ParseException e)
      {
        d = DateAdapter.StringTodate(ts, TS_TIMESTAMP_FORMAT_LOCAL);
      }

      // Need to keep a local time value for timestamp. So, converting to local time format here
      setCollectionTS(d);
    }
    catch (java.text.ParseException e)
    {
      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
          "Row("
              + rowcnt
              + "): Failed to convert TIMESTAMP column '"
              + columnName
              + "' to local time. It might have invalid format, need ["
              + TS_TIMESTAMP_FORMAT
              + "] - supplied value was "
              + ts);
    }

    // Reject timestamps in the future
    if (d.after(now))
    {
      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
                                  "Row("
                                      + rowcnt
                                      + "): Supplied date is in the future : now = " + now.toString() + " supplied value = "
                                      + d.toString());
    }
    return d;
  }

  /**
   * Processes one batch of a multi-result run. A batch with a timestamp has its collection time
   * set from that value first. The handler's timestamp is saved and restored afterwards so batch
   * processing cannot change it for later batches.
   */
  private void runProcess (CollectionResult newrs, Rowsource newRowSource,
                           ExecutionResult executionResult, String prevTS,
                           int tsColIdx, int rowcnt, Date now, float interval) throws FetchletException
  {
    Date origTS = null;
    if (responseHandler != null && prevTS != null)
    {
      origTS = responseHandler.getTS();
    }
    try
    {
      if (prevTS != null)
      {
        ColumnDescriptor cd = targetInstanceItem.getTableDesc().getColumnDescriptor().get(tsColIdx);
        newrs.setCollection_Timestamp(setDate(prevTS, cd.getColumn_Name(), newrs, rowcnt, now));
      }
      newRowSource.rewind();
      newrs = processResultSet(newrs, newRowSource, executionResult, interval);
      // Incremental raw metrics diff each batch on its own; an unchanged batch keeps only the
      // timestamp and its entry is removed.
      if (newrs != null && targetInstanceItem.is_Raw()
          && targetInstanceItem.is_Incremental() && !rtmRequest)
      {
        boolean diff = ConfigStateMgr.getInstance().diffResultAgainstState
                                                    (
                                                        targetInstance,
                                                        targetInstanceItem, newrs, newRowSource,
                                                        collectionFactory,
                                                        targetInstanceItem.getIncremental_Algorithm(),
                                                        environment.getProperty("COLLECTION_NAME"),
                                                        responseHandler);

        if (!diff)
        {
          newrs.settimeStampOnly();
          executionResult.removeLast();
        }
      }
    }
    finally
    {
      if (responseHandler != null && prevTS != null)
      {
        responseHandler.setTS(origTS);
      }
    }
  }

  private void processMultipleResultSet (CollectionResult rs, Rowsource rowSource,
                                         ExecutionResult executionResult,
                                         float interval, boolean ignoreErrors) throws FetchletException, NoSuchTargetException,
      NoSuchItemException
  {
    // Split by target separator if declared, otherwise by timestamp
    if (targetInstanceItem.getTableDesc().getTargetSeparatorIdx() != -1)
    {
      processMultipleResultSetForTargetSeparator(rs, rowSource, executionResult,
                                                 interval, ignoreErrors);
    }
    else
    {
      processMultipleResultSetForTimestamp(rs, rowSource, executionResult, interval);
    }
  }

  /**
   * Groups adjacent rows with equal timestamp strings. For timestamps T1, T1, T2, T3, the batch
   * {r0, r1} runs when r2 is read, {r2} when r3 is read, and {r3} after the loop. Equal timestamps
   * that are not adjacent form separate batches.
   */
  private void processMultipleResultSetForTimestamp (CollectionResult rs, Rowsource rowSource,
                                         ExecutionResult executionResult,
                                         float interval) throws FetchletException
  {
    // Against Timestamp
    String prevTS = null;
    int rowcnt = 0; // For Error Reporting
    Date now = new Date();
    CollectionResult newrs = collectionFactory.newTableCollectionResult();

    // Create new row source
    Rowsource newRowSource = queryDescriptorRS(newrs, false);

    // Split Timestamps up - need to Redo Row Source as well
    CollectionRow r = null;
    while (rowSource != null && (r = rowSource.fetch()) != null)
    {
      // New timestamp
      if ((prevTS != null) && (prevTS.compareTo(TIMUtils.getColIdx(r, targetInstanceItem
          .getTableDesc().getTsColIdx(), rowcnt, "TIMESTAMP")) != 0))
      {
        runProcess (newrs, newRowSource, executionResult,
            prevTS,
            targetInstanceItem.getTableDesc().getTsColIdx(),
            rowcnt, now, interval);

        // Advance Column
        prevTS = TIMUtils.getColIdx(r,
            targetInstanceItem.getTableDesc().getTsColIdx(), rowcnt,
            "TIMESTAMP");

        // Reset
        newrs = collectionFactory.newTableCollectionResult();
        newrs.addCollectionRow(r); // For Timestamps
        newRowSource = queryDescriptorRS(newrs, false);
      }
      else
      {
        prevTS = TIMUtils.getColIdx(r,
            targetInstanceItem.getTableDesc().getTsColIdx(), rowcnt,
            "TIMESTAMP");
        newrs.addCollectionRow(r); // For Timestamps
      }
      rowcnt++;
    }
    // Fencepost behavior
    if (rowcnt == 0)
    {
      // Create new intialization
      newrs = collectionFactory.newTableCollectionResult(1);
      newRowSource = queryDescriptorRS(newrs, false);
    }

    runProcess (newrs, newRowSource, executionResult, prevTS, targetInstanceItem
        .getTableDesc().getTsColIdx(), rowcnt, now, interval);
    // The last batch's timestamp string becomes the stored last evaluation time.
    if (rs != null && lastEvalTS != null && !rtmRequest)
    {
      this.updateLastEvalTS(prevTS);
    }
  }

  /**
   * Per-target state for separator splitting: a sub-task for the child target with its own
   * factory, history and conditions. It shares the parent's environment, response handler and
   * ExecutionResult.
   */
  private class TargetSeparatorState
  {
    private ExecuteTask executeTask;
    private TargetInstance newTargetInstance;
    private TargetInstanceItem newTargetInstanceItem;
    private CollectionResult collectionResult;
    private ExecutionResult executionResult;
    private TargetID parentTargetID;


    TargetSeparatorState (String targetReference,
                          DataItemId id,
                          COLLECTION_TYPE collectionType,
                          ExecutionResult executionResult,
                          TargetID parentTargetID) throws NoSuchItemException, NoSuchTargetException
    {
      // Create New Target
      newTargetInstance = getSpecifiedTargetInstance(targetReference, false);
      newTargetInstanceItem = newTargetInstance.getMetric(id);

      if (newTargetInstanceItem == null)
        throw new NoSuchItemException(newTargetInstance.getID(), id.getDataItemId());

      this.parentTargetID = parentTargetID;

      createSeparatorTask(newTargetInstance, newTargetInstanceItem, collectionType);
      // CollectionResult
      this.collectionResult = executeTask.getCollectionFactory().newTableCollectionResult();
      // Execution Result
      this.executionResult = executionResult;
    }

    private void createSeparatorTask (
            TargetInstance newTargetInstance,
            TargetInstanceItem newTargetInstanceItem,
            COLLECTION_TYPE collectionType )
    {
      if (newTargetInstance == null || newTargetInstanceItem == null || collectionType == null)
      {
        return;
      }

      // Conditions come from the parent target's active collection for the child metric; with none
      // active the sub-task has no conditions.
      TargetCollection targetCollection = CollectionManager.getInstance().getActiveTargetColletion(parentTargetID);

      String collectionName = null;
      if (collectionProperties != null)
      {
        collectionName = collectionProperties.getProperty("COLLECTION_NAME");
      }
      List<Condition> metricConditions = null;
      if (targetCollection != null)
      {
        metricConditions = targetCollection.getConditions(collectionName,
            newTargetInstanceItem.getCollectionItemId().getDataItemName());
      }

      // Top level and non-recursive, with no filters, limits or upload severity. It inherits the
      // parent's collection properties, so it is a real-time request exactly when the parent is.
      this.executeTask = new ExecuteTask(newTargetInstance,
                                         ExecuteTask.this.itemId,
                                         ExecuteTask.this.collectionProperties,
                                         null,
                                         null,
                                         metricConditions,
                                         ExecuteTask.this.responseHandler,
                                         false,
                                         0,
                                         null,
                                         null,
                                         null,
                                         null,
                                         null);

      // The same Properties object is shared, so collection-time changes by either task are seen
      // by both.
      this.executeTask.setEnvironment (ExecuteTask.this.environment);
      this.executeTask.setTargetInstanceItem (newTargetInstanceItem);
      this.executeTask.setKeylist (newTargetInstanceItem.getTableDesc().getKey());

      this.executeTask.setCollectionFactory (new CollectionFactory (
            null,
            executeTask.keylist,
            collectionType));

      DataCollectionHistory.historyView histView =
          DataCollectionHistory.getInstance().getHistoryView(newTargetInstance,
                                                             newTargetInstanceItem.getCollectionItemId(),
                                                             newTargetInstanceItem.getTableDesc(),
                                                             null);

      this.executeTask.setHistoryResults(histView.getResult());
      this.executeTask.setHistoryCnt(histView.getCnt());
    }

    /**
     * Checks the collected rows, then processes them with no timestamp, keeping the shared
     * collection time.
     */
    protected void execute (int rowcnt, boolean ignoreErrors, Date collectionTS, float interval) throws FetchletException
    {
      executeTask.checkResult(collectionResult, ignoreErrors);

      Rowsource newRowSource = executeTask.queryDescriptorRS(collectionResult, false);

      executeTask.runProcess(collectionResult,
                             newRowSource,
                             executionResult,
                             null,
                             -1,
                             rowcnt,
                             collectionTS,
                             interval);
    }

    protected TargetID getTargetID ()
    {
      return newTargetInstance.getID();
    }

    /**
     * Rows for the parent target itself keep every column, since -1 matches no index; child
     * targets' rows drop the separator column.
     */
    private int setIdx (int idx)
    {
      if (newTargetInstance.getID().equals(parentTargetID))
      {
        return -1;
      }

      return idx;
    }

    protected void addRow (CollectionRow r, int idx)
    {
      collectionResult.addCollectionRow(ExecuteTask.this.cloneAndRemove(r, setIdx(idx)));
    }
  }

  /**
   * Groups adjacent rows by separator value into per-target batches. Row offsets start at 1 for
   * error messages. Rows for an unknown target are dropped, and each such row tries the lookup
   * again. Response metrics collect the child targets seen so that the bundled response can run
   * for them once.
   */
  private void processMultipleResultSetForTargetSeparator (CollectionResult rs, Rowsource rowSource,
      ExecutionResult executionResult,
      float interval, boolean ignoreErrors) throws FetchletException, NoSuchTargetException, NoSuchItemException
  {
    // Against Target
    String prevTarget = null;
    int rowOffset = 0;

    // Structure to hold current Target Instance, ExecutionTask
    int idx = targetInstanceItem.getTableDesc().getTargetSeparatorIdx();
    COLLECTION_TYPE collectionType = COLLECTION_TYPE.valueOf(targetInstanceItem.getMetric_Type());
    DataItemId id = targetInstanceItem.getCollectionItemId().getDataItemId();

    Date now = new Date();
    TargetSeparatorState targetSeparatorState = null;
    TargetID parentTargetID = targetInstance.getID();
    HashSet<TargetID> responseTargets = null;
    if (ResponseMetric.isResponseMetric(id.getDataItemId()))
    {
      responseTargets = new HashSet<TargetID>();
    }

    // Split Target up
    CollectionRow r;
    while (rowSource != null && (r = rowSource.fetch()) != null)
    {
      rowOffset++;

      // A new separator value closes the previous target's batch before opening one for the new
      // target.
      if ( (prevTarget != null) &&
           (!prevTarget.equals(TIMUtils.getColIdx(r, idx, rowOffset, "TARGET_SEPARATOR"))))
      {
        assert (targetSeparatorState != null);
        if (responseTargets != null)
        {
          responseTargets.add(targetSeparatorState.getTargetID());
        }

        targetSeparatorState.execute(rowOffset, ignoreErrors, now, interval);

        // Try this again - with new Target Separator
        try
        {
          prevTarget = TIMUtils.getColIdx(r, idx, rowOffset, "TARGET_SEPARATOR");
          targetSeparatorState = new TargetSeparatorState(prevTarget, id, collectionType,
                                                          executionResult, parentTargetID);
          targetSeparatorState.addRow(r, idx);
        }
        catch (NoSuchTargetException nste)
        {
          prevTarget = null;
          targetSeparatorState = null;
          continue;
        }
      }
      else
      {
        // Same Target - advance Column
        prevTarget = TIMUtils.getColIdx(r, idx, rowOffset, "TARGET_SEPARATOR");

        if (targetSeparatorState == null)
        {
          try
          {
            targetSeparatorState = new TargetSeparatorState(prevTarget, id, collectionType, executionResult, parentTargetID);
          }
          catch (NoSuchTargetException nste)
          {
            prevTarget = null;
            targetSeparatorState = null;
            continue;
          }
        }

        targetSeparatorState.addRow(r, idx);
      }
    }

    // Fencepost behavior
    if (targetSeparatorState != null)
    {
      if (responseTargets != null)
      {
        responseTargets.add(targetSeparatorState.getTargetID());
      }

      targetSeparatorState.execute(rowOffset, ignoreErrors, now, interval);
    }


    if (rs != null && lastEvalTS != null && !rtmRequest)
    {
      // The last evaluation time is taken from the whole result's collection timestamp.
      updateLastEvalTS(DateAdapter.dateToString(rs.getCollection_Timestamp()));
    }

    if (responseTargets != null)
    {
      // Don't evaluate the parent target again
      responseTargets.remove(parentTargetID);
      CollectionManager.getInstance().handleBundledResponseMetricExecution(responseTargets);
    }
  }

  /**
   * Copies a row without the value at idx: for [a, sep, b] and idx 1 the copy is [a, b]. An index
   * outside the row copies everything.
   */
  private CollectionRow cloneAndRemove (CollectionRow r, int idx)
  {
    CollectionRow clone = collectionFactory.newCollectionRow(r.getColumnCount());
    int i = 0;
    Iterator<CollectionValue> it = r.getCollectionValueIterator();
    while (it.hasNext())
    {
      CollectionValue v = it.next();
      if (i++ == idx)
      {
        continue;
      }
      clone.addCollectionRowColumn(v);
    }
    return clone;
  }

  /**
   * Expects exactly two parts split on ';', used in order for TargetID.generateID; "a;b;c" or "a;"
   * fail with IllegalStateException. An unknown target is an error unless ignoreError is set, in
   * which case null is returned.
   */
  private static TargetInstance getSpecifiedTargetInstance (String prevTarget, boolean ignoreError)
      throws NoSuchTargetException
  {
    String[] target = prevTarget.split(";");

    if (target.length != 2)
      throw new IllegalStateException("Unknown target format: " + prevTarget);

    TargetID t = TargetID.generateID(target[0], target[1]);
    TargetInstance instance = TargetManager.getInstance().getTarget(t);
    if (instance == null && !ignoreError)
      throw new NoSuchTargetException(t);

    return instance;
  }

  /**
   * Before call() has set the item, cancellation has nothing to stop and reports success.
   * Execution descriptors defer to interruptExecutionDescriptor. Interruptible fetchlets return
   * their own answer, or false if interrupting throws; other fetchlets report success.
   */
  @Override
  public boolean cancel ()
  {
    if ((targetInstance != null) && (itemId != null) && (targetInstanceItem != null))
    {
      if (targetInstanceItem.getExecutionDesc() != null)
      {
        return interruptExecutionDescriptor(targetInstanceItem.getExecutionDesc());
      }
      else
      {
        if ((fetchletHdl != null) && (fetchletHdl instanceof InterruptableFetchlet))
        {
          InterruptableFetchlet interruptFetchlet = (InterruptableFetchlet) fetchletHdl;
          try
          {
            return interruptFetchlet.interruptFetchlet();
          }
          catch (FetchletException e)
          {
            logger.error("cancel: fetchletException", e);
            return false;
          }
        }
      }
    }
    else
    {
      // Not yet initialized, so we simply fall out
      return true;
    }
    return true;
  }

  /**
   * Execution descriptors defer to isInterruptableExecutionDescriptor. Once a fetchlet handle
   * exists, the factory decides by fetchlet id; before initialisation or any fetch, true is
   * returned.
   */
  @Override
  public boolean isInterruptible ()
  {
    if ((targetInstance != null) && (itemId != null) && (targetInstanceItem != null))
    {
      if (targetInstanceItem.getExecutionDesc() != null)
      {
        return isInterruptableExecutionDescriptor(targetInstanceItem.getExecutionDesc());
      }
      else if (fetchletHdl != null)
      {
        return FetchletFactory.isFetchletInterruptable(targetInstance,
                                                       targetInstanceItem.getQueryDesc().getFetchletId());
      }
      else
      {
        return true;
      }
    }
    else
    {
      // Not yet initialized, so we simply fall out
      return true;
    }
  }

  @Override
  public ExecutionResult call () throws Exception
  {
    // Started here and stopped inside runTask, so this bucket covers lookup and setup.
    CollectionItemTracker.getInstance().trackStart(trackerAccount, CollectionItemTracker.BUCKET.PRE_RUNTASK);

    assert (targetInstance != null);

    // Targets still loading are treated as missing, except in dynamic-properties tasks.
    if (!TaskState.isDynamicPropsTask() && !targetInstance.isFullyLoaded())
      throw new NoSuchTargetException(targetId);

    if (logger.isDebugEnabled())
      logger.debug("Call: using targetInstance " + targetInstance + " in session " + TargetManager.getInstance().getCurrentSession());

    TargetTypeDataItems targetType = targetInstance.getType().getTypeDataItems();
    ExecutionResult result = null;

    // Read the collection items and verify them.
    if (logger.isTraceEnabled())
    {
      logger.trace("ExecuteTask : running query for metric itemId = " + itemId);
    }

    DataItemId id = new DataItemId(itemId);
    TargetInstanceItem targetInstanceItem = targetInstance.getMetric(id); // Could be no such item
    if (targetInstanceItem == null)
    {
      throw new NoSuchItemException(targetId, itemId);
    }

    // Must be set before runTask, which reads the field throughout.
    this.setTargetInstanceItem(targetInstanceItem);

    // Master-only items are not run on non-master targets; the result is null.
    if (!targetInstance.isMaster() && targetInstanceItem.isMaster())
    {
      return null;
    }

    if (!targetInstanceItem.isRunnable())
    {
      throw new FetchletException(FetchletExceptionType.NO_FETCH_DESCRIPTOR_EXCEPTION,
          "Can't get query descriptor or execution descriptor");
    }
    // Hidden and real-time-only items may be run only as nested runs; direct calls treat them as
    // missing.
    if (((targetInstanceItem.getUsage_Type() == ITEM_USAGE_TYPE.HIDDEN) ||
          (targetInstanceItem.getUsage_Type() == ITEM_USAGE_TYPE.REALTIME_ONLY)) && !recursiveInvocation)
    {
      throw new NoSuchItemException(targetId, itemId);
    }

    boolean runningResponse = ResponseMetric.isResponseMetric(itemId);

    try
    {
      if (conditions != null && !conditions.isEmpty())
      {
        for(Condition c : conditions)
        {
          if (c.getMessage() != null)
            Threshold.msgFormat.msgValid(c.getMessage(), targetInstanceItem.getTableDesc().getColumnDescriptor());
          // Messages are checked against the columns before running so bad templates fail early.
          // Clear messages starting with the "CLEARED - " prefix are not checked.
          if ((c.getClearMessage() != null) && !c.getClearMessage().startsWith("CLEARED - "))
            Threshold.msgFormat.msgValid(c.getClearMessage(), targetInstanceItem.getTableDesc().getColumnDescriptor());
        }
      }

      DiagFactsManager.getInstance().registerCorrelationKey(DiagFactName.METRIC_NAME, id.getDataItemId());
      DiagFactsManager.getInstance().registerCorrelationKey(DiagFactName.TARGET_ID, targetId);

      // Run the collection
      result = runTask (targetType, id);
    }
    finally
    {
      // Report buffered alerts
      if (!recursiveInvocation && (responseHandler != null) && (responseHandler.getAlertList() != null))
      {
        responseHandler.reportAlert(responseHandler.getAlertList());
        responseHandler.clearBufferedAlertList();
      }

      // If we are running Response and Response is erroring
      // we force a discard to avoid saturating latest with errors
      if (runningResponse && result != null && result.isFetchletException())
      {
        Set<CollectionID> collectionIds = new HashSet<CollectionID>();
        collectionIds.add(new CollectionID(targetInstance.getID(), "Response"));
        Threshold.getInstance().discardState(collectionIds, null);
      }
    }

    return result;
  }

  /**
   * Registers a listener that deletes a target's last-evaluation state when the target is cleaned;
   * other events are ignored. Registers the metric of the recoverable fetchlet exceptions.
   */
  public static void initExecuteTask ()
  {
    TargetTypeComponent.getInstance().addDataItemListener(
        new TargetDataItemListener()
                                                          {

          @Override
          public void cleanTarget (DataItemEvents event)
          {
            removeCollectionLayerState(event.getEvent().getTarget().getID());
          }

          @Override
          public void deletedTarget (DataItemEvents event)
          {
          }

          @Override
          public void modifiedTarget (DataItemEvents event)
          {
          }

          @Override
          public void newTarget (DataItemEvents event)
          {
          }

          @Override
          public void targetStatusChange (TargetStatusEvent statusChange)
          {
          }

          @Override
          public void blackoutStatusChange (BlackoutStateChangeEvent event)
          {
          }
        });
    InternalMetrics.getInstance().createInternalMetric(new FetchletExceptionMetric());
  }

  protected static void removeCollectionLayerState (TargetID targetId)
  {
    // Keys are collected first and deleted afterwards, so no entry is removed while stateSet is
    // still passing them to the callback.
    StateLoadCB cb = new StateLoadCB();
    StateMgr.getInstance().stateSet(targetId, "CollectionLayer", cb);
    cb.delete();
  }

  /**
   * Gathers every state key it is given so delete() can remove them in a second pass.
   */
  private static class StateLoadCB extends StateCallback
  {
    private ArrayList<StateKey> keys = new ArrayList<StateKey>();

    @Override
    public void stateElement (StateKey key, String attrValue)
    {
      keys.add(key);
    }

    protected void delete ()
    {
      for (StateKey k: keys)
      {
        StateMgr.getInstance().deleteStateEntry(k);
      }
    }
  }

} // ExecuteTask
