/*
 * One value of a collection row: a number or a string, possibly null (no value).
 */
package oracle.sysman.emSDK.agent.datacollection.collectionvalue;

import java.math.BigDecimal;

public abstract class CollectionValue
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
}
