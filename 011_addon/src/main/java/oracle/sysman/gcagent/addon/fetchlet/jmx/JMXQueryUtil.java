/*
 * Reads a JMX metric's queryExp property into a query on MBean attributes: comparisons
 * "Attr op value" (op one of = != < <= > >=) joined by " and "; a value in quotes is text, one that
 * parses as a number a number, anything else text.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeValueExp;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ValueExp;

public class JMXQueryUtil
{
    /**
     * The groups are the attribute name (word characters only), the operator and the value. The
     * two-character operators come first in the alternation so that "a<=5" is read as "<=" with
     * value "5", not as "<" with value "=5". The lazy value group, followed by \s*, drops trailing
     * spaces.
     */
    private static final Pattern COMPARISON =
        Pattern.compile("\\s*(\\w+)\\s*(!=|<=|>=|=|<|>)\\s*(.*?)\\s*");

    public static QueryExp getQueryFromString(String queryExp)
    {
        QueryExp query = null;
        // The input is split on "and" surrounded by whitespace, ignoring case. For example, "Count
        // > 100 AND Name = 'web'" gives the parts "Count > 100" and "Name = 'web'".
        for (String part : queryExp.split("(?i)\\s+and\\s+"))
        {
            Matcher m = COMPARISON.matcher(part);
            // A part that is not a single comparison, such as "a or b", rejects the whole
            // expression. An empty string also fails here, because it splits into one empty part.
            if (!m.matches())
                throw new IllegalArgumentException("cannot read query expression: " + part);
            AttributeValueExp attr = Query.attr(m.group(1));
            ValueExp value = toValue(m.group(3));
            QueryExp q;
            switch (m.group(2))
            {
                case "=":
                    q = Query.eq(attr, value);
                    break;
                case "!=":
                    // Query offers no not-equal method, so "!=" is built as the negation of eq.
                    q = Query.not(Query.eq(attr, value));
                    break;
                case "<":
                    q = Query.lt(attr, value);
                    break;
                case "<=":
                    q = Query.leq(attr, value);
                    break;
                case ">":
                    q = Query.gt(attr, value);
                    break;
                // The pattern allows only six operators and five are handled above, so this
                // default case is reached only by ">=".
                default:
                    q = Query.geq(attr, value);
            }
            // Comparisons are nested to the left: "a=1 and b=2 and c=3" becomes and(and(a=1, b=2),
            // c=3).
            query = (query == null) ? q : Query.and(query, q);
        }
        return query;
    }

    private static ValueExp toValue(String text)
    {
        // Matching quotes of either kind force text, so "'42'" compares as the string "42".
        // Mismatched quotes, as in 'x", are not stripped, and the text falls through to the
        // parsing below.
        if (text.length() >= 2 && (text.startsWith("'") && text.endsWith("'")
                                   || text.startsWith("\"") && text.endsWith("\"")))
            return Query.value(text.substring(1, text.length() - 1));
        try
        {
            return Query.value(Long.parseLong(text));
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
            return Query.value(Double.parseDouble(text));
        }
        catch (NumberFormatException e)
        {
            return Query.value(text);
        }
    }
}
