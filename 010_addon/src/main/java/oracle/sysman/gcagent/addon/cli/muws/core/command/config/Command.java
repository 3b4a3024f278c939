/*
 * A command of a tool's usage configuration: name, description, the options it takes and the
 * condition sets its options must meet.
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Command
{
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String desc;
  @XmlElement(name = "Option")
  private List<CommandOption> supportedOptions = new ArrayList<CommandOption>();
  @XmlElement(name = "ConditionSet")
  private List<ConditionSet> conditions = new ArrayList<ConditionSet>();

  public String getName() { return name; }
  public String getDesc() { return desc; }
  public List<CommandOption> getSupportedOptions() { return supportedOptions; }
  public List<ConditionSet> getConditions() { return conditions; }
}
