/*
 * Describes one column of a data item: its name, type, label and flags (key, timestamp, target
 * separator, file name, transient, clob), and an optional compute expression. A table-valued data
 * item is described by a ColumnDescriptor whose columns are its nested column descriptors; the
 * table descriptor knows the key column indices, the timestamp and target separator columns and
 * which columns are computed.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.gcagent.target.expr.ExpressionEngine;

public class ColumnDescriptor
{
  private String columnName;
  private Fetchlet.ColumnType type;
  private boolean isKey;
  private boolean isTimestamp;
  private boolean isTargetSeparator;
  private boolean isFilename;
  private boolean isTransient;
  private boolean isClob;
  private boolean inDiff = true;
  private boolean stateless;
  private boolean keyOnlyThreshold;
  private boolean replaceFetchedValue;
  private String columnLabel;
  private String columnLabelNLSID;
  private ExpressionEngine parsedExpression;
  private ArrayList<ColumnDescriptor> columnDescriptors;

  public ColumnDescriptor(String columnName, Fetchlet.ColumnType type, boolean isKey)
  {
    this.columnName = columnName;
    this.type = type;
    this.isKey = isKey;
    this.columnLabel = columnName;
  }

  /** The agent's descriptor of a column that a fetchlet describes. */
  public ColumnDescriptor(Fetchlet.ColumnDesc columnDesc)
  {
    this(columnDesc.getColumnName(), columnDesc.getColumnType(), columnDesc.isKey());
  }

  /** A table descriptor: the columns of a table-valued data item. */
  public ColumnDescriptor(String tableName, List<ColumnDescriptor> columns)
  {
    this(tableName, Fetchlet.ColumnType.STRING, false);
    this.columnDescriptors = new ArrayList<ColumnDescriptor>(columns);
  }

  public String getColumn_Name()
  {
    return columnName;
  }

  public Fetchlet.ColumnType getColumn_Type()
  {
    return type;
  }

  public Fetchlet.ColumnType getType()
  {
    return type;
  }

  public boolean getIs_Key()
  {
    return isKey;
  }

  public String getColumnLabel()
  {
    return columnLabel;
  }

  public String getColumnLabelNLSID()
  {
    return columnLabelNLSID;
  }

  public void setColumnLabel(String columnLabel, String columnLabelNLSID)
  {
    this.columnLabel = columnLabel;
    this.columnLabelNLSID = columnLabelNLSID;
  }

  public void setFlags(boolean isTimestamp, boolean isTargetSeparator, boolean isFilename,
                       boolean isTransient, boolean isClob, boolean inDiff)
  {
    this.isTimestamp = isTimestamp;
    this.isTargetSeparator = isTargetSeparator;
    this.isFilename = isFilename;
    this.isTransient = isTransient;
    this.isClob = isClob;
    this.inDiff = inDiff;
  }

  public void setThresholdFlags(boolean stateless, boolean keyOnlyThreshold)
  {
    this.stateless = stateless;
    this.keyOnlyThreshold = keyOnlyThreshold;
  }

  /** Makes this a computed column; replaceFetchedValue: the value replaces a fetched column. */
  public void setComputeExpression(ExpressionEngine parsedExpression, boolean replaceFetchedValue)
  {
    this.parsedExpression = parsedExpression;
    this.replaceFetchedValue = replaceFetchedValue;
  }

  public boolean isFilename()
  {
    return isFilename;
  }

  public boolean isTransient()
  {
    return isTransient;
  }

  public boolean isClob()
  {
    return isClob;
  }

  public boolean getInDiff()
  {
    return inDiff;
  }

  public boolean getStateless()
  {
    return stateless;
  }

  public boolean getIsKeyOnlyThreshold()
  {
    return keyOnlyThreshold;
  }

  public ExpressionEngine getParsedExpression()
  {
    return parsedExpression;
  }

  public boolean getReplaceFetchedValue()
  {
    return replaceFetchedValue;
  }

  /** True if the compute expression reads a previous value of a column. */
  public boolean isPreviousValueReferenced()
  {
    return parsedExpression != null && parsedExpression.isPreviousValueReferenced();
  }

  /** The columns of a table descriptor. */
  public ArrayList<ColumnDescriptor> getColumnDescriptor()
  {
    return columnDescriptors;
  }

  /** The columns as the fetchlets take them. */
  public ArrayList<Fetchlet.ColumnDesc> getColumnDesc()
  {
    ArrayList<Fetchlet.ColumnDesc> desc = new ArrayList<Fetchlet.ColumnDesc>();
    if (columnDescriptors != null)
    {
      for (ColumnDescriptor cd : columnDescriptors)
      {
        desc.add(new Fetchlet.ColumnDesc(cd.columnName, cd.type, cd.isKey));
      }
    }
    return desc;
  }

  /** The indices of the key columns, or null if the table has none. */
  public ArrayList<Integer> getKey()
  {
    ArrayList<Integer> key = new ArrayList<Integer>();
    for (int i = 0; columnDescriptors != null && i < columnDescriptors.size(); i++)
    {
      if (columnDescriptors.get(i).isKey)
      {
        key.add(i);
      }
    }
    return key.isEmpty() ? null : key;
  }

  /** The index of the timestamp column, or -1. */
  public int getTsColIdx()
  {
    for (int i = 0; columnDescriptors != null && i < columnDescriptors.size(); i++)
    {
      if (columnDescriptors.get(i).isTimestamp)
      {
        return i;
      }
    }
    return -1;
  }

  /** The index of the target separator column, or -1. */
  public int getTargetSeparatorIdx()
  {
    for (int i = 0; columnDescriptors != null && i < columnDescriptors.size(); i++)
    {
      if (columnDescriptors.get(i).isTargetSeparator)
      {
        return i;
      }
    }
    return -1;
  }

  /** The indices of the computed columns, in column order. */
  public List<Integer> getExprIndices()
  {
    List<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; columnDescriptors != null && i < columnDescriptors.size(); i++)
    {
      if (columnDescriptors.get(i).parsedExpression != null)
      {
        indices.add(i);
      }
    }
    return indices;
  }

  public boolean isAnyComputeExpr()
  {
    return !getExprIndices().isEmpty();
  }

  @Override
  public String toString()
  {
    return columnName + ":" + type + (isKey ? ":key" : "");
  }
}
