/*
 * Makes the results and rows a fetchlet fills for one collection. It carries what the agent knows
 * of the collection: the properties of its results, the positions of the metric's key columns,
 * the kind of result the metric expects and how rows with a repeated key are removed.
 */
package oracle.sysman.emSDK.agent.datacollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class CollectionFactory
{
    private final Properties collectionResultProperties;
    private final ArrayList<Integer> keyList;
    private final CollectionResult.COLLECTION_TYPE type;
    private CollectionResult.REMOVAL_METHOD removalMethod = CollectionResult.REMOVAL_METHOD.DUPLICATE_ERROR;

    public CollectionFactory(Properties collectionResultProperties, ArrayList<Integer> keyList)
    {
        this(collectionResultProperties, keyList, CollectionResult.COLLECTION_TYPE.TABLE);
    }

    public CollectionFactory(Properties collectionResultProperties, ArrayList<Integer> keyList,
                             CollectionResult.COLLECTION_TYPE type)
    {
        this.collectionResultProperties = collectionResultProperties;
        this.keyList = keyList;
        this.type = type;
    }

    public void setRemovalMethod(CollectionResult.REMOVAL_METHOD removalMethod)
    {
        this.removalMethod = removalMethod;
    }

    public CollectionResult newTableCollectionResult()
    {
        return newTableCollectionResult(new Date());
    }

    public CollectionResult newTableCollectionResult(Date timestamp)
    {
        return new CollectionResult(this, CollectionResult.COLLECTION_TYPE.TABLE, timestamp);
    }

    /**
     * A table result sized for the given number of rows.
     */
    public CollectionResult newTableCollectionResult(int expectedRows)
    {
        return newTableCollectionResult(new Date());
    }

    public CollectionResult newRawCollectionResult()
    {
        return new CollectionResult(this, CollectionResult.COLLECTION_TYPE.RAW, new Date());
    }

    public CollectionRow newCollectionRow()
    {
        return new CollectionRow();
    }

    /**
     * A row sized for the given number of columns.
     */
    public CollectionRow newCollectionRow(int columns)
    {
        return new CollectionRow();
    }

    Properties getCollectionResultProperties()
    {
        return collectionResultProperties;
    }

    ArrayList<Integer> getKeyList()
    {
        return keyList;
    }

    CollectionResult.REMOVAL_METHOD getRemovalMethod()
    {
        return removalMethod;
    }

    @Override
    public String toString()
    {
        return type + " keys " + keyList;
    }
}
