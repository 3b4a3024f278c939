/*
 * A method of a WADL resource: the HTTP method, its id, and the request and response
 * representations it offers.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import java.util.ArrayList;
import java.util.List;

public class ResourceMethod
{
  private final String name;
  private final String id;
  private final List<MethodRequest> requests = new ArrayList<MethodRequest>();
  private final List<MethodResponse> responses = new ArrayList<MethodResponse>();

  public ResourceMethod(String name, String id)
  {
    this.name = name;
    this.id = id;
  }

  /** The HTTP method, such as GET. */
  public String getName()
  {
    return name;
  }

  public String getId()
  {
    return id;
  }

  public List<MethodRequest> getRequests()
  {
    return requests;
  }

  public List<MethodResponse> getResponses()
  {
    return responses;
  }
}
