/*
 * Query properties every web service metric request may carry: the proxy to go through and
 * dynamic data rewriting other properties before the request.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

public interface MetricQueryProperty
{
  public final static String PROPERTY_PROXY_HOST = "ProxyHost";
  public final static String PROPERTY_PROXY_PORT = "ProxyPort";
  public final static String PROPERTY_DYNAMIC_DATA = "DynamicData";
}
