/*
 * A TableDescriptor element: the columns of a table metric in order.
 */
package oracle.sysman.emSDK.emd.dtd;

public class TableDescriptor extends DtdNode
{
  public TableDescriptor()
  {
    super("TableDescriptor");
  }

  public void addColumnDescriptor(ColumnDescriptor column)
  {
    addChild(column);
  }
}
