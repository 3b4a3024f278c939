/*
 * Query properties that define a web service metric's table: one query per column (RowType), the
 * name:TYPE of each column (ColType) and the prefix=uri namespaces of XPath queries, each a list
 * joined by ";".
 */
package oracle.sysman.gcagent.addon.fetchlet.muws;

public interface MetricTypeDefinitionProperty
{
  public final static String PROPERTY_ROW_TYPE = "RowType";
  public final static String PROPERTY_COL_TYPE = "ColType";
  public final static String PROPERTY_NAMESPACE = "Namespace";
  public final static String LIST_SEPARATOR = ";";
}
