/*
 * A parameter of a REST request: name, value and style (header, query or template), as kept in
 * a metric's RequestMetadata.
 */
package oracle.sysman.emInternalSDK.webservices.rs.api.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Param
{
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String value;
  @XmlAttribute
  private String style;

  public Param()
  {
  }

  public Param(String name, String value, String style)
  {
    this.name = name;
    this.value = value;
    this.style = style;
  }

  public String getName() { return name; }
  public String getValue() { return value; }
  public String getStyle() { return style; }
}
