/*
 * A parsed WADL application: the base URI of its resources and each resource by its full path.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import java.util.LinkedHashMap;
import java.util.Map;

public class WadlDocument
{
  private final String baseURI;
  private final Map<String, WebResource> resources = new LinkedHashMap<String, WebResource>();

  public WadlDocument(String baseURI)
  {
    this.baseURI = baseURI;
  }

  public String getBaseURI()
  {
    return baseURI;
  }

  public Map<String, WebResource> getResources()
  {
    return resources;
  }
}
