/*
 * One context column of an alert: a column of the metric row that goes with the alert, its value
 * and its type (a Fetchlet.ColumnType name). The agent fills in a missing type from the metric's
 * metadata, so the type may be set after the context is made.
 */
package oracle.sysman.emSDK.agent.alert;

public class AlertContext
{
    private final String columnName;
    private final String columnValue;
    private String columnType;

    public AlertContext(String columnName, String columnValue, String columnType)
    {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.columnType = columnType;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getColumnValue()
    {
        return columnValue;
    }

    public String getColumnType()
    {
        return columnType;
    }

    public void setColumnType(String columnType)
    {
        this.columnType = columnType;
    }
}
