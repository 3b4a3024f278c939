/*
 * A string collection value; a null string is no value.
 */
package oracle.sysman.emSDK.agent.datacollection.collectionvalue;

public class CollectionStringValue extends CollectionValue
{
    private final String value;

    public CollectionStringValue(String value)
    {
        this.value = value;
    }

    public boolean isnull()
    {
        return value == null;
    }

    @Override
    public String collectionStringValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
