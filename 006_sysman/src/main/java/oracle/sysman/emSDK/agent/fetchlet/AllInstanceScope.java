/*
 * Reads the value the agent gives a fetchlet for an all-instance scope: many name-value pairs
 * packed into one property, "name=value;name=value", where a backslash keeps the next character
 * as it is (so "\;" and "\=" stand in a name or value).
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.Properties;

public final class AllInstanceScope
{
    private AllInstanceScope()
    {
    }

    public static Properties decodeAllInstanceScope(String encoded)
    {
        Properties pairs = new Properties();
        StringBuilder name = new StringBuilder();
        StringBuilder value = null;
        for (int i = 0; i < encoded.length(); i++)
        {
            char c = encoded.charAt(i);
            StringBuilder current = (value == null) ? name : value;
            if (c == '\\' && i + 1 < encoded.length())
                current.append(encoded.charAt(++i));
            else if (c == '=' && value == null)
                value = new StringBuilder();
            else if (c == ';')
            {
                putPair(pairs, name, value);
                name.setLength(0);
                value = null;
            }
            else
                current.append(c);
        }
        putPair(pairs, name, value);
        return pairs;
    }

    /**
     * Replaces the request property of the given name by the pairs it packs; nothing happens when
     * the request lacks it.
     */
    public static void decodeAllInstanceScope(Properties request, String propertyName)
    {
        String encoded = request.getProperty(propertyName);
        if (encoded == null)
            return;
        request.remove(propertyName);
        request.putAll(decodeAllInstanceScope(encoded));
    }

    private static void putPair(Properties pairs, StringBuilder name, StringBuilder value)
    {
        String key = name.toString().trim();
        if (!key.isEmpty())
            pairs.setProperty(key, (value == null) ? "" : value.toString());
    }
}
