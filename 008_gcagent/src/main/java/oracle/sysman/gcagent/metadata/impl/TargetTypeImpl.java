/*
 * A target type as the agent loaded it from its metadata file (JaxbTargetMetadata): its name and
 * display name, the plug-in it came with, its type properties, the attributes of its instance
 * properties, its dynamic property bindings, its category properties and its data items (one per
 * Metric: its columns, computed ones with their expressions, and the fetchlet query that collects it,
 * the receivelet that pushes it or the execution descriptor that joins other metrics' tables).
 */
package oracle.sysman.gcagent.metadata.impl;

import oracle.sysman.gcagent.jaxb.targetmd.JaxbAltSkipCondition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sysman.emSDK.agent.expr.javacc.ParseException;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.gcagent.common.StringUtils;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbColumnDescriptor;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbComputeColumn;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbCredentialRef;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDisplay;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbDynamicProperties;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbExecutionDescriptor;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbGetTable;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbInstanceProperty;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbJoinTables;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbMetric;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbProperty;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbPushDescriptor;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbQueryDescriptor;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbRemoteMonitoringSpecification;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTable;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTargetMetadata;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbTypeProperty;
import oracle.sysman.gcagent.jaxb.targetmd.JaxbWhere;
import oracle.sysman.gcagent.metadata.ActiveAssociation;
import oracle.sysman.gcagent.metadata.TargetAssociation;
import oracle.sysman.gcagent.metadata.TargetPropertyAttributes;
import oracle.sysman.gcagent.metadata.TargetType;
import oracle.sysman.gcagent.metadata.impl.datacollection.ColumnDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.DataItemId;
import oracle.sysman.gcagent.metadata.impl.datacollection.DescriptorProp;
import oracle.sysman.gcagent.metadata.impl.datacollection.ExecutionDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.PushDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.QueryDescriptor;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetInstanceItem;
import oracle.sysman.gcagent.metadata.impl.datacollection.TargetTypeDataItems;
import oracle.sysman.gcagent.target.expr.ExpressionEngine;

public class TargetTypeImpl implements TargetType
{
  /** Seconds one dynamic property binding of a type may take to compute. */
  private static final long DYNAMIC_PROPS_TIMEOUT_PER_BINDING = 60L;

  private final JaxbTargetMetadata binding;
  private final String pluginId;
  private final String displayName;
  private final Map<String, TargetPropertyAttributes> propertyAttributes = new HashMap<String, TargetPropertyAttributes>();
  private final List<TypeProperty> typeProperties = new ArrayList<TypeProperty>();
  private final Set<String> categoryProps = new LinkedHashSet<String>();
  private final TargetTypeDataItems typeDataItems = new TargetTypeDataItems();

  public TargetTypeImpl(JaxbTargetMetadata binding, String pluginId) throws ParseException
  {
    this.binding = binding;
    this.pluginId = pluginId;
    this.displayName = getDisplayNameFromBinding(binding);
    for (JaxbInstanceProperty prop : getInstProps())
      propertyAttributes.put(prop.getNAME(),
          new TargetPropertyAttributes(StringUtils.checkTrue(prop.getCREDENTIAL()), StringUtils.checkTrue(prop.getOPTIONAL())));
    if (binding.getTypeProperties() != null)
      for (JaxbTypeProperty prop : binding.getTypeProperties().getTypeProperty())
        typeProperties.add(new TypeProperty(prop.getNAME(), prop.getVALUE()));
    if (!StringUtils.isEmpty(binding.getCATEGORYPROPERTIES()))
      for (String name : binding.getCATEGORYPROPERTIES().split(";"))
        if (name.trim().length() > 0)
          categoryProps.add(name.trim());
    for (JaxbMetric metric : binding.getMetric())
      typeDataItems.addDataItem(newTypeDataItem(metric));
  }

  /**
   * The data item of a Metric: its table of columns (a COMPUTE_EXPR column computed from the row) and
   * the fetchlet, receivelet or execution descriptor that gives its rows.
   */
  private static TargetTypeDataItems.TypeDataItem newTypeDataItem(JaxbMetric metric) throws ParseException
  {
    List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
    if (metric.getTableDescriptor() != null)
      for (JaxbColumnDescriptor col : metric.getTableDescriptor().getColumnDescriptor())
      {
        ColumnDescriptor column = new ColumnDescriptor(col.getNAME(),
            "NUMBER".equals(col.getTYPE()) ? Fetchlet.ColumnType.NUMERIC : Fetchlet.ColumnType.STRING,
            StringUtils.checkTrue(col.getISKEY()));
        column.setFlags(StringUtils.checkTrue(col.getISTIMESTAMP()), StringUtils.checkTrue(col.getISTARGETSEPARATOR()),
            StringUtils.checkTrue(col.getISFILENAME()), StringUtils.checkTrue(col.getTRANSIENT()),
            StringUtils.checkTrue(col.getISLONGTEXT()), StringUtils.checkTrue(col.getINDIFF()));
        column.setThresholdFlags(StringUtils.checkTrue(col.getSTATELESSALERTS()), StringUtils.checkTrue(col.getKEYONLYTHRESHOLDS()));
        if (!StringUtils.isEmpty(col.getCOMPUTEEXPR()))
          column.setComputeExpression(new ExpressionEngine(col.getCOMPUTEEXPR()), StringUtils.checkTrue(col.getREPLACEFETCHEDVALUE()));
        columns.add(column);
      }
    JaxbQueryDescriptor query = metric.getQueryDescriptor();
    TargetTypeDataItems.TypeDataItem item = new TargetTypeDataItems.TypeDataItem(new DataItemId(metric.getNAME()),
        metric.getTYPE(), new ColumnDescriptor(metric.getNAME(), columns), query == null ? null : query.getFETCHLETID(),
        query == null ? null : descriptorProps(query.getProperty()));
    if (query != null)
      for (JaxbCredentialRef ref : query.getCredentialRef())
        item.getCredentialRefs().add(new QueryDescriptor.CredentialRef(ref.getNAME(), ref.getNAME(), null));
    JaxbPushDescriptor push = metric.getPushDescriptor();
    if (push != null)
      item.setPushDesc(new PushDescriptor(push.getRECVLETID(), descriptorProps(push.getProperty())));
    if (metric.getExecutionDescriptor() != null)
      item.setExecutionDescriptor(newExecutionDescriptor(metric.getExecutionDescriptor(), columns));
    item.setConfig(StringUtils.checkTrue(metric.getCONFIG()));
    if (metric.getUSAGETYPE() != null)
      item.setUsage_Type(TargetInstanceItem.ITEM_USAGE_TYPE.valueOf(metric.getUSAGETYPE().trim()));
    item.setTestMetric(StringUtils.checkTrue(metric.getISTESTMETRIC()));
    return item;
  }

  /**
   * The execution descriptor of a metric: each GetTable (the rows of the type's metric of its NAME)
   * and JoinTables (the join of the two Tables it names under its Where conditions; OUTER keeps the
   * first table's rows that have no match, BOTH_SIDE also the second's) is a table of its NAME, the
   * last one the root. A join's ComputeColumn computes the metric's column of its NAME.
   */
  static ExecutionDescriptor newExecutionDescriptor(JaxbExecutionDescriptor binding, List<ColumnDescriptor> columns)
      throws ParseException
  {
    Map<String, ExecutionDescriptor.ExecutionTable> tables = new HashMap<String, ExecutionDescriptor.ExecutionTable>();
    ExecutionDescriptor.ExecutionTable table = null;
    for (Object element : binding.getContent())
    {
      if (element instanceof JaxbGetTable)
        table = new ExecutionDescriptor.ExecutionTable("GetTable", ((JaxbGetTable) element).getNAME(), null, null);
      else
      {
        JaxbJoinTables join = (JaxbJoinTables) element;
        table = new ExecutionDescriptor.ExecutionTable(!StringUtils.checkTrue(join.getOUTER()) ? "Join"
            : StringUtils.checkTrue(join.getBOTHSIDE()) ? "OuterJoin" : "RightOuterJoin", join.getNAME(), null, null);
        for (Object part : join.getContent())
          if (part instanceof JaxbTable)
            table.getChildren().add(tables.get(((JaxbTable) part).getNAME()));
          else if (part instanceof JaxbWhere)
          {
            JaxbWhere where = (JaxbWhere) part;
            table.getJoinConditions().add(new ExecutionDescriptor.JoinCondition(where.getLEFTTABLE(), where.getLEFTCOLUMN(),
                ExecutionDescriptor.OperatorType.valueOf(where.getOPERATOR()), where.getRIGHTTABLE(), where.getRIGHTCOLUMN()));
          }
          else if (part instanceof JaxbComputeColumn)
            for (ColumnDescriptor column : columns)
              if (column.getColumn_Name().equals(((JaxbComputeColumn) part).getNAME()))
                column.setComputeExpression(new ExpressionEngine(((JaxbComputeColumn) part).getCOMPUTEEXPR()), false);
      }
      tables.put(table.getName(), table);
    }
    return new ExecutionDescriptor(table);
  }

  /**
   * The descriptor properties of Property elements; the value of one of SCOPE INSTANCE names a
   * target property, which the target's properties evaluator resolves as %NAME%.
   */
  static List<DescriptorProp> descriptorProps(List<JaxbProperty> properties)
  {
    List<DescriptorProp> props = new ArrayList<DescriptorProp>();
    for (JaxbProperty prop : properties)
      props.add(new DescriptorProp(prop.getNAME(),
          "INSTANCE".equals(prop.getSCOPE()) ? "%" + prop.getValue().trim() + "%" : prop.getValue()));
    return props;
  }

  /** The Label of the type's Display element; the type name when there is none. */
  public static String getDisplayNameFromBinding(JaxbTargetMetadata binding)
  {
    for (JaxbDisplay display : binding.getDisplay())
      if (display.getLabel() != null && !StringUtils.isEmpty(display.getLabel().getValue()))
        return display.getLabel().getValue().trim();
    return binding.getTYPE();
  }

  @Override
  public String getName()
  {
    return binding.getTYPE();
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  public String getPluginId()
  {
    return pluginId;
  }

  @Override
  public String getPlugInId()
  {
    return pluginId;
  }

  @Override
  public Map<String, TargetPropertyAttributes> getPropertyAttributes()
  {
    return propertyAttributes;
  }

  /** No association of this type is kept active: the metadata read here declares none. */
  @Override
  public Map<String, ActiveAssociation> getActiveAssociations()
  {
    return Collections.emptyMap();
  }

  /** The association of this type to members or parents of the given type; none is declared. */
  @Override
  public TargetAssociation getTargetAssociation(String typeName)
  {
    return null;
  }

  @Override
  public TargetTypeDataItems getTypeDataItems()
  {
    return typeDataItems;
  }

  @Override
  public long getDynamicPropsLoadTimeout()
  {
    return DYNAMIC_PROPS_TIMEOUT_PER_BINDING * getDynProps().size();
  }

  public List<JaxbInstanceProperty> getInstProps()
  {
    if (binding.getInstanceProperties() == null)
      return Collections.emptyList();
    return binding.getInstanceProperties().getInstanceProperty();
  }

  public List<JaxbDynamicProperties> getDynProps()
  {
    if (binding.getInstanceProperties() == null)
      return Collections.emptyList();
    return binding.getInstanceProperties().getDynamicProperties();
  }

  public List<TypeProperty> getTypeProperties()
  {
    return typeProperties;
  }

  public Set<String> getCategoryProps()
  {
    return categoryProps;
  }

  public List<JaxbRemoteMonitoringSpecification> getRemoteMonitoringSpecifications()
  {
    return binding.getRemoteMonitoringSpecification();
  }

  /** A type whose TYPE_RELATIONSHIP names it a cluster. */
  public boolean isCluster()
  {
    return "cluster".equalsIgnoreCase(binding.getTYPERELATIONSHIP());
  }

  /** The credentials every target of the type has without naming them; the metadata gives none. */
  public List<CredentialImpl> getImplicitCredentials(TargetInstanceImpl target)
  {
    return Collections.emptyList();
  }

  @Override
  public String toString()
  {
    return "TargetType [" + getName() + ", plugin=" + pluginId + "]";
  }

  /** The type's AltSkipCondition element, or null when it has none. */
  public AltSkipCondition getAltSkipCondition()
  {
    JaxbAltSkipCondition cond = binding.getAltSkipCondition();
    return cond == null ? null : new AltSkipCondition(cond.getMETRIC(), cond.getCOLUMN(), cond.getASSOCTARGET());
  }
}
