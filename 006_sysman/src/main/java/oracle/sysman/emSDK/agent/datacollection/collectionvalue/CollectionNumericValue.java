/*
 * A numeric collection value, kept exactly as a BigDecimal; toString gives it in plain form
 * without trailing zeros (3, 2.5, 1000000).
 */
package oracle.sysman.emSDK.agent.datacollection.collectionvalue;

import java.math.BigDecimal;

/**
 * Holds a row value as a BigDecimal built from a double, long or BigDecimal.
 * CollectionValue.compareTo orders it by number through collectionNumberValue, and a null
 * BigDecimal counts as no value.
 */
public class CollectionNumericValue extends CollectionValue
{
    private final BigDecimal value;

    public CollectionNumericValue(double value)
    {
        // Going through Double.toString keeps 0.1 as 0.1 rather than its binary expansion; NaN or
        // infinity makes the BigDecimal constructor throw NumberFormatException.
        this.value = new BigDecimal(Double.toString(value));
    }

    public CollectionNumericValue(long value)
    {
        this.value = BigDecimal.valueOf(value);
    }

    public CollectionNumericValue(BigDecimal value)
    {
        this.value = value;
    }

    @Override
    public BigDecimal collectionNumberValue()
    {
        return value;
    }

    public BigDecimal getValue()
    {
        return value;
    }

    public boolean isnull()
    {
        return value == null;
    }

    @Override
    public String toString()
    {
        // Stripping 1000000 alone gives 1E+6; toPlainString turns that back into 1000000.
        return (value == null) ? null : value.stripTrailingZeros().toPlainString();
    }
}
