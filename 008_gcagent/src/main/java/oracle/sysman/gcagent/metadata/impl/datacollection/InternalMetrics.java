/*
 * The agent's internal metrics: metric projections that parts of the agent create to show their
 * own state, kept by metric name. Once attached, each is a data item of the agent's own target
 * (oracle_emd) whose rows ProjectionFetchlet gets from the projection, so a collection file of that
 * target collects it as any metric. InternalProjectionDump writes a metric's rows into an XML dump.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import oracle.sysman.emSDK.agent.TargetID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.datacollection.CollectionRow;
import oracle.sysman.emSDK.agent.datacollection.collectionvalue.CollectionStringValue;
import oracle.sysman.emSDK.agent.fetchlet.Fetchlet;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;
import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.emSDK.diagkit.ColTypes.COLTYPES;
import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.metadata.TargetInstance;
import oracle.sysman.gcagent.metadata.TargetManager;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.xml.XMLDump;

public class InternalMetrics
{
  private static final InternalMetrics s_instance = new InternalMetrics();

  private static final Logger logger = LoggingManager.getLogger(InternalMetrics.class);

  private final Map<String, MetricProjection> metrics = new ConcurrentHashMap<String, MetricProjection>();
  private volatile boolean attached;

  /** The query property that names the internal metric a data item of the agent's target runs. */
  private static final String METRIC_NAME = "metricName";

  public static InternalMetrics getInstance()
  {
    return s_instance;
  }

  /**
   * Adds the metric; a metric of the same name is replaced. Once attached, it is a data item of the
   * agent's target at once.
   */
  public synchronized void createInternalMetric(MetricProjection metric)
  {
    s_instance.metrics.put(metric.metricName(), metric);
    if (attached)
      attach(Collections.singletonList(metric));
  }

  /**
   * Makes the internal metrics metrics of the agent's own target (oracle_emd), once that target
   * is saved; until then they are only kept.
   */
  public synchronized void attachInternalMetrics()
  {
    if (!attach(metrics.values()))
      return;
    attached = true;
    logger.info("Internal metrics attached to the agent target: " + metrics.keySet());
  }

  /** Makes each metric a data item of the agent's target; false while the agent target is not loaded. */
  private static boolean attach(Collection<MetricProjection> projections)
  {
    TargetInstance agent = TargetManager.getInstance().getAgentTarget();
    if (agent == null || agent.getType() == null)
      return false;
    for (MetricProjection metric : projections)
      addDataItem(agent, metric);
    if (agent.getDataItems() != null)
      agent.getDataItems().reevalAll(agent);
    return true;
  }

  /**
   * Declares the metric a data item of the agent target's type: a table of the projection's columns
   * (numbers for the numeric types, text for the others) whose rows ProjectionFetchlet gets.
   */
  private static void addDataItem(TargetInstance agent, MetricProjection metric)
  {
    List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
    for (MetricColDefn col : metric.metricColumnNames())
    {
      COLTYPES type = col.getType().getType();
      boolean numeric = type == COLTYPES.INTEGER_TYPE || type == COLTYPES.LONG_TYPE || type == COLTYPES.FLOAT_TYPE
          || type == COLTYPES.DOUBLE_TYPE || type == COLTYPES.BYTE_TYPE;
      columns.add(new ColumnDescriptor(col.getName(), numeric ? Fetchlet.ColumnType.NUMERIC : Fetchlet.ColumnType.STRING, false));
    }
    agent.getType().getTypeDataItems().addDataItem(new TargetTypeDataItems.TypeDataItem(
        new DataItemId(metric.metricName()), "TABLE", new ColumnDescriptor(metric.metricName(), columns),
        ProjectionFetchlet.class.getName(), Collections.singletonList(new DescriptorProp(METRIC_NAME, metric.metricName()))));
  }

  /**
   * The fetchlet of the internal metrics: the rows of the metric that the query property
   * metricName names, each value as its column type writes it.
   */
  public static class ProjectionFetchlet implements Fetchlet
  {
    public CollectionResult getMetric(Properties request, ArrayList<ColumnDesc> columnDesc,
                                      final CollectionFactory factory, FetchletContext context,
                                      TargetID targetId, Map<String, Credential> credentials)
        throws FetchletException
    {
      MetricProjection projection = getMetricDefn(request.getProperty(METRIC_NAME));
      final MetricColDefn[] columns = projection.metricColumnNames();
      final CollectionResult result = factory.newTableCollectionResult();
      projection.metricValues(new FetchWriter()
      {
        public void row(Object[] values)
        {
          CollectionRow row = factory.newCollectionRow();
          for (int i = 0; i < columns.length; i++)
          {
            String value = (i < values.length) ? columns[i].getType().toString(values[i]) : null;
            row.addCollectionRowColumn((value == null) ? null : new CollectionStringValue(value));
          }
          result.addCollectionRow(row);
        }

        public boolean isCollectionRTM()
        {
          return false;
        }
      });
      return result;
    }
  }

  public boolean isAttached()
  {
    return attached;
  }

  /** The internal metric of the name, or null. */
  public static MetricProjection getMetricDefn(String metricName)
  {
    return s_instance.metrics.get(metricName);
  }

  /**
   * The registered name of the metric: as given when caseSensitive, else the registered name that
   * equals it ignoring case; a name no metric has comes back as given.
   */
  public static String metricName(String name, boolean caseSensitive)
  {
    if (!caseSensitive)
    {
      for (String registered : s_instance.metrics.keySet())
      {
        if (registered.equalsIgnoreCase(name))
          return registered;
      }
    }
    return name;
  }

  /** Writes a metric as an element of its name with one Row element per row. */
  public static class InternalProjectionDump
  {
    public void dumpProjection(final XMLDump dump, String metricName, MetricProjection projection)
        throws XMLStreamException
    {
      final MetricColDefn[] columns = projection.metricColumnNames();
      XMLDump.dumpNode node = dump.createElement(metricName);
      final XMLStreamException[] failure = new XMLStreamException[1];
      projection.metricValues(new FetchWriter()
      {
        public void row(Object[] values)
        {
          try
          {
            XMLDump.dumpNode row = dump.createElement("Row");
            for (int i = 0; i < columns.length && i < values.length; i++)
              row.createAttribute(columns[i].getName(), values[i]);
            dump.finishElement(row);
          }
          catch (XMLStreamException e)
          {
            failure[0] = e;
          }
        }
      });
      if (failure[0] != null)
        throw failure[0];
      dump.finishElement(node);
    }
  }

  /**
   * Whether the metric of the target is one of these internal metrics: a metric of the agent's own
   * target (oracle_emd) that is registered here.
   */
  public static boolean isMetricInternal(TargetID targetId, DataItemId id)
  {
    return targetId != null && "oracle_emd".equals(targetId.getTypeName())
        && s_instance.metrics.containsKey(id.getDataItemId());
  }
}
