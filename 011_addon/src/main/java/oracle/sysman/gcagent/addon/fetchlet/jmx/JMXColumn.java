/*
 * One column of a JMX metric as its columnOrder entry names it: an MBean attribute, optionally
 * followed by the keys that lead into its value ("HeapMemoryUsage/used" reads the "used" item of
 * the composite value of HeapMemoryUsage). A key is looked up in composite data or a map.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import java.util.Map;

import javax.management.openmbean.CompositeData;

import oracle.sysman.emSDK.agent.logging.Logger;

public class JMXColumn
{
    private final String   m_name;
    private final String   m_attribute;
    private final String[] m_keys;
    private final Logger   m_logger;

    public JMXColumn(String name, Logger logger, JMXContext ctxt)
    {
        m_name = name.trim();
        String[] parts = m_name.split("/");
        m_attribute = parts[0];
        m_keys = new String[parts.length - 1];
        System.arraycopy(parts, 1, m_keys, 0, m_keys.length);
        m_logger = logger;
    }

    public String getAttributeName()
    {
        return m_attribute;
    }

    /**
     * The column's value within the attribute's value (or within one element of it, such as a
     * row of tabular data): null when a key leads nowhere.
     */
    public Object getValue(Object attributeValue)
    {
        Object value = attributeValue;
        for (String key : m_keys)
        {
            if (value instanceof CompositeData && ((CompositeData) value).containsKey(key))
                value = ((CompositeData) value).get(key);
            else if (value instanceof Map)
                value = ((Map<?, ?>) value).get(key);
            else
            {
                if (m_logger != null && m_logger.isDebugEnabled())
                    m_logger.debug("column " + m_name + ": no item " + key + " in " + value);
                return null;
            }
        }
        return value;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
