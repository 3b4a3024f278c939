/*
 * One row of a collection result: its values in column order. A value may be set at a column
 * position beyond the current end; the positions between stay empty (null). A row of a result that
 * was compared with an earlier one carries what changed (its opcode).
 */
package oracle.sysman.emSDK.agent.datacollection;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;

public class CollectionRow
{
    private final List<CollectionValue> values = new ArrayList<CollectionValue>();
    private CollectionResult.DIFF_OPCODE opcode = CollectionResult.DIFF_OPCODE.NONE;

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

    /**
     * Puts an empty column at the position, moving the later ones up by one.
     */
    public void addCollectionColumn(int index)
    {
        while (values.size() < index)
            values.add(null);
        values.add(index, null);
    }

    /**
     * Keeps only the first columns.
     */
    public void trim(int columns)
    {
        while (values.size() > columns)
            values.remove(values.size() - 1);
    }

    public CollectionResult.DIFF_OPCODE getOpcode()
    {
        return opcode;
    }

    void setOpcode(CollectionResult.DIFF_OPCODE opcode)
    {
        this.opcode = opcode;
    }

    /**
     * Writes the row as one CSV line, leaving out the columns set in skip.
     */
    public void PrintCollectionRow(StringWriter writer, BitSet skip)
    {
        boolean first = true;
        for (int i = 0; i < values.size(); i++)
        {
            if (skip != null && skip.get(i))
                continue;
            if (!first)
                writer.append(',');
            first = false;
            if (values.get(i) != null)
                values.get(i).printCollectionValue(writer);
        }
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
