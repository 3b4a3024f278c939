/*
 * The HTTP method of a REST request with the media types it accepts and sends and its
 * parameters, as kept in a metric's RequestMetadata.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Method
{
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String accept;
  @XmlAttribute
  private String contentType;
  @XmlElement(name = "param")
  private List<Param> params = new ArrayList<Param>();

  public Method()
  {
  }

  public Method(String name, String accept, String contentType)
  {
    this.name = name;
    this.accept = accept;
    this.contentType = contentType;
  }

  public String getName() { return name; }
  public String getAccept() { return accept; }
  public String getContentType() { return contentType; }
  public List<Param> getParams() { return params; }
}
