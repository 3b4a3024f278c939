/*
 * An option of a command: its name (typed as -name=value), the label of its value, its
 * description and whether it may be left out.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class CommandOption
{
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String label;
  @XmlAttribute
  private String desc;
  @XmlAttribute
  private boolean optional;

  public String getName() { return name; }
  public String getLabel() { return label; }
  public String getDesc() { return desc; }
  public boolean isOptional() { return optional; }
}
