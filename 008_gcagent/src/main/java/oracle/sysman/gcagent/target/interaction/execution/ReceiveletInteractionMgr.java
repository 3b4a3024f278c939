/*
 * The agent's receivelet manager: sets up each receivelet that a target's metadata names, once,
 * with the agent's callbacks and an executor of its own (initReceivelet), starts those set up when
 * their targets' metrics are registered (startReceivelets), finds one by its ID, and stops them
 * all at agent shutdown. It also keeps which targets have a collection cancelled; a receivelet
 * reporting for a target clears that.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletCallbacks;
import oracle.sysman.emSDK.agent.receivelet.ReceiveletException;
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
