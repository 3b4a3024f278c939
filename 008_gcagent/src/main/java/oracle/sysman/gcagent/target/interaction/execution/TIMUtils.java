/*
 * Helpers of the target interaction (collection execution) code: the environment a collection
 * runs in, the time stamp of a collection, a related target of a target, and the reporting of a
 * failed collection as a collection-error alert of its metric.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet.ColumnDesc;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet.ColumnType;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.gcagent.common.DateAdapter;
import oracle.sysman.gcagent.metadata.RemotePluginManager;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class TIMUtils
{
  private static final Logger logger = LoggingManager.getLogger(TIMUtils.class);

  private TIMUtils()
  {
  }

  public static Logger getTIMLogger()
  {
    return logger;
  }

  /**
   * The environment of one collection: the remote execution environment of a remotely monitored
   * target's item, the user properties, then the collection's name, intervals, timeout and time
   * stamp, the metric and fetchlet it runs, the target and the target that referred to it. A null
   * value is left out.
   */
  public static Properties createExecutionEnvironment(TargetInstance targetInstance,
                                                      TargetInstanceItem item,
                                                      String collectionName,
                                                      String collectionInterval,
                                                      String scheduleInterval,
                                                      boolean longRunning,
                                                      String fetchletId,
                                                      String itemId,
                                                      String timeout,
                                                      Properties userProperties,
                                                      boolean charsetConvertNeeded,
                                                      TargetID referringTarget,
                                                      String timestamp)
  {
    Properties environment = new Properties();
    // On a remotely monitored target the fetch runs on the target's host, as its jobs do
    if (targetInstance != null && targetInstance.isRemotelyMonitored() && (item == null || item.is_Remote()))
    {
      try
      {
        environment.putAll(RemotePluginManager.getInstance().getRemoteEnvironment(targetInstance).getEnv());
      }
      catch (IOException e)
      {
        logger.error("unable to construct the remote execution environment", e);
      }
    }
    if (userProperties != null)
      environment.putAll(userProperties);
    put(environment, "COLLECTION_NAME", collectionName);
    put(environment, "COLLECTION_INTERVAL", collectionInterval);
    put(environment, "SCHEDULE_INTERVAL", scheduleInterval);
    put(environment, "LONG_RUNNING", Boolean.toString(longRunning));
    put(environment, "FETCHLET_ID", fetchletId);
    put(environment, "METRIC_NAME", itemId);
    put(environment, "COLLECTION_TIMEOUT", timeout);
    put(environment, "NEED_CHARSET_CONVERT", Boolean.toString(charsetConvertNeeded));
    put(environment, "COLLECTION_TS", timestamp);
    if (targetInstance != null)
    {
      put(environment, "TARGET_NAME", targetInstance.getID().getName());
      put(environment, "TARGET_TYPE", targetInstance.getID().getTypeName());
    }
    if (referringTarget != null)
    {
      put(environment, "REFERRING_TARGET_NAME", referringTarget.getName());
      put(environment, "REFERRING_TARGET_TYPE", referringTarget.getTypeName());
    }
    return environment;
  }

  private static void put(Properties environment, String name, String value)
  {
    if (value != null)
      environment.setProperty(name, value);
  }

  /**
   * The time stamp of the collection (COLLECTION_TS), or now when the environment has none.
   */
  public static Date getCollectionTS(Properties environment)
  {
    String ts = (environment == null) ? null : environment.getProperty("COLLECTION_TS");
    if (ts != null)
    {
      try
      {
        return DateAdapter.StringTodate(ts, DateAdapter.DEFAULT_FORMAT);
      }
      catch (ParseException e)
      {
        logger.warn("Collection time stamp " + ts + " is not a time, using now");
      }
    }
    return new Date();
  }

  /**
   * One string column per property name, for a fetchlet asked for properties.
   */
  public static ArrayList<ColumnDesc> convertPropertyNamesToColumnDesc(List<String> propNames)
  {
    ArrayList<ColumnDesc> columns = new ArrayList<ColumnDesc>();
    if (propNames != null)
    {
      for (String name : propNames)
        columns.add(new ColumnDesc(name, ColumnType.STRING));
    }
    return columns;
  }

  /**
   * The target that the named association of the target points to.
   */
  public static TargetInstance getRefTarget(TargetInstance target, String assocName)
      throws FetchletException
  {
    TargetID refId = target.getTargetAssociations().get(assocName);
    if (refId == null)
      throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                                  "No association " + assocName + " for target " + target.getID());
    TargetInstance ref = TargetManager.getInstance().getTarget(refId);
    if (ref == null)
      throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                                  "Associated target " + refId + " of " + target.getID() + " not found");
    return ref;
  }

  /**
   * The value of a row's column as text, e.g. its time stamp; a missing column or value fails
   * the row with the column's name and row number.
   */
  public static String getColIdx(CollectionRow row, int idx, int rowcnt, String columnName)
      throws FetchletException
  {
    CollectionValue v = (idx < 0) ? null : row.getCollectionValueIdx(idx);
    if (v == null || v.isnull())
      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
                                  "No value for column " + columnName + " in row " + rowcnt);
    return v.toString();
  }

  /**
   * Reports a failed collection: a critical collection-error alert for the item's metric and
   * column, and the failure as the run's exception.
   */
  public static void processFetchletException(TargetInstanceItem item, String columnName,
                                              String collectionName, Throwable t,
                                              ResponseHandler responseHandler)
  {
    processFetchletException(item, columnName, collectionName, t, responseHandler, false, false);
  }

  /**
   * As above; ignoreOccurrences raises the alert at once, without counting occurrences, and
   * continueExecution only alerts, leaving the run's exception alone so that the run goes on (a
   * recoverable exception, which the RecoveryFetchletException metric lists).
   */
  public static void processFetchletException(TargetInstanceItem item, String columnName,
                                              String collectionName, Throwable t,
                                              ResponseHandler responseHandler,
                                              boolean ignoreOccurrences, boolean continueExecution)
  {
    if (logger.isDebugEnabled())
      logger.debug("Collection of " + ((item == null) ? null : item.getCollectionItemId())
                   + " (" + collectionName + ", " + columnName + ") failed", t);
    Date ts = (responseHandler != null && responseHandler.getTS() != null)
        ? responseHandler.getTS() : new Date();
    if (item != null)
    {
      Threshold.getInstance().DataCollectionViolation(item.getCollectionItemId().getTargetID(), item,
                                                      AlertSeverity.SEVERITY_CRITICAL, columnName,
                                                      collectionName, t, responseHandler,
                                                      ignoreOccurrences, ts);
      if (continueExecution)
        ExecuteTask.FetchletExceptionMetric.recordRecoverableAlert(new AlertDescription(
            item.getCollectionItemId().getTargetID(), item.getCollectionItemId().getDataItemName(), columnName,
            AlertSeverity.SEVERITY_CRITICAL, t.toString(), null, AlertDescription.AlertType.METRIC_COLLECTION_ALERT,
            collectionName, ts), t.toString());
    }
    if (responseHandler != null && !continueExecution)
    {
      responseHandler.setException((t instanceof FetchletException) ? (FetchletException) t
          : new FetchletException(FetchletExceptionType.INTERNAL_EXCEPTION, String.valueOf(t.getMessage()), t));
    }
  }

  /**
   * As above for a failure in a row source of the target's data item dataCollectionName (a row
   * source knows the target and the data item's name, not the item).
   */
  public static void processFetchletException(TargetInstance targetInstance, String dataCollectionName,
                                              String collectionName, Throwable t,
                                              ResponseHandler responseHandler)
  {
    TargetInstanceItem item = (targetInstance == null) ? null
        : targetInstance.getMetric(new DataItemId(dataCollectionName));
    processFetchletException(item, null, collectionName, t, responseHandler, false, false);
  }
}
