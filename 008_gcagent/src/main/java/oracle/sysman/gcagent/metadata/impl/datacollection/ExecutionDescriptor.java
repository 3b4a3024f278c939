/*
 * How a data item is computed from tables: a tree of execution tables (a fetchlet query, a join
 * of two tables under join conditions, a filter), an optional exception table, how duplicate rows
 * are handled and whether cached results are aggregated.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import java.util.ArrayList;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionResult.REMOVAL_METHOD;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;

public class ExecutionDescriptor
{
  private static final Logger logger = LoggingManager.getLogger(ExecutionDescriptor.class);

  /**
   * A comparison of a join or filter condition; the internal representation is its symbol, the
   * code its number in condition contexts.
   */
  public static enum OperatorType
  {
    EQ("=", 0), NE("!=", 1), LT("<", 2), LE("<=", 3), GT(">", 4), GE(">=", 5), MATCH("LIKE", 6), CONTAINS("CONTAINS", 7);

    private final String internalRep;
    private final int code;

    private OperatorType(String internalRep, int code)
    {
      this.internalRep = internalRep;
      this.code = code;
    }

    public String getInternalRep()
    {
      return internalRep;
    }

    public int getCode()
    {
      return code;
    }
  }

  /** A join condition: leftTable.leftKey OP rightTable.rightKey. */
  public static class JoinCondition
  {
    private final String left;
    private final String leftkey;
    private final String right;
    private final String rightkey;
    private final OperatorType type;

    public JoinCondition(String left, String leftkey, OperatorType type, String right, String rightkey)
    {
      this.left = left;
      this.leftkey = leftkey;
      this.type = type;
      this.right = right;
      this.rightkey = rightkey;
    }

    public String getLeft()
    {
      return left;
    }

    public String getLeftkey()
    {
      return leftkey;
    }

    public String getRight()
    {
      return right;
    }

    public String getRightkey()
    {
      return rightkey;
    }

    public OperatorType getType()
    {
      return type;
    }
  }

  /**
   * A node of the execution tree: its type (GetTable, Join, Filter, ...; null for an empty
   * descriptor), the columns it projects, its condition expression and its children.
   */
  public static class ExecutionTable
  {
    private final String type;
    private final String name;
    private final List<ColumnDescriptor> projectionColumns;
    private final String conditionExpr;
    private final List<ExecutionTable> children = new ArrayList<ExecutionTable>();
    private final List<JoinCondition> joinConditions = new ArrayList<JoinCondition>();

    public ExecutionTable(String type, String name, List<ColumnDescriptor> projectionColumns, String conditionExpr)
    {
      this.type = type;
      this.name = name;
      this.projectionColumns = projectionColumns;
      this.conditionExpr = conditionExpr;
    }

    public String getType()
    {
      return type;
    }

    public String getName()
    {
      return name;
    }

    public List<ColumnDescriptor> getProjectionColumns()
    {
      return projectionColumns;
    }

    public String getConditionExpr()
    {
      return conditionExpr;
    }

    public List<ExecutionTable> getChildren()
    {
      return children;
    }

    public List<JoinCondition> getJoinConditions()
    {
      return joinConditions;
    }
  }

  private final ExecutionTable rootNode;
  private ExecutionTable exceptionTable;
  private REMOVAL_METHOD duplicateHandling = REMOVAL_METHOD.DUPLICATE_ERROR;
  private boolean cacheAggregation;

  public ExecutionDescriptor(ExecutionTable rootNode)
  {
    this.rootNode = rootNode;
  }

  public ExecutionTable getRootNode()
  {
    return rootNode;
  }

  public ExecutionTable getExceptionTable()
  {
    return exceptionTable;
  }

  public REMOVAL_METHOD getDuplicateHandling()
  {
    return duplicateHandling;
  }

  public boolean isCacheAggregation()
  {
    return cacheAggregation;
  }

  /** Logs the execution tree, one node a line, indented by depth. */
  public void dumpTree()
  {
    dumpTree(rootNode, 0);
  }

  private void dumpTree(ExecutionTable node, int depth)
  {
    if (node == null)
    {
      return;
    }
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < depth; i++)
    {
      line.append("  ");
    }
    logger.debug(line.append(node.getType()).append(" ").append(node.getName()).toString());
    for (ExecutionTable child : node.getChildren())
    {
      dumpTree(child, depth + 1);
    }
  }
}
