/*
 * A representation of a WADL request or response: its media type and, when the WADL names one,
 * the schema element that describes it, with that element's declaration.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.wadl;

import javax.xml.namespace.QName;

import oracle.sysman.emInternalSDK.webservices.rs.api.MediaType;

import org.w3c.dom.Element;

public class Representation
{
  private final MediaType mediaType;
  private final QName elementQName;
  private final Element elementPrototype;

  public Representation(MediaType mediaType, QName elementQName, Element elementPrototype)
  {
    this.mediaType = mediaType;
    this.elementQName = elementQName;
    this.elementPrototype = elementPrototype;
  }

  public MediaType getMediaType()
  {
    return mediaType;
  }

  public boolean isElementTypeDefined()
  {
    return elementQName != null;
  }

  public QName getElementQName()
  {
    return elementQName;
  }

  /** The xs:element declaration of the element, null when the grammars lack it. */
  public Element getElementPrototype()
  {
    return elementPrototype;
  }
}
