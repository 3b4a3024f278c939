/*
 * Turns name-value pairs (e.g. a credential's fields) into the text a fetchlet writes to the
 * standard input of the command it runs: one "name=value" line a pair, so that secrets never show
 * on a command line.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.Map;

public final class FetchletPropertyHelper
{
    private FetchletPropertyHelper()
    {
    }

    public static String convertToStdinArg(Map<String, String> pairs)
    {
        StringBuilder stdin = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet())
        {
            stdin.append(pair.getKey()).append('=')
                 .append((pair.getValue() == null) ? "" : pair.getValue()).append('\n');
        }
        return stdin.toString();
    }
}
