/*
 * A snapshot of one threshold entry of a target: which metric column and key it is about, in
 * which collection, its severity level, when it was last evaluated and whether it is a threshold
 * or a collection-error alert. getInstance() gives the public view of the severity states that
 * Threshold keeps, for the parts of the agent outside this package.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.List;

import oracle.sysman.emSDK.agent.NoSuchTargetException;
import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertSeverity;
import oracle.sysman.emSDK.agent.alert.AlertDescription.AlertType;
import oracle.sysman.gcagent.metadata.TargetManager;

public class SeverityState
{
  private static final AlertStates s_instance = new AlertStates();

  private final String targetType;
  private final String targetName;
  private final String dataCollectionId;
  private final String columnName;
  private final String keyValue;
  private final String collectionName;
  private final AlertSeverity severityLevel;
  private final long lastTimestamp;
  private final AlertType alertType;
  private final long lastDiscardTimestamp;

  public SeverityState(String targetType, String targetName, String dataCollectionId,
                       String columnName, String keyValue, String collectionName,
                       AlertSeverity severityLevel, long lastTimestamp, AlertType alertType)
  {
    this(targetType, targetName, dataCollectionId, columnName, keyValue, collectionName,
         severityLevel, lastTimestamp, alertType, 0L);
  }

  public SeverityState(String targetType, String targetName, String dataCollectionId,
                       String columnName, String keyValue, String collectionName,
                       AlertSeverity severityLevel, long lastTimestamp, AlertType alertType,
                       long lastDiscardTimestamp)
  {
    this.targetType = targetType;
    this.targetName = targetName;
    this.dataCollectionId = dataCollectionId;
    this.columnName = columnName;
    this.keyValue = keyValue;
    this.collectionName = collectionName;
    this.severityLevel = severityLevel;
    this.lastTimestamp = lastTimestamp;
    this.alertType = alertType;
    this.lastDiscardTimestamp = lastDiscardTimestamp;
  }

  /**
   * The view of the severity states of all targets.
   */
  public static AlertStates getInstance()
  {
    return s_instance;
  }

  public String getTargetType()
  {
    return targetType;
  }

  public String getTargetName()
  {
    return targetName;
  }

  public String getDataCollectionId()
  {
    return dataCollectionId;
  }

  public String getColumnName()
  {
    return columnName;
  }

  public String getKeyValue()
  {
    return keyValue;
  }

  public String getCollectionName()
  {
    return collectionName;
  }

  public AlertSeverity getSeverityLevel()
  {
    return severityLevel;
  }

  public long getLastTimestamp()
  {
    return lastTimestamp;
  }

  public AlertType getAlertType()
  {
    return alertType;
  }

  public long getLastDiscardTimestamp()
  {
    return lastDiscardTimestamp;
  }

  @Override
  public String toString()
  {
    return targetType + ":" + targetName + "/" + collectionName + "/" + dataCollectionId + "/"
        + columnName + "[" + keyValue + "]=" + severityLevel + " (" + alertType + ")";
  }

  /**
   * Reads the severity states that Threshold keeps for a target.
   */
  public static class AlertStates
  {
    private AlertStates()
    {
    }

    /**
     * The states of a known target, filtered by collection and metric where these are given;
     * collection-error states are included when seeMetricCollectionAlerts is set.
     */
    public List<SeverityState> getAlertStates(TargetID targetId, String collectionName,
                                              String metricName, boolean seeMetricCollectionAlerts)
        throws NoSuchTargetException
    {
      if (TargetManager.getInstance().getTarget(targetId) == null)
        throw new NoSuchTargetException(targetId);
      return Threshold.getInstance().getAlertStates(targetId, collectionName, metricName,
                                                    seeMetricCollectionAlerts);
    }

    /**
     * The threshold states of a known target, without the collection-error states.
     */
    public List<SeverityState> getAlertStates(TargetID targetId, String collectionName,
                                              String metricName)
        throws NoSuchTargetException
    {
      return getAlertStates(targetId, collectionName, metricName, false);
    }
  }
}
