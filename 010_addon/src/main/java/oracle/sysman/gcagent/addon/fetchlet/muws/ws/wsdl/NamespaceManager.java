/*
 * The namespace prefixes a metric's XPath queries use. toString gives the fetchlet's Namespace
 * property: prefix=uri entries joined by ";".
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.ws.wsdl;

import java.util.LinkedHashMap;
import java.util.Map;

public class NamespaceManager
{
  private final Map<String, String> prefixToURI = new LinkedHashMap<String, String>();

  public void addNamespace(String prefix, String uri)
  {
    prefixToURI.put(prefix, uri);
  }

  public Map<String, String> getNamespaces()
  {
    return prefixToURI;
  }

  /** Reads a Namespace property back: prefix=uri entries joined by ";". */
  public static Map<String, String> parse(String namespaceProperty)
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    if (namespaceProperty != null)
      for (String entry : namespaceProperty.split(";"))
      {
        int eq = entry.indexOf('=');
        if (eq > 0)
          map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
      }
    return map;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    for (Map.Entry<String, String> entry : prefixToURI.entrySet())
      buf.append(buf.length() == 0 ? "" : ";").append(entry.getKey()).append('=').append(entry.getValue());
    return buf.toString();
  }
}
