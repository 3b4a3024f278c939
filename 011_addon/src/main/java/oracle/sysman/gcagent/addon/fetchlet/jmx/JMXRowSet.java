/*
 * What one MBean gives a JMX metric: the value read (the attributes the columns name, or the
 * return value of the metric's operation) and the rows made from it. A row holds one value per
 * column. When a column's value is an array, a collection or tabular data, the MBean gives one row
 * per element (the other columns repeat), unless arrayColDelimiter is set, which joins the
 * elements into one text. The rows come out as one list through iterator(), as the fetchlet reads
 * them.
 */
package oracle.sysman.gcagent.addon.fetchlet.jmx;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

public class JMXRowSet
{
    private final ObjectName           m_beanName;
    private final Object               m_rawReturnObject;
    private final ArrayList<Object[]>  m_rows = new ArrayList<Object[]>();

    /**
     * The MBean is read in the constructor, and exceptions from invoke or getAttributes propagate,
     * so a failing bean produces no row set.
     */
    public JMXRowSet(JMXContext ctxt, ObjectName beanName) throws Exception
    {
        m_beanName = beanName;
        MBeanServerConnection server = ctxt.getServer();
        JMXColumn[] cols = ctxt.getColumnDefs();
        Object[] values = new Object[cols.length];
        if (ctxt.isOperation())
        {
            // In operation mode, each column applies its keys to the single return value of the
            // operation. A null column slot gives null in every row.
            m_rawReturnObject = server.invoke(beanName, ctxt.getOperation(), ctxt.getArguments(),
                                              ctxt.getSignatures());
            for (int i = 0; i < cols.length; i++)
                values[i] = (cols[i] == null) ? null : cols[i].getValue(m_rawReturnObject);
        }
        else
        {
            // The map removes duplicate attribute names. Columns "HeapMemoryUsage/used" and
            // "HeapMemoryUsage/max" fetch HeapMemoryUsage once. Pre-filling with null means an
            // attribute the server leaves out of its list reads as null.
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            for (JMXColumn col : cols)
                if (col != null)
                    attributes.put(col.getAttributeName(), null);
            AttributeList list = server.getAttributes(beanName,
                                                      attributes.keySet().toArray(new String[0]));
            for (Attribute a : list.asList())
                attributes.put(a.getName(), a.getValue());
            // The raw object kept here is the AttributeList as the server returned it, not the
            // name-to-value map.
            m_rawReturnObject = list;
            for (int i = 0; i < cols.length; i++)
                values[i] = (cols[i] == null) ? null
                                              : cols[i].getValue(attributes.get(cols[i].getAttributeName()));
        }
        buildRows(ctxt, cols, values);
    }

    private void buildRows(JMXContext ctxt, JMXColumn[] cols, Object[] values)
    {
        // A null delimiter means collection values are expanded into rows; a non-null one means
        // they are joined into one text.
        String delimiter = ctxt.getArrayDelimiter();
        List<List<Object>> elements = new ArrayList<List<Object>>();
        int numRows = 1;
        for (int i = 0; i < values.length; i++)
        {
            List<Object> list = asList(values[i]);
            // With the delimiter ",", the array [1,2,3] becomes the single text "1,2,3". Setting
            // list to null makes the column count as a scalar value below.
            if (list != null && delimiter != null)
            {
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < list.size(); k++)
                    sb.append(k > 0 ? delimiter : "").append(list.get(k));
                values[i] = sb.toString();
                list = null;
            }
            elements.add(list);
            // numRows is the length of the longest expanded list. It starts at 1, so a bean with
            // only scalar values, or with empty lists, still gives one row.
            if (list != null)
                numRows = Math.max(numRows, list.size());
        }
        for (int r = 0; r < numRows; r++)
        {
            Object[] row = new Object[values.length];
            for (int i = 0; i < values.length; i++)
            {
                List<Object> list = elements.get(i);
                // Scalar values repeat on every row, and shorter lists are padded with null. For
                // example, Name "a", Ids [1,2,3] and Tags [x,y] give the rows [a,1,x], [a,2,y] and
                // [a,3,null].
                row[i] = (list == null) ? values[i] : (r < list.size() ? list.get(r) : null);
            }
            m_rows.add(row);
        }
    }

    private static List<Object> asList(Object value)
    {
        // For TabularData, each element is one CompositeData row, taken in the order of values().
        if (value instanceof TabularData)
            return new ArrayList<Object>(((TabularData) value).values());
        if (value instanceof Collection)
            return new ArrayList<Object>((Collection<?>) value);
        // Arrays are read through reflection, so primitive arrays such as int[] also work, with
        // each element boxed.
        if (value != null && value.getClass().isArray())
        {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(value); i++)
                list.add(Array.get(value, i));
            return list;
        }
        // Null, scalar values and maps all return null here and are treated as single values.
        return null;
    }

    public Iterator<ArrayList<Object[]>> iterator()
    {
        // The iterator yields exactly one element, which is the whole row list.
        return Collections.singletonList(m_rows).iterator();
    }

    public boolean hasNoRows()
    {
        return m_rows.isEmpty();
    }

    public Object getRawReturnObject()
    {
        return m_rawReturnObject;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("JMXRowSet for " + m_beanName + ":");
        for (Object[] row : m_rows)
            sb.append(' ').append(java.util.Arrays.toString(row));
        return sb.toString();
    }
}
