/*
 * A source of the rows of a data item, fetched one at a time; row sources are stacked into a tree
 * (a table scan under a filter, a sort, a limit, a join of two sources, ...). Each counts the rows
 * it returned, has a level (its depth) and the name of the table it stands for, and can be rewound
 * to give its rows again. A row can be marked and fetched again with getMarkedRow (sort-merge
 * joins read a run of equal keys more than once).
 */
package oracle.sysman.gcagent.target.rowsource;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.gcagent.common.HTMLencoder;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLE;
import oracle.sysman.gcagent.jaxb.table.JaxbTABLECELL;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.target.interaction.execution.ResponseHandler;
import oracle.sysman.gcagent.target.interaction.execution.TIMUtils;
import oracle.sysman.gcagent.util.table.Table;

public abstract class Rowsource
{
  /** Thrown by a fetch that was cancelled. */
  public static class RowSourceCancelFetchException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public RowSourceCancelFetchException(String message)
    {
      super(message);
    }
  }

  protected TargetInstance targetInstance;
  protected String dataCollectionName;
  protected String collectionName;
  protected ResponseHandler responseHandler;
  protected CollectionFactory factory;
  protected String tableName;
  protected int level;
  protected ArrayList<ColumnDescriptor> columnNames;
  protected int fetchCnt;
  protected boolean tracingEnabled;
  protected boolean cpuMonitoring;
  protected long cpuTime;
  protected CollectionResult collectionResult;
  private final List<CollectionRow> markedRows = new ArrayList<CollectionRow>();
  private int markedIdx = -1;
  private boolean marking;
  private CollectionRow lastRow;

  public Rowsource(TargetInstance targetInstance, String dataCollectionName, String collectionName,
                   ResponseHandler responseHandler, CollectionFactory factory, String tableName, int level)
  {
    this.targetInstance = targetInstance;
    this.dataCollectionName = dataCollectionName;
    this.collectionName = collectionName;
    this.responseHandler = responseHandler;
    this.factory = factory;
    this.tableName = tableName;
    this.level = level;
    this.tracingEnabled = RowSourceTrace.getInstance().isEnabled();
  }

  /** The next row of this source, or null at the end. */
  public abstract CollectionRow _fetch_internal() throws RowSourceCancelFetchException;

  public abstract void rewind();

  /** The number of rows this source gives. */
  public abstract int count();

  /**
   * The next row, counted; a row fetched again after getMarkedRow comes from the marked run.
   */
  public CollectionRow _fetch() throws RowSourceCancelFetchException
  {
    CollectionRow row;
    if (markedIdx >= 0 && markedIdx < markedRows.size())
    {
      row = markedRows.get(markedIdx++);
    }
    else
    {
      markedIdx = -1;
      long start = cpuMonitoring ? System.nanoTime() : 0;
      row = _fetch_internal();
      if (cpuMonitoring)
      {
        cpuTime += System.nanoTime() - start;
      }
      if (row != null)
      {
        fetchCnt++;
        if (marking)
        {
          markedRows.add(row);
        }
      }
    }
    lastRow = row;
    return row;
  }

  /** The next row, or null at the end or when the fetch was cancelled. */
  public CollectionRow fetch()
  {
    try
    {
      return _fetch();
    }
    catch (RowSourceCancelFetchException e)
    {
      return null;
    }
  }

  /** Marks the last row fetched: getMarkedRow goes back to it. */
  public void setMarkToRow()
  {
    markedRows.clear();
    markedIdx = -1;
    marking = true;
    if (lastRow != null)
    {
      markedRows.add(lastRow);
    }
  }

  /** Goes back to the marked row and returns it; the next fetches give the rows after it again. */
  public CollectionRow getMarkedRow()
  {
    if (markedRows.isEmpty())
    {
      return null;
    }
    markedIdx = 1;
    lastRow = markedRows.get(0);
    return lastRow;
  }

  public ArrayList<ColumnDescriptor> getColumns()
  {
    return columnNames;
  }

  public String getTable()
  {
    return tableName;
  }

  public int getLevel()
  {
    return level;
  }

  public String getId()
  {
    return getClass().getSimpleName();
  }

  public void setCollectionResult(CollectionResult collectionResult)
  {
    this.collectionResult = collectionResult;
  }

  public void setCpuMonitoring()
  {
    cpuMonitoring = true;
  }

  public int getTotalFetchCnt()
  {
    return fetchCnt;
  }

  /** True if this source stands for the table of the given name. */
  public boolean compareLevel(String level)
  {
    return tableName != null && tableName.equals(level);
  }

  /** The source in this tree that stands for the given table, or null. */
  public Rowsource findLevel(String level)
  {
    return compareLevel(level) ? this : null;
  }

  /** Adds a line with this source's fetched row count, indented by its depth. */
  public void dumpRowCnt(StringBuilder buffer, int topLevel)
  {
    for (int i = 0; i < (level - topLevel) * 2; i++)
      buffer.append('.');
    buffer.append("Row source type " + getId() + " - fetched row count = " + fetchCnt + "\n");
  }

  /** Adds a row with this source's fetched row count to the table. */
  public void dumpFetchCnt(JaxbTABLE table, int level)
  {
    ArrayList<JaxbTABLECELL> cells = new ArrayList<JaxbTABLECELL>(2);
    cells.add(Table.createCell(ident("Row source type " + getId() + "- fetched row count", level, getLevel()), null));
    cells.add(Table.createCell(Integer.toString(fetchCnt), null));
    Table.storeRow(table, cells);
  }

  /** Adds this source's rows (its columns and fetched rows) to the execution table. */
  public void buildExecutionTable(JaxbTABLE table, TargetInstance targetInstance, DataItemId itemId, int topLevel)
      throws HTMLencoder.EMEncodeException
  {
    buildCells(table, this, targetInstance, itemId, topLevel);
  }

  /** Adds a row naming the source, its table and its columns. */
  protected void buildCells(JaxbTABLE table, Rowsource rowsource, TargetInstance targetInstance, DataItemId itemId,
                            int topLevel) throws HTMLencoder.EMEncodeException
  {
    ArrayList<JaxbTABLECELL> cells = new ArrayList<JaxbTABLECELL>(3);
    cells.add(Table.createCell(ident(rowsource.getId(), topLevel, rowsource.getLevel()), null));
    cells.add(Table.createCell(HTMLencoder.encode(String.valueOf(rowsource.getTable())), null));
    cells.add(Table.createCell(HTMLencoder.encode(String.valueOf(rowsource.getColumns())), null));
    Table.storeRow(table, cells);
  }

  /** The text indented by two dots a level below the top level. */
  protected static String ident(String text, int topLevel, int level)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < (level - topLevel) * 2; i++)
      b.append('.');
    return b.append(text).toString();
  }

  protected void logRS(TargetInstance targetInstance, String dataCollectionName)
  {
    if (tracingEnabled)
    {
      TIMUtils.getTIMLogger().trace("Row source " + getId() + " for " + dataCollectionName + " of " + targetInstance);
    }
  }

  /** The index of the column of the name (ignoring case), or -1. */
  public static int findColumnIdx(List<ColumnDescriptor> columns, String name)
  {
    for (int i = 0; columns != null && i < columns.size(); i++)
    {
      if (columns.get(i).getColumn_Name().equalsIgnoreCase(name))
      {
        return i;
      }
    }
    return -1;
  }

  /** Records the run of a tree of sources (for the row source statistics) and traces it. */
  public static void statTrace(Rowsource rowSource, TargetInstanceItem item, long elapsedStart, long elapsedEnd,
                               boolean rtmRequest)
  {
    if (RowSourceTrace.getInstance().isEnabled())
    {
      StringBuilder buffer = new StringBuilder();
      rowSource.dumpRowCnt(buffer, rowSource.getLevel());
      TIMUtils.getTIMLogger().trace("Row sources of " + item + (rtmRequest ? " (real-time)" : "") + " ran "
          + (elapsedEnd - elapsedStart) + " ms:\n" + buffer);
    }
  }
}
