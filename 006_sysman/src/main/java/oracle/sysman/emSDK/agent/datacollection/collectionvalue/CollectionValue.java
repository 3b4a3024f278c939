/*
 * One value of a collection row: a number or a string, possibly null (no value).
 */
package oracle.sysman.emSDK.agent.datacollection.collectionvalue;

import java.io.StringWriter;
import java.math.BigDecimal;

import oracle.sysman.gcagent.common.StringUtils;

public abstract class CollectionValue implements Comparable<CollectionValue>
{
    public abstract boolean isnull();

    /**
     * The value as a string when it is a string value, else null.
     */
    public String collectionStringValue()
    {
        return null;
    }

    /**
     * The value as a number when it is a numeric value, else null.
     */
    public BigDecimal collectionNumberValue()
    {
        return null;
    }

    /**
     * Writes the value as one field of the agent's CSV rows (',' and '\\' escaped, see
     * CollectionResult.splitCSV); nothing for no value.
     */
    public void printCollectionValue(StringWriter writer)
    {
        writer.append(StringUtils.encodeCSV(toString()));
    }

    /**
     * Numbers compare by value, anything else by text; no value comes first.
     */
    public int compareTo(CollectionValue other)
    {
        BigDecimal mine = collectionNumberValue();
        BigDecimal theirs = (other == null) ? null : other.collectionNumberValue();
        if (mine != null && theirs != null)
            return mine.compareTo(theirs);
        String a = toString();
        String b = (other == null) ? null : other.toString();
        if (a == null || b == null)
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        return a.compareTo(b);
    }
}
