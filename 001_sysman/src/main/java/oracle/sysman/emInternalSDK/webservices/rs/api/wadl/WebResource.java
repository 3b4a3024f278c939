/*
 * A resource of a WADL application: the base URI, its full path below it and its methods.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import java.util.ArrayList;
import java.util.List;

public class WebResource
{
  private final String baseURI;
  private final String path;
  private final List<ResourceMethod> methods = new ArrayList<ResourceMethod>();

  public WebResource(String baseURI, String path)
  {
    this.baseURI = baseURI;
    this.path = path;
  }

  public String getBaseURI()
  {
    return baseURI;
  }

  public String getPath()
  {
    return path;
  }

  public List<ResourceMethod> getMethods()
  {
    return methods;
  }
}
