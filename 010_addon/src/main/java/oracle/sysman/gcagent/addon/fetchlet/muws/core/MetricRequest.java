/*
 * A metric request of a web service fetchlet over the query properties of one collection. A
 * subclass registers the property names it reads (initPropertyMap) and makes the dispatcher that
 * sends it; getContextProperty reads only registered names. Properties set on the request change
 * the query properties themselves, so what is built from them after the dispatch sees the change.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.core;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import oracle.sysman.gcagent.addon.fetchlet.muws.security.SecurityToken;

public abstract class MetricRequest implements MetricQueryProperty
{
  private final Set<String> propertyNames = new HashSet<String>();
  private Properties queryProperties = new Properties();

  /** Takes the query properties of the collection. */
  public void init(Properties queryProperties)
  {
    this.queryProperties = queryProperties;
    propertyNames.clear();
    initPropertyMap();
  }

  protected void initPropertyMap()
  {
    addProperty(PROPERTY_PROXY_HOST);
    addProperty(PROPERTY_PROXY_PORT);
    addProperty(PROPERTY_DYNAMIC_DATA);
  }

  protected void addProperty(String name)
  {
    propertyNames.add(name);
  }

  protected String getContextProperty(String name)
  {
    return propertyNames.contains(name) ? queryProperties.getProperty(name) : null;
  }

  public void setProperty(String name, String value)
  {
    queryProperties.setProperty(name, value);
  }

  public Properties getQueryProperties()
  {
    return queryProperties;
  }

  /** Null when no proxy is set. */
  public String getProxyHost()
  {
    String host = getContextProperty(PROPERTY_PROXY_HOST);
    return host == null || host.trim().length() == 0 ? null : host.trim();
  }

  public String getProxyPort()
  {
    String port = getContextProperty(PROPERTY_PROXY_PORT);
    return port == null ? null : port.trim();
  }

  public abstract MessageDispatcher getDispatcher(SecurityToken securityToken);
}
