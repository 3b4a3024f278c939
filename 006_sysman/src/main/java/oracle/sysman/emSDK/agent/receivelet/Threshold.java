/*
 * A threshold a receivelet keeps for one of its metric columns: the key columns it applies to, the
 * critical and warning values with the operator, how many occurrences raise it, and the message
 * keys for the alert and for its clear.
 */
package oracle.sysman.emSDK.agent.receivelet;

import java.util.List;

public class Threshold
{
    private final List<ThresholdColumn> keyColumns;
    private final String criticalValue;
    private final String warningValue;
    private final String operator;
    private final int occurrences;
    private final String message;
    private final String messageNLSID;
    private final String columnName;
    private final String messageParams;
    private final String clearMessage;
    private final String clearMessageNLSID;

    public Threshold(List<ThresholdColumn> keyColumns, String criticalValue, String warningValue,
                     String operator, int occurrences, String message, String messageNLSID,
                     String columnName, String messageParams, String clearMessage,
                     String clearMessageNLSID)
    {
        this.keyColumns = keyColumns;
        this.criticalValue = criticalValue;
        this.warningValue = warningValue;
        this.operator = operator;
        this.occurrences = occurrences;
        this.message = message;
        this.messageNLSID = messageNLSID;
        this.columnName = columnName;
        this.messageParams = messageParams;
        this.clearMessage = clearMessage;
        this.clearMessageNLSID = clearMessageNLSID;
    }
}
