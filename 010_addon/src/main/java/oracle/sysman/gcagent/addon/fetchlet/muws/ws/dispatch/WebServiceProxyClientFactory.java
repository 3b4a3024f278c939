/*
 * Makes the dispatcher that sends a REST metric request.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.dispatch;

import oracle.sysman.gcagent.addon.fetchlet.muws.core.MessageDispatcher;
import oracle.sysman.gcagent.addon.fetchlet.muws.security.SecurityToken;
import oracle.sysman.gcagent.addon.fetchlet.muws.ws.rs.RSMetricRequest;

public class WebServiceProxyClientFactory
{
  /**
   * Each call builds a new JAXRSProxyClient for this request and token. The caller receives it
   * only as a MessageDispatcher.
   */
  public static MessageDispatcher getProxyClient(RSMetricRequest request, SecurityToken securityToken)
  {
    return new JAXRSProxyClient(request, securityToken);
  }
}
