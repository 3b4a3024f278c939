/*
 * Runs one synchronous metric collection by handing the query properties, credentials, collection
 * factory and metric request class to a new MUWSMetricEngine, then logs the result at FINE when
 * debug is on. The four-argument getMetric stores the request class in the shared RequestContext.
 * The two-argument getMetric reads that class and the connection factory back from the same
 * context, so it depends on an earlier call having filled those entries. The two-argument form
 * also saves the context's queryProperties and credentials entries and puts them back after the
 * engine call.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.sysman.emInternalSDK.muws.common.api.metric.QueryExecutor;
import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionFactory;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;
import oracle.sysman.emSDK.agent.fetchlet.FetchletContext;

/**
 * @description : The said class, processes Metric Collection, operation is synchronous
 */
public class MetricCollectionManager implements QueryExecutor
{
  /**
   * Key under which the request class is kept in RequestContext, so the two-argument getMetric can
   * find it later in the same request.
   */
  private static final String METRIC_CLASS = "metricClass";
  private static final String FETCHLET_ENV_PROPERTY_METRIC_NAME = "METRIC_NAME";
  private static final String RESPONSE_METRIC_NAME = "Response";

  /**
   * Method used to retrieve the metric
   * 
   * @param connectionFactory
   * @param credentials
   * @param queryProperties
   * @param metricRequestClass
   * @return
   * @throws Exception
   */
  public CollectionResult getMetric(CollectionFactory connectionFactory, Map<String, Credential> credentials,
      Properties queryProperties, Class metricRequestClass) throws Exception
  {   
    //store in request context
    RequestContext.getInstance().set(MetricCollectionManager.METRIC_CLASS, metricRequestClass);
    // The first engine argument is true only when the fetchlet environment names the Response
    // metric.
    CollectionResult metric = new MUWSMetricEngine().getMetric(isResponseMetric(), queryProperties, credentials,
        connectionFactory, metricRequestClass);
    if(RequestContext.getInstance().getLogger().isDebugOn())
      RequestContext.getInstance().getLogger().log(Level.FINE, "Collection result:\n" + (null == metric ? "<NULL>" : metric.printCollectionResult()));
    
    return metric;
  }
  
  /**
   * Checks whether the fetchlet environment names the Response metric
   */
  private boolean isResponseMetric() {
    // With no fetchlet context or no environment, the metric is never treated as Response.
    FetchletContext context = (FetchletContext) RequestContext.getInstance().get("fetchletContext");
    if(null != context && null != context.getEnvironment()){
      String metricName = context.getEnvironment().getProperty(FETCHLET_ENV_PROPERTY_METRIC_NAME);
      if(null != metricName && 0 != metricName.trim().length()){
        // The trim is used only to reject blank names; the match itself is exact and
        // case-sensitive, so " Response" or "response" yields false.
        return metricName.equals(RESPONSE_METRIC_NAME);
      }
      else
        return false;
    }
    else
      return false;
  }

  /**
   * Method used to retrieve the metric
   * 
   * @param queryProperties
   * @param credentials
   * @return
   * @throws Exception
   */
  public CollectionResult getMetric(Properties queryProperties, Map<String, Credential> credentials) throws Exception
  {
    // Saved before the call so the finally block can restore them whether the engine returns or
    // throws.
    Properties queryPropertiesBackup = (Properties) RequestContext.getInstance().get("queryProperties");
    Map<String, Credential> credBackup = (Map<String, Credential>) RequestContext.getInstance().get("credentials");
    try {
      CollectionFactory connectionFactory = (CollectionFactory) RequestContext.getInstance().get("connectionFactory");
      Class metricRequestClass = (Class) RequestContext.getInstance().get(METRIC_CLASS);

      // Always passes false, so a collection started through this form is never handled as the
      // Response metric.
      CollectionResult metric = new MUWSMetricEngine().getMetric(false, queryProperties, credentials,
          connectionFactory, metricRequestClass);

      if (RequestContext.getInstance().getLogger().isDebugOn())
        RequestContext.getInstance().getLogger()
            .log(Level.FINE, "Collection result:\n" + (null == metric ? "<NULL>" : metric.printCollectionResult()));

      return metric;
    } finally {
      // Runs on both success and exception, so the outer request sees its own queryProperties and
      // credentials again afterwards.
      RequestContext.getInstance().set("queryProperties", queryPropertiesBackup);
      RequestContext.getInstance().set("credentials", credBackup);
    }
  }
}
