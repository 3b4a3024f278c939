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

  private static JaxbTABLE table;
  private static JaxbTABLE statTable;

  public static RowSourceTrace getInstance()
  {
    return s_instance;
  }

  public boolean isEnabled()
  {
    return Boolean.getBoolean("_rowSourceTrace");
  }

  public boolean tracingEnabled()
  {
    return isEnabled() || table != null;
  }

  /** Ends the tracing of a real-time request. */
  public void noTrace()
  {
    table = null;
    statTable = null;
  }

  public void traceException(Rowsource rowSource, RuntimeException e)
  {
    TIMUtils.getTIMLogger().trace(rowSource.getId() + " of table " + rowSource.getTable() + " failed: " + e);
  }

  /** The table real-time requests write their trace to. */
  public static void set(JaxbTABLE traceTable)
  {
    table = traceTable;
  }

  /** The table real-time requests write their statistics to. */
  public static void setStat(JaxbTABLE table)
  {
    statTable = table;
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
