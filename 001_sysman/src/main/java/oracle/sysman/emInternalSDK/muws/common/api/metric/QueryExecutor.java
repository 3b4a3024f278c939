/*
 * Collects a metric for query properties and credentials, as a nested collection of the request
 * already under way.
 */
package oracle.sysman.emInternalSDK.muws.common.api.metric;

import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.emSDK.agent.datacollection.CollectionResult;

public interface QueryExecutor
{
  CollectionResult getMetric(Properties queryProperties, Map<String, Credential> credentials) throws Exception;
}
