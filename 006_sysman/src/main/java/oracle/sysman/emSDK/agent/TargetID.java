/*
 * Names one monitored target by its type and name. IDs are compared by type first, then by name,
 * and generateID hands out one shared instance per type and name.
 */
package oracle.sysman.emSDK.agent;

import java.util.concurrent.ConcurrentHashMap;

public final class TargetID implements Comparable<TargetID>
{
    private static final ConcurrentHashMap<String, TargetID> ids =
        new ConcurrentHashMap<String, TargetID>();

    private final String typeName;
    private final String name;

    private TargetID(String typeName, String name)
    {
        this.typeName = typeName;
        this.name = name;
    }

    public static TargetID generateID(String typeName, String name)
    {
        return ids.computeIfAbsent(typeName + "\u0000" + name, k -> new TargetID(typeName, name));
    }

    public String getTypeName()
    {
        return typeName;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int compareTo(TargetID o)
    {
        int cmp = typeName.compareTo(o.typeName);
        return (cmp != 0) ? cmp : name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof TargetID) && compareTo((TargetID) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return typeName.hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString()
    {
        return typeName + ":" + name;
    }
}
