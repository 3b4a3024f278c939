/*
 * The thresholds of a metric as the agent hands them to its fetchlet in the request: property
 * NumConditionContext gives their number and ConditionContext_0, _1 ... one each, in the form
 *   column;operator code;critical;warning;key&code&value;key&code&value ...
 * where ";", "&" and "\" inside a name or value are escaped with "\". A fetchlet reads the
 * key columns of each threshold (a log file name and its patterns, say) to know what to look at.
 */
package oracle.sysman.emSDK.agent.util.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConditionContext
{
    public static final String NUM_CONDITION_CONTEXT = "NumConditionContext";
    public static final String CONDITION_CONTEXT = "ConditionContext_";

    /**
     * One key column of a threshold: its name, whether it is compared by equality (code 0) or
     * as a pattern (1), and its value.
     */
    public static class KeyColumn
    {
        private final String key;
        private final String code;
        private final String keyValue;

        KeyColumn(String key, String code, String keyValue)
        {
            this.key = key;
            this.code = code;
            this.keyValue = keyValue;
        }

        public String getKey()
        {
            return key;
        }

        public String getKeyValue()
        {
            return keyValue;
        }
    }

    /**
     * One threshold: the key columns it applies to (the fields after column, operator, critical
     * and warning).
     */
    public static class ConditionContextElement
    {
        private final List<KeyColumn> keyColumns = new ArrayList<KeyColumn>();

        ConditionContextElement(String context)
        {
            List<String> fields = split(context, ';', false);
            for (int i = 4; i < fields.size(); i++)
            {
                List<String> parts = split(fields.get(i), '&', true);
                keyColumns.add(new KeyColumn(parts.get(0), parts.size() > 1 ? parts.get(1) : null,
                                             parts.size() > 2 ? parts.get(2) : null));
            }
        }

        public List<KeyColumn> getKeyColumns()
        {
            return keyColumns;
        }
    }

    private final List<ConditionContextElement> elements = new ArrayList<ConditionContextElement>();

    public ConditionContext(Properties request)
    {
        int count = Integer.parseInt(request.getProperty(NUM_CONDITION_CONTEXT, "0").trim());
        for (int i = 0; i < count; i++)
        {
            String context = request.getProperty(CONDITION_CONTEXT + i);
            if (context != null)
                elements.add(new ConditionContextElement(context));
        }
    }

    public List<ConditionContextElement> getConditionContextElements()
    {
        return elements;
    }

    /**
     * Splits at each separator not escaped by "\", dropping the escapes when asked to.
     */
    private static List<String> split(String text, char separator, boolean unescape)
    {
        List<String> parts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                if (!unescape)
                    sb.append(c);
                sb.append(text.charAt(++i));
            }
            else if (c == separator)
            {
                parts.add(sb.toString());
                sb.setLength(0);
            }
            else
                sb.append(c);
        }
        parts.add(sb.toString());
        return parts;
    }
}
