/*
 * Usage configuration of a command-line tool, as XML: the tool's display text and its commands.
 * <CommandConfig display="..."><Command name="get" desc="..."><Option name="a" label="A" desc="..."
 * optional="true"/><ConditionSet name="s" operator="AND" index="0"><Item value="a"/></ConditionSet>
 * </Command></CommandConfig>
 */
package oracle.sysman.gcagent.addon.cli.muws.core.command.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CommandConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandConfig
{
  @XmlAttribute
  private String display;
  @XmlElement(name = "Command")
  private List<Command> commands = new ArrayList<Command>();

  public String getDisplay()
  {
    return display;
  }

  public List<Command> getCommands()
  {
    return commands;
  }
}
