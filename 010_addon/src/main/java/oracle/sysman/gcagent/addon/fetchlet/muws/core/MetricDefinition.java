/*
 * The table a metric query fills, read from its query properties: the query of each column
 * (RowType), the name and type of each column (ColType, name:TYPE) and the namespaces of XPath
 * queries (Namespace, prefix=uri), each a list joined by ";".
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.gcagent.addon.fetchlet.muws.MetricTypeDefinitionProperty;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.wsdl.NamespaceManager;

public class MetricDefinition implements MetricTypeDefinitionProperty
{
  private final List<String> rowType = new ArrayList<String>();
  private final List<String[]> colType = new ArrayList<String[]>();
  private final Map<String, String> namespaces;

  public MetricDefinition(Properties queryProperties)
  {
    String rows = queryProperties.getProperty(PROPERTY_ROW_TYPE, "");
    for (String query : rows.split(LIST_SEPARATOR))
      if (query.trim().length() > 0)
        rowType.add(query);
    String cols = queryProperties.getProperty(PROPERTY_COL_TYPE, "");
    for (String column : cols.split(LIST_SEPARATOR))
    {
      if (column.trim().length() == 0)
        continue;
      int colon = column.lastIndexOf(':');
      colType.add(colon < 0 ? new String[] { column.trim(), "STRING" }
                            : new String[] { column.substring(0, colon).trim(), column.substring(colon + 1).trim() });
    }
    if (rowType.size() != colType.size())
      throw new IllegalArgumentException("RowType has " + rowType.size() + " queries but ColType " + colType.size() + " columns");
    namespaces = NamespaceManager.parse(queryProperties.getProperty(PROPERTY_NAMESPACE));
  }

  public List<String> getRowType()
  {
    return rowType;
  }

  public List<String[]> getColType()
  {
    return colType;
  }

  public Map<String, String> getNamespaces()
  {
    return namespaces;
  }
}
