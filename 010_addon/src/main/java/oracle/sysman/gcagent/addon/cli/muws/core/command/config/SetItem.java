/*
 * An item of a condition set: an option (value, its name) or another set (ref, its name).
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class SetItem
{
  @XmlAttribute
  private String ref;
  @XmlAttribute
  private String value;

  public String getRef() { return ref; }
  public String getValue() { return value; }
}
