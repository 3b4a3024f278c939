/*
 * A QueryDescriptor element: the fetchlet that collects a metric, the properties handed to it and
 * the credential sets it may use.
 */
package oracle.sysman.emSDK.emd.dtd;

public class QueryDescriptor extends DtdNode
{
  public QueryDescriptor(String fetchletId)
  {
    super("QueryDescriptor");
    setAttribute("FETCHLET_ID", fetchletId);
  }

  public void addProperty(Property property)
  {
    addChild(property);
  }
}
