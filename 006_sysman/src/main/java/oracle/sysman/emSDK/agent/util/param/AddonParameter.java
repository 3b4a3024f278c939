/*
 * One request property that a plug-in (fetchlet, receivelet) reads: its name, whether the name is
 * a prefix of a family of properties (ENV..., STDIN...), whether an empty value counts as a value,
 * and whether the value is secret (kept out of logs). The getters read the value from a request and
 * turn it into the wanted type, falling back to the caller's default when it is absent.
 */
package oracle.sysman.emSDK.agent.util.param;

import java.util.Properties;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;

public class AddonParameter
{
    private final String name;
    private final boolean prefix;
    private final boolean allowEmpty;
    private final boolean secret;

    public AddonParameter(String name, boolean prefix, boolean allowEmpty)
    {
        this(name, prefix, allowEmpty, false);
    }

    public AddonParameter(String name, boolean prefix, boolean allowEmpty, boolean secret)
    {
        this.name = name;
        this.prefix = prefix;
        this.allowEmpty = allowEmpty;
        this.secret = secret;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The value, or null when the request lacks it (or has it empty and empty is not allowed).
     */
    public String getStringValue(Properties request)
    {
        String value = (request == null) ? null : request.getProperty(name);
        if (value != null && value.isEmpty() && !allowEmpty)
            return null;
        return value;
    }

    public String getStringValue(Properties request, String defaultValue)
    {
        String value = getStringValue(request);
        return (value == null) ? defaultValue : value;
    }

    /**
     * The value as a whole number, the default when absent; a value that is no whole number is a
     * FetchletException.
     */
    public int getIntValue(Properties request, int defaultValue) throws FetchletException
    {
        String value = getStringValue(request);
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new FetchletException(FetchletException.FetchletExceptionType.USEAGE_EXCEPTION,
                                        "Parameter " + name + " is no whole number: " + value);
        }
    }

    /**
     * true, yes, y and 1 (in any case) are true; false, no, n and 0 are false; anything else is
     * the default.
     */
    public boolean getBooleanValue(Properties request, boolean defaultValue)
    {
        String value = getStringValue(request);
        if (value == null)
            return defaultValue;
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1"))
            return true;
        if (v.equals("false") || v.equals("no") || v.equals("n") || v.equals("0"))
            return false;
        return defaultValue;
    }
}
