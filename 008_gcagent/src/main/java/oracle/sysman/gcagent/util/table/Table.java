/*
 * Builds the HTML tables of the agent's pages (JaxbTABLE): a cell with its text and an optional
 * link, and a row of cells added to a table.
 */
package oracle.sysman.gcagent.util.table;

import java.util.List;

import oracle.sysman.gcagent.jaxb.table.JaxbTABLE;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLECELL;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLEROW;

public class Table
{
  public static JaxbTABLECELL createCell(String text, String link)
  {
    JaxbTABLECELL cell = new JaxbTABLECELL();
    cell.setContent(text);
    cell.setHREF(link);
    return cell;
  }

  public static void storeRow(JaxbTABLE table, List<JaxbTABLECELL> cells)
  {
    JaxbTABLEROW row = new JaxbTABLEROW();
    row.getTABLECELL().addAll(cells);
    table.getTABLEROW().add(row);
  }
}
