/*
 * Names one monitored target by its type and name. IDs are compared by type first, then by name.
 * Once setUseCache(true) is called (at agent start) generateID hands out one shared instance per
 * type and name. toString gives "type;name", which generateID(String) reads back.
 */
package oracle.sysman.emSDK.agent;

import java.util.concurrent.ConcurrentHashMap;

public final class TargetID implements Comparable<TargetID>, java.io.Serializable
{
    private static final ConcurrentHashMap<String, TargetID> ids =
        new ConcurrentHashMap<String, TargetID>();
    private static volatile boolean useCache = false;

    private final String typeName;
    private final String name;

    private TargetID(String typeName, String name)
    {
        this.typeName = typeName;
        this.name = name;
    }

    public static TargetID generateID(String typeName, String name)
    {
        if (!useCache)
            return new TargetID(typeName, name);
        return ids.computeIfAbsent(typeName + "\u0000" + name, k -> new TargetID(typeName, name));
    }

    /**
     * The id that toString gave ("type;name"); null when the text has no ';'.
     */
    public static TargetID generateID(String id)
    {
        int sep = id.indexOf(';');
        return (sep < 0) ? null : generateID(id.substring(0, sep), id.substring(sep + 1));
    }

    public static void setUseCache(boolean use)
    {
        useCache = use;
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
        return typeName + ";" + name;
    }
}
