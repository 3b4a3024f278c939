/*
 * Runs one remote-cache operation against one cache host as an agent task. It builds the current
 * source listings and compares them with the listings captured when the task was built. If the
 * files changed since then, it waits a configured delay and rebuilds the listings. It then pushes
 * the content to the remote cache and removes content for app-metadata remove operations and, on
 * refresh, for entries found to be stale. The constructor registers a stats entry with the
 * RemoteCacheUpdaterTaskStats singleton. run() starts and ends that entry, and in every case
 * commits the operation and clears the cache's active operation.
 */
package oracle.sysman.gcagent.metadata.remote;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.sysman.emSDK.agent.config.Config;
import oracle.sysman.emSDK.agent.config.ConfigProperty;
import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.common.FileStats;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.common.ThreadUtils;
import oracle.sysman.gcagent.task.AbstractTemplateTask;
import oracle.sysman.gcagent.task.SimpleTaskName;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.remote.RemoteCache;
import oracle.sysman.gcagent.util.remote.RemoteCacheListing;
import oracle.sysman.gcagent.util.remote.RemoteCacheListingException;
import oracle.sysman.gcagent.util.remote.RemoteCacheManager;
import oracle.sysman.gcagent.util.remote.RemoteCacheOperation;
import oracle.sysman.gcagent.util.remote.RemoteCacheSourceListing;
import oracle.sysman.gcagent.util.remote.RemoteCacheUpdater;

public class RemoteCacheUpdaterTask extends AbstractTemplateTask
{
  private static final Logger logger = LoggingManager.getLogger(RemoteCacheUpdaterTask.class);

  /**
   * Delay in seconds, default 5, used before pushing when the sources look dirty. It is read each
   * time a delay is needed and converted to milliseconds, so the default gives 5000 ms. A zero or
   * negative value gives no wait, because only a positive delay sleeps.
   */
  private static final ConfigProperty<Long>  REMOTE_CACHE_UPDATE_DELAY = Config.newLongProperty("_remoteCacheUpdateDelay", 5L);
      
  private final RemoteCacheOperation operation;
  /**
   * Baseline listings taken when the task was created, kept by reference. updateCache compares
   * them with freshly built listings to decide whether files changed while the task waited to run.
   */
  private final List<RemoteCacheSourceListing> initialSourceListings;
  private final String cacheHost;
  /**
   * The same object is held by the stats singleton, so start, end and the dirty wait time recorded
   * here are visible there.
   */
  private final RemoteCacheUpdaterTaskStats.UpdaterTaskStatsEntry taskStatsEntry;
  
  public RemoteCacheUpdaterTask(String name, long timeout, TimeUnit units, RemoteCacheOperation operation,
                                List<RemoteCacheSourceListing> initalSourceListings, String cacheHost)
  {
    // The name is passed through generateTaskName rather than used directly.
    super(SimpleTaskName.generateTaskName(name));

    GeneralUtils.checkNullArg(operation, "RemoteCacheOperation cannot be null");
    GeneralUtils.checkNullArg(initalSourceListings, "RemoteCacheSourceListing cannot be null");
    // A null or empty host is rejected because the host is the key for every RemoteCacheManager
    // lookup made later.
    if (StringUtils.isEmpty(cacheHost))
    {
      throw new IllegalArgumentException("cache host must be provided");
    }
    
    setTimeout(timeout, units);
    this.operation   = operation;
    this.initialSourceListings = initalSourceListings;
    this.cacheHost = cacheHost;
    this.taskStatsEntry = new RemoteCacheUpdaterTaskStats.UpdaterTaskStatsEntry(cacheHost, operation.toString());
    // Registration happens at construction, so the stats entry exists even if run is never called.
    RemoteCacheUpdaterTaskStats.getInstance().addEntry(this.taskStatsEntry);
  }

  @Override
  public void run()
  {
    // Stays null on success, and commitOperation and the stats entry treat null as no failure.
    // Only Exception subclasses are caught, so an Error leaves this null while the finally block
    // still runs.
    Exception any = null;
    try
    {
      this.taskStatsEntry.start();
      
      updateCache();
    }
    catch (Exception e)
    {
      any = e;
    }
    finally
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("RemoteCacheUpdaterTask Commiting " + this.operation + 
                     ((any == null) ? "" : " with exception:" + ExceptionUtils.stackedMessage(any)));
      }
      // Commit, clearing the cache's active operation and ending the stats entry all sit in
      // finally, so they happen whether updateCache succeeds or throws.
      this.operation.commitOperation(any);
      RemoteCacheManager.getInstance().getRemoteCache(this.cacheHost).clearActiveOperation();      
      this.taskStatsEntry.end((any != null) ? ExceptionUtils.stackedMessage(any) : null);
    }
  }

  public RemoteCacheOperation getOperation()
  {
    return this.operation;
  }

  public List<RemoteCacheSourceListing> getInitialSourceListing()
  {
    return this.initialSourceListings;
  }
  
  public String getCacheHost()
  {
    return this.cacheHost;
  }
  
  private RemoteCacheSourceListing combineSources(List<RemoteCacheSourceListing> listings)
  {
    // Merges the listings in list order into a fresh listing through updateListing, which decides
    // how overlapping entries and timestamps combine. An empty list yields a fresh, empty listing.
    RemoteCacheSourceListing combinedListing = new RemoteCacheSourceListing();
    for (RemoteCacheSourceListing srcListing : listings)
    {
      combinedListing.updateListing(srcListing);
    }
    return combinedListing;
  }
  
  /**
   * A delay is applied only when three things hold: the combined timestamps differ, the current
   * one is newer, and isSrcListingDirty finds a changed file. For example, with an initial
   * timestamp of 1000, a current one of 1500 and a dirty file, the difference is 500 and the wait
   * is 5000 ms by default. A current timestamp of 900 gives a difference of -100 and no wait.
   */
  private void updateCache() throws InterruptedException, RemoteCacheListingException, RemoteCacheUpdater.RemoteCacheUpdateException, IOException
  {
    RemoteCacheManager cacheManager = RemoteCacheManager.getInstance();
    RemoteCache remoteCache = cacheManager.getRemoteCache(this.cacheHost);
    List<RemoteCacheSourceListing> currSourceListings = cacheManager.buildSourceContent(remoteCache, this.operation, true);

    RemoteCacheSourceListing currCombinedSources = combineSources(currSourceListings);
    RemoteCacheSourceListing initalCombinedSources = combineSources(this.initialSourceListings);
    
    long runDelayMS = 0l;
    
    if (initalCombinedSources.getListingTimestamp() != currCombinedSources.getListingTimestamp())
    {
      long sourceListingDiff = currCombinedSources.getListingTimestamp() - initalCombinedSources.getListingTimestamp();
      if (sourceListingDiff > 0 && isSrcListingDirty(initalCombinedSources, currCombinedSources))
      {
        runDelayMS = TimeUnit.SECONDS.toMillis(((Long)REMOTE_CACHE_UPDATE_DELAY.get()).longValue());
        if (logger.isDebugEnabled())
        {
          logger.debug("RemoteCacheUpdaterTask: Computed run delay for RemoteCacheUpdaterTask of " + runDelayMS + "ms");
        }
      }    
    }      

    if (runDelayMS > 0)
    {
      this.taskStatsEntry.setDirtyWaitTimeMS(runDelayMS);
      ThreadUtils.sleep(runDelayMS);
      if (logger.isDebugEnabled())
      {
        logger.debug("RemoteCacheUpdaterTask: Waited for " + runDelayMS + "ms");
      }
      // The listings are rebuilt after the wait so the push reflects files as they are after it.
      // No second dirty check follows, so there is at most one wait per run.
      currSourceListings = cacheManager.buildSourceContent(remoteCache, this.operation, true);
    }
    
    // The listing returned by the push is what refresh removals are computed against.
    RemoteCacheListing remoteListing = remoteCache.pushContent(currSourceListings);

    processRemovals(currSourceListings, remoteListing);
  }

  private List<RemoteCacheSourceListing> addToRemovalSources(List<RemoteCacheSourceListing> sourcesToRemove, 
                                                             RemoteCacheSourceListing removalContent)
  {
    // A null removal content is ignored. The list is created lazily on the first non-null item, so
    // callers must keep the returned reference.
    if (removalContent != null)
    {
      if (sourcesToRemove == null)
      {
        sourcesToRemove = new LinkedList<RemoteCacheSourceListing>();
      }
      sourcesToRemove.add(removalContent);
    }
    return sourcesToRemove;
  }
  
  /**
   * Collects removal content from two sources into one list: each app-metadata REMOVE operation,
   * and, for refresh operations, the directives the updater computes from the current sources and
   * the pushed listing. removeContent is called once, and only when that list is non-empty.
   */
  private void processRemovals(List<RemoteCacheSourceListing> currentSources, RemoteCacheListing remoteListing)
  throws RemoteCacheListingException, RemoteCacheUpdater.RemoteCacheUpdateException, IOException
  {
    RemoteCache remoteCache = RemoteCacheManager.getInstance().getRemoteCache(this.cacheHost);
    RemoteCacheSourceListing removalContent = null;
    List<RemoteCacheOperation.RemoteCacheAppMetadataOperation> removalOps = extractAppMetadataRemoveOps();
    
    List<RemoteCacheSourceListing> sourcesToRemove = null;

    if (removalOps != null && !removalOps.isEmpty())
    {
      for (RemoteCacheOperation.RemoteCacheAppMetadataOperation appOp : removalOps)
      {
        removalContent = RemoteCacheManager.buildAppMetadatSourceContent(remoteCache, 
                                                                        appOp, 
                                                                        RemoteCacheOperation.RemoteCacheAppMetadataOperation.OPER_TYPE.REMOVE);
        sourcesToRemove = addToRemovalSources(sourcesToRemove, removalContent);
      }
    }
    
    if (this.operation.isRefreshOperation())
    {
      RemoteCacheUpdater updater = new RemoteCacheUpdater(remoteCache);
      removalContent = updater.computeRemovalDirectives(remoteCache.getUpdateCredentials(), currentSources, remoteListing);
      sourcesToRemove = addToRemovalSources(sourcesToRemove, removalContent);
    }
   
    if (sourcesToRemove != null && !sourcesToRemove.isEmpty())
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("RemoteCacheUpdaterTask: Removing content from remote cache on host:" + this.cacheHost);
      }
      remoteCache.removeContent(sourcesToRemove);        
    }    
  }
  
  /**
   * Returns null rather than an empty list when nothing matches. A composite contributes only its
   * REMOVE children, a single app-metadata operation contributes itself only if it is REMOVE, and
   * any other operation type yields null.
   */
  private List<RemoteCacheOperation.RemoteCacheAppMetadataOperation> extractAppMetadataRemoveOps()
  {
    List<RemoteCacheOperation.RemoteCacheAppMetadataOperation> appOps = null;

    if (this.operation instanceof RemoteCacheOperation.RemoteCacheCompositeOperation)
    {
      for (RemoteCacheOperation.RemoteCacheAppMetadataOperation appOp : ((RemoteCacheOperation.RemoteCacheCompositeOperation)this.operation).getAppMetadataOperations())
      {
        if (appOp.getType() == RemoteCacheOperation.RemoteCacheAppMetadataOperation.OPER_TYPE.REMOVE)
        {
          if (appOps == null)
          {
            appOps = new LinkedList<RemoteCacheOperation.RemoteCacheAppMetadataOperation>();
          }
          appOps.add(appOp);
        }
      }
    }
    else if (this.operation instanceof RemoteCacheOperation.RemoteCacheAppMetadataOperation)
    {
      if (((RemoteCacheOperation.RemoteCacheAppMetadataOperation)this.operation).getType() == RemoteCacheOperation.RemoteCacheAppMetadataOperation.OPER_TYPE.REMOVE)
      {
        if (appOps == null)
        {
          appOps = new LinkedList<RemoteCacheOperation.RemoteCacheAppMetadataOperation>();
        }
        appOps.add((RemoteCacheOperation.RemoteCacheAppMetadataOperation)this.operation);
      }
    }
    return appOps;
  }
  
  /**
   * Walks only the current listing and returns at the first file that differs from the baseline.
   * Directories are skipped, and so are files missing from the baseline. Files present only in the
   * baseline are never visited. For example, if a.log is unchanged and b.log has a new
   * modification time, the result is true once b.log is reached.
   */
  private boolean isSrcListingDirty(RemoteCacheSourceListing initialSrcListing, RemoteCacheSourceListing currSrcListing)
  {
    assert (initialSrcListing != null);
    assert (currSrcListing != null);
    
    Map<String, FileStats> initiallisting = initialSrcListing.get();
    Map<String, FileStats> currListing = currSrcListing.get();
    boolean dirty = false;
    
    for(Map.Entry<String, FileStats> entry : currListing.entrySet())
    {
      FileStats currFileStats = entry.getValue();
      if (currFileStats.isDirectory())
      {
        continue;
      }
      FileStats initialFileStats = initiallisting.get(entry.getKey());
      if (initialFileStats == null)
      {
        if (logger.isTraceEnabled())
        {
          logger.trace("RemoteCacheUpdaterTask: SKIPPED dirty check for " + currFileStats);
        }
        continue;
      }
      if (!currFileStats.equals(initialFileStats))
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("RemoteCacheUpdaterTask:" + currFileStats + " is dirty (original=" + initialFileStats + ")");
        }
        dirty = true;
        break;
      }

      // This is checked apart from equals, so a differing modification time marks the file dirty
      // whatever FileStats.equals compares.
      if (currFileStats.getLastModified() != initialFileStats.getLastModified())
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("RemoteCacheUpdaterTask:" + currFileStats + " mod timestamps are dirty (original=" + initialFileStats + ")");
        }
        dirty = true;
        break;
      }
    }
    
    return dirty;
  }
}
