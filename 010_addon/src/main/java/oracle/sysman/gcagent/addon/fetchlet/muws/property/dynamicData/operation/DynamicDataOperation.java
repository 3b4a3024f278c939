/*
 * One kind of dynamic data rewrite: gives the new value of the target property.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.operation;

import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.agent.credential.Credential;
import oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.DynamicDataException;

public interface DynamicDataOperation
{
  String invoke(Properties properties, Map<String, Credential> credentials, String targetProperty, String valueRef,
                Map<String, String> parameters, String pattern) throws DynamicDataException;
}
