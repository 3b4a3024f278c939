/*
 * Gathers what one collection run produces besides its rows: the alerts raised while its
 * thresholds and errors are checked (buffered, in order, until the run reports them), the
 * exception that failed it and the time stamp of the collection. reportAlert hands the alerts to
 * the upload manager, which sends them to the management server.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.gcagent.mbl.AlertMbl;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.upload.UploadChannel;
import oracle.sysman.gcagent.upload.UploadException;
import oracle.sysman.gcagent.upload.UploadManager;
import oracle.sysman.gcagent.util.logging.Logger;

public class ResponseHandler
{
  private final Logger logger;
  private final LinkedList<AlertDescription> alerts = new LinkedList<AlertDescription>();
  private Exception exception;
  private Date ts;
  private final Map<TargetInstance, List<TargetInstanceItem>> incrementalConfigItems =
      new HashMap<TargetInstance, List<TargetInstanceItem>>();

  private ResponseHandler(Logger logger)
  {
    this.logger = logger;
  }

  /**
   * A handler for one run; the logger is the caller's, so reports show where they came from.
   */
  public static ResponseHandler newResponseHandler(Logger logger)
  {
    return new ResponseHandler(logger);
  }

  public synchronized void bufferAlert(AlertDescription alert)
  {
    alerts.addLast(alert);
  }

  /**
   * Buffers the alert before all others, so that it is reported first.
   */
  public synchronized void addAlertAtHead(AlertDescription alert)
  {
    alerts.addFirst(alert);
  }

  public synchronized boolean isAlertsBuffered()
  {
    return !alerts.isEmpty();
  }

  /**
   * A copy of the buffered alerts, or null when none is buffered.
   */
  public synchronized List<AlertDescription> getAlertList()
  {
    return alerts.isEmpty() ? null : new LinkedList<AlertDescription>(alerts);
  }

  public synchronized void clearBufferedAlertList()
  {
    alerts.clear();
  }

  /**
   * Uploads each alert; an alert that cannot be uploaded is logged and the others still go.
   */
  public void reportAlert(List<AlertDescription> alertList)
  {
    if (alertList == null)
      return;
    for (AlertDescription alert : alertList)
    {
      try
      {
        UploadManager.getInstance().uploadToDataChannel(new AlertMbl(alert), UploadChannel.UPLOADCHANNEL.DATA);
      }
      catch (UploadException e)
      {
        logger.warn("Unable to upload alert " + alert, e);
      }
    }
  }

  public synchronized Exception getException()
  {
    return exception;
  }

  public synchronized void setException(Exception exception)
  {
    this.exception = exception;
  }

  public synchronized void clearException()
  {
    exception = null;
  }

  public synchronized Date getTS()
  {
    return ts;
  }

  public synchronized void setTS(Date ts)
  {
    this.ts = ts;
  }

  /**
   * Marks an incrementally collected item of the run whose new state (staged by ConfigStateMgr)
   * is to be committed once the run's data has been uploaded.
   */
  public synchronized void setIncrementalConfigCommit(TargetInstance target, TargetInstanceItem item)
  {
    List<TargetInstanceItem> items = incrementalConfigItems.get(target);
    if (items == null)
    {
      items = new ArrayList<TargetInstanceItem>();
      incrementalConfigItems.put(target, items);
    }
    items.add(item);
  }

  /**
   * Commits the staged state of every item marked by setIncrementalConfigCommit, then forgets them.
   */
  public synchronized void commitIncrementalConfig()
  {
    if (incrementalConfigItems.isEmpty())
      return;
    ConfigStateMgr.getInstance().flushIncrementalConfig(incrementalConfigItems);
    incrementalConfigItems.clear();
  }
}
