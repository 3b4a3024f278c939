/*
 * A Metric element: name, metric type (TABLE, RAW or ...) by its code, a Display, a
 * TableDescriptor with the columns and the QueryDescriptors that name the fetchlet and its
 * properties.
 */
package oracle.sysman.emSDK.emd.dtd;

public class Metric extends DtdNode
{
  /** Metric type codes: index into METRIC_TYPES. */
  private static final String[] METRIC_TYPES = { "NUMBER", "STRING", "TABLE", "RAW" };

  public Metric(String name, int type)
  {
    super("Metric");
    setAttribute("NAME", name);
    setAttribute("TYPE", METRIC_TYPES[type]);
  }

  public String getName()
  {
    return getAttribute("NAME");
  }

  public void setDisplay(Display display)
  {
    setChild(display);
  }

  public void setTblDesc(TableDescriptor tableDescriptor)
  {
    setChild(tableDescriptor);
  }

  public void addQueryDescriptor(QueryDescriptor queryDescriptor)
  {
    addChild(queryDescriptor);
  }
}
