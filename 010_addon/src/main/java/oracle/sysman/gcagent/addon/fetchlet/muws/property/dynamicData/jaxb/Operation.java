/*
 * One rewrite of a query property: its type, where the value comes from (valueRef), the pattern
 * it replaces and its name=value parameters joined by ";".
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.property.dynamicData.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Operation
{
  @XmlAttribute
  private String type;
  @XmlAttribute
  private String valueRef;
  @XmlAttribute
  private String pattern;
  @XmlAttribute
  private String parameter;

  public String getType() { return type; }
  public String getValueRef() { return valueRef; }
  public String getPattern() { return pattern; }
  public String getParameter() { return parameter; }

  @Override
  public String toString()
  {
    return "Operation[type=" + type + ", valueRef=" + valueRef + ", pattern=" + pattern + "]";
  }
}
