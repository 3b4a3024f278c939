/*
 * The agent's receivelet manager: sets up each receivelet that a target's metadata names, once,
 * with the agent's callbacks and an executor of its own (initReceivelet), starts those set up when
 * their targets' metrics are registered (startReceivelets, from startTargetReceivelets when a
 * target's collections start), finds one by its ID, and stops them all at agent shutdown. It also
 * keeps which targets have a collection cancelled; a receivelet reporting for a target clears that.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.collection.CollectionManager;
import oracle.sysman.gcagent.metadata.impl.collection.Condition;
import oracle.sysman.gcagent.metadata.impl.datacollection.PushDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ReceiveletInteractionMgr
{
  private static final Logger logger = LoggingManager.getLogger(ReceiveletInteractionMgr.class);
  private static final ReceiveletInteractionMgr s_instance = new ReceiveletInteractionMgr();

  private final Map<String, ReceiveletManager<?>> managers = new ConcurrentHashMap<String, ReceiveletManager<?>>();
  private final Set<TargetID> cancelled = ConcurrentHashMap.newKeySet();
  private ExecutorService executor;

  public static ReceiveletInteractionMgr getInstance()
  {
    return s_instance;
  }

  /**
   * The receivelet of that ID, made and set up (with the callbacks and the receivelet's
   * properties) when it is not there yet.
   */
  public synchronized ReceiveletManager<?> initReceivelet(String receiveletId, ReceiveletCallbacks callbacks,
                                                          Properties properties) throws ReceiveletException
  {
    ReceiveletManager<?> manager = managers.get(receiveletId);
    if (manager == null)
    {
      if (executor == null)
        executor = Executors.newCachedThreadPool();
      manager = new ReceiveletManager<Object>(receiveletId, ReceiveletFactory.newReceivelet(receiveletId));
      manager.init(callbacks, properties, executor);
      managers.put(receiveletId, manager);
    }
    return manager;
  }

  /**
   * Starts every receivelet set up and not started yet.
   */
  public synchronized void startReceivelets() throws ReceiveletException
  {
    for (ReceiveletManager<?> manager : managers.values())
    {
      manager.start();
      logger.info("Receivelet " + manager.getReceiveletId() + " started");
    }
  }

  /**
   * Hands each data item of the target that a receivelet pushes to that receivelet: the receivelet
   * is set up first (with the agent's callbacks and the data item's push properties, evaluated
   * against the target) when it is not there yet, the data item goes to it with its columns, the
   * target's monCreds credential and the conditions of the target's collection of it; then the
   * receivelets are started. A receivelet that cannot be set up or refuses a data item is logged.
   */
  @SuppressWarnings("unchecked")
  public void startTargetReceivelets(TargetID targetId)
  {
    TargetInstance target = TargetManager.getInstance().getTarget(targetId);
    if (target == null || target.getDataItems() == null)
      return;
    boolean pushed = false;
    for (TargetInstanceItem item : target.getDataItems().getItems().values())
    {
      PushDescriptor push = item.getPushDesc();
      if (push == null)
        continue;
      String metricName = item.getCollectionItemId().getDataItemName();
      try
      {
        Properties props = target.getPropertiesEvaluator(push.getPushProps(), null, null).getPropertiesForQuery();
        ReceiveletManager<Condition> manager =
            (ReceiveletManager<Condition>) initReceivelet(push.getReceiveletId(), new ReceiveletCBImpl(), props);
        Credential monCreds = target.getCredentials("monCreds");
        CollectionManager collections = CollectionManager.getInstance();
        manager.addMetric(targetId, metricName, props, item.getTableDesc().getColumnDesc(),
                          (monCreds == null) ? null : Collections.singletonMap("monCreds", monCreds),
                          collections.getDefaultConditions(targetId, collections.getCollectionName(targetId, metricName), metricName));
        pushed = true;
      }
      catch (ReceiveletException | FetchletException e)
      {
        logger.error("Receivelet " + push.getReceiveletId() + " cannot take " + metricName + " of " + targetId, e);
      }
    }
    try
    {
      if (pushed)
        startReceivelets();
    }
    catch (ReceiveletException e)
    {
      logger.error("Receivelets of " + targetId + " cannot start", e);
    }
  }

  /**
   * Takes the target off every receivelet (its collections stop); a receivelet that fails to is
   * logged.
   */
  public void stopTargetReceivelets(TargetID targetId)
  {
    for (ReceiveletManager<?> manager : managers.values())
    {
      try
      {
        manager.removeTarget(targetId);
      }
      catch (ReceiveletException e)
      {
        logger.warn("Receivelet " + manager.getReceiveletId() + " cannot drop " + targetId, e);
      }
    }
  }

  @SuppressWarnings("rawtypes")
  public ReceiveletManager getReceiveletManager(String receiveletId)
  {
    return managers.get(receiveletId);
  }

  public void setCancelStatus(TargetID targetId)
  {
    cancelled.add(targetId);
  }

  public void clearCancelStatus(TargetID targetId)
  {
    cancelled.remove(targetId);
  }

  public synchronized void stop()
  {
    for (ReceiveletManager<?> manager : managers.values())
    {
      try
      {
        manager.stop();
      }
      catch (ReceiveletException e)
      {
        logger.warn("Stopping receivelet " + manager.getReceiveletId() + " failed", e);
      }
    }
    managers.clear();
    if (executor != null)
      executor.shutdownNow();
    executor = null;
  }
}
