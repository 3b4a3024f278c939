/*
 * Makes the results and rows a fetchlet fills for one collection. The names say what collection
 * the results belong to; the type is the kind of result the collection expects.
 */
package oracle.sysman.emSDK.agent.datacollection;

import java.util.Date;

public class CollectionFactory
{
    private final String targetName;
    private final String metricName;
    private final CollectionResult.COLLECTION_TYPE type;

    public CollectionFactory(String targetName, String metricName)
    {
        this(targetName, metricName, CollectionResult.COLLECTION_TYPE.TABLE);
    }

    public CollectionFactory(String targetName, String metricName,
                             CollectionResult.COLLECTION_TYPE type)
    {
        this.targetName = targetName;
        this.metricName = metricName;
        this.type = type;
    }

    public CollectionResult newTableCollectionResult()
    {
        return newTableCollectionResult(new Date());
    }

    public CollectionResult newTableCollectionResult(Date timestamp)
    {
        return new CollectionResult(CollectionResult.COLLECTION_TYPE.TABLE, timestamp);
    }

    public CollectionRow newCollectionRow()
    {
        return new CollectionRow();
    }

    @Override
    public String toString()
    {
        return type + " " + targetName + "/" + metricName;
    }
}
