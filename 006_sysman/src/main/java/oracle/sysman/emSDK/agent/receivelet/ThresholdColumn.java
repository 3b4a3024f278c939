/*
 * One key column of a receivelet threshold: the column, the key value it applies to (null for any)
 * and the operator that compares them.
 */
package oracle.sysman.emSDK.agent.receivelet;

public class ThresholdColumn
{
    private final String columnName;
    private final String value;
    private final String operator;

    public ThresholdColumn(String columnName, String value, String operator)
    {
        this.columnName = columnName;
        this.value = value;
        this.operator = operator;
    }
}
