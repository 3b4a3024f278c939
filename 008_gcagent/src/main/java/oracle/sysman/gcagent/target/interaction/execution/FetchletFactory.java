/*
 * The fetchlet of one query descriptor: the fetchlet that the descriptor names, for a target and
 * metric. The agent's FetchletManager loads it (and keeps it, for a cacheable fetchlet) and runs
 * it; this only holds on to the one fetchlet of a run, so that the run can be cancelled through
 * it.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataCollectionId;

public class FetchletFactory
{
  private final String fetchletId;
  private final TargetInstance targetInstance;
  private final DataCollectionId itemId;
  private Fetchlet fetchlet;

  public FetchletFactory(String fetchletId, TargetInstance targetInstance, DataCollectionId itemId)
  {
    this.fetchletId = fetchletId;
    this.targetInstance = targetInstance;
    this.itemId = itemId;
  }

  /**
   * The fetchlet of this run, loaded on first use.
   */
  public synchronized Fetchlet getFetchlet() throws FetchletException
  {
    if (fetchlet == null)
      fetchlet = FetchletManager.getInstance().getFetchlet(fetchletId);
    return fetchlet;
  }

  /**
   * Runs the fetchlet for one collection.
   */
  public CollectionResult getMetric(Properties request, ArrayList<Fetchlet.ColumnDesc> columnDesc,
                                    CollectionFactory factory, FetchletContext context,
                                    TargetID targetID, Map<String, Credential> credentials)
      throws FetchletException
  {
    return FetchletManager.getInstance().getMetric(fetchletId, getFetchlet(), request, columnDesc,
                                                   factory, context, targetID, credentials);
  }

  /**
   * Whether the named fetchlet can be interrupted; a fetchlet that cannot be loaded cannot.
   */
  public static boolean isFetchletInterruptable(TargetInstance targetInstance, String fetchletId)
  {
    try
    {
      return FetchletManager.getInstance().isInterruptable(fetchletId);
    }
    catch (FetchletException e)
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return fetchletId + " for " + ((targetInstance == null) ? null : targetInstance.getID()) + "/" + itemId;
  }
}
