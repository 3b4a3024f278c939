/*
 * Loads the fetchlets that metrics name and runs them. A name is looked up in fetchlets.properties
 * (beside this class: the agent's own fetchlets, e.g. OSFetchlet, SQL); a name not listed there is
 * taken as the fetchlet's class name. A CacheableFetchlet is made once, initialised, and kept
 * until the manager stops, when it is closed; any other fetchlet is made anew for each request, so
 * that an interrupt reaches only the run it was made for. Before a fetchlet runs, its context gets
 * what the agent owns: the root of the fetchlet state directories (<stateDir>/sysman/emd/state/
 * fetchlet_state), the agent's executor and an ExecuteFetchlet through which the fetchlet can run
 * other fetchlets with the same context, target and credentials. The manager is an agent
 * component: it starts (INIT, at STARTUP_P1) on the agent's state directory, with the job execution
 * manager (its SSH connection pool, which the remote caches push through, and nmo health check),
 * and closes its cached fetchlets and stops that manager at SHUTDOWN (CLOSE). From its start it
 * listens to the TargetManager and hands each new, modified or removed target on to the cached
 * fetchlets that keep state per target (TargetLifecycle). The metrics that a cached fetchlet
 * reports about itself (FetchletMetric) become internal metrics when it is made.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.fetchlet.CacheableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.ExecuteFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.FetchletMetric;
import oracle.sysman.emSDK.agent.fetchlet.InterruptableFetchlet;
import oracle.sysman.emSDK.agent.fetchlet.TargetLifecycle;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.emSDK.agent.fetchlet.exception.UnknownFetchletException;
import oracle.sysman.emSDK.diagkit.ColTypes;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.event.TargetEvent;
import oracle.sysman.gcagent.metadata.event.TargetListener;
import oracle.sysman.gcagent.metadata.event.TargetModifyEvent;
import oracle.sysman.gcagent.metadata.event.TargetStatusEvent;
import oracle.sysman.gcagent.metadata.impl.datacollection.InternalMetrics;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponent;
import oracle.sysman.gcagent.tmmain.lifecycle.TMComponentSvc;
import oracle.sysman.gcagent.util.config.ConfigManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.system.ThreadManager;

public class FetchletManager extends TMComponent
{
  /** The step of STARTUP_P1 that starts the manager. */
  public static final int INIT = 1;

  /** The step of SHUTDOWN that closes the cached fetchlets. */
  public static final int CLOSE = 1;

  /** The environment property that names the running fetchlet's own state directory. */
  public static final String FETCHLET_STATE_DIR = "FETCHLET_STATE_DIR";

  private static final Logger logger = LoggingManager.getLogger(FetchletManager.class);
  private static final FetchletManager s_instance = new FetchletManager();

  private final Properties registry = new Properties();
  private final Map<String, CacheableFetchlet> cachedFetchlets = new HashMap<String, CacheableFetchlet>();
  private File stateDirRoot;
  private ExecutorService executor;

  private FetchletManager()
  {
    super(TMComponentSvc.CompId.FETCHLET_MANAGER);
    InputStream in = FetchletManager.class.getResourceAsStream("fetchlets.properties");
    try
    {
      if (in != null)
      {
        registry.load(in);
        in.close();
      }
    }
    catch (IOException e)
    {
      logger.warn("Unable to read the fetchlet names", e);
    }
  }

  public static FetchletManager getInstance()
  {
    return s_instance;
  }

  @Override
  public void tmNotifier(TMComponentSvc.TMState state, int stepid) throws Exception
  {
    if (state == TMComponentSvc.TMState.STARTUP_P1 && stepid == INIT)
    {
      start(ConfigManager.getInstance().getStateDir());
      TargetManager.getInstance().addTargetListener(new FetchletTargetListener());
      JobExecutionMgr.getInstance().initJobExecutionMgr();
    }
    else if (state == TMComponentSvc.TMState.SHUTDOWN && stepid == CLOSE)
    {
      stop();
      JobExecutionMgr.getInstance().shutdownJobExecutionMgr();
    }
  }

  /**
   * Starts the manager on the agent's state directory.
   */
  public synchronized void start(String stateDir)
  {
    stateDirRoot = new File(stateDir, "sysman" + File.separator + "emd" + File.separator + "state"
                            + File.separator + "fetchlet_state");
    stateDirRoot.mkdirs();
    if (executor == null)
      executor = ThreadManager.getInstance().getCachedThreadPool(0, 50, 60);
    logger.info("Fetchlet manager started, fetchlet state in " + stateDirRoot);
  }

  /**
   * Closes every cached fetchlet and stops the executor.
   */
  public synchronized void stop()
  {
    for (Map.Entry<String, CacheableFetchlet> entry : cachedFetchlets.entrySet())
    {
      try
      {
        entry.getValue().CloseFetchlet(CacheableFetchlet.REASONCODE.SHUTDOWN);
      }
      catch (Exception e)
      {
        logger.warn("Closing fetchlet " + entry.getKey() + " failed", e);
      }
    }
    cachedFetchlets.clear();
    if (executor != null)
      executor.shutdownNow();
    executor = null;
  }

  /**
   * The fetchlet of the given name: the cached one for a CacheableFetchlet (made and initialised
   * on first use), else a new one.
   */
  public Fetchlet getFetchlet(String fetchletName) throws FetchletException
  {
    synchronized (this)
    {
      CacheableFetchlet cached = cachedFetchlets.get(fetchletName);
      if (cached != null)
        return cached;
    }
    Fetchlet fetchlet = newFetchlet(fetchletName);
    if (!(fetchlet instanceof CacheableFetchlet))
      return fetchlet;
    synchronized (this)
    {
      CacheableFetchlet cached = cachedFetchlets.get(fetchletName);
      if (cached != null)
        return cached;
      ((CacheableFetchlet) fetchlet).InitializeFetchlet();
      cachedFetchlets.put(fetchletName, (CacheableFetchlet) fetchlet);
    }
    if (fetchlet instanceof FetchletMetric)
      for (FetchletMetric.FetchletMetricDefn metric : ((FetchletMetric) fetchlet).fetchletMetrics())
        InternalMetrics.getInstance().createInternalMetric(new FetchletMetricProjection(metric));
    return fetchlet;
  }

  /**
   * Whether the fetchlet of the given name can be interrupted when its collection runs too long.
   */
  public boolean isInterruptable(String fetchletName) throws FetchletException
  {
    return InterruptableFetchlet.class.isAssignableFrom(getFetchletClass(fetchletName));
  }

  private Class<?> getFetchletClass(String fetchletName) throws FetchletException
  {
    String className = registry.getProperty(fetchletName, fetchletName);
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      return Class.forName(className, true,
                           (loader != null) ? loader : FetchletManager.class.getClassLoader());
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      throw new UnknownFetchletException(fetchletName);
    }
  }

  private Fetchlet newFetchlet(String fetchletName) throws FetchletException
  {
    Class<?> fetchletClass = getFetchletClass(fetchletName);
    if (!Fetchlet.class.isAssignableFrom(fetchletClass))
      throw new UnknownFetchletException(fetchletName);
    try
    {
      return (Fetchlet) fetchletClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new FetchletException(FetchletExceptionType.INTERNAL_EXCEPTION,
                                  "Unable to make fetchlet " + fetchletName, e);
    }
  }

  /**
   * Loads the named fetchlet and runs it for one collection.
   */
  public CollectionResult getMetric(String fetchletName, Properties request,
                                    ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context,
                                    TargetID targetID, Map<String, Credential> credentials)
      throws FetchletException
  {
    return getMetric(fetchletName, getFetchlet(fetchletName), request, columnDesc, factory,
                     context, targetID, credentials);
  }

  /**
   * Runs a fetchlet that getFetchlet gave for the name, after giving its context what the agent
   * owns.
   */
  public CollectionResult getMetric(String fetchletName, Fetchlet fetchlet, Properties request,
                                    ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context,
                                    TargetID targetID, Map<String, Credential> credentials)
      throws FetchletException
  {
    File root;
    ExecutorService agentExecutor;
    synchronized (this)
    {
      root = stateDirRoot;
      agentExecutor = executor;
    }
    context.setAgentServices(root, agentExecutor, null,
                             new FetchletExecution(context, targetID, credentials));
    if (context.getEnvironment().getProperty(FETCHLET_STATE_DIR) == null && root != null)
      context.getEnvironment().setProperty(FETCHLET_STATE_DIR, context.getFetchletStateDir(fetchletName));
    return fetchlet.getMetric(request, columnDesc, factory, context, targetID, credentials);
  }

  /** A metric that a fetchlet reports about itself, as an internal metric of text columns. */
  private static class FetchletMetricProjection extends MetricProjection
  {
    private final FetchletMetric.FetchletMetricDefn metric;

    FetchletMetricProjection(FetchletMetric.FetchletMetricDefn metric)
    {
      this.metric = metric;
    }

    public String metricName()
    {
      return metric.metricName();
    }

    public String metricComment()
    {
      return metric.metricName();
    }

    public MetricColDefn[] metricColumnNames()
    {
      String[] names = metric.metricColumnNames();
      MetricColDefn[] columns = new MetricColDefn[names.length];
      for (int i = 0; i < names.length; i++)
        columns[i] = new MetricColDefn(names[i], ColTypes.getStringColInstance());
      return columns;
    }

    public void metricValues(FetchWriter fetch)
    {
      Iterator<CollectionRow> rows = metric.metricResult(new CollectionFactory(new Properties(), null)).getCollectionRow();
      while (rows.hasNext())
      {
        CollectionRow row = rows.next();
        Object[] values = new Object[row.getColumnCount()];
        for (int i = 0; i < values.length; i++)
          values[i] = (row.getCollectionValueIdx(i) == null) ? null : row.getCollectionValueIdx(i).toString();
        fetch.row(values);
      }
    }
  }

  /** The cached fetchlets that keep state per target. */
  private synchronized List<TargetLifecycle> getLifecycleFetchlets()
  {
    List<TargetLifecycle> fetchlets = new ArrayList<TargetLifecycle>();
    for (CacheableFetchlet fetchlet : cachedFetchlets.values())
    {
      if (fetchlet instanceof TargetLifecycle)
        fetchlets.add((TargetLifecycle) fetchlet);
    }
    return fetchlets;
  }

  /**
   * Hands the TargetManager's new, modified and deleted targets on to the cached fetchlets that
   * keep state per target.
   */
  private class FetchletTargetListener implements TargetListener
  {
    public void newTarget(TargetEvent event)
    {
      for (TargetLifecycle fetchlet : getLifecycleFetchlets())
        fetchlet.newTargetEvent(event.getTarget().getID());
    }

    public void deletedTarget(TargetEvent event)
    {
      for (TargetLifecycle fetchlet : getLifecycleFetchlets())
        fetchlet.removeTargetEvent(event.getTarget().getID());
    }

    public void cleandTarget(TargetEvent event)
    {
    }

    public void modifiedTarget(TargetModifyEvent event)
    {
      for (TargetLifecycle fetchlet : getLifecycleFetchlets())
        fetchlet.modifyTargetEvent(event.getTarget().getID());
    }

    public void targetStatusChange(TargetStatusEvent event)
    {
    }

    public String getName()
    {
      return "FetchletManager";
    }

    public int getPriority()
    {
      return 0;
    }
  }

  /**
   * Runs other fetchlets for a running one: each in a context of its own with a copy of the
   * caller's environment, for the same target, with the caller's credentials unless others are
   * given. interruptFetchlet reaches the fetchlet this execution is running.
   */
  private class FetchletExecution implements ExecuteFetchlet
  {
    private final FetchletContext callerContext;
    private final TargetID targetID;
    private final Map<String, Credential> credentials;
    private volatile Fetchlet running;

    FetchletExecution(FetchletContext callerContext, TargetID targetID,
                      Map<String, Credential> credentials)
    {
      this.callerContext = callerContext;
      this.targetID = targetID;
      this.credentials = credentials;
    }

    public CollectionResult executeFetchlet(String fetchletName, Properties request)
        throws FetchletException
    {
      return executeFetchlet(fetchletName, request, new ArrayList<Fetchlet.ColumnDesc>(), credentials);
    }

    public CollectionResult executeFetchlet(String fetchletName, Properties request,
                                            ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                            Map<String, Credential> creds)
        throws FetchletException
    {
      Properties environment = new Properties();
      environment.putAll(callerContext.getEnvironment());
      environment.remove(FETCHLET_STATE_DIR);
      FetchletContext context = new FetchletContext(environment, callerContext.getApplicationIds(),
                                                    callerContext.getAccount(),
                                                    callerContext.getFetchletDiagReporter());
      Fetchlet fetchlet = getFetchlet(fetchletName);
      running = fetchlet;
      try
      {
        return getMetric(fetchletName, fetchlet, request, columnDesc,
                         new CollectionFactory(null, null), context, targetID,
                         (creds != null) ? creds : credentials);
      }
      finally
      {
        running = null;
      }
    }

    public boolean interruptFetchlet() throws FetchletException
    {
      Fetchlet fetchlet = running;
      if (fetchlet instanceof InterruptableFetchlet)
        return ((InterruptableFetchlet) fetchlet).interruptFetchlet();
      return false;
    }
  }
}
