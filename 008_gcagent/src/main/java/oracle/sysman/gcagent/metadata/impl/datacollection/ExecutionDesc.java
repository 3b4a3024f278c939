/*
 * The execution description of a data item on a target: the tree of tables (fetchlet queries,
 * joins, filters) that computes the data item, bound to the target it runs on.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import oracle.sysman.gcagent.metadata.TargetInstance;

public class ExecutionDesc
{
  private final ExecutionDescriptor executionDescriptor;
  private final TargetInstance targetInstance;

  public ExecutionDesc(ExecutionDescriptor executionDescriptor, TargetInstance targetInstance)
  {
    this.executionDescriptor = executionDescriptor;
    this.targetInstance = targetInstance;
  }

  public ExecutionDescriptor getExecutionDescriptor()
  {
    return executionDescriptor;
  }

  public TargetInstance getTargetInstance()
  {
    return targetInstance;
  }
}
