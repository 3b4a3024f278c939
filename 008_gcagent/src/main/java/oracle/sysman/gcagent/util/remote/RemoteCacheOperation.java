/*
 * Lets one thread wait for a remote cache task while another thread finishes it and reports
 * whether it failed. A caller blocks in awaitOperation until commitOperation releases a one-shot
 * latch, and any exception passed to the commit is rethrown to every waiter. There are three
 * concrete kinds of task: plugin, application metadata and composite. A composite batches the
 * other two, can absorb other composites, and passes its commit on to everything it holds.
 * isContained lets a caller check whether a pending task already covers a new one.
 */
package oracle.sysman.gcagent.util.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.sysman.gcagent.common.ExceptionUtils;
import oracle.sysman.gcagent.common.GeneralUtils;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public abstract class RemoteCacheOperation {
  private static final Logger logger = LoggingManager.getLogger(RemoteCacheOperation.class);

  /**
   * The latch is created lazily with a count of one and is never replaced. After one commit, every
   * current and later await returns at once, and a second commit does not re-arm it.
   */
  private CountDownLatch operationLatch = null;
  /**
   * Written before the latch is counted down, so the latch's happens-before rule lets a waiter
   * that returns from await see this value. Null means the task succeeded.
   */
  private Exception exception;

  public abstract boolean isRefreshOperation();

  public abstract boolean isContained(RemoteCacheOperation oper); //Indicates that this operation includes the incoming operation
  public abstract String getName();

  @Override
  public String toString() {
    return "RemoteCacheOperation["+getName()+"]";
  }

  /**
   * A commit that happened before this call makes it return or throw at once. A timeout throws
   * RemoteCacheOperationTimeoutException, and a committed failure is rethrown through
   * throwException.
   */
  public void awaitOperation(long timeout, TimeUnit unit) throws InterruptedException, RemoteCacheException {
    if(logger.isDebugEnabled())
      logger.debug("RemoteCacheOperation: awaitOperation invoked for:" + this.getName());

    ensureInit();

    try {
      // await returns false only when the timeout passes before countDown, so a true result means
      // the commit has already happened.
      if(!operationLatch.await(timeout, unit)) {
        if(logger.isDebugEnabled())
          logger.debug("RemoteCacheOperation: timedout");
        throw new RemoteCacheOperationTimeoutException("Remote cache operation for: " + this.getName() + " timedout");
      } else {
        if(exception != null)
          throwException(exception);
      }
    } catch(InterruptedException ie) {
        if(logger.isDebugEnabled())
          logger.debug("RemoteCacheOperation: awaitOperation interrupted for:" + this.getName());
        throw ie;
    }
    if(logger.isDebugEnabled())
      logger.debug("RemoteCacheOperation: awaitOperation completed for:" + this.getName());
  }

  /**
   * Passing null reports success. Both awaiting and committing call ensureInit, so either one may
   * run first.
   */
  public void commitOperation(Exception e) {
    ensureInit();

    // record the result before releasing waiters so they observe it
    this.exception = e;
    operationLatch.countDown();
    if(logger.isDebugEnabled())
      logger.debug("RemoteCacheOperation: commit operation invoked for:" + this.getName() + (e == null ? "" : " with exception:" + ExceptionUtils.stackedMessage(e)));
  }

  /**
   * A RemoteCacheException, including the timeout subclass, is rethrown unchanged. Any other
   * exception is wrapped with the original as its cause, so waiters only ever see
   * RemoteCacheException.
   */
  private void throwException(Exception e) throws RemoteCacheException {
    if(e == null)
      return;

    if(e instanceof RemoteCacheException)
      throw (RemoteCacheException)e;
    else
      throw new RemoteCacheOperationException("Exception while performing cache operation", e);
  }

  /**
   * This is synchronized so that a waiter and a committer racing here share one latch. With two
   * separate latches, the commit would release one the waiter never sees, and the waiter would
   * time out.
   */
  private synchronized void ensureInit() {
    if(operationLatch == null)
      operationLatch = new CountDownLatch(1);
  }

  public static interface RemoteCacheOperationSubmitter {
    void submit(RemoteCacheOperation oper);
  }

  /**
   * Identified only by the pair of plugin ID and version. equals and hashCode use the same pair,
   * so the hash sets a composite builds can find it.
   */
  public static class RemoteCachePluginOperation extends RemoteCacheOperation {
    private final String pluginID;
    private final String pluginVersion;

    public RemoteCachePluginOperation(String pluginID, String pluginVersion) {
      this.pluginID = pluginID;
      this.pluginVersion = pluginVersion;
    }

    public String getPluginID() {
      return pluginID;
    }

    public String getPluginVersion() {
      return pluginVersion;
    }

    @Override
    public boolean isRefreshOperation() {
      return false;
    }

    @Override
    public String getName() {
      return RemoteCacheUtils.generatePluginKey(pluginID, pluginVersion);
    }

    @Override
    public boolean isContained(RemoteCacheOperation oper) {
      boolean contained = false;
      // Containment here is plain equality: only a plugin task with the same ID and version is
      // covered.
      if(oper instanceof RemoteCachePluginOperation) {
        RemoteCachePluginOperation other = (RemoteCachePluginOperation)oper;
        contained = other.getPluginID().equals(getPluginID()) && other.getPluginVersion().equals(getPluginVersion());
      }

      return contained;
    }

    @Override
    public int hashCode() {
      // Both fields are dereferenced, so a null ID or version fails here and in equals.
      return GeneralUtils.hashCode(17, 37, new int[] { pluginID.hashCode(), pluginVersion.hashCode() });
    }

    @Override
    public boolean equals(Object oper) {
      boolean isEqual = false;
      if(oper instanceof RemoteCachePluginOperation) {
        RemoteCachePluginOperation other = (RemoteCachePluginOperation)oper;
        isEqual = other.getPluginID().equals(getPluginID()) && other.getPluginVersion().equals(getPluginVersion());
      }

      return isEqual;
    }
  }

  /**
   * A request to add or remove a set of metadata files for one application area.
   */
  public static class RemoteCacheAppMetadataOperation extends RemoteCacheOperation {
    public static enum OPER_TYPE { ADD, REMOVE };

    private final Set<String> appMetadataFileList;
    private final String appAreaName;
    private final OPER_TYPE type;
    private final boolean fullListing;

    public RemoteCacheAppMetadataOperation(String applicationName, Collection<String> fileList, boolean fullListing, OPER_TYPE type) {
      GeneralUtils.checkNullArg(fileList, "File list cannot be null");
      this.appAreaName = applicationName;
      // The caller's collection is copied into a set, so later changes to it have no effect and
      // duplicates collapse. For example, [a, a, b] is stored as {a, b}.
      this.appMetadataFileList = new HashSet<String>();
      this.appMetadataFileList.addAll(fileList);
      this.type = type;
      this.fullListing = fullListing;
    }

    public String getAppName() {
      return appAreaName;
    }

    public Collection<String> getAppMetadataFileList() {
      return appMetadataFileList;
    }

    public OPER_TYPE getType() {
      return type;
    }

    public boolean isFullListing() {
      return fullListing;
    }

    @Override
    public boolean isRefreshOperation() {
      return false;
    }

    @Override
    public String getName() {
      // The file list is left out of the name, so tasks for one app and type share a name even
      // when their files differ.
      return "AppMetadata_"+type.name()+"_"+appAreaName;
    }

    @Override
    public int hashCode() {
      // fullListing is not part of equality or hashing, so two tasks that differ only in that flag
      // count as the same.
      int hashcode = GeneralUtils.hashCode(17, 37, new int[] { appAreaName.hashCode(), type.hashCode() });

      for(String appMetadataFile : appMetadataFileList) {
        hashcode += appMetadataFile.hashCode();
      }

      return hashcode;
    }

    @Override
    public boolean equals(Object oper) {
      boolean isEqual = false;
      if(oper instanceof RemoteCacheAppMetadataOperation) {
        RemoteCacheAppMetadataOperation other = (RemoteCacheAppMetadataOperation)oper;
        // If the sizes match and every file here is in the other set, the two sets are identical.
        // Order does not matter.
        isEqual = other.getAppName().equals(getAppName()) && (other.getType() == getType()) && (other.getAppMetadataFileList().size() == getAppMetadataFileList().size());
        if(isEqual) {
          for(String appFile : getAppMetadataFileList()) {
            if(!other.getAppMetadataFileList().contains(appFile)) {
              isEqual = false;
              break;
            }
          }
        }
      }

      return isEqual;
    }

    @Override
    public boolean isContained(RemoteCacheOperation oper) {
      // A task covers another only when they are equal; a superset of files does not count.
      return equals(oper);
    }
  }

  /**
   * Its own latch is released together with those of every child and every absorbed composite. A
   * refresh flag marks a batch that covers any refresh request.
   */
  public static class RemoteCacheCompositeOperation extends RemoteCacheOperation {
    private final List<RemoteCachePluginOperation> pluginOperations;
    private final List<RemoteCacheAppMetadataOperation> appMetadataOps;
    /**
     * Stays null until a composite is absorbed. It holds absorbed composites whose only remaining
     * job is to be released when this one commits.
     */
    private List<RemoteCacheCompositeOperation> notificationOnlyOperations;
    private boolean refresh;

    /**
     * Null lists become empty lists. A non-null list is kept by reference, so the add methods also
     * grow the caller's list.
     */
    protected RemoteCacheCompositeOperation(List<RemoteCachePluginOperation> pluginOperations, List<RemoteCacheAppMetadataOperation> appMetadataOps, boolean refresh) {
      if(pluginOperations == null)
        this.pluginOperations = new LinkedList<RemoteCachePluginOperation>();
      else
        this.pluginOperations = pluginOperations;

      if(appMetadataOps == null)
        this.appMetadataOps = new LinkedList<RemoteCacheAppMetadataOperation>();
      else
        this.appMetadataOps = appMetadataOps;
      this.refresh = refresh;
      this.notificationOnlyOperations = null;
    }

    @Override
    public boolean isRefreshOperation() { 
      return refresh;
    }   

    public List<RemoteCachePluginOperation> getPluginOperations() {
      return pluginOperations;
    }

    public List<RemoteCacheAppMetadataOperation> getAppMetadataOperations() {
      return appMetadataOps;
    }

    public void addPluginOperations(List<RemoteCachePluginOperation> opers) {
      if(opers == null || opers.isEmpty())
        return;
      else
        pluginOperations.addAll(opers);
    }

    public void addAppMetadataOperations(List<RemoteCacheAppMetadataOperation> opers) {
      if(opers == null || opers.isEmpty())
        return;
      else
        appMetadataOps.addAll(opers);
    }

    private void removeAllPluginOperations() {
      pluginOperations.clear();
    }

    private void removeAllAppMetadataOperations() {
      appMetadataOps.clear();
    }

    /**
     * Refresh is sticky: it can only change from false to true, so merging acts as a logical OR of
     * the flags.
     */
    private void setRefresh(RemoteCacheCompositeOperation compOper) {
      if(!this.refresh) {
        this.refresh = compOper.isRefreshOperation();
      }
    }

    /**
     * The children of compOper are copied in before its lists are cleared, since clearing first
     * would lose them. compOper is then kept so its latch is still released, while its emptied
     * lists keep its children from being committed twice.
     */
    public void addCompositeOperation(RemoteCacheCompositeOperation compOper) {
      setRefresh(compOper);

      addPluginOperations(compOper.getPluginOperations());
      addAppMetadataOperations(compOper.getAppMetadataOperations());

      if(this.notificationOnlyOperations == null)
        this.notificationOnlyOperations = new ArrayList<RemoteCacheCompositeOperation>(1);

      compOper.removeAllPluginOperations();
      compOper.removeAllAppMetadataOperations();

      this.notificationOnlyOperations.add(compOper);
    }

    @Override
    public String getName() {
      String plugins = pluginOperations != null ? StringUtils.join(pluginOperations) : "";
      String appMetadata = appMetadataOps != null ? StringUtils.join(appMetadataOps) : "";

      // A refresh batch gets a "REFRESH:" prefix before the joined plugin and metadata parts, with
      // a colon between the parts.
      return (refresh ? "REFRESH:" : "") + plugins + ":" + appMetadata;
    }

    /**
     * This latch is released first, then each child, then each absorbed composite, whose lists are
     * empty after the merge. All of them receive the same exception.
     */
    @Override
    public void commitOperation(Exception e) {
      super.commitOperation(e);

      for(RemoteCachePluginOperation oper : pluginOperations)
        oper.commitOperation(e);

      for(RemoteCacheAppMetadataOperation appOp : appMetadataOps)
        appOp.commitOperation(e);

      if(notificationOnlyOperations != null)
        for(RemoteCacheCompositeOperation compOper : notificationOnlyOperations)
          compOper.commitOperation(e);
    }

    @Override
    public boolean isContained(RemoteCacheOperation oper) {
      boolean contained = false;

      // A refresh request is covered only when this batch is itself a refresh, whatever children
      // either side holds.
      if(oper.isRefreshOperation()) {
        contained = this.isRefreshOperation();
      } else {
        Set<RemoteCachePluginOperation> thisPluginOperationSet = clonePluginOperations(this);
        Set<RemoteCacheAppMetadataOperation> thisAppOperationSet = cloneAppMetadataOperations(this);

        if(oper instanceof RemoteCachePluginOperation) {
          contained = thisPluginOperationSet.contains((RemoteCachePluginOperation)oper);
        } else if(oper instanceof RemoteCacheAppMetadataOperation) {
          contained = thisAppOperationSet.contains((RemoteCacheAppMetadataOperation)oper);
        } else {
          // Anything other than a plugin or metadata task is cast to a composite. It is covered
          // only if every one of its plugin and metadata tasks is in this batch, so a non-refresh
          // composite with no children is always covered.
          contained = true;
          for(RemoteCachePluginOperation pluginOper : ((RemoteCacheCompositeOperation)oper).getPluginOperations()) {
            if(!thisPluginOperationSet.contains(pluginOper)) {
              contained = false;
              break;
            }
          }

          if(contained) {
            for(RemoteCacheAppMetadataOperation appOp : ((RemoteCacheCompositeOperation)oper).getAppMetadataOperations()) {
              if(!thisAppOperationSet.contains(appOp)) {
                contained = false;
                break;
              }
            }
          }
        }
      }

      return contained;
    }

    /**
     * Copying into a set turns each containment check into a hash lookup that uses the equals and
     * hashCode of the child.
     */
    private Set<RemoteCachePluginOperation> clonePluginOperations(RemoteCacheCompositeOperation compositeOper) {
      Set<RemoteCachePluginOperation> clone = new HashSet<RemoteCachePluginOperation>();
      for(RemoteCachePluginOperation pluginOper : compositeOper.getPluginOperations())
        clone.add(pluginOper);

      return clone;
    }

    private Set<RemoteCacheAppMetadataOperation> cloneAppMetadataOperations(RemoteCacheCompositeOperation compositeOper) {
      Set<RemoteCacheAppMetadataOperation> clone = new HashSet<RemoteCacheAppMetadataOperation>();
      for(RemoteCacheAppMetadataOperation appOp : compositeOper.getAppMetadataOperations()) {
        clone.add(appOp);
      }

      return clone;
    }
  }

  /**
   * The type waiters receive when a committed exception was not already a RemoteCacheException.
   */
  public static class RemoteCacheOperationException extends RemoteCacheException {
    public RemoteCacheOperationException(String msg) {
     super(msg);
    }

    public RemoteCacheOperationException(String msg, Throwable t) {
     super(msg, t);
    }
  }

  /**
   * awaitOperation throws this when the latch is not released within the timeout.
   */
  public static class RemoteCacheOperationTimeoutException extends RemoteCacheOperationException {
    public RemoteCacheOperationTimeoutException(String msg) {
     super(msg);
    }

    public RemoteCacheOperationTimeoutException(String msg, Throwable t) {
     super(msg, t);
    }
  }
}
