/*
 * What one collection gives: the rows of a table (or a raw result), the time it was taken, and the
 * warnings the fetchlet met on the way.
 */
package oracle.sysman.emSDK.agent.datacollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CollectionResult
{
    public enum COLLECTION_TYPE
    {
        TABLE,
        RAW
    }

    private final COLLECTION_TYPE type;
    private final Date collectionTimestamp;
    private final List<CollectionRow> rows = new ArrayList<CollectionRow>();
    private final List<String> warnings = new ArrayList<String>();

    CollectionResult(COLLECTION_TYPE type, Date collectionTimestamp)
    {
        this.type = type;
        this.collectionTimestamp = (collectionTimestamp != null) ? collectionTimestamp : new Date();
    }

    public COLLECTION_TYPE getCollectionType()
    {
        return type;
    }

    public Date getCollection_Timestamp()
    {
        return collectionTimestamp;
    }

    public void addCollectionRow(CollectionRow row)
    {
        rows.add(row);
    }

    public Iterator<CollectionRow> getCollectionRow()
    {
        return rows.iterator();
    }

    public int size()
    {
        return rows.size();
    }

    public int CollectionResultRowCnt()
    {
        return rows.size();
    }

    public void addWarningMsg(String msg)
    {
        warnings.add(msg);
    }

    public List<String> getWarningMsgs()
    {
        return warnings;
    }

    @Override
    public String toString()
    {
        return rows.toString();
    }
}
