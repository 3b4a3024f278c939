/*
 * Builds the rowsource tree of an execution descriptor. Each node of the descriptor becomes a
 * rowsource: a GetTable node runs the data item it names on the same target as a nested
 * collection (one level deeper) and scans its rows, a Join node joins the rowsources of its two
 * children under the node's join conditions (OuterJoin and RightOuterJoin give the outer joins),
 * and a Filter node keeps the rows of its child that meet the node's condition.
 */
package oracle.sysman.gcagent.target.interaction.execution;

import java.util.List;
import java.util.Properties;

import oracle.sysman.emSDK.agent.TargetID;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException.FetchletExceptionType;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDesc;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor.ExecutionTable;
import oracle.sysman.gcagent.target.rowsource.FilterRowSource;
import oracle.sysman.gcagent.target.rowsource.JoinRowSource;
import oracle.sysman.gcagent.target.rowsource.Rowsource;
import oracle.sysman.gcagent.target.rowsource.TableScanRowSource;

/**
 * One builder serves a whole tree: it holds what every GetTable leaf needs to run its own nested
 * ExecuteTask, and buildRSTree is called on the root node, which then recurses into the children.
 */
public class BuildExecutionDescriptor
{
  /**
   * Node types are compared without regard to case; any other type is rejected at the end of
   * buildRSTree.
   */
  private static final String GET_TABLE = "GetTable";
  private static final String JOIN = "Join";
  private static final String OUTER_JOIN = "OuterJoin";
  private static final String RIGHT_OUTER_JOIN = "RightOuterJoin";
  private static final String FILTER = "Filter";

  private final ExecutionDesc executionDesc;
  private final String itemId;
  private final ResponseHandler responseHandler;
  private final Properties environment;
  private final Properties collectionProperties;
  private final Properties userProperties;
  private final Rowsource exceptionRowsource;
  private final CollectionFactory collectionFactory;
  /**
   * Passed unchanged to each nested ExecuteTask built for a GetTable node.
   */
  private final int depth;
  private final TargetID referringTargetId;

  public BuildExecutionDescriptor(ExecutionDesc executionDesc, String itemId,
                                  ResponseHandler responseHandler, Properties environment,
                                  Properties collectionProperties, Properties userProperties,
                                  Rowsource exceptionRowsource, CollectionFactory collectionFactory,
                                  int depth, TargetID referringTargetId)
  {
    this.executionDesc = executionDesc;
    this.itemId = itemId;
    this.responseHandler = responseHandler;
    this.environment = environment;
    this.collectionProperties = collectionProperties;
    this.userProperties = userProperties;
    this.exceptionRowsource = exceptionRowsource;
    this.collectionFactory = collectionFactory;
    this.depth = depth;
    this.referringTargetId = referringTargetId;
  }

  /**
   * The rowsource of the node and its children; level is the node's depth in the tree.
   */
  public Rowsource buildRSTree(ExecutionTable node, int level)
      throws FetchletException, ItemBasedException.NoSuchItemException
  {
    // Every node of the tree works on the descriptor's one target.
    TargetInstance targetInstance = executionDesc.getTargetInstance();
    // Null when there is no environment or it names no collection; the same value goes to every
    // rowsource of the tree.
    String collectionName = (environment == null) ? null : environment.getProperty("COLLECTION_NAME");
    String type = node.getType();
    if (GET_TABLE.equalsIgnoreCase(type))
    {
      return getTable(targetInstance, collectionName, node, level);
    }
    if (JOIN.equalsIgnoreCase(type) || OUTER_JOIN.equalsIgnoreCase(type)
        || RIGHT_OUTER_JOIN.equalsIgnoreCase(type))
    {
      List<ExecutionTable> children = node.getChildren();
      // A join needs exactly two children: the first becomes the left input, the second the right.
      if (children.size() != 2)
        throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                                    "Join " + node.getName() + " needs two tables, has " + children.size());
      // A plain "Join" stays FULL_INNER; only the two outer type names change it.
      JoinRowSource.JoinType joinType = JoinRowSource.JoinType.FULL_INNER;
      if (OUTER_JOIN.equalsIgnoreCase(type))
        joinType = JoinRowSource.JoinType.OUTER;
      else if (RIGHT_OUTER_JOIN.equalsIgnoreCase(type))
        joinType = JoinRowSource.JoinType.RIGHT_OUTER;
      // Both children are built, left before right, before the join is created, so a failing child
      // stops the whole build. Children sit one level below: the root is at the level it was
      // called with, its children one deeper.
      return new JoinRowSource(targetInstance, itemId, collectionName, responseHandler,
                               buildRSTree(children.get(0), level + 1),
                               buildRSTree(children.get(1), level + 1), joinType,
                               node.getJoinConditions(), collectionFactory, node.getName(), level);
    }
    if (FILTER.equalsIgnoreCase(type))
    {
      // A filter needs exactly one child; the condition comes from the node itself, and the second
      // rowsource argument is passed as null.
      if (node.getChildren().size() != 1)
        throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                                    "Filter " + node.getName() + " needs one table, has " + node.getChildren().size());
      return new FilterRowSource(targetInstance, itemId, collectionName, responseHandler,
                                 buildRSTree(node.getChildren().get(0), level + 1), null,
                                 collectionFactory, node.getName(), level, node.getConditionExpr());
    }
    // Reached for any type that matched none of the five names above.
    throw new FetchletException(FetchletExceptionType.USEAGE_EXCEPTION,
                                "Unknown execution table type " + type + " of " + node.getName());
  }

  /**
   * Runs the named data item of the target as a nested collection and scans its rows.
   */
  private Rowsource getTable(TargetInstance targetInstance, String collectionName,
                             ExecutionTable node, int level)
      throws FetchletException, ItemBasedException.NoSuchItemException
  {
    // The node's name is used as the item id of the nested task; the collection and user
    // properties, the exception rowsource and the referring target are shared with the outer
    // collection.
    ExecuteTask nested = new ExecuteTask(targetInstance, node.getName(), collectionProperties, null,
                                         null, null, responseHandler, true, depth, userProperties,
                                         exceptionRowsource, referringTargetId);
    ExecuteTask.ExecutionResult result;
    try
    {
      // Runs on the calling thread, so the whole tree is built synchronously, one GetTable leaf
      // after another.
      result = nested.call();
    }
    catch (FetchletException | ItemBasedException.NoSuchItemException | RuntimeException e)
    {
      // Exceptions the method declares, and runtime ones, pass through unchanged; this catch must
      // precede the one for Exception, which wraps any other checked exception as an internal
      // error with its cause.
      throw e;
    }
    catch (Exception e)
    {
      throw new FetchletException(FetchletExceptionType.INTERNAL_EXCEPTION,
                                  "Nested collection of " + node.getName() + " failed", e);
    }
    ExecuteTask.ExecutionCollectionResult nestedResult = (result == null) ? null : result.getNestedResult();
    // No result at all, no nested result or no collection result each give the same error naming
    // the data item.
    if (nestedResult == null || nestedResult.getCollectionResult() == null)
      throw new FetchletException(FetchletExceptionType.ALERTABLE_EXCEPTION,
                                  "No result from " + node.getName());
    // Scans the nested result's rows with the column descriptors of the nested item's table, at
    // this node's level.
    return new TableScanRowSource(targetInstance, itemId, collectionName, responseHandler,
                                  nestedResult.getCollectionResult(),
                                  nestedResult.getTargetInstanceItem().getTableDesc().getColumnDescriptor(),
                                  collectionFactory, node.getName(), level);
  }
}
