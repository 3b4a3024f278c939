/*
 * One row of a collection result: its values in column order. A value may be set at a column
 * position beyond the current end; the positions between stay empty (null).
 */
package oracle.sysman.emSDK.agent.datacollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;

public class CollectionRow
{
    private final List<CollectionValue> values = new ArrayList<CollectionValue>();

    public void addCollectionRowColumn(CollectionValue value)
    {
        values.add(value);
    }

    public void setCollectionColumn(CollectionValue value, int index)
    {
        while (values.size() <= index)
            values.add(null);
        values.set(index, value);
    }

    /**
     * The value at the column position; null past the end of the row.
     */
    public CollectionValue getCollectionValueIdx(int index)
    {
        return (index < values.size()) ? values.get(index) : null;
    }

    public int getColumnCount()
    {
        return values.size();
    }

    public Iterator<CollectionValue> getCollectionValueIterator()
    {
        return values.iterator();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
