/*
 * A numeric collection value, kept as a double; toString gives it without a trailing ".0" when it
 * is whole.
 */
package oracle.sysman.emSDK.agent.datacollection.collectionvalue;

public class CollectionNumericValue extends CollectionValue
{
    private final Double value;

    public CollectionNumericValue(double value)
    {
        this.value = value;
    }

    public CollectionNumericValue(Double value)
    {
        this.value = value;
    }

    public Double getValue()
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
        if (value == null)
            return null;
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
            return Long.toString(value.longValue());
        return value.toString();
    }
}
