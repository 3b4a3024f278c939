/*
 * Builds the pieces of metric metadata and collection documents from the tools' metric columns:
 * displays, table descriptors, query properties, credential references and collection items with
 * their schedule and column thresholds.
 */
package oracle.sysman.gcagent.addon.cli.muws.util.metadata;

import java.util.List;

import oracle.sysman.emSDK.emd.dtd.CollectionItem;
import oracle.sysman.emSDK.emd.dtd.ColumnDescriptor;
import oracle.sysman.emSDK.emd.dtd.Display;
import oracle.sysman.emSDK.emd.dtd.DtdNode;
import oracle.sysman.emSDK.emd.dtd.Property;
import oracle.sysman.emSDK.emd.dtd.QueryDescriptor;
import oracle.sysman.emSDK.emd.dtd.TableDescriptor;
import oracle.sysman.gcagent.addon.cli.muws.core.metadata.MetricColumn;

public class MetadataUtil
{
  /** The label is the display name, or the name when there is none. */
  public static Display createDisplay(String nlsid, String name, String displayName)
  {
    return new Display(nlsid, (displayName == null || displayName.length() == 0) ? name : displayName);
  }

  public static TableDescriptor createTableDescriptor(List<MetricColumn> columns)
  {
    TableDescriptor tableDescriptor = new TableDescriptor();
    for (MetricColumn column : columns)
      tableDescriptor.addColumnDescriptor(new ColumnDescriptor(column.getName(), column.getType(), column.isKey(),
          new Display("NLS_COLUMN_" + column.getName(), column.getLabel())));
    return tableDescriptor;
  }

  public static Property createProperty(String name, String scope, String optional, String value)
  {
    return new Property(name, scope, optional, value);
  }

  public static void addCredentialRef(QueryDescriptor queryDescriptor, String credentialSet)
  {
    DtdNode credentialRef = new DtdNode("CredentialRef");
    credentialRef.setAttribute("NAME", credentialSet);
    queryDescriptor.addChild(credentialRef);
  }

  /**
   * Adds one collection item for the metric: collected every frequency unit when a unit is given,
   * with a condition for each column that has a threshold.
   */
  public static void addCollections(String targetType, String metricName, int frequency, String unit,
                                    List<MetricColumn> columns, List<CollectionItem> collections)
  {
    CollectionItem item = new CollectionItem(metricName);
    if (unit != null)
      item.setSchedule(frequency, unit);
    for (MetricColumn column : columns)
    {
      if (column.getThresholdOperator() != null)
        item.addCondition(column.getName(), column.getThresholdOperator(), column.getCriticalThreshold(),
                          column.getWarningThreshold(), column.getOccurance(), column.getMessage(),
                          column.getNlsid());
    }
    collections.add(item);
  }
}
