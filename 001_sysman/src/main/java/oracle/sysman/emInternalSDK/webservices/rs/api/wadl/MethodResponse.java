/*
 * A response representation of a WADL method.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import javax.xml.namespace.QName;

import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;

import org.w3c.dom.Element;

/**
 * Adds nothing to Representation; the separate type lets ResourceMethod hold its responses in a
 * list typed apart from its MethodRequest entries.
 */
public class MethodResponse extends Representation
{
  public MethodResponse(MediaType mediaType, QName elementQName, Element elementPrototype)
  {
    super(mediaType, elementQName, elementPrototype);
  }
}
