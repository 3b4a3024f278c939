/*
 * A request of a WADL method: its representation (may have no media type) and the query
 * parameters it takes, by name with their default values.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;

import org.w3c.dom.Element;

public class MethodRequest extends Representation
{
  private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();

  public MethodRequest(MediaType mediaType, QName elementQName, Element elementPrototype)
  {
    super(mediaType, elementQName, elementPrototype);
  }

  public Map<String, String> getQueryParameters()
  {
    return queryParameters;
  }
}
