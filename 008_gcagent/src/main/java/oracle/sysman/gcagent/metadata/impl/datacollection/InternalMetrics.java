/*
 * The agent's internal metrics: metric projections that parts of the agent create to show their
 * own state, kept by metric name. InternalProjectionDump writes a metric's rows into an XML dump.
 */
package oracle.sysman.gcagent.metadata.impl.datacollection;

import oracle.sysman.emSDK.agent.TargetID;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import java.util.concurrent.ConcurrentHashMap;

import oracle.sysman.gcagent.metadata.FetchWriter;
import oracle.sysman.gcagent.metadata.MetricColDefn;
import oracle.sysman.gcagent.metadata.MetricProjection;
import oracle.sysman.gcagent.util.logging.Logger;
import oracle.sysman.gcagent.util.logging.LoggingManager;
import oracle.sysman.gcagent.util.xml.XMLDump;

public class InternalMetrics
{
  private static final InternalMetrics s_instance = new InternalMetrics();

  private static final Logger logger = LoggingManager.getLogger(InternalMetrics.class);

  private final Map<String, MetricProjection> metrics = new ConcurrentHashMap<String, MetricProjection>();
  private volatile boolean attached;

  public static InternalMetrics getInstance()
  {
    return s_instance;
  }

  /** Adds the metric; a metric of the same name is replaced. */
  public void createInternalMetric(MetricProjection metric)
  {
    s_instance.metrics.put(metric.metricName(), metric);
  }

  /**
   * Makes the internal metrics metrics of the agent's own target (oracle_emd), once that target
   * is saved; until then they are only kept.
   */
  public void attachInternalMetrics()
  {
    attached = true;
    logger.info("Internal metrics attached to the agent target: " + metrics.keySet());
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
