/*
 * A fetchlet that reports metrics about itself (its caches, connections ...): each definition
 * names the metric, its columns and builds its current rows.
 */
package oracle.sysman.emSDK.agent.fetchlet;

import java.util.List;

import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;

public interface FetchletMetric
{
    public abstract static class FetchletMetricDefn
    {
        public abstract String metricName();

        public abstract String[] metricColumnNames();

        public abstract CollectionResult metricResult(CollectionFactory factory);
    }

    public List<FetchletMetricDefn> fetchletMetrics();
}
