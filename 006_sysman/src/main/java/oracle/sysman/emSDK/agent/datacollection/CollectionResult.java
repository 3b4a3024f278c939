/*
 * What one collection gives: the rows of a table (or a raw result), the time it was taken, and the
 * warnings the fetchlet met on the way. keyCollectionResult indexes the rows by the metric's key
 * columns, dropping repeats as the factory's removal method says, and reports a key that repeats
 * when repeats are an error.
 */
package oracle.sysman.emSDK.agent.datacollection;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.gcagent.common.StringUtils;

public class CollectionResult
{
    public enum COLLECTION_TYPE
    {
        TABLE,
        RAW
    }

    /**
     * What happens to a row whose key repeats: an error, or only the first or the last such row
     * is kept.
     */
    public enum REMOVAL_METHOD
    {
        DUPLICATE_ERROR,
        DUPLICATE_PICKFIRST,
        DUPLICATE_PICKLAST
    }

    /**
     * What a row of a result compared with an earlier result is: unchanged, new, changed or gone.
     */
    public enum DIFF_OPCODE
    {
        NONE,
        INSERT,
        UPDATE,
        DELETE
    }

    private final CollectionFactory factory;
    private final COLLECTION_TYPE type;
    private Date collectionTimestamp;
    private List<CollectionRow> rows = new ArrayList<CollectionRow>();
    private final List<String> warnings = new ArrayList<String>();
    private String duplicateKey;
    private boolean timeStampOnly;
    private boolean noPrevious;

    CollectionResult(CollectionFactory factory, COLLECTION_TYPE type, Date collectionTimestamp)
    {
        this.factory = factory;
        this.type = type;
        this.collectionTimestamp = (collectionTimestamp != null) ? collectionTimestamp : new Date();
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

    public int CollectionResultRowCnt()
    {
        return rows.size();
    }

    /**
     * The result turned on its side: row i, column j of the new result is row j, column i of
     * this one (empty where a row is shorter).
     */
    public CollectionResult transposeCollectionResult()
    {
        CollectionResult transposed = new CollectionResult(factory, type, collectionTimestamp);
        int columns = 0;
        for (CollectionRow row : rows)
            columns = Math.max(columns, row.getColumnCount());
        for (int c = 0; c < columns; c++)
        {
            CollectionRow newRow = new CollectionRow();
            for (int r = 0; r < rows.size(); r++)
                newRow.setCollectionColumn(c < rows.get(r).getColumnCount()
                                           ? rows.get(r).getCollectionValueIdx(c) : null, r);
            transposed.addCollectionRow(newRow);
        }
        transposed.warnings.addAll(warnings);
        return transposed;
    }

    public void addWarningMsg(String msg)
    {
        if (msg != null)
            warnings.add(msg);
    }

    /**
     * The warnings joined with "; ", or null when there were none.
     */
    public String getWarningMsg()
    {
        return warnings.isEmpty() ? null : String.join("; ", warnings);
    }

    /**
     * The same rows and warnings in a result of the given factory (and so under its keys and
     * removal method).
     */
    public CollectionResult copyResult(CollectionFactory target)
    {
        CollectionResult copy = new CollectionResult(target, type, collectionTimestamp);
        copy.rows.addAll(rows);
        copy.warnings.addAll(warnings);
        copy.timeStampOnly = timeStampOnly;
        copy.noPrevious = noPrevious;
        return copy;
    }

    /**
     * Indexes the rows by the factory's key columns. A repeated key keeps the first or the last
     * row under PICKFIRST/PICKLAST; under DUPLICATE_ERROR the key is kept for getDuplicateKey and
     * true is returned. Without key columns nothing is checked.
     */
    public boolean keyCollectionResult()
    {
        List<Integer> keyList = (factory != null) ? factory.getKeyList() : null;
        if (keyList == null || keyList.isEmpty())
            return false;
        REMOVAL_METHOD method = factory.getRemovalMethod();
        if (method == REMOVAL_METHOD.DUPLICATE_PICKFIRST || method == REMOVAL_METHOD.DUPLICATE_PICKLAST)
        {
            detectAndRemoveDuplicates(method);
            return false;
        }
        Set<String> keys = new HashSet<String>();
        for (CollectionRow row : rows)
        {
            String key = keyOf(row, keyList);
            if (!keys.add(key))
            {
                duplicateKey = key;
                return true;
            }
        }
        return false;
    }

    private static String keyOf(CollectionRow row, List<Integer> keyList)
    {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < keyList.size(); i++)
        {
            if (i > 0)
                key.append(',');
            CollectionValue v = row.getCollectionValueIdx(keyList.get(i));
            key.append((v == null) ? "" : v.toString());
        }
        return key.toString();
    }

    /**
     * The first key found repeated by keyCollectionResult, its values joined by ",".
     */
    public String getDuplicateKey()
    {
        return duplicateKey;
    }

    /**
     * Drops every row, keeping the timestamp and warnings.
     */
    public void truncate()
    {
        rows.clear();
    }

    /**
     * Marks a result that only carries the collection time (no rows to upload).
     */
    public void settimeStampOnly()
    {
        timeStampOnly = true;
    }

    public boolean gettimeStampOnly()
    {
        return timeStampOnly;
    }

    /**
     * Marks a result that has no previous result to be compared with.
     */
    public void setNoPrevious()
    {
        noPrevious = true;
    }

    public boolean getNoPrevious()
    {
        return noPrevious;
    }

    /**
     * The fields of one CSV row as PrintCollectionRow writes them.
     */
    public static String[] splitCSV(String line)
    {
        return StringUtils.splitCSV(line);
    }

    /**
     * The rows as CSV lines, one a line.
     */
    public String printCollectionResult()
    {
        StringWriter writer = new StringWriter();
        for (CollectionRow row : rows)
        {
            row.PrintCollectionRow(writer, null);
            writer.append('\n');
        }
        return writer.toString();
    }

    /**
     * Whether this result holds other rows than the earlier one (in any order).
     */
    public boolean diffResults(CollectionResult previous)
    {
        Map<String, Integer> count = new HashMap<String, Integer>();
        for (CollectionRow row : rows)
            count.merge(print(row, null), 1, Integer::sum);
        for (CollectionRow row : previous.rows)
            count.merge(print(row, null), -1, Integer::sum);
        for (Integer c : count.values())
            if (c != 0)
                return true;
        return false;
    }

    /**
     * Keeps only what changed since the earlier result, matching rows by the key columns (by the
     * whole row without keys): new rows as INSERT, changed ones as UPDATE, and the earlier rows
     * now gone as DELETE. Columns set in skip are not compared. True when anything changed.
     */
    public boolean diffResultsWithOpcode(CollectionResult previous, BitSet skip)
    {
        List<Integer> keyList = (factory != null) ? factory.getKeyList() : null;
        Map<String, CollectionRow> before = new LinkedHashMap<String, CollectionRow>();
        for (CollectionRow row : previous.rows)
            before.put(matchKey(row, keyList, skip), row);
        List<CollectionRow> changed = new ArrayList<CollectionRow>();
        for (CollectionRow row : rows)
        {
            CollectionRow old = before.remove(matchKey(row, keyList, skip));
            if (old == null)
                row.setOpcode(DIFF_OPCODE.INSERT);
            else if (!print(old, skip).equals(print(row, skip)))
                row.setOpcode(DIFF_OPCODE.UPDATE);
            else
                continue;
            changed.add(row);
        }
        for (CollectionRow gone : before.values())
        {
            gone.setOpcode(DIFF_OPCODE.DELETE);
            changed.add(gone);
        }
        rows = changed;
        return !changed.isEmpty();
    }

    private static String matchKey(CollectionRow row, List<Integer> keyList, BitSet skip)
    {
        return (keyList == null || keyList.isEmpty()) ? print(row, skip) : keyOf(row, keyList);
    }

    private static String print(CollectionRow row, BitSet skip)
    {
        StringWriter writer = new StringWriter();
        row.PrintCollectionRow(writer, skip);
        return writer.toString();
    }

    @Override
    public String toString()
    {
        return rows.toString();
    }

    /** Moves the result to another time, e.g. the time stamp its rows carry. */
    public void setCollection_Timestamp(Date collectionTimestamp)
    {
        this.collectionTimestamp = collectionTimestamp;
    }

    /**
     * Keeps one row of each key (the factory's key columns; all columns when it has none): the
     * first under DUPLICATE_PICKFIRST, the last under DUPLICATE_PICKLAST. Returns this result.
     */
    public CollectionResult detectAndRemoveDuplicates(REMOVAL_METHOD method)
    {
        List<Integer> keyList = (factory != null) ? factory.getKeyList() : null;
        Map<String, CollectionRow> byKey = new LinkedHashMap<String, CollectionRow>();
        for (CollectionRow row : rows)
        {
            String key;
            if (keyList != null && !keyList.isEmpty())
                key = keyOf(row, keyList);
            else
                key = row.toString();
            if (!byKey.containsKey(key) || method == REMOVAL_METHOD.DUPLICATE_PICKLAST)
                byKey.put(key, row);
        }
        rows = new ArrayList<CollectionRow>(byKey.values());
        return this;
    }
}
