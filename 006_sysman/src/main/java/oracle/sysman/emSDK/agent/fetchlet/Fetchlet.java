/*
 * A plug-in that the agent loads by name and asks for a metric's rows (getMetric): it gets the
 * metric's request properties, its column descriptions, a factory for the result, the context the
 * agent runs it in, the target and the target's credentials.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;

public interface Fetchlet
{
    public enum ColumnType
    {
        STRING,
        NUMERIC
    }

    /**
     * One column of a metric: its name, its type and whether it is a key column.
     */
    public static class ColumnDesc
    {
        private final String columnName;
        private final ColumnType columnType;
        private final boolean isKey;

        public ColumnDesc(String columnName, ColumnType columnType)
        {
            this(columnName, columnType, false);
        }

        public ColumnDesc(String columnName, ColumnType columnType, boolean isKey)
        {
            this.columnName = columnName;
            this.columnType = columnType;
            this.isKey = isKey;
        }

        public String getColumnName()
        {
            return columnName;
        }

        public ColumnType getColumnType()
        {
            return columnType;
        }

        public boolean isKey()
        {
            return isKey;
        }

        @Override
        public String toString()
        {
            return columnName + ":" + columnType;
        }
    }

    public CollectionResult getMetric(Properties request, ArrayList<ColumnDesc> columnDesc,
                                      CollectionFactory factory, FetchletContext context,
                                      TargetID targetId, Map<String, Credential> credentials)
        throws FetchletException;
}
