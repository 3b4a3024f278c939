/*
 * An alert that a plug-in or the agent's threshold check raises on a target's metric column: the
 * key value of the row, the column value, the severity, the message (text, NLS id and parameters),
 * optional action and advisory text, the context columns, the alert type, the collection it comes
 * from and the time it happened (now when none is given).
 */
package oracle.sysman.emSDK.agent.alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.sysman.emSDK.agent.TargetID;

public class AlertDescription
{
    /**
     * Alert severities, ordered by how bad they are; toString gives the plain name (CRITICAL,
     * WARNING, ...) that alertSeverity reads back.
     */
    public enum AlertSeverity
    {
        SEVERITY_PURGE("PURGE", -1, null),
        SEVERITY_UNDEFINED("UNDEFINED", 0, null),
        SEVERITY_CLEAR("CLEAR", 1, "green"),
        SEVERITY_WARNING("WARNING", 2, "yellow"),
        SEVERITY_CRITICAL("CRITICAL", 3, "red");

        private final String name;
        private final int violationLevel;
        private final String color;

        AlertSeverity(String name, int violationLevel, String color)
        {
            this.name = name;
            this.violationLevel = violationLevel;
            this.color = color;
        }

        public int getViolationLevel()
        {
            return violationLevel;
        }

        /**
         * Colour a browser shows the severity in; null for the ones that are no state.
         */
        public String color()
        {
            return color;
        }

        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Reads a severity from its plain name or its constant name, in any case; anything else is
         * SEVERITY_UNDEFINED.
         */
        public static AlertSeverity alertSeverity(String severity)
        {
            for (AlertSeverity s : values())
            {
                if (s.name.equalsIgnoreCase(severity) || s.name().equalsIgnoreCase(severity))
                    return s;
            }
            return SEVERITY_UNDEFINED;
        }
    }

    /**
     * A threshold alert tells of a column value; a collection alert tells that the collection of
     * the metric failed (or works again).
     */
    public enum AlertType
    {
        METRIC_THRESHOLD_ALERT,
        METRIC_COLLECTION_ALERT;

        public static AlertType getType(String type)
        {
            return valueOf(type.trim());
        }
    }

    private final TargetID targetId;
    private final String metricName;
    private final String columnName;
    private String source;
    private final String keyValue;
    private final String columnValue;
    private final AlertSeverity severity;
    private final String message;
    private final String messageNLSID;
    private final String messageParams;
    private String action;
    private String actionNLSID;
    private String actionParams;
    private String advisory;
    private final List<AlertContext> context;
    private final AlertType alertType;
    private String collectionName;
    private Date alertTS;

    public AlertDescription(TargetID targetId, String metricName, String columnName,
                            AlertSeverity severity, String message, String messageNLSID,
                            AlertType alertType, String collectionName)
    {
        this(targetId, metricName, columnName, severity, message, messageNLSID, alertType,
             collectionName, null);
    }

    public AlertDescription(TargetID targetId, String metricName, String columnName,
                            AlertSeverity severity, String message, String messageNLSID,
                            AlertType alertType, String collectionName, Date alertTS)
    {
        this(targetId, metricName, columnName, null, null, severity, message, messageNLSID, null,
             null, alertType, collectionName, alertTS);
    }

    public AlertDescription(TargetID targetId, String metricName, String columnName,
                            String keyValue, String columnValue, AlertSeverity severity,
                            String message, String messageNLSID, String messageParams,
                            List<AlertContext> context, AlertType alertType,
                            String collectionName, Date alertTS)
    {
        this.targetId = targetId;
        this.metricName = metricName;
        this.columnName = columnName;
        this.keyValue = keyValue;
        this.columnValue = columnValue;
        this.severity = severity;
        this.message = message;
        this.messageNLSID = messageNLSID;
        this.messageParams = messageParams;
        this.context = (context != null) ? context : new ArrayList<AlertContext>();
        this.alertType = alertType;
        this.collectionName = collectionName;
        this.alertTS = (alertTS != null) ? alertTS : new Date();
    }

    /**
     * The form a plug-in uses: severity and alert type by name, with the source that raised it and
     * the action and advisory texts.
     */
    public AlertDescription(TargetID targetId, String metricName, String columnName, String source,
                            String keyValue, String columnValue, String severity, String message,
                            String messageNLSID, String messageParams, String action,
                            String actionNLSID, String actionParams, String advisory,
                            List<AlertContext> context, String alertType, Date alertTS)
    {
        this(targetId, metricName, columnName, keyValue, columnValue,
             AlertSeverity.alertSeverity(severity), message, messageNLSID, messageParams, context,
             AlertType.getType(alertType), null, alertTS);
        this.source = source;
        this.action = action;
        this.actionNLSID = actionNLSID;
        this.actionParams = actionParams;
        this.advisory = advisory;
    }

    public TargetID getTargetId()
    {
        return targetId;
    }

    public String getMetricName()
    {
        return metricName;
    }

    public String getColumn_Name()
    {
        return columnName;
    }

    public String getSource()
    {
        return source;
    }

    public String getKeyValue()
    {
        return keyValue;
    }

    public String getColumnValue()
    {
        return columnValue;
    }

    public AlertSeverity getSeverity()
    {
        return severity;
    }

    public String getMessage()
    {
        return message;
    }

    public String getMessageNLSID()
    {
        return messageNLSID;
    }

    public String getMessageParams()
    {
        return messageParams;
    }

    public String getAction()
    {
        return action;
    }

    public String getActionNLSID()
    {
        return actionNLSID;
    }

    public String getActionParams()
    {
        return actionParams;
    }

    public String getAdvisory()
    {
        return advisory;
    }

    public List<AlertContext> getContext()
    {
        return context;
    }

    public AlertType getAlertType()
    {
        return alertType;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    public void setCollectionName(String collectionName)
    {
        this.collectionName = collectionName;
    }

    public Date getAlertTS()
    {
        return alertTS;
    }

    @Override
    public String toString()
    {
        return alertType + " " + severity + " " + targetId + " " + metricName + "/" + columnName
            + (keyValue != null ? "[" + keyValue + "]" : "") + ": " + message;
    }

    /** The metric (data collection item) the alert is about. */
    public String getDataCollectionItemName()
    {
        return metricName;
    }

    /** Moves the alert to another time, e.g. the end of a blackout it was held back by. */
    public void setAlertTS(Date alertTS)
    {
        this.alertTS = alertTS;
    }
}
