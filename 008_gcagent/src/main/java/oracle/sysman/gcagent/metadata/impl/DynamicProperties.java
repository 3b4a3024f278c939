/*
 * Computes one dynamic properties binding (DynamicProperties of the type metadata) of a target:
 * the properties it names (PROPLIST, then the optional OPTPROPLIST, separated by ';' or ',').
 * Its QueryDescriptor runs through the fetchlet as a metric's does, the named properties being the
 * columns asked for, or its ExecutionDescriptor runs as a metric's does (its GetTables name metrics
 * of the type); each property takes its column of the first row returned. A named PROPLIST
 * property without a value is missing (MissingPropertiesException).
 */
package oracle.sysman.gcagent.metadata.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionValue;
import oracle.sysman.emSDK.agent.expr.javacc.ParseException;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbQueryDescriptor;
import oracle.sysman.gcagent.metadata.MissingPropertiesException;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDesc;
import oracle.sysman.gcagent.metadata.impl.datacollection.QueryDescriptor;
import oracle.sysman.gcagent.target.interaction.execution.ExecuteTask;
import oracle.sysman.gcagent.target.interaction.execution.FetchletFactory;

/**
 * Both cancelled and task are volatile because cancel is meant to be called from another thread
 * while computeProperties runs.
 */
public class DynamicProperties
{
  private final TargetInstanceImpl target;
  private final JaxbDynamicProperties binding;
  /**
   * Filled by computeProperties and never cleared, so a second call appends to the results of the
   * first.
   */
  private final List<DynamicProperty> properties = new ArrayList<DynamicProperty>();
  private final List<String> missingProperties = new ArrayList<String>();
  private volatile boolean cancelled;
  private volatile ExecuteTask task;

  public DynamicProperties(TargetInstanceImpl target, JaxbDynamicProperties binding)
  {
    this.target = target;
    this.binding = binding;
  }

  public void computeProperties() throws FetchletException, MissingPropertiesException, ParseException
  {
    // Required names come first, so an index below required.size() marks a required property; e.g.
    // PROPLIST "a;b" and OPTPROPLIST "c" give names [a,b,c] with the first two required.
    List<String> required = names(binding.getPROPLIST());
    List<String> names = new ArrayList<String>(required);
    names.addAll(names(binding.getOPTPROPLIST()));
    CollectionRow row = null;
    ExecuteTask.ExecutionResult result = null;
    JaxbQueryDescriptor query = binding.getQueryDescriptor();
    // A QueryDescriptor wins when both descriptors are present; once cancelled, neither is run and
    // every required name ends up missing.
    if (query != null && !cancelled)
    {
      QueryDescriptor queryDesc = new QueryDescriptor(query.getFETCHLETID(), target, TargetTypeImpl.descriptorProps(query.getProperty()));
      // The task is stored before it executes so that cancel can reach it while it runs.
      task = ExecuteTask.createDPQueryDescriptor(queryDesc);
      result = task.executeDPQueryDescriptor(queryDesc,
          new FetchletFactory(query.getFETCHLETID(), target, null), binding.getNAME(), names);
    }
    else if (binding.getExecutionDescriptor() != null && !cancelled)
    {
      ExecutionDesc executionDesc = new ExecutionDesc(
          TargetTypeImpl.newExecutionDescriptor(binding.getExecutionDescriptor(), Collections.emptyList()), target);
      task = ExecuteTask.createDPExecutionDesc(executionDesc);
      result = task.executeDPExecutionDesc(executionDesc, binding.getNAME());
    }
    if (result != null)
    {
      // Only the first collection result and its first row are used; any further rows are ignored.
      CollectionResult rows = result.getCollectionResult().get(0).getCollectionResult();
      Iterator<CollectionRow> it = (rows == null) ? null : rows.getCollectionRow();
      row = (it != null && it.hasNext()) ? it.next() : null;
    }
    for (int i = 0; i < names.size() && !cancelled; i++)
    {
      // Columns are matched to names by position, so the query must return them in
      // PROPLIST-then-OPTPROPLIST order; e.g. values (x, null, z) give a=x and c=z and make b
      // missing.
      CollectionValue value = (row == null) ? null : row.getCollectionValueIdx(i);
      if (value != null && value.collectionStringValue() != null)
        properties.add(new DynamicProperty(names.get(i), value.collectionStringValue(), false));
      else if (i < required.size())
        missingProperties.add(names.get(i));
    }
    // The properties found so far stay in getProperties even when this throws.
    if (!missingProperties.isEmpty())
      throw new MissingPropertiesException("Dynamic properties " + binding.getNAME() + " gave no value for " + missingProperties);
  }

  /**
   * Splits on ';' or ',' and trims each name, dropping empty ones: "a; ,b" gives [a,b] and null
   * gives an empty list.
   */
  private static List<String> names(String list)
  {
    List<String> names = new ArrayList<String>();
    if (list != null)
      for (String name : list.split("[;,]"))
        if (name.trim().length() > 0)
          names.add(name.trim());
    return names;
  }

  public boolean cancel()
  {
    // The flag is set first, so a computeProperties that has not started its query yet will skip
    // it.
    cancelled = true;
    ExecuteTask running = task;
    // Returns true when no task has started yet; otherwise it returns what the running task's
    // cancel reports.
    return (running == null) || running.cancel();
  }

  public List<DynamicProperty> getProperties()
  {
    return properties;
  }

  public List<String> getMissingProperties()
  {
    return missingProperties;
  }
}
