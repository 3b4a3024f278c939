/*
 * Traces what row sources do (rewinds, condition comparisons), when the agent property
 * _rowSourceTrace is true, to the collection log.
 */
package oracle.sysman.gcagent.target.rowsource;

import oracle.sysman.gcagent.jaxb.table.JaxbTABLE;
import oracle.sysman.gcagent.target.interaction.execution.TIMUtils;

public class RowSourceTrace
{
  private static final RowSourceTrace s_instance = new RowSourceTrace();

  private JaxbTABLE table;
  private JaxbTABLE statTable;

  public static RowSourceTrace getInstance()
  {
    return s_instance;
  }

  public boolean isEnabled()
  {
    return Boolean.getBoolean("_rowSourceTrace");
  }

  /** The table real-time requests write their trace to. */
  public void set(JaxbTABLE table)
  {
    this.table = table;
  }

  /** The table real-time requests write their statistics to. */
  public void setStat(JaxbTABLE statTable)
  {
    this.statTable = statTable;
  }

  public void traceRewind(Rowsource rowSource)
  {
    TIMUtils.getTIMLogger().trace("Rewind " + rowSource.getId() + " of table " + rowSource.getTable());
  }

  public void traceCompare(Rowsource rowSource, String expression, String what, boolean result)
  {
    TIMUtils.getTIMLogger().trace(rowSource.getId() + " " + what + " " + expression + ": " + result);
  }
}
